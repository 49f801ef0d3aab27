/*
 * Replaces children in the mirrored structure for each connection in connectionIDList. Each
 * connection's foreside and backside objects are mapped to their counterparts, and the mapped
 * foreside object is required. Every relation id in the comma-separated entry for the connection
 * is classified by whether its type's base relation types include EBOM. Non-EBOM relations work
 * through their mapped connection, and EBOM relations work directly. The modeler replaces the
 * child with the mapped foreside object, except when quantity exceeds one and the relation already
 * joins the mapped objects; then only a related-entity link is added. Afterwards the result is
 * reported, mapped attributes are copied onto it, and it is recorded in
 * infoVPMBusConnWebBusConnMap; postProcessOperation then creates or updates the synchronization
 * connections.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * VPM replace child rel op synch handler.
 */
public class VPLMJIntegVPMReplaceChildRelOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {
	
	
	/**
	 * Brackets the superclass initialization with traces on the passed iContext.
	 */
	@Override
	public void init(Context iContext) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> VPLMJIntegVPMReplaceChildRelOpSynchHandler.init");
		super.init(iContext);
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << VPLMJIntegVPMReplaceChildRelOpSynchHandler.init");
	}

	
	/**
	 * Requires relIDsByConnectionIDsMap to hold a comma-separated id string for every connection
	 * id; a missing key leaves relIdsStr null and split throws.
	 */
	@Override
	public void execute(Map<String, String> relIDsByConnectionIDsMap, List<String> connectionIDList,
							String operationName, Map<String, Object> syncIdentifierMap) throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute");
		for (String conId : connectionIDList) {
			VPLMBusConnection vplmBusConn = new VPLMBusConnection(context, conId);


			VPLMBusObject fromObject = vplmBusConn.getForesideObject();
			VPLMBusObject toObject = vplmBusConn.getBacksideObject();
			// Both ends are mapped, but only the mapped foreside object is checked for null below.
			VPLMBusObject mirrToObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, toObject);

			VPLMBusObject mirrFromObj=VPLMxIntegrationUtilities.getMappedObjectBO(context, fromObject);

			// Stops the whole operation at the first connection whose mapped foreside object is
			// absent.
			if (null == mirrFromObj) {
				throw new VPLMIntegException("The mirrored part of the following product is not synchronized : " + fromObject.getSelectableValue("name"));
			}

			String relIdsStr = relIDsByConnectionIDsMap.get(conId);
			// Split on commas, so "a,b" gives two ids and an empty string gives one empty id.
			List<String> relIdsList = Arrays.asList(relIdsStr.split(","));

			Iterator itRelIds = relIdsList.iterator();
			while (itRelIds.hasNext()) {
				String relId = (String) itRelIds.next();

				boolean isNonEBOMType = false;
				VPLMBusConnection theRel = new VPLMBusConnection(context, relId);

				// Check whether the rel derives from EBOM
				Oxid oxid = null;
				try {
					// The physical id is resolved to an Oxid only to read its relation type.
					oxid = IdentificationServicesProvider.getOxidService().getOxidFromPid(context, theRel.getIdPhysical());
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				}

				String ebomRelType = "EBOM";
				// isNonEBOMType is set when "EBOM" is absent from the base relation types returned
				// for the relation's type.
				if (!VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, oxid.getType()).contains(ebomRelType)) {
					isNonEBOMType = true;
				}

				VPLMIntegAttributeMapInfo attributeMapInfo;
				try {

					Hashtable lastInfoTable = new Hashtable();

					INavBusConnection iNavBConnection = null;
					// The mapped foreside object is the replacement passed to every replace call
					// below.
					INavBusObject iNavBObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context,new BusinessObject(mirrFromObj.getIdPhysical()));					
					
					VPLMBusObject fromObject1 = theRel.getForesideObject();

					IInternalCollaborationModelerServicesAbstraction relModeler = null;
					// A non-EBOM relation must have a mapped connection or the operation fails; an
					// EBOM relation is handled as itself.
					if(isNonEBOMType) {
						VPLMBusConnection mirrorConnObj = VPLMxIntegrationUtilities.getMappedConnectionObj(context, theRel);
						if(null == mirrorConnObj) {
							throw new VPLMIntegException(
									"The mirrored EBOM of the following Instance is not synchronized : "
											+ theRel.getSelectableValue("name"));
						}
						iNavBConnection = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context,new Relationship(mirrorConnObj.getIdPhysical()));
						relModeler =  VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBConnection);
					} else {
						iNavBConnection = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context,new Relationship(theRel.getIdPhysical()));
						relModeler =  VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, iNavBConnection);
					}

					// The quantity is parsed as a float and truncated, so "2.0" gives 2 and "1.5"
					// gives 1, which takes the single replace path.
					int quant = (int) Float.parseFloat(theRel.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY));

					// The relation mapping for the connection's type names the related-entity link
					// used in both lookups below.
					String relationMapping = this.paramObject.getMappingRelationForRel( context
					         ,vplmBusConn.getBasicTypeName() ,false);

					INavBusConnection boldedNBConnection = null;

					if (quant == 1) {
						boldedNBConnection =  relModeler.replace( context, iNavBObject, null,  iNavBConnection, null, null, lastInfoTable);
					}
					else {
						// When quantity is N and the relation already joins the mapped foreside
						// and backside objects, nothing is replaced. A link is added only when
						// fewer than quant related connections exist and this connection is not
						// among them; quantity 3 with one unrelated link adds one.
						if(fromObject1.getIdPhysical().equalsIgnoreCase(mirrFromObj.getIdPhysical()) && theRel.getBacksideObject().getIdPhysical().equalsIgnoreCase(mirrToObj.getIdPhysical())){
							// Quantity N and replace on the same instance (same from and to for the rel being replaced and the mirrored rel)
							Set relatedConIds = VPLMJOperationSyncUtil.getRelatedConnections(context, relationMapping, theRel);

							boolean containsBaseRelation = relatedConIds.contains(vplmBusConn.getIdPhysical());
							if(relatedConIds.size() < quant && !containsBaseRelation){
								theRel.addOutgoingRelatedEntity(relationMapping, vplmBusConn, null, null);
							}
							boldedNBConnection =  iNavBConnection;
						}
						else {
							// A quantity other than one with differing ends is replaced just as
							// the single case.
							boldedNBConnection =  relModeler.replace( context, iNavBObject, null,  iNavBConnection, null, null, lastInfoTable);
						}						 
					}

					VPLMIntegTraceUtil.trace(context, "  VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute == Source rel Replace"+theRel+"Child Object"+fromObject1+" is replaced by "+fromObject.toString());
					VPLMIntegTraceUtil.trace(context, "  VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute == Target rel Replace"+iNavBConnection+"Child Object"+VPLMxIntegrationUtilities.getMappedObjectBO(context, fromObject1)+" is replaced by "+iNavBObject);

					// Wraps the resulting connection; its ADK relationship is what gets stored in
					// the map below.
					VPLMBusConnection boldedVplmConnObj = new VPLMBusConnection(context,boldedNBConnection);
					Relationship mainRel = boldedVplmConnObj.getHandlerForADK();
					VPLMBusObject replacedObj = boldedVplmConnObj.getForesideObject();
					// Reporting needs both a result and a reporter; the structure node chosen is
					// the backside object's.
					if (null != boldedNBConnection && null != reporter) {
						// Setting the current structural node for the report
						if(MdNavBusCollabFactory.isStructCacheReady(context)){
							INavBusCollabObject nbParentObj =(INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(toObject.getIdPhysical());
							setCurrentIDStructCollabReport(context, nbParentObj);
						}

						reporter.setSyncCounters("Object replaced", fromObject1.getBasicTypeName(), 1);
						reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Success.ReplaceWithRev", new Object[] {
										fromObject1, replacedObj, mirrToObj });
					}
					// update the attributes of the replaced relation
					List<VPLMIntegAttributeMapInfo> MappinginfoList = (List<VPLMIntegAttributeMapInfo>)(List)paramObject.getAttributeMappingForRel(context, vplmBusConn.getBasicTypeName(),false);
					// Each attribute mapping for the connection's type copies its value from the
					// source connection onto the resulting connection.
					for (int i = 0; i < MappinginfoList.size(); i++) {
						attributeMapInfo = MappinginfoList.get(i);
						attributeMapInfo.updateAttribute(context, vplmBusConn, boldedVplmConnObj);
					}

					Set relatedConIds = VPLMJOperationSyncUtil.getRelatedConnections(context, relationMapping, boldedVplmConnObj);

					boolean containsBaseRelation = relatedConIds.isEmpty() ? true : false;

					// The related-entity link is added only when the resulting connection has no
					// related connections yet.
					if(containsBaseRelation) {
						boldedVplmConnObj.addOutgoingRelatedEntity(relationMapping, vplmBusConn, null, null);
					}
					List<VPLMBusConnection> lDSOList = infoVPMBusConnWebBusConnMap.get(vplmBusConn);
					// The list is created on first use, so a connection with several relation ids
					// collects one resulting connection per id.
					if (null == lDSOList) {
						lDSOList = new ArrayList();
						infoVPMBusConnWebBusConnMap.put(vplmBusConn, lDSOList);
					}
					lDSOList.add(new VPLMBusConnection(context, mainRel));
				} catch (CommonWebException iException) {
					// Only CommonWebException is caught; it is printed and rethrown with its text
					// in the message, and that ends all remaining relations.
					iException.printStackTrace();
					throw new VPLMIntegException("An error occured during the replace : " + iException);
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMReplaceChildRelOpSynchHandler.execute");
	}

	@Override
	public void postProcessOperation() throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMReplaceChildRelOpSynchHandler.postProcessOperation");
		// Builds or updates synchronization connections from the shared sync data table after all
		// replacements.
		VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMReplaceChildRelOpSynchHandler.postProcessOperation");
	}

}
