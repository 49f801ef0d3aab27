/*
 * Mirrors client-side clones into VPM. publishClone clones the VPM object linked to a client
 * object. synchClone acts only when the client object has a clone original, and it replays the
 * original's clone chain. Both funnel into cloneVPMObject, which reuses an existing VPM object
 * when post-attachment is active or otherwise calls createVPMClone; it then copies attributes,
 * commits, and moves the pPLMTypeID links of the client object and its later major revisions from
 * the original VPM object to the clone. rerouteLinksOfCloneChain and getFollowingCloneObjs move
 * other chain members' links onto the newest clone, and postProcessVPMControlledObjects reloads
 * instances, updates control and commits when the source VPM object is VPM controlled. The
 * session's result hash is shared state: cloneVPMObject reads and removes its
 * MAPPED_REFERENCE_OBJECT entry.
 */
package com.lanvebex.vplmintegration.synchro.clone;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is responsible to synchronize Cloned object In ENOVIA as well as in VPLM
 * 
 * 
 */
public class VPLMIntegCloneSynchronizerENG implements VPLMIntegCloneSyncItf
{
    /**
     * This method clone the VPM object and its attributes
     * @param pSession
     * @param pClientBO
     * @param pMatrixObject
     * @param pPLMTypeID
     * @param pLinkedBO 
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key=VPMobject value=new created PLMxEntityDef
     * @throws VPLMIntegException
     */

    public java.util.Map.Entry<VPLMBusObject, PLMxEntityDef> publishClone(VPLMIntegCollaborationSession pSession, VPLMBusObject pClientBO, VPLMBusObject pMatrixObject, String pPLMTypeID, VPLMBusObject pLinkedBO)throws VPLMIntegException
    {
        java.util.Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;


        VPLMIntegTraceUtil.trace(pSession.getContext(), "<< VPLMIntegCloneSynchronizerENG.publishClone");

        // pLinkedBO is not forwarded; the clone is made with pClientBO as the client object and
        // pMatrixObject as the VPM object to copy.
        entry = publishCloneObjects(pSession, pClientBO, pMatrixObject, pPLMTypeID, null);
        
        // The control check is made on pMatrixObject, the source VPM object, not on the new clone;
        // post-processing replaces the entry's value with a reloaded reference and turns a null
        // entry into null.
        if( VPMUtil.isVPMControlledObject(pSession.getContext(), pMatrixObject))
		{
			entry = postProcessVPMControlledObjects( pSession, pMatrixObject, entry );
		}
        return entry;
    }

    /**
     * This method clone the VPM object and its attributes
     * @param pSession
     * @param pClientBO
     * @param pMatrixObject
     * @param pPLMTypeID
     * @param pLinkedBO 
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key= modified VPMobject value=modified PLMxEntityDef
     * @throws VPLMIntegException
     */

    public java.util.Map.Entry<VPLMBusObject, PLMxEntityDef> synchClone(VPLMIntegCollaborationSession pSession, VPLMBusObject pClientBO, VPLMBusObject pMatrixObject,String pPLMTypeID, VPLMBusObject pLinkedBO)throws VPLMIntegException
    {
        Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;

		// Only a client object that has a clone original is synchronized; otherwise nothing
		// happens and null is returned, so callers must accept a null entry.
		Boolean isExists = MatrixUtil.getCloneOriginalObject(pClientBO) != null;
		
		if( isExists)
		{
			
			VPLMIntegTraceUtil.trace(pSession.getContext(), "<< VPLMIntegCloneSynchronizerENG.synchClone");

			// Inside synchCloneObjects, pClientBO becomes pOriginalBusObj and pMatrixObject
			// becomes pDuplicateBusObj.
			entry = synchCloneObjects(pSession, pClientBO, pMatrixObject, pPLMTypeID, pLinkedBO);

			if( VPMUtil.isVPMControlledObject(pSession.getContext(), pMatrixObject))
			{
				entry = postProcessVPMControlledObjects( pSession, pMatrixObject, entry );
			}
		}    
        
	    return entry;
    }



