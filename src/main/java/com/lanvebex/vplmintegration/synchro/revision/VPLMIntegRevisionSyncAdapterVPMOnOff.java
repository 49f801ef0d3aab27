/*
 * Matches a VPM revision being published to Matrix business object revisions, and builds any
 * missing Matrix revisions between them. publishRevisions first asks
 * connectExistingMatrixBOwithBSFVpmMinor for a Matrix object already web-linked to a minor
 * revision. Failing that, it walks the previous major revisions, stacking each one that has no
 * Matrix candidates, until it reaches one that has candidates. It then pops the stack from the
 * most recently stacked revision down to the revision to publish, reusing or revising the next
 * Matrix major revision each time and linking it by Part Specification. The session's result hash
 * is shared state: it is passed to every report message and collects the FROM_TO_IDS_TO_DISCONNECT
 * pairs.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSynchronizerVPLM;
import com.lanvebex.vplmintegration.util.objectsync.VPLMIntegObjectSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;

import matrix.db.Context;

/**
 * publishRevisions is the entry point; the other members are helpers it calls, two of them public
 * static so they can be called with no adapter instance.
 */
public class VPLMIntegRevisionSyncAdapterVPMOnOff extends VPLMIntegRevisionSyncAdapterVPM {

	@Override
	public List<Entry<VPLMBusObject, PLMxEntityDef>> publishRevisions(VPLMIntegCollaborationSession session,
			VPLMBusObject I3DXRevisionToPublish, Map<VPLMBusObject, Set<VPLMBusObject>> I3DXPreviousRevisionAdapterMap, String relType)
			throws VPLMIntegException {

		// Holds at most one entry when returned: either the Matrix object found directly, or the
		// Matrix revision matched in the last loop pass, because the propagation loop clears the
		// list on each pass.
		List<Entry<VPLMBusObject, PLMxEntityDef>> result = new ArrayList<>();
		
		VPLMIntegTraceUtil.trace(session.getContext(),
				">> VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		
		// Holds VPM revisions that still need a Matrix revision; the revision to publish sits at
		// the bottom, so it is popped last, after every unmatched previous revision pushed above
		// it.
		Stack<VPLMBusObject> I3DXObjectRevisionsStack = new Stack<>();

		I3DXObjectRevisionsStack.push(I3DXRevisionToPublish);

		Set<VPLMBusObject> I3DXCandidates = new HashSet<>();

		// recherche de la mineure dans les BO Matrix
		// si on trouve une majeure déjà connectée à une
		// mineure ENGAdapter :
		// 		on s'arrête là, on n'a pas besoin de faire + de synchro
		VPLMBusObject O1BO = connectExistingMatrixBOwithBSFVpmMinor(session, I3DXRevisionToPublish);
		// A Matrix object already web-linked to any minor revision of this VPM object ends the
		// work, because that call has already moved the link's foreside and copied the attributes.
		if (null != O1BO) {
			result.add(new SimpleEntry<>(O1BO, null));
			return result;
		}
		
		// recherche de la mineure dans le BO VPM voisin de la famille
		for (VPLMBusObject I3DXPreviousRevisionToPublish : VPLMIntegRevisionUtil.getPreviousMajorRevisions(session.getContext(),
				I3DXRevisionToPublish, false)) {
			// Candidates come from up to three sources, each tried only if the one before gave
			// null or empty: the caller's map, then objects linked in through relType, then the
			// web-link search on that previous revision.
			I3DXCandidates = I3DXPreviousRevisionAdapterMap.get(I3DXPreviousRevisionToPublish);
			if (null == I3DXCandidates || I3DXCandidates.isEmpty()) {
				I3DXCandidates = I3DXPreviousRevisionToPublish
						.getIngoingRelatedObjects(relType, null,
								null, null).keySet();
			}
			if (null == I3DXCandidates || I3DXCandidates.isEmpty()) {
				// Revision de Famille non reliée à
				// l'Objet mineur mais la derniere revision a un lien entre le
				// BO VPM et un BO Matrix
				O1BO = connectExistingMatrixBOwithBSFVpmMinor(session, I3DXPreviousRevisionToPublish);
				if (null != O1BO) {
					I3DXCandidates = new HashSet<>();
					I3DXCandidates.add(O1BO);
				}
			}
			// The search stops at the first previous revision that has candidates, and that
			// revision is not stacked; revisions with none are stacked so that each gets a Matrix
			// revision on the way back.
			if (I3DXCandidates != null && !I3DXCandidates.isEmpty()) {
				break;
			}
			I3DXObjectRevisionsStack.push(I3DXPreviousRevisionToPublish);
		}
		Set<VPLMBusObject> O1BORevisionsToUpdate = null;
		
		VPLMBusObject O1BOMinorRevision = null;
		if (I3DXCandidates != null && !I3DXCandidates.isEmpty()) {
			// on prend UNE mineure par famille

			VPLMBusObject O1BOCandidate = I3DXCandidates.iterator().next();

			// The first candidate sets the filter: if it has a production part revision, only
			// candidates of a production part type are kept, otherwise all pass. Which candidate
			// comes first depends on the set's iteration order.
			boolean bHasPartRev = MatrixUtil.hasAProductionPartRevision(session.getContext(), O1BOCandidate);

			O1BORevisionsToUpdate = new HashSet<>(I3DXCandidates.size());
			for (VPLMBusObject o1BORevisionToUpdate : I3DXCandidates) {
				if ( (bHasPartRev && MatrixUtil.isENOTypeOfProductionPart(
						session.getContext(), o1BORevisionToUpdate))
						|| !bHasPartRev) {
					// Controler ici que la famille I3DX a une rev de CLONE et que une
					// autre rev. est reliée à une BO Cloné et que la relation
					// CloneOf est déjà synchro
					if (I3DXCandidates.size() > 1) {
						// si le candidat est un CLONE
						VPLMBusObject O1BOCloneOf = MatrixUtil.getCloneOriginalObject(
								o1BORevisionToUpdate);
						VPLMBusObject i3DXCloneOf = VPLMIntegCloneSynchronizerVPLM.getVPMClonedOriginal(session.getContext(), I3DXRevisionToPublish);
						// With several candidates, one that has a clone original is held back
						// while the VPM revision has no cloned original yet, so the Clone Of
						// relation can be synchronized first.
						if (null != O1BOCloneOf ) {
							if (null == i3DXCloneOf) {
								// on doit laisser le temps à la relation CLONE OF
								// d'être synchronisée
								continue;
							}
						}
						O1BORevisionsToUpdate.add(o1BORevisionToUpdate);
					} else {
						O1BORevisionsToUpdate.add(o1BORevisionToUpdate);
					}
				}
			}
			// The kept candidate with the lowest minor order becomes the starting Matrix revision;
			// an empty kept set gives null and also skips the loop below.
			O1BOMinorRevision = getRelatedObjectFromList(O1BORevisionsToUpdate);
		} else if (I3DXObjectRevisionsStack.size() > 1) {
			// Some revisions were stacked but none had candidates: the top entry is dropped and
			// the revision to publish goes through the generic object synchronizer.
			// O1BORevisionsToUpdate stays null here, so the propagation loop does not run and the
			// result stays empty.
			I3DXObjectRevisionsStack.pop();

			Map<String, Object> resultMap = VPLMIntegObjectSynchronizerFactory
					.getObjectSynchronizer(session.getContext(), session.getParamObject(),
							I3DXRevisionToPublish)
					.publish(session, I3DXRevisionToPublish, null, null, relType);
			if (resultMap != null) {
				// The created Matrix object is read from the MAPPED_BUSINESS_OBJECT key of the
				// synchronizer's result map and counted as one processed and one created revision.
				O1BOMinorRevision = (VPLMBusObject) resultMap
						.get("MAPPED_BUSINESS_OBJECT");
				if (session.getReporter() != null) {
					session.getReporter().incrNumProcessed();
					session.getReporter().incrNumCreated();
					session.getReporter().setSyncCounters("Object revision created",
							O1BOMinorRevision.getBasicTypeName(), 1);
				}
			}
		}

		// on propage ça aux autre sources VPM connectées à 
		// O1BOMinorRevisionsToUpdate a la mineure
		if (null != O1BORevisionsToUpdate && !O1BORevisionsToUpdate.isEmpty()) {
	
			VPLMBusObject  I3DXLastObjectRevision = null;

			// Set to true when an existing next Matrix revision is reused, which selects the
			// ExistingBOConnected message instead of Success.Revision; it is reset at the end of
			// each pass.
			boolean isNewRevision = false;
			// Example: publishing R3 with candidates on R1, and previous revisions returned as R2
			// then R1, leaves R2 above R3, so R2 is matched from R1's Matrix revision first and R3
			// from R2's.
			while (!I3DXObjectRevisionsStack.isEmpty()) {
				result.clear();
				I3DXLastObjectRevision = I3DXObjectRevisionsStack.pop();
				VPLMBusObject O1BONextRevision = null;
				// In post-attachment mode the next Matrix revision comes from the post-attachment
				// lookup; otherwise it is the first of the next major revisions after the current
				// Matrix revision.
				if(VPLMIntegParamObject.isPostAttachmentActive()){
					O1BONextRevision = getPostAttachmentNextRevToSync(session, O1BOMinorRevision, I3DXLastObjectRevision);
				}else{
					SortedSet<VPLMBusObject> O1BOExistingRevisions = VPLMIntegRevisionUtil.getNextMajorRevisions(session.getContext(), O1BOMinorRevision,true);
					if (!O1BOExistingRevisions.isEmpty()) {
						O1BONextRevision = O1BOExistingRevisions.first();
					}
				}
				if (null != O1BONextRevision ) {
					isNewRevision = true;
				}
				try {
					// With no next revision available, a new one is revised from the current
					// Matrix revision and added to the set to update, and its auto-created
					// navigation connections are remapped onto the instances of the popped VPM
					// revision.
					if (null == O1BONextRevision ) {
						O1BONextRevision = O1BOMinorRevision.createRevision(true);
						O1BORevisionsToUpdate.add(O1BONextRevision);
						String relName = session.getParamObject().getNavigationRelation(
								session.getContext(), O1BONextRevision.getBasicTypeName());
						List<VPLMBusConnection> autoMappedLinks = new ArrayList<>(O1BONextRevision
								.getOutgoingConnections(relName, null));
						if (null != autoMappedLinks && !autoMappedLinks.isEmpty()) {
							remapAutocreatedInstancesWebcnx(session, new HashSet<>(autoMappedLinks), I3DXLastObjectRevision);
						}
					}
					// Whether reused or created, the next Matrix revision is linked to the popped
					// VPM revision by Part Specification. A failure in the revise, remap or link
					// step is rethrown as a VPLMIntegException carrying the ReviseObject message
					// and the cause text.
					VPLMxIntegrationUtilities.addRelationship(session.getContext(), DomainConstants.RELATIONSHIP_PART_SPECIFICATION,
							O1BONextRevision, I3DXLastObjectRevision);
				} catch (Exception e) {
					throw new VPLMIntegException(
							VPLMIntegrationReporter.getMessage(session.getContext(),
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Error.ReviseObject",
									new Object[] { O1BOMinorRevision, e.getLocalizedMessage() })
									 + '\n' + e.getLocalizedMessage());
				}
				
				if (null != O1BONextRevision) {
					// Dropping the previous Matrix revision keeps it attached to the older VPM
					// revision during the relinking below.
					O1BORevisionsToUpdate.remove(O1BOMinorRevision);
					for (VPLMBusObject O1BORevisionToUpdate : O1BORevisionsToUpdate) {
						// 1) on vérifie que la relation majeure N-1 existe sur l'objet
						boolean bfound = false;
						// Each PLMCoreReference reached by Part Specification, other than the
						// popped VPM revision, is queued as a (Matrix revision, linked object)
						// pair in the FROM_TO_IDS_TO_DISCONNECT list, which is created on first
						// use; the link to the popped revision is added only if it is absent.
						for (VPLMBusObject O1BOLinkedMajor : O1BORevisionToUpdate
								.getOutgoingRelatedObjects(
										DomainConstants.RELATIONSHIP_PART_SPECIFICATION,
										null, IRPCNaming.TYPE_PLMCOREREFERENCE, null)
								.keySet()) {
							if (O1BOLinkedMajor.equals(I3DXLastObjectRevision)) {
								bfound = true;
							} else {
								// si il y a une autre que la précédente
								// je la détache et je me chaine sur la précédente
								List<Entry<VPLMBusObject, VPLMBusObject>> list = (List<Entry<VPLMBusObject, VPLMBusObject>>) session.getResultHash().get("FROM_TO_IDS_TO_DISCONNECT");
								if (null == list) {
									list = new ArrayList<Entry<VPLMBusObject,VPLMBusObject>>();
									session.getResultHash().put("FROM_TO_IDS_TO_DISCONNECT", list);
								}
								list.add(new SimpleEntry<VPLMBusObject, VPLMBusObject>(O1BORevisionToUpdate, O1BOLinkedMajor));
							}
						}
						if (!bfound) {
							VPLMxIntegrationUtilities.addRelationship(session.getContext(), DomainConstants.RELATIONSHIP_PART_SPECIFICATION,
									O1BORevisionToUpdate, I3DXLastObjectRevision);
						}
					}
					// Counted as created even when an existing revision was reused.
					if (session.getReporter() != null) {
						session.getReporter().incrNumCreated();
						session.getReporter().setSyncCounters("Object revision created",
								O1BONextRevision.getBasicTypeName(), 1);
					}
					if (session.getReporter() != null) {
						if(isNewRevision == false) {
							session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
									"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Revision",
									new Object[] { O1BOMinorRevision, O1BONextRevision});
						}else {
							session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
									"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected",
									new Object[] {O1BONextRevision, I3DXLastObjectRevision });
						}
					}
					// synchro des attributs sur toutes les rev MM
					MatrixUtil.synchronizeAttributes(session, I3DXLastObjectRevision,
							null, O1BONextRevision, false, true);
					
					result.add(new SimpleEntry<>(O1BONextRevision, null));
				}
				// The Matrix revision just matched becomes the base for the next, newer VPM
				// revision popped from the stack.
				O1BOMinorRevision = O1BONextRevision;
				isNewRevision = false;
			}
		}
		VPLMIntegTraceUtil.trace(session.getContext(),
				"<< VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		
		return result;
	}


