/*
 * Checks a CMDB graph configuration supplied as JSON and reports the result as a pair of a pass
 * flag and a message, which is empty on success. validateGraphConfiguration parses the text into
 * the protobuf message and runs the CI group checks. Only if those pass does it run the traversal
 * and association rule checks, returning the first failure it meets.
 */
package com.pelvanix.SaasListener.config.utils;

import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.protobufs.CMDBCIGroup;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.CMDBGraphRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowGraphConfigValidator {

    public static Pair<Boolean, String> validateCIGroups(List<CMDBCIGroup> cmdbciGroupList) {
        Set<String> cmdbCiGroupNames = cmdbciGroupList.stream().map(e -> e.getName()).collect(Collectors.toSet());
        List<String> requiredCiGroupNames = Arrays.asList("applicationClasses",
                "trackedCIClasses", "workloadCIClasses", "relationClasses",
                "workloadRelationshipTypeClasses", "relationshipTypeClasses",
                "ignoredCIClasses", "ignoredTierCIClasses");
        // All eight group names must appear; names are compared as a set, so duplicates pass and
        // an empty list fails here.
        if (requiredCiGroupNames.stream().filter(e -> !cmdbCiGroupNames.contains(e)).collect(Collectors.toList()).size() != 0) {
            return Pair.of(false, "Required CI Groups missing");
        }

        // Every group, including any beyond the required eight, needs a valueType; all offenders
        // are collected so the message names each of them, e.g. CI groups a, b must have valueType
        // defined.
        List<String> groupNames = new ArrayList<>();
        for (CMDBCIGroup cmdbciGroup : cmdbciGroupList) {
            if (!cmdbciGroup.hasValueType()) {
                groupNames.add(cmdbciGroup.getName());
            }
        }
        if (groupNames.size() == 0) {
            return Pair.of(true, "");
        }

        return Pair.of(false, String.format("CI groups %s must have valueType defined", String.join(", ", groupNames)));
    }

    public static Pair<Boolean, String> validateTraversalRules(CMDBGraphConfiguration graphConfig) {
        if (graphConfig.getTraversalRuleCount() == 0) {
            return Pair.of(false, "TraversalRules must be defined");
        }

        // Each rule needs at least one from node, to node and relationship, and a priority above
        // zero; at least one traversal rule is required, while an empty association list passes.
        for (CMDBGraphRule graphRule : graphConfig.getTraversalRuleList()) {
            if (graphRule.getFromNodeCount() == 0 || graphRule.getToNodeCount() == 0 || graphRule.getRelationshipCount() == 0 || graphRule.getPriority() <= 0) {
                return Pair.of(false, "TraversalRules definitions incorrect");
            }
        }

        for (CMDBGraphRule graphRule : graphConfig.getAssociationRuleList()) {
            if (graphRule.getFromNodeCount() == 0 || graphRule.getToNodeCount() == 0 || graphRule.getRelationshipCount() == 0 || graphRule.getPriority() <= 0) {
                return Pair.of(false, String.format("AssociationRules definitions incorrect"));
            }
        }
        return Pair.of(true, "");
    }

    public static Pair<Boolean, String> validateGraphConfiguration(String graphConfigStr) {
        final CMDBGraphConfiguration.Builder builder = CMDBGraphConfiguration.newBuilder();
        try {
            JsonFormat.merge(graphConfigStr, builder);
            CMDBGraphConfiguration graphConfig = builder.build();
            Pair<Boolean, String> ciValidation = validateCIGroups(graphConfig.getCiGroupList());
            if (ciValidation.getLeft()) {
                return validateTraversalRules(graphConfig);
            }
            return ciValidation;
        } catch (JsonFormat.ParseException e) {
            return Pair.of(false, "Invalid Graph Configuration format");
        }
    }
}
