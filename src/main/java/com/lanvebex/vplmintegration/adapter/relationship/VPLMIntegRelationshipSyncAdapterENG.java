/*
 * Synchronizes the instance relationships between one mapped parent and child into the VPM
 * modeler, deciding for each ENO navigation relationship whether its instances are published,
 * kept, adjusted in count, re-referenced or deleted. The public synchronize stores the caller's
 * connection maps in fields and creates a SyncDataHandler that collects instances still to create.
 * It then routes to publish when a mapped object is missing or the mapped child has no known
 * connections, and to the protected synchronize otherwise. Both routes run every connection set
 * through analyzeNavigationRelationships and then postProcessInstances, which remaps, publishes
 * and deletes leftovers. Dependent relationships found during analysis build up in three fields
 * and are applied only when synchronizeAllDependentRels is called.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;

/**
 * Holds per-instance state: the handler and both caller maps are replaced on every public
 * synchronize call, while the three dependent-relationship collections keep growing across calls.
 */
class VPLMIntegRelationshipSyncAdapterENG extends VPLMIntegRelationshipSyncAdapter {

    /**
     * Result table returned by every synchronize and publish path. It is replaced whenever a
     * publish runs, so a call that publishes nothing returns the table from the latest earlier
     * publish on this instance, or the initial empty table.
     */
    protected Map m_retTable = new Hashtable(0);

    /**
     * Maps each child object of the mapped parent to the connections it currently has. The
     * caller's map is stored as is, and replaceInstanceReference removes replaced connections from
     * its sets, so the caller sees those removals.
     */
    protected Map<VPLMBusObject, Set<VPLMBusConnection>> m_childIdRelIdMapOfMappedParent = null;

    /**
     * Keyed by mapped parent and then by child, giving a list of (multiplier, connection set)
     * entries. analyzeNavigationRelationships reads multipliers from it, and publish and the
     * protected synchronize clone the mapped child's list before passing it on.
     */
    protected Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> m_mappedParentNonPhantomChildrenNavConnectionsMap = null;

    // Flag to check the supplied call for revision or Clone
    private Boolean revisionorClone = Boolean.FALSE;

    /**
     * Collects the instances still to create during the current public synchronize call. It is
     * created at the start of that call and set to null at its end, so
     * analyzeNavigationRelationships, synchronizeNavigationRelations and postProcessInstances must
     * only run inside that call.
     */
    protected SyncDataHandler syncDataHandler = null;

    /**
     * Dependent web navigation relationships to repoint, keyed by the foreside object of the ENO
     * navigation relationship whose replacement found them. analyzeNavigationRelationships fills
     * it and synchronizeAllDependentRels applies it.
     */
    private Map<VPLMBusObject, Set<VPLMBusConnection>> m_dependentReplaceListWebNavRel = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>();
    /**
     * Dependent instances whose isVPMVisible attribute synchronizeAllDependentRels sets to false.
     * A navigation relationship found in here is skipped by both the replace step and the
     * synchronize step in analyzeNavigationRelationships.
     */
    private Set<VPLMBusConnection> m_dependentAttrModListWebNavRel = new HashSet<VPLMBusConnection>();
    /**
     * Dependent instances that synchronizeAllDependentRels deletes. It is filled when the number
     * of dependent instances differs from the expected multiplier, and its members are also
     * excluded from replacement and synchronization.
     */
    private Set<VPLMBusConnection> m_dependentDelListWebNavRel = new HashSet<VPLMBusConnection>();

    @Override
    public Map synchronize(VPLMIntegCollaborationSession collSession, VPLMBusObject _parentObjectSync,
            VPLMBusObject _parentMappedObjectSync, PLMxReferenceEntity _childRefSync, Map<VPLMBusObject, String> _relationToBeCreated)
            throws VPLMIntegException {
        return null;
    }

