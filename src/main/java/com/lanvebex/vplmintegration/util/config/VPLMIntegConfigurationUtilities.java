package com.lanvebex.vplmintegration.util.config;

import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices.SyncCfgReport;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices.SyncCfgReport.SyncMapCfgStatus;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices.SyncMapCfgData;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices.SyncMapCfgDataBus;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices.SyncMapCfgDataRel;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServicesFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * 
 * Util class dedicated to configuration operation
 *
 */
public class VPLMIntegConfigurationUtilities
{	
	
	/**
	 * Store in the result hash the effectivity to update for a target connection, grouped by source connection
	 * 
	 * @param sourceConnection
	 * @param targetConnection
	 * @param effectivity
	 * @param resultHash
	 */
	public static void addToEffectivityToUpdateMap(VPLMBusConnection sourceConnection, VPLMBusConnection targetConnection, String effectivity, Map resultHash) {
		// Builds a two-level map, source connection to (target connection to effectivity). A
		// second call for the same pair overwrites the earlier effectivity.
		Map effectivityToUpdateMap = (Map) resultHash.get("EFFECTIVITY_TO_UPDATE_MAP");
		if (null == effectivityToUpdateMap) {
			effectivityToUpdateMap = new HashMap<>();
			resultHash.put("EFFECTIVITY_TO_UPDATE_MAP", effectivityToUpdateMap);
		}
		Map effectivityByConnection = (Map) effectivityToUpdateMap.get(sourceConnection);
		if (null == effectivityByConnection) {
			effectivityByConnection = new HashMap<>();
			effectivityToUpdateMap.put(sourceConnection, effectivityByConnection);
		}
		effectivityByConnection.put(targetConnection, effectivity);
	}
	
