package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntitySorter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;

/**
 * Utility class to update post attached objects
 */
public final class VPLMIntegPostAttachmentUtil {

	/*
	 * Private constructor
	 */
	private VPLMIntegPostAttachmentUtil() {

		super();
	}

	/**
	 * Find the previous revisions of POR in the 3DS Collab Place, <br>
	 * (the set B of VPM:POR) <br>
	 * acting following <using user defined post attachment attributes mapping>: <br>
	 * If found object just take the oldest revision<br>
	 * 
	 * @param inSession
	 *            - contains the context
	 * @param inBusinessType
	 *            - the name of the type to find
	 * @param inName
	 *            - the name of the object to find
	 * @param inParentBusObject
	 *            the parent object of the future reference (ENO in our case)
	 * @param bIsCreation
	 *            - Flag indicating if it is Create operation (vs Modify operation)
	 * @return the earliest object (or null) of the revisions set
	 * @throws VPLMIntegException
	 */
	public static VPLMBusObject getExistingBusObjToConnect(final VPLMIntegCollaborationSession inSession, final String inBusinessType, final String inName, final VPLMBusObject inParentBusObject, final boolean bIsCreation) throws VPLMIntegException {

		// With auto naming active, the name is not used and only the post attachment mapping
		// limits the search. Otherwise the name must already exist as a first revision, or null is
		// returned.
		VPLMBusObject oldestRevisionObj = null;

		if (inSession.getParamObject().isAutoNameSeriesActive(bIsCreation)) {

			// When Auto Naming Series is active, search without name and revision
			oldestRevisionObj = getExistingBusObjToConnect(inSession, inBusinessType, null, null, inParentBusObject, bIsCreation);
		} else {

			// Validate against the key
			final Set<VPLMBusObject> filteredCandidateSet = VPLMBusObject.findObjects(inSession.getContext(), inBusinessType, inName, null, null, "revision == first", true);
			// No first revision under this name means there is nothing to attach, so null is
			// returned without reading the mapping.
			if (!filteredCandidateSet.isEmpty()) {

				// Get the last major revision
				final VPLMBusObject validatedBusObject = filteredCandidateSet.iterator().next();
				// When several first revisions match, whichever element the set yields first is
				// used to gather the major revisions.
				final SortedSet<VPLMBusObject> allMajorRevisions = VPLMIntegRevisionUtil.getAllMajorRevisions(inSession.getContext(), validatedBusObject, true);
				final VPLMBusObject lastMajorRevisionObj = allMajorRevisions.last();

				// Only a production part latest revision fixes the search to one revision; for
				// other types the search spans all revisions.
				if (MatrixUtil.isENOTypeOfProductionPart(inSession.getContext(), lastMajorRevisionObj)) {

					// Find the oldest Major Revision which is of LCC ENO type
					VPLMBusObject oldestLCCMajorRevisionObj = null;
					// The last major revision is of production part type, so this loop always
					// stops at or before it and the object is never null afterwards. Example:
					// revisions A (other type), B and C (production part) give B.
					for (final VPLMBusObject majorRevision : allMajorRevisions) {

						oldestLCCMajorRevisionObj = majorRevision;
						if (MatrixUtil.isENOTypeOfProductionPart(inSession.getContext(), majorRevision)) {
							break;
						}
					}

					// Start with the oldestLCCMajorRevisionObj revision
					oldestRevisionObj = getExistingBusObjToConnect(inSession, inBusinessType, inName, oldestLCCMajorRevisionObj == null ? null : oldestLCCMajorRevisionObj.getSelectableValue("revision"), inParentBusObject, bIsCreation);
				} else {

					// Start with no revision for other ENO
					oldestRevisionObj = getExistingBusObjToConnect(inSession, inBusinessType, inName, null, inParentBusObject, bIsCreation);
				}
			}
		}
		return oldestRevisionObj;
	}

