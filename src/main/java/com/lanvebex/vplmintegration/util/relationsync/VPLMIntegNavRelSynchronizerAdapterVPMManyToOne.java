/*
 * Publishes many source relationships as one mapped navigation relationship and links each source
 * relationship to it. publish creates a single relationship between the two target objects through
 * the inherited createMappedNavigationRelation, sets its quantity from the source count and hands
 * a one-entry map to synchronize. synchronize attaches every minor relationship to its major one
 * through a relation-to-relation link of the mapped type, records each for effectivity update, and
 * finally copies the smallest tree order and the mapped attributes onto the major relationship.
 * The overloads that take reference entities or other map shapes are not supported and throw.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the case where several source relationships collapse onto a single target navigation
 * relationship; only the VPLMBusObject flavour of publish and the three-argument synchronize are
 * implemented.
 */
class VPLMIntegNavRelSynchronizerAdapterVPMManyToOne extends VPLMIntegNavRelSynchronizerAdapterVPM {
            
    /**
     * Creates an instance of a helper object to synchronize navigation relationships.
     */
    VPLMIntegNavRelSynchronizerAdapterVPMManyToOne(boolean isCfgCtx) {
        // The flag is kept by the base class in m_hasConfigContext.
        super(isCfgCtx);
    }

    /**
     * Returns the tree order text of the relationship with the numerically smallest tree order, or
     * null when no relationship in the set has a non-empty value.
     */
    private static String getAttrWithMinTreeOrder(final Set<VPLMBusConnection> set)
            throws VPLMIntegException {
        // Starting at Double.MAX_VALUE lets the first parsed value always become the current
        // minimum.
        double minTreeOrderValue = Double.MAX_VALUE;
        String minTreeOrderStr = null;
        Iterator<VPLMBusConnection> it = set.iterator();
        while (it.hasNext()) {
            VPLMBusConnection rel = it.next();
            String treeOrderStr = rel.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
            // Null or empty tree orders are skipped, so relationships without an order neither win
            // nor block the others.
            if (treeOrderStr != null && (! treeOrderStr.isEmpty())) {
                // A non-numeric value makes Double.parseDouble throw NumberFormatException, which
                // leaves this method unhandled.
                double orderAsDouble = Double.parseDouble(treeOrderStr);
                if (minTreeOrderValue > orderAsDouble) {
                    minTreeOrderValue = orderAsDouble;
                    // The original string is kept rather than the double, so for "3.0", "1.5" and
                    // "" the result is "1.5" exactly as stored.
                    minTreeOrderStr = treeOrderStr;
                }
            }
        }
        return minTreeOrderStr;
    }

    private static boolean isStructureOrderUpdateRequired(final VPLMIntegCollaborationSession session,
                                                        String currentOrderValue,
                                                        String minOrderValue)
            throws VPLMIntegException
    {
         // The comparison is on text, so "1" and "1.0" count as different and trigger an update.
         boolean updateRequired = ! currentOrderValue.equals(minOrderValue);
        return updateRequired;
    }

    /**
     * Updates tree order of an existing usage of a product under the given assembly.
     * Tree order is to be updated to the new minimum value.
     *
     * @param session                the collaboration session used for synchronization
     * @param rels                   the set of existing usages of a product under the given assembly
     * @param relationship           the relationship between a product and a parent assembly
     * @throws com.lanvebex.vplmintegration.sdk.VPLMIntegException
     *                                           when updating the tree order fails
     */
    static protected void updateStructureOrder(
        final VPLMIntegCollaborationSession session,
        final Set<VPLMBusConnection> rels,
        final VPLMBusConnection relationship)
            throws VPLMIntegException {
        // A null result means none of the collected relationships carries a tree order, and the
        // target is then left untouched.
        String minTreeOrder = getAttrWithMinTreeOrder(rels);
        if ( null != minTreeOrder ) {
            final String TREEORDER = "TreeOrder";
            String currentTreeOrder = relationship.getAttributeValue(TREEORDER);
            // An absent current tree order on the target also prevents the update, so the
            // attribute is never created here, only changed.
            boolean updateTreeOrder = ( null != currentTreeOrder && !currentTreeOrder.equals(minTreeOrder)
                && isStructureOrderUpdateRequired(session, currentTreeOrder, minTreeOrder));
            if ( updateTreeOrder ) {
                relationship.setAttributeValue(TREEORDER, minTreeOrder);
            }
        }
    }

