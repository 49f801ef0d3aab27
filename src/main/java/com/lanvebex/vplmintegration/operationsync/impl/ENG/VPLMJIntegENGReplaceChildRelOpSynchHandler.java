/*
 * Synchronizes a "replace child" change on engineering relationships onto their mapped product
 * structure. Work happens in two steps: init clears the inherited operation tables, and then
 * executeLWC takes one of two branches for each source connection. If the connection still maps to
 * itself, the existing mapped instances are adjusted to the quantity and their child is replaced.
 * If it maps to a different relationship, that mapped relationship (or a duplicate of it) gets the
 * new child. Each branch records results in operatnSyncDataTable and infoWebBusConnVPMBusConnMap.
 * postProcessOperation then reads both tables, so it must run after executeLWC.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * @description VPLMJIntegENGReplaceChildRelOpSynchHandler Replace Child Synch
 *              Operation
 *
 */
public class VPLMJIntegENGReplaceChildRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler {
  /**
   * Reassigned once per source connection in executeLWC, from the mapped child object; the delete
   * and replace calls in executeLWC use whichever modeler the current iteration built.
   */
  private IInternalCollaborationModelerServicesAbstraction serviceModeler =
      null;

  /**
   * Runs before execute: besides the parent initialization, it empties both inherited tables so
   * entries from an earlier operation do not reach postProcessOperation.
   */
  @Override
  public void init(final Context context) throws VPLMIntegException, MatrixException {
    VPLMIntegTraceUtil.trace(context,
        " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.init");
    super.init(context);
    operatnSyncDataTable.clear();
    infoWebBusConnVPMBusConnMap.clear();

    VPLMIntegTraceUtil.trace(context,
        " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.init");
  }

  /**
   * Only traces and forwards all arguments unchanged to executeLWC.
   */
  @Override
  public void execute(final Map<String, String> fromToWebIdsMap,
      final List<String> fromWebIds, final String adkOperation,
      final Map<String, Object> additionalInfo)
      throws VPLMIntegException, MatrixException {
    VPLMIntegTraceUtil.trace(context,
        " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.execute");
    executeLWC(fromToWebIdsMap, fromWebIds, adkOperation, additionalInfo);
  }

  /**
   * @param fromToWebIdsMap
   * @param fromWebIds
   * @param adkOperation
   * @param additionalInfo
   * @throws VPLMIntegException
   * @throws MatrixException
   */
  @SuppressWarnings("rawtypes")
  public void executeLWC(final Map<String, String> fromToWebIdsMap,
      final List<String> fromWebIds, final String adkOperation,
      final Map<String, Object> additionalInfo)
      throws VPLMIntegException, MatrixException {
	    // Processes each id in fromWebIds on its own; an exception thrown for one connection stops
	    // the loop, so later ids are left unprocessed.
	    VPLMIntegTraceUtil.trace(context,
	        " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.executeLWC");
    VPLMBusConnection newreplaceRelBO = null;
    VPLMBusConnection replacedRelBO = null;
    List<VPLMBusConnection> listNavRels = new ArrayList<VPLMBusConnection>();
    Object mapItResult=null;

    for (String targetWebConnId : fromWebIds) {
      // Recreated for each source connection so that each key put into infoWebBusConnVPMBusConnMap
      // gets its own list.
      listNavRels = new ArrayList<VPLMBusConnection>();
      // A null or case-insensitively equal mapping selects the same-relationship branch below; any
      // other value is the id of a different relationship whose mapped connection receives the new
      // child.
      String mappedRelID = fromToWebIdsMap.get(targetWebConnId);
      // get Source Connection to replace
      VPLMBusConnection replaceRelBO =
          new VPLMBusConnection(context, targetWebConnId);

		// The backside end of the source connection is treated as the parent and the foreside end
		// as the child; both must already have mapped objects, otherwise the error below names the
		// end that is missing.
		VPLMBusObject vpmObjectParent = VPLMxIntegrationUtilities.getMappedObjectBO(context,
				replaceRelBO.getBacksideObject());
		VPLMBusObject vpmObjectChild = VPLMxIntegrationUtilities.getMappedObjectBO(context,
				replaceRelBO.getForesideObject());

		if (vpmObjectParent == null)
			throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
					new Object[] { replaceRelBO.getBacksideObject() }));

