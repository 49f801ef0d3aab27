/*
 * Keeps the mapped-side counterpart of each listed VPM object in step after a modification. For
 * each object, execute compares whether it is visible to the other side with whether a mapped
 * object exists. A visible object without a counterpart gets one created along with its structure
 * links, and an invisible object with a counterpart has that counterpart and its incoming links
 * deleted. Any counterpart left afterwards receives the mapped attribute values that differ. Pairs
 * reaching the attribute step are recorded in infoVPMBusObjWebBusObjMap, which init empties and
 * postProcessOperation hands to configuration processing, so the calls go init, execute, then
 * postProcessOperation.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Operation-sync handler for modify operations on VPM objects; context, paramObject, reporter and
 * the info maps used below are not declared here and come from the superclass.
 */
public class VPLMJIntegVPMGenericModifyObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {
	
	/**
	 * Initialize the operation
	 * @param context
	 * @throws VPLMIntegException
	 * @throws MatrixException
	 */
	public void init (Context context)  throws VPLMIntegException,MatrixException  {
		
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMGenericModifyObjOpSynchHandler.init");
        super.init(context);
        // Emptied here so pairs recorded by an earlier run of this handler are not passed again to
        // postProcessOperation.
        infoVPMBusObjWebBusObjMap.clear();
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMGenericModifyObjOpSynchHandler.init");
        
	}

