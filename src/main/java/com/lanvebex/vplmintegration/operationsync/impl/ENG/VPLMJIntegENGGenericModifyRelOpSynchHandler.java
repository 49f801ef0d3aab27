/*
 * Carries changes made to source-side structure relationships over to the VPM instances mapped to
 * them. For each connection, execute finds the mapped VPM parent and child and reads the quantity.
 * It then deletes every related instance, creates instances up to the quantity, adds or removes
 * instances by a delta, or updates mapped attributes, depending on relationship visibility and the
 * instances already present. The results go into the shared maps infoWebBusObjVPMBusObjMap and
 * infoWebBusConnVPMBusConnMap, which postProcessOperation later hands to relationship
 * configuration and VPM control. The configured-modify path registers a derived connection first,
 * then calls execute again with a null argsMap, which routes it to the plain path.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The expected call order is init, then execute (once or more), then postProcessOperation, because
 * the connection map filled by execute is read only in postProcessOperation.
 */
public class VPLMJIntegENGGenericModifyRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler
{

	/**
	 * init method
	 * Initializes the handler and clears the relationship data holder
	 * Have to be inherited
	 * @param context [IN] the Matrix Context
	 * @throws VPLMIntegException  
	 * @throws MatrixException 
	 */
	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
			final String sTraceMethodName = "VPLMJIntegENGGenericModifyRelOpSynchHandler.init";/* in concrete class*/
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sTraceMethodName);
			// The common setup runs first, and the local holder is cleared after it, so entries
			// from an earlier run cannot reach postProcessOperation; only the connection map is
			// cleared here.
			super.init(context); /* code common to all concrete class for synchronization */
					
			/* clean specific data holders attached to the method */
			infoWebBusConnVPMBusConnMap.clear();
			
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sTraceMethodName);	
			return ;
	}
		
	
	/**
	 * execute method
	 * Implemented by all concrete operation handlers class
	 * Have to be inherited
	 * @param stringArgs [IN] The standard parameter List of Synchronization Manager Stub
	 * @param connectionIds [IN] the id of connections to process
	 * @param operationName [IN] the operation name
	 * @param argsMap [IN] optional arguments, "isConfModify" selects the configured modification
	 * @throws VPLMIntegException  
	 * @throws MatrixException 
	 */
	@Override
	public void execute(Map<String, String> stringArgs, List<String> connectionIds, String operationName, Map<String, Object> argsMap) throws VPLMIntegException, MatrixException {

		final String sTraceMethodName = "VPLMJIntegENGGenericModifyRelOpSynchHandler.execute";/* in concrete class*/
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sTraceMethodName);

		try {
			
			boolean isCDMCall = false;
			// A null or empty argsMap leaves isCDMCall false and selects the plain modify path; a
			// non-empty map is read for the "isConfModify" flag.
			if (null != argsMap && !argsMap.isEmpty()) {
				isCDMCall = (boolean) argsMap.get("isConfModify");
			}
			if(!isCDMCall)
				executeGenericModifyRelLWC(stringArgs, connectionIds,operationName, argsMap);
			else
				executeConfGenericModifyRelLWC(stringArgs, connectionIds, operationName, argsMap);
			
        } catch(VPLMIntegException exVPLM) {
        		// Integration errors are rethrown wrapped in a new VPLMIntegException, while a
        		// MatrixException passes out unchanged, so the closing trace below runs only on
        		// success.
        		throw new VPLMIntegException(exVPLM);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sTraceMethodName);	
	}
	

	/**
	 * postProcessOperation Method
	 * Have to be inherited
	 * implemented
	 * @throws VPLMIntegException
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		final String sMethodName = "VPLMJIntegENGGenericModifyRelOpSynchHandler.postProcessOperation";
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sMethodName);
		
		// Boolean.valueOf gives false for a missing value or any text other than "true" (case
		// ignored), so relationship configuration runs unless the context is explicitly flagged as
		// being in CA sync.
		boolean isInCASync = Boolean.valueOf((String) context.getCustomData("IS_IN_CA_SYNC"));

		if (!isInCASync)
			processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);
		
		
		// VPM control runs in both cases and receives both shared maps, so it sees every parent,
		// child and instance list recorded by execute.
		VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sMethodName);
	}
	
	 
	/**
	 * Processes each connection ID on its own; the per-connection outcome is stored in the shared
	 * maps and the sync data table. A connection whose parent is not mapped stops the whole loop
	 * with an exception, while one whose child is not mapped is traced and skipped.
	 */
	public void executeGenericModifyRelLWC(Map<String, String> stringArgs, List<String> connectionIds, String operationName, Map<String, Object> argsMap) throws VPLMIntegException, MatrixException {
		final String sMethodName = "VPLMJIntegENGGenericModifyRelOpSynchHandler.executeGenericModifyRelLWC";
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sMethodName);
		// Declared outside the loop and overwritten for each connection that reaches case 3; the
		// first is filled on the non-cache path, the second on the structure-cache path.
		Map<String, Object> exactVPMParentAndExactNumberInstToProcess = null;
		Map<String, Object> exactVPMParentAndExactNumberInstToProcessI3Dx = null;
		
		/* Loop on each Connection id for processing */
		for (String connectionString : connectionIds) {
			VPLMBusConnection currentpairBusConn = new VPLMBusConnection(context, connectionString);
			
			List<VPLMBusConnection> lstVPMInstances = new ArrayList<VPLMBusConnection>();
			VPLMBusObject currentpairVPMInstParent = null;
			VPLMBusObject currentpairVPMInstChild = null;
			
			/*
			 * Fetch all related VPM Instances of the relationship, also required for processing of attribute updates
			 */
			String assocRelName = paramObject.getMappingRelationForRel(context,currentpairBusConn.getBasicTypeName(),true);
			// The VPM relation name comes from the mapping for this relationship type, and the
			// instances linked to the connection through it decide which case applies below.
			Set<VPLMBusConnection> currentpairInstVPMConnSet = VPLMJOperationSyncUtil.getRelatedConnections(context,assocRelName,currentpairBusConn);
			
			// The backside end is treated as the parent (from) and the foreside end as the child
			// (to), matching the trace text below.
			VPLMBusObject parentEbomObj = currentpairBusConn.getBacksideObject();
			VPLMBusObject childEbomObj = currentpairBusConn.getForesideObject();
			VPLMBusObject childEbomMapped = null;
		
			/* Fetch mapped Parent */
			VPLMBusObject parentVPMMapped = VPLMxIntegrationUtilities.getMappedObjectBO(context, parentEbomObj);
			
			/* Fetch mapped Child */
			VPLMBusObject childVPMMapped = VPLMxIntegrationUtilities.getMappedObjectBO(context, childEbomObj);
			// Set only when the structure cache is ready; the structure-cache branches of case 3
			// read it later.
			INavBusCollabConnection iNavBusCollabConnection = null;
			
			VPLMIntegTraceUtil.trace(context, sMethodName + " -  Source EBOM : " + currentpairBusConn + " Source EBOM parent (from) : " + parentEbomObj + " Source EBOM child (to) : " + childEbomObj
					+ " Target VPMInstance(s) : " + currentpairInstVPMConnSet + " Target VPMInstance(s) parent (from) : " + parentVPMMapped + " Target VPMInstance(s) child (to) : " + childVPMMapped);
			
			// Work happens only when both ends have a mapped VPM object.
			if(null!= parentVPMMapped && null != childVPMMapped) {
				INavBusProvider navBusProvider = null;
				IInternalCollaborationModelerServicesAbstraction collaborationServiceModelerINavBusImpl;
				String updatedQty = null;
				try {
					 // The provider and the collaboration service built from the child's nav
					 // object are reused for every delete in cases 1 and 3.
					 navBusProvider = NavigationServicesProvider.getNavBusProvider();
					 INavBusConnection iNavBusConnection;
					/* Nav object of the mapped VPM child */	
					INavBusObject navbusobject = navBusProvider.createNavBusObject(context, childVPMMapped.getHandlerForADK());
						
					/* Get IInternalCollaborationServiceModelerINavBusImpl */
					collaborationServiceModelerINavBusImpl = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, navbusobject);
					
					/* Get updatedQty from EBOM and reset it if UOM is not each. */
					if(MdNavBusCollabFactory.isStructCacheReady(context)) {
						iNavBusConnection = navBusProvider.createNavBusConnection(context, currentpairBusConn.getHandlerForADK());
						iNavBusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnection(context, iNavBusConnection);
						// On the cache path the quantity is read from the connection's cached
						// attribute map instead of from the database.
						String updatedQty_temp = (String) iNavBusCollabConnection.getAttributeInfo().get(DomainConstants.ATTRIBUTE_QUANTITY);
						updatedQty = resetQtyValueIfUOMValueNotEachI3Dx(context, iNavBusCollabConnection, updatedQty_temp);
					}else {
						updatedQty = currentpairBusConn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
						updatedQty = resetQtyValueIfUOMValueNotEach(context, currentpairBusConn, updatedQty);
					}							
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				}
					
				// These defaults are used by cases 1 and 2; case 3 may replace the parent, and on
				// the cache path also the child, with the exact objects it resolves.
				currentpairVPMInstParent = parentVPMMapped;
				currentpairVPMInstChild = childVPMMapped;
				/* Check whether the EBOM relationship is visible to VPM */
				boolean isEBOMRelationhipVisibleToVPM = VPLMJOperationSyncUtil.isRelVisibleToOtherSide(context, currentpairBusConn);
				/* check scenario to name it AND process accordingly */
				/**
				 * if isEBOMRelationhipVisibleToVPM == false AND currentpairInstVPMConnSet is not empty
				 * 	Case 1 : if EBOM relationship is not in physical product perspective, Remove related VPMInstance.
				 * else if isEBOMRelationhipVisibleToVPM == true AND currentpairInstVPMConnSet is empty
				 *	Case 2 : if EBOM relationship is in physical product perspective, create relationship with added Quantity 
				 * else if isEBOMRelationhipVisibleToVPM == true AND currentpairInstVPMConnSet is not empty
				 *  Case 3 : calculate the quantity delta, then add or remove instances, or update the attributes
				 */
				

				if ( !isEBOMRelationhipVisibleToVPM  && null != currentpairInstVPMConnSet && currentpairInstVPMConnSet.size() > 0) { 
					/* Case 1 */
					setDesignCollabValueInDependentWebNavRels(currentpairInstVPMConnSet, currentpairBusConn);
					
					// Case 1 deletes all related instances one by one, checking access and
					// reporting each removal before its delete call.
					for(VPLMBusConnection vpmConn : currentpairInstVPMConnSet) {
						/* Delete the vpmConn */
						try {
							List<INavBusConnection> lstNavBusConnections = new ArrayList<INavBusConnection>();
							Hashtable<String, String> prefTable = new Hashtable<String, String>();
							INavBusConnection iNavbusConnection = navBusProvider.createNavBusConnection(context, vpmConn.getHandlerForADK());
							lstNavBusConnections.add(iNavbusConnection);
							VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, currentpairBusConn);
							if (null != reporter){
								if(MdNavBusCollabFactory.isStructCacheReady(context)) {
									// The report is tied to the EBOM parent's cached node so the
									// message is filed under that parent.
									INavBusCollabObject iNavbusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, parentEbomObj.getBasicTypeName(), parentEbomObj.getIdPhysical());
									setCurrentIDStructCollabReport(context, iNavbusCollabObject);
								}
								reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RemoveFromStructure", new Object[] { vpmConn.getForesideObject(), vpmConn.getBacksideObject()});
								reporter.setSyncCounters("Relationship removed", vpmConn.getBasicTypeName(), 1);
							}
							collaborationServiceModelerINavBusImpl.delete(context, lstNavBusConnections, prefTable);
							if (MdNavBusCollabFactory.isStructCacheReady(context)) {
								// The deleted edge is also dropped from the cached tree so later
								// lookups in the same sync no longer see it.
								MdNavBusCollabFactory.removeEdgeFromTree(context,
										MdNavBusCollabFactory.getINavBusCollabConnection(context, iNavbusConnection));
							}
						} catch (Exception e) {
							// Any failure aborts the loop, so instances after the failing one are
							// not deleted.
							e.printStackTrace();
							throw new VPLMIntegException(e);
						}
					}
				} else if ( isEBOMRelationhipVisibleToVPM && currentpairInstVPMConnSet.isEmpty()) {
				
					/* Case 2 :  if EBOM relationship is in physical product perspective,
					 * 			 create instances for the quantity between currentpairVPMInstParent and currentpairVPMInstChild
					 */
					try {
						// The fractional part is dropped when the quantity becomes a count: a
						// quantity of "2.7" creates 2 instances.
						int iNoOfInstToProcess = Double.valueOf(updatedQty).intValue();
						/* Check access rights on the relationship */
						VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, currentpairBusConn);
						boolean qtyUpdateOnly = false;
						/* Create the new instance for the found parent/Child by Qty of instance times */
						createInstances(currentpairBusConn, iNoOfInstToProcess, qtyUpdateOnly);
					} catch (Exception e) {
						e.printStackTrace();
						throw new VPLMIntegException(e);
					}
				} else if ( isEBOMRelationhipVisibleToVPM && !currentpairInstVPMConnSet.isEmpty()) {
					Double dNoOfInstToProcess = 0.0;
					// A null or empty quantity counts as 0.
					Double qty = Double.valueOf(updatedQty != null && !updatedQty.isEmpty() ? updatedQty : "0");
					// Outside a structure-collaboration call the delta is computed from the VPM
					// instance set; inside one it is computed from the cached connection's
					// filtered target relationships.
					if(!MdNavBusCollabFactory.isStructCollabCall(context)) { // non struct cache call
						exactVPMParentAndExactNumberInstToProcess = getExactVPMParentAndExactNumberInstToProcess(currentpairInstVPMConnSet, parentVPMMapped, childVPMMapped, qty);
					
						// The sign of this count picks the branch below: positive adds instances,
						// negative removes them, and zero falls through to attribute updates.
						dNoOfInstToProcess = (Double) exactVPMParentAndExactNumberInstToProcess.get("EXACT_NO_OF_INST_TO_PROCESSSS");
						currentpairVPMInstParent = (VPLMBusObject) exactVPMParentAndExactNumberInstToProcess.get("EXACT_VPM_PARENT_TO_PROCESS");
					} else { //Struct cache API call
						INavBusCollabObject parentVPMMapped_new = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, parentVPMMapped.getBasicTypeName(), parentVPMMapped.getIdPhysical());
						INavBusCollabObject childVPMMapped_new = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, childVPMMapped.getBasicTypeName(), childVPMMapped.getIdPhysical());
						exactVPMParentAndExactNumberInstToProcessI3Dx = getExactVPMParentAndExactNumberInstToProcessI3Dx(iNavBusCollabConnection.getFilteredTargetRels(context), parentVPMMapped_new, childVPMMapped_new, qty);
						dNoOfInstToProcess = (Double) exactVPMParentAndExactNumberInstToProcessI3Dx.get("EXACT_NO_OF_INST_TO_PROCESSSS");
						INavBusCollabObject exactVPMParentToProcess = (INavBusCollabObject) exactVPMParentAndExactNumberInstToProcessI3Dx.get("EXACT_VPM_PARENT_TO_PROCESS");
						INavBusCollabObject exactVPMChildToProcess = (INavBusCollabObject) exactVPMParentAndExactNumberInstToProcessI3Dx.get("EXACT_VPM_CHILD_TO_PROCESS");
						// The exact parent and child resolved from the cache are turned back into
						// VPLMBusObjects by physical ID, so the creation and recording steps below
						// use them.
						currentpairVPMInstChild = new VPLMBusObject(context, exactVPMChildToProcess.getOxid().getPhysicalid());
						currentpairVPMInstParent = new VPLMBusObject(context, exactVPMParentToProcess.getOxid().getPhysicalid());
					}
					if (dNoOfInstToProcess > 0) {
						List<String> connectionsList = new ArrayList<String>();
						connectionsList.add(connectionString);	
						try {
							/* Check access rights on the relationship */
							VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, currentpairBusConn);
							/* Create the new instance for the found parent/Child by Qty of instance times */
							if(!MdNavBusCollabFactory.isStructCollabCall(context))
								createInstancesWithParentChildQtyInfo(currentpairVPMInstParent, currentpairVPMInstChild, currentpairBusConn, dNoOfInstToProcess);
							else
								createInstancesWithParentChildQtyInfoI3Dx(MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, currentpairVPMInstParent.getBasicTypeName(), currentpairVPMInstParent.getIdPhysical()), MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, currentpairVPMInstChild.getBasicTypeName(), currentpairVPMInstChild.getIdPhysical()), iNavBusCollabConnection, dNoOfInstToProcess);
							// Called only after creation succeeds, with the positive delta.
							setQuantityInDependentWebNavRels(currentpairInstVPMConnSet, currentpairBusConn, dNoOfInstToProcess);
						} catch (VPLMIntegException e) {
							throw new VPLMIntegException(e);
						}
					} else if (dNoOfInstToProcess < 0) {
						/* Delete instances in descending tree order until the quantity delta is reached */
						double dNoOfInstToDelete = Math.abs(dNoOfInstToProcess);
						// Counts the deletions done, so the loop stops after exactly |delta|
						// instances.
						int index = 0;
						// Here the negative delta is passed before any deletion is made.
						setQuantityInDependentWebNavRels(currentpairInstVPMConnSet, currentpairBusConn, dNoOfInstToProcess);
						// Deletion follows the order given by the descending tree-order sorter, so
						// the instances at the end of that order are removed first.
						Set<VPLMBusConnection> vpmConnections = VPLMBusCollections.getConnectionSortedSet(context, currentpairInstVPMConnSet, VPMUtil.VPMEntitySorters.treeOrderDescending());
						for(VPLMBusConnection vpmconnection : vpmConnections) {
							try {
								List<INavBusConnection> lstNavBusConnections = new ArrayList<INavBusConnection>();
								Hashtable<String, String> prefTable = new Hashtable<String, String>();
								INavBusConnection iNavbusConnection = navBusProvider.createNavBusConnection(context, vpmconnection.getHandlerForADK());
								lstNavBusConnections.add(iNavbusConnection);
								VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, currentpairBusConn);
								if (null != reporter){
									if(MdNavBusCollabFactory.isStructCollabCall(context)) {
										INavBusCollabObject iNavbusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(
												context, parentEbomObj.getBasicTypeName(), parentEbomObj.getIdPhysical());
										setCurrentIDStructCollabReport(context, iNavbusCollabObject);
									}
									reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Success.RemoveFromStructure",
											new Object[] { vpmconnection.getForesideObject(),
											vpmconnection.getBacksideObject() });
									reporter.setSyncCounters("Relationship removed",
											vpmconnection.getBasicTypeName(), 1);
								}
								collaborationServiceModelerINavBusImpl.delete(context, lstNavBusConnections, prefTable);
								if (MdNavBusCollabFactory.isStructCacheReady(context)) {
									// The removed relationship is also taken out of the cached
									// connection's target list to keep the cache in line with the
									// database.
									iNavBusCollabConnection.getTargetRels().remove(
											MdNavBusCollabFactory.getINavBusCollabConnection(context, iNavbusConnection));
								}
							} catch (VPLMIntegException | CommonWebException e) {
								e.printStackTrace();
								throw new VPLMIntegException(e);
							}
							index++;
							// With a delta of -2 the loop stops after the second deletion; if the
							// delta exceeds the number of instances, the loop simply ends after
							// deleting them all.
							if(index == dNoOfInstToDelete) 
								break;
						}
					} else {
						List<VPLMIntegAttributeMapInfo> lstAttrsMapInfo = paramObject.getAttributeMappingForRel(context,currentpairBusConn.getBasicTypeName(),true);
						Map<VPLMBusConnection, String> treeOrderAttrValuesMap = new Hashtable<VPLMBusConnection, String>(0);
						// TreeOrder and $$EFFECTIVITY$$ mappings are not written directly; their
						// mapped values are collected per instance and applied together by
						// updateTreeOrder. If both mappings exist, the one later in the list wins
						// for each instance.
						final String ATTR_TREEORDER_VALUE_MAPPING = "TreeOrder";
						for(VPLMIntegAttributeMapInfo infoAfterSynch : lstAttrsMapInfo) {				
							for(VPLMBusConnection connection : currentpairInstVPMConnSet) {
								
								String fromAttr = infoAfterSynch.getFromAttributeName(); 
								if (fromAttr.equalsIgnoreCase(ATTR_TREEORDER_VALUE_MAPPING) || fromAttr.equalsIgnoreCase("$$EFFECTIVITY$$")) {
									treeOrderAttrValuesMap.put(connection,infoAfterSynch.getMappedValue(context, currentpairBusConn));
									continue;
								}
								
								// The access check runs once per instance and per ordinary
								// mapping, before any value is compared.
								VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, currentpairBusConn);
								String toAttr =  infoAfterSynch.getToAttributeName();
								String newValue = infoAfterSynch.getMappedValue(context, currentpairBusConn);
								String oldValue = connection.getAttributeValue(infoAfterSynch.getToAttributeName());
								boolean isAttributeNeedUpdated = false;
								// The comparison ignores case, so a change from "abc" to "ABC"
								// leaves the attribute as it is.
								if(!newValue.equalsIgnoreCase(oldValue))
								    isAttributeNeedUpdated = true;
							
								if(isAttributeNeedUpdated) {
									infoAfterSynch.updateAttribute(context, currentpairBusConn,connection);
									if (null != reporter){
										if(MdNavBusCollabFactory.isStructCacheReady(context)) {
											// The EBOM parent is looked up in the cached tree by
											// physical ID only to set the report context.
											INavBusCollabObject iNavbusCollabObject =	(INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(parentEbomObj.getIdPhysical());	
											setCurrentIDStructCollabReport(context, iNavbusCollabObject);
										}
										reporter.setSyncCounters("Relationship updated",  connection.getBasicTypeName(), 1);
										// The attribute type is built only to label the report
										// message.
										AttributeType attrType=new AttributeType(toAttr);
										reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RelAttributeUpdate",new Object[]  {connection.getBasicTypeName(), connection.getBacksideObject(), currentpairBusConn.getForesideObject(),attrType,oldValue,newValue});
									}
								}	
							}
						}
						// Tree order and effectivity are applied once, after all ordinary
						// attributes have been handled for every instance.
						VPLMJSynchUtils.updateTreeOrder(context, operatnSyncDataTable, treeOrderAttrValuesMap,currentpairBusConn,reporter);
					}
				}
				// The collaboration connection records gathered in operatnSyncDataTable are
				// persisted after every case, including when no branch matched.
				VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
				
				/* Complete map with complete list of VPM Instances for processed ENOVIA Connection */
				Set<VPLMBusConnection> remainingVPMInstancesToBeProcessed = VPLMJOperationSyncUtil.getRelatedConnections(context, assocRelName, currentpairBusConn);
	
				// The child stored here is the possibly replaced currentpairVPMInstChild, while
				// the parent stored is always the originally mapped one.
				infoWebBusObjVPMBusObjMap.put(parentEbomObj, parentVPMMapped);
				infoWebBusObjVPMBusObjMap.put(childEbomObj, currentpairVPMInstChild);
				// The instance list is fetched again after the changes, so postProcessOperation
				// receives the instances as they now exist and not the set read at the start.
				if(null != remainingVPMInstancesToBeProcessed) lstVPMInstances.addAll(remainingVPMInstancesToBeProcessed);
				infoWebBusConnVPMBusConnMap.put(currentpairBusConn, lstVPMInstances);
			}
			else if( null == parentVPMMapped ) {
				// A missing parent mapping is an error; if both ends are unmapped this check is
				// reached first, so the error is raised.
				throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource","emxVPLMOperSynch.Error.ParentOrChildnotSynchronised", new Object[] { currentpairBusConn.getBacksideObject()}));
			} else {
				// Only the child is unmapped here; the connection is skipped without changing the
				// maps.
				VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGGenericModifyRelOpSynchHandler.execute : child probably not vpm visible");
			}
			
		}
		
	VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sMethodName);	
}
	
	/**
	 * Handles only the first connection ID. It links that connection to the derived connection
	 * obtained from "phyIDEbomDerivedFrom" under the mapped relation name, records the derived
	 * connection in the shared map, persists the link, and then runs the plain path for the same
	 * ID. That later run replaces the map entry with a freshly fetched instance list when both
	 * ends are mapped.
	 */
	public void executeConfGenericModifyRelLWC(Map<String, String> stringArgs, List<String> connectionIds, String operationName, Map<String, Object> argsMap) throws VPLMIntegException, MatrixException {

		try {
			 	VPLMBusConnection ebomRelConnection = new VPLMBusConnection(context, connectionIds.get(0));
				VPLMBusConnection derivedEbomRelConnection = evolveRelationship((String) argsMap.get("phyIDEbomDerivedFrom"));
				String assocRelName = paramObject.getMappingRelationForRel(context,ebomRelConnection.getBasicTypeName(),true);
				VPLMIntegCollaborationCnxInfo collabCnxInfo = new VPLMIntegCollaborationCnxInfo(derivedEbomRelConnection, assocRelName);
				VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, ebomRelConnection, collabCnxInfo);
				// The instance list is created on first use so that repeated calls for one
				// connection append to the same list.
				List<VPLMBusConnection> lstVPMInstances = infoWebBusConnVPMBusConnMap.get(ebomRelConnection);
				if (null == lstVPMInstances) {
					lstVPMInstances = new ArrayList<VPLMBusConnection>();
					infoWebBusConnVPMBusConnMap.put(ebomRelConnection, lstVPMInstances);
				}
				lstVPMInstances.add(derivedEbomRelConnection);
				VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
				List<String> connectionIdToBeProcessedList = new ArrayList<String>(1);
				connectionIdToBeProcessedList.add(connectionIds.get(0));
				// Passing null as argsMap makes execute take the plain path, which prevents it
				// from calling this method again.
				execute(stringArgs, connectionIdToBeProcessedList, operationName, null);
				
			}catch(VPLMIntegException | CommonWebException exLWC) {
				// Both integration and web-service errors leave this method as a
				// VPLMIntegException.
				throw new VPLMIntegException(exLWC);
			}
	}
}
