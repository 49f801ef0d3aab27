package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

class VPLMIntegRevisionSyncAdapterENGOnOff extends VPLMIntegRevisionSyncAdapterENG{

	/**
	 * Follows the spec of the first previous major revision of the entity. Returns an empty list
	 * when there is no previous revision, or when that revision has no spec and post attachment is
	 * active (a warning is reported). Throws when it has no spec and post attachment is off.
	 */
	@Override
	public List<Entry<VPLMBusObject, PLMxEntityDef>> publishRevisions(VPLMIntegCollaborationSession collabSession,VPLMBusObject entity, Map<VPLMBusObject, Set<VPLMBusObject>> objectSpecs, String cadRelation) throws VPLMIntegException {
		List<Map.Entry<VPLMBusObject,PLMxEntityDef>> theResult=null;
		SortedSet<VPLMBusObject> entitySpecsPrevRevisions = VPLMIntegRevisionUtil.getPreviousMajorRevisions(collabSession
				.getContext(), entity, false);
		if(entitySpecsPrevRevisions.isEmpty()){
			theResult=new ArrayList<>(0);
		}else{
			VPLMBusObject previousRevision=entitySpecsPrevRevisions.first();
			boolean isPreviousObjectSpecExists =true;
			Set<VPLMBusObject> specs = previousRevision.getOutgoingRelatedObjects(cadRelation,null, IRPCNaming.TYPE_PLMCOREREFERENCE,null).keySet();								
			boolean isPostAttachment = VPLMIntegParamObject.isPostAttachmentActive();	
			
			if(specs.isEmpty() && isPostAttachment)
			{
				isPreviousObjectSpecExists = false;
				collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Warning.DevPartPolicyObjNotConsidered", new Object[]{});
			}
			else if(specs.isEmpty())
			{
				throw new VPLMIntegException(collabSession.getContext(),null,"emxVPLMSynchroStringResource","emxVPLMSynchro.Error.RevisionCollaboration.noRelatedObject",new Object[]{});
			}
			if(isPreviousObjectSpecExists && !specs.isEmpty()){

				Iterator<VPLMBusObject> specsIt = specs.iterator();
				// When the previous revision has several specs, only the first one returned is
				// used.
				VPLMBusObject relatedVPLMObjID=specsIt.next();						
				boolean isNew = true;
				//If the entity found is not existing Check that a new entity Cannot be generated
				if(!VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(collabSession.getContext()))
				{	
					// Order matters: first-production-part reuse, then an existing next revision,
					// then creation. Each later step runs only while theResult is still null.
					theResult = getRevisionResultIfFirstProductionPart(collabSession.getContext(),entity,relatedVPLMObjID,false);
				}
				
				if(null == theResult)
				{
					theResult = checkExistingRevisionObjForPostAttachment(collabSession.getContext(), entity, relatedVPLMObjID, isPostAttachment);
				}
				if(theResult==null)
				{
					//Generate a new Reference (VPMReference)
					theResult = VPMUtil.createVPMReferenceRevision( collabSession,relatedVPLMObjID,entity,collabSession.getResultHash(), 
							transferControl, true);
					collabSession.getReporter().incrNumCreated();
					collabSession.getReporter().setSyncCounters("Object revision created", relatedVPLMObjID.getBasicTypeName(), 1);
				}
				else
				{
					isNew = false;
				}

				if (!theResult.isEmpty()) {
					int attrs = VPMUtil.copyAttributestoVPMReference(collabSession, entity, theResult.get(0).getKey());
					//Take control for the created VPLMObject
					if(isNew){
						//				For new Entites and Instances we will trasfer control to ENOVIA 
						//					So first do a full Commit we making modification as ENOVIA 
						collabSession.getUtilityModeler().updateVPLMControl(collabSession, theResult.get(0).getValue(), 
								false, collabSession.getResultHash(), true, false);
					}
					// A reused object is committed here only if at least one attribute was copied;
					// a count of 0 skips the commit.
					if (!isNew && attrs > 0) {
						VPLMxIntegrationUtilities.manageCommitSession(collabSession.getContext(), collabSession.getCoreModelerSession());
					}

					//Create the relation between the entity and the reference
					VPLMxIntegrationUtilities.addRelationship(collabSession.getContext(), cadRelation, entity, theResult.get(0).getKey());
					//				Push the changes made to the server
					VPLMxIntegrationUtilities.manageCommitSession(collabSession.getContext(), collabSession.getCoreModelerSession());
					//Remap the reference objects entity created by VPLMOBJECT SynchroAdabter with correct entity of PLMCRORERENC

					Set<String> listPLMId = new HashSet<String>();
					listPLMId.add(theResult.get(0).getValue().getPLMIdentifier());
					Map<String, PLMxEntityDef> entityMap = VPMUtil.loadVPLMEntities(collabSession.getCoreModelerSession(), listPLMId);
					Map.Entry<VPLMBusObject, PLMxEntityDef>	busMapEntry = new AbstractMap.SimpleEntry<>(theResult.get(0).getKey(), entityMap.get(theResult.get(0).getValue().getPLMIdentifier()));
					// The first entry is replaced rather than edited: index 0 is removed and the
					// new entry, keyed by the same reference, is appended, so the list still holds
					// one element.
					theResult.remove(0);
					theResult.add(busMapEntry);
					// The loaded entity is replaced by the one stored under
					// MAPPED_REFERENCE_OBJECT in the result hash, so that is the value returned.
					// The key is then removed so the hash keeps no entry from this entity.
					busMapEntry.setValue((PLMxReferenceEntity)collabSession.getResultHash().get("MAPPED_REFERENCE_OBJECT"));
					collabSession.getResultHash().remove("MAPPED_REFERENCE_OBJECT");
				}
			}else{
				theResult=new ArrayList<>(0);
			}
		}
		return theResult;
	}

