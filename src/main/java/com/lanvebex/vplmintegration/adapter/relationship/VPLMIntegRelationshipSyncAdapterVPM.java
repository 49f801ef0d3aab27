package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerInterface;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/*
 * class VPLMIntegRelationshipSyncAdapterVPM
 * This Class is used as navigational relationship adapter in the case
 * of EBOM structures
 */
class VPLMIntegRelationshipSyncAdapterVPM extends VPLMIntegRelationshipSyncAdapter {
    /**
     * Set once by the constructor. It is passed to every synchronizer factory, and it makes the
     * many-to-one check apply even to parents with a configuration context.
     */
    protected boolean isResolvedEBOM = false;

    VPLMIntegRelationshipSyncAdapterVPM(boolean isResolvedEBOM){
        this.isResolvedEBOM = isResolvedEBOM;
    }
    //Not used by this adapter, always returns null
    @Override
    public Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                           VPLMBusObject childObject, PLMxReferenceEntity referenceEntity,
                           Map<VPLMBusObject, String> objectNames) throws VPLMIntegException{
        // Callers must not rely on the result, because it is always null.
        return null;
    }

    /**
     * Method to delete all instances of the different instance Relationships of the parentObject
     *
     * @param session               the current session (context & Reporter is saved here)
     * @param parentObject          the parent object
     * @param connections           the existing set of instance connections
     * @throws VPLMIntegException if the service call fails
     */
    @Override
    public void deleteInstances(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                                 Set<VPLMBusConnection> connections) throws VPLMIntegException {
        //  Iteration over the set of connections to delete
        for ( VPLMBusConnection lConnectionToDelete : connections) {
            //  If not an instance relation at the other side, delete
            if (!VPLMIntegSynchronizerObject.isLocalObjectInENG(session.getContext(),
                    parentObject, lConnectionToDelete)) {
                // Connections that are local objects in ENG are kept. The report message and
                // counter are written before delete(), so they are recorded even if the delete
                // throws.
                session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
                        "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RemoveFromStructure",
                        new Object[]{lConnectionToDelete.getForesideObject(), parentObject});
                session.getReporter().setSyncCounters("Relationship removed", lConnectionToDelete.getBasicTypeName(), 1);
                lConnectionToDelete.delete();
                // The deleted counter advances only after delete() returns.
                session.getReporter().incrNumDeleted();
            }
        }
    }

    /**
     * Method to synchronize connections of one relationship type, and some attributes
     *
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param sourceMap map holding the mapped source business object
     * @param targetMap map holding the mapped target business object
     * @param connections the set of connections to be reported
     * @param m1mConnectionSet the Set of connections with their associated counts
     * @param resultHash the existing instance connections per mapped target object
     * @param count not used
     * @param nestedMap not used
     *
     * @return localMap an empty Map
     *
     * @throws VPLMIntegException if the service call fails
     */
    @Override
    public Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                           VPLMBusObject childObject, Map sourceMap, Map targetMap,
                           Set<VPLMBusConnection> connections, List<Entry<Integer, Set<VPLMBusConnection>>> m1mConnectionSet,
                           Map<VPLMBusObject, Set<VPLMBusConnection>> resultHash, int count, Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> nestedMap)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterENG.synchronize");
        //get the mapped business objects
        VPLMBusObject targetObject = (VPLMBusObject) targetMap.get("MAPPED_BUSINESS_OBJECT");
        // Both mapped objects must be present. If either is null, existingInstances stays null and
        // everything is published as new.
        VPLMBusObject sourceObject = (VPLMBusObject) sourceMap.get("MAPPED_BUSINESS_OBJECT");

        //Initialize local parameters
        Map localMap = new Hashtable(0);
        Set existingInstances = null;

        //Search for existing instances in the ENOVIA
        if (null != targetObject && null != sourceObject) {
            // Existing instance connections are looked up by the mapped target object.
            existingInstances = resultHash.get(targetObject);
        }

        //If existing instances are found, analyze the existing/TO BE created instances
        if(null!= existingInstances && !existingInstances.isEmpty()) {
            // Existing instances go through analysis, which can delete, remap or update them.
            // Otherwise everything is created fresh.
            synchronize(session, parentObject, childObject, connections, m1mConnectionSet, sourceObject, targetObject,
                    existingInstances);
        }
        //Else Create the new Instances in the ENOVIA
        else{
            publish(session, parentObject, childObject, connections, m1mConnectionSet, sourceObject, targetObject);

        }
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterENG.synchronize");
        // This is always empty; results are recorded through the session reporter instead.
        return localMap;
    }

    /**
     * Publishes a new/several instances
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param connections the set of connections to be reported
     * @param m1mConnectionSet the Set of connections with their associated counts
     * @param sourceObject the backside object of the relationship
     * @param targetObject the foreside object of the relationship
     * @throws VPLMIntegException if the service call fails
     */
    private void publish(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
            VPLMBusObject childObject, Set<VPLMBusConnection> connections, List<Entry<Integer, Set<VPLMBusConnection>>> m1mConnectionSet,
                                VPLMBusObject sourceObject, VPLMBusObject targetObject) throws VPLMIntegException {
        int numberOfInstances;
        String mappingRelName = null;
        Set<VPLMBusConnection> instancesToCreate;
        if (null != connections && !connections.isEmpty()) {
            // Plain connections are published together as one group with a count of 1. Each M:1
            // entry below is published with its key as the count, e.g. an entry with key 3
            // publishes its set with count 3.
            numberOfInstances = 1;
            instancesToCreate = connections;
            // The relationship type comes from the first connection in iteration order.
            mappingRelName = connections.iterator().next().getBasicTypeName();
            publish(session, parentObject, childObject, instancesToCreate, numberOfInstances,sourceObject,targetObject, mappingRelName);
        }
        if (null != m1mConnectionSet && !m1mConnectionSet.isEmpty()) {
            Entry<Integer, Set<VPLMBusConnection>> entry;
            for (Iterator<Entry<Integer, Set<VPLMBusConnection>>> iterator = m1mConnectionSet.iterator(); iterator.hasNext();) {
                entry = iterator.next();
                numberOfInstances = entry.getKey();
                instancesToCreate = entry.getValue();
                if (null == mappingRelName) {
                    // The type is resolved from the first entry only when there were no plain
                    // connections. Later entries reuse it, so all entries are assumed to share one
                    // type. An empty entry set throws here.
                    mappingRelName = instancesToCreate.iterator().next().getBasicTypeName();
                }
                publish(session, parentObject, childObject, instancesToCreate, numberOfInstances,sourceObject,targetObject, mappingRelName);
            }
        }
    }

    /**
     * Publishes navigational relationships depending on their type
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param instancesToCreate the set of connections that need to be created
     * @param numberOfInstances the number of possible connections
     * @param sourceObject the backside object of the relationship
     * @param targetObject the foreside object of the relationship
     * @param mappingRelationshipName the physical name of the mapped relationship
     * @throws VPLMIntegException if the service call fails
     */
    private void publish(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
            VPLMBusObject childObject, Set<VPLMBusConnection> instancesToCreate, int numberOfInstances, VPLMBusObject sourceObject,
            VPLMBusObject targetObject, String mappingRelationshipName) throws VPLMIntegException {
            VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
            factory.setResolvedEBOM(this.isResolvedEBOM);
            VPLMIntegNavRelSynchronizerInterface navRelSynchronizer = factory.getNavRelSynchronizer(session.getContext(),
                    session.getParamObject(), mappingRelationshipName, parentObject, false);
            navRelSynchronizer.publish(session, parentObject, childObject, instancesToCreate, numberOfInstances,sourceObject,targetObject);


    }

    /**
     * Method that analyzes the existing instances and the instances to be created in the case of
     * EBOM structures
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param connections the set of connections to be reported
     * @param m1mConnectionSet the Set of connections with their associated counts
     * @param sourceObject the backside object of the relationship
     * @param targetObject the foreside object of the relationship
     * @param existingInstances the existing instance connections
     * @throws VPLMIntegException if the service call fails
     */
    protected void synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                                 VPLMBusObject childObject, Set<VPLMBusConnection> connections, List<Entry<Integer, Set<VPLMBusConnection>>> m1mConnectionSet,
                                 VPLMBusObject sourceObject, VPLMBusObject targetObject, Set<VPLMBusConnection> existingInstances) throws VPLMIntegException {

        // toDelete and connectionSetCounts are filled by analyzeNavigationRelationships. They are
        // consumed only after every group has been analyzed.
        Map toDelete = new HashMap();
        HashMap connectionSetCounts = new HashMap();
        String mappingRelName = null;
        String mappingRel = null;
        // Plain connections are analyzed with a count of 1. M:1 entries use their own key.
        int numberOfInstances = 1;
        if (null != connections && !connections.isEmpty()) {
            mappingRelName = connections.iterator().next().getBasicTypeName();

            mappingRel = session.getParamObject().getMappingRelationForRel(
                    session.getContext(), mappingRelName, false);
            analyzeNavigationRelationships(session, mappingRel, parentObject, childObject, connections, numberOfInstances,
                    connectionSetCounts, toDelete, sourceObject, existingInstances);
        }
        if (null != m1mConnectionSet && !m1mConnectionSet.isEmpty()) {
            Entry<Integer, Set<VPLMBusConnection>> entry;
            for (Iterator<Entry<Integer, Set<VPLMBusConnection>>> iterator = m1mConnectionSet.iterator(); iterator.hasNext();){
                entry = iterator.next();
                numberOfInstances = entry.getKey();
                connections = entry.getValue();
                if (null == mappingRelName) {
                    mappingRelName = connections.iterator().next().getBasicTypeName();
                    // The mapping relation is resolved once, from the first available connection,
                    // and is reused for every later entry.
                    mappingRel = session.getParamObject().getMappingRelationForRel(
                            session.getContext(), mappingRelName, false);
                }
                analyzeNavigationRelationships(session, mappingRel, parentObject, childObject, connections, numberOfInstances, connectionSetCounts,
                        toDelete, sourceObject, existingInstances);
            }
        }
        // This runs after all analysis, so toDelete is complete. Its remapping empties some sets
        // in connectionSetCounts before they would be published below.
        processWebNavRelAndInstsToDisconnectMap(session, parentObject, childObject, mappingRel, existingInstances, toDelete, connectionSetCounts);

        for (Iterator iterator = connectionSetCounts.entrySet().iterator(); iterator.hasNext();) {
            Entry<Set, Integer> entry = (Entry<Set, Integer>) iterator.next();
            Set connectionSet = entry.getKey();
            // Sets emptied by the remap are skipped so they are not published a second time.
            // Connections left over from a partial remap are still published as new.
            if (!connectionSet.isEmpty()) {
                // - Create new instances
                publishInstanceRels(session, parentObject, childObject,sourceObject,targetObject, connectionSet, entry.getValue());
            }
        }

    }

    /**
     * Disconnects the web navigational relationships of the disconnect map and deletes
     * the resulting connections together with the existing ones visible in VPM
     *
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param mappingRelationshipName the mapping relationship
     * @param connections the existing instance connections
     * @param disconnectMap a Map containing the connections that need to be disconnected
     * @param connectionSetCounts a Map of connections set and their associated count
     * @throws VPLMIntegException if the service call fails
     */
    protected void processWebNavRelAndInstsToDisconnectMap(VPLMIntegCollaborationSession session,
                                                                 VPLMBusObject parentObject, VPLMBusObject childObject, String mappingRelationshipName,
                                                                 Set<VPLMBusConnection> connections, Map<VPLMBusConnection, Set<VPLMBusConnection>> disconnectMap,
                                                                 Map<Set<VPLMBusConnection>, Integer> connectionSetCounts) throws VPLMIntegException {
        // This first deletes the mapping relationships of the disconnect map. It returns the
        // mapped connections that still match the mapping relation.
        Set<VPLMBusConnection> connTodel = processWebNavRelInstsToDisconnect(session, mappingRelationshipName,
                disconnectMap);
        // Existing instances visible in VPM are also queued for deletion. Matched ones were
        // already removed from this set during analysis.
        connTodel.addAll(VPLMBusCollections.getConnectionFilteredSet(session.getContext(), connections,
                MatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(true)));
        if (!connTodel.isEmpty()) {
            // Pending new sets reuse connections from connTodel. Those connections are removed
            // from connTodel, so the delete below skips them.
            if (!connectionSetCounts.isEmpty()) {
                synchronizeInstancesForRemap(session, parentObject, childObject, connectionSetCounts, connTodel);
            }
            deleteInstances(session, parentObject, connTodel);
        }
    }
    /**
     * This method analyzes the incoming set of navigational relationships
     *
     * @param session                the current session (context & Reporter is saved here)
     * @param mappingRelName         the navigational relationship
     * @param parentObject           the parent entity
     * @param childObject            the child entity
     * @param connections            the connection set to be matched
     * @param count                  the number of possible connections
     * @param connectionSetCounts    a Map of connections set and their associated count
     * @param toDelete               a Map containing the connections that need to be deleted
     * @param sourceObject           the backside object of the relationship
     * @param resultHash             the existing instance connections
     * @throws VPLMIntegException if the service call fails
     */
    protected void analyzeNavigationRelationships(VPLMIntegCollaborationSession session, String mappingRelName,
                                                  VPLMBusObject parentObject, VPLMBusObject childObject, Set<VPLMBusConnection> connections, int count,
                                                  Map<Set<VPLMBusConnection>, Integer> connectionSetCounts, Map<VPLMBusConnection, Set<VPLMBusConnection>> toDelete,
                                                  VPLMBusObject sourceObject,Set<VPLMBusConnection> resultHash)
            throws VPLMIntegException {
        //Initialize local variables
        Set<VPLMBusConnection> noMatchNavRels = new HashSet();    // Set with connections that don't have matching mapNavRel
        // This holds connections that are visible in BOM, grouped by their matched mapped
        // connection. Their quantities and attributes are updated rather than recreated.
        Map<VPLMBusConnection, Set<VPLMBusConnection>> matchedNavRelsMisPlacedUnderCA = new HashMap();
        Map<VPLMBusConnection, VPLMBusConnection> mappedCMPBCs = new HashMap();
        VPLMBusConnection targetObjectConnection = null;
        Set<VPLMBusConnection> connectionSet;
        // With no mapping relation nothing is recorded, so this call neither publishes nor deletes
        // anything.
        if (null != mappingRelName && !mappingRelName.isEmpty()) {
            for (Iterator iterator = connections.iterator(); iterator.hasNext();) {
                VPLMBusConnection connection = (VPLMBusConnection) iterator.next();
                Map connectionMap = connection.getIngoingRelatedConnections(mappingRelName, null, null, null);
                // Take the first match only -> Cardinality based
                Set connectionSetTmp = connectionMap.keySet();
                if (!connectionSetTmp.isEmpty()) {
                    Iterator cMPBCIt = connectionSetTmp.iterator();
                    while (cMPBCIt.hasNext()) {
                        VPLMBusConnection currentConnection = (VPLMBusConnection) cMPBCIt.next();
                        VPLMBusConnection currentBC = mappedCMPBCs.get(currentConnection);
                        if (currentBC == null) {
                            currentBC = currentConnection;
                        }
                        // The first candidate whose backside is the source object wins. Later
                        // candidates are not examined.
                        if (currentBC.getBacksideObject().equals(sourceObject)) {
                            // targetObjectConnection is not reset per connection. A later
                            // connection whose candidates match nothing is grouped under the last
                            // match, and the M:1 step below also uses the last match.
                            targetObjectConnection = currentBC;
                            mappedCMPBCs.put(currentConnection, targetObjectConnection);
                            break;
                        }
                    }
                    if (targetObjectConnection != null) {
                        // Connections not visible in BOM get their mapping relationship
                        // disconnected. Visible ones are kept and synchronized.
                        if (!VPMUtil.isVPMEntityVisibleInBOM(connection)) {
                            connectionSet = toDelete.get(targetObjectConnection);
                            if (null == connectionSet) {
                                connectionSet = new HashSet(1);
                                toDelete.put(targetObjectConnection, connectionSet);
                            }
                            connectionSet.add(connection);
                        } else {
                            connectionSet = matchedNavRelsMisPlacedUnderCA.get(targetObjectConnection);
                            if (null == connectionSet) {
                                connectionSet = new HashSet(1);
                                matchedNavRelsMisPlacedUnderCA.put(targetObjectConnection, connectionSet);
                            }
                            connectionSet.add(connection);
                        }
                        // This mutates the caller's existing-instance set. Removed candidates are
                        // then not deleted at the filtered-delete step.
                        resultHash.removeAll(connectionSetTmp); // Remove all from existing list
                    } else {
                        noMatchNavRels.add(connection);
                    }
                } else if (connectionSetTmp.isEmpty()) {
                    noMatchNavRels.add(connection);
                }
            }
            // Handle different cases based on M:M or M:1 count
            if (!noMatchNavRels.isEmpty()) {
                // In case of M:1, add to existing one, because connections here are grouped based on
                // instance / M:1 mapping else treat them in different entries in connectionSetCounts
                // map
                VPLMBusConnection singleConnection = noMatchNavRels.iterator().next();
                // For M:1 with a match, unmatched connections join the matched group and raise its
                // quantity. Otherwise they become one new group with this call's count.
                if (targetObjectConnection != null && isManyToOneSync(session, parentObject,singleConnection)) {
                    // Add to existing
                    connectionSet = matchedNavRelsMisPlacedUnderCA.get(targetObjectConnection);
                    if (null == connectionSet) {
                        matchedNavRelsMisPlacedUnderCA.put(targetObjectConnection, new HashSet(noMatchNavRels));
                    } else {
                        connectionSet.addAll(noMatchNavRels);
                    }
                } else {
                    // The key is this call's set object. Each call adds its own entry unless the
                    // sets have equal content.
                    connectionSetCounts.put(noMatchNavRels, count);
                }
            }
            if (!matchedNavRelsMisPlacedUnderCA.isEmpty()) {
                // This uses this call's count for every matched group.
                synchronizeConnectedInstances(session, parentObject, childObject, matchedNavRelsMisPlacedUnderCA,
                        count);
            }
        }
    }

    /**
     * Method to publish instances relationship between different types (AppearanceLink, InstanceOf...)
     *
     * @param session                the current session (context & Reporter is saved here)
     * @param parentObject           the parentObject entity
     * @param childObject            the childObject entity
     * @param sourceObject           the sourceObject entity
     * @param targetObject           the targetObject entity
     * @param connSet                the set of instance connection to be published
     * @param count                  the number of instances to be published
     * @throws VPLMIntegException if the service call fails
     */
    protected void publishInstanceRels(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                                             VPLMBusObject childObject, VPLMBusObject sourceObject, VPLMBusObject targetObject,
                                             Set<VPLMBusConnection> connSet, int count) throws VPLMIntegException {
        // The set must be non-empty; the caller checks this before calling.
        String basicRelName = connSet.iterator().next().getBasicTypeName();
        // Create the instance Relationship between the two objects
        VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
        factory.setResolvedEBOM(this.isResolvedEBOM);
        VPLMIntegNavRelSynchronizerInterface navRelSynchronizer = factory.getNavRelSynchronizer(session.getContext(),
                session.getParamObject(), basicRelName, parentObject, false);
        navRelSynchronizer.publish(session, parentObject, childObject,
                connSet, count, sourceObject, targetObject);
    }

    /**
     * Method to disconnect web navigational Relationships
     *
     * @param session                the current session (context & Reporter is saved here)
     * @param mappingRelName         the navigation relationship
     * @param toDelete               the set of mapped connections that require disconnecting
     * @return the mapped connections that are targets of the navigation relationship
     *
     * @throws VPLMIntegException if the service call fails
     */
    private static Set<VPLMBusConnection> processWebNavRelInstsToDisconnect(VPLMIntegCollaborationSession session, String mappingRelName,
                                                                            Map<VPLMBusConnection, Set<VPLMBusConnection>> toDelete) throws VPLMIntegException{
        VPLMBusConnection connection;
        // For each input connection, delete the ingoing relations of the mapping type
        // coming from the mapped connection
        for (Entry<VPLMBusConnection, Set<VPLMBusConnection>> entry : toDelete.entrySet()) {
            Iterator<VPLMBusConnection> conIt;
            VPLMBusConnection tmP;
            conIt = entry.getValue().iterator();
            while (conIt.hasNext()) {
                tmP = conIt.next();
                // Only ingoing mapping relationships whose from-relationship is the key connection
                // are selected, matched by its physical id.
                Set modRepRels = tmP.getIngoingConnections(mappingRelName,
                        "fromrel.physicalid == const'" + entry.getKey().getIdPhysical() + "'");
                Iterator<VPLMBusConnection> it = modRepRels.iterator();
                while (it.hasNext()) {
                    connection = it.next();
                    // Both sides are read for the report before delete().
                    VPLMBusObject foreSideObject = connection.getForesideConnection().getForesideObject();
                    VPLMBusObject backSideObject = connection.getForesideConnection().getBacksideObject();
                    session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
                            "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RemoveFromStructure",
                            new Object[]{foreSideObject, backSideObject});
                    connection.delete();
                }
            }
        }
        Set returnSet = new HashSet(toDelete.size());
        for (Iterator iterator = toDelete.keySet().iterator(); iterator.hasNext();) {
            VPLMBusConnection connection2 = (VPLMBusConnection) iterator.next();
            // Only keys that still match frommid of the mapping relation after the deletions above
            // are returned for deletion.
            if (connection2.matchWith("frommid[" + mappingRelName + "]")) {
                returnSet.add(connection2);
            }
        }
        return returnSet;
    }


    /**
     * Method to synchronize count attribute and synchronize the attributes
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param attributesConnectionHashMap the existing connections and their matched instances
     * @param count the number of instances per matched connection
     * @throws VPLMIntegException if the service call fails
     */
    private void synchronizeConnectedInstances(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,VPLMBusObject childObject,
                                                     Map<VPLMBusConnection, Set<VPLMBusConnection>> attributesConnectionHashMap, int count)
            throws VPLMIntegException {
        Set<VPLMBusConnection> newConnectionsSet = null;
        int countQuantity;
        //For each connection, check
        for (Entry<VPLMBusConnection, Set<VPLMBusConnection>> entry : attributesConnectionHashMap.entrySet()) {
            VPLMBusConnection existingConnection = entry.getKey();
            // A missing or empty quantity counts as 0.
            String existingCountStr = existingConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
            if (existingCountStr == null || existingCountStr.isEmpty()) {
                existingCountStr = "0";
            }
            // The value is parsed as a double and truncated, e.g. "2.0" gives 2 and "2.7" gives 2.
            // Non-numeric text throws.
            int existingCount = Double.valueOf(existingCountStr).intValue();
            newConnectionsSet = entry.getValue();
            int publishedInstancesCount = newConnectionsSet.size();
            if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(session.getContext())) {
                // Unconfigured BOM mode forces the count to 1. The parameter stays 1 for the
                // remaining entries.
                count = 1;
            }
            // For example, 3 published instances with a count of 2 give a quantity of 6.
            int finalCount = publishedInstancesCount * count;

            // Take into account the instances deleted under CA in this run
            if (syncOnCCinfos != null) {
                VPLMBusEntity deletedConnection = null;
                List deletedInstances = (List) syncOnCCinfos.get("mappedRelationshipDeletedUnderCA");
                if (deletedInstances != null) {
                    Iterator itr = deletedInstances.iterator();
                    while (itr.hasNext()) {
                        deletedConnection = (VPLMBusEntity) itr.next();
                        if (deletedConnection.equals(existingConnection)) {
                            finalCount++;
                        }
                    }
                }
            }
            // The quantity is written and reported only when it changes.
            if (existingCount != finalCount) {
                countQuantity = finalCount;
                existingConnection.setAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY, String.valueOf(countQuantity));
                VPLMBusObject mappedBO = existingConnection.getForesideObject();
                session.getReporter().setSyncCounters("Relationship updated", existingConnection.getBasicTypeName(), 1);
                session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
                        "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1QtyUpdate",
                        new Object[]{mappedBO, String.valueOf(countQuantity)});
            }
            // The one-mapping synchronizer is chosen only when more than one instance maps to this
            // connection.
            boolean is1Mapping = publishedInstancesCount > 1;
            VPLMBusConnection instance = newConnectionsSet.iterator().next();
            String navRelType = instance.getBasicTypeName();
            VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
            factory.setResolvedEBOM(this.isResolvedEBOM);
            VPLMIntegNavRelSynchronizerInterface navRelSynchronizer = factory.getNavRelSynchronizer(session.getContext(),
                    session.getParamObject(), navRelType, parentObject, is1Mapping);
            // Each connection is synchronized through its own one-entry map.
            HashMap tempTable = new HashMap(1);
            tempTable.put(existingConnection, newConnectionsSet);
            navRelSynchronizer.synchronize(session, tempTable, childObject);

        }
    }


    /**
     * Method to Sync the instances again for the AlreadyDisconnectedObjects
     * ModelRep relations deleted under CA
     * @param session the current session (context & Reporter is saved here)
     * @param parentObject the parent entity
     * @param childObject the child entity
     * @param connectionSetCounts a Map of connections set and their associated count
     * @param connTodel the connections to be deleted, reused for remapping
     * @throws VPLMIntegException - VPLM Exception
     */
    private void synchronizeInstancesForRemap(VPLMIntegCollaborationSession session, VPLMBusObject parentObject, VPLMBusObject childObject,
                                              Map<Set<VPLMBusConnection>, Integer> connectionSetCounts, Set<VPLMBusConnection> connTodel)
            throws VPLMIntegException {
        boolean is1MappingChecked = false;
        boolean is1Mapping = false;
        Set connectionSet;
        Map<VPLMBusConnection, Set<VPLMBusConnection>> connectionsToPublish = new HashMap();
        Set<Entry<Set<VPLMBusConnection>, Integer>> set = connectionSetCounts.entrySet();
        for (Iterator<Entry<Set<VPLMBusConnection>, Integer>> iterator = set.iterator(); iterator.hasNext();) {
            Entry<Set<VPLMBusConnection>, Integer> entry = iterator.next();
            connectionSet = entry.getKey();
            Integer count = entry.getValue();
            // Calculate once
            if (!is1MappingChecked) {
                // Check for M1 or 11
                is1MappingChecked = true;
                // Cardinality is checked only once, from the first connection of the first entry.
                // Every entry is assumed to share it.
                is1Mapping = isManyToOneSync(session, parentObject, (VPLMBusConnection) connectionSet.iterator().next());
            }
            if (is1Mapping) {
                Iterator<VPLMBusConnection> it = connTodel.iterator();
                // M:1 moves the whole set onto one connection taken from connTodel. This throws if
                // connTodel is already empty.
                connectionsToPublish.put(it.next(), new HashSet(connectionSet));
                // Removing the connection here means it is reused rather than deleted.
                it.remove();
                // Clearing the set stops the caller from publishing it again.
                connectionSet.clear();
            } else {
                // Otherwise connections are paired one-to-one with reused connections until either
                // side runs out. Leftovers stay in the set.
                while (!connectionSet.isEmpty()) {
                    Iterator<VPLMBusConnection> it = connTodel.iterator();
                    Iterator<VPLMBusConnection> it2 = connectionSet.iterator();
                    Set<VPLMBusConnection> tmp = new HashSet(1);
                    tmp.add(it2.next());
                    connectionsToPublish.put(it.next(), tmp);
                    it2.remove();
                    it.remove();
                    if (connTodel.isEmpty()) {
                        //  Safe side handling - But this will not happen for 11 (Covered in above if)
                        break;
                    }
                }
            }
            synchronizeConnectedInstances(session, parentObject, childObject, connectionsToPublish,
                    count);
            // Cleared so the next entry does not resynchronize earlier pairs.
            connectionsToPublish.clear();
            // Safe side handling for 11 cases - below should not happen - Data anomaly scenario
            if (connTodel.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Method to check if the mapping of a connection type is of cardinality M-1
     * @param session the current session (context & Reporter is saved here)
     * @param targetParent the parent object
     * @param connection the connection whose type is checked
     * @return true if M-1
     * @throws VPLMIntegException if the service call fails
     */
    private  boolean isManyToOneSync(VPLMIntegCollaborationSession session, VPLMBusObject targetParent, VPLMBusConnection connection) throws VPLMIntegException {
        boolean retBool = false;
        // For a parent with a configuration context, the result is false unless resolved EBOM is
        // set.
        if(isResolvedEBOM
                || !VPLMIntegSynchronizerObject.hasConfigurationContext(targetParent)) {
            // The basic type name is what gets passed as the lookup key.
            String physicalId = connection.getBasicTypeName();
            retBool = VPLMIntegSynchronizerObject.isManyToOneSync(session.getContext(), session.getParamObject(),
                    physicalId);
        }
        return retBool;
    }

    /**
     * Empty, so this adapter synchronizes no dependent relationships.
     */
    @Override
    public void synchronizeAllDependentRels(VPLMIntegCollaborationSession session) {
    }
}
