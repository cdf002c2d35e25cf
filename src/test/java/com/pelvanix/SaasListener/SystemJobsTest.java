/*
 * Exercises node, system, support and scheduled jobs of the running service through its RPC
 * clients, its key-value store and private statics of ServiceThriftListener read by reflection.
 * Before any test runs, one fake collector is paired for tenant 8 under a fixed proxy id. Tests
 * that talk to the proxy set that collector's handler to script its reply, then read back the
 * messages it received. Several tests swap in subclasses of collaborators (upload handler, SDM
 * publisher, search, node-info collector) that record calls or fail on purpose. The collector,
 * store and listener statics are shared, so a test must set the handler and the store keys it
 * depends on rather than rely on an earlier test.
 */
package com.pelvanix.SaasListener;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.protobuf.ByteString;
import com.pelvanix.SaasListener.config.infra.InfraChangeEventsPublisher;
import com.pelvanix.SaasListener.config.infra.NodeRuntimeInfoService;
import com.pelvanix.SaasListener.config.infra.PlatformNodeInfoTask;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.InfraCommandMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.SupportBundleRequest;
import com.pelvanix.common.FlowStats;
import com.pelvanix.common.OnlineUpgradeInfo;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.SupportTunnelInfo;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NodeInfoFetcher;
import com.pelvanix.common.utils.ScriptUtils;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.infra.NodeInfoCollector;
import com.pelvanix.limits.SystemLimitsUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.InfraNodeInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ProxyNotificationRequest;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.SyslogMessageRequest;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.VCenterDataSource;
import com.pelvanix.model.vrni.node.PlatformNodeRuntime;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.InfraCommand;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.Result;
import com.pelvanix.servicemgmt.supportrequest.Request;
import com.pelvanix.servicemgmt.supportrequest.SupportBundle;
import com.pelvanix.servicemgmt.supportrequest.SupportRequestStore;
import com.pelvanix.servicemgmt.supportrequest.SupportRequests;
import com.pelvanix.servicemgmt.versioncontrol.ComputeUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeState;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelState;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeServerReachabilityStatus;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Node, system, support and scheduled jobs (issue 8, items 7-13) on tenants 8 and 12. */
public class SystemJobsTest {
    /**
     * Node id the fake collector is paired under. Ids other than this one have no paired collector
     * in these tests.
     */
    private static final String PROXY = "i8b-proxy";
    /**
     * Shared by every test and closed once after all of them. Its handler is reassigned per test,
     * while its received list keeps growing across tests, which is why last() searches from the
     * newest message backwards.
     */
    private static ServiceFixture.Collector collector;
    /**
     * Key-value store of the fixture's config store. Calls take a customer id and a key and return
     * futures that the tests resolve with get().
     */
    private static ConfigStore.KeyValueStore kv;

    @BeforeClass
    public static void startAndPair() throws Exception {
        ServiceFixture.start();
        kv = ServiceFixture.store().getKeyValStore();
        // Pairs as tenant 8 with the given proxy id and address; the tenant-8 calls below reach
        // the proxy through this collector.
        collector = ServiceFixture.Collector.pair(8, PROXY, "10.8.0.1");
    }

    @AfterClass
    public static void closeCollector() throws Exception {
        collector.close();
    }

    @Test
    public void infraCommandReachesTheProxyAndSyslogTestReachesTheServer() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        // The reply payload is returned to the caller as the command's result string, which the
        // assertion two lines down compares.
        collector.handler = request -> answer(request, ByteString.copyFromUtf8("syslog sent by proxy"));
        ExecuteCommandResult result = rest.executeInfraCommand("8", syslogCommand("10.9.9.9", 514), PROXY);
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
        assertEquals("syslog sent by proxy", result.getResult());
        SaasIncomingMessage sent = last(SaasIncomingMessageType.INFRA_CMD);
        // The first key-value of the forwarded InfraCommandMessage is the syslog server, matching
        // the order in which syslogCommand builds the list.
        assertEquals("10.9.9.9", InfraCommandMessage.parseFrom(sent.getPayload()).getKeyValues(0).getValue());

