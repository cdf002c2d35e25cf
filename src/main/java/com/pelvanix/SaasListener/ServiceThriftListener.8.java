package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.CollectorAddress;
import com.pelvanix.collector.config.protobufs.PlatformToCollectorDataMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.ShutdownProxyRequest;
import com.pelvanix.common.Clock;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.GetNodesInfoResult;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorTypes;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthRegistry;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.servicemgmt.versioncontrol.LocalVersionControl;
import com.pelvanix.servicemgmt.versioncontrol.ServicesStatus;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropwizard application whose static stores, adaptors and registries are read by ServiceImpl, so
 * they must be set before any handler call.
 */
public class ServiceThriftListener extends Application<ServiceConfiguration> {
  public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
  private static ConfigStore configStore;
  private static ConfigStore.KeyValueStore keyValueStore;
  /**
   * Max time since a collector's last reported status before it is marked unhealthy
   */
  private static final Long TOLERABLE_COLLECTOR_ERROR_TIME_MILLS = TimeUnit.MINUTES.toMillis(30L);
  private static ServiceImpl service;
  private static ServiceHealthRegistry serviceHealthRegistry;
  private static final String deploymentId = CommonUtils.getDIDFromSystemProperties();
  private static int nodeReachabilityErrorThreshold;
  @VisibleForTesting
  protected static NodeStorageAdaptor nodeStorageAdaptor;
  private static DataSourceStoreAdaptor adaptor;
  @VisibleForTesting
  static CustomerIdService customerIdService;
  private static NodeIdService nodeIdService;
  @VisibleForTesting
  static FlowStatsService flowStatsService;

  /**
   * One handler object serves all of these thrift interfaces and SaasMessageSender.
   */
  public static class ServiceImpl implements SaasToCollectorCommunication.Iface,
          CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface,
          SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {
    /**
     * Shared dispatch state passed to sendMessageToCollector; concurrent maps because calls on any
     * interface can touch them at once.
     */
    final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
    final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch =
      new ConcurrentHashMap<>();

    @Override
    public GetNodesInfoResult getProxyNodesInfo(final String customerId) throws TException {
      logger.info("getProxyNodesInfo called for customer id: {}", customerId);
      GetNodesInfoResult result = new GetNodesInfoResult();
      List<NodeInfo> collectorInfoList = getCollectorNodes(customerId);
      // Lists.transform gives a lazy view, so node lookups run while this copy is built. Nodes
      // that were missing or failed come back as null and are dropped here.
      result.setNodesInfoList(Lists.newArrayList(Collections2.filter(collectorInfoList, Predicates.notNull())));
      return result;
    }

    private List<NodeInfo> getCollectorNodes(final String customerId) throws TException {
      List<String> collectorIds = Lists.newArrayList();
      // A non-numeric customer id throws NumberFormatException here, outside the try, so it is not
      // wrapped in a TException.
      final int cid = Integer.parseInt(customerId);
      try {
        // The stored value is one string of collector ids separated by newlines. A null or blank
        // value leaves the list empty.
        String nodeIdStr = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors(cid)).get();
        if (NullOrEmpty.isFalse(nodeIdStr, true)) {
          collectorIds.addAll(Arrays.asList(nodeIdStr.split("\n")));
        }
      } catch (Exception e) {
        logger.error("Failed getting collector ids for customer {}", customerId, e);
        throw new TException("Failed getting collector ids", e);
      }
      // The returned list is a lazy view: every access re-runs apply and hits the stores again.
      // Callers should copy it once, as getProxyNodesInfo does.
      return CollectionUtils.emptyIfNull(Lists.transform(collectorIds, new Function<String, NodeInfo>() {
        @Override
        public @Nullable
        NodeInfo apply(String collectorId) {
          try {
            // Any failure for one collector returns null for that entry instead of failing the
            // whole list.
            NodeInfo collectorInfo = nodeStorageAdaptor.getNode(cid, collectorId, true,
              Clock.instance().getCurrentTimeMillis());
            if (null == collectorInfo) {
              logger.warn("Failed fetching data for collector {}:{} from config store", customerId, collectorId);
              return null;
            }
            // Get flow count from flow stats service
            if (NullOrEmpty.isFalse(collectorInfo.getModelKey())) {
              collectorInfo.setFlowCount(flowStatsService.getReporterFlowCount(cid, ModelKey.create(collectorInfo.getModelKey())));
            }

            HealthEnum finalStatus = HealthEnum.HEALTHY;
            ERROR_CODE errorCode = ERROR_CODE.SUCCEEDED;
            //Fetch collector status
            String statusKey = SaasKeyValKeys.getKeyForCollectorStatus(customerId, collectorId);
            String statusVal = keyValueStore.get(cid, statusKey).get();
            if (NullOrEmpty.isFalse(statusVal, true)) {
              //Set health status
              long collectionTime = Long.parseLong(statusVal);
              collectorInfo.setLastUpdatedTimestamp(collectionTime);
              long currentTime = Clock.instance().getCurrentTimeMillis();
              // Strictly more than 30 minutes (1,800,000 ms) counts as lag. A report 31 minutes
              // old is UNHEALTHY with COLLECTION_LAG; exactly 30 minutes stays HEALTHY. With no
              // status value the collector stays HEALTHY.
              if (currentTime - collectionTime > TOLERABLE_COLLECTOR_ERROR_TIME_MILLS) {
                finalStatus = HealthEnum.UNHEALTHY;
                errorCode = ERROR_CODE.COLLECTION_LAG;
              }
            }
            collectorInfo.setHealthStatus(finalStatus.toString());
            collectorInfo.setError(errorCode.toString());
            collectorInfo.setHealthErrorCode(errorCode.getValue());
            return collectorInfo;
          } catch (Exception e) {
            logger.error("Failed to get collector info for {}:{}", customerId, collectorId, e);
            logger.warn("Failed parsing collector info for {}:{}", customerId, collectorId);
            return null;
          }
        }
      }));
    }