    /**
     * This method clone the VPM object and its attributes
     * @param pSession
     * @param pClientBO
     * @param pMatrixObject
     * @param pPLMTypeID
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key=VPMobject value=new created PLMxEntityDef
     * @throws VPLMIntegException
     */
    private Map.Entry<VPLMBusObject, PLMxEntityDef> publishCloneObjects(VPLMIntegCollaborationSession pSession, VPLMBusObject pClientBO, VPLMBusObject pMatrixObject, String pPLMTypeID, VPLMBusObject pLinkedBO)throws VPLMIntegException
    {
    	java.util.Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;

        entry = cloneVPMObject(pSession, pClientBO, pMatrixObject, pPLMTypeID);
        return entry;
    }
      

    /**
     * This method sync publish object or connect to existing object
     * @param pSession
     * @param pOriginalBusObj
     * @param pDuplicateBusObj
     * @param pPLMTypeID
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key=VPMobject value=new created PLMxEntityDef
     * @throws VPLMIntegException
     */
    private Map.Entry<VPLMBusObject, PLMxEntityDef> synchCloneObjects(VPLMIntegCollaborationSession pSession, VPLMBusObject pOriginalBusObj, VPLMBusObject pDuplicateBusObj, String pPLMTypeID, VPLMBusObject pLinkedBO)throws VPLMIntegException
    {
        Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;      
		boolean isExisting = false;
		VPLMIntegTraceUtil.trace(pSession.getContext(), ">> VPLMIntegCloneSynchronizerENG.synchCloneObjects");


		// Check if an object is already clone to existing ENOVIA or VPM object
		if((VPLMIntegCloneSynchronizerVPLM.getVPMClonedOriginal(pSession.getContext(), pDuplicateBusObj)) != null)
		{
			// The duplicate counts as already synchronized only when its incoming pPLMTypeID links
			// come from exactly one object, and that object is the clone original of
			// pOriginalBusObj; a second linking source sends it down the cloning path below.
			String sRelPredicate = pPLMTypeID;
			VPLMBusObject obj = pDuplicateBusObj;
			Set<VPLMBusObject> setObj = obj.getIngoingRelatedObjects(sRelPredicate, null, null, null).keySet();
	
			if (setObj.contains(MatrixUtil.getCloneOriginalObject(pOriginalBusObj)) && setObj.size() == 1)
			{
				// No new VPM object is made here: the duplicate and its VPM handler become the
				// result, and isExisting skips the chain walk.
				PLMxReferenceEntity vplmRefEntity = (PLMxReferenceEntity)pDuplicateBusObj.getHandlerForVPM(pSession.getCoreModelerSession());	
				entry = new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(pDuplicateBusObj, vplmRefEntity);
				isExisting = true;
			}
		}

		if( isExisting == false )
        {
			List<VPLMBusObject> aDupChain = MatrixUtil.getSourceCloneChainObjects( pOriginalBusObj );

			List<VPLMBusObject> aFollowingClone = new ArrayList<VPLMBusObject>();        
			// The start object is seeded into the list so the recursive collection never adds it
			// again through a cycle, then removed at index 0 so only its derived descendants
			// remain.
			aFollowingClone.add(pOriginalBusObj);
			
			getFollowingCloneObjs(pSession.getContext(), pOriginalBusObj, aFollowingClone);
			aFollowingClone.remove(0);

			// With a chain of zero or one element nothing is cloned or relinked, and entry stays
			// null.
			if( aDupChain.size() > 1 )
			{
				VPLMIntegTraceUtil.trace(pSession.getContext(), "Object is a clone...");

				VPLMBusObject aParent = pDuplicateBusObj;
		        // Each pass that returns an entry drops the chain's last element. With three
		        // elements, pass one leaves two and relinks one (the copy minus its last), pass
		        // two leaves one and relinks none, and pass three empties the chain so the loop
		        // ends. A null from findFarthestDuplicate ends it early.
		        while (!aDupChain.isEmpty())
		    	{
		            VPLMBusObject previousMatrixObj = MatrixUtil.findFarthestDuplicate( pSession.getContext(), aDupChain, aParent, pPLMTypeID );
		            if( previousMatrixObj == null )
		            {
		            	break;
		            }

	            	VPLMIntegTraceUtil.trace(pSession.getContext(), "Found a duplicate specification, cloning...");

	            	// The found object acts as the client side and the current parent as the VPM
	            	// object to copy, so each new clone is made from the previous one.
	            	entry = cloneVPMObject(pSession, previousMatrixObj, aParent, pPLMTypeID);

		            if (null != entry)
		            {
		            	VPLMIntegTraceUtil.trace(pSession.getContext(), "Processing clone results...");
	
		                VPLMBusObject previousClientBO = entry.getKey();
		
		                //Remove the parsed item
		                aDupChain.remove( aDupChain.size() - 1 );
		
		                if( previousClientBO != null && !aDupChain.isEmpty() )
		                {
			                // Works on a copy so aDupChain keeps its last element for the next
			                // pass; only the elements before that one are moved from aParent to
			                // the new clone.
			                List<VPLMBusObject> aTmpDupChain = new ArrayList<VPLMBusObject>( aDupChain.size() );
			                aTmpDupChain.addAll( aDupChain );
			                aTmpDupChain.remove( aTmpDupChain.size() - 1 );
			
			                //Delete specifications from previous child
			                rerouteLinksOfCloneChain( pSession.getContext(), aTmpDupChain, aParent, previousClientBO, pPLMTypeID );
		
		                }

		                // The parent advances whenever a clone was returned, so after the loop
		                // aParent is the last clone made.
		                if( previousClientBO != null )
		                {
			                aParent = previousClientBO;
		                }
		            }
		    	}

	            // Derived descendants of the original that linked to the duplicate are moved to
	            // the last clone held in aParent; this is skipped when no clone was made.
	            if( entry != null && !aFollowingClone.isEmpty() )
	            {
	            	rerouteLinksOfCloneChain( pSession.getContext(), aFollowingClone, pDuplicateBusObj, aParent, pPLMTypeID );
	            }
			}
        }
		return entry;
    }

