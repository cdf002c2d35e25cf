/*
 * Exercises the collector-to-service calls on tenant 2 through ServiceFixture: pairing, address
 * refresh, SDM and custom-metric uploads, heartbeats with data-source health, the
 * certificate-change policy and maintenance messages. A ListAppender on the root logger captures
 * every log line for the class, because forwarded messages are observed only as log text such as
 * "key=... ". Each test registers or pairs its own node id, and seeds or reads the key-value store
 * directly through kv(), so that results from one test do not affect another.
 */
package com.pelvanix.SaasListener;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.protobuf.ByteString;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.HeartbeatMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.ProxyConfig;
import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.saasrpc.interfaces.ComputeResources;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.MaintenanceMessage;
import com.pelvanix.saasrpc.interfaces.MaintenanceResponse;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeStatusMessage;
import com.pelvanix.saasrpc.interfaces.PairingResponse;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthMessage;
import com.pelvanix.servicemgmt.versioncontrol.DiskUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.InstalledVersion;
import com.pelvanix.servicemgmt.versioncontrol.LocalVersionControl;
import com.pelvanix.servicemgmt.versioncontrol.NodeVersionStatus;
import com.pelvanix.servicemgmt.versioncontrol.ReleaseManifest;
import com.pelvanix.servicemgmt.versioncontrol.ServiceManifest;
import com.pelvanix.storage.config.ConfigStore;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Collector-facing uplink jobs (issue 6, items 1-6), on tenant 2 with node ids "i6a-...". */
public class CollectorUplinkJobsTest {
    private static final int CID = 2;
    /**
     * The same tenant as text, for the REST and to-SaaS calls that take the customer id as a
     * string.
     */
    private static final String C = "2";
    /**
     * Shared by all tests; it is attached in class setup and only grows.
     */
    private static final ListAppender<ILoggingEvent> LOG = new ListAppender<>();

    @BeforeClass
    public static void startService() throws Exception {
        ServiceFixture.start();
        LOG.start();
        // The root logger receives lines from every class, including the forwarding code whose
        // output the tests search.
        root().addAppender(LOG);
    }

    @AfterClass
    public static void stopCapture() {
        root().detachAppender(LOG);
    }

    private static Logger root() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    private static boolean logged(String text) {
        // Logback's AppenderBase synchronizes doAppend on the appender, so holding its monitor
        // stops service threads from adding while the list is streamed.
        synchronized (LOG) {
            return LOG.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
        }
    }

    private static ConfigStore.KeyValueStore kv() {
        return ServiceFixture.store().getKeyValStore();
    }

    private static byte[] pairingPayload(String nodeId, String ip, String sharedSecret) throws Exception {
        // The payload names the node, its IP and the public key "public-key-of-" plus the node id,
        // and is encoded with the shared secret the service must match against a stored ProxyKey.
        return ProvisioningUtils.encodeProxyRegisterPayload(ProxyRegisterPayload.newBuilder().setNodeId(nodeId)
                .setNodeIpAddress(ip).setProxyPublicKey("public-key-of-" + nodeId).build(), sharedSecret);
    }

    private static String register(String nodeId) throws Exception {
        // Returns the HMAC shared secret the node signs its later uploads with; every registered
        // node starts at 10.6.0.1.
        PairingResponse response = ServiceFixture.Collector.register(CID, nodeId, "10.6.0.1");
        assertTrue(response.getMsg(), response.isSuccess());
        return response.getHmacSharedSecret();
    }

    /**
     * Returns null when the tenant lists no node with that id.
     */
    private static NodeInfo node(String nodeId) throws Exception {
        return ServiceFixture.rest().getNodesInfo(C).getNodesInfoList().stream()
                .filter(n -> nodeId.equals(n.getNodeId())).findFirst().orElse(null);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 seconds, then fail with the given description.
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    private static ByteBuffer saasMessage(SelfDescribingMessageDO... sdms) {
        // The given SDMs go inside an outer SaasMessage SDM as payloadMessages, which is how an
        // upload is packaged.
        return ByteBuffer.wrap(SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                .setType("com.pelvanix.model.SaasMessage").addAllPayloadMessages(Arrays.asList(sdms)).build()
                .toByteArray());
    }

    /**
     * The hash key shows up in the forwarding log as "key=<hashKey> ", which is what logged
     * searches for.
     */
    private static SelfDescribingMessageDO sdm(String hashKey) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(CID).setType("com.pelvanix.test.i6a")
                .setHashKey(hashKey).addPayloads(ByteString.copyFromUtf8("payload")).build();
    }