		if (vpmObjectChild == null)
			throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
					new Object[] { replaceRelBO.getForesideObject() }));

      // In case of replace of Rel as mapped Id not null
      if (mappedRelID != null
          && !mappedRelID.equalsIgnoreCase(targetWebConnId)) {
        // newreplaceRelBO and replacedRelBO are only assigned here, so the replaceRel branch
        // relies on both coming from this block of the same iteration.
        newreplaceRelBO = new VPLMBusConnection(context, mappedRelID);
        replacedRelBO =
            VPLMxIntegrationUtilities.getMappedConnectionObj(context,
                newreplaceRelBO);
      }
      INavBusProvider navBusProvider = null;
      try {
        // The modeler is obtained through the mapped child's navigation object; a
        // CommonWebException is rethrown as VPLMIntegException.
        navBusProvider = NavigationServicesProvider.getNavBusProvider();
        INavBusObject iNavBusObjectChild =
            navBusProvider.createNavBusObject(context, vpmObjectChild.getHandlerForADK());
        serviceModeler = VPLMxIntegrationUtilities
            .getInternalCollaborationServiceModelerINavBusImpl(context,
                iNavBusObjectChild);
      } catch (final CommonWebException e) {
        throw new VPLMIntegException(e);
      }

      // case of replace of the child on the same relationship
      if (mappedRelID == null || mappedRelID.equalsIgnoreCase(targetWebConnId)) {
        // Same-relationship branch: the mapped instances are found through the mapping relation
        // configured for the source connection's type.
        String mappingRel = paramObject.getMappingRelationForRel(context,
            replaceRelBO.getBasicTypeName(), true);
        String qtyrel = replaceRelBO.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
		// The quantity string must parse as a number; the fractional part is dropped, e.g. "2.7"
		// gives quantityRel 2.
		String strQuantity = resetQtyValueIfUOMValueNotEach(context, replaceRelBO, qtyrel);
		int quantityRel = Double.valueOf(strQuantity).intValue();
        
		// The candidate instances are the connections related to the source connection; the loop
		// below narrows them into a second set.
		Set<VPLMBusConnection> listContextProdInstsFromQuery =
				VPLMJOperationSyncUtil.getRelatedConnections(context,
						mappingRel, replaceRelBO);
              
          // Collects the narrowed candidates; it replaces the query result only if at least one
          // connection passes either test.
          Set<VPLMBusConnection> listContextProdInstsFromQueryAdaptor=new HashSet<VPLMBusConnection>();
          for (VPLMBusConnection vplmBusConnection : listContextProdInstsFromQuery) {
        	  VPLMBusObject connVPLMObj=VPLMxIntegrationUtilities.getMappedObjectBO(context,vplmBusConnection.getBacksideObject());
        	  // First test: the related connection's backside maps to an object that differs from
        	  // the source connection's backside.
        	  if(null != connVPLMObj &&  !replaceRelBO.getBacksideObject().equals(connVPLMObj))
        	  {    
        		  VPLMBusObject vpmChildObj=VPLMxIntegrationUtilities.getMappedObjectBO(context,replaceRelBO.getBacksideObject());
        		  String navigationRelFromENGOBJ=paramObject.getNavigationRelation(context, vplmBusConnection.getBacksideObject().getBasicTypeName());
        		  Set<VPLMBusConnection> parentsENGOBJ= VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRel, vplmBusConnection);
        		  // The source connection is removed from the connections related to the
        		  // candidate; if nothing else remains, the candidate is skipped.
        		  parentsENGOBJ.remove(replaceRelBO);        		  
        		  if (parentsENGOBJ.isEmpty()) continue;
        		  // Among the outgoing navigation connections of the mapped source parent, only
        		  // the first one whose mapped foreside equals the foreside of any one remaining
        		  // related connection is kept, and the search then stops.
        		  Set<VPLMBusConnection> relatedConn=(Set<VPLMBusConnection>) (Set) vpmChildObj.getOutgoingConnections(navigationRelFromENGOBJ,(String) null);
        		  for (VPLMBusConnection vplmBusConnection2 : relatedConn) 
        		  {
        			  VPLMBusConnection tmpTofindEssential=parentsENGOBJ.iterator().next();
        			  VPLMBusObject otherSideOfparentsENGOBJ=tmpTofindEssential.getForesideObject();
        			  VPLMBusObject otherSideOfrelatedConn=VPLMxIntegrationUtilities.getMappedObjectBO(context,vplmBusConnection2.getForesideObject());
        			  if(otherSideOfparentsENGOBJ.equals(otherSideOfrelatedConn))
        			  {
        				  listContextProdInstsFromQueryAdaptor.add(vplmBusConnection2);
        				  break;
        			  }        			  
        		  }
        	  }       	
		else if(null==connVPLMObj && MdNavBusCollabFactory.isStructCacheReady(context)
				&& !MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
						vplmBusConnection.getBacksideObject().getBasicTypeName(),
						vplmBusConnection.getBacksideObject().getIdPhysical()).isVisibleToOtherSide())
			{
          	
          	// Second test, used when the backside has no mapped object, the structure cache is
          	// ready and that object is not visible to the other side: the candidate is kept if any
          	// target relationship of the source connection points to a node that is not a child of
          	// the source child.
          	INavBusCollabConnection iCollabReplRel = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, replaceRelBO.getBasicTypeName(), replaceRelBO.getIdPhysical());
          	Set<INavBusCollabConnection> iOtherNavConnections = iCollabReplRel.getTargetRels();            
            INavBusCollabObject iSelfParent = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, replaceRelBO.getForesideObject().getBasicTypeName(), replaceRelBO.getForesideObject().getIdPhysical());
            List<INavBusCollabObject> selfParentChildsList=iSelfParent.getTargetNodes();
            for (INavBusCollabConnection iNavBusCollabConnection : iOtherNavConnections) {
            	INavBusCollabObject otherChild=(INavBusCollabObject) iNavBusCollabConnection.getTo();
                if(!selfParentChildsList.contains(otherChild))
                	listContextProdInstsFromQueryAdaptor.add(vplmBusConnection);
				}
			}
        }        
        
		// Example: 3 related connections of which 1 passes a test leaves 1 instance; if none pass,
		// all 3 stay.
		if (!listContextProdInstsFromQueryAdaptor.isEmpty()) {
        	listContextProdInstsFromQuery=listContextProdInstsFromQueryAdaptor;        	
        }
        int instances = listContextProdInstsFromQuery.size();
        
		// With no instances the source quantity is used as is; otherwise the helper returns the
		// signed count and the parent to use, under these exact map keys, and the parent replaces
		// vpmObjectParent.
		double instsToProcess = quantityRel;
		if (instances > 0) {
			mapItResult = getExactVPMParentAndExactNumberInstToProcess(
					listContextProdInstsFromQuery, vpmObjectParent,
					vpmObjectChild, Double.valueOf(strQuantity));
			instsToProcess = (Double) ((Map) mapItResult).get("EXACT_NO_OF_INST_TO_PROCESSSS");
			vpmObjectParent = (VPLMBusObject) ((Map) mapItResult).get("EXACT_VPM_PARENT_TO_PROCESS");
		}
        try {
        	// A positive count creates that many instances, through the structure-collaboration
        	// objects when the call comes from that mode, and then updates the quantity on the
        	// dependent relationships.
        	if(instsToProcess>0)
        	{
        		if(!MdNavBusCollabFactory.isStructCollabCall(context)) {
        			createInstancesWithParentChildQtyInfo(vpmObjectParent, vpmObjectChild, replaceRelBO, instsToProcess);
        		}
        		else {
        			INavBusCollabConnection iNavBusCollabConnection=null; 
        			iNavBusCollabConnection=  MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, replaceRelBO.getBasicTypeName(), replaceRelBO.getIdPhysical());
        			INavBusCollabObject iCollabParentNav= MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vpmObjectParent.getBasicTypeName(), vpmObjectParent.getIdPhysical());
        			INavBusCollabObject iCollabChildNav= MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vpmObjectChild.getBasicTypeName(), vpmObjectChild.getIdPhysical());
        			createInstancesWithParentChildQtyInfoI3Dx(iCollabParentNav, iCollabChildNav, iNavBusCollabConnection, instsToProcess);
        		}
        		setQuantityInDependentWebNavRels(listContextProdInstsFromQuery,replaceRelBO,instsToProcess);
        	}
            else {
            	// decrement technique is to be triggered here as the quantity to process is not positive
            	double quantToProcess = Math.abs(instsToProcess);
            	// A count of zero or below deletes its absolute value in instances; for example -2
            	// deletes two. Each pass deletes the first remaining connection and removes it
            	// from the set, so each pass needs one element left; an empty set makes next()
            	// throw, and the catch below wraps that.
            	for(int qty = 0;qty<quantToProcess;qty++)
                {
                   Hashtable<String, String> tableAttr= new Hashtable<String, String>();
                   VPLMBusConnection vplmNewRel = listContextProdInstsFromQuery.iterator().next();
                   String externalID= vplmNewRel.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_PLM_EXTERNALID);
                   INavBusConnection iNavRel=navBusProvider.createNavBusConnection(context, vplmNewRel.getHandlerForADK());
                   List<INavBusConnection> relsTodel=new ArrayList<INavBusConnection>(); 
                   relsTodel.add(iNavRel);
                   serviceModeler.delete(context, relsTodel, tableAttr);
                  if(null != reporter) 
  				{
            	  // The report context is set to the source connection's parent before the message
            	  // is added, but only when the structure cache is ready.
            	  if(MdNavBusCollabFactory.isStructCacheReady(context))
            	  {            		
            		 VPLMBusObject vplmRepRelParent=replaceRelBO.getBacksideObject();
            		INavBusCollabObject  iNavFromNode=MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vplmRepRelParent.getBasicTypeName(), vplmRepRelParent.getIdPhysical());
            		setCurrentIDStructCollabReport(context,iNavFromNode);
            	  }
                  reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
				 			 "emxVPLMSynchro.Success.VPLMInstDelete", new Object[] {externalID});
                  reporter.incrNumDeleted();
  				}                  
               // Removing the deleted connection keeps it out of the replace loop below and out of
               // the next pass of this loop.
               listContextProdInstsFromQuery.remove(vplmNewRel);               
              }            	
            	 setQuantityInDependentWebNavRels(listContextProdInstsFromQuery,replaceRelBO,instsToProcess);
            }
            } catch (Exception e) {
              throw new VPLMIntegException(e);
            }
        
        List<VPLMBusConnection> duplicatedConns=new ArrayList<VPLMBusConnection>();
        try {
		        // Other dependent relationships of the same instance get their child replaced
		        // first; the connections returned are registered next to the source connection
		        // further below. CommonWebException is rewrapped with its message only.
		        duplicatedConns=replaceChildInDependentWebNavRel(listContextProdInstsFromQuery,replaceRelBO);
          } catch (CommonWebException e) {
            e.printStackTrace();
            throw new VPLMIntegException(e.getMessage());
          }
		// Each instance still in the set has its child replaced by the mapped child.
		for (VPLMBusConnection vplmReplBOLooping : listContextProdInstsFromQuery) {
          try {
            // The source identifier is used here, so this object only feeds the trace
            // message.
            newreplaceRelBO = new VPLMBusConnection(context,targetWebConnId);
			INavBusObject iNavBusObjectChild = navBusProvider
					.createNavBusObject(context, vpmObjectChild.getHandlerForADK());
            INavBusConnection iNavReplacedRel = navBusProvider.createNavBusConnection(context, vplmReplBOLooping.getHandlerForADK());
            Hashtable<String, String> options =new Hashtable<>();
            VPLMBusObject parent1 =vplmReplBOLooping.getForesideObject();
            // The returned connection is the replaced relationship and is the one recorded below.
            INavBusConnection iReplaceRelConn=serviceModeler.replace(context,iNavBusObjectChild, null, iNavReplacedRel, null, null, options);
            VPLMIntegTraceUtil.trace(context, "  VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute == Source EBOM"
                + newreplaceRelBO.toString() + " Child Part "
                + newreplaceRelBO.getForesideObject().toString()
                + " is replaced by " + vpmObjectChild.toString()
                + "  Target Rel Replace" + vplmReplBOLooping.toString()
                + "Child Product " + parent1.toString() + " is replaced by "
                + iNavBusObjectChild.toString());
            // In structure-collaboration mode, the new relationship is marked design-controlled.
            // The old link is removed from the set returned by getTargetRels, first for the source
            // connection and then for each duplicated connection, before the new relationship is
            // set as their target. Its attributes are then fetched.
            if(MdNavBusCollabFactory.isStructCollabCall(context)) {
                	INavBusCollabConnection iCollabReplRel1 = MdNavBusCollabFactory.getINavBusCollabConnection(context, iReplaceRelConn);
                	iCollabReplRel1.setDesignedControlled(true);
                	INavBusCollabConnection iCollabSrcRel = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, replaceRelBO.getBasicTypeName(), replaceRelBO.getIdPhysical());
                	Set<INavBusCollabConnection> iCollabNodes = iCollabSrcRel.getTargetRels();
                	iCollabNodes.remove(MdNavBusCollabFactory.getINavBusCollabConnection(context, iNavReplacedRel));
                	iCollabSrcRel.setTargetRels(iCollabReplRel1);
                	for (VPLMBusConnection vplmBusConnection2 : duplicatedConns) {
                		INavBusCollabConnection iCollabDupRel1 = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, vplmBusConnection2.getBasicTypeName(), vplmBusConnection2.getIdPhysical());
                		iCollabNodes = iCollabDupRel1.getTargetRels();
                    	iCollabNodes.remove(MdNavBusCollabFactory.getINavBusCollabConnection(context, iNavReplacedRel));
                    	iCollabDupRel1.setTargetRels(iCollabReplRel1);
					}
                	Set<INavBusCollabConnection> relToCheck= new HashSet<INavBusCollabConnection>();
                	relToCheck.add(iCollabReplRel1);
                	MdNavBusCollabFactory.getCollaborationService().fetchRelAttributeInformation(context, relToCheck, true);
			}

            // The new connection is read back; its foreside and backside become the "replaced
            // with" parent and child in the report message.
            VPLMBusConnection newModifiedReplacedRelBO = new VPLMBusConnection(context, iReplaceRelConn); 
            VPLMBusObject parent2 =newModifiedReplacedRelBO.getForesideObject();
            VPLMBusObject newChild =newModifiedReplacedRelBO.getBacksideObject();
            if(null !=iReplaceRelConn && null != reporter) 
          	  {
              	  if(MdNavBusCollabFactory.isStructCollabCall(context))
                	  {            		
                		 VPLMBusObject vplmRepRelParent=replaceRelBO.getBacksideObject();
                		INavBusCollabObject  iNavFromNode=MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vplmRepRelParent.getBasicTypeName(), vplmRepRelParent.getIdPhysical());
                		setCurrentIDStructCollabReport(context,iNavFromNode);
                	  }
					reporter.setSyncCounters("Object replaced", parent1.getBasicTypeName(), 1);
      				reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ReplaceWithRev", new Object[] {  parent1,parent2, newChild});
    		  	  }                  
            // Copies the mapped attributes from the source connection to the new connection before
            // its synchronization info is registered.
            updateAttributesPostReplaceLWC(replaceRelBO, newModifiedReplacedRelBO);
            VPLMIntegCollaborationCnxInfo vplmCollabSynchInfo =
                new VPLMIntegCollaborationCnxInfo(newModifiedReplacedRelBO,
                    mappingRel);
            // The same synchronization info is registered under the source connection and under
            // each duplicated connection, so postProcessOperation links all of them to the one new
            // relationship.
            VPLMIntegCollaborationCnxInfo
                .registerNewSynchronizationCnxInfos(
                    operatnSyncDataTable,
                    replaceRelBO,vplmCollabSynchInfo);
            
            for (VPLMBusConnection vplmBusConnection : duplicatedConns) {
            	VPLMIntegCollaborationCnxInfo
                .registerNewSynchronizationCnxInfos(
                    operatnSyncDataTable,
                    vplmBusConnection,
                    vplmCollabSynchInfo);
			}
            listNavRels.add(newModifiedReplacedRelBO);         
          } catch (Exception e){
            e.printStackTrace();
            throw new VPLMIntegException(e);
          }
		} // loop closing
        // The source connection maps to every relationship created in this iteration; the list
        // stays empty if no instances remained.
        infoWebBusConnVPMBusConnMap.put(replaceRelBO,
            listNavRels);
      }
      // Case of replaceRel
      else {
      try {
        // replaceRel branch: vplmReplBOLooping is built from the same id as newreplaceRelBO.
        VPLMBusConnection vplmReplBOLooping =
            new VPLMBusConnection(context, mappedRelID);
        INavBusConnection iNavReplacedRel =
            navBusProvider.createNavBusConnection(context,
                replacedRelBO.getHandlerForADK());

        // With no operation name, the mapped relationship is duplicated and the duplicate is
        // replaced, so the existing mapped connection keeps its child; with any operation name the
        // existing connection itself is replaced.
        if (null == adkOperation || adkOperation.isEmpty()) {
          // duplicate the relationship before replacing its child
          Hashtable<String, String> options = new Hashtable<>();
          iNavReplacedRel = serviceModeler.duplicateRel(context, options, iNavReplacedRel);
        } 
		  List<VPLMBusConnection> duplicatedConns=new ArrayList<VPLMBusConnection>();
		  try
		  {
			  String mappingRel = paramObject.getMappingRelationForRel(context,  vplmReplBOLooping.getBasicTypeName(), true);
			  // The dependent relationships are looked up from the mapped relationship, not from
			  // the source connection as in the first branch.
			  Set<VPLMBusConnection> listContextProdInstsFromQuery =  VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRel, vplmReplBOLooping);			 
			  
			  duplicatedConns=replaceChildInDependentWebNavRel(listContextProdInstsFromQuery,vplmReplBOLooping);
		  }
		  catch(CommonWebException ex) {
			  ex.printStackTrace();
			  throw new VPLMIntegException(ex.getMessage());
		  }
		  
		  
        // create a mapped client Object corresponding to new Part to use in
        // the replace service
        INavBusObject iNavBoChildNav =
        		navBusProvider.createNavBusObject(context, vpmObjectChild.getHandlerForADK());

        // Replace Rel
		Hashtable<String, String> options = new Hashtable<>();
		// No quantity logic applies in this branch: exactly one relationship is replaced per
		// source connection.
		INavBusConnection iReplaceRelConn = serviceModeler.replace(context, iNavBoChildNav, null, iNavReplacedRel,
				null, null, options);
		if (MdNavBusCollabFactory.isStructCollabCall(context)) {
			INavBusCollabConnection iCollabReplRel = MdNavBusCollabFactory
					.getINavBusCollabConnection(context, iReplaceRelConn);
			iCollabReplRel.setDesignedControlled(true);
		}

        // new BO conn object from new nav obj based relationship
        VPLMBusConnection newModifiedReplacedRelBO =
            new VPLMBusConnection(context, iReplaceRelConn);
        // information Logging
        VPLMIntegTraceUtil.trace(context, "  VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute == Source EBOM"
            + vplmReplBOLooping.toString() + " Child Part "
            + vplmReplBOLooping.getForesideObject().toString()
            + " is replaced by " + vpmObjectChild.toString()
            + "  Target Rel Replace" + newModifiedReplacedRelBO.toString()
            + "Child Product " + replacedRelBO.getForesideObject().toString() + " is replaced by "
            + iNavBoChildNav.toString());

        // Attributes come from the source connection even though the mapping relation below is
        // taken from newreplaceRelBO's type.
        updateAttributesPostReplaceLWC(replaceRelBO, newModifiedReplacedRelBO);
        String mappingRel = paramObject.getMappingRelationForRel(context,
                newreplaceRelBO.getBasicTypeName(), true);
        VPLMIntegCollaborationCnxInfo vplmCollabSynchInfo =
            new VPLMIntegCollaborationCnxInfo(newModifiedReplacedRelBO,
                mappingRel);
        VPLMIntegCollaborationCnxInfo
            .registerNewSynchronizationCnxInfos(
                    operatnSyncDataTable,
                replaceRelBO,vplmCollabSynchInfo);
        for (VPLMBusConnection vplmBusConnection : duplicatedConns) {
        	VPLMIntegCollaborationCnxInfo
            .registerNewSynchronizationCnxInfos(
                    operatnSyncDataTable,
                    vplmBusConnection,
                vplmCollabSynchInfo);
		}
        // Two entries are written: newreplaceRelBO maps to the previously mapped connection, and
        // the source connection maps to the new connection.
        listNavRels.add(replacedRelBO);
        infoWebBusConnVPMBusConnMap.put(newreplaceRelBO, listNavRels);
        List<VPLMBusConnection> listvplm = new ArrayList<VPLMBusConnection>();
        listvplm.add(newModifiedReplacedRelBO);
        infoWebBusConnVPMBusConnMap.put(replaceRelBO, listvplm);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new VPLMIntegException(ex);
      }
    } // end of else case for replaceRel
    } // end of For loop

	VPLMIntegTraceUtil.trace(context,
	        " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.executeLWC");

  }

