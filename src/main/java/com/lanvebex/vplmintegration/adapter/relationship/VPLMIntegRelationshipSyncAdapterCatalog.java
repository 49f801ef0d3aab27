package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * class VPLMIntegRelationshipSyncAdapterCatalog
 * Class used to synchronize navigation relationships through the catalog mode
 */
public class VPLMIntegRelationshipSyncAdapterCatalog extends VPLMIntegRelationshipSyncAdapterVPM {

    /**
     * The flag goes to the EBOM base adapter, which passes it to every navigation relationship
     * synchronizer it creates and uses it in the many-to-one check.
     */
    public VPLMIntegRelationshipSyncAdapterCatalog(boolean isResolvedEBOM) {
        super(isResolvedEBOM);
    }

    /**
     * This method analyzes the incoming set of navigational relationships
     *
     * @param session                the current session (context & Reporter is saved here)
     * @param mappingRelation        the navigational relationship
     * @param parentObject           the parent entity
     * @param childObject            the child entity
     * @param connections            the connection set to be matched
     * @param count                  the number of possible connections
     * @param connectionSetCounts    a Map of connections set and their associated count
     * @param disconnectMap          a Map containing the connections that need to be disconnected
     * @param sourceObject           the backside object of the relationship
     * @param existingConnections    The Set of all existing connections
     * @throws VPLMIntegException if the service call fails
     */
    @Override
    protected void analyzeNavigationRelationships(VPLMIntegCollaborationSession session, String mappingRelation,
                                                  VPLMBusObject parentObject, VPLMBusObject childObject,
                                                  Set<VPLMBusConnection> connections, int count,
                                                  Map<Set<VPLMBusConnection>, Integer> connectionSetCounts,
                                                  Map<VPLMBusConnection, Set<VPLMBusConnection>> disconnectMap,
                                                  VPLMBusObject sourceObject,
                                                  Set<VPLMBusConnection> existingConnections)
            throws VPLMIntegException {
        Set<VPLMBusConnection> matchedConnections = new HashSet<>();
        // Only the first connection is used and the rest of the set is ignored. This runs before
        // the existence check, so an empty set throws even when instances already exist.
        VPLMBusConnection matchedConnection = connections.iterator().next();
        // Catalog mode only creates. When any instance exists, nothing is recorded, so nothing is
        // published and the existing instances are left untouched.
        if (null == existingConnections || existingConnections.isEmpty()) {
            //No instance found, creation only
            matchedConnections.add(matchedConnection);
            // The count is always 1, whatever count was passed in. Each call puts a new
            // one-element set as the key.
            connectionSetCounts.put(matchedConnections, 1);
        }
    }

    /**
     * Left empty so that catalog mode never disconnects, remaps or deletes existing instances.
     */
    @Override
    protected void processWebNavRelAndInstsToDisconnectMap(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                                                           VPLMBusObject childObject, String mappingRelation,
                                                           Set<VPLMBusConnection> connections,
                                                           Map<VPLMBusConnection, Set<VPLMBusConnection>> disconnectMap, Map<Set<VPLMBusConnection>, Integer> connectionSetCounts)
            throws VPLMIntegException {

    }
}
