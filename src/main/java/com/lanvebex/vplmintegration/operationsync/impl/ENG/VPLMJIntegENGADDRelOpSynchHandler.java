/*
 * Synchronizes newly added relationships into VPM reference instances. execute resolves each
 * relationship's two ends to their already-synchronized objects and creates one instance per unit
 * of the relationship's quantity. It records the created instances in two inherited maps keyed by
 * the relationship connection, then commits once. postProcessOperation records synchronization
 * connections from the shared operatnSyncDataTable. It then walks the keys of
 * infoWebBusConnVPMBusConnMap, which execute filled after init cleared it, and for configured
 * parents attaches models and updates effectivity.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;


public class VPLMJIntegENGADDRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	@Override
	public void init(Context ctx) throws MatrixException,VPLMIntegException{
		VPLMIntegTraceUtil.trace(ctx,
				" === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.init");

		super.init(ctx);

		// Clearing both maps here means postProcessOperation sees only connections added by the
		// execute call that follows.
		infoWebBusConnVPMBusConnMap.clear();
		infoWebBusConnVPMRefInstanceMap.clear();

		VPLMIntegTraceUtil.trace(ctx,
				" === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.init");

	}


	@Override
	public void execute(Map <String, String> chgObjsInfoMap,List<String> childListId,String typeChgNew) throws MatrixException,VPLMIntegException {

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.execute");

		try{
			// The whole add runs only when typeChgNew is null or empty; any other value leaves
			// both maps untouched and commits nothing.
			if (null == typeChgNew || typeChgNew.isEmpty()){

				for (String relID : childListId){
					List<PLMxRefInstanceEntity> vpmRefInstanceList = new ArrayList<PLMxRefInstanceEntity>();
					List<VPLMBusConnection> vpmRefInstanceBusList = new ArrayList<VPLMBusConnection>();

					VPLMBusConnection vplmBusConn = new VPLMBusConnection(context, relID);

					VPLMBusObject parentVPLMObj = VPLMxIntegrationUtilities.getMappedObjectBO( context, vplmBusConn.getBacksideObject());
					VPLMBusObject chldVPLMObj = VPLMxIntegrationUtilities.getMappedObjectBO( context, vplmBusConn.getForesideObject());

					// If either end has no mapped object, the exception stops the loop before the
					// commit at the end, and the catch below wraps it again.
					if (null == chldVPLMObj || null == parentVPLMObj ){
						throw new VPLMIntegException("The ADD relationship operation failed because one of the Parent or child is not already synchronized" );
					}




					PLMxReferenceEntity parentVPMObjEntity  = (PLMxReferenceEntity)parentVPLMObj.getHandlerForVPM(session);
					PLMxReferenceEntity chldVPMObjEntity   = (PLMxReferenceEntity)chldVPLMObj.getHandlerForVPM(session); 

					
					String strQty  = vplmBusConn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
					// An empty or missing quantity becomes zero, so no instance is created, but
					// the connection still gets map entries with empty lists.
					if (strQty == null || strQty.isEmpty()) strQty  = "0";
					// Fractions are truncated: "2.7" parses to 2.7 and intValue gives 2, creating
					// instances ".1" and ".2"; a negative value skips the loop.
					int quantity = Double.valueOf(strQty).intValue();


					// one VPM instance per unit of quantity, positioned ".1", ".2", ...
					for (int i = 1 ; i<= quantity ;i++){
						String position = "."+String.valueOf(i);
						PLMxRefInstanceEntity vpmRefInst =(PLMxRefInstanceEntity)VPMUtil.createVPMReferenceInstance(context, session, paramObject, vplmBusConn, parentVPMObjEntity,chldVPMObjEntity, position, null, operatnSyncDataTable);
						

						// The configured check uses the backside (parent) object, so effectivity
						// and models are handled per instance only under a configured parent.
						if (VPLMIntegSynchronizerObject.isPartConfigured(context, vplmBusConn.getBacksideObject())){

							VPLMIntegConfigurationUtilities.manageEffectivityAndModels(context,
									vplmBusConn,
									vpmRefInst.getPLMIdentifier(),
									vpmRefInst.getOwnerPLMIdentifier(),
									operatnSyncDataTable);
						}

						
						VPLMBusConnection vpmRefInstBusConn = new VPLMBusConnection(context, vpmRefInst);
						vpmRefInstanceList.add(vpmRefInst);
						vpmRefInstanceBusList.add(vpmRefInstBusConn);



					}
					infoWebBusConnVPMRefInstanceMap.put(vplmBusConn,vpmRefInstanceList);
					infoWebBusConnVPMBusConnMap.put(vplmBusConn,vpmRefInstanceBusList);





					vpmRefInstanceBusList.clear();
					vpmRefInstanceList.clear();
				}


				// Single commit for all relationships in childListId, after every instance has
				// been created.
				VPLMxIntegrationUtilities.manageCommitSession(context, session, operatnSyncDataTable);




			}
		}
		catch (Exception e){
			e.printStackTrace();
			// Every failure, including a VPLMIntegException already thrown above, leaves as a new
			// VPLMIntegException wrapping the original.
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.execute");

	}



	@Override
	public boolean checkPreReq(Map <String, String> chgObjsInfoMap,List<String> childListId,String typeChgNew) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === <<>> VPLMJIntegENGADDRelOpSynchHandler.checkPreReq");

		// No preconditions are checked; the add is always allowed to proceed.
		return true;
	}




	@Override
	public void postProcessOperation() throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");



		VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);


		// Only the keys are read; the model and effectivity steps repeat once per configured
		// connection, each pass working on the same operatnSyncDataTable.
		for ( VPLMBusConnection vplmBusConn :infoWebBusConnVPMBusConnMap.keySet()){

			
			if (VPLMIntegSynchronizerObject.isPartConfigured(context, vplmBusConn.getBacksideObject())){

				
				VPLMIntegConfigurationUtilities.manageModelInformation(context,
						session ,
						new Hashtable<String,Object>(operatnSyncDataTable));

				
				VPLMIntegConfigurationUtilities.processModelsToAttach(context,
						session ,
						operatnSyncDataTable);


				// Attached models are committed before effectivity is updated.
				VPLMxIntegrationUtilities.manageCommitSession(context, session, operatnSyncDataTable);



				VPLMIntegConfigurationUtilities.processUpdateOfEffectivity(context,
						session ,
						operatnSyncDataTable);

				VPLMxIntegrationUtilities.manageCommitSession(context, session, operatnSyncDataTable);






				// Detaching comes last and is not committed within this method.
				VPLMIntegConfigurationUtilities.processModelsToDetach(context,
						session ,
						operatnSyncDataTable);

			}
		}	


		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === << VPLMJIntegENGADDRelOpSynchHandler.postProcessOperation");

	}


}
