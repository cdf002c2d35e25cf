/*
 * Static helpers that read and change the key/value list of a Thrift DataSourceConfiguration,
 * derive a data provider id from it, and turn it into a protobuf DataProviderConfiguration by
 * merging it with a per-source template. Many methods change the passed configuration in place
 * through its list or list iterator; generateDataProviderId writes the id back under "dpId", so
 * later calls return the stored id instead of building a new one. The rest converts configurations
 * and health status to and from Base64 text, groups child configurations under their parents, and
 * reads or writes health status, proxy certificates and access tokens in a key-value store.
 */
package com.pelvanix.SaasListener.config.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.collector.config.protobufs.ConnectionData;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.collector.config.protobufs.DataProviderConfiguration;
import com.pelvanix.common.Clock;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.dataproviders.core.impl.kubernetes.K8SConnectionEntity;
import com.pelvanix.dp.policyManager.CspAuthTokenResponseMessage;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPConnectionConfigUtils {

    public static final String DP_ID_DELIMITER = "\n";

    /**
     * The logger is named by the class's simple name, not its fully qualified name.
     */
    private static final Logger logger = LoggerFactory.getLogger(DPConnectionConfigUtils.class.getSimpleName());

    public static String getHost(String dpId) {
        if (NullOrEmpty.isTrue(dpId, true)) {
            return "";
        }

        // Trimming first keeps leading spaces out of the enum name and trailing spaces out of the
        // returned host.
        dpId = dpId.trim();
        int index = dpId.indexOf("_");
        SupportedDataSourceEnum dataSource =  SupportedDataSourceEnum.valueOf(dpId.substring(0, index));

        if (dataSource != SupportedDataSourceEnum.EDGE) {
            return dpId.substring(index + 1);
        }
        return "";
    }

    public static String getHost(DataSourceConfiguration dsConfig) {
        return getHost(dsConfig, dsConfig.getDataSource());
    }

    /**
     * The template loader supplies the key that holds the host for this source. A missing key
     * yields "" through getValue's default, and the error log uses a sanitized copy of the
     * configuration.
     */
    public static String getHost(DataSourceConfiguration dsConfig, SupportedDataSourceEnum dataSource) {
        String dsKey = DPConfigTemplateLoader.getDPHostKey(dataSource.name());
        String host = getValue(dsConfig, dsKey);
        if (NullOrEmpty.isTrue(host)) {
            logger.error("No host found for dataSource:{}, dsKey: {}, dsConfig: {}", dataSource, dsKey, DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
        }
        return host;
    }

    public static String getValue(DataSourceConfiguration dsConfig, String key) {
        return getValue(dsConfig, key, "");
    }

    /**
     * Scans the list in order and returns the first match, so with duplicate keys the earliest
     * entry wins. A null or empty key returns the default without scanning.
     */
    public static String getValue(DataSourceConfiguration dsConfig, String key, String defaultValue) {
        if (NullOrEmpty.isFalse(key)) {
            for (KeyValue keyValue  : dsConfig.getKeyValueList()) {
                if (keyValue.getKey().equals(key)) {
                    return keyValue.getValue();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Removes every entry with this key, duplicates included, through the configuration's own
     * iterator, so the caller's object changes.
     */
    public static void removeValueFromConfig(DataSourceConfiguration dsConfig, String keyToRemove) {
        if (NullOrEmpty.isFalse(keyToRemove)) {
            Iterator<KeyValue> iterator = dsConfig.getKeyValueListIterator();
            while (iterator.hasNext()) {
                KeyValue keyValue = iterator.next();
                if (keyValue.getKey().equals(keyToRemove)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Acts only on NSX configurations. The key is dropped only when its value is "false" in any
     * letter case; "true" or an absent key leaves the list unchanged.
     */
    public static void removeNSXIpfixKeysIfDisabled(DataSourceConfiguration dsConfig) {
        if (!SupportedDataSourceEnum.NSX.equals(dsConfig.getDataSource())) {
            return;
        }
        if ("false".equalsIgnoreCase(getValue(dsConfig, "ENABLE_NSX_IPFIX"))) {
            removeValueFromConfig(dsConfig, "ENABLE_NSX_IPFIX");
        }

    }

    /**
     * Acts only on VCENTER configurations and only on the first decisive entry in list order.
     * ENABLE_IPFIX=false or a blank SELECTED_DVS strips all DVS keys, while a non-blank
     * SELECTED_DVS keeps only the listed switches. If SELECTED_DVS=dvs-1 comes before
     * ENABLE_IPFIX=false, the retain path runs and the IPFIX keys stay.
     */
    public static void removeIpfixKeysIfDisabled(DataSourceConfiguration dsConfig) {

        if (!SupportedDataSourceEnum.VCENTER.equals(dsConfig.getDataSource())) {
            return;
        }

        Iterator<KeyValue> iterator = dsConfig.getKeyValueListIterator();
        while (iterator.hasNext()) {
            KeyValue keyValue = iterator.next();

            if (("ENABLE_IPFIX".equals(keyValue.getKey()) && "false".equalsIgnoreCase(keyValue.getValue())) ||
                    ("SELECTED_DVS".equals(keyValue.getKey()) && NullOrEmpty.isTrue(keyValue.getValue(), true))) {
                // The helpers change the list through their own iterators, so the loop must stop
                // here and never advance this iterator again.
                removeIpfixKeys(dsConfig);
                break;

            } else if ("SELECTED_DVS".equals(keyValue.getKey()) && NullOrEmpty.isFalse(keyValue.getValue(), true)) {
                // Example: " dvs-1, dvs-2,," becomes [dvs-1, dvs-2], with spaces trimmed and empty
                // pieces dropped.
                List<String> dvsList = Splitter.on(",").trimResults().omitEmptyStrings()
                        .splitToList(keyValue.getValue());

                retainDVPGKeys(dsConfig, dvsList);
                break;
            }
        }
    }

    /**
     * Drops every key starting with "dvs-", plus SELECTED_DVS and MANAGE_ALL_DVS, and keeps all
     * other keys.
     */
    private static void removeIpfixKeys(DataSourceConfiguration dsConfig) {
        Iterator<KeyValue> iterator = dsConfig.getKeyValueListIterator();
        while (iterator.hasNext()) {

            KeyValue keyValue = iterator.next();
            if (keyValue.getKey().startsWith("dvs-") ||
                    keyValue.getKey().equals("SELECTED_DVS") ||
                    keyValue.getKey().equals("MANAGE_ALL_DVS")) {

                iterator.remove();
            }
        }
    }

    /**
     * Every key that fully matches dvs-<digits>_OVERRIDE_DVPG is removed whatever the selection;
     * because [0-9]* allows zero digits, "dvs-_OVERRIDE_DVPG" matches too. Other "dvs-" keys stay
     * only if they exactly equal a listed name. Example: with [dvs-1] and keys dvs-1, dvs-2,
     * dvs-1_OVERRIDE_DVPG, only dvs-1 remains.
     */
    private static void retainDVPGKeys(DataSourceConfiguration dsConfig, List<String> retainDVPGKeys) {
        Iterator<KeyValue> iterator = dsConfig.getKeyValueListIterator();
        while (iterator.hasNext()) {
            KeyValue keyValue = iterator.next();
            if (keyValue.getKey().matches("dvs-[0-9]*_OVERRIDE_DVPG")) {
                iterator.remove();
            } else if (keyValue.getKey().startsWith("dvs-") && !retainDVPGKeys.contains(keyValue.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a stored dpId that passes the trimmed emptiness check, otherwise builds one. A null
     * dsConfig skips the scan but is then dereferenced for its data source, so callers must pass a
     * non-null configuration.
     */
    public static String generateDataProviderId(DataSourceConfiguration dsConfig) {
        if (dsConfig != null && NullOrEmpty.isFalse(dsConfig.getKeyValueList())) {
            for (KeyValue kv: dsConfig.getKeyValueList()) {
                if ("dpId".equals(kv.getKey())) {
                    String dpId = kv.getValue();
                    if (NullOrEmpty.isFalse(dpId, true)) {
                        return dpId;
                    }
                }
            }
        }
        return generateDataProviderId(dsConfig, dsConfig.getDataSource());
    }

    /*
     * Build the dpId for this data provider
     * dpId format:
     *   <DATASOURCE>_<identifier>
     */
    public static String generateDataProviderId(DataSourceConfiguration dsConfig, SupportedDataSourceEnum dataSource) {
        String dpId = getValue(dsConfig, "dpId");
        if (NullOrEmpty.isFalse(dpId)) {
            return dpId;
        }

        String newDpId = dataSource.name().concat("_");
        boolean found = false;
        String host = null;
        // A host key must exist in the template for every source, even for those whose id is a
        // random UUID; otherwise the else branch throws.
        String dsKey = DPConfigTemplateLoader.getDPHostKey(dataSource.name());
        if (NullOrEmpty.isFalse(dsKey))  {

            switch (dataSource) {

                case KUBERNETES:
                case OPENSHIFT:
                    String dpIdKubernetes = getDPIdForKubernetes(dsConfig);
                    newDpId = newDpId.concat(dpIdKubernetes);
                    found = NullOrEmpty.isFalse(dpIdKubernetes);
                    break;

                case FLOWPHYSICAL:
                case FLOWVDS:
                case AWS:
                case NETOPA:
                    // A new UUID is made on each call, so only the dpId stored below keeps the id
                    // stable for this configuration.
                    String randomIdentifier = UUID.randomUUID().toString();
                    newDpId = newDpId.concat(randomIdentifier);
                    found = true;
                    break;

                case GENERICSWITCH:
                    String dsSubType = getValue(dsConfig, "DS_SUB_TYPE");
                    host = getValue(dsConfig, dsKey);
                    if (NullOrEmpty.isFalse(host) && NullOrEmpty.isFalse(dsSubType)) {
                        newDpId = newDpId.concat(dsSubType.toUpperCase()).concat("_").concat(host);
                        found = true;
                    }
                    break;

                case AZURE:
                    String subsId = getValue(dsConfig, "azureSubscription");
					if (NullOrEmpty.isFalse(subsId)) {
						newDpId = newDpId.concat(subsId.toLowerCase());
						found = true;
					}
					break;


                default:
                    host = getValue(dsConfig, dsKey);
                    if (NullOrEmpty.isFalse(host)) {
                        newDpId = newDpId.concat(host);
                        found = true;
                    }
                    break;
            }

            // When no identifier is found, the method throws before anything is written into the
            // configuration.
            if (!found) {
                logger.error("invalid dp connection key supplied for {}", dataSource);
                throw new IllegalArgumentException("invalid dp connection key supplied for: " + dataSource);
            }

            // Overwrites any dpId entry so later reads, and the first branch of this method,
            // return this same id.
            setDPValue(dsConfig, "dpId", newDpId, true);
        } else {
            logger.error("invalid dp type supplied {}", dataSource);
            throw new IllegalArgumentException("invalid dp type supplied for: " + dataSource);
        }
        return newDpId;
    }

    /**
     * The loop has no break, so with duplicate nsxtManager or kubeConfig entries the last one
     * wins. Any failure reading the API server is logged and handled as missing, which returns "",
     * and the caller then throws.
     */
    private static String getDPIdForKubernetes(DataSourceConfiguration dsConfig) {
        String managerId = null;
        String kubeConfig = null;
        String rawApiServer = null;

        for (KeyValue kv : dsConfig.getKeyValueList()) {
            if (kv.key.equals("nsxtManager")) {
                managerId = kv.getValue();
            } else if (kv.key.equals("kubeConfig")){
                kubeConfig = kv.getValue();
            }
        }

        try {
            rawApiServer = K8SConnectionEntity.getAPIServerFromKubeConfig(kubeConfig);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while getting api server from kube config" );
        }

        if (managerId == null || rawApiServer == null) {
            return "";
        }

        String port = rawApiServer.substring(rawApiServer.lastIndexOf(":") + 1);
        String apiServer = CommonUtils.extractHostname(rawApiServer).concat(":").concat(port);
        String dpId = managerId.concat("_").concat(apiServer);
        logger.info("DP ID for Kubernetes {}", dpId);

        return dpId;
    }


    /**
     * An absent dpState means ACTIVE; a present value must be an exact DPState name or valueOf
     * throws.
     */
    public static DPState getDPState(DataSourceConfiguration dsConfig) {
        for (KeyValue keyValue  : dsConfig.getKeyValueList()) {
            if ("dpState".equals(keyValue.getKey())) {
                return DPState.valueOf(keyValue.getValue());
            }
        }
        return DPState.ACTIVE;
    }

    public static DPState getDPState(Map<String, String> kvMap) {
        return kvMap.containsKey("dpState") ? DPState.valueOf(kvMap.get("dpState")) : DPState.ACTIVE;
    }

    /**
     * Only the first dpState entry is considered: it is kept unless overwriting is requested, and
     * a new entry is appended only when none exists.
     */
    public static void fillDPState(DataSourceConfiguration dsConfig, DPState state, boolean overwriteIfPresent) {
        for (KeyValue keyValue  : dsConfig.getKeyValueList()) {
            if ("dpState".equals(keyValue.getKey())) {
                if (overwriteIfPresent) {
                    keyValue.setValue(state.name());
                }
                return;
            }
        }
        dsConfig.addToKeyValueList(new KeyValue("dpState", state.name()));
    }

    /**
     * Same rules as fillDPState for any key. A null configuration is silently ignored, which lets
     * callers pass a lookup result unchecked.
     */
    public static void setDPValue(DataSourceConfiguration dsConfig, String key, String value, boolean overwriteIfPresent) {
        if (dsConfig == null) {
            return;
        }
        for (KeyValue keyValue  : dsConfig.getKeyValueList()) {
            if (key.equals(keyValue.getKey())) {
                if (overwriteIfPresent) {
                    keyValue.setValue(value);
                }
                return;
            }
        }
        dsConfig.addToKeyValueList(new KeyValue(key, value));
    }

    /**
     * Unlike getValue, an absent key yields null instead of "", so callers can tell a missing key
     * from an empty value.
     */
    public static String getDPValue(DataSourceConfiguration dsConfig, String key) {
        for (KeyValue keyValue  : dsConfig.getKeyValueList()) {
            if (key.equals(keyValue.getKey())) {
                return keyValue.getValue();
            }
        }
        return null;
    }

    /**
     * Later duplicates overwrite earlier ones in the map, the opposite of getValue, which returns
     * the first match.
     */
    public static Map<String, String> getKeyValueMap(DataSourceConfiguration dsConfig) {
        Map<String, String> kvMap = new HashMap<>();
        for (KeyValue kv : dsConfig.getKeyValueList()) {
            kvMap.put(kv.getKey(), kv.getValue());
        }
        return kvMap;
    }

    /**
     * Entries are appended in the map's iteration order, so a HashMap gives no fixed key order.
     */
    public static DataSourceConfiguration getDataSourceConfig(SupportedDataSourceEnum dataSource, Map<String, String> kvMap) {
        DataSourceConfiguration dsConfig = new DataSourceConfiguration();
        dsConfig.setDataSource(dataSource);
        for (Map.Entry<String, String> entry : kvMap.entrySet()) {
            dsConfig.addToKeyValueList(new KeyValue(entry.getKey(), entry.getValue()));
        }
        return dsConfig;
    }

    /**
     * The customer id must parse as an int; a parse failure, like any store failure, is logged and
     * rethrown wrapped in RuntimeException.
     */
    public static DataSourceConfiguration getDataSourceConfigFromDB(String cid, String dpId, DataSourceStoreAdaptor adapter) {
        try {
            return adapter.getDataSource(Integer.valueOf(cid), dpId, Clock.instance().getCurrentTimeMillis());
        } catch (Exception e) {
            logger.error("Could not get DataSourceConfig. dpID: " + dpId, e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Forces the stored record to carry the requested dpId whether its own entry was different or
     * missing. A null result from the adapter is returned as null, because setDPValue ignores
     * null.
     */
    public static DataSourceConfiguration fetchDSConfWithDpid(String customerId, String dpId, DataSourceStoreAdaptor adaptor) {
        DataSourceConfiguration dsConfig = DPConnectionConfigUtils.getDataSourceConfigFromDB(customerId, dpId, adaptor);
        DPConnectionConfigUtils.setDPValue(dsConfig, "dpId", dpId, true);
        return dsConfig;
    }

	/**
	 * Thrift binary encoding followed by Base64; deserializeDataSourceConfig reverses it. Runtime
	 * exceptions pass through unchanged and checked ones are wrapped.
	 */
	public static String serializeDataSourceConfig(DataSourceConfiguration dsConfig){
        try {
        TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
        byte[] b = serializer.serialize(dsConfig);
        return Base64.encodeBase64String(b);
        } catch(Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in serializing data source config", e);
        }
    }

    /**
     * Fills the caller's object in place instead of returning a new one. Decoding runs before the
     * try, so a null input fails outside the wrapping.
     */
    public static void deserializeDataSourceConfig(String input, DataSourceConfiguration dsConfig){
        byte data[] = Base64.decodeBase64(input.getBytes());
        try {
            TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
            deserializer.deserialize(dsConfig, data);
        } catch(Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in deserializing data source config", e);
        }
    }

    /**
     * Parses the source's text-format template into the builder, filters the user's entries,
     * merges them with the template's connection data, and maps the Thrift data source enum to the
     * protobuf enum by name, so the name must exist in both.
     */
    public static DataProviderConfiguration createDataProviderConfiguration(DataSourceConfiguration dsConfig, List<Predicate<KeyValue>> filters) {
        DataProviderConfiguration.Builder dpConfigBuilder = DataProviderConfiguration.newBuilder();
        DPConfigTemplateLoader.DPConfigTemplateWrapper dpConfigTemplateWrapper;

        try {
            dpConfigTemplateWrapper = DPConfigTemplateLoader.getDPConfigTemplate(dsConfig.getDataSource().name());
            TextFormat.merge(dpConfigTemplateWrapper.getDpConfiguration(), dpConfigBuilder);
        } catch (Exception e) {
            logger.error("dp config template error", e);
            throw new RuntimeException(e);
        }

        ConnectionData.Builder connectionDataBuilder = ConnectionData.newBuilder();
        // The template's connection data is read here, before setConnectionData below replaces it
        // with the merged list.
        ConnectionData connectionData = dpConfigBuilder.getConnectionData();

        // Entries with an unset or null key or value are dropped first, and each caller filter is
        // then chained, so an entry survives only if every filter accepts it. These are lazy
        // views, evaluated when iterated.
        Iterable<KeyValue> filtered = Iterables.filter(dsConfig.getKeyValueList(), filterOutNulls());
        if (NullOrEmpty.isFalse(filters)) {
            for (Predicate<KeyValue> filter : filters) {
                filtered = Iterables.filter(filtered, filter);
            }
        }
        connectionDataBuilder.addAllKeyValues(mergeConnectionData(dpConfigTemplateWrapper, connectionData.getKeyValuesList(),
                Iterables.transform(filtered, convertKeyValueToKeyValueDO())));

        dpConfigBuilder.setConnectionData(connectionDataBuilder.build())
                .setDataSourceType(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.valueOf(dsConfig.getDataSource().toString()));
        return dpConfigBuilder.build();
    }

    /**
     * Output order: first the user keys the template lacks, in user order, then every template key
     * in template order, taking the user's value where one exists. userGivenValues is lazy, so it
     * is filtered and converted again on each pass and each search.
     */
    private static Iterable<? extends KeyValueDO> mergeConnectionData(DPConfigTemplateLoader.DPConfigTemplateWrapper dpConfigTemplateWrapper, List<KeyValueDO> templatedValues, Iterable<KeyValueDO> userGivenValues) {
        List<KeyValueDO> retVal = new ArrayList<>();
        for (final KeyValueDO userGivenKeyValue : userGivenValues) {
            //keys present in the template are handled below; only add user keys the template lacks
            try {
                Iterables.find(templatedValues, new Predicate<KeyValueDO>() {
                    @Override
                    public boolean apply(@Nullable KeyValueDO input) {
                        return input.getKey().equals(userGivenKeyValue.getKey());
                    }
                });
            } catch (NoSuchElementException e) {
                KeyValueDO sanitizedForLog = DataSourceConfigurationHelper.getSanitizedKeyValDO(userGivenKeyValue);
                logger.info("User KeyVal {}:{} not present in connection data template. Adding as is.",
                        sanitizedForLog.getKey(), sanitizedForLog.getValue());
                retVal.add(userGivenKeyValue);
            }

        }
        for (final KeyValueDO templatedValue : templatedValues) {
            KeyValueDO userGivenValue;
            try {
                // find returns the first match, so with duplicate user keys only the first
                // overrides a template key, although all duplicates of a key the template lacks
                // were added above.
                userGivenValue = Iterables.find(userGivenValues, new Predicate<KeyValueDO>() {
                    @Override
                    public boolean apply(@Nullable KeyValueDO input) {
                        return input.getKey().equals(templatedValue.getKey());
                    }
                });
            } catch (NoSuchElementException e) {
                userGivenValue = null;
            }

            if (userGivenValue == null) {
                retVal.add(templatedValue);
            } else {
                //we found user supplied values for this keyvaluedo
                if (dpConfigTemplateWrapper.getDpConnectionKey().equals(userGivenValue.getKey())) {
                    //use templated values to construct value for connection data
                    String userValue = userGivenValue.getValue();
                    if (!Strings.isNullOrEmpty(dpConfigTemplateWrapper.getDefaultPort()) && !userValue.contains(":")) {
                        //no port in supplied url
                        userValue = userValue + ":" + dpConfigTemplateWrapper.getDefaultPort();
                    }
                    userGivenValue = userGivenValue.toBuilder().setValue(String.format(dpConfigTemplateWrapper.getDpConnectionValueTemplate(), userValue)).build();
                }

                retVal.add(userGivenValue);
            }
        }

        return retVal;
    }


    /**
     * Applies the same connection-key port and template formatting as mergeConnectionData but does
     * no template merge, so only the user's keys appear. The result is a lazy view that is
     * converted on each iteration.
     */
    public static Iterable<KeyValueDO> convertToKeyValueDO(DataSourceConfiguration dsConfig) {
        DPConfigTemplateLoader.DPConfigTemplateWrapper dpConfigTemplateWrapper = DPConfigTemplateLoader.getDPConfigTemplate(dsConfig.getDataSource().name());
        List<KeyValue> templateAppliedList = new ArrayList<>();

        //apply connection template to dpConnectionKey
        for (KeyValue keyValue : dsConfig.getKeyValueList()) {
            if (dpConfigTemplateWrapper.getDpConnectionKey().equals(keyValue.getKey())) {
                String userValue = keyValue.getValue();
                if (!Strings.isNullOrEmpty(dpConfigTemplateWrapper.getDefaultPort()) && !userValue.contains(":")) {
                    //no port in supplied url
                    userValue = userValue + ":" + dpConfigTemplateWrapper.getDefaultPort();
                }
                templateAppliedList.add(new KeyValue(keyValue.getKey(), String.format(dpConfigTemplateWrapper.getDpConnectionValueTemplate(), userValue)));
            } else {
                templateAppliedList.add(keyValue);
            }
        }

        Iterable<KeyValue> filtered = Iterables.filter(templateAppliedList, filterOutNulls());
        return Iterables.transform(filtered, convertKeyValueToKeyValueDO());
    }

    /**
     * Keeps only entries whose key and value are both set and non-null, which lets the conversion
     * function read them without null checks.
     */
    public static Predicate<KeyValue> filterOutNulls() {
        return new Predicate<KeyValue>() {
            @Override
            public boolean apply(@Nullable KeyValue input) {
                return input != null && input.isSetKey() && input.getKey() != null && input.isSetValue() && input.getValue() != null;
            }
        };
    }

    public static Function<KeyValue, KeyValueDO> convertKeyValueToKeyValueDO() {
        return new Function<KeyValue, KeyValueDO>() {
            @Nullable
            @Override
            public KeyValueDO apply(@Nullable KeyValue input) {
                // Relies on running after filterOutNulls, since a null input or field would fail
                // here.
                return KeyValueDO.newBuilder().setKey(input.getKey()).setValue(input.getValue()).build();
    		}
    	};
    }

    /**
     * Lists of fewer than two entries come back as the same instance. Top-level holders are keyed
     * by dpId in first-seen order, and children go under their parent's holder. The output is
     * built by each holder's fill in that order.
     */
    public static List<DataSourceConfiguration> rearrangeDPs(List<DataSourceConfiguration> dpList) {
        if(dpList != null && dpList.size() >=2){
            Map<String, DSConfigHolder> dsConfigHolderMap = new LinkedHashMap<>();
            for (DataSourceConfiguration dsConfig : dpList) {
                DSConfigHolder holder = DSConfigHolderFactory.getHolder(dsConfig);
                if (holder.isTopLevel()) {
                    // The holder may be a placeholder made earlier by a child whose parent had not
                    // yet appeared; setting the configuration on it keeps that child attached. A
                    // repeated top-level dpId replaces the earlier configuration.
                    if (dsConfigHolderMap.containsKey(holder.getDpId())) {
                        DSConfigHolder existingHolder = dsConfigHolderMap.get(holder.getDpId());
                        existingHolder.setDsConfig(dsConfig);
                    } else {
                        dsConfigHolderMap.put(holder.getDpId(), holder);
                    }
                } else {
                    String parentDpId = holder.getParentDpId();
                    DSConfigHolder parentHolder = dsConfigHolderMap.get(parentDpId);
                    if (parentHolder == null) {
                        // Placeholder built from the parent type; it gets its configuration if
                        // that parent appears later in the list.
                        parentHolder = DSConfigHolderFactory.getHolder(holder.getParentType());
                        dsConfigHolderMap.put(parentDpId, parentHolder);
                    }
                    parentHolder.addChild(holder);
                }
            }

            List<DataSourceConfiguration> newDPList = new ArrayList<DataSourceConfiguration>(dpList.size());
            for (DSConfigHolder holder: dsConfigHolderMap.values()) {
                holder.fill(newDPList);
            }
            return newDPList;
        }
        return dpList;
    }


    /**
     * A null or blank value returns null. The JDK decoder throws IllegalArgumentException on
     * characters outside the Base64 alphabet, and it is rethrown unchanged.
     */
    public static DPHealthStatus deserializeDPHealthStatus(String dbValue) {
        if (NullOrEmpty.isTrue(dbValue, true)) {
            return null;
        }

        try {
            byte[] bytes = java.util.Base64.getDecoder().decode(dbValue.getBytes());
            return DPHealthStatus.parseFrom(bytes);
        } catch(Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in deserializing data source health status", e);
        }
    }

    /**
     * Any failure, including a non-numeric customer id, a store error or bad data, is logged and
     * returns null, so null means either no status or an error. The trailing get() blocks on the
     * store result.
     */
    public static DPHealthStatus getDpHealthStatusFromDB(ConfigStore.KeyValueStore keyValueStore, String customerId, String dpId) {
	    String dpStatusKey = SaasKeyValKeys.getKeyForDataProviderCollectionStatus(customerId, dpId);
	    DPHealthStatus dpHealthStatus = null;
	    try {
	        dpHealthStatus = deserializeDPHealthStatus(keyValueStore
                            .get(Integer.parseInt(customerId), dpStatusKey)
                            .get());
        } catch (Exception e) {
	        logger.error("Could not get DP health status for customerId: " + customerId + ", dpId: " + dpId, e);
        }
	    return dpHealthStatus;
    }

    /**
     * Standard Base64 of the protobuf bytes, readable by deserializeDPHealthStatus. The output is
     * ASCII, so the platform charset used by new String does not change it.
     */
    public static String serializeForDB(DPHealthStatus dpHealthStatus) {
        try {
            return new String(java.util.Base64.getEncoder().encode(dpHealthStatus.toByteArray()));
        } catch(Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in serializing data source health status:  " + dpHealthStatus,e );
        }
    }

    /**
     * General form for any protobuf Message; overload resolution picks the method above when the
     * static type is DPHealthStatus.
     */
    public static String serializeForDB(Message message) {
        try {
            return new String(java.util.Base64.getEncoder().encode(message.toByteArray()));
        } catch(Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in serializing data :  " + message, e);
        }
    }

    /**
     * The certificate is read under the owning customer's id, not the caller's, and that owner id
     * must parse as an int. All failures propagate to the caller.
     */
    public static String getProxyCertificate(String customerId, String collectorId, ConfigStore.KeyValueStore kvStore) throws Exception{

        String collectorOwner = SaasUtilities.getProxyOwner(customerId, collectorId, kvStore);
        logger.info("Collector id {} for customer owner {}", collectorId, collectorOwner);

        return kvStore
                .get(Integer.parseInt(collectorOwner), SaasKeyValKeys.getKeyForCertificate(collectorOwner, collectorId))
                .get();
    }

    /**
     * The token is stored as Base64 protobuf bytes written by storeAccessTokenInKeyVal. A missing
     * or empty value and any failure both return null, and the failure log omits the exception.
     */
    public static CspAuthTokenResponseMessage getAccessTokenFromKeyVal(String customerId, String dpId, ConfigStore.KeyValueStore kvStore) {
        try {
            String cspAuthTokenString = kvStore.get(Integer.parseInt(customerId), SaasKeyValKeys.getVMCCspAccessTokenKey(customerId, dpId)).get();
            if (NullOrEmpty.isTrue(cspAuthTokenString)) {
                logger.warn("Access token not found in key val for customerId= {} and dpId = {}", customerId, dpId);
                return null;
            }
            return CspAuthTokenResponseMessage.newBuilder().mergeFrom(Base64.decodeBase64(cspAuthTokenString)).build();
        } catch (Exception e) {
            logger.error("Failed to get value for Access Token from Key Val for customerId={} and  dpId = {}", customerId, dpId);
            return null;
        }
    }

    public static void storeAccessTokenInKeyVal(String customerId, String dpId, CspAuthTokenResponseMessage responseMessage, ConfigStore.KeyValueStore kvStore) throws ExecutionException, InterruptedException {
        logger.info("Storing new access token in Key Val for customerId={} and dpId={}", customerId, dpId);
        // get() blocks until the write completes.
        kvStore.set(Integer.parseInt(customerId), SaasKeyValKeys.getVMCCspAccessTokenKey(customerId, dpId), Base64.encodeBase64String(responseMessage.toByteArray()), Integer.MAX_VALUE).get();
    }

    /**
     * Blocks until the delete completes; store failures surface as ExecutionException.
     */
    public static void clearAccessTokenFromKeyVal(String customerId, String dpId, ConfigStore.KeyValueStore kvStore) throws ExecutionException, InterruptedException {
        logger.info("Clearing access token from Key Val for customerId={} and dpId={}", customerId, dpId);
        kvStore.delete(Integer.parseInt(customerId), SaasKeyValKeys.getVMCCspAccessTokenKey(customerId, dpId)).get();
    }


    /**
     * Expired only when strictly more than the limit has passed since lastUpdatedTime, taken in
     * the same milliseconds as the clock. With now=10000, last=4000 and a limit of 6000, the
     * difference equals the limit, so the token is not expired; at now=10001 it is.
     */
    public static boolean isTokenExpired(CspAuthTokenResponseMessage cspAuthTokenResponseMessage, long accessTokenExpiryMillis) {
        return Clock.instance().getCurrentTimeMillis() - cspAuthTokenResponseMessage.getLastUpdatedTime() > accessTokenExpiryMillis;
    }

}
