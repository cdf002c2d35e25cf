/*
 * Runs a Dropwizard service exposing one ServiceImpl through several Thrift servlets: collectors
 * long-poll it for queued commands and data and push heartbeats, SDMs and status reports, while
 * management callers drive data sources, nodes, tunnels, upgrades and bundles through it. run
 * creates the store, the Kafka publisher and the ServiceImpl and maps the servlets, then init
 * fills the static stores, services and executors that every handler reads. A request for a
 * collector is queued per collector object, handed out by that collector's next poll, and
 * completed when collectorResponse notifies the waiting sender. Collector traffic is HMAC-checked
 * against per-node secrets, and one scheduled thread refreshes platform data and per-tenant flow
 * limits.
 */
package com.pelvanix.SaasListener;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.SaasListener.cloning.Cloning;
import com.pelvanix.SaasListener.commands.IPlatformRequestCommand;
import com.pelvanix.SaasListener.config.CiscoUCSConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessorFactory;
import com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.NSXTConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.PolicyManagerConnectionConfigProcessor;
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
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.audit.layout.SysLogAuditEventFormatter;
import com.pelvanix.audit.service.AuditLogService;
import com.pelvanix.audit.service.AuditSysLogService;
import com.pelvanix.collector.config.protobufs.AddDataProviderMessage;
import com.pelvanix.collector.config.protobufs.CollectorAddress;
import com.pelvanix.collector.config.protobufs.CollectorAddressType;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.collector.config.protobufs.DPVersionManagement;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.HeartbeatMessage;
import com.pelvanix.collector.config.protobufs.InfraCommandMessage;
import com.pelvanix.collector.config.protobufs.InfraCommandType;
import com.pelvanix.collector.config.protobufs.PlatformToCollectorDataMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.ShutdownProxyRequest;
import com.pelvanix.collector.config.protobufs.SupportBundleRequest;
import com.pelvanix.collector.config.protobufs.SynchronizeDataMessage;
import com.pelvanix.collector.config.protobufs.SynchronizeDataProvidersMessage;
import com.pelvanix.collector.config.protobufs.VersionExclusionConf;
import com.pelvanix.common.Clock;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.ExternalServers;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.Lease;
import com.pelvanix.common.OnlineUpgradeInfo;
import com.pelvanix.common.ProxyConfig;
import com.pelvanix.common.ProxyPairingSecret;
import com.pelvanix.common.ProxyPairingSecrets;
import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.SupportTunnelInfo;
import com.pelvanix.common.SystemPolicy;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.ScriptUtils;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.common.utils.URLPair;
import com.pelvanix.components.locks.IInterProcessLeaseManager;
import com.pelvanix.components.locks.LeaseManagerFactory;
import com.pelvanix.crypto.CommonCrypt;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest;
import com.pelvanix.dataproviders.uani.UANIDeleteStaleFiles;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.grid.KafkaTopic;
import com.pelvanix.grid.LargeSDMEventHandler;
import com.pelvanix.grid.sdmgraph.SDMGraphConfig;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.healthandmetrics.MetricsReporterWrapper;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.limits.SystemLimitsUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ProxyNotificationRequest;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.SnmpTrapRequest;
import com.pelvanix.model.protobufs.SyslogMessageRequest;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.core.DataSourceHierarchy;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.programs.events.NIDPInfraEventService;
import com.pelvanix.programs.events.NIInfraEventUtils;
import com.pelvanix.programs.events.NIProxyHealthEventService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.resourcemanager.AnnotationSchemaFactory;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.ComputeResources;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.EmptyResponse;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.GetAllDataSourceMapResult;
import com.pelvanix.saasrpc.interfaces.GetDataSourceListResult;
import com.pelvanix.saasrpc.interfaces.GetDataSourceMapByDpIdsResult;
import com.pelvanix.saasrpc.interfaces.GetNodesInfoResult;
import com.pelvanix.saasrpc.interfaces.InfraCommand;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.MaintenanceMessage;
import com.pelvanix.saasrpc.interfaces.MaintenanceResponse;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeInfoChanges;
import com.pelvanix.saasrpc.interfaces.NodeStatusMessage;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.saasrpc.interfaces.OnlineUpgradeResult;
import com.pelvanix.saasrpc.interfaces.PairingResponse;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponse;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponseBody;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.Result;
import com.pelvanix.saasrpc.interfaces.ResultList;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportTunnelResult;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.saasrpc.interfaces.SyslogConfigMessage;
import com.pelvanix.saasrpc.interfaces.SystemInfo;
import com.pelvanix.servicemgmt.remotecontrol.RemoteServiceControlImpl;
import com.pelvanix.servicemgmt.remotecontrol.RemoteServiceControlServlet;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorTypes;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrors;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthMessage;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthRegistry;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.servicemgmt.supportrequest.Request;
import com.pelvanix.servicemgmt.supportrequest.SupportBundle;
import com.pelvanix.servicemgmt.supportrequest.SupportRequestStore;
import com.pelvanix.servicemgmt.supportrequest.SupportRequests;
import com.pelvanix.servicemgmt.versioncontrol.ComputeUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.DiskUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.LocalVersionControl;
import com.pelvanix.servicemgmt.versioncontrol.NodeVersionStatus;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeState;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeStatus;
import com.pelvanix.servicemgmt.versioncontrol.ReleaseManifest;
import com.pelvanix.servicemgmt.versioncontrol.ServiceManifest;
import com.pelvanix.servicemgmt.versioncontrol.ServicesStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelState;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelStatus;
import com.pelvanix.servicemgmt.versioncontrol.TelemetryStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeCheckStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeServerReachabilityStatus;
import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.common.ConfigurationLoader;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.CustomerStateFacade;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.LicenseEditionCache;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.config.tools.ESIndexNameMapperFactory;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import io.dropwizard.Application;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import javax.servlet.DispatcherType;
import net.arkin.licensing.data.CustomerState;
import net.arkin.licensing.data.Edition;
import net.arkin.licensing.data.EditionList;
import net.arkin.syslog.SyslogEnforcer;
import net.arkin.syslog.SyslogMapperFactory;
import net.arkin.syslog.SyslogSettingsFactory;
import net.arkin.syslog.SyslogSettingsHelper;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.server.TServlet;
import org.apache.thrift.transport.THttpClient;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropwizard application that serves one ServiceImpl over several Thrift servlets. State lives in
 * static fields so the static helpers below can reach it, and those fields are assigned during
 * startup.
 *
 * Dropwizard application whose static stores, adaptors and registries are read by ServiceImpl, so
 * they must be set before any handler call.
 *
 * ServiceImpl reads the static fields below, so they must be set before it serves any call.
 */
public class ServiceThriftListener extends Application<ServiceConfiguration> {

  /** Logger instance **/
  public static final Logger logger = LoggerFactory.getLogger(
    new StringBuilder().append("com.pelvanix.collector.").append(ServiceThriftListener.class).toString()
  );

  /**
   * These two names double as the requestType part of collector-object keys. The code below
   * repeats the same text as literals in the servlet mappings and in every requestType argument,
   * so a change here has to be matched there by hand or polls and senders stop meeting on the same
   * collector object.
   */
  static final String SAAS_TO_COLLECTOR_SERVLET = "saastocollectorservlet";
  static final String SAAS_TO_COLLECTOR_DATA_LINK_SERVLET = "saastocollectordatalinkservlet";
  /**
   * The remaining servlet names; run maps each servlet with a literal path pattern of the same
   * text, and postMessageToSaas builds the remote REST URL from the literal resttosaasservlet.
   */
  private static final String COLLECTOR_TO_SAAS_SERVLET = "collectortosaasservlet";
  private static final String REST_TO_SAAS_SERVLET = "resttosaasservlet";
  private static final String GENERIC_SAAS_SERVLET = "genericsaasservlet";
  private static final String REMOTE_SERVICE_CONTROL = "remoteservicecontrol";
  /**
   * Appended to the class's simple name to name the single scheduled executor thread, giving
   * ServiceThriftListener-thread in thread dumps.
   */
  private static final String THREADNAME_SUFFIX = "-thread";
  // HTTP client waits for up to this number of millisecs for other end to
  // respond to request
  static int REQUEST_TIMEOUT = 40000;     // in millis, normal timeout
  /**
   * Used only by sendSupportBundleMessage, which waits up to 600,000 ms (10 minutes) for the
   * proxy's reply instead of the 40,000 ms default. Unlike REQUEST_TIMEOUT it is final, so
   * setService does not shorten it in tests.
   */
  static final int SUPPORT_BUNDLE_REQUEST_TIMEOUT = 600000; // in millis
  // HTTP client waits for other end to respond to longpoll request.
  static int LONGPOLL_TIMEOUT = 1200000;  // in millis, 20-minutes long poll request

  /**
   * Loaded once in run from thriftConfigFilePath. The same instance then feeds the SDM graph
   * config, the topic partition count, the Kafka publisher and the UploadHandler, so it must be
   * loaded before any of them is built.
   */
  private static final PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();

  // a map of collector UUIDs to CollectorObject instances.
  private static final ConcurrentMap<String, CollectorObject> collectorObjectMap = new ConcurrentHashMap<String, CollectorObject>();

  // a map of collector UUIDs to ComputeResources instances.
  /**
   * simple cache to track if value of ComputeResources reported by any collector have changed or not. This is being
   * maintained to ensure that we don't have to unnecessarily update NodeInfo record for each collector if the values
   * of ComputeResources have not changed.
   */
  private static final ConcurrentMap<String, ComputeResources> computeResourcesMap = new ConcurrentHashMap<>();

  private static final long GRID_LAG_THRESHOLD_IN_MINUTES = 60;

  // Address used for intra-service communications (unlike external Collector / Rest traffic)
  static final String SAASSERVICE_HOST = "127.0.0.1:9090";

  /**
   * Message key of the flow-processing-stopped error. updateFlowLimitError sets and clears the
   * error under the same text written as a literal, so the two spellings must stay equal or a set
   * error would never be cleared.
   */
  private static final String FLOW_PROCESSING_STOPPED_HK = "FlowProcessingStopped";
  /**
   * Lease name that keeps flow-stat computation to one platform node at a time; updateFlowStats
   * acquires the lease under the same text written as a literal.
   */
  static final String FLOW_STATS_LEASE_KEY = "FlowStatsLeaseKey";
  /**
   * Flow statistics and flags first run 1 minute after platform registration and then every 5
   * minutes; with scheduleAtFixedRate the period is measured between starts, and a run that
   * overlaps the next start delays it rather than running twice.
   */
  private static final int UPDATE_FLOW_STATS_INITIAL_DELAY_MINUTES = 1;
  private static final int UPDATE_FLOW_STATS_INTERVAL_MINUTES = 5;

  // Storage entities
  /** The config store for reading and writing configuration. */
  private static ConfigStore configStore;
  /** Key-value store. */
  private static ConfigStore.KeyValueStore keyValueStore;
  /** Customer store. */
  private static ConfigStore.CustomerStore customerStore;
  // Path to thrift.config file
  private static String thriftConfigFilePath;
  // Cached map of all dp versions' exclusion config protobufs
  private static Map<SupportedDataSourceEnum, VersionExclusionConf> dpVersionManagementMap;
  // Keys for health status info in the KV store
  static final String HEALTH_STATUS_KEY = "healthStatus";
  /**
   * Names of the per-data-source health values that fillDPStatus writes into every returned
   * configuration: healthStatus, healthError, healthErrorCode and lastActivityTimestamp.
   * fillDPStatus uses literals of the same text rather than these constants.
   */
  static final String HEALTH_ERROR_KEY = "healthError";
  private static final String HEALTH_ERROR_CODE_KEY = "healthErrorCode";
  private static final String LAST_ACTIVITY_TIMESTAMP_KEY = "lastActivityTimestamp";

  /**
   * fillDPStatus stores the flow reporter's last report under this name in milliseconds,
   * multiplying the reported seconds by 1000.
   */
  private static final String LAST_FLOW_REPORTED_TIMESTAMP_KEY = "lastFlowReportedTimestamp";
  /**
   * Max time since a collector's last reported status before it is marked unhealthy
   */
  private static final Long TOLERABLE_COLLECTOR_ERROR_TIME_MILLIS = TimeUnit.MINUTES.toMillis(30);

  /**
   * The single handler built in run, or injected by setService in tests. postMessageToSaas uses it
   * for local delivery and the hidden-data-source and migration code pass it to processors, so it
   * must be set before init runs.
   */
  private static ServiceImpl service;

  /**
   * Attempt budget for version-checked list updates: changeCollectorIdList throws on the third
   * ConcurrentModificationException in a row, and registerPlatform passes the same count to
   * KeyValConcurrentUpdater.
   */
  private static final int MAX_RETRIES = 3;

  /**
   * updateNode accepts names of up to 40 characters; a 41-character name, like an unset one,
   * returns FAILED without saving anything.
   */
  private static final int MAX_CL_NAME_LENGTH = 40;

  // Key format for the older data provider list stored in the KV store
  private static final String OLD_DATAPROVIDERLIST_KEY =
    "%s:com.pelvanix.SaasListener.ServiceThriftListener.ServiceImpl:DataProviderIdList";

  /**
   * Configuration key that ties a data source to its collector. The migration, the hidden data
   * sources and the proxy-bound SDM consumer all use the same text as a literal.
   */
  private static final String COLLECTOR_ID_KEY = "_collectorId";

  /**
   * Key under which addVersionRestrictions stores the base64 of the type's exclusion config; the
   * code writes it as the literal restrictions.
   */
  private static final String DP_VERSION_RESTRICTIONS_KEY = "restrictions";

  /**
   * Filled with a master data source's model key by fillDPChildDSCount; the count of search
   * results becomes that source's childDataSourcesCount value.
   */
  private static final String CHILD_DS_QUERY = "data source where baseDataSource.manager.modelkey = '%s'";

  /**
   * 1024 × 1024 × 1024 = 1,073,741,824 bytes. saveSupportBundle rejects an offset above this,
   * while an offset exactly equal to it is still written.
   */
  private static final int MAX_SUPPORT_BUNDLE_OFFSET = 1024 * 1024 * 1024;  // 1 GB

  /**
   * With a bare %s template the URL recorded for a finished bundle is simply the bundle file name
   * that ScriptUtils derives from node type, node id and request id.
   */
  private static final String SUPPORT_BUNDLE_URL_TEMPLATE = "%s";

  /**
   * Proxy to SaaS mapping item expiry time.
   */
  private static final long COLLECTOR_TO_SAAS_MAPPING_EXPIRY_TIME = TimeUnit.HOURS.toMillis(1);

  /**
   * deleteNode's shutdown request waits only 1,000 ms for the proxy, so an idle or unreachable
   * proxy holds up deletion for about a second rather than the normal 40.
   */
  static final int PROXY_SHUTDOWN_REQUEST_TIMEOUT = 1000;

  // Name of property for the cloudservice host
  private static final String CLOUD_SERVICE_HOSTNAME = "cloudservice-host";

  // Host to be used in SaasToCollector responses
  /** The current SaaS to collector end point name. */
  private static String saasToCollectorEndPointHost;

  // Store for requested support bundles
  private static SupportRequestStore supportRequestStore;

  // Executor for support bundle work
  private static ListeningExecutorService supportBundleExecutor;

  // Executor for saasexec
  private static ListeningExecutorService saasExec;

  // ServiceHealth related data
  private static ServiceHealthRegistry serviceHealthRegistry;
  /**
   * Cross-process leases kept in the key-value store; flow-stat computation and collector
   * registration each take a lease so that only one platform node does that work for a given key
   * at a time.
   */
  private static IInterProcessLeaseManager leaseManager;

  // Enforcer for syslog
  private static SyslogEnforcer syslogEnforcer;

  // Helper classes for setup and sending of syslogs
  private static SyslogSettingsFactory syslogSettingsFactory;
  /**
   * Looks up which syslog server a collector is mapped to; read while building each maintenance
   * response.
   */
  private static SyslogMapperFactory syslogMapperFactory;

  /**
   * pattern used to correct the string form of a maintenance message before retrying its HMAC validation
   */
  private static final Pattern patternForCorrection = Pattern.compile(
    ", performanceTelemetryServerReachabilityStatus:(.*?\\), computeResources)", Pattern.CASE_INSENSITIVE);

  /**
   * Deployment id read once from system properties when the class loads; it forms the status keys
   * for node version, services, telemetry and reachability data.
   */
  private static final String deploymentId = CommonUtils.getDIDFromSystemProperties();

  /**
   * Message key for NODE_NOT_ACTIVE errors; getPlatformInfo passes the same text as a literal when
   * it sets or clears them.
   */
  private static final String HEALTH_KEY = "HealthCheck";
  /**
   * Created in init and read by most handlers for tenant and system policy values, including
   * certificate validation mode and flow limits.
   */
  private static PolicyManager policyManager;
  /**
   * Minutes without a ServicesStatus report before a platform node is marked inactive; read once
   * in init with a default of 15, so a policy change needs a restart to take effect.
   */
  private static int nodeReachabilityErrorThreshold;
  /**
   * Number of times one data source may auto-accept a changed certificate; read once in init with
   * a default of 10.
   */
  private static int autoAcceptanceLimit;

  /** Node storage adaptor. */
  @VisibleForTesting
  protected static NodeStorageAdaptor nodeStorageAdaptor;
  /**
   * Store adaptor for data source configurations; built in init after the node adaptor it depends
   * on, and read by the proxy-bound consumer thread for every message.
   */
  private static DataSourceStoreAdaptor adaptor;
  @VisibleForTesting
  static CustomerIdService customerIdService;
  /**
   * Id services and system service below are created in init and shared by the adaptors,
   * processors and runtime-info services.
   */
  private static NodeIdService nodeIdService;
  private static SystemService niSystemService;
  private static NodeRuntimeInfoService nodeRuntimeInfoService;
  private static DataSourceRuntimeInfoService dataSourceRuntimeInfoService;
  /**
   * Becomes true at the end of registerPlatform; init and createPlatformNode skip registration
   * while it is true, and setService lets tests preset it.
   */
  private static boolean isPlatformRegistered;
  /**
   * Kafka publisher created in run; the change-events publisher built in init wraps it.
   */
  private static KafkaSdmPublisher publisher;
  private static InfraChangeEventsPublisher changeEventsPublisher;
  /**
   * Updates net flow reporters from the flow statuses that FLOWPHYSICAL data sources report.
   */
  private static NetFlowReporterStorageService netFlowReporterStorageService;
  /**
   * Fallback of 15 minutes between platform node info runs when the policy value is missing or not
   * a number.
   */
  private static final long DEFAULT_POLLING_INTERVAL = 15l;
  /**
   * Fallback of 5,000 ms for the node info script when the policy value is missing or not a
   * number.
   */
  private static final long DEFAULT_TIMEOUT_MILLIS = 5000;

  // This queue is used solely for SDMs addressed to the Proxy.
  private static final BlockingQueue<SelfDescribingMessageDO> proxyAddressedSDMs =
    new LinkedBlockingDeque<>(1024);
  /**
   * Consumer that runs on its own thread, started in init; it drains proxyAddressedSDMs, a deque
   * bounded at 1,024 messages.
   */
  private static ProxyBoundSDMConsumer localConsumer;

  /**
   * Format string whose %s is replaced by a SaaS host name to reach another node's REST servlet
   * over HTTP.
   */
  private static String saasConnectionString;

  /**
   * Per-customer switch passed along when SDMs are turned into Kafka records. A customer without
   * an entry counts as allowed, and the flow-limit task flips entries with hysteresis so a count
   * hovering near the limit does not toggle every cycle.
   */
  static final Map<Integer, Boolean> flowsAllowedByCid = new ConcurrentHashMap<>();

  /**
   * One thread runs every scheduled platform task as well as the work that heartbeats and
   * maintenance messages hand off, so a slow task delays all the others queued behind it.
   */
  private static ScheduledExecutorService executorService;
  /**
   * Maps (customerId, key) to a stored value for generic HMAC checks. The loader throws on a
   * missing value so absences are not cached; entries expire 15 minutes after loading and at most
   * 1,000 are kept, so a replaced secret takes up to 15 minutes to be seen here.
   */
  private static LoadingCache<Pair<Integer, String>, String> _15MinsKvCache;
  /**
   * Audit services write collector pairing events; the audit executor is a fixed-size pool created
   * in init.
   */
  private static AuditLogService auditLogService;
  private static AuditSysLogService auditSysLogService;
  private static ListeningExecutorService auditExecutorService;

  /**
   * Chooses the command that answers a collector's platform data request.
   */
  private static PlatformRequestCommandFactory platformRequestCommandFactory;

  /**
   * Built lazily by getSearchUtils on first use and then shared by init and by child data source
   * counting.
   */
  private static SearchUtils searchUtils = null;

  @VisibleForTesting
  static FlowStatsService flowStatsService;

  /**
   * A no-op override of Dropwizard's bootstrap logging hook, so Dropwizard does not install its
   * own bootstrap logging before the configuration is read.
   */
  protected void bootstrapLogging() {}

  /**
   * args[0] is the thrift properties path and the rest go to Dropwizard: ["t.config", "server",
   * "app.yml"] runs Dropwizard with ["server", "app.yml"]. The path is stored before run because
   * run loads it first; an empty array throws before anything starts.
   */
  public static void mainStart(String[] args) throws Exception {
    thriftConfigFilePath = args[0];
    String[] dropWizardArgs = Arrays.copyOfRange(args, 1, args.length);
    new ServiceThriftListener().run(dropWizardArgs);
  }

