/*
 * Synchronizes one VPLM-controlled object with its mapped business object. The factory passes in
 * the object, its mapped counterpart, the filter object and the flags through the constructor.
 * synchronize then takes one of two routes. For a phantom it deletes the mapped object or only
 * reports. Otherwise it checks licenses, resolves the mapped type and relationship, and calls
 * publish when there is no mapped object or the private synchronize when there is one. Both routes
 * fill a result map keyed by MAPPED_BUSINESS_OBJECT and CLONE_OR_REVISION, then hand that object
 * to an optional synchronizer extension for post-processing. isToBeSynchronized decides beforehand
 * whether the object is processed at all.
 */
package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSyncFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxInstallationUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSynchronizerExtension;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

class VPLMIntegObjectSyncAdapterVPM extends VPLMIntegObjectSyncAdapter {
	/**
	 * Stores the arguments in fields this class does not declare, so they come from
	 * VPLMIntegObjectSyncAdapter; m_isVPLMControlled is set to true whatever the arguments are.
	 */
	VPLMIntegObjectSyncAdapterVPM(
		VPLMBusObject p_objToSync,
		VPLMBusObject p_mappedObjToSync,
		VPLMBusObject p_filterOnObjToSync,
		boolean p_isPhantom,
		boolean p_isChange,
		boolean bEnableEngineeringCatalogPublish) {
		m_objToSync = p_objToSync;
		m_filterOnObjToSync = p_filterOnObjToSync;
		m_mappedObjToSync = p_mappedObjToSync;
		m_isVPLMControlled = true;
		m_isPhantom = p_isPhantom;
		m_isChangeControlled = p_isChange;
		this.bEnableEngineeringCatalogPublish = bEnableEngineeringCatalogPublish;
	}

	//check if THE VPLM object is linked to a context,
	//this indicates that the object has been instantiated in a context and therefore, configured
	protected boolean isConfigured(Context context, VPLMBusObject p_objToSync)
		throws VPLMIntegException {
		// The configuration context is only looked up when there is no filter object; with a
		// filter object this returns false without any query.
		boolean bIsConfigured = false;
		if (m_filterOnObjToSync == null) {
			bIsConfigured =
				VPLMIntegSynchronizerObject
					.hasConfigurationContext(p_objToSync);
		}
		return bIsConfigured;
	}
	public boolean isObjectSynchronizable(
		Context context,
		boolean allowCertify,
		String relName,
		String[] typeKeysInHierarchy)
		throws VPLMIntegException {
		// Returns true for every argument combination, so this adapter never rejects an object on
		// relationship or ancestor types.
		return true;
	}

	public boolean isSyncBelowPhantom(Context context)
		throws VPLMIntegException {
		// Always true: children below a phantom of this kind are still synchronized.
		return true;
	}