    /**
     * Platform health comes from the ServicesStatus report stored under customer 0, not from the
     * customer's own key space. On any failure it returns null.
     */
    private NodeInfo getPlatformInfo(int cid, String platformId) {
      try {
        NodeInfo platformInfo = nodeStorageAdaptor.getNode(cid, platformId, false,
          Clock.instance().getCurrentTimeMillis());
        if (null == platformInfo) {
          logger.warn("Failed fetching data for platform {} from config store", platformId);
          return null;
        }
        HealthEnum finalStatus = HealthEnum.HEALTHY;
        ERROR_CODE errorCode = ERROR_CODE.SUCCEEDED;
        String servicesStr = keyValueStore.get(0, CommonUtils.getStatusKey(deploymentId, platformId, ServicesStatus.class.getSimpleName())).get();
        if (NullOrEmpty.isFalse(servicesStr, true)) {
          long currentTime = Clock.instance().getCurrentTimeMillis();
          // The stored value is Base64 text of a serialized ServicesStatus protobuf.
          ByteString byteString = ByteString.copyFrom(java.util.Base64.getDecoder().decode(servicesStr));
          ServicesStatus servicesStatus = ServicesStatus.parseFrom(byteString);
          long lastNodeReportedTime = servicesStatus.getTimestamp();
          platformInfo.setLastUpdatedTimestamp(lastNodeReportedTime);
          // The threshold is in minutes and inclusive. With a threshold of 5, a report exactly
          // 300,000 ms old already marks the node NODE_NOT_ACTIVE. Each call either sets or clears
          // the registry error, so the registry follows the latest check.
          if (currentTime - lastNodeReportedTime >= TimeUnit.MINUTES.toMillis(nodeReachabilityErrorThreshold)) {
            logger.info("Inactivity detected. Setting the error code on {} cid {}", platformId, cid);
            setErrorMessage(ServiceType.SYSTEM, ServiceErrorCode.NODE_NOT_ACTIVE, "HealthCheck",
              platformId, platformInfo);
            finalStatus = HealthEnum.UNHEALTHY;
            errorCode = ERROR_CODE.NODE_NOT_ACTIVE;
          } else {
            logger.info("Node is active. Clearing error messages on {} cid {}", platformId, cid);
            clearErrorMessage(ServiceType.SYSTEM, ServiceErrorCode.NODE_NOT_ACTIVE, "HealthCheck",
              platformId);
          }
        }

        platformInfo.setHealthStatus(finalStatus.toString());
        platformInfo.setError(errorCode.toString());
        platformInfo.setHealthErrorCode(errorCode.getValue());
        return platformInfo;
      } catch (Exception e) {
        logger.error("Failed to get platform info for {}", platformId, e);
        return null;
      }
    }

