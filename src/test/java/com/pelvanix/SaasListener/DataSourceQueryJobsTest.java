/*
 * Drives the running service through its Thrift REST client to check credential validation, ad-hoc
 * commands and the reading and listing of stored data sources for tenant 6. Setup starts the
 * shared service, pairs two collectors of that tenant, gives only proxyA the canned answers of
 * answer(), and stores three data sources on proxyA that later rule checks are measured against.
 * Tests see what the service sent by reading proxyA's received list through last(), and give
 * stored sources health by posting a heartbeat signed with proxyA's HMAC secret. The stored
 * sources and proxyA's received list are shared by all tests, so the test that counts messages
 * takes its own baseline first.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.AdhocDataResponse;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DPStats;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.HeartbeatMessage;
import com.pelvanix.collector.config.protobufs.RequestAdHocDataFromDataProviderMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.ValidateDPCredentials;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7 items 2-4: credential validation, ad-hoc commands, reading and listing data sources (tenant 6). */
public class DataSourceQueryJobsTest {
    /**
     * Tenant id in the string form the REST calls take; pairing and heartbeat() use the same
     * tenant as the int 6, and the two must agree.
     */
    private static final String CID = "6";
    /**
     * Data provider ids the tests expect the service to derive from the stored configs: type
     * prefix plus host, and for Kubernetes also the nsxtManager value and the kubeconfig server
     * host with port 6443.
     */
    private static final String VC_DPID = "VCENTER_vc-i7b.example";
    private static final String NSXT_DPID = "NSXT_nsxt-i7b.example";
    private static final String K8S_DPID = "KUBERNETES_nsxt-i7b.example_k8s-i7b.example:6443";
    /**
     * proxyA receives the canned answers and hosts every stored source; proxyB keeps the default
     * success handler and is only named as a different proxy in the placement rules.
     */
    private static ServiceFixture.Collector proxyA;
    private static ServiceFixture.Collector proxyB;
    private static RestToSaasCommunication.Client rest;

    /**
     * The handler is swapped before anything is stored, so every request proxyA polls from then on
     * gets answer()'s replies; the NSX-T and Kubernetes sources stored here are what the duplicate
     * and same-proxy rules are checked against.
     */
    @BeforeClass
    public static void startServiceAndStoreDataSources() throws Exception {
        // start() returns at once if another test class in this JVM already started the service.
        ServiceFixture.start();
        proxyA = ServiceFixture.Collector.pair(6, "i7b-proxy-a", "10.7.2.1");
        proxyB = ServiceFixture.Collector.pair(6, "i7b-proxy-b", "10.7.2.2");
        proxyA.handler = DataSourceQueryJobsTest::answer;
        rest = ServiceFixture.rest();
        // One configuration is sent, so the result list is expected to hold one entry.
        assertSucceeded(rest.setDataSource(CID, vcenter()).getResultList().get(0));
        assertSucceeded(rest.setDataSource(CID, ds(SupportedDataSourceEnum.NSXT, "HOST", "nsxt-i7b.example", "USER", "u",
                "PWD", "p", "nickName", "nsxt-i7b", "_collectorId", "i7b-proxy-a")).getResultList().get(0));
        assertSucceeded(rest.setDataSource(CID, kubernetes("k8s-i7b.example", "i7b-proxy-a")).getResultList().get(0));
    }

    @AfterClass
    public static void closeCollectors() throws Exception {
        // close() stops each collector's poll threads and waits for them, so they do not keep
        // polling a service that later test classes share.
        proxyA.close();
        proxyB.close();
    }

    /**
     * answer() puts a thumbprint "AA:BB" next to "detail" in the validation reply; the test
     * expects that thumbprint stored under the presented-certificate key for VC_DPID and the
     * remaining detail wrapped under the SUCCEEDED code name.
     */
    @Test
    public void validateCredentialAsksTheCollectorAndKeepsThePresentedCertificate() throws Exception {
        SaasResult result = rest.validateCredential(CID, vcenter()).getResultList().get(0);

        assertSucceeded(result);
        // The payload is a protobuf ValidateDPCredentials; its data source enum is the protobuf
        // type, distinct from the Thrift SupportedDataSourceEnum used to build configs, hence the
        // fully qualified name below.
        ValidateDPCredentials sent = ValidateDPCredentials.parseFrom(last(proxyA, SaasIncomingMessageType.VALIDATE_DP_CREDENTIAL).getPayload());
        assertEquals(com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.VCENTER, sent.getDataSourceType());
        Map<String, String> connection = toMap(sent.getConnectionData().getKeyValuesList());
        assertEquals("vc-i7b.example", connection.get("VC_URL"));
        // Checks only that the plaintext "secret" from vcenter() is not sent as is, not how it is
        // encrypted.
        assertFalse("password goes encrypted", "secret".equals(connection.get("VC_PWD")));
        // the collector's presented thumbprint is kept aside (TOFU) and left out of the answer
        assertEquals("{\"SUCCEEDED\":{\"detail\":\"ok\"}}", result.getErrorDetails());
        // The store's get returns a future; get() blocks until the value is read.
        assertTrue(ServiceFixture.store().getKeyValStore().get(6, com.pelvanix.common.SaasKeyValKeys
                .getCertificateNThumbprintPresented(VC_DPID)).get().contains("AA:BB"));
    }

