package com.pelvanix.SaasListener;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.TextFormat;
import com.pelvanix.SaasListener.config.CiscoUCSConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessorFactory;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.DPVersionManagement;
import com.pelvanix.collector.config.protobufs.VersionExclusionConf;
import com.pelvanix.common.Clock;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.Lease;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.locks.IInterProcessLeaseManager;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.grid.KafkaTopic;
import com.pelvanix.grid.LargeSDMEventHandler;
import com.pelvanix.grid.sdmgraph.SDMGraphConfig;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.limits.SystemLimitsUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.AnnotationSchemaFactory;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.remotecontrol.RemoteServiceControlImpl;
import com.pelvanix.servicemgmt.remotecontrol.RemoteServiceControlServlet;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.common.ConfigurationLoader;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.tools.ESIndexNameMapperFactory;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import io.dropwizard.Application;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.servlet.DispatcherType;

import net.arkin.licensing.data.CustomerState;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.server.TServlet;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropwizard application that serves one ServiceImpl over several Thrift servlets. State lives in
 * static fields so the static helpers below can reach it, and those fields are assigned during
 * startup.
 */
public class ServiceThriftListener extends Application<ServiceConfiguration> {

    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);

    private static final PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();

    private static ConfigStore configStore;
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ConfigStore.CustomerStore customerStore;
    private static String thriftConfigFilePath;
    private static ServiceImpl service;
    private static IInterProcessLeaseManager leaseManager;

    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;
    private static DataSourceStoreAdaptor adaptor;

    @VisibleForTesting
    static CustomerIdService customerIdService;

    private static NodeIdService nodeIdService;

    private static KafkaSdmPublisher publisher;

    /**
     * Holds, per customer, whether flows are accepted. A missing entry is read as allowed. Entries
     * are only added or overwritten here, never removed, so customers that are no longer active
     * keep their last flag.
     */
    static final Map<Integer, Boolean> flowsAllowedByCid = new ConcurrentHashMap<>();

    private static SearchUtils searchUtils = null;

    @VisibleForTesting
    static FlowStatsService flowStatsService;

    /**
     * The collector-facing servlets use the binary Thrift protocol, so their clients must speak
     * binary as well.
     */
    public static class SaasCollectorCommunicationServlet extends TServlet {
        SaasCollectorCommunicationServlet(ServiceImpl service) {
            super(new SaasToCollectorCommunication.Processor<>(service), new TBinaryProtocol.Factory());
        }
    }

    public static class SaasCollectorDataLinkServlet extends TServlet {
        SaasCollectorDataLinkServlet(ServiceImpl service) {
            super(new SaasToCollectorDataLink.Processor<>(service), new TBinaryProtocol.Factory());
        }
    }

    public static class CollectorSaasCommunicationServlet extends TServlet {
        CollectorSaasCommunicationServlet(ServiceImpl service) {
            super(new CollectorToSaasCommunication.Processor<>(service), new TBinaryProtocol.Factory());
        }

    }

    /**
     * The management and generic endpoints use the JSON Thrift protocol instead of binary.
     */
    public static class ManagementEndpointServlet extends TServlet {
        ManagementEndpointServlet(ServiceImpl service) {
            super(new RestToSaasCommunication.Processor<>(service), new TJSONProtocol.Factory());
        }
    }
    
    public static class GenericSaasServlet extends TServlet {
        GenericSaasServlet(ServiceImpl service) {
            super(new GenericSaasService.Processor<>(service), new TJSONProtocol.Factory());
        }
    }

    /**
     * Moves data from the old single-collector keys to per-collector keys. Step one copies the
     * collector list from the old key to the new one. Step two, with exactly one collector,
     * attaches every data provider to it and then deletes the old provider-list key.
     */
    private static void addSupportForMultipleCollectors(Integer customerIdInt) throws Exception {
        List<String> collectorIds = Lists.newArrayList();
        String customerId = String.valueOf(customerIdInt);
        //Migrate collector list
        try {
            String collecterIdsStr = keyValueStore.get(customerIdInt, SaasKeyValKeys.getKeyForCollectors(customerIdInt)).get();
            // The old key is read only when the new key is empty, so the list is filled only on
            // the run that performs the copy.
            if(NullOrEmpty.isTrue(collecterIdsStr, true)) {
                logger.info("No collector list found... need to migrate");
                //Try the old key
                collecterIdsStr = keyValueStore.get(customerIdInt, String.format("COLLECTOR_ID_KEY_%d", customerIdInt)).get();
                if(NullOrEmpty.isFalse(collecterIdsStr, true)) {
                    collectorIds.addAll(Arrays.asList(collecterIdsStr.split("\n")));
                    //Migrate by adding data to new key
                    keyValueStore.set(customerIdInt, SaasKeyValKeys.getKeyForCollectors(customerIdInt), Joiner.on("\n").join(collectorIds), Long.MAX_VALUE).get();
                }
            }
        } catch(Exception e) {
            logger.error("Failed getting collector ids for customer {}", customerIdInt, e);
            // A failure to read the collector list ends the migration quietly. Failures in the
            // later steps are rethrown.
            return;
        }

        // If the new key already held a list, collectorIds stays empty and this block is skipped.
        // It runs only when exactly one collector came from the old key.
        if(collectorIds.size() == 1) {
            // Single collector: point it to all the existing data providers
            String collectorId  = collectorIds.get(0);
            //Try to get the old keys
            String keyForAllDP = null;
            String origData = null;
            try {
                keyForAllDP = String.format("%s:com.pelvanix.SaasListener.ServiceThriftListener.ServiceImpl:DataProviderIdList",customerId);
                origData = keyValueStore.get(customerIdInt, keyForAllDP).get();
            } catch (Exception e) {
                logger.error("Failed getting old keys", e);
            }

            // The cleanup below deletes this key, so its absence marks a finished conversion. A
            // failed read also leaves origData null and is treated the same way.
            if(NullOrEmpty.isTrue(origData)) {
                //Already converted or no data to convert
                logger.info("Conversion already done... Skip");
                return;
            }

            // success becomes true only after the provider list is stored under the collector's
            // key.
            boolean success = false;
            try {
                keyValueStore.set(customerIdInt, SaasKeyValKeys.getKeyForDataProviderListForCollector(customerIdInt, collectorId), origData, Long.MAX_VALUE).get();
                success = true;
            } catch (Exception e) {
                logger.error("Failed saving the data provider list per collector", e);
                throw e;
            }

            try {
                List<String> dpList = Lists.newArrayList(origData.split("\n"));
                //Go through each data provider and set the _collectorId field
                logger.info("Update each Data Provider:{}", dpList);
                for(String dpId : dpList) {
                    logger.info("Updating {}", dpId);
                    DataSourceConfiguration dataSourceConfiguration =
                            DPConnectionConfigUtils.getDataSourceConfigFromDB(customerId, dpId, adaptor);
                    if(dataSourceConfiguration != null) {
                        dataSourceConfiguration.addToKeyValueList(new KeyValue("_collectorId", collectorId));
                        dataSourceConfiguration.addToKeyValueList(new KeyValue("lastModifiedTimestamp",
                                Clock.instance().getCurrentTimeMillisString()));
                        // A UCS provider also gets a child UCSFI SSH configuration added through
                        // the UCSFI processor before the parent is saved.
                        if (dataSourceConfiguration.getDataSource() == SupportedDataSourceEnum.CISCOUCS) {
                            DataSourceConfiguration ucsFi =
                                    CiscoUCSConnectionConfigProcessor.createUcsSshConfig(dataSourceConfiguration);
                            CiscoUCSConnectionConfigProcessor processor = (CiscoUCSConnectionConfigProcessor)
                                    DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.CISCOUCSFI,
                                            customerId, configStore, service, adaptor, nodeStorageAdaptor,
                                            customerIdService, nodeIdService);
                            SaasResult saasResult = processor.handleChildOperation(false, DataSourceOperation.ADD, ucsFi);
                            logger.info("Created UCSFI for UCS: {}", saasResult);
                        }

                        // This overwrites the stored configuration with the added _collectorId and
                        // lastModifiedTimestamp entries.
                        keyValueStore.set(customerIdInt,
                                SaasKeyValKeys.getKeyForDataProvider(customerId, dpId), DPConnectionConfigUtils.serializeDataSourceConfig(dataSourceConfiguration), Long.MAX_VALUE).get();
                        logger.info("Done updating {}", dpId);
                        success &= true;
                    } else {
                        // One provider without a stored configuration keeps success false for the
                        // rest of the loop. The old key then survives, and a later call repeats
                        // the migration.
                        success &= false;
                        logger.info("Failed to update {}", dpId);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed migrating", e);
                throw e;
            }

            // The old key is deleted only when every listed provider had a stored configuration.
            if (success) {
                //Cleanup
                try {
                    keyValueStore.delete(customerIdInt, keyForAllDP).get();
                } catch (Exception e) {
                    logger.error("Failed cleaning up", e);
                    throw e;
                }
            } else {
                logger.warn("Migration did not complete successfully, no cleanup is done");
            }
        }
    }


    /**
     * Returns the version exclusions keyed by data source type. Maps.uniqueIndex throws
     * IllegalArgumentException if two entries share a type. valueOf throws if a type name has no
     * SupportedDataSourceEnum constant.
     */
    public static Map<SupportedDataSourceEnum, VersionExclusionConf> getDpVersionManagement(String path) {
        DPVersionManagement.Builder dpVersionManagement = DPVersionManagement.newBuilder();
        try {
            // The file is decoded with the platform default charset.
            TextFormat.merge(new String(Files.readAllBytes(Paths.get(path))), dpVersionManagement);
        } catch (IOException e) {
            // A read failure is only logged, and an unreadable file yields an empty map.
            logger.error("Failed parsing dpVersionManagement", e);
        }
        return Maps.uniqueIndex(dpVersionManagement.build().getDpVersionExclusionList(),
                new Function<VersionExclusionConf, SupportedDataSourceEnum>() {
                    @Nullable
                    @Override
                    public SupportedDataSourceEnum apply(@Nullable VersionExclusionConf input) {
                        return SupportedDataSourceEnum.valueOf(input.getDpType().toString());
                    }
                });
    }

    @Override
    public void initialize(Bootstrap<ServiceConfiguration> bootstrap) {
    }

    @Override
    public void run(ServiceConfiguration configuration, Environment environment) throws Exception {
        try {
            // The properties must load first, because the SDM graph config, the Kafka settings and
            // the UploadHandler all read them. A load failure aborts startup.
            propertiesConfiguration.load(thriftConfigFilePath);
        } catch (ConfigurationException e) {
            logger.error("Failed to load configuration file={}, e.Message={}", thriftConfigFilePath, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // The configured store type must match a StoreType constant name, or valueOf throws.
        configStore = ConfigStoreFactory.getInstance().
                getOrCreateStore(ConfigStoreFactory.StoreType.valueOf(configuration.getConfigStoreType()));
        keyValueStore = configStore.getKeyValStore();

        customerStore = configStore.getCustomerStore();

        SDMGraphConfig sdmGraphConfig = new SDMGraphConfig(propertiesConfiguration);

        // The large-SDM handler is sized from the Kafka consumer's maximum fetch size.
        LargeSDMEventHandler largeSDMEventHandler = LargeSDMEventHandler.getInstance(configStore,
                sdmGraphConfig.getConfig().getLong("systems.kafka.consumer.fetch.message.max.bytes"), ServiceType.GRID);

        Map<String, Integer> topicPartitionCount = Collections.singletonMap(KafkaTopic.TOPIC3.getName(),
                propertiesConfiguration.getInt("systems.topic3.partition.count"));

        publisher = KafkaSdmPublisher.getInstance(propertiesConfiguration, largeSDMEventHandler, topicPartitionCount);

        // The service must exist before the servlets below, which all wrap this one instance.
        service = new ServiceImpl(new UploadHandler(propertiesConfiguration, false, configStore), configuration);

        // to handle cross origins
        environment.servlets().addFilter("cross-origins", CrossOriginFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        environment.servlets().addServlet("saas-collector", new SaasCollectorCommunicationServlet(service)).addMapping("/saastocollectorservlet/*");
        environment.servlets().addServlet("saas-collector-data-link", new SaasCollectorDataLinkServlet(service)).addMapping("/saastocollectordatalinkservlet/*");
        environment.servlets().addServlet("collector-saas", new CollectorSaasCommunicationServlet(service)).addMapping("/collectortosaasservlet/*");
        environment.servlets().addServlet("rest-saas", new ManagementEndpointServlet(service)).addMapping("/resttosaasservlet/*");
        environment.servlets().addServlet("generic-saas", new GenericSaasServlet(service)).addMapping("/genericsaasservlet/*");

        ObjectMapper objectMapper = environment.getObjectMapper();
        // JSON bodies with unknown fields are accepted, and those fields are ignored.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // getSearchUtils reads configStore, so it must run after the store is assigned above.
        SearchUtils searchUtils = getSearchUtils();
        init(configuration, configStore, searchUtils);

        RemoteServiceControlImpl remoteLibraryControlService = new RemoteServiceControlImpl(
                keyValueStore, configuration.getSavedLogsLocation(),
                configuration.getLicensingServerBaseUrl(),
                configuration.getLicensingServerUsername(),
                configuration.getLicensingServerPassword());
        environment.servlets().addServlet("remote-service-ctrl", new RemoteServiceControlServlet(remoteLibraryControlService)).addMapping("/remoteservicecontrol/*");
        environment.jersey().register(new MyResource());

    }

    /**
     * Built on the first call and cached. Later calls return the same instance.
     */
    private static SearchUtils getSearchUtils() throws Exception {
        if(searchUtils == null) {
            DataModel dataModel = DataModelFactory.createFromResources();
            ESIndexerConfig esIndexerConfig = new ConfigurationLoader().getESConfig();

            ESClient esClient = new ESClient(esIndexerConfig, dataModel.getNestedMappings(),
                    ESIndexNameMapperFactory.getOrCreateIndexNameMapper(configStore, esIndexerConfig));

            Schema schema = AnnotationSchemaFactory.getSchema();
            searchUtils = new SearchUtils(dataModel, schema, configStore, null, esClient, true);
        }

        return searchUtils;
    }

    private static void runUpdateFlowsStatsAndFlags(IPolicyManager policyManager, boolean flowsLimitsEnabled,
                                                    SystemLimitsUtils systemLimitsUtils) {
        // Stats are updated first so the flags use this run's counts. updateFlowStats catches its
        // own failures, so the flags are updated even when stats fail.
        updateFlowStats();
        try {
            updateFlowsAllowedFlags(policyManager, flowsLimitsEnabled, systemLimitsUtils);
        } catch (Throwable th) {
            // Throwable is caught so that no failure in the flag update escapes to the caller.
            logger.error("Failed to update flows allowed flags", th);
        }
    }

    @VisibleForTesting
    static void updateFlowStats() {
        Lease flowStatsLease = null;
        try {
            try {
                // Stats are computed only while holding the lease. If the lease cannot be
                // acquired, this run is skipped.
                flowStatsLease = leaseManager.acquire(CommonUtils.getIIDFromSystemProperties(), "FlowStatsLeaseKey");
            } catch (Exception e) {
                logger.warn("Failed to acquire FlowStats Lease Key: {}", e.getMessage());
                return;
            }

            flowStatsService.computeAndUpdateFlowStats();
        } catch (Exception e) {
            logger.error("Failed to update flow stats", e);
        } finally {
            // The lease is released even when computing the stats fails.
            if(flowStatsLease != null) {
                try {
                    leaseManager.release(flowStatsLease);
                } catch (Exception e) {
                    logger.error("Failed to release Lease: {}", flowStatsLease);
                }
            }
        }
    }

    @VisibleForTesting
    static void updateFlowsAllowedFlags(IPolicyManager policyManager, boolean flowsLimitsEnabled, SystemLimitsUtils systemLimitsUtils) throws Exception {
        long nowTs = Clock.instance().getCurrentTimeMillis();
        Iterable<Integer> customerIds = customerStore.listAllCustomers(CustomerState.ACTIVE).get();
        // With no active customers, the existing flags stay as they are.
        if(NullOrEmpty.isTrue(customerIds)) {
            logger.warn("No customer ids found");
            return;
        } else {
            logger.info("all customerids :{}", customerIds);
        }
        // With limits disabled, every active customer is allowed and reported with count 0 and
        // limit Integer.MAX_VALUE.
        if(!flowsLimitsEnabled) {
            logger.info("Flow limit is disabled in policy, allowing flows for all tenants");
            customerIds.forEach(cid -> {
                flowsAllowedByCid.put(cid, true);
                updateFlowLimitError(cid, 0, true, Integer.MAX_VALUE);
            });

            return;
        }
        boolean isOnPrem = CommonUtils.getDeploymentType() == DeploymentType.onprem;
        int platformFlowLimit = Integer.MAX_VALUE;
        // for on prem compute the platform flow limit from the platform node
        if (isOnPrem) {
            try {
                List<String> platformIdList = KeyValueStoreUtils.getPlatformIdList(keyValueStore);
                // An empty platform list makes get(0) throw, which the catch below handles.
                NodeInfo platformInfo = nodeStorageAdaptor.getNode(customerIdService.getSuperTenantId(), platformIdList.get(0), false, nowTs);
                Pair<Integer, Integer> platformLimits = systemLimitsUtils.
                        getPlatformLimits(policyManager, platformInfo, platformIdList.size(), true, customerIdService.getSuperTenantId());
                platformFlowLimit = platformLimits.getRight();
            } catch (Exception e) {
                // Returning here leaves every flag from the previous run unchanged.
                logger.info("Failed to compute limit for the platform", e);
                // returning if unable to compute platform limits
                return;
            }
        }
        double highWMpct = systemLimitsUtils.getFlowLimitHighWatermarkPercent(policyManager);
        double lowWMpct = systemLimitsUtils.getFlowLimitLowWaterMarkPercent(policyManager);

        for(int cid : customerIds) {
            int tenantFlowCount = flowStatsService.getTenantFlowCount(cid);

            // Unknown customers start out allowed.
            boolean flowsAllowed = flowsAllowedByCid.getOrDefault(cid, true);

            int flowLimit = (isOnPrem) ? platformFlowLimit :
                    systemLimitsUtils.getTenantFlowLimit(policyManager, cid);

            // The watermarks widen the limit into a band. For example, limit 1000 with high 10%
            // and low 10% gives 1100 and 900. With limit Integer.MAX_VALUE, the double-to-int cast
            // clamps the high watermark to Integer.MAX_VALUE.
            int flowHighWM = (int) (flowLimit * (1 + (highWMpct / 100)));
            int flowLowWM = (int) (flowLimit * (1 - (lowWMpct / 100)));

            // A count strictly between the watermarks keeps the previous flag, so the state does
            // not flip back and forth around the limit.
            if(tenantFlowCount >= flowHighWM) {
                flowsAllowed = false;
                logger.info("Stopping flows for customer {} as the flow count {} has breached the flow limit {}",
                        cid, tenantFlowCount, flowLimit);
            } else if(tenantFlowCount <= flowLowWM) {
                flowsAllowed = true;
                logger.info("Allowing flows for customer {} as the flow count {} is below the flow  limit {}",
                        cid, tenantFlowCount, flowLimit);
            }
            flowsAllowedByCid.put(cid, flowsAllowed);
            updateFlowLimitError(cid, tenantFlowCount, flowsAllowed, flowLimit);
        }

    }

}