    /**
     * This method Post Process VPM objects.
     * @param pSession
     * @param pBusObj
     * @param pVPMObject
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key=VPMobject value=new created PLMxEntityDef
     * @throws VPLMIntegException
     */
    private Map.Entry<VPLMBusObject, PLMxEntityDef> postProcessVPMControlledObjects(VPLMIntegCollaborationSession pSession, VPLMBusObject pBusObj, Map.Entry<VPLMBusObject, PLMxEntityDef> pVPMObject)throws VPLMIntegException
    {
		AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef> entry = null;     


		// A null input entry passes through as null, with no loading, control update or commit.
		if(null != pVPMObject)
		{
		    // Load VPM instances as the reference can be a VPM Assembly
		    PLMxReferenceEntity entity  =(PLMxReferenceEntity)pVPMObject.getValue();
		    // Instances are loaded in two passes, with false and then with true on the first
		    // pass's result; only the second reference is used for the control update and the
		    // returned entry.
		    PLMxReferenceEntity entity1 = VPMUtil.loadVPMInstancesOfReference(pSession.getContext(), pSession.getCoreModelerSession(), entity, false);
		    
		    PLMxReferenceEntity mUnloadedInstancePlmReferenceObject = VPMUtil.loadVPMInstancesOfReference(pSession.getContext(), pSession.getCoreModelerSession(), entity1, true);
		    
		    //Update pSession.getUtilityModeler().updateVPLMControl
		    VPLMIntegTraceUtil.trace(pSession.getContext(), "Updating VPM Control status...");
		    // This update is asked to commit itself, and manageCommitSession then commits any
		    // session transaction still active.
		    pSession.getUtilityModeler().updateVPLMControl(pSession, mUnloadedInstancePlmReferenceObject,/*checkInContext*/ false,pSession.getResultHash(),/*doCommit*/true,/*checkAttrubute*/false);
		
		    //CommitActive Session Transactions if they are Active
		    VPLMxIntegrationUtilities.manageCommitSession(pSession.getContext(), pSession.getCoreModelerSession());
		    
		    VPLMIntegTraceUtil.trace(pSession.getContext(), "<< VPLMIntegMatrixSynchronizerBase.synchCloneVPMControlledBO");
		    
			// The key stays the one cloneVPMObject returned; only the value is replaced by the
			// reloaded reference.
			entry = new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(pVPMObject.getKey(), mUnloadedInstancePlmReferenceObject);
	    }    

	    return entry;
    }

