/*
 * Runs the service end to end through ServiceFixture, with two fake collectors paired on customer
 * 3 and a policy-manager data source added on the first in class setup. The tests call the REST,
 * generic, binary and to-SaaS clients, then inspect what each collector recorded in its received
 * list. The collectors are shared by every test and their received lists only grow, so tests
 * compare counts against values taken beforehand or read the last matching message. Paths that
 * deliver later are polled with waitFor.
 */
package com.pelvanix.SaasListener;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.protobuf.ByteString;
import com.pelvanix.collector.config.protobufs.AddDataProviderMessage;
import com.pelvanix.collector.config.protobufs.CollectorAddress;
import com.pelvanix.collector.config.protobufs.CollectorAddressType;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.PlatformToCollectorDataMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.SynchronizeDataMessage;
import com.pelvanix.collector.config.protobufs.SynchronizeDataProvidersMessage;
import com.pelvanix.collector.config.protobufs.UpdateDataProviderConfigurationMessage;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest;
import com.pelvanix.dp.policyManager.CspAuthTokenRequestMessage;
import com.pelvanix.dp.policyManager.CspAuthTokenResponseMessage;
import com.pelvanix.model.protobufs.ProxyNotificationRequest;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.SnmpTrapRequest;
import com.pelvanix.model.protobufs.SyslogMessageRequest;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequestBody;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequestType;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponse;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponseErrorCode;
import com.pelvanix.saasrpc.interfaces.Result;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 6 items 7-11: the command channel, the data link, proxy-bound SDMs, notifications, platform data requests. */
public class CollectorChannelJobsTest {
    /**
     * Tenant used by every request in this class, so its data stays apart from other test classes.
     */
    private static final int CID = 3;
    /**
     * Paired once in setup and shared by all tests; a test that changes a collector's handler must
     * restore it.
     */
    private static ServiceFixture.Collector a;
    private static ServiceFixture.Collector b;
    /**
     * Set in setup from the result of adding a data source on a; the poll and CSP token tests
     * depend on it.
     */
    private static String dpIdOnA;

    @BeforeClass
    public static void pairCollectorsAndAddDataSource() throws Exception {
        // The service must be running before pair can register collectors against it.
        ServiceFixture.start();
        a = ServiceFixture.Collector.pair(CID, "i6b-a", "10.6.0.1");
        b = ServiceFixture.Collector.pair(CID, "i6b-b", "10.6.0.2");
        SaasResult added = addPolicyManager(a, "pm-a.example.com");
        // The result's toString is the assertion message, so a failed add shows the service's full
        // answer.
        assertEquals(added.toString(), ERROR_CODE.SUCCEEDED.getValue(), added.getErrorCode());
        dpIdOnA = added.getDpId();
    }

    @AfterClass
    public static void closeCollectors() throws Exception {
        a.close();
        b.close();
    }

    /** Adds a policy-manager data source the way users do: setDataSource on /resttosaasservlet. */
    private static SaasResult addPolicyManager(ServiceFixture.Collector collector, String host) throws Exception {
        // The _collectorId entry binds the new data source to the given collector's node id, and
        // the csp-refresh-token entry is what the synchronize test later expects not to reach the
        // collector.
        DataSourceConfiguration config = new DataSourceConfiguration();
        config.setDataSource(SupportedDataSourceEnum.POLICYMANAGER);
        config.setKeyValueList(Arrays.asList(new KeyValue("POLICY_MANAGER_HOST", host),
                new KeyValue("POLICY_MANAGER_USER", "admin"), new KeyValue("POLICY_MANAGER_PWD", "pw"),
                new KeyValue("csp-refresh-token", "refresh-token-" + host), new KeyValue("nickName", host),
                new KeyValue("_collectorId", collector.nodeId)));
        // Only the first result is read, because a single configuration is sent.
        return ServiceFixture.rest().setDataSource(collector.cid, config).getResultList().get(0);
    }

    private static List<SaasIncomingMessage> received(ServiceFixture.Collector collector,
                                                      SaasIncomingMessageType type) {
        return collector.received.stream().filter(m -> m.getType() == type).collect(Collectors.toList());
    }

