/*
 * Revises the mapped counterparts of the previous revisions of the selected objects and moves
 * their synchronization links onto the new revisions. execute repeats prepareBulkReviseLWC,
 * callBulkReviseLWC and finishBulkReviseLWC until the working list of ids is empty: preparation
 * resolves each id to the mapped object of its predecessor, the bulk call revises those objects,
 * and the finish step rewires links, copies attributes and publishes. Throughout,
 * isStructCollabCall or isStructCacheReady decides whether collaboration tree nodes or navigation
 * bus provider objects are used. The fields and the inherited tables operatnSyncDataTable and
 * infoWebBusObjVPMBusObjMap are filled during execute and read by postProcessOperation, so that
 * method must run afterwards.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.SingleRevisionSynchronizationUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Each selected id is treated as a revision whose predecessor has a mapped object, and it is that
 * mapped object which gets revised.
 */
public class VPLMJIntegENGReviseObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler{

	/**
	 * Assigned in prepareBulkReviseLWC before any entry is added to its result. getINavBusObject
	 * (outside structure collaboration) and finishBulkReviseLWC dereference it, which works
	 * because finish only runs when preparation returned entries.
	 */
	private INavBusProvider navBusProvider = null;
	/**
	 * Mapped predecessors queued by the leaf branch of prepareBulkReviseLWC. A predecessor already
	 * in this set is skipped, so two selected ids sharing one predecessor produce a single revise,
	 * and the second id stays in the working list.
	 */
	private Set<VPLMBusObject> setObjsToRevise = new HashSet<VPLMBusObject>();
	/**
	 * Phantom children not visible to the other side. callBulkReviseLWC appends them to the bulk
	 * revise list. Nothing in this class clears the list, so entries from one pass stay for later
	 * passes.
	 */
	private List<INavBusObject> listOfPhantomObjsToRevise = new ArrayList<INavBusObject>();

	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGReviseObjOpSynchHandler.init");
		// All setup comes from the parent; this override only adds tracing around it.
		super.init(context);
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGReviseObjOpSynchHandler.init");
	}

	@Override
	public boolean checkPreReq(Map<String, String> param, List<String> selection, String operData)
			throws VPLMIntegException {
		// Always returns true, so every selection reaches execute.
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGReviseObjOpSynchHandler.checkPreReq");
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGReviseObjOpSynchHandler.checkPreReq");
		//no control to validate and do here
		return true;
	}

	@Override
	public void execute(Map<String, String> param, List<String> selection, String operData,
			Map<String, Object> driftElementMap) throws VPLMIntegException, MatrixException {
		try {
			Iterator iterObjectList = null;
			// Copied so that the removals made by prepareBulkReviseLWC do not change the caller's
			// selection.
			List<String> listObjs = new ArrayList<String>(selection);
			// Every entry in the map returned by preparation comes from an id that preparation
			// also removed. Each pass therefore either shortens the list or finds nothing and
			// throws. Ids skipped because their predecessor has no mapped object, or is already
			// queued, stay in the list and end in that error on a later pass.
			while(!listObjs.isEmpty()) {
				Map<VPLMBusObject, INavBusObject> discardlistFlush = prepareBulkReviseLWC(listObjs);

				//test if no object exists
				if(discardlistFlush.isEmpty()) {
					//there is nothing to process !
					StringBuilder noobjectsSb = new StringBuilder();
					// Every id still in the list gets its own message line, all raised together in
					// one exception.
					iterObjectList = listObjs.iterator();
					while(iterObjectList.hasNext()) {
						String nextObjStr = (String)iterObjectList.next();
						VPLMBusObject nextObj = new VPLMBusObject(context, nextObjStr);

						noobjectsSb.append(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.NoObjectExistToRevise", new Object[] { nextObj}));
						//add carriage return
						noobjectsSb.append('\n');
					}

					throw new VPLMIntegException(noobjectsSb.toString());
				}

				// Bulk revise V6 objects
				Map<VPLMBusObject, VPLMBusObject> flushInfos = callBulkReviseLWC(discardlistFlush);

				// Post treatment on WEB objects
				finishBulkReviseLWC(discardlistFlush, flushInfos);
			}
		} catch (CommonWebException commonWebEx) {
			// Only CommonWebException, which finishBulkReviseLWC can raise, is converted here;
			// other failures propagate as declared.
			throw new VPLMIntegException(commonWebEx);
		}
	}
	/**
	 * Remove already processed objects
	 * @param objectList
	 * @return
	 * @throws VPLMIntegException
	 */
	private Map<VPLMBusObject, INavBusObject> prepareBulkReviseLWC(List<String> objectList) throws VPLMIntegException {
		// Key is the selected object; value is the navigation object of its mapped predecessor,
		// which is what gets revised.
		Map<VPLMBusObject, INavBusObject> returnMap = new HashMap<VPLMBusObject, INavBusObject>();

		// The loop runs over a copy because objectList itself is shortened inside the loop.
		List<String> listOids = new ArrayList<String>(objectList);
		Iterator iterObjectList = listOids.iterator();
		VPLMBusObject nextProductObject = null;
		INavBusObject iNavBusObject = null;

		while(iterObjectList.hasNext()) {
			String nextProductObjectStr = (String)iterObjectList.next();
			nextProductObject = new VPLMBusObject(context, nextProductObjectStr);

			VPLMBusObject nextPrevProductObject = getPreviousRevision(nextProductObject);
			// A null result means the predecessor has no mapped object, and the id is left in the
			// list untouched.
			VPLMBusObject prevRevisionInVplm = VPLMxIntegrationUtilities.getMappedObjectBO(context, nextPrevProductObject);

			try {
				//skip mapped objects that are already queued for revision
				if(null != prevRevisionInVplm && !setObjsToRevise.contains(prevRevisionInVplm)) {
					navBusProvider = NavigationServicesProvider.getNavBusProvider();
					List<INavBusObject> phantomListToRevise = new ArrayList<INavBusObject>();
					List<VPLMBusObject> listPrevRevisionInVplm = new ArrayList<>();
					listPrevRevisionInVplm.add(prevRevisionInVplm);
					//Collect phantom under source and add into listPrevRevisionInVplm at index [1 to x]
					VPMUtil.getPhantomChildren(prevRevisionInVplm, listPrevRevisionInVplm);
					//Create revision along with phantom
					if(VPLMIntegrationEnvVariable.isPhantomReviseWithParentActive(context) && listPrevRevisionInVplm.size() > 1)  {
						VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPMReferenceRevision: Revision of phantom along with parent");
						VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context,
								"VPLMInteg-SynchParameters",
								"vplm");
						// Starts at 1 so that the parent at index 0 gets no status change.
						for(int i=1; i<listPrevRevisionInVplm.size(); i++) {
							//Manage Status change based on internal policy
							VPLMxIntegrationUtilities.manageChangeStatusLWC(context, paramObj, listPrevRevisionInVplm.get(i));
						}
						for (VPLMBusObject nextPrevRevisionInVplm : listPrevRevisionInVplm) {
							VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPMReferenceRevision: Revision of " + nextPrevRevisionInVplm);
							iNavBusObject = getINavBusObject(nextPrevRevisionInVplm);
							INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context, iNavBusObject);
							if(navBusCollabObject.isVisibleToOtherSide()) {
								returnMap.put(nextProductObject, iNavBusObject);
							} else if(!navBusCollabObject.isVisibleToOtherSide()){
								listOfPhantomObjsToRevise.add(iNavBusObject);
							}
						}
					} else { //Create revision of leaf node
						// Taken when phantom revision with parent is off or no phantom child was
						// found; only this branch records the predecessor in setObjsToRevise.
						iNavBusObject = getINavBusObject(prevRevisionInVplm);
						//store the list of id of current process
						setObjsToRevise.add(prevRevisionInVplm);
						//add objects to revise 
						phantomListToRevise.add(iNavBusObject);
						returnMap.put(nextProductObject, iNavBusObject);
					}
					// This is the only removal, so only ids that reached one of the two revise
					// branches leave the working list.
					if(objectList.contains(nextProductObjectStr)) {
						objectList.remove(nextProductObjectStr);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, unchecked ones included, is wrapped and ends the whole pass.
				throw new VPLMIntegException(ex);
			}
		}

		return returnMap;
	}

	private VPLMBusObject getPreviousRevision(VPLMBusObject nextProductObject) throws VPLMIntegException {
		VPLMBusObject nextProdObject = null;
		INavBusCollabTree  navBusCollabTree = null;
		// In structure collaboration the id must already be a node of the collaboration tree, and
		// the predecessor comes from that node rather than from the database.
		if(MdNavBusCollabFactory.isStructCollabCall(context)) {

			navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);
			INavBusCollabObject nextProductCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(nextProductObject.getIdPhysical());
			INavBusCollabObject prevProductCollabObject = nextProductCollabObject.getPrevRevisionBO();
			try {
				nextProdObject = new VPLMBusObject(context, prevProductCollabObject);
			} catch (CommonWebException e) {
				throw new VPLMIntegException(e);
			}
		} else { // LWC flow
			nextProdObject = nextProductObject.getRevisionPreviousObject();
		}
		return nextProdObject;
	}
	
	private INavBusObject getINavBusObject(VPLMBusObject nextProductObject) throws VPLMIntegException {
		INavBusObject iNavBusObject = null;
		INavBusCollabTree  navBusCollabTree = null;

		// Same split as getPreviousRevision. The provider branch needs navBusProvider to have been
		// set by prepareBulkReviseLWC.
		if(MdNavBusCollabFactory.isStructCollabCall(context)) {
			navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);
			iNavBusObject = navBusCollabTree.getNodeById(nextProductObject.getIdPhysical());
		} else {
			try {
				iNavBusObject = navBusProvider.createNavBusObject(context, nextProductObject.getHandlerForADK());
			} catch (CommonWebException e) {
				 throw new VPLMIntegException(e);
			}
		}
		return iNavBusObject;
	}
	
	/**
	 * Revise objects related to the list of object in input
	 * @param inputMap
	 * @return
	 * @throws VPLMIntegException
	 */
	private Map<VPLMBusObject, VPLMBusObject> callBulkReviseLWC(Map<VPLMBusObject, INavBusObject> inputMap) throws VPLMIntegException {

		// Maps each revised source to its new revision, covering both objects revised here and
		// objects that already had a next revision.
		Map<VPLMBusObject, VPLMBusObject> returnMap = new HashMap<VPLMBusObject, VPLMBusObject>();

		Hashtable<String, INavBusObject> mappingTable = new Hashtable<String, INavBusObject>();
		List<INavBusObject> listObjectForRevise = new ArrayList<INavBusObject>(inputMap.values());
		
		try {
			//check and filter already revised product 
			if(MdNavBusCollabFactory.isStructCollabCall(context)) {
				// A separate copy is iterated because matching objects are removed from
				// listObjectForRevise inside the loop.
				List<INavBusObject> listObjectForReviseCloned = new ArrayList<INavBusObject>(inputMap.values());
				Iterator<INavBusObject> iterListObjectForReviseCloned = listObjectForReviseCloned.iterator();
				while(iterListObjectForReviseCloned.hasNext()) {
					INavBusObject nextProductForRevision = iterListObjectForReviseCloned.next();
					INavBusCollabObject collabNextProductForRevision = MdNavBusCollabFactory.createNavBusCollabObject(context, nextProductForRevision);
					//access the next revision
					INavBusCollabObject nextNavBusAbstProduct = collabNextProductForRevision.getNextRevisionBO();
					
					if(null != nextNavBusAbstProduct) {
						VPLMBusObject sourceVPLMBusObject = new VPLMBusObject(context, nextProductForRevision);
						VPLMBusObject targetVPLMBusObject = new VPLMBusObject(context, nextNavBusAbstProduct);

						returnMap.put(sourceVPLMBusObject, targetVPLMBusObject);
						listObjectForRevise.remove(nextProductForRevision);

						VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMOpSynchHandler.callBulkReviseLWC already revised product -> Source Product : " + sourceVPLMBusObject.toString() + " Revised Product :  " + targetVPLMBusObject.toString());
					}
				}
			}
			// If every object was already revised, no revise call is made, and the map holds only
			// those existing pairs.
			if(!listObjectForRevise.isEmpty()) {
				//Add phantom revised into list if revision with parent activated and phantom found
				if(VPLMIntegrationEnvVariable.isPhantomReviseWithParentActive(context) && !listOfPhantomObjsToRevise.isEmpty()) {
					// Phantoms are appended after the filtering step, so they are never checked
					// for an existing next revision.
					listObjectForRevise.addAll(listOfPhantomObjsToRevise);
				}
				// The service is chosen from the first object, cast to INavBus; the emptiness
				// check above guarantees there is one.
				IInternalCollaborationModelerServicesAbstraction collabModelerServices = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, (INavBus) listObjectForRevise.get(0));
				List<INavBusObject> bulkReviseListNewObjects = null;
				try {
					bulkReviseListNewObjects = collabModelerServices.reviseObjects(context, listObjectForRevise, mappingTable);
				}catch (VPLMIntegException vex) {
					// The error lists "name revision" for every object in the request, for example
					// "[Bracket A, Plate B]", not only the one that failed.
					ArrayList<String> errorData = new ArrayList<String>(listObjectForRevise.size());
					Iterator inputList = listObjectForRevise.iterator();
					while(inputList.hasNext()) {
						INavBusObject currentNavBusObject = (INavBusObject)inputList.next();
 						String oid = ((IOxIdentifiable)currentNavBusObject).getOxid().getPhysicalid();
						VPLMBusObject vplmBusObject = new VPLMBusObject(context, oid);
						String rev = vplmBusObject.getRevision();
						String name = vplmBusObject.getSelectableValue("name");
						errorData.add(name + " " + rev);
					}
					String arrayAsString = errorData.toString();
					throw new VPLMIntegException(context,vex, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.VPLMRevisionFailed", new Object[] { arrayAsString});
				}
				
				//add the new objects to the collaboration tree
				if(MdNavBusCollabFactory.isStructCollabCall(context) && null != bulkReviseListNewObjects && !bulkReviseListNewObjects.isEmpty()) {
					updateCollaborationTree(context , listObjectForRevise, bulkReviseListNewObjects);
				}

				//map each new object to its source and report it
				for (INavBusObject navBusObject : bulkReviseListNewObjects) {
					VPLMBusObject targetProductObject = new VPLMBusObject(context, navBusObject);
					Iterator<INavBusObject> iterObjectForRevise = listObjectForRevise.iterator();
					INavBusObject nextObjectForRevise = null;
					VPLMBusObject nextVPLMObjectForRevise = null;
					String idOfNextObjectForRevise = null;
					while(iterObjectForRevise.hasNext()) {
						nextObjectForRevise = iterObjectForRevise.next();
						nextVPLMObjectForRevise = new VPLMBusObject(context, nextObjectForRevise);
						idOfNextObjectForRevise = nextVPLMObjectForRevise.getIdPhysical();
						
						
						VPLMBusObject targetObject = SingleRevisionSynchronizationUtil.getLastVPLMVersionBO(context, idOfNextObjectForRevise);
						//the new object is the last version of this source
						if (targetProductObject.getIdPhysical().equals(targetObject.getIdPhysical())) {
							returnMap.put(nextVPLMObjectForRevise, targetProductObject);
							// When the structure cache is ready, the tree node of the source's
							// mapped object becomes the target of the report's next message.
							if(MdNavBusCollabFactory.isStructCacheReady(context)) {
								VPLMBusObject targetProductInStruct = VPLMxIntegrationUtilities.getMappedObjectBO(context, nextVPLMObjectForRevise);
								if(null != targetProductInStruct) {
									INavBusCollabTree navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);
									INavBusCollabObject targetProductCollabObjectInStruct = (INavBusCollabObject) navBusCollabTree.getNodeById(targetProductInStruct.getIdPhysical());
									//set id of the current object for receiving the ROBUST_BUILD_HELPER message
									setCurrentIDStructCollabReport(context, targetProductCollabObjectInStruct);
								}
							}
							// One success message and one counter increment are added per matched
							// pair, phantoms included.
							addRevisionMessageToReporter(nextVPLMObjectForRevise, targetProductObject);
						}
					}

					VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMOpSynchHandler.callBulkReviseLWC reviseVPMObjects Sources Part : " + inputMap.keySet() + " \nTargets Product :  " + targetProductObject.toString());
				}
			}
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}

		return returnMap;
	}
	
	
	/**
	 * @param webObject
	 * @param vplmObject
	 * @throws VPLMIntegException
	 */
	private void addRevisionMessageToReporter(VPLMBusObject webObject, VPLMBusObject vplmObject) throws VPLMIntegException {
		// Counts one processed object, adds a success message naming the source and its new
		// revision, and adds 1 to the revision counter for the new object's basic type.
		reporter.incrNumProcessed();
		reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Revision", new Object[] { webObject, vplmObject });
		reporter.setSyncCounters("Object revision created", vplmObject.getBasicTypeName(), 1);
	}
	
	/**
	 * update collaboration tree with results of bus revise 
	 * 
	 * @param context
	 * @param listObjectForRevise
	 * @param bulkReviseListNewObjects
	 * @throws VPLMIntegException
	 */
	private void updateCollaborationTree(Context context , List<INavBusObject> listObjectForRevise, List<INavBusObject> bulkReviseListNewObjects) throws VPLMIntegException {

		// Each returned object is wrapped as a collaboration object, and the set is then expanded
		// with instance data in one call.
		Set<INavBusCollabObject> setNewNodes = new HashSet<INavBusCollabObject>(bulkReviseListNewObjects.size());
		Iterator<INavBusObject> iterNewObjects = bulkReviseListNewObjects.iterator();

		while (iterNewObjects.hasNext()) {
			INavBusObject nextNewObject = iterNewObjects.next();
			INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context, nextNewObject);
			setNewNodes.add(navBusCollabObject);
		}

		//expand new data
		VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, setNewNodes);
	}
	
	/**
	 * Manage post processing for LWC revised objects
	 * @param webObjects Web objects revised
	 * @param vplmObjects VPM  objects revised
	 * @throws MatrixException 
	 * @throws VPLMIntegException 
	 * @throws CommonWebException 
	 */
	private void finishBulkReviseLWC(Map<VPLMBusObject, INavBusObject> webObjects, Map<VPLMBusObject, VPLMBusObject> vplmObjects) throws CommonWebException, VPLMIntegException, MatrixException {
		INavBusObject navBusProduct = null;
		VPLMBusObject webBusObject = null;
		VPLMBusObject vplmBusObject = null;
		INavBusObject targetNavBusCollabObject = null;
		
		// Keys are the selected objects, held below as vplmBusObject. webBusObject is the revised
		// predecessor built from the value, and its new revision comes from callBulkReviseLWC's
		// result.
		for (VPLMBusObject nextWebBusObject : webObjects.keySet()) {
			navBusProduct = webObjects.get(nextWebBusObject);
			webBusObject = new VPLMBusObject(context, navBusProduct);
			vplmBusObject = nextWebBusObject;
			VPLMBusObject productRevisedInVPM = vplmObjects.get(webBusObject);
			
			VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMOpSynchHandler.finishBulkReviseLWC reviseVPMObject Source Part : " + vplmBusObject.toString() + " Target Product :  " + productRevisedInVPM.toString());
			
			// The relationship name comes from the mapping info for the selected object. It is
			// used both to remove the old link and to register the new one.
			Map<?, ?> directRelationMap = paramObject.getMappedTypeRelationAndPolicyInfo(context, true, vplmBusObject, null, null);
			String mappedRelationName = (String) directRelationMap.get("RELATIONSHIP_NAME"); 
			// The cache branch works on tree nodes for the predecessor, its new revision and the
			// selected object, so all three must already be in the tree.
			if(MdNavBusCollabFactory.isStructCacheReady(context)) {
				INavBusCollabTree navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);

				INavBusCollabObject navBusCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(webBusObject.getIdPhysical());
				
				INavBusCollabObject cloneBusObjectCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(productRevisedInVPM.getIdPhysical());
				
				INavBusCollabObject vplmBusObjectCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(vplmBusObject.getIdPhysical());
				
				// The link is moved only for a visible predecessor: links from the selected object
				// to its current targets are removed, and a link to the new revision is
				// registered.
				if(navBusCollabObject.isVisibleToOtherSide()) {
					List<INavBusCollabObject> targetNodes = vplmBusObjectCollabObject.getTargetNodes();
					if(null != targetNodes) {
						for (INavBusCollabObject navBusCollabObject2 : targetNodes) {
							vplmBusObject.removeOutgoingRelatedEntity(mappedRelationName, new VPLMBusObject(context, navBusCollabObject2));
						}
					}
					VPLMIntegCollaborationCnxInfo collabCnxInfo = new VPLMIntegCollaborationCnxInfo(productRevisedInVPM, mappedRelationName);
					// register the new link
					VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, vplmBusObject, collabCnxInfo);

					//change target node
					cloneBusObjectCollabObject.removeTargetNodes();
					vplmBusObjectCollabObject.removeTargetNodes();
					cloneBusObjectCollabObject.setTargetNodes(vplmBusObjectCollabObject);
				}
				//set on cache and publish later the new object to reviewer
				cloneBusObjectCollabObject.setPrevRevBO(navBusCollabObject);
			}	else {
				// Without the cache, the single link from the selected object to the predecessor
				// is removed and replaced by a registered link to the new revision.
				vplmBusObject.removeOutgoingRelatedEntity(mappedRelationName, webBusObject);
				VPLMIntegCollaborationCnxInfo collabCnxInfo = new VPLMIntegCollaborationCnxInfo(productRevisedInVPM, mappedRelationName);
				// register the new link
				VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, vplmBusObject, collabCnxInfo);
			}
			// Records the selected object against its new revision; postProcessOperation and
			// connectEBOMWithVPMInstance read this map.
			infoWebBusObjVPMBusObjMap.put(vplmBusObject, productRevisedInVPM);
			// transfer attributes
			VPLMJSynchUtils.copyAttributestoVPMReference(context, paramObject, vplmBusObject, productRevisedInVPM, operatnSyncDataTable, reporter, false);

			// process tumbnail
			if(!MdNavBusCollabFactory.isStructCollabCall(context)) {
				// Thumbnails are processed only outside structure collaboration.
				processThumbnail(context, productRevisedInVPM, vplmBusObject, operatnSyncDataTable, reporter);
			}
			//nav bus object of the revised VPM product
			targetNavBusCollabObject = navBusProvider.createNavBusObject(context, productRevisedInVPM.getHandlerForADK());
			// publish post processing
			publishPostProcessingLWC(context, paramObject, vplmBusObject, targetNavBusCollabObject, operatnSyncDataTable);
		}
	}
	/**
	 * Creates the links registered in operatnSyncDataTable during execute, so it has no effect if
	 * execute did not run first.
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGReviseObjOpSynchHandler.postProcessOperation");
		// create links
		VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
		// connect EBOM with the VPM instances
		if(!Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC")) || MdNavBusCollabFactory.isStructCollabCall(context)) {
			connectEBOMWithVPMInstance();
		}

		// manage VPM control
		VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGReviseObjOpSynchHandler.postProcessOperation");
	}
	
	/**
	 * add now the link between new Instance to EBOM and VPMReference create reference link
	 */
	private void connectEBOMWithVPMInstance() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGReviseObjOpSynchHandler.connectEBOMWithVPMInstance");
		
		// Keys are the selected objects; their values are the new revisions whose physical ids are
		// collected below.
		Set<VPLMBusObject> clonesWebBusObject = infoWebBusObjVPMBusObjMap.keySet();

		Set<INavBusCollabObject> groupOfeltNavBusForExpand = new HashSet<INavBusCollabObject>(clonesWebBusObject.size() * 2);

		INavBusCollabObject nextNavBusCollabTarget = null;

		Set<INavBusCollabObject> setClones = new HashSet<INavBusCollabObject>(clonesWebBusObject.size());
		
		VPLMBusObject clone = null;
		List<String> clonesPhysicalIds =  new ArrayList<String>(clonesWebBusObject.size());
		Iterator<VPLMBusObject> iterClonesWebBusObject = clonesWebBusObject.iterator();
		INavBusCollabTree navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);
		INavBusCollabObject clonesNavBusCollabObject = null;
		

		while(iterClonesWebBusObject.hasNext()) {
			clone = iterClonesWebBusObject.next();
			String clonePhysicalId = infoWebBusObjVPMBusObjMap.get(clone).getIdPhysical();
			clonesPhysicalIds.add(clonePhysicalId);
			if(MdNavBusCollabFactory.isStructCollabCall(context)) {
				clonesNavBusCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(clone.getIdPhysical());
				setClones.add(clonesNavBusCollabObject);
				
				INavBusCollabObject previousRevisionBO = clonesNavBusCollabObject.getPrevRevisionBO();
				
				// Requires the predecessor's tree node to have at least one target node; only the
				// first one is expanded.
				List<INavBusCollabObject> listForTargets = previousRevisionBO.getTargetNodes();
				
				nextNavBusCollabTarget = listForTargets.get(0);
				
				groupOfeltNavBusForExpand.add(nextNavBusCollabTarget);
			}
		}
		
		if(MdNavBusCollabFactory.isStructCollabCall(context)) {
			//expand the targets of the previous revisions
			VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, groupOfeltNavBusForExpand);
		}
		// Runs in both flows with the physical ids of all new revisions and fills
		// infoWebBusConnVPMBusConnMap.
		VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(context, clonesPhysicalIds, reporter, infoWebBusConnVPMBusConnMap);
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGReviseObjOpSynchHandler.connectEBOMWithVPMInstance");
	}
}