	/**
	 * If a reference must be remapped, gets or creates its new revision. CAD relations of the
	 * entity and of its next revisions are moved to it, and instance connections are remapped.
	 * Otherwise the entity's Part Specification connection is re-pointed to the minor of
	 * relatedObject and an empty list is returned.
	 */
	@Override
	public List<Map.Entry<VPLMBusObject, PLMxEntityDef>> synchRevisions(VPLMIntegCollaborationSession collabSession,
			VPLMBusObject entity, VPLMBusObject relatedObject,String cadRelation, List<VPLMBusConnection> instanceConnections,VPLMBusObject parentEntity,boolean isSynchroToVPLM) throws VPLMIntegException {
		List<Map.Entry<VPLMBusObject, PLMxEntityDef>> mapentry = null;
		Entry<Boolean, VPLMBusObject> mappedVersionObj = isMappedToRightVersion(collabSession.getContext(), entity, relatedObject,cadRelation, true);
		// else if the mapping is incorrect map the new Reference in CAD Document
		VPLMBusObject mappedObject=mappedVersionObj.getValue();
		// This branch runs only when isMappedToRightVersion found a reference and returned the
		// flag false, so every later use of getKey() here sees false.
		if(mappedObject!=null && !mappedVersionObj.getKey() ){
			//If the entity found is not existing Check that a new entity Cannot be generated
			if(!VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(collabSession.getContext()))
			{	
				// The flag passed is always false here, so a first-revision production part reuses
				// mappedObject instead of getting a new revision.
				mapentry = getRevisionResultIfFirstProductionPart(collabSession.getContext(),entity,mappedObject,mappedVersionObj.getKey());
			}
			
			if(null == mapentry)
			{
				mapentry = checkExistingRevisionObjForPostAttachment(collabSession.getContext(), entity, mappedObject, VPLMIntegParamObject.isPostAttachmentActive());
			}			
			if (null==mapentry) 
			{
				// Generate the new reference entity
				mapentry = VPMUtil.createVPMReferenceRevision(collabSession, mappedObject, entity, collabSession.getResultHash(), transferControl, true);
				collabSession.getReporter().incrNumCreated();
				collabSession.getReporter().setSyncCounters("Object revision created", mappedObject.getBasicTypeName(), 1);
			}
			Entry<VPLMBusObject, PLMxEntityDef> theResult = mapentry.get(0);

			//			On the CAD side remove the connection to previous revision of the reference
			entity.removeOutgoingRelatedEntity(cadRelation, mappedObject);

			//remove all the outgoing connection and connect to new generated reference

			Set<VPLMBusObject> siblingRevs = VPLMIntegRevisionUtil.getNextMajorRevisions(collabSession.getContext(),entity , true);
			// For each next major revision of the entity, every CAD relation still pointing at
			// mappedObject (matched by physical id) is deleted and replaced by one to the new
			// reference: one new link per deleted connection.
			for (Iterator<VPLMBusObject> iterator = siblingRevs.iterator(); iterator.hasNext();) {
				VPLMBusObject refObj = iterator.next();
				//	Connect all the new revision created
				Set<VPLMBusConnection> outgoingCnxs = refObj.getOutgoingConnections(cadRelation, "to.physicalid == const'" + mappedObject.getIdPhysical() + "'");
				for (Iterator<VPLMBusConnection> itSiblings = outgoingCnxs.iterator(); itSiblings.hasNext();) {
					VPLMBusConnection vplmbusconnection = itSiblings.next();
					//connect any related object with newly created reference
					vplmbusconnection.delete();
					refObj.addOutgoingRelatedEntity(cadRelation, theResult.getKey(), null,null);
				}
			}
			VPLMxIntegrationUtilities.addRelationship(collabSession.getContext(), cadRelation, entity , theResult.getKey());

			VPMUtil.copyAttributestoVPMReference(collabSession, entity, theResult.getKey());
			theResult.setValue((PLMxReferenceEntity)collabSession.getResultHash().get("MAPPED_REFERENCE_OBJECT"));
			collabSession.getResultHash().remove("MAPPED_REFERENCE_OBJECT");

			//		Working of CAD Web Connection
			String partInstRel = collabSession.getParamObject().getNavigationRelation(collabSession.getContext(), entity.getBasicTypeName());
			List<VPLMBusConnection> instList = new ArrayList<>(entity.getOutgoingConnections(partInstRel, null));		
			remapWebCnxAndVPMCxns(collabSession.getContext(), entity, instList, mappedVersionObj);
			// previous reference is still the target of a CAD relation
			if ( mappedObject.matchWith("to["+ cadRelation + "]"))
			{
				//return the latest mapped version			
				return mapentry;
			}
			else
			{
				// Reached only when no CAD relation targets mappedObject any more; control is
				// transferred back if it is not VPLM controlled.
				PLMxReferenceEntity refEntity = (PLMxReferenceEntity)mappedObject.getHandlerForVPM(collabSession.getCoreModelerSession());
				// Check if the the entity is Synchonized with the VPMCad modeler
				if(refEntity.isVPLMControlled()==false){
					//		This synchronizes the attributes and transfers control
					VPLMxIntegrationUtilities.processVPLMControlTransfer(collabSession, refEntity, mappedObject, true,true);
				}				
			}
		}
		else
		{
			mapentry=new ArrayList<>(0);

			//Map the Related VPLMOBJECT to the connection on the CAD document 
			VPLMBusObject proxyVPLMObjID = relatedObject.getBSFMinor();
			// relatedObject is already its own minor, so there is nothing to remap.
			if(proxyVPLMObjID.equals(relatedObject))
			{
				//				Do Nothing all info already mapped and in correct version
				return mapentry;
			}

			// get the connector object
			VPLMBusConnection rel = null;
			VPLMBusConnection connectorRel = null;
			String type = relatedObject.getBasicTypeName();
			String vplmConnectorRel = DomainConstants.RELATIONSHIP_PART_SPECIFICATION;
			// For a related type T the clause reads to.type == const'T', keeping only
			// specifications of that type.
			String relSel = (new StringBuilder()).append("to.type == const'").append(type).append("'").toString();
			Set<VPLMBusConnection> connectsVPLMRel = entity.getOutgoingConnections(vplmConnectorRel, relSel);

			// Only the last connection returned is kept, so with several matching connections only
			// that one is re-pointed.
			for (Iterator<VPLMBusConnection> itConnectVPLM = connectsVPLMRel.iterator(); itConnectVPLM.hasNext();) 
			{
				connectorRel = itConnectVPLM.next();
			}

			if (connectorRel==null) { // No existing part specification relationship.
				return mapentry;
			}

			//get the reference object corresponding to the newly connected relatedVPLMObjID.
			rel=connectorRel;

			//Get all the attributes of part
			MatrixUtil.synchronizeAttributes(collabSession,proxyVPLMObjID, null, entity, false, true);				

			//			Connect the CAD BO with new instance

			rel.setForesideEntity(proxyVPLMObjID);
			collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOUpdated", new Object[]{entity});

		}
		return mapentry;
	}