    /**
     * Checks up to 100 times with a 100 ms sleep between checks, about 10 seconds, then returns
     * one final evaluation instead of failing, so the caller's assertTrue reports the timeout.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private static SaasResult sendData(CollectorAddress address) throws Exception {
        PlatformToCollectorDataMessage data = PlatformToCollectorDataMessage.newBuilder().setCustomerId(CID)
                .setType("i6b-type").setAddress(address).setPayload(ByteString.copyFromUtf8("platform-data")).build();
        // The serialized message is Base64-encoded before it is wrapped, so the endpoint receives
        // text rather than raw protobuf bytes.
        return ServiceFixture.rest().sendData(ByteBuffer.wrap(Base64.encodeBase64(data.toByteArray())));
    }

    @Test
    public void commandChannelDeliversRequestAndAnswerAndSynchronizesDataSources() throws Exception {
        SaasResult added = addPolicyManager(b, "pm-b.example.com");
        assertEquals(added.toString(), ERROR_CODE.SUCCEEDED.getValue(), added.getErrorCode());
        // Adding the data source should push an UPDATE_DATA_PROVIDER_CONFIGURATION to b; it is
        // matched by dpId because b's list also holds earlier messages.
        assertTrue(received(b, SaasIncomingMessageType.UPDATE_DATA_PROVIDER_CONFIGURATION).stream().anyMatch(m ->
                dpIdOf(m).equals(added.getDpId())));

        SaasToCollectorCommunication.Client channel = new SaasToCollectorCommunication.Client(
                ServiceFixture.binary("saastocollectorservlet"));
        // The HMAC is b's signature over the fixed poll payload, which identifies the caller for
        // synchronize.
        BinaryResponse sync = channel.synchronize(b.cid, b.nodeId, b.hmac(ServiceThriftListener.ServiceImpl.POLL_HMAC_PAYLOAD));
        // findFirst().get() throws if the synchronized list lacks the new data provider, which
        // fails the test.
        AddDataProviderMessage synced = SynchronizeDataProvidersMessage.parseFrom(sync.getMessage())
                .getDataProvidersList().stream().filter(m -> m.getIdentifier().getDataProviderIdentifier()
                        .equals(added.getDpId())).findFirst().get();
        List<String> keys = synced.getDpConfiguration().getConnectionData().getKeyValuesList().stream()
                .map(KeyValueDO::getKey).collect(Collectors.toList());
        // The connection data the collector receives must carry an access_token key and must not
        // carry the stored csp-refresh-token key.
        assertTrue(keys.toString(), keys.contains("access_token") && !keys.contains("csp-refresh-token"));
    }

    /**
     * Turns the checked parse exception into an unchecked one so this can be called inside a
     * stream lambda.
     */
    private static String dpIdOf(SaasIncomingMessage message) {
        try {
            return UpdateDataProviderConfigurationMessage.parseFrom(message.getPayload()).getIdentifier()
                    .getDataProviderIdentifier();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void answerForUnknownRequestIdIsIgnored() throws Exception {
        // b now answers with a request id the service never issued, so the answer cannot be
        // matched to the pending request.
        b.handler = request -> SaasResponseMessage.newBuilder().setRequestId("i6b-unknown-request")
                .setType(request.getType()).setResultCode(ERROR_CODE.SUCCEEDED.getValue()).build();
        try {
            ProxyNotificationRequest request = ProxyNotificationRequest.newBuilder()
                    .addSnmpTraps(SnmpTrapRequest.newBuilder().setIid(b.nodeId)).build();
            List<Result> results = ServiceFixture.generic().sendNotifications(b.cid,
                    ByteBuffer.wrap(request.toByteArray())).getResultList();
            assertEquals(1, results.size());
            // With the answer ignored, the single result reports UNKNOWN_HOST.
            assertEquals(ERROR_CODE.UNKNOWN_HOST.getValue(), results.get(0).getErrorCode());
        } finally {
            // Restores the default handler so later tests see normal answers from b.
            b.handler = ServiceFixture.Collector::success;
        }
    }

    @Test
    public void dataLinkDeliversSendDataToAllOrListedCollectorsAndSynchronizes() throws Exception {
        // Baseline counts, because received also holds messages from earlier tests.
        int beforeA = received(a, SaasIncomingMessageType.SEND_PLATFORM_DATA).size();
        int beforeB = received(b, SaasIncomingMessageType.SEND_PLATFORM_DATA).size();
        // An ALL_COLLECTORS address should give both a and b exactly one more SEND_PLATFORM_DATA.
        SaasResult all = sendData(CollectorAddress.newBuilder().setAddressType(CollectorAddressType.ALL_COLLECTORS).build());
        assertEquals(all.toString(), ERROR_CODE.SUCCEEDED.getValue(), all.getErrorCode());
        assertEquals(beforeA + 1, received(a, SaasIncomingMessageType.SEND_PLATFORM_DATA).size());
        assertEquals(beforeB + 1, received(b, SaasIncomingMessageType.SEND_PLATFORM_DATA).size());

        // A DATA_SOURCE address listing only a's node id: a rises to baseline plus 2 while b stays
        // at baseline plus 1.
        SaasResult listed = sendData(CollectorAddress.newBuilder().setAddressType(CollectorAddressType.DATA_SOURCE)
                .addAddress(a.nodeId).build());
        assertEquals(listed.toString(), ERROR_CODE.SUCCEEDED.getValue(), listed.getErrorCode());
        assertEquals(beforeA + 2, received(a, SaasIncomingMessageType.SEND_PLATFORM_DATA).size());
        assertEquals(beforeB + 1, received(b, SaasIncomingMessageType.SEND_PLATFORM_DATA).size());

        // Stores platform data under the DNS_MAPPING key; get() waits for the write to finish
        // before synchronizeData reads it.
        ServiceFixture.store().getKeyValStore().set(CID, SaasKeyValKeys.getKeyForPlatformData("DNS_MAPPING"), "i6b-dns",
                Long.MAX_VALUE).get();
        SaasToCollectorDataLink.Client link = new SaasToCollectorDataLink.Client(
                ServiceFixture.binary("saastocollectordatalinkservlet"));
        BinaryResponse sync = link.synchronizeData(a.cid, a.nodeId, a.hmac(ServiceThriftListener.ServiceImpl.POLL_HMAC_PAYLOAD));
        List<PlatformToCollectorDataMessage> dns = SynchronizeDataMessage.parseFrom(sync.getMessage())
                .getDataMessageList().stream().filter(m -> m.getType().equals("DNS_MAPPING")).collect(Collectors.toList());
        // Exactly one DNS_MAPPING entry, whose payload is the stored text.
        assertEquals(1, dns.size());
        assertEquals("i6b-dns", dns.get(0).getPayload().toStringUtf8());

        // A body that does not parse as the data message must give FAILED rather than throw.
        SaasResult unparsable = ServiceFixture.rest().sendData(ByteBuffer.wrap("////".getBytes()));
        assertEquals(ERROR_CODE.FAILED.getValue(), unparsable.getErrorCode());
    }

    @Test
    public void proxyBoundDataPollRequestReachesItsCollectorOrIsDroppedWithALogLine() throws Exception {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        // The logger name uses $ because the consumer is a nested class; only its log lines are
        // captured.
        Logger consumerLogger = (Logger) LoggerFactory.getLogger(
                "com.pelvanix.SaasListener.ServiceThriftListener$ProxyBoundSDMConsumer");
        consumerLogger.addAppender(log);
        try {
            // The manager id is a marker that lets the delivered message and any log line be found
            // in the shared lists.
            sendDataPollRequest(dpIdOnA, "i6b-manager-known");
            Predicate<SaasIncomingMessage> isPoll = m -> m.getType() == SaasIncomingMessageType.SEND_PLATFORM_DATA
                    && platformData(m).getPayload().toStringUtf8().contains("i6b-manager-known");
            // Delivery is awaited because the proxy-bound message reaches the collector after
            // sendDataToGrid returns.
            assertTrue(waitFor(() -> a.received.stream().anyMatch(isPoll)));
            PlatformToCollectorDataMessage delivered = a.received.stream().filter(isPoll).map(
                    CollectorChannelJobsTest::platformData).findFirst().get();
            // The payload delivered to a is the original DataPollRequest, still carrying a's data
            // provider id.
            assertEquals(dpIdOnA, DataPollRequest.parseFrom(delivered.getPayload()).getDataProviderIdentifier()
                    .getDataProviderIdentifier());

            // No collector owns this data provider id, so the consumer should only log the marker
            // and deliver nothing.
            sendDataPollRequest("POLICYMANAGER_i6b-unknown.example.com", "i6b-manager-unknown");
            assertTrue(waitFor(() -> log.list.stream().anyMatch(e ->
                    e.getFormattedMessage().contains("i6b-manager-unknown"))));
            // Checked after the log line appears, by which point any delivery of the marker would
            // already have been recorded.
            assertFalse(a.received.stream().anyMatch(m -> m.getType() == SaasIncomingMessageType.SEND_PLATFORM_DATA
                    && platformData(m).getPayload().toStringUtf8().contains("i6b-manager-unknown")));
        } finally {
            // Detaching keeps the appender from collecting lines after this test.
            consumerLogger.detachAppender(log);
        }
    }

    private static void sendDataPollRequest(String dpId, String managerId) throws Exception {
        DataPollRequest poll = DataPollRequest.newBuilder().setManagerId(managerId).setDataProviderIdentifier(
                DataProviderIdentifier.newBuilder().setDataProviderIdentifier(dpId).setCustomerId(CID)).build();
        // The SDM type is the DataPollRequest class name, and the poll is its only payload.
        SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                .setType(DataPollRequest.class.getName()).addPayloads(poll.toByteString()).build();
        assertTrue(ServiceFixture.generic().sendDataToGrid(ByteBuffer.wrap(sdm.toByteArray()), true));
    }

    private static PlatformToCollectorDataMessage platformData(SaasIncomingMessage message) {
        try {
            // The platform data inside a SaasIncomingMessage is Base64 text, so it is decoded
            // before parsing.
            return PlatformToCollectorDataMessage.parseFrom(Base64.decodeBase64(message.getPayload().toByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void notificationsGiveOneResultPerCollector() throws Exception {
        // Two traps for a and one syslog for b: the results are grouped per collector, giving 2,
        // not 3.
        ProxyNotificationRequest request = ProxyNotificationRequest.newBuilder()
                .addSnmpTraps(SnmpTrapRequest.newBuilder().setIid(a.nodeId))
                .addSnmpTraps(SnmpTrapRequest.newBuilder().setIid(a.nodeId))
                .addSyslogs(SyslogMessageRequest.newBuilder().setIid(b.nodeId)).build();
        List<Result> results = ServiceFixture.generic().sendNotifications(a.cid, ByteBuffer.wrap(request.toByteArray()))
                .getResultList();
        assertEquals(2, results.size());
        assertTrue(results.stream().allMatch(r -> r.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()));
        List<SaasIncomingMessage> toA = received(a, SaasIncomingMessageType.SEND_NOTIFICATIONS);
        List<SaasIncomingMessage> toB = received(b, SaasIncomingMessageType.SEND_NOTIFICATIONS);
        // a's latest notification carries both traps in one request, and b's carries its one
        // syslog.
        assertEquals(2, ProxyNotificationRequest.parseFrom(toA.get(toA.size() - 1).getPayload()).getSnmpTrapsCount());
        assertEquals(1, ProxyNotificationRequest.parseFrom(toB.get(toB.size() - 1).getPayload()).getSyslogsCount());

        // A single 0xff byte does not parse, giving one FAILED_SENDING_NOTIFICATIONS result
        // instead of an exception.
        List<Result> unparsable = ServiceFixture.generic().sendNotifications(a.cid, ByteBuffer.wrap(new byte[]{(byte) 0xff}))
                .getResultList();
        assertEquals(1, unparsable.size());
        assertEquals(ERROR_CODE.FAILED_SENDING_NOTIFICATIONS.getValue(), unparsable.get(0).getErrorCode());
    }

    @Test
    public void platformDataRequestGivesEncryptedCspTokenOrFailure() throws Exception {
        PlatformDataResponse response = ServiceFixture.toSaas().sendPlatformDataRequest(cspTokenRequest(dpIdOnA));
        assertEquals(PlatformDataResponseErrorCode.SUCCESS, response.getBody().getErrorCode());
        CspAuthTokenResponseMessage token = CspAuthTokenResponseMessage.parseFrom(response.getBody().getMessage());
        // The secret key comes back encrypted; the test decrypts it with "public-key-of-" plus a's
        // node id, then uses the recovered key to decrypt the auth token.
        String secretKey = DataSourceConfigurationHelper.decrypt(token.getSecretKey(), "public-key-of-" + a.nodeId);
        // The decrypted token must start with the fixed "standin." prefix.
        assertTrue(DataSourceConfigurationHelper.decrypt(token.getAuthToken(), secretKey).startsWith("standin."));

        PlatformDataResponse unknown = ServiceFixture.toSaas().sendPlatformDataRequest(
                cspTokenRequest("POLICYMANAGER_i6b-unknown.example.com"));
        // An unknown data provider id gives FAILURE with no message body at all.
        assertEquals(PlatformDataResponseErrorCode.FAILURE, unknown.getBody().getErrorCode());
        assertNull(unknown.getBody().getMessage());
    }

    private static PlatformDataRequest cspTokenRequest(String dpId) {
        CspAuthTokenRequestMessage body = CspAuthTokenRequestMessage.newBuilder().setDpId(dpId)
                .setCspBaseUrl("https://csp.example.com").build();
        // Each call gets a random request id and is sent as collector a.
        return new PlatformDataRequest().setRequestId(UUID.randomUUID().toString()).setCollectorId(a.nodeId)
                .setCustomerId(CID).setBody(new PlatformDataRequestBody()
                        .setType(PlatformDataRequestType.GET_VMC_CSP_AUTH_TOKEN).setMessage(body.toByteArray()));
    }
}