	/** Recherche l'objet dans la liste avec le minorOrder plus petit
	 * @param setBORevisions
	 * @return
	 * @throws VPLMIntegException
	 */
	private static VPLMBusObject getRelatedObjectFromList(Set<VPLMBusObject> setBORevisions)
			throws VPLMIntegException {
		// Keeps the revision with the smallest minororder, the first one seen winning ties; minor
		// orders 3, 1, 2 give the one with 1. An empty set returns null, and a non-numeric
		// minororder makes Integer.valueOf throw NumberFormatException.
		VPLMBusObject boResult = null;
		for (VPLMBusObject boObjectRevision : setBORevisions) {
			if (null == boResult) {
				boResult = boObjectRevision;
			} else {
				String sTemp1 = boObjectRevision.getSelectableValue("minororder");
				String sTemp0 = boResult.getSelectableValue("minororder");
				if (Integer.valueOf(sTemp1).intValue() < Integer.valueOf(sTemp0).intValue()) {
					boResult = boObjectRevision;
				}
			}
		}
		return boResult;
	}

	/**
	 * Unpacks the session's context, result hash, parameters and reporter for the static search
	 * below.
	 */
	private VPLMBusObject connectExistingMatrixBOwithBSFVpmMinor(VPLMIntegCollaborationSession session, VPLMBusObject
			I3DXObject) throws VPLMIntegException {
		return connectExistingMatrixBOwithBSFVpmMinor( session.getContext(), session.getResultHash(), session.getParamObject(), session.getReporter(), I3DXObject);
	}