	/**
	 * Find the previous revisions of POR in the 3DS Collab Place, <br>
	 * (the set B of VPM:POR) <br>
	 * acting following <using user defined post attachment attributes mapping>: <br>
	 * If found object just take the oldest revision<br>
	 * 
	 * @param inSession
	 *            - contains the context
	 * @param inBusinessType
	 *            - the name of the type to find
	 * @param inName
	 *            - the name of the object to find
	 * @param inRevision
	 *            - the revision of the object to find (can be null)
	 * @param inParentBusObject
	 *            the parent object of the future reference (ENO in our case)
	 * @param bIsCreation
	 *            - Flag indicating if it is Create operation (vs Modify operation)
	 * @return the earliest object (or null) of the revisions set
	 * @throws VPLMIntegException
	 */
	public static VPLMBusObject getExistingBusObjToConnect(final VPLMIntegCollaborationSession inSession, final String inBusinessType, final String inName, final String inRevision, final VPLMBusObject inParentBusObject,
			final boolean bIsCreation) throws VPLMIntegException {

		// The parent is dereferenced here and must not be null. An empty mapping for the parent's
		// type leaves the result null and the result hash unchanged.
		final List<Map<String, String>> postAttachAttributeMapping = VPLMIntegParamObject.getPostAttachAttributeMapping(inSession.getContext(), inParentBusObject.getBasicTypeName(), bIsCreation);
		VPLMBusObject earliestRevisionObj = null;

		if (!postAttachAttributeMapping.isEmpty()) {

			String strPLMAttribType;
			String strENOAttribType;
			String strEnoAttributeValue;
			String strBusName = null;
			String strBusVault = null;

			final Map<String, String> parentENOSystemAttributesMap = VPLMIntegBOAttributeMapInfo.getSystemAttributeValues(inSession.getContext(), inParentBusObject);
			final StringBuilder whereClauseBuffer = new StringBuilder();

			for (final Map<String, String> postAttachTypeMappinMap : postAttachAttributeMapping) {

				final List<String> keyList = new ArrayList<>(postAttachTypeMappinMap.keySet());
				// Each mapping entry is read as one pair: its first key is the ENO attribute and
				// its value is the PLM attribute. Further keys in the same map are ignored.
				strENOAttribType = keyList.get(0);

				// Keys starting with "$$" name system attributes, which are read from the parent's
				// system attribute values instead of its attributes.
				if (strENOAttribType.indexOf("$$") == 0) {
					strEnoAttributeValue = parentENOSystemAttributesMap.get(strENOAttribType);
				} else {

					strEnoAttributeValue = inParentBusObject.getAttributeValue(strENOAttribType);
				}

				strPLMAttribType = postAttachTypeMappinMap.get(strENOAttribType);

				boolean isForcedSystemAttribute = false;

				if (strPLMAttribType.indexOf("$$") == 0) {

					// Two characters are dropped at each end, e.g. "$$owner$$" becomes "owner".
					strPLMAttribType = strPLMAttribType.substring(2, strPLMAttribType.length() - 2);
					isForcedSystemAttribute = true;
				}

				// Name and Vault become search arguments instead of where-clause terms. Name takes
				// the name argument, not the parent's value, so under auto naming it stays null.
				if (strPLMAttribType.equalsIgnoreCase("Name")) {

					strBusName = inName;
				} else if (strPLMAttribType.equalsIgnoreCase("Vault")) {

					strBusVault = strEnoAttributeValue;
				} else {

					// The separator is computed before the term is added, so the first term gets
					// none. Forced system terms go to the front in lower case, and the others are
					// appended. Example: mappings Color then $$owner$$ with values red and o give
					// "owner == const'o' && attribute[Color].value  == const'red'".
					final String andWhereClause = (whereClauseBuffer.length() > 0) ? " && " : "";
					// The value is quoted with a character that it does not hold, so that it cannot end
					// the constant; a value holding both quote characters cannot be searched.
					final String quote = String.valueOf(strEnoAttributeValue).indexOf('\'') < 0 ? "'" : "\"";
					if (String.valueOf(strEnoAttributeValue).contains(quote)) {
						throw new VPLMIntegException(inSession.getContext(), null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.PostAttachValueNotSearchable", new Object[] { strEnoAttributeValue, strENOAttribType, inParentBusObject });
					}
					if (isForcedSystemAttribute) {
						whereClauseBuffer.insert(0, strPLMAttribType.toLowerCase(Locale.ENGLISH) + " == const" + quote + strEnoAttributeValue + quote + andWhereClause);
					} else {
						whereClauseBuffer.append(andWhereClause).append("attribute[").append(strPLMAttribType).append("].value  == const").append(quote).append(strEnoAttributeValue).append(quote);
					}
				}
			}

			final String majorOrMinorSelect;
			final String whereClause;
			final VPLMBusEntityFilter VPMOrENOFilter;

			// For VPM references, only best-so-far revisions are searched and candidates are
			// ordered by major order. Other types are ordered by minor order.
			if (VPLMxIntegDictionaryUtilities.isKindOf(inSession.getContext(), inBusinessType, IRPCNaming.TYPE_VPMREFERENCE)) {

				final String andWhereClause = (whereClauseBuffer.length() > 0) ? " && " : "";
				whereClauseBuffer.insert(0, "isbestsofar" + andWhereClause);

				majorOrMinorSelect = "majororder";
				VPMOrENOFilter = VPMUtil.VPMEntityFilters.isVPMEntityVisibleInBOM(false);
			} else {

				majorOrMinorSelect = "minororder";
				VPMOrENOFilter = MatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(false);
			}
			whereClause = whereClauseBuffer.toString();

			// An empty type or revision becomes null so that findObjects does not filter on it.
			final String theMetaType = (inBusinessType != null && !inBusinessType.isEmpty()) ? inBusinessType : null;
			final String theRevision = (inRevision != null && !inRevision.isEmpty()) ? inRevision : null;
			final Set<VPLMBusObject> filteredCandidateSet = VPLMBusObject.findObjects(inSession.getContext(), theMetaType, strBusName, theRevision, strBusVault, whereClause, true);

			// When candidates remain after filtering on visibility, the result
			// is not usable here : generates an exception
			final Set<VPLMBusObject> notVisibleFilteredCandidateSet = VPLMBusCollections.getObjectFilteredSet(inSession.getContext(), filteredCandidateSet, VPMOrENOFilter);
			// The exception names the parent and the first remaining candidate, and no candidate
			// is returned.
			if (!notVisibleFilteredCandidateSet.isEmpty()) {
				// Get the 1st one
				final VPLMBusObject notVisibleFilteredObject = notVisibleFilteredCandidateSet.iterator().next();
				throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(inSession.getContext(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ConnObjectNotVisible", new Object[] { inParentBusObject, notVisibleFilteredObject }));
			}

			if (!filteredCandidateSet.isEmpty()) {

				// Choose 1st revision object
				final SortedSet<VPLMBusObject> candidateSet;
				final VPLMBusEntitySorter.SingleSorterAsInteger sorter = new VPLMBusEntitySorter.SingleSorterAsInteger(majorOrMinorSelect, true);
				candidateSet = VPLMBusCollections.getObjectSortedSet(inSession.getContext(), filteredCandidateSet, sorter);
				// This is null only if the sorted set is empty. Several candidates that are not
				// revisions of one another raise an error.
				earliestRevisionObj = getUnconnectedEarliestRevBusObj(inSession.getContext(), candidateSet, inParentBusObject);
			}
		}

		if (null != earliestRevisionObj) {

			// The parent is mapped to its attached object under OBJS_ATTACHED_BY_POST_ATTACHMENT.
			// getExistingVPMInstance and getExistingBOMInstance read this map to choose instances
			// to reuse. A later call for the same parent overwrites its entry.
			Map<VPLMBusObject, VPLMBusObject> attachedObjsMap = (Map<VPLMBusObject, VPLMBusObject>) inSession.getResultHash().get("OBJS_ATTACHED_BY_POST_ATTACHMENT");
			if (null == attachedObjsMap) {
				attachedObjsMap = new HashMap<>();
			}
			attachedObjsMap.put(inParentBusObject, earliestRevisionObj);
			inSession.getResultHash().put("OBJS_ATTACHED_BY_POST_ATTACHMENT", attachedObjsMap);
		}
		return earliestRevisionObj;
	}

	private static VPLMBusObject getUnconnectedEarliestRevBusObj(final Context context, final SortedSet<VPLMBusObject> inCandidateSet, final VPLMBusObject inParentBusObject) throws VPLMIntegException {

		// Find the oldest revision
		final VPLMBusObject oldestRevisionObj;
		// Zero candidates give null and one gives itself. With more, each must be a major revision
		// of the first candidate or MultiPleResults is thrown, so a match across unrelated objects
		// is never returned.
		if (inCandidateSet.isEmpty()) {

			oldestRevisionObj = null;
		} else if (inCandidateSet.size() <= 1) {

			oldestRevisionObj = inCandidateSet.first();
		} else {

			// Get the major revisions of the oldest candidate
			final VPLMBusObject validatedBusObject = inCandidateSet.first();
			final SortedSet<VPLMBusObject> allRevisions = VPLMIntegRevisionUtil.getAllMajorRevisions(context, validatedBusObject, true);

			// A candidate which is not a revision of the oldest one makes the result ambiguous
			for (final VPLMBusObject busObj : inCandidateSet) {
				if (!allRevisions.contains(busObj)) {

					throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.MultiPleResults", new Object[] { inParentBusObject });
				}
			}
			oldestRevisionObj = inCandidateSet.first();
		}

		return oldestRevisionObj;
	}

	/**
	 * Update the VPLM Controlled attribute of an existing instance
	 * 
	 * @param inEnoReference
	 *            - New reference eno object just created (Parent)
	 * @param inExistingRefConnection
	 *            - Reference object post attached(Child)
	 * @throws VPLMIntegException
	 */
	public static void updateRefAndInstVPMControlValue(final PLMxReferenceEntity inEnoReference, final VPLMBusObject inExistingRefConnection) throws VPLMIntegException {

		// Remove the VPLM control when it is still set
		if (null == inExistingRefConnection) {
			return;
		}

		// Any value other than "false" in any case, including a missing one, counts as still
		// controlled. The modeler update runs first, so the local copy changes only when that
		// update succeeded.
		if (!Boolean.FALSE.toString().equalsIgnoreCase(inExistingRefConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED))) {

			try {
				inEnoReference.updateAttribute("V_isVPLMControlled", "FALSE");
			} catch (PLMxModelerException e) {
				throw new VPLMIntegException(e);
			}
			// Update the local object
			inExistingRefConnection.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, Boolean.FALSE.toString());
		}
	}

	/**
	 * Find instances of the PLM object in VPM 3DS Place, <br>
	 * (the set B of VPM:Relations)<br>
	 * acting following the <relation between VPMInstance types and MBOMInstance type> <br>
	 * <br>
	 * 
	 * @return the earliest instance (or null) of the relations set
	 * @throws VPLMIntegException
	 */
	public static VPLMBusConnection getExistingVPMInstance(final VPLMIntegCollaborationSession inSession, final VPLMBusConnection businessConnection, final PLMxReferenceEntity inEnoReference, final boolean bCreateOperation,
			final Map inResultHash) throws VPLMIntegException {
		// Returns an existing ENO instance to reuse for this connection, or null. Both ends of the
		// connection must have been post attached under this result hash.
		VPLMBusConnection createdPLMInstance = null;

		// When no instance is attached to reference object (ref as child) then
		// no need to search for post attached instance
		if (businessConnection == null) {
			return createdPLMInstance;
		}

		// Get the attached objects map
		final Map<VPLMBusObject, VPLMBusObject> attachedObjsMap = (HashMap<VPLMBusObject, VPLMBusObject>) inResultHash.get("OBJS_ATTACHED_BY_POST_ATTACHMENT");

		// Get the instances created
		Set<VPLMBusConnection> connReverseSet = (Set<VPLMBusConnection>) inResultHash.get("VPM_RELS_ATTACHED_BY_POST_ATTACHMENT");
		if (null == connReverseSet) {
			// The claimed set is stored even when nothing is found, so later calls share it and
			// never return the same instance twice.
			connReverseSet = new HashSet<>(1);
			inResultHash.put("VPM_RELS_ATTACHED_BY_POST_ATTACHMENT", connReverseSet);
		}

		if (null != attachedObjsMap) {
			final Set<VPLMBusObject> attachedObjsSet = attachedObjsMap.keySet();

			// This case is when instance is attached to Part
			final VPLMBusObject foresidePart = businessConnection.getForesideObject();
			if (attachedObjsSet.contains(foresidePart)) {

				// This case is when instance is attached to Ref
				final VPLMBusObject backsideRefObj = businessConnection.getBacksideObject();
				if (!attachedObjsSet.contains(backsideRefObj)) {

					return createdPLMInstance;
				}

				final VPLMBusObject underlyingObject = new VPLMBusObject(inSession.getContext(), inEnoReference, 0);
				final String typeParentENO = underlyingObject.getBasicTypeName();

				// Only related objects whose SEL_ATT_VPM_IS_INBOM_USR value does not match 'false'
				// are navigated.
				final Map<VPLMBusObject, Set<VPLMBusConnection>> enoMBOMsets = underlyingObject.getOutgoingRelatedObjects(inSession.getParamObject().getNavigationRelation(inSession.getContext(), typeParentENO),
						"!(" + VPLMIntegrationConstants.SEL_ATT_VPM_IS_INBOM_USR + "smatch 'false')", null, null);

				outerBreak: for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> MBOMsetsEntry : enoMBOMsets.entrySet()) {
					final VPLMBusObject enoPart = MBOMsetsEntry.getKey();
					final Set<VPLMBusConnection> instanceSet = MBOMsetsEntry.getValue();

					for (final VPLMBusConnection existingEnoInstance : instanceSet) {

						// Get ENO relationship name between ENO PART and ENO
						// INSTANCE defined in properties
						final String enoRelName = inSession.getParamObject().getMappingRelationForRel(inSession.getContext(), businessConnection.getBasicTypeName(), bCreateOperation);
						final VPLMBusObject matchingInRefObject = attachedObjsMap.get(foresidePart);

						// Get the 1st element of the
						// associated resource whose
						// reference = currentDummyPart
						if ((null != matchingInRefObject) && (matchingInRefObject.equals(enoPart))) {
							// An instance is reused only if it is not yet claimed and no
							// enoRelName relationship ends at it (tomid). The first match wins and
							// is added to the claimed set below.
							if ((!connReverseSet.contains(existingEnoInstance)) && existingEnoInstance.matchWith("!tomid[" + enoRelName + "]")) {
								// Check whether the mapping relationship exists
								// between these two resources
								createdPLMInstance = existingEnoInstance;
								break outerBreak;
							}
						}
					}
				}
			}
		}

		if (createdPLMInstance != null) {

			connReverseSet.add(createdPLMInstance);
		}

		return createdPLMInstance;
	}