    /**
     * Registry failures are only logged, so a health check never fails because of them.
     */
    private void setErrorMessage(ServiceType serviceType, ServiceErrorCode serviceErrorCode, String messageKey,
                                 String nodeId, NodeInfo platformInfo) {
      try {
        ServiceErrorTypes.ErrorType errorType = serviceHealthRegistry.getErrorType(serviceType, serviceErrorCode);
        String resolution = errorType.getResolution();
        serviceHealthRegistry.set(serviceType, messageKey, serviceErrorCode, null, nodeId, null,
          I18nUtil.getJsonKey(resolution, platformInfo.getName() + "(" + platformInfo.getIpAddress() + ")").getBytes());
      } catch (Exception e) {
        logger.error("Unable to set errorState", e);
      }
    }

    private void clearErrorMessage(ServiceType serviceType, ServiceErrorCode serviceErrorCode, String messageKey,
                                   String platformId) {
      try {
        logger.info("Clearing message on:{}", platformId);
        serviceHealthRegistry.clear(serviceType, messageKey, serviceErrorCode, null, platformId);
      } catch (Exception e) {
        logger.error("Unable to reset errorState", e);
      }
    }

    @Override
    public SaasResult deleteNode(final String customerId, final String nodeId) {
      logger.info("Trying to delete collector for customer Id {} collector Id {}", customerId, nodeId);
      // A non-numeric id throws here, before anything is deleted.
      final int cid = Integer.parseInt(customerId);
      SaasResult saasResult = new SaasResult();
      //Invisible datasources
      Set<String> dataProviderIds = SaasUtilities.deleteIfOnlyHiddenDataSourcePresent(customerId, nodeId, configStore, service,
        adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      //If any data sources remain on the collector then fail
      if (NullOrEmpty.isFalse(dataProviderIds)) {
        String errMsg = "Please remove all data sources from Collector VM before detaching it from Platform VM";
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(errMsg);
        logger.error(errMsg);
        return saasResult;
      }
      // Each cleanup step has its own catch, so one failure does not stop the steps after it.
      // Those failures never change the result.
      try {
        shutdownProxy(customerId, nodeId);
      } catch (Exception e) {
        logger.error("Error while handling proxy shutdown", e);
      }
      try {
        nodeStorageAdaptor.deleteNode(Integer.valueOf(customerId), nodeId, true, Clock.instance().getCurrentTimeMillis());
      } catch (Exception e) {
        logger.error("Failed clearing collector info for {}:{}", customerId, nodeId, e);
      }
      try {
        keyValueStore.delete(cid, SaasKeyValKeys.getKeyForCollectorStatus(customerId, nodeId)).get();
      } catch (Exception e) {
        logger.error("Failed clearing collector status for {}:{}", customerId, nodeId, e);
      }
      try {
        serviceHealthRegistry.clearNodeErrors(cid, nodeId);
        LocalVersionControl.deleteNodeVersionStatus(keyValueStore, deploymentId, nodeId);
        LocalVersionControl.deleteUpgradeCheckStatus(keyValueStore, deploymentId, nodeId);
        // Only a changed collector list reports success. If nothing changed, the result goes back
        // with no error code set.
        boolean changed = changeCollectorIdList(customerId, nodeId, false);
        if (changed) {
          saasResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
          saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.successfullyDeletedCollector", nodeId));
          logger.info("Deleted collector for customer Id {} collector Id {}", customerId, nodeId);
        } else logger.warn("Collector was already deleted");
      } catch (Exception e) {
        final String errMsg = String.format("Failed deleting collector %s for customer %s", nodeId, customerId);
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(errMsg);
        logger.error(errMsg, e);
      }
      return saasResult;
    }

    /**
     * Sends a SHUTDOWN_PROXY request with a fresh request id to the collector. Errors are only
     * logged, so deleteNode continues either way.
     */
    private void shutdownProxy(String customerId, String collectorId) {
      try {
        final String requestId = UUID.randomUUID().toString();
        SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
        saasIncomingMessageBuilder
          .setRequestId(requestId)
          .setType(SaasIncomingMessageType.SHUTDOWN_PROXY)
          .setCustomerId(Integer.parseInt(customerId))
          .setPayload(ShutdownProxyRequest.newBuilder().setCustomerId(customerId).build().toByteString());
        sendMessageToCollector(customerId, collectorId,
          ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), true, 1000,
          mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
      } catch (Exception e) {
        logger.error("Error while handling proxy shutdown", e);
      }
    }

    @Override
    public SaasResult sendData(final ByteBuffer message) {
      SaasResult saasResult = new SaasResult();
      PlatformToCollectorDataMessage dataMessage;
      try {
        // The incoming buffer holds Base64 text of a PlatformToCollectorDataMessage. A parse
        // failure returns FAILED before any collector is contacted.
        dataMessage = PlatformToCollectorDataMessage.parseFrom(Base64.decodeBase64(message.array()));
      } catch (Exception e) {
        logger.error("Failed to parse message", e);
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedToParseMessage", e.getMessage()));
        return saasResult;
      }
      int customerId = dataMessage.getCustomerId();
      CollectorAddress address = dataMessage.getAddress();
      final String type = dataMessage.getType();

      // A set, so duplicate addresses get a single send.
      Set<String> collectorIds = Sets.newHashSet();
      switch (address.getAddressType()) {
        case ALL_COLLECTORS:
          try {
            collectorIds.addAll(getCollectorIdsMappedToLocalSaaS(customerId));
          } catch (Exception e) {
            logger.error(String.format("Failed to get collector ids for customer %d", customerId), e);
            saasResult.setErrorCode(ERROR_CODE.NOT_FOUND.getValue());
            saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedToGetCollectorIds", e.getMessage()));
            return saasResult;
          }
          break;
        case DATA_SOURCE:
          // For DATA_SOURCE, the address entries are used directly as collector ids.
          collectorIds.addAll(address.getAddressList());
          break;
        default:
          logger.error("Address Type {} is not supported, Customer {}", address.getAddressType(), customerId);
          saasResult.setErrorCode(ERROR_CODE.NOT_FOUND.getValue());
          saasResult.setErrorDetails("com.pelvanix.SaasListener.ServiceThriftListener.addressTypeIsNotSupported");
          return saasResult;
      }

      Set<String> failedCollectorIds = Sets.newHashSet();
      // Collectors receive the original, still Base64-encoded bytes, not the parsed message. They
      // are copied once and shared by every send.
      final ByteString payload = ByteString.copyFrom(message);
      // An empty id set skips the loop and reports SUCCEEDED with an empty list.
      for (String collectorId : collectorIds) {
        final String saasRequestId = UUID.randomUUID().toString();
        logger.info("Sending data type {} to collector {}, customer {}, requestId {}", type, collectorId,
          customerId, saasRequestId);
        SaasIncomingMessage.Builder saasMessage = SaasIncomingMessage.newBuilder();
        saasMessage.setRequestId(saasRequestId).setType(SaasIncomingMessageType.SEND_PLATFORM_DATA).setPayload(payload);
        SaasResponseMessage saasResponseMessage = sendDataToCollector(customerId, collectorId, ByteBuffer.wrap(saasMessage.build().toByteArray()), false);
        SaasResult result = new SaasResult();
        // A null response is taken as a timeout.
        if (saasResponseMessage == null) {
          result.setErrorCode(ERROR_CODE.TIMEOUT.getValue());
          result.setErrorDetails("com.pelvanix.SaasListener.ServiceThriftListener.sendDataOperationTimedOut");
          failedCollectorIds.add(collectorId);
          logger.error("Sending data type {} to collector {}, customer {}, requestId {} timed out", type, collectorId, customerId, saasRequestId);
          continue;
        } else if (saasResponseMessage.getResultCode() != ERROR_CODE.SUCCEEDED.getValue()) {
          result.setErrorCode(saasResponseMessage.getResultCode());
          result.setErrorDetails(saasResponseMessage.getErrorDetails());
          failedCollectorIds.add(collectorId);
          logger.error("Sending data type {} to collector {}, customer {}, requestId {} failed, errorCode {}, errorMessage {}", type, collectorId, customerId, saasRequestId, saasResponseMessage.getResultCode(), saasResponseMessage.getErrorDetails());
          continue;
        }
        logger.info("Sending data type {} to collector {}, customer {}, requestId {} successful", type, collectorId, customerId, saasRequestId);
      }
      // Any failed collector makes the whole call FAILED, listing only the failed ids. Collectors
      // that succeeded have still received the data.
      if (NullOrEmpty.isFalse(failedCollectorIds)) {
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedToSendDataTo", failedCollectorIds));
      } else {
        saasResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.successfullySendDataToCollectors", collectorIds));
      }
      return saasResult;
    }
  }
}
