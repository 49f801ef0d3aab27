/*
 * Creates web objects for a batch of newly created VPM objects. init resets the inherited object
 * map after the base cache setup. execute hands the ids to createWebObjects, and
 * postProcessOperation only writes trace lines. Any failure in execute is printed and rethrown as
 * a VPLMIntegException.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegVPMCreateObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

    /**
     * Init cache and clear the object map
     */
    @Override
    public void init(Context context) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCreateObjOpSynchHandler.init");

        // Init cache
        super.init(context);

        // Clear cache
        infoVPMBusObjWebBusObjMap.clear();

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCreateObjOpSynchHandler.init");
    }

    /*
     * Execute operation for a group of objects
     */    
    @Override
    public void execute(Map<String, String> options, List<String> busIds, String type,
            Map<String, Object> mapOptions) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCreateObjOpSynchHandler.execute");

        // Every exception, including a VPLMIntegException, is printed and wrapped again.
        try{
                // Create web objects
            createWebObjects(busIds);
            
            // On success both exit traces below are written, the second naming another handler; on
            // failure neither is written.
            VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCreateObjOpSynchHandler.execute");
        }
        catch(Exception exp){
            exp.printStackTrace();
            throw new VPLMIntegException(exp);
        }

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.execute");
    }

    /**
     * Nothing to post-process for object creation
     */
    @Override
    public void postProcessOperation() throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCreateObjOpSynchHandler.postProcessOperation");

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCreateObjOpSynchHandler.postProcessOperation");
    }
}
