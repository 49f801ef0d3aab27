/*
 * Overrides two steps of the engineering navigation-relationship sync for library mode.
 * analyzeNavigationRelationships queues one incoming connection in the sync data handler's create
 * map, and only when no existing instances were found. postProcessInstances reads that same create
 * map, publishes its contents if there are any, and then hands the existing connections to
 * deleteInstances. The handler's create map is the state the two methods share, so analysis has to
 * fill it before post-processing reads it.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Adapter class for synchronizing navigation relationships in library mode.
 */
public class VPLMIntegRelationshipSyncAdapterLIB extends VPLMIntegRelationshipSyncAdapterENG {

    @Override
    protected Map postProcessInstances(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                                       VPLMBusObject childObject, String mappingRelation,
                                       Set<VPLMBusConnection> connections, Set<VPLMBusConnection> existingConnections,
                                       VPLMBusObject targetObject, PLMxReferenceEntity sourceMapEntity,
                                       PLMxReferenceEntity targetMapEntity, int count)
            throws VPLMIntegException {

        Map localMap2Create = syncDataHandler.getNavRelsToCreateMap();
        if (localMap2Create != null && !localMap2Create.isEmpty()) {
            if (!localMap2Create.isEmpty()) {
                // publish gets 1 and null as fixed arguments and count + 1; for example, a count
                // of 2 is passed as 3. If the create map is null or empty, m_retTable is not
                // reassigned here, and its earlier value is returned.
                m_retTable = publish(session, parentObject, childObject, localMap2Create, 1, null,
                        count + 1);
            }
        }

        // This runs whether or not anything was published, with targetObject passed as the parent
        // of the existing connections.
        deleteInstances(session, targetObject, existingConnections);
        return m_retTable;
    }

    @Override
    protected boolean analyzeNavigationRelationships(VPLMIntegCollaborationSession session,
                                                    Set<VPLMBusConnection> connections, int count,
                                                    VPLMBusObject parentObject, VPLMBusObject childObject, PLMxReferenceEntity sourceMapEntity,
                                                    PLMxReferenceEntity targetMapEntity, String mappingRelation, int matchCount,
                                                    Set<VPLMBusConnection> existingInstances, List<Entry<Integer, Set<VPLMBusConnection>>> connectionsList, Map<VPLMBusConnection, Set<VPLMBusConnection>> disconnectMap,
                                                    Set<VPLMBusConnection> resultMap) throws VPLMIntegException {

        boolean isNewLinkCreated = false;
        // Only the first connection the iterator yields is considered, and connections must not be
        // empty, or next() throws NoSuchElementException.
        VPLMBusConnection  businessConnection = connections.iterator().next();
        // A null set counts as empty. When instances already exist, nothing is queued, matched or
        // updated by this override.
        if (null == existingInstances || existingInstances.isEmpty()) {
                //No instance found, creation only
                syncDataHandler.addToNavRelsToCreateMap(session, businessConnection, sourceMapEntity,
                        targetMapEntity, 1);
        }
        // This flag is never set to true, so this method always returns false.
        return isNewLinkCreated;
    }
}