    /**
     * This method Clone the VPM object and its attributes
     * @param pSession
     * @param pClientBO
     * @param pMatrixObject
     * @param pPLMTypeID
     * @return Map.Entry<VPLMBusObject, PLMxEntityDef> pair:key= modified VPMobject value=modified PLMxEntityDef
     * @throws VPLMIntegException
     */
    private Map.Entry<VPLMBusObject, PLMxEntityDef> cloneVPMObject(VPLMIntegCollaborationSession pSession, VPLMBusObject pClientBO, VPLMBusObject pMatrixObject, String pPLMTypeID)throws VPLMIntegException
    {
    	 VPLMIntegTraceUtil.trace(pSession.getContext(), ">> VPLMIntegCloneSynchronizerENG.cloneObject");
    	
    	 VPLMIntegTraceUtil.trace(pSession.getContext(), "Cloning VPM object...");
    	 
    	Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;      
        // The client object's name drives the existing-object lookup and is also handed to
        // createVPMClone in its last argument position.
        String strBOName = pClientBO.getSelectableValue("name");
		VPLMBusObject clonedVPMObj = null;
		PLMxReferenceEntity vplmRefEntity = null;
		boolean isObjectModified = false;
		// Starts true and turns false only when a new clone is created;
		// copyAttributestoVPMReference receives it to tell an existing VPM object from a new one.
		boolean isExisting = true;

		/* CHECK IF AN INSTANCE IS ALREADY EXISTS FOR THE CLONE OF ORIGINAL OBJECT IN VPM*/
		if(VPLMIntegParamObject.isPostAttachmentActive())
		{
			// The lookup for an existing VPM object runs only with post-attachment active; a null
			// result falls through to creation.
			entry = isCloneExistsInPostAttachmentActive(pSession,pMatrixObject, pClientBO, strBOName);
		}
		
		if(entry == null)
		{
			isExisting =false;
			// In the shown code createVPMClone either returns an entry or throws
			// VPLMIntegException, so the block below runs for every successful call.
			entry = createVPMClone(pSession, pMatrixObject, pClientBO, strBOName);
		}
		
		if(null != entry)
		{
			VPLMIntegTraceUtil.trace(pSession.getContext(), "Processing clone results...");

		    clonedVPMObj = entry.getKey();
		    vplmRefEntity = (PLMxReferenceEntity)entry.getValue();

			/*POPULATE THE ATTRIBUTE*/
			VPLMIntegTraceUtil.trace(pSession.getContext(), "Updating clone attributes...");

			// A positive status marks the object as modified; zero or a negative value leaves the
			// flag as it was.
			int copyStatus = VPMUtil.copyAttributestoVPMReference(pSession.getContext(), pSession.getCoreModelerSession(),
																	pSession.getParamObject(),pClientBO, clonedVPMObj,
																	pSession.getResultHash(), pSession.getReporter(),
																	isExisting);

	    	if ( copyStatus > 0 )
		    {
		        isObjectModified = true;
		    }

		    VPLMIntegTraceUtil.trace(pSession.getContext(), "Updating VPM Control status...");

		    // A VPLM-controlled reference gets its control updated and always counts as modified,
		    // which forces the commit below.
		    if(vplmRefEntity.isVPLMControlled())
		    {
		    	pSession.getUtilityModeler().updateVPLMControl(pSession.getContext(), vplmRefEntity);

		    	isObjectModified = true;
		    }

		    //CommitActive Session Transactions if they are Active

			if (isObjectModified)
		    {
		        // The session is committed only when attributes or control changed, and the flag
		        // is reset afterwards.
		        VPLMxIntegrationUtilities.manageCommitSession(pSession.getContext(), pSession.getCoreModelerSession());
		        isObjectModified = false;
		    }

			//Couple the created eService Oid of modeler object to VPLMBusObject
			entry.setValue((PLMxReferenceEntity)pSession.getResultHash().get("MAPPED_REFERENCE_OBJECT"));
			// The value becomes whatever reference the result hash holds under
			// MAPPED_REFERENCE_OBJECT, and the key is removed so a later clone in the same session
			// cannot pick up this one.
			pSession.getResultHash().remove("MAPPED_REFERENCE_OBJECT");

			/*CREATE RELATIONSHIP WITH CLONED OBJECT AND CLONE OF CONNECTION*/
			VPLMIntegTraceUtil.trace(pSession.getContext(), "Updating specifications...");

			// The client's pPLMTypeID link is removed from the original VPM object before the link
			// to the clone is added, so the client does not end up linked to both.
			pClientBO.removeOutgoingRelatedEntity(pPLMTypeID, pMatrixObject);
			VPLMxIntegrationUtilities.addRelationship(pSession.getContext(), pPLMTypeID,  pClientBO,  clonedVPMObj);

			VPLMIntegTraceUtil.trace(pSession.getContext(), "Updating revisions...");   

        	//Reconnect the new Vplm object to its potential existing future revisions
			Set<VPLMBusObject> voFutureRevisions = VPLMIntegRevisionUtil.getNextMajorRevisions(pSession.getContext(), pClientBO, true);
        	// Only revisions returned as next major revisions of the client object are visited;
        	// connections are matched by the physical id of the original VPM object.
        	Iterator<VPLMBusObject> itrFutureRevision = voFutureRevisions.iterator();

        	while(itrFutureRevision.hasNext())
        	{
        		VPLMBusObject voFutureRev = itrFutureRevision.next();
        		
        		//Replace each link to the original object with a link to the clone
            	Set<VPLMBusConnection> conSet = voFutureRev.getOutgoingConnections( pPLMTypeID, "to.physicalid == const'" + pMatrixObject.getIdPhysical() + "'");

				// A revision with several matching connections gets one new link to the clone for
				// each connection deleted.
				for (VPLMBusConnection con : conSet)
				{
					con.delete();
					voFutureRev.addOutgoingRelatedEntity(pPLMTypeID, clonedVPMObj,  null, null);
				}
        	}        	        
	    }
		
	    VPLMIntegTraceUtil.trace(pSession.getContext(), "<< VPLMIntegCloneSynchronizerENG.cloneObject");
	    return entry;
    }