/**
 * API to get Replace Child for Web EBOM Dep Nav Rels 
 * @param listContextProdInstsFromQuery
 * @param newreplaceRelBO
 * @return the connections resulting from the replace of the dependent relationships
 * @throws VPLMIntegException
 * @throws CommonWebException
 */
private List<VPLMBusConnection> replaceChildInDependentWebNavRel(
		Set<VPLMBusConnection> listContextProdInstsFromQuery,VPLMBusConnection newreplaceRelBO) throws VPLMIntegException, CommonWebException {
	
	 // Replaces the child of the other dependent relationships of an instance, using the foreside
	 // object of the given connection as the new child. An empty input set, or one that has at
	 // most one dependent relationship, returns an empty list.
	 List<VPLMBusConnection>dupRels=new ArrayList<VPLMBusConnection>();
	if (listContextProdInstsFromQuery.size() > 0) {
		   // Only the first instance in iteration order is used to find the dependents.
		   VPLMBusConnection firstInst = listContextProdInstsFromQuery.iterator().next();
		   String strMappedEBOMREl = paramObject.getMappingRelationForRel(context, firstInst.getBasicTypeName(),false);
		   Set<VPLMBusConnection> dependentWebNavRels = VPLMJOperationSyncUtil.getRelatedConnections(context,strMappedEBOMREl, firstInst);
		   // Example: three dependents, one of which has the given connection's ADK id, gives two
		   // replacements and a list of two.
		   if(null != dependentWebNavRels && dependentWebNavRels.size()>1)
		   {
			   for (VPLMBusConnection dependentRel1 : dependentWebNavRels) {
				if(!dependentRel1.getIdForADK().equals(newreplaceRelBO.getIdForADK())) {
									 final INavBusProvider navBusProvider =
											 NavigationServicesProvider.getNavBusProvider();
									 INavBusObject ex = navBusProvider
											 .createNavBusObject(context, newreplaceRelBO.getForesideObject().getHandlerForADK());
								 // Each dependent builds its own provider and modeler from the new
								 // child object; the serviceModeler field is not used here.
								 IInternalCollaborationModelerServicesAbstraction serviceMod= VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, ex);
								 Hashtable<String, String> options =new Hashtable<>();
			                    INavBusConnection iNavRelConn =navBusProvider.createNavBusConnection(context,
			                    		new Relationship(dependentRel1.getIdPhysical()));
			                    INavBusConnection iReplaceRelConn=serviceMod.replace(context,ex, null, iNavRelConn, null, null, options);
			                    final IOxIdentifiable iNavBusConn = (IOxIdentifiable) iReplaceRelConn;							
			                    // The replaced relationship is reloaded through its physical id so
			                    // that callers get a VPLMBusConnection built from a relationship
			                    // handler.
			                    Relationship replacedRelHandler = new VPLMBusConnection(context, iNavBusConn.getOxid().getPhysicalid()).getHandlerForADK();
			                    VPLMBusConnection newModifiedReplacedRelBO = new VPLMBusConnection(context, replacedRelHandler);
							 	dupRels.add(newModifiedReplacedRelBO);
			                }
			}
		   }
	}
	return dupRels;
}

