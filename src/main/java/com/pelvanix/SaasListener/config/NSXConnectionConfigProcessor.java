/*
 * Runs the lifecycle of an NSX data source together with an NSXCONTROLLER data source derived from
 * the same settings, and answers the canbedeleted command. Validate, add, update, start, stop and
 * delete each resolve the collector id and build a key-value map and a changed-key map through
 * getKeyValMap. They then run the NSX step via handleParentOperation and the controller step via
 * handleChildOperation, both delegating to the superclass and appending to one shared
 * SaasResultList. Add runs the controller step only after the NSX add succeeded, while delete runs
 * it first and deletes NSX only if it succeeded.
 */
package com.pelvanix.SaasListener.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Lets one NSX request fan out into the NSX data source and its NSXCONTROLLER companion,
 * collecting the results of each delegated operation in one list. Add and update may also create a
 * NETOPA source, and the overridden hooks decide collector notification, restart-free updates and
 * which secrets are stripped.
 */
public class NSXConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
    /**
     * Maps a data source to the keys whose change makes doesDPNeedUpdate report it as needing an
     * update. Only NSX and NSXCONTROLLER are filled in, and they are the only sources this class
     * passes to doesDPNeedUpdate; any other would give a null set and a NullPointerException in
     * its loop.
     */
    private final EnumMap<SupportedDataSourceEnum, Set<String>> dsToKeysMap = new EnumMap<>(
            SupportedDataSourceEnum.class);

    /**
     * Name of the command executeCommand handles itself, matched ignoring case, and also the key
     * under which processCanBeDeleted reports its true or false answer.
     */
    public static final String CAN_BE_DELETED = "canbedeleted";

    public NSXConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender,
                                        DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor,
                                        CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService,
                nodeIdService);

        // Keys of the NSX source itself; a change to any of them makes update re-run the NSX
        // operation. The set includes the controller and latency switches, so toggling either also
        // counts as an NSX change.
        Set<String> nsxKeys = new HashSet<>();
        nsxKeys.add("NSX_URL");
        nsxKeys.add("NSX_USER");
        nsxKeys.add("NSX_PWD");
        nsxKeys.add("nickName");
        nsxKeys.add("VC_URL");
        nsxKeys.add("ENABLE_NSX_CONTROLLER");
        nsxKeys.add("NSX_CONTROLLER_PWD");
        nsxKeys.add("ENABLE_AUTO_EDGES");
        nsxKeys.add("USE_CENTRAL_CLI");
        nsxKeys.add("Edge_USER");
        nsxKeys.add("Edge_PWD");
        nsxKeys.add("ENABLE_NSX_IPFIX");
        nsxKeys.add("notes");
        nsxKeys.add("certificate");
        nsxKeys.add("thumb.print");
        nsxKeys.add("skip.certificate.validation");
        nsxKeys.add("ENABLE_LATENCY");
        dsToKeysMap.put(SupportedDataSourceEnum.NSX, nsxKeys);

        // The last four keys are exactly the values createControllerConfig copies into the
        // controller config, so a change to the shared NSX address or credentials also updates the
        // controller.
        Set<String> controllerKeys = new HashSet<>();
        controllerKeys.add("ENABLE_NSX_CONTROLLER");
        controllerKeys.add("NSX_URL");
        controllerKeys.add("NSX_USER");
        controllerKeys.add("NSX_PWD");
        controllerKeys.add("NSX_CONTROLLER_PWD");
        dsToKeysMap.put(SupportedDataSourceEnum.NSXCONTROLLER, controllerKeys);
    }

    /**
     * Validates in a fixed order: resolve the collector id, require the matching VCENTER data
     * provider on the same collector, build the key maps, validate the NSX source, and validate
     * the controller only when VALIDATE_ON_SUBMIT is true. The first two steps return a single
     * FAILED result and stop; later failures are added to the list instead.
     */
    @Override
    public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }
        // Runs before any key map is built, so a collector without the VCENTER data provider named
        // by VC_URL rejects the request with VC_NOT_ON_SAME_PROXY without touching either data
        // source.
        if (!isVCOnSameProxy(dsConfig, customerId, collectorId, kvStore)) {
            return convertToList(new SaasResult(ERROR_CODE.VC_NOT_ON_SAME_PROXY.getValue(),
                    I18nUtil.getJsonKey("com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.nSXManagerAndTheAssociated",
                            "argKey:com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.pleaseCreatemigrateDataSourcesTo"),
                    dsConfig.getDataSource(), dpId));
        }
        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, true, DataSourceOperation.VALIDATE,
                collectorId);
        logger.info("NSX config in validate. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);
        // When NullOrEmpty.isFalse rejects the value, validateOnSubmit stays false; otherwise
        // Boolean.parseBoolean accepts "true" in any case, so "TRUE" enables controller validation
        // and "yes" does not.
        String validateOnSubmitStr = DPConnectionConfigUtils.getValue(dsConfig,
                "VALIDATE_ON_SUBMIT");
        logger.info("is validate call from submit button {}", validateOnSubmitStr);
        boolean validateOnSubmit = false;
        if (NullOrEmpty.isFalse(validateOnSubmitStr)) {
            validateOnSubmit = Boolean.parseBoolean(validateOnSubmitStr);
        }
        // The returned result is ignored here, so on submit the controller is validated even when
        // the NSX validation failed, and both outcomes end up in resultList.
        handleParentOperation(dpId, dsConfig, DataSourceOperation.VALIDATE, resultList, userInitiated);
        // NSXController needs to be only validated when UI asks us to validate
        // i.e. someone clicks validate or submit button in UI
        if (validateOnSubmit) {
            // The controller config is built from kvMap, so it is validated with the same NSX_URL,
            // NSX_USER and NSX_PWD values as the parent.
            handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                    DataSourceOperation.VALIDATE, resultList, userInitiated);
        }
        return resultList;
    }

    /**
     * After the superclass has removed its own keys, strips secrets that a validation of the given
     * source does not use: the NSX source loses the controller and edge passwords, the controller
     * source loses only the edge password.
     */
    @Override
    protected void removeKeysNotRequiredForValidation(DataSourceConfiguration dsConfig) {
        super.removeKeysNotRequiredForValidation(dsConfig);
        if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSX) {
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "NSX_CONTROLLER_PWD");
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "Edge_PWD");
        } else if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSXCONTROLLER) {
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "Edge_PWD");
        }
    }

    /**
     * Always answers FAILED without contacting anything; the message is the operation name
     * followed by a message key, and the result names the NSX source whatever dsConfig holds.
     */
    @Override
    public SaasResultList validateConnectivity(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        logger.info("{} is not implemented for customerId: {}, dpId: {}, dataSource: {}",
                DataSourceOperation.VALIDATE_CONNECTIVITY, customerId, dpId, SupportedDataSourceEnum.NSX);
        return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
                DataSourceOperation.VALIDATE_CONNECTIVITY +
                        "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.notImplemented",
                SupportedDataSourceEnum.NSX, dpId));
    }

    /**
     * Intercepts only the canbedeleted command; every other command, along with the onDP flag,
     * goes unchanged to the superclass.
     */
    @Override
    public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig,
                                               boolean userInitiated) {
        if (CAN_BE_DELETED.equalsIgnoreCase(command)) {
            ExecuteCommandResult executeCommandResult = new ExecuteCommandResult();
            try {
                // Any exception from the lookups or serialisation, including the
                // IllegalArgumentException for a missing manager id, becomes a FAILED result
                // carrying the exception message instead of propagating.
                String response = processCanBeDeleted(dsConfig);
                executeCommandResult.setResult(response);
                executeCommandResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
            } catch (Exception e) {
                executeCommandResult.setErrorCode(ERROR_CODE.FAILED.getValue());
                executeCommandResult.setErrorDetails(e.getMessage());
                logger.error("Failed to run command", e);
            }
            return executeCommandResult;
        }
        return super.executeCommand(command, onDP, dsConfig, userInitiated);
    }

    /**
     * Run a command to know if a NSX can be deleted or not, Checks whether the given NSX has secondary NSX config or
     * not , if yes and data source of one of those secondary managers are already added then we fail at UI level stating
     * that this NSX can't be deleted
     */
    private String processCanBeDeleted(DataSourceConfiguration dsConfig) throws Exception {
        // The answer turns false only when the manager is PRIMARY, has a group with SECONDARY
        // members, and a GUID of one of those members appears in otherDSHosts; every missing
        // object along the way leaves it true.
        Map<String, String> returnMap = new HashMap<>();
        boolean canBeDeleted = true;
        // The manager id is the host part of the configured host value, and the lookup below uses
        // it as the GUID of the NSXManager object.
        String managerId = CommonUtils.getHost(DPConnectionConfigUtils.getHost(dsConfig));
        Preconditions.checkArgument(NullOrEmpty.isFalse(managerId), "NSX Manager Id not present in data source configuration");
        long now = Clock.instance().getCurrentTimeMillis();
        // Both store reads below pass the same now value, so the manager and its group are read
        // with one time value.
        Optional<NSXManager> optional = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid, configStore, managerId,
                NSXManager.ENTITY_TYPE, NSXManager.class, now);
        NSXManager nsxManager = optional.orNull();
        Set<String> notDeletedSecondaryNSX = Sets.newHashSet();
        if (nsxManager != null) {
            ManagerRoleType role = nsxManager.getRole();
            logger.info("NSX Manager {} Role {}", nsxManager.getModelKey(), role);
            // Only a PRIMARY manager can be blocked; any other role, or no role, gives true with
            // an empty SECONDARY_NSX set.
            if (ManagerRoleType.PRIMARY.equals(role)) {
                Reference nsxManagerGroup = nsxManager.getNsxManagerGroup();
                if (nsxManagerGroup != null) {
                    Optional<NSXManagerGroupInfo> optionalNsxManagerGroupInfo =
                            ConfigStoreUtils.retrieveCanonicalObject(configStore, nsxManagerGroup.getModelKey(),
                                    NSXManagerGroupInfo.class, now);
                    NSXManagerGroupInfo nsxManagerGroupInfo = optionalNsxManagerGroupInfo.orNull();
                    if (nsxManagerGroupInfo != null) {
                        Set<Reference> secondaryNSXList = nsxManagerGroupInfo.getManagersByRole(ManagerRoleType.SECONDARY);
                        if (NullOrEmpty.isFalse(secondaryNSXList)) {
                            String otherNSXDsStr = DPConnectionConfigUtils.getDPValue(dsConfig, "otherDSHosts");
                            // otherDSHosts is comma-separated; trimming and dropping empties turn
                            // " g1, ,g2," into [g1, g2], and a null value becomes an empty list,
                            // which leaves canBeDeleted true.
                            List<String> allNSX = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(otherNSXDsStr != null ?
                                    otherNSXDsStr : "");
                            if (NullOrEmpty.isFalse(allNSX)) {
                                for (Reference secondaryNSX : secondaryNSXList) {
                                    // Each secondary member is resolved through the store to the
                                    // GUIDs mapped to its customer id and object id, and those
                                    // GUIDs are compared with the otherDSHosts entries.
                                    Optional<SortedSet<String>> objectGUIDForId = configStore.getObjectGUIDForId(secondaryNSX.getModelKey().getCustomerId(),
                                            secondaryNSX.getModelKey().getObjectId());
                                    // A manager with no GUID mapping has no data source to match.
                                    Iterable<String> secNSXGuid = objectGUIDForId.orNull();
                                    if (NullOrEmpty.isFalse(secNSXGuid)) {
                                        for (String guid : secNSXGuid) {
                                            logger.info("Comparing secondary NSX Guid {}", guid);
                                            // One match is enough for a member: its GUID is
                                            // recorded and the loop moves to the next member, so
                                            // the result holds at most one GUID per secondary
                                            // manager.
                                            if (allNSX.contains(guid)) {
                                                logger.info("Secondary NSX Id which is present->{}", guid);
                                                notDeletedSecondaryNSX.add(guid);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Example: secondaries S1 with GUIDs {a, x} and S2 with {y}, and
                                // otherDSHosts "a,b". Only a matches, so the set is [a] and
                                // canBeDeleted becomes false.
                                if (NullOrEmpty.isFalse(notDeletedSecondaryNSX)) {
                                    canBeDeleted = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        logger.info("NSX Manager can be deleted {} notDeletedSecondaryNSX->{}", canBeDeleted, notDeletedSecondaryNSX);
        // The GUID set is first written as a JSON array string such as ["a"] or [], so the map
        // handed to serializeToJsonNoMeta carries it as one string value beside the canbedeleted
        // flag.
        returnMap.put("SECONDARY_NSX", new ObjectMapper().writeValueAsString(notDeletedSecondaryNSX));
        returnMap.put(CAN_BE_DELETED, String.valueOf(canBeDeleted));
        return CommonUtils.serializeToJsonNoMeta(returnMap);
    }

    /**
     * Adds the NSX source first and touches the controller and NETOPA sources only if that
     * succeeded. If it failed, a separate FAILED entry for the controller is appended when the
     * controller was requested.
     */
    @Override
    public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }

        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        // The changed-key map filled here is what getActualOperationForAdd consults, which can
        // turn the controller ADD into a DELETE when its enable switch changed to off.
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, false, DataSourceOperation.ADD, collectorId);
        logger.info("NSX config in add. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {} changedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys.keySet());

        SaasResult nsxResult = handleParentOperation(dpId, dsConfig, DataSourceOperation.ADD, resultList, userInitiated);
        // Compares the numeric code of the NSX result; any code other than SUCCEEDED counts as
        // failure and skips both follow-up steps.
        if (nsxResult.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
            handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                    DataSourceOperation.ADD, resultList, userInitiated);
            // Runs after the controller step whatever its outcome and adds nothing to resultList.
            addNETOPADataSourceIfNotPresent(kvMap, collectorId);
        } else {
            String errMsg = "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.nSXAdditionFailed";
            // Only reported when ENABLE_NSX_CONTROLLER is true, so a failed NSX-only add shows a
            // single failure.
            if (isControllerConfigPresent(kvMap)) {
                resultList.addToResultList(new SaasResult(ERROR_CODE.FAILED.getValue(), errMsg,
                        SupportedDataSourceEnum.NSXCONTROLLER, dpId));
            }
        }

        return resultList;
    }

    /**
     * Re-runs the NSX update only when one of its tracked keys changed, but always lets
     * handleChildOperation decide the controller step and always checks for NETOPA afterwards.
     * When neither source needs action, the returned list is empty.
     */
    @Override
    public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }

        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, false, DataSourceOperation.UPDATE, collectorId);
        logger.info("NSX config in update. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);
        // Example: if didValueChange reports notes as changed, the NSX source is updated, because
        // notes is in its key set; the controller set lacks notes, so the controller update is
        // skipped.
        if(doesDPNeedUpdate(SupportedDataSourceEnum.NSX, dpId, addChangedKeys)) {
            handleParentOperation(dpId, dsConfig, DataSourceOperation.UPDATE, resultList, userInitiated);
        }
        else {
            logger.info("Nothing to do for NSX UPDATE of customerId: {}, dpId: {}",
                    customerId, dpId);
        }
        handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                DataSourceOperation.UPDATE, resultList, userInitiated);
        addNETOPADataSourceIfNotPresent(kvMap, collectorId);
        return resultList;
    }

    /**
     * Starts the NSX source, then the controller only when ENABLE_NSX_CONTROLLER is true; the
     * controller start is attempted even when the NSX start failed.
     */
    @Override
    public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }

        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, false, DataSourceOperation.START, collectorId);
        logger.info("NSX config in start. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);
        handleParentOperation(dpId, dsConfig, DataSourceOperation.START, resultList, userInitiated);
        handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                DataSourceOperation.START, resultList, userInitiated);
        return resultList;
    }

    /**
     * Same shape as start: stop the parent, then the controller if it is enabled, with each result
     * appended independently.
     */
    @Override
    public SaasResultList stop(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }

        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, false, DataSourceOperation.STOP, collectorId);
        logger.info("NSX config in stop. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);
        handleParentOperation(dpId, dsConfig, DataSourceOperation.STOP, resultList, userInitiated);
        handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                DataSourceOperation.STOP, resultList, userInitiated);
        return resultList;
    }

    /**
     * Deletes in the reverse order of add: the controller first, then the NSX source only after
     * every result collected so far succeeded.
     */
    @Override
    public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        String collectorId = null;
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
        } catch (Exception e) {
            logger.error("Failed fetching collector id", e);
            return convertToList(
                    new SaasResult(ERROR_CODE.FAILED.getValue(),
                            I18nUtil.getJsonKey(
                                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.failedRetrievingCollectorId",
                                    e.getMessage()),
                            dsConfig.getDataSource(), dpId));
        }

        SaasResultList resultList = new SaasResultList();
        Map<String, Boolean> addChangedKeys = new HashMap<>();
        // Passes true as the fourth argument, as validate does; add, update, start and stop pass
        // false.
        Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys, true, DataSourceOperation.DELETE, collectorId);
        logger.info("NSX config in delete. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
                customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);
        // Skipped entirely when ENABLE_NSX_CONTROLLER is not true, in which case resultList is
        // still empty when it is checked below.
        handleChildOperation(SupportedDataSourceEnum.NSXCONTROLLER, dpId, kvMap, addChangedKeys,
                DataSourceOperation.DELETE, resultList, userInitiated);
        boolean allSuccess = didAllOperationsSucceed(resultList);
        if(allSuccess) {
            handleParentOperation(dpId, dsConfig, DataSourceOperation.DELETE, resultList, userInitiated);
        }
        else {
            logger.error("One or more child DP deletes failed for NSX DELETE of customerId: {}, dpId: {}",
                    customerId, dpId);
            // A failed controller delete keeps the NSX source in place. This entry, naming the
            // source held in dsConfig, sits next to the controller's own failure.
            resultList.addToResultList(new SaasResult(ERROR_CODE.FAILED.getValue(),
                    "com.pelvanix.SaasListener.config.NSXConnectionConfigProcessor.oneOrMoreChildDP",
                    dsConfig.getDataSource(), dpId));
        }
        return resultList;
    }

    /**
     * Runs the requested operation on a deep copy of dsConfig through the superclass, keeps only
     * the first entry of its result, appends that entry to resultList and returns it. Any
     * exception, including one from reading that first entry, becomes a FAILED result carrying the
     * exception message.
     */
    private SaasResult handleParentOperation(String dpId, DataSourceConfiguration dsConfig,
                                             DataSourceOperation dsOperation, SaasResultList resultList,
                                             boolean userInitiated) {
        SaasResult nsxResult = null;
        try {
            switch (dsOperation) {
                case VALIDATE:
                    // The copy keeps whatever the superclass does to its argument away from
                    // dsConfig, which is still read afterwards, for example by getDataSource in
                    // the error paths.
                    nsxResult = super.validate(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                case ADD:
                    nsxResult = super.add(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                case UPDATE:
                    nsxResult = super.update(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                case DELETE:
                    nsxResult = super.delete(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                case START:
                    nsxResult = super.start(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                case STOP:
                    nsxResult = super.stop(dsConfig.deepCopy(), userInitiated).getResultList().get(0);
                    break;
                default:
                    break;
            }
            resultList.addToResultList(nsxResult);
            logger.info("Result of {} for customerId: {}, dpId: {} is {}", dsOperation, customerId, dpId, nsxResult);
        } catch (Exception e) {
            logger.error("Could not " + dsOperation + " " + dpId + " config", e);
            nsxResult = new SaasResult(ERROR_CODE.FAILED.getValue(), e.getMessage(),
                    dsConfig.getDataSource(), dpId);
            resultList.addToResultList(nsxResult);
        }
        return nsxResult;
    }

    /**
     * Decides and runs the operation for a child source built from kvMap. UPDATE is resolved by
     * getActualOperationForUpdate; any other operation is skipped when the child's enable key is
     * not true, except an ADD that was turned into DELETE. One entry is appended when the
     * operation runs and none when it is skipped.
     */
    private void handleChildOperation(SupportedDataSourceEnum dataSource, String dpId,
                                      Map<String, String> kvMap, Map<String, Boolean> addChangedKeys,
                                      DataSourceOperation dsOperation, SaasResultList resultList,
                                      boolean userInitiated) {
        if (DataSourceOperation.UPDATE.equals(dsOperation)) {
            dsOperation = getActualOperationForUpdate(dataSource, dpId, addChangedKeys, kvMap);
            // null means none of the child's tracked keys changed, or they changed while the child
            // stays disabled; nothing is appended.
            if (dsOperation == null) {
                logger.info("Nothing to do for {} of customerId: {}, dpId: {}, dataSource: {}",
                        dsOperation, customerId, dpId, dataSource);
                return;
            }
        } else {
            String enableKey = getEnableKey(dataSource);
            boolean isConfigPresent = getBooleanValue(kvMap, enableKey, false);

            boolean isADD = DataSourceOperation.ADD.equals(dsOperation);
            if (isADD) {
                // When the enable switch changed to off in this request, ADD becomes DELETE;
                // otherwise the operation stays ADD.
                dsOperation = getActualOperationForAdd(dataSource, dpId, dsOperation, addChangedKeys, enableKey, isConfigPresent);
                logger.info("DS Operation to be performed {}", dsOperation);
            }

            // Cases: enabled always runs; disabled with VALIDATE, START, STOP or DELETE is
            // skipped; disabled with a request still ADD is skipped; disabled with an ADD resolved
            // to DELETE runs the delete.
            if (!isConfigPresent && (DataSourceOperation.ADD.equals(dsOperation) || !isADD)) {
                logger.info("Nothing to do for {} of customerId: {}, dpId: {}, dataSource: {}",
                        dsOperation, customerId, dpId, dataSource);
                return;
            }
        }

        try {
            DataSourceConfiguration dsConfig = null;
            // Only NSXCONTROLLER has a builder, and every call in this class passes that value.
            // Building happens inside the try, so a kvMap without dpId ends as a FAILED result.
            switch (dataSource) {
                case NSXCONTROLLER:
                    dsConfig = createControllerConfig(kvMap);
                    break;
                case NSX:
                case NETOPA:
                case VCENTER:
                default:
                    break;
            }

            logger.info("Calling {} with updated config", dsOperation);
            SaasResultList result = null;
            switch (dsOperation) {
                case VALIDATE:
                    result = super.validate(dsConfig, userInitiated);
                    break;
                case ADD:
                    result = super.add(dsConfig, userInitiated);
                    break;
                case UPDATE:
                    result = super.update(dsConfig, userInitiated);
                    break;
                case DELETE:
                    result = super.delete(dsConfig, userInitiated);
                    break;
                case START:
                    result = super.start(dsConfig, userInitiated);
                    break;
                case STOP:
                    result = super.stop(dsConfig, userInitiated);
                    break;
                // An unexpected operation throws inside the try and so ends as a FAILED result
                // like any other error.
                default:
                    throw new IllegalStateException("Unexpected dsOperation" + dsOperation);
            }

            // Only the first entry of the superclass result is kept, mirroring
            // handleParentOperation.
            resultList.addToResultList(result.getResultList().get(0));
            logger.info("Result of {} for customerId: {}, dpId: {}, dataSource: {} is {}",
                    dsOperation, customerId, dpId, dataSource, result.getResultList().get(0));
        } catch (Exception e) {
            logger.error("Could not " + dsOperation + " " + dpId + " , " + dataSource + " config", e);
            resultList.addToResultList(new SaasResult(ERROR_CODE.FAILED.getValue(), e.getMessage(),
                    dataSource, dpId));
        }
    }

    /**
     * Maps an UPDATE of the child to the step it needs: null when none of its tracked keys
     * changed; ADD or DELETE by the new value when the enable switch itself changed; UPDATE when
     * other keys changed and it is still enabled; null when they changed but it stays disabled.
     */
    private DataSourceOperation getActualOperationForUpdate(SupportedDataSourceEnum dataSource, String dpId,
                                                            Map<String, Boolean> addChangedKeys,
                                                            Map<String, String> kvMap) {
        if(!doesDPNeedUpdate(dataSource, dpId, addChangedKeys)) {
            return null;
        }

        String enableKey = getEnableKey(dataSource);
        boolean isConfigPresent = getBooleanValue(kvMap, enableKey, false);

        DataSourceOperation dsOperation = null;
        // Example: ENABLE_NSX_CONTROLLER changed to true gives ADD, changed to false gives DELETE,
        // and NSX_PWD changed with the switch still true gives UPDATE.
        if(didValueChange(enableKey, addChangedKeys)) {
            dsOperation = isConfigPresent ? DataSourceOperation.ADD : DataSourceOperation.DELETE;
        }
        else if(isConfigPresent){
            dsOperation = DataSourceOperation.UPDATE;
        }

        logger.info("Actual operation is {} for UPDATE of customerId: {}, dpId: {}, dataSource: {}",
                dsOperation, customerId, dpId, dataSource);
        return dsOperation;
    }

    /**
     * Keeps the requested operation unless the enable key is in the changed-key map and
     * didValueChange reports it changed; then the current value picks ADD or DELETE.
     */
    private DataSourceOperation getActualOperationForAdd(SupportedDataSourceEnum dataSource, String dpId,
                                                         DataSourceOperation dsOperation,
                                                         Map<String, Boolean> addChangedKeys, String enableKey,
                                                         boolean isConfigPresent) {
        if(!addChangedKeys.containsKey(enableKey)) {
            return dsOperation;
        }

        if(didValueChange(enableKey, addChangedKeys)) {
            dsOperation = isConfigPresent ? DataSourceOperation.ADD : DataSourceOperation.DELETE;
        }

        logger.info("Actual operation is {} for ADD of customerId: {}, dpId: {}, dataSource: {}",
                dsOperation, customerId, dpId, dataSource);
        return dsOperation;
    }

    /**
     * Returns true at the first key of the source's set that didValueChange reports as changed;
     * the HashSet iteration order only decides which key is logged.
     */
    private boolean doesDPNeedUpdate(SupportedDataSourceEnum dataSource, String dpId,
                                     Map<String, Boolean> addChangedKeys) {
        for(String key : dsToKeysMap.get(dataSource)) {
            if(didValueChange(key, addChangedKeys)) {
                logger.info("dpId: {}, dataSource: {} needs update as {} value changed",
                        dpId, dataSource, key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only NSXCONTROLLER and NETOPA have switches, ENABLE_NSX_CONTROLLER and ENABLE_LATENCY; NSX,
     * VCENTER and the rest fall through and keep the initial value.
     */
    private String getEnableKey(SupportedDataSourceEnum dataSource) {
        String enableKey = "";
        switch (dataSource) {
            case NSXCONTROLLER:
                enableKey = "ENABLE_NSX_CONTROLLER";
                break;
            case NETOPA:
                enableKey = "ENABLE_LATENCY";
                break;
            case VCENTER:
            case NSX:
            default:
                break;
        }
        return enableKey;
    }

    /**
     * The same test handleChildOperation applies to the controller's enable key, used by add to
     * decide whether to report a controller failure.
     */
    private boolean isControllerConfigPresent(Map<String, String> kvMap) {
        return getBooleanValue(kvMap, "ENABLE_NSX_CONTROLLER", false);
    }

    /**
     * True only when automatic edges are enabled and the central CLI is not in use; with
     * USE_CENTRAL_CLI true, the edge setting does not count.
     */
    private boolean isAutoEdgeConfigPresent(Map<String, String> kvMap) {
        return getBooleanValue(kvMap, "ENABLE_AUTO_EDGES", false) &&
                !getBooleanValue(kvMap, "USE_CENTRAL_CLI", false);
    }

    /**
     * Builds the controller config from the NSX values. NSX_URL becomes NSX_HOST, the dpId follows
     * the NSX one, and a key missing from kvMap gives a null value. ENCRYPTED_CONFIG is copied only
     * when present.
     */
    private DataSourceConfiguration createControllerConfig(Map<String, String> kvMap) {
        DataSourceConfiguration dsConfig = new DataSourceConfiguration();
        dsConfig.setDataSource(SupportedDataSourceEnum.NSXCONTROLLER);
        // The NSX_ prefix is swapped for NSXCONTROLLER_ once at the start, so NSX_m1 becomes
        // NSXCONTROLLER_m1 and an id without that prefix is kept. kvMap must hold dpId, or this
        // line throws NullPointerException.
        dsConfig.addToKeyValueList(new KeyValue("dpId", kvMap.get("dpId").replaceFirst("^NSX_", "NSXCONTROLLER_")));
        // The NSX address reaches the controller under the key NSX_HOST, not NSX_URL.
        dsConfig.addToKeyValueList(new KeyValue("NSX_HOST",
                kvMap.get("NSX_URL")));
        dsConfig.addToKeyValueList(new KeyValue("NSX_USER",
                kvMap.get("NSX_USER")));
        dsConfig.addToKeyValueList(new KeyValue("NSX_PWD",
                kvMap.get("NSX_PWD")));
        dsConfig.addToKeyValueList(new KeyValue("NSX_CONTROLLER_PWD",
                kvMap.get("NSX_CONTROLLER_PWD")));
        // Copies the collector id so the controller config carries the same collector as the NSX
        // source.
        dsConfig.addToKeyValueList(new KeyValue("_collectorId", kvMap.get("_collectorId")));
        if (kvMap.containsKey("ENCRYPTED_CONFIG")) {
            dsConfig.addToKeyValueList(new KeyValue("ENCRYPTED_CONFIG", kvMap.get("ENCRYPTED_CONFIG")));
        }
        return dsConfig;
    }

    /**
     * For NSX, returns true at the first entry flagged false whose key is a credential, central
     * CLI, controller, certificate, latency or IPFIX setting. Entries flagged true are skipped,
     * and an empty map gives false. Other sources use the superclass rule.
     */
    @Override
    protected boolean checkIfCollectorNeedsToBeNotified(SupportedDataSourceEnum dataSource,
                                                        Map<String, Boolean> addChangedKeys) {
        if (SupportedDataSourceEnum.NSX.equals(dataSource)) {
            if (NullOrEmpty.isTrue(addChangedKeys)) {
                return false;
            }
            for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
                if (entry.getValue()) {
                    continue;
                }
                // Example: {notes=false} gives false since notes is not listed, {NSX_PWD=false}
                // gives true, and {NSX_PWD=true} gives false because that entry is skipped.
                boolean notify =
                        "NSX_USER".equals(entry.getKey())
                                || "NSX_PWD".equals(entry.getKey())
                                || "USE_CENTRAL_CLI".equals(entry.getKey())
                                || "ENABLE_NSX_CONTROLLER".equals(entry.getKey())
                                || "certificate".equals(entry.getKey())
                                || "thumb.print".equals(entry.getKey())
                                || "skip.certificate.validation".equals(entry.getKey())
                                || "ENABLE_LATENCY".equals(entry.getKey())
                                || DataSourceConfigurationHelper.isNSXIpfixConfigKey(entry.getKey());
                if (notify) {
                    return true;
                }
            }
            return false;

        }
        return super.checkIfCollectorNeedsToBeNotified(dataSource, addChangedKeys);
    }

    /**
     * Drops the edge credentials only when USE_CENTRAL_CLI is exactly "true"; the comparison is
     * case-sensitive, so "TRUE" keeps them.
     */
    @Override
    protected void removeKeys(DataSourceConfiguration dsConfig) {
        String useCentralCLI = DPUtils.getValue(dsConfig, "USE_CENTRAL_CLI");
        if (NullOrEmpty.isFalse(useCentralCLI, true) && "true".equals(useCentralCLI)) {
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "Edge_USER");
            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "Edge_PWD");
        }
    }

    /**
     * True only for NSX, when at least one entry flagged false is an IPFIX or latency key and no
     * other false-flagged key appears besides lastModifiedTimestamp, notes and ENCRYPTED_CONFIG.
     * Any other such key returns false at once, and a map holding only ignored or true-flagged
     * entries also gives false, since notify stays false.
     */
    @Override
    protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource,
                                             Map<String, Boolean> addChangedKeys) {
        if (!NullOrEmpty.isTrue(addChangedKeys)) {
            if (SupportedDataSourceEnum.NSX == dataSource) {
                boolean notify = false;
                for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
                    if (entry.getValue()) {
                        continue;
                    }
                    // These three keys are compared ignoring case and neither allow nor prevent an
                    // update without restart.
                    if ("lastModifiedTimestamp".equalsIgnoreCase(entry.getKey()) ||
                            "notes".equalsIgnoreCase(entry.getKey()) ||
                            "ENCRYPTED_CONFIG".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    notify = DataSourceConfigurationHelper.isNSXIpfixConfigKey(entry.getKey())
                            || DataSourceConfigurationHelper.isNSXLatencyConfigKey(entry.getKey());
                    if (!notify) {
                        return false;
                    }
                }
                // Example: {notes=false} alone returns false, a false-flagged IPFIX key with notes
                // returns true, and the same plus NSX_USER=false returns false, provided neither
                // helper accepts NSX_USER.
                return notify;
            }
        }
        return false;
    }

    /**
     * Checks that the collector already hosts a data provider whose id is VCENTER_ followed
     * exactly by VC_URL, so VC_URL vc-a needs VCENTER_vc-a. VC_URL must be set, since
     * String.concat throws NullPointerException on null and validate does not catch it.
     */
    private boolean isVCOnSameProxy(DataSourceConfiguration dsConfig, String customerId, String collectorId,
                                    ConfigStore.KeyValueStore keyValueStore) {
        String vcURL = SaasUtilities.getValueFromDPConfig("VC_URL", dsConfig);
        String vCenterDpId = SupportedDataSourceEnum.VCENTER.name().concat("_").concat(vcURL);
        Set<String> dataProviders = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId,
                keyValueStore);
        boolean checkVCOnSameProxy = dataProviders.contains(vCenterDpId);
        if (!checkVCOnSameProxy) {
            logger.error("VC {} is on different proxy then NSX. DPs on this proxy are: {}", vCenterDpId,
                    dataProviders);
        }
        return checkVCOnSameProxy;
    }

    /**
     * This method is to add DS for NetOpa in case latency is enabled, after any addition
     * or update to NSX DS. Note that basically once user provide NOTOpa details he can leave it stale, we never delete
     * NetOpa DS.
     * However if user first time provides NetOpa details while creating NSx ds, then we need to add netOpa ds.
     */
    private void addNETOPADataSourceIfNotPresent(Map<String, String> kvMap, String collectorId) {
        // Reads the ENABLE_LATENCY switch from kvMap; when it is not true, nothing is looked up or
        // added.
        String enableKey = getEnableKey(SupportedDataSourceEnum.NETOPA);
        boolean isConfigPresent = getBooleanValue(kvMap, enableKey, false);
        if (isConfigPresent) {
            Set<String> dataProviders = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId,
                    kvStore);
            boolean netOpaPresent = false;
            for (String dpId : dataProviders) {
                // Any data provider id starting with NETOPA counts, so one NETOPA source on a
                // collector serves every NSX source there.
                if (dpId.startsWith(SupportedDataSourceEnum.NETOPA.name())) {
                    netOpaPresent = true;
                    break;
                }
            }

            if (!netOpaPresent) {
                DataSourceConfiguration netOpaDsConfig = new DataSourceConfiguration();
                netOpaDsConfig.setDataSource(SupportedDataSourceEnum.NETOPA);
                // The new source gets fixed HOST, USER and PWD values and this collector's id, and
                // it is added as not user-initiated.
                netOpaDsConfig.addToKeyValueList(new KeyValue("HOST", "Dummy"));
                netOpaDsConfig.addToKeyValueList(new KeyValue("USER", "Dummy"));
                netOpaDsConfig.addToKeyValueList(new KeyValue("PWD", "Dummy"));
                netOpaDsConfig.addToKeyValueList(new KeyValue("_collectorId", collectorId));

                try {
                    logger.info("Adding NetOpa DS on Collector {}", collectorId);
                    // The result is only logged, not added to the caller's list, and any exception
                    // is logged as a warning, so this step cannot change the NSX outcome.
                    SaasResultList result = super.add(netOpaDsConfig, false);
                    logger.info("Result of Adding NetOpa DS for customerId: {}, is {}", customerId,
                            result.getResultList().get(0));
                } catch (Exception e) {
                    logger.warn("Could not add NetOpa DS on Collector {}", collectorId, e);
                }
            }
        }
    }
}