    /**
     * This method CHECKS if any instances is ALREADY existing for pClientBO
     * 
     */
    private Map.Entry<VPLMBusObject, PLMxEntityDef> isCloneExistsInPostAttachmentActive(VPLMIntegCollaborationSession pSession,VPLMBusObject pMatrixObject, VPLMBusObject pClientBO, String strClientBOName)throws VPLMIntegException
    {
        // get the Param Object
        VPLMBusObject clonedVPMObj = null;
        PLMxReferenceEntity vplmRefEntity =null;
        VPLMIntegParamObject paramObject=VPLMIntegParamObject.getInstance(pSession.getContext(), "VPLMInteg-SynchParameters", "vplm");
        Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;
        // pMatrixObject is passed as cloneElement, whose basic type drives the search, and
        // pClientBO fills the parameter named pMatrixObject.
        clonedVPMObj = getVPMCloneOfOriginal(pSession, strClientBOName, pMatrixObject, pClientBO);
        if(clonedVPMObj!=null)
        {
        	vplmRefEntity = (PLMxReferenceEntity)clonedVPMObj.getHandlerForVPM(pSession.getCoreModelerSession());
        	// Control values of the found reference and its instances are updated before it is
        	// reported and returned.
        	VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(vplmRefEntity, clonedVPMObj);


        	String plmId = vplmRefEntity.getPLMIdentifier();
        	// The key is the M1 object resolved from the reference's PLM identifier, the same kind
        	// of key that createVPMClone returns.
        	VPLMBusObject mWrapObject = pSession.getUtilityModeler().PLMIDtoM1ID(pSession.getContext(), plmId);
        	
        	VPLMBusObject busObj = new VPLMBusObject( pSession.getContext(), vplmRefEntity, 0);
		    // The report pairs a wrapper around the existing VPM reference with the M1 object it
		    // was resolved to.
		    pSession.getReporter().addMessageToReport(pSession.getContext(), pSession.getResultHash(), "emxVPLMSynchroStringResource",
		    		"emxVPLMSynchro.Success.ExistingBOConnected", new Object[]{busObj,mWrapObject});
		    
		    entry = new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(mWrapObject, vplmRefEntity);
        }
        // Null when no existing object is found, which makes cloneVPMObject create a new clone.
        return entry;
    }
    