    @Test
    public void pairingStoresTheNodeAndHandsOutTheSecretOnce() throws Exception {
        // The stored value pairs a key with the secret the payload is encoded with; after a
        // successful pairing the entry is removed, as checked below.
        kv().set(CID, "2:ProxyKey", "key-i6a:secret-i6a-pair", Long.MAX_VALUE).get();
        ByteBuffer payload = ByteBuffer.wrap(pairingPayload("i6a-pair", "10.6.0.2", "secret-i6a-pair"));
        PairingResponse first = ServiceFixture.toSaas().registerCollector(C, payload);
        assertTrue(first.getMsg(), first.isSuccess());
        assertNotNull(first.getHmacSharedSecret());
        assertEquals("10.6.0.2", node("i6a-pair").getIpAddress());
        assertNull(kv().get(CID, "2:ProxyKey").get());

        // The retry succeeds although the ProxyKey is gone, and it returns the same secret for the
        // already paired node.
        PairingResponse retry = ServiceFixture.toSaas().registerCollector(C, payload);
        assertTrue(retry.isSuccess());
        assertEquals(first.getHmacSharedSecret(), retry.getHmacSharedSecret());

        // No stored key matches this secret, so pairing fails and no node is created.
        PairingResponse unknown = ServiceFixture.toSaas().registerCollector(C,
                ByteBuffer.wrap(pairingPayload("i6a-stranger", "10.6.0.3", "secret-i6a-stranger")));
        assertFalse(unknown.isSuccess());
        assertEquals("Unknown ProxyKey", unknown.getMsg());
        assertNull(node("i6a-stranger"));
    }

    @Test
    public void addressRefreshChangesTheStoredIpOnlyWhenSigned() throws Exception {
        String secret = register("i6a-addr");
        String ip = "10.6.0.22";
        // The HMAC covers only the new IP's bytes, signed with the node's secret and tenant.
        String hmac = SaasRpcUtils.generateHmac(secret, CID, ip.getBytes());
        // The node id is right but the IP differs from the signed one, and the next call has the
        // right IP but an empty node id; neither changes the IP from 10.6.0.1.
        ServiceFixture.toSaas().updateCollector(C, "i6a-addr", "10.6.0.99", hmac);
        ServiceFixture.toSaas().updateCollector(C, "", ip, hmac);
        assertEquals("10.6.0.1", node("i6a-addr").getIpAddress());

        ServiceFixture.toSaas().updateCollector(C, "i6a-addr", ip, hmac);
        assertEquals(ip, node("i6a-addr").getIpAddress());
    }

    @Test
    public void uploadedSdmsReachKafkaAndProxyAddressedOnesTheProxyBoundQueue() throws Exception {
        String secret = register("i6a-sdm");
        // A DataPollRequest typed SDM goes to the proxy-bound queue instead of only being
        // forwarded; its manager id is the marker awaited below.
        DataPollRequest poll = DataPollRequest.newBuilder().setManagerId("i6a-manager").setDataProviderIdentifier(
                DataProviderIdentifier.newBuilder().setCustomerId(CID).setDataProviderIdentifier("NSXT_i6a-nsx"))
                .build();
        SelfDescribingMessageDO proxyBound = SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                .setType("com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest")
                .addPayloads(poll.toByteString()).build();
        byte[] upload = saasMessage(sdm("i6a-sdm-key-1"), proxyBound).array();
        ServiceFixture.toSaas().collectorSendMessage(C, ByteBuffer.wrap(upload),
                SaasRpcUtils.generateHmac(secret, CID, upload), "i6a-sdm");
        // The trailing space keeps "key-1" from also matching longer keys such as "key-10".
        assertTrue(logged("key=i6a-sdm-key-1 "));
        // Awaited rather than asserted, because the proxy-bound consumer logs after the upload
        // call returns.
        await("the proxy-bound SDM", () -> logged("i6a-manager"));

        // The generic sendDataToGrid path also forwards, with no HMAC needed.
        assertTrue(ServiceFixture.generic().sendDataToGrid(saasMessage(sdm("i6a-sdm-key-2")), true));
        assertTrue(logged("key=i6a-sdm-key-2 "));

        byte[] unsigned = saasMessage(sdm("i6a-sdm-key-3")).array();
        // Signed with the wrong secret, so the third SDM must not be forwarded.
        ServiceFixture.toSaas().collectorSendMessage(C, ByteBuffer.wrap(unsigned),
                SaasRpcUtils.generateHmac("wrong", CID, unsigned), "i6a-sdm");
        assertFalse(logged("key=i6a-sdm-key-3 "));
    }

