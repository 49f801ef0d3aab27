/*
 * Synchronizes a VPM connection with the web connections related to it. execute resolves the
 * connection, loads its attribute mapping and mapping relation name, and fetches the existing
 * related connections; both end objects must resolve, otherwise it throws. If the EBOM synchro
 * attribute is present, it deletes the related connections (false) or creates the EBOM when none
 * exist (true); otherwise it copies changed mapped values onto each related connection. It then
 * updates synchronization connections, reads the related connections again and stores them, keyed
 * by the VPM connection, with the end objects in the inherited maps that postProcessOperation
 * consumes.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegRelAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * It enables the Modification of the attributes in ENOVIA.
 * 
 * Specifically,
 * 
 * It handles the modification of attributes of the connections related to a VPM connection.
 *
 */
public class VPLMJIntegVPMModifyRelOpSynchHandler extends VPLMJIntegVPMOpSynchHandler
{
	/**
	 * Clearing the object map after the parent init keeps entries from an earlier run out of this
	 * one.
	 */
	public void init(Context context)
			throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMModifyRelOpSynchHandler.init");
		super.init(context);
		infoVPMBusObjWebBusObjMap.clear();
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyRelOpSynchHandler.init");
	}
	
	/**
	 * Synchronize the attributes of the VPM connection
	 */
	@SuppressWarnings("unchecked")
	public void execute(Map<String, String> papIntegMapInfo, List<String> papIntegOperResourceInfo, String papIntegRelResAlias, Map<String,Object> loopAttributes) 
			throws VPLMIntegException,MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMModifyRelOpSynchHandler.execute");
		try {
			VPLMBusObject vpmBusObject = null;
			// With a non-empty alias nothing is synchronized; only the trace lines run.
			if(null == papIntegRelResAlias || papIntegRelResAlias.isEmpty())
			{
				// The first resource entry is taken as the connection id.
				VPLMBusConnection vpmConn = new VPLMBusConnection(context, papIntegOperResourceInfo.get(0));

				// A separate list is filled from the related set, so the stored value does not
				// share the set instance.
				List<VPLMBusConnection> deepCopyConn = new ArrayList<VPLMBusConnection>();
				Map<String, VPLMIntegAttributeMapInfo> attribMapInfo = new Hashtable<String, VPLMIntegAttributeMapInfo>();
				// The cast through a raw List treats the returned elements as
				// VPLMIntegAttributeMapInfo. It is unchecked, hence the annotation on the method.
				List<VPLMIntegAttributeMapInfo> coList = (List<VPLMIntegAttributeMapInfo>) (List) paramObject.getAttributeMappingForRel(context, vpmConn.getBasicTypeName(), false);
				for (VPLMIntegAttributeMapInfo mapinfo : coList)
					attribMapInfo.put(mapinfo.getFromAttributeName(), mapinfo);

				String fromName = paramObject.getMappingRelationForRel(context,vpmConn.getBasicTypeName(),false);
				// fromName selects which related connections belong to vpmConn; the same lookup
				// runs again after the changes.
				Set<VPLMBusConnection> oldConnections = VPLMJOperationSyncUtil.getRelatedConnections(context,fromName,vpmConn);
				VPLMBusObject m1BackSide = vpmConn.getBacksideObject();
				VPLMBusObject m1ForeSide  = vpmConn.getForesideObject();
				
				// A null end object means that end is not synchronized.
				if(null!=m1BackSide && null != m1ForeSide) {
					// Exact key lookup here: with the key present, no attributes are copied in
					// this call, and without it, no deletion or creation happens.
					String value = papIntegMapInfo.get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
					if(null != value)
					{
						boolean mode = Boolean.valueOf(value);
						if (mode == false && null != oldConnections && !oldConnections.isEmpty()) {
							try {
								// Each connection is deleted separately through the modeler for
								// its own type; a CommonWebException stops the loop and is
								// wrapped.
								for (VPLMBusConnection c : oldConnections) {
									Hashtable eventData = new Hashtable();
									INavBusConnection iNavBusConnection = NavigationServicesProvider
											.getNavBusProvider()
											.createNavBusConnection(
													context, new Relationship(c.getIdPhysical()));
									IInternalCollaborationModelerServicesAbstraction srvcAbstraction = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(
													context, c.getBasicTypeName(),
													true);
									List<INavBusConnection> listINavBusconnection = new ArrayList<INavBusConnection>();
									listINavBusconnection.add(iNavBusConnection);
									srvcAbstraction.delete(context, listINavBusconnection,eventData);
									// This block requires a null or empty alias, so reporting
									// happens only when the alias is an empty string.
									if(null != reporter && null !=papIntegRelResAlias) {
									
										if(MdNavBusCollabFactory.isStructCacheReady(context)) {
											final INavBusCollabObject nodeById = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(m1BackSide.getIdPhysical());
							            	setCurrentIDStructCollabReport(context,nodeById);
										}
										reporter.addMessageToReport(context, null,
												"emxVPLMSynchroStringResource",
												"emxVPLMSynchro.Success.M1BOMUpdate", new Object[] { c.getForesideObject()});
										// The delete counter rises once per deleted connection.
										reporter.incrNumDeleted();
									}
								}
							} catch (CommonWebException e) {
								e.printStackTrace();
								throw new VPLMIntegException(e);
							}

						} else if (mode == true && oldConnections.isEmpty()) {

							try {
								createEBOM(vpmConn);
							} catch (Exception e) {
								e.printStackTrace();
								throw new VPLMIntegException(e);
							}
						}
					}
					else {
						for (String attribKey : papIntegMapInfo.keySet()) {
							if (attribMapInfo.keySet().contains(attribKey)) {
								VPLMIntegAttributeMapInfo info = attribMapInfo.get(attribKey);
								// The same value goes to every related connection that differs,
								// and it is checked for invalid characters before each write.
								for (VPLMBusConnection c : oldConnections) {
									value = papIntegMapInfo.get(attribKey);
									if (!value.equals(c.getAttributeValue(info.getToAttributeName()))) {
										VPLMIntegRelAttributeMapInfo.checkInvalidCharsInCnxObjAttributes(context, value,
												vpmConn);
										c.setAttributeValue(info.getToAttributeName(), value);
									}
								}
							}
						}
					}
					// Runs after either branch, so synchronization connections are updated for
					// deletions, creations and attribute edits alike.
					VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
					// Collecting the necessary objects for post processing
					oldConnections = VPLMJOperationSyncUtil.getRelatedConnections(context,fromName,vpmConn);		
					// Each end object is mapped to itself.
					infoVPMBusObjWebBusObjMap.put(m1BackSide,m1BackSide);
					infoVPMBusObjWebBusObjMap.put(m1ForeSide,m1ForeSide);
					if (null!=oldConnections)
						deepCopyConn.addAll(oldConnections);
					infoVPMBusConnWebBusConnMap.put(vpmConn, deepCopyConn);
				}
				else
				{
					//If parent is not sync
					if(null ==  m1BackSide)
						throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(
								context, "emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[] { vpmConn.getBacksideObject() }));
					//IF Child is not Sync
					if(null == m1ForeSide)
						throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(
								context, "emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[] { vpmConn.getForesideObject() }));
					
				}

			}
		} catch (VPLMIntegException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyRelOpSynchHandler.execute");
	}

	/**
	 * To handle the propagation of modified attributes from the VPM Connection to the noted Web Connection
	 */
	public void postProcessOperation()
			throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMModifyRelOpSynchHandler.postProcessOperation");
		// Only the connection map collected by execute is processed here.
		processRelObjectConfiguration(infoVPMBusConnWebBusConnMap);
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMModifyRelOpSynchHandler.postProcessOperation");
	}
}
