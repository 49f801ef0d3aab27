/*
 * Pushes a change made to a web relationship onto the VPM connections mapped to it.
 * executeModRelLWC first requires both ends of the relationship to be mapped. With an isVPMVisible
 * key, it deletes all related VPM connections or creates instances from the quantity. Without that
 * key, it adds or removes instances to match a new quantity, then copies mapped attributes and
 * tree order onto each related connection. It then writes sync connections and records the object
 * pairs and the connection list in base-class maps. postProcessOperation reads those maps for
 * relation configuration and VPM control.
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
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegRelAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Handler class for modify relationship operation.
 */
public class VPLMJIntegENGModifyRelOpSynchHandler extends VPLMJIntegENGOpSynchHandler {
	/**
	 * Only the object-pair map is cleared after the base init. The connection map is left as the
	 * base init left it.
	 */
	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGModifyRelOpSynchHandler.init");
		super.init(context);
		infoWebBusObjVPMBusObjMap.clear();
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGModifyRelOpSynchHandler.init");
	}

	/**
	 * A call with a non-empty method name does nothing beyond tracing. Only VPLMIntegException is
	 * caught and rewrapped here, so unchecked exceptions pass through unchanged.
	 */
	@Override
	public void execute(Map<String, String> infoToSynchronize,
			List<String> preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv, String strMethodNameArgv,
			Map<String, Object> otherInputSyncData) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGModifyRelOpSynchHandler.execute");

		try {

			VPLMIntegrationEnvVariable.isLWCMigrationEnabledForOperationSync(context);

			if (null == strMethodNameArgv || strMethodNameArgv.isEmpty()) {
				executeModRelLWC(infoToSynchronize, preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv,
						strMethodNameArgv, otherInputSyncData);

			}
		} catch (VPLMIntegException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGModifyRelOpSynchHandler.execute");
	}

	/**
	 * Relation configuration runs first. manageVPMControl then reads both the object map and the
	 * connection map filled by executeModRelLWC.
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> VPLMJIntegENGModifyRelOpSynchHandler.postProcessOperation");
		processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);

		// Manage VPMControl
		VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === << VPLMJIntegENGModifyRelOpSynchHandler.postProcessOperation");
	}

	/**
	 * Index 0 of the pre-processed list must hold the web connection id. If either end object has
	 * no mapped VPM object, the routine throws without changing anything.
	 */
	public void executeModRelLWC(Map<String, String> infoToSynchronize,
			List<String> preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv, String strMethodNameArgv,
			Map<String, Object> otherInputSyncData) throws VPLMIntegException, MatrixException {
		Hashtable webIdTreeOrderMap = new Hashtable(0);

		VPLMBusConnection sessionConn = new VPLMBusConnection(context,
				preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv.get(0));
		VPLMBusConnection cnxToStore;

		ArrayList relatedCnxList = new ArrayList();
		Map<String, VPLMIntegAttributeMapInfo> attMapByVPLMAttribName = new Hashtable();
		List<VPLMIntegAttributeMapInfo> temp = paramObject.getAttributeMappingForRel(context,
				sessionConn.getBasicTypeName(), true);
		for (VPLMIntegAttributeMapInfo _tempMap : temp) {
			attMapByVPLMAttribName.put(_tempMap.getFromAttributeName(), _tempMap);
		}
		// relIDMap selects which VPM connections belong to this web connection. The set is read
		// again after all changes, so the stored list reflects any created or deleted instances.
		String relIDMap = paramObject.getMappingRelationForRel(context, sessionConn.getBasicTypeName(), true);
		Set mappedrelatedCnxSet = VPLMJOperationSyncUtil.getRelatedConnections(context, relIDMap, sessionConn);

		VPLMBusObject backSideVPLMObject = sessionConn.getBacksideObject();
		VPLMBusObject foreSideVPLMObject = sessionConn.getForesideObject();

		VPLMBusObject mappedBackSideVPLMObject = VPLMxIntegrationUtilities.getMappedObjectBO(context,
				backSideVPLMObject);
		VPLMBusObject mappedForeSideVPLMObject = VPLMxIntegrationUtilities.getMappedObjectBO(context,
				foreSideVPLMObject);

		if ((null != mappedBackSideVPLMObject) && (null != mappedForeSideVPLMObject)) {

			String isVPMVisible = infoToSynchronize.get("isVPMVisible");

			if (null != isVPMVisible) {

				// Hidden with mapped connections: each connection is deleted in its own call. When
				// a reporter exists, each deletion also adds one report message and one counter
				// increment. When the structure cache is ready, the report entry is tied to the
				// backside object's collab object.
				if (!Boolean.valueOf(isVPMVisible) && (null != mappedrelatedCnxSet)
						&& (!mappedrelatedCnxSet.isEmpty())) {

					setDesignCollabValueInDependentWebNavRels(mappedrelatedCnxSet, sessionConn);

					try {
						VPLMBusConnection cnxToDelete;

						Iterator cnxIterator = mappedrelatedCnxSet.iterator();
						while (cnxIterator.hasNext()) {
							cnxToDelete = (VPLMBusConnection) cnxIterator.next();

							INavBusProvider provider = NavigationServicesProvider.getNavBusProvider();
							Hashtable props = new Hashtable();
							INavBusConnection navCnx = provider.createNavBusConnection(context,
									cnxToDelete.getHandlerForADK());

							IInternalCollaborationModelerServicesAbstraction revokeDelService = VPLMxIntegrationUtilities
									.getInternalCollaborationServiceModelerINavBusImpl(context, navCnx);

							List<INavBusConnection> delCnx = new ArrayList();
							delCnx.add(navCnx);

							if (null != reporter) {
								if (MdNavBusCollabFactory.isStructCacheReady(context)) {
									INavBusCollabObject iStructCollabChild = MdNavBusCollabFactory
											.getINavBusCollabObjectFromPhysicalID(context,
													backSideVPLMObject.getBasicTypeName(),
													backSideVPLMObject.getIdPhysical());
									setCurrentIDStructCollabReport(context, iStructCollabChild);
								}
								reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Success.RemoveFromStructure", new Object[] {
												cnxToDelete.getForesideObject(),
												cnxToDelete.getBacksideObject() });

								reporter.setSyncCounters("Relationship removed", cnxToDelete.getBasicTypeName(), 1);
							}

							revokeDelService.delete(context, delCnx, props);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new VPLMIntegException(e);

					}
				} else if (Boolean.valueOf(isVPMVisible) && mappedrelatedCnxSet.isEmpty()) {

					try {
						// creating instances
						String parentChildQty = sessionConn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
						parentChildQty = resetQtyValueIfUOMValueNotEach(context, sessionConn, parentChildQty);
						int noOfInstancesToCreate = Double.valueOf(parentChildQty).intValue();
						createInstances(sessionConn, noOfInstancesToCreate, false);

					} catch (Exception e) {
						e.printStackTrace();
						throw new VPLMIntegException(e);

					}
				}

			} else {

				// Without isVPMVisible, the instance count is adjusted first and the mapped
				// attributes are copied afterwards.
				String parentChildQtyFromWeb = infoToSynchronize.get(DomainConstants.ATTRIBUTE_QUANTITY);
				if (null != parentChildQtyFromWeb) {
					// A quantity of 0 skips every count change, but attribute copying still runs.
					// A missing quantity key also skips the count change.
					if (Double.valueOf(parentChildQtyFromWeb) != 0.0) {
						parentChildQtyFromWeb = infoToSynchronize.get(DomainConstants.ATTRIBUTE_QUANTITY);
						parentChildQtyFromWeb = resetQtyValueIfUOMValueNotEach(context, sessionConn, parentChildQtyFromWeb);

						/*
						 * Find the VPM parent to work on and the exact number of instances to create (positive) or
						 * delete (negative).
						 */
						double noOfInstToProcessQty = parentChildQtyFromWeb != null && !parentChildQtyFromWeb.isEmpty() ? Double.valueOf(parentChildQtyFromWeb).doubleValue() : 0.0;
						// The returned map carries the VPM parent to work on and a signed delta:
						// positive creates that many instances, negative deletes that many.
						Map cnxInfo = getExactVPMParentAndExactNumberInstToProcess(mappedrelatedCnxSet,
								mappedBackSideVPLMObject, mappedForeSideVPLMObject, noOfInstToProcessQty);
						double exactNoOfInstToProcess = (Double) cnxInfo.get("EXACT_NO_OF_INST_TO_PROCESSSS");
						VPLMBusObject vpmParent = (VPLMBusObject) cnxInfo.get("EXACT_VPM_PARENT_TO_PROCESS");

						// Creation checks access on the web connection first, then updates the
						// quantities of dependent web relationships with the delta.
						if (exactNoOfInstToProcess > 0.0) {
							try {
								VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhip(context, sessionConn);
								createInstancesWithParentChildQtyInfo(vpmParent, mappedForeSideVPLMObject, sessionConn,
										exactNoOfInstToProcess);

								setQuantityInDependentWebNavRels(mappedrelatedCnxSet, sessionConn, exactNoOfInstToProcess);

							} catch (VPLMIntegException e) {

								throw new VPLMIntegException(e);
							}
						} else if (exactNoOfInstToProcess < 0.0) {
							int noOfDeletedInstance = 0;
							double noOfInstanceToBeDeleted = Math.abs(exactNoOfInstToProcess);
							SortedSet mappedrelatedCnxSortedSet = VPLMBusCollections.getConnectionSortedSet(context,
									mappedrelatedCnxSet, VPMUtil.VPMEntitySorters.treeOrderDescending());
							setQuantityInDependentWebNavRels(mappedrelatedCnxSet, sessionConn, exactNoOfInstToProcess);

							Iterator cnxIterator = mappedrelatedCnxSortedSet.iterator();
							while (cnxIterator.hasNext()) {
								cnxToStore = (VPLMBusConnection) cnxIterator.next();
								try {
									INavBusProvider provider = NavigationServicesProvider.getNavBusProvider();
									Hashtable props = new Hashtable();
									INavBusObject navObj = provider.createNavBusObject(context,
											cnxToStore.getBacksideObject().getHandlerForADK());
									INavBusConnection navCnx = provider.createNavBusConnection(context,
											cnxToStore.getHandlerForADK());

									// This delete service is obtained from the connection's
									// backside object, whereas the hidden branch obtains it from
									// the connection itself.
									IInternalCollaborationModelerServicesAbstraction revokeDelService = VPLMxIntegrationUtilities
											.getInternalCollaborationServiceModelerINavBusImpl(context, navObj);

									List<INavBusConnection> delCnx = new ArrayList();
									delCnx.add(navCnx);

									revokeDelService.delete(context, delCnx, props);
								} catch (VPLMIntegException | CommonWebException e) {
									e.printStackTrace();
									throw new VPLMIntegException(e);
								}
								noOfDeletedInstance++;
								if ((noOfDeletedInstance == noOfInstanceToBeDeleted)) {
									break;
								}
							}
						}
					}
				}

				// Every mapped key is applied to every related connection in the set read before
				// any count change.
				Iterator iterator = infoToSynchronize.keySet().iterator();
				while (iterator.hasNext()) {
					String vPMQualifiedAttrName = (String) iterator.next();

					if (attMapByVPLMAttribName.keySet().contains(vPMQualifiedAttrName)) {
						VPLMIntegAttributeMapInfo tmpAttMap = attMapByVPLMAttribName.get(vPMQualifiedAttrName);
						Iterator mappedCnxIt = mappedrelatedCnxSet.iterator();

						while (mappedCnxIt.hasNext()) {
							cnxToStore = (VPLMBusConnection) mappedCnxIt.next();
							// TreeOrder values are only gathered per connection and applied
							// together by updateTreeOrder after the loop. All other values are
							// written only when they differ, after an invalid-character check on
							// the web value.
							if (!tmpAttMap.getFromAttributeName().equalsIgnoreCase("TreeOrder")) {
								String attrValueFromWeb = infoToSynchronize.get(vPMQualifiedAttrName);
								// The current value is read under the name from getMappedValue but
								// written under getToAttributeName.
								String fromAttrValue = cnxToStore.getAttributeValue(tmpAttMap.getMappedValue(context, cnxToStore));

								if (!attrValueFromWeb.equals(fromAttrValue)) {

									VPLMIntegRelAttributeMapInfo.checkInvalidCharsInCnxObjAttributes(context,
											attrValueFromWeb, sessionConn);
									cnxToStore.setAttributeValue(tmpAttMap.getToAttributeName(), attrValueFromWeb);
								}

							} else {

								webIdTreeOrderMap.put(cnxToStore, infoToSynchronize.get(vPMQualifiedAttrName));

							}
						}
					}
				}
				VPLMJSynchUtils.updateTreeOrder(context, operatnSyncDataTable, webIdTreeOrderMap, sessionConn, reporter);
			}

			// Sync connections are written for both branches before the related set is read again.
			VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
			mappedrelatedCnxSet = VPLMJOperationSyncUtil.getRelatedConnections(context, relIDMap, sessionConn);

			infoWebBusObjVPMBusObjMap.put(backSideVPLMObject, mappedBackSideVPLMObject);
			infoWebBusObjVPMBusObjMap.put(foreSideVPLMObject, mappedForeSideVPLMObject);

			if (null != mappedrelatedCnxSet) {
				relatedCnxList.addAll(mappedrelatedCnxSet);
			}
			if (null != mappedrelatedCnxSet) {
				relatedCnxList.addAll(mappedrelatedCnxSet);
			}

			// The connection list stored for this web connection is consumed by
			// postProcessOperation.
			infoWebBusConnVPMBusConnMap.put(sessionConn, relatedCnxList);

		} else {

			// When both ends are unmapped, only the backside object is named in the error.
			if (null == mappedBackSideVPLMObject) {
				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[] { sessionConn.getBacksideObject() }));
			} else if (null == mappedForeSideVPLMObject) {

				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[] { sessionConn.getForesideObject() }));
			}

		}

		return;
	}

}