    @Test
    public void customMetricBatchesSignedByAKnownNodeAreForwarded() throws Exception {
        String secret = register("i6a-metrics");
        // The first line of the tenant-0 PlatformNodes list is a platform node id; giving it a
        // secret under tenant 2 lets it sign batches like a collector.
        String platformId = kv().get(0, "PlatformNodes").get().split("\n")[0];
        kv().set(CID, "2:PlatformSecret:" + platformId, "i6a-platform-secret", Long.MAX_VALUE).get();
        byte[] batch = CustomMetricBatch.newBuilder().setSource("i6a-src").build().toByteArray();

        ServiceFixture.generic().sendCustomMetricBatch(CID, ByteBuffer.wrap(batch),
                SaasRpcUtils.generateHmac(secret, CID, batch), "i6a-metrics");
        // The forwarded key has the form source:tenant:node, here "i6a-src:2:i6a-metrics".
        assertTrue(logged("key=i6a-src:2:i6a-metrics "));
        ServiceFixture.generic().sendCustomMetricBatch(CID, ByteBuffer.wrap(batch),
                SaasRpcUtils.generateHmac("i6a-platform-secret", CID, batch), platformId);
        assertTrue(logged("key=i6a-src:2:" + platformId + " "));

        // A valid collector signature used under an unknown node id is not forwarded.
        ServiceFixture.generic().sendCustomMetricBatch(CID, ByteBuffer.wrap(batch),
                SaasRpcUtils.generateHmac(secret, CID, batch), "i6a-nobody");
        assertFalse(logged("key=i6a-src:2:i6a-nobody "));
    }