    /**
     * Each pair checks one rule against the sources stored in setup: a kubeconfig for the already
     * stored host is a duplicate while a new host passes; a PKS whose nsxtManager names the NSX-T
     * stored on proxy-a must sit on proxy-a; an NSX whose VC_URL names the stored vcenter on
     * proxy-a must sit there too.
     */
    @Test
    public void validateCredentialRulesOfTheProcessors() throws Exception {
        assertEquals(ERROR_CODE.DUPLICATE_DATA_SOURCE.getValue(), validate(kubernetes("k8s-i7b.example", "i7b-proxy-a")));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), validate(kubernetes("k8s2-i7b.example", "i7b-proxy-a")));

        assertEquals(ERROR_CODE.NSXT_AND_PKS_NOT_ON_SAME_PROXY.getValue(), validate(pks("i7b-proxy-b")));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), validate(pks("i7b-proxy-a")));

        assertEquals(ERROR_CODE.VC_NOT_ON_SAME_PROXY.getValue(), validate(nsx("i7b-proxy-b")));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), validate(nsx("i7b-proxy-a")));
    }

    @Test
    public void uaniUploadMissingAFileIsRejected() throws Exception {
        // A LinkedHashMap keeps insertion order, so the zip entries are written in the order put
        // here.
        Map<String, String> files = new java.util.LinkedHashMap<>();
        files.put("switch.csv", "fqdn,name\nsw-i7b.example,sw1\n");
        files.put("switch-ports.csv", "name\n");
        files.put("vrfs.csv", "name\n");
        files.put("router-interfaces.csv", "name,vrf,ip_address\n");
        files.put("routes.csv", "name,vrf,network\n");
        // With all five files present and the zip in the system temp directory, validation
        // succeeds.
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), validate(uani(files)));

        files.remove("switch-ports.csv");
        // Without switch-ports.csv the call fails and names the missing entry in the details.
        SaasResult missing = rest.validateCredential(CID, uani(files)).getResultList().get(0);
        assertEquals(ERROR_CODE.FAILED.getValue(), missing.getErrorCode());
        assertEquals("File switch-ports.csv expected as part of zip", missing.getErrorDetails());

        // a file outside the upload area is neither read nor deleted, on validation or on add
        DataSourceConfiguration outside = uani(files, Files.createTempDirectory(Paths.get("target"), "i7b-uani"));
        assertEquals(ERROR_CODE.FAILED.getValue(), validate(outside.deepCopy()));
        // switch-ports.csv is put back so the add below is refused for the zip's location and not
        // for a missing entry.
        files.put("switch-ports.csv", "name\n");
        DataSourceConfiguration outsideAdd = uani(files, Files.createTempDirectory(Paths.get("target"), "i7b-uani"));
        assertEquals(ERROR_CODE.FAILED.getValue(), rest.setDataSource(CID, outsideAdd.deepCopy()).getResultList().get(0).getErrorCode());
        for (DataSourceConfiguration config : java.util.Arrays.asList(outside, outsideAdd)) {
            // DS_FILE_PATH holds the zip path as Base64 of its UTF-8 bytes, as uani() writes it;
            // decoding gives the path back to check each zip still exists.
            assertTrue(new File(new String(Base64.getDecoder().decode(value(config, "DS_FILE_PATH")), StandardCharsets.UTF_8)).exists());
        }
    }

    /**
     * answer() replies to ad-hoc requests with a fixed string; the test expects that string as the
     * result and checks the request carried the derived VC_DPID and the command name.
     */
    @Test
    public void executeCommandReturnsTheCollectorsAnswer() throws Exception {
        ExecuteCommandResult result = rest.executeCommand(CID, "listdvs", true, vcenter());

        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
        assertEquals("answer-of-i7b-proxy-a", result.getResult());
        RequestAdHocDataFromDataProviderMessage sent = RequestAdHocDataFromDataProviderMessage.parseFrom(
                last(proxyA, SaasIncomingMessageType.REQUEST_AD_HOC_DATA_FROM_DATA_PROVIDER).getPayload());
        assertEquals(VC_DPID, sent.getDataProviderIdentifier().getDataProviderIdentifier());
        assertEquals("listdvs", sent.getAdHocDataRequest().getCommand());
    }

    @Test
    public void locallyAnsweredCommandsAndMissingProxyCertificate() throws Exception {
        // Baseline of messages proxyA has polled so far, used below to show the next two commands
        // never reach the collector.
        int received = proxyA.received.size();
        ExecuteCommandResult canBeDeleted = rest.executeCommand(CID, "canbedeleted", false, nsx("i7b-proxy-a"));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), canBeDeleted.getErrorCode());
        // For this NSX config the reply reports it can be deleted and an empty SECONDARY_NSX list.
        assertEquals("{\"SECONDARY_NSX\":\"[]\",\"canbedeleted\":\"true\"}", canBeDeleted.getResult());

        ExecuteCommandResult snow = rest.executeCommand(CID, "READ_SNOW_DEFAULT_CONFIG", false,
                ds(SupportedDataSourceEnum.SERVICENOW, "HOST", "snow-i7b.example", "_collectorId", "i7b-proxy-a"));
        assertEquals(ERROR_CODE.SUCCEEDED.getValue(), snow.getErrorCode());
        // The ServiceNow default-config command is expected to return the bundled resource file
        // verbatim.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/servicenow-graph-default-config.json")),
                StandardCharsets.UTF_8), snow.getResult());
        assertEquals(received, proxyA.received.size());

        DataSourceConfiguration noCertificate = vcenter();
        // The old _collectorId is removed first so the config carries only the unpaired id, not
        // two entries under that key.
        noCertificate.getKeyValueList().removeIf(kv -> "_collectorId".equals(kv.getKey()));
        noCertificate.addToKeyValueList(new KeyValue("_collectorId", "i7b-unpaired"));
        // For a collector id that was never paired the command is expected to fail with
        // FAILED_CREDS_ENCRYPT.
        assertEquals(ERROR_CODE.FAILED_CREDS_ENCRYPT.getValue(), rest.executeCommand(CID, "listdvs", true, noCertificate).getErrorCode());
    }

    /**
     * The heartbeat makes VC fresh with 12 VMs and NSX-T two hours old; the Kubernetes source gets
     * no status at all, and the test expects it HEALTHY with SUCCEEDED and lastActivityTimestamp
     * -1.
     */
    @Test
    public void storedDataSourcesComeBackWithHealthAndWithoutPasswords() throws Exception {
        long now = System.currentTimeMillis();
        // 2 * 3600 * 1000 ms is 7,200,000 ms, two hours before now.
        heartbeat(health(VC_DPID, now).setDpStats(DPStats.newBuilder().setNumberOfVMs(12)),
                health(NSXT_DPID, now - 2 * 3600 * 1000L));

        // The id is derived from the configuration alone, without a tenant argument.
        assertEquals(VC_DPID, rest.getDataSourceId(vcenter()));
        DataSourceConfiguration stored = rest.getDataSourceConfiguration(CID, vcenter());
        assertEquals("ACTIVE", value(stored, "dpState"));
        assertEquals("i7b-proxy-a", value(stored, "_collectorId"));

        List<DataSourceConfiguration> list = rest.getDataSourceList(CID).getDataSourceList();
        DataSourceConfiguration vc = find(list, VC_DPID);
        assertEquals("HEALTHY", value(vc, "healthStatus"));
        assertEquals("12", value(vc, "vmCount"));
        assertEquals(Long.toString(now), value(vc, "lastActivityTimestamp"));
        assertEquals("admin", value(vc, "VC_USER"));
        // The listing keeps the user name but leaves the VC_PWD key out.
        assertNull("password cleared", value(vc, "VC_PWD"));
        DataSourceConfiguration lagging = find(list, NSXT_DPID);
        assertEquals("UNHEALTHY", value(lagging, "healthStatus"));
        assertEquals(ERROR_CODE.COLLECTION_LAG.name(), value(lagging, "healthError"));
        DataSourceConfiguration waiting = find(list, K8S_DPID);
        assertEquals("HEALTHY", value(waiting, "healthStatus"));
        assertEquals(ERROR_CODE.SUCCEEDED.name(), value(waiting, "healthError"));
        assertEquals("-1", value(waiting, "lastActivityTimestamp"));

        // proxyA belongs to tenant 6, so VC appears in the tenant's proxy list and no entry of the
        // shared proxy list has an id starting with VC_DPID.
        assertEquals("HEALTHY", value(find(rest.getTenantProxyDataSourceList(CID).getDataSourceList(), VC_DPID), "healthStatus"));
        assertTrue(rest.getSharedProxyDataSourceList(CID).getDataSourceList().stream()
                .noneMatch(config -> value(config, "dpId").startsWith(VC_DPID)));
        // Asking for VC_DPID alone is expected to give a map with proxyA's id as its only key.
        Map<String, List<DataSourceConfiguration>> byCollector = rest.getDataSourceMapByDpIds(CID,
                Collections.singletonList(VC_DPID)).getCollectorIdToDatasources();
        assertEquals(Collections.singleton("i7b-proxy-a"), byCollector.keySet());
        assertEquals("12", value(find(byCollector.get("i7b-proxy-a"), VC_DPID), "vmCount"));
        // The map over all tenants is keyed by the customer id string, here CID.
        assertEquals("UNHEALTHY", value(find(rest.getAllDataSourcesMap().getCustomerIdToDatasources().get(CID), NSXT_DPID),
                "healthStatus"));
    }

    /**
     * Returns only the error code of the single result, for the rule checks that compare codes.
     */
    private static int validate(DataSourceConfiguration config) throws Exception {
        return rest.validateCredential(CID, config).getResultList().get(0).getErrorCode();
    }

    /**
     * Every reply starts as success() so it echoes the request id and type; ad-hoc requests get a
     * fixed AdhocDataResponse payload, credential validation gets error details with a thumbprint,
     * any other type gets the plain success.
     */
    private static SaasResponseMessage answer(SaasIncomingMessage request) {
        SaasResponseMessage.Builder response = ServiceFixture.Collector.success(request).toBuilder();
        if (request.getType() == SaasIncomingMessageType.REQUEST_AD_HOC_DATA_FROM_DATA_PROVIDER) {
            response.setPayload(AdhocDataResponse.newBuilder().setResponse("answer-of-i7b-proxy-a").build().toByteString());
        } else if (request.getType() == SaasIncomingMessageType.VALIDATE_DP_CREDENTIAL) {
            response.setErrorDetails("{\"new.thumb.print\":\"AA:BB\",\"detail\":\"ok\"}");
        }
        return response.build();
    }

    /**
     * Walks the whole list and keeps the latest message of the type; received is a
     * CopyOnWriteArrayList, so the loop reads a snapshot while poll threads keep adding; fails
     * when no such message arrived.
     */
    private static SaasIncomingMessage last(ServiceFixture.Collector collector, SaasIncomingMessageType type) {
        SaasIncomingMessage last = null;
        for (SaasIncomingMessage message : collector.received) {
            last = message.getType() == type ? message : last;
        }
        assertNotNull(type + " not received", last);
        return last;
    }

    /**
     * A HEALTHY report for tenant 6; lastCollectionTime is the value the service compares with now
     * to decide lag.
     */
    private static DPHealthStatus.Builder health(String dpId, long lastCollectionTime) {
        return DPHealthStatus.newBuilder().setLastCollectionTime(lastCollectionTime)
                .setDpId(DataProviderIdentifier.newBuilder().setDataProviderIdentifier(dpId).setCustomerId(6))
                .setHealthReport(HealthReport.newBuilder().setHealth(HealthEnum.HEALTHY));
    }

    /**
     * Sent as proxyA with an HMAC over exactly the bytes that are sent, so the message is
     * serialized once and reused for both.
     */
    private static void heartbeat(DPHealthStatus.Builder... statuses) throws Exception {
        HeartbeatMessage.Builder heartbeat = HeartbeatMessage.newBuilder().setCollectorId(proxyA.nodeId);
        for (DPHealthStatus.Builder status : statuses) {
            heartbeat.addDpHealthStatus(status);
        }
        byte[] message = heartbeat.build().toByteArray();
        ServiceFixture.toSaas().collectorHeartbeatMessage(CID, ByteBuffer.wrap(message), ByteBuffer.wrap(new byte[0]),
                proxyA.hmac(message), proxyA.nodeId);
    }

    /**
     * VC_PWD "secret" is the plaintext the validation test checks is not sent as is.
     */
    private static DataSourceConfiguration vcenter() {
        return ds(SupportedDataSourceEnum.VCENTER, "VC_URL", "vc-i7b.example", "VC_USER", "admin", "VC_PWD", "secret",
                "nickName", "vc-i7b", "_collectorId", "i7b-proxy-a");
    }

    /**
     * VC_URL points at the stored vcenter, which is what ties this NSX to proxy-a in the placement
     * rule.
     */
    private static DataSourceConfiguration nsx(String collectorId) {
        return ds(SupportedDataSourceEnum.NSX, "NSX_URL", "nsx-i7b.example", "VC_URL", "vc-i7b.example", "NSX_USER", "u",
                "NSX_PWD", "p", "_collectorId", collectorId);
    }

    /**
     * nsxtManager names the stored NSX-T host, which is what ties this PKS to proxy-a in the
     * placement rule.
     */
    private static DataSourceConfiguration pks(String collectorId) {
        return ds(SupportedDataSourceEnum.PKS, "HOST", "pks-i7b.example", "nsxtManager", "nsxt-i7b.example", "USER", "u",
                "PWD", "p", "_collectorId", collectorId);
    }

    private static DataSourceConfiguration kubernetes(String host, String collectorId) {
        String kubeConfig = "apiVersion: v1\nkind: Config\nclusters:\n- name: c1\n  cluster:\n    server: https://" + host
                + ":6443\ncontexts:\n- name: x\n  context:\n    cluster: c1\n    user: u1\ncurrent-context: x\n"
                + "users:\n- name: u1\n  user:\n    token: t\n";
        return ds(SupportedDataSourceEnum.KUBERNETES, "kubeConfig", kubeConfig, "nsxtManager", "nsxt-i7b.example",
                "nickName", host, "_collectorId", collectorId);
    }

    private static DataSourceConfiguration uani(Map<String, String> files) throws Exception {
        // Puts the zip in a fresh directory under the system temp directory.
        return uani(files, Files.createTempDirectory("i7b-uani"));
    }

    private static DataSourceConfiguration uani(Map<String, String> files, java.nio.file.Path directory) throws Exception {
        File zip = new File(directory.toFile(), "upload.zip");
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the path is handed to the service.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A GENERICSWITCH with sub type UANI pointing at the zip through its Base64-encoded path.
        return ds(SupportedDataSourceEnum.GENERICSWITCH, "DS_SUB_TYPE", "UANI", "HOST", "sw-i7b.example", "DS_FILE_PATH",
                Base64.getEncoder().encodeToString(zip.getPath().getBytes(StandardCharsets.UTF_8)), "_collectorId", "i7b-proxy-a");
    }

    /**
     * keyValues must hold key, value pairs: even indexes are keys, the next index their value; an
     * odd count makes keyValues[i + 1] run past the end.
     */
    private static DataSourceConfiguration ds(SupportedDataSourceEnum type, String... keyValues) {
        DataSourceConfiguration config = new DataSourceConfiguration().setDataSource(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            config.addToKeyValueList(new KeyValue(keyValues[i], keyValues[i + 1]));
        }
        return config;
    }

    /**
     * Returns the first value under the key, or null when the key is absent.
     */
    private static String value(DataSourceConfiguration config, String key) {
        return config.getKeyValueList().stream().filter(kv -> key.equals(kv.getKey())).map(KeyValue::getValue)
                .findFirst().orElse(null);
    }

    /**
     * Looks a config up by its dpId value and fails with the whole list in the message when none
     * matches.
     */
    private static DataSourceConfiguration find(List<DataSourceConfiguration> configs, String dpId) {
        return configs.stream().filter(config -> dpId.equals(value(config, "dpId"))).findFirst()
                .orElseThrow(() -> new AssertionError(dpId + " not in " + configs));
    }

    /**
     * A later duplicate key overwrites an earlier one.
     */
    private static Map<String, String> toMap(List<KeyValueDO> keyValues) {
        Map<String, String> map = new java.util.HashMap<>();
        keyValues.forEach(kv -> map.put(kv.getKey(), kv.getValue()));
        return map;
    }

    private static void assertSucceeded(SaasResult result) {
        // The result's toString is the failure message, so its error details show when the code is
        // not SUCCEEDED.
        assertEquals(result.toString(), ERROR_CODE.SUCCEEDED.getValue(), result.getErrorCode());
    }
}
