/*
 * Drives data-source requests through the REST-to-SaaS Thrift client against a fixture service.
 * Each step is checked in three places: the result list the call returns, the protobuf messages a
 * paired fake collector records, and what the key-value store and getDataSourceConfiguration read
 * back. One collector is paired before all tests and closed after them. A test records the size of
 * that collector's received list as a mark before a call, so helpers such as sentConfig and
 * removes look only at messages sent after it. Each test ends by removing the data sources it
 * added.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.DataProviderConfigurationChangeType;
import com.pelvanix.collector.config.protobufs.RemoveDataProviderMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.UpdateDataProviderConfigurationMessage;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import org.apache.thrift.TApplicationException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7 item 1: the data-source lifecycle over /resttosaasservlet, per type and per processor rule. */
public class DataSourceLifecycleTest {
    /**
     * Customer id for store reads through stored(); the shared collector is paired under it in
     * start().
     */
    private static final int CID = 4;
    private static ServiceFixture.Collector collector;

    @BeforeClass
    public static void start() throws Exception {
        // The fixture starts first; the pairing below and every rest() and store() call in the
        // tests come after it.
        ServiceFixture.start();
        collector = ServiceFixture.Collector.pair(CID, "i7a-c4", "10.7.4.1");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start() failed before pairing; JUnit still runs @AfterClass then, and the
        // guard avoids a NullPointerException.
        if (collector != null) {
            collector.close();
        }
    }

    static DataSourceConfiguration ds(SupportedDataSourceEnum type, String... keyValues) {
        DataSourceConfiguration config = new DataSourceConfiguration();
        config.setDataSource(type);
        // A mutable ArrayList, because set() and several tests later call removeIf on this list.
        config.setKeyValueList(new ArrayList<>());
        for (int i = 0; i < keyValues.length; i += 2) {
            config.addToKeyValueList(new KeyValue(keyValues[i], keyValues[i + 1]));
        }
        return config;
    }

    /**
     * Replaces every entry with this key by one entry appended at the end, so repeated set calls
     * leave no duplicates; the key list must be non-null and mutable.
     */
    static void set(DataSourceConfiguration config, String key, String value) {
        config.getKeyValueList().removeIf(kv -> kv.getKey().equals(key));
        config.addToKeyValueList(new KeyValue(key, value));
    }

    /**
     * Flattens a configuration's key list into a map; putIfAbsent keeps the first value when a key
     * repeats, e.g. [(A,1),(A,2)] gives {A=1}. A null config, as stored() returns when nothing is
     * found, throws NullPointerException here.
     */
    static Map<String, String> values(DataSourceConfiguration config) {
        Map<String, String> out = new HashMap<>();
        config.getKeyValueList().forEach(kv -> out.putIfAbsent(kv.getKey(), kv.getValue()));
        return out;
    }

    /**
     * The same flattening for the store's KeyValueDO list: the merge function (a, b) -> a keeps
     * the first value, where Collectors.toMap would otherwise throw IllegalStateException on a
     * duplicate key.
     */
    static Map<String, String> values(List<KeyValueDO> keyValues) {
        return keyValues.stream().collect(Collectors.toMap(KeyValueDO::getKey, KeyValueDO::getValue, (a, b) -> a));
    }

