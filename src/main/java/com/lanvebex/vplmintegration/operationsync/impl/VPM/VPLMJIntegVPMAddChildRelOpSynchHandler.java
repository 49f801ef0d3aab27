/*
 * Mirrors newly added VPM child relationships on the web side. execute builds a VPLMBusConnection
 * for each connection id. In structure-collaboration mode it queues EBOM data into one bulk map,
 * then makes a single createEBOMBulk call after the loop. Otherwise it calls createEBOM for each
 * connection right away. init must run first: it resets the inherited connection map, which
 * postProcessOperation later passes to handleVariantEffectivity when the context is flagged as
 * being in CA sync.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegVPMAddChildRelOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

    /**
     * Init cache and clear the connection map
     */
    @Override
    public void init(Context context) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMAddRelOpSynchHandler.init");

        // Init cache
        super.init(context);

        // Clear cache
        infoVPMBusConnWebBusConnMap.clear();

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMAddRelOpSynchHandler.init");
    }

    /*
     * Execute operation for a group of connections
     */    
    @Override
    public void execute(Map<String, String> options, List<String> busIds, String type, Map<String, Object> mapOptions) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMAddRelOpSynchHandler.execute");

        try{
            // Shared accumulator that prepareDataToCreateEBOM fills for every id and
            // createEBOMBulk reads once after the loop; on the non-collaboration path it stays
            // empty and is never passed on.
            HashMap bulk=new HashMap();
            for(Object oid : busIds){
                VPLMBusConnection busConn =new VPLMBusConnection( context, (String)oid);
                // The same isStructCollabCall test is repeated after the loop, so the per-id
                // queuing and the final bulk creation happen together or not at all.
                if(MdNavBusCollabFactory.isStructCollabCall(context)){
                    if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context)){
                        INavBusCollabConnection webBusConn=null;
                        //Non phantom parent case: the connection is prepared once per parent multiplier
                        INavBusConnection navBusCon =  NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, busConn.getHandlerForADK());
                        INavBusCollabConnection navBusCollabConn = MdNavBusCollabFactory.createNavBusCollabConnection(context, navBusCon);
                        //Only used when there is multiplier info and no target relationship yet
                        Map<INavBusCollabObject, Integer> nonPhantomParentInstance = navBusCollabConn.getNonPhantomParentMultiplierInfo();     
                        // Repeats only when multiplier data exists and the connection has no
                        // target relationships yet; in every other case the connection is queued
                        // once.
                        if(null!=nonPhantomParentInstance && !nonPhantomParentInstance.isEmpty() && null==navBusCollabConn.getTargetRels()){
                            Set<INavBusCollabObject> nonPhantomParents=nonPhantomParentInstance.keySet();
                            for(INavBusCollabObject nonPhantomParent : nonPhantomParents){
                                Integer multiplier =nonPhantomParentInstance.get(nonPhantomParent);
                                // The data is queued once per unit of multiplier for each
                                // non-phantom parent. For example, parents with multipliers 3 and
                                // 2 queue the same connection 5 times. A null multiplier fails on
                                // unboxing, and the catch below wraps that failure.
                                for(int i =0; i < multiplier ; i++){
                                    prepareDataToCreateEBOM(busConn, bulk); 
                                }
                            }
                        }else{
                            prepareDataToCreateEBOM(busConn, bulk);
                        }
                    }else{
                        prepareDataToCreateEBOM(busConn, bulk);
                    }
                }else{
                    createEBOM(busConn);
                }
            }
            if(MdNavBusCollabFactory.isStructCollabCall(context)){
                createEBOMBulk(bulk);
            }
        }
        catch(VPLMIntegException excep){
            throw excep;
        }
        catch(Exception exp){
            exp.printStackTrace();
            throw new VPLMIntegException(exp);
        }

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMAddRelOpSynchHandler.execute");
    }

    /**
     * Handles variant effectivity of the created connections when in CA sync
     */
    @Override
    public void postProcessOperation() throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMAddRelOpSynchHandler.postProcessOperation");

        // Boolean.valueOf yields true only for the text "true", ignoring case; a missing flag
        // (null) or any other value skips variant-effectivity handling.
        if (Boolean.valueOf((String)context.getCustomData("IS_IN_CA_SYNC")) )
        {
            handleVariantEffectivity( context, infoVPMBusConnWebBusConnMap);
        }

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMAddRelOpSynchHandler.postProcessOperation");
    }
}
