package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegENGAddChildRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.init");

		super.init(context);
		// Cleared after super.init so connections recorded by an earlier run are not processed
		// again in postProcessOperation.
		this.infoWebBusConnVPMBusConnMap.clear();
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.init");
	}

	
	@Override
	public void execute(Map<String, String> params, List<String> edgeIds, String domainMapping, Map<String, Object> siteToLocalMap) throws VPLMIntegException, MatrixException{


		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.execute");
		try {
			// Filled across all edges so the cached path creates every instance in one bulk call
			// after the loop.
			HashMap parentConnMap = new HashMap();
			for (String edgeId: edgeIds){
				if(MdNavBusCollabFactory.isStructCacheReady(context)) {

				INavBusCollabConnection iWebNavBusConn = (INavBusCollabConnection) MdNavBusCollabFactory.getNavBusCollabTree(context).getEdgeById(edgeId);

				String realQuantity = (String) iWebNavBusConn.getAttributeInfo().get(DomainConstants.ATTRIBUTE_QUANTITY);

				realQuantity = resetQtyValueIfUOMValueNotEachI3Dx(context, iWebNavBusConn, realQuantity);

				// Without a quantity, one instance is created on this path.
				if (realQuantity == null || realQuantity.isEmpty()) {
					realQuantity = "1";
				}

				// intValue drops the fraction, so "2.7" gives 2 instances; a non-numeric value
				// throws and is wrapped below.
				int nbInstances = Double.valueOf(realQuantity).intValue(); // TODO add decimal support

				prepareDataToCreateInstancesI3DxBulk(iWebNavBusConn, nbInstances,parentConnMap);
				}else {
					VPLMBusConnection busConn = new VPLMBusConnection(context, edgeId);
					String realQuantity = busConn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);

					realQuantity = resetQtyValueIfUOMValueNotEach(context, busConn, realQuantity);
					// Without a quantity, this path passes zero to createInstances.
					if (realQuantity == null || realQuantity.isEmpty()) {
						realQuantity = "0";
					}

					int nbInstances = Double.valueOf(realQuantity).intValue(); // TODO add decimal support 

					createInstances(busConn, nbInstances,false);
				}
			}

			// Checked again because bulk creation only covers edges gathered on the cached path.
			if(MdNavBusCollabFactory.isStructCacheReady(context))
				createInstancesI3DxBulk(parentConnMap);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.execute");
	}
	
	@Override
	public void postProcessOperation() throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");
		// create CollaborationCnx  synchronization

		//NOTE: In case of VPLMJIntegENGADDRelOpSynchHandler operation the CAT cnxn between WebObject -> Vpm Object is in the table 
		//	  So now that all the obejcts are there we can finally create all the Synchronization relations that are to be created
		VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);

		// Skip processRelObjectConfiguration when invoked as part of the Collab Space sync
		if(!Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"))){
			processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);
		}
		
		//syncronize Collab Space config index with structure index
		
		if(MdNavBusCollabFactory.isStructCollabCall(context)) {//for Collab, need to resynch the VPM OID in the .collab file index
			VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap,paramObject);
		}
				
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");
	}

}
