/*
 * Static helpers for the listener's collector bookkeeping in the key-value store: reading settings
 * from a data source's key-value list, finding or choosing the collector that serves a data
 * provider, listing a customer's own and super-tenant collectors, and keeping a Base64 JSON count
 * of data providers per shared collector. getCollectorId drives the lookup chain: an explicit
 * setting, then a stored assignment, then the least-loaded super-tenant collector. Other helpers
 * encode NodeInfo with Thrift, build Thrift HTTP clients, resolve hosts, read tunnel status and
 * prune hidden data sources when they are a collector's only ones. Collector and data provider
 * lists are stored as newline-separated strings.
 */
package com.pelvanix.SaasListener;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessorFactory;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.Clock;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.IPolicyManager.NAMESPACE;
import com.pelvanix.common.utils.IPolicyManager.PROPERTY;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelState;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStore.KeyValueStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaasUtilities {
    /**
     * Key under which a data source's assigned collector is kept in its key-value list.
     * getCollectorId reads it through getValue and writes the resolved id back under it.
     */
    public static final String COLLECTOR_ID_KEY = "_collectorId";
    /**
     * Key of the per-collector data provider count map, which is always stored under customer id
     * 0.
     */
    private static final String PROXY_DP_COUNT_MAP = "ProxyDPCountMap";
    private static final Logger logger = LoggerFactory.getLogger(SaasUtilities.class.getCanonicalName());
    private static final int CONNECT_TIMEOUT_MS = 100000; // 100 sec = 1 min 40 sec
    private static final int READ_TIMEOUT_MS = 100000; // 100 sec = 1 min 40 sec

    /**
     * Returns the value of the first entry whose key equals the given key exactly. When nothing
     * matches, a fallback KeyValue built from the key and the default is returned, so a null
     * default yields null. A null entry in the list throws.
     */
    public static String getValue(List<KeyValue> keyValueList, final String key, String defaultValue){
        return Iterables.find(keyValueList, new Predicate<KeyValue>() {
            @Override
            public boolean apply(@Nullable KeyValue input) {
                return key.equals(input.getKey());
            }
        }, new KeyValue(key, defaultValue)).getValue();
    }

    /**
     * Same lookup without choosing a new collector, so it throws when no collector is set or
     * stored.
     */
    public static String getCollectorId(DataSourceConfiguration dsConfig, String customerId, ConfigStore.KeyValueStore kvStore) throws Exception {
        return getCollectorId(dsConfig, customerId, kvStore, false);
    }

    /**
     * Tries the id set in dsConfig, then a collector whose stored provider list already holds this
     * provider, then (only when the flag is set) the least-loaded super-tenant collector.
     */
    public static String getCollectorId(DataSourceConfiguration dsConfig, String customerId, ConfigStore.KeyValueStore kvStore, boolean chooseIfNotPresent) throws Exception {
        String collectorId = getValue(dsConfig.keyValueList, COLLECTOR_ID_KEY, null);
        // fails fast on a non-numeric customer id
        Integer.parseInt(customerId);
        if(NullOrEmpty.isTrue(collectorId, true)) {
            collectorId = getStoredCollectorIdForDP(dsConfig, customerId, kvStore);
            if (NullOrEmpty.isTrue(collectorId, true) && chooseIfNotPresent) {
                collectorId = chooseCollectorIdIfNotPresent(dsConfig, kvStore);
            }
            // Stores the resolved id in dsConfig under COLLECTOR_ID_KEY.
            DPConnectionConfigUtils.setDPValue(dsConfig, COLLECTOR_ID_KEY, collectorId, true);
        }

        if (NullOrEmpty.isFalse(collectorId, true)) {
            logger.info("Collector id {} for customer id {}", collectorId, customerId);
            return collectorId;
        }
        // Reached when no explicit, stored or chosen id exists. The config goes through
        // sanitizeForLog before it is put into the message.
        throw new RuntimeException(String.format("Could not get collector id for customer %s dsConfig %s",
                customerId, DataSourceConfigurationHelper.sanitizeForLog(dsConfig)));
    }
    /*
     * Check if a collector already has an instance of the datasource provider associated
     */
    private static String getStoredCollectorIdForDP(DataSourceConfiguration dsConfig, String customerId, ConfigStore.KeyValueStore kvStore) throws Exception {
        int cid = Integer.parseInt(customerId);
        List<String> allCollectors = getSharedAndOwnedProxiesForCustomer(customerId, kvStore);
        String collectorId = null;
        if (NullOrEmpty.isFalse(allCollectors)) {
            // The provider id is derived from the config, then each candidate's newline-separated
            // provider list gets a substring test. The first collector in list order that matches
            // wins, and null is returned if none matches.
            String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
            for (String clId : allCollectors) {
                // Every list is read under the customer's own id, including the lists of
                // super-tenant collectors.
                String dpIds = kvStore.get(cid, SaasKeyValKeys.getKeyForDataProviderListForCollector(cid, clId)).get();
                if (NullOrEmpty.isFalse(dpIds, true) && dpIds.contains(dpId)) {
                    collectorId = clId;
                    break;
                }
            }
        }
        return collectorId;
    }

    /*
     *  private collectors of customer + shared collectors of super tenant
     */
    public static List<String> getSharedAndOwnedProxiesForCustomer(String customerId, KeyValueStore kvStore) throws Exception {
        List<String> collectorIds = Lists.newArrayList();
        // The customer's own collectors are added first, so they come before super-tenant ones in
        // the result. An empty or missing value adds nothing.
        String allCollectors = kvStore.get(Integer.parseInt(customerId), SaasKeyValKeys.getKeyForCollectors(Integer.parseInt(customerId))).get();
        if(NullOrEmpty.isFalse(allCollectors, true)) {
            collectorIds.addAll(Arrays.asList(allCollectors.split("\n")));
        }
        int superTenantId = CommonUtils.getSuperTenantId();
        // The super tenant itself skips this step, because its own list was already read above.
        if(superTenantId != Integer.parseInt(customerId)){
            collectorIds.addAll(getSuperTenantProxies(kvStore));
        }
        return collectorIds;
    }

    public static List<String> getSuperTenantProxies(KeyValueStore kvStore) throws Exception{
        int superCid = CommonUtils.getSuperTenantId();
        // Super-tenant collectors are stored under the super tenant's id, whichever customer is
        // asking.
        String superTenantProxiesStr = kvStore.get(superCid, SaasKeyValKeys.getKeyForCollectors(superCid)).get();
        List<String> superTenantProxies = Lists.newArrayList();
        if(NullOrEmpty.isFalse(superTenantProxiesStr, true)) {
            superTenantProxies.addAll(Arrays.asList(superTenantProxiesStr.split("\n")));
        }
        return superTenantProxies;
    }

    public static boolean isSuperTenantProxy(String collectorId, KeyValueStore kvStore) throws Exception{
        List<String> superTenantProxies = getSuperTenantProxies(kvStore);
        // Reads the super-tenant list from the store on every call.
        return NullOrEmpty.isFalse(superTenantProxies) && superTenantProxies.contains(collectorId);
    }

    public static String getProxyOwner(String customerId, String collectorId, KeyValueStore keyValueStore) throws Exception{
        String proxyOwner = customerId;
        // A shared collector belongs to the super tenant. For example, customer 42 asking about a
        // super-tenant collector gets the super tenant's id as a string, and otherwise gets 42
        // back.
        if(isSuperTenantProxy(collectorId, keyValueStore)){
            proxyOwner = String.valueOf(CommonUtils.getSuperTenantId());
        }
        return proxyOwner;
    }

    /*
     * Choose a collector ID in order of those present in the system. Choose the one with the least number of dataproviders
     */
    public static String chooseCollectorIdIfNotPresent(DataSourceConfiguration dsConfig, ConfigStore.KeyValueStore kvStore) throws Exception {
        // An id already set in dsConfig is returned unchanged, and no count is updated.
        String collectorId = getValue(dsConfig.keyValueList, COLLECTOR_ID_KEY, null);

        if (NullOrEmpty.isTrue(collectorId, true)) {
            List <String> sharedProxies = getSuperTenantProxies(kvStore);
            // With no super-tenant collectors, null is returned and the count map is left alone.
            if (NullOrEmpty.isFalse(sharedProxies)) {
                Map<String, Object> proxyDPCountMap = getProxyDPCountMap(kvStore);
                int minDps = 0;
                // With no stored map, the first shared collector is taken, and a new map is
                // started that holds only that collector.
                if(NullOrEmpty.isTrue(proxyDPCountMap)){
                    proxyDPCountMap = new HashMap<>();
                    collectorId = sharedProxies.get(0);
                } else {
                    for (String proxyId: sharedProxies) {
                        Object count = proxyDPCountMap.get(proxyId);
                        if(count == null){
                            // A proxy with no recorded count is taken at once, without scanning
                            // the rest, and is recorded with count 1.
                            minDps = 0;
                            collectorId = proxyId;
                            break;
                        }
                        int dpsCount = Integer.parseInt(count.toString());
                        // Keeps the lowest count seen. For example, counts p1=3 and p2=1 give
                        // minDps 1 and collector p2, which is then stored as 2.
                        if(minDps ==0 || dpsCount < minDps){
                            minDps = dpsCount;
                            collectorId = proxyId;
                        }
                    }
                }

                // The chosen collector's count becomes minDps + 1 and the whole map is written
                // back. The read and this write are separate store calls.
                proxyDPCountMap.put(collectorId, minDps + 1);
                setProxyDPCountMap(kvStore, proxyDPCountMap);
            }
        }

        return collectorId;
    }

    public static Map<String, Object> getProxyDPCountMap(ConfigStore.KeyValueStore kvStore) throws Exception{
        // The map is stored under customer id 0 as Base64 of JSON. A null return means nothing is
        // stored, and chooseCollectorIdIfNotPresent treats that like an empty map.
        String value = kvStore.get(0, PROXY_DP_COUNT_MAP).get();
        if(NullOrEmpty.isFalse(value, true)){
            return CommonUtils.flattenJson(Base64.getDecoder().decode(value));
        }

        return null;
    }

    public static void setProxyDPCountMap(ConfigStore.KeyValueStore kvStore, Map<String, Object> map) throws Exception{
        // Serializes the map to JSON, Base64-encodes it, and waits on the store future so the
        // write has finished before the method returns.
        kvStore.set(0, PROXY_DP_COUNT_MAP, Base64.getEncoder().encodeToString(CommonUtils.serializeToJson(map).getBytes()), Long.MAX_VALUE).get();
    }

    public static NodeInfo getCollectorInfo(String customerId, String nodeId, ConfigStore configStore, NodeStorageAdaptor nodeStorageAdaptor) throws Exception {
        // Node records for shared collectors are read under the super tenant, so the owner is
        // resolved before the lookup.
        String collectorOwner = SaasUtilities.getProxyOwner(customerId, nodeId, configStore.getKeyValStore());
        logger.info("Collector id {} for customer owner {}", nodeId, collectorOwner);
        return getNodeInfo(collectorOwner, nodeId, configStore, true, nodeStorageAdaptor);
    }

    public static NodeInfo getNodeInfo(String customerId, String nodeId, ConfigStore configStore, boolean isCollector, NodeStorageAdaptor nodeStorageAdaptor) throws Exception {
        // customerId must be numeric. The current clock time is passed to the storage adaptor with
        // each lookup.
        return nodeStorageAdaptor.getNode(Integer.valueOf(customerId), nodeId, isCollector, Clock.instance().getCurrentTimeMillis());
    }

    public static String serializeNodeInfo(NodeInfo nodeInfo){
        try {
            TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
            // Uses Thrift binary encoding wrapped in Base64 text, which deserializeNodeInfo
            // reverses.
            return org.apache.commons.codec.binary.Base64.encodeBase64String(serializer.serialize(nodeInfo));
        } catch (Exception e) {
            // Unchecked exceptions pass through as they are, and checked ones are wrapped with a
            // message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in serializing node Info", e);
        }
    }

    public static void deserializeNodeInfo(String input, NodeInfo nodeInfo) {
        // Decoding happens outside the try, so exceptions from this line are not wrapped.
        byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(input.getBytes());
        try {
            TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
            // Fills the caller's NodeInfo in place; the one-argument overload passes in a new,
            // empty one.
            deserializer.deserialize(nodeInfo, bytes);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in deserializing node Info", e);
        }
    }

    public static NodeInfo deserializeNodeInfo(String input) {
        NodeInfo nodeInfo = new NodeInfo();
        deserializeNodeInfo(input, nodeInfo);
        return nodeInfo;
    }

    public static Set<String> fetchDataProviderIdsFromKeyValueStore(final String customerId, final String collectorId, KeyValueStore keyValueStore) {
        // A LinkedHashSet keeps the stored order and drops repeated ids.
        Set<String> dataProviders = Sets.newLinkedHashSet();
        try {
            int cid = Integer.parseInt(customerId);
            String dpIds = keyValueStore.get(cid, SaasKeyValKeys.getKeyForDataProviderListForCollector(cid, collectorId)).get();
            if (NullOrEmpty.isFalse(dpIds, true)) {
                dataProviders.addAll(Arrays.asList(dpIds.split("\n")));
            }
            return dataProviders;

        } catch (Exception e) {
            logger.error("retrieving dataProviderIds failed", e);
            // Any failure, including a non-numeric customer id, is logged and rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    public static boolean isDataSourceAdded(final String customerId, final String collectorId, KeyValueStore keyValueStore){
        // True when at least one data provider id is stored for this customer and collector.
        return (NullOrEmpty.isFalse(fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, keyValueStore)));
    }

    public static String getValueFromDPConfig(String key, DataSourceConfiguration dsConfig) {
        List<KeyValue> keyValues = dsConfig.getKeyValueList();
        for(KeyValue keyval : keyValues) {
            // Unlike getValue and getKeyValue, this key match ignores case, and null is returned
            // when no key matches.
            if(keyval.getKey().equalsIgnoreCase(key)) {
                return keyval.getValue();
            }
        }
        return null;
    }

    public static String getSaaSHost(String customerId, String collectorId, KeyValueStore keyValueStore) throws Exception {
        String host = "";
        // get from keyval
        if(NullOrEmpty.isFalse(collectorId, true)) {
            // The stored mapping takes precedence. When the collector id is blank, the store is
            // not queried.
            host = keyValueStore.get(Integer.parseInt(customerId), SaasKeyValKeys.getKeyForCollectorToSaaSMapping(customerId, collectorId)).get();
            logger.debug("Got Host from KeyVal:{}", host);
        }
        // get from os
        if(NullOrEmpty.isTrue(host, true)) {
            // Falls back to this machine's hostname when nothing is stored.
            host = CommonUtils.getHostname();
            logger.debug("Got local host:{}", host);
        }

        if (NullOrEmpty.isTrue(host, true)) {
            logger.error("Failed getting Host for {}:{}", customerId, collectorId);
            // Null, rather than an empty string, signals that neither source gave a host.
            return null;
        }
        return host;
    }

    public static THttpClient createHttpClient(String endpoint) throws TTransportException {
        // Both connect and read timeouts are 100000 ms, which is 100 seconds.
        THttpClient httpClient = new THttpClient(endpoint);
        /**
        * Set the timeouts so that calls do not block indefinitely.
        */
        httpClient.setConnectTimeout(CONNECT_TIMEOUT_MS);
        httpClient.setReadTimeout(READ_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Create a Rest to Saas Communication client.
     */
    public static RestToSaasCommunication.Client createRestToSaasClient(
        TTransport transport) {
        // Uses Thrift's JSON protocol, so the server end must read the same protocol over the
        // given transport.
        TProtocol protocol = new TJSONProtocol(transport);
        return new RestToSaasCommunication.Client(protocol);
    }

    public static KeyValue getKeyValue(String key, List<KeyValue> keyValueList) {
        // A null or empty key or list gives null. The key match is case-sensitive and the first
        // match wins.
        if(NullOrEmpty.isTrue(key) || NullOrEmpty.isTrue(keyValueList)) {
            return null;
        }
        for(KeyValue kv:keyValueList) {
            if(kv.getKey().equals(key)) {
                return  kv;
            }
        }
        return null;
    }

    public static String[] getAllowedDSonNetFlowCollector(String customerId, ConfigStore configStore) {
        // read from the system UI policy
        String allowedDSonNetFlowCollector = "";
        // If loading the policy or reading the value throws, the stack trace is printed and the
        // empty default stays, so an empty array is returned.
        try {
            IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
            allowedDSonNetFlowCollector = policyManager.getSystemValue(
                    Integer.valueOf(customerId),
                    NAMESPACE.UI_POLICY.value,
                    PROPERTY.ALLOWED_DS_ON_NET_FLOW_COLLECTOR.value, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: "A, B, ," gives ["A", "B"]. Items are trimmed, then blank ones are dropped.
        return Arrays.stream(allowedDSonNetFlowCollector.split(",")).map(String::trim).filter(item -> !item.isEmpty())
                .toArray(String[]::new);
    }

    /*
     * FlowVDS/NetOPA are added by default and not displayed in the UI.
     * This method deletes FlowVDS and NetOPA when they are the only data sources configured
     * and returns the set of remaining DataProviderIds.
     */
    public static Set<String> deleteIfOnlyHiddenDataSourcePresent(final String customerId, final String collectorId, ConfigStore configStore,
                                                                  SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor,
                                                                  NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService,
                                                                  NodeIdService nodeIdService) {
        // Works on a new set built from the stored list, so removals below change only the
        // returned set.
        Set<String> dataProviderIds = fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, configStore.getKeyValStore());
        String[] allowedDataSource = SaasUtilities.getAllowedDSonNetFlowCollector(customerId ,configStore);
        // if allowedDataSource is not empty, remove all the allowed dataSources from dataProviderIds
        if (NullOrEmpty.isFalse(allowedDataSource)) {
            // Entries are dropped by prefix. For example, allowed ["A"] removes "A-1" but keeps
            // "BA-1".
            dataProviderIds.removeIf(entry -> StringUtils.startsWithAny(entry, allowedDataSource));
        }
        // Added FlowVDS and NetOPA by default and not displayed in UI.  We need to check if DS other than FlowVDS or NetOPA are added
        if (NullOrEmpty.isFalse(dataProviderIds) && dataProviderIds.size() <= 2) {
            // Only one or two remaining ids are checked. An id counts as hidden if it contains
            // FLOWVDS or NETOPA anywhere in it.
            boolean onlyHiddenDs = true;
            for (String dip: dataProviderIds) {
                if (!dip.contains(SupportedDataSourceEnum.FLOWVDS.name()) && !dip.contains(SupportedDataSourceEnum.NETOPA.name())) {
                    // we have a non-hidden data source added
                    onlyHiddenDs = false;
                }
            }

            if (onlyHiddenDs) {
                // delete each hidden data source
                Set<String> cloneDpIds = new HashSet<>();
                // Iterating over a copy lets the loop remove from dataProviderIds without a
                // ConcurrentModificationException.
                cloneDpIds.addAll(dataProviderIds);
                for (String dip: cloneDpIds) {
                    // simply remove the configuration
                    DataSourceConfiguration hiddenDs = DPConnectionConfigUtils.getDataSourceConfigFromDB(customerId, dip, dataStoreAdaptor);
                    // Ids with no stored configuration are skipped and stay in the returned set.
                    if (hiddenDs != null) {
                        DPConnectionConfigProcessor processor = DPConnectionConfigProcessorFactory.getProcessor(hiddenDs.getDataSource(), customerId, configStore, messageSender,
                                                                                                                dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                        // The delete runs through the processor for the data source's own type.
                        // Its result is only logged, and the id is removed from the set whatever
                        // the result says.
                        SaasResultList saasResultList = processor.delete(hiddenDs, false);
                        logger.info("DELETE result on {} for customerId: {}, dpConfig: {}, result: {}",
                            hiddenDs.getDataSource(), customerId, hiddenDs, saasResultList);
                        // remove from dataProviderIds set
                        dataProviderIds.remove(dip);
                    }
                }
            }
        }
        // Example: ids {A-1, FLOWVDS-x} with allowed A leave {FLOWVDS-x}, which is then deleted,
        // so an empty set is returned.
        return dataProviderIds;
    }

    public static boolean isTunnelEnabled(String nodeId, String did, ConfigStore.KeyValueStore kvStore) throws Exception {
        // Status is read under customer id 0, keyed by node id and data id, as a Base64-encoded
        // protobuf.
        String encodedStatus = kvStore.get(0, SaasKeyValKeys.getSupportTunnelStatusKey(nodeId, did)).get();
        if (NullOrEmpty.isFalse(encodedStatus)) {
            SupportServerReachabilityStatus supportServerStatus = SupportServerReachabilityStatus.parseFrom(Base64.getDecoder().decode(encodedStatus));
            // True only when the state is On; a missing value gives false.
            return (supportServerStatus.getSupportTunnelStatus().getState() == SupportTunnelState.On);
        }
        return false;
    }
}
