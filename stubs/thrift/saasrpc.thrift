// Stand-in IDL for the maker's SaaS RPC interfaces (not available): the enums, structs and five services
// that the service's code uses, written from its call sites. Generated with `thrift --gen java` (no options).

namespace java com.pelvanix.saasrpc.interfaces

// Result codes carried as ints in errorCode / resultCode fields; SUCCEEDED must be 0.
enum ERROR_CODE {
    SUCCEEDED = 0,
    FAILED = 1,
    TIMEOUT = 2,
    NOT_FOUND = 3,
    UNKNOWN_HOST = 4,
    COLLECTION_LAG = 5,
    NODE_NOT_ACTIVE = 6,
    CONNECTION_ERROR = 7,
    DATASOURCE_IDENTIFICATION_CHANGED = 8,
    DATASOURCE_IDENTIFICATION_CHANGED_MANUAL = 9,
    FAILED_CREDS_ENCRYPT = 10,
    FLOW_PHYSICAL_NODE = 11,
    FAILED_SENDING_NOTIFICATIONS = 12,
    NSXT_AND_PKS_NOT_ON_SAME_PROXY = 13,
    VC_NOT_ON_SAME_PROXY = 14,
    NOT_EMPTY_NODE = 15,
    NO_DVS_AVAILABLE = 16,
    DUPLICATE_DATA_SOURCE = 17,
    INVALID_CONFIG = 18
}

enum SupportedDataSourceEnum {
    VCENTER = 0,
    NSX = 1,
    NSXCONTROLLER = 2,
    EDGE = 3,
    NSXT = 4,
    POLICYMANAGER = 5,
    NETOPA = 6,
    FLOWVDS = 7,
    FLOWPHYSICAL = 8,
    FLOWAWS = 9,
    CISCOCATALYST3750 = 10,
    CISCOCATALYST4500 = 11,
    CISCOCATALYST6500 = 12,
    CISCON1K = 13,
    CISCON3K = 14,
    CISCON5K = 15,
    CISCON6K = 16,
    CISCON7K = 17,
    CISCON9K = 18,
    ARISTASWITCH = 19,
    BROCADESWITCH = 20,
    JUNIPERSWITCH = 21,
    DELLSWITCH = 22,
    FORCE10MXL10 = 23,
    FORCE10S3K = 24,
    FORCE10S4K = 25,
    FORCE10S6K = 26,
    HPVIRTUALCONNECT = 27,
    HPONEVIEW = 28,
    CISCOUCS = 29,
    CISCOUCSFI = 30,
    CISCOACI = 31,
    GENERICSWITCH = 32,
    PAN = 33,
    CHECKPOINT = 34,
    FORTINET = 35,
    AWS = 36,
    AZURE = 37,
    INFOBLOXDNS = 38,
    LOGINSIGHT = 39,
    VELOCLOUD = 40,
    KUBERNETES = 41,
    OPENSHIFT = 42,
    PKS = 43,
    SERVICENOW = 44,
    HCX = 45
}

enum DataSourceOperation {
    ADD = 0,
    UPDATE = 1,
    DELETE = 2,
    START = 3,
    STOP = 4,
    VALIDATE = 5,
    VALIDATE_CONNECTIVITY = 6
}

enum NodeType {
    PLATFORM_VM = 0,
    PROXY_VM = 1
}

enum PlatformDataRequestType {
    GET_VMC_CSP_AUTH_TOKEN = 0
}

enum PlatformDataResponseErrorCode {
    SUCCESS = 0,
    FAILURE = 1,
    PARSE_ERROR = 2
}

struct KeyValue {
    1: string key,
    2: string value
}

struct DataSourceConfiguration {
    1: optional SupportedDataSourceEnum dataSource,
    2: optional list<KeyValue> keyValueList
}

struct SaasResult {
    1: i32 errorCode,
    2: string errorDetails,
    3: SupportedDataSourceEnum dataSource,
    4: string dpId
}

struct SaasResultList {
    1: optional list<SaasResult> resultList
}

struct ExecuteCommandResult {
    1: i32 errorCode,
    2: string errorDetails,
    3: string command,
    4: string result
}

struct DiskStats {
    1: optional i64 totalDataDiskInMB,
    2: optional i64 totalDiskInMB,
    3: optional i64 usedDataDiskInMB,
    4: optional double dailyDiskConsumptionRate
}

struct NodeInfo {
    1: optional string nodeId,
    2: optional string customerId,
    3: optional NodeType nodeType,
    4: optional string name,
    5: optional string ipAddress,
    6: optional i64 registeredTimestamp,
    7: optional i64 lastUpdatedTimestamp,
    8: optional string healthStatus,
    9: optional string error,
    10: optional i32 healthErrorCode,
    11: optional i32 availableProcessors,
    12: optional i64 ramInBytes,
    13: optional string modelKey,
    14: optional i32 flowCount,
    15: optional DiskStats diskStats
}

