/*
 * Contract for saving, reading and deleting node info per customer; every call carries a version,
 * and lookup and delete also take an isProxy flag.
 */
package com.pelvanix.SaasListener.config.infra;

import com.pelvanix.saasrpc.interfaces.NodeInfo;

public interface INodeAdaptor {

    void saveNode(int customerId, NodeInfo nodeInfo, long version) throws Exception;

    NodeInfo getNode(int customerId, String nodeId, boolean isProxy, long version) throws Exception;

    void deleteNode(int customerId,  String nodeId, boolean isProxy, long version) throws Exception;
}
