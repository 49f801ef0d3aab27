/*
 * Handles the minor-revise operation by linking each revised object to an existing matrix object
 * and, in structure collaboration, passing that object's target nodes on for collaboration. For
 * each id in the connection list, execute builds a business object, points the report at its
 * structure node when the structure cache is ready, and counts it as processed. It then matches
 * the object through the revision sync adapter, using the inherited sync data table, parameters
 * and reporter. In a structure collaboration call, the matched object's collab node is expanded
 * with instance data, and the physical ids of its target nodes go to auto-created instance
 * collaboration.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncAdapterVPMOnOff;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegVPMMinorReviseObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

	/**
	 * Adds entry and exit traces around the superclass initialization and does nothing else;
	 * unlike the other methods it traces on the passed iContext rather than the inherited context
	 * field.
	 */
	@Override
	public void init(Context iContext) throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> VPLMJIntegVPMMinorReviseObjOpSynchHandler.init");
		super.init(iContext);
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << VPLMJIntegVPMMinorReviseObjOpSynchHandler.init");
	}

	/**
	 * Performs no check: any inputs, including empty or null arguments, pass and true is returned.
	 */
	@Override
	public boolean checkPreReq(Map<String,String> iRelIdsByConnId, List<String> iIdPhysicalList, String iProdId) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMMinorReviseObjOpSynchHandler.checkPreReq");
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMMinorReviseObjOpSynchHandler.checkPreReq");
		return true;
	}

	@Override
	public void execute(Map<String,String> iRelIdsByConnId, List<String> connectionIdList, String operationName,
			Map<String,Object> iSynchIdList) throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMMinorReviseObjOpSynchHandler.execute");
		VPLMBusObject revisedObject = null;
		try
		{
			// Each entry is used directly as an object id; an empty list leaves only the entry and
			// exit traces.
			for (String connId : connectionIdList) {

				revisedObject = new VPLMBusObject(context, connId);

				// Setting the current structural node for the report
				if(MdNavBusCollabFactory.isStructCacheReady(context)) {
					com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject connNbobject = (com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject) com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(revisedObject.getIdPhysical());
					setCurrentIDStructCollabReport(context,connNbobject);
				}
				// The counter is raised before matching, so an object whose matching fails is
				// still counted when the exception ends the loop.
				reporter.incrNumProcessed();

				VPLMBusObject matchedObject = VPLMIntegRevisionSyncAdapterVPMOnOff.connectExistingMatrixBOwithBSFVpmMinor(context, operatnSyncDataTable, paramObject, reporter, revisedObject);
				if (MdNavBusCollabFactory.isStructCollabCall(context)){
					// A one-element set is built because the expansion helper takes a set; only
					// the matched object is expanded.
					Set<INavBusCollabObject> createdByIPCSet = new HashSet<INavBusCollabObject>();
					INavBusCollabObject navBusCollabObjectInstance =  MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
							matchedObject.getBasicTypeName(), matchedObject.getIdPhysical());

					createdByIPCSet.add(navBusCollabObjectInstance);
					// Expanding instances of the created instances
					VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject,  createdByIPCSet);

					List<String> autoCollabInstancesToEBOM = new ArrayList<String>();

					// Every target node is sent to the EBOM collaboration.
					if (null != navBusCollabObjectInstance.getTargetNodes()) {
						// Each target node is cast to INavBusCollabObject, and its physical id is
						// what the auto-collaboration step receives.
						for (Object targetNode : navBusCollabObjectInstance.getTargetNodes()) {
							autoCollabInstancesToEBOM.add( ((INavBusCollabObject) targetNode).getOxid().getPhysicalid() );
						}
					}

					// Managing the collaboration of the auto-created instances
					VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(context, autoCollabInstancesToEBOM, reporter, infoVPMBusConnWebBusConnMap);
				}
			}
		}
		catch (Exception ige){
			// Every exception, including a VPLMIntegException or MatrixException already thrown by
			// a callee, is printed and rewrapped, so the first failing id stops the loop and the
			// exit trace is skipped.
			ige.printStackTrace();
			throw new VPLMIntegException(ige);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMMinorReviseObjOpSynchHandler.execute");
	}

	/**
	 * Only traces; no work is deferred to this step for minor revise.
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMMinorReviseObjOpSynchHandler.postProcessOperation");
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMMinorReviseObjOpSynchHandler.postProcessOperation");
	}




}
