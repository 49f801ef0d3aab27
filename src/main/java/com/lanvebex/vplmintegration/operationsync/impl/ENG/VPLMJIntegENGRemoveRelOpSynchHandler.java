/*
 * Removes relationships during operation sync and then removes the related web-side connections
 * that depend on each removed relationship. For each parent key and PLM connection ID, execute
 * finds the related web connections through the relation mapped to the connection type, then picks
 * one of two cases: an unconfigured remove, which deletes the PLM connection, or a configured
 * remove. A configured remove either deletes the PLM connection when the context carries a change
 * ID, or records the web connections in the inherited infoWebBusConnVPMBusConnMap and leaves them
 * for postProcessOperation. execute and postProcessOperation rely on the inherited context,
 * paramObject and reporter fields that init sets up through the parent handler, and
 * postProcessOperation reads the map that execute filled.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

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
 * Handler for the remove-relationship operation in the ENG domain. Run init first, then execute,
 * then postProcessOperation.
 */
public class VPLMJIntegENGRemoveRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	/**
	 * Set when a configured remove ran with no change ID, which makes postProcessOperation run the
	 * configuration processing; nothing in this class sets it back to false.
	 */
	boolean isConfigCutScenarioWithoutChange =false;
	@Override
	public void init(Context iContext) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(iContext," === Operation Sync === >> VPLMJIntegENGRemoveRelOpSynchHandler.init");
		// The parent init prepares the shared state, such as context, that the other methods read.
		super.init(iContext);
		VPLMIntegTraceUtil.trace(iContext," === Operation Sync === << VPLMJIntegENGRemoveRelOpSynchHandler.init");
	}

	@Override
	public void execute(Map<String, String> iParamMap, List<String> iWebElements, String iDomain, Map<String, Object> iBussKeyToPLMPIDCorr) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context," === Operation Sync === << VPLMJIntegENGRemoveRelOpSynchHandler.execute");
		// The keys are parent business keys, and each value is expected to be a List of PLM
		// connection IDs, which is why the value is cast below.
		List<String> parentIds = new ArrayList<String>(iBussKeyToPLMPIDCorr.keySet());

	    for(String parentId:parentIds) {

	    	List<String> PLMConnectionId = (List<String>)iBussKeyToPLMPIDCorr.get(parentId);

	    	for(String plmConnectionId:PLMConnectionId) {

	    		// Null or empty IDs are skipped, so they cause no lookup, report or delete.
	    		if(null == plmConnectionId || plmConnectionId.isEmpty())
	    			continue;

	    		// Shared by every related web connection of this PLM connection in the configured
	    		// case without a change ID.
	    		List<VPLMBusConnection> connections = new ArrayList<VPLMBusConnection>(PLMConnectionId.size());

	    		VPLMBusConnection busConnectionPLM = new VPLMBusConnection(context, plmConnectionId);
	    		String mappingRelationForRel = paramObject.getMappingRelationForRel(context, busConnectionPLM.getBasicTypeName(), false);
	    		// The related web connections are the ones reached from the PLM connection through
	    		// the relationship type that paramObject maps to its basic type.
	    		Set<VPLMBusConnection> relatedRelConns = VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRelationForRel, busConnectionPLM);

	    		// For example, with related connections W1 and W2, a parentId equal to W1's
	    		// physical ID gives false (configured); a parentId matching neither gives true
	    		// (unconfigured).
	    		boolean isUnConfifguredCutScenario = isUnConfiguredRemove(relatedRelConns, parentId);

	    		// This is computed before any delete, so the PLM connection is read again by its
	    		// key while it still exists.
	    		Map<String, List<VPLMBusConnection>> webNavRels2remove = getDependentWebNavRelsToRemove(parentId, plmConnectionId, isUnConfifguredCutScenario);

	    		if(isUnConfifguredCutScenario) {

	    			try {

	    				// The modeler service that performs the delete is obtained for the
	    				// connection's backside object.
	    				VPLMBusObject backsideObject = busConnectionPLM.getBacksideObject();
	    				Hashtable<String, String> deleteOptions = new Hashtable<String, String>();

	    				INavBusProvider nbProvider = NavigationServicesProvider.getNavBusProvider();
	    				INavBusConnection navBusConnnectionPLM	= nbProvider.createNavBusConnection(context, busConnectionPLM.getHandlerForADK());
	    				INavBusObject iNavBusObjectPLM = nbProvider.createNavBusObject(context, backsideObject.getHandlerForADK());

	    				IInternalCollaborationModelerServicesAbstraction delPLMModelerService = 
	    						VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBusObjectPLM);
	    				List<INavBusConnection> delPLMConnList = new ArrayList<INavBusConnection>();
	    				delPLMConnList.add(navBusConnnectionPLM);

	    				String externalID = "";
	    				String externalID_Rel = busConnectionPLM.getSelectableValue(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);

	    				/************* Output Report**********/
	    				if(null != reporter) {

	    					// The report's current object is set only when the structure cache is
	    					// ready.
	    					if(MdNavBusCollabFactory.isStructCacheReady(context)) {
	    						VPLMBusObject backsideObjectToReport = busConnectionPLM.getBacksideObject();
	    						INavBusCollabObject objToSetCurrent = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, backsideObjectToReport.getBasicTypeName(), backsideObjectToReport.getIdPhysical());
	    						setCurrentIDStructCollabReport(context, objToSetCurrent);
	    					}

	    					Object messageparameters [] = new Object[2];
	    					messageparameters[0] = busConnectionPLM.getForesideObject();
	    					messageparameters[1] = busConnectionPLM.getBacksideObject();

	    					reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.RemoveFromStructure",messageparameters);
	    					reporter.setSyncCounters("Relationship removed", busConnectionPLM.getBasicTypeName(), 1);
	    				}

	    				VPLMIntegTraceUtil.trace(context,"VPLMJIntegENGRemoveRelOpSynchHandler.execute  " +busConnectionPLM + " Removed/deleted");
	    				// The delete runs after the report entry is written, so a failing delete
	    				// propagates after the report message and the counter increment have
	    				// already been recorded.
	    				delPLMModelerService.delete(context, delPLMConnList, deleteOptions);      

	    			}
	    			catch(Exception e) {
	    				// Only the message text of the original exception is carried into the
	    				// VPLMIntegException.
	    				throw new VPLMIntegException(e.getMessage());
	    			}

	    		}
	    		else {

	    			// A non-empty "Change Id" stored on the context decides whether the PLM
	    			// connection is deleted now or left for configuration processing after
	    			// execute.
	    			String changeContextId = context.getCustomData("Change Id");
	    			for(VPLMBusConnection busConnectionWEB : relatedRelConns) {
	    				try {
		    				// In this branch at least one related connection matched parentId, so
		    				// this loop body runs at least once.
		    				if(null != changeContextId && !changeContextId.isEmpty()) {

		    						Hashtable<String, String> deleteOptions = new Hashtable<String, String>();
		    						INavBusProvider nbProvider = NavigationServicesProvider.getNavBusProvider();
		    						INavBusConnection navBusConnnectionPLM	= nbProvider.createNavBusConnection(context, busConnectionPLM.getHandlerForADK());
		    						VPLMBusObject backsideObject = busConnectionPLM.getBacksideObject();
		    						INavBusObject iNavBusObjectPLM = nbProvider.createNavBusObject(context, backsideObject.getHandlerForADK());

		    						IInternalCollaborationModelerServicesAbstraction delPLMModelerService = 
		    								VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBusObjectPLM);
		    						List<INavBusConnection> delPLMConnList = new ArrayList<INavBusConnection>();
		    						delPLMConnList.add(navBusConnnectionPLM);

		    						String externalID = "";
		    						String externalID_Rel = busConnectionPLM.getAttributeValue("PLM_ExternalID");

		    						/************* Output Report**********/
		    						if(null != reporter && null != iDomain) {

		    							if(MdNavBusCollabFactory.isStructCollabCall(context)) {
		    								VPLMBusObject mappedBackSideObject = VPLMxIntegrationUtilities.getMappedObjectBO(context,busConnectionPLM.getBacksideObject());
		    								INavBusCollabObject objToSetCurrent = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, mappedBackSideObject.getBasicTypeName(), mappedBackSideObject.getIdPhysical());
		    								setCurrentIDStructCollabReport(context, objToSetCurrent);
		    							}

		    							
		    							Object messageparameters [] = new Object[2];
		    							messageparameters[0] = busConnectionPLM.getForesideObject();
		    							messageparameters[1] = busConnectionPLM.getBacksideObject();

		    							reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.RemoveFromStructure",messageparameters);
		    							reporter.setSyncCounters("Relationship removed", busConnectionPLM.getBasicTypeName(), 1);
		    						}

		    						VPLMIntegTraceUtil.trace(context,"VPLMJIntegENGRemoveRelOpSynchHandler.execute  " +busConnectionPLM + " Removed/deleted");
		    						delPLMModelerService.delete(context, delPLMConnList, deleteOptions);
									// The PLM connection is deleted once, however many related web
									// connections there are.
									break;
	    					}
	    					else {
	    						// Each related web connection becomes a key in the inherited map.
	    						// That keeps it out of removeAllDependentEBOMs and hands it to
	    						// processRelObjectConfiguration in postProcessOperation.
	    						connections.add(busConnectionPLM);
								infoWebBusConnVPMBusConnMap.put(busConnectionWEB, connections);
								isConfigCutScenarioWithoutChange =true;
		    					
	    					}
	    				}
	    				catch(Exception exp){
	    					// Any failure while deleting or recording in this branch, including
	    					// the delete of the PLM connection, is wrapped with this message.
	    					throw new VPLMIntegException("An error occured during the Configured remove operation. "+exp);
	    				}
	    			}
	    		}

	    		try{

	    			// This runs in both cases, after the PLM connection has been handled.
	    			if(null != webNavRels2remove && !webNavRels2remove.isEmpty()){
	    				removeAllDependentEBOMs(webNavRels2remove);
	    			}
	    		}
	    		catch (CommonWebException e) {
	    			throw new VPLMIntegException(e);
	    		}
	    	}
	    }
	    VPLMIntegTraceUtil.trace(context," === Operation Sync === >> VPLMJIntegENGRemoveRelOpSynchHandler.execute");
	}

	// The remove is unconfigured when the key matches none of the related connections
	private boolean isUnConfiguredRemove(Set<VPLMBusConnection> relatedRels, String bKey) throws VPLMIntegException {

		// Starts true and turns false on the first related connection whose ADK ID or physical ID
		// equals bKey. An empty set therefore gives true.
		boolean isUnConfifguredCutScenario = true;
		
		for(VPLMBusConnection busConnection : relatedRels) {

			if(bKey.equals(busConnection.getIdForADK()) || bKey.equals(busConnection.getIdPhysical())){

				isUnConfifguredCutScenario = false;
				break;
			}

		}
		return isUnConfifguredCutScenario;
	}

	/**
	 * Deletes each dependent web connection, one delete call per connection, with an empty options
	 * table shared across all calls.
	 */
	private void removeAllDependentEBOMs(Map<String, List<VPLMBusConnection>> webNavRels2remove) throws VPLMIntegException, CommonWebException {

		Set<String> bKeySet = webNavRels2remove.keySet();
		Hashtable<String, String> deleteOptions = new Hashtable<String, String>();
		ArrayList<String> bKeylist = new ArrayList<String>(bKeySet);

		for(String sBkey : bKeylist) {

			List<VPLMBusConnection> relList = webNavRels2remove.get(sBkey);
			for(VPLMBusConnection busConn : relList ) {

				// Connections already recorded for configuration processing are skipped. In the
				// configured case without a change ID, that includes every related connection of
				// the current PLM connection.
				if(!infoWebBusConnVPMBusConnMap.keySet().contains(busConn) && (null != busConn)) {

					// The connection is rebuilt from its ADK ID, and the modeler service is chosen
					// by its basic type rather than by an object.
					INavBusConnection delNavConn = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, new Relationship(busConn.getIdForADK()));
					VPLMBusConnection delBusConnection = new VPLMBusConnection(context, busConn.getIdForADK());
					IInternalCollaborationModelerServicesAbstraction delModelerService =
							VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context, delBusConnection.getBasicTypeName(),true);
					List<INavBusConnection> delConnList = new ArrayList<INavBusConnection>();
					delConnList.add(delNavConn);

					if(null != reporter) {

						if(MdNavBusCollabFactory.isStructCacheReady(context)) {
							VPLMBusObject backsideObject = busConn.getBacksideObject();
							INavBusCollabObject objToSetCurrent = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, backsideObject.getBasicTypeName(), backsideObject.getIdPhysical());
							setCurrentIDStructCollabReport(context, objToSetCurrent);
						}

						Object messageparameters [] = new Object[2];
						messageparameters[0] = busConn.getForesideObject();
						messageparameters[1] = busConn.getBacksideObject();

						reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.RemoveFromStructure",messageparameters);
						reporter.setSyncCounters("Relationship removed", busConn.getBasicTypeName(), 1);
					}

					VPLMIntegTraceUtil.trace(context,"VPLMJIntegENGRemoveRelOpSynchHandler.execute  " +busConn + " Removed/deleted");
					// As in execute, the report entry and counter come before the delete call.
					delModelerService.delete(context, delConnList, deleteOptions);
				}
			}
		}
	}


	/**
	 * Returns a map with a single entry, keyed by plmKey, that lists the related web connections
	 * to delete afterwards.
	 */
	private Map<String, List<VPLMBusConnection>> getDependentWebNavRelsToRemove(String keyRemovedObject, String plmKey,boolean isUnConfifguredCutScenario) throws VPLMIntegException {

		Set<VPLMBusConnection> conns = new HashSet<VPLMBusConnection>();
		Map<String, List<VPLMBusConnection>> navRels = new Hashtable<String, List<VPLMBusConnection>>();
		
		VPLMBusConnection busConnectionPLM = new VPLMBusConnection(context, plmKey);
	    String mappingRelationForRel = paramObject.getMappingRelationForRel(context, busConnectionPLM.getBasicTypeName(), false);
	    // This looks up the related connections again in the same way execute does, so it returns
	    // a separate set of them.
	    Set<VPLMBusConnection> relatedRelConns = VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRelationForRel, busConnectionPLM);

		// In the configured case, the connection keyed by the removed object's key is dropped from
		// the set. In the unconfigured case, every related connection stays a candidate for
		// deletion.
		if(!isUnConfifguredCutScenario)
			relatedRelConns.remove(new VPLMBusConnection(context, keyRemovedObject));

		navRels.put(plmKey, new ArrayList<VPLMBusConnection>(relatedRelConns));

		return navRels;
	}
	/**
	 * Publish the post processing methods
	 * @throws VPLMIntegException
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context," === Operation Sync === >> VPLMJIntegENGRemoveRelOpSynchHandler.postProcessOperation");
		// publishPostProcess currently only writes trace lines.
		publishPostProcess();
	       // The map built in execute is processed only if at least one configured remove ran
	       // without a change ID.
	       if(isConfigCutScenarioWithoutChange){	
			processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);
			}
		VPLMIntegTraceUtil.trace(context," === Operation Sync === << VPLMJIntegENGRemoveRelOpSynchHandler.postProcessOperation");
	}

	private void publishPostProcess() throws VPLMIntegException{
		VPLMIntegTraceUtil.trace(context," === Operation Sync === >> VPLMJIntegENGRemoveRelOpSynchHandler.publishPostProcess");
		VPLMIntegTraceUtil.trace(context," === Operation Sync === << VPLMJIntegENGRemoveRelOpSynchHandler.publishPostProcess");
	}
}