	/**
	 * Register in the result hash the models to synchronize between source and target.
	 * 
	 * In a VPLM synchronization, no update is registered if the target is shared (released).
	 * 
	 * @param session
	 * @param sourcePPId: source Model
	 * @param targetPPId: the target Model
	 * @param syncType: syncType value, either VPLM (3DXML --> PP/Part) or PLM (PLM --> 3DXML)
	 */
	public static void manageModels(VPLMIntegCollaborationSession session, VPLMBusObject sourcePPId, VPLMBusObject targetPPId, String syncType ) throws VPLMIntegException{
		
		boolean needtoUpdate = true;		

			// in PLM --> 3DXML Always synchronize the Config on 3DXRep
			//in VPLM --> PLM : synchronize the config only if not shared
			if (syncType.equals("VPLM") ){
				//3DXML -->PP / Part 
				String current = "";
				String state = "SHARED";
				VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.manageModels\n");
				try {
					StringList selects = new StringList();
					if (targetPPId.exists()){
						//get value for current
						selects.add("current");
						current = targetPPId.getSelectableValue("current");		
						state = targetPPId.getSelectableValue("policy.property[state_Release].value");
					}
				}
				catch ( VPLMIntegException ex ) { throw ex; }   
				// The update is skipped only when the current state equals the policy's release
				// state. If the target does not exist, current stays empty and differs from the
				// default "SHARED", so the models are registered.
				if (current.equals(state)) {//if current && state value are equal then the Reference is in released state -> shared then no need to update  
					needtoUpdate = false;
				}
			}

		if (needtoUpdate)
			getSourceObjModelsAndSetInTargetUpdateMap(session.getContext(), sourcePPId, targetPPId, session.getResultHash(),!syncType.equals("VPLM")); 	//Register source and target models in ResultHash
	}

	
	/**
	 * Register in the result hash the effectivity synchronization of the target relationship, unless the source object is shared (released)
	 * 
	 * @param context
	 * @param plmTargetRelationship
	 * @param targetObjectId
	 * @param sourceObjectId
	 * @param resultHash
	 * @throws VPLMIntegException
	 */
	public static void manageEffectivity(Context context, VPLMBusConnection plmTargetRelationship,String targetObjectId, String sourceObjectId, Map resultHash) throws VPLMIntegException {
		
		
		
		// Nothing is registered unless the new sync config is enabled. Here the release check is
		// on the source object, not on the target relationship.
		if(VPLMIntegrationEnvVariable.isNewSyncConfig(context))
		{
			boolean needtoUpdate = true;		
	
				String current = "";
				String state = "SHARED";
				VPLMIntegTraceUtil.trace(context, "VPMUtil.manageModels\n");
				VPLMBusObject sourceObjectRef = new VPLMBusObject(context, VPMUtil.getPhysicalIdFromPLMID(sourceObjectId));
				try {
					StringList selects = new StringList();
					if (sourceObjectRef.exists()){
						//get value for current
						selects.add("current");
						current = sourceObjectRef.getSelectableValue("current");		
						state = sourceObjectRef.getSelectableValue("policy.property[state_Release].value");
					}
				}
				catch ( VPLMIntegException ex ) { throw ex; }   
				// As in manageModels, the update is skipped only when current equals the release
				// state. A missing source leaves current empty, so the update goes ahead.
				if (current.compareTo(state) == 0 ) {
					needtoUpdate = false;
				}
			
			if (needtoUpdate)
			{
				try {
					List<SyncMapCfgDataRel> listResult  = (List<SyncMapCfgDataRel>)resultHash.get("FROM_TO_IDS_LIST_REL");
					if (null == listResult) {
						listResult =  new ArrayList<>();
						resultHash.put("FROM_TO_IDS_LIST_REL", listResult);
					}
					// The relationship is keyed by its ADK id, and the target by the physical id
					// derived from its PLMID. Every failure is wrapped as VPLMIntegException.
					SyncMapCfgDataRel result = new SyncMapCfgDataRel(plmTargetRelationship.getIdForADK(), Boolean.FALSE);
					result.addTargetIdentifier(VPMUtil.getPhysicalIdFromPLMID(targetObjectId));
					listResult.add(result);
				} catch (Exception e) {
					throw new VPLMIntegException(e);
				}
			}
			
		}
	}

	
	/** 
	 * Add the source / target model synchronization to the result hash
	 */
	private static void getSourceObjModelsAndSetInTargetUpdateMap(Context context, VPLMBusObject sourcePPId, VPLMBusObject targetPPId , Map HMResult, boolean isCPL) throws VPLMIntegException  {
		
			try {
				SyncMapCfgDataBus sysncSourceTarget;
				List<SyncMapCfgDataBus> listResult  = (List<SyncMapCfgDataBus>)HMResult.get("FROM_TO_IDS_LIST_BO");
				if (null == listResult) {
					listResult =  new ArrayList<>();
					HMResult.put("FROM_TO_IDS_LIST_BO", listResult);
				}
				// The source model is keyed by its ADK id and the target by its physical id. Each
				// call appends a new entry; an existing entry for the same source is not merged.
				sysncSourceTarget = new SyncMapCfgDataBus(sourcePPId.getIdForADK(), isCPL);
				sysncSourceTarget.addTargetIdentifier(targetPPId.getIdPhysical());
				listResult.add(sysncSourceTarget);
				
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		
	}


	/**
	 * Add to Reference Map
	 *
	 * @param context
	 * @param newReferencedModelIdsList
	 * @param sourcePPId
	 * @param config
	 */
	private static void addReferencedModelIds(Context context, List<String> newReferencedModelIdsList, VPLMBusObject sourcePPId, Hashtable config) throws VPLMIntegException {
		try {
		// Referenced models are collected per source model. Repeated calls add to the same set and
		// do not replace it.
		Map<VPLMBusObject, Set<VPLMBusObject>> referencedModelsMaps = (Map<VPLMBusObject, Set<VPLMBusObject>>) config.get("REFERENCED_MODEL_IDS");
		if (null == referencedModelsMaps)
		{
			referencedModelsMaps = new HashMap<>();
			config.put("REFERENCED_MODEL_IDS", referencedModelsMaps);
		}
		final Set<VPLMBusObject> newRefencedModelBusObjects = VPLMIntegConfigurationUtilities.convertIDListToVPMBusObjList(context,newReferencedModelIdsList);
		addModelIdsToMap(sourcePPId, newRefencedModelBusObjects, referencedModelsMaps);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Convert each id of the list to a VPLMBusObject
	 * 
	 * @param context
	 * @param ids
	 * @return set of VPLMBusObject, null if ids is null
	 */
	public static Set<VPLMBusObject> convertIDListToVPMBusObjList(final Context context, final List<String> ids) throws VPLMIntegException {
		// Returns null, not an empty set, when ids is null. Callers that add the result to a set
		// depend on ids being non-null.
		Set<VPLMBusObject> busObjList = null;
		if(null != ids) {
			busObjList = new HashSet<>(ids.size());
			for (final String id : ids) {							
				final VPLMBusObject	busObj = new VPLMBusObject (context, id);				
				busObjList.add(busObj);			
			}
		}
		return busObjList;
	}

	
	/**
	 * Add BusinessObjects to the set mapped to the given BusinessObject
	 * 
	 * @param vplmBusObj -- key BusinessObject
	 * @param ids -- BusinessObjects to be added
	 * @param map -- Map
	 */
	private static void addModelIdsToMap(VPLMBusObject vplmBusObj, final Set<VPLMBusObject> ids, Map<VPLMBusObject, Set<VPLMBusObject>> map) {
		// The set for a key is created on first use and only grows afterwards.
		Set<VPLMBusObject> busObjList = map.get(vplmBusObj);
		if(null == busObjList){
			busObjList = new HashSet<>();
			map.put(vplmBusObj, busObjList );
		}
		busObjList.addAll(ids);
	}


	/**
	 * Check if given effectivities are not equal
	 * 
	 * @param context
	 * @param info_relationship -- VPLMBusConnection
	 * @param newEBOMEffectivity -- String
	 * @param isSource -- boolean
	 * @return bReturn -- boolean
	 */
	private static boolean isEffectivityToUpdate(Context context, VPLMBusConnection info_relationship, String newEBOMEffectivity, boolean isSource) throws VPLMIntegException {
		boolean bReturn					= true;

		// A null or empty new effectivity counts as needing an update. The comparison runs only
		// when there is something to compare.
		if((newEBOMEffectivity != null) && (!newEBOMEffectivity.isEmpty())){
			String oldCfgEffectivity	= "";
			// The source side reads the PLM instance compiled form, and the target side reads
			// "Effectivity Compiled Form". Both are compared strictly, in the source expression
			// view.
			if(isSource) {
				oldCfgEffectivity = info_relationship.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_EFFECTIVITYCOMPLIEDFORM);
			} else {
				oldCfgEffectivity = info_relationship.getAttributeValue("Effectivity Compiled Form");
			}

			try {						
				final boolean eq = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context)).isStrictlyEqual(newEBOMEffectivity, oldCfgEffectivity, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE);
				if (eq) {
					bReturn = false;
					VPLMIntegTraceUtil.trace(context, "isEffectivityToUpdate effectivity is equal");
				} 
				else { 
					bReturn = true;
					VPLMIntegTraceUtil.trace(context, "isEffectivityToUpdate  effectivity is not equal");
				}

			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}

		return bReturn;
	}


	/**
	 * 
	 * Process the update of configuration and throw an error message in case of KO
	 * @param session
	 * @throws VPLMIntegException
	 */
	public static void processUpdateOfConfiguration(VPLMIntegCollaborationSession session) throws VPLMIntegException {
	
		// The session's result hash must be a Hashtable for this cast to succeed.
		processUpdateOfConfiguration(session.getContext(), (Hashtable) session.getResultHash(), session.getReporter());
	}

	/**
	 * Order matters here. Deleted connections are dropped first, and empty targets on model
	 * entries are filled in next. Only then is everything handed to the synchronization service in
	 * a single call. Missing lists are treated as empty, so the service is always called when it
	 * can be created.
	 */
	public static void processUpdateOfConfiguration(Context context, Hashtable resultHash,	VPLMIntegrationReporter reporter) throws VPLMIntegException {
		List<SyncMapCfgDataBus> syncMapCfgDataList = (List<SyncMapCfgDataBus>)resultHash.get("FROM_TO_IDS_LIST_BO");
		List<SyncMapCfgDataRel> syncMapCfgDataListRel = (List<SyncMapCfgDataRel>)resultHash.get("FROM_TO_IDS_LIST_REL");
		if(syncMapCfgDataList == null) syncMapCfgDataList = new ArrayList<>();
		if(syncMapCfgDataListRel == null) syncMapCfgDataListRel = new ArrayList<>();	
		final Set<VPLMBusConnection> listDeletedConnections = (Set<VPLMBusConnection>)resultHash.get("DELETED_INSTANCES");
		// A relationship entry whose source connection appears in DELETED_INSTANCES is removed
		// through the iterator. Removing it any other way while looping would throw a concurrent
		// modification error.
		if(null != syncMapCfgDataListRel && !syncMapCfgDataListRel.isEmpty() &&  null != listDeletedConnections && !listDeletedConnections.isEmpty()) {
			for(final Iterator<SyncMapCfgDataRel> iterator = syncMapCfgDataListRel.iterator(); iterator.hasNext();) {
				final SyncMapCfgDataRel syncCfgRel = iterator.next();
				final String idConnection = syncCfgRel.getSourceIdentifier();
				final VPLMBusConnection vplmBusConnection = new VPLMBusConnection(context, idConnection);
				if(null != listDeletedConnections && listDeletedConnections.contains(vplmBusConnection)) {//The connection is deleted, no more need to process it
					iterator.remove();
				}
			}
		}
		// This runs only when phantom config is off. A model entry with no target borrows the
		// targets already registered for its nearest non-phantom parents. This has to happen
		// before the service call, or the entry would reach the service with no target.
		if(!VPLMIntegrationEnvVariable.isPhantomConfig(context) && null != syncMapCfgDataList && !syncMapCfgDataList.isEmpty()){
			for(final SyncMapCfgDataBus syncMapCfg : syncMapCfgDataList) {
				final List<String> targetIdentifiers = syncMapCfg.getTargetIdentifiers();
				final String phantomModelKey = syncMapCfg.getSourceIdentifier();
				if(null == targetIdentifiers || targetIdentifiers.isEmpty() ){//No target is defined => we need to compute the parents of current model and their associated Model.
					final VPLMBusObject parentObj = new VPLMBusObject(context, phantomModelKey);
					final List<VPLMBusObject> listParents = new ArrayList<>();
					VPLMIntegConfigurationUtilities.getNonPhantomParent(parentObj, listParents);//call recursive method to provide the List  of each parent which is not recognize as a VPLM Phantom Reference
					for(final VPLMBusObject parent : listParents) {
						final List<String> listSourceIds = VPLMIntegConfigurationUtilities.getTargetsNonPhantomParent(parent,resultHash);
						if(null == listSourceIds) continue;
						for(final String id : listSourceIds) {
							syncMapCfg.addTargetIdentifier(id);
						}
					}
				}
			}
		}
		
		IConfigSynchronizeServices configServices;
			try {
				final IConfigSynchronizeServices serviceFactory = IConfigSynchronizeServicesFactory.getSynchronizationServices();
				configServices = serviceFactory;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException  | ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException e) {
				throw new VPLMIntegException(e);
			}
			if (configServices != null) {
				try {
					SyncCfgReport synCfgReport = null;
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigurationUtilities.processUpdateOfConfiguration",configServices.getClass().getName() + ".SynchronizeConfiguration", context, syncMapCfgDataListRel, syncMapCfgDataList);
					//nominal mode or change control mode
					String changeControlCfgMode = null;
					String changeIDRef = null;								
					changeControlCfgMode = context.getCustomData("ON_CHANGE_CONTROL");
					changeIDRef = context.getCustomData("ChangeIDToUpdateEffectivityUnderCA");
					// Change-control mode needs both things: ON_CHANGE_CONTROL must parse as true
					// (case-insensitive), and a change ID must be present. Otherwise the nominal
					// synchronization is used.
					if (changeControlCfgMode != null && Boolean.parseBoolean(changeControlCfgMode) && changeIDRef != null) {
						VPLMIntegTraceUtil.trace(context, "VPLMIntegConfigurationUtilities >> configServices.synchronizeConfigurationWithoutPendingCA with changeID "+changeIDRef);
						synCfgReport = configServices.synchronizeConfigurationWithoutPendingCA(context, syncMapCfgDataListRel, syncMapCfgDataList, changeIDRef);
					} else {
						VPLMIntegTraceUtil.trace(context, "VPLMIntegConfigurationUtilities >> configServices.synchronizeConfiguration");
						synCfgReport = configServices.SynchronizeConfiguration(context, syncMapCfgDataListRel, syncMapCfgDataList);
					}
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigurationUtilities.processUpdateOfConfiguration",configServices.getClass().getName() + ".SynchronizeConfiguration");
					
					// This step handles the report. Nodes without targets are skipped. The first
					// KO node aborts with an exception, so nodes after it are not looked at. A
					// successful relationship adds a success message to the report. A successful
					// model adds nothing.
					if(synCfgReport != null) {
						List<SyncMapCfgStatus> allNodes = (List<SyncMapCfgStatus>) (List) synCfgReport.getAllSyncNodeData();
						for(SyncMapCfgStatus node:allNodes) {
							final SyncMapCfgData data = node.getSyncMapCfgData();
							List<String> targets = data.getTargetIdentifiers();
							
							if(targets == null || targets.isEmpty())
								continue;
							final String update = node.getStatus();
							if(data.isRelationship()) {
								if(update.equals("KO")) {
									//add error message in hashtable
									String transMessage = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource","emxVPLMSynchro.Error.EffectivityUpdate", 
											new Object[]{new VPLMBusConnection(context, targets.get(0)),node.getMessage()}
											);
									
									throw new VPLMIntegException(transMessage);
									
								}
								if(update.equals("OK"))
									reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.EffectivityUpdate", new Object[]{});
								
							} else {
								if (update.equals("KO")) {
									//Add error in report
									String transMessage = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource","emxVPLMSynchro.Error.ModelUpdate", 
											new Object[]{new VPLMBusObject(context, targets.get(0)),node.getMessage()}
											);
									
									throw new VPLMIntegException(transMessage);
								}
							}
							
						}
					}
					
				} catch (Exception e) {					
					// Every failure in this block, including the KO exceptions thrown above,
					// leaves wrapped in a new VPLMIntegException.
					throw new VPLMIntegException(e);
				}
			}
		
		
	}
	
	/**
	 * Get the first non phantom parents of the given object
	 *
	 * @param sourceObjId -- VPLMBusObject
	 * @param out -- List filled with the non phantom parents
	 */
	public static void getNonPhantomParent(VPLMBusObject sourceObjId, List<VPLMBusObject> out) throws VPLMIntegException {
		
		// This walks up VPM instance links through phantom references until it reaches non-phantom
		// ones. A non-phantom ancestor reachable by two paths is added twice, because out is a
		// List. A null object or a null list does nothing.
		if(sourceObjId != null && out != null)
		{

			final Map<VPLMBusObject, VPLMBusConnection> relMap = (Map) sourceObjId.getIngoingRelatedObjects(IRPCNaming.REL_VPM_INSTANCE,null, IRPCNaming.TYPE_VPMREFERENCE, null);
			final Set<Entry<VPLMBusObject, VPLMBusConnection>> entrySet = relMap.entrySet();
			for(final Entry<VPLMBusObject, VPLMBusConnection> entry : entrySet) {
				final VPLMBusObject sourceParent = entry.getKey();
				if(!VPLMIntegSynchronizerObject.isPhantomInVPLM(sourceParent)) {
					out.add(sourceParent);
				} else {
					getNonPhantomParent(sourceParent, out);
				}
			}
		}
	}
	
	/**
	 * The result can be null when the list is missing or empty, when no entry matches, or when the
	 * matched entry has no targets. The loop stops at the first entry whose source matches the parent's ADK id.
	 */
	public static final List<String> getTargetsNonPhantomParent(VPLMBusObject sourceParent, Hashtable resultHash)  throws VPLMIntegException {
		
		List<String > listReturn = null;
		
		final List<SyncMapCfgDataBus> list = (List<SyncMapCfgDataBus>) resultHash.get("FROM_TO_IDS_LIST_BO");
		if(null != list && !list.isEmpty()) {
			int i = 0;
			String sourceBOId = sourceParent.getIdForADK();
			String sourceIdInTuple = "";
			
			SyncMapCfgDataBus syncMapCfgData = null;
			while(!sourceBOId.equals(sourceIdInTuple) && i < list.size()) {
				syncMapCfgData = list.get(i);
				sourceIdInTuple = syncMapCfgData.getSourceIdentifier();
				i ++;
			}
			if(null != syncMapCfgData && sourceBOId.equals(sourceIdInTuple)) {
				listReturn = syncMapCfgData.getTargetIdentifiers();
			}
		}
		return listReturn;
	}
	
	
	/**
	 * Check if given relationship has an effectivity
	 * 
	 * @param context
	 * @param connection -- VPLMBusConnection
	 * @return retValue -- boolean
	 */
	private static boolean hasEffectivity(final Context context , final VPLMBusConnection connection) throws VPLMIntegException {

		boolean retValue = false;

			// For a VPM instance, the stored flag decides. Boolean.valueOf returns false for any
			// text other than "true", ignoring case. For a relationship carrying the Effectivity
			// Framework interface, a non-empty binary expression counts as having an effectivity.
			// Any other connection returns false.
			if(connection.matchWithTypes(IRPCNaming.REL_VPM_INSTANCE))
				retValue = Boolean.valueOf(connection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_HASCONFIGEFFECTIVITY)) ;
			else if(connection.getInterfaces().contains("Effectivity Framework")) {
				final String newEBOMEffectivity = connection.getAttributeValue("Effectivity Expression Binary");
				retValue = (newEBOMEffectivity != null && !newEBOMEffectivity.isEmpty());
			}
			
		return retValue;
	}


	/**
	 * Add model BusinessObjects to attach for the given BusinessObject
	 * 
	 * @param context
	 * @param ids -- BusinessObjects to be added
	 * @param vplmBusObj -- key BusinessObject
	 * @param resultHash -- Map
	 */
	private static void addModelIdsToAttach(Context context, Set<VPLMBusObject> ids, VPLMBusObject vplmBusObj, Map resultHash) throws VPLMIntegException {
		
		try {
		// Models to attach are accumulated per instance in MODEL_IDS_TO_ATTACH_MAP, which is
		// created on first use.
		Map<VPLMBusObject, Set<VPLMBusObject>> instancesModelToAttach = (Map<VPLMBusObject, Set<VPLMBusObject>>) resultHash.get("MODEL_IDS_TO_ATTACH_MAP");
		if (null == instancesModelToAttach) 
		{
			instancesModelToAttach = new HashMap<>();
			resultHash.put("MODEL_IDS_TO_ATTACH_MAP", instancesModelToAttach);
		}
		addModelIdsToMap(vplmBusObj, ids, instancesModelToAttach);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Add model BusinessObjects to detach for the given BusinessObject
	 * 
	 * @param context
	 * @param ids -- BusinessObjects to be added
	 * @param vplmObj -- key BusinessObject
	 * @param resultHash -- Map
	 */
	private static void addModelIdsToDetach(Context context, Set<VPLMBusObject> ids, VPLMBusObject vplmObj,Map resultHash) throws VPLMIntegException {
		try {
		// Models to detach are accumulated per object in MODEL_IDS_TO_DETACH_MAP, which is created
		// on first use.
		Map<VPLMBusObject, Set<VPLMBusObject>> instancesModelToDetach = (Map<VPLMBusObject , Set<VPLMBusObject>>) resultHash.get("MODEL_IDS_TO_DETACH_MAP");
		if (null == instancesModelToDetach) {
			instancesModelToDetach = new HashMap<>();
			resultHash.put("MODEL_IDS_TO_DETACH_MAP", instancesModelToDetach);
		}	
		addModelIdsToMap(vplmObj, ids, instancesModelToDetach);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
}
