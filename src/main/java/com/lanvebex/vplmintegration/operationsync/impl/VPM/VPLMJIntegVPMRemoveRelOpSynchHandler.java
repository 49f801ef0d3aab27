/*
 * Updates or removes the relations listed for removal, choosing between the two by a recomputed
 * Quantity. execute reads syncIdentifierMap, whose values are lists of relationship ids, and
 * filters each list through the internal operation sync modeler. For every non-empty id it reads
 * the stored Quantity and derives a target quantity. When the structure cache is ready, the target
 * comes from the collab tree edge's target relations; otherwise it is the stored value minus one.
 * A positive target is written back through the child's collaboration modeler inside a MODIFY
 * userfact and reported as an update. Otherwise the relation is reported as removed and deleted
 * through a modeler chosen by its type. postProcessOperation calls publishPostProcess, which only
 * traces.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * VPM remove rel op synch handler.
 */
public class VPLMJIntegVPMRemoveRelOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

	/**
	 * Brackets the superclass initialization with traces on the passed iContext; nothing else is
	 * set up here.
	 */
	@Override
	public void init(Context iContext) throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> VPLMJIntegVPMRemoveRelOpSynchHandler.init");
		super.init(iContext);
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << VPLMJIntegVPMRemoveRelOpSynchHandler.init");
	}

	
	/**
	 * Each value in syncIdentifierMap is cast unchecked to a List of relationship ids, so a value
	 * of another type fails with a ClassCastException.
	 */
	@Override
	public void execute(Map<String, String> relIDsByConnectionIDsMap, List<String> connectionIDList,
							String operationName, Map<String, Object> syncIdentifierMap) throws VPLMIntegException, MatrixException
	{
		// Iterates over a copy of the key set, so the loop walks a fixed snapshot of the keys.
		Iterator iterator = new ArrayList<String>(syncIdentifierMap.keySet()).iterator();
		while (iterator.hasNext()) {
			String conId = (String) iterator.next();
			List<String> connToRemrList = (List) syncIdentifierMap.get(conId);

			// Filter removed rels by finding EBOM rels to undo
			connToRemrList = VPLMJInternalOperationSyncModeler.filterChangeControlledRel(context, connToRemrList);

			Iterator itRels = connToRemrList.iterator();
			while (itRels.hasNext()) {
				String relId = (String) itRels.next();

				// Null or empty ids are skipped without any report entry.
				if (null == relId || relId.isEmpty()) {
					continue;
				}

				// A fresh info table per relation is handed to modifyRel or delete below.
				Hashtable lastInfoTable = new Hashtable();

				try {
					// status stays true unless the target quantity is zero or below; false selects
					// the deletion block.
					boolean status = true;

					VPLMBusConnection vplmBusConnTemp = new VPLMBusConnection(context, relId);
					VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMRemoveRelOpSynchHandler.execute Target EBOM to modify quantity : " + vplmBusConnTemp.toString());
					String targetEBOMQuantityStr =vplmBusConnTemp.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
					// A null or non-numeric Quantity makes parseDouble throw; that exception is
					// not a CommonWebException, so it escapes the catch below unwrapped.
					Double targetQuantity =Double.parseDouble(targetEBOMQuantityStr);
					// Keeps the stored quantity for the report message after targetQuantity is
					// recomputed.
					Double AttributeQuantity =targetQuantity;
					if(com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory.isStructCacheReady(context)){ 

						//Get the INavBusCollabTree from the Cache
						com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree tree = com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory.getNavBusCollabTree(context);

						com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection connNB = (com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection)tree.getEdgeById(vplmBusConnTemp.getIdPhysical());
						com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject parentObject = null != connNB ? (com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject)connNB.getFrom() : null;
						VPLMIntegTraceUtil.trace(context, "EBOM connection to delete" +connNB);

						// An edge with no target relations gets quantity 0 and is deleted. If the
						// edge is missing from the tree, neither branch runs and the stored value
						// is kept, so a stored 3 is rewritten as "3.0".
						if (null != connNB && (null == connNB.getTargetRels() || connNB.getTargetRels().isEmpty())) {
							targetQuantity = 0d;
						} else if (null != connNB && null != connNB.getTargetRels()) {
							// Only the first target relation's from node is examined. If its
							// target nodes include this edge's parent, the quantity becomes the
							// count of target relations (two relations give 2.0); otherwise it
							// becomes 0.
							com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject connectionTo = (com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject)((com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection)connNB.getTargetRels().iterator().next()).getFrom();
							if (null != connectionTo.getTargetNodes() && connectionTo.getTargetNodes().contains(parentObject)) {
								if (connectionTo.getTargetNodes().contains(parentObject)) {
									//Get the number of matching connections (same from and to)
									targetQuantity = (double) connNB.getTargetRels().size();
								}
							} else{
								targetQuantity=0.0;
							}
						}
						VPLMIntegTraceUtil.trace(context, "EBOM connection quantity" +targetQuantity);

					}
					else {
						// Without the cache one instance is taken away: a stored 3 becomes 2 and
						// is updated, while a stored 1 becomes 0 and the relation is deleted.
						targetQuantity = targetQuantity - 1;
					}
					// Set the updated quantity on the  open Connection
					if (targetQuantity > 0) {
						INavBusProvider iNavBusProvider = NavigationServicesProvider.getNavBusProvider();
						Relationship cxnRel = new Relationship(vplmBusConnTemp.getIdPhysical());
						INavBusConnection cxn = iNavBusProvider.createNavBusConnection(context,cxnRel);

						// The modeler is obtained from the backside object, which is opened for
						// the modification and closed afterwards.
						BusinessObject selectedChild = new BusinessObject(vplmBusConnTemp.getBacksideObject().getIdPhysical());
						selectedChild.open(context);
						INavBusObject iNavBusObject = iNavBusProvider.createNavBusObject(context, selectedChild);
						IInternalCollaborationModelerServicesAbstraction childModeler = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBusObject);
						
						LWCServices.beginUserfact(context, "MODIFY", "");
						// The new value is written with String.valueOf(double), so 2 is stored as
						// "2.0".
						childModeler.modifyRel( context, lastInfoTable,cxn,DomainConstants.ATTRIBUTE_QUANTITY,String.valueOf(targetQuantity));
						LWCServices.endUserfact(context);
						selectedChild.close(context);
						if (status && null != reporter) {

							if(MdNavBusCollabFactory.isStructCacheReady(context)){
								VPLMBusObject parentObject = vplmBusConnTemp.getBacksideObject();
								if (null != parentObject) {
									com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject nbParentObj =(com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject) com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(parentObject.getIdPhysical());
									setCurrentIDStructCollabReport(context, nbParentObj);
								}
							}

							// The report message carries type, backside, foreside, attribute,
							// previous quantity and new quantity in that order.
							AttributeType attributeName = new AttributeType(DomainConstants.ATTRIBUTE_QUANTITY);
							reporter.setSyncCounters("Relationship updated", vplmBusConnTemp.getBasicTypeName(), 1);					
							reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RelAttributeUpdate", new Object[] {
									vplmBusConnTemp.getBasicTypeName(),vplmBusConnTemp.getBacksideObject(),
									vplmBusConnTemp.getForesideObject(), attributeName, String.valueOf(AttributeQuantity), String.valueOf(targetQuantity) });
						}
					}
					else{
						status = false;
					}
					if(!status)
					{
						INavBusProvider iNavBusProvider = NavigationServicesProvider.getNavBusProvider();
						Relationship cxnRel = new Relationship(relId);
						INavBusConnection cxn = (INavBusConnection)iNavBusProvider.createNavBusConnection(context,
								cxnRel);
						VPLMBusConnection theRel = new VPLMBusConnection(context, relId);
						// The deletion modeler is looked up from the relationship's basic type
						// name rather than from an object.
						IInternalCollaborationModelerServicesAbstraction relationshipModeler = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context, theRel.getBasicTypeName(),true);
						List<INavBusConnection> listOfcxn = new ArrayList<INavBusConnection>();
						listOfcxn.add(cxn);

						// The removal is reported before delete runs, so the report message
						// already exists if deletion throws.
						if (null != reporter) {

							if(MdNavBusCollabFactory.isStructCacheReady(context)){
								VPLMBusObject parentObject = vplmBusConnTemp.getBacksideObject();
								if (null != parentObject) {
									com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject nbParentObj =(com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject) com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(parentObject.getIdPhysical());
									setCurrentIDStructCollabReport(context, nbParentObj);
								}
							}

							reporter.setSyncCounters("Relationship removed", vplmBusConnTemp.getBasicTypeName(), 1);
							reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RemoveFromStructure", new Object[] {
									theRel.getForesideObject(),theRel.getBacksideObject() });
						}
						VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMRemoveRelOpSynchHandler.execute Target EBOM : " + vplmBusConnTemp.toString());

						// Deletion goes through a one-element list built from the same relId.
						relationshipModeler.delete(context, listOfcxn, lastInfoTable);

					}
				} catch (CommonWebException iException) {
					// Only CommonWebException is wrapped; other runtime exceptions propagate as
					// thrown and stop all remaining ids.
					iException.printStackTrace();
					throw new VPLMIntegException(iException);
				}

			}
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMRemoveRelOpSynchHandler.execute");
	}

	@Override
	public void postProcessOperation() throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMRemoveRelOpSynchHandler.postProcessOperation");
		// Delegates to publishPostProcess, which only traces.
		publishPostProcess();
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMRemoveRelOpSynchHandler.postProcessOperation");
	}

	/**
	 * Only emits entry and exit traces.
	 */
	private void publishPostProcess() throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMRemoveRelOpSynchHandler.publishPostProcess");

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMRemoveRelOpSynchHandler.publishPostProcess");
	}

	
	
	
	
}