	/**
	 * Main Operation management
	 * @param paramSessionData
	 * @param paramTypeList
	 * @param paramSymMaturityState
	 * @param paramOpSynClientData
	 * @throws VPLMIntegException
	 * @throws MatrixException
	 */
	public void execute(Map<String, String> paramSessionData, List<String> paramTypeList, String paramSymMaturityState, Map<String,Object> paramOpSynClientData) throws VPLMIntegException,MatrixException {
		
		 VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGGenericModifyObjOpSynchHandler.execute");

		 try
		 {
			 VPLMBusObject busObjMappedTarget = null;
			 
			 for(String busObj : paramTypeList){
			
				// Each list entry is used as the identifier from which the VPM-side object is
				// built.
				VPLMBusObject busObj1 = new VPLMBusObject(context, busObj);//VPM Side Object
				// Null when the VPM object has no counterpart on the mapped side yet, and that
				// null is what selects the creation branch below.
				busObjMappedTarget = VPLMxIntegrationUtilities.getMappedObjectBO(context, busObj1);//Mapped Side Object
				VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject(context, busObjMappedTarget);
				
				// Visibility decides the object's new state: visible means it should have a
				// counterpart, not visible means any counterpart should go.
				boolean isVisibleGlobal = VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, busObj1);
				
				// The other two combinations, visible with a counterpart and invisible without
				// one, need no create or delete and go straight to the attribute step.
				if(isVisibleGlobal == false && busObjMappedTarget != null){

				//1TO1: case:  non Phantom to Phantom
				//ex: Interchangable changes from existing to -
				//	  if Phantom : check if visible to Map Side , if not then delete the Map side object.
				//Logic: Get Map Side instance and delete.
				//		 Delete all incoming connections from EBOM( Outgoing will be deleted when delete instance will be called.)

				//collaborate here delete
					
				    collaborateModifyNonPhantomToPhantom(busObjMappedTarget, busObj1);
				}
					
				
				else if(isVisibleGlobal == true && busObjMappedTarget == null ){
					
					//Phantom to non-Phantom
					collaborateModifyPhantomToNonPhantom(busObj1, paramTypeList, paramSymMaturityState);
					
				}
				
				
				// Looked up again rather than reusing busObjMappedTarget, so the attribute step
				// sees the state after whichever branch above created or deleted the counterpart.
				VPLMBusObject busobjMapped = VPLMxIntegrationUtilities.getMappedObjectBO(context, busObj1);
					
				if (null!=busobjMapped){
					collaborateAttributeModification(busobjMapped, busObj1);
				}
		 }
		 }catch(Exception e){
			// Any failure, including one from the helpers, is printed and rethrown wrapped, which
			// ends the loop so later entries in the list are not processed.
			e.printStackTrace();
			throw new VPLMIntegException(e);
		 }
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMGenericModifyObjOpSynchHandler.execute");
		
	}
    /**
     * Post processing of the operation
     * 
     * @throws VPLMIntegException
     */
    public void postProcessOperation() throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMGenericModifyObjOpSynchHandler.postProcessOperation");

        // Relationship configuration runs before object configuration, each over a map filled
        // during execute.
        processRelObjectConfiguration(infoVPMBusConnWebBusConnMap);
        
        processBusObjectConfiguration(infoVPMBusObjWebBusObjMap);
        
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMGenericModifyObjOpSynchHandler.postProcessOperation");

    }
    
    
    /**
     * Fills three tables for one pair: values to write on the backside object, system attributes
     * to write, and the backside's current value under the same key so a report can show the old
     * value. Mappings for the foreside basic type are handled first, then mappings for the
     * foreside object's interfaces. A later mapping for the same backside name overwrites the
     * earlier entry.
     */
    private void updateMapModifiedAttribute( VPLMIntegParamObject aParamObject, VPLMBusObject aForesideObject, VPLMBusObject aBacksideObject, Hashtable<String, Object> aFMDAttrToModifyTable, Hashtable<String, Object> aFMDSysAttrToModifyTable, Hashtable<String, Object> aFMDAttrToValidateTable ) throws VPLMIntegException
    {
    	List attrMappingList = aParamObject.getAttributeMappingForBus(context, aForesideObject.getBasicTypeName(), false);
		
        for (Iterator it = attrMappingList.listIterator(); it.hasNext();) 
        {
        	VPLMIntegAttributeMapInfo attributeMapInfo = ( VPLMIntegAttributeMapInfo) it.next();
			String foresideAttributeName = attributeMapInfo.getFromAttributeName();
			String  backsideAttributeName = attributeMapInfo.getToAttributeName();
			String foresideAttributeValue = attributeMapInfo.getBOAttributeValue(context, aForesideObject, foresideAttributeName);
			String backsideAttributeValue = attributeMapInfo.getBOAttributeValue(context, aBacksideObject, backsideAttributeName);;
			
			// The comparison ignores case, so a foreside value of "Steel" against a backside
			// "STEEL" stores nothing.
			boolean areDifferent = (! foresideAttributeValue.equalsIgnoreCase(backsideAttributeValue));
			if (areDifferent)
			{
				// The entry is skipped unless the backside type name appears in the printed form
				// of its base type list or among its interfaces.
				List basetypeList=VPLMxIntegDictionaryUtilities.getBaseTypesList(context,aBacksideObject.getBasicTypeName());
				String type= aBacksideObject.getBasicTypeName();
				Set interfacesSet=aBacksideObject.getInterfaces();
				// The list test is a substring match on text such as "[TypeA, TypeB]", so a name
				// found inside a longer listed name also passes.
				if(!basetypeList.toString().contains(type) && !interfacesSet.contains(type))
					continue;

				//Start: To convert separator in the attribute value.
				if( foresideAttributeName.equalsIgnoreCase (IRPCNaming.ATTRIB_V_WCG_DEC_MASS ) ) {
					// Mass values get the separator conversion for the backside attribute, and the
					// converted value also flows into the storing branch below.
					foresideAttributeValue = VPLMIntegBOAttributeMapInfo.managedAttributeDecMass(context, foresideAttributeValue, backsideAttributeName);
					aFMDAttrToModifyTable.put( backsideAttributeName, foresideAttributeValue);
					aFMDAttrToValidateTable.put(backsideAttributeName, backsideAttributeValue);
				}
				//END: To convert separator in the attribute value.
				
				if( backsideAttributeName.indexOf("$$") == 0){
					// Names starting with "$$" denote system attributes; the resolved name is
					// stored lowercased in both the system table and the validation table, so the
					// report lookup later finds the old value under the same key.
					backsideAttributeName = VPLMIntegAttributeMapInfo.getSystemAttributeName(context, backsideAttributeName);
		            aFMDSysAttrToModifyTable.put( backsideAttributeName.toLowerCase(), foresideAttributeValue );
		            aFMDAttrToValidateTable.put( backsideAttributeName.toLowerCase(), backsideAttributeValue );

				}else {

				aFMDAttrToModifyTable.put( backsideAttributeName, foresideAttributeValue );
				aFMDAttrToValidateTable.put( backsideAttributeName, backsideAttributeValue );
				}
				// Runs for every stored entry, with the backside name as resolved above and the
				// value about to be written.
				VPLMIntegBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(context, backsideAttributeName, foresideAttributeValue , aForesideObject);
			}
        }

        //get mapping between attributes on side for interface
        Set interfaces = aForesideObject.getInterfaces();
        
        // Interface mappings are read from the paramObject field; this loop has neither the type
        // check nor the "$$" handling, so every differing value lands in the ordinary table.
        List attrExtMappingList = paramObject.getExtensionTypeAttributeMapping(interfaces, false);
		
        for (Iterator it1 = attrExtMappingList.listIterator(); it1.hasNext();) 
        {
        	VPLMIntegAttributeMapInfo attributeMapInfo = ( VPLMIntegAttributeMapInfo) it1.next();
			String foresideAttributeName = attributeMapInfo.getFromAttributeName();
			String  backsideAttributeName = attributeMapInfo.getToAttributeName();
			String foresideAttributeValue = attributeMapInfo.getBOAttributeValue(context, aForesideObject, foresideAttributeName);
			String backsideAttributeValue = attributeMapInfo.getBOAttributeValue(context, aBacksideObject, backsideAttributeName);;
			
			boolean areDifferent = (! foresideAttributeValue.equalsIgnoreCase(backsideAttributeValue));
			
			if (areDifferent)
			{
				//Start: To convert separator in the attribute value.
				if( foresideAttributeName.equalsIgnoreCase (IRPCNaming.ATTRIB_V_WCG_DEC_MASS ) ) {
					foresideAttributeValue = VPLMIntegBOAttributeMapInfo.managedAttributeDecMass(context, foresideAttributeValue, backsideAttributeName);
				}
				//END: To convert separator in the attribute value.

				aFMDAttrToModifyTable.put( backsideAttributeName, foresideAttributeValue );
				aFMDAttrToValidateTable.put( backsideAttributeName, backsideAttributeValue );
			}
        }

    }
    
    /**
     * Removes the mapped counterpart of a VPM object that is no longer visible to the other side.
     * Incoming connections are removed first, then the object itself through the collaboration
     * modeler. When the structure cache is ready, the counterpart's node is taken out of the tree
     * and out of the VPM node's target list, so the tree matches the database.
     */
    private void collaborateModifyNonPhantomToPhantom(VPLMBusObject aBusObjectDelete, VPLMBusObject aRpcBusObject) throws VPLMIntegException
    {
        //All incoming connections MUST be voided at first
		deleteAllIncomingConnections(aBusObjectDelete);
		
		//Start: Delete 1 to 1 objects.
		try{
			INavBusProvider navBusProvider  	= NavigationServicesProvider.getNavBusProvider();
			// Built from the mapped object's ADK handler and used as the single item of the
			// deletion list below.
			INavBusObject navBusObjectDelete = navBusProvider.createNavBusObject(context, aBusObjectDelete.getHandlerForADK() );
			
		    IInternalCollaborationModelerServicesAbstraction internalCollaborationServiceModelerINavBusImpl = VPLMxIntegrationUtilities
		    .getInternalCollaborationServiceModelerINavBusImpl(context, navBusObjectDelete);
		    
			Hashtable userOptsTable = new Hashtable();
			List l = new ArrayList();
			l.add(navBusObjectDelete);
			
			// The report is written before the delete, with the VPM object's tree node as the
			// current report item and a counter of one for the mapped type.
			if(null != reporter)
			{   
				if (MdNavBusCollabFactory.isStructCacheReady(context)) {
					INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(context);;
					INavBusCollabObject currentObj = (INavBusCollabObject) tree.getNodeById(aRpcBusObject.getIdPhysical());
					setCurrentIDStructCollabReport(context, currentObj);
				}
				reporter.setSyncCounters("Object deleted", aBusObjectDelete.getBasicTypeName(), 1);
				reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ObjectDeleted", new Object[] {aBusObjectDelete});
			}
			INavBusCollabObject deletedObj = null;
			if (MdNavBusCollabFactory.isStructCacheReady(context)) {
				// The node is captured before removeNodeFromTree so the reference is still
				// available for the target-list cleanup after the delete.
				deletedObj = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(aBusObjectDelete.getIdPhysical());
				INavBusCollabObject phantomObjectToRemove = MdNavBusCollabFactory.getINavBusCollabObject(context, navBusObjectDelete);
				MdNavBusCollabFactory.removeNodeFromTree(context, phantomObjectToRemove);
			}
			// userOptsTable is passed empty.
			internalCollaborationServiceModelerINavBusImpl.deleteObject(context, userOptsTable, l);
			if (MdNavBusCollabFactory.isStructCacheReady(context)) {
				INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(context);
				INavBusCollabObject asmObj = (INavBusCollabObject) tree.getNodeById(aRpcBusObject.getIdPhysical());
				INavBusCollabObject currentObj = deletedObj;
				// The VPM node's target nodes link it to its counterpart; dropping the deleted
				// node stops later reads of getTargetNodes from returning the removed object.
				List incomingSet = asmObj.getTargetNodes();
				incomingSet.remove(currentObj);
			}
		}catch(CommonWebException cw){
			throw new VPLMIntegException(cw);
		}
		//End: Delete 1 to 1 objects.
    }
    /**
     * Creates the mapped counterpart of a VPM object that became visible, then rebuilds its mapped
     * structure links. In a structure collaboration call, the cached tree decides for each child
     * link whether to reparent an existing mapped link, recreate it, or delete and recreate it.
     * Otherwise handleOneLevelToAndFromSideVPMNavRels does the link work. All deletions are
     * applied before any creation.
     */
    private void collaborateModifyPhantomToNonPhantom(VPLMBusObject aBusSymObject, List<String> aTypelist, String aSymMaturity) throws VPLMIntegException
	{
		//Start: 1 to 1 Create EBOM
		try{
			List<String> nonPhantomBOCreated = new ArrayList<String>();

			// Replaces the empty list above with the ids that prelimCheckForObjFromOtherOp returns
			// for the create operation.
			nonPhantomBOCreated = VPLMJInternalOperationSyncModeler.prelimCheckForObjFromOtherOp(context, aSymMaturity, aTypelist, "OBJ_OPERATION_CREATE");
			
			// The counterpart must exist before the link work below, which reaches it through the
			// current node's target nodes.
			createWebObjects(nonPhantomBOCreated);
			
			//Start: Create EBOM or 1 to Many
			if(MdNavBusCollabFactory.isStructCollabCall(context)){
				INavBusCollabObject currentObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, aBusSymObject.getBasicTypeName(), aBusSymObject.getIdPhysical());
				INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(context);
				Map edgeMap = tree.getAllEdges();
				List<INavBusConnection> deletionCandidates = new ArrayList();
				List<INavBusCollabConnection> creationCandidates = new ArrayList();

				Iterator edgeIterator = edgeMap.values().iterator();
				while(edgeIterator.hasNext()){
					INavBusCollabConnection connection = (INavBusCollabConnection)edgeIterator.next();
					
					Object from = connection.getFrom();
					// Only tree edges starting at the current object are considered.
					if(!from.equals(currentObject)){
						continue;
					}
					boolean shouldFetchChildren = true;
					// The arguments do not depend on the edge, so every qualifying edge yields the
					// same children map.
					Map<VPLMBusObject, Set<VPLMBusConnection>> childrenMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObject, aBusSymObject, true, shouldFetchChildren, null, null, null);
					Iterator proxyList = childrenMap.keySet().iterator();
					while(proxyList.hasNext()){
						VPLMBusObject mpmParent = (VPLMBusObject)proxyList.next();
						Set<VPLMBusConnection> mpmChildren = (Set)childrenMap.get(mpmParent);
						Iterator mpmChildIterator = mpmChildren.iterator();
						while(mpmChildIterator.hasNext()){
							VPLMBusConnection mpmChild = (VPLMBusConnection)mpmChildIterator.next();
							INavBusCollabConnection collabConnection = (INavBusCollabConnection)MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, mpmChild.getBasicTypeName(), mpmChild.getIdPhysical());
							// A link already queued for creation or deletion is skipped, so
							// repeated expansions queue each link once.
							if((creationCandidates.contains(collabConnection)) || (deletionCandidates.contains(collabConnection))){
								continue;
							}
							// The VPM link's target rels are its mapped-side counterparts; when
							// this is null, the link is left alone.
							Set mpmTargets = collabConnection.getTargetRels();
							boolean ToAndFrobjectsExistInMpm = false;
							// Only links whose child is visible to the other side are examined.
							if(((INavBusCollabObject)collabConnection.getTo()).isVisibleToOtherSide())
							{
						        if( null != mpmTargets ){
									//check both TO and From of ebom rel exist in map
									INavBusCollabConnection ebomRel = (INavBusCollabConnection) mpmTargets.iterator().next();
									// ebomRel is the first mapped counterpart of the link, and
									// ebomParent is that counterpart's parent on the mapped side.
									INavBusCollabObject ebomParent = (INavBusCollabObject) ebomRel.getFrom();
									INavBusCollabObject ebomChild = null;
									// Incoming edges of the link's parent are scanned to see
									// whether that parent is reached from somewhere other than the
									// current object.
									Set ebomRels = tree.incomingEdgesOf(collabConnection.getFrom());
									VPLMIntegParamObject paramMDCollabData = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

									for(INavBusConnection connection2 : (Set<INavBusConnection>) ebomRels){
										INavBusCollabConnection ebomConnection = MdNavBusCollabFactory.createNavBusCollabConnection(context, connection2);
										
										// The node examined is the first key of the edge's
										// multiplier info when it has any, otherwise the edge's
										// From.
										if((null != ebomConnection.getNonPhantomParentMultiplierInfo()) && (!ebomConnection.getNonPhantomParentMultiplierInfo().isEmpty())){
											ebomChild = (INavBusCollabObject)ebomConnection.getNonPhantomParentMultiplierInfo().keySet().iterator().next();
										} else {
											ebomChild = (INavBusCollabObject)ebomConnection.getFrom();
										}
										
										// The flag is set at the first such node that is not the
										// current object and whose first target node is not
										// ebomParent.
										if(!((INavBusCollabObject)ebomChild.getTargetNodes().get(0)).equals(ebomParent) && !ebomChild.equals(currentObject)){
											ToAndFrobjectsExistInMpm = true;
											break;
										}
									}
									// In that case the link's mapped counterparts are detached
									// from mpmChild and ebomRel is dropped from its target rels.
									// The link is then queued for creation only, so no mapped link
									// is deleted for it.
									if(ToAndFrobjectsExistInMpm){
										Set mappedConnections = VPLMxIntegrationUtilities.getMappedConnectionsObj(context, mpmChild);
										// The connection type used for detaching comes from the
										// sync parameters loaded above.
										String connType = VPLMJOperationSynchHandlerBase.getRelMappingConnectionType(context, paramMDCollabData, mpmChild.getIdPhysical(), mpmChild.getBasicTypeName());

										for(Iterator myterator =  mappedConnections.iterator(); myterator.hasNext();){
											 VPLMBusConnection conn = (VPLMBusConnection) myterator.next();
										     mpmChild.removeIngoingRelatedEntity(connType, conn);

									         collabConnection.getTargetRels().remove(ebomRel);
										}
										creationCandidates.add(collabConnection);
										
									}else{
										// multiplyEbom ends as 1 when the multiplier info has more
										// than one parent and 0 otherwise: three parents give 1,
										// one parent gives 0, and no info leaves the initial 0.
										int multiplyEbom  = 0;
										boolean addAsMulitply = false;
										if((null != collabConnection.getNonPhantomParentMultiplierInfo()) && (!collabConnection.getNonPhantomParentMultiplierInfo().isEmpty())){
											multiplyEbom = collabConnection.getNonPhantomParentMultiplierInfo().keySet().size();
											if(multiplyEbom != 1){
												multiplyEbom = 1;
											}else{
												multiplyEbom = 0;
											}
											Iterator multiParent = collabConnection.getNonPhantomParentMultiplierInfo().keySet().iterator();
											while(multiParent.hasNext()){
												INavBusCollabObject mutliElement = (INavBusCollabObject)multiParent.next();
												INavBusCollabObject multiChild = (INavBusCollabObject)mutliElement.getTargetNodes().get(0);
												// Any multiplier parent whose first target node
												// differs from ebomParent queues the link once for
												// creation, and addAsMulitply then skips the
												// reparent-or-replace step.
												if(!ebomParent.equals(multiChild)){
													if(!creationCandidates.contains(collabConnection)){
														creationCandidates.add(collabConnection);
														addAsMulitply = true;
													}
												}
											}
										}
										if(!addAsMulitply){
										// With exactly one mapped counterpart and at most one
										// multiplier parent, the existing mapped link is kept and
										// moved under the new counterpart instead of being
										// recreated.
										if(mpmTargets.size() == 1 &&  multiplyEbom != 1){
											IInternalConnectionAuthoringServices auhtoringServices = null;
											// The authoring services are looked up on the current
											// object's first target node, which is the counterpart
											// created above.
											IModelerImplementationAccess iImpl = InternalAuthoringServicesProvider.getIModelerImplementationAccess(context, (INavBus)currentObject.getTargetNodes().get(0));
											Hashtable options = new Hashtable();
											if(iImpl != null){
												auhtoringServices = (IInternalConnectionAuthoringServices)iImpl.getModelerImplementation(context, (INavBus)currentObject.getTargetNodes().get(0), IInternalConnectionAuthoringServices.class);
											}
											// The reparent is done through the services and then
											// mirrored on ebomRel's From, so the tree agrees with
											// the stored link.
											auhtoringServices.reparent(context, (INavBusObject)currentObject.getTargetNodes().get(0), ebomRel, null, null, null, null, options);
											ebomRel.setFrom((INavBusObject)currentObject.getTargetNodes().get(0));
										}else{
											// Otherwise the VPM link is queued for creation and
											// all its mapped counterparts for deletion; a link
											// with two counterparts ends with both deleted and one
											// new link created.
											creationCandidates.add(collabConnection);
											Iterator iterator = mpmTargets.iterator();
											while(iterator.hasNext()){
												INavBusConnection mpmTarget = (INavBusConnection)iterator.next();
												deletionCandidates.add(mpmTarget);
											}
										}
								      }
									}
							     }
							}
						}
					}
				}
				// Deletions run before creations, so createEBOM runs after the old mapped links
				// are gone.
				Iterator deletionIterator = deletionCandidates.iterator();
				while(deletionIterator.hasNext()){
					INavBusConnection deletionCandidate = (INavBusConnection)deletionIterator.next();
					Hashtable options = new Hashtable();
					VPLMBusConnection busConn = new VPLMBusConnection(context, deletionCandidate);
					IInternalCollaborationModelerServicesAbstraction modeliser = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context, busConn.getBasicTypeName(),true);
					List collabConnections = new ArrayList();
				    if (null != reporter)
				    {   
						if (MdNavBusCollabFactory.isStructCacheReady(context)) {
							INavBusCollabTree tree1 = MdNavBusCollabFactory.getNavBusCollabTree(context);
							INavBusCollabObject collabObj1 = (INavBusCollabObject) tree1.getNodeById(aBusSymObject.getIdPhysical());
							setCurrentIDStructCollabReport(context, collabObj1);
						}
				    	reporter.setSyncCounters( "Relationship removed", busConn.getBasicTypeName(), 1 );
				        reporter.addMessageToReport(this.context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RemoveFromStructure", new Object[]{busConn.getForesideObject(), busConn.getBacksideObject()});	    	
				    }
				    ((INavBusObjectModeler)deletionCandidate.getFrom()).removeChildren(deletionCandidate);
				    // Each counterpart's target rels drop the deleted link, clearing the back
				    // references to it.
				    Set multiplyConnections = ((INavBusCollabConnection)deletionCandidate).getTargetRels();
				    Iterator iterator = multiplyConnections.iterator();
				    while(iterator.hasNext()){
				    	INavBusCollabConnection entry = (INavBusCollabConnection)iterator.next();
				    	entry.getTargetRels().remove(deletionCandidate);
				    }
					collabConnections.add(deletionCandidate);
					// One delete call per candidate, with a one-element list and empty options.
					modeliser.delete(context, collabConnections, options);
				
				}
				Iterator creationIterator = creationCandidates.iterator();
				while(creationIterator.hasNext()){
					INavBusCollabConnection connection = (INavBusCollabConnection)creationIterator.next();
					VPLMBusConnection busConn = new VPLMBusConnection(context, (INavBusConnection)connection);
					
					// Each queued VPM link is wrapped and handed to createEBOM, which builds its
					// mapped link.
					this.createEBOM(busConn);
				}
				
			}else{
				// Without a structure collaboration call, the cached tree is not consulted.
				handleOneLevelToAndFromSideVPMNavRels(aBusSymObject, aSymMaturity);
			}

		}catch(Exception e){
			// Any failure is wrapped, so callers only see VPLMIntegException.
			throw new VPLMIntegException(e);
		}
		//End: EBOM Creation
	}
    
    /** Compares BO attributes(both sides) and sets them
     * @param mapBO : mapped side object
     * @param symBO : VPM side object
     * @throws MatrixException 
     * @throws CommonWebException 
     * @throws VPLMIntegException 
     */
	private void collaborateAttributeModification(VPLMBusObject mapBO, VPLMBusObject symBO ) throws CommonWebException, MatrixException, VPLMIntegException{
		
		// Writes the differing mapped attribute values of symBO onto mapBO and reports each
		// change. It then runs managedModel, plus syncPostProcessingLWC and processThumbnail
		// outside a structure collaboration call, and records the pair for postProcessOperation.
		INavBusProvider navBusProvider  	= NavigationServicesProvider.getNavBusProvider();
		
		// The business object opened here is closed in the finally block, so it is closed even
		// when a later step throws.
		BusinessObject bo = new BusinessObject(mapBO.getIdForADK());
		bo.open(context);
		try {
		
		INavBusObject navBusObjectModify = navBusProvider.createNavBusObject(context, bo );

		IInternalCollaborationModelerServicesAbstraction internalCollaborationServiceModelerINavBusImpl = VPLMxIntegrationUtilities
																							.getInternalCollaborationServiceModelerINavBusImpl(context, navBusObjectModify);
		Hashtable userOptsTable = new Hashtable();
		
		Hashtable<String, Object> attributesToModify = new Hashtable<String,Object>(); //This will have only modified attribute values.
		Hashtable<String, Object> sysAttributesToModify = new Hashtable<String,Object>(); //This will have only modified attribute values.
		Hashtable<String, Object> attributesToModifyWithActualReceivedValues = new Hashtable<String, Object>(); //This will have all the values received from the map side.
		
		// symBO is passed as the foreside and mapBO as the backside, so values flow from the VPM
		// side to the mapped side.
		updateMapModifiedAttribute(paramObject, symBO, mapBO, attributesToModify, sysAttributesToModify, attributesToModifyWithActualReceivedValues);
		
		// modifyObject runs only when a table has an entry; with no differences, the method goes
		// straight to the follow-up steps.
		if((null != attributesToModify && !attributesToModify.isEmpty()) || (null != sysAttributesToModify && !sysAttributesToModify.isEmpty())){
			internalCollaborationServiceModelerINavBusImpl.modifyObject(context,navBusObjectModify, userOptsTable,attributesToModify, sysAttributesToModify);
			if (MdNavBusCollabFactory.isStructCacheReady(context)) {
				INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(context);
				INavBusCollabObject collabObj = (INavBusCollabObject) tree.getNodeById(symBO.getIdPhysical());
				setCurrentIDStructCollabReport(context, collabObj);
			}
			
		    // Inside this branch a table is always non-empty, so only the reporter decides. One
		    // processed object and one update counter are added per call, however many attributes
		    // changed.
		    if ((!attributesToModify.isEmpty()||!sysAttributesToModify.isEmpty()) && null != reporter)
		    {
		    	reporter.incrNumProcessed();
		    	reporter.setSyncCounters("Object updated", mapBO.getBasicTypeName(), 1);
		    }
			// Keys from both tables are merged into a set, so an attribute present in both is
			// reported once.
			Set uniqueKeys = new HashSet();
			uniqueKeys.addAll(sysAttributesToModify.keySet());
			uniqueKeys.addAll(attributesToModify.keySet());
			Iterator uniqueSet = uniqueKeys.iterator();
			while(uniqueSet.hasNext()){
				String attribute = (String)uniqueSet.next();
			    if(null != reporter)
			    {
			    	AttributeType currentAttr =new  AttributeType(attribute);
			    	// The old value comes from the validation table, which holds every changed
			    	// key, including lowercased system names.
			    	String fromValue = (String)attributesToModifyWithActualReceivedValues.get(attribute);
			    	// Empty values are shown as two double quotes so the message never shows a
			    	// blank.
			    	if(fromValue.isEmpty() || fromValue.equals("")){
			    		fromValue = "\"\"";
			    	}
			    	// A key missing from the ordinary table belongs to the system table.
			    	String toValue = (String)attributesToModify.get(attribute);
			    	if(null == toValue){
			    		toValue = (String)sysAttributesToModify.get(attribute);
			    	}
			    	if(toValue.isEmpty() ||toValue.equals("")){
			    		toValue = "\"\"";
		    		}
					reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate", new Object[]{mapBO,currentAttr, fromValue,toValue});	    	
			    }
			}
		}
	    // Runs whether or not any attribute changed.
	    managedModel(context,symBO,mapBO,reporter);
	    if(!MdNavBusCollabFactory.isStructCollabCall(context)){
	    	syncPostProcessingLWC(context,paramObject, symBO, mapBO, operatnSyncDataTable);
	    	processThumbnail(context,symBO,mapBO,operatnSyncDataTable,reporter);
	    }
        // Recorded for every pair reaching this point, changed or not, and consumed by
        // processBusObjectConfiguration in postProcessOperation.
        infoVPMBusObjWebBusObjMap.put(symBO, mapBO);
		} finally {
			bo.close(context);
		}

	}
	
}
