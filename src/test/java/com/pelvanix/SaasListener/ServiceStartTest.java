/*
 * Starts the shared service fixture once. The test then checks that node info for customer "1"
 * lists a platform VM node, and that an OPTIONS request to the root path gets a success status.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.saasrpc.interfaces.GetNodesInfoResult;
import com.pelvanix.saasrpc.interfaces.NodeType;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServiceStartTest {

    @BeforeClass
    public static void startService() throws Exception {
        ServiceFixture.start();
    }

    @Test
    public void startedServiceListsTheRegisteredPlatformNodeAndAnswersOptions() throws Exception {
        GetNodesInfoResult nodes = ServiceFixture.rest().getNodesInfo("1");
        assertTrue(nodes.getNodesInfoList().stream().anyMatch(node -> node.getNodeType() == NodeType.PLATFORM_VM));

        HttpURLConnection connection = (HttpURLConnection) new URL(ServiceFixture.BASE_URL + "/").openConnection();
        connection.setRequestMethod("OPTIONS");
        // Dividing by 100 keeps only the status class, so any code from 200 to 299 passes.
        assertEquals(2, connection.getResponseCode() / 100);
    }
}