	/**
	 * Is the physical product synchronizable. Overridden because of Distiller that should be just a phantom and not a real synchro.
	 * @param session
	 * @param rootObject
	 * @return true if the object has to be synchronized
	 * @throws VPLMIntegException
	 */
	public boolean isToBeSynchronized(
		VPLMIntegCollaborationSession session,
		VPLMBusObject rootObject)
		throws VPLMIntegException {
		
		// When no types are excluded, only Distiller types are skipped; otherwise the type value
		// and the two discipline attributes decide.
		Map typeToSyncMap =
			session.getParamObject().getTypeMapNotSynchronized();
		if (typeToSyncMap == null || typeToSyncMap.isEmpty()) {
			if (VPMUtil.isDistillerType(m_objToSync)) {
				return false;
			}

		} else {
			// The type comes from the "type" selectable and is checked together with both
			// discipline attributes, so two objects of the same type can get different answers.
			String type = m_objToSync.getSelectableValue("type");
			String discipline =
				m_objToSync.getAttributeValue(
					IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE);
			String custoDiscipline =
				m_objToSync.getAttributeValue(
					IRPCNaming.ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE);
			if (!session.getParamObject().isTypeSynchronized(session.getContext(), type, discipline, custoDiscipline)) {
					return false;
			}
		}
		
		// Both branches above fall through to this check, so an object hidden from the BOM
		// applicative is skipped even when its type is allowed.
		if (!VPMUtil.isVPMEntityVisibleInBOMApplicative(m_objToSync)) {
			return false;
		}
		
		// This released-couple rule applies only when the environment variable is set, a mapped
		// object exists, the mapped part is released and the product is released. A null
		// m_mappedObjToSync short-circuits the whole test.
		if(VPLMIntegrationEnvVariable.isStopSyncOnReleasedCouple(session.getContext())){
		   if (m_mappedObjToSync != null && MatrixUtil.isReleasedPart(session.getContext(),m_mappedObjToSync)){
		     if(VPMUtil.isReleasedProduct(session.getContext(),m_objToSync)){
			   
		     boolean isRevisible_rootobject = false;
		     boolean isRevisible_physicalProduct = false;
		     // checkAccess is called on both the product and the mapped part; a MatrixException
		     // from either is rethrown as VPLMIntegException rather than treated as a false.
		     try{
			   isRevisible_rootobject = m_objToSync.getHandlerForADK().checkAccess(session.getContext(),(short) 1);
			   // check on physicalproduct
			   isRevisible_physicalProduct = m_mappedObjToSync.getHandlerForADK().checkAccess(session.getContext(),(short) 1);
		     }catch(MatrixException me){
			     throw new VPLMIntegException(me); 
		     }
			   // Example: released part and released product, access true on the product but false
			   // on the part, so the object is skipped.
			   if(!isRevisible_rootobject|| !isRevisible_physicalProduct){
				 return false;
			   }
		     }            
		  }
		}

		return true;
	}

