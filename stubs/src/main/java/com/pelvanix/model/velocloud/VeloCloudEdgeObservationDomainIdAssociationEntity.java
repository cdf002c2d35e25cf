// Stand-in for the maker's model library (not available): VeloCloud observation-domain id to edge association.
package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

public class VeloCloudEdgeObservationDomainIdAssociationEntity extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    public static final String ENTITY_TYPE = "VeloCloudEdgeObservationDomainIdAssociationEntity";

    private final Set<Reference> associatedEntities = new LinkedHashSet<>();

    public Set<Reference> getAssociatedEntities() {
        return associatedEntities;
    }
}