        // Binding port 0 on loopback lets the OS choose a free port, which is then passed as the
        // syslog port. The 5 s timeout stops receive() from blocking forever if no datagram
        // arrives.
        try (DatagramSocket syslogServer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            syslogServer.setSoTimeout(5000);
            // Customer "1" together with the platform's own IID sends the command to this service
            // rather than to a proxy.
            result = rest.executeInfraCommand("1", syslogCommand("127.0.0.1", syslogServer.getLocalPort()),
                    CommonUtils.getIIDFromSystemProperties());
            assertEquals(ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslogServer.receive(packet);
            assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)
                    .contains("Test Message for SYSLOG"));
        }

        // This id has no collector behind it in the test, and the call is expected to end with
        // TIMEOUT.
        result = rest.executeInfraCommand("8", syslogCommand("10.9.9.9", 514), "i8b-silent");
        assertEquals(ERROR_CODE.TIMEOUT.getValue(), result.getErrorCode());
    }

    @Test
    public void supportTunnelAndOnlineUpgradeReachTheProxyAndStoreTheirStatus() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        String did = CommonUtils.getDIDFromSystemProperties();
        String tunnelKey = SaasKeyValKeys.getSupportTunnelStatusKey(PROXY, did);
        String upgradeKey = CommonUtils.getStatusKey(did, PROXY, UpgradeServerReachabilityStatus.class.getSimpleName());

        // The scripted proxy reports the tunnel as running. The enable and check calls below both
        // return that reply, so both report running.
        collector.handler = request -> answer(request,
                SupportTunnelInfo.newBuilder().setRunning(true).build().toByteString());
        assertTrue(rest.enableSupportTunnel("8", PROXY).isRunning());
        // last() throws AssertionError when no message of this type was received, so this line
        // asserts that the enable request reached the proxy.
        last(SaasIncomingMessageType.ENABLE_SUPPORT_TUNNEL);
        assertEquals(SupportTunnelState.On, SupportServerReachabilityStatus.parseFrom(decoded(0, tunnelKey))
                .getSupportTunnelStatus().getState());
        assertTrue(rest.checkSupportTunnel("8", PROXY).isRunning());
        // An empty payload stands for the proxy's reply to a disable call. After it, the stored
        // tunnel state must read Off.
        collector.handler = request -> answer(request, ByteString.EMPTY);
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), rest.disableSupportTunnel("8", PROXY).getErrorCode());
        assertEquals(SupportTunnelState.Off, SupportServerReachabilityStatus.parseFrom(decoded(0, tunnelKey))
                .getSupportTunnelStatus().getState());

        collector.handler = request -> answer(request,
                OnlineUpgradeInfo.newBuilder().setRunning(true).build().toByteString());
        assertTrue(rest.enableOnlineUpgrade("8", PROXY).isRunning());
        assertEquals(OnlineUpgradeState.U_On, UpgradeServerReachabilityStatus.parseFrom(decoded(0, upgradeKey))
                .getOnlineUpgradeStatus().getState());
        assertTrue(rest.checkOnlineUpgrade("8", PROXY).isRunning());
        collector.handler = request -> answer(request, ByteString.EMPTY);
        // With an empty reply payload, disabling the upgrade reports isRunning false and the
        // stored state becomes U_Off.
        assertFalse(rest.disableOnlineUpgrade("8", PROXY).isRunning());
        assertEquals(OnlineUpgradeState.U_Off, UpgradeServerReachabilityStatus.parseFrom(decoded(0, upgradeKey))
                .getOnlineUpgradeStatus().getState());

        // The manifest bytes must reach the proxy unchanged; the assertion compares the received
        // payload byte for byte.
        byte[] manifest = "target: 6.2".getBytes(StandardCharsets.UTF_8);
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(),
                rest.sendUpgradeTargetManifest("8", PROXY, ByteBuffer.wrap(manifest)).getErrorCode());
        assertArrayEquals(manifest, last(SaasIncomingMessageType.SEND_UPGRADE_TARGET_MANIFEST).getPayload().toByteArray());
    }

    @Test
    public void unknownNodeIsNotFoundForTunnelUpgradeAndManifest() throws Exception {
        RestToSaasCommunication.Client rest = ServiceFixture.rest();
        int notFound = ERROR_CODE.NOT_FOUND.getValue();
        assertEquals(notFound, rest.enableSupportTunnel("8", "i8b-unknown").getErrorCode());
        assertEquals(notFound, rest.checkSupportTunnel("8", "i8b-unknown").getErrorCode());
        assertEquals(notFound, rest.enableOnlineUpgrade("8", "i8b-unknown").getErrorCode());
        assertEquals(notFound, rest.checkOnlineUpgrade("8", "i8b-unknown").getErrorCode());
        assertEquals(notFound, rest.sendUpgradeTargetManifest("8", "i8b-unknown", ByteBuffer.wrap(new byte[]{1}))
                .getErrorCode());
    }

    @Test
    public void supportBundleOfAProxyIsSavedPublishedAndRecorded() throws Exception {
        byte[] first = "first chunk|".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second chunk".getBytes(StandardCharsets.UTF_8);
        // The handler plays the proxy: when it gets the bundle request, it uploads the two chunks
        // out of order. "first chunk|" is 12 bytes, so the second chunk goes in at offset 12
        // before the first goes in at offset 0. The saved file reads "first chunk|second chunk"
        // only if offsets are honoured.
        collector.handler = request -> {
            try {
                SupportBundleRequest bundle = SupportBundleRequest.parseFrom(request.getPayload());
                ServiceFixture.toSaas().saveSupportBundle(PROXY, bundle.getRequestId(), first.length, ByteBuffer.wrap(second));
                ServiceFixture.toSaas().saveSupportBundle(PROXY, bundle.getRequestId(), 0, ByteBuffer.wrap(first));
            } catch (Exception e) {
                // Checked exceptions from the upload calls are wrapped, since the handler lambda
                // cannot throw them.
                throw new IllegalStateException(e);
            }
            return ServiceFixture.Collector.success(request);
        };
        // nanoTime keeps the request id unique across runs, so the lookup below matches only this
        // run's request.
        String requestId = "i8b-bundle-" + System.nanoTime();
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(),
                ServiceFixture.rest().createSupportBundle("8", PROXY, requestId, Collections.emptyList()).getErrorCode());

        // Polls tenant 8's support-bundle requests until one with this id appears. waitFor gives
        // up after 100 tries 100 ms apart, about 10 s.
        Request request = waitFor(() -> SupportRequestStore.instance(kv).getRequests(8, SupportRequests.Type.SUPPORT_BUNDLE)
                .stream().filter(r -> requestId.equals(r.getRequestId())).findFirst().orElse(null));
        assertEquals(Request.Status.DONE, request.getStatus());
        // The finished request's payload is a SupportBundle whose url field holds the published
        // file's name.
        String fileName = SupportBundle.parseFrom(request.getPayload()).getUrl();
        // The published copy sits in a "published" directory beside the directory that holds saved
        // bundles, under the same file name.
        Path published = Paths.get(ScriptUtils.getSupportBundlePath(fileName)).getParent().resolveSibling("published")
                .resolve(fileName);
        try {
            assertEquals("first chunk|second chunk", Files.readString(published));
        } finally {
            // Deleted in finally so a failed assertion still leaves no file behind for later runs.
            Files.deleteIfExists(published);
        }
    }

    @Test
    public void supportBundleChunkPastOneGibOrWithAPathFails() throws Exception {
        ByteBuffer chunk = ByteBuffer.wrap(new byte[]{1});
        // 1024 * 1024 * 1024 + 1 = 1073741825, one byte past 1 GiB, which still fits in an int.
        assertEquals(ERROR_CODE.FAILED, ServiceFixture.toSaas().saveSupportBundle(PROXY, "i8b-r1", 1024 * 1024 * 1024 + 1, chunk));
        assertEquals(ERROR_CODE.FAILED, ServiceFixture.toSaas().saveSupportBundle(PROXY, "../i8b-r1", 0, chunk));
        assertEquals(ERROR_CODE.FAILED, ServiceFixture.toSaas().saveSupportBundle("i8b/proxy", "i8b-r1", 0, chunk));
    }

    @Test
    public void chunkAndNotificationGivenAsWindowsOntoALargerBufferAreReadWithinThem() throws Exception {
        ServiceThriftListener.ServiceImpl service = staticField("service");
        String requestId = "i19-window-" + System.nanoTime();
        assertEquals(ERROR_CODE.SUCCEEDED, service.saveSupportBundle(PROXY, requestId, 0,
                window("chunk".getBytes(StandardCharsets.UTF_8))));
        // The saved file's path comes from the node kind "proxy", the proxy id and the request id.
        // It is removed in the finally block below.
        Path saved = Paths.get(ScriptUtils.getSupportBundlePath(ScriptUtils.getSupportBundleFilename("proxy", PROXY, requestId)));
        try {
            assertEquals("chunk", Files.readString(saved));
        } finally {
            Files.deleteIfExists(saved);
        }

        // Every request sent to the proxy now gets a plain success reply.
        collector.handler = ServiceFixture.Collector::success;
        byte[] request = ProxyNotificationRequest.newBuilder().addSyslogs(SyslogMessageRequest.newBuilder().setIid(PROXY))
                .build().toByteArray();
        // The notification holds one syslog entry, so exactly one result is expected.
        List<Result> results = service.sendNotifications("8", window(request)).getResultList();
        assertEquals(1, results.size());
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), results.get(0).getErrorCode());
    }

    /** The bytes as a window onto a larger array, as a Thrift transport with a buffer of its own hands them on. */
    private static ByteBuffer window(byte[] bytes) {
        // For "chunk" (5 bytes) the array is 7 bytes: 0xff, the five bytes, 0xff. The returned
        // buffer has position 1 and limit 6, so a reader that takes the whole backing array would
        // pick up the 0xff padding.
        byte[] larger = new byte[bytes.length + 2];
        Arrays.fill(larger, (byte) 0xff);
        System.arraycopy(bytes, 0, larger, 1, bytes.length);
        return ByteBuffer.wrap(larger, 1, bytes.length);
    }

    @Test
    public void downloadedFileComesBackAndReleasesTheUploadLock() throws Exception {
        // Builds the layout the download code works on: a tenant-8 data provider directory holding
        // a numbered subdirectory with the upload file, plus a lock file at the data provider
        // level.
        Path dataProviderDir = Files.createDirectories(Files.createTempDirectory("i8b-uani").resolve("8/dp-1"));
        Path file = Files.createDirectories(dataProviderDir.resolve("1700000000")).resolve("upload.zip");
        Files.write(file, "0123456789".getBytes(StandardCharsets.UTF_8));
        Path lock = Files.createFile(dataProviderDir.resolve("uani.lock"));

        BinaryResponse all = ServiceFixture.toSaas().downloadFile(file.toString(), 0);
        assertEquals("0123456789", new String(all.getMessage(), StandardCharsets.UTF_8));
        BinaryResponse rest = ServiceFixture.toSaas().downloadFile(file.toString(), 4);
        assertEquals("456789", new String(rest.getMessage(), StandardCharsets.UTF_8));
        // An offset of 10 equals the file's length, so the returned message is empty.
        assertEquals(0, ServiceFixture.toSaas().downloadFile(file.toString(), 10).getMessage().length);

        // Offset 4 of 10 bytes leaves the lock in place; only offset 10, the full length, releases
        // it.
        assertEquals(ERROR_CODE.SUCCEEDED, ServiceFixture.toSaas().notifyDownloadFile(8, file.toString(), 4));
        assertTrue(Files.exists(lock));
        assertEquals(ERROR_CODE.SUCCEEDED, ServiceFixture.toSaas().notifyDownloadFile(8, file.toString(), 10));
        assertFalse(Files.exists(lock));
    }

    @Test
    public void systemPreferenceIsStoredAndAutoCertValidationClearsTheStoppedList() throws Exception {
        String namespace = IPolicyManager.NAMESPACE.POLICY.value;
        String certValidation = IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value;
        String stoppedKey = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(12);
        // Seeds the stopped-list key before either preference change, so its value or absence
        // afterwards comes from setSystemPreference.
        kv.set(12, stoppedKey, "i8b-dp-1", Long.MAX_VALUE).get();

        ServiceFixture.generic().setSystemPreference(12, namespace, certValidation, "STRICT");
        // The policy manager is loaded once. It still reads "AUTO" after the second change, so its
        // reads reflect store updates made after it was loaded.
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(ServiceFixture.store());
        assertEquals("STRICT", policyManager.getSystemValue(12, namespace, certValidation));
        assertEquals("i8b-dp-1", kv.get(12, stoppedKey).get());

        ServiceFixture.generic().setSystemPreference(12, namespace, certValidation, "AUTO");
        assertEquals("AUTO", policyManager.getSystemValue(12, namespace, certValidation));
        assertNull(kv.get(12, stoppedKey).get());
    }

    @Test
    public void remoteServiceControlAnswersRefusesLicensingAndOptionsCarriesCors() throws Exception {
        assertEquals(200, http("GET", "/remoteservicecontrol/").getResponseCode());
        assertEquals(403, http("GET", "/remoteservicecontrol/licensing/activate").getResponseCode());

        // HttpURLConnection drops the Origin header, java.net.http sends it
        HttpResponse<Void> options = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(ServiceFixture.BASE_URL + "/")).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://i8b.example").header("Access-Control-Request-Method", "GET").build(),
                HttpResponse.BodyHandlers.discarding());
        // Only the status class is checked, so any 2xx passes.
        assertEquals(2, options.statusCode() / 100);
        // The allowed origin must echo the Origin sent in the preflight.
        assertEquals("http://i8b.example", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    @Test
    public void platformRuntimeRefreshAndNodeInfoPublishing() throws Exception {
        String platformId = CommonUtils.getIIDFromSystemProperties();
        String did = CommonUtils.getDIDFromSystemProperties();
        String computeKey = CommonUtils.getStatusKey(did, platformId, "ComputeUtilizationInfo");
        // The key is cleared first, so the assertion below can only pass on a value written by
        // this run.
        kv.delete(0, computeKey).get();
        NodeRuntimeInfoService runtimeService = staticField("nodeRuntimeInfoService");
        // Busy threads during the 1 s CPU sample: the payload holds the busy share as a whole percent.
        AtomicBoolean busy = new AtomicBoolean(true);
        // Starts one spinning thread per processor. The flag is cleared in finally, so the threads
        // stop even if the refresh throws.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            new Thread(() -> { while (busy.get()) { } }).start();
        }
        try {
            runtimeService.createRuntimeInfoForPlatform("1", did, platformId);
        } finally {
            busy.set(false);
        }
        // The stored value is a Base64 ComputeUtilizationInfo. More than 1 percent busy shows the
        // sample saw the spinning threads.
        assertTrue(ComputeUtilizationInfo.parseFrom(Base64.getDecoder().decode(kv.get(0, computeKey).get()))
                .getCpuBusyPercent() > 1);
        // The refresh must also have stored a PlatformNodeRuntime under the "_runtime" part of the
        // platform node's model key.
        String guid = new NodeIdService(ServiceFixture.store()).getGUIDFromIID(1, platformId);
        assertTrue(ServiceFixture.store().getEntity(ModelUtils.getModelKey(1, guid, ObjectType.PLATFORM_NODE,
                ServiceFixture.store()), "_runtime") instanceof PlatformNodeRuntime);

        // Captures KafkaSdmPublisher log events. A publish is counted by a formatted message
        // containing "key=<platformId> ".
        Logger kafka = (Logger) LoggerFactory.getLogger(KafkaSdmPublisher.class);
        ListAppender<ILoggingEvent> published = new ListAppender<>();
        published.start();
        kafka.addAppender(published);
        try {
            // The first publish throws, so the same info is sent by the next run.
            Queue<InfraNodeInfo> infos = new ArrayDeque<>(Arrays.asList(nodeInfo(4), nodeInfo(4), nodeInfo(4),
                    nodeInfo(8)));
            // getAndSet makes only the very first publishSDM call throw; every later call goes to
            // the real publisher.
            AtomicBoolean failed = new AtomicBoolean();
            PlatformNodeInfoTask task = new PlatformNodeInfoTask(1, 1000L,
                    new InfraChangeEventsPublisher(staticField("publisher")) {
                        @Override
                        public void publishSDM(SelfDescribingMessageDO sdm) {
                            if (!failed.getAndSet(true)) {
                                throw new IllegalStateException("broker unavailable");
                            }
                            super.publishSDM(sdm);
                        }
                    });
            task.setNodeInfoCollector(new NodeInfoCollector() {
                @Override
                public InfraNodeInfo getInfraNodeInfo(NodeInfoFetcher fetcher, boolean isCollector, long timeout) {
                    // Each run takes the next info from the queue. The loop below runs four times,
                    // matching the four queued infos.
                    return infos.poll();
                }
            });
            // Cumulative publish counts after each run. Run 1 collects 4 processors and its
            // publish throws, so 0. Run 2 collects the same info and resends it, so 1. Run 3
            // collects unchanged info and does not publish, so still 1. Run 4 collects 8
            // processors, a change, so 2.
            int[] expected = {0, 1, 1, 2};
            for (int count : expected) {
                task.run();
                assertEquals(count, published.list.stream()
                        .filter(e -> e.getFormattedMessage().contains("key=" + platformId + " ")).count());
            }
        } finally {
            // The appender is detached so later tests do not log into this list.
            kafka.detachAppender(published);
        }
    }

    @Test
    public void flowStatsDecideTheTenantFlagsThatTheUploadHonours() throws Exception {
        // Computes and stores current flow stats; tenant 8's key must exist afterwards.
        ServiceThriftListener.updateFlowStats();
        assertNotNull(kv.get(8, SaasKeyValKeys.getFlowStatsKey(8)).get());
        // tenant 12 counted far more flows than the platform allows
        kv.set(12, SaasKeyValKeys.getFlowStatsKey(12), Base64.getEncoder().encodeToString(
                FlowStats.newBuilder().setFlowCount(1_000_000_000).build().toByteArray()), Long.MAX_VALUE).get();
        // The cache is invalidated so the injected tenant-12 count is read instead of a cached
        // value.
        ServiceThriftListener.flowStatsService.invalidateFlowStatCache();
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(ServiceFixture.store());
        // With tenant 12 over the limit, its flag becomes FALSE, while tenant 8 stays TRUE.
        ServiceThriftListener.updateFlowsAllowedFlags(policyManager, true, new SystemLimitsUtils());
        assertEquals(Boolean.FALSE, ServiceThriftListener.flowsAllowedByCid.get(12));
        assertEquals(Boolean.TRUE, ServiceThriftListener.flowsAllowedByCid.get(8));

        RecordingUploadHandler upload = new RecordingUploadHandler();
        ServiceThriftListener.ServiceImpl service = new ServiceThriftListener.ServiceImpl(upload, new ServiceConfiguration());
        // Both calls return true, yet only tenant 8's record is published. Tenant 12's message is
        // dropped while the call still reports success.
        assertTrue(service.sendMessageToGrid(flowSdm(12), null, false));
        assertTrue(service.sendMessageToGrid(flowSdm(8), null, false));
        assertEquals(1, upload.published.size());

        // Recomputing the stats replaces the injected count, so tenant 12 is allowed again and its
        // next message is published, bringing the total to 2.
        ServiceThriftListener.updateFlowStats();
        ServiceThriftListener.updateFlowsAllowedFlags(policyManager, true, new SystemLimitsUtils());
        assertEquals(Boolean.TRUE, ServiceThriftListener.flowsAllowedByCid.get(12));
        assertTrue(service.sendMessageToGrid(flowSdm(12), null, false));
        assertEquals(2, upload.published.size());

        // The count search of a disabled data source fails: its stat is left out, the tenant stats are still written.
        VCenterDataSource disabled = new VCenterDataSource();
        // A disabled vCenter data source on tenant 8, linked to the paired proxy's node, gives
        // computeAndUpdateFlowStats a data source whose count it will try to search.
        disabled.setModelKey(ModelUtils.getOrCreateModelKey(8, "i8b-vc", ObjectType.VCENTER_DATA_SOURCE,
                ServiceFixture.store()));
        disabled.setEnabled(false);
        disabled.setProxyNode(new Reference(ModelUtils.getModelKey(1, new NodeIdService(ServiceFixture.store())
                .getGUIDFromIID(1, PROXY), ObjectType.PROXY_NODE, ServiceFixture.store())));
        ConfigStoreUtils.store(8, ServiceFixture.store(), disabled, "_canonical", 0, false);
        SearchUtils search = staticField("searchUtils");
        try {
            // The key is deleted first, so the assertNotNull below proves this computation wrote
            // it despite the search failure.
            kv.delete(8, SaasKeyValKeys.getFlowStatsKey(8)).get();
            // The search stub throws on every count query.
            new FlowStatsService(ServiceFixture.store(), search.getDataModel(), new SearchUtils(search.getDataModel(),
                    null, ServiceFixture.store(), null, null, false) {
                @Override
                public int getSearchCountResult(int customerId, String query, QueryContext.QuerySource source) {
                    throw new IllegalStateException("search unavailable");
                }
            }).computeAndUpdateFlowStats();
            assertNotNull(kv.get(8, SaasKeyValKeys.getFlowStatsKey(8)).get());
        } finally {
            // Removes the stored data source, so later flow-stat runs do not see it.
            ConfigStoreUtils.delete(8, ServiceFixture.store(), disabled.getModelKey(), "_canonical", 0, false);
        }
    }

    @Test
    public void sdmsAreClonedToShadowKafkaAsTheCloningStateSelects() throws Exception {
        RecordingUploadHandler producer = withCloningState("PRODUCER:ENABLED");
        // Cloning can finish after sendMessageToGrid returns, so the first cloned key is polled
        // for.
        assertEquals("i8b-8", waitFor(() -> producer.cloned.isEmpty() ? null : producer.cloned.get(0).key()));
        RecordingUploadHandler consumer = withCloningState("CONSUMER:ENABLED");
        waitFor(() -> consumer.consumerStarted ? true : null);
        assertEquals(0, consumer.cloned.size());
        assertEquals(0, withCloningState("PRODUCER:DISABLED").cloned.size());
    }

    /**
     * The cloning-state key exists only while a fresh ServiceImpl is built and one tenant-8 flow
     * SDM is sent, then it is deleted in finally. Whatever mode the service uses must come from
     * that window. The message must be published exactly once in every state.
     */
    private static RecordingUploadHandler withCloningState(String state) throws Exception {
        ServiceConfiguration configuration = new ServiceConfiguration();
        // Shadow broker lists and topic are set, so both producer and consumer modes have
        // something configured.
        configuration.setShadowKafkaProducerBrokerList("shadow-i8b:9092");
        configuration.setShadowKafkaConsumerBrokerList("shadow-i8b:9092");
        configuration.setShadowKafkaConsumerTopic("i8b-topic");
        RecordingUploadHandler upload = new RecordingUploadHandler();
        ServiceThriftListener.ServiceImpl service;
        kv.set(0, SaasKeyValKeys.getKeyForCloningState(), state, Long.MAX_VALUE).get();
        try {
            service = new ServiceThriftListener.ServiceImpl(upload, configuration);
            assertTrue(service.sendMessageToGrid(flowSdm(8), null, false));
        } finally {
            kv.delete(0, SaasKeyValKeys.getKeyForCloningState()).get();
        }
        assertEquals(1, upload.published.size());
        return upload;
    }

    /**
     * A minimal flow SDM holding only the customer id, a flow type and a hash key of "i8b-" plus
     * the id.
     */
    private static byte[] flowSdm(int customerId) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setType("com.pelvanix.flow.i8b")
                .setHashKey("i8b-" + customerId).build().toByteArray();
    }

    /**
     * Records each published and cloned record, then passes it on to the real handler.
     * startShadowKafkaConsumer only sets a flag, so no consumer is started. The thread-safe list
     * and volatile flag are read by waitFor on the test thread.
     */
    static final class RecordingUploadHandler extends UploadHandler {
        final List<ProducerRecord<String, byte[]>> published = new CopyOnWriteArrayList<>();
        final List<ProducerRecord<String, byte[]>> cloned = new CopyOnWriteArrayList<>();
        volatile boolean consumerStarted;

        RecordingUploadHandler() throws Exception {
            // Loads "conf/thrift.properties" relative to the working directory and uses the
            // fixture's store.
            super(new PropertiesConfiguration("conf/thrift.properties"), false, ServiceFixture.store());
        }

        @Override
        public boolean publishMessagesToKafka(List<ProducerRecord<String, byte[]>> records) {
            published.addAll(records);
            return super.publishMessagesToKafka(records);
        }

        @Override
        public void tryWritingToShadowKafka(ProducerRecord<String, byte[]> record) {
            cloned.add(record);
            super.tryWritingToShadowKafka(record);
        }

        @Override
        public void startShadowKafkaConsumer() {
            consumerStarted = true;
        }
    }

    /**
     * Only the processor count varies between infos, so the task's change detection sees 4 versus
     * 8 as the one difference.
     */
    private static InfraNodeInfo nodeInfo(int processors) {
        return InfraNodeInfo.newBuilder().setHostname("i8b-platform").setAvailableProcessors(processors).build();
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(String name) throws Exception {
        Field field = ServiceThriftListener.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    private static HttpURLConnection http(String method, String path) throws Exception {
        // The connection is only opened, not connected; getResponseCode() sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(ServiceFixture.BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static InfraCommand syslogCommand(String server, int port) {
        // Key order is server, port, then node type. The infra command test reads the server back
        // as key-value 0.
        return new InfraCommand().setCommandType("SEND_SYSLOG_MSG").setKeyValueList(Arrays.asList(
                new KeyValue("syslogipfqdn", server), new KeyValue("syslogport", Integer.toString(port)),
                new KeyValue("nodetype", "proxy")));
    }

    private static SaasResponseMessage answer(SaasIncomingMessage request, ByteString payload) {
        // Starts from the collector's plain success reply to this request and swaps in the given
        // payload.
        return ServiceFixture.Collector.success(request).toBuilder().setPayload(payload).build();
    }

    private static SaasIncomingMessage last(SaasIncomingMessageType type) {
        // Searches from newest to oldest, since received keeps every message from all tests. It
        // throws AssertionError if none has the type.
        for (int i = collector.received.size() - 1; i >= 0; i--) {
            if (collector.received.get(i).getType() == type) {
                return collector.received.get(i);
            }
        }
        throw new AssertionError("collector got no " + type);
    }

    private static byte[] decoded(int customerId, String key) throws Exception {
        // Store values here are Base64 text. A missing key gives null, which the decoder does not
        // accept.
        return Base64.getDecoder().decode(kv.get(customerId, key).get());
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        // A null result means not ready yet. The loop tries 100 times with 100 ms sleeps, about 10
        // s, before failing with "timed out".
        for (int i = 0; i < 100; i++) {
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
