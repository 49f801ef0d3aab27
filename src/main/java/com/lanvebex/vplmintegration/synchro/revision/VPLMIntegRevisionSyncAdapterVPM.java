/*
 * Creates a new revision of the object that specified a previous major revision of the entity, and
 * moves the entity's CAD relation onto it. synchRevisions scans the previous revisions for an
 * incoming part-specification object that matches relatedObject. It revises that object, swaps the
 * relation, copies the entity's attributes onto it and updates the reporter. It returns a list
 * with one new entry, or an empty list when nothing matches. getPostAttachmentNextRevToSync
 * separately looks up an existing object to connect for the entity's next revision.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

abstract class VPLMIntegRevisionSyncAdapterVPM extends VPLMIntegRevisionSyncAdapter{

	
	@Override
	public List<Entry<VPLMBusObject, PLMxEntityDef>> synchRevisions(VPLMIntegCollaborationSession collabSession,
			VPLMBusObject entity,
			VPLMBusObject relatedObject,
			String cadRelation,
			List<VPLMBusConnection> instanceConnections,
			VPLMBusObject parentEntity,
			boolean isSynchroToVPLM) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegRevisionSyncAdapterVPM.synchRevisions");
		VPLMBusObject lastRevOriginal=null;
	    
		final SortedSet<VPLMBusObject> entitySpecsPrevRevisions = VPLMIntegRevisionUtil.getPreviousMajorRevisions(collabSession
				.getContext(), entity, true);
		
		 // Uses the first match in the sorted set's order; the check at the top is needed because
		 // the inner break only leaves the inner loop.
		 for (VPLMBusObject prevRevision : entitySpecsPrevRevisions) {
			 	
				if (lastRevOriginal != null)
					break;
						
				Set<VPLMBusObject> vplmObjSet = prevRevision.getIngoingRelatedObjects(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, null, null, null).keySet();
										
				for (VPLMBusObject vplmBusObject : vplmObjSet)
				{
					// A null relatedObject accepts the first specification object found on any
					// previous revision.
					if(relatedObject==null || vplmBusObject.equals(relatedObject))
					{
						 lastRevOriginal = vplmBusObject;
						 break;
					}						
				}				
		 }
		 
		 List<Entry<VPLMBusObject,PLMxEntityDef>> theResult=new ArrayList<>(1);
		 // With no match, nothing is created or reported and the empty list is returned.
		 if(lastRevOriginal==null){
			//	Do Nothing
		 }
		 else{
			// Generate the new specification
				VPLMBusObject vplmObject = null;
				vplmObject = lastRevOriginal.createRevision(true);
				// With a null relatedObject no old relation is removed, so the new revision is
				// added next to any existing ones.
				if(null != relatedObject)
				{
					entity.removeOutgoingRelatedEntity(cadRelation, relatedObject);
				}
				
				entity.addOutgoingRelatedEntity(cadRelation, vplmObject, null,null);
			
				collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Revision", new Object[]{lastRevOriginal,vplmObject});
				collabSession.getReporter().incrNumCreated();
				collabSession.getReporter().setSyncCounters("Object revision created", vplmObject.getBasicTypeName(), 1);			
				// Attributes flow from the entity to the new revision; only a non-empty list of
				// changed names raises the update counter and message.
				List<String> listAttrUpdated =MatrixUtil.synchronizeAttributes(collabSession, entity, null, vplmObject, false,true);
				if (!listAttrUpdated.isEmpty()) {			
					collabSession.getReporter().incrNumUpdated();	
					collabSession.getReporter().setSyncCounters("Object updated", vplmObject.getBasicTypeName(), 1);
					StringBuffer sBufSpecMsg = new StringBuffer();
					for (String attrName : listAttrUpdated) 
					{
						if (sBufSpecMsg.length() > 0) {
							sBufSpecMsg.append(", ");
						}
						// Removes every "$$" from each name; for example, "A$$x" and "B" become
						// "Ax, B " after the trailing space is appended.
						sBufSpecMsg.append(	attrName.replaceAll("[$][$]", ""));
					}
					sBufSpecMsg.append(' ');
					collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1AttrUpdate", new Object[]{vplmObject,sBufSpecMsg.toString()});
				}
				collabSession.getReporter().incrNumProcessed();								
				// The entity definition is left null, so callers get only the new bus object.
				theResult.add(new AbstractMap.SimpleEntry<>(vplmObject, (PLMxEntityDef)null));
		 }
		VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegRevisionSyncAdapterVPM.synchRevisions");
		return theResult;
	}
	
	
	/**
	 * returns the existing object to connect in the next revision of given entity
	 */
	protected static VPLMBusObject getPostAttachmentNextRevToSync(VPLMIntegCollaborationSession collabSession, VPLMBusObject entity, VPLMBusObject relatedVPLMObj) throws VPLMIntegException
	{
		VPLMBusObject nextObject=null;
		
		// Without auto naming, the lookup uses the name and the next revision's revision, and null
		// is returned when the entity has no next revision.
		if(!collabSession.getParamObject().isAutoNameSeriesActive(false))
		{
			VPLMBusObject nextRevObj = entity.getRevisionNextObject();
			if(null != nextRevObj)
			{
				nextObject = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(collabSession, entity.getBasicTypeName(), entity.getSelectableValue(DomainConstants.SELECT_NAME), nextRevObj.getSelectableValue(DomainConstants.SELECT_REVISION), relatedVPLMObj,false);
			}
		}
		else
		{
			// With auto naming, name and revision are passed as null.
			nextObject = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(collabSession, entity.getBasicTypeName(), null, null, relatedVPLMObj,false);
		}
		
		return nextObject;		
	}
}
