/*
 * Wraps an incoming message for a collector with an ordering key so it can sit in a
 * priority-ordered structure. User-initiated requests come before other requests, and requests of
 * equal priority come in creation order.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;

import java.util.concurrent.atomic.AtomicLong;

public class CollectorRequest implements Comparable<CollectorRequest> {
    private static final int HIGH_PRIORITY = 0;
    private static final int LOW_PRIORITY = 1;
    private static final AtomicLong seq = new AtomicLong(0);
    final CollectorObject collectorObject;
    final SaasIncomingMessage message;
    volatile SaasResponseMessage saasResponseMessage;
    volatile boolean isInvalid;

    private final int priority;
    private final long seqNum;

    CollectorRequest(CollectorObject collectorObject, SaasIncomingMessage message, boolean userInitiated) {
        this.collectorObject = collectorObject;
        this.message = message;
        this.priority = (userInitiated)? HIGH_PRIORITY : LOW_PRIORITY;
        this.seqNum = seq.getAndIncrement();
    }

    @Override
    public int compareTo(CollectorRequest that) {
        if (this == that) {
            return 0;
        }
        int result = priority - that.priority;
        if (result == 0) {
            // Sequence numbers come from one static counter, so distinct requests never compare as
            // 0. For example, two low-priority requests numbered 5 and 7 give -1 for request 5.
            result = seqNum < that.seqNum ? -1 : 1;
        }

        return result;
    }
}
