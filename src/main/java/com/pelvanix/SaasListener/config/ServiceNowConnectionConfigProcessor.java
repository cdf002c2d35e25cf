/*
 * Validates and applies ServiceNow datasource configurations, adding graph-configuration checks
 * and change notification around the parent processor's add, update and start. All three
 * operations go through doOperation, which first validates the graph configuration key-values and
 * returns early on failure. It then compares the incoming graph configuration with the stored
 * ServiceNowDataSource and delegates to the parent. If the parent's first result succeeded and the
 * configuration changed, it sends an update message keyed by the ServiceNow host name to the grid.
 * executeCommand answers one command that reads the default graph configuration itself and passes
 * every other command to the parent.
 */
package com.pelvanix.SaasListener.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.cmdb.servicenow.utils.ServiceNowDataSourceConfigUtils;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.config.utils.ServiceNowGraphConfigValidator;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.cmdb.servicenow.ServiceNowDSUpdateEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vrni.datasource.ServiceNowDataSource;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

    /**
     * Command name matched case-insensitively in executeCommand.
     */
    private static final String READ_SNOW_DEFAULT_CONFIG = "READ_SNOW_DEFAULT_CONFIG";

    public ServiceNowConnectionConfigProcessor(String customerId, ConfigStore configStore,
            SaasMessageSender messageSender,
            DataSourceStoreAdaptor dataStoreAdaptor,
            NodeStorageAdaptor nodeStorageAdaptor,
            CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService,
                nodeIdService);
    }

    @Override
    public SaasResultList add(DataSourceConfiguration newDSConfig, boolean userInitiated) {
        return doOperation(newDSConfig, userInitiated, DataSourceOperation.ADD);
    }

    @Override
    public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
        return doOperation(dsConfig, userInitiated, DataSourceOperation.UPDATE);
    }

    @Override
    public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
        return doOperation(dsConfig, userInitiated, DataSourceOperation.START);
    }

    /**
     * Handles the command for reading the default ServiceNow graph configuration;
     * all other commands are passed on to the parent processor.
     */
    @Override
    public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig,
            boolean userInitiated) {
        if (READ_SNOW_DEFAULT_CONFIG.equalsIgnoreCase(command)) {
            ExecuteCommandResult executeCommandResult = new ExecuteCommandResult();
            try {
                String response = ServiceNowDataSourceConfigUtils.readServiceNowGraphConfig();
                executeCommandResult.setResult(response);
                executeCommandResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
            } catch (Exception e) {
                executeCommandResult.setErrorCode(ERROR_CODE.FAILED.getValue());
                executeCommandResult.setErrorDetails(e.getMessage());
                logger.error("Failed to read ServiceNow default configuration", e);
            }

            return executeCommandResult;
        }

        return super.executeCommand(command, onDP, dsConfig, userInitiated);
    }

    /**
     * Return whether the graph configuration differs from the stored datasource configuration.
     * @param dsConfig
     * @return
     */
    @VisibleForTesting
    protected boolean isGraphConfigUpdated(DataSourceConfiguration dsConfig) {
        // The data provider id derived from the incoming configuration is the key under which the
        // stored datasource is looked up.
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        ServiceNowDataSource oldDataSource = fetchExistingServiceNowDataSource(dpId);
        // With no stored record (for example on a first ADD, or when the lookup failed) there is
        // nothing to compare, so no update message is sent.
        if (oldDataSource == null) {
            logger.info("Existing datasource configuration is null, hence setting graphConfigUpdated is false");
            return false;
        }

        String graphConfig = null;
        boolean isGraphConfigCustomised = false;
        // If a key appears more than once the last value wins; a missing customisation flag leaves
        // it false.
        for (KeyValue keyValue : dsConfig.getKeyValueList()) {
            if (keyValue.getKey().equals("is_graph_config_customized")) {
                isGraphConfigCustomised = Boolean.parseBoolean(keyValue.getValue());
            } else if (keyValue.getKey().equals("graph_config")) {
                graphConfig = keyValue.getValue();
            }
        }

        // Switching between customised and default configuration counts as a change whatever the
        // configuration text is.
        if (isGraphConfigCustomised != oldDataSource.isCustomisedGraphConfig()) {
            return true;
        } else if (isGraphConfigCustomised && graphConfig != null) {
            try {
                CMDBGraphConfiguration.Builder builder = CMDBGraphConfiguration.newBuilder();
                // Both sides are parsed into protobuf messages and compared as messages, so JSON
                // that differs only in whitespace or field order is not treated as a change.
                JsonFormat.merge(graphConfig, builder);
                CMDBGraphConfiguration newConfig = builder.build();

                // Build old configuration from datastore
                builder = CMDBGraphConfiguration.newBuilder();
                JsonFormat.merge(oldDataSource.getGraphConfiguration(), builder);
                CMDBGraphConfiguration oldConfig = builder.build();

                if (newConfig.equals(oldConfig)) {
                    return false;
                } else {
                    return true;
                }
            } catch (JsonFormat.ParseException e) {
                // A parse failure on either side is logged and falls through to false.
                logger.error("Error in parsing graph configuration: {}", e);
            }
        }

        return false;
    }

    protected void sendDSUpdateSDM( DataSourceConfiguration dsConfig) {
        // The key must be exactly "HOST"; without it nothing is sent.
        Optional<KeyValue> hostKeyVal = dsConfig.keyValueList.stream().filter(e -> e.getKey().equals("HOST")).findFirst();
        if (!hostKeyVal.isPresent()) {
            logger.error("No HOST found in ServiceNow datasource configuration");
            return;
        }
        // The host name taken from the HOST value serves as both the entity's manager id and the
        // inner message's hash key.
        String managerId =  CommonUtils.extractHostname(hostKeyVal.get().getValue());
        ServiceNowDSUpdateEntity updateEntity = ServiceNowDSUpdateEntity.newBuilder()
                .setManagerId(managerId)
                .build();

        SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder()
                .setCustomerId(cid)
                .setHashKey(managerId)
                .setSourceId(getClass().getName())
                .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowDSUpdateSDM.config")
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .addPayloads(ByteString.copyFrom(JsonFormat.printToString(updateEntity).getBytes()))
                .build();

        // The inner message is wrapped in an outer SaasMessage whose hash key is a random number
        // formatted like "0.482913".
        SelfDescribingMessageDO.Builder saasBuilder = SelfDescribingMessageDO.newBuilder()
                .setType("com.pelvanix.model.SaasMessage")
                .setSourceId(this.getClass().getCanonicalName())
                .setCustomerId(cid)
                .setHashKey(String.format("%f", Math.random()))
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .addPayloadMessages(sdm);

        // The send status is only logged; the caller's operation result does not depend on it.
        boolean sendStatus = messageSender.sendMessageToGrid(saasBuilder.build().toByteArray(), null, false);
        logger.info("Sent ds update app compute SDM: {} Send status: {}", JsonFormat.printToString(saasBuilder.build()),
                sendStatus);

    }

    private SaasResultList doOperation(DataSourceConfiguration dsConfig, boolean userInitiated,
            DataSourceOperation operation) {
        // Validation may rewrite dsConfig's key-value list, so every later step, including the
        // parent call, sees the rewritten list.
        SaasResult configResult = validateGraphConfig(dsConfig);
        logger.info("Graph configuration validation status: {}", configResult.toString());
        if (configResult.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
            // A failed validation is returned as a one-element list and the parent operation is
            // never called.
            return convertToList(configResult);
        }

        // The comparison runs before the parent call, so it reads the datasource as stored before
        // this operation.
        boolean isGraphConfigUpdated = isGraphConfigUpdated(dsConfig);
        logger.info("isGraphConfigUpdated: {}", isGraphConfigUpdated);

        SaasResultList saasResult;
        switch (operation) {
        case ADD:
            saasResult = super.add(dsConfig, userInitiated);
            break;
        case UPDATE:
            saasResult = super.update(dsConfig, userInitiated);
            break;
        case START:
            saasResult = super.start(dsConfig, userInitiated);
            break;
        default:
            // Unreachable from add, update and start, which pass only these three values.
            throw new RuntimeException("Invalid operation specified");
        }

        // Only the first result's error code decides whether the update message is sent; this
        // assumes the parent returns at least one result.
        if (saasResult.getResultList().get(0).getErrorCode() == ERROR_CODE.SUCCEEDED.getValue() && isGraphConfigUpdated) {
            logger.info("Sending app compute SDM");
            sendDSUpdateSDM(dsConfig);
        }

        return saasResult;
    }

    private ServiceNowDataSource fetchExistingServiceNowDataSource(String dpId) {
        try {
            // Reads the stored ServiceNowDataSource under the datasource type and its canonical
            // property at the current time.
            com.google.common.base.Optional<ServiceNowDataSource> dataSourceOptional =
                    ConfigStoreUtils.retrieveObject(cid, configStore,
                            dpId, "com.pelvanix.model.core.ServiceNowDataSource.config",
                            BaseCoreEntity.PropertyName._canonical.name(), ServiceNowDataSource.class,
                            Clock.instance().getCurrentTimeMillis());
            if (!dataSourceOptional.isPresent()) {
                return null;
            }

            return dataSourceOptional.get();
        } catch (Exception e) {
            // Any exception is logged and reported as null, which the caller treats as "no
            // change".
            logger.error("Error while fetching existing ServiceNow datasource: {}", e);
            return null;
        }
    }

    private SaasResult validateGraphConfig(DataSourceConfiguration dsConfig) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        // Starts as INVALID_CONFIG; only the success branches below overwrite it.
        int errCode = ERROR_CODE.INVALID_CONFIG.getValue();

        List<KeyValue> keyValueList = new ArrayList<>();
        boolean isCustomised = false;
        String graphConfig = null;
        // Copies every key except graph_config into a new list; the continue keeps graph_config
        // out of it.
        for (KeyValue property : dsConfig.getKeyValueList()) {
            if (property.getKey().equals("graph_config")) {
                logger.info("Graph config value: {}", property.getValue());
                graphConfig = property.getValue();
                continue;
            } else if (property.getKey().equals("is_graph_config_customized")) {
                logger.info("Customise graph config flag: {}", property.getValue());
                // The flag is parsed only when non-empty; any value other than "true" (ignoring
                // case), such as "yes", reads as false.
                if (NullOrEmpty.isFalse(property.getValue())) {
                    isCustomised = Boolean.parseBoolean(property.getValue());
                }
            }

            keyValueList.add(property);
        }

        String errMsg;
        // A customised configuration with an empty graph_config is rejected as INVALID_CONFIG.
        if (isCustomised && NullOrEmpty.isTrue(graphConfig)) {
            errMsg = "Empty customised CMDB configuration";
        } else if (NullOrEmpty.isTrue(graphConfig)) {
            errCode = ERROR_CODE.SUCCEEDED.getValue();
            errMsg = "Success";
        } else {
            // The validator returns a pair of (valid, message); the message becomes the error text
            // when invalid.
            Pair<Boolean, String> result = ServiceNowGraphConfigValidator.validateGraphConfiguration(graphConfig);
            if (!result.getLeft()) {
                errMsg = result.getRight();
            } else {
                errCode = ERROR_CODE.SUCCEEDED.getValue();
                errMsg = "Success";
                // On success graph_config is moved to the end of the list, e.g. [HOST,
                // graph_config, is_graph_config_customized] becomes [HOST,
                // is_graph_config_customized, graph_config].
                keyValueList.add(new KeyValue("graph_config", graphConfig));
                dsConfig.setKeyValueList(keyValueList);
            }
        }

        // The result carries the data provider id and the datasource so the caller can report it.
        return new SaasResult(errCode, errMsg, dsConfig.getDataSource(), dpId);
    }
}
