package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.SaasListener.config.datasource.DataSourceRuntimeInfoService;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.InfraChangeEventsPublisher;
import com.pelvanix.SaasListener.config.infra.InfraNodeConverter;
import com.pelvanix.SaasListener.config.infra.NetFlowReporterStorageService;
import com.pelvanix.SaasListener.config.infra.NodeRuntimeInfoService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.infra.PlatformNodeInfoTask;
import com.pelvanix.SaasListener.config.infra.SystemService;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.audit.layout.SysLogAuditEventFormatter;
import com.pelvanix.audit.service.AuditLogService;
import com.pelvanix.audit.service.AuditSysLogService;
import com.pelvanix.collector.config.protobufs.VersionExclusionConf;
import com.pelvanix.common.Clock;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.locks.IInterProcessLeaseManager;
import com.pelvanix.components.locks.LeaseManagerFactory;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.healthandmetrics.MetricsReporterWrapper;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.limits.SystemLimitsUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.saasrpc.interfaces.ComputeResources;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthRegistry;
import com.pelvanix.servicemgmt.supportrequest.SupportRequestStore;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;

import io.dropwizard.Application;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import net.arkin.syslog.SyslogEnforcer;
import net.arkin.syslog.SyslogMapperFactory;
import net.arkin.syslog.SyslogSettingsFactory;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {

  /** Logger instance **/
  public static final Logger logger = LoggerFactory.getLogger(
    new StringBuilder().append("com.pelvanix.collector.").append(ServiceThriftListener.class).toString()
  );

  static final String SAAS_TO_COLLECTOR_SERVLET = "saastocollectorservlet";
  static final String SAAS_TO_COLLECTOR_DATA_LINK_SERVLET = "saastocollectordatalinkservlet";
  private static final String COLLECTOR_TO_SAAS_SERVLET = "collectortosaasservlet";
  private static final String REST_TO_SAAS_SERVLET = "resttosaasservlet";
  private static final String GENERIC_SAAS_SERVLET = "genericsaasservlet";
  private static final String REMOTE_SERVICE_CONTROL = "remoteservicecontrol";
  private static final String THREADNAME_SUFFIX = "-thread";
  // HTTP client waits for up to this number of millisecs for other end to
  // respond to request
  static int REQUEST_TIMEOUT = 40000;     // in millis, normal timeout
  /**
   * 600000 ms is 10 minutes.
   */
  static final int SUPPORT_BUNDLE_REQUEST_TIMEOUT = 600000; // in millis
  // HTTP client waits for other end to respond to longpoll request.
  static int LONGPOLL_TIMEOUT = 1200000;  // in millis, 20-minutes long poll request

  private static final PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();

  // a map of collector UUIDs to CollectorObject instances.
  private static final ConcurrentMap<String, CollectorObject> collectorObjectMap = new ConcurrentHashMap<String, CollectorObject>();

  // a map of collector UUIDs to ComputeResources instances.
  private static final ConcurrentMap<String, ComputeResources> computeResourcesMap = new ConcurrentHashMap<>();

  private static final long GRID_LAG_THRESHOLD_IN_MINUTES = 60;

  // Address used for intra-service communications (unlike external Collector / Rest traffic)
  static final String SAASSERVICE_HOST = "127.0.0.1:9090";

  private static final String FLOW_PROCESSING_STOPPED_HK = "FlowProcessingStopped";
  static final String FLOW_STATS_LEASE_KEY = "FlowStatsLeaseKey";
  private static final int UPDATE_FLOW_STATS_INITIAL_DELAY_MINUTES = 1;
  private static final int UPDATE_FLOW_STATS_INTERVAL_MINUTES = 5;

  // Storage entities
  private static ConfigStore configStore;
  private static ConfigStore.KeyValueStore keyValueStore;
  private static ConfigStore.CustomerStore customerStore;
  // Path to thrift.config file
  private static String thriftConfigFilePath;
  // Cached map of all dp versions' exclusion config protobufs
  private static Map<SupportedDataSourceEnum, VersionExclusionConf> dpVersionManagementMap;
  // Keys for health status info in the KV store
  static final String HEALTH_STATUS_KEY = "healthStatus";
  static final String HEALTH_ERROR_KEY = "healthError";
  private static final String HEALTH_ERROR_CODE_KEY = "healthErrorCode";
  private static final String LAST_ACTIVITY_TIMESTAMP_KEY = "lastActivityTimestamp";

  private static final String LAST_FLOW_REPORTED_TIMESTAMP_KEY = "lastFlowReportedTimestamp";
  /**
   * 30 minutes is 1,800,000 ms.
   */
  private static final Long TOLERABLE_COLLECTOR_ERROR_TIME_MILLS = TimeUnit.MINUTES.toMillis(30);

  private static ServiceImpl service;

  private static final int MAX_RETRIES = 3;

  private static final int MAX_CL_NAME_LENGTH = 40;

  // Key format for the older data provider list stored in the KV store
  private static final String OLD_DATAPROVIDERLIST_KEY =
    "%s:com.pelvanix.SaasListener.ServiceThriftListener.ServiceImpl:DataProviderIdList";

  private static final String COLLECTOR_ID_KEY = "_collectorId";

  private static final String DP_VERSION_RESTRICTIONS_KEY = "restrictions";

  private static final String CHILD_DS_QUERY = "data source where baseDataSource.manager.modelkey = '%s'";

  /**
   * 1024 * 1024 * 1024 = 1,073,741,824 bytes.
   */
  private static final int MAX_SUPPORT_BUNDLE_OFFSET = 1024 * 1024 * 1024;  // 1 GB

  private static final String SUPPORT_BUNDLE_URL_TEMPLATE = "%s";

  /**
   * 1 hour is 3,600,000 ms.
   */
  private static final long COLLECTOR_TO_SAAS_MAPPING_EXPIRY_TIME = TimeUnit.HOURS.toMillis(1);

  static final int PROXY_SHUTDOWN_REQUEST_TIMEOUT = 1000;

  // Name of property for the cloudservice host
  private static final String CLOUD_SERVICE_HOSTNAME = "cloudservice-host";

  // Host to be used in SaasToCollector responses
  private static String saasToCollectorEndPointHost;

  // Store for requested support bundles
  private static SupportRequestStore supportRequestStore;

  // Executor for support bundle work
  private static ListeningExecutorService supportBundleExecutor;

  // Executor for saasexec
  private static ListeningExecutorService saasExec;

  // ServiceHealth related data
  private static ServiceHealthRegistry serviceHealthRegistry;
  private static IInterProcessLeaseManager leaseManager;

  // Enforcer for syslog
  private static SyslogEnforcer syslogEnforcer;

  // Helper classes for setup and sending of syslogs
  private static SyslogSettingsFactory syslogSettingsFactory;
  private static SyslogMapperFactory syslogMapperFactory;

  private static final Pattern patternForCorrection = Pattern.compile(
    ", performanceTelemetryServerReachabilityStatus:(.*?\\), computeResources)", Pattern.CASE_INSENSITIVE);

  /**
   * This is read once, when the class loads.
   */
  private static final String deploymentId = CommonUtils.getDIDFromSystemProperties();

  private static final String HEALTH_KEY = "HealthCheck";
  private static PolicyManager policyManager;
  private static int nodeReachabilityErrorThreshold;
  private static int autoAcceptanceLimit;

  @VisibleForTesting
  protected static NodeStorageAdaptor nodeStorageAdaptor;
  private static DataSourceStoreAdaptor adaptor;
  @VisibleForTesting
  static CustomerIdService customerIdService;
  private static NodeIdService nodeIdService;
  private static SystemService niSystemService;
  private static NodeRuntimeInfoService nodeRuntimeInfoService;
  private static DataSourceRuntimeInfoService dataSourceRuntimeInfoService;
  private static boolean isPlatformRegistered;
  private static KafkaSdmPublisher publisher;
  private static InfraChangeEventsPublisher changeEventsPublisher;
  private static NetFlowReporterStorageService netFlowReporterStorageService;
  /**
   * The unit is minutes; this is used when the policy value cannot be read.
   */
  private static final long DEFAULT_POLLING_INTERVAL = 15l;
  private static final long DEFAULT_TIMEOUT_MILLIS = 5000;

  // This queue is used solely for SDMs addressed to the Proxy.
  private static final BlockingQueue<SelfDescribingMessageDO> proxyAddressedSDMs =
    new LinkedBlockingDeque<>(1024);
  private static ProxyBoundSDMConsumer localConsumer;

  private static String saasConnectionString;

  /**
   * Keys are customer ids.
   */
  static final Map<Integer, Boolean> flowsAllowedByCid = new ConcurrentHashMap<>();

  private static ScheduledExecutorService executorService;
  private static LoadingCache<Pair<Integer, String>, String> _15MinsKvCache;
  private static AuditLogService auditLogService;
  private static AuditSysLogService auditSysLogService;
  private static ListeningExecutorService auditExecutorService;

  private static PlatformRequestCommandFactory platformRequestCommandFactory;

  private static SearchUtils searchUtils = null;

  @VisibleForTesting
  static FlowStatsService flowStatsService;

  /**
   * Left empty so that constructing the Application does not replace the logging setup already in
   * place.
   */
  protected void bootstrapLogging() {}

  /**
   * args[0] must be the thrift config path; the remaining arguments go to Dropwizard unchanged.
   * Calling this with no arguments throws ArrayIndexOutOfBoundsException.
   */
  public static void mainStart(String[] args) throws Exception {
    thriftConfigFilePath = args[0];
    String[] dropWizardArgs = Arrays.copyOfRange(args, 1, args.length);
    new ServiceThriftListener().run(dropWizardArgs);
  }

  @VisibleForTesting
  static void setService(ServiceImpl serviceImpl, KafkaSdmPublisher instance, boolean isPlatformRegistered,
    int testSaasTimeout) {
    service = serviceImpl;
    publisher = instance;
    ServiceThriftListener.isPlatformRegistered = isPlatformRegistered;
    if (testSaasTimeout > 0) {
      // override timeouts (used only from tests)
      REQUEST_TIMEOUT = testSaasTimeout;
      LONGPOLL_TIMEOUT = testSaasTimeout;
    }
    computeResourcesMap.clear();
    collectorObjectMap.clear();
  }

  /**
   * Steps run in dependency order: stores first, then the services built on them. Executors must
   * be initialised before any executor is requested below.
   */
  public static void init(ServiceConfiguration configuration, ConfigStore store, SearchUtils searchUtils)
    throws Exception {
    CommonUtils.installHealthMonitoring();
    PelvanixExecutors.instance().init(configuration.getExecutorsSpecPath());
    try {
      configStore = store;
      keyValueStore = configStore.getKeyValStore();
      customerStore = configStore.getCustomerStore();
      registerMetricReporters();
      // The lease manager depends on keyValueStore, so it must come after the store fields are
      // assigned.
      leaseManager = LeaseManagerFactory.newInstance(keyValueStore);
      leaseManager.init();
      policyManager = PolicyManager.loadFromSystemProperties(configStore);
      DPConfigTemplateLoader.init(policyManager);

      syslogEnforcer = new SyslogEnforcer(configStore, "PLATFORM");
      syslogSettingsFactory = SyslogSettingsFactory.getInstance(configStore);
      syslogMapperFactory = SyslogMapperFactory.getInstance(configStore);

      saasToCollectorEndPointHost = CommonUtils.getHostname();
      // This wraps whatever publisher holds at this moment, so setService must run before init for
      // a test publisher to take effect.
      changeEventsPublisher = new InfraChangeEventsPublisher(publisher);
      customerIdService = new CustomerIdService(configStore, new SaasUtilities());
      nodeIdService = new NodeIdService(configStore);
      nodeStorageAdaptor = new NodeStorageAdaptor(configStore, new InfraNodeConverter(configStore, nodeIdService),
        customerIdService, nodeIdService, changeEventsPublisher);
      adaptor = new DataSourceStoreAdaptor(configStore, customerIdService, nodeIdService, nodeStorageAdaptor,
        changeEventsPublisher);
      niSystemService = new SystemService(configStore, customerIdService);
      saasConnectionString = configuration.getSaasConnectionString();
      initLocalSDMUploadHandler();
      executorService = PelvanixExecutors.instance().getScheduledExecutor(1,
          ServiceThriftListener.class.getSimpleName() + THREADNAME_SUFFIX);
      // This must be built before the runtime-info services, which take it as a constructor
      // argument.
      flowStatsService = new FlowStatsService(configStore, searchUtils.getDataModel(), searchUtils);

      nodeRuntimeInfoService = new NodeRuntimeInfoService(configStore, nodeIdService, adaptor, nodeStorageAdaptor,
        flowStatsService);
      dataSourceRuntimeInfoService = new DataSourceRuntimeInfoService(configStore, flowStatsService);
      netFlowReporterStorageService = new NetFlowReporterStorageService(configStore, policyManager,
        changeEventsPublisher);
      // Missing keys make the loader throw, so nothing is cached for them and the lookup fails
      // instead. Found values are kept for 15 minutes after loading, so a changed KV value can be
      // stale for up to that long. At most 1000 entries are held.
      _15MinsKvCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(15, TimeUnit.MINUTES)
        .build(new CacheLoader<Pair<Integer, String>, String>() {
          @Override
          public String load(Pair<Integer, String> key) {
            try {
              String value = keyValueStore.get(key.getKey(), key.getValue()).get();
              if (null == value) {
                throw new RuntimeException("no record found");
              }
              return value;
            } catch (Exception e) {
              throw Throwables.propagate(e);
            }
          }
        });
      auditExecutorService = PelvanixExecutors.instance().getFixedSizeExecutor("audit-service-exec");
      auditSysLogService = new AuditSysLogService(configStore);
      auditLogService = new AuditLogService(new SysLogAuditEventFormatter(), configStore.getAuditStore(),
        auditSysLogService, policyManager, auditExecutorService);
      platformRequestCommandFactory = new PlatformRequestCommandFactory(configStore, policyManager);
    } catch (Exception e) {
      logger.error("init exception", e);
      throw Throwables.propagate(e);
    }

    Iterable<Integer> customerIds;
    try {
      customerIds = customerStore.listCustomers().get();
    } catch (Exception e) {
      logger.error("Failed to get customerId list.", e);
      throw Throwables.propagate(e);
    }

    // Load the support version management info from configuration file path
    dpVersionManagementMap = getDpVersionManagement(configuration.getDpVersionsPath());
    // Registration runs only once per process, and only when at least one customer exists. A
    // super-tenant id of 0 means no owner was found, so registration is skipped.
    if (!isPlatformRegistered && NullOrEmpty.isFalse(customerIds)) {
      int platformOwner = customerIdService.getSuperTenantId();
      if (platformOwner != 0) {
        registerPlatform(platformOwner);
      }
    }

    for (Integer customerId : customerIds) {
      addSupportForMultipleCollectors(customerId);
    }
    syslogEnforcer.start();
    // Instantiate support request store wrapper
    supportRequestStore = SupportRequestStore.instance(keyValueStore);
    supportBundleExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("saas-support-bundle-exec");
    saasExec = PelvanixExecutors.instance().getFixedSizeExecutor("saas-exec");

    //Get configured service health types to register
    serviceHealthRegistry = ServiceHealthRegistry.instance(configStore, ServiceHealthRegistry.getDefaultTypes());

    //Get configured value for health NodeReachabilityErrorThreshold
    nodeReachabilityErrorThreshold =
      policyManager.getSystemValue(0,
        IPolicyManager.NAMESPACE.SERVICE_ERRORS.value,
        IPolicyManager.PROPERTY.NODE_ACTIVITY_ERROR_THRESHOLD.value, 15l).intValue();

    autoAcceptanceLimit =
      policyManager.getSystemValue(0,
        IPolicyManager.NAMESPACE.POLICY.value, IPolicyManager.PROPERTY.AUTO_ACCEPTANCE_LIMIT.value, 10l).intValue();
  }

  /**
   * Failures here are only logged, so startup continues without reporters. The secret supplier
   * reads the KV store on each call and returns null when the read fails.
   */
  private static void registerMetricReporters() {
    try {
      String platformId = CommonUtils.getIIDFromSystemProperties();
      String keyForPlatformSecret = SaasKeyValKeys.getKeyForPlatformSecret(0,
        platformId);
      // Customer id 0 is used throughout for system-wide, non-tenant settings.
      MetricsReporterWrapper.registerReporters("saasservice", 0, () -> {
        try {
          return keyValueStore.get(0, keyForPlatformSecret).get();
        } catch (Throwable e1) {
          logger.error("Failed to get hmac secret for customerId={}, platformId={}",
            0, platformId);
          return null;
        }
      });
    } catch (Exception e) {
      logger.error("registerReporters threw exception {}", e);
    }
  }

  /**
   * The consumer thread drains the proxy-bound queue filled elsewhere. It starts during init and
   * is never stopped here.
   */
  private static void initLocalSDMUploadHandler() {
    localConsumer = new ProxyBoundSDMConsumer(proxyAddressedSDMs);
    Thread localConsumerThread = new Thread(localConsumer);
    localConsumerThread.setName("ProxyBoundSDMConsumerThread");
    localConsumerThread.start();
  }

  private static void registerPlatform(Integer customerIdInt) throws UnknownHostException {

    String customerId = String.valueOf(customerIdInt);
    String platformId = CommonUtils.getIIDFromSystemProperties();
    String hostname = CommonUtils.getHostname();
    String localIp = CommonUtils.getLocalIPv4Address();
    NodeInfo nodeInfo = new NodeInfo();
    // This is a mutable holder because the updater lambda can only capture effectively final
    // locals. Once set to true it stays true even if the lambda is re-run on a retry. If the
    // update throws, it stays false and the platform is treated as already registered.
    AtomicBoolean newPlatform = new AtomicBoolean();
    logger.info("Registering platform with IID:{} hostname:{} and IP:{} for customer id:{}",
      platformId, hostname, localIp, customerId);
    //check if platform is already registered.
    try {
      // Platform ids are stored as one newline-separated string under a system-wide key, and the
      // update is retried up to 3 times. With "a\nb" stored and id "c", the new value is
      // "a\nb\nc". If the id is already present, the old string is returned unchanged and the flag
      // stays false.
      KeyValConcurrentUpdater.update(0, keyValueStore,
        SaasKeyValKeys.getKeyForPlatformNodes(), pIds -> {
        List<String> platformIds = Lists.newArrayList();
        if (NullOrEmpty.isFalse(pIds, true)) {
          platformIds.addAll(Arrays.asList(pIds.split("\n")));
        }
        if (!platformIds.contains(platformId)) {
          newPlatform.set(true);
          platformIds.add(platformId);
          return Joiner.on("\n").join(platformIds);
        }
        return pIds;
      }, 3);
    } catch (Exception e) {
      logger.error("Failed to update node info", e);
    }
    if (newPlatform.get()) {
      logger.info("Active registration");
      //first-time registration.
      nodeInfo.setCustomerId(customerId);
      nodeInfo.setNodeType(NodeType.PLATFORM_VM);
      nodeInfo.setRegisteredTimestamp(Clock.instance().getCurrentTimeMillis());
      nodeInfo.setHealthErrorCode(ERROR_CODE.SUCCEEDED.getValue());
      nodeInfo.setNodeId(platformId);
    } else {
      logger.info("Updating existing one");
      try {
        nodeInfo = nodeStorageAdaptor.getNode(customerIdInt, platformId, false,
          Clock.instance().getCurrentTimeMillis());
      } catch (Exception e) {
        logger.error("Failed getting platform info", e);
      }
    }
    // These fields are refreshed on every registration, whether the platform is new or existing.
    nodeInfo.setLastUpdatedTimestamp(Clock.instance().getCurrentTimeMillis());
    nodeInfo.setIpAddress(localIp);
    nodeInfo.setName(hostname);
    nodeInfo.setAvailableProcessors(CommonUtils.getAvailableProcessors());
    nodeInfo.setRamInBytes(CommonUtils.getRamInBytes());
    try {
      nodeStorageAdaptor.saveNode(customerIdInt, nodeInfo, Clock.instance().getCurrentTimeMillis());
    } catch (Exception e) {
      logger.error("Failed to update KV store with info", e);
    }
    PlatformNodeInfoTask task = new PlatformNodeInfoTask(customerIdInt,
      getScriptTimeout(customerIdInt), changeEventsPublisher);
    // Platform runtime info is rebuilt every 5 minutes, starting 5 minutes after registration.
    executorService.scheduleAtFixedRate(() -> nodeRuntimeInfoService.createRuntimeInfoForPlatform(
      customerId, deploymentId, platformId), 5, 5, TimeUnit.MINUTES);
    // The polling interval is read once here, so a later policy change is not picked up by this
    // schedule. The first run comes after 5 minutes.
    executorService.scheduleAtFixedRate(task, 5,
      getPollingInterval(customerIdInt), TimeUnit.MINUTES);

    // The flag is read once at registration. When it is enabled, stats and flags are refreshed
    // every 5 minutes after a 1-minute delay. When it is disabled, the flags are cleared once and
    // never rescheduled.
    boolean flowsLimitsEnabled =
      policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
        IPolicyManager.PROPERTY.ENABLE_FLOW_LIMTIS.value, false);
    if (flowsLimitsEnabled) {
      executorService.scheduleAtFixedRate(() -> runUpdateFlowsStatsAndFlags(policyManager, flowsLimitsEnabled,
        new SystemLimitsUtils()),
        UPDATE_FLOW_STATS_INITIAL_DELAY_MINUTES, UPDATE_FLOW_STATS_INTERVAL_MINUTES, TimeUnit.MINUTES);
    } else {
      logger.info("enableFlowLimits policy is disabled for the system");
      try {
        updateFlowsAllowedFlags(policyManager, false, new SystemLimitsUtils());
      } catch (Exception e) {
        logger.error("Error in clearing flow limits events, when policy is disabled", e);
      }
    }
    // This is set only after all scheduling has succeeded. An exception thrown earlier in
    // registerPlatform leaves it false.
    isPlatformRegistered = true;
    logger.info("Platform is registered");
  }

  /**
   * The interval is in minutes. A missing, non-numeric or failing policy value falls back to 15.
   * For example, "30" yields 30.
   */
  public static Long getPollingInterval(Integer customerId) {
    Long pollingInterval = DEFAULT_POLLING_INTERVAL;
    try {
      pollingInterval = Long.parseLong(policyManager.getSystemValue(customerId,
        IPolicyManager.NAMESPACE.NI_INFRA.value, IPolicyManager.PROPERTY.NI_POLLING_INTERVAL_MINS.value).toString());
      logger.info("Polling Interval from configuration : {} minutes", pollingInterval);
    } catch (Exception e) {
      logger.warn("Invalid time specified. Using defaults {} minutes ", pollingInterval);
    }
    return pollingInterval;
  }

  /**
   * The timeout is in milliseconds. Any failure reading or parsing the policy value falls back to
   * 5000.
   */
  public static Long getScriptTimeout(Integer customerId) {
    Long timeOutMillis = DEFAULT_TIMEOUT_MILLIS;
    try {
      timeOutMillis = Long.parseLong(policyManager.getSystemValue(customerId,
        IPolicyManager.NAMESPACE.NI_INFRA.value,
        IPolicyManager.PROPERTY.NI_SCRIPT_TIMEOUT.value).toString());
      logger.info("Script Time out from configuration : {} ms", timeOutMillis);
    } catch (Exception e) {
      logger.warn("Invalid time specified. Using defaults {} ms ", timeOutMillis);
    }
    return timeOutMillis;
  }

}
