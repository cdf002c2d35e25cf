package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessorFactory;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.InfraCommandMessage;
import com.pelvanix.collector.config.protobufs.InfraCommandType;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.VersionExclusionConf;
import com.pelvanix.common.Clock;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.uani.UANIDeleteStaleFiles;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.GetNodesInfoResult;
import com.pelvanix.saasrpc.interfaces.InfraCommand;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeInfoChanges;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.arkin.syslog.SyslogSettingsHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.fs.Path;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration>
{
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);

    private static ConfigStore configStore;
    private static Map<SupportedDataSourceEnum, VersionExclusionConf> dpVersionManagementMap;

    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;
    private static DataSourceStoreAdaptor adaptor;
    @VisibleForTesting
    static CustomerIdService customerIdService;
    private static NodeIdService nodeIdService;

    public static class ServiceImpl implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender
    {

        private final UploadHandler uploadHandler;

        private void executTestSyslogServerInfraCommandForPlatform(InfraCommand command, ExecuteCommandResult result)
        {
            Map<String, String> args = new HashMap<>();

            command.getKeyValueListIterator().forEachRemaining(icm -> {
                args.put(icm.getKey(), icm.getValue());
            });

            String ipAddress = args.get("syslogipfqdn");
            String port = args.get("syslogport");
            String message = String.format("vRNI Test Message for SYSLOG Configuration IP/FQDN: %s NodeType: %s",
                    CommonUtils.getLocalIPv4Address(), args.get("nodetype"));
            logger.info("Sending test syslog message for platform. SyslogIp: {}, Port: {}, message: {}", ipAddress, port, message);
            SyslogSettingsHelper.SyslogTestResult syslogTestResult = SyslogSettingsHelper.sendMessageToSysLog(ipAddress, Integer.parseInt(port), message);
            if (syslogTestResult.isSuccess()) {
                result.errorCode = ERROR_CODE.SUCCEEDED.getValue();
                result.errorDetails = message;
            } else {
                result.errorDetails = "Error sending test syslog message";
                result.errorCode = ERROR_CODE.FAILED.getValue();
            }
            logger.info("Syslog Message Send Status. ErrorCode: {}, ErrorDetails: {}", result.errorCode, result.errorDetails);
        }

        @Override
        public ExecuteCommandResult executeInfraCommand(String customerId, InfraCommand command, String vmId)
        {
            logger.info("Received request. customerId:{}, command:{}, vmId:{}", customerId, command.toString(), vmId);

            ExecuteCommandResult result = new ExecuteCommandResult();
            result.setResult("");
            result.setCommand(command.commandType);

            try {
                List<String> platformIdList = getPlatformIdList();
                logger.info("Platform Id list {}", platformIdList);
                if (platformIdList.contains(vmId) && InfraCommandType.SEND_SYSLOG_MSG.name().equalsIgnoreCase(command.commandType)) {
                    // Command for platform
                    executTestSyslogServerInfraCommandForPlatform(command, result);
                    return result;
                }

                InfraCommandMessage.Builder infraCommandMessage = InfraCommandMessage.newBuilder();
                infraCommandMessage.setInfraCommandType(InfraCommandType.valueOf(command.commandType));
                command.getKeyValueListIterator().forEachRemaining(kv -> {
                    KeyValueDO.Builder keyValueDO = KeyValueDO.newBuilder();
                    keyValueDO.setKey(kv.getKey());
                    keyValueDO.setValue(kv.getValue());
                    infraCommandMessage.addKeyValues(keyValueDO.build());
                });

                SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
                saasIncomingMessageBuilder.setRequestId(UUID.randomUUID().toString());
                saasIncomingMessageBuilder.setPayload(infraCommandMessage.build().toByteString());
                saasIncomingMessageBuilder.setCustomerId(Integer.parseInt(customerId));
                saasIncomingMessageBuilder.setType(SaasIncomingMessageType.INFRA_CMD);
                ByteBuffer byteBuffer = ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray());
                SaasResponseMessage response = sendMessageToCollector(customerId, vmId, byteBuffer, true);
                if (response == null) {
                    result.setErrorCode(ERROR_CODE.TIMEOUT.getValue());
                    result.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.operationTimedOutCommunicatingWith", command, vmId));
                } else {
                    result.setErrorCode(response.getResultCode());
                    result.setErrorDetails(response.getErrorDetails());
                    if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
                        result.setResult(response.getPayload().toStringUtf8());
                    }
                }

            } catch (Exception e) {
                result.errorDetails = String.format("Couldn't communicate with Proxy VM from Saas Layer. Command: %s, vmId: %s", command, vmId);
                result.errorCode = ERROR_CODE.FAILED.getValue();
                logger.error(result.errorDetails, e);
            }
            return result;
        }

        @Override
        public BinaryResponse downloadFile(String filePath, int offset)
        {
            BinaryResponse binaryResponse = new BinaryResponse();
            try (InputStream inputStream = ArkinFileUtils.open(filePath, ArkinFileUtils.FsType.DEFAULT)) {
                long fileSize =  ArkinFileUtils.getFileSize(filePath, ArkinFileUtils.FsType.DEFAULT);
                byte[] dataRead = new byte[(int) fileSize];
                if (fileSize <= offset) {
                    binaryResponse.message = ByteBuffer.allocate(0);
                } else {
                    logger.info("Reading offset {} length {} total size {}", offset, dataRead.length, fileSize);
                    int bytesRead = inputStream.read(dataRead, offset, dataRead.length);
                    if (bytesRead == 0) {
                        binaryResponse.message = ByteBuffer.allocate(0);
                    } else {
                        binaryResponse.message = ByteBuffer.wrap(dataRead, 0, bytesRead);
                    }
                }
            } catch (Exception e) {
                logger.error("FilePath: {} failed.", filePath, e);
            }
            return binaryResponse;
        }

        @Override
        public ERROR_CODE notifyDownloadFile(int customerId, String filePath, long bytesRead)
        {
            try {
                long totalSize = ArkinFileUtils.getFileSize(filePath, ArkinFileUtils.FsType.DEFAULT);
                logger.info("Total Size {} Bytes Read {}", totalSize, bytesRead);
                if (totalSize <= bytesRead) {
                    String parent = new Path(filePath).getParent().getParent().toString();
                    logger.info("Deleting lock file at {}", parent);
                    new UANIDeleteStaleFiles(parent).deleteLockFile(true);
                }
                return ERROR_CODE.SUCCEEDED;
            } catch (Exception e) {
                logger.error("Cannot find file key", e);
                return ERROR_CODE.FAILED;
            }
        }

        @Override
        public ExecuteCommandResult executeCommand(String customerId, String command, boolean onDP, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            addOtherSameDSTypeIPs(dsConfig, customerId);
            return processor.executeCommand(command, onDP, dsConfig, true);
        }

        @Override
        public SaasResultList setDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            SaasResultList result = processor.add(dsConfig, true);

            uploadHandler.invalidateLocalCache();
            return result;
        }

        @Override
        public SaasResultList removeDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            SaasResultList result = processor.delete(dsConfig, true);
            uploadHandler.invalidateLocalCache();
            return result;
        }

        @Override
        public SaasResultList validateCredential(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            addOtherSameDSTypeIPs(dsConfig, customerId);
            return processor.validate(dsConfig, true);
        }

        private void addOtherSameDSTypeIPs(DataSourceConfiguration dsConfig, String customerId)
        {
            List<DataSourceConfiguration> existingDSConfigsOfDSType = Lists.newArrayList();
            if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSX) {
                existingDSConfigsOfDSType = getDSConfigs(dsConfig.getDataSource(), customerId);
            } else if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSXT) {
                existingDSConfigsOfDSType = getDSConfigs(SupportedDataSourceEnum.VCENTER, customerId);
            }

            if (NullOrEmpty.isTrue(existingDSConfigsOfDSType)) {
                return;
            }

            List<String> existingHostOfDSType = Lists.newArrayList();
            for (DataSourceConfiguration existingDSConfig : existingDSConfigsOfDSType) {
                String host = DPConnectionConfigUtils.getHost(existingDSConfig);
                if (NullOrEmpty.isFalse(host)) {
                    existingHostOfDSType.add(host);
                } else {
                    logger.warn("Host is not found.");
                }
            }

            DPConnectionConfigUtils.setDPValue(dsConfig, "otherDSHosts", Joiner.on(",").join(existingHostOfDSType), true);
        }

        @Override
        public SaasResultList startDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            return processor.start(dsConfig, true);
        }


        @Override
        public SaasResultList startDataSources(String customerId, List<DataSourceConfiguration> dataSources)
        {
            SaasResultList resultList = new SaasResultList();
            dataSources.forEach(dataSource -> {
                try {
                    SaasResultList saasResultList = startDataSource(customerId, dataSource);
                    resultList.addToResultList(saasResultList.getResultList().get(0));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return resultList;
        }

        @Override
        public SaasResultList stopDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            return processor.stop(dsConfig, true);
        }

        @Override
        public SaasResultList updateDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            SaasResultList result = processor.update(dsConfig, true);
            uploadHandler.invalidateLocalCache();
            return result;
        }

        @Override
        public DataSourceConfiguration getDataSourceConfiguration(String customerId, DataSourceConfiguration dsConfig)
        {
            String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
            return DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, adaptor);
        }

        @Override
        public String getDataSourceId(DataSourceConfiguration dataSourceConfiguration)
        {
            return DPConnectionConfigUtils.generateDataProviderId(dataSourceConfiguration);
        }

        private void addVersionRestrictions(DataSourceConfiguration dsConfig)
        {
            if (dpVersionManagementMap.containsKey(dsConfig.getDataSource())) {
                DPConnectionConfigUtils.setDPValue(dsConfig, "restrictions", Base64.encodeBase64String(dpVersionManagementMap.get(dsConfig.getDataSource()).toByteArray()), true);
            }
        }

        @Override
        public SaasResult updateNode(String customerId, String nodeId, NodeInfoChanges nodeInfoChanges)
        {
            logger.info("updateNode called for customerId: {}, nodeId: {}", customerId, nodeId);
            Integer.parseInt(customerId);
            SaasResult saasResult = new SaasResult();
            try {
                NodeInfo storedCollectorInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), nodeId, true, Clock.instance().getCurrentTimeMillis());
                if (null == storedCollectorInfo) {
                    saasResult.setErrorCode(ERROR_CODE.NOT_FOUND.getValue());
                    saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.unableToFindNodeWith", nodeId));
                    return saasResult;
                }
                if (nodeInfoChanges.isSetName() && nodeInfoChanges.getName().length() <= 40) {
                    storedCollectorInfo.setName(nodeInfoChanges.getName());
                    nodeStorageAdaptor.saveNode(Integer.valueOf(customerId), storedCollectorInfo, Clock.instance().getCurrentTimeMillis());
                    saasResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
                } else {
                    saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
                    saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedSettingName", nodeInfoChanges.getName(), 40));
                }
            } catch (Exception e) {
                String errMsg = I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedUpdatingCollectorForCustomer", nodeId, customerId, nodeInfoChanges);
                logger.error(errMsg, e);
                saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
                saasResult.setErrorDetails(errMsg);
            }
            return saasResult;
        }

        @Override
        public GetNodesInfoResult getNodesInfo(String customerId) throws TException
        {
            logger.info("getNodesInfo called for customer id: {}", customerId);
            Integer.valueOf(customerId);
            GetNodesInfoResult result = new GetNodesInfoResult();
            List<NodeInfo> collectorInfoList = getCollectorNodes(customerId);

            List<String> platformIdList = getPlatformIdList();
            int platformOwner = customerIdService.getSuperTenantId();
            List<NodeInfo> platformsList = platformIdList.stream()
                    .map(i -> getPlatformInfo(platformOwner, i))
                    .collect(Collectors.toList());

            List<NodeInfo> allNodes = Lists.newArrayList();
            allNodes.addAll(collectorInfoList);
            allNodes.addAll(platformsList);

            result.setNodesInfoList(Lists.newArrayList(Collections2.filter(allNodes, Predicates.notNull())));

            return result;
        }

        @Override
        public GetNodesInfoResult getCustomersNodesInfo(List<String> customerIds) throws TException
        {
            GetNodesInfoResult result = new GetNodesInfoResult();
            List<NodeInfo> nodeInfos = new ArrayList<>();
            for (String cid : customerIds) {
                List<NodeInfo> ni = getNodesInfo(cid).getNodesInfoList();
                nodeInfos.addAll(ni);
            }

            return result.setNodesInfoList(nodeInfos);
        }

    }

}