	/**
	 * Always false for this adapter.
	 */
	protected boolean isReleased(Context context) throws VPLMIntegException {
		boolean bIsReleased = false;
		return bIsReleased;
	}
    @SuppressWarnings("unchecked")
	public Map synchronizePreviousRevision(
		VPLMIntegCollaborationSession session,
		VPLMBusObject p_mappedObjRoot,
		VPLMBusConnection p_vplmConnection,
		Map<VPLMBusObject, Set<VPLMBusObject>> alreadyProcessedVpmObjects,
		boolean synchronizeAll,
		PLMxReferenceEntity p_vpmRefRoot)
		throws VPLMIntegException {
		Map returnHash = null;
    	// Only the BOM-visibility check decides here. synchronizeAll and p_vpmRefRoot are not
    	// read, and the method returns null when the object is not visible.
    	if (VPMUtil.isVPMEntityVisibleInBOMApplicative(m_objToSync)) {
			returnHash = synchronize(session, p_mappedObjRoot, p_vplmConnection, alreadyProcessedVpmObjects);
		}
		return returnHash;
    }
    @SuppressWarnings("unchecked")
	public Map synchronize(
		VPLMIntegCollaborationSession session,
		VPLMBusObject p_mappedObjRoot,
		VPLMBusConnection p_vplmConnection,
		Map<VPLMBusObject, Set<VPLMBusObject>> alreadyProcessedVpmObjects)
		throws VPLMIntegException {
    
    VPLMIntegTraceUtil.trace(session.getContext(), ">>VPLMIntegObjectSyncAdapterVPM.synchronize");
    
    // A Hashtable rejects null keys and values, so every put below must carry a non-null value or
    // it throws NullPointerException.
    Map returnHash = new Hashtable(0);
    
    VPLMBusObject realObjectRoot = m_objToSync;
    VPLMBusObject controllingObject = m_mappedObjToSync;

    // This parent/child configuration check runs before any branch, so a configured child under an
    // unconfigured parent is rejected before anything is deleted, published or counted.
    if(!checkParentChildConfigurationStatus(session.getContext(),realObjectRoot, p_mappedObjRoot)) {
        String configStatusMsg = VPLMIntegrationReporter.getMessage(session.getContext(),"emxVPLMSynchroStringResource","emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent",new Object[]{realObjectRoot});
        throw(new VPLMIntegException(configStatusMsg));
      }
    
    // Phantom processing: we remove this VPLM object map to a root PLM object
    if (m_isPhantom) {
		// The phantom route touches neither licenses nor mapped types; returnHash stays empty and
		// no thumbnail is processed.
		VPLMIntegVPLMPhantomSyncHelperAdapter vplmPhantomSyncHelper =
		new VPLMIntegVPLMPhantomSyncHelperAdapter();
		vplmPhantomSyncHelper.synchronize(session);
		session.getReporter().incrNumProcessed();
	}
    //if we synchronize a VPM into ENOVIA, - make some check on licenses to know if we have the right to do it or not
    else {
		String mappedRelName = null;
		
		// The relationship name is only read when engineering catalog publish is disabled
		if (!bEnableEngineeringCatalogPublish) {
			// When catalog publish is enabled this block is skipped and mappedRelName stays null,
			// and that null is what publish and synchronize receive.
			Map relationParam =
				session.getParamObject().getMappedTypeRelationAndPolicyInfo(
					session.getContext(),
					false,
					realObjectRoot,
					m_filterOnObjToSync,
					"");
		
			 mappedRelName =
				(String) relationParam.get("RELATIONSHIP_NAME");
		}
		
		Map typeAndPolicyInfo =
			session.getParamObject().getMappedTypeRelationAndPolicyInfo(
				session.getContext(),
				false,
				realObjectRoot,
				m_filterOnObjToSync,
				"");

		// Only the mapped type name is taken from this map; it drives the Part license check
		// below.
		String mappedTypeName = (String) typeAndPolicyInfo.get("TYPE_NAME");
        
		//Check if the mappedType is a Part. In this case, if the technical product licenses are not authorized,
		//do not allow the publication of VPM
		final String[] technicalProductLicenses = new String[]{"ENO_ENG_TP", "ENO_TBE_TP", "ENOLIIN_AP", "CATVPE_AP", "PAU"};
		// The Boolean result of isKindOf is unboxed here, then boxed again for the Boolean.TRUE
		// comparison below.
		final boolean isPartAndTabular = (Boolean) VPLMxIntegDictionaryUtilities.isKindOf(session.getContext(), mappedTypeName, "Part");

		VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegObjectSyncAdapterVPM.synchronize=>technicalProducts : " + Arrays.toString(technicalProductLicenses));
		final boolean technicalProductLicensesPresence = VPLMxInstallationUtilities.isAuthorizedLicense(session.getContext(), technicalProductLicenses);

		// Throws only when the mapped type is a kind of Part and isAuthorizedLicense reports false
		// for the listed license set; non-Part mapped types skip the license check.
		if (Boolean.TRUE.equals(isPartAndTabular) && Boolean.FALSE.equals(technicalProductLicensesPresence)) {
				String technicalProductLicenseMsg = VPLMIntegrationReporter.getMessage(session.getContext(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.EBOMLicensesNotGranted", new Object[] { realObjectRoot });
			        throw (new VPLMIntegException(technicalProductLicenseMsg));
			}

		// Any exception while fetching or casting the modeler is wrapped and stops the run before
		// the processed counter is incremented.
		try {
			final String LSA_MODELER = "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler";
			VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegObjectSyncAdapterVPM.synchronize", "PLMCoreModelerSession.getModeler", LSA_MODELER);
			PLMxIntegUtilityModeler lsaModeler =
				(PLMxIntegUtilityModeler) (Object) session.getCoreModelerSession().getModeler(LSA_MODELER);
			VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegObjectSyncAdapterVPM.synchronize", "PLMCoreModelerSession.getModeler", lsaModeler);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		session.getReporter().incrNumProcessed();

		// No mapped object yet means a first publication; otherwise the existing mapped object is
		// updated.
		if (null == controllingObject) {
			// If multi-tip collaborative space, then check the integrity
			// of current synchronization operation, and reject it if
			// incompatible collaborative space state detected.
			if (VPLMxIntegrationUtilities
				.doCheckMultiCollabSpaceSync(session.getContext()))
				VPLMxIntegrationUtilities.checkMultiCollabSpaceSync(
					session,
					realObjectRoot);

			returnHash =
				publish(
					session,
					mappedRelName,
					alreadyProcessedVpmObjects,
					returnHash);

		} else {
			// The private overload fills returnHash in place and returns nothing.
			synchronize(session, p_mappedObjRoot, p_vplmConnection, mappedRelName, returnHash);
		}
		// Set after both branches, so every non-phantom result carries this flag.
		returnHash.put(
			"VPLM_CONTROLLED_OBJECT", Boolean.TRUE);
		
		// Uses whatever mapped object the branch above stored, which may be a revision or clone
		// rather than a newly published object.
		processThumbnail(session, realObjectRoot,
				(VPLMBusObject) returnHash.get("MAPPED_BUSINESS_OBJECT"));
	}

    VPLMIntegTraceUtil.trace(session.getContext(), "<<VPLMIntegObjectSyncAdapterVPM.synchronize");

    return returnHash;
  }

    /**
     * Updates an object that already has a mapped counterpart. Revision synchronization starts
     * from the filter object when one is given, otherwise from the object itself. If it returns
     * entries, the first entry's key becomes the mapped object; if not, synchronizeObject fills
     * the map. syncPostProcessing runs in either case.
     */
    @SuppressWarnings("unchecked")
  private void synchronize(
		VPLMIntegCollaborationSession session,
		VPLMBusObject p_mappedObjRoot,
		VPLMBusConnection p_vplmConnection,
		String mappedRelName,
		Map returnHash)
		throws VPLMIntegException {
		VPLMBusObject realObjectRoot = m_objToSync;
		VPLMBusObject controllingObject = m_mappedObjToSync;

		List previousRevisionsSynchronizedPlm = null;
		//check previous revisions are synchronized
		if (m_filterOnObjToSync != null) {
			previousRevisionsSynchronizedPlm =
				VPLMIntegObjectSyncAdapter.synchronizeRevisions(
					session,
					p_mappedObjRoot,
					p_vplmConnection,
					"VPLM",
					m_filterOnObjToSync,
					controllingObject,
					mappedRelName);
		} else
			previousRevisionsSynchronizedPlm =
				VPLMIntegObjectSyncAdapter.synchronizeRevisions(
					session,
					p_mappedObjRoot,
					p_vplmConnection,
					"VPLM",
					realObjectRoot,
					controllingObject,
					mappedRelName);
		// Example: a returned list holding one entry (revA, x) stores MAPPED_BUSINESS_OBJECT=revA
		// and CLONE_OR_REVISION=true, and synchronizeObject is not called.
		if (null != previousRevisionsSynchronizedPlm
			&& !previousRevisionsSynchronizedPlm.isEmpty()) {
			returnHash.put(
				"CLONE_OR_REVISION", Boolean.TRUE);
			returnHash.put(
				"MAPPED_BUSINESS_OBJECT",
				((Map.Entry) previousRevisionsSynchronizedPlm.get(0))
					.getKey());
		}
		//If previous revisions are not synchronized, do the root synchronization
		else
			returnHash.putAll(
				VPLMIntegObjectSyncAdapter.synchronizeObject(
					session,
					realObjectRoot,
					m_filterOnObjToSync,
					controllingObject,
					null,
					mappedRelName));

		syncPostProcessing(
			session,
			realObjectRoot,
			(VPLMBusObject) returnHash.get(
				"MAPPED_BUSINESS_OBJECT"));

    }

    /**
     * Publishes an object with no mapped counterpart, trying three sources in turn: the clone
     * synchronizer, then published revisions, then a direct publishObject. Every path adds the
     * resulting mapped object to synchronizedObjectsList before publishPostProcessing runs.
     */
    @SuppressWarnings("unchecked")
  private Map publish(
		VPLMIntegCollaborationSession session,
		String mappedRelName,
		Map<VPLMBusObject, Set<VPLMBusObject>> alreadyProcessedVpmObjects,
		Map returnHash)
		throws VPLMIntegException {
		VPLMBusObject realObjectRoot = m_objToSync;

		Map.Entry newRootEntry = null;

		newRootEntry =
			VPLMIntegCloneSyncFactory
				.getCloneSynchronizer("VPLM")
				.synchClone(
					session,
					realObjectRoot,
					null,
					mappedRelName,
					m_filterOnObjToSync);
		Set synchronizedObjectsList = new HashSet();

		// A null entry means no clone source was found, so publication falls back to revisions.
		if (null == newRootEntry) {
			List publishedRevisions;
			//when the filter object differs from the object to sync, publish the revisions of the filter object
			if (m_filterOnObjToSync != null
				&& !m_filterOnObjToSync.equals(realObjectRoot)) {
				publishedRevisions =
					VPLMIntegObjectSyncAdapter.publishRevisions(
						session,
						"VPLM",
						m_filterOnObjToSync,
						alreadyProcessedVpmObjects,
						mappedRelName);
			} else
				publishedRevisions =
					VPLMIntegObjectSyncAdapter.publishRevisions(
						session,
						"VPLM",
						realObjectRoot,
						alreadyProcessedVpmObjects,
						mappedRelName);

			// With no published revisions the object is published directly, and the set then holds
			// only the mapped object that publishObject returned.
			if (publishedRevisions.isEmpty()) {
				returnHash.putAll(
					VPLMIntegObjectSyncAdapter.publishObject(
						session,
						realObjectRoot,
						m_filterOnObjToSync,
						mappedRelName));

			} else {
				//We put the first revision as the root object connected to the real object
				returnHash.put(
					"MAPPED_BUSINESS_OBJECT",
					(VPLMBusObject) ((Map.Entry) publishedRevisions.get(0))
						.getKey());
				returnHash.put(
					"CLONE_OR_REVISION", Boolean.TRUE);
				//Mark the published revisions as processed
				for (Map.Entry parentRevisionEntry : (List<Map.Entry>) publishedRevisions) {
					synchronizedObjectsList.add(parentRevisionEntry.getKey());
				}

			}
		} else {
			// A clone result is always flagged as clone-or-revision, the same as the revision
			// path.
			VPLMBusObject ctrlObjRevision = (VPLMBusObject) newRootEntry.getKey();
			returnHash.put(
				"MAPPED_BUSINESS_OBJECT",
				ctrlObjRevision);
            returnHash.put("CLONE_OR_REVISION", Boolean.TRUE);
        }

		// On the revision path the first revision's key is already in the set, and the HashSet
		// keeps it from being added twice.
		synchronizedObjectsList.add((VPLMBusObject)returnHash.get("MAPPED_BUSINESS_OBJECT"));	
		// Execute a specific post-processing for publication
		publishPostProcessing(session, realObjectRoot, synchronizedObjectsList);
		
		return returnHash;
    }

	/**
	 * Reads the outer adapter's fields directly. If a mapped object exists it is deleted;
	 * otherwise only a "not BOM visible" success message is reported.
	 */
	private class VPLMIntegVPLMPhantomSyncHelperAdapter{
		VPLMIntegVPLMPhantomSyncHelperAdapter() {
		}
		
		void synchronize(VPLMIntegCollaborationSession session) throws VPLMIntegException {
			if (null != m_mappedObjToSync) {
				deleteMappedObject(session);
			}
			else {
				session.getReporter().addMessageToReport(session.getContext(),session.getResultHash(), "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.ProductNotBOMVisible",new Object[] { m_objToSync }); 
			}
		}
		
		private void deleteMappedObject(VPLMIntegCollaborationSession session) throws VPLMIntegException {
			// The report message and the basic type name are taken before deletion, because both
			// read the mapped object that the next lines remove.
			session.getReporter().addMessageToReport(session.getContext(),session.getResultHash(), "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.ObjectDeleted",new Object[]{ m_mappedObjToSync });
			String typeDel = m_mappedObjToSync.getBasicTypeName();
			
			// The environment variable decides whether relationships are disconnected before the
			// delete.
			if(VPLMIntegrationEnvVariable.isDisconnectBeforeDelete(session.getContext()))
				m_mappedObjToSync.disconnectAndDelete();
			else
				m_mappedObjToSync.delete();
			session.getReporter().incrNumDeleted();
			// Each call counts exactly one deleted object under its basic type.
			session.getReporter().setSyncCounters("Object deleted",typeDel,1);
		}
	}
	
	/**
	 * Post-processing for object publication
	 * 
	 * @param session
	 *            Session
	 * @param vpmObject
	 *            Published VPM object
	 * @param synchronizedEBOMObjects
	 *            Objects processed during this publication
	 * @throws VPLMIntegException
	 */
	private static void publishPostProcessing(
			VPLMIntegCollaborationSession session, VPLMBusObject vpmObject,
			Set<VPLMBusObject> synchronizedEBOMObjects) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegObjectSyncAdapterVPM.publishPostProcessing");

		// The VPM handler is resolved once and passed to the extension for every mapped object in
		// the set.
		PLMxReferenceEntity referenceEntity = (PLMxReferenceEntity) vpmObject
				.getHandlerForVPM(session.getCoreModelerSession());

		IVPLMSynchronizerExtension extension = null;
		try {
			// Failing to obtain an extension is only traced; extension stays null and all
			// post-processing is skipped without error.
			extension = (IVPLMSynchronizerExtension) VPLMIntegSyncFactory
					.getSynchronizerExtension(session.getContext(), vpmObject);
		}

		catch (Exception e) {
			VPLMIntegTraceUtil.trace(session.getContext(), "INFO: NO extension factory registered");
		}

		if (null != extension) {
			try {
				// Scan all synchronized root EBOM objects impacted by this
				// objects
				for (VPLMBusObject mappedObject : synchronizedEBOMObjects) {
				      extension.publishPostProcessing(session.getContext(), session.getCoreModelerSession(), session.getParamObject(),
				    		  mappedObject, referenceEntity, session.getResultHash());
				      // Report_Message is read from the shared result hash after each extension
				      // call, and each string in it is passed on to the reporter.
				      if (session.getResultHash().get("Report_Message")!=null){
				        // The cast expects an ArrayList of strings; any exception here or in the
				        // extension is wrapped as VPLMIntegException.
				        final ArrayList<String> messages = (ArrayList<String>) session.getResultHash().get("Report_Message");
				        for (String msgToAdd : messages) {
					      session.getReporter().reportMessage(session.getContext(), msgToAdd);
				        }
				      }  
				}

			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}

		VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegObjectSyncAdapterVPM.publishPostProcessing");

}

	/**
	 * Post-processing for object synchronization
	 * 
	 * @param session
	 *            Session
	 * @param vpmObject
	 *            Synchronized VPM object
	 * @param rootEBOM
	 *            Root EBOM object synchronized with the VPM object
	 * @throws VPLMIntegException
	 */
	private static void syncPostProcessing(VPLMIntegCollaborationSession session, VPLMBusObject vpmObject, VPLMBusObject rootEBOM)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegObjectSyncAdapterVPM.syncPostProcessing");

		PLMxReferenceEntity referenceEntity = (PLMxReferenceEntity) vpmObject.getHandlerForVPM(session.getCoreModelerSession());

		IVPLMSynchronizerExtension extension = null;
		try {
			extension = (IVPLMSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(session.getContext(), vpmObject);
		}

		catch (Exception e) {
			VPLMIntegTraceUtil.trace(session.getContext(), "INFO: NO extension factory registered");
		}

		if (null != extension) {
			try {
				// The extension works on a copy. The session result hash is replaced by the copy's
				// contents only after the call returns normally, so a thrown exception leaves it
				// unchanged.
				Hashtable tmpMap = new Hashtable(session.getResultHash());

				extension.syncPostProcessing(session.getContext(), session.getCoreModelerSession(), session.getParamObject(), rootEBOM, referenceEntity, tmpMap);

				session.getResultHash().clear();
				session.getResultHash().putAll(tmpMap);

			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}

		VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegObjectSyncAdapterVPM.syncPostProcessing");

	}

}