    /**
     * This method update the clone chain connection
     * @param pContext
     * @param pListClone
     * @param pParent
     * @param pPreviousChild
     * @param pPLMTypeID
     * @throws VPLMIntegException
     */
    private void rerouteLinksOfCloneChain( Context pContext, List<VPLMBusObject> pListClone, VPLMBusObject pParent, VPLMBusObject pPreviousChild, String pPLMTypeID  ) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(pContext, ">> VPLMIntegCloneSynchronizerENG.rerouteLinksOfCloneChain");
        // Walks the list from its end. Each element loses its pPLMTypeID links to pParent and
        // gains one link to pPreviousChild only if at least one link was removed; for [X, Y] where
        // only Y pointed at the parent, only Y is relinked.
        for( int i = pListClone.size()-1; i >= 0; i-- )
        {
            VPLMBusObject busObj = pListClone.get(i);
            
            Set<VPLMBusObject> conSet = busObj.removeOutgoingRelatedEntity(pPLMTypeID, pParent);

            
            if( !conSet.isEmpty() )
            {            
	            VPLMxIntegrationUtilities.addRelationship( pContext, pPLMTypeID, busObj, pPreviousChild );
            }
        }

        VPLMIntegTraceUtil.trace(pContext, "<< VPLMIntegCloneSynchronizerENG.rerouteLinksOfCloneChain");
    }
    
    

    /**
     * This method recursively collects into aList the objects derived from busObj
     */
    
    public void getFollowingCloneObjs(Context context, VPLMBusObject busObj, List<VPLMBusObject> aList) throws VPLMIntegException
    {
    	VPLMIntegTraceUtil.trace(context, ">> VPLMIntegCloneSynchronizerENG.getFollowingCloneObjs");
        // Follows outgoing Derived relations, one level per call.
        Set<VPLMBusObject> setObj = busObj.getOutgoingRelatedObjects("Derived", null, null, null).keySet();
        // Objects already in the list are dropped, so cycles and shared descendants do not recurse
        // again.
        setObj.removeAll(aList);
        // All siblings are added before any recursion. If A derives B and C and B derives C, C is
        // already listed when B is visited, so it is skipped there.
        aList.addAll(setObj);

        for (VPLMBusObject aObj : setObj)
        {
            getFollowingCloneObjs( context, aObj, aList );
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegCloneSynchronizerENG.getFollowingCloneObjs");
    }
    
    
    
    /**
     * This method creates a new instance in VPM And adds it new modified objects Map
     * @param pSession
     * @param pMatrixObject
     * @param pDuplicateClientBusObj
     * @return Map<VPLMBusObject, PLMxEntityDef> pair:key=new created VPMobject value=new created PLMxEntityDef
     * @throws VPLMIntegException
     */
    private java.util.Map.Entry<VPLMBusObject, PLMxEntityDef>  createVPMClone(VPLMIntegCollaborationSession pSession, VPLMBusObject pMatrixObject, VPLMBusObject pDuplicateClientBusObj, String pPLMTypeId)throws VPLMIntegException
    {
		java.util.Map.Entry<VPLMBusObject, PLMxEntityDef> entry = null;

		VPLMIntegTraceUtil.trace(pSession.getContext(), ">> VPLMIntegCloneSynchronizerENG.createVPMClone");
		try
        {
			// The VPM handler of pMatrixObject is the reference that cloneReference copies.
			PLMxReferenceEntity clientVplmRefEntity = (PLMxReferenceEntity)pMatrixObject.getHandlerForVPM(pSession.getCoreModelerSession());
			String  strModelerObjectPLMId = "";
		    VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(pSession.getContext(),
		            "VPLMInteg-SynchParameters", "vplm");
		    
		    VPLMIntegTraceUtil.traceMethodCall(pSession.getContext(), "VPLMIntegCloneSynchronizerENG.createVPMClone", "PLMCoreModelerSession.getModeler", "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		    // The utility modeler is fetched from the core modeler session by its class name.
		    PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) pSession.getCoreModelerSession().getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		    VPLMIntegTraceUtil.traceMethodReturn(pSession.getContext(), "VPLMIntegCloneSynchronizerENG.createVPMClone", "PLMCoreModelerSession.getModeler", utilityModeler);
		    
		    // The environment setting only selects the last cloneReference flag: true to clone as
		    // a new evolution, false otherwise.
		    boolean syncCloneAsNewEvolution=VPLMIntegrationEnvVariable.isSyncCloneAsNewEvolution(pSession.getContext());
			PLMxReferenceEntity vplmRefEntity = null;
		    String strMatrixTypeName = pMatrixObject.getBasicTypeName();
		    // Attribute values come from the duplicate client object, selected for the source VPM
		    // object's basic type, with an empty exclusion set.
		    Map<String, String> hmECAttributes = VPMUtil.getAllAttributesToUpdateAndValues(pSession, pDuplicateClientBusObj, strMatrixTypeName, null, new HashSet<String>());

		    IVPLMModelerAbstraction modelerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(pSession.getContext(),
		            strMatrixTypeName);

		    // Hashtable rejects null keys and values, so a null in the attribute map throws
		    // NullPointerException here, and the catch below reports it as a failed clone.
		    Hashtable<String, Object> htECAttributes = new Hashtable<String, Object>(hmECAttributes);

		    boolean isAutoNameSeriesSet = paramObject.isAutoNameSeriesActive(true);
	        
		    if(syncCloneAsNewEvolution)
		    {
			    vplmRefEntity = modelerAbstraction.cloneReference(pSession.getCoreModelerSession(), clientVplmRefEntity, htECAttributes,isAutoNameSeriesSet, true); 
		        }
		        else
		        {
	        	vplmRefEntity = modelerAbstraction.cloneReference(pSession.getCoreModelerSession(), clientVplmRefEntity, htECAttributes,isAutoNameSeriesSet, false);
		    }
		    if(null!=vplmRefEntity)
		    {
		    	strModelerObjectPLMId=vplmRefEntity.getPLMIdentifier();
		    }

		    // The new reference's PLM identifier is resolved to the M1 object that becomes the
		    // entry's key.
		    VPLMBusObject clonedVPMObj = utilityModeler.PLMIDtoM1ID(pSession.getContext(),strModelerObjectPLMId); 

            
            String strBOTitle = VPLMIntegrationReporter.getTitleorName(pDuplicateClientBusObj);
	        String strTypeName = clonedVPMObj.getBasicTypeName();
	        strTypeName = VPLMIntegrationReporter.getTranslatedtypeName(pSession.getContext(), strTypeName);
	        String clonedVPMObjectRevision = clonedVPMObj.getRevision();
	        // The report text is the translated type name, the client's title or name and the
	        // clone's revision, separated by spaces.
	        String strBOInfo = strTypeName + " " + strBOTitle + " " + clonedVPMObjectRevision; 

            pSession.getReporter().addMessageToReport(pSession.getContext(), pSession.getResultHash(), "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Success.Clone", new Object[] { pMatrixObject, strBOInfo });
	        
	        //Increment the number of objects cloned
	        pSession.getReporter().setSyncCounters( "Object clone created", clonedVPMObj.getBasicTypeName(), 1);

	        entry = new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(clonedVPMObj, vplmRefEntity);
		    VPLMIntegTraceUtil.trace(pSession.getContext(), "<< VPLMIntegCloneSynchronizerENG.createVPMClone");
            
        }
        catch (Exception e)
        {
            // Every exception, including a VPLMIntegException raised inside, is rewrapped as
            // VPLMCloneFailed naming the duplicate client object.
            throw new VPLMIntegException(pSession.getContext(), e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.VPLMCloneFailed",
                    new Object[] { pDuplicateClientBusObj });
        }
        return entry;
    }
    
    /**
     * This method check VPLM object is already cloned or exists in VPLM
     * @param pSession
     * @param cloneName
     * @param cloneElement
     * @param pMatrixObject
     * @return VPLMBusObject existing M1 VPMobject to connect, or null
     * @throws VPLMIntegException
     */
    private static VPLMBusObject getVPMCloneOfOriginal(VPLMIntegCollaborationSession pSession, String cloneName, VPLMBusObject cloneElement, VPLMBusObject pMatrixObject)throws VPLMIntegException
    {
        // get the Param Object
        VPLMIntegParamObject paramObject = pSession.getParamObject();
        String searchName = cloneName;
        
        // With auto naming active the name is dropped from the search, so the lookup runs on type
        // and the passed object alone.
        boolean isAutoNameSeriesSet=paramObject.isAutoNameSeriesActive(true);
    	if (isAutoNameSeriesSet)
    			searchName=null;
        
        // The basic type of cloneElement selects which existing object may be connected.
        return VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(pSession, cloneElement.getBasicTypeName(),
        															searchName, null,
        															pMatrixObject,
        															true);
    }
    

}