    @Override
    public Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject, VPLMBusObject childObject, Map _parentInfo,
            Map _childInfo, Set<VPLMBusConnection> connections, List<Map.Entry<Integer, Set<VPLMBusConnection>>> connectionTable,
            Map<VPLMBusObject, Set<VPLMBusConnection>> _childIdRelIdMapOfMappedParent, int multiplier,
            Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> _mappedParentNonPhantomChildrenNavConnectionsMap)
            throws VPLMIntegException {

        // The maps are kept in fields because analyzeNavigationRelationships and
        // replaceInstanceReference read them without receiving them as parameters.
        this.m_childIdRelIdMapOfMappedParent = _childIdRelIdMapOfMappedParent;
        this.m_mappedParentNonPhantomChildrenNavConnectionsMap = _mappedParentNonPhantomChildrenNavConnectionsMap;
        // New SyncDataHandler for this synchronization
        syncDataHandler = new SyncDataHandler();

        // Both info maps must carry the mapped business object and reference under these keys. A
        // missing business object on either side sends control to the publish branch below.
        VPLMBusObject mappedParentBO = (VPLMBusObject) _parentInfo.get("MAPPED_BUSINESS_OBJECT");
        PLMxReferenceEntity mappedParentRef = (PLMxReferenceEntity) _parentInfo.get("MAPPED_REFERENCE_OBJECT");

        VPLMBusObject mappedChildBO = (VPLMBusObject) _childInfo.get("MAPPED_BUSINESS_OBJECT");
        PLMxReferenceEntity mappedChildRef = (PLMxReferenceEntity) _childInfo.get("MAPPED_REFERENCE_OBJECT");
        // The clone-or-revision flag is read from the parent info only and defaults to false. It
        // later decides whether leftover instances may be remapped instead of deleted.
        revisionorClone = (_parentInfo.get("CLONE_OR_REVISION") != null)
                ? (Boolean) _parentInfo.get("CLONE_OR_REVISION")
                : Boolean.FALSE;
        // Without a mapped object on either side, everything is published with no known child
        // connections and a multiplier of 0. The 0 only seeds publish's instance counter; the
        // direct connection set is still analysed with multiplier 1.
        if (null == mappedChildBO || null == mappedParentBO) {
            publish(session, 0, parentObject, childObject, connections, connectionTable, mappedParentBO, mappedChildBO, mappedParentRef,
                    mappedChildRef, null, m_mappedParentNonPhantomChildrenNavConnectionsMap);
        } else {
            // The mapped child's current connections choose the route: none means the instances
            // are new and get published, otherwise existing instances are synchronized against
            // them.
            Set childRelConnectionSet = m_childIdRelIdMapOfMappedParent.get(mappedChildBO);

            if (null == childRelConnectionSet || childRelConnectionSet.isEmpty()) {
                publish(session, multiplier, parentObject, childObject, connections, connectionTable, mappedParentBO, mappedChildBO, mappedParentRef,
                        mappedChildRef, childRelConnectionSet, m_mappedParentNonPhantomChildrenNavConnectionsMap);
            } else {
                // The multiplier fills two slots: the quantity that postProcessInstances later
                // receives as its starting instance number, and the maximum instance number used
                // by the analysis.
                synchronize(session, multiplier, parentObject, childObject, connections, connectionTable, mappedParentBO, mappedChildBO, mappedParentRef,
                        mappedChildRef, multiplier, childRelConnectionSet, m_mappedParentNonPhantomChildrenNavConnectionsMap);
            }
        }
        // Clearing the handler discards any pending creations not yet consumed, so every consumer
        // of the handler must run before this point.
        syncDataHandler = null;
        return this.m_retTable;
    }

    private Map<VPLMBusObject, Set<VPLMBusConnection>> getDependentRelsForReplace() {
        return m_dependentReplaceListWebNavRel;
    }

    private Set<VPLMBusConnection> getDependentRelsForVisibIlityAttrMod() {
        return m_dependentAttrModListWebNavRel;
    }

    private Set<VPLMBusConnection> getDependentRelsForDeletion() {
        return m_dependentDelListWebNavRel;
    }

    /**
     * Delete the ENO Instance Connections corresponding to VPM Physical products
     * @param session
     * @param parentObject
     * @param connectionSet
     * @throws VPLMIntegException 
     */
    @Override
    public void deleteInstances(VPLMIntegCollaborationSession session, VPLMBusObject parentObject, Set<VPLMBusConnection> connectionSet)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegRelationshipSyncAdapterENG.deleteInstances");

        // Resolves each connection to its VPM instance handler. Only connections present in the
        // returned map are processed by the loop.
        Map<VPLMBusConnection, PLMxRefInstanceEntity> connectionHandlersMap = VPLMBusConnection.getHandlersForVPM(session.getContext(),
                session.getCoreModelerSession(), connectionSet);
        for (Map.Entry element : connectionHandlersMap.entrySet()) {
            VPLMBusConnection connectionToRemove = (VPLMBusConnection) element.getKey();

            // Do not delete instance between VPM Objects only
            if (VPLMIntegSynchronizerObject.isLocalObjectInVPLM(session.getContext(), session.getParamObject(), parentObject,
                    connectionToRemove)) {
                continue;
            }
            // The modeler abstraction used for deletion is chosen from the type of the
            // connection's from-side object, so connections in one set may go through different
            // modelers.
            String objectType = connectionToRemove
                    .getSelectablesValue(Arrays.asList("from.type")).get("from.type");

            IVPLMModelerAbstraction modelerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), objectType);

            PLMxRefInstanceEntity instanceToRemove = (PLMxRefInstanceEntity) element.getValue();

            // Deleted instances accumulate in the session result hash under DELETED_INSTANCES
            // across calls; the set is created on first use.
            Set deletedInstances = (Set) session.getResultHash().get("DELETED_INSTANCES");
            if (deletedInstances == null) {
                deletedInstances = new HashSet<>();
                session.getResultHash().put("DELETED_INSTANCES", deletedInstances);
            }
            // Wraps the instance being deleted so it can be listed in that set and so its basic
            // type name can feed the counter below.
            VPLMBusConnection instStruct = new VPLMBusConnection(session.getContext(), instanceToRemove, 1);
            deletedInstances.add(instStruct);
            // Any modeler failure is rethrown as VPLMIntegException, which ends the loop, so
            // connections after the failing one are neither deleted nor reported.
            try {
                VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegRelationshipSyncAdapterENG.deleteInstances",
                        modelerAbstraction.getClass().getSimpleName() + ".deleteRefInstance", session.getCoreModelerSession(), instanceToRemove);
                modelerAbstraction.deleteRefInstance(session.getCoreModelerSession(), instanceToRemove);
                VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegRelationshipSyncAdapterENG.deleteInstances",
                        modelerAbstraction.getClass().getSimpleName() + ".deleteRefInstance");
            } catch (Exception e) {
                throw new VPLMIntegException(e);
            }
            String oid = "";
            Object enoId = instanceToRemove.getAttributes().get("PLM_ExternalID");
            if ((enoId instanceof String) && !((String) enoId).isEmpty()) {
                oid = (String) enoId;
            }
            // The report message and both counters are updated only after a successful deletion,
            // once per connection.
            session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(), "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Success.RemoveFromStructure", new Object[] { connectionToRemove.getForesideObject(), parentObject });

            session.getReporter().incrNumDeleted();
            session.getReporter().setSyncCounters("Relationship removed", instStruct.getBasicTypeName(), 1);
        }
        VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegRelationshipSyncAdapterENG.deleteInstances");
    }

    /**
     * publish instances.
     */
    protected static Map publish(VPLMIntegCollaborationSession collSession, String rel, VPLMBusObject parentObjectNav,
            VPLMBusObject parentMappedObjectNav, Set<VPLMBusConnection> _relationToBeCreated, int re, PLMxReferenceEntity _childRefNav,
            PLMxReferenceEntity _parentRefNav, Map<String, String> mapNavPropertiesColl, int _nMaxInstNum) throws VPLMIntegException {
        // Delegates creation to the navigation-relationship synchronizer that the factory picks
        // for this relationship type and parent, and returns its result table unchanged.
        VPLMIntegTraceUtil.trace(collSession.getContext(), ">> VPLMIntegRelationshipSyncAdapterENG.publish");
        VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
        Map tmpRetTable = factory.getNavRelSynchronizer(collSession.getContext(),
                collSession.getParamObject(), rel, parentObjectNav, false)
                .publish(collSession, parentObjectNav, parentMappedObjectNav, _relationToBeCreated, re, _childRefNav,
                _parentRefNav, mapNavPropertiesColl, _nMaxInstNum);
        VPLMIntegTraceUtil.trace(collSession.getContext(), "<< VPLMIntegRelationshipSyncAdapterENG.publish");
        return tmpRetTable;
    }

    protected boolean analyzeNavigationRelationships(VPLMIntegCollaborationSession session, Set<VPLMBusConnection> navigationRels, int re,
            VPLMBusObject parentObjectSync, VPLMBusObject parentMappedObjectSync, PLMxReferenceEntity _parentRefSync,
            PLMxReferenceEntity _childRefSync, String _CATAttrName, int _nMaxInstNum, Set<VPLMBusConnection> childRelConnectionSet,
            List<Map.Entry<Integer, Set<VPLMBusConnection>>> connectionTable, Map<VPLMBusConnection, Set<VPLMBusConnection>> _syncMap,
            Set<VPLMBusConnection> connectionsToRemove) throws VPLMIntegException {
        // Stays false unless some relationship reaches the replacement branch. Once set, every
        // later relationship in the loop that has existing mapped connections also takes the
        // replace path instead of the count-based synchronize path.
        boolean bIsSynchroneNeed = false;

        // With no mapped relationship name nothing is analysed and the method returns false, so
        // the caller publishes the whole set.
        if (null != _CATAttrName && !_CATAttrName.isEmpty()) {
            // Running instance number updated by replaceInstanceReference. It is local and is not
            // returned, so the caller's counter does not change.
            int nInstNum = _nMaxInstNum;

            // Tracks mapped connections already handled. A navigation relationship whose mapped
            // connections are all in here is skipped, so one mapped set is never processed twice.
            Set<VPLMBusConnection> alreadyAddedConnections = new HashSet<VPLMBusConnection>(0);

            for (VPLMBusConnection naviRel : navigationRels) {
                boolean bulkQuantityActive = VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(session.getContext());
                // The quantity is forced to 1 only when the UOM quantity behaviour is active, the
                // unit is not EA (each) and the foreside part is not released.
                boolean releasedpartcheck = bulkQuantityActive
                        && !naviRel.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE).equalsIgnoreCase("EA (each)")
                        && !MatrixUtil.isReleasedPart(session.getContext(), naviRel.getForesideObject()) ? true : false;
                String strQuantity = naviRel.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);

                if (releasedpartcheck) {
                    strQuantity = "1";
                }
                // The quantity text is parsed as a double and truncated, with null or empty
                // meaning 0. For example "2.7" gives 2, and with re=3 the value on the next line
                // becomes 6.
                int nQuantity = (Double.valueOf(strQuantity != null && !strQuantity.isEmpty() ? strQuantity : "0")).intValue();

                nQuantity = nQuantity * re;

                // Mapped connections of the mapped relationship type that already exist for this
                // ENO relationship; only the key set of the returned map is used.
                Set<VPLMBusConnection> matrixNavigationRelationships = naviRel.getOutgoingRelatedConnections(_CATAttrName, null, null, null).keySet();
                // No existing mapped connection means the whole quantity must be created. It is
                // recorded in the handler here and created later by postProcessInstances.
                if (matrixNavigationRelationships.isEmpty()) {
                    syncDataHandler.addToNavRelsToCreateMap(session, naviRel, _parentRefSync, _childRefSync, nQuantity);
                } else if (alreadyAddedConnections.containsAll(matrixNavigationRelationships)) {
                    continue;
                } else {

                    // Only the first mapped connection, in the set's iteration order, decides the
                    // parent, the child and the multiplier lookup for the whole set.
                    VPLMBusConnection matrixNavRel1 = matrixNavigationRelationships.iterator().next();
                    VPLMBusObject matrixParentObject = matrixNavRel1.getBacksideObject();
                    // The connection table is consulted only when it has entries and the mapped
                    // parent is phantom in VPLM.
                    boolean isExistForPhantomChild = null != connectionTable && !connectionTable.isEmpty()
                            && isPhantomInVPLM(matrixParentObject);
                    Set<VPLMBusConnection> mappedChildRelConnection = childRelConnectionSet;
                    VPLMBusObject childOfMappedParent = matrixNavRel1.getForesideObject();
                    // The multiplier defaults to 1 whenever no table entry lists the mapped
                    // connection.
                    int quantity = 1;
                    boolean doesQuantityInfoAvailable = false;
                    if (isExistForPhantomChild) { // Looping in connectionTable only if the mapped parent can
                                                  // be
                        // phantom in VPLM
                        for (Map.Entry<Integer, Set<VPLMBusConnection>> objConnMapEntry : connectionTable) {
                            Set<VPLMBusConnection> connSet = objConnMapEntry.getValue();
                            if ( connSet.contains(matrixNavRel1) ) {
                            	quantity = objConnMapEntry.getKey();
                            	doesQuantityInfoAvailable = true;
                            	break;
                            }
                        }
                    }

                    // A mapped connection already known for the mapped child counts as located,
                    // even though the multiplier stays 1.
                    if (!doesQuantityInfoAvailable && null != childRelConnectionSet && childRelConnectionSet.contains(matrixNavRel1)) {
                        doesQuantityInfoAvailable = true;
                    }

                    // Replacement is needed only when the connection was not located, its child is
                    // not the mapped object being synchronized, and its parent is hidden in the
                    // BOM or is the parent being synchronized.
                    if (!doesQuantityInfoAvailable &&
                    		(null == parentMappedObjectSync
                    		|| !childOfMappedParent.equals(parentMappedObjectSync)) &&
                    (!VPMUtil.isVPMEntityVisibleInBOM(matrixParentObject) ||
                    		parentObjectSync.equals(matrixParentObject))) {
                        // A navigation relationship whose parent is the mapped object itself is also synchronized
                        bIsSynchroneNeed = true;
                        // The non-phantom map is read from the field and indexed first by the
                        // parent being synchronized, then by the child of the mapped connection.
                        if (null != this.m_mappedParentNonPhantomChildrenNavConnectionsMap && !this.m_mappedParentNonPhantomChildrenNavConnectionsMap.isEmpty()) {
                            // Look up the quantity among the non-phantom children connections of the mapped parent
                            Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> parentChild = this.m_mappedParentNonPhantomChildrenNavConnectionsMap
                                    .get(parentObjectSync);
                            List<Map.Entry<Integer, Set<VPLMBusConnection>>> childRel = null != parentChild ? parentChild.get(childOfMappedParent) : null;

                            if (null != childRel) {
                            	for (Map.Entry<Integer, Set<VPLMBusConnection>> objConnMapEntry : childRel) {
                                    Set<VPLMBusConnection> connSet = objConnMapEntry.getValue();
                                    // A match also makes this table's connection set the one that
                                    // later trimming works on.
                                    if ( connSet.contains(matrixNavRel1) ) {
                                    	quantity = objConnMapEntry.getKey();
                                    	mappedChildRelConnection = connSet;
                                    	doesQuantityInfoAvailable = true;
                                    	break;
                                    }
                                }
                            }
                        }

                        // The multiplier stays 1 on this fallback. The latest child connection set
                        // is used for trimming only if it contains the mapped connection.
                        if (!doesQuantityInfoAvailable) {
                        	// m_childIdRelIdMapOfMappedParent holds the latest sync status of the child objects present in VPLM
                        	Set<VPLMBusConnection> myset = null!=m_childIdRelIdMapOfMappedParent?m_childIdRelIdMapOfMappedParent.get(childOfMappedParent):null;
                        	if (null != myset && myset.contains(matrixNavRel1)) {
                        		mappedChildRelConnection = myset;
                            }
                        }
                    }

                    // Dependent web navigation relationships are collected only in unconfigured
                    // BOM mode for a parent hidden in the BOM. Otherwise dependentRels stays null,
                    // and replaceInstanceReference then also trims the child connection sets.
                    Set<VPLMBusConnection> dependentRels = null;
                    if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(session.getContext())
                            && !VPMUtil.isVPMEntityVisibleInBOM(matrixParentObject)) {
                        dependentRels = VPMUtil.getDepedentWebNavRels(session.getContext(), session.getParamObject(),
                                matrixNavigationRelationships.iterator().next(), naviRel);
                    }

                    // An ENO relationship hidden from VPM has all its mapped connections removed
                    // in the else branch; a visible one is replaced or synchronized.
                    if (MatrixUtil.isENOEntityVisibleInVPM(naviRel)) {
                        // For multipliers above 1 in unconfigured mode, each mapped connection's
                        // incoming dependent instances are compared with the multiplier. A
                        // mismatch in count schedules them all for deletion. A match with some
                        // hidden instances schedules the visible rest for the visibility update.
                        // In both cases the mapped connection itself is removed.
                        if (quantity > 1 && VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(session.getContext())) {
                            for (VPLMBusConnection matrixNavRel : matrixNavigationRelationships) {
                                Set<VPLMBusConnection> dependentInstances = matrixNavRel.getIngoingRelatedConnections(_CATAttrName, null, null, null)
                                        .keySet();
                                if ( null != dependentInstances ) {
	                                if (dependentInstances.size() != quantity) {
	                                    m_dependentDelListWebNavRel.addAll(dependentInstances);
	                                    connectionsToRemove.add(matrixNavRel);
	                                } else { // the instances were already in sync with ENO structure
	                                    Set<VPLMBusConnection> nonVisibleNavRel = new HashSet<VPLMBusConnection>();
	                                    for (VPLMBusConnection instForModifyVisibity : dependentInstances) {
	                                        if (!MatrixUtil.isENOEntityVisibleInVPM(instForModifyVisibity)) {
	                                            nonVisibleNavRel.add(instForModifyVisibity);
	                                        }
	                                    }
	                                    if (nonVisibleNavRel.size() > 0) {
	                                        dependentInstances.removeAll(nonVisibleNavRel);
	                                        m_dependentAttrModListWebNavRel.addAll(dependentInstances);
	                                        connectionsToRemove.add(matrixNavRel);
	                                    }
	                                }
                                }
                            }
                        }
                        if (bIsSynchroneNeed) {
                            // Every replacement registers the ENO relationship's foreside object,
                            // with an empty set when there are no dependents, merging into any set
                            // already stored for that object.
                            if (m_dependentReplaceListWebNavRel.get(naviRel.getForesideObject()) == null) {
                                Set dependentList = new HashSet();

                                if (dependentRels != null) {
                                    dependentList.addAll(dependentRels);
                                }
                                m_dependentReplaceListWebNavRel.put(naviRel.getForesideObject(), dependentList);

                            } else {
                                Set dependentList = m_dependentReplaceListWebNavRel.get(naviRel.getForesideObject());
                                if (dependentRels != null) {
                                    dependentList.addAll(dependentRels);
                                }
                                m_dependentReplaceListWebNavRel.put(naviRel.getForesideObject(), dependentList);
                            }
                            if (!m_dependentAttrModListWebNavRel.contains(naviRel) && !m_dependentDelListWebNavRel.contains(naviRel)) {
                                // Skip connections already handled as dependent relationships
                                nInstNum = replaceInstanceReference(session, naviRel, matrixNavigationRelationships, quantity, nQuantity, _childRefSync,
                                        nInstNum, connectionsToRemove, mappedChildRelConnection, dependentRels);
                            }
                        } else {
                            if (!m_dependentAttrModListWebNavRel.contains(naviRel) && !m_dependentDelListWebNavRel.contains(naviRel))
                                // Skip connections already handled as dependent relationships
                                synchronizeNavigationRelations(session, naviRel, matrixNavigationRelationships, quantity, nQuantity, _childRefSync,
                                        _syncMap, connectionsToRemove, mappedChildRelConnection, session.getResultHash());
                        }
                    } else {
                        // For a hidden relationship, every mapped connection is scheduled for
                        // deletion and taken out of the connection set chosen above, so later
                        // steps do not treat them as leftovers to remap.
                        connectionsToRemove.addAll(matrixNavigationRelationships);
                        if (null != mappedChildRelConnection) {
                            mappedChildRelConnection.removeAll(matrixNavigationRelationships);
                        }
                    }

                    // Recording the whole set makes later relationships whose mapped connections
                    // all appear here skip processing.
                    alreadyAddedConnections.addAll(matrixNavigationRelationships);

                }
            }
        }
        return bIsSynchroneNeed;
    }

    /**
     * Publish new products.
     */
    protected Map publish(VPLMIntegCollaborationSession collSession, int re, VPLMBusObject parentObjectSync, VPLMBusObject _childObjectSync,
            Set<VPLMBusConnection> _relationToBeCreated, List<Map.Entry<Integer, Set<VPLMBusConnection>>> _quantity, VPLMBusObject parentObjectNav,
            VPLMBusObject parentMappedObjectNav, PLMxReferenceEntity _childRefNav, PLMxReferenceEntity _parentRefNav,
            Set<VPLMBusConnection> childRelConnectionSet,
            Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> _mappedParentNonPhantomChildrenNavConnectionsMap)
            throws VPLMIntegException {

        // The instance counter starts at re and is incremented before each analysis, so the first
        // analysed set receives re + 1.
        int nInstNum = re;
        boolean bIsSynchroneNeed = false;
        String _CATAttrName = null;
        // Shared by every analysis below. It collects mapped connections to delete and the
        // ENO-to-mapped connection pairs to synchronize.
        Set<VPLMBusConnection> connectionsToRemove = new HashSet<VPLMBusConnection>();
        Map<VPLMBusConnection, Set<VPLMBusConnection>> navigationRelsSyncMap = new HashMap<VPLMBusConnection, Set<VPLMBusConnection>>();
        Set<VPLMBusConnection> childRelSet = null;

        // Copying keeps the trimming done during analysis and replacement from changing the
        // caller's set; with no or empty input the copy stays null.
        if (null != childRelConnectionSet && !childRelConnectionSet.isEmpty()) {
            childRelSet = new HashSet<VPLMBusConnection>(childRelConnectionSet.size());
            for (VPLMBusConnection childRelConnection : childRelConnectionSet) {
                childRelSet.add(childRelConnection);
            }
        }

        // Looks up, under the parent, the (multiplier, connection set) list recorded for the
        // mapped child. Analysis uses it as its connection table.
        Map parentVSNavRelList = null != m_mappedParentNonPhantomChildrenNavConnectionsMap
                ? _mappedParentNonPhantomChildrenNavConnectionsMap.get(parentObjectNav)
                : null;
        List<Map.Entry<Integer, Set<VPLMBusConnection>>> vsNavRelList = null;
        if (null != parentVSNavRelList && !parentVSNavRelList.isEmpty()) {
            List<Map.Entry<Integer, Set<VPLMBusConnection>>> relForMappedChild = (List<Map.Entry<Integer, Set<VPLMBusConnection>>>) parentVSNavRelList
                    .get(parentMappedObjectNav);
            if (null != relForMappedChild) {
                // Any editing must not do on original lists
                vsNavRelList = (List<Map.Entry<Integer, Set<VPLMBusConnection>>>) ((ArrayList) relForMappedChild).clone();
            }
        }

        // The direct connection set is analysed with multiplier 1. Its first connection's type
        // names the relationship for the rest of the call.
        if (null != _relationToBeCreated && !_relationToBeCreated.isEmpty()) {
            VPLMBusConnection connection = _relationToBeCreated.iterator().next();
            _CATAttrName = connection.getBasicTypeName();
            // Mapped relationship of the navigation relationship type
            String mappedRelToBeCreated = collSession.getParamObject().getMappingRelationForRel(collSession.getContext(), _CATAttrName,
                    true);
            nInstNum++;
            bIsSynchroneNeed = analyzeNavigationRelationships(collSession, _relationToBeCreated, 1, parentObjectNav,
                    parentMappedObjectNav, _childRefNav, _parentRefNav, mappedRelToBeCreated, nInstNum, childRelSet, vsNavRelList,
                    navigationRelsSyncMap, connectionsToRemove);

            // When nothing needs synchronizing, the whole set is published, and the returned
            // MAX_INST_NUM becomes the counter for the phantom entries that follow.
            if (!bIsSynchroneNeed) {
                m_retTable = publish(collSession, _CATAttrName, parentObjectSync, _childObjectSync, _relationToBeCreated, 1, _childRefNav,
                        _parentRefNav, null, nInstNum);
                nInstNum = (Integer) (m_retTable.get("MAX_INST_NUM"));
            }
        }

        // Each phantom entry is analysed with its own multiplier key. The mapped relationship name
        // comes from the direct set's type, or from this entry's first connection when there was
        // no direct set.
        if ( null != _quantity && !_quantity.isEmpty() ) {
        	// Any mapped Instances of phantom child from parent can be possible
            for (Map.Entry<Integer, Set<VPLMBusConnection>>objConnMapEntryPhantomInstNav : _quantity) {
            	int reMul = objConnMapEntryPhantomInstNav.getKey();
            	Set<VPLMBusConnection> connSet = objConnMapEntryPhantomInstNav.getValue();
            	String mappedRelToBeCreated = null == _CATAttrName ? null
            			: collSession.getParamObject().getMappingRelationForRel(collSession.getContext(), _CATAttrName, true);
            	if (null == _CATAttrName) {
            		VPLMBusConnection connection = connSet.iterator().next();
            		_CATAttrName = connection.getBasicTypeName();
            		mappedRelToBeCreated = collSession.getParamObject().getMappingRelationForRel(collSession.getContext(), _CATAttrName,
                            true);
            		
            	}
            	nInstNum++;
            	boolean bIsSynchroneNeedForEntry = analyzeNavigationRelationships(collSession, connSet, reMul , parentObjectNav, parentMappedObjectNav, _childRefNav, _parentRefNav, 
            			mappedRelToBeCreated , nInstNum, childRelSet, vsNavRelList,
                        navigationRelsSyncMap, connectionsToRemove);
            	
            	// An entry needing no synchronization is published at once. Its table overwrites
            	// m_retTable, but MAX_INST_NUM is not read back here.
            	if(!bIsSynchroneNeedForEntry) {
            		m_retTable = publish(collSession, _CATAttrName, parentObjectSync, _childObjectSync, connSet, reMul , _childRefNav, _parentRefNav, 
            				null, nInstNum);
            	} else {
            		bIsSynchroneNeed = true;
            	}
            	
            }
        }

        // Pair synchronization and postProcessInstances run once, after every set was analysed,
        // and only if some set needed it. Otherwise creations pending in the handler are not
        // published by this method.
        if (bIsSynchroneNeed) {
            VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();

            // The synchronizer is chosen by the relationship type name and the synchronized
            // parent.
            factory.getNavRelSynchronizer(collSession.getContext(),
                    collSession.getParamObject(), _CATAttrName, parentObjectSync, false)
                    .synchronize(collSession, navigationRelsSyncMap);
            // The trimmed copy of the child connections is passed as the set of leftovers to remap
            // or delete. It may be null, which postProcessInstances treats as no leftovers.
            postProcessInstances(collSession, parentObjectSync, _childObjectSync, _CATAttrName, childRelSet, connectionsToRemove, parentObjectNav,
                    _childRefNav, _parentRefNav, nInstNum);
        }

        return m_retTable;
    }

    /**
     * synchronize instances.
     */
    protected Map synchronize(VPLMIntegCollaborationSession collSession, int _quantity, VPLMBusObject parentObjectSync,
            VPLMBusObject _childObjectSync, Set<VPLMBusConnection> _relationToBeCreated,
            List<Map.Entry<Integer, Set<VPLMBusConnection>>> phantomConnectionsList, VPLMBusObject parentObjectNav, VPLMBusObject parentMappedObjectNav,
            PLMxReferenceEntity _childRefNav, PLMxReferenceEntity _parentRefNav, int _nMaxInstNum, Set<VPLMBusConnection> childRelConnectionSet,
            Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> _mappedParentNonPhantomChildrenNavConnectionsMap)
            throws VPLMIntegException {

        // The copy is empty when no set was given, so trimming never reaches the caller's set and
        // postProcessInstances always receives a non-null set.
        Set<VPLMBusConnection> childRelSet = null;

        if (null == childRelConnectionSet) {
            childRelSet = new HashSet<VPLMBusConnection>(0);
        } else {
            childRelSet = new HashSet<VPLMBusConnection>(childRelConnectionSet.size());
            for (VPLMBusConnection childRelConnection : childRelConnectionSet) {
                childRelSet.add(childRelConnection);
            }
        }

        // This path reads the non-phantom map directly, so the map must not be null here.
        Map parentVSNavRelList = _mappedParentNonPhantomChildrenNavConnectionsMap.get(parentObjectNav);
        List<Map.Entry<Integer, Set<VPLMBusConnection>>> allChildRelsFromParent = null;
        List<Map.Entry<Integer, Set<VPLMBusConnection>>> vsNavRelList = null;
        if (null != parentVSNavRelList && !parentVSNavRelList.isEmpty()) {
            // The list for the mapped child is cloned before use; when there is none, analysis
            // gets no connection table.
            vsNavRelList = (List<Map.Entry<Integer, Set<VPLMBusConnection>>>) parentVSNavRelList.get(parentMappedObjectNav);
            if (null != vsNavRelList) {
                // Any editing must not do on original lists
                allChildRelsFromParent = (List<Map.Entry<Integer, Set<VPLMBusConnection>>>) ((ArrayList) vsNavRelList).clone();
            }
        }

        String _CATAttrName = null;
        // Gathers, across all sets, the mapped connections that analysis scheduled for removal;
        // postProcessInstances deletes them.
        Set<VPLMBusConnection> connectionsProcessed = new HashSet<VPLMBusConnection>();

        // The direct set runs with multiplier 1, then each phantom entry runs with its key. Each
        // run synchronizes its own pairs immediately.
        if (null != _relationToBeCreated && !_relationToBeCreated.isEmpty()) {
            _CATAttrName = _relationToBeCreated.iterator().next().getBasicTypeName();
            synchronize(collSession, parentObjectSync, _relationToBeCreated, 1, parentObjectNav,
                    parentMappedObjectNav, _childRefNav, _parentRefNav, childRelSet, allChildRelsFromParent, _nMaxInstNum, connectionsProcessed);
        }

        if (null != phantomConnectionsList) {

            for (Map.Entry<Integer, Set<VPLMBusConnection>> objConnMapEntry : phantomConnectionsList) {
                int reMul = objConnMapEntry.getKey();
                Set<VPLMBusConnection> connSet = objConnMapEntry.getValue();
                if (null == _CATAttrName) {
                    _CATAttrName = connSet.iterator().next().getBasicTypeName();
                }
                synchronize(collSession, parentObjectSync, connSet, reMul, parentObjectNav, parentMappedObjectNav,
                        _childRefNav, _parentRefNav, childRelSet, allChildRelsFromParent, _nMaxInstNum,
                        connectionsProcessed);
            }
        }

        // Runs unconditionally and passes the multiplier as the starting instance number.
        postProcessInstances(collSession, parentObjectSync, _childObjectSync, _CATAttrName, childRelSet, connectionsProcessed, parentObjectNav,
                _childRefNav, _parentRefNav, _quantity);

        return m_retTable;
    }

    protected Map synchronize(VPLMIntegCollaborationSession collSession, VPLMBusObject parentObjectSync, Set<VPLMBusConnection> _naviRelationsNav,
            int _nQuantity, VPLMBusObject parentObjectNav, VPLMBusObject _childObjectNav, PLMxReferenceEntity _childRefNav,
            PLMxReferenceEntity _parentRefNav, Set<VPLMBusConnection> childRelConnectionSet,
            List<Map.Entry<Integer, Set<VPLMBusConnection>>> youngestChildRel, int _nMaxInstNum, Set<VPLMBusConnection> connectionsProcessed)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collSession.getContext(), ">> VPLMIntegRelationshipSyncAdapterENG.synchronize");

        // A fresh pair map per call, so each set is synchronized separately.
        Map<VPLMBusConnection, Set<VPLMBusConnection>> navigationRelsSyncMap = new HashMap<VPLMBusConnection, Set<VPLMBusConnection>>();

        // Requires a non-empty set, since the first connection names the relationship type.
        String _CATAttrName = _naviRelationsNav.iterator().next().getBasicTypeName();
        // Mapped relationship of the navigation relationship type
        String mappedRel = collSession.getParamObject().getMappingRelationForRel(collSession.getContext(), _CATAttrName, true);
        // The boolean result is ignored: the pairs gathered by analysis are synchronized in any
        // case, even when the map is empty.
        analyzeNavigationRelationships(collSession, _naviRelationsNav, _nQuantity, parentObjectNav, _childObjectNav,
                _childRefNav, _parentRefNav, mappedRel, _nMaxInstNum, childRelConnectionSet, youngestChildRel,
                navigationRelsSyncMap, connectionsProcessed);

        VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();

        factory.getNavRelSynchronizer(collSession.getContext(),
                collSession.getParamObject(), _CATAttrName, parentObjectSync, false)
                .synchronize(collSession, navigationRelsSyncMap);

        VPLMIntegTraceUtil.trace(collSession.getContext(), "<< VPLMIntegRelationshipSyncAdapterENG.synchronize");
        return m_retTable;
    }

    /**
     * Remaps, publishes and deletes the remaining instances.
     */
    protected Map postProcessInstances(VPLMIntegCollaborationSession collSession, VPLMBusObject parentObjectSync, VPLMBusObject _childObjectSync,
            String _CATAttrName, Set<VPLMBusConnection> _relationToBeCreated, Set<VPLMBusConnection> connectionsToRemove,
            VPLMBusObject parentObjectNav, PLMxReferenceEntity _parentRefNav, PLMxReferenceEntity _childRefNav, int _nMaxInstNum)
            throws VPLMIntegException {
        int nInstNum = _nMaxInstNum;

        // An empty or null leftover set yields no remap candidates. Otherwise leftovers not
        // reported as VPM-controlled become the candidates.
        int nNumberOfChildRel = (null == _relationToBeCreated ? 0 : _relationToBeCreated.size());
        // Case where we do a resynchronization and we have seen some connection of the matrix are not phantom

        // Must remap for rel where no syncro is needed and where an id is present
        Set<VPLMBusConnection> secondTry = (nNumberOfChildRel <= 0 ? null
                : getInstancesAvailableForRemap(collSession, _relationToBeCreated));

        // Instances still to create, as collected by the handler during analysis: each ENO
        // connection maps to (parent object, (child object, quantity)).
        Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> navRelsInfoForUnMatchedInstance = syncDataHandler
                .getNavRelsToCreateMap();

        // Remap candidates are tried first, then the scheduled removals. Remapping consumes
        // connections from the given set and drops fully served entries from the create map.
        // Consumed removals are therefore no longer deleted, and only the unserved quantity is
        // published.
        if ((secondTry != null && !secondTry.isEmpty())
                && (navRelsInfoForUnMatchedInstance != null && !navRelsInfoForUnMatchedInstance.isEmpty())) {
            synchronizeInstancesForRemap(collSession, secondTry, navRelsInfoForUnMatchedInstance, _CATAttrName, parentObjectSync);
        }

        if (null != navRelsInfoForUnMatchedInstance && !navRelsInfoForUnMatchedInstance.isEmpty()) {
            synchronizeInstancesForRemap(collSession, connectionsToRemove, navRelsInfoForUnMatchedInstance, _CATAttrName, parentObjectSync);
            if (!navRelsInfoForUnMatchedInstance.isEmpty()) {
                // Whatever stays unserved is published under the next instance number.
                nInstNum += 1;
                m_retTable = publish(collSession, parentObjectSync, _childObjectSync, navRelsInfoForUnMatchedInstance, 1, null, nInstNum);
            }
        }

        // Candidates not consumed by remapping are deleted when they have no mapped connection or
        // their mapped connection is hidden from VPM.
        if (null != secondTry && !secondTry.isEmpty()) {
            for (VPLMBusConnection navRelInfoFromOld : secondTry) {
                VPLMBusConnection vsvpmConnection = VPLMxIntegrationUtilities.getMappedConnectionObj(collSession.getContext(), navRelInfoFromOld);
                if (null == vsvpmConnection || !MatrixUtil.isENOEntityVisibleInVPM(vsvpmConnection))
                    connectionsToRemove.add(navRelInfoFromOld);

            }
        }

        // Deletion comes last so that remapping can first take connections out of the removal set.
        deleteInstances(collSession, parentObjectNav, connectionsToRemove);

        return m_retTable;
    }

    protected static Map publish(VPLMIntegCollaborationSession collSession, VPLMBusObject _parentObjectNav,
            VPLMBusObject _childObjectNav,
            Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> navRelsInfoForUnMatchedInstance, int _quantity,
            Map<String, String> mapNavProperties, int _nMaxInstNum) throws VPLMIntegException {
        // Requires a non-empty map. Its first key, in iteration order, gives the relationship
        // type, and an empty map raises VPLMIntegException.
        VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
        Iterator<VPLMBusConnection> it;
        VPLMBusConnection navAsso = null;
        Set<VPLMBusConnection> setAsso = navRelsInfoForUnMatchedInstance.keySet();
        it = setAsso.iterator();
        while (it.hasNext()) {
            navAsso = it.next();
            break;
        }

        if (navAsso == null) {
            throw new VPLMIntegException("ENG Relationship Synchro Failed.");
        }

        Map tmpRetTable = factory.getNavRelSynchronizer(collSession.getContext(),
                collSession.getParamObject(), navAsso.getBasicTypeName(), _parentObjectNav, false)
                .publish(collSession, _parentObjectNav, _childObjectNav, navRelsInfoForUnMatchedInstance, _quantity,
                mapNavProperties, _nMaxInstNum);

        return tmpRetTable;
    }

    private void synchronizeNavigationRelations(VPLMIntegCollaborationSession collSession, VPLMBusConnection naviRel,
            Set<VPLMBusConnection> matrixNavigationRelationships, int vsMappedBORel, int quantity, PLMxReferenceEntity _childRefSync,
            Map<VPLMBusConnection, Set<VPLMBusConnection>> _syncMap, Set<VPLMBusConnection> _connectionsToRemove,
            Set<VPLMBusConnection> _replacedConnectionNav, Map resultHash) throws VPLMIntegException {
        // The number of instances to add or remove per multiplier unit, using integer division
        // that truncates toward zero. Quantity 5, multiplier 1 and 3 mapped connections give +2;
        // quantity 1 with 3 connections gives -2; quantity 5, multiplier 2 and 2 connections give
        // (5-4)/2 = 0. The multiplier is a divisor and must not be zero.
        int diff = (quantity - (vsMappedBORel * matrixNavigationRelationships.size())) / vsMappedBORel;

        // New instances are placed under the parent of the first mapped connection.
        VPLMBusObject matrixBO_ParentObject = matrixNavigationRelationships.iterator().next().getBacksideObject();
        if (diff == 0) {
            _syncMap.put(naviRel, matrixNavigationRelationships);
        } else if (diff > 0) {
            VPLMBusObject _childObjectNav = new VPLMBusObject(collSession.getContext(), _childRefSync, 0);
            syncDataHandler.addToNavRelsToCreateMap(collSession, naviRel, matrixBO_ParentObject, _childObjectNav, diff);
            _syncMap.put(naviRel, matrixNavigationRelationships);

        } else {
            // For a surplus, the connections are sorted in descending tree order; the first |diff|
            // of them are scheduled for removal and the rest are paired. With diff -2 and four
            // connections, two are removed and two kept.
            Set<VPLMBusConnection> connections = new HashSet<VPLMBusConnection>();
            Iterator iterator = VPLMBusCollections.getConnectionSortedSet(collSession.getContext(),
                    matrixNavigationRelationships, VPMUtil.VPMEntitySorters.treeOrderDescending()).iterator();
            int iterDiff = diff;
            while (iterDiff < 0 && iterator.hasNext()) {
                _connectionsToRemove.add((VPLMBusConnection) iterator.next());
                iterDiff++;
            }
            while (iterator.hasNext()) {
                connections.add((VPLMBusConnection) iterator.next());
            }

            _syncMap.put(naviRel, connections);

        }
        // Handled connections leave the chosen child connection set, so they are not treated as
        // leftovers later.
        if (null != _replacedConnectionNav) {
            _replacedConnectionNav.removeAll(matrixNavigationRelationships);
        }
    }

    /**
     * Returns the connections that are not controlled by VPM.
     */
    private static Set<VPLMBusConnection> getInstancesAvailableForRemap(VPLMIntegCollaborationSession collSession,
            Set<VPLMBusConnection> connectionsList) throws VPLMIntegException {
        // Keeps the connections for which VPM control is not reported; the input set itself is not
        // changed.
        Set<VPLMBusConnection> resultSet = new HashSet<VPLMBusConnection>(connectionsList.size());
        for (VPLMBusConnection currNavRel : connectionsList) {
            if (!VPMUtil.isVPMControlledConnection(collSession.getContext(), collSession.getParamObject(), currNavRel)) {
                resultSet.add(currNavRel);
            }
        }
        return resultSet;
    }

    /**
     * On revision or clone, remaps existing instances to the navigation relationships still to be created.
     */
    private void synchronizeInstancesForRemap(VPLMIntegCollaborationSession collSession, Set<VPLMBusConnection> matrixNavigationRelationships,
            Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> syncMap, String _CATAttrName,
            VPLMBusObject parentObjectSync) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(collSession.getContext(), ">> VPLMIntegRelationshipSyncAdapterENG.synchronizeInstancesForRemap");
        Map<VPLMBusConnection, Set<VPLMBusConnection>> syncMapForRemap = null;
        // Remapping happens only for a revision or clone that has candidate connections. Otherwise
        // the create map and the candidate set are left untouched.
        if (revisionorClone && (null != matrixNavigationRelationships && !matrixNavigationRelationships.isEmpty())) {
        	if (!syncMap.isEmpty()) {
            	// Now pair the existing instance available for correcting the quantity with existing mapped instance available for remapping
        		syncMapForRemap = pairInstancesForRemap(syncMap, matrixNavigationRelationships);
        		// Only a non-empty pairing is synchronized, through the synchronizer for the
        		// relationship type and the synchronized parent.
        		if (!syncMapForRemap.isEmpty()) {
        			VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
                    factory.getNavRelSynchronizer(collSession.getContext(),
                            collSession.getParamObject(), _CATAttrName, parentObjectSync, false)
                            .synchronize(collSession, syncMapForRemap);
        		}
        	}
        }
        VPLMIntegTraceUtil.trace(collSession.getContext(), "<< VPLMIntegRelationshipSyncAdapterENG.synchronizeInstancesForRemap");

    }

    /**
     * Pairs each pending creation with up to its quantity of existing connections and consumes
     * them. Paired connections are removed from the given set, a fully served entry is removed
     * from syncMap, and a partly served entry keeps the unserved count. With entries needing 2 and
     * 3 and four connections, the first gets two and the second gets two and keeps quantity 1.
     */
    private static Map<VPLMBusConnection, Set<VPLMBusConnection>> pairInstancesForRemap(
    		Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> syncMap,
            Set<VPLMBusConnection> matrixNavigationRelationships) {
    	Map<VPLMBusConnection, Set<VPLMBusConnection>>pairedNavInstances = new HashMap<VPLMBusConnection, Set<VPLMBusConnection>>(matrixNavigationRelationships.size());

    	Iterator<VPLMBusConnection> vsMappedInstancesConnIter = matrixNavigationRelationships.iterator();
        Iterator<Map.Entry<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>>> entriesIter = syncMap.entrySet().iterator();
        // Stops when either side runs out, so entries after the last available connection stay in
        // syncMap unchanged.
        while (entriesIter.hasNext() && vsMappedInstancesConnIter.hasNext()) {
            Map.Entry<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> entry = entriesIter.next();
            VPLMBusConnection key = entry.getKey();
            int qty = entry.getValue().getValue().getValue();
            Set<VPLMBusConnection> savedNavInstances = new HashSet<VPLMBusConnection>(qty);
            while (qty > 0 && vsMappedInstancesConnIter.hasNext()) {
            	savedNavInstances.add(vsMappedInstancesConnIter.next());
            	vsMappedInstancesConnIter.remove();
                --qty;
            }
            pairedNavInstances.put(key, savedNavInstances);
            
          //For REVISION or CLONE use case - when number of instances in VS and VPM is different
          if (qty == 0) {
        	  entriesIter.remove();
          } else {
        	 // The unserved count is written back into the handler's own entry, so the later
        	 // publish creates only the remainder.
        	 entry.getValue().getValue().setValue(qty);
          }
        } 
        return pairedNavInstances;
    }

    private int replaceInstanceReference(VPLMIntegCollaborationSession collSession, VPLMBusConnection naviRel,
            Set<VPLMBusConnection> matrixNavigationRelationships, int vsMappedBORel, int _quantity, PLMxReferenceEntity _childRefSync, int nInstNum,
            Set<VPLMBusConnection> _connectionsToRemove, Set<VPLMBusConnection> _replacedConnectionNav, Set<VPLMBusConnection> dependentRels)
            throws VPLMIntegException {
        int quantity = _quantity;

        // Forcing replacement of one ENO navigation instance at a time in VPM if user is in Unconfigured mode
        if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(collSession.getContext()))
            vsMappedBORel = 1;

        // Instances still to create beyond those covered by the existing connections. Quantity 5,
        // multiplier 1 and 2 connections give 3; equal counts give 0; quantity 2 with 4
        // connections gives -2.
        int refRemainigQuantity = quantity - (vsMappedBORel * matrixNavigationRelationships.size());
        // Decides between queuing a replacement in the result hash for a later step and
        // duplicating the instance right away.
        boolean physicalInstanceReplacement = VPLMIntegrationEnvVariable.isPhysicalReplaceActive(collSession.getContext());
        Iterator<VPLMBusConnection> itNavRel = null;
        VPLMBusConnection currNavRel = null;
        VPLMBusObject matrixBO_ParentObject = null;
        // Replacements accumulate in the session result hash under REPLACE_OP_FOR_SUPERUSER, keyed
        // by mapped connection, with value (ENO relationship, (child reference, instance count)).
        Map objectsToReplace = (HashMap) collSession.getResultHash().get("REPLACE_OP_FOR_SUPERUSER");
        if (null == objectsToReplace) {
            objectsToReplace = new HashMap();
            collSession.getResultHash().put("REPLACE_OP_FOR_SUPERUSER", objectsToReplace);
        }
        // When absent, a new set is used, and it is stored back into the result hash only in the
        // surplus case below.
        Set<VPLMBusConnection> navRelIdsToRemove = (Set<VPLMBusConnection>) collSession.getResultHash()
                .get("MAPPED_BO_NAVRELIDS_TO_REMOVE");

        if (null == navRelIdsToRemove)
            navRelIdsToRemove = new HashSet<VPLMBusConnection>();

        // Too few existing connections: all of them are replaced, and the last one also carries
        // the extra instances.
        if (refRemainigQuantity > 0) {
            VPLMBusConnection firstNavRel = matrixNavigationRelationships.iterator().next();

            for (itNavRel = matrixNavigationRelationships.iterator(); itNavRel.hasNext();) {
                currNavRel = itNavRel.next();
                // In this branch every connection takes its parent from the first connection.
                matrixBO_ParentObject = firstNavRel.getBacksideObject();
                // With physical replacement, every count is 1 except the last, which is 1 +
                // remaining. A remaining 3 over two connections yields 1 and 4, which totals the
                // quantity of 5.
                if (physicalInstanceReplacement) {
                    AbstractMap.SimpleEntry polishedValue = null;
                    if (itNavRel.hasNext()) {
                        polishedValue = new AbstractMap.SimpleEntry(_childRefSync, 1);
                    } else {
                        polishedValue = new AbstractMap.SimpleEntry(_childRefSync, 1 + refRemainigQuantity);
                    }
                    objectsToReplace.put(currNavRel, new AbstractMap.SimpleEntry(naviRel, polishedValue));
                } else {

                    // Otherwise the instance is duplicated now, and its publish data is stored
                    // under NAV_RELS_INFO_FOR_PUBLISH, keyed by the mapped connection, with
                    // quantity remaining + 1.
                    collSession.getUtilityModeler().duplicateInstance(collSession, currNavRel, naviRel, _childRefSync, null, true, false);
                    VPLMBusObject _childObjectNav = naviRel.getBacksideObject();
                    PLMxReferenceEntity clonedRef = (PLMxReferenceEntity) (matrixBO_ParentObject.getHandlerForVPM(collSession.getCoreModelerSession()));
                    Map mapNavPropertiesArg = (Map) collSession.getResultHash().get("NAV_RELS_INFO_FOR_PUBLISH");
                    if (null == mapNavPropertiesArg) {
                        mapNavPropertiesArg = new HashMap();
                        collSession.getResultHash().put("NAV_RELS_INFO_FOR_PUBLISH", mapNavPropertiesArg);
                    }
                    Map mapValues = (Map) mapNavPropertiesArg.get(currNavRel);

                    if (null == mapValues) {
                        mapValues = new HashMap();
                        mapNavPropertiesArg.put(currNavRel, mapValues);
                    }
                    mapValues.put("MATRIX_PARENT_BO", _childObjectNav);
                    mapValues.put("MAPPED_PARENT_REF", clonedRef);
                    mapValues.put("MAPPED_CHILDREF", _childRefSync.getPLMIdentifier());
                    mapValues.put("MATRIX_NAV_RELS_TO_SYNC", naviRel);
                    mapValues.put("INSTANCE_QUANTITY", refRemainigQuantity + 1);
                }
                VPLMBusObject childOfVSMappedInstance = currNavRel.getForesideObject();

                // On this branch each replaced connection is removed from the mapped child's set.
                Set<VPLMBusConnection> navRelsOfMappedNav = m_childIdRelIdMapOfMappedParent.get(childOfVSMappedInstance);
                if (null != navRelsOfMappedNav)
                    navRelsOfMappedNav.remove(currNavRel);

                // The connection leaves the chosen child set only when there are no dependent
                // relationships.
                if (null != _replacedConnectionNav)
                    if (null == dependentRels)
                        _replacedConnectionNav.remove(currNavRel);
            }
        } else {
            // Counts match: every connection is replaced one to one, each with a count of 1.
            if (refRemainigQuantity == 0) {
                for (itNavRel = matrixNavigationRelationships.iterator(); itNavRel.hasNext();) {
                    currNavRel = itNavRel.next();
                    matrixBO_ParentObject = currNavRel.getBacksideObject();
                    if (physicalInstanceReplacement) {

                        AbstractMap.SimpleEntry polishedValue = null;
                        if (itNavRel.hasNext()) {
                            polishedValue = new AbstractMap.SimpleEntry(_childRefSync, 1);
                        } else {
                            polishedValue = new AbstractMap.SimpleEntry(_childRefSync, 1 + refRemainigQuantity);
                        }
                        objectsToReplace.put(currNavRel, new AbstractMap.SimpleEntry(naviRel, polishedValue));
                    } else {
                        collSession.getUtilityModeler().duplicateInstance(collSession, currNavRel, naviRel, _childRefSync, null, true, false);
                    }
                    VPLMBusObject childOfVSMappedInstance = currNavRel.getForesideObject();

                    Set<VPLMBusConnection> navRelsOfMappedNav = m_childIdRelIdMapOfMappedParent.get(childOfVSMappedInstance);
                    // In this branch the mapped child's set is trimmed only when there are no
                    // dependent relationships.
                    if (null != navRelsOfMappedNav && null == dependentRels)
                        navRelsOfMappedNav.remove(currNavRel);

                    if (null != _replacedConnectionNav && null == dependentRels)
                        _replacedConnectionNav.remove(currNavRel);

                }
            } else {
                // Surplus: the first connections, one per unit of quantity, are replaced and the
                // rest are dropped. With quantity 2 and four connections, two are replaced and two
                // dropped.
                boolean isSwapDone = false;
                for (itNavRel = matrixNavigationRelationships.iterator(); itNavRel.hasNext();) {
                    currNavRel = itNavRel.next();

                    matrixBO_ParentObject = currNavRel.getBacksideObject();
                    if (0 < quantity) {
                        if (physicalInstanceReplacement) {
                            AbstractMap.SimpleEntry polishedValue = null;
                            if (itNavRel.hasNext()) {
                                polishedValue = new AbstractMap.SimpleEntry(_childRefSync, 1);
                            } else {
                                polishedValue = new AbstractMap.SimpleEntry(_childRefSync, refRemainigQuantity);
                            }
                            objectsToReplace.put(currNavRel, new AbstractMap.SimpleEntry(naviRel, polishedValue));
                            isSwapDone = true;
                        } else {
                            collSession.getUtilityModeler().duplicateInstance(collSession, currNavRel, naviRel, _childRefSync, null, true, false);
                        }

                        VPLMBusObject childOfVSMappedInstance = currNavRel.getForesideObject();

                        Set<VPLMBusConnection> navRelsOfMappedNav = m_childIdRelIdMapOfMappedParent.get(childOfVSMappedInstance);
                        if (null != navRelsOfMappedNav)
                            navRelsOfMappedNav.remove(currNavRel);

                        quantity--;
                    } else {
                        // Once any physical replacement was queued, surplus connections go to
                        // MAPPED_BO_NAVRELIDS_TO_REMOVE in the result hash together with their
                        // parent. Otherwise they join the connections deleted in post-processing.
                        if (isSwapDone) {
                            navRelIdsToRemove.add(currNavRel);
                            collSession.getResultHash().put("MAPPED_PARENT_BO", matrixBO_ParentObject);
                            collSession.getResultHash().put("MAPPED_BO_NAVRELIDS_TO_REMOVE", navRelIdsToRemove);
                        } else {
                            if (null != _connectionsToRemove) {
                                _connectionsToRemove.add(currNavRel);
                            }
                        }
                    }

                    if (null != _replacedConnectionNav && null == dependentRels)
                        _replacedConnectionNav.remove(currNavRel);

                }
            }
        }

        // The instance number is returned unchanged.
        return nInstNum;
    }

    /**
     * Collects, for each ENO navigation relationship, the parent object, child object and instance
     * count still to create. Repeated additions for the same relationship add up the count and
     * keep the first parent and child.
     */
    protected class SyncDataHandler {
        final Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> navRelsToCreateMap = new HashMap<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>>();

        /**
         * Builds parent and child objects from the references on first use. A later call for the
         * same relationship ignores the references and only adds the quantity, so adding 2 and
         * then 3 gives 5.
         */
        protected void addToNavRelsToCreateMap(VPLMIntegCollaborationSession collSession, VPLMBusConnection navRel,
                PLMxReferenceEntity _parentRefNav, PLMxReferenceEntity _childRefNav, int quantity) throws VPLMIntegException {
            Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>> navRelInfoTobeCreated = navRelsToCreateMap.get(navRel);
            Map.Entry<VPLMBusObject, Integer> childInfoToBeCreated = null;

            if (null == navRelInfoTobeCreated) {
                VPLMBusObject matrixParentObject = new VPLMBusObject(collSession.getContext(), _parentRefNav, 0);
                VPLMBusObject matrixChildOject = new VPLMBusObject(collSession.getContext(), _childRefNav, 0);

                childInfoToBeCreated = new AbstractMap.SimpleEntry<VPLMBusObject, Integer>(matrixChildOject, quantity);
                navRelInfoTobeCreated = new AbstractMap.SimpleEntry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>(matrixParentObject,
                        childInfoToBeCreated);
                navRelsToCreateMap.put(navRel, navRelInfoTobeCreated);
            } else {
                childInfoToBeCreated = navRelInfoTobeCreated.getValue();
                childInfoToBeCreated.setValue(childInfoToBeCreated.getValue() + quantity);
            }
        }

        /**
         * Same accumulation with ready-made objects; synchronizeNavigationRelations uses it for
         * the per-multiplier difference.
         */
        protected void addToNavRelsToCreateMap(VPLMIntegCollaborationSession collSession, VPLMBusConnection naviRel,
                VPLMBusObject matrixBO_ParentObject, VPLMBusObject matrixBO_ChildObject, int diff) throws VPLMIntegException {
            Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>> navRelInfoTobeCreated = navRelsToCreateMap.get(naviRel);
            Map.Entry<VPLMBusObject, Integer> childInfoToBeCreated = null;
            if (null == navRelInfoTobeCreated) {
                childInfoToBeCreated = new AbstractMap.SimpleEntry<VPLMBusObject, Integer>(matrixBO_ChildObject, diff);
                navRelInfoTobeCreated = new AbstractMap.SimpleEntry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>(matrixBO_ParentObject,
                        childInfoToBeCreated);
                navRelsToCreateMap.put(naviRel, navRelInfoTobeCreated);
            } else {
                childInfoToBeCreated = navRelInfoTobeCreated.getValue();
                childInfoToBeCreated.setValue(childInfoToBeCreated.getValue() + diff);
            }
        }

        /**
         * Returns the live map, so callers that remove entries, such as the remapping step, change
         * what is published afterwards.
         */
        protected Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> getNavRelsToCreateMap() {
            return navRelsToCreateMap;
        }

    }

    @Override
    public void synchronizeAllDependentRels(VPLMIntegCollaborationSession collSession) throws VPLMIntegException {
        // Applies the dependent changes collected by every analysis on this adapter. The three
        // collections are not cleared here.
        Map<VPLMBusObject, Set<VPLMBusConnection>> dependentRepalceRels = getDependentRelsForReplace();
        for (VPLMBusObject mappedParent : getDependentRelsForReplace().keySet()) {
            Set<VPLMBusConnection> relConnSet = dependentRepalceRels.get(mappedParent);
            if (null != relConnSet) {
                for (VPLMBusConnection depRel : relConnSet) {
                    // Each dependent relationship is repointed to the foreside object of the ENO
                    // relationship whose replacement found it, and is then reported.
                    depRel.setForesideEntity(mappedParent);
                    collSession.getReporter().addMessageToReport(collSession.getContext(), collSession.getResultHash(), "emxVPLMSynchroStringResource",
                            "emxVPLMSynchro.Success.DependentChildReplaced", new Object[] { depRel.getForesideObject(), depRel.getBacksideObject() });
                    collSession.getReporter().setSyncCounters("Object replaced", depRel.getBasicTypeName(), 1);

                }
            }
        }

        Set<VPLMBusConnection> depRelSetTobeChanged = getDependentRelsForVisibIlityAttrMod();
        // The attribute type only serves as a message argument; the value itself is written
        // through setAttributeValue.
        AttributeType visibleAttribute = new AttributeType("isVPMVisible");
        // Each visibility update sets isVPMVisible to false and reports the change from true to
        // false.
        for (VPLMBusConnection depRel : depRelSetTobeChanged) {
            depRel.setAttributeValue("isVPMVisible", "false");
            collSession.getReporter().addMessageToReport(collSession.getContext(), collSession.getResultHash(), "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Success.DependentAttributeUpdate", new Object[] { visibleAttribute, "true", "false",
                            depRel.getBasicTypeName(), depRel.getBacksideObject(), depRel.getForesideObject(), });
            collSession.getReporter().setSyncCounters("Relationship updated", depRel.getBasicTypeName(), 1);
        }

        // Deletion of DependentRels
        Set<VPLMBusConnection> dependentRelsForDeletion = getDependentRelsForDeletion();
        // Each connection is reported and counted before it is deleted.
        if (null != dependentRelsForDeletion) {
            for (VPLMBusConnection connectionToRemove : dependentRelsForDeletion) {
                collSession.getReporter().addMessageToReport(collSession.getContext(), collSession.getResultHash(), "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Success.DependentRelRemoveFromStructure",
                        new Object[] { connectionToRemove.getForesideObject(), connectionToRemove.getBacksideObject(), });
                collSession.getReporter().setSyncCounters("Relationship removed", connectionToRemove.getBasicTypeName(), 1);
                connectionToRemove.delete();
            }
        }
    }

}
