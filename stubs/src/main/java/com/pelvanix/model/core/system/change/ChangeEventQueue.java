// Stand-in for the maker's model library (not available): process-wide queue of model change events.
package com.pelvanix.model.core.system.change;

import com.pelvanix.model.protobufs.ChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public final class ChangeEventQueue {

    private static final ChangeEventQueue INSTANCE = new ChangeEventQueue();

    private final LinkedBlockingQueue<ChangeEvent> events = new LinkedBlockingQueue<>();

    private ChangeEventQueue() {
    }

    public static ChangeEventQueue getInstance() {
        return INSTANCE;
    }

    public void add(ChangeEvent event) {
        events.add(event);
    }

    public List<ChangeEvent> drain() {
        List<ChangeEvent> drained = new ArrayList<>();
        events.drainTo(drained);
        return drained;
    }
}
