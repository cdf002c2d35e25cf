/*
 * Turns data source operations (command execution, credential and connectivity checks, add,
 * update, start, stop, delete) into protobuf requests that SaasMessageSender sends to the
 * collector resolved for each data provider. Each reply, or a missing one as TIMEOUT, is mapped
 * into a result. Before credentials are sent, passwords are encrypted with the collector's
 * certificate unless ENCRYPTED_CONFIG is true, and the input is merged with the stored config to
 * find which keys changed. Successful operations then update the config store and the key-value
 * store's per-collector list of DP ids. Validate can park a newly presented certificate and
 * thumbprint, which a later add copies into the config.
 */
package com.pelvanix.SaasListener.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.config.utils.PasswordGenerator;
import com.pelvanix.SaasListener.config.utils.WebhookUtils;
import com.pelvanix.collector.config.protobufs.AdHocDataRequest;
import com.pelvanix.collector.config.protobufs.AdhocDataResponse;
import com.pelvanix.collector.config.protobufs.CollectorDataRequest;
import com.pelvanix.collector.config.protobufs.ConnectionData;
import com.pelvanix.collector.config.protobufs.CustomDataRequest;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.collector.config.protobufs.DataProviderConfiguration;
import com.pelvanix.collector.config.protobufs.DataProviderConfigurationChangeType;
import com.pelvanix.collector.config.protobufs.DataProviderConfigurationChanges;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.DataRequestType;
import com.pelvanix.collector.config.protobufs.RemoveDataProviderMessage;
import com.pelvanix.collector.config.protobufs.RequestAdHocDataFromDataProviderMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum;
import com.pelvanix.collector.config.protobufs.UpdateDataProviderConfigurationMessage;
import com.pelvanix.collector.config.protobufs.ValidateDPConnectivity;
import com.pelvanix.collector.config.protobufs.ValidateDPCredentials;
import com.pelvanix.collector.config.protobufs.WebhookConfiguration;
import com.pelvanix.common.Clock;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.dataproviders.core.impl.vmware.vcenter.utils.VSphereUtils;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.restapi.DataProviderIdentifierUtil;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.EncryptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set in the constructor; every operation derives the dpId from the
 * config through generateDataProviderId and resolves the collector again on each call, so nothing
 * about a provider is cached between calls.
 */
public class GenericDPConnectionConfigProcessor implements DPConnectionConfigProcessor {
    /**
     * Passed to KeyValConcurrentUpdater.update when editing a collector's DP id list in
     * addOrRemoveDPId.
     */
    private static final int MAX_TRIES = 3;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Kept in string form for messages and logs; cid below is the same value parsed to an int and
     * is the first argument of the key-value and config store calls.
     */
    protected final String customerId;
    protected final int cid;
    protected final ConfigStore configStore;
    /**
     * Taken from configStore once in the constructor; package-private, unlike the other fields.
     */
    final ConfigStore.KeyValueStore kvStore;
    protected final SaasMessageSender messageSender;
    protected final DataSourceStoreAdaptor configStoreAdapter;
    protected final NodeStorageAdaptor nodeStorageAdaptor;
    protected final CustomerIdService customerIdService;
    protected final NodeIdService nodeIdService;
    /**
     * Data provider id prefixes that validate exempts from the check against collectors already
     * hosting a FLOWPHYSICAL provider; matched with StringUtils.startsWithAny.
     */
    protected final String[] allowedDataSourceOnNetFlowCollector;
    /**
     * Read once at construction, so a later policy change has no effect on an existing instance;
     * it decides whether validate stores a presented certificate in the key-value store.
     */
    private final boolean isTOFUEnabled;

