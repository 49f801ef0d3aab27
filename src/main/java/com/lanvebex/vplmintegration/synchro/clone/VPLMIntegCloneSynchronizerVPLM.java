/*
 * Clones the published counterpart of the object a VPM reference was derived from, or reuses an
 * existing object in post-attachment mode, then links the result to the reference and copies its
 * attributes. synchClone drives the flow: getCloneOriginPublishedObj reads the derived-from
 * original through getVPMClonedOriginal and follows stRelation to its single related object,
 * revision checks can stop the flow, and then getExistingClone or cloneMatrixObject supplies the
 * object. Both paths link the object to its origin through connectCloneObjWithOriginObject. The
 * session supplies the context, reporter and result hash shared by every step, and publishClone
 * does nothing but return null.
 */
package com.lanvebex.vplmintegration.synchro.clone;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;

public class VPLMIntegCloneSynchronizerVPLM implements VPLMIntegCloneSyncItf {

	/**
	 * SynchClone
	 * 
	 * Method for cloning object and Synchronise attributes
	 * 
	 * @return the clone (or the existing object it was connected to) paired with
	 *         null, or null when no clone applies
	 * @throws VPLMIntegException
	 */
	@Override
	public Map.Entry<VPLMBusObject, PLMxEntityDef> synchClone(VPLMIntegCollaborationSession session, VPLMBusObject vpmRef,
			VPLMBusObject em6Proxy, String stRelation, VPLMBusObject em6RefOut) throws VPLMIntegException {
		final Context context = session.getContext();
		AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef> result = null;

		// A null origin means the reference has no usable derived-from original, or the original
		// has zero or several objects on stRelation, so there is nothing to clone.
		VPLMBusObject cloneOriginPublicationObj = getCloneOriginPublishedObj(context, vpmRef, stRelation);
		if (cloneOriginPublicationObj == null) {
			return null;
		}
		// A minor revision with a predecessor is neither cloned nor published
		if (null != VPLMIntegRevisionUtil.getPreviousMinorRevision(context, vpmRef)) {
			return null;
		}
		// Nor is a major revision whose previous major revision exists
		if (!VPLMIntegRevisionUtil.getPreviousMajorRevisions(context, vpmRef, true).isEmpty()) {
			return null;
		}
		// The clone takes the reference's V_Name attribute, and MatrixUtil generates a name only
		// when that value is null or empty.
		String newMatrixName = vpmRef.getAttributeValue(IRPCNaming.ATTRIB_V_NAME);
		if (null == newMatrixName || newMatrixName.isEmpty()) {
			newMatrixName = MatrixUtil.getNewMatrixBOName(session, vpmRef, null, null, null);
		}
		boolean bExist = false;
		VPLMBusObject newMatrix = null;
		// When post-attachment is active an existing object is tried first, and cloning is the
		// fallback only if none is found.
		boolean bAutoname = VPLMIntegParamObject.isPostAttachmentActive();
		if (bAutoname) {
			newMatrix = getExistingClone(session, newMatrixName, cloneOriginPublicationObj, vpmRef);
			if (null != newMatrix) {
				bExist = true;
			}
		}
		if (!bExist) {
			newMatrix = cloneMatrixObject(session.getContext(), newMatrixName, cloneOriginPublicationObj, session.getResultHash(), session.getReporter());
		}
		session.getReporter().setSyncCounters("Object clone created", newMatrix.getBasicTypeName(), 1);

		// Links the reused or cloned object to the reference with the same relationship type that
		// getCloneOriginPublishedObj looks up on an original.
		VPLMxIntegrationUtilities.addRelationship(context, stRelation, newMatrix, vpmRef);

		// The returned list holds the names of the attributes that changed, and the reporter
		// counts one update per call however many names it holds.
		List<String> attrList = MatrixUtil.synchronizeAttributes(session, vpmRef, em6Proxy, newMatrix, false, bAutoname);
		if (!attrList.isEmpty()) {
			session.getReporter().incrNumUpdated();
			StringBuffer stBuf = new StringBuffer();
			for (String string : attrList) {
				if (stBuf.length() > 0)
					stBuf.append(", ");
				// Removes every pair of consecutive dollar signs, so a name such as "a$$b" becomes
				// "ab".
				stBuf.append(string.replaceAll("[$][$]", ""));
			}
			stBuf.append(' ');
		}

		// Models are handled here only when no proxy was given, and "WEB" is passed through as is.
		if (em6Proxy == null) {
			// Take care of models
			VPLMIntegConfigurationUtilities.manageModels(session, vpmRef, newMatrix, "WEB");
		}

		if (null != newMatrix) {
			// The entry's value side is always null, so callers get only the object.
			result = new AbstractMap.SimpleEntry<>(newMatrix, null);
		}
		return result;
	}

