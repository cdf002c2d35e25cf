// Stand-in for the maker's model library (not available): turns model change events into SDMs.
package com.pelvanix.model.core.system.change;

import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import java.util.ArrayList;
import java.util.List;

public final class ChangeEventUtils {

    public static final String CHANGE_EVENT_SDM_TYPE = "com.pelvanix.core.model.ChangeEvent";

    private ChangeEventUtils() {
    }

    public static List<SelfDescribingMessageDO> convertChangeEventsToSDMs(String publisherId, List<ChangeEvent> events) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (ChangeEvent event : events) {
            sdms.add(SelfDescribingMessageDO.newBuilder()
                    .setSourceId(publisherId)
                    .setCustomerId(event.getCustomerId())
                    .setTimestamp(event.getTimestamp())
                    .setHashKey(event.getModelKey())
                    .setType(CHANGE_EVENT_SDM_TYPE)
                    .addPayloads(event.toByteString())
                    .build());
        }
        return sdms;
    }
}
