/*
 * Checks whether a part-side business object may be synchronized, then publishes or updates its
 * mapped counterpart on the VPM side, or handles it as a phantom. The constructor fixes the
 * object, its mapped object, the filter object and the flags, and the other methods read these
 * fields instead of receiving them as arguments. synchronize is the entry point: it checks
 * configuration status, then either runs the phantom helper or reads the relationship mapping and
 * calls publish when no mapped object exists, or the private synchronize otherwise. Each of those
 * routes tries clone handling first, then revision handling, then plain object handling. The
 * result map keys MAPPED_BUSINESS_OBJECT and MAPPED_REFERENCE_OBJECT carry the outcome to
 * thumbnail, CGR and extension post-processing, and synchronizePreviousRevision adds the state
 * change and commits.
 */
package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSyncFactory;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSyncItf;
import com.lanvebex.vplmintegration.util.cgrsync.VPLMIntegCGRSyncAdapter;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IMatrixSynchronizerExtension;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Concrete implementation of adapter able to publish and synchronize 3DEXPERIENCEPLM object
 * in The ENOVIA environment
 *
 */
class VPLMIntegObjectSyncAdapterENG extends VPLMIntegObjectSyncAdapter  {	
	/**
	 * Constructor
	 *
	 * @param iObjToSync Object to be synchronized
	 * @param iMappedObjToSync Mapped business object of iObjToSync
	 * @param iFilterOnObjToSync Original object used to filter mapped type
	 * @param iPhantom If true, synchronize as phantom
	 * @param iChangeControlled If true, synchronize as change controlled
	 */
	VPLMIntegObjectSyncAdapterENG( final VPLMBusObject iObjToSync, final VPLMBusObject iMappedObjToSync
		                   , final VPLMBusObject iFilterOnObjToSync, final boolean iPhantom, final boolean iChangeControlled ) {
		// Stores the inputs as they are; later methods test m_mappedObjToSync for null to choose
		// between publishing a new mapped object and updating an existing one, and test
		// m_isPhantom to choose the phantom route.
		m_objToSync = iObjToSync;
		m_filterOnObjToSync = iFilterOnObjToSync;
		m_mappedObjToSync = iMappedObjToSync;
		m_isPhantom = iPhantom;
		m_isChangeControlled = iChangeControlled;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isObjectSynchronizable( Context iCtx, boolean isTransfer, String clientType, String[] errorMsg)
			throws VPLMIntegException {
		// Starts as allowed, and each failing check clears it. Both checks always run, so when
		// both fail errorMsg[0] ends up holding the type-not-supported message written by the
		// second check. Example: a released, configured part-family object transferred from a WEB
		// client yields false with that second message.
		boolean isSyncAllowed = true;
		if(isTransferControlOfConfigReleasedPart(iCtx, isTransfer, clientType,errorMsg)){
			isSyncAllowed = false;
		}	
			/**
			 * Check for the valid part types which are allowed to be transfer controlled.
			 */
		if(!isObjectTypeSupported(iCtx, clientType, errorMsg)){
			isSyncAllowed = false;
		}

		return isSyncAllowed;
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSyncBelowPhantom(Context iCtx)
		throws VPLMIntegException {
		// For this adapter, synchronization never continues below a phantom, and the answer does
		// not depend on the context.
		return false;
	}	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isToBeSynchronized(final VPLMIntegCollaborationSession iSession, final VPLMBusObject iFilterOnObj)
			throws VPLMIntegException {
		boolean isOK = true ;
				
		/**
		 * Get type name of object to check whether the type is to be synchronized
		 */
		String type = m_objToSync.getSelectableValue("type");
        // The type test comes from the session parameters; if it fails, the released-couple check
        // below is skipped because that check requires isOK.
        isOK = iSession.getParamObject().isTypeSynchronized(iSession.getContext(), type, null ,null);
        
        /**
         * If the flag "Stop synchronization on released liaison" is ON and if the couple is released,
         * check if the user has access rights on both objects - otherwise the couple is not synchronized 
         */
        if (isOK && VPLMIntegrationEnvVariable.isStopSyncOnReleasedCouple(iSession.getContext()) 
        		&& m_mappedObjToSync != null && VPMUtil.isReleasedProduct(iSession.getContext(), m_mappedObjToSync)                		
        		&& MatrixUtil.isReleasedPart(iSession.getContext(), m_objToSync)) {        	
	        	
	        // Reached only when the stop-on-released-couple setting is on, a mapped object exists,
	        // and both sides are released. Both objects are checked with the same access argument;
	        // if either check fails the couple is skipped, while a released couple that passes on
	        // both sides keeps isOK true.
	        int readAccess = 0 ;
			int modifyAccess = 0;				
	        				
			try {
				boolean isReadable_CATIA = m_objToSync.getHandlerForADK().checkAccess(iSession.getContext(), (short) 1);		
				boolean isReadable_ENOVIA = m_mappedObjToSync.getHandlerForADK().checkAccess(iSession.getContext(), (short) 1);
				if (!isReadable_CATIA || !isReadable_ENOVIA) {
					isOK = false;  // User has no access for CATIA or ENOVIA pair
				}
			}
			catch (MatrixException e) {
				// Access check failures are rethrown wrapped, so the caller gets an exception
				// rather than a skipped couple.
				throw new VPLMIntegException(e);
			}        	
			    	
        }
		
		return isOK ;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map synchronize(final VPLMIntegCollaborationSession iSession, final VPLMBusObject iMappedObj, final VPLMBusConnection iVPMConnection, final Map<VPLMBusObject, Set<VPLMBusObject>> iRevisions)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace( iSession.getContext(), ">> VPLMIntegObjectSyncAdapterENG.synchronize" ) ;
		
		Map result = null ;
		
		VPLMBusObject businessObj = m_objToSync ;		
		VPLMBusObject mappedObj = m_mappedObjToSync;
		// A false configuration-status result for the object and the passed mapped object stops
		// the whole run with a localized error naming the object, before any counter or report
		// change.
		if ( checkParentChildConfigurationStatus( iSession.getContext(), businessObj, iMappedObj ) == false ) {
			String errMsg = iSession.getReporter().getMessage( iSession.getContext(), "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent", new Object[] { businessObj}) ;
			throw new VPLMIntegException( errMsg ) ;
		}
		
		// Phantom handling needs no relationship mapping and leaves result null, so for phantoms
		// the method returns an empty Hashtable.
		if ( m_isPhantom ) {
			VPLMIntegENGPhantomSyncHelperAdapter phantomSync = new VPLMIntegENGPhantomSyncHelperAdapter() ;
			phantomSync.synchronize( iSession ) ;
		}
		else {
			/**
			 * Get type and relationship mapped for object to synchronize
			 */
			Map typeRelAndPolicy = iSession.getParamObject().getMappedTypeRelationAndPolicyInfo( iSession.getContext(), 
					true, businessObj, m_filterOnObjToSync, null ) ;
			// The relationship name from the parameter mapping is passed on to clone, revision and
			// object publication alike.
			String relationshipName = (String) typeRelAndPolicy.get( "RELATIONSHIP_NAME" ) ;
			
			// Any failure while obtaining the utility modeler is wrapped and thrown before the
			// processed counter is incremented.
			try {
				/**
				 * Get utility modeler
				 */
				VPLMIntegTraceUtil.traceMethodCall( iSession.getContext(), "VPLMIntegObjectSyncAdapterENG.synchronize", "PLMCoreModelerSession.getModeler", "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler" ) ;
				final PLMxIntegUtilityModeler utilModeler = (PLMxIntegUtilityModeler)iSession.getCoreModelerSession().getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
				VPLMIntegTraceUtil.traceMethodReturn( iSession.getContext(), "VPLMIntegObjectSyncAdapterENG.synchronize", "PLMCoreModelerSession.getModeler", utilModeler ) ;
			}
			catch ( Exception exception ) {
				throw new VPLMIntegException( exception ) ;
			}
				
			// Each non-phantom object is counted here; the phantom helper increments the counter
			// itself.
			iSession.getReporter().incrNumProcessed() ;				
			
			// The choice uses the stored mapped object, while the private synchronize also
			// receives the iMappedObj argument for revision handling. With no mapped object, an
			// extra multi-collab-space check runs before publication when the context enables it.
			if ( mappedObj==null ) {
				if (VPLMxIntegrationUtilities.doCheckMultiCollabSpaceSync(iSession.getContext())){
					VPLMxIntegrationUtilities.checkMultiCollabSpaceSync(iSession, businessObj);
				}
				result = this.publish( iSession, relationshipName, iRevisions ) ;
			}
			else {
				result = this.synchronize(iSession, iMappedObj, iVPMConnection, relationshipName) ;
			}
			// Marks the outcome as not VPM controlled; changeStateAndCreateMappingRelationship
			// reads this flag to resolve the business object from the reference.
			result.put("VPLM_CONTROLLED_OBJECT", Boolean.FALSE) ;				
			
			// Thumbnail and CGR processing run only after the mapping is known, because both read
			// the mapped objects from the result map.
			processThumbnail(iSession, (VPLMBusObject) result.get( "MAPPED_BUSINESS_OBJECT" ), businessObj) ;
			
			VPLMIntegCGRSyncAdapter.getInstance( iSession.getContext(), iSession.getCoreModelerSession(), iSession.getParamObject(), iSession.getReporter(), iSession.getResultHash() )
					.synchronizeCGRs( businessObj, (PLMxReferenceEntity) result.get( "MAPPED_REFERENCE_OBJECT" ), (VPLMBusObject) result.get( "MAPPED_BUSINESS_OBJECT" ), null ) ;
		}
		
		VPLMIntegTraceUtil.trace( iSession.getContext(), "<< VPLMIntegObjectSyncAdapterENG.synchronize" ) ;
		
		return result == null ? new Hashtable( 0 ) : result ;
	}
	
	
	
	
	/**
     * {@inheritDoc}
     */
	@Override
	public Map synchronizePreviousRevision(	final VPLMIntegCollaborationSession iSession, final VPLMBusObject iMappedObj, final VPLMBusConnection iVPMConnection
										, final Map<VPLMBusObject, Set<VPLMBusObject>> iRevisions, final boolean isPrevSynchronized, final PLMxReferenceEntity iMappedPrevRevRef )
		throws VPLMIntegException {
		VPLMIntegTraceUtil.trace( iSession.getContext(), ">> VPLMIntegObjectSyncAdapterENG.synchronizePreviousRevision:" ) ;
		
		Map result = new Hashtable() ;
			
		// Three cases follow. If the previous revision is not yet synchronized, the full
		// synchronize runs. If it was synchronized in this transaction and its reference is known,
		// a minimal result is built from that reference. If it was synchronized but has no
		// reference, the result stays empty.
		if ( !isPrevSynchronized ) {
			VPLMIntegTraceUtil.trace( iSession.getContext(), "Do synchronize the previous revision" ) ;
			result = synchronize( iSession, iMappedObj, iVPMConnection, iRevisions ) ;
		}
		else if (iMappedPrevRevRef != null)  {
			VPLMIntegTraceUtil.trace( iSession.getContext(), "Previous revision is synchronized in the current transaction (isPrevSynchronized is true && mappedPrevRevRef != null)" ) ;
			
			result.put( "MAPPED_REFERENCE_OBJECT", iMappedPrevRevRef ) ;
			result.put("VPLM_CONTROLLED_OBJECT", Boolean.FALSE) ;
		}
		else {
			VPLMIntegTraceUtil.trace( iSession.getContext(), "Previous revision is synchronized in the current transaction (isPrevSynchronized is true && mappedPrevRevRef == null)" ) ;
		}
				
		// An empty result skips the state change and the commit. For a non-phantom object,
		// synchronize always fills the map, so only the third case above is skipped.
		if ( m_isPhantom == false && !result.isEmpty() ) {
			changeStateAndCreateMappingRelationship(iSession, result);			
		}
		
		VPLMIntegTraceUtil.trace( iSession.getContext(), "<< VPLMIntegObjectSyncAdapterENG.synchronizePreviousRevision:" ) ;
		return result ;
	}
	
	/**
	 * Flushes pending synchronization connections, resolves which mapped business object gets the
	 * state change, then lets the change-status helper run and commits here if that helper did
	 * not.
	 */
	private static void changeStateAndCreateMappingRelationship(final VPLMIntegCollaborationSession iSession, Map result) throws VPLMIntegException{
		// The session is committed before the logged connections are created or updated, and only
		// when the connection log in the result hash holds entries.
		if ( !VPLMIntegSynchronizationCnxInfo.isSynchronizationCnxsLogMapEmpty( iSession.getResultHash() ) ) {
			VPLMxIntegrationUtilities.manageCommitSession(iSession.getContext(), iSession.getCoreModelerSession());
			VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs( iSession.getContext(), iSession.getResultHash() ) ;
		}
		VPLMBusObject busObjectToChangeStage = null;
		// Unboxing needs the VPLM_CONTROLLED_OBJECT key to be present; both result builders in
		// this class set it to FALSE. The reference's PLM identifier is converted back to a
		// business object and its VPM handler is obtained. That object then replaces
		// MAPPED_BUSINESS_OBJECT, so callers see the resolved object.
		if ((Boolean) result.get( "VPLM_CONTROLLED_OBJECT" ) == false ){
			PLMxReferenceEntity mappedPrevRevRef = (PLMxReferenceEntity) result.get( "MAPPED_REFERENCE_OBJECT" ) ;
			VPLMBusObject mappedPrevRev = iSession.getUtilityModeler().PLMIDtoM1ID(iSession.getContext(), mappedPrevRevRef.getPLMIdentifier() ) ;
			mappedPrevRev.getHandlerForVPM(iSession.getCoreModelerSession()) ;		
			result.put("MAPPED_BUSINESS_OBJECT", mappedPrevRev ) ;
			busObjectToChangeStage = mappedPrevRev ;
		}
		else {
			busObjectToChangeStage = (VPLMBusObject) result.get( "MAPPED_BUSINESS_OBJECT" );
		}			
		
		/**
		 * Commit the session when the change status was not managed
		 */
		boolean commitSessionManaged = VPLMxIntegrationUtilities.manageChangeStatus(iSession.getContext(), iSession.getCoreModelerSession(),
						iSession.getParamObject(), busObjectToChangeStage );
		// manageChangeStatus reports whether it already handled the commit; when it returns false,
		// the session is committed here instead.
		if (!commitSessionManaged){				
			VPLMxIntegrationUtilities.manageCommitSession(iSession.getContext(), iSession.getCoreModelerSession());
		}
	}
	
	/**
	 * Publish the object as a clone when its original object is synchronized
	 * 
	 * @param iSession Session that contains context, parameters,...
	 * @param iBoObj BusinessObject to check
	 * @param iRelationshipName Name of the relationship used to publish a revision
	 * @param iMap Map filled with the VPM reference and the business object of the clone
	 * 
	 * @return Entry of the business object and the VPM reference, or null if not published as clone
	 * 
	 * @throws VPLMIntegException
	 */
	private Map.Entry<VPLMBusObject, PLMxEntityDef> publishClone(final VPLMIntegCollaborationSession iSession, final VPLMBusObject iBoObj, final String iRelationshipName
	                                                              , final Map iMap)
		throws VPLMIntegException {
		Map.Entry boToVrefMapClone = null ;
				
		// The mapped objects of the original are looked up before origObject is tested. A null set
		// or a null original means the object is not a clone of a synchronized object, and null is
		// returned.
		VPLMBusObject origObject = MatrixUtil.getCloneOriginalObject(iBoObj) ;
		Set<VPLMBusObject> mappedObjects = VPLMxIntegrationUtilities.getMappedObjectsBO(iSession.getContext(), origObject);  			
			
			
		if ( origObject != null && mappedObjects != null ) {
			// Original object is synchronized
			// Publish clone of original object in the 3DEXPERIENCE PLM
			VPLMIntegCloneSyncItf cloneSynchronizer = VPLMIntegCloneSyncFactory.getCloneSynchronizer( "MATRIX" ) ;
				
			// Only the first object the set's iterator yields is used as the source of the clone,
			// so with several mapped objects the choice follows the set's iteration order. An
			// empty set also returns null.
			if (!mappedObjects.isEmpty()){
				VPLMBusObject mappedObjectBO = mappedObjects.iterator().next();

				
				boToVrefMapClone = cloneSynchronizer.publishClone( iSession, iBoObj, mappedObjectBO, iRelationshipName, null ); 

				// In the entry from the clone synchronizer, the key is the new business object and
				// the value is its reference. Both go into the caller's map with CLONE_OR_REVISION
				// set to TRUE.
				mappedObjectBO = (VPLMBusObject) boToVrefMapClone.getKey();
				PLMxReferenceEntity referenceObj = (PLMxReferenceEntity) boToVrefMapClone.getValue();
				
				// Publication as clone was processed
				iMap.put( "MAPPED_BUSINESS_OBJECT", mappedObjectBO ) ;
				iMap.put( "MAPPED_REFERENCE_OBJECT", referenceObj ) ;
				iMap.put("CLONE_OR_REVISION", Boolean.TRUE) ;
			}	
		}

		return boToVrefMapClone ;
	}
	
	/**
	 * Publish Enovia part to VPLM
	 * 
	 * @param iSession Session that contains context, parameters,...
	 * @param iRelationshipName Name of the relationship used to publish a revision
	 * @param iRevisions List of BO which are synchronized
	 * 
	 * @return Map that contains the VPM reference and the business object
	 * 
	 * @throws VPLMIntegException
	 */	
	private Map publish(final VPLMIntegCollaborationSession iSession, final String iRelationshipName, final Map<VPLMBusObject, Set<VPLMBusObject>> iRevisions) 
			throws VPLMIntegException {
		Map result = new Hashtable(3) ;
	
		VPLMBusObject businessObj = m_objToSync ;
		PLMxReferenceEntity mappedRef = null;
		
		// Fallback order is clone, then revisions, then plain publication. When publishClone
		// succeeds, it has already filled result itself.
		if ( ( this.publishClone( iSession, businessObj, iRelationshipName, result ) ) == null ) {
			List mappedObjects = VPLMIntegObjectSyncAdapter.publishRevisions( iSession, "MATRIX", businessObj,
					                                                    iRevisions, iRelationshipName ) ;
			// An empty revision list means no revision was published, so the object is published
			// on its own and that call's map replaces result entirely. Otherwise the first entry
			// of the list supplies both mapped objects.
			if ( mappedObjects.isEmpty() ) {
				result = VPLMIntegObjectSyncAdapter.publishObject( iSession, businessObj, m_filterOnObjToSync, iRelationshipName ) ;
			}
			else {
				result.put( "MAPPED_BUSINESS_OBJECT", ((Map.Entry) mappedObjects.get( 0 )).getKey() ) ;
				result.put( "MAPPED_REFERENCE_OBJECT", ((Map.Entry) mappedObjects.get( 0 )).getValue() ) ;
			}
		}
		// Post-processing takes the reference from whichever route filled the map.
		mappedRef = (PLMxReferenceEntity) result.get( "MAPPED_REFERENCE_OBJECT" );
		
		publishPostProcessing( iSession, businessObj, mappedRef ) ;
				
		
		return result ;		
	}	
	
	/**
	 * Synchronize Enovia part to VPLM
	 * 
	 * @param iSession Session that contains context, paramters,...
	 * @param iMappedObj Mapped Enovia object
	 * @param iVPMConnection Opened connection with VPLMSRV
	 * @param iRelationshipName Name of the relationship used to publish a revision
	 * 
	 * @return Map that contains the VPM reference and the business object
	 * 
	 * @throws VPLMIntegException
	 */	
	private Map synchronize(final VPLMIntegCollaborationSession iSession, final VPLMBusObject iMappedObj, final VPLMBusConnection iVPMConnection, final String iRelationshipName)
		throws VPLMIntegException {
		Map result = new Hashtable( 3 ) ;
				
		VPLMBusObject businessObj = m_objToSync ;
		PLMxReferenceEntity mappedRef = null ;
		VPLMBusObject mappedObj = m_mappedObjToSync;
		VPLMBusObject filteredObj = m_filterOnObjToSync;
		Map.Entry boToVref = null;

		// Clone handling is tried first with the stored mapped object; a null entry means the
		// object is not handled as a clone.
		boToVref = VPLMIntegCloneSyncFactory.getCloneSynchronizer( "MATRIX" ).synchClone(iSession, businessObj, mappedObj, iRelationshipName, null);
		
		if(boToVref == null) {	
				
			List mappedObjects = VPLMIntegObjectSyncAdapter.synchronizeRevisions( iSession, iMappedObj, iVPMConnection, 
					                                                              "MATRIX", businessObj, mappedObj, iRelationshipName) ;
			
			// With no revisions processed, the existing mapped object is updated in place, using
			// the reference fetched through its VPM handler. Otherwise the first revision entry
			// replaces both the mapped object and the reference.
			if ( mappedObjects.isEmpty() ) {
				mappedRef = (PLMxReferenceEntity) mappedObj.getHandlerForVPM( iSession.getCoreModelerSession() ) ;
				VPLMIntegObjectSyncAdapter.synchronizeObject( iSession, businessObj, filteredObj, mappedObj, mappedRef, iRelationshipName ) ;
			}
			else {
				mappedRef = (PLMxReferenceEntity) ((Map.Entry) mappedObjects.get( 0 )).getValue() ;
				mappedObj = (VPLMBusObject) ((Map.Entry) mappedObjects.get( 0 )).getKey() ;
				result.put("CLONE_OR_REVISION", Boolean.TRUE) ;
			}			
		}
		else {
			mappedObj = (VPLMBusObject) boToVref.getKey();
			mappedRef = (PLMxReferenceEntity) boToVref.getValue();
			result.put("CLONE_OR_REVISION", Boolean.TRUE) ;
		}

		// Both keys are always written; CLONE_OR_REVISION is written only when a clone or a
		// revision supplied the objects.
		result.put( "MAPPED_REFERENCE_OBJECT", mappedRef ) ;
		result.put( "MAPPED_BUSINESS_OBJECT", mappedObj ) ;
		
		/**
		 * Sync  Post Processing
		 */
		syncPostProcessing(iSession, businessObj, mappedRef, mappedObj);
		
		return result ; 
	}
	
/**
 * An inner class, so it reads the outer object's fields directly. It either unlinks or deletes the
 * mapped object, depending on whether that object is VPM controlled, and reports the outcome.
 */
private class VPLMIntegENGPhantomSyncHelperAdapter {
		
		VPLMIntegENGPhantomSyncHelperAdapter() {}
		
		void synchronize(final VPLMIntegCollaborationSession iSession) throws VPLMIntegException {
			// With no mapped object there is nothing to unlink or delete, so only a success
			// message is reported; the processed counter is incremented on every route.
			if ( null != m_mappedObjToSync ) {							
								
				if ( VPMUtil.isVPMControlledObject(iSession.getContext(), m_mappedObjToSync) ) {
					removeRelationship( iSession ) ;
				}
				else {
					deleteMappedObject( iSession ) ;
				}
			}
			else {
				iSession.getReporter().addMessageToReport( iSession.getContext(), iSession.getResultHash(), "emxVPLMSynchroStringResource"
						, "emxVPLMSynchro.Success.PartNotVPMVisible", new Object[] { m_objToSync } ) ;
			}
						
			iSession.getReporter().incrNumProcessed() ;
		}
		
		private void removeRelationship(final VPLMIntegCollaborationSession iSession)
				throws VPLMIntegException {
			// The relationship name comes from the mapping configured for the object's basic type.
			// Only the link from the object to its mapped object is removed, and the mapped object
			// itself stays.
			String relationName = iSession.getParamObject().getMappingRelationForBus( iSession.getContext(), m_objToSync.getBasicTypeName() ) ;
			m_objToSync.removeOutgoingRelatedEntity( relationName, m_mappedObjToSync ) ;
			iSession.getReporter().addMessageToReport( iSession.getContext(), iSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.SpecLinkRemoved", new Object[] { m_objToSync, m_mappedObjToSync } ) ;
		}
	
		private void deleteMappedObject(final VPLMIntegCollaborationSession iSession)
				throws VPLMIntegException {
			// deleteMappedObject is reached only from synchronize after a non-null check, so
			// typeName can be read directly. The type name is captured before deletion for use by
			// the counters.
			PLMxReferenceEntity ref = null == m_mappedObjToSync ? null : (PLMxReferenceEntity)m_mappedObjToSync.getHandlerForVPM( iSession.getCoreModelerSession() ) ;
			String typeName = m_mappedObjToSync.getBasicTypeName() ;
			final PLMxIntegUtilityModeler utilModeler;
			
			try {
				
				VPLMIntegTraceUtil.traceMethodCall( iSession.getContext(), "VPLMIntegENGPhantomSyncHelperAdapter.deleteMappedObject", "PLMCoreModelerSession.getModeler", "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler" ) ;
				utilModeler = (PLMxIntegUtilityModeler)iSession.getCoreModelerSession().getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
				VPLMIntegTraceUtil.traceMethodReturn( iSession.getContext(), "VPLMIntegENGPhantomSyncHelperAdapter.deleteMappedObject", "PLMCoreModelerSession.getModeler", utilModeler ) ;
			}
			catch ( Exception exception ) {
				throw new VPLMIntegException( exception ) ;
			}
				
			// VPLM control is updated on the reference before it is deleted. The success message
			// is added before the delete, then the session is committed and the deletion counters
			// are updated for the captured type.
			utilModeler.updateVPLMControl( iSession.getContext(), ref ) ;
			iSession.getReporter().addMessageToReport( iSession.getContext(), iSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ObjectDeleted", new Object[] { m_mappedObjToSync } ) ;
			
			utilModeler.delete( iSession.getContext(), ref, iSession.getResultHash(), iSession.getReporter() ) ;
			VPLMxIntegrationUtilities.manageCommitSession(iSession.getContext(), iSession.getCoreModelerSession());
			
			iSession.getReporter().incrNumDeleted() ;
			iSession.getReporter().setSyncCounters( "Object deleted", typeName, 1 ) ;			
		}
	}

private static void publishPostProcessing(VPLMIntegCollaborationSession iSession, VPLMBusObject iBusObjectToSync, PLMxReferenceEntity mappedReferenceObject)
		throws VPLMIntegException {
	
	
	VPLMIntegTraceUtil.trace(iSession.getContext(), ">> VPLMIntegObjectSyncAdapterENG.publishPostProcessing");
	IMatrixSynchronizerExtension synchroExt = null;
	
	// A missing extension factory is not an error: the exception is only traced, and
	// post-processing is skipped.
	try {			
		synchroExt = (IMatrixSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(iSession.getContext(),iBusObjectToSync);	
	}
	catch (Exception e) {			
		VPLMIntegTraceUtil.trace(iSession.getContext(), "INFO: NO extension factory registered");			
	}
	if(synchroExt !=null) {
		synchroExt.publishPostProcessing(iSession.getContext(), iSession.getCoreModelerSession(),iSession.getParamObject(), iBusObjectToSync,mappedReferenceObject, iSession.getResultHash());
		// Messages the extension leaves under Report_Message in the result hash are passed to the
		// reporter one by one.
		if (iSession.getResultHash().get("Report_Message") != null){
			List<String> l_message=(List<String>) iSession.getResultHash().get("Report_Message");
			for (String message : l_message) {
				iSession.getReporter().reportMessage(iSession.getContext(), message);
			}
		}
	}
	VPLMIntegTraceUtil.trace(iSession.getContext(), "<< VPLMIntegObjectSyncAdapterENG.publishPostProcessing");
}

private static void syncPostProcessing(VPLMIntegCollaborationSession iSession, VPLMBusObject iBusObjectToSync, PLMxReferenceEntity iMappedReferenceObject, VPLMBusObject iMappedBusinessObject)
		throws VPLMIntegException {
	
	
	VPLMIntegTraceUtil.trace(iSession.getContext(), ">> VPLMIntegObjectSyncAdapterENG.syncPostProcessing");
	IMatrixSynchronizerExtension synchroExt = null;
	
	try {			
		synchroExt = (IMatrixSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(iSession.getContext(),iBusObjectToSync);	
	}
	catch (Exception e) {			
		VPLMIntegTraceUtil.trace(iSession.getContext(), "INFO: NO extension factory registered");			
	}
	if(synchroExt !=null) {
		PLMxReferenceEntity mappedReferenceObject;
		// When no reference was passed, it is resolved from the mapped business object's VPM
		// handler, so the extension is given a reference even when only the business object is
		// known.
		if(iMappedReferenceObject ==null)
		{
			mappedReferenceObject = (PLMxReferenceEntity) iMappedBusinessObject.getHandlerForVPM(iSession.getCoreModelerSession());
		}
		else
		{
			mappedReferenceObject = iMappedReferenceObject;
		}
		synchroExt.syncPostProcessing(iSession.getContext(), iSession.getCoreModelerSession(),iSession.getParamObject(), iBusObjectToSync,mappedReferenceObject,iSession.getResultHash());
	}	
	VPLMIntegTraceUtil.trace(iSession.getContext(), "<< VPLMIntegObjectSyncAdapterENG.syncPostProcessing");
}
	
	private boolean isTransferControlOfConfigReleasedPart(Context iCtx, boolean isTransfer, String clientType, String[] errorMsg) throws VPLMIntegException{
		boolean isTfrToControlOfConfigReleasedPart = false;;
		// Only transfers requested by a WEB client (case-insensitive) are checked. isReleased is
		// evaluated first, so configuration is checked only for released parts. Example:
		// isTransfer true, client "web", and a released, configured part give true and, if
		// errorMsg has room, a localized error naming the part in errorMsg[0].
		if(isTransfer && "WEB".equalsIgnoreCase(clientType) ){
			
			/**
			 *Check if the part being transfer controlled is released and it is configured.
			 */
			
    		if(isReleased(iCtx) && isConfigured(iCtx, m_objToSync)){
    			isTfrToControlOfConfigReleasedPart = true;
    			// errorMsg is optional: a null or zero-length array is left untouched.
    			if( (null != errorMsg) && ( errorMsg.length > 0 ) ){
    				errorMsg[0] = VPLMIntegrationReporter.getMessage(iCtx, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ControlTrfOfReleasedConfigPart", new Object[] { m_objToSync});
    			}
    		}
		} 

		return isTfrToControlOfConfigReleasedPart;
		
	}
	
	/**
	 * Verify if the object type is supported for collaboration
	 */
	private boolean isObjectTypeSupported(Context iCtx, String iClientType, String[] errorMsg) throws VPLMIntegException{
		boolean isIdentifiedAsPart = true;
		// Non-WEB clients always pass. For WEB clients a part-family object is rejected, and its
		// basic type name is written into errorMsg[0] when the array has room.
		if("WEB".equalsIgnoreCase(iClientType) ){
			if(VPLMIntegSynchronizerObject.isPartFamily(iCtx, m_objToSync) ){
				isIdentifiedAsPart = false;
				if( (null != errorMsg) && ( errorMsg.length > 0 ) ){
					errorMsg[0] = VPLMIntegrationReporter.getMessage(iCtx, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.TypeNotSupportedForCollaboration", new Object[] { m_objToSync.getBasicTypeName()});
				}
			}
		}
		return isIdentifiedAsPart;
	}

	
	@Override
	protected boolean isConfigured(Context iCtx, VPLMBusObject iPart) throws VPLMIntegException{
		int accessMask = 0;
		// Delegates entirely to the synchronizer's configuration test for the given part.
		return VPLMIntegSynchronizerObject.isPartConfigured( iCtx, iPart );
	}
	
	@Override
	protected boolean isReleased(Context iCtx) throws VPLMIntegException {
		// Builds a match expression that compares the object's current state with the release
		// state constant, so true means the object is in that state.
		return m_objToSync.matchWith( "current == '" + DomainConstants.STATE_PART_RELEASE + "'" ) ;
	}

}
