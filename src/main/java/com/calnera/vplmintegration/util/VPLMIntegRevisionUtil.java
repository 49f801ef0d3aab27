package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntitySorter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

/**
 * Utility class to get the Obj Revisions
 */
public final class VPLMIntegRevisionUtil {

	/*
	 * Private constructor
	 */
	private VPLMIntegRevisionUtil() {
		super();
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return previous major revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getPreviousMajorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {
		// The input object itself is excluded. Parts walk the previous-revision chain sorted by
		// minor order. References query best-so-far revisions of the same version with a lower
		// major order.
		final SortedSet<VPLMBusObject> revisionsChecked;
		final Set<VPLMBusObject> reusableObjectSet;
		final VPLMBusEntitySorter.SingleSorterAsInteger sorter;

		if(!inRefBusObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
			// The type is a part
			reusableObjectSet = new HashSet<VPLMBusObject>();
			// The walk ends when no previous object is returned, so every earlier revision is
			// collected, not only the nearest.
			for (VPLMBusObject prevRevision = inRefBusObject.getRevisionPreviousObject(); prevRevision != null; prevRevision = prevRevision.getRevisionPreviousObject()) {
				reusableObjectSet.add(prevRevision);
			}
			sorter = new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isValidationMode);
		}
		else {
			// Reference objects : search the best so far revisions of the same version
			final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] {"type", "versionid", "majororder"}));
			final String strVersionId = reviMap.get("versionid");
			final String strMajorOrder = reviMap.get("majororder");

			// The strict less-than leaves out the input. Example: for major order 3, best-so-far
			// revisions with major orders 1 and 2 are returned if they exist.
			final String strReviWhereClause = "versionid == const'" + strVersionId + "' && isbestsofar == true && majororder < const'" + strMajorOrder + "'";
			reusableObjectSet = VPLMBusObject.findObjects(context, reviMap.get("type"), null, null, null, strReviWhereClause, false);
			sorter = new VPLMBusEntitySorter.SingleSorterAsInteger("majororder", isValidationMode);
		}

		revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, reusableObjectSet, sorter);
		return revisionsChecked;
	}

	/**
	 * Get Filtered Previous Major Revisions. When the legacy process is not active
	 * and the object is an ENO of production part type, only the previous major
	 * revisions of production part type are kept.
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return previous major revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getFilteredPreviousMajorRevisions(final Context context, final VPLMBusObject inRefBusObject,
			final boolean isValidationMode) throws VPLMIntegException {

		SortedSet<VPLMBusObject> prevMajorRevisions = VPLMIntegRevisionUtil.getPreviousMajorRevisions(context, inRefBusObject,
				isValidationMode);
		// A TreeSet built from a sorted set keeps its ordering, so the removals below act on this
		// copy only, not on the set just returned.
		SortedSet<VPLMBusObject> revisionsChecked = new TreeSet<>(prevMajorRevisions);

		// With the legacy process, the revisions are kept as they are
		if (!VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive(context)) {

			// Filtering applies only when the input is of production part type; revisions of other
			// types are then dropped. Example: previous revisions A (production part) and B
			// (other) leave only A.
			final boolean isENOTypeLCC = MatrixUtil.isENOTypeOfProductionPart(context, inRefBusObject);
			if (isENOTypeLCC) {
				//We filter on LCC type
				for (final Iterator<VPLMBusObject> iterator = revisionsChecked.iterator(); iterator.hasNext();) {
					final VPLMBusObject deletedRevisionObj = iterator.next();
					final boolean isDeletedObjTypeLCC = MatrixUtil.isENOTypeOfProductionPart(context, deletedRevisionObj);
					if (!isDeletedObjTypeLCC) {
						// Previous revision is not of type LCC.
						iterator.remove();
					}
				}
			}
		}

		return revisionsChecked;
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return previous minor revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getPreviousMinorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {

		// Earlier minor revisions share the version and major id and have a lower minor order, so
		// the input itself is excluded.
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "type", "minororder", "versionid", "majorid" }));
		final String strMinorOrder = reviMap.get("minororder");
		final String strVersionId = reviMap.get("versionid");
		final String strMajorId = reviMap.get("majorid");

		final String strReviWhereClause = "versionid == const'" + strVersionId + "' && majorid == const'" + strMajorId + "' && minororder < const'" + strMinorOrder + "'";
		final Set<VPLMBusObject> resultList = VPLMBusObject.findObjects(context, reviMap.get("type"), null, null, null, strReviWhereClause, false);

		final SortedSet<VPLMBusObject> revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, resultList, new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isValidationMode));
		return revisionsChecked;
	}

	/**
	 * return the previous minor revision adjacent to input object.
	 * @param context
	 * @param inRefBusObject
	 */
	public static VPLMBusObject getPreviousMinorRevision(final Context context, final VPLMBusObject inRefBusObject) throws VPLMIntegException {
		
		VPLMBusObject mPreviousMinorRevision = null;
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "previousminor.physicalid", "previousminor.id" }));
		final String sPreviousMinorPhysicalId = reviMap.get("previousminor.physicalid");
		final String sPreviousMinorRevisionId = reviMap.get("previousminor.id");
		// An empty physical id means there is no previous minor revision, so null is returned.
		if (!sPreviousMinorPhysicalId.isEmpty()) {
			mPreviousMinorRevision = new VPLMBusObject(context, sPreviousMinorPhysicalId, sPreviousMinorRevisionId);
		}
		return mPreviousMinorRevision;
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return all major revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getAllMajorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {

		// Unlike the previous and next queries, this one includes the input when it matches. Parts
		// take every object of the version sorted by minor order; references take only best-so-far
		// ones sorted by major order.
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "type", "versionid" }));
		final String strVersionId = reviMap.get("versionid");
		final String strMetaType = reviMap.get("type");

		final String strReviWhereClause;
		final String strSortSelect;
		final VPLMBusEntitySorter.SingleSorterAsInteger selectionComparator;

		if (!inRefBusObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {

			// The filter is done with original item
			strReviWhereClause = "versionid == const'" + strVersionId + "'";
			strSortSelect = "minororder";
			selectionComparator = new VPLMBusEntitySorter.SingleSorterAsInteger(strSortSelect, isValidationMode);
		} else {

			// Reference objects : keep only the best so far revisions
			strReviWhereClause = "versionid == const'" + strVersionId + "' && isbestsofar == true";
			strSortSelect = "majororder";
			selectionComparator = new VPLMBusEntitySorter.SingleSorterAsInteger(strSortSelect, isValidationMode);
		}

		final Set<VPLMBusObject> resultList = VPLMBusObject.findObjects(context, strMetaType, null, null, null, strReviWhereClause, false);
		final SortedSet<VPLMBusObject> revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, resultList, selectionComparator);
		return revisionsChecked;
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return all minor revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getAllMinorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {
		
		// The query matches the same version and major id, so the input itself is included, sorted
		// by minor order.
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "type", "versionid", "majorid" }));
		final String strVersionId = reviMap.get("versionid");
		final String strMajorId = reviMap.get("majorid");

		// The filter is done with original item
		final String strReviWhereClause = "versionid == const'" + strVersionId + "' && majorid == const'" + strMajorId + "'";
		final Set<VPLMBusObject> resultList = VPLMBusObject.findObjects(context, reviMap.get("type"), null, null, null, strReviWhereClause, false);
		final SortedSet<VPLMBusObject> revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, resultList, new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isValidationMode));
		return revisionsChecked;
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return next major revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getNextMajorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {

		Set<VPLMBusObject> reusableObjectSet;
		VPLMBusEntitySorter.SingleSorterAsInteger selectionComparator;

		// This mirrors getPreviousMajorRevisions towards later revisions, and the input is
		// excluded. Parts walk the next-revision chain to its end.
		if (!inRefBusObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {

			// The type is a part
			reusableObjectSet = new HashSet<VPLMBusObject>();
			for (VPLMBusObject prevRevision = inRefBusObject.getRevisionNextObject(); prevRevision != null; prevRevision = prevRevision.getRevisionNextObject()) {
				reusableObjectSet.add(prevRevision);
			}

			selectionComparator = new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isValidationMode);
		} else {

			// Reference objects : search the best so far revisions of the same version
			final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "type", "versionid", "majororder" }));
			final String strVersionId = reviMap.get("versionid");
			final String strMajorOrder = reviMap.get("majororder");

			// The strict greater-than leaves out the input. Example: for major order 2,
			// best-so-far revisions with major orders 3 and above are returned.
			final String strReviWhereClause = "versionid == const'" + strVersionId + "' && isbestsofar == true && majororder > const'" + strMajorOrder + "'";
			reusableObjectSet = VPLMBusObject.findObjects(context, reviMap.get("type"), null, null, null, strReviWhereClause, false);
			selectionComparator = new VPLMBusEntitySorter.SingleSorterAsInteger("majororder", isValidationMode);
		}

		final SortedSet<VPLMBusObject> revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, reusableObjectSet, selectionComparator);
		return revisionsChecked;
	}

	/**
	 * @param context
	 * @param inRefBusObject
	 * @param isValidationMode
	 * @return next minor revisions of the object.
	 * @throws VPLMIntegException
	 */
	public static SortedSet<VPLMBusObject> getNextMinorRevisions(final Context context, final VPLMBusObject inRefBusObject, final boolean isValidationMode) throws VPLMIntegException {
		
		// These are later minor revisions of the same major revision, and the input itself is
		// excluded.
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "type", "minororder", "versionid", "majorid" }));
		final String strMinorOrder = reviMap.get("minororder");
		final String strVersionId = reviMap.get("versionid");
		final String strMajorId = reviMap.get("majorid");

		final String strReviWhereClause = "versionid == const'" + strVersionId + "' && majorid == const'" + strMajorId + "' && minororder > const'" + strMinorOrder + "'";
		final Set<VPLMBusObject> resultList = VPLMBusObject.findObjects(context, reviMap.get("type"), null, null, null, strReviWhereClause, false);
		final SortedSet<VPLMBusObject> revisionsChecked = VPLMBusCollections.getObjectSortedSet(context, resultList, new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isValidationMode));
		return revisionsChecked;
	}

	
	/**
	 * Return the next minor revision adjacent to input object.
	 * @param context
	 * @param inRefBusObject
	 */
	public static VPLMBusObject getNextMinorRevision(final Context context, final VPLMBusObject inRefBusObject) throws VPLMIntegException {
		VPLMBusObject nextMinorRevision = null;
		final Map<String, String> reviMap = inRefBusObject.getSelectablesValue(Arrays.asList(new String[] { "nextminor.physicalid", "nextminor.id" }));
		final String strNMRevisoPhyId = reviMap.get("nextminor.physicalid");
		final String strNMRevisoId = reviMap.get("nextminor.id");

		// An empty physical id means there is no next minor revision, so null is returned.
		if (!strNMRevisoPhyId.isEmpty()) {
			nextMinorRevision = new VPLMBusObject(context, strNMRevisoPhyId, strNMRevisoId);
		}

		return nextMinorRevision;
	}
}