	/**
	 * Re-points links from the auto-created connections of a new Matrix revision to the VPM
	 * revision's instances. The mapping relation name comes from the first link's type. Each
	 * existing connection is recorded by its target's logicalid and deleted, then recreated as
	 * super user toward the instance of I3DXLastObjectRev that has the same logicalid.
	 */
	public static void remapAutocreatedInstancesWebcnx(VPLMIntegCollaborationSession session, Set<VPLMBusConnection> setWebLinksConnect,
			VPLMBusObject I3DXLastObjectRev) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(session.getContext(),
				">> VPMUtil.remapAutocreatedInstancesWebcnx");

		Map<String, VPLMBusConnection> mapBOLinks = new HashMap<>();

		if (!setWebLinksConnect.isEmpty()) {
			VPLMBusConnection i3DXLink = setWebLinksConnect.iterator().next();
			String I3DXLastObjectRevLinks = i3DXLink.getBasicTypeName();
			String I3DXMatrixInstanceRel = session.getParamObject().getMappingRelationForRel(
					session.getContext(), I3DXLastObjectRevLinks, true);
			for (VPLMBusConnection existingInstanceWeblink : setWebLinksConnect) {
				Set<VPLMBusConnection> m1BOInstances = existingInstanceWeblink.getOutgoingConnections(
						I3DXMatrixInstanceRel, null);
				for (VPLMBusConnection m1BOInstance : m1BOInstances) {
					// Keyed by logicalid, so if two deleted connections share a logicalid, only
					// the web link recorded last is kept.
					mapBOLinks.put(m1BOInstance.getForesideConnection().getSelectableValue("logicalid"), existingInstanceWeblink);
					m1BOInstance.delete();
				}
			}
		}
		// Instances under the VPM revision whose logicalid matches no deleted connection get no
		// new link.
		Map<VPLMBusObject, Set<VPLMBusConnection>> oneLevelExpansion = VPLMIntegRelationshipSyncAdapter
				.getOneLevelExpansion(session.getContext(), session.getParamObject(), I3DXLastObjectRev, true, true, null, null, null);
		Iterator<VPLMBusObject> iterator = oneLevelExpansion.keySet().iterator();
		while (iterator.hasNext()) {
			Set<VPLMBusConnection> set = oneLevelExpansion.get(iterator.next());

			for (VPLMBusConnection first : set) {
				String instanceLogicalId = first.getSelectableValue("logicalid");

				if (mapBOLinks.containsKey(instanceLogicalId)) {
					VPLMBusConnection existingInstanceWeblink = mapBOLinks.get(instanceLogicalId);
					String mappingRelation = session.getParamObject().getMappingRelationForRel(
							session.getContext(), existingInstanceWeblink.getBasicTypeName(), true);
					VPLMxIntegrationUtilities.addRelToRelasSuperUser(session.getContext(),
							mappingRelation, existingInstanceWeblink, first);
				}

			}
		}
		VPLMIntegTraceUtil.trace(session.getContext(),
				"<< VPMUtil.remapAutocreatedInstancesWebcnx");
	}

	/**
	 * Scans every minor revision of the VPM object for incoming mapping web links of its type. The
	 * first revision with exactly one link gives the Matrix object at the link's backside, and the
	 * link's foreside is moved onto I3DXObject if it points elsewhere. Returns null when no
	 * revision has exactly one link.
	 */
	public static VPLMBusObject connectExistingMatrixBOwithBSFVpmMinor(Context context,
			Map resultHash, VPLMIntegParamObject paramObject, VPLMIntegrationReporter reporter,
			VPLMBusObject I3DXObject) throws VPLMIntegException {
		VPLMBusObject O1BORevision = null;
		for (VPLMBusObject minorRevision : VPLMIntegRevisionUtil.getAllMinorRevisions(context, I3DXObject,true)) {
			Set<VPLMBusConnection> i3dxWebLinks = minorRevision.getIngoingConnections(
					paramObject.getMappingRelationForBus(context,
							I3DXObject.getBasicTypeName()), null);
			int i3dxWebLinkssize = i3dxWebLinks.size();
			if (i3dxWebLinkssize == 1) {
				// L'instance i3dx existe dans Matrix
				VPLMBusConnection instanceWeblink = i3dxWebLinks.iterator().next();
				O1BORevision=instanceWeblink.getBacksideObject();
				if (!instanceWeblink.getForesideObject().equals(I3DXObject)) {
					// Released parts need super-user credentials to change the link; popContext in
					// the finally block restores the user context even if setForesideEntity fails.
					if ( MatrixUtil.isReleasedPart(context, O1BORevision)) {
						// Si le repository est une partie activable dont
						// l'état est Release, le lien webconnexion doit être
						// modifié sous credentials Super User.
						VPLMIntegSessionUtils.pushContextSuperUser(context);
						try {
							instanceWeblink.setForesideEntity(I3DXObject);
						} finally {
							VPLMIntegSessionUtils.popContext(context);
						}
					} else {
						instanceWeblink.setForesideEntity(I3DXObject);
					}
	    			if (reporter != null) {
	    				reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource",
	    						"emxVPLMSynchro.Success.M1BOUpdated", new Object[] { O1BORevision });
	    			}
				}
				break;
			} else if (i3dxWebLinkssize > 1) {
				// erreur, il ne peut y avoir qu'un seul descendant par Revision
				if (reporter != null) {
					// Several links are an error only when a reporter is present; with no reporter
					// the search moves on to the next minor revision.
					throw new  VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.NoSupportMultiplePartsConnected", 
							new Object[] { O1BORevision }) );
				}
			}
		}
		// Attributes are copied from the VPM object onto the found Matrix object before it is
		// returned.
		if(null != O1BORevision) {
	    	// synchro des attributs sur toutes les autres rev MM
			MatrixUtil.synchronizeAttributes(context, paramObject,
				I3DXObject, null, O1BORevision, false);
		}
		return O1BORevision;
	}




}