/**
 * Must follow executeLWC: first it creates or updates the synchronization links registered in
 * operatnSyncDataTable, and then it works on the connection map built there.
 */
@Override
public void postProcessOperation() throws VPLMIntegException {
	 VPLMIntegTraceUtil.trace(context,
		        " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");
	VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context,operatnSyncDataTable);
	// relationship configuration is not processed during a CA synchronization
	final boolean isContextCoExpGlobalData_CA =
		      Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"));
    // Boolean.valueOf gives false for a missing value or any text other than "true" in any case,
    // so configuration processing is skipped only when IS_IN_CA_SYNC is explicitly true.
    if(!isContextCoExpGlobalData_CA )
    {	    
    	processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);
    }
	// Runs in every case, including CA synchronization, with both inherited maps and the parameter
	// object.
	VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);

	VPLMIntegTraceUtil.trace(context,
	        " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");
	
}

/**
 * API to update the related attributes to replace NavRel in lightweight corpNav
 * model
 * @throws VPLMIntegException
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
private void updateAttributesPostReplaceLWC(
    VPLMBusConnection srcBOConn, VPLMBusConnection targetBOconn) throws VPLMIntegException{

  // get the related attributes and create new allocations in Enovia
  List listCorpNavInfo =
      paramObject.getAttributeMappingForRel(context,
          srcBOConn.getBasicTypeName(), true);
  // Copies each attribute mapped for the source relationship type onto the target relationship.
  // TreeOrder is the exception: its value is collected here and applied last through
  // updateTreeOrder. Because the map is keyed by the single target connection, only the last
  // TreeOrder value is kept, and Hashtable rejects a null value.
  Map<VPLMBusConnection, String> tempVplmBOTreeOfLinkMap =
      new Hashtable<VPLMBusConnection, String>(0);
  String treeOrder = "TreeOrder";
  for (VPLMIntegAttributeMapInfo mapInfo : (List<VPLMIntegAttributeMapInfo>) listCorpNavInfo) {
    // The TreeOrder name is matched without regard to case; access rights on the source
    // relationship are checked before each other attribute update, and a failed check stops the
    // copy.
    if (!mapInfo.getFromAttributeName().equalsIgnoreCase(treeOrder)) {
        // update relationship
        VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context,srcBOConn);
		mapInfo.updateAttribute(context, srcBOConn,targetBOconn);
      }
	    else {
	      // tree order values are collected and updated afterwards
	      tempVplmBOTreeOfLinkMap.put(targetBOconn,
	            mapInfo.getMappedValue(context, srcBOConn));
	    }
  }// close Loop
  // Called even when no TreeOrder mapping exists, in which case it receives an empty map.
  VPLMJSynchUtils.updateTreeOrder(context,  operatnSyncDataTable, tempVplmBOTreeOfLinkMap, srcBOConn,reporter);
 }

}
