/*
 * Propagates changes to a VPM object's attributes onto its mapped web object, and can delete or
 * create that web object when the EBOM synchro attribute is changed. init clears the inherited
 * infoVPMBusObjWebBusObjMap after the parent init. execute resolves the VPM object and its mapped
 * web object, builds a from-name attribute mapping, and collects only values that differ into
 * plain and system attribute tables. It sends those tables to the collaboration modeler in a
 * single modifyObject call, then records the VPM/web pair in the map. postProcessOperation reads
 * that map and the inherited connection map, so it relies on execute having run first.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * It enables the Modification of the attributes in ENOVIA.
 * 
 * Specifically,
 * 
 * It handles the modification of attributes of the VPM object on its mapped web object.
 *
 */
public class VPLMJIntegVPMModifyObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler
{	
	/**
	 * Clearing the pair map after the parent init keeps pairs collected in an earlier run from
	 * being post-processed again.
	 */
	public void init(Context context)
			throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMModifyObjOpSynchHandler.init");
		super.init(context);
		infoVPMBusObjWebBusObjMap.clear();
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyObjOpSynchHandler.init");
	}
	
	/**
	 * Synchronize the attributes of the VPM object to the mapped web object
	 */
	public void execute(Map<String, String> papIntegMapInfo, List<String> papIntegOperResourceInfo, String papIntegObjResAlias, Map<String,Object> loopAttributes) 
			throws VPLMIntegException,MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCreateObjOpSynchHandler.execute");
		try {
		    // Proceed only if no object alias is given
			if(null == papIntegObjResAlias || papIntegObjResAlias.isEmpty())
			{
				// The first resource entry is taken as the VPM object id; an empty list throws
				// here, and the outer catch wraps that in VPLMIntegException.
				VPLMBusObject vpmBusObject = new VPLMBusObject(context,papIntegOperResourceInfo.get(0));
				// A null result leaves srvcAbstraction and iNavBusWebObject null, and the
				// mapped-attribute branch below is then skipped for every key.
				VPLMBusObject webBusObject =  VPLMxIntegrationUtilities.getMappedObjectBO(context, vpmBusObject);
				
				VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject(context, webBusObject);
				// get the services abstraction modeler for the specified navigation object type
				IInternalCollaborationModelerServicesAbstraction srvcAbstraction = null;
				INavBusObject iNavBusWebObject = null;
				if(null!=webBusObject)
				{
					iNavBusWebObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, webBusObject.getHandlerForADK());
					srvcAbstraction = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBusWebObject);
				}
				// get the VPM Object-->Web Object attribute mapping
				Map<String, VPLMIntegAttributeMapInfo> attribMapInfo = new Hashtable<String, VPLMIntegAttributeMapInfo>();
				// Keys are source attribute names, so a duplicate from-name keeps the last entry;
				// Hashtable rejects a null name with a NullPointerException.
				List<VPLMIntegAttributeMapInfo> coList = paramObject.getAttributeMappingForBus(context,vpmBusObject.getBasicTypeName(), false);
				Hashtable<String, Object> hostAttribMapinfo = new Hashtable<String,Object>();
				for(VPLMIntegAttributeMapInfo mapinfo:coList) {
					attribMapInfo.put(mapinfo.getFromAttributeName(), mapinfo);
				}
				// get the modified attributes only from the papIntegMapInfo
				Hashtable<String, String> attrsToModify = new Hashtable<String, String>();
				Hashtable<String, String> systemAttribsToModify = new Hashtable<String,String>();
				for (String attribKey : papIntegMapInfo.keySet()) {
					// Only the synchro key is matched case-insensitively; mapped attributes below
					// need an exact key match.
					if (attribKey.equalsIgnoreCase(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)) {
						// Boolean.valueOf yields true only for "true" in any case, so null or
						// "yes" takes the deletion path.
						boolean mode = Boolean.valueOf(papIntegMapInfo.get(attribKey));
						if (mode == false && null != webBusObject) {

							// Incoming connections go before the object itself; nulling
							// webBusObject and clearing both tables then stops any later key, or
							// the modify step, from touching the deleted object.
							deleteAllIncomingConnections(webBusObject);
							Hashtable eventData = new Hashtable();
							List<INavBusObject> listINavBusObjects = new ArrayList<INavBusObject>();
							listINavBusObjects.add(iNavBusWebObject);
							srvcAbstraction.deleteObject(context, eventData, listINavBusObjects);
							webBusObject = null;
							attrsToModify.clear();
							systemAttribsToModify.clear();
						} else if (mode == true && null == webBusObject) {
							List<String> vpmPhysId = new ArrayList<String>();
							try {
								vpmPhysId.add(vpmBusObject.getIdPhysical());
								// A newly created web object is not assigned to webBusObject, so
								// no attributes are modified on it in this call; the mapping is
								// looked up again further down.
								createWebObjects(VPLMJInternalOperationSyncModeler.prelimCheckForObjFromOtherOp(
										context, papIntegObjResAlias, vpmPhysId, "OBJ_OPERATION_CREATE"));
								handleOneLevelToAndFromSideVPMNavRels(vpmBusObject, papIntegObjResAlias);

							} catch (Exception e) {
								throw new VPLMIntegException(e);
							}
						}

						// The synchro key is never treated as a mapped attribute.
						continue;
					}
					// If VPM attribute is mapped to WEB Object
					if (null != webBusObject && attribMapInfo.keySet().contains(attribKey)) {

						VPLMIntegAttributeMapInfo info = attribMapInfo.get(attribKey);
						String vpmAttribName = info.getToAttributeName();
						Object oldPLMAttrValue = null;
						String vpmValue = papIntegMapInfo.get(attribKey);
						// A target name starting with "$$" marks a system attribute. Its current
						// value and real name are resolved through VPLMIntegAttributeMapInfo, and
						// the name is lowercased as the key. Other names are read directly from
						// the web object.
						if (vpmAttribName.indexOf("$$") == 0) {
							String plmAttributeVal = VPLMIntegAttributeMapInfo.getSystemAttributeValue(context,
									webBusObject, vpmAttribName);
							String plmSysAttrName = VPLMIntegAttributeMapInfo.getSystemAttributeName(context,
									vpmAttribName);

							// Only changed values are queued, e.g. web value "A" with incoming "A"
							// adds nothing, while incoming "B" adds an entry.
							if (!vpmValue.equals(plmAttributeVal)) {
								systemAttribsToModify.put(plmSysAttrName.toLowerCase(), vpmValue);
							}
						} else {
							oldPLMAttrValue = webBusObject.getAttributeValue(vpmAttribName);
							if (!vpmValue.equals(oldPLMAttrValue))
								attrsToModify.put(vpmAttribName, vpmValue);
						}
					}
				}

				// Entries exist only when the web object was present from the start, so
				// srvcAbstraction and iNavBusWebObject are set whenever this call runs.
				if ((null != attrsToModify && !attrsToModify.isEmpty())
						|| (null != systemAttribsToModify && !systemAttribsToModify.isEmpty())) {
					Hashtable eventData = new Hashtable();
					srvcAbstraction.modifyObject(context, iNavBusWebObject, eventData, attrsToModify,
							systemAttribsToModify);
				}
				// Collecting the necessary object for post processing
				VPLMBusObject vplmBusObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, vpmBusObject);
				if (null != vplmBusObject) {
					managedModel(context, vpmBusObject, vplmBusObject, reporter);
					// Thumbnail and lifecycle, workspace, copy and category syncing are skipped
					// during structure collaboration calls.
					if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
						processThumbnail(context, vpmBusObject, vplmBusObject, operatnSyncDataTable, reporter);
						// process lifecycle,workspace,copy and categories
						syncPostProcessingLWC(context, paramObject, vpmBusObject, vplmBusObject, operatnSyncDataTable);
					}
					// This pair feeds processBusObjectConfiguration in postProcessOperation.
					infoVPMBusObjWebBusObjMap.put(vpmBusObject, vplmBusObject);
				}
			}
		} catch (Exception e) {
			// Every exception, including VPLMIntegException, is rewrapped in a new
			// VPLMIntegException.
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyObjOpSynchHandler.execute");
	}

	/**
	 * To handle the propagation of modified attributes from the VPM Object/Connection to the noted Web Object/Connection
	 */
	public void postProcessOperation()
			throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMModifyObjOpSynchHandler.postProcessOperation");
		// Processes the object pairs collected by execute, then the inherited connection map.
		processBusObjectConfiguration(infoVPMBusObjWebBusObjMap);
		processRelObjectConfiguration(infoVPMBusConnWebBusConnMap);
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyObjOpSynchHandler.postProcessOperation");
	}
}