	/**
	 * Clone new revision and Report update.
	 * 
	 * @param context    User session context
	 * @param newObjName name of the clone
	 * @param obj        VPLMBusObject to clone
	 * @param resultHash result hash used for reporting
	 * @param reporter   reporter, may be null
	 * @return VPLMBusObject equivalent to BusinessObject version clone.
	 * @throws VPLMIntegException Managed exception
	 */
	public VPLMBusObject cloneMatrixObject(Context context, String newObjName, VPLMBusObject obj, Map<String, Set<String>> resultHash, VPLMIntegrationReporter reporter)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegCloneSynchronizerVPLM.cloneMatrixObject");
		VPLMBusObject clone = null;
		String newNextRevision = null;
		// A revision is computed only when streamline is active, the source matches the Part type
		// and is not configured; in every other case null goes to createClone.
		if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(context) && obj.matchWithTypes(DomainConstants.TYPE_PART) && !VPLMIntegSynchronizerObject.isPartConfigured(context, obj)) {

			String strReleasePhase = obj.getAttributeValue("Release Phase");
			newNextRevision = VPLMxIntegrationUtilities.getRevisionSequence(context, strReleasePhase);
		}
		// The clone goes into the same vault as the source object.
		clone = obj.createClone(newObjName, newNextRevision, obj.getSelectableValue("vault"), true);
		
		// With no reporter only the success message is skipped, and the clone is still linked to
		// its source below.
		if(null != reporter) {
			String newRevision = VPLMIntegrationReporter.getTranslatedtypeName(context, clone.getBasicTypeName());
			String newObjInfoStr = newRevision + " " + newObjName + " " + newNextRevision;
			reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Clone", new Object[] { obj, newObjInfoStr });
		}

		connectCloneObjWithOriginObject(context, obj, clone);

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.cloneMatrixObject");
		return clone;
	}

	/**
	 * Runs the connectClonedObject JPO as super user with the source and clone IDs packed as a
	 * map, and wraps any exception in VPLMIntegException so callers handle a single exception
	 * type.
	 */
	private void connectCloneObjWithOriginObject(Context context, VPLMBusObject originalObject, VPLMBusObject clonedObject) throws VPLMIntegException {
		Map<String, String> programMap = new HashMap<String, String>();
		programMap.put("SourcePartID", originalObject.getIdForADK());
		programMap.put("ClonedPartID", clonedObject.getIdForADK());

		try {
			MatrixUtil.callJPOasSuperUser(context, "emxCommonPart", "connectClonedObject", new String[0], JPO.packArgs(programMap));
		} catch (Exception x) {
			throw new VPLMIntegException(x);
		}
	}

	/**
	 * Looks for an existing object of the origin's type to reuse, searching without a name when
	 * the auto-name series is active. A match is linked to the origin exactly like a fresh clone
	 * and reported, and when nothing matches null is returned and the caller clones instead.
	 */
	private VPLMBusObject getExistingClone(VPLMIntegCollaborationSession session, String newMatrixName, VPLMBusObject cloneOriginPublicationObj, VPLMBusObject vpmRef) throws VPLMIntegException {
		// In autoname case we synchronize with existing object
		VPLMBusObject existingClone = null;
		String newRevision = null; // Not yet useful on MATRIX
		String customerName = newMatrixName;// Not yet useful on MATRIX
		if (session.getParamObject().isAutoNameSeriesActive(false)) // in autoname mode just set name to null
			customerName = null;
		existingClone = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(session, cloneOriginPublicationObj.getBasicTypeName(), customerName, newRevision, vpmRef, false);
		if (null != existingClone) {
			connectCloneObjWithOriginObject(session.getContext(), cloneOriginPublicationObj, existingClone);
			session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected",
					new Object[] { vpmRef, existingClone });
		}
		return existingClone;
	}

	/**
	 * Yields a result only when stRelation is non-null, an original exists, and exactly one object
	 * reaches it through stRelation; zero or several matches give null.
	 */
	private VPLMBusObject getCloneOriginPublishedObj(Context context, VPLMBusObject em6Obj, String stRelation) throws VPLMIntegException {
		VPLMBusObject extrapolatedvpmReferences = null;
		VPLMBusObject vpmLogicalClonedOrigin = getVPMClonedOriginal(context, em6Obj);
		if (vpmLogicalClonedOrigin != null && null != stRelation) {
			Map<?, ?> maplvpmRefs = vpmLogicalClonedOrigin.getIngoingRelatedObjects(stRelation, null, null, null);
			Set<?> setvpmRefs = maplvpmRefs.keySet();

			if (setvpmRefs.size() == 1) {
				extrapolatedvpmReferences = (VPLMBusObject) setvpmRefs.iterator().next();
			}
		}
		return extrapolatedvpmReferences;
	}

	/**
	 * Return the original the object was derived from if it exists and is not the
	 * same version, else null
	 *
	 * @param context
	 * @param em6Obj
	 * @return the cloned original or null
	 * @throws VPLMIntegException
	 */
	public static VPLMBusObject getVPMClonedOriginal(Context context, VPLMBusObject em6Obj) throws VPLMIntegException {
		VPLMBusObject VPMOriginalBO = null;
		String strDerivedFrom = em6Obj.getAttributeValue(IRPCNaming.ATTRIB_V_DERIVED_FROM);
		if ((strDerivedFrom != null) && !strDerivedFrom.isEmpty()) {
			// The derived-from attribute value is used directly as the identifier for opening the
			// original.
			VPMOriginalBO = new VPLMBusObject(context, strDerivedFrom);
		}
		if (null != VPMOriginalBO) {
			// An identifier that points to no existing object is treated as having no original.
			if (!VPMOriginalBO.exists()) {
				VPMOriginalBO = null;
			} else {
				// If same version of original case, then no flow
				String clonedOriginalVersionId = em6Obj.getSelectableValue("versionid");
				String currentVersionId = VPMOriginalBO.getSelectableValue("versionid");
				// Equal version ids mean the object and its original are the same version, so
				// there is no clone flow; if either id is null the original is kept.
				if ((null != clonedOriginalVersionId) && (null != currentVersionId) && clonedOriginalVersionId.equals(currentVersionId)) {
					VPMOriginalBO = null;
				}
			}
		}

		return VPMOriginalBO;
	}

	@Override
	public Map.Entry<VPLMBusObject, PLMxEntityDef> publishClone(VPLMIntegCollaborationSession session, VPLMBusObject vpmLogicalClonedOrigin, VPLMBusObject em6Proxy, String stRelation, VPLMBusObject em6Ref)
			throws VPLMIntegException {
		// Publishing a clone is not handled by this synchronizer, and it always returns null.
		return null;

	}

}
