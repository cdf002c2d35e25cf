package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.storage.config.ConfigStore;

import java.nio.ByteBuffer;

public interface SaasMessageSender {
    /**
     * The customer id is a String here but an int in sendDataToCollector.
     */
    public SaasResponseMessage sendMessageToCollector(String customerId, String proxyId, ByteBuffer byteBuffer, boolean userInitiated);
    public SaasResponseMessage sendDataToCollector(int customerId, String proxyId, ByteBuffer byteBuffer, boolean userInitiated);
    /**
     * The caller chooses whether the send blocks.
     */
    public boolean sendMessageToGrid(byte[] bytes, ConfigStore.KeyValueStore kvStore, boolean blocking);
    /**
     * @param customerId for which customer the call is made
     * @param did dataid for which we want to check if the flowdp is configured
     * @return true if the flow dp exists for the data id
     */
    public boolean isVDSFlowDPConfigured(String customerId, String did);

    /**
     * Looks up the flow configuration by customer and data id, like isVDSFlowDPConfigured.
     */
    public DataSourceConfiguration getFlowVdsConfig(String customerId, String did);
}
