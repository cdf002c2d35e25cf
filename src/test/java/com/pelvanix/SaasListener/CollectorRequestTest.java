/*
 * Checks CollectorRequest's natural ordering in a PriorityQueue: requests built with true as the
 * third argument come out before the one built with false, and among those, the one constructed
 * first comes out first.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import org.junit.Test;

import java.util.PriorityQueue;

import static org.junit.Assert.assertSame;

public class CollectorRequestTest {

    @Test
    public void userInitiatedRequestsGoFirstAndKeepCreationOrder() {
        CollectorObject collector = new CollectorObject("1", "proxy-1", "saastocollectorservlet");
        SaasIncomingMessage message = SaasIncomingMessage.getDefaultInstance();
        CollectorRequest background = new CollectorRequest(collector, message, false);
        CollectorRequest firstUser = new CollectorRequest(collector, message, true);
        CollectorRequest secondUser = new CollectorRequest(collector, message, true);

        PriorityQueue<CollectorRequest> queue = new PriorityQueue<>();
        queue.add(background);
        // secondUser is added before firstUser, so the expected order can only come from
        // construction order, not from the order of insertion.
        queue.add(secondUser);
        queue.add(firstUser);

        assertSame(firstUser, queue.poll());
        assertSame(secondUser, queue.poll());
        assertSame(background, queue.poll());
    }
}