    private static String addDataSource(String collectorId, String host) throws Exception {
        // An INFOBLOXDNS data source bound to the given collector; the returned dpId is how
        // heartbeats and listings refer to it.
        DataSourceConfiguration ds = new DataSourceConfiguration().setDataSource(SupportedDataSourceEnum.INFOBLOXDNS)
                .setKeyValueList(new ArrayList<>(Arrays.asList(new KeyValue("HOST", host),
                        new KeyValue("USER", "admin"), new KeyValue("PWD", "pw"), new KeyValue("nickName", host),
                        new KeyValue("_collectorId", collectorId))));
        SaasResult result = ServiceFixture.rest().setDataSource(C, ds).getResultList().get(0);
        assertEquals(result.getErrorDetails(), ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
        return result.getDpId();
    }

    private static void heartbeat(ServiceFixture.Collector collector, DPHealthStatus status) throws Exception {
        // One heartbeat carrying a single data-provider status, plus a service-health message; the
        // collector's HMAC covers only the heartbeat bytes.
        byte[] beat = HeartbeatMessage.newBuilder().setCollectorId(collector.nodeId).addDpHealthStatus(status).build()
                .toByteArray();
        byte[] health = ServiceHealthMessage.newBuilder().setReportingNodeId(collector.nodeId).build().toByteArray();
        ServiceFixture.toSaas().collectorHeartbeatMessage(C, ByteBuffer.wrap(beat), ByteBuffer.wrap(health),
                collector.hmac(beat), collector.nodeId);
    }

    private static DPHealthStatus status(String dpId, HealthEnum health, String errorCode, String message, long time) {
        HealthReport.Builder report = HealthReport.newBuilder().setHealth(health).setHealthErrorCode(errorCode);
        // Protobuf builder setters reject null, so the health message is set only when one is
        // given.
        if (message != null) {
            report.setHealthMessage(message);
        }
        return DPHealthStatus.newBuilder().setDpId(DataProviderIdentifier.newBuilder().setCustomerId(CID)
                .setDataProviderIdentifier(dpId)).setHealthReport(report).setLastCollectionTime(time).build();
    }

    private static Map<String, String> listed(String dpId) throws Exception {
        // Picks the data source whose key-value list holds the dpId as any value; orElseThrow
        // fails the test when it is not listed.
        DataSourceConfiguration ds = ServiceFixture.rest().getDataSourceList(C).getDataSourceList().stream()
                .filter(d -> d.getKeyValueList().stream().anyMatch(kv -> dpId.equals(kv.getValue())))
                .findFirst().orElseThrow();
        Map<String, String> values = new HashMap<>();
        ds.getKeyValueList().forEach(kv -> values.put(kv.getKey(), kv.getValue()));
        return values;
    }

    @Test
    public void heartbeatStoresActivityAndDataSourceHealthShownInTheLists() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(CID, "i6a-beat", "10.6.0.5")) {
            String dpId = addDataSource("i6a-beat", "i6a-dns-1.example");
            // One second in the past, so the node's last-updated timestamp being greater shows the
            // heartbeat stamped it.
            long time = System.currentTimeMillis() - 1000;
            heartbeat(collector, status(dpId, HealthEnum.UNHEALTHY, "CONNECTION_ERROR", null, time));

            assertTrue(node("i6a-beat").getLastUpdatedTimestamp() > time);
            Map<String, String> listed = listed(dpId);
            assertEquals("UNHEALTHY", listed.get("healthStatus"));
            assertEquals("CONNECTION_ERROR", listed.get("healthError"));
            // The listing shows the status's lastCollectionTime as lastActivityTimestamp.
            assertEquals(Long.toString(time), listed.get("lastActivityTimestamp"));

            // healthy but nothing collected yet: no collection lag
            heartbeat(collector, status(dpId, HealthEnum.HEALTHY, "SUCCEEDED", null, 0));
            assertEquals("HEALTHY", listed(dpId).get("healthStatus"));
        }
    }

    @Test
    public void certificateChangeIsAcceptedOrStopsTheDataSourcePerPolicy() throws Exception {
        try (ServiceFixture.Collector collector = ServiceFixture.Collector.pair(CID, "i6a-cert", "10.6.0.6")) {
            String autoDp = addDataSource("i6a-cert", "i6a-dns-2.example");
            String manualDp = addDataSource("i6a-cert", "i6a-dns-3.example");
            // The health message carries the new thumbprint as JSON, which is what acceptance
            // writes into thumb.print.
            String changed = "{\"new.thumb.print\":\"i6a-thumb\"}";
            long now = System.currentTimeMillis();

            heartbeat(collector, status(autoDp, HealthEnum.UNHEALTHY, "DATASOURCE_IDENTIFICATION_CHANGED", changed,
                    now));
            // Under the default AUTO policy the change is accepted in the background: the
            // acceptance count reaches "1" and the listing shows the new thumbprint.
            await("auto acceptance", () -> "1".equals(kv().get(CID, "AutoCertificateAcceptanceCount:" + autoDp).get()));
            assertEquals("i6a-thumb", listed(autoDp).get("thumb.print"));

            // Switched to MANUAL for this data source only; the finally block restores AUTO so
            // later tests see the default.
            ServiceFixture.generic().setSystemPreference(CID, "uiPolicy", "dataSourceCertValidation", "MANUAL");
            try {
                heartbeat(collector, status(manualDp, HealthEnum.UNHEALTHY, "DATASOURCE_IDENTIFICATION_CHANGED",
                        changed, now));
                // Under MANUAL the collector is told to remove the data provider, its id is
                // recorded as stopped for a certificate mismatch, and the health error stays
                // visible.
                await("the stop", () -> collector.received.stream().anyMatch(
                        m -> m.getType() == SaasIncomingMessageType.REMOVE_DATA_PROVIDER));
                assertEquals(manualDp, kv().get(CID, "2:StoppedDSsWithCertMismatch").get());
                assertEquals("DATASOURCE_IDENTIFICATION_CHANGED", listed(manualDp).get("healthError"));
            } finally {
                ServiceFixture.generic().setSystemPreference(CID, "uiPolicy", "dataSourceCertValidation", "AUTO");
            }
        }
    }

    @Test
    public void maintenanceStoresStatusAndAnswersWithTheProxyConfiguration() throws Exception {
        String secret = register("i6a-maint");
        kv().set(CID, "ExternalSyslogStatus", "{\"allEnabled\":true}", Long.MAX_VALUE).get();
        kv().set(CID, "ExternalSyslogMapping:i6a-maint", "{\"syslogIP\":\"10.6.0.50\"}", Long.MAX_VALUE).get();
        kv().set(CID, "ExternalSyslogSettings:10.6.0.50", "{\"protocol\":\"TCP\",\"port\":1514}", Long.MAX_VALUE).get();
        MaintenanceMessage message = new MaintenanceMessage();
        message.setNodeVersionStatus(NodeVersionStatus.newBuilder().setInstalled(
                InstalledVersion.newBuilder().setNumber("6.1")).build().toByteArray());
        // 6L << 30 is 6 GiB of RAM; 600L << 20 below is 600 MiB of used disk.
        message.setComputeResources(new ComputeResources().setAvailableProcessors(6).setRamInBytes(6L << 30));
        message.setNodeStatusMessage(new NodeStatusMessage().setNodeId("i6a-maint").setDiskUtilizationInfo(
                DiskUtilizationInfo.newBuilder().setUsedBytes(600L << 20).build().toByteArray()));

        String manifestKey = "local-deployment:UpgradeTargetManifest";
        kv().set(0, manifestKey, Base64.getEncoder().encodeToString(ReleaseManifest.newBuilder().addServiceManifest(
                ServiceManifest.newBuilder().setDownloadUrl("https://<tenantURLPlaceholder>/i6a/bundle")).build()
                .toByteArray()), Long.MAX_VALUE).get();
        MaintenanceResponse response;
        try {
            response = ServiceFixture.toSaas().collectorMaintenanceMessage(C, message,
                    SaasRpcUtils.generateHmac(secret, CID, new TSerializer().serialize(message)), "i6a-maint");
        } finally {
            // Deleted even if the call throws, so the tenant-0 manifest does not reach other
            // tests.
            kv().delete(0, manifestKey).get();
        }
        assertTrue(response.isSuccess());
        assertEquals("http://127.0.0.1:9090/i6a/bundle",
                ReleaseManifest.parseFrom(response.getUpgradeTargetManifest()).getServiceManifest(0).getDownloadUrl());
        assertEquals(C, ProxyConfig.parseFrom(response.getProxyConfig()).getOwnerId());
        assertEquals("10.6.0.50", response.getSyslogConfigMessage().getIpAddress());
        assertEquals("1514", response.getSyslogConfigMessage().getPort());
        assertEquals("6.1", LocalVersionControl.getNodeVersionStatus(kv(), "local-deployment", "i6a-maint")
                .getInstalled().getNumber());
        assertEquals(6, node("i6a-maint").getAvailableProcessors());
        assertEquals(600L << 20, DiskUtilizationInfo.parseFrom(Base64.getDecoder().decode(
                kv().get(0, "Status:local-deployment:i6a-maint:DiskUtilizationInfo").get())).getUsedBytes());

        try {
            // With a bad HMAC the service returns no result, which the Thrift client reports as a
            // TApplicationException of type MISSING_RESULT.
            ServiceFixture.toSaas().collectorMaintenanceMessage(C, message, "bad-hmac", "i6a-maint");
            fail("a maintenance message with a bad HMAC got an answer");
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.MISSING_RESULT, e.getType());
        }
    }
}