struct NodeInfoChanges {
    1: optional string name
}

struct GetNodesInfoResult {
    1: optional list<NodeInfo> nodesInfoList
}

struct ComputeResources {
    1: optional i32 availableProcessors,
    2: optional i64 ramInBytes
}

// performanceTelemetryServerReachabilityStatus stays the last field: the maintenance HMAC fallback
// matches the text form of MaintenanceMessage around it.
struct NodeStatusMessage {
    1: optional string nodeId,
    2: optional binary diskUtilizationInfo,
    3: optional binary upgradeServerReachabilityStatus,
    4: optional binary supportServerReachabilityStatus,
    5: optional binary servicesStatus,
    6: optional binary computeUtilisation,
    7: optional binary performanceTelemetryServerReachabilityStatus
}

struct MaintenanceMessage {
    1: optional binary nodeVersionStatus,
    2: optional binary upgradeStatusCheck,
    3: optional NodeStatusMessage nodeStatusMessage,
    4: optional ComputeResources computeResources
}

struct SyslogConfigMessage {
    1: optional string ipAddress,
    2: optional string port,
    3: optional string protocol
}

struct MaintenanceResponse {
    1: optional bool success,
    2: optional binary upgradeTargetManifest,
    3: optional SyslogConfigMessage syslogConfigMessage,
    4: optional binary proxyConfig
}

struct PairingResponse {
    1: optional bool success,
    2: optional string hmacSharedSecret,
    3: optional string msg
}

struct BinaryResponse {
    1: string hmac,
    2: binary message
}

struct EmptyResponse {
    1: string hmac
}

struct InfraCommand {
    1: optional string commandType,
    2: optional list<KeyValue> keyValueList
}

struct SupportTunnelResult {
    1: i32 errorCode,
    2: string errorDetails,
    3: optional bool running
}

struct OnlineUpgradeResult {
    1: i32 errorCode,
    2: string errorDetails,
    3: optional bool running
}

struct Result {
    1: i32 errorCode,
    2: string errorDetails
}

struct ResultList {
    1: list<Result> resultList
}

struct SystemInfo {
    1: optional list<NodeInfo> nodesInfoList,
    2: optional string modelKey,
    3: optional i32 flowCount
}

struct GetDataSourceListResult {
    1: optional list<DataSourceConfiguration> dataSourceList
}

struct GetDataSourceMapByDpIdsResult {
    1: optional map<string, list<DataSourceConfiguration>> collectorIdToDatasources
}

struct GetAllDataSourceMapResult {
    1: optional map<string, list<DataSourceConfiguration>> customerIdToDatasources
}

struct PlatformDataRequestBody {
    1: optional PlatformDataRequestType type,
    2: optional binary message
}

struct PlatformDataRequest {
    1: optional string requestId,
    2: optional string collectorId,
    3: optional i32 customerId,
    4: optional PlatformDataRequestBody body
}

struct PlatformDataResponseBody {
    1: optional PlatformDataRequestType type,
    2: optional binary message,
    3: optional PlatformDataResponseErrorCode errorCode
}

struct PlatformDataResponse {
    1: optional string requestId,
    2: optional PlatformDataResponseBody body
}

// Collectors long-poll this one for commands and answer them (/saastocollectorservlet).
service SaasToCollectorCommunication {
    BinaryResponse collectorReceiveMessage(1: string customerId, 2: string collectorId, 3: string hmac),
    EmptyResponse collectorResponse(1: string customerId, 2: string collectorId, 3: binary message, 4: string hmac),
    BinaryResponse synchronize(1: string customerId, 2: string collectorId, 3: string hmac)
}

// Collectors long-poll this one for platform data and acknowledge it (/saastocollectordatalinkservlet).
service SaasToCollectorDataLink {
    BinaryResponse collectorReceiveData(1: string customerId, 2: string collectorId, 3: string hmac),
    EmptyResponse collectorDataAck(1: string customerId, 2: string collectorId, 3: binary message, 4: string hmac),
    BinaryResponse synchronizeData(1: string customerId, 2: string collectorId, 3: string hmac)
}