    /**
     * Fails on the first result whose error code is not SUCCEEDED, with that result's toString as
     * the message; an empty result list passes.
     */
    static void assertSucceeded(SaasResultList results) {
        for (SaasResult result : results.getResultList()) {
            assertEquals(result.toString(), ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
        }
    }

    /** The requests of this type the collector received since index from. */
    static List<SaasIncomingMessage> received(ServiceFixture.Collector c, int from, SaasIncomingMessageType type) {
        // subList views only the messages from index from onward, so a mark taken before a call
        // limits the search to what that call caused; a from above the current size throws
        // IndexOutOfBoundsException.
        return c.received.subList(from, c.received.size()).stream().filter(m -> m.getType() == type)
                .collect(Collectors.toList());
    }

    /** The UPDATE_DATA_PROVIDER_CONFIGURATION requests for dpId since index from. */
    static List<UpdateDataProviderConfigurationMessage> updates(ServiceFixture.Collector c, int from, String dpId) throws Exception {
        // Keeps, in arrival order, the updates whose data-provider identifier equals dpId; updates
        // for other data sources on the same collector are skipped.
        List<UpdateDataProviderConfigurationMessage> out = new ArrayList<>();
        for (SaasIncomingMessage m : received(c, from, SaasIncomingMessageType.UPDATE_DATA_PROVIDER_CONFIGURATION)) {
            // parseFrom can throw InvalidProtocolBufferException on bad payload bytes, which is
            // why this helper declares throws Exception.
            UpdateDataProviderConfigurationMessage update = UpdateDataProviderConfigurationMessage.parseFrom(m.getPayload());
            if (update.getIdentifier().getDataProviderIdentifier().equals(dpId)) {
                out.add(update);
            }
        }
        return out;
    }

    /** The connection data of the last UPDATE_DATA_PROVIDER_CONFIGURATION for dpId since index from. */
    static Map<String, String> sentConfig(ServiceFixture.Collector c, int from, String dpId) throws Exception {
        List<UpdateDataProviderConfigurationMessage> all = updates(c, from, dpId);
        // Takes the last matching update, so the newest send wins. It returns null, not an empty
        // map, when nothing matched, and callers use that to assert the request reached the
        // collector.
        return all.isEmpty() ? null : values(all.get(all.size() - 1).getDpConfiguration().getDataProviderConfiguration()
                .getConnectionData().getKeyValuesList());
    }

    /**
     * REMOVE_DATA_PROVIDER messages for dpId since from; the tests expect getRemoveMode false
     * after a stop and true after a remove.
     */
    static List<RemoveDataProviderMessage> removes(ServiceFixture.Collector c, int from, String dpId) throws Exception {
        List<RemoveDataProviderMessage> out = new ArrayList<>();
        for (SaasIncomingMessage m : received(c, from, SaasIncomingMessageType.REMOVE_DATA_PROVIDER)) {
            RemoveDataProviderMessage remove = RemoveDataProviderMessage.parseFrom(m.getPayload());
            if (remove.getIdentifier().getDataProviderIdentifier().equals(dpId)) {
                out.add(remove);
            }
        }
        return out;
    }

    /** The stored configuration as getDataSourceConfiguration reads it back, or null when there is none. */
    static DataSourceConfiguration stored(int cid, DataSourceConfiguration config) throws Exception {
        try {
            // The customer id goes over the wire as a string; config supplies the fields,
            // including dpId, that identify the entry.
            return ServiceFixture.rest().getDataSourceConfiguration(Integer.toString(cid), config);
        } catch (TApplicationException e) {
            // A Thrift method that returns null reaches the client as TApplicationException with
            // type MISSING_RESULT. Any other type fails this assertion instead of being read as an
            // absent entry.
            assertEquals(TApplicationException.MISSING_RESULT, e.getType());
            return null;
        }
    }

    static List<String> dpIds(ServiceFixture.Collector c) throws Exception {
        // Reads the collector's data-provider list by customer id and node id; the value is one
        // newline-separated string of dpIds.
        String dpIds = ServiceFixture.store().getKeyValStore()
                .get(c.customerId, SaasKeyValKeys.getKeyForDataProviderListForCollector(c.customerId, c.nodeId)).get();
        // A missing key (null) gives an empty list; otherwise "A\nB" becomes [A, B]. Arrays.asList
        // is fixed-size, so callers only read the result.
        return dpIds == null ? Collections.emptyList() : Arrays.asList(dpIds.split("\n"));
    }

    static boolean listed(ServiceFixture.Collector c, String dpId) throws Exception {
        // Exact string match against the stored list, not a prefix match.
        return dpIds(c).contains(dpId);
    }

    /** setDataSource on collector c with a nickname; returns the results with the config's dpId set from them. */
    static SaasResultList add(ServiceFixture.Collector c, DataSourceConfiguration config) throws Exception {
        set(config, "_collectorId", c.nodeId);
        set(config, "nickName", "i7a " + config.getDataSource());
        // Stamps _collectorId and nickName on the caller's config first, then sends a deep copy so
        // the request object is separate from config. The nickname "i7a <TYPE>" is what the
        // lifecycle test reads back.
        SaasResultList added = ServiceFixture.rest().setDataSource(c.cid, config.deepCopy());
        // Only the first result's dpId is copied back into config, so later stop, start, remove
        // and stored() calls with the same object address the entry the service created. When an
        // add returns several results, only the first result's dpId is used.
        if (added.getResultList().get(0).isSetDpId()) {
            set(config, "dpId", added.getResultList().get(0).getDpId());
        }
        return added;
    }

    /**
     * For each row: add, update, stop, start and remove one data source, checking the collector
     * messages and the stored state after every step. It then checks that stopping a data source
     * that was never added reports NOT_FOUND.
     */
    @Test
    public void lifecycleOfEachTypeReachesTheCollectorAndTheStore() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        String cid = collector.cid;
        // type and keys, the key an update changes, its password key, the expected dpId ("*" = generated)
        Object[][] types = {
                {ds(SupportedDataSourceEnum.PAN, "PAN_URL", "10.7.4.10", "PAN_USER", "u", "PAN_PWD", "pw1"),
                        "PAN_USER", "PAN_PWD", "PAN_10.7.4.10"},
                {ds(SupportedDataSourceEnum.INFOBLOXDNS, "HOST", "10.7.4.11", "USER", "u", "PWD", "pw1"),
                        "USER", "PWD", "INFOBLOXDNS_10.7.4.11"},
                {ds(SupportedDataSourceEnum.AZURE, "azureSubscription", "SUB-I7A", "azureTenant", "t",
                        "azureClient", "u", "secretKey", "pw1", "ENABLE_FLOWS", "true"),
                        "secretKey", "secretKey", "AZURE_sub-i7a"},
                {ds(SupportedDataSourceEnum.AWS, "HOST", "aws.i7a", "AccessKey", "u", "SecretKey", "pw1"),
                        "AccessKey", "SecretKey", "*"},
                {ds(SupportedDataSourceEnum.CHECKPOINT, "CHECKPOINT_HOST", "10.7.4.12", "CHECKPOINT_USER", "u",
                        "CHECKPOINT_PWD", "pw1"), "CHECKPOINT_USER", "CHECKPOINT_PWD", "CHECKPOINT_10.7.4.12"},
                {ds(SupportedDataSourceEnum.PKS, "HOST", "10.7.4.13", "USER", "u", "PWD", "pw1", "nsxtManager", "m"),
                        "USER", "PWD", "PKS_10.7.4.13"},
                {ds(SupportedDataSourceEnum.CISCON5K, "N5K_HOST", "10.7.4.14", "N5K_USER", "u", "N5K_PWD", "pw1"),
                        "N5K_USER", "N5K_PWD", "CISCON5K_10.7.4.14"},
                {ds(SupportedDataSourceEnum.ARISTASWITCH, "HOST", "10.7.4.15", "USER", "u", "PWD", "pw1"),
                        "USER", "PWD", "ARISTASWITCH_10.7.4.15"},
                {ds(SupportedDataSourceEnum.BROCADESWITCH, "HOST", "10.7.4.16", "USER", "u", "PWD", "pw1"),
                        "USER", "PWD", "BROCADESWITCH_10.7.4.16"},
                {ds(SupportedDataSourceEnum.GENERICSWITCH, "HOST", "10.7.4.17", "USER", "u", "PWD", "pw1",
                        "DS_SUB_TYPE", "HPE"), "USER", "PWD", "GENERICSWITCH_HPE_10.7.4.17"},
        };
        // Rows run in order against the shared collector; each row ends with its data source
        // removed, so later rows do not see it in the stored list.
        for (Object[] row : types) {
            DataSourceConfiguration config = (DataSourceConfiguration) row[0];
            String updateKey = (String) row[1];
            String pwdKey = (String) row[2];
            String type = config.getDataSource().name();

            // Mark taken before the add, so sentConfig sees only the updates that this add caused.
            int mark = collector.received.size();
            SaasResultList added = add(collector, config);
            assertSucceeded(added);
            String dpId = added.getResultList().get(0).getDpId();
            // Rows marked "*" check only the TYPE_ prefix; the others must match exactly. The
            // AZURE row expects "AZURE_sub-i7a" from subscription "SUB-I7A", so that id is
            // lower-cased.
            assertTrue(type + " " + dpId, "*".equals(row[3]) ? dpId.startsWith(type + "_") : dpId.equals(row[3]));
            // Connection data of the last update the collector got for the new dpId; null means
            // the add never reached it.
            Map<String, String> sent = sentConfig(collector, mark, dpId);
            assertNotNull(type + " add reaches the collector", sent);
            // The password must arrive changed and non-empty, not as the plaintext "pw1".
            assertTrue(type + " password encrypted", !"pw1".equals(sent.get(pwdKey)) && !sent.get(pwdKey).isEmpty());
            // Looked up with config, whose dpId add() has filled in.
            Map<String, String> kv = values(stored(CID, config));
            assertEquals(type, "ACTIVE", kv.get("dpState"));
            assertEquals(type, collector.nodeId, kv.get("_collectorId"));
            assertEquals(type, "i7a " + type, kv.get("nickName"));
            // The store holds the same encoded password the collector received, not the plaintext.
            assertEquals(type, sent.get(pwdKey), kv.get(pwdKey));
            assertTrue(type, listed(collector, dpId));

            mark = collector.received.size();
            // A deep copy, so config stays unchanged as the key for stop, start, remove and the
            // stored reads.
            DataSourceConfiguration update = config.deepCopy();
            set(update, updateKey, "changed");
            // Unless the changed key is the password itself (the AZURE secretKey row), the
            // password entry is left out of the update request.
            if (!updateKey.equals(pwdKey)) {
                update.getKeyValueList().removeIf(keyValue -> keyValue.getKey().equals(pwdKey));
            }
            assertSucceeded(rest.updateDataSource(cid, update));
            // The changed key's value as the collector received it. For the AZURE row this is the
            // encoded secret, not "changed", which is why the checks compare it with the old value
            // and with the store.
            String sentValue = sentConfig(collector, mark, dpId).get(updateKey);
            // Compared against the value from before the update rather than against "changed", so
            // the row that changes the password passes too.
            assertTrue(type + " update reaches the collector", !kv.get(updateKey).equals(sentValue));
            // The stored value must equal what was sent.
            assertEquals(type, sentValue, values(stored(CID, config)).get(updateKey));

            mark = collector.received.size();
            // Stop sends exactly one remove with removeMode false and marks the entry INACTIVE;
            // the entry stays readable in the store.
            assertSucceeded(rest.stopDataSource(cid, config.deepCopy()));
            List<RemoveDataProviderMessage> stops = removes(collector, mark, dpId);
            assertEquals(type, 1, stops.size());
            assertTrue(type, !stops.get(0).getRemoveMode());
            assertEquals(type, "INACTIVE", values(stored(CID, config)).get("dpState"));

            mark = collector.received.size();
            // startDataSources takes a list. The start resends a full update carrying the value
            // from the earlier update, which shows that the update was stored.
            assertSucceeded(rest.startDataSources(cid, Collections.singletonList(config.deepCopy())));
            assertEquals(type + " start reaches the collector", sentValue, sentConfig(collector, mark, dpId).get(updateKey));
            assertEquals(type, "ACTIVE", values(stored(CID, config)).get("dpState"));

            mark = collector.received.size();
            // Remove sends removeMode true, deletes the stored entry (stored() returns null) and
            // drops the dpId from the collector's list.
            assertSucceeded(rest.removeDataSource(cid, config.deepCopy()));
            assertTrue(type, removes(collector, mark, dpId).get(0).getRemoveMode());
            assertNull(type + " removed", stored(CID, config));
            assertTrue(type, !listed(collector, dpId));
        }

        // An address that was never added: stop reports NOT_FOUND in its first result instead of
        // throwing.
        SaasResult unknown = rest.stopDataSource(cid, ds(SupportedDataSourceEnum.PAN, "PAN_URL", "10.7.4.99",
                "_collectorId", collector.nodeId)).getResultList().get(0);
        assertEquals(ERROR_CODE.NOT_FOUND.getValue(), unknown.getErrorCode());
    }