    /**
     * Picks which collected relationship should supply mapped attribute values to the target
     * relationship rel, returning null when no relationship has any mapping besides tree order.
     */
    private static VPLMBusConnection getRelationshiptoUpdateAttrs(
        final VPLMIntegCollaborationSession session,
        VPLMBusConnection rel,
        Set<VPLMBusConnection> relationships)
            throws VPLMIntegException
    {
        VPLMBusConnection relToUpdateAttr = null;
        VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegNavRelSynchronizerBase.updateAttributes");
        Iterator<VPLMBusConnection> it = relationships.iterator();
        while (it.hasNext()) {
            VPLMBusConnection fromRel = it.next();

            String fromRelType = getRelationshipTypeName(session.getContext(), fromRel);

            // Mappings are read per source relationship type, so relationships of different types
            // in the set can contribute different attribute lists.
            List<VPLMIntegAttributeMapInfo> attrList = session.getParamObject().getAttributeMappingForRel(
                    session.getContext(),
                    fromRelType,
                    false);
            for (VPLMIntegAttributeMapInfo attrMapInfo : attrList) {
                String fromName = attrMapInfo.getFromAttributeName();
                String fromNewValue = fromRel.getAttributeValue(fromName);

                // Tree order is handled by updateStructureOrder
                if (fromName.equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER)) {
                    continue;
                }

                // A relationship already having the same value is used right away
                String toName = attrMapInfo.getToAttributeName();
                String toCurrentValue = rel.getAttributeValue(toName);
                if (fromNewValue.equals(toCurrentValue)) {
                    // Returning at the first match means a relationship whose mapped value already
                    // agrees with the target is preferred over any later candidate.
                    return fromRel;
                }
                // otherwise the last checked relationship is used
                relToUpdateAttr = fromRel;
            }
        }
        return relToUpdateAttr;
    }

    /*
     * @see com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerAdapter#synchronize(com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession, java.util.Map, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject)
     */
    @Override
    public void synchronize(final VPLMIntegCollaborationSession session,
        final Map<VPLMBusConnection, Set<VPLMBusConnection>> majorRelToMinorRels,
        final VPLMBusObject targetBackObjectOfContextObj) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterVPMManyToOne.synchronize");

        // Declared outside the loop so that after it ends this holds the key of the last entry
        // processed, which the final tree order and attribute step targets.
        VPLMBusConnection relOfSourceContextObj = null;
        Set<VPLMBusConnection> sourceRelToSync = null;
        String mappedRelType = null;

        for (Map.Entry<VPLMBusConnection, Set<VPLMBusConnection>> entry : majorRelToMinorRels.entrySet()) {
            // Relationship the minor relations are to be linked to
            relOfSourceContextObj = entry.getKey();

            // Get Minor relations
            Set<VPLMBusConnection> relationshipsToSync = entry.getValue();

            // The mapped type is looked up only once, from the first minor relationship of the
            // first entry, and then reused for every later entry.
            if(null == mappedRelType) {
                // Get rel type for the first item of relationshipsToSync!
                String relTypeName = getRelationshipTypeName(session.getContext(), relationshipsToSync.iterator().next());
                mappedRelType = session.getParamObject().getMappingRelationForRel(session.getContext(), relTypeName, false);
            }
            // The break ends the whole loop, not just this entry; if it happens on the first
            // entry, sourceRelToSync stays null and the closing update block is skipped.
            if(null == mappedRelType || mappedRelType.isEmpty()) {
                // no parameter for the related relation, ignore the synchro
                break;
            }
            String navType = mappedRelType;
            // The relationships already linked from the major relationship by the mapped type form
            // the current markers against which each minor one is checked.
            Set<VPLMBusConnection> currentMarker = relOfSourceContextObj.getOutgoingRelatedConnections(navType, null, null, null).keySet();

            for (VPLMBusConnection curMRelToBeInPPS : relationshipsToSync) {
                // Remove existing relations to another object whose minor is the backside object of the relation to add
                if (null != currentMarker && !currentMarker.isEmpty() && !currentMarker.contains(curMRelToBeInPPS)) {
                    for (VPLMBusConnection workingCurrMRelToDelete : currentMarker) {
                        VPLMBusObject relCurMRelevantPart = workingCurrMRelToDelete.getBacksideObject();
                        VPLMBusObject workingprimaryRevision = relCurMRelevantPart.getBSFMinor();
                        // A marker is removed when its backside object is a different object whose
                        // BSF minor is the new relationship's backside object, so the minor
                        // replaces the link made through that other object.
                        if (null != workingprimaryRevision
                                && !relCurMRelevantPart.equals(curMRelToBeInPPS.getBacksideObject())
                                && workingprimaryRevision.equals(curMRelToBeInPPS.getBacksideObject())) {
                            VPLMxIntegrationUtilities.removeRelToRelasSuperUser(session.getContext(), mappedRelType, relOfSourceContextObj, workingCurrMRelToDelete);
                        }
                    }
                }

                // Add the relation if missing
                if (!currentMarker.contains(curMRelToBeInPPS)) {
                    // Both add and remove go through the super-user helpers, with the major
                    // relationship as origin and the minor one as destination.
                    VPLMxIntegrationUtilities.addRelToRelasSuperUser(session.getContext(), mappedRelType, relOfSourceContextObj, curMRelToBeInPPS);
                }

                if (null == sourceRelToSync) {
                    // Lazy initialization
                    sourceRelToSync = new HashSet<VPLMBusConnection>(majorRelToMinorRels.size());
                }
                // Add to the collection of relationship being synced for effectivity sync at the end.
                sourceRelToSync.add(curMRelToBeInPPS);

                // A null effectivity value is passed for each minor relationship, pairing it with
                // the major relationship in the session result hash.
                VPLMIntegConfigurationUtilities.addToEffectivityToUpdateMap(curMRelToBeInPPS, relOfSourceContextObj, null, session.getResultHash());

            }
        }

        // Update tree order and attributes of the target relation from sourceRelToSync
        if(null != sourceRelToSync && null != relOfSourceContextObj) {
            // Tree order is settled before the other attributes; getRelationshiptoUpdateAttrs
            // skips the tree order mapping so the two steps do not overwrite each other.
            updateStructureOrder(session, sourceRelToSync, relOfSourceContextObj);

            VPLMBusConnection relToUpdateAttr = getRelationshiptoUpdateAttrs(session, relOfSourceContextObj, sourceRelToSync);
            if( null != relToUpdateAttr) {
                // The chosen source relationship and the major relationship are handed to the
                // one-to-one adapter's updateAttributes.
                VPLMIntegNavRelSynchronizerAdapterVPMOneToOne.updateAttributes(session, relToUpdateAttr, relOfSourceContextObj);
            }
        }

        VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterVPMManyToOne.synchronize");
    }

    /*
     * @see com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerAdapter#publish(com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject, java.util.Set, int, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject)
     */
    @Override
    public Hashtable publish(
        final VPLMIntegCollaborationSession session,
        final VPLMBusObject contextObj,
        final VPLMBusObject targetBackObjectOfContextObj,
        final Set<VPLMBusConnection> majorRels,
        final int nbiterations,
        final VPLMBusObject actualTargetOfContextMajorObj,
        final VPLMBusObject targetBackObjectOfTargetObj)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegNavRelSynchronizerAdapterVPMManyToOne.publish");

        // The map built here always has exactly one entry, the newly created relationship mapped
        // to all majorRels.
        Map<VPLMBusConnection, Set<VPLMBusConnection>> map  = createMappedNavigationRelation(session, actualTargetOfContextMajorObj, targetBackObjectOfTargetObj, majorRels, nbiterations);
        // Treat all
        synchronize( session, map, targetBackObjectOfContextObj);

        VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegNavRelSynchronizerAdapterVPMManyToOne.publish");
        return new Hashtable(0); // nothing to add to report
    }

    private static Map<VPLMBusConnection, Set<VPLMBusConnection>> createMappedNavigationRelation(
        final VPLMIntegCollaborationSession session,
        final VPLMBusObject source,
        final VPLMBusObject target,
        final Set<VPLMBusConnection> relations,
        final int nbiterations) throws VPLMIntegException {
        Map<VPLMBusConnection, Set<VPLMBusConnection>> result = new HashMap<VPLMBusConnection, Set<VPLMBusConnection>>();
        // Passing null as the source relationship means no attributes are copied at creation; they
        // are applied later in synchronize.
        VPLMBusConnection rel_Source_Target = createMappedNavigationRelation(session, source, target, null);
        // For the report
        session.getReporter().addMessageToReport(
                session.getContext(),
                session.getResultHash(),
                "emxVPLMSynchroStringResource",
                "emxVPLMSynchro.Success.AddToStructure",
                new Object[] { target , source});
        // The created-relationship counter is incremented by one under the new relationship's type
        // name.
        session.getReporter().setSyncCounters("Relationship created", rel_Source_Target.getBasicTypeName(), 1);
        int nbInstances = relations.size();
        // Update the EXPECTED occurrence attribute
        final String EXPECTEDOCCURRENCE = DomainConstants.ATTRIBUTE_QUANTITY;
        String nbOccExp = rel_Source_Target.getAttributeValue(EXPECTEDOCCURRENCE);
        // The quantity is only rewritten when the new relationship already has a non-empty value
        // for it.
        if ((nbOccExp != null) && (! nbOccExp.isEmpty())) {
            // For example, three source relationships and two iterations give an expected
            // occurrence of 6.
            int expectedOcc = nbInstances*nbiterations;
            rel_Source_Target.setAttributeValue(EXPECTEDOCCURRENCE, String.valueOf(expectedOcc));
        }

        result.put(rel_Source_Target, relations);
        return result;
    }

    /*
     * @see com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerAdapter#publish(com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject, com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject, java.util.Set, int, com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity, com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity, java.util.Map, int)
     */
    @Override
    public Hashtable publish(
        final VPLMIntegCollaborationSession session,
        final VPLMBusObject contextObj,
        final VPLMBusObject targetBackObjectOfContextObj,
        final Set<VPLMBusConnection> majorRels,
        final int nbiterations,
        final PLMxReferenceEntity actualTargetOfContextMajorObj,
        final PLMxReferenceEntity targetBackObjectOfTargetObj,
        final Map<String, String> rootObjectOrder,
        final int multiLevels)
            throws VPLMIntegException {
        // This reference-entity overload is not supported and always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void synchronize(final VPLMIntegCollaborationSession session,
        final Map<VPLMBusConnection, Set<VPLMBusConnection>> majorRelToMinorRels)
            throws VPLMIntegException {
        // The overload without a target back object always throws, so callers must use the
        // three-argument version.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Hashtable publish(
        final VPLMIntegCollaborationSession session,
        final VPLMBusObject contextObj,
        final VPLMBusObject targetBackObjectOfContextObj,
        final Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> majorRels,
        final int nbiterations,
        final Map<String, String> rootObjectOrder,
        final int multiLevels)
            throws VPLMIntegException {
        // Publishing from a map of major relationships with nested object entries always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