	/**
	 * Get all the instances already post attached in VPM, <br>
	 * (the set B of VPM:Instance)<br>
	 * acting following the <relation between VPMInstance types and MBOMInstance type> <br>
	 * <br>
	 * 
	 * @return the earliest (or null) VPMInstances of the set for each service part
	 * @throws VPLMIntegException
	 */
	public static VPLMBusConnection getExistingBOMInstance(final VPLMIntegCollaborationSession inSession, final VPLMBusConnection inBomConnection, final VPLMBusObject inEnoPart, final Map inResultHash, final boolean isCreation)
			throws VPLMIntegException {
		// This mirrors getExistingVPMInstance with its own claimed set. Unlike that method, it
		// requires an enoRelName relationship to start from the instance (frommid). The connection
		// is dereferenced and must not be null.
		VPLMBusConnection connectionToSet = null;

		// Get the attached objects map
		final Map<VPLMBusObject, VPLMBusObject> attachedObjsMap = (HashMap<VPLMBusObject, VPLMBusObject>) inResultHash.get("OBJS_ATTACHED_BY_POST_ATTACHMENT");

		// Get the instances created
		Set<VPLMBusConnection> connReverseSet = (Set<VPLMBusConnection>) inResultHash.get("BOM_RELS_ATTACHED_BY_POST_ATTACHMENT");
		if (null == connReverseSet) {
			connReverseSet = new HashSet<>(1);
			inResultHash.put("BOM_RELS_ATTACHED_BY_POST_ATTACHMENT", connReverseSet);
		}

		if (null != attachedObjsMap) {

			final VPLMBusObject fromMBOMObj = inBomConnection.getBacksideObject();
			final VPLMBusObject MBOMInstanceObj = inBomConnection.getForesideObject();

			final String enoRelName = inSession.getParamObject().getMappingRelationForRel(inSession.getContext(), inBomConnection.getBasicTypeName(), isCreation);
			final Set<VPLMBusObject> attachedObjsSet = attachedObjsMap.keySet();

			// Both ends of the BOM connection must have been post attached
			if (attachedObjsSet.contains(fromMBOMObj) && attachedObjsSet.contains(MBOMInstanceObj)) {

				// Get the instance in Parent ENO Part
				final String typeParentENO = inEnoPart.getBasicTypeName();
				// Only related objects whose SEL_ATT_ITG_IS_VPMVISIBLE value does not match
				// 'false' are navigated.
				final Map<VPLMBusObject, Set<VPLMBusConnection>> enoMBOMsets = inEnoPart.getOutgoingRelatedObjects(inSession.getParamObject().getNavigationRelation(inSession.getContext(), typeParentENO),
						"!(" + VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE + "smatch 'false')", null, null);

				outerBreak: for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> MBOMsetsEntry : enoMBOMsets.entrySet()) {
					final VPLMBusObject enoPart = MBOMsetsEntry.getKey();
					final Set<VPLMBusConnection> instanceSet = MBOMsetsEntry.getValue();

					for (final VPLMBusConnection refInstance : instanceSet) {

						final VPLMBusObject mbomEnoObj = attachedObjsMap.get(MBOMInstanceObj);
						if (null != mbomEnoObj && (mbomEnoObj.equals(enoPart))) {

							// Check whether the mapping relationship exists
							// between these two resources
							if ((!connReverseSet.contains(refInstance)) && refInstance.matchWith("frommid[" + enoRelName + "]")) {
								connectionToSet = refInstance;
								break outerBreak;
							}
						}
					}
				}
			}
		}

		if (connectionToSet != null) {

			connReverseSet.add(connectionToSet);
		}

		return connectionToSet;
	}

	/**
	 * Transfer Control
	 *
	 * @param inNewEnoInstancesList
	 * @throws VPLMIntegException
	 */
	public static void transferControlOfInstances(final List<VPLMBusConnection> inNewEnoInstancesList) throws VPLMIntegException {

		// Any value other than "false", including a missing one, is replaced by "false". Only
		// local attribute values are set; this method calls no modeler update.
		for (final VPLMBusConnection existingVPMInstance : inNewEnoInstancesList) {

			if (!Boolean.FALSE.toString().equalsIgnoreCase(existingVPMInstance.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED))) {

				existingVPMInstance.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED, Boolean.FALSE.toString());
			}
		}
	}
}