    /**
     * dpId of the first result for the given type; when there is none, a bare AssertionError fails
     * the test.
     */
    static String dpIdOf(SaasResultList results, SupportedDataSourceEnum type) {
        return results.getResultList().stream().filter(r -> r.getDataSource() == type).findFirst()
                .orElseThrow(AssertionError::new).getDpId();
    }

    /**
     * On a second collector, two VCENTER adds create one FLOWVDS entry pointed at the collector's
     * own address. FLOWPHYSICAL is refused while other data sources remain. Once only FLOWVDS is
     * left, adding FLOWPHYSICAL removes FLOWVDS and takes its place.
     */
    @Test
    public void vCenterAddsTheCollectorsFlowVdsOnceAndFlowPhysicalNeedsACollectorWithOnlyHiddenOnes() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        // Customer 5 with its own node, so its data-provider list is separate from the shared
        // collector; try-with-resources closes it.
        try (ServiceFixture.Collector c5 = ServiceFixture.Collector.pair(5, "i7a-c5", "10.7.5.1")) {
            List<DataSourceConfiguration> vcs = Arrays.asList(
                    ds(SupportedDataSourceEnum.VCENTER, "VC_URL", "vc1.i7a", "VC_USER", "u", "VC_PWD", "p"),
                    ds(SupportedDataSourceEnum.VCENTER, "VC_URL", "vc2.i7a", "VC_USER", "u", "VC_PWD", "p"));
            int mark = c5.received.size();
            for (DataSourceConfiguration vc : vcs) {
                assertSucceeded(add(c5, vc));
            }
            // Exactly one FLOWVDS id after two vCenter adds, so the second add does not create
            // another.
            List<String> flowVdsIds = dpIds(c5).stream().filter(id -> id.startsWith("FLOWVDS_")).collect(Collectors.toList());
            assertEquals(1, flowVdsIds.size());
            String flowVdsId = flowVdsIds.get(0);
            // One update for FLOWVDS since the mark, and its HOST is the collector's own address.
            assertEquals(1, updates(c5, mark, flowVdsId).size());
            assertEquals("10.7.5.1", sentConfig(c5, mark, flowVdsId).get("HOST"));

            DataSourceConfiguration flow = ds(SupportedDataSourceEnum.FLOWPHYSICAL, "HOST", "x", "USER", "u", "PWD", "p");
            // A copy is sent, so the refused request leaves flow without the _collectorId,
            // nickName and dpId that add() would set.
            assertEquals(ERROR_CODE.NOT_EMPTY_NODE.getValue(), add(c5, flow.deepCopy()).getResultList().get(0).getErrorCode());
            for (DataSourceConfiguration vc : vcs) {
                assertSucceeded(rest.removeDataSource(c5.cid, vc.deepCopy()));
            }
            // Removing both vCenters leaves FLOWVDS listed; it is not removed with them.
            assertEquals(Collections.singletonList(flowVdsId), dpIds(c5));

            // only the hidden FLOWVDS is left: it is removed and FLOWPHYSICAL takes the collector's address
            mark = c5.received.size();
            // flow itself, not a copy, so add() writes the new dpId into it for stored() and the
            // final removeDataSource.
            SaasResultList added = add(c5, flow);
            assertSucceeded(added);
            String flowId = added.getResultList().get(0).getDpId();
            assertTrue(flowId, flowId.startsWith("FLOWPHYSICAL_"));
            assertEquals(1, removes(c5, mark, flowVdsId).size());
            assertEquals(Collections.singletonList(flowId), dpIds(c5));
            Map<String, String> sent = sentConfig(c5, mark, flowId);
            assertEquals("10.7.5.1", sent.get("HOST"));
            // "x" given as HOST and "u" as USER are replaced: the collector receives its own
            // address and "dummy".
            assertEquals("dummy", sent.get("USER"));
            assertEquals("10.7.5.1", values(stored(5, flow)).get("HOST"));
            assertSucceeded(rest.removeDataSource(c5.cid, flow));
        }
    }

    /**
     * Projects a map onto the given keys; a key missing from map is put with null, so two maps
     * lacking the same key still compare equal.
     */
    static Map<String, String> filter(Map<String, String> map, String... keys) {
        Map<String, String> out = new HashMap<>();
        for (String key : keys) {
            out.put(key, map.get(key));
        }
        return out;
    }

    /**
     * NSX with ENABLE_NSX_CONTROLLER brings an NSXCONTROLLER child and CISCOUCS brings a
     * CISCOUCSFI child, and each child follows its parent's stop, start and remove. An NSX without
     * the flag gets a controller only after an update enables it.
     */
    @Test
    public void nsxAndUcsCarryTheirChildDataSourceThroughEachStep() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        DataSourceConfiguration nsx = ds(SupportedDataSourceEnum.NSX, "NSX_URL", "nsx1.i7a", "NSX_USER", "u", "NSX_PWD", "p",
                "VC_URL", "vc1.i7a", "ENABLE_NSX_CONTROLLER", "true", "NSX_CONTROLLER_PWD", "cp");
        DataSourceConfiguration ucs = ds(SupportedDataSourceEnum.CISCOUCS, "UCS_URL", "ucs1.i7a", "UCS_USER", "u", "UCS_PWD", "p");
        // Each row holds the parent config, the child type, the child's expected dpId, and the key
        // under which the child's connection data carries the parent's address.
        Object[][] parents = {
                {nsx, SupportedDataSourceEnum.NSXCONTROLLER, "NSXCONTROLLER_nsx1.i7a", "NSX_HOST"},
                {ucs, SupportedDataSourceEnum.CISCOUCSFI, "CISCOUCSFI_ucs1.i7a", "UCSFI_HOST"},
        };
        for (Object[] row : parents) {
            DataSourceConfiguration parent = (DataSourceConfiguration) row[0];
            // The child config carries only dpId, which is enough for stored() to find it.
            DataSourceConfiguration child = ds((SupportedDataSourceEnum) row[1], "dpId", (String) row[2]);
            String childId = (String) row[2];
            int mark = collector.received.size();
            SaasResultList added = add(collector, parent);
            // Two results: one for the parent and one for the child.
            assertEquals(added.toString(), 2, added.getResultListSize());
            assertSucceeded(added);
            assertEquals(childId, dpIdOf(added, (SupportedDataSourceEnum) row[1]));
            Map<String, String> sent = sentConfig(collector, mark, childId);
            // Expected value is the text after the first '_' in the child id, e.g.
            // "NSXCONTROLLER_nsx1.i7a" gives "nsx1.i7a", the parent's URL; childId is only the
            // assertion message.
            assertEquals(childId, ((String) row[2]).substring(childId.indexOf('_') + 1), sent.get(row[3]));
            assertEquals(childId, "ACTIVE", values(stored(CID, child)).get("dpState"));

            // Stop and start go through the parent only; the child's stored dpState must follow.
            assertSucceeded(rest.stopDataSource(collector.cid, parent.deepCopy()));
            assertEquals(childId, "INACTIVE", values(stored(CID, child)).get("dpState"));
            assertSucceeded(rest.startDataSource(collector.cid, parent.deepCopy()));
            assertEquals(childId, "ACTIVE", values(stored(CID, child)).get("dpState"));

            mark = collector.received.size();
            SaasResultList removed = rest.removeDataSource(collector.cid, parent.deepCopy());
            assertSucceeded(removed);
            // Removing the parent sends one remove for the child and deletes both stored entries.
            assertEquals(1, removes(collector, mark, childId).size());
            assertNull(childId, stored(CID, child));
            assertNull(stored(CID, parent));
        }

        // without ENABLE_NSX_CONTROLLER no controller is added
        DataSourceConfiguration plain = ds(SupportedDataSourceEnum.NSX, "NSX_URL", "nsx2.i7a", "NSX_USER", "u", "NSX_PWD", "p",
                "VC_URL", "vc1.i7a");
        // One result: the NSX alone, with no controller.
        SaasResultList added = add(collector, plain);
        assertEquals(1, added.getResultListSize());
        assertSucceeded(added);
        DataSourceConfiguration controller = ds(SupportedDataSourceEnum.NSXCONTROLLER, "dpId", "NSXCONTROLLER_nsx2.i7a");
        assertNull(stored(CID, controller));
        // enabling it on update adds it, removing the NSX removes it too
        DataSourceConfiguration enable = stored(CID, plain);
        // Every key ending in PWD is dropped, as an edit that sends no passwords.
        enable.getKeyValueList().removeIf(kv -> kv.getKey().endsWith("PWD"));
        set(enable, "ENABLE_NSX_CONTROLLER", "true");
        set(enable, "NSX_CONTROLLER_PWD", "cp");
        // Two results: the NSX and the controller that enabling the flag adds.
        assertEquals(2, rest.updateDataSource(collector.cid, enable).getResultListSize());
        assertEquals("ACTIVE", values(stored(CID, controller)).get("dpState"));
        // a new NSX address reaches the controller, which keeps its id
        DataSourceConfiguration moved = stored(CID, plain);
        moved.getKeyValueList().removeIf(kv -> kv.getKey().endsWith("PWD"));
        set(moved, "NSX_URL", "nsx3.i7a");
        // Mark taken after the enabling update, so only the move's messages are searched.
        int mark = collector.received.size();
        assertSucceeded(rest.updateDataSource(collector.cid, moved));
        // The controller receives the new address in NSX_HOST but keeps its dpId
        // NSXCONTROLLER_nsx2.i7a.
        assertEquals("nsx3.i7a", sentConfig(collector, mark, "NSXCONTROLLER_nsx2.i7a").get("NSX_HOST"));
        // plain carries the NSX dpId set by add(); removing it also deletes the controller.
        assertSucceeded(rest.removeDataSource(collector.cid, plain));
        assertNull(stored(CID, controller));
    }

    /**
     * NSXT and LOGINSIGHT adds succeed with an https webhook URL in errorDetails that names
     * webhook_user, ends with the collector address and a per-type path, and is sent to the
     * collector and stored unchanged.
     */
    @Test
    public void nsxtAndLogInsightReturnTheirWebhookEndpoint() throws Exception {
        Object[][] types = {
                {ds(SupportedDataSourceEnum.NSXT, "HOST", "nsxt1.i7a", "USER", "u", "PWD", "p"), "/webhooks/nsxt/notification-watcher"},
                {ds(SupportedDataSourceEnum.LOGINSIGHT, "HOST", "li1.i7a", "USER", "u", "PWD", "p"), "/webhooks/loginsight/alert"},
        };
        for (Object[] row : types) {
            DataSourceConfiguration config = (DataSourceConfiguration) row[0];
            int mark = collector.received.size();
            SaasResult result = add(collector, config).getResultList().get(0);
            assertEquals(result.toString(), ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
            String endpoint = result.getErrorDetails();
            // Only the prefix and suffix are checked; the text between them, after
            // "webhook_user:", is not asserted.
            assertTrue(endpoint, endpoint.startsWith("https://webhook_user:") && endpoint.endsWith("@10.7.4.1" + row[1]));
            Map<String, String> sent = sentConfig(collector, mark, result.getDpId());
            assertEquals(endpoint, sent.get("WEBHOOK_ENDPOINT"));
            assertEquals("webhook_user", sent.get("WEBHOOK_UNAME"));
            assertEquals(endpoint, values(stored(CID, config)).get("WEBHOOK_ENDPOINT"));
            assertSucceeded(ServiceFixture.rest().removeDataSource(collector.cid, config));
        }
    }

    /**
     * Changing only the USER key sends change type NO_RESTART for the three switch rows and
     * DEFAULT for PAN. Then changing certificate sends DEFAULT for every row.
     */
    @Test
    public void switchesUpdateWithoutRestartUnlessTheCertificateChanges() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        Object[][] types = {
                {ds(SupportedDataSourceEnum.CISCON9K, "HOST", "10.7.4.20", "USER", "u", "PWD", "p"), DataProviderConfigurationChangeType.NO_RESTART},
                {ds(SupportedDataSourceEnum.ARISTASWITCH, "HOST", "10.7.4.21", "USER", "u", "PWD", "p"), DataProviderConfigurationChangeType.NO_RESTART},
                {ds(SupportedDataSourceEnum.GENERICSWITCH, "HOST", "10.7.4.22", "USER", "u", "PWD", "p", "DS_SUB_TYPE", "BIGIP"),
                        DataProviderConfigurationChangeType.NO_RESTART},
                {ds(SupportedDataSourceEnum.PAN, "PAN_URL", "10.7.4.23", "PAN_USER", "u", "PAN_PWD", "p"), DataProviderConfigurationChangeType.DEFAULT},
        };
        for (Object[] row : types) {
            DataSourceConfiguration config = (DataSourceConfiguration) row[0];
            String dpId = add(collector, config).getResultList().get(0).getDpId();
            // as the management layer edits: the stored configuration with its password left out
            DataSourceConfiguration update = stored(CID, config);
            // Every key ending in PWD is removed before the USER key is set to "u2".
            update.getKeyValueList().removeIf(kv -> kv.getKey().endsWith("PWD"));
            set(update, update.getKeyValueList().stream().filter(kv -> kv.getKey().endsWith("USER")).findFirst().get().getKey(), "u2");
            int mark = collector.received.size();
            assertSucceeded(rest.updateDataSource(collector.cid, update));
            // get(0) is the first update for dpId after the mark; row[1] holds the change type
            // expected for that row.
            assertEquals(dpId, row[1], updates(collector, mark, dpId).get(0).getDpConfiguration().getType());
            set(update, "certificate", "cert-2");
            mark = collector.received.size();
            assertSucceeded(rest.updateDataSource(collector.cid, update));
            // The same update object still has USER "u2", which the previous update stored, so
            // certificate is the only change and yields DEFAULT.
            assertEquals(dpId, DataProviderConfigurationChangeType.DEFAULT, updates(collector, mark, dpId).get(0).getDpConfiguration().getType());
            assertSucceeded(rest.removeDataSource(collector.cid, config));
        }
    }

    private static final String KUBE_CONFIG = "apiVersion: v1\nkind: Config\ncurrent-context: ctx\n"
            + "clusters:\n- name: c1\n  cluster:\n    server: https://k8s-api.i7a:6443\n"
            + "contexts:\n- name: ctx\n  context:\n    cluster: c1\n    user: u1\n"
            + "users:\n- name: u1\n  user:\n    token: t1\n";

    /**
     * For KUBERNETES and OPENSHIFT, the dpId and host fields come from the kubeconfig.
     * sharedSecretKey decrypts with the collector certificate, and kubeConfig decrypts with that
     * secret back to the original text. Stop then start resends the same encrypted values.
     */
    @Test
    public void kubernetesAndOpenShiftKubeConfigIsEncryptedAndNamesDerived() throws Exception {
        // The collector certificate from the store, used as the key to decrypt sharedSecretKey.
        String cert = ServiceFixture.store().getKeyValStore()
                .get(CID, SaasKeyValKeys.getKeyForCertificate(collector.cid, collector.nodeId)).get();
        for (SupportedDataSourceEnum type : Arrays.asList(SupportedDataSourceEnum.KUBERNETES, SupportedDataSourceEnum.OPENSHIFT)) {
            DataSourceConfiguration config = ds(type, "nsxtManager", "mgr-" + type, "kubeConfig", KUBE_CONFIG);
            int mark = collector.received.size();
            SaasResultList added = add(collector, config);
            assertSucceeded(added);
            String dpId = added.getResultList().get(0).getDpId();
            // Type, nsxtManager value and the cluster server's host:port joined by '_', e.g.
            // KUBERNETES_mgr-KUBERNETES_k8s-api.i7a:6443.
            assertEquals(type + "_mgr-" + type + "_k8s-api.i7a:6443", dpId);
            Map<String, String> sent = sentConfig(collector, mark, dpId);
            assertEquals("k8s-api.i7a", sent.get("hostName"));
            assertEquals("k8s-api.i7a", sent.get("clusterAPIServer"));
            String secret = DataSourceConfigurationHelper.decrypt(sent.get("sharedSecretKey"), cert);
            assertEquals(KUBE_CONFIG, DataSourceConfigurationHelper.decrypt(sent.get("kubeConfig"), secret));
            DataSourceConfiguration read = stored(CID, config);
            assertEquals(type, read.getDataSource());
            // The store holds the same encrypted values and derived names that were sent to the
            // collector.
            assertEquals(filter(sent, "kubeConfig", "sharedSecretKey", "hostName", "clusterAPIServer"),
                    filter(values(read), "kubeConfig", "sharedSecretKey", "hostName", "clusterAPIServer"));
            assertSucceeded(ServiceFixture.rest().stopDataSource(collector.cid, config.deepCopy()));
            // Mark taken after the stop, so the comparison sees only the start's update.
            mark = collector.received.size();
            assertSucceeded(ServiceFixture.rest().startDataSource(collector.cid, config.deepCopy()));
            // Identical encrypted fields after start show that the stored encrypted values are
            // resent unchanged.
            assertEquals(filter(sent, "kubeConfig", "sharedSecretKey", "hostName", "clusterAPIServer"),
                    filter(sentConfig(collector, mark, dpId), "kubeConfig", "sharedSecretKey", "hostName", "clusterAPIServer"));
            assertSucceeded(ServiceFixture.rest().removeDataSource(collector.cid, config));
        }
    }

    @Test
    public void serviceNowStoresAValidGraphConfigurationAndRefusesABadOne() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        // Loaded from the class path; readAllBytes reads the whole resource as UTF-8 text.
        String graph = new String(getClass().getResourceAsStream("/servicenow-graph-default-config.json").readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8);
        DataSourceConfiguration config = ds(SupportedDataSourceEnum.SERVICENOW, "HOST", "https://snow.i7a", "USER", "u",
                "PWD", "p", "is_graph_config_customized", "true", "graph_config", graph);
        int mark = collector.received.size();
        SaasResultList added = add(collector, config);
        assertSucceeded(added);
        assertEquals(graph, sentConfig(collector, mark, added.getResultList().get(0).getDpId()).get("graph_config"));
        Map<String, String> read = values(stored(CID, config));
        assertEquals(graph, read.get("graph_config"));
        assertEquals("true", read.get("is_graph_config_customized"));

        DataSourceConfiguration empty = config.deepCopy();
        set(empty, "graph_config", "");
        DataSourceConfiguration bad = config.deepCopy();
        set(bad, "graph_config", "{\"ciGroup\": []}");
        // An empty graph_config and one with an empty ciGroup are each refused with
        // INVALID_CONFIG.
        for (DataSourceConfiguration update : Arrays.asList(empty, bad)) {
            mark = collector.received.size();
            assertEquals(ERROR_CODE.INVALID_CONFIG.getValue(), rest.updateDataSource(collector.cid, update).getResultList().get(0).getErrorCode());
            // A refused update sends no message at all to the collector.
            assertEquals(0, collector.received.size() - mark);
        }
        // The stored graph is still the original after both refusals.
        assertEquals(graph, values(stored(CID, config)).get("graph_config"));
        assertSucceeded(rest.removeDataSource(collector.cid, config));
    }

    /**
     * For POLICYMANAGER, csp-refresh-token is stored but is neither sent to the collector nor
     * returned by getDataSourceList. The collector gets secretkey, which decrypts with the
     * certificate, and access_token, which decrypts with that secret.
     */
    @Test
    public void policyManagerGetsItsCspAccessTokenThroughTheStandIn() throws Exception {
        String cert = ServiceFixture.store().getKeyValStore()
                .get(CID, SaasKeyValKeys.getKeyForCertificate(collector.cid, collector.nodeId)).get();
        DataSourceConfiguration config = ds(SupportedDataSourceEnum.POLICYMANAGER, "POLICY_MANAGER_HOST", "pm1.i7a",
                "POLICY_MANAGER_USER", "u", "POLICY_MANAGER_PWD", "p", "csp-refresh-token", "refresh-token-i7a");
        int mark = collector.received.size();
        SaasResultList added = add(collector, config);
        assertSucceeded(added);
        Map<String, String> sent = sentConfig(collector, mark, added.getResultList().get(0).getDpId());
        assertTrue(sent.toString(), !sent.containsKey("csp-refresh-token"));
        String secret = DataSourceConfigurationHelper.decrypt(sent.get("secretkey"), cert);
        // Only the decrypted token's leading "standin." text is checked.
        assertTrue(DataSourceConfigurationHelper.decrypt(sent.get("access_token"), secret).startsWith("standin."));
        assertEquals("refresh-token-i7a", values(stored(CID, config)).get("csp-refresh-token"));
        String dpId = added.getResultList().get(0).getDpId();
        // Finds this dpId among the collector customer's listed data sources; orElseThrow with no
        // argument throws NoSuchElementException when it is absent.
        Map<String, String> listed = ServiceFixture.rest().getDataSourceList(collector.cid).getDataSourceList().stream()
                .map(DataSourceLifecycleTest::values).filter(v -> dpId.equals(v.get("dpId"))).findFirst().orElseThrow();
        assertTrue(listed.toString(), !listed.containsKey("csp-refresh-token"));
        assertSucceeded(ServiceFixture.rest().removeDataSource(collector.cid, config));
    }
}
