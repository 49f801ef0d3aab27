/*
 * Creates product-side references for the Parts selected in a create operation, then writes the
 * resulting synchronization connections. execute hands the ids to the inherited createReferences.
 * postProcessOperation must follow on the same handler: it applies configuration and VPM control
 * in struct-collab mode only, then writes the registered connections in every mode.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegENGCreateObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

    @Override
    public void init(Context context) throws VPLMIntegException, MatrixException {
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCreateObjOpSynchHandler.init");
    	super.init(context);
    	// Cleared after super.init so that only pairs recorded during this operation reach
    	// processBusObjectConfiguration and manageVPMControl.
    	this.infoWebBusObjVPMBusObjMap.clear();
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.init");
    }
    
    /**
     * Creates the corresponding references for the selected Parts
     * @param ctxData : not used
     * @param selectedPartsIds : list of parts to create the corresponding references for
     * @param operationName : not used
     * @param operationContext : not used
     * @throws VPLMIntegException
     * @throws MatrixException
     */
    @Override
    public void execute(Map<String,String> ctxData,List<String> selectedPartsIds,String operationName, Map<String,Object> operationContext) throws VPLMIntegException, MatrixException {
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCreateObjOpSynchHandler.execute");
		try {
	    	// Any failure from reference creation is rethrown wrapped in a VPLMIntegException.
	    	createReferences(selectedPartsIds);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.execute");
    }
    
    /**
     * for all info processed in operation execution to avoid overriding
     * @throws VPLMIntegException 
     */
    @Override
    public void postProcessOperation() throws VPLMIntegException{
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCreateObjOpSynchHandler.postProcessOperation");

    	// Configuration and VPM control are applied before the registered connections are written.
    	proecssConfigUpdateControlStructCollab();
        VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context,this.operatnSyncDataTable);
        
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.postProcessOperation");
    }
    
	private void proecssConfigUpdateControlStructCollab() throws VPLMIntegException {
    	if(MdNavBusCollabFactory.isStructCollabCall(context)){
    		// Configuration processing runs before manageVPMControl on the same map. Outside
    		// struct-collab mode neither of them runs.
    		processBusObjectConfiguration(infoWebBusObjVPMBusObjMap);
    		VPLMJSynchUtils.manageVPMControl(context,this.infoWebBusObjVPMBusObjMap,this.infoWebBusConnVPMBusConnMap, this.paramObject);
    	}
    }
}
