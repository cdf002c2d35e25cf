/*
 * When a Check Point data provider's manager is deleted, this tells the grid which model entries
 * to drop. The hook maps the data source and provider id to the manager's entity id and resolves
 * that to a numeric object id in the config store. It builds two model keys for that object and
 * puts a JSON list of them in an inventory-change message. That message is nested inside an outer
 * SaaS message and sent through the message sender. All other behaviour comes from the generic
 * processor.
 */
package com.pelvanix.SaasListener.config;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

/**
 * handles checkpoint DP connections. Main use is to delete checkpoint
 * managers when they are deleted.
 */
public class CheckPointDPConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

  CheckPointDPConnectionConfigProcessor(String customerId,
                                        ConfigStore configStore,
                                        SaasMessageSender messageSender,
                                        DataSourceStoreAdaptor dataStoreAdaptor,
                                        NodeStorageAdaptor nodeStorageAdaptor,
                                        CustomerIdService customerIdService,
                                        NodeIdService nodeIdService) {
    super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
  }

  /**
   * Sends a model change message with the model keys of the manager
   * to the grid.
   */
  @Override
  protected void handleManagerDelete(String requestId, DataSourceConfiguration dsConfig, String dpId) {
    try {
      // The manager entity id is derived from the data source type and the provider id, not read
      // from dsConfig's key-value entries.
      String mgrEntityId = DPIdToManagerIdMapper.getManagerId(dsConfig.getDataSource(), dpId);
      //prepare model keys for the manager
      int numCustomerId = Integer.parseInt(customerId);
      // customerId is an inherited string, and a non-numeric value makes parseInt throw, which the
      // catch below only logs. A null object id also ends the method after an error log, so
      // nothing is sent to the grid.
      Long mgrObjectId = configStore.getObjectId(numCustomerId, mgrEntityId).get();
      if (mgrObjectId == null) {
        logger.error("Could not get manager object id for" +
            " customerId: {}, dpId: {}, mgrId: {}", numCustomerId, dpId, mgrEntityId);
        return;
      }
      ObjectType mgrObjectType = DPConfigTemplateLoader.getManagerType(dsConfig.getDataSource().name());
      List<String> managerMKs = Lists.newArrayList();
      // Both model keys use the same customer and manager object id and differ only in the middle
      // numeric argument. The payload is this two-element list serialized to JSON.
      managerMKs.add(ModelKey.create(numCustomerId, 313, mgrObjectId).getKey());
      managerMKs.add(ModelKey.create(numCustomerId, 326, mgrObjectId).getKey());
      long timestamp = Clock.instance().getCurrentTimeMillis();

      // send model delete change to the grid
      SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder()
          .setType("com.pelvanix.model.inventory.change")
          .setSourceId(getClass().getName())
          .setCustomerId(numCustomerId)
          .setHashKey(requestId)
          .setTimestamp(timestamp)
          .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(managerMKs).getBytes()));
      SelfDescribingMessageDO sdm = builder.build();
      // The inventory change becomes the single payload message of an outer message. The inner
      // message is keyed by requestId, while the outer one gets a random hash key from
      // Math.random() formatted with %f, such as 0.418273, and its own fresh timestamp.
      SelfDescribingMessageDO.Builder firehoseBuilder = SelfDescribingMessageDO.newBuilder()
          .setType("com.pelvanix.model.SaasMessage")
          .setSourceId(getClass().getCanonicalName())
          .setCustomerId(numCustomerId)
          .setHashKey(String.format("%f", Math.random()))
          .setTimestamp(Clock.instance().getCurrentTimeMillis())
          .addPayloadMessages(sdm);
      // The method returns nothing and catches every exception, so the caller is not told whether
      // the delete message was sent.
      messageSender.sendMessageToGrid(firehoseBuilder.build().toByteArray(), null, false);
      logger.info("Sent manager delete msg for customerId: {}," +
          " dpId: {}, mgrType: {}, mgrId: {}, mk: {}",
          numCustomerId, dpId, mgrObjectType, mgrEntityId, managerMKs);
    } catch (Exception ex) {
      // Any exception from parsing, lookup, serialization or sending ends here and is not
      // propagated.
      logger.error("Could not send delete manager msg for customerId: {}, dpId: {}",
          customerId, dpId, ex);
    }
  }
}
