package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject.StructureTypes;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncFactory;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncInterface;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncInterface;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * Structure synchronization engine: synchronizes each object of IDLIST and its structure down to SYNC_DEPTH levels,
 * through the object and relationship synchronization adapters, then commits and reports.
 */
public class MdCollabSynchronizeEngine {

	private final boolean fromVPM;
	private List<String> idList = new ArrayList<>();
	private int syncDepth = 0;
	private boolean transferControl = false;
	private VPLMIntegCollaborationSession session = null;
	private final VPLMIntegrationReporter reporter = new VPLMIntegrationReporter(true, false);
	private final Map resultHash = new Hashtable();
	/** Synchronized objects with the information on their mapped object. */
	private final Map<VPLMBusObject, Map> mappedObjects = new LinkedHashMap<>();
	private final Map<VPLMBusObject, Set<VPLMBusObject>> processedObjects = new HashMap<>();
	/** Mapped VPM references whose control is transferred to VPM at the end of the run. */
	private final Set<VPLMBusObject> toTransfer = new LinkedHashSet<>();

	MdCollabSynchronizeEngine(boolean fromVPM) {
		this.fromVPM = fromVPM;
	}

	/**
	 * Reads the packed arguments (IDLIST, SYNC_DEPTH, SYNC_AND_TRANSFER, vplmContext, ON_CHANGE_CONTROL) and opens the
	 * collaboration session.
	 */
	@SuppressWarnings("unchecked")
	public void initialize(Context context, String[] packedArgs) throws VPLMIntegException {
		try {
			Map<String, Object> args = (Map<String, Object>) JPO.unpackArgs(packedArgs);
			idList = new ArrayList<>((List<String>) args.get("IDLIST"));
			syncDepth = Integer.parseInt(String.valueOf(args.getOrDefault("SYNC_DEPTH", "0")));
			transferControl = "give".equalsIgnoreCase((String) args.get("SYNC_AND_TRANSFER"));
			PLMCoreModelerSession coreSession = VPLMIntegSessionUtils.getSession(context, (String) args.get("vplmContext"));
			coreSession.openSession();
			VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) coreSession.getModeler(PLMxIntegUtilityModeler.class.getName());
			session = VPLMIntegCollaborationSession.getInstance(context, coreSession, paramObject, utilityModeler, reporter, reporter, resultHash);
			Map<String, String> onChangeControl = (Map<String, String>) args.get("ON_CHANGE_CONTROL");
			if (onChangeControl != null) {
				Map<String, List<VPLMBusEntity>> syncOnCCinfos = new HashMap<>();
				for (Map.Entry<String, String> entry : onChangeControl.entrySet()) {
					List<VPLMBusEntity> entities = new ArrayList<>();
					for (String id : entry.getValue().split(",")) {
						entities.add("entityCreatedUnderCA".equals(entry.getKey()) ? new VPLMBusObject(context, id) : new VPLMBusConnection(context, id));
					}
					syncOnCCinfos.put(entry.getKey(), entities);
				}
				session.setM_syncOnCCinfos(syncOnCCinfos);
			}
		} catch (VPLMIntegException e) {
			throw e;
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Synchronizes each root object, then its structure level by level down to SYNC_DEPTH; then writes the mapping
	 * connections and, for "give", transfers the control of the mapped VPM objects to VPM.
	 */
	public void execute(Context context) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabSynchronizeEngine.execute " + idList);
		for (String id : idList) {
			VPLMBusObject root = new VPLMBusObject(context, id);
			reporter.setCurrentRootID(root.getIdPhysical());
			if (synchronizeObject(context, root, null)) {
				synchronizeStructure(context, root, 1);
			}
			IVPLMIntegSynchronizer dedicated = getDedicatedSynchronizer(context, root);
			if (dedicated != null) {
				dedicated.initialize(session, resultHash);
				dedicated.synchronize(root);
			}
		}
		// The mapping connections registered by the structure synchronization (e.g. EBOM to VPMInstance) are written
		if (!VPLMIntegSynchronizationCnxInfo.isSynchronizationCnxsLogMapEmpty(resultHash)) {
			VPLMxIntegrationUtilities.manageCommitSession(context, session.getCoreModelerSession());
			VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(context, resultHash);
		}
		// "give": the mapped VPM references of the synchronized Parts, with their instances, become VPM controlled
		for (VPLMBusObject reference : toTransfer) {
			VPMUtil.transferControlToVPM(session, reference);
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollabSynchronizeEngine.execute");
	}

	/**
	 * Commits and closes the collaboration session, and gives the report.
	 */
	public Map<String, Map<String, Object>> finalizeSync(Context context) throws VPLMIntegException {
		if (session != null) {
			try {
				try {
					VPLMxIntegrationUtilities.manageCommitSession(context, session.getCoreModelerSession(), resultHash);
				} finally {
					session.getCoreModelerSession().closeSession(true);
				}
			} catch (VPLMIntegException e) {
				throw e;
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}
		return reporter.getDetailedMessageReport(context);
	}

	private boolean synchronizeObject(Context context, VPLMBusObject object, VPLMBusObject parent) throws VPLMIntegException {
		if (mappedObjects.containsKey(object)) {
			return true;
		}
		VPLMIntegObjectSyncInterface adapter = new VPLMIntegObjectSyncFactory().getObjectSyncAdapter(context, object, null, false, session.getSyncOnCCinfos());
		if (adapter == null) {
			return false;
		}
		String[] errorMsg = new String[1];
		// The engine runs for the web commands (change collaboration, repair): the client type is "WEB"
		if (!adapter.isObjectSynchronizable(context, transferControl, "WEB", errorMsg)) {
			throw new VPLMIntegException(errorMsg[0]);
		}
		if (!adapter.isToBeSynchronized(session, object)) {
			return false;
		}
		// The full path (false: not yet synchronized in this run): synchronize under the parent, whose configuration
		// the adapter checks (none for a root), then write the mapping connections
		Map mappedInfo = adapter.synchronizePreviousRevision(session, parent, null, processedObjects, false, null);
		if (mappedInfo == null) {
			return false;
		}
		mappedObjects.put(object, mappedInfo);
		if (transferControl && !fromVPM && !adapter.getControlStatus()) {
			toTransfer.add((VPLMBusObject) mappedInfo.get("MAPPED_BUSINESS_OBJECT"));
		}
		return true;
	}

	private void synchronizeStructure(Context context, VPLMBusObject parent, int level) throws VPLMIntegException {
		Map<VPLMBusObject, Set<VPLMBusConnection>> children = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context,
				session.getParamObject(), parent, false, null, null);
		VPLMIntegRelationshipSyncFactory factory = new VPLMIntegRelationshipSyncFactory();
		VPLMIntegRelationshipSyncInterface relationshipAdapter = factory.getRelationshipSyncAdapter(
				StructureTypes.getStructureType(context, session.getParamObject(), parent));
		if (level > syncDepth || relationshipAdapter == null) {
			// A synchronized child that is a leaf on its side keeps no structure below its mapped object
			if (level > 1 && children.isEmpty() && relationshipAdapter != null) {
				Set<VPLMBusObject> leaf = new HashSet<>();
				leaf.add(parent);
				relationshipAdapter.synchronizeStructureBelowLeafChildren(session, leaf, mappedObjects, false);
			}
			return;
		}
		Map<VPLMBusObject, Set<VPLMBusConnection>> synchronizedChildren = new HashMap<>();
		for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> child : children.entrySet()) {
			if (synchronizeObject(context, child.getKey(), parent)) {
				synchronizedChildren.put(child.getKey(), child.getValue());
			}
		}
		Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> navigationRelations = new HashMap<>();
		navigationRelations.put(parent, synchronizedChildren);
		relationshipAdapter.synchronizeNavigationRelations(session, navigationRelations, mappedObjects, new HashMap<>(), !fromVPM, false, false);
		for (VPLMBusObject child : synchronizedChildren.keySet()) {
			synchronizeStructure(context, child, level + 1);
		}
	}

	private IVPLMIntegSynchronizer getDedicatedSynchronizer(Context context, VPLMBusObject root) {
		try {
			return VPLMIntegSyncFactory.getSynchronizer(context, root);
		} catch (VPLMIntegException e) {
			// No dedicated synchronizer is mapped for this type: the adapters did the work
			return null;
		}
	}
}
