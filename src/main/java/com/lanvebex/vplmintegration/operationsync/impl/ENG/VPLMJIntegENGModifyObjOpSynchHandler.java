/*
 * Pushes a change made to a web business object onto the VPM object mapped to it. execute hands
 * its input to executeModifyObjLWC. That method reads the isVPMVisible key to delete or create the
 * mapped object, gathers the mapped attributes whose values differ, and sends them in a single
 * modify call. It then looks up the mapping again, runs model, post-sync and thumbnail processing,
 * and records the web/VPM pair in infoWebBusObjVPMBusObjMap. postProcessOperation later reads that
 * map and the base-class connection map, so it only has work to do after execute has filled them.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Handler class for modify object operation.
 */
public class VPLMJIntegENGModifyObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	/**
	 * Clears the object-pair map after the base init, so each operation starts empty and
	 * postProcessOperation sees only pairs recorded by later execute calls.
	 */
	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGModifyObjOpSynchHandler.init");
		super.init(context);
		infoWebBusObjVPMBusObjMap.clear();
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGModifyObjOpSynchHandler.init");

	}

	/**
	 * Every exception from the modify routine, checked or unchecked, is rethrown wrapped as
	 * VPLMIntegException. The closing trace runs only when the routine succeeds.
	 */
	@Override
	public void execute(Map<String, String> infoToSynchronize,
			List<String> preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv, String strMethodNameArgv,
			Map<String, Object> otherInputSyncData) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGModifyObjOpSynchHandler.execute");

		try {

			executeModifyObjLWC(
					infoToSynchronize, preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv, strMethodNameArgv,
					otherInputSyncData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGModifyObjOpSynchHandler.execute");
	}

	/**
	 * Object pairs are configured before connections. Both maps are filled during execute, so
	 * calling this first finds nothing new to process.
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> VPLMJIntegENGModifyObjOpSynchHandler.postProcessOperation");
		processBusObjectConfiguration(infoWebBusObjVPMBusObjMap);
		processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === << VPLMJIntegENGModifyObjOpSynchHandler.postProcessOperation");
	}

	/**
	 * Index 0 of the pre-processed list must hold the web object id, because get(0) on an empty
	 * list throws and the outer catch rewraps that error. Any non-empty method name makes the
	 * routine return without changing anything.
	 */
	public void executeModifyObjLWC(Map<String, String> infoToSynchronize,
			List<String> preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv, String strMethodNameArgv,
			Map<String, Object> otherInputSyncData) throws VPLMIntegException, MatrixException {
		VPLMBusObject localBusObject;
		VPLMBusObject sessionMappedVPLMObject;
		INavBusObject mappedNavObject;
		INavBusObject localNavObject;
		try {

			{

				// Only a call with a null or empty method name does any work.
				if (null != strMethodNameArgv && !strMethodNameArgv.isEmpty()) {
					{
						return;
					}
				} else {

					localBusObject = new VPLMBusObject(context,
							preProcessedEligibleObjectsFromOtherOpSyncHandlersArgv.get(0));
					VPLMIntegAttributeMapInfo tmpAttMap;
					// Mappings are keyed by their from-attribute name, so each key of
					// infoToSynchronize can be matched in one lookup.
					Map<String, VPLMIntegAttributeMapInfo> attMapByVPLMAttribName = new Hashtable();
					List<VPLMIntegAttributeMapInfo> temp = paramObject.getAttributeMappingForBus(context,
							localBusObject.getBasicTypeName(), true);
					for (VPLMIntegAttributeMapInfo _tempMap : temp) {
						attMapByVPLMAttribName.put(_tempMap.getFromAttributeName(), _tempMap);
					}

					Hashtable attributesToUpdate = new Hashtable();

					// Null here means the web object has no VPM counterpart yet. The visibility
					// branch and the attribute branch both test for that case.
					sessionMappedVPLMObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, localBusObject);

					VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject(context, sessionMappedVPLMObject);

					Iterator iterator = infoToSynchronize.keySet().iterator();
					while (iterator.hasNext()) {
						String vPMQualifiedAttrName = (String) iterator.next();
						// isVPMVisible is a control key, not a mapped attribute. false deletes an
						// existing mapped object, and true creates one when none exists. When the
						// current state already matches the flag, nothing happens.
						if (vPMQualifiedAttrName.equalsIgnoreCase("isVPMVisible")) {

							boolean isVisibleInVPM = Boolean.valueOf(infoToSynchronize.get(vPMQualifiedAttrName));

							if (!isVisibleInVPM && null != sessionMappedVPLMObject) {
								// Incoming connections are removed before the object itself is
								// deleted. Nulling the reference afterwards makes every later
								// attribute key skip and blocks the batched modify call.
								deleteAllIncomingConnections(sessionMappedVPLMObject);
								localNavObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(
										context, sessionMappedVPLMObject.getHandlerForADK());

								IInternalCollaborationModelerServicesAbstraction svcs = VPLMxIntegrationUtilities
										.getInternalCollaborationServiceModelerINavBusImpl(context, localNavObject);

								Hashtable props = new Hashtable();
								List connections = new ArrayList();
								connections.add(localNavObject);

								svcs.deleteObject(context, props, connections);
								sessionMappedVPLMObject = null;

							} else if (isVisibleInVPM && null == sessionMappedVPLMObject) {
								// Creation reuses the create-operation pre-check with this
								// object's id. It then creates references, writes sync connections
								// from operatnSyncDataTable, and handles one-level EBOM links on
								// both sides. Any failure is wrapped as VPLMIntegException.
								List inputObjList = new ArrayList();
								try {

									inputObjList.add(localBusObject.getIdForADK());
									List preProcessedEligibleRel = VPLMJInternalOperationSyncModeler
											.prelimCheckForObjFromOtherOp(context, strMethodNameArgv, inputObjList,
													"OBJ_OPERATION_CREATE");

									createReferences(preProcessedEligibleRel);
									VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context,
											operatnSyncDataTable);

									handleOneLevelToAndFromSideEBOMs(localBusObject, strMethodNameArgv);
								} catch (Exception e) {

									throw new VPLMIntegException(e);
								}
							}

						} else {
							// Keys with no attribute mapping are ignored, and so is every key once
							// no mapped object exists.
							if (null != sessionMappedVPLMObject
									&& attMapByVPLMAttribName.keySet().contains(vPMQualifiedAttrName)) {
								tmpAttMap = attMapByVPLMAttribName.get(vPMQualifiedAttrName);
								String webQualifiedAttributeName = tmpAttMap.getToAttributeName();
								String attrValueFrom3DPlay = null;
								String attrValueFromWeb = infoToSynchronize.get(vPMQualifiedAttrName);

								// Target names starting with "$$" are read through
								// getSystemAttributeValue and their web value is never truncated.
								// All other targets are read as plain attributes, and their web
								// value may be shortened.
								if (webQualifiedAttributeName.indexOf("$$") == 0) {

									attrValueFrom3DPlay = VPLMIntegAttributeMapInfo
											.getSystemAttributeValue(context, sessionMappedVPLMObject,
													webQualifiedAttributeName);

								} else {

									attrValueFrom3DPlay = sessionMappedVPLMObject
											.getAttributeValue(webQualifiedAttributeName);

									String truncate = VPLMIntegrationReporter.getMessage(context,
											"emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[0]);

									String attrValueFromWebQualifiedNameInVPLM = VPLMxIntegDictionaryUtilities
											.convertMatrixAttrToVPLMAttr(webQualifiedAttributeName);

									int maxAttrLength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(context,
											sessionMappedVPLMObject.getBasicTypeName(),
											attrValueFromWebQualifiedNameInVPLM);

									// Truncation applies only when the maximum is positive. Worked
									// example: maximum 10, ellipsis length 3 and a 15-character
									// value give substring(0, 6) plus the ellipsis, which is 9
									// characters.
									if (maxAttrLength > 0 && attrValueFromWeb.length() > maxAttrLength) {

										String shortenedAttrValueFromWeb = attrValueFromWeb.substring(0,
												(maxAttrLength - truncate.length()) - 1);
										attrValueFromWeb = shortenedAttrValueFromWeb + truncate;
									}
								}

								// Only differing values are queued. The key is the target name
								// after its last dot, so "a.b" becomes "b", and a name with no dot
								// is kept whole.
								if (!attrValueFromWeb.equals(attrValueFrom3DPlay)) {

									attributesToUpdate.put(
											webQualifiedAttributeName
													.substring(webQualifiedAttributeName.lastIndexOf(".") + 1),
											attrValueFromWeb);

								}
							}
						}
					}

					// All changed attributes go in one modifyObject call. Nothing is called when
					// none changed or no mapped object remains.
					if (!attributesToUpdate.isEmpty() && null != sessionMappedVPLMObject) {
						Hashtable props = new Hashtable();
						INavBusObject navobj = NavigationServicesProvider.getNavBusProvider().createNavBusObject(
								context, sessionMappedVPLMObject.getHandlerForADK());
						IInternalCollaborationModelerServicesAbstraction svcs = VPLMxIntegrationUtilities
								.getInternalCollaborationServiceModelerINavBusImpl(context, navobj);
						svcs.modifyObject(context, navobj, props, attributesToUpdate);

					}

					// The mapping is looked up again because the visibility branch may have
					// deleted or created the mapped object during this call.
					sessionMappedVPLMObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, localBusObject);
					if (null != sessionMappedVPLMObject) {
						managedModel(context, localBusObject, sessionMappedVPLMObject, reporter);

						mappedNavObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context,
								sessionMappedVPLMObject.getHandlerForADK());

						syncPostProcessingLWC(context, paramObject, localBusObject, mappedNavObject,
								operatnSyncDataTable);
						// Thumbnail processing is skipped during structure collaboration calls.
						if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
							processThumbnail(context, sessionMappedVPLMObject, localBusObject, operatnSyncDataTable,
									reporter);
						}

						// This pair is what postProcessOperation configures later.
						infoWebBusObjVPMBusObjMap.put(localBusObject, sessionMappedVPLMObject);

					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		return;
	}

}