    /**
     * customerId must be a decimal integer string, because Integer.parseInt throws
     * NumberFormatException otherwise; for example "42" gives cid 42. The allowed prefix list and
     * the TOFU flag are looked up here once per instance, before any operation runs.
     */
    GenericDPConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender,
                                       DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        this.customerId = customerId;
        this.cid = Integer.parseInt(customerId);
        this.configStore = configStore;
        this.kvStore = configStore.getKeyValStore();
        this.messageSender = messageSender;
        this.customerIdService = customerIdService;
        this.nodeIdService = nodeIdService;
        this.configStoreAdapter = dataStoreAdaptor;
        this.nodeStorageAdaptor = nodeStorageAdaptor;
        allowedDataSourceOnNetFlowCollector = SaasUtilities.getAllowedDSonNetFlowCollector(customerId, configStore);
        //Check whether TOFU is enabled before performing any cert op
        isTOFUEnabled = checkTOFUEnabled();
    }

    /**
     * Sends an arbitrary command either to a data provider (onDP) or to the collector itself and
     * returns the text response. The steps run in a fixed order: resolve the collector, fetch its
     * certificate, encrypt passwords, merge with the stored config, attach subclass keys, strip
     * validation-only keys, then send. Errors before sending return FAILED or FAILED_CREDS_ENCRYPT
     * results; a null reply becomes TIMEOUT.
     */
    @Override
    public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig, boolean userInitiated ) {
        logger.info("Received DS config {}", DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
        String destCollectorId;
        // For getencrypteddata the certificate of the collector named by DEST_COLLECTOR_ID is
        // attached as DEST_COLLECTOR_PEM before the config is encrypted for the executing
        // collector. getCertificate throws an unchecked exception rather than returning null if
        // the lookup fails.
        if (command.equals("getencrypteddata")){
            destCollectorId = DPUtils.getValue(dsConfig,"DEST_COLLECTOR_ID");
            String certificate = getCertificate(destCollectorId);
            dsConfig.addToKeyValueList(new KeyValue("DEST_COLLECTOR_PEM",certificate));
        }
        String requestId = UUID.randomUUID().toString();
        String collectorId=null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
        } catch (Exception e) {
            logger.error("Failed getting collector ID for customer {}", customerId, e);
            return new ExecuteCommandResult(ERROR_CODE.FAILED.getValue(), I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedRetrievingCollectorId",
                e.getMessage()), command, "");
        }
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        // Outside any try block: a failing certificate lookup escapes this method as a
        // RuntimeException instead of becoming an ExecuteCommandResult.
        String certificate = getCertificate(collectorId);
        if (NullOrEmpty.isFalse(certificate)) {
            //skip encryption when the config is already marked as encrypted
            if (!isEncrypted(dsConfig)) {
                logger.info("Encrypting passwords for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
                try {
                    //encrypting all user provided passwords from DSConfig
                    DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
                } catch (Exception e) {
                    logger.error("Caught exception while encrypting passwords for customerId: {}, dpId: {}",customerId, dpId, e);
                    return new ExecuteCommandResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(),  I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.caughtExceptionWhileEncryptingPasswords", e.getMessage()),
                        command, "");
                }
            }
            Map<String, Boolean> addChangedKeys = null;
            // With checkValueValidity=true the merge method already logs and swallows its own
            // failures and returns null, as it also does when no stored config exists; a null map
            // therefore means the provider is unknown or could not be merged.
            try {
                addChangedKeys = mergeUserAndDBDataSourceConfig(dsConfig, true, DataSourceOperation.VALIDATE);
            } catch (Exception dontCare) {
                //merge failures are ignored here
            }
            try {
                // A successful merge selects the START key set for the subclass hook, otherwise
                // the VALIDATE set. Only an EncryptionException from the hook aborts the command;
                // other failures are logged and the send goes ahead.
                if (addChangedKeys != null) {
                    addAdditionalKeys(dsConfig, DataSourceOperation.START);
                } else {
                    addAdditionalKeys(dsConfig, DataSourceOperation.VALIDATE);
                }
            } catch (Exception e) {
                logger.warn(String.format("Failed to attach additional keys for collectorId: %s, customerId: %s, dpId: %s", collectorId, customerId, dpId), e);
                if (e instanceof EncryptionException) {
                    return new ExecuteCommandResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(),  I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.caughtExceptionWhileEncryptingPasswords", e.getMessage()),
                        command, "");
                }
            }
            // Runs after the hook, so SNMP secrets added by a subclass are also stripped unless
            // VALIDATE_ON_SUBMIT and _snmp_metric_enabled are both true.
            removeKeysNotRequiredForValidation(dsConfig);
            logger.info("Final dataSourceConfiguration: {}. AddChanged keys: {}", DataSourceConfigurationHelper.sanitizeForLog(dsConfig), addChangedKeys);
            logger.info("executeCommand dataSourceConfiguration: {}.", DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
            SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
            saasIncomingMessageBuilder.setRequestId(requestId);
            saasIncomingMessageBuilder.setCustomerId(Integer.parseInt(customerId));
            // onDP routes the raw key values to the data provider identified by dpId. Otherwise
            // the collector receives a CUSTOM_REQUEST carrying the data source type, which valueOf
            // maps from the RPC enum to the protobuf enum by name; valueOf throws
            // IllegalArgumentException for a name the protobuf enum lacks.
            if (onDP) {
                AdHocDataRequest.Builder adhocReqBuilder = AdHocDataRequest.newBuilder();
                adhocReqBuilder.setCommand(command).addAllKeyValues(
                    Iterables.transform(dsConfig.getKeyValueList(),DPConnectionConfigUtils.convertKeyValueToKeyValueDO()));
                RequestAdHocDataFromDataProviderMessage.Builder adhocDPBuilder = RequestAdHocDataFromDataProviderMessage.newBuilder();
                adhocDPBuilder.setDataProviderIdentifier(DataProviderIdentifier.newBuilder().setDataProviderIdentifier(dpId)
                    .setCustomerId(Integer.parseInt(customerId)).build()).setAdHocDataRequest(adhocReqBuilder.build());
                saasIncomingMessageBuilder.setType(SaasIncomingMessageType.REQUEST_AD_HOC_DATA_FROM_DATA_PROVIDER);
                saasIncomingMessageBuilder.setPayload(adhocDPBuilder.build().toByteString());
            } else {
                ConnectionData.Builder connectionDataBuilder = ConnectionData.newBuilder();
                connectionDataBuilder.addAllKeyValues(DPConnectionConfigUtils.convertToKeyValueDO(dsConfig));
                CustomDataRequest.Builder customRequestBuilder = CustomDataRequest.newBuilder();
                customRequestBuilder.setCommand(command).setDataSourceType(SupportedDataSourceEnum.valueOf(dsConfig.getDataSource().toString()))
                    .setConnectionData(connectionDataBuilder.build());
                CollectorDataRequest.Builder reqBuilder = CollectorDataRequest.newBuilder();
                reqBuilder.setRequestType(DataRequestType.CUSTOM_REQUEST).setCustomRequest(customRequestBuilder.build());
                saasIncomingMessageBuilder.setType(SaasIncomingMessageType.REQUEST_AD_HOC_DATA_FROM_COLLECTOR);
                saasIncomingMessageBuilder.setPayload(reqBuilder.build().toByteString());
            }
            SaasResponseMessage saasResponseMessage = messageSender
                .sendMessageToCollector(customerId, collectorId, ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), userInitiated);
            ExecuteCommandResult result = new ExecuteCommandResult();
            result.setCommand(command);
            String response = "";
            // A null reply from sendMessageToCollector is reported as TIMEOUT; otherwise the
            // collector's code and details are copied through unchanged.
            if (saasResponseMessage == null) {
                result.setErrorCode(ERROR_CODE.TIMEOUT.getValue());
                result.setErrorDetails(I18nUtil
                    .getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.executeCmdOperationTimedOut", command));
            } else {
                result.setErrorCode(saasResponseMessage.getResultCode());
                result.setErrorDetails(saasResponseMessage.getErrorDetails());
                if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
                    // The payload is parsed only on success. A parse failure is logged and leaves
                    // the result as an empty string while the code stays SUCCEEDED.
                    try {
                        response = AdhocDataResponse.parseFrom(saasResponseMessage.getPayload().toByteArray()).getResponse();
                    } catch (Exception e) {
                        logger.error(String.format("Could not parse ExecuteCmd response. collectorId: %s, customerId: %s, dpId: %s, result: %s", collectorId, customerId, dpId,
                            result), e);
                    }
                }
            }
            result.setResult(response);
            if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
                logger.info("ExecuteCmd done. collectorId: {}, customerId: {}, dpId: {}, cmd: {}", collectorId, customerId, dpId, command);
            } else {
                logger.error("ExecuteCmd failed on collector. collectorId: {}, customerId: {}, dpId: {}, result: {}", collectorId, customerId, dpId, result);
            }
            return result;
        } else {
            // Without a collector certificate nothing is sent, since the passwords could not be
            // encrypted for that collector.
            logger.error("certificate is null for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
            return new ExecuteCommandResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(),  "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.certificateIsNull",
                command, "");
        }
    }

    /**
     * Asks the collector to check the credentials in dsConfig and returns a one-element list.
     * Preparation follows executeCommand, always with the VALIDATE key set, plus two extras: a
     * refusal when the target collector already hosts a FLOWPHYSICAL provider, and extraction of a
     * newly presented certificate and thumbprint from a successful reply.
     */
    @Override
    public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String requestId = UUID.randomUUID().toString();
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
            // The check applies only to non-FLOWPHYSICAL sources whose dpId starts with none of
            // the allowed prefixes; startsWithAny is false for a null or empty prefix array, so
            // then every such source is checked. Any DP id on the collector containing the text
            // FLOWPHYSICAL yields FLOW_PHYSICAL_NODE. Any exception in the collector or DP id
            // lookup becomes FAILED.
            if (!com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum.FLOWPHYSICAL.equals( dsConfig.getDataSource()) && !StringUtils.startsWithAny(dpId, allowedDataSourceOnNetFlowCollector)) {
                Set<String> dataProviderIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, kvStore);
                if(NullOrEmpty.isFalse(dataProviderIds)){
                    for (String dip : dataProviderIds) {
                        if (dip.contains(com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum.FLOWPHYSICAL.name())) {
                            logger.info("Physical flow data source is added on this collector vm {}. Please choose a different collector vm.", collectorId);
                            return convertToList(new SaasResult(ERROR_CODE.FLOW_PHYSICAL_NODE.getValue(), "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.physicalFlowDataSourceIs", dsConfig.getDataSource(), dpId));
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(), I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedRetrievingCollectorId",
                    e.getMessage()), dsConfig.getDataSource(), dpId));
        }
        // As in executeCommand, a failing certificate lookup escapes as a RuntimeException rather
        // than a result.
        String certificate = getCertificate(collectorId);
        if (NullOrEmpty.isFalse(certificate)) {
            //skip encryption when the config is already marked as encrypted
            if (!isEncrypted(dsConfig)) {
                logger.info("Encrypting passwords for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
                try {
                    //encrypting all user provided passwords from DSConfig
                    DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
                } catch (Exception e) {
                    logger.error("Caught exception while encrypting passwords for customerId: {}, dpId: {}",customerId, dpId, e);
                    return convertToList(new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), I18nUtil
                        .getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.caughtExceptionWhileEncryptingPasswords", e.getMessage()),
                        dsConfig.getDataSource(), dpId));
                }
            }

            // Not wrapped in try because with checkValueValidity=true the merge method catches its
            // own exceptions; the returned map is only logged here.
            Map<String, Boolean> addChangedKeys = mergeUserAndDBDataSourceConfig(dsConfig, true,
                DataSourceOperation.VALIDATE);
            try {
                addAdditionalKeys(dsConfig, DataSourceOperation.VALIDATE);
            } catch (Exception e) {
                logger.warn(String.format("Failed to attach additional keys for collectorId: %s, customerId: %s, dpId: %s, opMode: %s",
                        collectorId, customerId, dpId, DataSourceOperation.VALIDATE.getValue()), e);
                if (e instanceof EncryptionException) {
                    return convertToList(new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), I18nUtil
                        .getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.caughtExceptionWhileEncryptingPasswords", e.getMessage()),
                        dsConfig.getDataSource(), dpId));
                }
            }
            removeKeysNotRequiredForValidation(dsConfig);

            logger.info("Final dataSourceConfiguration: {}. AddChanged keys: {}", DataSourceConfigurationHelper.sanitizeForLog(dsConfig), addChangedKeys);

            SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
            saasIncomingMessageBuilder.setRequestId(requestId).setType(SaasIncomingMessageType.VALIDATE_DP_CREDENTIAL);
            saasIncomingMessageBuilder.setCustomerId(Integer.parseInt(customerId));
            ValidateDPCredentials.Builder validateDpCredentialMessageBuilder = ValidateDPCredentials.newBuilder();
            ConnectionData.Builder connectionDataBuilder = ConnectionData.newBuilder();
            connectionDataBuilder.addAllKeyValues(DPConnectionConfigUtils.convertToKeyValueDO(dsConfig));
            validateDpCredentialMessageBuilder.setConnectionData(connectionDataBuilder.build())
                    .setDataSourceType(SupportedDataSourceEnum.valueOf(dsConfig.getDataSource().toString()));
            saasIncomingMessageBuilder.setPayload(validateDpCredentialMessageBuilder.build().toByteString());
            SaasResponseMessage saasResponseMessage = messageSender
                .sendMessageToCollector(customerId, collectorId, ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), userInitiated);
            SaasResult result = computeResult(saasResponseMessage, dsConfig.getDataSource(), DataSourceOperation.VALIDATE);

            int errorCode = result.getErrorCode();
            if (errorCode == ERROR_CODE.SUCCEEDED.getValue()) {
                logger.info("ValidateCreds done. collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
                String errorDetails = result.getErrorDetails();

                //error details present from the collector
                if (NullOrEmpty.isFalse(errorDetails)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        Map<String, String> responseMap = objectMapper.readValue(errorDetails, new TypeReference<Map<String, String>>() {});

                        Map<String, String> certMap = new HashMap<>();
                        String newCertificate = responseMap.get("new.certificate");
                        String newThumbprint = responseMap.get("new.thumb.print");

                        if (NullOrEmpty.isFalse(newCertificate)) {
                            responseMap.remove("new.certificate");
                            certMap.put("new.certificate", newCertificate);
                        }
                        if (NullOrEmpty.isFalse(newThumbprint)) {
                            responseMap.remove("new.thumb.print");
                            certMap.put("new.thumb.print", newThumbprint);
                        }

                        // Both maps are wrapped by getJsonFromMap under the name of the result
                        // code, which on this path is SUCCEEDED.
                        errorDetails = VSphereUtils.getJsonFromMap(ERROR_CODE.findByValue(errorCode).name(), responseMap);
                        String certJson = VSphereUtils.getJsonFromMap(ERROR_CODE.findByValue(errorCode).name(), certMap);


                        // Only with TOFU enabled is the certificate JSON stored under the dpId's
                        // presented-certificate key, where addCertFromKVStoreToDSConfig reads it
                        // during add. The last argument is 10 * 60 * 1000 = 600000, far below the
                        // Long.MAX_VALUE used for webhook and health entries. A failed write is
                        // logged and does not change the result.
                        if (isTOFUEnabled) {
                            try {
                                String key = SaasKeyValKeys.getCertificateNThumbprintPresented(dpId);
                                kvStore.set(cid, key, certJson, 10 * 60 * 1000L).get();
                            } catch (Exception e) {
                                logger.warn("Unable to set CertificateNThumbprint in KV Store: ", e);
                            }
                        }


                        result.setErrorDetails(errorDetails);
                    } catch (IOException e) {
                        logger.warn("Unable to deserialize validateCredentials response {}", e);
                    }
                }
            } else {
                logger.error("ValidateCreds failed on collector. collectorId: {}, customerId: {}, dpId: {}, result: {}", collectorId, customerId, dpId, result);
            }
            return convertToList(result);
        } else {
            logger.error("certificate is null for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.certificateIsNull",
                dsConfig.getDataSource(), dpId));
        }
    }

    /**
     * Hook for subclasses to append data-source-specific keys before sending; this base version
     * adds nothing. executeCommand, validate and handleModify treat an EncryptionException from it
     * as a credential encryption failure and log any other exception and continue; handleRemove
     * only logs.
     */
    public void addAdditionalKeys(DataSourceConfiguration dsConfig, DataSourceOperation dsOp) throws Exception {}


    /**
     * Drops SNMP settings that should not be validated. Traces: VALIDATE_ON_SUBMIT missing or not
     * "true" removes _snmp_metric_enabled and the three SNMP secrets; VALIDATE_ON_SUBMIT=true with
     * _snmp_metric_enabled=true keeps everything; VALIDATE_ON_SUBMIT=true with
     * _snmp_metric_enabled false or missing keeps the flag but removes the secrets. parseBoolean
     * accepts "true" in any letter case.
     */
    protected void removeKeysNotRequiredForValidation(DataSourceConfiguration dsConfig) {
       String validateOnSubmitStr = DPConnectionConfigUtils.getValue(dsConfig,"VALIDATE_ON_SUBMIT");
       boolean validateOnSubmit = false;
       if (NullOrEmpty.isFalse(validateOnSubmitStr)) {
           validateOnSubmit = Boolean.parseBoolean(validateOnSubmitStr);
       }
       if(!validateOnSubmit) {
           DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "_snmp_metric_enabled");
       }

        String snmpEnabledStr = DPConnectionConfigUtils.getValue(dsConfig,"_snmp_metric_enabled");
        logger.info("is validate call from submit button {} snmpEnabledStr {}", validateOnSubmit, snmpEnabledStr);

        if(!validateOnSubmit || NullOrEmpty.isTrue(snmpEnabledStr) ||
                !Boolean.parseBoolean(snmpEnabledStr)) {
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "_snmp_auth_pass");
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "_snmp_community");
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "_snmp_priv_pass");
        }
    }

    // Whether the config's passwords are already marked as encrypted
    private boolean isEncrypted(DataSourceConfiguration dsConfig) {
        // A missing ENCRYPTED_CONFIG key defaults to "false", and any value other than a
        // case-insensitive "true" counts as not encrypted, so the passwords get encrypted again.
        return Boolean.parseBoolean(DPConnectionConfigUtils.getValue(dsConfig, "ENCRYPTED_CONFIG", Boolean.FALSE.toString()));
    }

    /**
     * Unlike validate, there is no certificate lookup, encryption, merge or key stripping: the
     * config's key values are sent as given with VALIDATE_DP_CONNECTIVITY, and the collector is
     * found with the three-argument getCollectorId. A null reply becomes TIMEOUT via
     * computeResult.
     */
    @Override
    public SaasResultList validateConnectivity(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String requestId = UUID.randomUUID().toString();

        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedRetrievingCollectorId",
                    e.getMessage()), dsConfig.getDataSource(), dpId));
        }

        SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
        saasIncomingMessageBuilder.setRequestId(requestId).setType(SaasIncomingMessageType.VALIDATE_DP_CONNECTIVITY);
        saasIncomingMessageBuilder.setCustomerId(Integer.parseInt(customerId));
        ValidateDPConnectivity.Builder validateBuilder = ValidateDPConnectivity.newBuilder();
        ConnectionData.Builder connectionDataBuilder = ConnectionData.newBuilder();
        connectionDataBuilder.addAllKeyValues(DPConnectionConfigUtils.convertToKeyValueDO(dsConfig));
        validateBuilder.setConnectionData(connectionDataBuilder.build()).setDataSourceType(SupportedDataSourceEnum.valueOf(dsConfig.getDataSource().toString()));
        saasIncomingMessageBuilder.setPayload(validateBuilder.build().toByteString());
        SaasResponseMessage saasResponseMessage = messageSender
            .sendMessageToCollector(customerId, collectorId, ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), userInitiated);
        SaasResult result = computeResult(saasResponseMessage, dsConfig.getDataSource(), DataSourceOperation.VALIDATE_CONNECTIVITY);
        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
            logger.info("ValidateConnectivity done. collectorId: {}, customerId: {}, dsConfig: {}", collectorId, customerId, DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
        } else {
            logger.error("ValidateConnectivity failed on collector. collectorId: {}, customerId: {}, dsConfig: {}, result: {}", collectorId, customerId,
                DataSourceConfigurationHelper.sanitizeForLog(dsConfig), result);
        }
        return convertToList(result);
    }

    /**
     * Adds a data provider. A certificate and thumbprint parked by validate are copied in first.
     * If a config with this dpId is stored already, the call succeeds at once without contacting a
     * collector, unless both the new and stored collector ids are non-empty and differ; then
     * handleModify runs against the new collector and, after success, the old collector's
     * bookkeeping is cleaned up.
     */
    @Override
    public SaasResultList add(DataSourceConfiguration newDSConfig, boolean userInitiated) {

        String dpId = DPConnectionConfigUtils.generateDataProviderId(newDSConfig);
        addCertFromKVStoreToDSConfig(dpId, newDSConfig);
        // A data source already stored under a different collector is migrated to the new one
        DataSourceConfiguration oldDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, configStoreAdapter);
        String newCollectorId = null;
        String oldCollectorId = null;
        if(oldDSConfig != null) {
            newCollectorId =  DataSourceConfigurationHelper.getCollectorId(newDSConfig);
            oldCollectorId =  DataSourceConfigurationHelper.getCollectorId(oldDSConfig);
            // The empty branch lets differing non-empty collector ids fall through to
            // handleModify; every other case for an existing provider, such as equal ids or a
            // missing id on either side, is reported as SUCCEEDED.
            if(!NullOrEmpty.isTrue(newCollectorId) && !NullOrEmpty.isTrue(oldCollectorId) && !newCollectorId.equals(oldCollectorId)){
            } else {
                logger.info("AddDataSource done as DP is already added. customerId: {}, dpId: {}", customerId, dpId);
                return convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(),  "", newDSConfig.getDataSource(), dpId));
            }
        }
        SaasResult result = handleModify(newDSConfig, DataSourceOperation.ADD, userInitiated);
        // Both collector ids stay null for a provider that was not stored before, so this block
        // runs only for a migration. A cleanup failure turns the add into FAILED even though the
        // new collector has already accepted the provider and its config is saved.
        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue() && NullOrEmpty.isFalse(newCollectorId) && NullOrEmpty.isFalse(oldCollectorId) && !newCollectorId.equals(oldCollectorId)) {
            logger.info("Migrate data provider {} from collector {} to collector {}" , dpId, oldCollectorId, newCollectorId);
            try {
                addOrRemoveDPId(dpId, oldCollectorId, true);
                deleteDPStatus(oldCollectorId, dpId);
            } catch ( Exception e) {
                logger.error(String.format("Migrate removing dp key from KV threw exception, customer id %s, collector id %s, dp id %s", customerId, oldCollectorId, dpId), e);
                result.setErrorCode(ERROR_CODE.FAILED.getValue());
                result.setErrorDetails("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedToCleanUpData");
            }
        }
        return convertToList(result);
    }

    /**
     * Defaults to true: when PolicyManager cannot be loaded or is null, the result stays true, and
     * the default passed to getSystemValue is also true. A load failure is only logged.
     */
    private boolean checkTOFUEnabled() {
        PolicyManager policyManager = null;
        boolean isTOFUEnabledFlag = true;
        try {
            policyManager = PolicyManager.loadFromSystemProperties(configStore);

            if (null != policyManager) {
                isTOFUEnabledFlag = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value, IPolicyManager.PROPERTY.ENABLE_TOFU.value, true);
            }
        } catch (Exception e) {
            logger.error("Unable to load system properties", e);
        }
        return isTOFUEnabledFlag;
    }

    /**
     * Reads the JSON stored by validate under the dpId's presented-certificate key and copies
     * new.certificate into "certificate" and new.thumb.print into "thumb.print", skipping empty
     * values. A missing entry leaves the config unchanged; JSON or store failures are logged and
     * the add continues without them.
     */
    private void addCertFromKVStoreToDSConfig(String dpId, DataSourceConfiguration dsConfig){
        try {
            //adding cert and thumbprint which reside in k-v store into the datasource config
            String certificateNThumbprintJson = kvStore.get(cid, SaasKeyValKeys.getCertificateNThumbprintPresented(dpId)).get();
            if (NullOrEmpty.isFalse(certificateNThumbprintJson)) {

                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, String> jsonObject = null;

                jsonObject = objectMapper.readValue(certificateNThumbprintJson, new TypeReference<Map<String, String>>() {});

                if (NullOrEmpty.isFalse(jsonObject.get("new.certificate"))) {
                    DPConnectionConfigUtils.setDPValue(dsConfig, "certificate", jsonObject.get("new.certificate"), true);
                }
                if (NullOrEmpty.isFalse(jsonObject.get("new.thumb.print"))) {
                    DPConnectionConfigUtils.setDPValue(dsConfig, "thumb.print", jsonObject.get("new.thumb.print"), true);
                }
            }
        } catch (IOException e) {
            logger.warn("Error in parsing json object: ",e);
        } catch (InterruptedException | ExecutionException e) {
            logger.warn("Error in getting cert from KV Store: ",e);
        }

    }
    /**
     * All the work is in handleModify with UPDATE, which may only save the config without
     * contacting the collector.
     */
    @Override
    public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
        return convertToList(handleModify(dsConfig, DataSourceOperation.UPDATE, userInitiated));
    }

    /**
     * Starts a stored provider from its stored config, not from dsConfig; only a non-empty
     * "certificate" in dsConfig is carried over into it. Returns NOT_FOUND when nothing is stored,
     * and SUCCEEDED without sending or saving anything when the stored state is already ACTIVE.
     */
    @Override
    public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        DataSourceConfiguration dbDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, configStoreAdapter);
        if (dbDSConfig == null) {
            logger.error("Data Source does not exist in keyval. customerId: {}, dpId: {}", customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.NOT_FOUND.getValue(), "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.dataSourceDoesNotExist", dsConfig.getDataSource(), dpId));
        }
        String userAcceptedCertificate = DPConnectionConfigUtils.getDPValue(dsConfig, "certificate");
        if (NullOrEmpty.isFalse(userAcceptedCertificate)) {
            DPConnectionConfigUtils.setDPValue(dbDSConfig, "certificate", userAcceptedCertificate, true);
        }
        if (DPState.ACTIVE.equals(DPConnectionConfigUtils.getDPState(dbDSConfig))) {
            logger.info("StartDataSource done as DP is already started. customerId: {}, dpId: {}", customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(),  "", dsConfig.getDataSource(), dpId));
        }
        return convertToList(handleModify(dbDSConfig, DataSourceOperation.START, userInitiated));
    }

    /**
     * Shared path for ADD, UPDATE and START. It stamps lastModifiedTimestamp, encrypts passwords
     * except for START, decides from the operation and stored state whether the collector must be
     * told, then either only saves or sends UPDATE_DATA_PROVIDER_CONFIGURATION and saves on
     * success. ADD passes true as getCollectorId's last argument, the other operations false.
     */
    private SaasResult handleModify(DataSourceConfiguration dsConfig, DataSourceOperation opMode, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String requestId = UUID.randomUUID().toString();
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, opMode == DataSourceOperation.ADD);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return new SaasResult(ERROR_CODE.NOT_FOUND.getValue(), I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedRetrievingCollectorId",
                    e.getMessage()), dsConfig.getDataSource(), dpId);
        }
        logger.info("handleModify called for collectorId: {}, customerId: {}, dpId: {}, opMode: {}", collectorId, customerId, dpId, opMode);


        DPConnectionConfigUtils.setDPValue(dsConfig, "lastModifiedTimestamp", Clock.instance().getCurrentTimeMillisString(), true);
        // START skips the certificate lookup and encryption, so it proceeds even when the
        // collector has no certificate; start passes the stored config here. For ADD and UPDATE a
        // missing certificate ends the call with FAILED_CREDS_ENCRYPT before anything is saved.
        if (!DataSourceOperation.START.equals(opMode)) {
            String certificate = getCertificate(collectorId);
            if (!NullOrEmpty.isFalse(certificate)) {
                logger.error("certificate is null for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
                return new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(),  "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.certificateIsNull",
                    dsConfig.getDataSource(), dpId);
            }
            if (!isEncrypted(dsConfig)) {
                logger.info("Encrypting passwords for collectorId: {}, customerId: {}, dpId: {}", collectorId, customerId, dpId);
                try {
                    DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
                } catch (Exception e) {
                    logger.error("Caught exception while encrypting passwords for customerId: {}, dpId: {}",customerId, dpId, e);
                    return new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), I18nUtil
                        .getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.caughtExceptionWhileEncryptingPasswords", e.getMessage()),
                        dsConfig.getDataSource(), dpId);
                }
            }
        }

        SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
        boolean sendCmdToCollector = true;
        Map<String, Boolean> addChangedKeys = null;

        DataProviderConfigurationChangeType dataProviderConfigurationChangeType = DataProviderConfigurationChangeType.DEFAULT;

        // UPDATE trace: stored state not ACTIVE keeps sendCmdToCollector false, so the merged
        // config is only saved; stored ACTIVE with a change accepted by
        // checkIfCollectorNeedsToBeNotified sends the update, as NO_RESTART when
        // updateDPWithoutRestart allows it; stored ACTIVE with only other changes sets the flag
        // false and just saves. The merge copies stored keys missing from the input into dsConfig.
        if (DataSourceOperation.UPDATE.equals(opMode)) {
            DataSourceConfiguration dbDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, configStoreAdapter);
            sendCmdToCollector = DPState.ACTIVE.equals(DPConnectionConfigUtils.getDPState(dbDSConfig));
            addChangedKeys = mergeDataSourceConfig(dsConfig, dbDSConfig, opMode);

            boolean notifyCollector = checkIfCollectorNeedsToBeNotified(dsConfig.getDataSource(), addChangedKeys);
            if (!sendCmdToCollector || notifyCollector) {

                boolean updateDPWithoutRestart = updateDPWithoutRestart(dsConfig.getDataSource(), addChangedKeys);
                if (updateDPWithoutRestart) {
                    dataProviderConfigurationChangeType = DataProviderConfigurationChangeType.NO_RESTART;
                }

                logger.info("Update {} DP without restart ->{}", dsConfig.getDataSource(),  updateDPWithoutRestart);
            } else {
                sendCmdToCollector = false;
            }
        } else if (DataSourceOperation.ADD.equals(opMode)) {
            DPConnectionConfigUtils.setDPValue(dsConfig, "lastActivityTimestamp", String.valueOf(Clock.instance().getCurrentTimeMillis()), true);
            sendCmdToCollector = DPState.ACTIVE.equals(DPConnectionConfigUtils.getDPState(dsConfig));
            if (sendCmdToCollector) {
                DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, true);
            }
        } else {
            //Clear the DP status when a certificate or thumbprint was supplied
            String certificate = DPConnectionConfigUtils.getDPValue(dsConfig, "certificate");
            String thumbprint = DPConnectionConfigUtils.getDPValue(dsConfig, "thumb.print");
            if(NullOrEmpty.isFalse(certificate) || NullOrEmpty.isFalse(thumbprint)) {
                deleteDPStatus(collectorId, dpId);
            }
            // Any other operation, in practice START, marks the config ACTIVE before sending, so
            // the config saved after success carries that state.
            DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, true);
        }
        logger.info("Final dataSourceConfiguration: {}. sendCmdToCollector: {}. AddChanged keys: {}", DataSourceConfigurationHelper.sanitizeForLog(dsConfig),
            sendCmdToCollector, addChangedKeys);
        // Paths that do not notify the collector still save the config and register the dpId for
        // the collector, then report SUCCEEDED.
        if (!sendCmdToCollector) {
            storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
            logger.info("handleModify done with DB update. collectorId: {}, customerId: {}, dpId: {}, opMode: {}", collectorId, customerId, dpId, opMode);
            return new SaasResult(ERROR_CODE.SUCCEEDED.getValue(),  "", dsConfig.getDataSource(), dpId);
        }
        try {
            // Reached only when a message will be sent; only an EncryptionException from the hook
            // aborts the operation.
            addAdditionalKeys(dsConfig, opMode);
        } catch (Exception e) {
            logger.warn(String.format("Failed to attach additional keys for collectorId: %s, customerId: %s, dpId: %s, opMode: %s",
                    collectorId, customerId, dpId, opMode.getValue()), e);
            if (e instanceof EncryptionException) {
                return new SaasResult(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.certificateIsNull",
                        dsConfig.getDataSource(), dpId);
            }
        }

        // Subclass predicates passed to createDataProviderConfiguration; the base version supplies
        // none.
        List<Predicate<KeyValue>> filters = filterKeysNotRequiredByCollector();

        DataProviderConfiguration dataProviderConfiguration = DPConnectionConfigUtils
            .createDataProviderConfiguration(dsConfig, filters);
        try {
            saasIncomingMessageBuilder.setRequestId(requestId).setType(SaasIncomingMessageType.UPDATE_DATA_PROVIDER_CONFIGURATION)
                .setCustomerId(Integer.parseInt(customerId)).setPayload(UpdateDataProviderConfigurationMessage.newBuilder()
                    .setIdentifier(DataProviderIdentifier.newBuilder().setDataProviderIdentifier(dpId).setCustomerId(Integer.parseInt(customerId)).build())
                    .setDpConfiguration(
                        DataProviderConfigurationChanges.newBuilder()
                            .setDataProviderConfiguration(dataProviderConfiguration)
                            .setType(dataProviderConfigurationChangeType)
                            .build()
                    ).build().toByteString());
        } catch (Exception e) {
            // Any failure while building or serializing the message escapes as an unchecked
            // exception rather than a result.
            throw new RuntimeException(e);
        }

        SaasResponseMessage saasResponseMessage = messageSender.sendMessageToCollector(customerId, collectorId, ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), userInitiated);
        SaasResult result = computeResult(saasResponseMessage, dsConfig.getDataSource(), opMode);
        // Saving happens only after the collector reports success. START saves only the config,
        // while ADD and UPDATE also register the dpId in the collector's list. On failure nothing
        // is stored, but the timestamp and state changes made to dsConfig remain on that object.
        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
            if (DataSourceOperation.START.equals(opMode)) {
                storeDataSourceConfigInDB( dpId, dsConfig);
            } else {
                storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
            }
            logger.info("handleModify done. collectorId: {}, customerId: {}, dpId: {}, opMode: {}", collectorId, customerId, dpId, opMode);
        } else {
            logger.error("handleModify failed on collector. collectorId: {}, customerId: {}, dpId: {}, opMode: {}, result: {}",
                collectorId, customerId, dpId, opMode, result);
        }
        result.setDpId(dpId);
        return result;
    }

    /**
     * Override to return predicates that createDataProviderConfiguration applies to the key values
     * it builds from; the base list is empty and mutable.
     */
    public List<Predicate<KeyValue>> filterKeysNotRequiredByCollector() {
        return Lists.newArrayList();
    }

    /**
     * Returns NOT_FOUND if nothing is stored and SUCCEEDED with no message if the stored state is
     * INACTIVE; otherwise handleRemove runs on the stored config with removeMode=false.
     */
    @Override
    public SaasResultList stop(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        DataSourceConfiguration dbDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, configStoreAdapter);
        if (dbDSConfig == null) {
            logger.error("Data Source does not exist in keyval. customerId: {}, dpId: {}", customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.NOT_FOUND.getValue(), "com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.dataSourceDoesNotExist", dsConfig.getDataSource(), dpId));
        }
        if (DPState.INACTIVE.equals(DPConnectionConfigUtils.getDPState(dbDSConfig))) {
            logger.info("StopDataSource done as DP is already stopped. customerId: {}, dpId: {}", customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(), "", dsConfig.getDataSource(), dpId));
        }
        return handleRemove(dbDSConfig, false, userInitiated);
    }

    /**
     * Deleting a provider that is not stored reports SUCCEEDED, so repeated deletes do not fail.
     */
    @Override
    public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        DataSourceConfiguration dbDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId, configStoreAdapter);
        if (dbDSConfig == null) {
            logger.info("RemoveDataSource done as DP is already removed. customerId: {}, dpId: {}", customerId, dpId);
            return convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(), "", dsConfig.getDataSource(), dpId));
        }
        return handleRemove(dbDSConfig, true, userInitiated);
    }

    /**
     * Sends REMOVE_DATA_PROVIDER with removeMode true for delete and false for stop, then cleans
     * up stored state. Subclass keys are attached first with the DELETE operation for both modes,
     * and a failure there is only logged.
     */
    private SaasResultList handleRemove(DataSourceConfiguration dsConfig, boolean removeMode, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String requestId = UUID.randomUUID().toString();
        DPConnectionConfigUtils.setDPValue(dsConfig, "lastModifiedTimestamp", Clock.instance().getCurrentTimeMillisString(), true);
        String collectorId;
        try {
            addAdditionalKeys(dsConfig, DataSourceOperation.DELETE);
        } catch (Exception e) {
            logger.error(String.format("Failed to attach additional keys id for dpId %s , customer %s", dpId, customerId), e);
        }
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error(String.format("Failed fetching collector id for dpId %s , customer %s", dpId, customerId), e);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(), I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.failedRetrievingCollectorId",
                e.getMessage()), dsConfig.getDataSource(), dpId));
        }
        logger.info("handleRemove called for collectorId: {}, customerId: {}, dpId: {}, removeMode: {}", collectorId, customerId, dpId, removeMode);
        SaasIncomingMessage.Builder saasIncomingMessageBuilder = SaasIncomingMessage.newBuilder();
        try {
            saasIncomingMessageBuilder.setRequestId(requestId).setType(SaasIncomingMessageType.REMOVE_DATA_PROVIDER).setCustomerId(Integer.parseInt(customerId))
                .setPayload(RemoveDataProviderMessage.newBuilder()
                    .setIdentifier(DataProviderIdentifier.newBuilder().setDataProviderIdentifier(dpId).setCustomerId(Integer.parseInt(customerId)).build())
                    .setRemoveMode(removeMode).build().toByteString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        SaasResponseMessage saasResponseMessage = messageSender.sendMessageToCollector(customerId, collectorId, ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), userInitiated);
        DataSourceOperation dsOperation = removeMode ? DataSourceOperation.DELETE : DataSourceOperation.STOP;
        SaasResult result = computeResult(saasResponseMessage, dsConfig.getDataSource(), dsOperation);
        result.setDpId(dpId);
        // TIMEOUT is handled like success: cleanup runs and the returned code is rewritten to
        // SUCCEEDED, so an unanswering collector does not keep a provider from being stopped or
        // deleted. Any other error leaves all stored state untouched.
        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue() || result.getErrorCode() == ERROR_CODE.TIMEOUT.getValue()) {
            deleteDPAutoAcceptCounter(collectorId, dpId);
            // Delete removes the collection status, the dpId from the collector's list and the
            // stored config, then announces the manager removal for manager-type sources.
            // removeDPInfo rethrows its failures unchecked, which ends this method with an
            // exception.
            if (removeMode) {
                deleteDPStatus(collectorId, dpId);
                removeDPInfo(collectorId, dpId);

                if (DPConfigTemplateLoader.isManagerType(dsConfig.getDataSource().name())) {
                    handleManagerDelete(requestId, dsConfig, dpId);
                }
                logger.info("Removed DP. collectorId: {}, customerId: {}, dpId: {} , result {}", collectorId, customerId, dpId, result);
            } else {
                // Stop keeps the stored config but marks it INACTIVE and resets the health report,
                // so a later start finds it.
                clearDPHealthStatus(collectorId, dpId);
                DPConnectionConfigUtils.fillDPState(dsConfig, DPState.INACTIVE, true);
                storeDataSourceConfigInDB(dpId, dsConfig);
                logger.info("Stopped DP. collectorId: {}, customerId: {}, dpId: {}, , result {}", collectorId, customerId, dpId, result);
            }
            result.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
        } else {
            logger.error("handleRemove failed on collector. collectorId: {}, customerId: {}, dpId: {}, removeMode: {}, result: {}", collectorId, customerId, dpId, removeMode, result);
        }
        return convertToList(result);
    }

    /**
     * Publishes an inventory change whose payload is the JSON list holding the single key from
     * getManagerMK, wrapped in a SaasMessage envelope, and sends it to the grid. The inner message
     * uses requestId as hash key; the envelope uses String.format("%f", Math.random()), for
     * example "0.421337". Any failure, including in getManagerMK, is logged and swallowed so the
     * delete still succeeds.
     */
    protected void handleManagerDelete(String requestId, DataSourceConfiguration dsConfig, String dpId) {
        try{
            ObjectType managerType = DPConfigTemplateLoader.getManagerType(dsConfig.getDataSource().name());
            int customerIdentifier = Integer.parseInt(customerId);
            String mk = DPIdToManagerIdMapper.getManagerMK(configStore, customerIdentifier, dsConfig, dpId);
            long ts = Clock.instance().getCurrentTimeMillis();
            List<String> objects = Lists.newArrayList();
            objects.add(mk);
            SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder()
                .setType("com.pelvanix.model.inventory.change").setSourceId(getClass().getName())
                .setCustomerId(customerIdentifier).setHashKey(requestId)
                .setTimestamp(ts)
                .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(objects).getBytes()));
            SelfDescribingMessageDO sdm = builder.build();
            SelfDescribingMessageDO.Builder saasBuilder = SelfDescribingMessageDO.newBuilder()
                .setType("com.pelvanix.model.SaasMessage")
                .setSourceId(getClass().getCanonicalName()).setCustomerId(customerIdentifier)
                .setHashKey(String.format("%f",Math.random())).setTimestamp(Clock.instance().getCurrentTimeMillis())
                .addPayloadMessages(sdm);
            messageSender.sendMessageToGrid(saasBuilder.build().toByteArray(), null, false);
            logger.warn("Sent manager delete msg for customerId: {}, dpId: {}, mgrType: {}, mk: {}", customerIdentifier, dpId, managerType, mk);
        } catch (Exception e) {
            logger.error(String.format("Could not send delete manager msg for customerId: %s, dpId: %s", customerId, dpId), e);
        }
    }

    /**
     * True for a null or empty list; the first result whose code is not SUCCEEDED makes it false.
     */
    protected boolean didAllOperationsSucceed(SaasResultList resultList) {
        boolean allSuccess = true;
        if(NullOrEmpty.isFalse(resultList.getResultList())) {
            for (SaasResult result : resultList.getResultList()) {
                if(result.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                    allSuccess = false;
                    break;
                }
            }

        }
        return allSuccess;
    }

    /**
     * Returns the config's keys and values as given, without encryption or merge.
     */
    protected Map<String, String> getKeyValMap(DataSourceConfiguration dsConfig, String collectorId) {
        return getKeyValMap(dsConfig, false, null, false, null, collectorId);
    }

    /**
     * With mergeWithDB the object returned by deepCopy is encrypted and merged with the stored
     * config, and the merge flags are added to addChangedKeys, which must then be non-null
     * whenever the merge returns a map. Without it the map comes straight from dsConfig and
     * addChangedKeys is not touched. checkValueValidity=false lets merge failures propagate.
     */
    protected Map<String, String> getKeyValMap(final DataSourceConfiguration dsConfig, boolean mergeWithDB, Map<String, Boolean> addChangedKeys,
                                               boolean checkValueValidity, DataSourceOperation dsOperation, String collectorId) {
        DataSourceConfiguration mergedConfig = dsConfig;
        if(mergeWithDB) {
            DataSourceConfiguration tempDsConfig = dsConfig.deepCopy();
            encrypt(tempDsConfig, collectorId);
            mergedConfig = tempDsConfig;
            Map<String, Boolean> keys = mergeUserAndDBDataSourceConfig(mergedConfig, checkValueValidity, dsOperation);
            if(keys != null) {
                addChangedKeys.putAll(keys);
            }
        }
        return DPConnectionConfigUtils.getKeyValueMap(mergedConfig);
    }

    /**
     * Unlike the encryption in validate and handleModify, failures and a missing certificate are
     * only logged here, and the caller receives the config either way.
     */
    private void encrypt(DataSourceConfiguration dsConfig, String collectorId) {
        String certificate = getCertificate(collectorId);
        if (NullOrEmpty.isFalse(certificate)) {
            if (!isEncrypted(dsConfig)) {
                logger.info("Encrypting passwords for customer={}, type: {}", customerId, dsConfig.getDataSource());
                try {
                    DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
                } catch (Exception e) {
                    logger.error("Caught exception while encrypting passwords for customer {}, {}", customerId, dsConfig.getDataSource(), e);
                }
            }
        } else {
            logger.error("certificate is null");
        }
    }

    /**
     * Example: a value "TRUE" gives true, "yes" gives false, and a missing key gives defaultValue.
     * A key mapped to null gives false, not the default.
     */
    protected boolean getBooleanValue(Map<String, String> kvMap, String key, boolean defaultValue) {
        return kvMap.containsKey(key) ? Boolean.parseBoolean(kvMap.get(key)) : defaultValue;
    }

    /**
     * Runtime exceptions from the lookup pass through unchanged; checked ones are wrapped in a
     * RuntimeException naming customer and collector. A null or empty certificate is returned for
     * the callers to check.
     */
    private String getCertificate(String collectorId) {
        try {
            return DPConnectionConfigUtils.getProxyCertificate(customerId, collectorId, kvStore);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e,RuntimeException.class);
            throw new RuntimeException(String.format("Exception in reading certificate for customer %s collector %s", customerId, collectorId), e);
        }
    }

    /**
     * Loads the stored config for the dpId and merges it into userDSConfig in place. Returns null
     * when nothing is stored, or when the merge fails and checkValueValidity is true; with false
     * the failure is rethrown.
     */
    private Map<String, Boolean> mergeUserAndDBDataSourceConfig(DataSourceConfiguration userDSConfig, boolean checkValueValidity, DataSourceOperation dsOperation) {
        Map<String, Boolean> addChangedKeys = null;
        try {
            String dataProviderId = DPConnectionConfigUtils.generateDataProviderId(userDSConfig);
            DataSourceConfiguration dbDSConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dataProviderId, configStoreAdapter);
            addChangedKeys = mergeDataSourceConfig(userDSConfig, dbDSConfig, dsOperation);
        } catch (Exception e) {
            logger.error("Could not merge user given and db data source config in " + dsOperation + " : " + DataSourceConfigurationHelper.sanitizeForLog(userDSConfig), e);
            if (!checkValueValidity) {
                throw e;
            }
        }
        return addChangedKeys;
    }

    /**
     * Merges stored keys into userGivenDSConfig and reports differences: false marks a changed
     * value or a user key that is not stored, true marks a stored key missing from the input and
     * copied in. START, STOP and DELETE replace the user's list with the stored one and return an
     * empty map. Example: stored {a=1,b=2,d=5}, user {a=1,b=3,c=4} gives user {a=1,b=3,c=4,d=5}
     * and flags {b=false,d=true,c=false}.
     */
    private Map<String, Boolean> mergeDataSourceConfig(DataSourceConfiguration userGivenDSConfig, DataSourceConfiguration dbDSConfig, DataSourceOperation dsOperation) {
        // No stored config, or one without a key list, returns null, which callers read as an
        // unknown provider.
        if(dbDSConfig == null || dbDSConfig.getKeyValueList() == null) {
            return null;
        }

        boolean selectDBConfig = false;
        switch (dsOperation) {
            case START:
            case STOP:
            case DELETE:
                selectDBConfig = true;
                break;
        }
        final Map<String, Boolean> addChangedKeys = new HashMap<>();

        if(selectDBConfig) {
            userGivenDSConfig.setKeyValueList(dbDSConfig.getKeyValueList());
            return addChangedKeys;
        }

        // The predicate records a change as a side effect for the matching key only;
        // Iterables.find stops at the first match, so duplicate user keys are compared once. A
        // user value of null counts as changed when the stored value is not null.
        for(final KeyValue dbKeyValue : dbDSConfig.getKeyValueList()) {
            KeyValue userInput = Iterables.find(userGivenDSConfig.getKeyValueList(), new Predicate<KeyValue>() {
                @Override
                public boolean apply(@Nullable KeyValue userInput) {
                    boolean found = userInput.getKey().equals(dbKeyValue.getKey());
                    if(found) {
                        if(userInput.getValue() != null) {
                            if(!userInput.getValue().equals(dbKeyValue.getValue())) {
                                Boolean prev = addChangedKeys.put(userInput.getKey(), false);
                                if(prev != null) {
                                    logger.error("Overriding prev value {} with false for key {} in DSConfig keys map", prev, userInput.getKey());
                                }
                            }
                        } else {
                            if(dbKeyValue.getValue() != null) {
                                Boolean prev = addChangedKeys.put(userInput.getKey(), false);
                                if(prev != null) {
                                    logger.error("Overriding prev value {} with false for key {} in DSConfig keys map", prev, userInput.getKey());
                                }
                            }
                        }
                    }
                    return found;
                }
            }, null);
            if(userInput == null) {
                userGivenDSConfig.addToKeyValueList(dbKeyValue);
                Boolean prev = addChangedKeys.put(dbKeyValue.getKey(), true); // key only present in DB: copied into the user's config
                if(prev != null) {
                    logger.error("Overriding prev value {} with true for key {} in DSConfig keys map", prev, dbKeyValue.getKey());
                }
            }
        }

        // Runs after the first loop, so keys copied in from the store are found there and add no
        // entry; only keys present solely in the user's input are marked false.
        for(final KeyValue userKeyValue : userGivenDSConfig.getKeyValueList()) {
            KeyValue dbInput = Iterables.find(dbDSConfig.getKeyValueList(), new Predicate<KeyValue>() {
                @Override
                public boolean apply(@Nullable KeyValue dbInput) {
                    return dbInput.getKey().equals(userKeyValue.getKey());
                }
            }, null);
            if(dbInput == null) {
                logger.info("User given key {} not present in DB", userKeyValue.getKey());
                Boolean prev = addChangedKeys.put(userKeyValue.getKey(), false);
                if(prev != null) {
                    logger.error("Overriding prev user value {} with false for key {} in DSConfig keys map", prev, userKeyValue.getKey());
                }
            }
        }
        return addChangedKeys;
    }


    /**
     * True only for keys flagged false by mergeDataSourceConfig, that is changed values or
     * user-only keys; keys merely copied from the store, or absent, return false.
     */
    protected boolean didValueChange(String key, Map<String, Boolean> addChangedKeys) {
        return addChangedKeys.containsKey(key) && !addChangedKeys.get(key);
    }

    /**
     * A null reply is reported as TIMEOUT with the operation in the details; otherwise code and
     * details are copied from the reply.
     */
    private SaasResult computeResult(SaasResponseMessage saasResponseMessage, com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum dsType, DataSourceOperation dsOperation) {
        SaasResult result = new SaasResult();
        result.setDataSource(dsType);

        if (saasResponseMessage == null) {
            result.setErrorCode(ERROR_CODE.TIMEOUT.getValue());
            result.setErrorDetails(I18nUtil
                    .getJsonKey("com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor.operationTimedOut", dsOperation));
        } else {
            result.setErrorCode(saasResponseMessage.getResultCode());
            result.setErrorDetails(saasResponseMessage.getErrorDetails());
        }
        return result;
    }

    /**
     * Wraps one result; each operation here that returns a SaasResultList returns a single-element
     * list.
     */
    protected SaasResultList convertToList(SaasResult result) {
        SaasResultList resultList = new SaasResultList();
        resultList.addToResultList(result);
        return resultList;
    }

    /**
     * Decides whether an UPDATE must reach an active collector. Only false entries count, so
     * stored keys merely copied into the input never trigger it. Example: {ENABLE_FLOWS=false}
     * returns true (the key is compared ignoring case), {ENABLE_FLOWS=true} returns false, and a
     * null or empty map returns false. dataSource is not used in this base version.
     */
    protected boolean checkIfCollectorNeedsToBeNotified( com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys){
        if (NullOrEmpty.isTrue(addChangedKeys)) {
            return false;
        }
        for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
            if (!entry.getValue()) {
                boolean notify = DataSourceConfigurationHelper.isUser(entry.getKey())
                        || DataSourceConfigurationHelper.isPassword(entry.getKey())
                        || entry.getKey().startsWith("_snmp_")
                        || entry.getKey().equalsIgnoreCase("ENABLE_FLOWS")
                        || DataSourceConfigurationHelper.isVDSIpfixConfigKey(entry.getKey())
                        || DataSourceConfigurationHelper.isNSXIpfixConfigKey(entry.getKey())
                        || DataSourceConfigurationHelper.isNSXTIpfixConfigKey(entry.getKey())
                        || DataSourceConfigurationHelper.isPolicyIpfixConfigKey(entry.getKey())
                        || entry.getKey().equals("ENABLE_AWS_GEO_RESTRICTIONS")
                        || entry.getKey().equals("IS_VMC")
                        || entry.getKey().equals("SELECTED_REGIONS")
                        || entry.getKey().equals("ADD_LINKED_ACCOUNTS")
                        || entry.getKey().equals("ROLE_ARN_SUFFIX")
                        || entry.getKey().equals("INFOBLOXDNS_WHITELIST_ZONES")
                        || entry.getKey().equals("certificate")
                        || entry.getKey().equals("thumb.print")
                        || entry.getKey().equals("skip.certificate.validation")
                        || entry.getKey().equals("ENABLE_LATENCY")
                        || entry.getKey().equals("DS_FILE_PATH")
                        || entry.getKey().equals("csp-refresh-token")
                        || entry.getKey().equals("access_token")
                        || entry.getKey().equals("graph_config")
                        || entry.getKey().equals("sharedSecretKey")
                        || entry.getKey().equals("kubeConfig");
                if (notify) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The base version returns false, so updates go out with change type DEFAULT; subclasses can
     * return true to send NO_RESTART.
     */
    protected boolean updateDPWithoutRestart(com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
        return false;
    }

    /**
     * Saves the config under cid, stamped with the current time.
     */
    private void storeDPInfoInConfigStore(DataSourceConfiguration dsConfig) throws Exception {
        configStoreAdapter.saveDataSource(cid, dsConfig, Clock.instance().getCurrentTimeMillis());
    }

    /**
     * Saves into the config store and then adds the dpId to the collector's list in the key-value
     * store, after removeKeys strips unwanted keys. Any failure is logged and rethrown unchecked.
     */
    public void storeDPInfoInKeyValueStore(DataSourceConfiguration dsConfig, String dataProviderId, String collectorId) {
        try {
            removeKeys(dsConfig);
            storeDPInfoInConfigStore(dsConfig);
            addOrRemoveDPId(dataProviderId, collectorId, false);
        } catch (Exception e) {
            logger.error(String.format("Adding dp key in Store threw exception, customer id %s, collector id %s, dp id %s", customerId, collectorId, dataProviderId), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * The collector's DP list is stored as one newline-separated string. Example: stored "dp1\n
     * dp2 \n\ndp1", adding dp3 yields "dp1\ndp2\ndp3", since entries are trimmed, empty ones
     * dropped and duplicates collapsed in first-seen order. Removing an absent id leaves the list
     * unchanged, removing the last id stores an empty string, and a missing value counts as an
     * empty list.
     */
    private void addOrRemoveDPId(String dataProviderId, String collectorId, boolean isRemove) throws Exception {
        String dpListKey = SaasKeyValKeys.getKeyForDataProviderListForCollector(cid, collectorId);
        KeyValConcurrentUpdater.update(cid, kvStore, dpListKey, (dpIds) -> {
            dpIds = dpIds != null ? dpIds : "";
            Set<String> dpIdSet = Sets.newLinkedHashSet(Splitter.on("\n").trimResults().omitEmptyStrings().splitToList(dpIds));
            if (isRemove) {
                dpIdSet.remove(dataProviderId);
            } else {
                dpIdSet.add(dataProviderId);
            }
            dpIds = NullOrEmpty.isTrue(dpIdSet) ? "" : Joiner.on("\n").join(dpIdSet);
            return dpIds;
        }, MAX_TRIES);
        logger.info("DP Id added/removed in KV store, customer id {}, collector id {}, dp id {}, isRemove {}", customerId, collectorId, dataProviderId, isRemove);
    }

    //Remove unwanted keys from data source configuration before it is stored
    protected void removeKeys(DataSourceConfiguration dsConfig) {
    }

     /**
      * Saves only the config, without touching the collector's DP list; failures are rethrown
      * unchecked after logging.
      */
     private void storeDataSourceConfigInDB(String dpId, DataSourceConfiguration dsConfig) {
        try {
            storeDPInfoInConfigStore(dsConfig);
        } catch (Exception e) {
            logger.error("Could not store DataSourceConfig. dpId: " + dpId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the dpId from the collector's list before deleting the stored config, so an
     * exception in the first step leaves the config in place; failures propagate unchecked.
     */
    public void removeDPInfo(String collectorId, String dpId) {
        try {
            addOrRemoveDPId(dpId, collectorId, true);
            configStoreAdapter.deleteDataSource(cid, dpId, Clock.instance().getCurrentTimeMillis());
            logger.info("dp config removed from config store, customer id {}, collector id {}, dp id {}", customerId, collectorId, dpId);

        } catch (Exception e) {
            logger.error(String.format("removing dp key from KV threw exception, customer id %s, collector id %s, dp id %s", customerId, collectorId, dpId), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * The status key depends only on customer and dpId; collectorId is used just for logging.
     * Failures are logged, not thrown.
     */
    private void deleteDPStatus(String collectorId, String dpId) {
        try {
            String dpStatusKey = SaasKeyValKeys.getKeyForDataProviderCollectionStatus(customerId, dpId);
            kvStore.delete(cid, dpStatusKey).get();
            logger.info("DP collection status removed from KV store, key {}, collector id {}", dpStatusKey, collectorId);
        } catch (Exception e) {
            logger.error("Could not delete DP collection status for " + customerId + " : " + dpId + " : " + collectorId, e);
        }
    }

    /**
     * Clears the per-dpId certificate acceptance counter; as with the status, collectorId only
     * appears in the log and failures are not thrown.
     */
    private void deleteDPAutoAcceptCounter(String collectorId, String dpId) {
        try {
            String key = SaasKeyValKeys.getAutoCertificateAcceptanceCount(dpId);
            kvStore.delete(cid, key).get();
            logger.info("DP auto acceptance counter removed from KV store, key {}, collector id {}", key, collectorId);
        } catch (Exception e) {
            logger.error("Could not delete DP auto acceptance counter for " + customerId + " : " + dpId + " : " + collectorId, e);
        }
    }



    /**
     * Resets a stopped provider's health report to HEALTHY while keeping the other status fields,
     * unless the current error code is DATASOURCE_IDENTIFICATION_CHANGED, which is left in place.
     * Nothing happens when no status is stored or it cannot be read; write failures are only
     * logged.
     */
    private void clearDPHealthStatus( String collectorId, String dpId) {
        String dpStatusKey = SaasKeyValKeys.getKeyForDataProviderCollectionStatus(customerId, dpId);
        DPHealthStatus dpHealthStatus = null;
        try {
            dpHealthStatus = DPConnectionConfigUtils.getDpHealthStatusFromDB(kvStore, customerId, dpId);
        } catch (Exception e) {
            logger.error("Could not get DP collection status for " + customerId + " : " + dpId, e);
        }
        if (dpHealthStatus != null &&
            !dpHealthStatus.getHealthReport().getHealthErrorCode().equals(ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED.name())) {
            try {
                DPHealthStatus.Builder dpBuilder = dpHealthStatus.toBuilder();
                dpBuilder.clearHealthReport();
                dpBuilder.setHealthReport(HealthReport.newBuilder().setHealth(HealthEnum.HEALTHY));
                DPHealthStatus dpHealthStatusNew = dpBuilder.build();
                kvStore.set(Integer.parseInt(customerId), dpStatusKey, DPConnectionConfigUtils.serializeForDB(dpHealthStatusNew), Long.MAX_VALUE).get();
                logger.info("DP Health status cleared. Key: {}, Value: {}, customerId {}", dpStatusKey, dpHealthStatusNew, customerId);
            } catch (Exception e) {
                logger.error("Failed to clear DP Health status for " + customerId + " : " + dpId + " : " + collectorId, e);
            }
        }
    }

    /**
     * Appends WEBHOOK_ENDPOINT, WEBHOOK_UNAME and WEBHOOK_PASS from the stored or newly created
     * webhook configuration, using addToKeyValueList for each.
     */
    protected void addWebhookKeys(DataSourceConfiguration dsConfig, String dpId, String collectorId, String resource) {
        WebhookConfiguration webhookConfiguration = getOrCreateWebhookUrl(dpId, collectorId, resource);
        KeyValue urlKV = new KeyValue("WEBHOOK_ENDPOINT", webhookConfiguration.getUrl());
        KeyValue usernameKV = new KeyValue("WEBHOOK_UNAME", webhookConfiguration.getUsername());
        KeyValue passwordKV = new KeyValue("WEBHOOK_PASS", webhookConfiguration.getPassword());
        dsConfig.addToKeyValueList(urlKV);
        dsConfig.addToKeyValueList(usernameKV);
        dsConfig.addToKeyValueList(passwordKV);
    }


    /**
     * Looks up the webhook config stored as JSON under WEBHOOK_<dpId>_<collectorId>, for example
     * WEBHOOK_d1_c1. For LOGINSIGHT with nothing there, a config under WEBHOOK_<collectorId> is
     * reused with the new resource and a rebuilt URL and saved under the new key. Otherwise a new
     * https config is built from the collector's IP address, a fixed username and a generated
     * password, then saved. Null is returned when the collector or its IP is unknown.
     */
    private WebhookConfiguration getOrCreateWebhookUrl(String dpId, String collectorId, String resource) {

        logger.info("getOrCreateWebhookUrl for collectorId {}", collectorId);
        NodeInfo nodeInfo = null;
        String collectorIpAddress = null;
        try {
            String key = String.format("WEBHOOK_%s_%s", dpId, collectorId);
            ListenableFuture<String> webhookInfoFuture = kvStore.get(cid, key);
            String webhookInfoStr = webhookInfoFuture.get();

            //for LOGINSIGHT, reuse a configuration stored under the older per-collector key
            if (NullOrEmpty.isTrue(webhookInfoStr)
                    && DataProviderIdentifierUtil.getDataSourceEnum(dpId) == SupportedDataSourceEnum.LOGINSIGHT) {
                String oldKey = String.format("WEBHOOK_%s", collectorId);
                ListenableFuture<String> oldWebhookInfoFuture = kvStore.get(cid, oldKey);
                String oldWebhookInfoStr = oldWebhookInfoFuture.get();
                if (NullOrEmpty.isFalse(oldWebhookInfoStr)) {
                    WebhookConfiguration.Builder webhookBuilder = WebhookConfiguration.newBuilder();
                    JsonFormat.merge(oldWebhookInfoStr, webhookBuilder);
                    webhookBuilder.setResource(resource);
                    String url = WebhookUtils.toUrl(webhookBuilder);
                    webhookBuilder.setUrl(url);
                    WebhookConfiguration webhookConfiguration = webhookBuilder.build();
                    // The write's future is not awaited, so the configuration is returned before
                    // the store confirms it; the same holds for the new configuration below.
                    kvStore.set(cid, key, JsonFormat.printToString(webhookConfiguration) , Long.MAX_VALUE);
                    return webhookConfiguration;
                }
            }

            if (NullOrEmpty.isFalse(webhookInfoStr)) {
                logger.info("Found webhook configuration for key {} ", key);
                WebhookConfiguration.Builder webhookBuilder = WebhookConfiguration.newBuilder();
                JsonFormat.merge(webhookInfoStr, webhookBuilder);
                return webhookBuilder.build();
            }
            logger.info("NOT found webhook configuration for key {} ", key);
            nodeInfo = SaasUtilities.getCollectorInfo(customerId, collectorId, configStore, nodeStorageAdaptor);
            if (nodeInfo == null) {
                return null;
            }
            collectorIpAddress = nodeInfo.getIpAddress();
            if (NullOrEmpty.isTrue(collectorIpAddress)) {
                return null;
            }

            String username = generateWebhookUsername();
            String password = PasswordGenerator.generatePassword(WebhookUtils.getPasswordRules());
            WebhookConfiguration.Builder builder = WebhookConfiguration.newBuilder();
            builder.setPassword(password)
                    .setResource(resource)
                    .setHost(collectorIpAddress)
                    .setScheme("https")
                    .setUsername(username);
            String url = WebhookUtils.toUrl(builder);
            builder.setUrl(url);

            WebhookConfiguration configuration = builder.build();
            kvStore.set(cid, key, JsonFormat.printToString(configuration), Long.MAX_VALUE);
            return configuration;
        } catch (Exception e) {
            logger.error("Unable get node info from provide customerId: {}, collecterId: {} ",customerId,  collectorId);
            throw new RuntimeException("Unable get node info from provided collecterId::" + collectorId);
        }
    }

    /**
     * Every generated webhook configuration shares this username; only the generated password
     * differs.
     */
    private String generateWebhookUsername() {
        return "webhook_user";
    }


    /**
     * Returns the first entry whose key matches ignoring case, or null; a null key fails with
     * NullPointerException from checkNotNull.
     */
    protected KeyValue getValueFor(String key, List<KeyValue> list) {
        Preconditions.checkNotNull(key, "Key can't be null");
        for(KeyValue kv : list) {
            if(kv.getKey().equalsIgnoreCase(key)){
                return kv;
            }
        }
        return null;
    }

}
