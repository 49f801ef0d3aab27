package com.lanvebex.vplmintegration.operationsync;

import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.factory.VPLMJOperationSynchHandlerFactory;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJOperationSynchHandler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Internal modeler for VPLM operation sync
 *
 */
public class VPLMJInternalOperationSyncModeler implements IVPLMJInternalOperationSyncModeler {
	public static final String factoryImplPackageCA   			= "com.lanvebex.enovia.changeaction.servicesimpl.";
	public static final String factoryImplClassCA     			= "ChangeActionServices";

	/**
	 * Static, so one reporter is shared by every instance; setReporter on any instance replaces it
	 * for all of them.
	 */
	private static VPLMIntegrationReporter	reporter 					= null;


	/**
	 * Method : Attributes are synced while object creation
	 * 
	 * @param context
	 * @param p_opeDomObjIds
	 * @param origin
	 * @param p_synchParams
	 * @return int return status
	 * @throws VPLMIntegException
	 */
	@Override
	public final int operationSynchObjectCreate (Context context, List<String> p_opeDomObjIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJInternalOperationSyncModeler.operationSynchObjectCreate");
		try {
			List<String> lsOperSyncObjs = listOfObjsToProcessAfterPrelimCheck(context, origin, p_opeDomObjIds, "OBJ_OPERATION_CREATE");
			if(!lsOperSyncObjs.isEmpty()) {
				// The handler is chosen from the first id of the caller's list, so every id in one
				// call is expected to need the same handler.
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj(context,"OBJ_OPERATION_CREATE", p_opeDomObjIds.get(0));
				if(null != handler) {
					// Initialization of the handler
					handler.init(context);
					// When the prerequisites fail, only execute is skipped; postProcessOperation
					// and finalizeAutosync still run for any handler that was found.
					boolean b = handler.checkPreReq(null, lsOperSyncObjs, origin);
					if(b) {
						handler.execute(null, lsOperSyncObjs, origin, null);
					}
					// These two steps are skipped when init, checkPreReq or execute throws.
					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		}
		catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			// Only the message is carried over; the stack trace is printed before the cause is
			// dropped.
			throw new VPLMIntegException(e.getMessage());
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.operationSynchObjectCreate");
		// Always 0; every failure reaches the caller as a VPLMIntegException.
		return 0;
	}

	/**
	 * Method :calls for Autosync.
	 * 
	 * @param context
	 * @param p_opeDomObjIds
	 * @param origin
	 * @param p_synchParams
	 * @return int return status
	 * @throws VPLMIntegException
	 */
	@Override
	public final int operationSynchObjectRevise(Context context, List<String> p_opeDomObjIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		try {
			List<String> lsOperSyncObjs = listOfObjsToProcessAfterPrelimCheck(context, origin, p_opeDomObjIds, "OBJ_OPERATION_REVISE");
			if(!lsOperSyncObjs.isEmpty()) {
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj(context, "OBJ_OPERATION_REVISE", p_opeDomObjIds.get(0));
				if (null != handler) {
					// Initialization of the handler
					handler.init(context);
					boolean b = handler.checkPreReq(null, lsOperSyncObjs, origin);
					if (b) {
						handler.execute(null, lsOperSyncObjs, origin, null);

					}
					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		}
		catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;
	}

	/**
	 * Method :calls for Autosync.
	 * 
	 * @param context
	 * @param p_opeDomObjIds
	 * @param origin
	 * @param p_synchParams
	 * @return int return status
	 * @throws VPLMIntegException
	 */
	@Override
	public int operationSynchObjectMinorRevise(Context context, List<String> p_opeDomObjIds, String origin, Hashtable<String, Object> p_synchParams)
			throws VPLMIntegException {
		try {
			List<String> lsOperSyncObjs = listOfObjsToProcessAfterPrelimCheck(context, origin, p_opeDomObjIds, "OBJ_OPERATION_MIN_REVISE");
			if(!lsOperSyncObjs.isEmpty()) {
				// Unlike the other object operations, the handler is chosen from the first id that
				// survived filtering.
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj(context, "OBJ_OPERATION_MIN_REVISE", lsOperSyncObjs.get(0));
				if (null != handler) {
					// Initialization of the handler
					handler.init(context);
					if (handler.checkPreReq(null, lsOperSyncObjs, origin)) {
						handler.execute(null, lsOperSyncObjs, origin, null);
					}
					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		}
		catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;
	}

	/**
	 * Method : calls for Autosync.
	 * 
	 * @param context
	 * @param p_opeDomObjIds
	 * @param origin
	 * @param p_synchParams
	 * @return int return status
	 * @throws VPLMIntegException
	 */
	@Override
	public final int operationSynchObjectClone(Context context, List<String> p_opeDomObjIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		try {
			List<String> lsOperSyncAttrs = listOfObjsToProcessAfterPrelimCheck(context, origin, p_opeDomObjIds, "OBJ_OPERATION_CLONE");
			if(!lsOperSyncAttrs.isEmpty()) {
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj(context, "OBJ_OPERATION_CLONE",p_opeDomObjIds.get(0));
				if (null != handler) {
					// Initialization of the handler
					handler.init(context);
					if (handler.checkPreReq(null, lsOperSyncAttrs, origin)) {
						// Clone is the only object operation that hands the caller's sync
						// parameters to execute.
						handler.execute(null, lsOperSyncAttrs, origin, p_synchParams);
					}
					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		}
		catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;
	}

	/**
	 * Method : updated of an DomainObject Attributes
	 * 
	 * @param context
	 * @param domObjects
	 * @param origin
	 * @param p_synchParams
	 * @return int return status
	 * @throws VPLMIntegException
	 */
	@Override
	public final int operationSynchObjectGenericModifyObject(Context context, List<String> domObjects, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		try {
			List<String> lsOperSyncAttrs = listOfObjsToProcessAfterPrelimCheck(context, origin, domObjects, "OBJ_OPERATION_GENERIC_MODIFY");
			if(!lsOperSyncAttrs.isEmpty()) {
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj(context, "OBJ_OPERATION_GENERIC_MODIFY",domObjects.get(0));
				if (null != handler) {
					// Initialization of the handler
					handler.init(context);
					if (handler.checkPreReq(null, lsOperSyncAttrs, origin)) {
						handler.execute(null, lsOperSyncAttrs, origin, null);
					}
					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		} catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;

	}

	/**
	 * Method : on create Navigator relationship autosync Method.
	 * 
	 * @param context          Context instance
	 * @param p_nvNavLinkIds    Navigator link Ids
	 * @param origin
	 * @param p_synchParams

	 * @return 						   return status
	 * @throws VPLMIntegException Any exception
	 */
	@Override
	public final int operationSynchNavRelAdd(Context context, List<String> p_nvNavLinkIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {

		try {
			List<String> finalListToProcess = listOfRelsToProcessAfterPrelimCheck(context, origin, p_nvNavLinkIds, "REL_OPERATION_ADD");
			if (!finalListToProcess.isEmpty()) {
				IVPLMJOperationSynchHandler _opeSynchHandler = VPLMJOperationSynchHandlerFactory
						.getOperationSynchHandlerForRel(context, "REL_OPERATION_ADD",
								finalListToProcess.get(0));
				if (null != _opeSynchHandler) {
					// Initialization of the handler
					_opeSynchHandler.init(context);

					// Check the prerequisites.
					boolean b = _opeSynchHandler.checkPreReq(null, finalListToProcess, origin);

					// execute the changes.
					if (b) {
						_opeSynchHandler.execute(null, finalListToProcess, origin, null);

					}
					_opeSynchHandler.postProcessOperation();
					_opeSynchHandler.finalizeAutosync();
				}
			}
		} catch (VPLMIntegException e) {
			// Passed on unchanged so the handler's own error is kept; a MatrixException is wrapped
			// with its cause rather than just its message.
			throw e;
		}
		catch (MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		return 0;
	}

	/**
	 * Method : on Replace Navigator attributes of an Navigator RelationShip autosync
	 * Method.
	 * 
	 * @param context 				Context instance
	 * @param p_opeNavLinkIds   Navigator link Ids to disconnect also has
	 *                             new relation entry.
	 * @param origin
	 * @param p_synchParams

	 * @return 						   return status
	 * @throws VPLMIntegException Any exception
	 */
	@Override
	public final int operationSynchNavRelReplace(Context context, Map<String, String> p_opeNavLinkIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		try {
			List<String> lstREls = new ArrayList<>();
			// Only the map keys are filtered, but checkPreReq and execute still receive the whole
			// map, including entries whose keys were filtered out.
			lstREls.addAll(p_opeNavLinkIds.keySet());
			lstREls = listOfRelsToProcessAfterPrelimCheck(context, origin, lstREls, "REL_OPERATION_REPLACE");
	        if (!lstREls.isEmpty()) {
				IVPLMJOperationSynchHandler handler = VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForRel(context, "REL_OPERATION_REPLACE", lstREls.get(0));
				if (null != handler) {
					// Initialization of the handler
					handler.init(context);
					// Check the prerequisites.
					boolean b = handler.checkPreReq(p_opeNavLinkIds, lstREls, origin);

					// execute the changes.
					if (b) {
						handler.execute(p_opeNavLinkIds, lstREls, origin, null);
					}

					handler.postProcessOperation();
					handler.finalizeAutosync();
				}
			}
		} catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;
	}

	/**
	 * Method : on removing Navigator relationship autosync Method.
	 * 
	 * @param context          Context instance
	 * @param p_opeNavLinkIds    Navigator link Ids
	 * @param origin
	 * @param p_synchParams

	 * @return 						   return status
	 * @throws VPLMIntegException exception
	 */
	@Override
	public final int operationSynchNavRelsRemove(Context context, Map<String, List<String>> p_opeNavLinkIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		if (null != p_opeNavLinkIds && !p_opeNavLinkIds.isEmpty()) {
			Map<String, List<String>> finalListToProcessAfterEVOFiltering = new HashMap<>();
			try {
				for (String strIndex : p_opeNavLinkIds.keySet()) {
					List<String> lstREls = new ArrayList<>();
					List<String> sIndexRelTab = new ArrayList<>();
					List<String> processedIds = new ArrayList<>();
					lstREls.addAll(p_opeNavLinkIds.get(strIndex));
					sIndexRelTab.add(strIndex);
					boolean isEBOMRel = false;
					// The whole list is classified by the type of its first id, so each list in
					// the map must be non-null and non-empty.
					if (VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context,  IdentificationServicesProvider.getOxidService().getOxidFromPid(context,lstREls.get(0)).getType()).contains("EBOM")) {
						isEBOMRel = true;
					}
					
					// EBOM relations go through the visibility and change-control filters; the
					// other branch only checks access rights.
					if (isEBOMRel) {
				        processedIds = listOfRelsToProcessAfterPrelimCheck(context, origin, lstREls, "REL_OPERATION_REMOVE");
					} 
					else {
						Map<String, List<String>> mapTemp= listOfInstancesToProcessAfterPrelimCheck(context, origin, java.util.Collections.singletonMap(strIndex, lstREls));
						if (!mapTemp.isEmpty() && !mapTemp.isEmpty()) {
							for (List<String> listt : mapTemp.values()) {
								for (String mt : listt) {
									processedIds.add(mt);
								}
							}
							
						}
					}

					List<String> lsToProcess = finalListToProcessAfterEVOFiltering.get(strIndex);
					if (null == lsToProcess) {
						lsToProcess = new ArrayList<>();
						finalListToProcessAfterEVOFiltering.put(strIndex, lsToProcess);
					}
					lsToProcess.addAll(processedIds);
				}

				// Copy of the filtered map handed to the handler
				Map<String, List<String>> removeMap = new HashMap<>();
				// Shallow copy: the new map holds the same list objects as the filtered map.
				removeMap.putAll(finalListToProcessAfterEVOFiltering);

				// Only call the handler when there is something to process
				String firstRelToProcess = null;
				for (List<String> lsProcessed : finalListToProcessAfterEVOFiltering.values()) {
					if (null == firstRelToProcess && !lsProcessed.isEmpty()) {
						firstRelToProcess = lsProcessed.get(0);
					}
				}
				if (null != firstRelToProcess) {
					IVPLMJOperationSynchHandler _opeSynchHandler = VPLMJOperationSynchHandlerFactory
							.getOperationSynchHandlerForRel(context, "REL_OPERATION_REMOVE",
									firstRelToProcess);
					if (null != _opeSynchHandler) {
						// Initialization of the handler
						_opeSynchHandler.init(context);

						// Remove has no prerequisite step; the ids travel only in the map
						// argument, and the list argument is null.
						_opeSynchHandler.execute(null, null, origin, (Map) removeMap);
						_opeSynchHandler.postProcessOperation();
						_opeSynchHandler.finalizeAutosync();
					}
				}

			} catch (VPLMIntegException | CommonWebException | MatrixException e) {
				e.printStackTrace();
				throw new VPLMIntegException(e.getMessage());
			}
		}

		return 0;
	}

	/**
	 * Method : updated of the auto sync synch Nav link with generic method.
	 * 
	 * @param context                   		   Context
	 * @param p_parentChildNavLinkIds cCADNavigator parent child ids
	 * @param origin
	 * @param p_synchParams

	 * @return exit 0 status
	 * @throws VPLMIntegException
	 */
	@Override
	public final int operationSynchNavRelGenericModify(Context context, List<String> p_parentChildNavLinkIds, String origin,
			Hashtable<String, Object> p_synchParams) throws VPLMIntegException {
		try {
			List<String> lstUpdatedNavLinkIds = listOfRelsToProcessAfterPrelimCheck(context, origin, p_parentChildNavLinkIds, "REL_OPERATION_GENERIC_MODIFY");

			if (!lstUpdatedNavLinkIds.isEmpty()) {
				IVPLMJOperationSynchHandler _opeSynchHandler = VPLMJOperationSynchHandlerFactory
						.getOperationSynchHandlerForRel(context, "REL_OPERATION_GENERIC_MODIFY",
								p_parentChildNavLinkIds.get(0));
				if (null != _opeSynchHandler) {
					// Initialization of the handler
					_opeSynchHandler.init(context);
					// Check the prerequisites.
					boolean b = _opeSynchHandler.checkPreReq(null, lstUpdatedNavLinkIds, origin);
					// execute the changes.
					if (b) {
						// The caller's sync parameters reach execute here, as in clone, but not in
						// the other relation operations.
						_opeSynchHandler.execute(null, lstUpdatedNavLinkIds, origin, p_synchParams);
					}

					_opeSynchHandler.postProcessOperation();
					_opeSynchHandler.finalizeAutosync();
				}
			}
		}
		catch (VPLMIntegException | MatrixException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return 0;
	}

	/**
	 * Generic utility method to perform checks on list of Objs
	 * 
	 * @param context
	 * @param origin
	 * @param domObjects
	 * @param operation
	 * @return the objects to process
	 * @throws VPLMIntegException
	 */
	private static List<String> listOfObjsToProcessAfterPrelimCheck(Context context, String origin, List<String> domObjects, String operation) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJInternalOperationSyncModeler.listOfObjsToProcessAfterPrelimCheck");
		List<String> finalListToProcess 	= null;
		try {

			// Call to check if user has necessary permission to perform the autosync
			VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync(context);
			
			Map<String, String> mapStatusPerOID = null;
			// The role check above runs first, so it can throw even when autosync is disabled for
			// this origin.
			if (!VPLMJOperationSynchCheckPreReqs.enableToPerformAutoSync(context, origin)) {
				// Nothing to process return
				return new ArrayList<String>(0);
			}
			// access rights checks 
			if (operation.equalsIgnoreCase("OBJ_OPERATION_GENERIC_MODIFY")) {
				// Shall be validated later as part of Change controlled flow
				finalListToProcess = domObjects;
			}
			else {
				// Generic modify skips this visibility filter and keeps the caller's own list
				// object; every other operation gets a filtered list.
				finalListToProcess = VPLMJOperationSynchCheckPreReqs.getVisibleListOfObjs(context, domObjects);
			}

			// active state/Change controlled checks
			if (!(operation.equalsIgnoreCase("OBJ_OPERATION_CREATE") || operation
					.equalsIgnoreCase("OBJ_OPERATION_MIN_REVISE"))) {
				// Create and minor revise are not filtered by controlled state; every other object
				// operation is.
				finalListToProcess = VPLMJOperationSynchCheckPreReqs.getControlledListOfobjs(context, finalListToProcess, operation);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfObjsToProcessAfterPrelimCheck");

		return finalListToProcess;
	}

	/**
	 * Generic utility to perform checks on list of rels
	 * 
	 * @param context
	 * @param origin
	 * @param lstRels
	 * @param operation
	 * @return the relations to process
	 * @throws VPLMIntegException
	 */
	private static List<String> listOfRelsToProcessAfterPrelimCheck(Context context, String origin, List<String> lstRels, String operation) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfRelsToProcessAfterPrelimCheck");
		List<String> finalListToProcess = null;
		try {

			// Call to check if user has necessary permission to perform the rel autosync
			VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync(context);
			// Check if operation sync is allowed to perform sync
			if (!VPLMJOperationSynchCheckPreReqs.enableToPerformAutoSync(context, origin)) {
				// Nothing to process return
				return new ArrayList<String>(0);
			}
			// Keep only the relations visible to the context user
			finalListToProcess = VPLMJOperationSynchCheckPreReqs.getVisibleListOfRels(context, lstRels, operation);
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfRelsToProcessAfterPrelimCheck");

			// Change-control filtering runs on every relation operation, after the visibility
			// filter.
			finalListToProcess = VPLMJOperationSynchCheckPreReqs.getListOfControlledRels(context, finalListToProcess, operation);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		return finalListToProcess;
	}
	/**
	 * Lets other operations reuse the same relation filters without going through a sync entry
	 * point.
	 */
	public static List<String> prelimCheckForRelFromOtherOp(Context context, String origin, List<String> lstRels, String operation) throws VPLMIntegException {
		return listOfRelsToProcessAfterPrelimCheck(context, origin, lstRels, operation);
	}
	/**
	 * Lets other operations reuse the same object filters without going through a sync entry
	 * point.
	 */
	public static List<String> prelimCheckForObjFromOtherOp(Context context, String origin, List<String> lstRels, String operation) throws VPLMIntegException {
		return listOfObjsToProcessAfterPrelimCheck(context, origin, lstRels, operation);
	}
	private static Map<String, List<String>> listOfInstancesToProcessAfterPrelimCheck(Context context, String origin, Map<String, List<String>> map) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfInstancesToProcessAfterPrelimCheck");
		Map<String, List<String>> mapOIDtoProcess = new HashMap<>();
		// Here the enable check runs before the role check, the reverse of the two list helpers,
		// so a disabled origin returns before any role check.
		if (!VPLMJOperationSynchCheckPreReqs.enableToPerformAutoSync(context, origin)) {
			// Nothing to process return
			return mapOIDtoProcess;
		}
		List<String> lstReltoProcess = new ArrayList<>(map.size());
		lstReltoProcess.addAll(map.keySet());
		try {
			// Call to check if user has necessary permission to perform the rel autosync
			VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync(context);
		
			for ( String rel : map.keySet()) {

				List<String> lsRelIds = map.get(rel);
				// Null or empty lists are left out of the result instead of raising an error.
				if (null != lsRelIds && !lsRelIds.isEmpty()) {
					// Check the access rights on the relationships
					VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhips(context, lsRelIds);
					mapOIDtoProcess.put(rel, lsRelIds);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfInstancesToProcessAfterPrelimCheck");
		return mapOIDtoProcess;
	}
	/**
	 * @param rptr
	 */
	@Override
	public void setReporter (VPLMIntegrationReporter rptr) {
		reporter = rptr;
	}

	/**
	 * @param context
	 * @return the reporter to use
	 */
	public static VPLMIntegrationReporter getReporter (Context context) {
		// A reporter owned by a structure collaboration call takes precedence over the shared
		// static one.
		if (MdNavBusCollabFactory.isStructCollabCall(context) && null != MdNavBusCollabFactory.getReporter(context)) {
			return MdNavBusCollabFactory.getReporter(context);
		}
		else if (null != reporter) {
			return reporter ;
		}
		// Created lazily only when neither reporter above is available; later calls then reuse it.
		reporter = new VPLMIntegrationReporter() ;
		reporter.setCurrentRootID("AutoSync");
		return reporter;
	}
	// Keeps only the relations that are not change controlled when unified change is active
	// and the call does not come from a change action sync
	public static List<String> filterChangeControlledRel(Context context, List<String> p_opeNavLinkIds) throws VPLMIntegException  {
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJInternalOperationSyncModeler.listOfRelsToProcessAfterPrelimCheck");
		List<String> listOfAllRels = new ArrayList<>();

		try {
			// Boolean.valueOf(null) is false, so missing custom data counts as not being inside a
			// change action sync.
			boolean CACall = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"));
			// Filtering happens only when unified change is active outside a change action sync;
			// in every other case all relations are kept in their original order.
			if (VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context) && !CACall) {
				for (String rel : p_opeNavLinkIds) {
					// One connection is opened per relation id, so cost grows with the list size.
					VPLMBusConnection vplmRel = new VPLMBusConnection(context, rel);
					boolean isChangeControlled = VPLMIntegChangeUtil.isChangeControl(context,vplmRel);
					if (!isChangeControlled) {
						listOfAllRels.add(rel);
					}
				}
			}
			else {
				listOfAllRels.addAll(p_opeNavLinkIds);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}

		return listOfAllRels;
	}	
}