// Collectors push to the service: pairing, uploads, heartbeat, maintenance, files (/collectortosaasservlet).
service CollectorToSaasCommunication {
    PairingResponse registerCollector(1: string customerId, 2: binary message),
    void collectorSendMessage(1: string customerId, 2: binary message, 3: string hmac, 4: string collectorId),
    void collectorHeartbeatMessage(1: string customerId, 2: binary message, 3: binary serviceHealthMessage,
            4: string hmac, 5: string collectorId),
    MaintenanceResponse collectorMaintenanceMessage(1: string customerId, 2: MaintenanceMessage message,
            3: string hmac, 4: string collectorId),
    void updateCollector(1: string customerId, 2: string nodeId, 3: string ipAddress, 4: string hmac),
    PlatformDataResponse sendPlatformDataRequest(1: PlatformDataRequest request),
    ERROR_CODE saveSupportBundle(1: string nodeId, 2: string requestId, 3: i32 offset, 4: binary log),
    BinaryResponse downloadFile(1: string filePath, 2: i32 offset),
    ERROR_CODE notifyDownloadFile(1: i32 customerId, 2: string filePath, 3: i64 bytesRead)
}

// The management layer: data sources, nodes, support, upgrade (/resttosaasservlet, JSON).
service RestToSaasCommunication {
    SaasResult sendData(1: binary message),
    SaasResultList setDataSource(1: string customerId, 2: DataSourceConfiguration dsConfig),
    SaasResultList removeDataSource(1: string customerId, 2: DataSourceConfiguration dsConfig),
    SaasResultList validateCredential(1: string customerId, 2: DataSourceConfiguration dsConfig),
    SaasResultList startDataSource(1: string customerId, 2: DataSourceConfiguration dsConfig),
    SaasResultList startDataSources(1: string customerId, 2: list<DataSourceConfiguration> dataSources),
    SaasResultList stopDataSource(1: string customerId, 2: DataSourceConfiguration dsConfig),
    SaasResultList updateDataSource(1: string customerId, 2: DataSourceConfiguration dsConfig),
    DataSourceConfiguration getDataSourceConfiguration(1: string customerId, 2: DataSourceConfiguration dsConfig),
    string getDataSourceId(1: DataSourceConfiguration dataSourceConfiguration),
    GetDataSourceListResult getDataSourceList(1: string customerId),
    GetDataSourceListResult getTenantProxyDataSourceList(1: string customerId),
    GetDataSourceListResult getSharedProxyDataSourceList(1: string customerId),
    GetDataSourceMapByDpIdsResult getDataSourceMapByDpIds(1: string customerId, 2: list<string> dpIds),
    GetAllDataSourceMapResult getAllDataSourcesMap(),
    ExecuteCommandResult executeCommand(1: string customerId, 2: string command, 3: bool onDP,
            4: DataSourceConfiguration dsConfig),
    ExecuteCommandResult executeInfraCommand(1: string customerId, 2: InfraCommand command, 3: string vmId),
    GetNodesInfoResult getNodesInfo(1: string customerId),
    GetNodesInfoResult getCustomersNodesInfo(1: list<string> customerIds),
    GetNodesInfoResult getProxyNodesInfo(1: string customerId),
    SaasResult updateNode(1: string customerId, 2: string nodeId, 3: NodeInfoChanges nodeInfoChanges),
    SaasResult deleteNode(1: string customerId, 2: string nodeId),
    SupportTunnelResult enableSupportTunnel(1: string customerId, 2: string nodeId),
    SupportTunnelResult disableSupportTunnel(1: string customerId, 2: string nodeId),
    SupportTunnelResult checkSupportTunnel(1: string customerId, 2: string nodeId),
    OnlineUpgradeResult enableOnlineUpgrade(1: string customerId, 2: string nodeId),
    OnlineUpgradeResult disableOnlineUpgrade(1: string customerId, 2: string nodeId),
    OnlineUpgradeResult checkOnlineUpgrade(1: string customerId, 2: string nodeId),
    Result sendUpgradeTargetManifest(1: string customerId, 2: string nodeId, 3: binary manifest),
    Result createSupportBundle(1: string customerId, 2: string nodeId, 3: string requestId,
            4: list<string> evictionRequestIds)
}

// Other platform services: metrics, system, preferences, notifications, SDM injection (/genericsaasservlet, JSON).
service GenericSaasService {
    void sendCustomMetricBatch(1: i32 customerId, 2: binary data, 3: string hmac, 4: string nodeId),
    SystemInfo getSystemInfo(1: i32 customerId),
    Result createTenantSystem(1: i32 customerId),
    Result deleteTenantSystem(1: i32 customerId),
    Result createPlatformNode(),
    void setSystemPreference(1: i32 customerId, 2: string policyNamespace, 3: string key, 4: string value),
    bool sendDataToGrid(1: binary message, 2: bool validateSDMOrigin),
    ResultList sendNotifications(1: string customerId, 2: binary proxyNotificationRequestBuffer)
}
