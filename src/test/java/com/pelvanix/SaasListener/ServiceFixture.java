/*
 * start() boots the service in-process once per JVM, with shortened long-poll and request
 * timeouts, and the client factories open Thrift over HTTP to a named servlet with a binary or
 * JSON protocol. Collector.register writes a ProxyKey for the tenant and calls the same
 * registration RPC a proxy uses; pair() then starts two threads that long-poll the command channel
 * and the data link, record each request, and post the handler's answer signed with the shared
 * secret from pairing. received and handler are read and written from both the test thread and the
 * poll threads, hence the concurrent list and the volatile field.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.PairingResponse;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Starts the service once per test JVM, as the README starts it (conf/ files, Dropwizard "server"), on port
 * 18080 (or the system property test.port) with a test store seed, and gives Thrift clients of its servlets and a collector that pairs and
 * answers the service's requests through the service's own long-poll methods.
 */
final class ServiceFixture {
    /**
     * Integer.getInteger falls back to 18080 when test.port is unset; the admin connector takes
     * the next port.
     */
    private static final int PORT = Integer.getInteger("test.port", 18080);
    static final String BASE_URL = "http://localhost:" + PORT;
    /**
     * Guarded by the synchronized start(), and set only after mainStart returns, so a failed start
     * is tried again on the next call.
     */
    private static boolean started;

