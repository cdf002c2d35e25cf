// Stand-in for the maker's model library (not available): deterministic GUIDs of model entities.
package com.pelvanix.model.core.system;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;

public final class GuidUtils {

    private GuidUtils() {
    }

    public static String getNetFlowReporterGuid(IpAddress ip, Long defaultDomainObjectId) {
        return "NetFlowReporter:" + defaultDomainObjectId + ":" + ip.getIpAddress();
    }

    public static String getVeloCloudEdgeObservationIdAssociationGuid(String enterpriseGuid, int observationDomainId) {
        return enterpriseGuid + ":ObservationDomain:" + observationDomainId;
    }

    public static String getVeloCloudEntityGuid(String host, String id, ObjectType objectType) {
        return objectType.name() + ":" + host + ":" + id;
    }
}
