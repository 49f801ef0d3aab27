/*
 * Declares the contract for the adapters the relationship factory returns: bulk sync of navigation
 * relations, sync of the structure below leaf children, a per-link synchronize in two overloads,
 * and deletion of instances. Every method may throw VPLMIntegException.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VPLMIntegRelationshipSyncInterface {
    /**
     * toBeSyncRelation is keyed by parent and then by child, with each pair mapped to the set of
     * connections between them. navigationPaths uses the same parent-then-child keys, and each
     * pair holds a list of integer-keyed connection sets.
     */
    void synchronizeNavigationRelations(VPLMIntegCollaborationSession session,
                                        Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> toBeSyncRelation,
                                        Map<VPLMBusObject, Map> toBeSyncData, Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> navigationPaths,
                                        boolean fallBackToSLLink,
                                        boolean versioningEnabled,
                                        boolean idSyncEnabled) throws VPLMIntegException;

    void synchronizeStructureBelowLeafChildren(VPLMIntegCollaborationSession session,
                                               Set<VPLMBusObject> leafLookUpChildren,
                                               Map<VPLMBusObject, Map> toBeSyncLeaf,
                                               boolean useOtherLink) throws VPLMIntegException;

    /**
     * Works on one parent-child pair. Its navigationPaths list has the same element type as the
     * per-pair lists inside existingNavigationPaths, and results come back in a raw, untyped Map.
     */
    Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parent, VPLMBusObject child, Map mapRelData, Map mapChildData,
                    Set<VPLMBusConnection> setToUpdate, List<Map.Entry<Integer, Set<VPLMBusConnection>>> navigationPaths, Map<VPLMBusObject, Set<VPLMBusConnection>> setAffECreated,
                    int createVersion, Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> existingNavigationPaths) throws VPLMIntegException;

    /**
     * This overload takes one reference entity in place of the relation and child data maps, and
     * its child data maps bus objects to strings.
     */
    Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parent, VPLMBusObject child, PLMxReferenceEntity param, Map<VPLMBusObject, String> mapChildData) throws VPLMIntegException;

    void deleteInstances(VPLMIntegCollaborationSession session, VPLMBusObject vplmParent,
                         Set<VPLMBusConnection> setVPLMConnectionToRemove) throws VPLMIntegException;
}