    private ServiceFixture() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // All properties must be set before mainStart reads its configuration; the dw. prefix
        // overrides the matching settings of the service.yml file.
        System.setProperty("pelvanix.store.seed", "src/test/resources/test-store-seed.txt");
        System.setProperty("dw.server.applicationConnectors[0].port", Integer.toString(PORT));
        System.setProperty("dw.server.adminConnectors[0].port", Integer.toString(PORT + 1));
        // A short long-poll lets an idle poll return soon, which bounds how long Collector.close()
        // waits for its threads to see running turn false.
        ServiceThriftListener.LONGPOLL_TIMEOUT = 500;
        ServiceThriftListener.REQUEST_TIMEOUT = 5000;
        ServiceThriftListener.mainStart(new String[]{"conf/thrift.properties", "server", "conf/service.yml"});
        started = true;
    }

    static ConfigStore store() {
        // getOrCreateStore returns the store already made for the MEMORY type, the same one the
        // started service writes to.
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    static TProtocol binary(String servlet) throws Exception {
        // Each call opens a new HTTP transport, so clients made from it are not shared between
        // threads.
        return new TBinaryProtocol(new THttpClient(BASE_URL + "/" + servlet));
    }

    static TProtocol json(String servlet) throws Exception {
        return new TJSONProtocol(new THttpClient(BASE_URL + "/" + servlet));
    }

    static RestToSaasCommunication.Client rest() throws Exception {
        return new RestToSaasCommunication.Client(json("resttosaasservlet"));
    }

    static GenericSaasService.Client generic() throws Exception {
        return new GenericSaasService.Client(json("genericsaasservlet"));
    }

    static CollectorToSaasCommunication.Client toSaas() throws Exception {
        return new CollectorToSaasCommunication.Client(binary("collectortosaasservlet"));
    }

    /** A collector paired with a fresh ProxyKey, answering each request it polls with handler's answer. */
    static final class Collector implements AutoCloseable {
        final int customerId;
        final String cid;
        final String nodeId;
        /**
         * HMAC shared secret returned by pairing; hmac() signs every poll and answer with it.
         */
        final String secret;
        final List<SaasIncomingMessage> received = new CopyOnWriteArrayList<>();
        /**
         * Defaults to success(); a test can replace it at any time, and the volatile field makes
         * the change visible to the poll threads.
         */
        volatile Function<SaasIncomingMessage, SaasResponseMessage> handler = Collector::success;
        private volatile boolean running = true;
        private final Thread commands = new Thread(() -> poll(false), "test-collector-commands");
        private final Thread data = new Thread(() -> poll(true), "test-collector-data");

        private Collector(int customerId, String nodeId, String secret) {
            this.customerId = customerId;
            this.cid = Integer.toString(customerId);
            this.nodeId = nodeId;
            this.secret = secret;
        }

        /**
         * Threads start only after a successful pairing; a failed one throws with the service's
         * message and leaves no threads running.
         */
        static Collector pair(int customerId, String nodeId, String ip) throws Exception {
            PairingResponse response = register(customerId, nodeId, ip);
            if (!response.isSuccess()) {
                throw new IllegalStateException(response.getMsg());
            }
            Collector collector = new Collector(customerId, nodeId, response.getHmacSharedSecret());
            collector.commands.start();
            collector.data.start();
            return collector;
        }

        static PairingResponse register(int customerId, String nodeId, String ip) throws Exception {
            // The key value is key-<nodeId>:secret-<nodeId>, and the payload below is encoded with
            // that same secret-<nodeId>, so each node id gets its own matching pair.
            store().getKeyValStore().set(customerId, customerId + ":ProxyKey", "key-" + nodeId + ":secret-" + nodeId,
                    Long.MAX_VALUE).get();
            ProxyRegisterPayload payload = ProxyRegisterPayload.newBuilder().setNodeId(nodeId).setNodeIpAddress(ip)
                    .setProxyPublicKey("public-key-of-" + nodeId).build();
            byte[] message = ProvisioningUtils.encodeProxyRegisterPayload(payload, "secret-" + nodeId);
            return toSaas().registerCollector(Integer.toString(customerId), ByteBuffer.wrap(message));
        }

        /**
         * Echoes the request id and type so the service can match the reply to its request.
         */
        static SaasResponseMessage success(SaasIncomingMessage request) {
            return SaasResponseMessage.newBuilder().setRequestId(request.getRequestId()).setType(request.getType())
                    .setResultCode(ERROR_CODE.SUCCEEDED.getValue()).build();
        }

        /**
         * Signs with the shared secret and customer id over exactly the bytes that are sent.
         */
        String hmac(byte[] message) {
            return SaasRpcUtils.generateHmac(secret, customerId, message);
        }

        private void poll(boolean dataLink) {
            while (running) {
                try {
                    // Fresh clients each round, so an exception in one round leaves no used
                    // transport behind for the next.
                    SaasToCollectorDataLink.Client link = new SaasToCollectorDataLink.Client(
                            binary("saastocollectordatalinkservlet"));
                    SaasToCollectorCommunication.Client channel = new SaasToCollectorCommunication.Client(
                            binary("saastocollectorservlet"));
                    String pollHmac = hmac(ServiceThriftListener.ServiceImpl.POLL_HMAC_PAYLOAD);
                    BinaryResponse response = dataLink ? link.collectorReceiveData(cid, nodeId, pollHmac)
                            : channel.collectorReceiveMessage(cid, nodeId, pollHmac);
                    // An empty poll loops again; after close() a message still arriving is dropped
                    // unanswered.
                    if (!response.isSetMessage() || !running) {
                        continue;
                    }
                    SaasIncomingMessage request = SaasIncomingMessage.parseFrom(response.getMessage());
                    // Recorded before the handler runs, so tests see every polled request even if
                    // the handler throws.
                    received.add(request);
                    byte[] answer = handler.apply(request).toByteArray();
                    // Data link requests are acknowledged through collectorDataAck, command
                    // requests answered through collectorResponse.
                    if (dataLink) {
                        link.collectorDataAck(cid, nodeId, ByteBuffer.wrap(answer), hmac(answer));
                    } else {
                        channel.collectorResponse(cid, nodeId, ByteBuffer.wrap(answer), hmac(answer));
                    }
                } catch (Exception e) {
                    // While running, any error ends the thread with an IllegalStateException;
                    // after close() errors are ignored and the loop ends on its next check.
                    if (running) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void close() throws InterruptedException {
            running = false;
            commands.join();
            data.join();
        }
    }
}