	/**
	 * Checks whether the related reference entity is already mapped to the right version.
	 * Returns whether the mapping still has to be done, together with the reference related
	 * to a previous revision or already connected to the given object.
	 * @throws VPLMIntegException 
	 */

	private Map.Entry<Boolean, VPLMBusObject> isMappedToRightVersion(Context context, VPLMBusObject matrixBO, VPLMBusObject relatedVPLMObj, String cadRelName, boolean isSynchroToVPLM )  throws VPLMIntegException{
		if(VPLMIntegTraceUtil.isOldTracingActive(context))
		{
			VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.isMappedToRightVersion");
			VPLMIntegTraceUtil.trace(context, "matrixBO="+matrixBO);
			VPLMIntegTraceUtil.trace(context, "t="+matrixBO.getBasicTypeName());
			VPLMIntegTraceUtil.trace(context, "n="+matrixBO.getSelectableValue(DomainConstants.SELECT_NAME));
			VPLMIntegTraceUtil.trace(context, "r="+matrixBO.getSelectableValue(DomainConstants.SELECT_REVISION));		
			VPLMIntegTraceUtil.trace(context, "relatedVPLMObjID="+relatedVPLMObj);
			VPLMIntegTraceUtil.trace(context, "t="+relatedVPLMObj.getBasicTypeName());
			VPLMIntegTraceUtil.trace(context, "n="+relatedVPLMObj.getSelectableValue(DomainConstants.SELECT_NAME));
			VPLMIntegTraceUtil.trace(context, "r="+relatedVPLMObj.getSelectableValue(DomainConstants.SELECT_REVISION));				
		}
		//	Should be Mapped

		boolean toBeMapped =  true;
		SortedSet<VPLMBusObject> entitySpecsPrevRevisions = VPLMIntegRevisionUtil.getPreviousMajorRevisions(context ,matrixBO, true);
		Set<VPLMBusObject> entitySpecsCheckPreviousRevisions = null;

		if(!VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(context))
		{
			// With streamline off, a production part does not follow specs of development-part
			// revisions.
			entitySpecsCheckPreviousRevisions = filterDevPartsIfProductionPart(context, matrixBO, entitySpecsPrevRevisions);
		}
		else
		{
			entitySpecsCheckPreviousRevisions = entitySpecsPrevRevisions;
		}		
		VPLMBusObject actualRelatedObstem = null;

		boolean isDupRelation =false;
		Set<VPLMBusObject> vplmObjSet = null;
		for (VPLMBusObject prevRevision : entitySpecsCheckPreviousRevisions) {
			//	If Previous Revision is connect to a reference
			vplmObjSet = prevRevision.getOutgoingRelatedObjects(cadRelName, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
			if (!vplmObjSet.isEmpty()) {
				actualRelatedObstem = vplmObjSet.iterator().next();
				//	Check that it is already connected then this is a duplicate relation
				if(!isDupRelation && actualRelatedObstem.equals(relatedVPLMObj)){
					// The !isDupRelation test means only the first match is traced; later matches
					// change nothing.
					isDupRelation=true; 
					toBeMapped=false;
					VPLMIntegTraceUtil.trace(context, "DUPLICATE SPEC RELATION!");
					break;
				}			
			}
		}

		//	Check if Matrix Object already Mapped to the selected Physical Object
		if(!isDupRelation){
			//	Check if the potential Related object is already mapped
			VPLMBusConnection updateConnection=null;
			Set<VPLMBusConnection> parts = matrixBO.getOutgoingConnections(cadRelName, "to.physicalid == const'"+relatedVPLMObj.getIdPhysical()+"'");
			for (VPLMBusConnection vplmBusConnection : parts) {
				// Connections not marked for update are skipped and leave the flag unchanged.
				if(!VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync(context, vplmBusConnection, isSynchroToVPLM))
				{
					continue;
				}
				updateConnection=vplmBusConnection;
				toBeMapped=false;			
			}
			if(updateConnection!=null){
				actualRelatedObstem=relatedVPLMObj;
			}
		}
		VPLMIntegTraceUtil.trace(context, "related:"+actualRelatedObstem);
		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.isMappedToRightVersion");
		return new AbstractMap.SimpleEntry<>(toBeMapped, actualRelatedObstem);
	}

	/**
	 * Reuses relatedVPLMObj as a one-entry list when the entity is a first-revision production
	 * part and the spec was not remapped. Otherwise it returns null so the caller tries the next
	 * strategy.
	 */
	protected List<Entry<VPLMBusObject, PLMxEntityDef>> getRevisionResultIfFirstProductionPart(
			Context context, VPLMBusObject entity, VPLMBusObject relatedVPLMObj, boolean isEntitySpecRemapped) throws VPLMIntegException 
	{
		List<Entry<VPLMBusObject, PLMxEntityDef>>  theResult = null;		
		if(MatrixUtil.isFirstRevProductionPart(context, entity) && relatedVPLMObj !=null)
		{	
			if(!isEntitySpecRemapped){
		   AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef> vplmBusEntityDefEntry = null;
           PLMxReferenceEntity refObjEntity =  (PLMxReferenceEntity) relatedVPLMObj.getHandlerForVPM(this.collabSession.getCoreModelerSession());
              if (refObjEntity != null)
              {	            	  
            	  vplmBusEntityDefEntry = new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(relatedVPLMObj, refObjEntity);           	  
              }
              theResult = new ArrayList<>(1);
              theResult.add(vplmBusEntityDefEntry);              
              collabSession.getReporter().addMessageToReport(context, collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected", new Object[]{relatedVPLMObj,entity});
			}
		}		
		return theResult;
	}
	
	protected Set<VPLMBusObject> filterDevPartsIfProductionPart(Context context, VPLMBusObject matrixBO,
			SortedSet<VPLMBusObject> entitySpecsPrevRevisions) throws VPLMIntegException {
		// The copy is filtered while the original is iterated, so removal cannot disturb the loop.
		// The caller's set is never modified.
		Set<VPLMBusObject> filteredEntitySpecsPrevRevisions = new TreeSet<>(entitySpecsPrevRevisions);
		// Only for a Part that is a production part are previous revisions that are not production
		// parts dropped. Any other type gets the full copy back.
		if(matrixBO.matchWithTypes(DomainConstants.TYPE_PART) && MatrixUtil.isENOTypeOfProductionPart(context, matrixBO))
		{
			for (VPLMBusObject prevRevision : entitySpecsPrevRevisions) 
			{
				if(!MatrixUtil.isENOTypeOfProductionPart(context, prevRevision))
				{
					filteredEntitySpecsPrevRevisions.remove(prevRevision);
				}
			}
		}
		return filteredEntitySpecsPrevRevisions;
	}
	
	protected void remapWebCnxAndVPMCxns(Context context, VPLMBusObject entity, List<VPLMBusConnection> instList,
			Entry<Boolean, VPLMBusObject> mappedVersionObj) throws VPLMIntegException 
	{
		if(entity!=null){
			// Remaps only for a non-null entity whose flag is false.
			if(!mappedVersionObj.getKey()){
				//		We need to synchronize the instance connection to the mapped part
				MatrixUtil.remapWebCxnsWithAutoCreatedInstances(collabSession, entity, new HashSet<>(instList));
			}
		}
	}
	/**
	 * With post attachment, looks for an existing object named like relatedVPLMObj, at the
	 * revision of its first next major revision. Its VPM control values are updated and it is
	 * returned as a one-entry list. Without post attachment, getRevisionResultIfExists decides.
	 * Null means nothing exists and the caller creates a new revision.
	 */
	private List<Entry<VPLMBusObject, PLMxEntityDef>> checkExistingRevisionObjForPostAttachment(Context context,
			VPLMBusObject entity, VPLMBusObject relatedVPLMObj, boolean isPostAttachment) throws VPLMIntegException 
	{
		//**************POST ATTACHMENT SPECIFIC***************************
		VPLMBusObject existingObjToConnect = null;
		List<Entry<VPLMBusObject, PLMxEntityDef>>  theResult = null;
		if(isPostAttachment )
		{
			//Get the object to synch as per BGTP release strategy defined
			SortedSet<VPLMBusObject> nextRevObjs = VPLMIntegRevisionUtil.getNextMajorRevisions(context, relatedVPLMObj, true);
			if(!nextRevObjs.isEmpty())
			{
				VPLMBusObject nextObject = nextRevObjs.first();
				existingObjToConnect = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(collabSession, relatedVPLMObj.getBasicTypeName(),relatedVPLMObj.getSelectableValue(DomainConstants.SELECT_NAME), nextObject.getSelectableValue(DomainConstants.SELECT_REVISION), entity, true);
			}		
			if(null != existingObjToConnect)
			{
				PLMxEntityDef objDef = existingObjToConnect.getHandlerForVPM(this.collabSession.getCoreModelerSession());
				PLMxReferenceEntity refObjEntity = (PLMxReferenceEntity)objDef;
				
				//re connect existing object to business and for controlling and attribute transfer we need the entities
				VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(refObjEntity, existingObjToConnect);
				 theResult = new ArrayList<>(1);
			     theResult.add(new AbstractMap.SimpleEntry<>(existingObjToConnect, refObjEntity));
				if(null != entity)
					{
						collabSession.getReporter().addMessageToReport(context, collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected", new Object[]{existingObjToConnect,entity});
					}
			}
		}
		else if(!isPostAttachment)
		{
			Entry<VPLMBusObject, PLMxEntityDef> existingObjToConnectResult = getRevisionResultIfExists(context, relatedVPLMObj);
			if(existingObjToConnectResult!=null){
				 theResult = new ArrayList<>(1);
			     theResult.add(existingObjToConnectResult);
			}
		}
		return theResult;
	}
	
}