  /**
   * Test hook that injects the handler and publisher and sets the registration flag; a positive
   * timeout shortens both the request and the long-poll wait. It empties both per-collector caches
   * so one test does not see another's collector objects or cached compute values.
   */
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
    // Clearing the caches also drops collector objects that old queues were keyed by, so requests
    // queued before the call are no longer reachable by new polls.
    computeResourcesMap.clear();
    collectorObjectMap.clear();
  }

  /**
   * Builds every shared store, service and executor, registers the platform node when a super
   * tenant exists, then migrates each customer's legacy collector data. It expects run to have set
   * publisher and service already, and searchUtils must not be null. A failure in the first block
   * or while listing customers aborts startup.
   */
  public static void init(ServiceConfiguration configuration, ConfigStore store, SearchUtils searchUtils)
    throws Exception {
    // Health monitoring and the shared executor registry come first; every executor fetched below
    // comes from that registry, which must be initialised from the spec path before use.
    CommonUtils.installHealthMonitoring();
    PelvanixExecutors.instance().init(configuration.getExecutorsSpecPath());
    try {
      // The store is assigned again here, so init also works when called with a store other than
      // the one run created.
      configStore = store;
      keyValueStore = configStore.getKeyValStore();
      customerStore = configStore.getCustomerStore();
      registerMetricReporters();
      // The lease manager keeps its leases in the key-value store, so it needs keyValueStore from
      // just above, and init() must run before any acquire.
      leaseManager = LeaseManagerFactory.newInstance(keyValueStore);
      leaseManager.init();
      // The policy manager is created before the template loader, syslog helpers and services that
      // are handed it.
      policyManager = PolicyManager.loadFromSystemProperties(configStore);
      DPConfigTemplateLoader.init(policyManager);

      // Syslog enforcement is created here but only started after migration, near the end of init.
      syslogEnforcer = new SyslogEnforcer(configStore, "PLATFORM");
      syslogSettingsFactory = SyslogSettingsFactory.getInstance(configStore);
      syslogMapperFactory = SyslogMapperFactory.getInstance(configStore);

      // This host name is what claimCollector records for collectors polling here and what
      // local-delivery checks compare mappings against, so it must be the same for every handler
      // in the process.
      saasToCollectorEndPointHost = CommonUtils.getHostname();
      // Wraps the Kafka publisher that run created, so init depends on run (or setService) having
      // set it.
      changeEventsPublisher = new InfraChangeEventsPublisher(publisher);
      customerIdService = new CustomerIdService(configStore, new SaasUtilities());
      nodeIdService = new NodeIdService(configStore);
      // Node and data source adaptors share the id services and the change publisher, so node and
      // data source changes are published through the same path.
      nodeStorageAdaptor = new NodeStorageAdaptor(configStore, new InfraNodeConverter(configStore, nodeIdService),
        customerIdService, nodeIdService, changeEventsPublisher);
      adaptor = new DataSourceStoreAdaptor(configStore, customerIdService, nodeIdService, nodeStorageAdaptor,
        changeEventsPublisher);
      niSystemService = new SystemService(configStore, customerIdService);
      saasConnectionString = configuration.getSaasConnectionString();
      // Starts the proxy-bound consumer thread; adaptor, which the consumer reads for each
      // message, is already set above.
      initLocalSDMUploadHandler();
      // A single thread: all fixed-rate platform tasks and the async heartbeat and maintenance
      // work queue on it, in submission order.
      executorService = PelvanixExecutors.instance().getScheduledExecutor(1,
          ServiceThriftListener.class.getSimpleName() + THREADNAME_SUFFIX);
      // searchUtils supplies the data model and search helper, so a null argument fails here and
      // aborts startup.
      flowStatsService = new FlowStatsService(configStore, searchUtils.getDataModel(), searchUtils);

      // Runtime-info services read flow statistics, so they are built after flowStatsService.
      nodeRuntimeInfoService = new NodeRuntimeInfoService(configStore, nodeIdService, adaptor, nodeStorageAdaptor,
        flowStatsService);
      dataSourceRuntimeInfoService = new DataSourceRuntimeInfoService(configStore, flowStatsService);
      netFlowReporterStorageService = new NetFlowReporterStorageService(configStore, policyManager,
        changeEventsPublisher);
      _15MinsKvCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(15, TimeUnit.MINUTES)
        .build(new CacheLoader<Pair<Integer, String>, String>() {
          @Override
          public String load(Pair<Integer, String> key) {
            try {
              // A null from the store becomes an exception, and a LoadingCache keeps no entry for
              // a failed load, so a missing secret is looked up again on the next call instead of
              // being remembered as absent.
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
      // Audit writes run on their own pool so a slow audit store does not occupy handler threads.
      auditExecutorService = PelvanixExecutors.instance().getFixedSizeExecutor("audit-service-exec");
      auditSysLogService = new AuditSysLogService(configStore);
      auditLogService = new AuditLogService(new SysLogAuditEventFormatter(), configStore.getAuditStore(),
        auditSysLogService, policyManager, auditExecutorService);
      // The command factory is the last piece built; a failure anywhere in this block is logged
      // and rethrown unchecked, ending startup.
      platformRequestCommandFactory = new PlatformRequestCommandFactory(configStore, policyManager);
    } catch (Exception e) {
      logger.error("init exception", e);
      throw Throwables.propagate(e);
    }

    Iterable<Integer> customerIds;
    try {
      // Customers are listed once here for registration and migration; customers created later are
      // not migrated by this start.
      customerIds = customerStore.listCustomers().get();
    } catch (Exception e) {
      logger.error("Failed to get customerId list.", e);
      throw Throwables.propagate(e);
    }

    //Get configured service health types to register
    serviceHealthRegistry = ServiceHealthRegistry.instance(configStore, ServiceHealthRegistry.getDefaultTypes());
    // Load the support version management info from configuration file path
    dpVersionManagementMap = getDpVersionManagement(configuration.getDpVersionsPath());
    // The platform node is registered only when it is not yet registered and customers exist; a
    // super tenant id of 0 means no owner is known yet, and createPlatformNode can register later.
    if (!isPlatformRegistered && NullOrEmpty.isFalse(customerIds)) {
      int platformOwner = customerIdService.getSuperTenantId();
      if (platformOwner != 0) {
        registerPlatform(platformOwner);
      }
    }

    // Each customer's legacy collector data is migrated in turn; an exception while writing stops
    // startup, while a failed read only skips that customer.
    for (Integer customerId : customerIds) {
      addSupportForMultipleCollectors(customerId);
    }
    // Syslog enforcement starts once stores, policy and migration are done.
    syslogEnforcer.start();
    // Instantiate support request store wrapper
    supportRequestStore = SupportRequestStore.instance(keyValueStore);
    // Support bundle work and parallel data source fetches use separate pools, so long bundle jobs
    // do not hold the threads that data source listings need.
    supportBundleExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("saas-support-bundle-exec");
    saasExec = PelvanixExecutors.instance().getFixedSizeExecutor("saas-exec");

    //Get configured value for health NodeReachabilityErrorThreshold
    nodeReachabilityErrorThreshold =
      policyManager.getSystemValue(0,
        IPolicyManager.NAMESPACE.SERVICE_ERRORS.value,
        IPolicyManager.PROPERTY.NODE_ACTIVITY_ERROR_THRESHOLD.value, 15l).intValue();

    // Policy values arrive as Long and are narrowed to int; the defaults are 15 minutes for the
    // threshold above and 10 acceptances here.
    autoAcceptanceLimit =
      policyManager.getSystemValue(0,
        IPolicyManager.NAMESPACE.POLICY.value, IPolicyManager.PROPERTY.AUTO_ACCEPTANCE_LIMIT.value, 10l).intValue();
  }

  /**
   * Registers the metric reporters with a supplier that fetches the platform's HMAC secret on each
   * call. A fetch failure yields null, and any registration error is only logged so startup
   * carries on without reporters.
   */
  private static void registerMetricReporters() {
    try {
      String platformId = CommonUtils.getIIDFromSystemProperties();
      String keyForPlatformSecret = SaasKeyValKeys.getKeyForPlatformSecret(0,
        platformId);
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
   * Starts the consumer on a plain named thread whose loop never ends; nothing else holds a
   * reference to the thread.
   */
  private static void initLocalSDMUploadHandler() {
    localConsumer = new ProxyBoundSDMConsumer(proxyAddressedSDMs);
    Thread localConsumerThread = new Thread(localConsumer);
    localConsumerThread.setName("ProxyBoundSDMConsumerThread");
    localConsumerThread.start();
  }

  /**
   * Adds this platform id to the newline-separated platform list, creates or refreshes its node
   * record with host, IP, processor and RAM values, and schedules the platform runtime task, the
   * node info task and the flow-limit work.
   */
  private static void registerPlatform(Integer customerIdInt) throws UnknownHostException {

    String customerId = String.valueOf(customerIdInt);
    String platformId = CommonUtils.getIIDFromSystemProperties();
    String hostname = CommonUtils.getHostname();
    String localIp = CommonUtils.getLocalIPv4Address();
    NodeInfo nodeInfo = new NodeInfo();
    // Set from inside the update function, which needs an effectively final holder.
    AtomicBoolean newPlatform = new AtomicBoolean();
    logger.info("Registering platform with IID:{} hostname:{} and IP:{} for customer id:{}",
      platformId, hostname, localIp, customerId);
    //check if platform is already registered.
    try {
      // The update function may run more than once under version conflicts, and it sets the flag
      // only when the id is missing. With a stored value p1\np2 and id p3 it returns p1\np2\np3;
      // when the id is already listed it returns the stored text unchanged.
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
      }, MAX_RETRIES);
    } catch (Exception e) {
      // A failed list update leaves newPlatform false, so the code falls through to loading an
      // existing record.
      logger.error("Failed to update node info", e);
    }
    // A new platform gets a fresh record stamped with registration time and SUCCEEDED; an existing
    // one is reloaded so fields set elsewhere are kept.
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
      // The node is read without the third flag the collector lookups pass, as platform records
      // are.
      try {
        nodeInfo = nodeStorageAdaptor.getNode(customerIdInt, platformId, false,
          Clock.instance().getCurrentTimeMillis());
      } catch (Exception e) {
        logger.error("Failed getting platform info", e);
      }
    }
    // These fields are refreshed on every registration, new or existing, so a restarted platform
    // reports its current IP, name and capacity.
    nodeInfo.setLastUpdatedTimestamp(Clock.instance().getCurrentTimeMillis());
    nodeInfo.setIpAddress(localIp);
    nodeInfo.setName(hostname);
    nodeInfo.setAvailableProcessors(CommonUtils.getAvailableProcessors());
    nodeInfo.setRamInBytes(CommonUtils.getRamInBytes());
    try {
      // A stored record that could not be fetched leaves this one blank, and it is not saved over it.
      if (nodeInfo.isSetNodeId()) {
        nodeStorageAdaptor.saveNode(customerIdInt, nodeInfo, Clock.instance().getCurrentTimeMillis());
      }
    } catch (Exception e) {
      logger.error("Failed to update KV store with info", e);
    }
    // The node info task captures the script timeout read now; both tasks below first run 5
    // minutes after registration.
    PlatformNodeInfoTask task = new PlatformNodeInfoTask(customerIdInt,
      getScriptTimeout(customerIdInt), changeEventsPublisher);
    // Refreshes platform runtime info every 5 minutes for this deployment and platform id.
    executorService.scheduleAtFixedRate(() -> nodeRuntimeInfoService.createRuntimeInfoForPlatform(
      customerId, deploymentId, platformId), 5, 5, TimeUnit.MINUTES);
    // Runs every polling-interval minutes, 15 unless the policy gives another number.
    executorService.scheduleAtFixedRate(task, 5,
      getPollingInterval(customerIdInt), TimeUnit.MINUTES);

    // The flow-limit policy is read once here; changing it afterwards neither schedules nor
    // cancels the task until the next registration.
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
        // With limits off, every active customer is marked allowed once and any stopped-flow error
        // is cleared.
        updateFlowsAllowedFlags(policyManager, false, new SystemLimitsUtils());
      } catch (Exception e) {
        logger.error("Error in clearing flow limits events, when policy is disabled", e);
      }
    }
    // Set last, after the tasks have been scheduled.
    isPlatformRegistered = true;
    logger.info("Platform is registered");
  }

  /**
   * Parses the tenant's polling interval from policy as minutes. Any failure, such as a missing
   * value or text like abc, leaves the 15-minute default, while 30 gives 30.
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
   * Parses the tenant's script timeout from policy as milliseconds; any failure, such as text that
   * is not a number, leaves the 5,000 ms default.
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

    /**
     * Migrates one customer's legacy data. If the current collector list key is empty, the list is
     * copied from an older per-customer key. Then, for exactly one collector, the old
     * customer-wide data provider list is moved to that collector's list and each provider config
     * is stamped with the collector id. The old list is deleted only when every provider config
     * was found.
     */
    private static void addSupportForMultipleCollectors(Integer customerIdInt) throws Exception {
        List<String> collectorIds = Lists.newArrayList();
        String customerId = String.valueOf(customerIdInt);
        //Migrate collector list
        try {
            // collectorIds is filled only in the migration branch below, so when the current key
            // already holds data the list stays empty and the provider step is skipped.
            String collectorIdsStr = keyValueStore.get(customerIdInt, SaasKeyValKeys.getKeyForCollectors(customerIdInt)).get();
            if(NullOrEmpty.isTrue(collectorIdsStr, true)) {
                logger.info("No collector list found... need to migrate");
                //Try the old key
                collectorIdsStr = keyValueStore.get(customerIdInt, String.format("COLLECTOR_ID_KEY_%d", customerIdInt)).get();
                if(NullOrEmpty.isFalse(collectorIdsStr, true)) {
                    collectorIds.addAll(Arrays.asList(collectorIdsStr.split("\n")));
                    //Migrate by adding data to new key
                    keyValueStore.set(customerIdInt, SaasKeyValKeys.getKeyForCollectors(customerIdInt), Joiner.on("\n").join(collectorIds), Long.MAX_VALUE).get();
                }
            }
        } catch(Exception e) {
            logger.error("Failed getting collector ids for customer {}", customerIdInt, e);
            // A read failure skips this customer without failing startup.
            return;
        }

        // Only a single-collector customer gets its provider list moved; with zero or several
        // collectors the method ends here.
        if(collectorIds.size() == 1) {
            // Single collector: point it to all the existing data providers
            String collectorId  = collectorIds.get(0);
            //Try to get the old keys
            String keyForAllDP = null;
            String origData = null;
            try {
                // Same text as OLD_DATAPROVIDERLIST_KEY: for customer 42 it names 42 followed by
                // the ServiceImpl class path and DataProviderIdList.
                keyForAllDP = String.format("%s:com.pelvanix.SaasListener.ServiceThriftListener.ServiceImpl:DataProviderIdList",customerId);
                origData = keyValueStore.get(customerIdInt, keyForAllDP).get();
            } catch (Exception e) {
                logger.error("Failed getting old keys", e);
            }

            // The old key is deleted after a complete migration, so an empty value here means
            // there is nothing left to move.
            if(NullOrEmpty.isTrue(origData)) {
                //Already converted or no data to convert
                logger.info("Conversion already done... Skip");
                return;
            }

            boolean success = false;
            try {
                // The collector's own list is written first; a failure here rethrows and aborts
                // startup.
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
                        // addToKeyValueList appends to the list, so a config that already has
                        // these keys gets a further entry rather than a replaced one.
                        dataSourceConfiguration.addToKeyValueList(new KeyValue("_collectorId", collectorId));
                        dataSourceConfiguration.addToKeyValueList(new KeyValue("lastModifiedTimestamp",
                                Clock.instance().getCurrentTimeMillisString()));
                        // For one data source type a child SSH config is derived and added through
                        // the child type's processor before the parent config is saved.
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

                        // The stamped config overwrites the stored one under the provider's key
                        // with no expiry.
                        keyValueStore.set(customerIdInt,
                                SaasKeyValKeys.getKeyForDataProvider(customerId, dpId), DPConnectionConfigUtils.serializeDataSourceConfig(dataSourceConfiguration), Long.MAX_VALUE).get();
                        logger.info("Done updating {}", dpId);
                        // success stays true only while every provider config was found; one
                        // missing config turns it false for the rest of the loop.
                        success &= true;
                    } else {
                        success &= false;
                        logger.info("Failed to update {}", dpId);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed migrating", e);
                throw e;
            }

            // The old list is removed only after a complete pass, so a partial run leaves it in
            // place.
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
     * Reads a text-format DPVersionManagement file and indexes its exclusion entries by data
     * source type. A missing or unparsable file is logged and gives an empty map; two entries for
     * one type make uniqueIndex throw, and a type name with no matching SupportedDataSourceEnum
     * constant makes valueOf throw.
     */
    public static Map<SupportedDataSourceEnum, VersionExclusionConf> getDpVersionManagement(String path) {
        DPVersionManagement.Builder dpVersionManagement = DPVersionManagement.newBuilder();
        try {
            TextFormat.merge(new String(Files.readAllBytes(Paths.get(path))), dpVersionManagement);
        } catch (IOException e) {
            logger.error("Failed parsing dpVersionManagement", e);
        }
        return Maps.uniqueIndex(dpVersionManagement.build().getDpVersionExclusionList(),
                new Function<VersionExclusionConf, SupportedDataSourceEnum>() {
                    @Nullable
                    @Override
                    public SupportedDataSourceEnum apply(@Nullable VersionExclusionConf input) {
                        // Maps the protobuf enum to the Thrift enum by constant name, so both
                        // enums must spell each type identically.
                        return SupportedDataSourceEnum.valueOf(input.getDpType().toString());
                    }
                });
    }

    /**
     * Nothing to add to the bootstrap; all setup happens in run.
     */
    @Override
    public void initialize(Bootstrap<ServiceConfiguration> bootstrap) {
    }

    /**
     * Builds the pieces in dependency order: properties, store, publisher, handler, servlets, then
     * init, then the remote control servlet and Jersey resource. Dropwizard starts Jetty only
     * after run returns, so servlets mapped before init serve no call before the static fields are
     * set.
     */
    @Override
    public void run(ServiceConfiguration configuration, Environment environment) throws Exception {
        try {
            // A missing or unreadable properties file stops startup with an unchecked exception.
            propertiesConfiguration.load(thriftConfigFilePath);
        } catch (ConfigurationException e) {
            logger.error("Failed to load configuration file={}, e.Message={}", thriftConfigFilePath, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // The store type name from the configuration must match a StoreType constant, or valueOf
        // throws.
        configStore = ConfigStoreFactory.getInstance().
                getOrCreateStore(ConfigStoreFactory.StoreType.valueOf(configuration.getConfigStoreType()));
        keyValueStore = configStore.getKeyValStore();

        customerStore = configStore.getCustomerStore();

        SDMGraphConfig sdmGraphConfig = new SDMGraphConfig(propertiesConfiguration);

        // Large SDMs are handled with the Kafka consumer's maximum fetch size from the properties
        // file.
        LargeSDMEventHandler largeSDMEventHandler = LargeSDMEventHandler.getInstance(configStore,
                sdmGraphConfig.getConfig().getLong("systems.kafka.consumer.fetch.message.max.bytes"), ServiceType.GRID);

        // Only one topic's partition count is given to the publisher, read from the properties
        // file.
        Map<String, Integer> topicPartitionCount = Collections.singletonMap(KafkaTopic.TOPIC3.getName(),
                propertiesConfiguration.getInt("systems.topic3.partition.count"));

        // publisher must exist before init, which wraps it in the change-events publisher.
        publisher = KafkaSdmPublisher.getInstance(propertiesConfiguration, largeSDMEventHandler, topicPartitionCount);

        // The handler reads keyValueStore in its constructor for cloning, so the store has to be
        // set before this line.
        service = new ServiceImpl(new UploadHandler(propertiesConfiguration, false, configStore), configuration);

        // to handle cross origins
        environment.servlets().addFilter("cross-origins", CrossOriginFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        // Collector-facing endpoints use Thrift's binary protocol; the REST and generic endpoints
        // below use the JSON protocol.
        environment.servlets().addServlet("saas-collector", new SaasCollectorCommunicationServlet(service)).addMapping("/saastocollectorservlet/*");
        environment.servlets().addServlet("saas-collector-data-link", new SaasCollectorDataLinkServlet(service)).addMapping("/saastocollectordatalinkservlet/*");
        environment.servlets().addServlet("collector-saas", new CollectorSaasCommunicationServlet(service)).addMapping("/collectortosaasservlet/*");
        environment.servlets().addServlet("rest-saas", new ManagementEndpointServlet(service)).addMapping("/resttosaasservlet/*");
        environment.servlets().addServlet("generic-saas", new GenericSaasServlet(service)).addMapping("/genericsaasservlet/*");

        ObjectMapper objectMapper = environment.getObjectMapper();
        // Dropwizard's Jackson mapper ignores unknown JSON fields, so extra properties in requests
        // do not fail deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // searchUtils needs configStore, which is set above.
        SearchUtils searchUtils = getSearchUtils();
        init(configuration, configStore, searchUtils);

        // Remote control gets the key-value store, the saved-logs location and the licensing
        // server settings from the configuration.
        RemoteServiceControlImpl remoteLibraryControlService = new RemoteServiceControlImpl(
                keyValueStore, configuration.getSavedLogsLocation(),
                configuration.getLicensingServerBaseUrl(),
                configuration.getLicensingServerUsername(),
                configuration.getLicensingServerPassword());
        environment.servlets().addServlet("remote-service-ctrl", new RemoteServiceControlServlet(remoteLibraryControlService)).addMapping("/remoteservicecontrol/*");
        environment.jersey().register(new MyResource());

    }

    /**
     * Builds the search helper on first use from the data model resources, the search index
     * settings and the annotation schema, then returns the same instance; configStore must be set
     * first.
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

    /**
     * Refreshes statistics before deciding flags, so each decision uses the counts just computed.
     * Catching Throwable keeps one bad run from ending the fixed-rate schedule, which stops
     * repeating once a run throws.
     */
    private static void runUpdateFlowsStatsAndFlags(IPolicyManager policyManager, boolean flowsLimitsEnabled,
                                                    SystemLimitsUtils systemLimitsUtils) {
        updateFlowStats();
        try {
            updateFlowsAllowedFlags(policyManager, flowsLimitsEnabled, systemLimitsUtils);
        } catch (Throwable th) {
            logger.error("Failed to update flows allowed flags", th);
        }
    }

    /**
     * Computes flow statistics under a shared lease so only one platform node does the work at a
     * time. Failing to get the lease returns quietly, and a lease that was taken is released in
     * finally even when computing fails.
     */
    @VisibleForTesting
    static void updateFlowStats() {
        Lease flowStatsLease = null;
        try {
            try {
                // The lease is requested under this platform's instance id.
                flowStatsLease = leaseManager.acquire(CommonUtils.getIIDFromSystemProperties(), "FlowStatsLeaseKey");
            } catch (Exception e) {
                logger.warn("Failed to acquire FlowStats Lease Key: {}", e.getMessage());
                return;
            }

            flowStatsService.computeAndUpdateFlowStats();
        } catch (Exception e) {
            logger.error("Failed to update flow stats", e);
        } finally {
            // A null lease means none was taken, so there is nothing to release.
            if(flowStatsLease != null) {
                try {
                    leaseManager.release(flowStatsLease);
                } catch (Exception e) {
                    logger.error("Failed to release Lease: {}", flowStatsLease);
                }
            }
        }
    }

    /**
     * Sets each active customer's flowsAllowed flag with hysteresis around its limit and raises or
     * clears the matching error. With a limit of 1,000,000 and both watermarks at 10%, flows stop
     * at 1,100,000 or more, resume at 900,000 or less, and a count in between keeps the previous
     * flag.
     */
    @VisibleForTesting
    static void updateFlowsAllowedFlags(IPolicyManager policyManager, boolean flowsLimitsEnabled, SystemLimitsUtils systemLimitsUtils) throws Exception {
        long nowTs = Clock.instance().getCurrentTimeMillis();
        // Only ACTIVE customers are considered; flags of other customers are left as they were.
        Iterable<Integer> customerIds = customerStore.listAllCustomers(CustomerState.ACTIVE).get();
        // No active customers means nothing changes this cycle.
        if(NullOrEmpty.isTrue(customerIds)) {
            logger.warn("No customer ids found");
            return;
        } else {
            logger.info("all customerids :{}", customerIds);
        }
        if(!flowsLimitsEnabled) {
            logger.info("Flow limit is disabled in policy, allowing flows for all tenants");
            customerIds.forEach(cid -> {
                flowsAllowedByCid.put(cid, true);
                updateFlowLimitError(cid, 0, true, Integer.MAX_VALUE);
            });

            return;
        }
        // On-prem deployments use one platform-wide limit derived from the first platform node and
        // the platform count; elsewhere each tenant has its own limit.
        boolean isOnPrem = CommonUtils.getDeploymentType() == DeploymentType.onprem;
        int platformFlowLimit = Integer.MAX_VALUE;
        // for on prem compute the platform flow limit from the platform node
        if (isOnPrem) {
            try {
                List<String> platformIdList = KeyValueStoreUtils.getPlatformIdList(keyValueStore);
                NodeInfo platformInfo = nodeStorageAdaptor.getNode(customerIdService.getSuperTenantId(), platformIdList.get(0), false, nowTs);
                Pair<Integer, Integer> platformLimits = systemLimitsUtils.
                        getPlatformLimits(policyManager, platformInfo, platformIdList.size(), true, customerIdService.getSuperTenantId());
                platformFlowLimit = platformLimits.getRight();
            } catch (Exception e) {
                // If the platform limit cannot be computed, no flag changes this cycle.
                logger.info("Failed to compute limit for the platform", e);
                // returning if unable to compute platform limits
                return;
            }
        }
        // Watermark percentages come from policy through SystemLimitsUtils.
        double highWMpct = systemLimitsUtils.getFlowLimitHighWatermarkPercent(policyManager);
        double lowWMpct = systemLimitsUtils.getFlowLimitLowWaterMarkPercent(policyManager);

        for(int cid : customerIds) {
            int tenantFlowCount = flowStatsService.getTenantFlowCount(cid);

            // A customer seen for the first time starts allowed.
            boolean flowsAllowed = flowsAllowedByCid.getOrDefault(cid, true);

            int flowLimit = (isOnPrem) ? platformFlowLimit :
                    systemLimitsUtils.getTenantFlowLimit(policyManager, cid);

            // Both products are truncated to int; Integer.MAX_VALUE times a factor above 1
            // saturates at Integer.MAX_VALUE in the cast, so it cannot wrap negative.
            int flowHighWM = (int) (flowLimit * (1 + (highWMpct / 100)));
            int flowLowWM = (int) (flowLimit * (1 - (lowWMpct / 100)));

            // At or above the high mark stops flows; at or below the low mark resumes them.
            if(tenantFlowCount >= flowHighWM) {
                flowsAllowed = false;
                logger.info("Stopping flows for customer {} as the flow count {} has breached the flow limit {}",
                        cid, tenantFlowCount, flowLimit);
            } else if(tenantFlowCount <= flowLowWM) {
                flowsAllowed = true;
                logger.info("Allowing flows for customer {} as the flow count {} is below the flow  limit {}",
                        cid, tenantFlowCount, flowLimit);
            }
            // The error is set or cleared on every cycle, even when the flag did not change.
            flowsAllowedByCid.put(cid, flowsAllowed);
            updateFlowLimitError(cid, tenantFlowCount, flowsAllowed, flowLimit);
        }

    }

    /**
     * Clears the grid FLOW_PROCESSING_STOPPED error and its system infra event when flows are
     * allowed; otherwise builds a localized message carrying the pretty-printed count and limit
     * plus the resolution text, and sets both. Failures are logged per customer, so the loop goes
     * on with the others.
     */
    private static void updateFlowLimitError(int cid, int tenantFlowCount, boolean flowsAllowed, int flowLimit) {
        if (flowsAllowed) {
            try {
                serviceHealthRegistry.clear(ServiceType.GRID, "FlowProcessingStopped",
                        ServiceErrorCode.FLOW_PROCESSING_STOPPED, cid, null);
                NIInfraEventUtils.clearInfraEvent(cid, ServiceErrorCode.FLOW_PROCESSING_STOPPED, null,
                        ObjectType.NI_SYSTEM, configStore);
            } catch (Exception e) {
                logger.error("Failed to clear the Flow Processing stopped error for cid {}", cid, e);
            }
        } else {
            try {
                ServiceErrorTypes.ErrorType errorType =
                        serviceHealthRegistry.getErrorType(ServiceType.GRID, ServiceErrorCode.FLOW_PROCESSING_STOPPED);
                // The message nests a second localized key holding the count and limit as its
                // arguments.
                String message = I18nUtil.getJsonKey(errorType.getDescription(),
                        "argKey:" + I18nUtil.getJsonKey(
                                "com.pelvanix.SaasListener.ServiceThriftListener.flowUtilization",
                                StringUtils.getPrettyNumber(tenantFlowCount), StringUtils.getPrettyNumber(flowLimit)));
                String res = errorType.getResolution();
                serviceHealthRegistry.set(ServiceType.GRID, "FlowProcessingStopped",
                        ServiceErrorCode.FLOW_PROCESSING_STOPPED, cid, null, message, res.getBytes());
                NIInfraEventUtils.setInfraEvent(cid, ServiceErrorCode.FLOW_PROCESSING_STOPPED, message, res, null,
                        ObjectType.NI_SYSTEM, configStore, ServiceType.GRID);
            } catch (Exception e) {
                logger.error("Failed to set the Flow Processing stopped error for cid {}", cid, e);
            }
        }
    }

    /**
     * start of ServiceImpl class
     **/
    /**
     * One handler serves all the listed Thrift interfaces and shares the static stores of the
     * outer class.
     *
     * One handler object serves all of these thrift interfaces and SaasMessageSender.
     *
     * One instance serves every Thrift interface listed here. It keeps the pending and issued
     * collector request maps used for support bundle dispatch.
     *
     * One handler serving all the Thrift interfaces listed. It relies on the static stores and
     * executor of the enclosing class being set.
     *
     * One instance serves five Thrift interfaces. Commands and data each keep a dispatch queue per
     * collector object plus a map of requests already taken off that queue.
     */
    public static class ServiceImpl implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface,
            RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {
        /**
         * Converts SDM bytes into Kafka records and publishes them; data source add, delete and
         * update invalidate its local cache.
         */
        private final UploadHandler uploadHandler;
        /**
         * Times collectorSendMessage from a passed HMAC check to the end of publishing.
         */
        private static final Timer collectorToSaasTimer = PelvanixMetrics.timer(
                PelvanixMetrics.createMetricName(ServiceImpl.class, "CollectorToSaasTimer"), PelvanixMetrics.DD_REPORTER);
        /**
         * Static, so every handler instance in the process shares it.
         */
        private static final Lock registerLock = new ReentrantLock();

        // Commands and data
        // Issued Commands and requests to be dispatched
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        /**
         * Command path: sendMessageToCollector puts a request into the queue for its collector
         * object; a long poll moves it into mIssuedCommandRequests keyed by request id, where
         * collectorResponse finds it and notifies the waiting sender.
         */
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch = new ConcurrentHashMap<>();
        /**
         * Data path used by the data link servlet; it mirrors the command maps but is kept apart
         * so data and commands are handed out by separate polls.
         */
        final Map<String, CollectorRequest> mIssuedDataRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mDataToDispatch = new ConcurrentHashMap<>();
        /**
         * Decides whether SDM origin is validated (every type but CONSUMER) and whether published
         * records are also queued for cloning (PRODUCER).
         */
        private final Cloning cloning;
        // Fixed payload that collectors sign for polls and resyncs
        public static final byte[] POLL_HMAC_PAYLOAD = "vRNI".getBytes();

        /**
         * keyValueStore is read here, so the static store must be assigned before a handler is
         * built.
         */
        public ServiceImpl(UploadHandler uploadHandler,
                ServiceConfiguration configuration) {
            this.uploadHandler = uploadHandler;
            cloning = new Cloning(uploadHandler, keyValueStore, configuration);
        }

        /**
         * customerId must be numeric; Integer.parseInt throws otherwise, which validateMessage
         * turns into a rejection.
         */
        private String getCollectorSecretKey(String customerId, String collectorId)
                throws ExecutionException, InterruptedException {
            String key = SaasKeyValKeys.getKeyForCollectorSecret(customerId, collectorId);
            return keyValueStore.get(Integer.parseInt(customerId), key).get();
        }

        private void setCollectorSecretKey(String customerId, String collectorId, String secretKey)
                throws ExecutionException, InterruptedException {
            keyValueStore.set(Integer.parseInt(customerId),
                    SaasKeyValKeys.getKeyForCollectorSecret(customerId, collectorId), secretKey, Long.MAX_VALUE).get();
        }

        @Override
        public void collectorSendMessage(final String customerId, final ByteBuffer message, final String hmac,
                final String collectorId) {
            logger.trace("sending message");

            // The HMAC is checked on the message's bytes before any of them are consumed. A
            // rejected message is dropped silently, with no error returned to the caller.
            if (!validateMessage(customerId, hmac, collectorId, TBaseHelper.byteBufferToByteArray(message))) {
                return;
            }
            // The timer covers copying and publishing only; rejected messages are not timed.
            try (Timer.Context timer = collectorToSaasTimer.time()) {
                // After this get the buffer has no remaining bytes.
                byte[] messageBytes = new byte[message.remaining()];
                message.get(messageBytes, 0, messageBytes.length);
                logger.debug("message received: packet length: {}", messageBytes.length);
                // Origin validation is skipped only when cloning is a CONSUMER; the boolean result
                // of publishing is not passed back to the collector.
                sendMessageToGrid(messageBytes, keyValueStore, cloning.getCurrentType() != Cloning.Type.CONSUMER);
            }
            logger.trace("message sent");
        }

        /**
         * Looks up the collector's secret on every call, without the cache, and checks the HMAC
         * over the given bytes. Empty ids, a non-numeric customer id, a store failure or a
         * mismatch all return false instead of throwing.
         */
        private boolean validateMessage(String customerId, String hmac, String collectorId, byte[] message) {
            try {
                logger.info("Validating message for customerId:{} collectorId:{} hmac:{}", customerId, collectorId,
                        hmac);
                // The HMAC is never computed when either id is null or empty.
                if (NullOrEmpty.isTrue(customerId) || NullOrEmpty.isTrue(collectorId)) {
                    logger.error("Validation failed. CustomerId:{} or collectorId:{} is not set", customerId,
                            collectorId);
                    return false;
                }
                String collectorSecretKey = getCollectorSecretKey(customerId, collectorId);
                if (!SaasRpcUtils.validateHmac(hmac, collectorSecretKey, Integer.parseInt(customerId),
                        message)) {
                    logger.error("Got message from unknown source... Rejecting");
                    return false;
                }
            } catch (Exception e) {
                logger.error("Failed validating message", e);
                return false;
            }
            return true;
        }

        /**
         * Checks an HMAC from either a platform node or a collector: ids in the platform list use
         * the platform secret key, anything else the collector secret key. Secrets come through
         * the 15-minute cache; a missing secret is invalidated and rejected, and any other failure
         * also returns false.
         */
        @SuppressWarnings("Duplicates")
        private boolean validateMessageGeneric(int customerId, String hmac, String nodeId, ByteBuffer data) {
            try {
                List<String> platformIdList = getPlatformIdList();
                String keyForNodeSecret;
                // The platform list is read from the store on every call.
                if (platformIdList.contains(nodeId)) {
                    keyForNodeSecret = SaasKeyValKeys.getKeyForPlatformSecret(customerId, nodeId);
                } else {
                    keyForNodeSecret = SaasKeyValKeys.getKeyForCollectorSecret(String.valueOf(customerId), nodeId);
                }
                String secretKey = null;
                try {
                    // The cache key pairs the customer with the secret's key name, so one node's
                    // secrets under different customers are cached apart.
                    secretKey = _15MinsKvCache.get(Pair.of(customerId, keyForNodeSecret));
                } catch (Exception e) {
                    _15MinsKvCache.invalidate(Pair.of(customerId, keyForNodeSecret));
                    logger.warn("Secret missing for source customerId:{}, nodeId:{}... Rejecting", customerId,
                            StringUtils.sanitizeForLog(nodeId));
                    return false;
                }
                if (!SaasRpcUtils.validateHmac(hmac, secretKey, customerId, TBaseHelper.byteBufferToByteArray(data))) {
                    logger.error("Got message from unknown source customerId:{}, nodeId:{}... Rejecting", customerId,
                            StringUtils.sanitizeForLog(nodeId));
                    return false;
                }
            } catch (Exception e) {
                logger.error("Failed validating message from customerId:{}, nodeId:{}", customerId,
                        StringUtils.sanitizeForLog(nodeId));
                return false;
            }
            return true;
        }

        /**
         * Validates only the heartbeat bytes, not the service health bytes. It then records the
         * collector's last-seen time, stores each DP health status, updates DP infra events, hands
         * runtime info and certificate handling to the shared executor, and merges reported
         * service errors. The heartbeat stages and the service-health stage are caught separately,
         * so a bad heartbeat still lets service errors be merged.
         */
        @Override
        public void collectorHeartbeatMessage(String customerId, ByteBuffer message, ByteBuffer serviceHealthMessage,
                String hmac, String collectorId) {
            if (!validateMessage(customerId, hmac, collectorId, TBaseHelper.byteBufferToByteArray(message))) {
                return;
            }
            // Process heartbeat
            try {
                byte[] messageBytes = new byte[message.remaining()];
                message.get(messageBytes, 0, messageBytes.length);
                // A parse failure here skips every heartbeat stage below.
                HeartbeatMessage heartbeatMessage = HeartbeatMessage.parseFrom(messageBytes);

                try {
                    // The stored time is what getCollectorNodes compares against its 30-minute
                    // limit.
                    processCollectorStatus(customerId, collectorId);
                } catch (Exception e) {
                    logger.error("Could not store collector status for: " + collectorId + " - " + customerId, e);
                }

                List<DPHealthStatus> dpHealthStatusList = heartbeatMessage.getDpHealthStatusList();
                if (NullOrEmpty.isFalse(dpHealthStatusList)) {
                    for (DPHealthStatus dpHealthStatus : dpHealthStatusList) {
                        if (dpHealthStatus == null) {
                            continue;
                        }
                        try {
                            // Each status is stored under the customer id inside its own DP
                            // identifier, not the caller's customer id.
                            processDPHealthStatus(dpHealthStatus);
                        } catch (Exception e) {
                            logger.error("Could not process dp health status for: " + dpHealthStatus.getDpId(), e);
                        }
                    }
                }

                // Infra events get the heartbeat's statuses plus, under manual certificate
                // validation, the stored statuses of stopped sources.
                updateDPEvents(customerId, heartbeatMessage);

                // Only statuses whose DP identifier belongs to the calling customer reach
                // certificate handling; with caller 5, a status for customer 7 is logged and
                // dropped.
                int tenantId = Integer.parseInt(customerId);
                List<DPHealthStatus> tenantDpHealthStatuses = new ArrayList<>();
                for (DPHealthStatus dpHealthStatus : heartbeatMessage.getDpHealthStatusList()) {
                    if (dpHealthStatus == null || !dpHealthStatus.hasDpId()) {
                        continue;
                    }
                    if (dpHealthStatus.getDpId().getCustomerId() != tenantId) {
                        logger.warn("Ignoring dp health status of customerId:{} reported for customerId:{}",
                                dpHealthStatus.getDpId().getCustomerId(), tenantId);
                        continue;
                    }
                    tenantDpHealthStatuses.add(dpHealthStatus);
                }

                // Runtime info and certificate acceptance run later on the single scheduled
                // thread, so the heartbeat call returns without waiting for them.
                executorService.execute(() -> {
                    dataSourceRuntimeInfoService.createRuntimeInfoForDataSource(heartbeatMessage, collectorId);
                    autoAcceptedCertificateOrStopDS(tenantDpHealthStatuses);
                });
            } catch (Exception e) {
                logger.error("Could not process heartbeat message", e);
            }

            //Process service health message
            try {
                // Service errors are merged into the registry only when present, but proxy events
                // are processed either way, with an empty list when there are no errors.
                byte[] bytes = TBaseHelper.byteBufferToByteArray(serviceHealthMessage);
                ServiceHealthMessage proxyHealth = ServiceHealthMessage.parseFrom(bytes);
                if (proxyHealth.hasServiceErrors()) {
                    logger.info("Merging and storing service errors reported by {}",
                            proxyHealth.getReportingNodeId());
                    serviceHealthRegistry.merge(Integer.parseInt(customerId), proxyHealth.getServiceErrors());
                }
                updateProxyEvents(customerId, collectorId, proxyHealth);
            } catch (Exception e) {
                logger.error("Caught exception processing service errors", e);
            }
        }

        /**
         * Builds the infra event service for this customer and the heartbeat's collector and feeds
         * it the adjusted status list.
         */
        @VisibleForTesting
        protected void updateDPEvents(String customerId, HeartbeatMessage heartbeatMessage) throws Exception {
            NIDPInfraEventService niEventService = new NIDPInfraEventService(Integer.valueOf(customerId),
                    heartbeatMessage.getCollectorId(), configStore);
            List<DPHealthStatus> dpHealthStatusList = updateDPHealthStatusList(customerId,
                    heartbeatMessage.getDpHealthStatusList());
            niEventService.processHealth(dpHealthStatusList);
        }

        /**
         * Under the AUTO default it returns a copy of the received list unchanged. Under MANUAL it
         * appends stored statuses of sources stopped for a certificate mismatch, renames
         * DATASOURCE_IDENTIFICATION_CHANGED to its _MANUAL code, and keeps one status per DP id,
         * the first one seen.
         */
        @VisibleForTesting
        List<DPHealthStatus> updateDPHealthStatusList(String customerId,
                List<DPHealthStatus> receivedDPHealthStatusList)
                throws Exception {

            List<DPHealthStatus> dpHealthStatusList = new ArrayList<>(receivedDPHealthStatusList);
            String dSCertValidation = policyManager.getSystemValue(Integer.parseInt(customerId),
                    IPolicyManager.NAMESPACE.UI_POLICY.value, IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value,
                    "AUTO");
            // Example: received [A] and stopped list {A, B}. A appears twice, so the received A is
            // kept and A leaves the stopped list; B comes from the store. The result holds A and B
            // in HashMap order.
            if (dSCertValidation.equals("MANUAL")) {
                dpHealthStatusList.addAll(getHealthStatusOfDSsWithCertMismatch(customerId));
                logger.info(
                        "DP Health Status List: {}",
                        dpHealthStatusList);

                Map<String, DPHealthStatus> dpHealthStatusMap = Maps.newHashMap();
                dpHealthStatusList.forEach(dpHealthStatus -> {
                            String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
                            if(dpHealthStatus.getHealthReport().hasHealthErrorCode() &&
                                    dpHealthStatus.getHealthReport().getHealthErrorCode().equals
                                            (ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED.name())){
                                // Rebuilds the status with the changed code, leaving the rest of
                                // the health report as it was.
                                dpHealthStatus = dpHealthStatus.toBuilder()
                                        .setHealthReport(dpHealthStatus.toBuilder()
                                                .getHealthReportBuilder().setHealthErrorCode(
                                                        ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED_MANUAL.name()))
                                        .build();
                            }
                            // First occurrence wins, and received statuses come before stored ones
                            // in the combined list.
                            if(!dpHealthStatusMap.containsKey(dpId)){
                                dpHealthStatusMap.put(dpId, dpHealthStatus);
                            } else {
                                try {
                                    // A DP id seen twice in the combined list is dropped from the
                                    // stopped list; a failure to do so is only logged.
                                    removeDSFromListOfDSsWithCertMismatch(customerId, dpId);
                                } catch (Exception e){
                                    CommonUtils.logException(logger, e,
                                        String.format
                                                ("Unable to remove DP %s from list of DSs with Cert mismatch", dpId));
                                }

                            }
                        }
                );

                // The list is replaced by the map's values, so its order is that of the HashMap.
                dpHealthStatusList.clear();
                dpHealthStatusList.addAll(dpHealthStatusMap.values());
            }

            return dpHealthStatusList;
        }

        /**
         * Reads the newline-separated stopped list, trims and skips empty lines, drops dpId and
         * writes the rest back with no version check; the list is rewritten even when dpId was
         * absent.
         */
        private void removeDSFromListOfDSsWithCertMismatch(String customerId, String dpId) throws Exception {
            int cid = Integer.parseInt(customerId);
            Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Splitter.on("\n").trimResults().omitEmptyStrings()
                        .splitToList(stoppedDSsWithCertMismatch));
            }

            dpIds.remove(dpId);
            keyValueStore.set(cid, key, Joiner.on("\n").join(dpIds), Long.MAX_VALUE).get();
        }


        /**
         * Feeds the proxy's service errors to its infra event service for this customer and
         * collector.
         */
        private void updateProxyEvents(String customerId, String collectorId, ServiceHealthMessage proxyHealth)
                throws Exception {
            NIProxyHealthEventService niEventService = new NIProxyHealthEventService(Integer.valueOf(customerId),
                    collectorId, configStore);
            ServiceErrors serviceErrors = proxyHealth.getServiceErrors();
            List<ServiceErrors.Error> errorList =
                    serviceErrors == null ? Lists.newArrayList() : serviceErrors.getErrorList();
            niEventService.processErrors(errorList);
        }

        /**
         * For each status whose health report says the identification changed and carries a new
         * certificate or thumbprint: under AUTO it updates the stored config with the new values
         * while the count is below autoAcceptanceLimit, counting only successful updates; under
         * any other setting it records the source as stopped and stops it. With limit 10 and count
         * 9 one more update is made and the count becomes 10; after that the change is only
         * logged.
         */
        @VisibleForTesting
        protected void autoAcceptedCertificateOrStopDS(List<DPHealthStatus> dpHealthStatuses) {
            dpHealthStatuses.forEach(dpHealthStatus -> {
                HealthReport healthReport = dpHealthStatus.getHealthReport();
                if (dpHealthStatus.hasDpId()) {
                    int cid = dpHealthStatus.getDpId().getCustomerId();
                    String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
                    Pair<String, String> certificateNThumbprint = getChangedCerts(healthReport);
                    if (null != certificateNThumbprint
                            && (NullOrEmpty.isFalse(certificateNThumbprint.getLeft()) || NullOrEmpty.isFalse(
                            certificateNThumbprint.getRight()))) {
                        // The mode is read per status from the status's own customer.
                        String dSCertValidation = policyManager.getSystemValue(cid,
                                IPolicyManager.NAMESPACE.UI_POLICY.value,
                                IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value, "AUTO");
                        long ts = Clock.instance().getCurrentTimeMillis();
                        try {
                            // The stored config is loaded before either branch, so a missing
                            // config fails both and is only logged.
                            DataSourceConfiguration dsConfig = adaptor.getDataSource(cid, dpId, ts);
                            if (dSCertValidation.equals("AUTO")) {
                                String key = SaasKeyValKeys.getAutoCertificateAcceptanceCount(dpId);
                                int autoAcceptanceCount = getAutoAcceptCount(dpHealthStatus.getDpId());
                                try {
                                    if (autoAcceptanceCount < autoAcceptanceLimit) {
                                        // Password entries and the refresh token are removed from
                                        // the copy sent for update.
                                        dsConfig.getKeyValueList().removeIf(
                                                keyValue -> DataSourceConfigurationHelper.isPassword(keyValue.getKey())
                                                        || ("csp-refresh-token"
                                                        .equals(keyValue.getKey())));
                                        String certificate = certificateNThumbprint.getLeft();
                                        String thumbprint = certificateNThumbprint.getRight();
                                        if (NullOrEmpty.isFalse(certificate)) {
                                            DPConnectionConfigUtils.setDPValue(dsConfig,
                                                    "certificate",
                                                    certificate, true);
                                        }
                                        if (NullOrEmpty.isFalse(thumbprint)) {
                                            DPConnectionConfigUtils.setDPValue(dsConfig,
                                                    "thumb.print",
                                                    thumbprint, true);
                                        }

                                        SaasResultList resultList = this
                                                .updateDataSource(String.valueOf(cid),
                                                        dsConfig);
                                        logger.info("saas Response : {}", resultList);

                                        // The count grows only when the first result says
                                        // SUCCEEDED.
                                        if (null != resultList
                                                && NullOrEmpty.isFalse(resultList.getResultList())
                                                && ERROR_CODE.SUCCEEDED.getValue() == resultList
                                                .getResultList().get(0).getErrorCode()) {
                                            autoAcceptanceCount = autoAcceptanceCount + 1;
                                            keyValueStore.set(cid, key, String.valueOf(autoAcceptanceCount),
                                                    Long.MAX_VALUE).get();
                                        }
                                    } else {
                                        logger.info(
                                                "OOPS, this is should be happening ideally, DataSource is already auto accepted new certificate for 10 times. Please validate it manually dpId :{}",
                                                dpId);
                                    }
                                } catch (Exception e) {
                                    logger.error("Failed to update data source, cid: {}, dpId: {}", cid, dpId, e);
                                }
                            } else {
                                try {
                                    // The source is recorded before it is stopped, so infra event
                                    // processing under MANUAL can still report its stored status.
                                    addDSToListOfDSsWithCertMismatch(cid, dpId);
                                    this.stopDataSource(String.valueOf(cid), dsConfig);
                                } catch (Exception e) {
                                    logger.error("Failed to stop data source, cid: {}, dpId: {}", cid, dpId, e);
                                }

                            }

                        } catch (Exception e) {
                            logger.error("Failed in getDataSource, cid: {}, dpId: {}", cid, dpId, e);
                        }
                    }
                }
            });
        }

        /**
         * Adds dpId to the newline-separated stopped list; the Set collapses duplicates, so adding
         * an id twice stores it once.
         */
        @VisibleForTesting
        void addDSToListOfDSsWithCertMismatch(int cid, String dpId) throws Exception {
            Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Arrays.asList(stoppedDSsWithCertMismatch.split("\n")));
            }
            dpIds.add(dpId);
            keyValueStore.set(cid, key, Joiner.on("\n").join(dpIds), Long.MAX_VALUE).get();
        }

        /**
         * Loads the stored health status of every source in the stopped list, skipping ids with no
         * stored status.
         */
        private List<DPHealthStatus> getHealthStatusOfDSsWithCertMismatch(final String customerId)
            throws Exception {
            final int cid = Integer.parseInt(customerId);
            final List<DPHealthStatus> dpHealthStatusList = Lists.newArrayList();
            final Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Arrays.asList(stoppedDSsWithCertMismatch.split("\n")));
            }
            logger.info("List of dpIds which are stopped due to cert mismatch {}", dpIds);
            dpIds.forEach(dpId -> {
                DPHealthStatus dpHealthStatus =
                    DPConnectionConfigUtils.getDpHealthStatusFromDB(keyValueStore, customerId, dpId);
                if (dpHealthStatus != null)
                    dpHealthStatusList.add(dpHealthStatus);
            });
            return dpHealthStatusList;
        }

        /**
         * Reads the stored auto-acceptance count; a missing value gives 0, and a non-numeric value
         * or a store error is logged and also gives 0.
         */
        private static int getAutoAcceptCount(DataProviderIdentifier dataProviderIdentifier) {
            try {
                String key = SaasKeyValKeys
                    .getAutoCertificateAcceptanceCount(dataProviderIdentifier.getDataProviderIdentifier());
                String value =
                    ServiceThriftListener.keyValueStore.get(dataProviderIdentifier.getCustomerId(), key).get();
                if (!NullOrEmpty.isFalse(value)) {
                    return 0;
                }
                return Integer.valueOf(value);
            } catch (Exception e) {
                logger.info("Unable to determine autoAcceptanceCount for dpId:{}", dataProviderIdentifier, e);
                return 0;
            }
        }

        /**
         * Returns (new.certificate, new.thumb.print) from a DATASOURCE_IDENTIFICATION_CHANGED
         * report whose message is a JSON object of strings. A message holding only new.certificate
         * with value X gives (X, null); other codes, a missing message, an empty object or
         * unparsable JSON give null.
         */
        private static Pair<String, String> getChangedCerts(HealthReport healthReport) {
            if (null != healthReport && healthReport.hasHealthErrorCode() && healthReport.hasHealthMessage()) {
                String errorcode = healthReport.getHealthErrorCode();
                if (ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED.name().equals(errorcode)) {
                    try {
                        String errorMsg = healthReport.getHealthMessage();
                        Map<String, String> jsonObject = new ObjectMapper().readValue(errorMsg,
                            new TypeReference<Map<String, String>>() {
                            });
                        if (!NullOrEmpty.isFalse(jsonObject)) {
                            return null;
                        }
                        return Pair.of(jsonObject.get("new.certificate"), jsonObject.get("new.thumb.print"));
                    } catch (Exception e) {
                        logger.warn("unable to parse new certificate information, healthMsg: {}",
                            healthReport.getHealthMessage(), e);
                        return null;
                    }
                }
            }
            return null;
        }


        /**
         * Validates the message, stores the node's version, upgrade-check, status and compute
         * values, and answers with the upgrade target manifest, syslog settings and proxy
         * configuration. A message failing both HMAC checks gets null; an error after validation
         * gets success=false.
         */
        public MaintenanceResponse collectorMaintenanceMessage(String customerId,
                                                               MaintenanceMessage message,
                                                               String hmac,
                                                               String collectorId) {
            try {
                // The first check is over the Thrift binary serialization of the message.
                if (!validateMessage(customerId, hmac, collectorId, new TSerializer().serialize(message))) {
                    // retry the validation against the corrected string form of the message
                    String msgForHMAC = patternForCorrection.matcher(message.toString()).replaceAll("), computeResources");
                    if (!validateMessage(customerId, hmac, collectorId, msgForHMAC.getBytes())) {
                        return null;
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "serializing failed for MaintenanceMessage" + message);
                return null;
            }

            try {
                String deploymentId = CommonUtils.getDIDFromSystemProperties();

                // Version and upgrade-check statuses arrive as serialized protobufs and are parsed
                // before storing.
                if (message.isSetNodeVersionStatus()) {
                    NodeVersionStatus nodeVersionStatus = NodeVersionStatus.parseFrom(message.getNodeVersionStatus());
                    LocalVersionControl.setNodeVersionStatus(keyValueStore, deploymentId, collectorId,
                        nodeVersionStatus);
                }

                if (message.isSetUpgradeStatusCheck()) {
                    UpgradeCheckStatus upgradeCheckStatus =
                        UpgradeCheckStatus.parseFrom(message.getUpgradeStatusCheck());
                    LocalVersionControl.setUpgradeCheckStatus(keyValueStore, deploymentId, collectorId,
                        upgradeCheckStatus);
                }
                if (message.isSetNodeStatusMessage()) {
                    NodeStatusMessage nodeStatusMessage = message.getNodeStatusMessage();

                    // Each optional status blob is stored base64-encoded under tenant 0, keyed by
                    // deployment, node and type name, with no expiry.
                    if (nodeStatusMessage.isSetDiskUtilizationInfo()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, DiskUtilizationInfo.class.getSimpleName()),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getDiskUtilizationInfo()), Long.MAX_VALUE).get();
                    }
                    // The telemetry status uses a literal type name instead of a class's simple
                    // name.
                    if (nodeStatusMessage.isSetPerformanceTelemetryServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, "PerformanceTelemetryServerReachabilityStatus"),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getPerformanceTelemetryServerReachabilityStatus()), Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetUpgradeServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId,
                                UpgradeServerReachabilityStatus.class.getSimpleName()),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getUpgradeServerReachabilityStatus()),
                            Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetSupportServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId,
                                SupportServerReachabilityStatus.class.getSimpleName()),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getSupportServerReachabilityStatus()),
                            Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetServicesStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, ServicesStatus.class.getSimpleName()),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getServicesStatus()), Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetComputeUtilisation()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, ComputeUtilizationInfo.class.getSimpleName()),
                            java.util.Base64.getEncoder().encodeToString(nodeStatusMessage.getComputeUtilisation()), Long.MAX_VALUE).get();
                    }

                    // Runtime info is updated on the shared scheduled thread after the status
                    // values are written.
                    executorService.execute(() -> nodeRuntimeInfoService
                            .updateCollectorRuntime(Integer.valueOf(customerId), collectorId, nodeStatusMessage));

                }

                if (message.isSetComputeResources()) {
                    ComputeResources computeResources = message.getComputeResources();
                    ComputeResources cachedComputeResources = computeResourcesMap.get(collectorId);

                    // The node record is rewritten only when compute values change; the cache is
                    // updated only after a successful save, so a failed save is tried again on the
                    // next message.
                    if (null != cachedComputeResources && computeResources.equals(cachedComputeResources)) {
                        // value exists and hasn't changed
                        logger.info("Value of ComputeResources has not changed for collector Id:{}, value:{}",
                            collectorId, computeResources);
                    } else {
                        // either value doesn't exist or has changed
                        logger.info("Value of ComputeResources either doesn't exist or has changed for collector Id:{}, value:{}",
                            collectorId, computeResources);
                        // now update node info
                        try {
                            NodeInfo nodeInfo = nodeStorageAdaptor
                                    .getNode(Integer.valueOf(customerId), collectorId, true, Clock.instance().getCurrentTimeMillis());
                            nodeInfo.setAvailableProcessors(computeResources.getAvailableProcessors());
                            nodeInfo.setRamInBytes(computeResources.getRamInBytes());
                            nodeStorageAdaptor.saveNode(Integer.valueOf(customerId), nodeInfo, Clock.instance().getCurrentTimeMillis());
                            // finally update cache
                            computeResourcesMap.put(collectorId, computeResources);
                        } catch (Exception e) {
                            logger.error("Failed to update collector for customer={}, collector={}, availableProcessors={}, ramInBytes={}",
                                customerId, collectorId,
                                computeResources.getAvailableProcessors(), computeResources.getRamInBytes(), e);
                        }
                    }
                }

                MaintenanceResponse response = new MaintenanceResponse();

                // A missing target manifest leaves the response without one.
                ReleaseManifest manifest = LocalVersionControl.getUpgradeTargetManifest(keyValueStore, deploymentId);
                int intCustomerId = Integer.parseInt(customerId);

                if (manifest != null) {
                    String tenantUrl = "127.0.0.1:9090";

                    logger.info("Using tenantUrl: {} for customerId: {}", tenantUrl, customerId);

                    ReleaseManifest.Builder modifiedManifestBuilder = manifest.toBuilder();
                    for (ServiceManifest.Builder smBuilder : modifiedManifestBuilder.getServiceManifestBuilderList()) {
                        String downloadUrl = smBuilder.getDownloadUrl();
                        logger.info("Original URL: {}", downloadUrl);
                        if (downloadUrl.contains("<tenantURLPlaceholder>")) {
                            downloadUrl =
                                downloadUrl.replace("<tenantURLPlaceholder>", tenantUrl).replace("https://", "http://");
                        }
                        logger.info("Modified URL: {}", downloadUrl);
                        smBuilder.setDownloadUrl(downloadUrl);
                    }
                    response.setUpgradeTargetManifest(modifiedManifestBuilder.build().toByteArray());
                }

                try {
                    // Add syslog config to the response
                    SyslogConfigMessage syslogConfigMessage = new SyslogConfigMessage();
                    // These defaults tell the proxy to turn syslog off; they are replaced only
                    // when syslog is fully enabled and both the mapping and the target settings
                    // exist.
                    syslogConfigMessage.setIpAddress("0.0.0.0");
                    syslogConfigMessage.setPort("0");
                    syslogConfigMessage.setProtocol("None");
                    
                    // A null status, or one with allEnabled false, keeps the disabling defaults.
                    SyslogSettingsFactory.ExternalSyslogStatus externalSyslogStatus = syslogSettingsFactory.getSyslogStatus(intCustomerId);
                    if ( externalSyslogStatus == null || ! externalSyslogStatus.allEnabled) {
                        logger.info("Syslogging is disabled, sending the same to proxy");
                    } else {
                        SyslogMapperFactory.ExternalSyslogMapping externalSyslogMapping = syslogMapperFactory.getSyslogMapping(intCustomerId, collectorId);
                        // A mapping with an empty syslog IP counts as missing.
                        if (externalSyslogMapping == null || !NullOrEmpty.isFalse(externalSyslogMapping.syslogIP)) {
                            logger.error("Unable to find syslog mapping for {}, so asking proxy to disable syslogging",
                                collectorId);
                        } else {
                            SyslogSettingsFactory.ExternalSyslogSettings externalSyslogSettings = syslogSettingsFactory.getSyslogTargetSettings(intCustomerId, externalSyslogMapping.syslogIP);
                            if (externalSyslogSettings == null) {
                                logger.error(
                                    "Unable to find syslog configuration for syslog server {}, asking proxy {} to disable syslogging",
                                    externalSyslogMapping.syslogIP, collectorId);
                            } else {
                                syslogConfigMessage.setIpAddress(externalSyslogMapping.syslogIP);
                                syslogConfigMessage.setProtocol(externalSyslogSettings.protocol);
                                syslogConfigMessage.setPort(Integer.toString(externalSyslogSettings.port));
                            }
                        }
                    }
                    logger.debug("Sending this syslog config to collector-{}: {}", collectorId, syslogConfigMessage);
                    response.setSyslogConfigMessage(syslogConfigMessage);
                } catch (Exception e) {
                    logger.error("Failed to get syslog config info for {}", collectorId, e);
                }

                // Proxy configuration is attached on every successful response.
                ProxyConfig.Builder builder = getProxyConfigObject(customerId);
                if (builder != null) {
                    response.setProxyConfig(builder.build().toByteArray());
                }
                
                response.setSuccess(true);
                return response;
            } catch (Exception e) {
                logger.error("Could not process maintenance message", e);
                MaintenanceResponse response = new MaintenanceResponse();
                response.setSuccess(false);
                return response;
            }
        }

        /**
         * Stores the current time in milliseconds as text under the collector's status key, with
         * no expiry.
         */
        private void processCollectorStatus(String customerId, String collectorId) throws Exception {
            String statusKey = SaasKeyValKeys.getKeyForCollectorStatus(customerId, collectorId);
            String statusVal = Long.toString(Clock.instance().getCurrentTimeMillis());
            keyValueStore.set(Integer.parseInt(customerId), statusKey, statusVal, Long.MAX_VALUE).get();
            logger.info("Collector status set. Key: {}, Value: {}", statusKey, statusVal);
        }

        /**
         * Stores the serialized status under its DP's collection status key, then any flow
         * reporter statuses. getCustomStatus returns an empty ByteString when unset, which parses
         * to an empty status list and stores nothing.
         */
        @VisibleForTesting
        void processDPHealthStatus(DPHealthStatus dpHealthStatus) throws Exception {
            String customerId = String.valueOf(dpHealthStatus.getDpId().getCustomerId());
            String dpStatusKey = SaasKeyValKeys
                .getKeyForDataProviderCollectionStatus(customerId, dpHealthStatus.getDpId().getDataProviderIdentifier());
            keyValueStore.set(Integer.parseInt(customerId), dpStatusKey,
                DPConnectionConfigUtils.serializeForDB(dpHealthStatus), Long.MAX_VALUE).get();

            /*
             * If exists, store flow reporter's health statuses.
             */
            if (null != dpHealthStatus.getCustomStatus()) {
                storeFlowReporterStatuses(dpHealthStatus.getDpId(), dpHealthStatus.getCustomStatus());
            }
            logger.info("DP collection status set. Key: {}, Value: {}, customerId {}",
                dpStatusKey, dpHealthStatus, customerId);
        }

        /**
         * For a DP id starting with FLOWVDS each inner status is stored alone under its own DP id;
         * any other DP stores the whole list under its own id, and FLOWPHYSICAL ones also update
         * the net flow reporters from it. Unparsable or empty statuses store nothing.
         */
        private void storeFlowReporterStatuses(DataProviderIdentifier dataProviderIdentifier,
                                               ByteString customFlowStatus)
                throws Exception
        {
            int customerId = dataProviderIdentifier.getCustomerId();
            String dpId = dataProviderIdentifier.getDataProviderIdentifier();
            // store flow dps statuses
            if (null != customFlowStatus) {
                FlowDPStatuses flowDPStatuses = null;
                try {
                    flowDPStatuses = FlowDPStatuses.parseFrom(customFlowStatus);
                } catch (InvalidProtocolBufferException e) {
                    logger.error("failed to fetch flow dp status for dpId : {}", dpId, e);
                }

                if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                    if (dpId.startsWith(SupportedDataSourceEnum.FLOWVDS.name())) {
                        // for flow vds instance -- store flow vds key (flow vds key - > flow vds dp status)
                        for (FlowDPStatuses.FlowDPStatus flowDPStatus : flowDPStatuses.getStatusList()) {
                            keyValueStore.set(customerId, SaasKeyValKeys.getFlowDPStatusKey(flowDPStatus.getDpId()),
                                    DPConnectionConfigUtils.serializeForDB(
                                            FlowDPStatuses.newBuilder().addStatus(flowDPStatus).build()),
                                    Long.MAX_VALUE).get();
                        }
                    } else {
                        // for flow physical -- store custom flow dp statuses(flow physical key -> list of flow vds statuses)
                        String key = SaasKeyValKeys.getFlowDPStatusKey(dpId);
                        keyValueStore.set(customerId, key,
                                DPConnectionConfigUtils.serializeForDB(flowDPStatuses), Long.MAX_VALUE).get();
                        if (dpId.startsWith(SupportedDataSourceEnum.FLOWPHYSICAL.name())) {
                            Reference flowDsRef = ModelUtils.createRef(customerId, dpId,
                                    ObjectType.FLOW_DATA_SOURCE, configStore);
                            netFlowReporterStorageService.changeNetFlowReporterByFlowStatus(customerId, flowDPStatuses,
                                    flowDsRef);
                        }
                    }
                }
            }
        }

        /**
         * Called from a Collector to indicate that it is requesting a full sync of all data providers.
         *
         * @param collectorId The collector UUID.
         * @return The synchronize response.
         */
        @Override
        public BinaryResponse synchronize(String customerId, String collectorId, String hmac)
        {
            // Null arguments and failed validation get the caller's own hmac back with no message.
            // Otherwise commands already handed to this collector are queued again, and the reply
            // lists every data provider it should run, signed with the collector's secret.
            logger.info("synchronize({}, {}, {})", customerId, collectorId, hmac);
            if (null == customerId || null == collectorId || null == hmac) {
                return new BinaryResponse(hmac, null);
            }
            if (!validateMessage(customerId, hmac, collectorId, POLL_HMAC_PAYLOAD)) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ",
                        customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }

            try {
                logger.info("Received synchronize request for customer: {}, collector: {}", customerId, collectorId);
                CollectorObject collectorObject = getCollectorObject(customerId, collectorId, "saastocollectorservlet");
                // Moves this collector's issued but unanswered commands back into its dispatch
                // queue, so the next poll delivers them again.
                resetIssuedStatus(collectorObject, mCommandsToDispatch, mIssuedCommandRequests);
                SynchronizeDataProvidersMessage.Builder builder = SynchronizeDataProvidersMessage.newBuilder();

                // An exception while listing providers aborts the sync with a RuntimeException.
                List<AddDataProviderMessage> addDataProviderMessages =
                        createDataProviderSynchronizationMessage(customerId, collectorId);
                builder.addAllDataProviders(addDataProviderMessages);

                logger.info("Done synchronize request for customer: {}, collector: {}, DP count {}",
                        customerId, collectorId, addDataProviderMessages.size());
                final ByteBuffer message = ByteBuffer.wrap(builder.build().toByteArray());

                byte[] messageArray = null != message ? message.array() : null;
                // The reply HMAC is computed over exactly the bytes returned.
                String genHmac = SaasRpcUtils
                        .generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId), messageArray);

                return new BinaryResponse(genHmac, message);
            }
            catch (Exception e) {
                logger.error("Exception in synchronize for customer: {}, collector: {}", customerId, collectorId, e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Assembles the proxy configuration: tenant URL, tenant and system policy, external
         * servers, and on-prem platform and license data. Each lookup has its own catch, so a
         * failed part is left out and the rest still goes out.
         */
        private ProxyConfig.Builder getProxyConfigObject(String customerId)
        {
            ProxyConfig.Builder builder = ProxyConfig.newBuilder();
            builder.setDeploymentId(CommonUtils.getDIDFromSystemProperties());
            builder.setOwnerId(customerId);
            int cid = Integer.parseInt(customerId);
            try {
                String urlsJson = keyValueStore.get(0, CommonUtils.getKeyForUrls()).get();
                // URL pairs are stored as JSON under tenant 0; a tenant without a URL leaves the
                // platform address unset.
                if (NullOrEmpty.isFalse(urlsJson, true)) {
                    URLPair urlPair = (URLPair) CommonUtils.parseObjectFromJson(urlsJson);
                    String tenantUrl = urlPair.getTenantUrl(cid);
                    if (null != tenantUrl) {
                        builder.setPlatformAddress(tenantUrl);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed getting url pair", e);
            }

            // the tenant counts as deleted only when it is deleted and flagged as deleted externally
            boolean tenantDeleted = false;
            try {
                // Both the customer state and the external deletion flag are read before the
                // check.
                CustomerStateFacade customerStateFacade = customerStore.getCustomerState(cid).get();
                String tenantDeletedExternallyState =
                        keyValueStore.get(0, SaasKeyValKeys.getTenantDeletedStateKey(customerId)).get();
                if (customerStateFacade != null && NullOrEmpty.isFalse(tenantDeletedExternallyState)
                        && customerStateFacade.getState() == CustomerState.DELETED
                        && Boolean.parseBoolean(tenantDeletedExternallyState)) {
                    tenantDeleted = true;
                }
            } catch (Exception e) {
                logger.error("Failed getting tenant state");
            }
            // The tenant policy is fetched outside any catch, so a failure here ends the whole
            // maintenance response.
            builder.setPolicy(policyManager.getTenantPolicy(Integer.parseInt(customerId)));
            builder.setSystemPolicy(getSystemPolicy(tenantDeleted));

            try {
                String ext = keyValueStore.get(0, CommonUtils.getExternalServersKey()).get();
                // External servers are a base64 protobuf stored under tenant 0.
                if (NullOrEmpty.isFalse(ext, true)) {
                    ExternalServers.Builder extBuilder = ExternalServers.newBuilder()
                            .mergeFrom(java.util.Base64.getDecoder().decode(ext));
                    builder.setExternalServers(extBuilder);
                }
            } catch (Exception e) {
                logger.error("Failed getting external servers configuration", e);
            }

            if (CommonUtils.getDeploymentType() == DeploymentType.onprem) {
                try {
                    // A single platform reports its local IP under the fixed host name label; a
                    // cluster resolves each comma-separated host name, so p1,p2 gives two entries.
                    if (!CommonUtils.isPlatformCluster()) {
                        builder.addPlatformBuilder().setIpAddress(CommonUtils.getLocalIPv4Address())
                                .setHostname("cloudservice-host");
                    } else {
                        String platformClusterHostNames = CommonUtils.getPlatformClusterHostNames();
                        if (NullOrEmpty.isFalse(platformClusterHostNames)) {
                            for (String platform : platformClusterHostNames.split(",")) {
                                builder.addPlatformBuilder().setIpAddress(CommonUtils.resolveIP(platform))
                                        .setHostname(platform);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed getting platform set info", e);
                }
                try {
                    // License editions are attached only on-prem.
                    List<Edition> editions = LicenseEditionCache.getInstance(configStore).getEditions(cid);
                    builder.setLicenseEditions(EditionList.newBuilder().addAllEditions(editions));
                } catch (Exception e) {
                    logger.error("Failed setting license editions in maintenance message", e);
                }
            }
            return builder;
        }

        /**
         * Starts from the process's metric tags and reporting flag. For a cluster it checks every
         * platform node: the tunnel counts as enabled if any node has it, and reporters are
         * enabled if any node's telemetry says so. Environment and setup name come from the first
         * node with a stored telemetry status.
         */
        private SystemPolicy.Builder getSystemPolicy(boolean tenantDeleted)
        {
            Map<String, String> envMap = CommonUtils.getMetricTags();
            SystemPolicy.Builder systemPolicy = SystemPolicy.newBuilder()
                    .setReporters(CommonUtils.isReportingEnabled())
                    .setEnvironment(envMap.get("env"))
                    .setSetupName(envMap.get("setup"))
                    .setTenantDeleted(tenantDeleted);
            try {
                String did = CommonUtils.getDIDFromSystemProperties();
                boolean tunnelEnabled = false;
                boolean reportersEnabled = false;
                if (CommonUtils.isPlatformCluster()) {
                    // tunnel and telemetry are enabled if any platform node has them enabled
                    int i = 0;
                    // Once tunnelEnabled is true the remaining nodes are not checked for it.
                    for (String nodeId : getPlatformIdList()) {
                        if (!tunnelEnabled) {
                            tunnelEnabled = SaasUtilities.isTunnelEnabled(nodeId, did, keyValueStore);
                        }
                        if (!reportersEnabled) {
                            String text = keyValueStore.get(0, CommonUtils.getStatusKey(deploymentId, nodeId,
                                    TelemetryStatus.class.getSimpleName())).get();
                            if (NullOrEmpty.isTrue(text, true)) {
                                // continue skips i++, so i stays 0 until a node with a stored
                                // status is found; with nodes [a, b] where only b has one, b
                                // supplies the environment.
                                continue;
                            }
                            TelemetryStatus.Builder telemetry = TelemetryStatus.newBuilder()
                                    .mergeFrom(java.util.Base64.getDecoder().decode(text));
                            if (i == 0) {
                                if (telemetry.hasEnvironment()) {
                                    systemPolicy.setEnvironment(telemetry.getEnvironment());
                                }
                                if (telemetry.hasSetupName()) {
                                    systemPolicy.setSetupName(telemetry.getSetupName());
                                }
                                if (telemetry.hasEnabled()) {
                                    systemPolicy.setReporters(telemetry.getEnabled());
                                }
                            }
                            if (telemetry.hasEnabled() && telemetry.getEnabled()) {
                                logger.info("Telemetry found to be enabled on platform node with instance id: {}",
                                        nodeId);
                                reportersEnabled = true;
                            }
                        }
                        i++;
                    }
                    // Overwrites any reporter flag the first node set above with the any-node
                    // result.
                    systemPolicy.setReporters(reportersEnabled);
                } else {
                    // A single node checks only its own tunnel state.
                    tunnelEnabled = SaasUtilities.isTunnelEnabled(CommonUtils.getIIDFromSystemProperties(), did,
                            keyValueStore);
                }
                systemPolicy.setTunnelEnabled(tunnelEnabled);
                systemPolicy.setVeriflowEnabled(DeploymentUtils.isVeriflowEnabled());
            } catch (Exception e) {
                logger.error("Failed to construct system policy according to cluster configuration", e);
            }
            return systemPolicy;
        }

        /**
         * For customer 42 the key is 42:ProxyKey; it holds the one-time pairing payload in the
         * form key:sharedSecret.
         */
        private static String getProxyKeyKey(String customerId)
        {
            return String.format("%s:ProxyKey", customerId);
        }

        /**
         * Pairs a proxy. A retry whose payload decodes with a stored pairing secret gets the
         * existing HMAC secret back; otherwise the one-time proxy key supplies the shared secret
         * to decode the payload, and under a cross-node lease the node record, certificate and a
         * new HMAC secret are stored. Early returns skip the audit at the end; the failure path
         * audits itself.
         */
        public PairingResponse registerCollector(String customerId, ByteBuffer message)
        {
            int cid = Integer.parseInt(customerId);
            PairingResponse pairingResponse = new PairingResponse();
            pairingResponse.setSuccess(false);
            Lease lease = null;
            AuditEventDTO.Builder auditEventBuilder = AuditEventDTO.newBuilder();
            String nodeId = null;
            long now = Clock.instance().getCurrentTimeMillis();
            try
            {
                // Having a lock will effectively eliminate the local race condition,
                //while the lease will be used to prevent cross-platform race condition.
                registerLock.lock();

                // null when no stored pairing secret decodes the payload to its own collector id.
                nodeId = decodeAndGetNodeId(customerId,message);
                // if the collector secret already exists, this is a retry from the proxy: return the stored secret
                if (NullOrEmpty.isFalse(nodeId)) {
                    // A known node with no stored secret falls through to a fresh pairing.
                    String storedHmacSharedSecret = getCollectorSecretKey(customerId, nodeId);
                    if (NullOrEmpty.isFalse(storedHmacSharedSecret))
                    {
                        logger.info("Collector id {} already registered. Returning shared secret.", nodeId);
                        pairingResponse.setHmacSharedSecret(storedHmacSharedSecret);
                        pairingResponse.setSuccess(true);
                        return pairingResponse;
                    }
                }
                // The proxy key is stored per customer, so one key pairs one proxy at a time.
                String proxyKeyStrPayload = keyValueStore.get(cid, getProxyKeyKey(customerId)).get();
                if (NullOrEmpty.isFalse(proxyKeyStrPayload,true)) {
                    // split with limit 2 keeps colons inside the secret: k:s1:s2 gives key k and
                    // secret s1:s2; text without a colon makes tokens[1] throw, which ends as a
                    // failed registration.
                    String[] tokens = proxyKeyStrPayload.split(":",2);
                    String proxyKeyStr = tokens[0];
                    String sharedSecret = tokens[1];
                    logger.debug("Decoding RegisterPayload");
                    ProxyRegisterPayload proxyRegisterPayload = ProvisioningUtils.decodeProxyRegisterPayload(TBaseHelper.byteBufferToByteArray(message),sharedSecret);
                    nodeId = proxyRegisterPayload.getNodeId();
                    // obtain lease before any changes in the system; it is released once these steps are done
                    lease = acquireLease(customerId,nodeId);
                    if (null == lease) {
                       logger.error("Failed to get lease, returning failed response.");
                       pairingResponse.setSuccess(false);
                       pairingResponse.setMsg("Other platform is already registering this collector, please try again");
                       return pairingResponse;
                    }

                    // The new record marks the node as a proxy VM registered now with the IP from
                    // the payload.
                    NodeInfo nodeInfo = new NodeInfo();
                    nodeInfo.setRegisteredTimestamp(now);
                    nodeInfo.setNodeId(nodeId);
                    nodeInfo.setCustomerId(customerId);
                    nodeInfo.setNodeType(NodeType.PROXY_VM);
                    nodeInfo.setIpAddress(proxyRegisterPayload.getNodeIpAddress());
                    logger.info("Registering proxy node id {}, ip {}, customerId {}",
                            nodeId, proxyRegisterPayload.getNodeIpAddress(), customerId);
                    // insert node id and certs
                    nodeStorageAdaptor.saveNode(cid, nodeInfo , Clock.instance().getCurrentTimeMillis());
                    keyValueStore.set(cid, SaasKeyValKeys.getKeyForCertificate(customerId,nodeId),
                            proxyRegisterPayload.getProxyPublicKey(), Long.MAX_VALUE).get();
                    // generate shared secret for collector and proxy interaction
                    String hmacSharedSecret = CommonCrypt.generateSharedSecret();
                    // This secret signs all later traffic from the node and is what a retry gets
                    // back.
                    keyValueStore.set(cid, SaasKeyValKeys.getKeyForCollectorSecret(customerId,nodeId), hmacSharedSecret, Long.MAX_VALUE).get();
                    pairingResponse.setHmacSharedSecret(hmacSharedSecret);
                    // The pairing secret is stored only when the id was newly added to the
                    // collector list.
                    if (changeCollectorIdList(customerId, nodeId, true)) {
                        setProxyPairingSecret(customerId, sharedSecret, nodeId);
                    } else {
                        // change has already been done
                        logger.warn("Collector already registered");
                    }
                    // Deleting the key makes it single-use; the next proxy needs a new key.
                    keyValueStore.delete(cid,getProxyKeyKey(customerId)).get();

                    // paired
                    pairingResponse.setSuccess(true);
                } else {
                    // No stored proxy key: the response stays unsuccessful.
                    pairingResponse.setMsg("Unknown ProxyKey");
                }
            } catch (Exception e) {
                logger.error("Failed to register collector", e);
                AuditEventDTO auditEvent = auditEventBuilder.setTimestamp(now)
                        .setUserName("NA")
                        .setIpAddress("-")
                        .setEntity("Collector")
                        .addAllEntityId(Collections.singletonList(nodeId))
                        .setOperation("ADD")
                        .setResponseMessage("FAILED").build();
                // This audit is not waited on, unlike the ones below.
                auditLogService.audit(Integer.parseInt(customerId),auditEvent,null);
                pairingResponse.setMsg("Collector register failed, please consult sys admin");
                return pairingResponse;
            } finally {
                // Unlocked in finally so an exception cannot leave later registrations blocked.
                registerLock.unlock();
                if (lease != null) {
                    try {
                        leaseManager.release(lease);
                    } catch (Exception e) { // an unreleased lease times out, so just log here
                        logger.error("Failed ro release lease", e);
                    }
                }
            }
            // Reached only by a completed pairing or an unknown proxy key; retries, lease failures
            // and exceptions have already returned.
            logger.info("Pairing response isSuccess={}",pairingResponse.isSuccess());

            // log audit event
            try {
                if (pairingResponse.isSuccess()) {
                    AuditEventDTO auditEventDTO = auditEventBuilder.setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setUserName("NA")
                            .setIpAddress("-")
                            .setEntity("Collector")
                            .addAllEntityId(Collections.singletonList(nodeId))
                            .setOperation("ADD")
                            .setResponseMessage("SUCCESS").build();
                    // Waits up to one minute for the audit write; a timeout is logged and the
                    // response is still returned.
                    auditLogService.audit(Integer.parseInt(customerId),auditEventDTO,null).get(1, TimeUnit.MINUTES);
                } else {
                    AuditEventDTO auditEventDTO = auditEventBuilder.setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setUserName("NA")
                            .setIpAddress("-")
                            .setEntity("Collector")
                            .addAllEntityId(Collections.singletonList(nodeId))
                            .setOperation("ADD")
                            .setResponseMessage("FAILED").build();
                    auditLogService.audit(Integer.parseInt(customerId),auditEventDTO,null).get(1, TimeUnit.MINUTES);

                }
            } catch (Exception e) {
                logger.error("error to log audit event for collector pairing {} ", e);
            }

            return pairingResponse;
        }

        /**
         * Returns null instead of throwing when the lease cannot be taken, which registerCollector
         * reports as another platform registering.
         */
        private Lease acquireLease(String customerId, String nodeId)
        {
            try {
                return leaseManager.acquire(CommonUtils.getIIDFromSystemProperties(),
                        SaasKeyValKeys.getCollectorLeaseKey(customerId, nodeId));
            } catch (Exception e) {
                logger.error("Failed acquiring lease", e);
                return null;
            }
        }

        /**
         * Tries each stored pairing secret in turn; a secret that cannot decode the payload is
         * skipped, and the first whose decoded node id equals its stored collector id wins.
         */
        private String decodeAndGetNodeId(String customerId, ByteBuffer message) {
            try {
                logger.info("Trying to decode node id from payload message for customer id {}", customerId);
                List<ProxyPairingSecret> pairingSecretList = getProxyPairingSecrets(customerId).getProxyPairingSecretList();
                for (ProxyPairingSecret pairingSecret : pairingSecretList) {
                    String storedCollectorId = pairingSecret.getCollectorId();
                    String storedSharedSecret = pairingSecret.getPlatformSharedSecret();
                    ProxyRegisterPayload proxyRegisterPayload;
                    try {
                        proxyRegisterPayload = ProvisioningUtils.decodeProxyRegisterPayload(TBaseHelper.byteBufferToByteArray(message), storedSharedSecret);
                    } catch (Exception e) {
                        logger.info("Failed to decrypt message from shared secret of collector id {}", storedCollectorId);
                        continue;
                    }
                    String nodeId = proxyRegisterPayload.getNodeId();
                    logger.info("Checking node id {} against stored node id {}", nodeId, storedCollectorId);
                    if (storedCollectorId.equals(nodeId)) {
                        return nodeId;
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to get proxy pairing secrets", e);
            }
            return null;
        }

        /**
         * Appends a (collector, secret) pair to the stored list, kept as a base64 protobuf under
         * the customer; existing entries are not checked for duplicates.
         */
        private void setProxyPairingSecret(String customerId, String sharedSecret, String nodeId) throws Exception {
            ProxyPairingSecret.Builder pairingBuilder = ProxyPairingSecret.newBuilder().setCollectorId(nodeId).setPlatformSharedSecret(sharedSecret);
            ProxyPairingSecrets.Builder builder = getProxyPairingSecrets(customerId).toBuilder();
            builder.addProxyPairingSecret(pairingBuilder);
            logger.info("storing shared secret for node id {}", nodeId);
            keyValueStore.set(Integer.parseInt(customerId), SaasKeyValKeys.getProxyPairingSecretKey(customerId)
                    , Base64.encodeBase64String(builder.build().toByteArray()), Long.MAX_VALUE).get();
        }

        /**
         * An absent value gives the empty default message.
         */
        private ProxyPairingSecrets getProxyPairingSecrets(String customerId) throws Exception {
            ProxyPairingSecrets pairingSecrets = ProxyPairingSecrets.getDefaultInstance();

            String pairingSecretsStr = keyValueStore.get(Integer.parseInt(customerId)
                    , SaasKeyValKeys.getProxyPairingSecretKey(customerId)).get();
            if (NullOrEmpty.isFalse(pairingSecretsStr)) {
                logger.info("There are few registered collectors.");
                pairingSecrets = ProxyPairingSecrets.parseFrom(Base64.decodeBase64(pairingSecretsStr));
            }

            return pairingSecrets;
        }

        /**
         * The HMAC covers the IP text. The stored node's address is updated and the id re-added to
         * the collector list, which is a no-op when already listed.
         */
        @Override
        public void updateCollector(String customerId, String nodeId, String ipAddress, String hmac) {
            if (!validateMessage(customerId, hmac, nodeId, ipAddress.getBytes())) {
                return;
            }
            try {
                NodeInfo collectorInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), nodeId, true, Clock.instance().getCurrentTimeMillis());
                if (null != collectorInfo) {
                    collectorInfo.setIpAddress(ipAddress);
                    nodeStorageAdaptor.saveNode(Integer.valueOf(customerId)
                            , collectorInfo, Clock.instance().getCurrentTimeMillis());

                    // A missing list entry is restored here, so an update can re-list a node.
                    if (!changeCollectorIdList(customerId, nodeId, true)) {
                        logger.warn("Collector already registered");
                    }
                } else {
                    logger.error("Update Collector Message received for {} customer {} it doesn't exist.", nodeId, customerId);

                }
            } catch (Exception e) {
                logger.error(String.format("Failed in updating collector for customer %s collector %s ip Address %s", customerId, nodeId, ipAddress), e);
            }
        }

        /**
         * Picks a command for the request, runs it and returns its bytes and error code under the
         * same request id and body type.
         */
        @Override
        public PlatformDataResponse sendPlatformDataRequest(PlatformDataRequest request) {
            logger.info("Got request id {} from collector {} for customer id {}", request.getRequestId(), request.getCollectorId(), request.getCustomerId());
            PlatformDataResponse response = new PlatformDataResponse();
            PlatformDataResponseBody responseBody = new PlatformDataResponseBody();
            IPlatformRequestCommand command = platformRequestCommandFactory.getCommand(request);
            byte[] commandOutput = command.execute();
            responseBody.setType(request.getBody().getType());
            responseBody.setMessage(commandOutput);
            responseBody.setErrorCode(command.getErrorCode());
            response.setBody(responseBody);
            response.setRequestId(request.getRequestId());
            return response;
        }

        /**
         * Adds or removes one collector id in the newline-separated list with an optimistic
         * version check. A missing key counts as empty with version 0. Returns false when adding
         * an existing id or removing a missing one. On ConcurrentModificationException it rereads
         * and retries: failures 1 and 2 retry, failure 3 throws.
         */
        private boolean changeCollectorIdList(String customerId, String collectorId, boolean addMode) throws Exception {
            int customerIdInt = Integer.parseInt(customerId);
            final String collIdListKey = SaasKeyValKeys.getKeyForCollectors(customerIdInt);
            int retryCounter = 0;

            while (true) {
                Set<String> collectorIds = new HashSet<>();
                String collIdsStr;
                Long version;
                // Each attempt rereads value and version, so a retry works on the other writer's
                // result.
                Pair<String, Long> collIdsPair = keyValueStore.getWithVersion(customerIdInt, collIdListKey).get();
                if (collIdsPair == null) {
                    collIdsStr = "";
                    version = 0L;
                } else {
                    collIdsStr = collIdsPair.getKey();
                    version = collIdsPair.getValue();
                }
                if (NullOrEmpty.isFalse(collIdsStr, true)) {
                    collectorIds.addAll(Arrays.asList(collIdsStr.split("\n")));
                }

                if (addMode) {
                    if (collectorIds.contains(collectorId) || !collectorIds.add(collectorId)) {
                        logger.warn("Already exists {}", collectorId);
                        return false;
                    }
                } else {
                    if (!collectorIds.contains(collectorId) || !collectorIds.remove(collectorId)) {
                        logger.warn("Unable to find collector {}", collectorId);
                        return false;
                    }
                }

                // The HashSet keeps no order, so the stored order can change with every write.
                collIdsStr = Joiner.on("\n").join(collectorIds);
                try {
                    keyValueStore.setWithVersionCheck(customerIdInt, version, collIdListKey, collIdsStr, Long.MAX_VALUE);
                    return true;
                } catch (Exception ex) {
                    if (CommonUtils.findClassInCauses(ex, new Class[]{ConcurrentModificationException.class})) {
                        ++retryCounter;
                        logger.error("concurrency failure while updating collector id list, retrying customer {} collector {}, retry: {}"
                                , customerId, collectorId, retryCounter, ex);
                        if (retryCounter == MAX_RETRIES) {
                            throw new RuntimeException("Concurrency failure while updating collector id list for customer " + customerId);
                        }
                        continue;
                    }
                    // propagate always throws, so any other failure leaves the loop here.
                    Throwables.propagate(ex);
                }
            }
        }

        @Override
        public BinaryResponse collectorReceiveData(String customerId, String collectorId, String hmac) {
            // Same long poll as commands, but over the data maps and the data link servlet's
            // collector object.
            return collectorReceiveMessage(customerId, collectorId, hmac, mDataToDispatch, mIssuedDataRequests, "saastocollectordatalinkservlet");
        }

        @Override
        public EmptyResponse collectorDataAck(String customerId, String collectorId, ByteBuffer message, String hmac) {
            return collectorResponse(customerId, collectorId, message, hmac, mIssuedDataRequests);
        }

        /**
         * Returns the platform data each customer served by this collector should hold, one
         * message per mapping type, signed like synchronize.
         */
        @Override
        public BinaryResponse synchronizeData(String customerId, String collectorId, String hmac) {
            logger.info("synchronizeData({}, {}, {})", customerId, collectorId, hmac);
            if (!validateMessage(customerId, hmac, collectorId, POLL_HMAC_PAYLOAD)) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ", customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }
            SynchronizeDataMessage.Builder builder = SynchronizeDataMessage.newBuilder();

            try {
                int cid = Integer.parseInt(customerId);
                addPlatformToCollectorDataMessage(cid, collectorId, builder);
                logger.info("Done synchronize request for customer: {}, collector: {}", customerId, collectorId);
                ByteBuffer message = ByteBuffer.wrap(builder.build().toByteArray());
                byte[] messageArray = (null != message) ? message.array() : null;
                String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId)
                        , messageArray);
                return new BinaryResponse(genHmac , message);
            } catch (Exception e) {
                logger.error("Failed to get platform data for collectorId {}", collectorId);
                throw Throwables.propagate(e);
            }
        }

        private void addPlatformToCollectorDataMessage(int customerId, String collectorId, SynchronizeDataMessage.Builder builder)
                throws Exception {
            // The customer set depends on whether the collector is a shared proxy.
            Set<Integer> cids = getCustomerIdsToSendData(customerId, collectorId);
            for (int cid : cids) {
                for (SaasKeyValKeys.MappingType type : SaasKeyValKeys.MappingType.values()) {
                    String keyForPlatformData = SaasKeyValKeys.getKeyForPlatformData(type.name());
                    String data = keyValueStore.get(cid, keyForPlatformData).get();
                    PlatformToCollectorDataMessage.Builder dataMsg = PlatformToCollectorDataMessage.newBuilder()
                            .setCustomerId(cid)
                            .setType(type.name())
                            .setAddress(CollectorAddress.newBuilder().setAddressType(CollectorAddressType.ALL_COLLECTORS))
                            .setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setSource(this.getClass().getCanonicalName());
                    // A type with no stored data is still sent, just without a payload.
                    if (NullOrEmpty.isFalse(data)) {
                        dataMsg.setPayload(ByteString.copyFrom(data.getBytes()));
                    }
                    builder.addDataMessage(dataMsg);
                }
            }
        }

        /**
         * A proxy owned by its tenant gets only that tenant; a super tenant (shared) proxy gets
         * every customer that has at least one data source on it.
         */
        private Set<Integer> getCustomerIdsToSendData(int customerId, String collectorId) throws Exception {
            boolean isPrivateProxy = !SaasUtilities.isSuperTenantProxy(collectorId, keyValueStore);
            if (isPrivateProxy) {
                return Sets.newHashSet(customerId);
            }

            Set<Integer> cids = new HashSet<>();
            Iterable<Integer> allCIDs = customerStore.listCustomers().get();
            for (int cid : allCIDs) {
                if (SaasUtilities.isDataSourceAdded(String.valueOf(cid), collectorId, keyValueStore)) {
                    cids.add(cid);
                }
            }
            return cids;
        }

        @Override
        public BinaryResponse collectorReceiveMessage(String customerId, String collectorId, String hmac) {
            return collectorReceiveMessage(customerId, collectorId, hmac, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
        }

        /**
         * Long poll: after the HMAC check on the fixed poll payload it records this host as the
         * collector's endpoint, hands out a queued request at once if there is one, and otherwise
         * waits up to LONGPOLL_TIMEOUT (20 minutes). An empty result echoes the caller's hmac with
         * no message.
         */
        private BinaryResponse collectorReceiveMessage(String customerId, String collectorId, String hmac,
                                                       ConcurrentMap<CollectorObject, Queue<CollectorRequest>> messagesToDispatch
                , Map<String, CollectorRequest> issuedRequests, String requestType) {
            logger.info("collector receive message called for customerid:{}, collectorid:{}, requestType {}", customerId, collectorId, requestType);
            if (!validateMessage(customerId, hmac, collectorId, POLL_HMAC_PAYLOAD)) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ", customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }

            try {
                CollectorObject collectorObject = getCollectorObject(customerId, collectorId, requestType);
                // Refreshing the one-hour mapping on each poll lets senders and local-delivery
                // checks find the host the collector is talking to.
                claimCollector(customerId, collectorId);
                // A queued request skips the wait entirely.
                if (NullOrEmpty.isFalse(messagesToDispatch.get(collectorObject))) { //now dispatch
                    ByteBuffer message = prepareMessageToDispatch(collectorObject, messagesToDispatch, issuedRequests);
                    if (null != message) {
                        String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId)
                                , Integer.parseInt(customerId), message.array());
                        return new BinaryResponse(genHmac, message);
                    }
                }

                logger.info("waiting for an event to occur for collectorObject:collectorid:{} customerid:{} requestType:{}", collectorObject.collectorId
                        , collectorObject.customerId, collectorObject.requestType);
                // notifyAll wakes any earlier poll from the same collector object, which then
                // finds no message and returns. The queue check and the wait share this monitor,
                // and senders enqueue before notifying under it, so a request added at any point
                // is either seen here or wakes this wait.
                synchronized (collectorObject) {
                    collectorObject.notifyAll();
                    if (NullOrEmpty.isTrue(messagesToDispatch.get(collectorObject))) {
                        collectorObject.wait(LONGPOLL_TIMEOUT);
                    }
                }
                logger.info("wait over for collectorObject:collectorid:{} customerid:{} requestType:{}", collectorObject.collectorId
                        , collectorObject.customerId, collectorObject.requestType);

                // A wake-up with only invalid requests queued still ends with no message.
                if (NullOrEmpty.isFalse(messagesToDispatch.get(collectorObject))) {
                    ByteBuffer message = prepareMessageToDispatch(collectorObject, messagesToDispatch, issuedRequests);
                    if (null != message) {
                        String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId)
                                , message.array());
                        return new BinaryResponse(genHmac, message);
                    }
                } else {
                    logger.info("collectorReceiveMessage: Did not find any message in the queue for collectorObject: customerId:{}, collectorid:{} requestType:{}"
                            , collectorObject.customerId, collectorObject.collectorId, collectorObject.requestType);
                }
            } catch (Exception e) {
                logger.error(String.format("receive message exception for customerid:%s, collectorid:%s", customerId, collectorId), e);
            }

            return new BinaryResponse(hmac, null);
        }

        private void releaseCollector(String customerId, String collectorId) {
            String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping(customerId, collectorId);
            logger.debug("Releasing {}", key);
            try {
                keyValueStore.delete(Integer.parseInt(customerId), key).get();
            } catch (Exception e) {
                logger.error("Failed clearing mapping {}", key, e);
            }
        }

        /**
         * The mapping expires one hour after the last poll, so a collector that stops polling
         * drops out of ALL_COLLECTORS delivery.
         */
        private void claimCollector(String customerId, String collectorId) {
            String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping(customerId, collectorId);
            logger.debug("Assigning {} to {}", key, saasToCollectorEndPointHost);
            try {
                keyValueStore.set(Integer.parseInt(customerId), key, saasToCollectorEndPointHost, COLLECTOR_TO_SAAS_MAPPING_EXPIRY_TIME).get();
            } catch (Exception e) {
                logger.error("Failed storing mapping {} to {}", key, saasToCollectorEndPointHost, e);
            }
        }

        @Override
        public EmptyResponse collectorResponse(String customerId, String collectorId, ByteBuffer message, String hmac) {
            return collectorResponse(customerId, collectorId, message, hmac, mIssuedCommandRequests);
        }

        /**
         * The reply hmac is computed before validation over the poll payload, so every answer
         * carries it; a secret lookup failure leaves it null. A valid response is matched to its
         * issued request by id, stored on it, and the waiting sender is notified.
         */
        private EmptyResponse collectorResponse(String customerId, String collectorId, ByteBuffer message, String hmac, Map<String, CollectorRequest> issuedRequests) {
            String genHmac = null;
            try {
                genHmac = SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId), POLL_HMAC_PAYLOAD);
                if (!validateMessage(customerId, hmac, collectorId, TBaseHelper.byteBufferToByteArray(message))) {
                    return new EmptyResponse(genHmac);
                }

                SaasResponseMessage saasResponseMessage = SaasResponseMessage.parseFrom(TBaseHelper.byteBufferToByteArray(message));
                CollectorRequest collectorRequest = issuedRequests.get(saasResponseMessage.getRequestId());
                // An unknown id means the sender already gave up or the request was issued by
                // another host; it is only logged.
                if (collectorRequest == null) {
                    logger.info("request not found, request may have timed out or was issued from another saas service. customerid {} collectorid {} msgType {} request id {} errCode {} issuedReqSize {} errDetails {}",
                            customerId, collectorId, saasResponseMessage.getType(), saasResponseMessage.getRequestId(), saasResponseMessage.getResultCode(),
                            issuedRequests.size(),
                            (saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""));
                    return new EmptyResponse(genHmac);
                }

                // The response is set before notifying, so a sender checking under the same
                // monitor sees it.
                collectorRequest.saasResponseMessage = saasResponseMessage;
                logger.info("notification issued for collector request because we received response from collector. customerid {} collectorid {} msgType {} request id {} errCode {} issuedReqSize {} errDetails {}",
                        customerId, collectorId, saasResponseMessage.getType(), saasResponseMessage.getRequestId(), saasResponseMessage.getResultCode(),
                        issuedRequests.size(),
                        (saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""));
                synchronized (collectorRequest) {
                    collectorRequest.notifyAll();
                }

            } catch (Exception e) {
                logger.error(String.format("collector response processing exception for customerid:%s, collectorid:%s", customerId, collectorId), e);
            }
            return new EmptyResponse(genHmac);
        }

        /**
         * Reads syslogipfqdn, syslogport and nodetype from the command and sends a test message
         * straight from this platform; a non-numeric port throws, which the caller turns into
         * FAILED.
         */
        private void executeTestSyslogServerInfraCommandForPlatform(InfraCommand command, ExecuteCommandResult result)
        {
            Map<String, String> args = new HashMap<>();

            command.getKeyValueListIterator().forEachRemaining(keyValue -> {
                args.put(keyValue.getKey(), keyValue.getValue());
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

        /**
         * A syslog test aimed at a platform node runs locally; every other command is wrapped as
         * INFRA_CMD and sent to the node, waiting up to REQUEST_TIMEOUT. A null reply means
         * TIMEOUT, the payload is returned only on SUCCEEDED, and an unknown command type or any
         * error gives FAILED.
         */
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
                // The syslog case is matched ignoring case, while valueOf below needs the exact
                // constant name.
                if (platformIdList.contains(vmId) && InfraCommandType.SEND_SYSLOG_MSG.name().equalsIgnoreCase(command.commandType)) {
                    // Command for platform
                    executeTestSyslogServerInfraCommandForPlatform(command, result);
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
                // Blocks the calling thread until the node answers or the timeout passes.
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

        /**
         * Returns bytes of the file from offset: an empty buffer when the offset is at or past the
         * end, otherwise up to size minus offset bytes read after skipping offset. For a 100-byte
         * file and offset 30 it skips 30 and reads up to 70. On error the message is left null.
         */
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
                    inputStream.skip(offset);
                    int bytesRead = inputStream.read(dataRead, 0, dataRead.length - offset);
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

        /**
         * Once the caller reports reading at least the whole file, the lock file two directories
         * up is handled: for /a/b/c/f that is /a/b. Otherwise nothing happens and SUCCEEDED is
         * returned.
         */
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

        /**
         * Adds version restrictions and the other known hosts to the config before the type's
         * processor runs the command.
         */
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

            // The upload handler's cache is invalidated after every add, whatever its result.
            uploadHandler.invalidateLocalCache();
            return result;
        }

        /**
         * Deletion goes through the type's processor and also invalidates the upload cache.
         */
        @Override
        public SaasResultList removeDataSource(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            SaasResultList result = processor.delete(dsConfig, true);
            uploadHandler.invalidateLocalCache();
            return result;
        }

        /**
         * Validation sees the same extra restriction and host values as command execution.
         */
        @Override
        public SaasResultList validateCredential(String customerId, DataSourceConfiguration dsConfig)
        {
            DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(), customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
            addVersionRestrictions(dsConfig);
            addOtherSameDSTypeIPs(dsConfig, customerId);
            return processor.validate(dsConfig, true);
        }

        /**
         * For two data source types only, collects the hosts of configs already stored for this
         * customer (the same type for the first, another type for the second) and stores them
         * comma-joined as otherDSHosts: hosts h1 and h2 give h1,h2. Other types, or no stored
         * configs, leave the config untouched.
         */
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

            // A stored config of the same host is included as well, so the list can name the
            // source itself.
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
            // Each start's first result is collected; an exception ends the loop and discards the
            // results gathered so far.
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

        /**
         * The DP id is derived from the given config and the stored config is fetched by it.
         */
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

        /**
         * Mutates the given config: a type listed in the version file gets the base64 of its
         * exclusion config; other types are left unchanged.
         */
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
            // parseInt only checks the id is numeric; it sits outside the try, so a bad id throws
            // to the caller.
            Integer.parseInt(customerId);
            SaasResult saasResult = new SaasResult();
            try {
                NodeInfo storedCollectorInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), nodeId, true, Clock.instance().getCurrentTimeMillis());
                if (null == storedCollectorInfo) {
                    saasResult.setErrorCode(ERROR_CODE.NOT_FOUND.getValue());
                    saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.unableToFindNodeWith", nodeId));
                    return saasResult;
                }
                // An unset name fails as well, since the length check is skipped.
                if (nodeInfoChanges.isSetName() && nodeInfoChanges.getName().length() <= MAX_CL_NAME_LENGTH) {
                    storedCollectorInfo.setName(nodeInfoChanges.getName());
                    nodeStorageAdaptor.saveNode(Integer.valueOf(customerId), storedCollectorInfo, Clock.instance().getCurrentTimeMillis());
                    saasResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
                } else {
                    saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
                    saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedSettingName", nodeInfoChanges.getName(), MAX_CL_NAME_LENGTH));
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
            // Checks the id is numeric; the result is this customer's collectors plus every
            // platform node, read under the super tenant, with entries that failed to load
            // dropped.
            Integer.valueOf(customerId);
            GetNodesInfoResult result = new GetNodesInfoResult();
            List<NodeInfo> collectorInfoList = getCollectorNodes(customerId);

            List<String> platformIdList = getPlatformIdList();
            int platformOwner = customerIdService.getSuperTenantId();
            List<NodeInfo> platformsList = platformIdList.stream()
                    .map(platformId -> getPlatformInfo(platformOwner, platformId))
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
            // Concatenates each customer's getNodesInfo result in the order given, platform
            // entries included.
            GetNodesInfoResult result = new GetNodesInfoResult();
            List<NodeInfo> nodeInfos = new ArrayList<>();
            for (String cid : customerIds) {
                nodeInfos.addAll(getNodesInfo(cid).getNodesInfoList());
            }

            return result.setNodesInfoList(nodeInfos);
        }

    @Override
    public GetNodesInfoResult getProxyNodesInfo(final String customerId) throws TException {
      // Collectors only, without platform nodes.
      logger.info("getProxyNodesInfo called for customer id: {}", customerId);
      GetNodesInfoResult result = new GetNodesInfoResult();
      List<NodeInfo> collectorInfoList = getCollectorNodes(customerId);
      result.setNodesInfoList(Lists.newArrayList(Collections2.filter(collectorInfoList, Predicates.notNull())));
      return result;
    }

    private List<NodeInfo> getCollectorNodes(final String customerId) throws TException {
      // Lists.transform returns a lazy view, so the store reads below run when the caller copies
      // or iterates the list, once per access.
      List<String> collectorIds = Lists.newArrayList();
      final int cid = Integer.parseInt(customerId);
      try {
        String nodeIdStr = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors(cid)).get();
        if (NullOrEmpty.isFalse(nodeIdStr, true)) {
          collectorIds.addAll(Arrays.asList(nodeIdStr.split("\n")));
        }
      } catch (Exception e) {
        logger.error("Failed getting collector ids for customer {}", customerId, e);
        throw new TException("Failed getting collector ids", e);
      }
      return CollectionUtils.emptyIfNull(Lists.transform(collectorIds, new Function<String, NodeInfo>() {
        @Override
        public @Nullable
        NodeInfo apply(String collectorId) {
          try {
            NodeInfo collectorInfo = nodeStorageAdaptor.getNode(cid, collectorId, true,
              Clock.instance().getCurrentTimeMillis());
            if (null == collectorInfo) {
              logger.warn("Failed fetching data for collector {}:{} from config store", customerId, collectorId);
              return null;
            }
            // Get flow count from flow stats service
            if (NullOrEmpty.isFalse(collectorInfo.getModelKey())) {
              // Flow count is filled only for collectors with a model key.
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
              // Example: last seen 31 minutes ago exceeds the 30-minute limit and yields UNHEALTHY
              // with COLLECTION_LAG; a collector with no stored time stays HEALTHY.
              if (currentTime - collectionTime > TOLERABLE_COLLECTOR_ERROR_TIME_MILLIS) {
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
     * Besides building the record, this sets or clears the platform's NODE_NOT_ACTIVE error, so
     * reading node info changes health state. With the default of 15 minutes a report exactly 15
     * minutes old counts as inactive; no stored ServicesStatus leaves the node HEALTHY and the
     * error untouched.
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
          ByteString byteString = ByteString.copyFrom(java.util.Base64.getDecoder().decode(servicesStr));
          ServicesStatus servicesStatus = ServicesStatus.parseFrom(byteString);
          long lastNodeReportedTime = servicesStatus.getTimestamp();
          platformInfo.setLastUpdatedTimestamp(lastNodeReportedTime);
          // The last report time comes from inside the ServicesStatus, not from when it was
          // stored.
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
     * Sets the error for this node with no message and the resolution text filled with name(ip);
     * failures are only logged.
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

    /**
     * Clears the node's error by the same message key; failures are only logged.
     */
    private void clearErrorMessage(ServiceType serviceType, ServiceErrorCode serviceErrorCode, String messageKey,
                                   String platformId) {
      try {
        logger.info("Clearing message on:{}", platformId);
        serviceHealthRegistry.clear(serviceType, messageKey, serviceErrorCode, null, platformId);
      } catch (Exception e) {
        logger.error("Unable to reset errorState", e);
      }
    }

    /**
     * Removes hidden data sources first and refuses while any other source remains. It then asks
     * the proxy to shut down and deletes its node record, status, health errors and version
     * statuses, logging each failure and going on. SUCCEEDED is set only when the list entry is
     * removed; an id already gone leaves the result's code unset.
     */
    @Override
    public SaasResult deleteNode(final String customerId, final String nodeId) {
      logger.info("Trying to delete collector for customer Id {} collector Id {}", customerId, nodeId);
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
      try {
        // Shutdown is attempted before the records go, while the node is still listed.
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
        // The collector leaves the list last, after its records are cleared.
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
     * Waits at most 1,000 ms and ignores the reply, so a proxy that is not polling simply misses
     * it.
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
          ByteBuffer.wrap(saasIncomingMessageBuilder.build().toByteArray()), true, PROXY_SHUTDOWN_REQUEST_TIMEOUT,
          mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
      } catch (Exception e) {
        logger.error("Error while handling proxy shutdown", e);
      }
    }

    /**
     * Takes a base64 PlatformToCollectorDataMessage, picks target collectors by its address type
     * and sends the received bytes, still base64, as a SEND_PLATFORM_DATA payload to each over the
     * data link. Collectors are served one after another, each waiting up to REQUEST_TIMEOUT, so
     * three unreachable collectors take about 120 s.
     */
    @Override
    public SaasResult sendData(final ByteBuffer message) {
      SaasResult saasResult = new SaasResult();
      PlatformToCollectorDataMessage dataMessage;
      try {
        dataMessage = PlatformToCollectorDataMessage.parseFrom(Base64.decodeBase64(TBaseHelper.byteBufferToByteArray(message)));
      } catch (Exception e) {
        logger.error("Failed to parse message", e);
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedToParseMessage", e.getMessage()));
        return saasResult;
      }
      int customerId = dataMessage.getCustomerId();
      CollectorAddress address = dataMessage.getAddress();
      final String type = dataMessage.getType();

      Set<String> collectorIds = Sets.newHashSet();
      switch (address.getAddressType()) {
        case ALL_COLLECTORS:
          // ALL_COLLECTORS means only the customer's collectors whose polls currently land on this
          // host.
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
          // DATA_SOURCE addresses are taken directly as collector ids.
          collectorIds.addAll(address.getAddressList());
          break;
        default:
          logger.error("Address Type {} is not supported, Customer {}", address.getAddressType(), customerId);
          saasResult.setErrorCode(ERROR_CODE.NOT_FOUND.getValue());
          saasResult.setErrorDetails("com.pelvanix.SaasListener.ServiceThriftListener.addressTypeIsNotSupported");
          return saasResult;
      }

      Set<String> failedCollectorIds = Sets.newHashSet();
      // The same payload bytes go to every collector; only the request id differs.
      final ByteString payload = ByteString.copyFrom(message);
      for (String collectorId : collectorIds) {
        final String saasRequestId = UUID.randomUUID().toString();
        logger.info("Sending data type {} to collector {}, customer {}, requestId {}", type, collectorId,
          customerId, saasRequestId);
        SaasIncomingMessage.Builder saasMessage = SaasIncomingMessage.newBuilder();
        saasMessage.setRequestId(saasRequestId).setType(SaasIncomingMessageType.SEND_PLATFORM_DATA).setPayload(payload);
        // Data requests are not user-initiated.
        SaasResponseMessage saasResponseMessage = sendDataToCollector(customerId, collectorId, ByteBuffer.wrap(saasMessage.build().toByteArray()), false);
        SaasResult result = new SaasResult();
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
      // One timeout or failed code anywhere makes the overall result FAILED, listing the failed
      // ids.
      if (NullOrEmpty.isFalse(failedCollectorIds)) {
        saasResult.setErrorCode(ERROR_CODE.FAILED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedToSendDataTo", failedCollectorIds));
      } else {
        saasResult.setErrorCode(ERROR_CODE.SUCCEEDED.getValue());
        saasResult.setErrorDetails(I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.successfullySendDataToCollectors", collectorIds));
      }
      return saasResult;
    }

        /**
         * Keeps the customer's own and shared collectors whose stored endpoint equals this host;
         * an expired or missing mapping excludes the collector.
         */
        private Set<String> getCollectorIdsMappedToLocalSaaS(int customerId)
                throws Exception {
            Set<String> retVal = new HashSet<>();
            List<String> allCollectorIdsForCustomer =
                    SaasUtilities.getSharedAndOwnedProxiesForCustomer(String.valueOf
                            (customerId), keyValueStore);
            for (String collectorId : allCollectorIdsForCustomer) {
                String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping
                        (String.valueOf(customerId), collectorId);
                String endpointAddress = keyValueStore.get
                        (customerId, key).get();


                if (Objects.equals(saasToCollectorEndPointHost, endpointAddress)) {
                    retVal.add(collectorId);
                } else {
                    logger.info("saasToCollectorEndPointHost:{} Discarding:{} ",
                            saasToCollectorEndPointHost, endpointAddress);
                }
            }

            logger.info("cid:{} saasToCollectorEndPointHost:{} collectorIds:{} ",
                    customerId, saasToCollectorEndPointHost, retVal);

            return retVal;

        }

        /**
         * Records tunnel state for the node under tenant 0: reachability starts false with a
         * waiting message, and the state is Failed for a FAILED result and otherwise On or Off
         * from running.
         */
        private void updateStatusForSupportTunnel(
                String nodeId,
                SupportTunnelResult result) {
            long now = Clock.instance().getCurrentTimeMillis();
            SupportTunnelStatus.Builder builder = SupportTunnelStatus.newBuilder();
            SupportServerReachabilityStatus.Builder statusBuilder =
                SupportServerReachabilityStatus.newBuilder();
            statusBuilder.setTimestamp(now);
            statusBuilder.setReachable(false);
            if (result.getErrorCode() == ERROR_CODE.FAILED.getValue()) {
                statusBuilder.setErrorMessage(result.getErrorDetails());
                builder.setState(SupportTunnelState.Failed);
            } else {
                builder.setState(result.isRunning() ? SupportTunnelState.On : SupportTunnelState.Off);
                statusBuilder.setErrorMessage(
                        "com.pelvanix.SaasListener.ServiceThriftListener.waitingForConnection");
            }
            builder.setTimestamp(now);
            statusBuilder.setSupportTunnelStatus(builder);

            // The store write is not awaited, so the caller returns before it completes.
            keyValueStore.set(
                0,
                SaasKeyValKeys.getSupportTunnelStatusKey(
                            nodeId,
                            CommonUtils.getDIDFromSystemProperties()),
                java.util.Base64.getEncoder().encodeToString(statusBuilder.build().toByteArray()),
                Long.MAX_VALUE);
        }

        /**
         * Changes the tunnel locally or through the proxy, then stores the outcome.
         */
        public SupportTunnelResult enableSupportTunnel(
            String customerId,
            String nodeId) {
            SupportTunnelResult result = enableSupportTunnelInternal(customerId, nodeId);
            updateStatusForSupportTunnel(nodeId, result);
            return result;
        }

        private SupportTunnelResult enableSupportTunnelInternal(
            String customerId,
            String nodeId) {
            logger.info("Enabling support tunnel for customerId {} nodeId {}", customerId, nodeId);

            // On the local node an exit code of 0 from the script means the tunnel is running;
            // anything else is FAILED.
            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/enable-support-tunnel.sh");
                    boolean running = (ret == 0);
                    SupportTunnelResult result = new SupportTunnelResult(
                        running ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(running);
                    logger.info(result.toString());
                    return result;
                } catch (Exception e) {
                    logger.error("Fail to enable support tunnel for cid {} nodeId {}",
                                    customerId, nodeId, e);
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedEnablingSupportTunnelFor",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.ENABLE_SUPPORT_TUNNEL);
        }

        public SupportTunnelResult disableSupportTunnel(
            String customerId,
            String nodeId) {
            SupportTunnelResult result = disableSupportTunnelInternal(customerId, nodeId);
            updateStatusForSupportTunnel(nodeId, result);
            return result;
        }

        private SupportTunnelResult disableSupportTunnelInternal(
            String customerId,
            String nodeId) {
            logger.info("Disabling support tunnel for customerId {} nodeId {}", customerId, nodeId);

            // An exit code of 0 from the disable script means the tunnel stopped.
            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/disable-support-tunnel.sh");
                    boolean notRunning = (ret == 0);
                    SupportTunnelResult result = new SupportTunnelResult(
                        notRunning ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(!notRunning);
                    return result;
                } catch (Exception e) {
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedDisablingSupportTunnelFor",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.DISABLE_SUPPORT_TUNNEL);
        }

        /**
         * A local check reports SUCCEEDED whenever the script ran, with running true only for exit
         * code 0; unlike enable and disable it stores no status.
         */
        public SupportTunnelResult checkSupportTunnel(
            String customerId,
            String nodeId) {
            logger.info("Checking support tunnel for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/check-support-tunnel.sh");
                    boolean running = (ret == 0);
                    SupportTunnelResult result = new SupportTunnelResult(
                        ERROR_CODE.SUCCEEDED.getValue(),
                        "");
                    result.setRunning(running);
                    logger.info("SupportTunnelResult: {}", result.toString());
                    return result;
                } catch (Exception e) {
                    logger.error("Fail to check support tunnel status for cid {} nodeId {}",
                                    customerId, nodeId, e);
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedCheckingSupportTunnelStatus",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.CHECK_SUPPORT_TUNNEL);
        }

        /**
         * Same shape as the tunnel status, stored under the node's UpgradeServerReachabilityStatus
         * key, which maintenance messages also write; whichever writes last is what readers see.
         */
        private void updateStatusForOnlineUpgrade(
                String nodeId,
                OnlineUpgradeResult result) {
            long now = Clock.instance().getCurrentTimeMillis();
            OnlineUpgradeStatus.Builder builder = OnlineUpgradeStatus.newBuilder();
            UpgradeServerReachabilityStatus.Builder statusBuilder =
                UpgradeServerReachabilityStatus.newBuilder();
            statusBuilder.setTimestamp(now);
            statusBuilder.setReachable(false);
            if (result.getErrorCode() == ERROR_CODE.FAILED.getValue()) {
                statusBuilder.setErrorMessage(result.getErrorDetails());
                builder.setState(OnlineUpgradeState.U_Failed);
            } else {
                builder.setState(result.isRunning() ? OnlineUpgradeState.U_On : OnlineUpgradeState.U_Off);
                statusBuilder.setErrorMessage(
                        "com.pelvanix.SaasListener.ServiceThriftListener.waitingForConnection");
            }
            builder.setTimestamp(now);
            statusBuilder.setOnlineUpgradeStatus(builder);

            keyValueStore.set(
                0,
                CommonUtils.getStatusKey(
                            CommonUtils.getDIDFromSystemProperties(),
                            nodeId,
                            UpgradeServerReachabilityStatus.class.getSimpleName()),
                java.util.Base64.getEncoder().encodeToString(statusBuilder.build().toByteArray()),
                Long.MAX_VALUE);
        }

        public OnlineUpgradeResult enableOnlineUpgrade(String customerId, String nodeId)
                                                    throws TException {
            OnlineUpgradeResult result = enableOnlineUpgradeInternal(customerId, nodeId);
            updateStatusForOnlineUpgrade(nodeId, result);
            return result;
        }

        private OnlineUpgradeResult enableOnlineUpgradeInternal(String customerId, String nodeId) {
            logger.info("Enabling online upgrade for customerId {} nodeId {}", customerId, nodeId);

            // Locally, online upgrade is switched by a marker file; exit code 0 from touch counts
            // as enabled.
            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runCommand(
                        "touch /home/ubuntu/build-target/deployment/.enableOnlineUpgrade");
                    boolean running = (ret == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        running ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(running);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedEnablingOnlineUpgradeFor",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.ENABLE_ONLINE_UPGRADE);
        }

        public OnlineUpgradeResult disableOnlineUpgrade(String customerId, String nodeId)
                                                        throws TException {
            OnlineUpgradeResult result = disableOnlineUpgradeInternal(customerId, nodeId);
            updateStatusForOnlineUpgrade(nodeId, result);
            return result;
        }

        private OnlineUpgradeResult disableOnlineUpgradeInternal(String customerId, String nodeId) {
            logger.info("Disabling online upgrade for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    // rm -f exits 0 even when the file is already gone, so disabling twice still
                    // succeeds.
                    int ret = ScriptUtils.runCommand(
                        "rm -f /home/ubuntu/build-target/deployment/.enableOnlineUpgrade");
                    boolean notRunning = (ret == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        notRunning ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(!notRunning);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedDisablingOnlineUpgradeFor",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.DISABLE_ONLINE_UPGRADE);
        }

        public OnlineUpgradeResult checkOnlineUpgrade(String customerId, String nodeId) {
            logger.info("Checking online upgrade for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    // Running means some line of the status file contains both Upgrade and Passed.
                    boolean running = (ScriptUtils.runCommand(
                                         "grep Upgrade /home/ubuntu/build-target/deployment/appliance.status|grep Passed") == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        ERROR_CODE.SUCCEEDED.getValue(), "");
                    result.setRunning(running);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedCheckingOnlineUpgradeStatus",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.CHECK_ONLINE_UPGRADE);
        }

        public Result sendUpgradeTargetManifest(
                String customerId,
                String nodeId,
                ByteBuffer manifest) {
            return sendUpgradeTargetManifestMessage(customerId, nodeId, manifest);
        }

        /**
         * Combines this customer's node listing with the system's model key and the customer's
         * flow count; a store failure surfaces as TException.
         */
        public SystemInfo getSystemInfo(int customerId) throws TException {
            SystemInfo systemInfo = new SystemInfo();

            List<NodeInfo> nodeInfoList = getNodesInfo(String.valueOf(customerId)).
                    getNodesInfoList();

            systemInfo.setNodesInfoList(nodeInfoList);

            try {
                // The system is looked up without a customer id, while the flow count is this
                // customer's.
                NISystem niSystem = niSystemService.getNISystem(Clock.instance()
                    .getCurrentTimeMillis());
                if (null != niSystem){
                    systemInfo.setModelKey(niSystem.getModelKey().getKey());
                    systemInfo.setFlowCount(flowStatsService
                        .getTenantFlowCount(customerId)
                        .intValue());
                }
            } catch (Exception e) {
                logger.error("unable to fetch system info from config store");
                throw new TException("unable to fetch system info from config store", e);
            }
            return systemInfo;
        }

        public Result createTenantSystem(int customerId) {
            try {
                niSystemService.getOrCreateTenantSystem(customerId,
                                            Clock.instance().getCurrentTimeMillis());
                // Change SDMs are published after creating the system; deletion below publishes
                // none.
                changeEventsPublisher.publishChangeSDMs();
            } catch (Exception e) {
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }

            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        public Result deleteTenantSystem(int customerId) {
            try {
                niSystemService.deleteNITenantSystem(customerId,
                                    Clock.instance().getCurrentTimeMillis());
            } catch (Exception e) {
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        /**
         * Registers the platform under the super tenant if init did not; an unknown host becomes
         * UNKNOWN_HOST and other errors propagate.
         */
        public Result createPlatformNode() {
            if (!isPlatformRegistered) {
                int platformOwner = customerIdService.getSuperTenantId();
                try {
                    registerPlatform(platformOwner);
                } catch (UnknownHostException e) {
                    return new Result(ERROR_CODE.UNKNOWN_HOST.getValue(), e.getMessage());
                }
            }
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        /**
         * Splits traps and syslogs by IID and sends one request per IID and kind, so an IID with
         * both gets two. A group that throws is only logged and adds no result, so the list can be
         * shorter than the number of groups; traps for A, A and B give two requests.
         */
        @Override
        public ResultList sendNotifications
            (String customerId,
            ByteBuffer proxyNotificationRequestBuffer) {
            ProxyNotificationRequest request;
            try {
                request = ProxyNotificationRequest.parseFrom(
                    TBaseHelper.byteBufferToByteArray(proxyNotificationRequestBuffer));
            } catch (InvalidProtocolBufferException e) {
                logger.error("Failed parsing request. reason:{}", e.getUnfinishedMessage());
                return new ResultList(Lists.newArrayList(
                    new Result(ERROR_CODE.FAILED_SENDING_NOTIFICATIONS.getValue(),
                            "com.pelvanix.SaasListener.ServiceThriftListener.failedParsingRequest")));
            }
            logger.info("DEBUG: Processing: {}",
                TextFormat.printToString(request));
            List<Result> results = Lists.newArrayList();
            // Group SNMP traps and syslogs by IID and send each group separately
            if (request.getSnmpTrapsCount() > 0) {
                logger.info("Processing SNMP Traps");
                // Multimaps.index keeps each IID's items in their original order.
                Multimap<String, SnmpTrapRequest> iidToSNMPTraps
                        = Multimaps.index(request.getSnmpTrapsList(),
                                item -> item.getIid());

                logger.info("DEBUG: Produced map: {}", iidToSNMPTraps);

                iidToSNMPTraps.asMap()
                        .forEach((iid, traps) -> {
                            try {
                                ProxyNotificationRequest snmpRequest =
                                        ProxyNotificationRequest.newBuilder()
                                        .addAllSnmpTraps(traps)
                                        .build();
                                // Send out SNMP traps for a specific IID
                                results.add(sendNotificationInternal(customerId, iid,
                                        snmpRequest));
                            } catch (Exception e) {
                                logger.error("Failed sending notifications to {}, reason:{}", iid,
                                        e.getMessage());
                            }
                        });
            }
            if (request.getSyslogsCount() > 0) {
                logger.info("Processing Syslog Messages");
                Multimap<String, SyslogMessageRequest> iidToSyslogs
                        = Multimaps.index(request.getSyslogsList(),
                                item -> item.getIid());
                logger.info("DEBUG: Produced map: {}", iidToSyslogs);
                // Send out syslog messages for a specific IID
                iidToSyslogs.asMap()
                        .forEach((iid, messages) -> {
                            try {
                                ProxyNotificationRequest syslogRequest =
                                        ProxyNotificationRequest.newBuilder()
                                                .addAllSyslogs(messages)
                                                .build();
                                results.add(sendNotificationInternal(customerId, iid, syslogRequest));
                            } catch (Exception e) {
                                logger.error("Failed sending notifications to {}, reason:{}", iid,
                                        e.getMessage());
                            }
                        });
            }
            return new ResultList(results);
        }

        /**
         * The IID must be one of the customer's own collectors, or this throws. On a failed code
         * each error line is tagged with the collector's address and name: e1 and e2 from
         * collector cl1 at address X become e1 on Collector X (cl1) and e2 on Collector X (cl1).
         */
        private Result sendNotificationInternal(String customerId, String iid, ProxyNotificationRequest request) throws Exception {
            Set<String> collectorIds = getCollectorIds(customerId);
            if (!collectorIds.contains(iid)) {
                throw new RuntimeException("Unknown proxy id:" + iid);
            }

            String requestId = UUID.randomUUID().toString();
            SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                    .setType(SaasIncomingMessageType.SEND_NOTIFICATIONS).
                            setPayload(ByteString.copyFrom(request.toByteArray()));
            SaasResponseMessage response = sendMessageToCollector(customerId, iid,
                    ByteBuffer.wrap(message.build().toByteArray()), true);
            if (response == null) {
                return new Result(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener.ServiceThriftListener" +
                        ".failedToGetResponseFrom");
            }
            // On failure, tag each error line with the collector's address and name.
            String errorDetails = response.getErrorDetails();
            // Successful replies keep their error details as sent.
            if (response.getResultCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                NodeInfo collectorInfo = nodeStorageAdaptor.getNode(Integer.parseInt(customerId), iid, true, Clock.instance().getCurrentTimeMillis());
                if (collectorInfo != null) {
                    String nickName = collectorInfo.name;
                    String ipAddress = collectorInfo.ipAddress;
                    errorDetails = Joiner.on("\n").join(Stream.of(errorDetails.split("\n"))
                            .map(orig -> String.format("%s on Collector %s (%s)", orig, ipAddress, nickName))
                            .collect(Collectors.toList()));
                }
            }
            return new Result(response.getResultCode(), errorDetails);
        }

        /**
         * Checks the node belongs to the customer, forwards the manifest bytes and relays the
         * proxy's result.
         */
        private Result sendUpgradeTargetManifestMessage(String customerId, String nodeId, ByteBuffer manifest) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new Result(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String saasRequestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(saasRequestId)
                        .setType(SaasIncomingMessageType.SEND_UPGRADE_TARGET_MANIFEST)
                        .setPayload(ByteString.copyFrom(manifest));
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                if (response == null) {
                    return new Result(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener.ServiceThriftListener" +
                            ".failedToGetResponseFrom");
                }
                return new Result(response.getResultCode(), response.getErrorDetails());
            } catch (Exception e) {
                String message = String.format("Caught exception in sending upgrade target manifest for customerId %s nodeId %s", customerId, nodeId);
                logger.error(message, e);
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
        }

        /**
         * Returns SUCCEEDED at once and builds the bundle on the support-bundle pool: evicts old
         * bundles, creates one locally or asks the proxy, publishes the file at the path
         * saveSupportBundle writes to, and records the outcome. The stored status changes only
         * while still PENDING, and a request with no stored entry counts as PENDING.
         */
        public Result createSupportBundle(String customerId, String nodeId, String requestId, List<String>
                evictionRequestIds) {
            logger.info("Request support bundle for customerId {} requestId {} nodeId {}", customerId, requestId,
                    nodeId);
            // The bundle is built in the background; the caller gets an immediate result.
            supportBundleExecutor.submit(() -> {
                int cidInt = Integer.parseInt(customerId);
                String nodeType = isLocalNodeId(nodeId) ? "platform" : "proxy";

                // get maxfiles value from policy store
                SupportRequestStore.Policy policy = supportRequestStore.getPolicy(SupportRequests.Type.SUPPORT_BUNDLE);
                // A missing policy leaves maxFiles null for the eviction scripts and the proxy
                // request.
                Integer maxFiles = policy != null ? policy.getMaxRequests() : null;

                // Eviction failures are logged and do not stop creation.
                try {
                    // evict local and published bundle files
                    ScriptUtils.evictLocalSupportBundles(nodeType, nodeId, evictionRequestIds, maxFiles);
                    ScriptUtils.evictPublishedSupportBundles(nodeType, nodeId, evictionRequestIds, maxFiles);
                } catch (Exception e) {
                    logger.error("Caught exception in evicting support bundles", e);
                }

                String msg = "";
                Request.Status status;
                try {
                    if (isLocalNodeId(nodeId)) {
                        String supportBundle = ScriptUtils.createSupportBundle(nodeType, nodeId, requestId,
                                ScriptUtils.getSupportBundleScriptTimeout(policyManager, cidInt));
                        if (supportBundle != null) {
                            ScriptUtils.publishSupportBundle(supportBundle);
                            status = Request.Status.DONE;
                        } else {
                            status = Request.Status.FAILED;
                            msg = "Error creating support bundle";
                        }
                    } else {
                        // The proxy's reply only reports success; the file itself is expected at
                        // the bundle path when it arrives.
                        Result result = sendSupportBundleMessage(customerId, nodeId, requestId, maxFiles);
                        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
                            ScriptUtils.publishSupportBundle(ScriptUtils.getSupportBundlePath(
                                    ScriptUtils.getSupportBundleFilename(nodeType, nodeId, requestId)));
                            status = Request.Status.DONE;
                        } else {
                            status = Request.Status.FAILED;
                            msg = result.getErrorDetails();
                        }
                    }
                } catch (Exception e) {
                    logger.error("Caught exception while creating support bundle", e);
                    status = Request.Status.FAILED;
                    msg = "Caught exception while creating support bundle";
                    // A failure during the midnight (UTC) hour may overlap a scheduled support bundle run
                    DateTime now = DateTime.now(DateTimeZone.UTC);
                    if (now.getHourOfDay() == 0) {
                        msg = "Caught exception while creating support bundle. Scheduled invocation may be " +
                                "in progress. Please retry after some time.";
                    }
                }
                try {
                    byte[] payload = null;

                    List<Request> sbRequests = supportRequestStore.getRequests(cidInt,
                            SupportRequests.Type.SUPPORT_BUNDLE);
                    Request.Status storedStatus = Request.Status.PENDING;
                    for (Request r : sbRequests) {
                        // Node and request ids are matched ignoring case.
                        if (nodeId.equalsIgnoreCase(r.getNodeId()) && requestId.equalsIgnoreCase(r.getRequestId())) {
                            storedStatus = r.getStatus();
                            break;
                        }
                    }

                    // Only requests that are still pending get their status updated
                    if (storedStatus == Request.Status.PENDING) {
                        if (status == Request.Status.DONE) {
                            // With the %s template the URL is the bundle file name.
                            String url = String.format(SUPPORT_BUNDLE_URL_TEMPLATE, ScriptUtils.getSupportBundleFilename(nodeType, nodeId,
                                    requestId));
                            payload = SupportBundle.newBuilder().setUrl(url).build().toByteArray();
                        }

                        supportRequestStore.updateRequestStatus(cidInt,
                                SupportRequests.Type.SUPPORT_BUNDLE,
                                nodeId, requestId, status, msg, payload);
                    }
                } catch (Exception e) {
                    logger.error("Caught exception while updating request status", e);
                }
            });
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        /**
         * Writes one chunk of a bundle at offset, creating parent directories and the file as
         * needed. An offset above 1 GiB or a file name with path parts returns FAILED; I/O errors
         * become RuntimeException, and the file is closed in finally.
         */
        public ERROR_CODE saveSupportBundle(String nodeId, String requestId, int offset, ByteBuffer log) {
            // Reject write offsets beyond 1 GiB.
            if (offset > MAX_SUPPORT_BUNDLE_OFFSET) {
                logger.error("Offset too big when trying to save log. nodeId {} requestId {} offset {}", nodeId,
                        requestId, offset);
                return ERROR_CODE.FAILED;
            }
            // Local node ids get platform bundle names, any other id a proxy bundle name.
            String nodeType = isLocalNodeId(nodeId) ? "platform" : "proxy";
            String bundleFilename = ScriptUtils.getSupportBundleFilename(nodeType, nodeId, requestId);
            if (!isPlainFileName(bundleFilename)) {
                logger.error("Invalid support bundle name when trying to save log. nodeId {} requestId {}", nodeId,
                        requestId);
                return ERROR_CODE.FAILED;
            }
            File supportBundle = new File(ScriptUtils.getSupportBundlePath(bundleFilename));

            logger.info("Saving support bundle to {} at offset {}", supportBundle.getAbsolutePath(), offset);
            RandomAccessFile raf = null;
            try {
                supportBundle.getParentFile().mkdirs();
                raf = new RandomAccessFile(supportBundle, "rw");
                // Seeking past the end extends the file, so chunks may arrive in any order.
                raf.seek(offset);
                raf.write(TBaseHelper.byteBufferToByteArray(log));
                return ERROR_CODE.SUCCEEDED;
            } catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException("Error saving support bundle to " + supportBundle.getAbsolutePath(), e);
            } finally {
                CommonUtils.closeQuietly(raf);
            }
        }

        /**
         * True only for a bare name: b.tgz passes, while x/y, ../x, a single dot, two dots and the
         * empty string fail.
         */
        private static boolean isPlainFileName(String name) {
            return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                    && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                    && new File(name).getName().equals(name);
        }

        /**
         * Sends CREATE_SUPPORT_BUNDLE with the node, request id and optional max files, waiting up
         * to 10 minutes.
         */
        private Result sendSupportBundleMessage(String customerId, String nodeId, String requestId, Integer maxFiles) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new Result(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String saasRequestId = UUID.randomUUID().toString();

                SupportBundleRequest.Builder bundleRequest = SupportBundleRequest.newBuilder().setNodeId(nodeId)
                        .setRequestId(requestId);
                if (maxFiles != null) {
                    bundleRequest.setMaxFiles(maxFiles);
                }

                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(saasRequestId)
                        .setType(SaasIncomingMessageType.CREATE_SUPPORT_BUNDLE)
                        .setPayload(ByteString.copyFrom(bundleRequest.build().toByteArray()));
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true
                                , SUPPORT_BUNDLE_REQUEST_TIMEOUT, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
                if (response == null) {
                    return new Result(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener.ServiceThriftListener" +
                            ".failedToGetResponseFrom");
                }
                return new Result(response.getResultCode(), response.getErrorDetails());
            } catch (Exception e) {
                String message = String.format("Caught exception for customerId %s nodeId %s", customerId, nodeId);
                logger.error(message, e);
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
        }

        /**
         * A node is local when its id equals this process's instance id.
         */
        private boolean isLocalNodeId(String nodeId) {
            String localNodeId = CommonUtils.getIIDFromSystemProperties();
            return localNodeId.equals(nodeId);
        }

        /**
         * The customer's own collector ids from the newline list; shared proxies are not included.
         */
        private Set<String> getCollectorIds(String customerId) throws Exception {
            Set<String> ret = Sets.newHashSet();
            int cid = Integer.parseInt(customerId);
            String collectorIds = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors
                    (cid)).get();
            if (NullOrEmpty.isFalse(collectorIds, true)) {
                ret.addAll(Arrays.asList(collectorIds.split("\n")));
            }
            return ret;
        }

        /**
         * The reply payload is parsed as SupportTunnelInfo even for a failed code; an empty
         * payload parses to the default with running false. No reply gives FAILED with the
         * in-progress message key.
         */
        private SupportTunnelResult sendSupportTunnelMessage(String customerId, String nodeId, SaasIncomingMessageType messageType) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new SupportTunnelResult(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String requestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                        .setType(messageType).setPayload(ByteString.EMPTY);
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                if (response == null) {
                    return new SupportTunnelResult(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener" +
                            ".ServiceThriftListener.requestInProgress");
                }

                SupportTunnelInfo tunnelInfo = SupportTunnelInfo.parseFrom(response.getPayload().toByteArray());
                SupportTunnelResult result = new SupportTunnelResult(response.getResultCode(), response.getErrorDetails());
                result.setRunning(tunnelInfo.getRunning());
                logger.info("SupportTunnelResult: {}", result.toString());
                return result;
            } catch (Exception e) {
                String message = String.format("sendSupportTunnelMessage: caught exception for customerId %s nodeId %s"
                        , customerId, nodeId);
                logger.error(message, e);
                return new SupportTunnelResult(ERROR_CODE.FAILED.getValue(),
                        "com.pelvanix.SaasListener.ServiceThriftListener.requestFailedPleaseRetry");
            }
        }

        /**
         * Same handling as the tunnel message, with OnlineUpgradeInfo as the payload.
         */
        private OnlineUpgradeResult sendOnlineUpgradeMessage(String customerId, String nodeId, SaasIncomingMessageType messageType) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new OnlineUpgradeResult(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String requestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                        .setType(messageType).setPayload(ByteString.EMPTY);
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                if (response == null) {
                    return new OnlineUpgradeResult(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener" +
                            ".ServiceThriftListener.requestInProgress");
                }

                OnlineUpgradeInfo onlineUpgradeInfo = OnlineUpgradeInfo.parseFrom(response.getPayload().toByteArray());
                OnlineUpgradeResult result = new OnlineUpgradeResult(response.getResultCode(), response.getErrorDetails());
                result.setRunning(onlineUpgradeInfo.getRunning());
                return result;
            } catch (Exception e) {
                String message = String.format("sendOnlineUpgradeMessage: caught exception for customerId %s nodeId %s"
                        , customerId, nodeId);
                logger.error(message, e);
                return new OnlineUpgradeResult(ERROR_CODE.FAILED.getValue(),
                        "com.pelvanix.SaasListener.ServiceThriftListener.requestFailedPleaseRetry");
            }
        }

        @Override
        public boolean isVDSFlowDPConfigured(String customerId, String collectorId) {
            return (getFlowVdsConfig(customerId, collectorId) != null);
        }

        /**
         * Returns the first FLOWVDS config on the collector, or null.
         */
        @Override
        public DataSourceConfiguration getFlowVdsConfig(String customerId, String collectorId) {
            List<DataSourceConfiguration> dsConfigList = fetchDataProviderListFromKeyValueStore(customerId,
                    collectorId, false);
            for (DataSourceConfiguration dsConfig : dsConfigList) {
                if (SupportedDataSourceEnum.FLOWVDS.equals(dsConfig.getDataSource())) {
                    return dsConfig;
                }
            }
            return null;
        }

        /**
         * Filters the configs on all the customer's own and shared proxies by type.
         */
        private static List<DataSourceConfiguration> getDSConfigs(SupportedDataSourceEnum dataSourceEnum,
                                                                  String customerId) {
            Set<DataSourceConfiguration> dsConfigList = fetchDataProviderListForAllCollectorsFromKeyValueStore
                    (customerId, false);
            List<DataSourceConfiguration> dataSourceConfigurations = Lists.newArrayList();
            for (DataSourceConfiguration dsConfig : dsConfigList) {
                if (dataSourceEnum.equals(dsConfig.getDataSource())) {
                    dataSourceConfigurations.add(dsConfig);
                }
            }
            return dataSourceConfigurations;
        }

        /**
         * Get the Data Source list. Check all collectors
         */
        public GetDataSourceListResult getDataSourceList(String customerId) {
            logger.info("getDataSourceList called for customer id : {}", customerId);
            GetDataSourceListResult result = new GetDataSourceListResult();
            // The linked set drops equal configs while keeping fetch order.
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            //Add data sources from all collectors.
            dataSourceConfigurations.addAll(fetchDataProviderListForAllCollectorsFromKeyValueStore(customerId, true));
            result.setDataSourceList(Lists.newArrayList(dataSourceConfigurations));
            return result;
        }

        /**
         * Only the tenant's own proxies; a failure is logged and gives an empty result.
         */
        public GetDataSourceListResult getTenantProxyDataSourceList(String customerId) {
            GetDataSourceListResult result = new GetDataSourceListResult();
            try {
                logger.info("getTenantProxyDataSourceList called for customer id : {}", customerId);
                List<String> tenantProxies = KeyValueStoreUtils.getCollectorIdList(Integer.valueOf(customerId), keyValueStore);
                result.setDataSourceList(Lists.newArrayList(getDataSourcesForProxies(customerId, tenantProxies)));
            } catch (Exception e) {
                logger.error("Failed getting all tenant proxy datasources", e);
            }
            return result;
        }

        /**
         * Shared proxies of the super tenant, with this customer's data sources on them.
         */
        public GetDataSourceListResult getSharedProxyDataSourceList(String customerId) {
            GetDataSourceListResult result = new GetDataSourceListResult();
            try {
                logger.info("getSharedProxyDataSourceList called for customer id : {}", customerId);
                List<String> sharedProxies = SaasUtilities.getSuperTenantProxies(keyValueStore);
                result.setDataSourceList(Lists.newArrayList(getDataSourcesForProxies(customerId, sharedProxies)));
            } catch (Exception e) {
                logger.error("Failed getting all shared proxy datasources", e);
            }
            return result;
        }

        private Set<DataSourceConfiguration> getDataSourcesForProxies(String customerId, List<String> proxies) {
            logger.info("getDataSourcesForProxies called for customer id : {}", customerId);
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            dataSourceConfigurations.addAll(fetchDataProviderListCollectorsFromKeyValueStore(customerId, true, proxies));
            return dataSourceConfigurations;
        }

        public GetDataSourceMapByDpIdsResult getDataSourceMapByDpIds(String customerId, List<String> dpIds) {
            logger.info("getDataSourceMapByDpIds called for customer id : {}", customerId);
            GetDataSourceMapByDpIdsResult result = new GetDataSourceMapByDpIdsResult();
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            dataSourceConfigurations.addAll(fetchDataProvidersListByIds(Sets.newHashSet(dpIds), customerId, true));
            // groupingBy does not accept a null key, so every config returned here must carry a
            // collector id.
            Map<String, List<DataSourceConfiguration>> collectorIdToDPListMap = dataSourceConfigurations.stream()
                    .collect(Collectors.groupingBy(DataSourceConfigurationHelper::getCollectorId));
            result.setCollectorIdToDatasources(collectorIdToDPListMap);
            return result;
        }

        public GetAllDataSourceMapResult getAllDataSourcesMap() {
            logger.info("getAllDataSourcesMap called");
            GetAllDataSourceMapResult result = new GetAllDataSourceMapResult();
            Map<String, List<DataSourceConfiguration>> map = Maps.newHashMap();
            try {
                // A null state filter is passed when listing customers; one customer's failure
                // ends the whole loop, which is logged and returns what was gathered so far.
                customerStore.listAllCustomers(null).get().forEach(customerId -> {
                    Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
                    dataSourceConfigurations.addAll(fetchDataProviderListForAllCollectorsFromKeyValueStore(String.valueOf(customerId), true));
                    map.put(String.valueOf(customerId), Lists.newArrayList(dataSourceConfigurations));
                });
            } catch (Exception e) {
                logger.error("Failed getting all datasources", e);
            }
            result.setCustomerIdToDatasources(map);
            return result;
        }

        /**
         * Fetches each listed collector's providers and merges them; a failure is logged and
         * returns what was gathered so far.
         */
        private static Set<DataSourceConfiguration> fetchDataProviderListCollectorsFromKeyValueStore(String customerId,
                boolean rearrange, List<String> collectors) {
            Set<DataSourceConfiguration> list = Sets.newLinkedHashSet();
            try {
                if (NullOrEmpty.isFalse(collectors)) {
                    for (String collectorId : collectors) {
                        long startMillis = System.currentTimeMillis();
                        list.addAll(fetchDataProviderListFromKeyValueStore(customerId, collectorId, rearrange));
                        logger.info("Time to fetch DP info for collector-{} = {}", collectorId, System.currentTimeMillis() - startMillis);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed fetching Data Provider List for all collectors for customer id {}", customerId, e);
            }
            return list;
        }

        /**
         * Unlike the fetch it wraps, a failure listing proxies is rethrown unchecked.
         */
        private static Set<DataSourceConfiguration> fetchDataProviderListForAllCollectorsFromKeyValueStore(String customerId,
                boolean rearrange) {
            try {
                List<String> allCollectors = SaasUtilities.getSharedAndOwnedProxiesForCustomer(customerId, keyValueStore);
                return fetchDataProviderListCollectorsFromKeyValueStore(customerId, rearrange, allCollectors);
            } catch (Exception e) {
                logger.error("Failed fetching Data Provider List for all collectors for customer id {}", customerId, e);
                throw new RuntimeException(e);
            }
        }

        private static List<DataSourceConfiguration> fetchDataProviderListFromKeyValueStore(String customerId,
                String collectorId, boolean rearrange) {
            Set<String> dataProviderIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, keyValueStore);
            return fetchDataProvidersListByIds(dataProviderIds, customerId, rearrange);
        }

        /**
         * Loads every provider config in parallel on saasExec, clearing secrets and filling state
         * and status. Missing configs are dropped; if any task throws, allAsList fails and the
         * whole call throws. With rearrangeGcpDps the list is reordered by
         * DPConnectionConfigUtils.
         */
        private static List<DataSourceConfiguration> fetchDataProvidersListByIds(Set<String> dataProviderIds, String customerId, boolean rearrangeGcpDps) {
            List<ListenableFuture<DataSourceConfiguration>> futures = Lists.newArrayList();
            for (String dpId : dataProviderIds) {
                futures.add(saasExec.submit(() -> {
                    try {
                        long startMillis = System.currentTimeMillis();
                        DataSourceConfiguration dsConfig = DPConnectionConfigUtils.getDataSourceConfigFromDB(customerId, dpId, adaptor);
                        if (dsConfig == null) {
                            return null;
                        }

                        // Passwords are cleared before the config leaves the platform.
                        DataSourceConfigurationHelper.clearPasswords(dsConfig);

                        if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSXT) {
                            DataSourceConfigurationHelper.clearWebhookUrl(dsConfig);
                        }
                        try {
                            // State and status failures are logged per config, which is still
                            // returned.
                            DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, false);
                        } catch (Exception e) {
                            logger.error("Could not fill DP state for: " + customerId + " : " + dpId, e);
                        }
                        try {
                            fillDPStatus(customerId, dpId, dsConfig);
                        } catch (Exception e) {
                            logger.error("Could not fill DP status for: " + customerId + " : " + dpId, e);
                        }
                        //No need to show the refresh token to UI
                        if (dsConfig.dataSource == SupportedDataSourceEnum.POLICYMANAGER) {
                            DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "csp-refresh-token");
                        }

                        logger.info("time taken to fetch dpid={} time={}", dpId, System.currentTimeMillis() - startMillis);

                        return dsConfig;
                    } catch (Exception e) {
                        logger.error("retrieving dataProvider failed for {}", dpId, e);
                        throw new RuntimeException(e);
                    }
                }));
            }
            try {
                // The copy is needed because allAsList returns a list removeIf may not modify.
                List<DataSourceConfiguration> configurations = new ArrayList<>(Futures.allAsList(futures).get());
                configurations.removeIf(Objects::isNull);
                if (!rearrangeGcpDps) {
                    return configurations;
                }

                return DPConnectionConfigUtils.rearrangeDPs(configurations);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * Reads <TYPE>.lastCollectionLagThreshold.minutes for the model key's object type,
         * defaulting to 60.
         */
        private static Long getLastCollectionLagThreshold(ModelKey mk) {
            String dsObjectType = ObjectType.valueOf(mk.getObjectType()).name();
            return policyManager.getSystemValue(mk.getCustomerId(),
                    IPolicyManager.NAMESPACE.LASTCOLLECTIONLAGTHRESHOLD.value,
                    String.format("%s.lastCollectionLagThreshold.minutes", dsObjectType), 60L);
        }

        /**
         * Fills display values of one config from its stored health status: health and error code,
         * certificate change details, health payload entries, VM and child counts, flow counts and
         * times, then the final health after lag checks. Without a stored status it reports
         * Waiting for initial connection as SUCCEEDED with collection time -1.
         */
        private static void fillDPStatus(String customerId, String dpId, DataSourceConfiguration dsConfig) {
            final int MAX_AUTO_ACCEPT_COUNT = 1;
            DPHealthStatus dpHealthStatus = DPConnectionConfigUtils.getDpHealthStatusFromDB(keyValueStore, customerId, dpId);
            HealthEnum collectionStatus = null;
            ERROR_CODE errorCode = ERROR_CODE.FAILED;
            String errorMsg = "";
            String dSCertValidation = policyManager.getSystemValue(Integer.parseInt(customerId), IPolicyManager.NAMESPACE.UI_POLICY.value,
                    IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value, "AUTO");
            long collectionTime;
            if (dpHealthStatus != null) {
                collectionStatus = dpHealthStatus.getHealthReport().getHealth();
                if (dpHealthStatus.getHealthReport().hasHealthErrorCode()) {
                    String errCode = dpHealthStatus.getHealthReport().getHealthErrorCode();
                    // An unknown stored code is logged and leaves FAILED.
                    try {
                        errorCode = ERROR_CODE.valueOf(errCode);
                    } catch (Exception e) {
                        logger.error("Could not convert {} to ERROR_CODE", errCode);
                    }
                }

                Pair<String, String> certificateNThumbprint = getChangedCerts(dpHealthStatus.getHealthReport());
                if (null != certificateNThumbprint) {
                    String certificate = certificateNThumbprint.getLeft();
                    if (NullOrEmpty.isFalse(certificate)) {
                        DPConnectionConfigUtils.setDPValue(dsConfig, "new.certificate", certificate, true);
                    }
                    String thumbprint = certificateNThumbprint.getRight();
                    if (NullOrEmpty.isFalse(thumbprint)) {
                        DPConnectionConfigUtils.setDPValue(dsConfig, "new.thumb.print", thumbprint, true);
                    }
                    // Under AUTO a source with an auto-acceptance count of 0 or 1 is shown
                    // HEALTHY; 2 or more keeps the stored code and health.
                    if (dSCertValidation.equals("AUTO")) {
                        int autoAcceptanceCount =
                                getAutoAcceptCount(dpHealthStatus.getDpId());
                        if (autoAcceptanceCount <= MAX_AUTO_ACCEPT_COUNT) {
                            errorCode = ERROR_CODE.SUCCEEDED;
                            collectionStatus = HealthEnum.HEALTHY;
                        }
                    }
                }
                if (dpHealthStatus.getHealthReport().hasHealthPayload()) {
                    // A JSON health payload is copied key by key into the config's values.
                    String healthPayload = dpHealthStatus.getHealthReport().getHealthPayload();
                    if (NullOrEmpty.isFalse(healthPayload, true)) {
                        try {
                            Map<String, String> healthMap = new ObjectMapper().readValue(healthPayload, Map.class);
                            logger.info("DEBUG: map: {}", healthMap);
                            if (NullOrEmpty.isFalse(healthMap))
                                for (Map.Entry<String, String> entry : healthMap.entrySet()) {
                                    DPConnectionConfigUtils.setDPValue(dsConfig, entry.getKey(), entry.getValue(), true);
                                }
                        } catch (IOException e) {
                            logger.error("Failed deserializing healthMessage");
                        }
                    }
                }

                // VM count is set only when the stats carry it.
                if (dpHealthStatus.hasDpStats() && dpHealthStatus.getDpStats().hasNumberOfVMs()) {
                    DPConnectionConfigUtils.setDPValue(dsConfig, "vmCount", String.valueOf(dpHealthStatus.getDpStats().getNumberOfVMs()), true);
                }

                // Fill no of child datasources
                fillDPChildDSCount(customerId, dsConfig);

                // The stored last collection time drives the lag check below.
                collectionTime = dpHealthStatus.getLastCollectionTime();

                try {
                    FlowDPStatuses.FlowDPStatus flowDPStatus = null;
                    FlowDPStatuses flowDPStatuses = null;
                    logger.info("trying to fetch flow statuses for {} dpid: {}", dsConfig.dataSource, dpId);
                    // For one data source type, reporter info is gathered from every collector of
                    // the customer, keeping the latest reported second; for others the first
                    // status of the custom or stored flow statuses is used. A collector-list
                    // failure is thrown and caught by the outer handler.
                    if (SupportedDataSourceEnum.VELOCLOUD.equals(dsConfig.dataSource)) {
                        // fetch flow DPStatuses by iterating over all collectors.
                        List<String> collectorIds = Lists.newArrayList();
                        int cid = Integer.parseInt(customerId);
                        try {
                            String nodeIdStr = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors(cid)).get();
                            if (NullOrEmpty.isFalse(nodeIdStr, true)) {
                                collectorIds.addAll(Arrays.asList(nodeIdStr.split("\n")));
                            }
                        } catch (Exception e) {
                            logger.error("Failed getting collector ids for customer {}", customerId, e);
                            throw new TException("Failed getting collector ids", e);
                        }

                        int lastReportedTime = 0;
                        List<FlowDPStatuses.FlowDPStatus.ReporterInfo> reporterInfoList = new ArrayList<>();
                        for (String collectorId : collectorIds) {
                            flowDPStatuses = DPUtils.getFlowDPStatuses(cid, keyValueStore, SaasKeyValKeys.getDpStatusIdForVCO(dpId, collectorId));
                            if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                                reporterInfoList.addAll(flowDPStatuses.getStatusList().iterator().next().getReporterInfoList());
                                for (FlowDPStatuses.FlowDPStatus.ReporterInfo reporterInfo : flowDPStatuses.getStatusList().iterator().next().getReporterInfoList()) {
                                    if (reporterInfo.getLastReportedSec() > lastReportedTime) {
                                        lastReportedTime = reporterInfo.getLastReportedSec();
                                    }
                                }
                            }
                        }

                        logger.info("reporter info accumulated count : {} and lastreportedtime : {}", reporterInfoList.size(), lastReportedTime);

                        FlowDPStatuses.FlowDPStatus.Builder flowDPStatusBuilder = FlowDPStatuses.FlowDPStatus.newBuilder();
                        flowDPStatusBuilder.addAllReporterInfo(reporterInfoList);
                        flowDPStatusBuilder.setDpId(dpId);
                        if (lastReportedTime > 0) {
                            flowDPStatusBuilder.setLastReportedSec(lastReportedTime);
                        }
                        flowDPStatus = flowDPStatusBuilder.build();
                    } else {
                        try {
                            if (dpHealthStatus.hasCustomStatus()) {
                                flowDPStatuses = FlowDPStatuses.parseFrom(dpHealthStatus.getCustomStatus());
                            } else {
                                flowDPStatuses = DPUtils.getFlowDPStatuses(Integer.valueOf(customerId), keyValueStore, dpId);
                            }

                        } catch (Exception e) {
                            logger.error("unable to parse information for Flow. dpId :{} ", dpId, e);
                        }

                        if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                            flowDPStatus = flowDPStatuses.getStatusList().iterator().next();
                        }
                    }
                    if (null != flowDPStatus) {
                        String dsModelKey = DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey");
                        if (NullOrEmpty.isFalse(dsModelKey)) {
                            ModelKey dsMK = ModelKey.create(dsModelKey);
                            int cid = Integer.valueOf(customerId);
                            if (flowStatsService.isFlowReporterEnabled(cid, dsMK)) {
                                DPConnectionConfigUtils.setDPValue(dsConfig, "flowCount", Long.toString(flowStatsService.getReporterFlowCount(cid, dsMK).intValue()), true);
                            }
                        }
                        // Seconds become milliseconds: 120 is stored as 120000.
                        DPConnectionConfigUtils.setDPValue(dsConfig, "lastFlowReportedTimestamp", Long.toString(flowDPStatus.getLastReportedSec() * 1000L), true);
                    }
                } catch (Exception e) {
                    logger.error("unable to fetch & set Flow reporter information for dpId: {}", dpId, e);
                }
            } else {
                // No stored status: reported as waiting rather than failed.
                errorMsg = "Waiting for initial connection";
                errorCode = ERROR_CODE.SUCCEEDED;
                collectionTime = -1;
            }

            long currentTime = Clock.instance().getCurrentTimeMillis();
            ModelKey dsModelKey = ModelKey.create(DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey"));

            long thresholdDelay = TimeUnit.MINUTES.toMillis(getLastCollectionLagThreshold(dsModelKey));
            long lastModifiedTime = 0;
            try {
                // A missing or bad modified time stays 0, so with nothing collected yet the
                // two-hour connection check fires at once.
                lastModifiedTime = Long.parseLong(DPConnectionConfigUtils.getValue(dsConfig, "lastModifiedTimestamp", "0"));
            } catch (Exception ignored) {
            }

            long finalTime = collectionTime;

            //Update health-status for active dps and, under manual cert validation, for dps whose data source identifier changed.
            if (DPState.ACTIVE == DPConnectionConfigUtils.getDPState(dsConfig) ||
                    (dSCertValidation.equals("MANUAL") && errorCode == ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED)) {

                // A source with no health status yet (waiting for its initial connection) is
                // HEALTHY; an unhealthy source skips the lag checks, keeping its stored error code.
                HealthEnum finalStatus = collectionStatus != null ? collectionStatus : HealthEnum.HEALTHY;

                if (finalStatus != HealthEnum.UNHEALTHY) {
                    logger.info("Validating last collection status for data source MK: {}, collectionStatus: {}, finalTime: {}, collectionTime: {}, thresholdDelay:{}",
                            dsModelKey.toString(), collectionStatus, finalTime, collectionTime, thresholdDelay);
                    if (errorCode != ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED) {
                        // The lag check is skipped when no health status exists (collectionTime
                        // -1) or nothing has been collected yet (0); the latter is flagged only
                        // after 2 hours as a connection error. With the default threshold of 60
                        // minutes (3,600,000 ms), a collection 3,600,001 ms old is flagged as
                        // COLLECTION_LAG.
                        if (collectionTime > 0 && (currentTime - finalTime) > thresholdDelay) {
                            finalStatus = HealthEnum.UNHEALTHY;
                            errorCode = ERROR_CODE.COLLECTION_LAG;
                            errorMsg = "Last data collection on collector was more than threshold ago";
                        } else if (finalTime == 0 && (currentTime - lastModifiedTime) > TimeUnit.HOURS.toMillis(2)) {
                            finalStatus = HealthEnum.UNHEALTHY;
                            errorCode = ERROR_CODE.CONNECTION_ERROR;
                            errorMsg = "Error connecting to data source";
                        }
                    }
                }

                logger.info("customerId: {}, dpId: {}, collectionStatus: {}, collectionTime: {}, finalStatus: {}, finalTime: {}, errorCode: {}, errorMsg: {}",
                        customerId, dpId, collectionStatus, collectionTime, finalStatus, finalTime, errorCode, errorMsg);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthStatus", finalStatus.name(), true);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthError", errorCode.name(), true);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthErrorCode", String.valueOf(errorCode.getValue()), true);
            }
            // Written for every config regardless of state; -1 when no status exists.
            DPConnectionConfigUtils.setDPValue(dsConfig, "lastActivityTimestamp", Long.toString(finalTime), true);

            DPConnectionConfigUtils.setDPValue(dsConfig, "dpId", dpId, true);
        }

        /**
         * Only master data sources get a child count, from a search counting sources whose manager
         * model key is the master's; a bad customer id returns early and a failed search leaves 0.
         */
        private static void fillDPChildDSCount(String customerId, DataSourceConfiguration dsConfig) {
            String dataSourceHierarchy = DPConnectionConfigUtils.getValue(dsConfig, "dataSourceHierarchy");
            if(NullOrEmpty.isFalse(dataSourceHierarchy) && dataSourceHierarchy.equalsIgnoreCase(DataSourceHierarchy.MASTER.getFriendlyName())) {
                int customerIdVal;

                try {
                    customerIdVal = Integer.parseInt(customerId);
                } catch (Exception ex) {
                    logger.error("Unable to retrieve customer Id ", ex);
                    return;
                }

                int childDataSourcesCount = 0;
                String nickName = DPConnectionConfigUtils.getDPValue(dsConfig, "nickName");
                String masterMK = DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey");

                try {
                    String childDataSourceQuery = String.format(CHILD_DS_QUERY, masterMK);
                    childDataSourcesCount = getSearchUtils().getSearchCountResult(customerIdVal, childDataSourceQuery, QueryContext.QuerySource.SAAS_LISTENER);
                } catch (Exception ex) {
                    logger.error("Unable to fetch child DS count for {}", nickName, ex);
                }

                logger.info("Child Datasources count for {} : {}", nickName, childDataSourcesCount);
                DPConnectionConfigUtils.setDPValue(dsConfig, "childDataSourcesCount", String.valueOf(childDataSourcesCount), true);
            }
        }

        /**
         * Moves every issued request of this collector object back to its dispatch queue without
         * notifying senders, who keep waiting. If a sender times out before redelivery, it no
         * longer finds the request issued, marks it invalid and returns null, and the requeued
         * copy is skipped when dequeued.
         */
        private void resetIssuedStatus(CollectorObject collectorObject,
                                       ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                           messagesToDispatch,
                                       Map<String, CollectorRequest> issuedRequests) {
            List<CollectorRequest> newCollectorRequests = new ArrayList<>();
            List<String> requestsProcessed = new ArrayList<>();
            for (String requestId : issuedRequests.keySet()) {
                CollectorRequest request = issuedRequests.get(requestId);
                if (request.collectorObject.equals(collectorObject)) {
                    requestsProcessed.add(requestId);
                    newCollectorRequests.add(request);
                }
            }
            for (String requestId : requestsProcessed) {
                removeFromIssuedRequest(issuedRequests, requestId, false);
            }

            addAllMessagesToDispatch(collectorObject, newCollectorRequests, messagesToDispatch);
        }

        /**
         * With notify, the sender waiting on this request wakes at once instead of at its timeout.
         */
        private void removeFromIssuedRequest(Map<String, CollectorRequest> issuedRequests, String requestId, boolean notify) {
            logger.info("removing request {}", requestId);
            CollectorRequest collectorRequest = issuedRequests.remove(requestId);
            if (notify && collectorRequest != null) {
                String customerId = "";
                String collectorId = "";
                if (collectorRequest.collectorObject != null) {
                    customerId = collectorRequest.collectorObject.customerId;
                    collectorId = collectorRequest.collectorObject.collectorId;
                }
                String msgType = collectorRequest.message != null ? collectorRequest.message.getType().name() : "";
                logger.info("notification issued for collector request from removeFromIssuedRequest " +
                                "customerid {} collectorid {} msgType {} requestId {}",
                        customerId, collectorId, msgType, requestId);
                synchronized (collectorRequest) {
                    collectorRequest.notifyAll();
                }
            }
        }

        /**
         * Creates the queue once per collector object with putIfAbsent, so concurrent callers
         * share one. Dispatch order follows CollectorRequest's natural ordering rather than
         * insertion order, as the queue is a PriorityBlockingQueue. Returns the queue size after
         * adding.
         */
        private int addAllMessagesToDispatch(CollectorObject collectorObject,
                                             List<CollectorRequest> newCollectorRequests,
                                             ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                                 messagesToDispatch) {
            Queue<CollectorRequest> requestQ = messagesToDispatch.get(collectorObject);
            if (requestQ == null) {
                Queue<CollectorRequest> tmp = new PriorityBlockingQueue<CollectorRequest>();
                requestQ = messagesToDispatch.putIfAbsent(collectorObject, tmp);
                if (requestQ == null) {
                    requestQ = tmp;
                }
            }
            requestQ.addAll(newCollectorRequests);
            return requestQ.size();
        }

        /**
         * Takes the next valid request under the queue's monitor, so two polls cannot take the
         * same one, and records it as issued before returning its bytes. Null when the queue is
         * missing, empty or holds only invalid requests.
         */
        private ByteBuffer prepareMessageToDispatch(CollectorObject collectorObject,
                                                    ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                                        messagesToDispatch,
                                                    Map<String, CollectorRequest> issuedRequests) {
            Queue<CollectorRequest> collectorRequestQueue =
                messagesToDispatch.get(collectorObject);
            SaasIncomingMessage message = null;
            if (collectorRequestQueue != null) {
                synchronized (collectorRequestQueue) {
                    if (collectorRequestQueue.size() > 0) {
                        CollectorRequest collectorRequest =
                            getMessageFromDispatchQueue(collectorObject, messagesToDispatch);
                        if (collectorRequest != null) {
                            message = collectorRequest.message;

                            // Recorded as issued before the poll returns, so a fast response
                            // always finds it.
                            issuedRequests.put(collectorRequest.message.getRequestId(), collectorRequest);
                            logger.info("sending message to collector: " +
                                    "customerid {} collectorid {} msgType {} requestId {}, " +
                                    "reqQSize {} issuedReqSize {}",
                                collectorObject.customerId, collectorObject.collectorId,
                                collectorRequest.message.getType(), collectorRequest.message.getRequestId(),
                                collectorRequestQueue.size(), issuedRequests.size());
                        }
                    }
                }
            }
            if (message == null) {
                logger.info("No message to dispatch to collector: customerid {} collectorid {}",
                    collectorObject.customerId, collectorObject.collectorId);
                return null;
            }
            return ByteBuffer.wrap(message.toByteArray());
        }

        /**
         * Discards requests marked invalid by senders that gave up, returning the first valid one.
         */
        private CollectorRequest getMessageFromDispatchQueue(CollectorObject collectorObject,
                                                             ConcurrentMap<CollectorObject,
                                                                 Queue<CollectorRequest>>
                                                                 messagesToDispatch) {
            Queue<CollectorRequest> collectorRequests = messagesToDispatch.get(collectorObject);
            while (collectorRequests.size() > 0) {
                CollectorRequest collectorRequest = collectorRequests.remove();
                if (!collectorRequest.isInvalid) {
                    return collectorRequest;
                }
                logger.info("Ignoring invalid message in msg dispatch Q: customerid {} collectorid {} msgType {} requestId {}",
                    collectorObject.customerId, collectorObject.collectorId,
                    collectorRequest.message != null ? collectorRequest.message.getType().name() : "",
                    collectorRequest.message != null ? collectorRequest.message.getRequestId() : "");
            }
            return null;
        }

        /**
         * One shared monitor object per customer, collector and servlet, keyed like
         * 5-c1-saastocollectorservlet; putIfAbsent keeps it unique, and entries are never removed.
         */
        private CollectorObject getCollectorObject(String customerId, String collectorId, String requestType) {
            String key = customerId + "-" + collectorId + "-" + requestType;

            CollectorObject collectorObject = collectorObjectMap.get(key);
            if (collectorObject == null) {
                CollectorObject tmp = new CollectorObject(customerId, collectorId, requestType);
                collectorObject = collectorObjectMap.putIfAbsent(key, tmp);
                if (collectorObject == null) {
                    collectorObject = tmp;
                }
            }
            return collectorObject;
        }

        /**
         * Lists the data providers a collector should run. A super tenant collector covers every
         * other customer; any other customer covers itself. Stopped providers and ones owned by
         * another collector are skipped, missing configs are logged, and any other failure aborts
         * the sync.
         */
        @VisibleForTesting
        protected List<AddDataProviderMessage> createDataProviderSynchronizationMessage(String customerId, String collectorId) {
            List<AddDataProviderMessage> addDataProviderMessages = new ArrayList<>();
            int custId = Integer.parseInt(customerId);

            Iterable<Integer> tenantIds;
            if (custId == CommonUtils.getSuperTenantId()) {
                try {
                    tenantIds = customerStore.listCustomers().get();
                } catch (Exception e) {
                    logger.error("Failed to get list of customers.", e);
                    throw new RuntimeException(e);
                }
            } else {
                tenantIds = Lists.newArrayList(custId);
            }
            // The three type flags are set before the stopped check, so a stopped NETOPA provider
            // still counts as present.
            boolean netOPAAdded = false;
            boolean flowVDSAdded = false;
            boolean flowPhysicalAdded = false;
            String netOPAdpId = null;
            String flowVDSdpId = null;
            for (int tenantId : CollectionUtils.emptyIfNull(tenantIds)) {
                if (tenantId == CommonUtils.getSuperTenantId()) {
                    continue;
                }

                String tenantIdStr = String.valueOf(tenantId);
                // Fetch the DP ids registered against this collector for the tenant.
                Set<String> dataProviderIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(tenantIdStr, collectorId, keyValueStore);
                if (NullOrEmpty.isTrue(dataProviderIds)) {
                    logger.info("No DPs found on Collector {} for customer {}", collectorId, tenantId);
                    continue;
                }

                for (String dpId : dataProviderIds) {
                    DataSourceConfiguration dsConfig;
                    try {
                        dsConfig = DPConnectionConfigUtils.getDataSourceConfigFromDB(String.valueOf(tenantId), dpId, adaptor);
                        if (null == dsConfig) {
                            logger.error("Missing config for DP {} of customer {}.", dpId, tenantIdStr);
                            continue;
                        }

                        if (SupportedDataSourceEnum.NETOPA.equals(dsConfig.getDataSource())) {
                            netOPAAdded = true;
                            netOPAdpId = dpId;
                        }
                        if (SupportedDataSourceEnum.FLOWVDS.equals(dsConfig.getDataSource())) {
                            flowVDSAdded = true;
                            flowVDSdpId = dpId;
                        }
                        if (SupportedDataSourceEnum.FLOWPHYSICAL.equals(dsConfig.getDataSource())) {
                            flowPhysicalAdded = true;
                        }

                        if (DPState.INACTIVE.equals(DPConnectionConfigUtils.getDPState(dsConfig))) {
                            logger.info("DP {} for customer {} is stopped.", dpId, tenantIdStr);
                            continue;
                        }
                        // A provider listed under this collector but owned by another is left out
                        // of this collector's list.
                        String actualCollectorId =
                            SaasUtilities.getCollectorId(dsConfig, tenantIdStr, keyValueStore);
                        if (actualCollectorId != null && !actualCollectorId.equals(collectorId)) {
                            logger.warn("DP {} for customer {} is owned by proxy {} but entry is also found against {} ",
                                dpId, tenantIdStr, actualCollectorId, collectorId);
                            continue;
                        }
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, tenantIdStr));
                    } catch (Exception e) {
                        logger.error(String.format("retrieving dataProvider failed for %s", dpId), e);
                        throw new RuntimeException(e);
                    }
                }
            }
            // System customers get the list as is, without hidden provider handling.
            if (CommonUtils.isSystemCid(custId)) {
                return addDataProviderMessages;
            }
            // Without a FLOWPHYSICAL provider, missing NETOPA and FLOWVDS providers are created
            // and stored for this collector; with one, existing NETOPA and FLOWVDS providers are
            // removed from the store and from the list.
            if (!flowPhysicalAdded) {
                try {
                    if (!netOPAAdded) {
                        logger.info("NETOPA Data Source not added, adding now to collectorId {}, customerId {}", collectorId, customerId);
                        DataSourceConfiguration dsConfig = dsConfigForHiddenDSs(customerId, collectorId, SupportedDataSourceEnum.NETOPA);
                        String dpId = DPConnectionConfigUtils.getDPValue(dsConfig, "dpId");
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, customerId));
                        GenericDPConnectionConfigProcessor processor =
                            (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.NETOPA,
                                customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                        processor.storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
                    }

                    if (!flowVDSAdded) {
                        logger.info("FLOWVDS Data Source not added, adding now to collectorId {}, customerId {}", collectorId, customerId);
                        DataSourceConfiguration dsConfig = dsConfigForHiddenDSs(customerId, collectorId, SupportedDataSourceEnum.FLOWVDS);
                        String dpId = DPConnectionConfigUtils.getDPValue(dsConfig, "dpId");
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, customerId));
                        GenericDPConnectionConfigProcessor processor =
                            (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.FLOWVDS,
                                customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                        processor.storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(logger, e,
                        String.format("Unable to get Collector info, " +
                                "possibly leading to failure in adding NETOPA or FlowVDS data sources " +
                                "to collectorId %s, customerId %s", collectorId, customerId));
                }
            } else {
                if (netOPAAdded) {
                    GenericDPConnectionConfigProcessor processor =
                        (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.NETOPA,
                            customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                    processor.removeDPInfo(collectorId, netOPAdpId);
                    addDataProviderMessages.removeIf(addDPMessage -> com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.NETOPA == addDPMessage.getDpConfiguration().getDataSourceType());
                }
                if (flowVDSAdded) {
                    GenericDPConnectionConfigProcessor processor =
                        (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.FLOWVDS,
                            customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                    processor.removeDPInfo(collectorId, flowVDSdpId);
                    addDataProviderMessages.removeIf(addDPMessage -> com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.FLOWVDS == addDPMessage.getDpConfiguration().getDataSourceType());
                }
            }
            return addDataProviderMessages;
        }

        /**
         * Adds version restrictions, lets two data source types add extra keys, and for one of
         * them filters out keys the collector does not need, then wraps the result with its DP id
         * and customer.
         */
        private AddDataProviderMessage addDataProviderMessage(String dpId, DataSourceConfiguration dsConfig, String customerId) throws Exception {
            addVersionRestrictions(dsConfig);

            if(dsConfig.getDataSource().equals(SupportedDataSourceEnum.NSXT)) {
                logger.info("NSXT sync commencing.");
                NSXTConnectionConfigProcessor processor =
                    (NSXTConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(),
                                                                                                    customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                processor.addAdditionalKeys(dsConfig, DataSourceOperation.UPDATE);
            }

            List<Predicate<KeyValue>> filters = null;

            if(dsConfig.getDataSource().equals(SupportedDataSourceEnum.POLICYMANAGER)) {
                PolicyManagerConnectionConfigProcessor processor = (PolicyManagerConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.POLICYMANAGER, customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                processor.addAdditionalKeys(dsConfig, DataSourceOperation.UPDATE);

                filters = processor.filterKeysNotRequiredByCollector();
            }

            int cid = Integer.parseInt(customerId);

            return AddDataProviderMessage.newBuilder().setIdentifier(
                            DataProviderIdentifier.newBuilder().
                            setDataProviderIdentifier(dpId).
                            setCustomerId(cid).
                            build()).
                            setDpConfiguration(DPConnectionConfigUtils.createDataProviderConfiguration(dsConfig, filters)).
                            build();
        }

        /**
         * Builds a hidden provider from the collector's node record: its IP as HOST, placeholder
         * credentials and the collector id, encrypted with the proxy certificate when one is
         * stored, given a DP id and marked ACTIVE.
         */
        private DataSourceConfiguration dsConfigForHiddenDSs(String customerId, String collectorId, SupportedDataSourceEnum dsEnum) throws Exception {
            NodeInfo nodeInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), collectorId, true, Clock.instance().getCurrentTimeMillis());
            String certificate = DPConnectionConfigUtils.getProxyCertificate(customerId, collectorId, keyValueStore);
            DataSourceConfiguration dsConfig = new DataSourceConfiguration();
            dsConfig.setDataSource(dsEnum);
            List<KeyValue> kvList = new ArrayList<>();
            kvList.add(new KeyValue("HOST", nodeInfo.getIpAddress()));
            kvList.add(new KeyValue("USER", "dummy"));
            kvList.add(new KeyValue("PWD", "dummy"));
            kvList.add(new KeyValue("_collectorId", nodeInfo.getNodeId()));
            dsConfig.setKeyValueList(kvList);
            if (NullOrEmpty.isFalse(certificate)) {
                DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
            }
            DPConnectionConfigUtils.generateDataProviderId(dsConfig);
            DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, true);
            return dsConfig;
        }

        /**
         * Data goes over the data-link maps with the normal request timeout.
         */
        @Override
        public SaasResponseMessage sendDataToCollector(int customerId, String collectorId, ByteBuffer message, boolean userInitiated) {
            return sendMessageToCollector(String.valueOf(customerId), collectorId, message, userInitiated, REQUEST_TIMEOUT, mDataToDispatch, mIssuedDataRequests, "saastocollectordatalinkservlet");
        }

        /**
         * Commands go over the command maps with the normal request timeout.
         */
        @Override
        public SaasResponseMessage sendMessageToCollector(String customerId, String collectorId, ByteBuffer message, boolean userInitiated)
        {
            return sendMessageToCollector(customerId, collectorId, message, userInitiated, REQUEST_TIMEOUT, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
        }

        /**
         * Queues the request on the owner-scoped collector object, wakes its poll, and waits until
         * a response arrives or timeoutMs passes. A request still issued returns its response, or
         * an UNKNOWN_HOST placeholder when none came; a request never taken from the queue is
         * marked invalid so a later poll skips it, and null is returned.
         */
        SaasResponseMessage sendMessageToCollector(String customerId, String collectorId, ByteBuffer message, boolean userInitiated, int timeoutMs,
                                                   ConcurrentMap<CollectorObject, Queue<CollectorRequest>> messagesToDispatch,
                                                   Map<String, CollectorRequest> issuedRequests,
                                                   String requestType){
            CollectorObject collectorObject;
            CollectorRequest        collectorRequest;
            try {
                // The collector object is keyed by the proxy's owner customer rather than the
                // caller's.
                String collectorOwner = SaasUtilities.getProxyOwner(customerId, collectorId, ServiceThriftListener.keyValueStore);
                collectorObject = getCollectorObject(collectorOwner, collectorId, requestType);
                SaasIncomingMessage     incomingMessage = SaasIncomingMessage.parseFrom(message.array());
                collectorRequest   = new CollectorRequest(collectorObject, incomingMessage, userInitiated);
            }
            catch (Exception e) {
                logger.error(String.format("SaasIncomingMessage parse error for customerid:%s, collectorid:%s", customerId, collectorId), e);
                throw new RuntimeException(e);
            }

            List<CollectorRequest> collectorRequests = new ArrayList<>();
            collectorRequests.add(collectorRequest);

            //  putting the request to collector specific dispatch queue and issued requests collection
            int currQSize = addAllMessagesToDispatch(collectorObject, collectorRequests, messagesToDispatch);

            // notify the collector thread that a request is available for the collector in the queue
            logger.info("notifying collector thread to dispatch message to collector customerId {} collectorId {}  msgType {} requestId {} reqQSize {}, requestType {}",
                    collectorObject.customerId,
                    collectorObject.collectorId,
                    collectorRequest.message.getType(),
                    collectorRequest.message.getRequestId(),
                    currQSize,
                    requestType
            );
            // Enqueueing happens before this notify, so a poll already waiting wakes and finds the
            // request.
            synchronized (collectorObject) {
                collectorObject.notifyAll();
            }
            // wait for request to get processed by collector thread

            try {
                logger.info("waiting on msgType {} requestId {} for collector {}:{}:{}",
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId(),
                        collectorObject.customerId,
                        collectorObject.collectorId,
                        collectorObject.requestType);
                // wait needs the request's own monitor. The side that completes the request sets
                // its response and notifies on this same CollectorRequest instance; the caller
                // waits only while no response is set, so an answer that came first is not missed.
                synchronized (collectorRequest) {
                    long deadline = System.currentTimeMillis() + timeoutMs;
                    for (long left = timeoutMs; collectorRequest.saasResponseMessage == null && left > 0;
                         left = deadline - System.currentTimeMillis()) {
                        collectorRequest.wait(left);
                    }
                }
                logger.info("wait over for collector msgType {} requestId {} for collector {}:{}:{}",
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId(),
                        collectorObject.customerId,
                        collectorObject.collectorId,
                        collectorObject.requestType);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the normal result
                // handling.
                logger.warn(String.format("waiting for request completion threw exception. msgType %s requestId %s customerid:%s, collectorid:%s",
                                collectorRequest.message.getType(), collectorRequest.message.getRequestId(), customerId, collectorId
                        ), e
                );
            }

            // return response or error if request has timed out
            SaasResponseMessage saasResponseMessage;
            // Presence in the issued map means a poll took the request; absence means it was never
            // taken or was moved back by a resync.
            CollectorRequest issuedCollectorRequest = issuedRequests.get(collectorRequest.message.getRequestId());
            if (issuedCollectorRequest != null) {
                saasResponseMessage = issuedCollectorRequest.saasResponseMessage;
                if (saasResponseMessage == null) {
                    logger.error("Request timed out and no response received in timeout (40 Sec) window. Host could be unreachable or request is taking too long. customerId {} collectorId {} msgType {} requestId {}",
                            customerId,
                            collectorId,
                            collectorRequest.message.getType(),
                            collectorRequest.message.getRequestId());
                    saasResponseMessage = SaasResponseMessage.newBuilder()
                            .setType(collectorRequest.message.getType())
                            .setRequestId(collectorRequest.message.getRequestId())
                            .setResultCode(ERROR_CODE.UNKNOWN_HOST.getValue())
                            .build();
                }
                // Removing with notify also wakes any other thread waiting on this request.
                removeFromIssuedRequest(issuedRequests, collectorRequest.message.getRequestId(), true);
                logger.info("sendMessage done. customerId {} collectorId {} msgType {} requestId {} errCode {} errDetails {}",
                                customerId,
                                collectorId,
                                collectorRequest.message.getType(),
                                collectorRequest.message.getRequestId(),
                                saasResponseMessage != null ? Integer.toString(saasResponseMessage.getResultCode()) : "",
                                saasResponseMessage != null && saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""
                );
            } else {
                logger.error("Collector is not reachable - request never picked out of dispatch queue. customerId {} collectorId {} msgType {} requestId {}",
                        customerId,
                        collectorId,
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId());
                // The invalid mark makes a later poll drop this request instead of delivering a
                // command nobody waits for.
                collectorRequest.isInvalid = true;
                saasResponseMessage = null;
            }
            return saasResponseMessage;
        }

        /**
         * Turns the bytes into Kafka records, passing the proxy-bound queue and the per-customer
         * flow flags, and publishes them. A failed publish returns false before any cloning; a
         * PRODUCER also queues each non-null record for cloning.
         */
        @Override
        public boolean sendMessageToGrid(byte [] messageBytes, final ConfigStore.KeyValueStore keyValueStore, boolean validateSDMOrigin)  {
            List<ProducerRecord<String, byte[]>> records = uploadHandler.getKeyedMessages(messageBytes, validateSDMOrigin, proxyAddressedSDMs, flowsAllowedByCid);
            Cloning.Type type = cloning.getCurrentType();
            if(!uploadHandler.publishMessagesToKafka(records)) {
                return false;
            }

            if(type == Cloning.Type.PRODUCER) {
                for(ProducerRecord<String, byte[]> message : records) {
                    if(message != null)
                        cloning.addToQueue(message);
                }
            }
            return true;
        }

        /**
         * Any publishing exception is reported as TException.
         */
        public boolean sendDataToGrid(ByteBuffer message, boolean validateSDMOrigin) throws TException {
            try {
                return sendMessageToGrid(TBaseHelper.byteBufferToByteArray(message), configStore.getKeyValStore(), validateSDMOrigin);
            } catch (Exception e) {
                logger.error("Failed sending sdm to grid", e);
                throw new TException("Failed sending sdm to grid", e);
            }
        }

        /**
         * Setting certificate validation back to AUTO clears the customer's stopped-for-mismatch
         * list; any failure becomes TException.
         */
        public void setSystemPreference(int customerId, String namespace, String key, String value) throws TException
        {
            try
            {
                policyManager.setSystemValue(customerId, namespace, key, value);
                // Clear the record of data sources stopped for certificate mismatch
                if(key.equals(IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value) && value.equals("AUTO"))
                    keyValueStore.delete(customerId, SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(customerId)).get();
            }
            catch(Exception e)
            {
                String errorMsg = "Failed setting System Preference for customer {}, namespace {}, key {}, value {}";
                logger.error(errorMsg, customerId, namespace, key, value);
                throw new TException("Failed setting System Preference", e);
            }
        }

        /**
         * Parses the batch first, then checks the HMAC over the same bytes with the generic node
         * check. The batch is wrapped twice: an inner custom metric SDM holding the raw bytes and
         * an outer SaasMessage SDM, both with hash key source:customerId:nodeId, for example
         * agent:7:n1. It goes to the upload handler without origin validation.
         */
        public void sendCustomMetricBatch(int customerId, ByteBuffer data, String hmac, String nodeId) {
            CustomMetricBatch customMetricBatch;
            try {
                customMetricBatch = CustomMetricBatch.parseFrom(ByteString.copyFrom(TBaseHelper.byteBufferToByteArray(data)));
            } catch (InvalidProtocolBufferException e) {
                logger.error("Failed to parse custom metric batch", e);
                return;
            }
            if (!validateMessageGeneric(customerId, hmac, nodeId, data)) {
                return;
            }

            long currentTs = Clock.instance().getCurrentTimeMillis();
            String hashKey = String.format("%s:%s:%s",
                    customMetricBatch.getSource(), customerId, nodeId);
            SelfDescribingMessageDO.Builder metricSDM = SelfDescribingMessageDO.newBuilder()
                    .setCustomerId(customerId)
                    .addPayloads(ByteString.copyFrom(TBaseHelper.byteBufferToByteArray(data)))
                    .setTimestamp(currentTs)
                    .setHashKey(hashKey)
                    .setSourceId(nodeId)
                    .setType("com.pelvanix.core.custom.metric");

            SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder()
                    .setCustomerId(customerId)
                    .addPayloadMessages(metricSDM)
                    .setTimestamp(currentTs)
                    .setHashKey(hashKey)
                    .setSourceId(nodeId)
                    .setType("com.pelvanix.model.SaasMessage")
                    .build();
            uploadHandler.process(sdm.toByteArray(), false, new HashMap<>());
        }
    }

    /**
     * end of ServiceImpl class
     **/

    private static List<String> getPlatformIdList() throws TException {
        // Platform ids are newline-separated text under tenant 0; an empty value gives an empty
        // list and a store failure a TException.
        List<String> platformIdList = Lists.newArrayList();
        try {
            String nodeIdStr = keyValueStore.get(0, SaasKeyValKeys.getKeyForPlatformNodes()).get();
            if (!NullOrEmpty.isFalse(nodeIdStr, true)) {
                return platformIdList;
            }
            platformIdList.addAll(Arrays.asList(nodeIdStr.split("\n")));
        } catch (Exception e) {
            logger.error("Failed getting platform ids for customer", e);
            throw new TException("Failed getting platform ids", e);
        }
        return platformIdList;
    }

    /**
     * Binary-protocol servlets carry collector traffic; the two further below use the JSON
     * protocol.
     */
    public static class CollectorSaasCommunicationServlet extends TServlet {
        CollectorSaasCommunicationServlet(ServiceImpl impl) {
            super(new CollectorToSaasCommunication.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    public static class SaasCollectorCommunicationServlet extends TServlet {
        SaasCollectorCommunicationServlet(ServiceImpl impl) {
            super(new SaasToCollectorCommunication.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    public static class SaasCollectorDataLinkServlet extends TServlet {
        SaasCollectorDataLinkServlet(ServiceImpl impl) {
            super(new SaasToCollectorDataLink.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    /**
     * JSON protocol for the management endpoint.
     */
    public static class ManagementEndpointServlet extends TServlet {
        ManagementEndpointServlet(ServiceImpl impl) {
            super(new RestToSaasCommunication.Processor<>(impl), new TJSONProtocol.Factory());
        }
    }

    public static class GenericSaasServlet extends TServlet {
        GenericSaasServlet(ServiceImpl impl) {
            super(new GenericSaasService.Processor<>(impl), new TJSONProtocol.Factory());
        }
    }

    /**
     * Forwards SDMs addressed to proxies: each message's first payload is a data poll request
     * whose data source names the collector, which then receives the payload as a
     * DATA_SOURCE-addressed platform message.
     */
    private static class ProxyBoundSDMConsumer implements Runnable {
        private final BlockingQueue<SelfDescribingMessageDO> queue;
        private static final Logger logger = LoggerFactory.getLogger(ProxyBoundSDMConsumer.class);

        ProxyBoundSDMConsumer(BlockingQueue<SelfDescribingMessageDO> queue) {
            this.queue = queue;
        }
        
        @Override
        public void run() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    // The five-minute poll only bounds each wait; a null result loops again, and
                    // every exception is logged so the thread keeps running.
                    SelfDescribingMessageDO sdm = queue.poll(5, TimeUnit.MINUTES);
                    if(sdm != null) {
                        ByteString payload = sdm.getPayloads(0);
                        int customerId = sdm.getCustomerId();

                        // Only the first payload is read; further payloads are ignored.
                        DataPollRequest request = DataPollRequest.parseFrom(payload);
                        String dpId = request.getDataProviderIdentifier().getDataProviderIdentifier();

                        // Get the data source corresponding to the data source identifier to retrieve the collector id
                        DataSourceConfiguration dataSourceConfiguration = DPConnectionConfigUtils.getDataSourceConfigFromDB(Integer.toString(customerId), dpId, adaptor);
                        // Unknown or inactive data sources and ones without a collector id are
                        // skipped.
                        if(dataSourceConfiguration == null) {
                            logger.info("NSX Manager {} not added as data source in NI", request.getManagerId());
                            continue;
                        }

                        KeyValue dataSourceEnabledKV = SaasUtilities.getKeyValue("dpState", dataSourceConfiguration.getKeyValueList());
                        if(dataSourceEnabledKV != null && DPState.valueOf(dataSourceEnabledKV.getValue()).equals(DPState.INACTIVE)) {
                            logger.info("NSX Manager {} disabled as data source in NI", request.getManagerId());
                            continue;
                        }

                        // Get the collector id for that data source
                        String collectorId = DPUtils.getValue(dataSourceConfiguration, "_collectorId");
                        if(NullOrEmpty.isTrue(collectorId)) {
                            logger.error("CollectorId not found for data source {}", dataSourceConfiguration);
                            continue;
                        }
                        logger.info("CollectorId is {}", collectorId);
                        PlatformToCollectorDataMessage messageToCollector = PlatformToCollectorDataMessage.newBuilder()
                                .setCustomerId(customerId)
                                .setSource(ServiceImpl.class.getCanonicalName())
                                .setTimestamp(System.currentTimeMillis())
                                .setType(sdm.getType())
                                .setAddress(CollectorAddress.newBuilder()
                                        .addAddress(collectorId)
                                        .setAddressType(CollectorAddressType.DATA_SOURCE)
                                        .build())
                                .setPayload(payload)
                                .build();

                        // send LogInsight data message to the Collector, through resttosaasservlet when another host owns it
                        SaasResult saasResult = postMessageToSaas(customerId, collectorId, messageToCollector);
                        // A null or non-SUCCEEDED result is only logged; the SDM is not retried.
                        if (saasResult == null || saasResult.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                            logger.error("LogInsight Data message was not delivered to collector {} for customer {}", collectorId, customerId);
                        }
                        else {
                            logger.info("LogInsight Data message was successfully delivered to collector {}", messageToCollector.getAddress().getAddress(0));
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error while processing Proxy Bound SDM", e);
                }
            }
        } // run
    } // ProxyBoundSDMConsumer

    /**
     * Delivers locally through sendData when this host holds the collector's mapping, otherwise
     * over Thrift HTTP to that host's REST servlet. Both paths base64-encode the message because
     * sendData decodes it.
     */
    private static SaasResult postMessageToSaas(Integer customerId, String collectorId, PlatformToCollectorDataMessage messageToCollector) throws Exception {
        String saaSHost = SaasUtilities.getSaaSHost(Integer.toString(customerId), collectorId, keyValueStore);
        logger.info("Platform1SaasHost {}, currentSaasHost {}", saaSHost,  saasToCollectorEndPointHost);
        if(Objects.equals(saaSHost, saasToCollectorEndPointHost)) {
            return service.sendData(ByteBuffer.wrap(Base64.encodeBase64(messageToCollector.toByteArray())));
        }
        else {
            final String url = "http://" + String.format(ServiceThriftListener.saasConnectionString, saaSHost) + "/" + "resttosaasservlet";
            logger.info("Saas connection url {}", url);
            try (final THttpClient httpClient = SaasUtilities.createHttpClient(url)) {
                final RestToSaasCommunication.Client saasClient = SaasUtilities.createRestToSaasClient(httpClient);
                return saasClient.sendData(ByteBuffer.wrap(Base64.encodeBase64(messageToCollector.toByteArray())));
            }
        }
    }
}
