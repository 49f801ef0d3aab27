/*
 * Propagates changes on source relationship instances to the target relationships mapped to them,
 * or, in configuration-modify mode, evolves one relationship from a physical id passed in the info
 * context. In normal mode execute takes each connection id, finds the mapped parent and child, and
 * for each parent candidate it deletes, creates or updates the target relationships, including
 * quantity and mapped attributes. It then records the source-to-target results in
 * infoVPMBusConnWebBusConnMap and infoVPMBusObjWebBusObjMap. postProcessOperation reads that map
 * and the isConfigmodify flag set by execute, so it must run after execute, and init clears the
 * map beforehand.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMJIntegVPMGenericModifyRelOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

	/**
	 * Set by execute from the info context and read later by postProcessOperation; it keeps its
	 * previous value when execute gets a null or empty info map.
	 */
	private boolean isConfigmodify = false;

	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMGenericModifyRelOpSynchHandler.init");
		// Base initialization runs first, then the connection map is emptied so results of an
		// earlier operation cannot reach handleVariantEffectivity in postProcessOperation.
		super.init(context);
		// Initalize attributes
		infoVPMBusConnWebBusConnMap.clear();

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMGenericModifyRelOpSynchHandler.init");
	}

	/**
	 * In normal mode every id in listVplmConnsIds is processed; in configuration-modify mode only
	 * the first id is used. Any VPLMIntegException or CommonWebException is wrapped again and
	 * rethrown, so the closing trace is written only on success.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void execute(Map<String, String> mapCxtParams, List<String> listVplmConnsIds, String operation,
			Map<String, Object> infoContext) throws VPLMIntegException, MatrixException {

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMGenericModifyRelOpSynchHandler.execute");
		try {
			VPLMIntegAttributeMapInfo attributeInfo = null;
			VPLMBusConnection webAttTargConn = null;
			VPLMBusConnection vplmCurrConn = null;

			// The flag must be set before branching because postProcessOperation relies on the
			// same value.
			setConfigModify(infoContext);

			if (!isConfigmodify) {
				for (String idVplmConn : listVplmConnsIds) {
					// Tracks whether a "Relationship updated" counter was already added for this
					// connection, so the attribute loop counts it only once; it is set only when a
					// reporter exists.
					boolean hasModifications = false;
					vplmCurrConn = new VPLMBusConnection(context, idVplmConn);

					// Evolves the source VPM instance to the target EBOM line
					List<VPLMBusConnection> ebomRelsTargThinConns = new ArrayList<VPLMBusConnection>();
					// Shared by all parent candidates of this connection so that a target
					// collaboration relationship has its quantity handled at most once.
					List<INavBusCollabConnection> listProcessedRels = new ArrayList<INavBusCollabConnection>();
					Set<VPLMBusConnection> associatedConnections = null;

					// The mapped relation name for this relationship type links the source
					// connection to its existing target connections; a null or empty result means
					// no target relationship exists yet.
					String rootRelationship = paramObject.getMappingRelationForRel(context, vplmCurrConn.getBasicTypeName(), false);
					associatedConnections = VPLMJOperationSyncUtil.getRelatedConnections(context, rootRelationship, vplmCurrConn);

					// Source parent (backside) and child (foreside)
					VPLMBusObject vplmConnBacksideTo = vplmCurrConn.getBacksideObject();
					VPLMBusObject vplmConnForesideFrom = vplmCurrConn.getForesideObject();

					// Mapped target parent and child
					VPLMBusObject connTargForesideFrom = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmConnBacksideTo);
					VPLMBusObject connTargBacksideTo = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmConnForesideFrom);
					String infoMessage = "VPLMJIntegVPMGenericModifyRelOpSynchHandler.execute" + " -  Source VPMInstance : " + vplmCurrConn
							+ " Source VPMInstance parent (from) : " + vplmConnBacksideTo + " Source VPMInstance child (to) : "
							+ vplmConnForesideFrom + " Target EBOM(s) : " + associatedConnections + " Target EBOM(s) parent (from) : "
							+ connTargForesideFrom + " Target EBOM(s) child (to) : " + connTargBacksideTo;
					VPLMIntegTraceUtil.trace(context, infoMessage);

					// Parent Evolved doesn't exist
					boolean vplmBackSideIsVisible = true;
					ArrayList<VPLMBusObject> phantomPathBackSideProds = null;
					// Only an unmapped parent is checked for visibility; when it is invisible,
					// getNonPhantomParent fills the list with the parents that take its place, and
					// those become the candidates below.
					if (connTargForesideFrom == null) {

						vplmBackSideIsVisible = VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, vplmConnBacksideTo);

						if (!vplmBackSideIsVisible) {

							phantomPathBackSideProds = new ArrayList<VPLMBusObject>();

							VPMUtil.getNonPhantomParent(vplmConnBacksideTo, phantomPathBackSideProds);

						}

					}
					// A visible parent is used as is, even when unmapped, in which case the loop
					// below raises the not-synchronised error for it.
					List<VPLMBusObject> listOfBackSideToconnect = new ArrayList<VPLMBusObject>();
					if (!vplmBackSideIsVisible) {
						listOfBackSideToconnect.addAll(phantomPathBackSideProds);
					} else {
						listOfBackSideToconnect.add(vplmConnBacksideTo);
					}

					// Process the parent itself, or its non-phantom parents when it is not visible to the other side
					for (VPLMBusObject backsideProducts : listOfBackSideToconnect) {

						// The mapped parent is looked up again per candidate, so after the loop
						// the variable holds the mapping of the last candidate.
						connTargForesideFrom = VPLMxIntegrationUtilities.getMappedObjectBO(context, backsideProducts);

						// A missing mapping on either side aborts the whole execute call; for
						// example, a visible but unsynchronised parent produces the error naming
						// the source parent.
						if ((connTargForesideFrom == null) || (connTargBacksideTo == null)) {

							// Parent or Child Evolved doesn't exist
							if (connTargForesideFrom == null) {
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
										new Object[] { vplmCurrConn.getBacksideObject() }));

							}

							if (connTargBacksideTo == null) {
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
										new Object[] { vplmCurrConn.getForesideObject() }));

							}
						} else {
							// Use modeler interfaces to make changes in tree
							INavBusProvider NavBusProvider;
							IInternalCollaborationModelerServicesAbstraction InternalCollaborationServiceModelerINavBusImpl;
							try {
								// The modeler services are obtained from the target parent node
								// and are used for every delete and modifyRel issued for this
								// candidate.
								NavBusProvider = NavigationServicesProvider.getNavBusProvider();

								INavBusObject targetINavBusObjectForParent = NavBusProvider.createNavBusObject(context, connTargForesideFrom.getHandlerForADK());

								InternalCollaborationServiceModelerINavBusImpl = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, targetINavBusObjectForParent);
							} catch (CommonWebException e) {
								throw new VPLMIntegException(e);
							}

							// One info table is passed to every delete and modifyRel call made for
							// this candidate.
							Hashtable<Object, Object> mpInfo = new Hashtable<Object, Object>();
							
							// Three cases follow: an invisible relationship with existing targets
							// is deleted, a visible one with no target is created, and a visible
							// one with targets is updated; an invisible one with no targets
							// changes nothing here but still reaches the synchronization step.
							boolean isVisible = VPLMJOperationSyncUtil.isRelVisibleToOtherSide(context, vplmCurrConn);

							if (!isVisible && (null != associatedConnections) && (associatedConnections.size() > 0)) {
								
								try {
									// Only target relationships whose parent equals the current
									// mapped parent are deleted; those under other parents stay.
									for (VPLMBusConnection vpmRelsTargThinConn : associatedConnections)
										// Check if parent is same as EBOM parent
										if (vpmRelsTargThinConn.getBacksideObject().equals(connTargForesideFrom)) {
											// Delete rel (Update mode)
											List<INavBusConnection> listRels = new ArrayList<INavBusConnection>();
											INavBusConnection oConn = NavBusProvider.createNavBusConnection(context, new Relationship(vpmRelsTargThinConn.getIdPhysical()));
											listRels.add(oConn);

											// The report entry is written before the delete and
											// uses the source parent as the current structure
											// node.
											if (reporter != null) {
												
												if (MdNavBusCollabFactory.isStructCacheReady(context)) {
													INavBusCollabObject iNavBusCollabObjectFromPhysicalID = null;
													iNavBusCollabObjectFromPhysicalID = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context)
															.getNodeById(vplmConnBacksideTo.getIdPhysical());
													setCurrentIDStructCollabReport(context, iNavBusCollabObjectFromPhysicalID);
												}

												reporter.addMessageToReport(
														context,
														null,
														"emxVPLMSynchroStringResource",
														"emxVPLMSynchro.Success.RemoveFromStructure",
														new Object[] { vpmRelsTargThinConn.getForesideObject(), vpmRelsTargThinConn.getBacksideObject() });
												reporter.setSyncCounters("Relationship removed", vpmRelsTargThinConn.getBasicTypeName(), 1);
											}

											InternalCollaborationServiceModelerINavBusImpl.delete(context, listRels, mpInfo);
											
											// Once the relationship is deleted, the matching edge
											// is removed from the cached structure tree so the
											// tree stays in line with the database.
											if (MdNavBusCollabFactory.isStructCacheReady(context)) {
												INavBusCollabConnection oStructCollabConn = MdNavBusCollabFactory.getINavBusCollabConnection(context, oConn);
												MdNavBusCollabFactory.removeEdgeFromTree(context, oStructCollabConn);
											}

										}
								}

								catch (Exception e) {
									// Any failure during deletion, including runtime ones, is
									// wrapped into VPLMIntegException.
									e.printStackTrace();
									throw new VPLMIntegException(e);
								}
							} // Rel visible to other side and no EBOM connection yet
							else if (isVisible && ((null == associatedConnections) || associatedConnections.isEmpty())) {
								try {
									// Create relationship (New mode)
									createEBOM(vplmCurrConn);
								} catch (Exception e) {
									e.printStackTrace();
									throw new VPLMIntegException(e);
								}
							} else if (isVisible && !associatedConnections.isEmpty()) {
								//
								// Edge Semantics Update
								//
								
								// Changes in Bside Qty (Bused)
								if (MdNavBusCollabFactory.isStructCollabCall(context)) {

									// The collaboration tree gives both the source parent node and
									// the source connection, whose target relationships are the
									// mapped target-side connections.
									INavBusCollabObject iNavBusCollabObjectFromPhysicalID = MdNavBusCollabFactory
											.getINavBusCollabObjectFromPhysicalID(context, vplmConnBacksideTo.getBasicTypeName(),
													vplmConnBacksideTo.getIdPhysical());
									INavBusCollabConnection iNavBusCollabConnectionFromPhysicalID = MdNavBusCollabFactory
											.getINavBusCollabConnectionFromPhysicalID(context, vplmCurrConn.getBasicTypeName(),
													vplmCurrConn.getIdPhysical());

									Set<INavBusCollabConnection> targetRels = (Set<INavBusCollabConnection>) (Set) iNavBusCollabConnectionFromPhysicalID
											.getTargetRels();

									for (INavBusCollabConnection targetRel : targetRels) {
										// Relationships already handled for an earlier parent
										// candidate are skipped.
										if (!listProcessedRels.contains(targetRel)) {

											// The current target quantity as stored, for example
											// "2.0"; it is compared as a string below.
											String strWebQty = (String) targetRel.getAttributeInfo().get(
													DomainConstants.ATTRIBUTE_QUANTITY);
											INavBusCollabObject webTmpTargNodeFrom = (INavBusCollabObject) targetRel.getFrom();

											INavBusCollabObject targetNode = null;
											// The first target node of the target relationship's
											// parent is the node used both for the multiplier
											// lookup and for the occurrence checks.
											if (null != webTmpTargNodeFrom.getTargetNodes())
												targetNode = (INavBusCollabObject) webTmpTargNodeFrom.getTargetNodes().get(0);

											// First case: multiplier data exists, so the quantity
											// is aligned with the multiplier recorded for this
											// target node; with no multiplier for that node
											// nothing is changed.
											if ((null != targetNode)
													&& (null != iNavBusCollabConnectionFromPhysicalID
															.getNonPhantomParentMultiplierInfo())
													&& !iNavBusCollabConnectionFromPhysicalID
															.getNonPhantomParentMultiplierInfo().isEmpty()) {

												// -------------------------------------------------------------------
												// Modification of Bused
												// -------------------------------------------------------------------
												Integer multiplier = null;
												// Example: multiplier 3 becomes the text "3.0"; a
												// stored quantity of "3.0" is left alone, while
												// "2.0" triggers the update below.
												if (null != iNavBusCollabConnectionFromPhysicalID
														.getNonPhantomParentMultiplierInfo().get(targetNode))
													multiplier = (Integer) iNavBusCollabConnectionFromPhysicalID
															.getNonPhantomParentMultiplierInfo().get(targetNode);

												// Qty is different of Bused * Nb in Bside
												if (null != multiplier && !String.valueOf(String.valueOf((double) multiplier))
														.equalsIgnoreCase(strWebQty))

												{
													// Update modify
													VPLMBusConnection webConnForProcess = new VPLMBusConnection(
															context, targetRel.getOxid().getPhysicalid());

													INavBusConnection oTmpConn = NavBusProvider
															.createNavBusConnection(
																	context, new Relationship(
																			webConnForProcess.getIdPhysical()));

													// The new quantity is written in integer form, for
													// example "3" for multiplier 3.
													InternalCollaborationServiceModelerINavBusImpl.modifyRel(
															context, mpInfo, oTmpConn,
															DomainConstants.ATTRIBUTE_QUANTITY,
															String.valueOf(multiplier));

													// Info qty has been modified
													if (reporter != null) {
														// The report message carries the old text quantity
														// and the new multiplier.
														hasModifications = true;
														
														if (MdNavBusCollabFactory.isStructCacheReady(context)) {
															INavBusCollabObject iNavBusCollabObjectFromPhysicalIDupdate = null;
															iNavBusCollabObjectFromPhysicalIDupdate = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context)
																	.getNodeById(vplmConnBacksideTo.getIdPhysical());
															setCurrentIDStructCollabReport(context, iNavBusCollabObjectFromPhysicalIDupdate);
														}

														reporter.setSyncCounters("Relationship updated",
																webConnForProcess.getBasicTypeName(), 1);
														AttributeType attrType = new AttributeType(
																DomainConstants.ATTRIBUTE_QUANTITY);

														reporter.addMessageToReport(
																context,
																null,
																"emxVPLMSynchroStringResource",
																"emxVPLMSynchro.Success.RelAttributeUpdate",
																new Object[] { webConnForProcess.getBasicTypeName(),
																		webConnForProcess.getBacksideObject(),
																		webConnForProcess.getForesideObject(),
																		attrType, strWebQty, multiplier });

													}
												}
											}

											// Modification of the multiple Occurrences
											else if ((null != targetNode)
													&& !(targetNode.equals(iNavBusCollabObjectFromPhysicalID))
													&& (targetNode.isVisibleToOtherSide())) {

												// The node is not the same but it is visible
												// Disconnect the instance from it's parent and connect to
												// new space
												reMapConnections(vplmConnBacksideTo);

											} else {

												// Last case: the quantity is reduced to the number
												// of target relationships under this one, and is
												// never raised here.
												if (null != targetNode) {

													// Only the integer part before the dot is kept, so
													// "4.0" becomes 4; with 2 target relationships the
													// quantity is then set to "2", while with 4 or more
													// it stays unchanged.
													Integer iPreviousNbTechId = new Integer(new StringTokenizer(strWebQty,
													"." ).nextToken());
													int iNewNbTechId = targetRel.getTargetRels().size();
													if (iPreviousNbTechId > iNewNbTechId) {
														// Update modify
														int relsCount = targetRel.getTargetRels().size();
														INavBusConnection oTmpConn = NavBusProvider.createNavBusConnection(context,
																new Relationship(targetRel.getOxid().getPhysicalid()));

														VPLMBusConnection webConnForProcess = new VPLMBusConnection(
																context, targetRel
																		.getOxid()
																		.getPhysicalid());

														InternalCollaborationServiceModelerINavBusImpl.modifyRel(
																context, mpInfo, oTmpConn,
																DomainConstants.ATTRIBUTE_QUANTITY, String.valueOf(relsCount));

														// Info qty has been modified
														if (reporter != null) {
															hasModifications = true;
															
															if (MdNavBusCollabFactory.isStructCacheReady(context)) {
																INavBusCollabObject iNavBusCollabObjectFromPhysicalID2 = null;
																iNavBusCollabObjectFromPhysicalID2 = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context)
																		.getNodeById(vplmConnBacksideTo.getIdPhysical());
																setCurrentIDStructCollabReport(context, iNavBusCollabObjectFromPhysicalID2);
															}

															reporter.setSyncCounters("Relationship updated",
																	webConnForProcess.getBasicTypeName(), 1);
															AttributeType attrType = new AttributeType(
																	DomainConstants.ATTRIBUTE_QUANTITY);

															reporter.addMessageToReport(
																	context,
																	null,
																	"emxVPLMSynchroStringResource",
																	"emxVPLMSynchro.Success.RelAttributeUpdate",
																	new Object[] { webConnForProcess.getBasicTypeName(),
																			webConnForProcess.getBacksideObject(),
																			webConnForProcess.getForesideObject(),
																			attrType, strWebQty, relsCount });

														}
													}

												}
											}

											// The relationship is marked as handled whichever case
											// applied, even when nothing was modified.
											listProcessedRels.add(targetRel);

										}
									}
								}

								try {
									// The mapped attribute list for this relationship type drives
									// the attribute comparison below.
									List<VPLMIntegAttributeMapInfo> attrInfos = paramObject.getAttributeMappingForRel(context,
											vplmCurrConn.getBasicTypeName(), false);

									// Boolean.valueOf gives true only for the text "true",
									// ignoring case, and gives false for null; only then are the
									// changes wrapped in a MODIFY userfact.
									Boolean isintegratorsend = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"));
									if (isintegratorsend) {
										LWCServices.beginUserfact(context, "MODIFY", "");
									}
									try {
									// Attribute Semantics Update
									for (VPLMIntegAttributeMapInfo oneAttrInfo : attrInfos) {

										// Each mapped attribute is checked on every target
										// connection whose parent is the current mapped parent.
										for (VPLMBusConnection usedSideConn : associatedConnections) {

											if (connTargForesideFrom.equals(usedSideConn.getBacksideObject())) {

												boolean attrValueIsDiff = false;
												String tgtAttrName = oneAttrInfo.getToAttributeName();
												String vpmValue = oneAttrInfo.getMappedValue(context, vplmCurrConn);
												String webValue = usedSideConn.getAttributeValue(oneAttrInfo
														.getToAttributeName());

												// TreeOrder is compared as a number, so "1" and
												// "1.0" count as equal; other attributes are
												// compared as case-insensitive text.
												if (tgtAttrName.equalsIgnoreCase("TreeOrder")) {

													if ((Double.valueOf(vpmValue)).compareTo(Double.valueOf(webValue)) != 0)
														attrValueIsDiff = true;

												} else if (!vpmValue.equalsIgnoreCase(webValue))
													attrValueIsDiff = true;

												// Mapped value differs from the EBOM value
												if (attrValueIsDiff) {
													// Update the attribute on the EBOM relationship
													INavBusConnection oConn = NavBusProvider.createNavBusConnection(context, new Relationship(
															usedSideConn.getIdPhysical()));

													// The target attribute receives the mapped source
													// value, for example "10" replacing "20".
													InternalCollaborationServiceModelerINavBusImpl.modifyRel(
															context, mpInfo, oConn, tgtAttrName, vpmValue);

													// Info attribute has been modified
													if (reporter != null) {
														if (MdNavBusCollabFactory
														.isStructCacheReady(context)) {
															INavBusCollabObject iNavBusCollabObjectFromPhysicalIDupdate = null;
															iNavBusCollabObjectFromPhysicalIDupdate = (INavBusCollabObject) MdNavBusCollabFactory
																	.getNavBusCollabTree(context)
																	.getNodeById(vplmConnBacksideTo
																	.getIdPhysical());
															setCurrentIDStructCollabReport(context,
																	iNavBusCollabObjectFromPhysicalIDupdate);
														}
														
														
														// The update counter is added only if neither the
														// quantity step nor an earlier attribute already
														// counted this source connection.
														if (!hasModifications) {
															hasModifications = true;
															reporter
															.setSyncCounters("Relationship updated",
																	usedSideConn
																	.getBasicTypeName(), 1);
														}
														AttributeType attrType = new AttributeType(
																tgtAttrName);

														reporter
														.addMessageToReport(
																context,
																null,
																"emxVPLMSynchroStringResource",
																"emxVPLMSynchro.Success.RelAttributeUpdate",
																new Object[] {
																		usedSideConn
																		.getBasicTypeName(),
																		usedSideConn
																		.getBacksideObject(),
																		usedSideConn
																		.getForesideObject(),
																		attrType, webValue,
																		vpmValue });
													}
												}
											}
										}

									}

									} finally {
									// Ending the userfact in finally keeps the begin and end calls
									// paired even when an update throws.
									if (isintegratorsend) {
										LWCServices.endUserfact(context);
									}
									}
								} // Synch Attrs OK
								catch (CommonWebException e) {
									e.printStackTrace();
									throw new VPLMIntegException(e);
								}
							} // Instance visible

							// Create/Update the synchronization connection
							VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context,
									operatnSyncDataTable);
							// Related connections are read again after any create or delete, so
							// the recorded list reflects the current state.
							associatedConnections = VPLMJOperationSyncUtil.getRelatedConnections(context,
									rootRelationship, vplmCurrConn);
							// The source parent and child are recorded with the mapped parent of
							// this candidate and the mapped child.
							infoVPMBusObjWebBusObjMap.put(vplmConnBacksideTo, connTargForesideFrom);
							infoVPMBusObjWebBusObjMap.put(vplmConnForesideFrom, connTargBacksideTo);

							if (null != associatedConnections) {
								// The list accumulates across parent candidates, and the same list
								// object is stored again for this connection on each pass.
								ebomRelsTargThinConns.addAll(associatedConnections);
							}

							infoVPMBusConnWebBusConnMap.put(vplmCurrConn, ebomRelsTargThinConns);
						}
					}
				}

			} else {
				// Configuration-modify mode uses only the first connection id; any further ids are
				// not read.
				vplmCurrConn = new VPLMBusConnection(context, listVplmConnsIds.get(0));
				// The new connection is evolved from the physical id stored under
				// "phyIDEbomDerivedFrom" in the info context.
				VPLMBusConnection oNewConnection = this.evolveRelationship((String) infoContext.get("phyIDEbomDerivedFrom"));
				String rootRelationship = paramObject.getMappingRelationForRel(context, vplmCurrConn.getBasicTypeName(), false);
				// The source connection is linked to the new connection through the mapped
				// relation, the same link that getRelatedConnections follows in normal mode.
				vplmCurrConn.addIngoingRelatedEntity(rootRelationship, oNewConnection, null, null);
				List<VPLMBusConnection> VPMId = infoVPMBusConnWebBusConnMap.get(vplmCurrConn);
				// The list for this connection is created on first use and then appended to, so
				// repeated calls add to earlier results.
				if (null == VPMId) {
					VPMId = new ArrayList<VPLMBusConnection>();

					infoVPMBusConnWebBusConnMap.put(vplmCurrConn, VPMId);

				}

				VPMId.add(oNewConnection);
			}

		} catch (VPLMIntegException | CommonWebException e) {
			// Both exception types are wrapped into a new VPLMIntegException after the stack trace
			// is printed.
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMGenericModifyRelOpSynchHandler.execute");

	}

	/**
	 * Reads the configuration-modify flag from the given info map.
	 * 
	 * @param mapInfo
	 */
	private boolean setConfigModify(Map<String, Object> mapInfo) {
		// With a null or empty map the flag keeps its earlier value; a non-empty map is expected
		// to hold a Boolean under "isConfModify", and unboxing a missing entry would fail. It
		// returns the flag as set.
		if ((null != mapInfo) && !mapInfo.isEmpty()) {

			isConfigmodify = (Boolean) mapInfo.get("isConfModify");
		}
		return isConfigmodify;
	}

	/**
	 * Variant effectivity is handled only after a normal-mode execute and only when the
	 * "IS_IN_CA_SYNC" custom data reads "true"; the map it uses is the one filled by execute.
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> VPLMJIntegVPMGenericModifyRelOpSynchHandler.postProcessOperation");
		if (!isConfigmodify) {

			if (Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"))) {

				handleVariantEffectivity(context, infoVPMBusConnWebBusConnMap);
			}
		}
		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === << VPLMJIntegVPMGenericModifyRelOpSynchHandler.postProcessOperation");
	}

	/**
	 * Reparents every target relationship under the children of the given object's collaboration
	 * node onto that node's first target node.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void reMapConnections(VPLMBusObject phyIDPathOtherSide) throws VPLMIntegException {

		try {

			INavBusProvider NavBusProvider = NavigationServicesProvider.getNavBusProvider();

			INavBusCollabObject oSdBackSideOld = MdNavBusCollabFactory.getINavBusCollabObject(context, NavBusProvider
					.createNavBusObject(context, phyIDPathOtherSide.getHandlerForADK()));

			// The first target node is the new parent and also selects the modeler implementation,
			// so the list must hold at least one entry.
			List targetNodes = oSdBackSideOld.getTargetNodes();

			IInternalConnectionAuthoringServices internalConnectionAuthoringServices = null;
			IModelerImplementationAccess modelerImplementationAccess = InternalAuthoringServicesProvider.getIModelerImplementationAccess(
					context, (INavBus) targetNodes.get(0));
			Hashtable<Object, Object> hMap = new Hashtable<Object, Object>();
			// Connection authoring services are looked up only when the modeler access is found.
			if (modelerImplementationAccess != null) {
				internalConnectionAuthoringServices = (IInternalConnectionAuthoringServices) modelerImplementationAccess.getModelerImplementation(context,
						(INavBus) targetNodes.get(0),
						IInternalConnectionAuthoringServices.class);
			}

			// Each child connection is turned into its collaboration form to reach its target-side
			// relationships.
			for (INavBusConnection connToRemove : (List<INavBusConnection>) (List) oSdBackSideOld.listChildren()) {

				INavBusCollabConnection collabConn = MdNavBusCollabFactory
						.getINavBusCollabConnection(context,connToRemove);

				Set<INavBusConnection> targetRels = (Set<INavBusConnection>) (Set) collabConn.getTargetRels();

				for (INavBusConnection targetRel : targetRels) {

					// Each target relationship is moved under the new parent; the null arguments
					// leave the remaining reparent options unset, and the same info table is
					// passed to every call.
					internalConnectionAuthoringServices.reparent(context, (INavBusObject) targetNodes.get(0), targetRel, null, null,
							null, null, hMap);

					if (reporter != null) {
						// One "Relationship created" count is added per reparented relationship,
						// keyed by the relationship type taken from its identifier.
						reporter.setSyncCounters("Relationship created", ((IOxIdentifiable) targetRel).getOxid().getType(), 1);
					}

				}

			}

		} catch (CommonWebException e) {
			// Both exception types are rethrown wrapped in a new VPLMIntegException.
			throw new VPLMIntegException(e);
		} catch (VPLMIntegException e) {
			throw new VPLMIntegException(e);
		}

	}

}
