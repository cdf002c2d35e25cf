/*
 * Checks the service's node handling: platform node registration, moving old single-collector
 * store entries to per-collector keys, node listing with health, renaming, detaching collectors
 * and creating and deleting a tenant system. Tests set up state by writing straight into the same
 * in-memory store the service uses, such as collector status timestamps and old-style lists, and
 * use reflection to reset a static flag and to call the private per-tenant migration. Collectors
 * paired inside try-with-resources stop polling when each block ends; only the re-registered
 * collector of tenant 1 is left without poll threads.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.SaasListener.config.infra.SystemService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeInfoChanges;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SystemInfo;
import com.pelvanix.storage.config.ConfigStore;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 8, items 1-6: platform registration, migration at start, node inventory, rename, detach, tenant system. */
public class NodeJobsTest {
    /**
     * Old-style data provider list key of tenant 11, written out in full because the tests read
     * and write it directly.
     */
    private static final String OLD_DP_LIST_11 = "11:com.pelvanix.SaasListener.ServiceThriftListener.ServiceImpl:DataProviderIdList";

    @BeforeClass
    public static void startService() throws Exception {
        ServiceFixture.start();
    }

    /**
     * The fixture's MEMORY store is the instance the service uses, so writes here are seen by the
     * service at once.
     */
    private static ConfigStore.KeyValueStore kv() {
        return ServiceFixture.store().getKeyValStore();
    }

    /**
     * Blocks on the store future; an absent key reads as null, as the migration test asserts.
     */
    private static String get(int cid, String key) throws Exception {
        return kv().get(cid, key).get();
    }

    /**
     * Returns null when no node has the id, which the tests use to assert a node is absent.
     */
    private static NodeInfo node(List<NodeInfo> nodes, String nodeId) {
        return nodes.stream().filter(n -> nodeId.equals(n.getNodeId())).findFirst().orElse(null);
    }

    /** The collector asks for a full sync, as it does after pairing: the service adds the hidden NETOPA and FLOWVDS. */
    private static void synchronize(ServiceFixture.Collector collector) throws Exception {
        // The poll payload is signed with the collector's shared secret; a set message is the only
        // check made on the reply.
        BinaryResponse response = new SaasToCollectorCommunication.Client(ServiceFixture.binary("saastocollectorservlet"))
                .synchronize(collector.cid, collector.nodeId, collector.hmac(ServiceThriftListener.ServiceImpl.POLL_HMAC_PAYLOAD));
        assertTrue(response.isSetMessage());
    }

    @Test
    public void platformIsRegisteredOnceAtStartAndByCreatePlatformNode() throws Exception {
        String platformId = CommonUtils.getIIDFromSystemProperties();
        // The platform nodes key under tenant 0 is a newline-separated list; it must hold exactly
        // the platform id.
        assertEquals(List.of(platformId), List.of(get(0, SaasKeyValKeys.getKeyForPlatformNodes()).split("\n")));
        // createPlatformNode registers when the start did not (no tenant then): the listed id is not added twice.
        Field registered = ServiceThriftListener.class.getDeclaredField("isPlatformRegistered");
        registered.setAccessible(true);
        // Resets the static flag so createPlatformNode takes its registering path again, as if the
        // start had not registered.
        registered.set(null, false);
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), ServiceFixture.generic().createPlatformNode().getErrorCode());
        assertTrue((Boolean) registered.get(null));
        // After the second registration the list still has one entry: the existing id is not
        // appended again.
        assertEquals(List.of(platformId), List.of(get(0, SaasKeyValKeys.getKeyForPlatformNodes()).split("\n")));
        // The platform node is expected in tenant 7's node list, named after the host name.
        NodeInfo platform = node(ServiceFixture.rest().getNodesInfo("7").getNodesInfoList(), platformId);
        assertEquals(NodeType.PLATFORM_VM, platform.getNodeType());
        assertEquals(CommonUtils.getHostname(), platform.getName());
    }

    @Test
    public void startMigratesTheOldSingleCollectorKeys() throws Exception {
        // Seeded for tenant 11: the start copied both old lists to the per-collector keys; its one data provider
        // has no stored configuration, so the old list stays for a later run.
        String collectorsKey = SaasKeyValKeys.getKeyForCollectors(11);
        String dpListKey = SaasKeyValKeys.getKeyForDataProviderListForCollector(11, "i8a-m11");
        assertEquals("i8a-m11", get(11, collectorsKey));
        assertEquals("VCENTER_10.8.11.1", get(11, dpListKey));
        assertEquals("VCENTER_10.8.11.1", get(11, OLD_DP_LIST_11));

        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(11, "i8a-m11", "10.8.11.2")) {
            // Synchronizing adds a FLOWVDS entry with a stored configuration, which is picked as
            // the provider to migrate.
            synchronize(collector);
            String flowVds = List.of(get(11, dpListKey).split("\n")).stream().filter(id -> id.startsWith("FLOWVDS_"))
                    .findFirst().get();
            // A tenant still on the old keys whose data provider is stored: moved, and the old key removed.
            kv().set(11, OLD_DP_LIST_11, flowVds, Long.MAX_VALUE).get();
            // Deleting the per-collector list of collectors makes tenant 11 look not yet migrated.
            kv().delete(11, collectorsKey).get();
            migrate(11);
            assertEquals("i8a-m11", get(11, collectorsKey));
            assertEquals(flowVds, get(11, dpListKey));
            assertNull(get(11, OLD_DP_LIST_11));
            DataSourceConfiguration moved = new DataSourceConfiguration();
            // The moved configuration must now name the tenant's only collector in _collectorId.
            DPConnectionConfigUtils.deserializeDataSourceConfig(get(11, SaasKeyValKeys.getKeyForDataProvider("11", flowVds)), moved);
            assertEquals("i8a-m11", DPConnectionConfigUtils.getDPValue(moved, "_collectorId"));

            // An already migrated tenant is left alone.
            kv().set(11, OLD_DP_LIST_11, "VCENTER_10.8.11.1", Long.MAX_VALUE).get();
            migrate(11);
            assertEquals(flowVds, get(11, dpListKey));
            assertEquals("VCENTER_10.8.11.1", get(11, OLD_DP_LIST_11));
        }
    }

    /** What the start runs per tenant; private, so called reflectively (the start itself runs once per JVM). */
    private static void migrate(int cid) throws Exception {
        // The private method takes a boxed Integer, so the lookup must use Integer.class; it is
        // static, hence invoke on null.
        Method method = ServiceThriftListener.class.getDeclaredMethod("addSupportForMultipleCollectors", Integer.class);
        method.setAccessible(true);
        method.invoke(null, cid);
    }

    @Test
    public void nodeInventoryListsCollectorsAndPlatformWithHealth() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(7, "i8a-n7", "10.8.7.1")) {
            String platformId = CommonUtils.getIIDFromSystemProperties();
            String statusKey = SaasKeyValKeys.getKeyForCollectorStatus("7", "i8a-n7");
            long now = System.currentTimeMillis();
            // 29 minutes ago is 1,740,000 ms before now; the node is expected HEALTHY at that age.
            kv().set(7, statusKey, Long.toString(now - TimeUnit.MINUTES.toMillis(29)), Long.MAX_VALUE).get();
            List<NodeInfo> nodes = ServiceFixture.rest().getNodesInfo("7").getNodesInfoList();
            NodeInfo proxy = node(nodes, "i8a-n7");
            assertEquals(NodeType.PROXY_VM, proxy.getNodeType());
            assertEquals("10.8.7.1", proxy.getIpAddress());
            assertEquals("HEALTHY", proxy.getHealthStatus());
            assertEquals("HEALTHY", node(nodes, platformId).getHealthStatus());

            // Silent for over 30 minutes: lagging.
            kv().set(7, statusKey, Long.toString(now - TimeUnit.MINUTES.toMillis(31)), Long.MAX_VALUE).get();
            List<NodeInfo> proxies = ServiceFixture.rest().getProxyNodesInfo("7").getNodesInfoList();
            // The proxy-only list leaves the platform node out.
            assertNull(node(proxies, platformId));
            assertEquals("UNHEALTHY", node(proxies, "i8a-n7").getHealthStatus());
            assertEquals(ERROR_CODE.COLLECTION_LAG.getValue(), node(proxies, "i8a-n7").getHealthErrorCode());

            List<NodeInfo> both = ServiceFixture.rest().getCustomersNodesInfo(List.of("7", "11")).getNodesInfoList();
            assertNotNull(node(both, "i8a-n7"));
            // The platform node is listed once per tenant asked for, so twice for tenants 7 and
            // 11.
            assertEquals(2, both.stream().filter(n -> platformId.equals(n.getNodeId())).count());

            SystemInfo system = ServiceFixture.generic().getSystemInfo(7);
            assertNotNull(node(system.getNodesInfoList(), "i8a-n7"));
            assertTrue(system.isSetModelKey());
        }
    }

    @Test
    public void updateNodeRenamesAndRejectsLongNamesAndUnknownNodes() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(7, "i8a-r7", "10.8.7.2")) {
            assertEquals(ERROR_CODE.SUCCEEDED.getValue(),
                    ServiceFixture.rest().updateNode("7", "i8a-r7", new NodeInfoChanges().setName("rack-7")).getErrorCode());
            assertEquals("rack-7", node(ServiceFixture.rest().getProxyNodesInfo("7").getNodesInfoList(), "i8a-r7").getName());

            String longName = "x".repeat(41);
            assertEquals(ERROR_CODE.FAILED.getValue(),
                    ServiceFixture.rest().updateNode("7", "i8a-r7", new NodeInfoChanges().setName(longName)).getErrorCode());
            assertEquals("rack-7", node(ServiceFixture.rest().getProxyNodesInfo("7").getNodesInfoList(), "i8a-r7").getName());
            assertEquals(ERROR_CODE.NOT_FOUND.getValue(),
                    ServiceFixture.rest().updateNode("7", "i8a-none", new NodeInfoChanges().setName("x")).getErrorCode());
        }
    }

    @Test
    public void deleteNodeDetachesACollectorWithOnlyHiddenDataSources() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(7, "i8a-d7", "10.8.7.3")) {
            synchronize(collector);
            String dpList = get(7, SaasKeyValKeys.getKeyForDataProviderListForCollector(7, "i8a-d7"));
            assertTrue(dpList, dpList.contains("FLOWVDS") && dpList.contains("NETOPA"));

            assertEquals(ERROR_CODE.SUCCEEDED.getValue(), ServiceFixture.rest().deleteNode("7", "i8a-d7").getErrorCode());
            // The collector's poll threads must already have received the shutdown request when
            // deleteNode returns.
            assertTrue(collector.received.stream().anyMatch(m -> m.getType() == SaasIncomingMessageType.SHUTDOWN_PROXY));
            assertNull(node(ServiceFixture.rest().getProxyNodesInfo("7").getNodesInfoList(), "i8a-d7"));
            assertFalse(get(7, SaasKeyValKeys.getKeyForCollectors(7)).contains("i8a-d7"));
        }
        // A detached collector of the platform's own tenant pairs again under its old node id.
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(1, "i8a-d1", "10.8.1.3")) {
            assertEquals(ERROR_CODE.SUCCEEDED.getValue(), ServiceFixture.rest().deleteNode("1", "i8a-d1").getErrorCode());
        }
        // Registers again without starting poll threads; only the registration result and the
        // listing are checked.
        assertTrue(ServiceFixture.Collector.register(1, "i8a-d1", "10.8.1.3").isSuccess());
        assertNotNull(node(ServiceFixture.rest().getProxyNodesInfo("1").getNodesInfoList(), "i8a-d1"));
    }

    @Test
    public void deleteNodeRefusesACollectorWithVisibleDataSources() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(7, "i8a-v7", "10.8.7.4")) {
            // A VCENTER entry written straight into the collector's list counts as a visible data
            // source, so the delete is refused and the node stays.
            kv().set(7, SaasKeyValKeys.getKeyForDataProviderListForCollector(7, "i8a-v7"), "VCENTER_10.8.7.40",
                    Long.MAX_VALUE).get();
            assertEquals(ERROR_CODE.FAILED.getValue(), ServiceFixture.rest().deleteNode("7", "i8a-v7").getErrorCode());
            assertNotNull(node(ServiceFixture.rest().getProxyNodesInfo("7").getNodesInfoList(), "i8a-v7"));
        }
    }

    @Test
    public void tenantSystemIsCreatedAndDeleted() throws Exception {
        // Create and delete are checked through tenantSystem(), which reads the system back from
        // the store.
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), ServiceFixture.generic().createTenantSystem(11).getErrorCode());
        assertNotNull(tenantSystem(11));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), ServiceFixture.generic().deleteTenantSystem(11).getErrorCode());
        assertNull(tenantSystem(11));
        // Removing a proxy of a tenant without a tenant system leaves nothing to do.
        new SystemService(ServiceFixture.store(), ServiceThriftListener.customerIdService)
                .removeNodeFromTenantSystem(ModelKey.create(11, ObjectType.PROXY_NODE.getNumber(), 1),
                        System.currentTimeMillis());
    }

    /**
     * Returns null when the tenant has no system, as the test asserts after deleting it.
     */
    private static Object tenantSystem(int cid) throws Exception {
        return new SystemService(ServiceFixture.store(), ServiceThriftListener.customerIdService)
                .getTenantSystem(cid, System.currentTimeMillis());
    }
}
