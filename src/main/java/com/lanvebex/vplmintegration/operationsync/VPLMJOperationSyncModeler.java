/*
 * Sends object and navigation-relationship operations on to the matching method of an internal
 * modeler from VPLMJInternalOperationSyncFactory, but only when the context reports auto sync as
 * active; otherwise it writes a trace line and does nothing else. Around each internal call the
 * context holds the custom data key IS_IN_SYNC, set before the call and removed in a finally
 * block. Most String-argument methods call their Hashtable twin with null, so the internal modeler
 * then gets no selection map. The autoSynchronize methods return 0 whether or not sync ran, and
 * failures reach the caller only as exceptions.
 */
package com.lanvebex.vplmintegration.operationsync;

import com.lanvebex.vplmintegration.operationsync.factory.VPLMJInternalOperationSyncFactory;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJOperationSyncModeler;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Modeler entry point for propagating data model coarse-grained operations for synchronisation.
 *
 */
public class VPLMJOperationSyncModeler implements IVPLMJOperationSyncModeler {
	
	@Override
	public int autoSynchronizeObjectCreate(matrix.db.Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {

		// The auto-sync setting is read from the context on every call rather than kept here. When
		// it is off, nothing is synchronised and 0 is still returned.
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			// IS_IN_SYNC is set for the length of the internal call, so code reached from it can
			// see that it runs inside a synchronisation. The flag is removed when that call
			// ends, whether or not it throws.
			context.setCustomData("IS_IN_SYNC", "true");
			// The try opens only after the flag is set, so the finally block always has a flag to
			// remove.
			try {
			// The factory builds a fresh internal modeler by reflection on each call. A
			// VPLMIntegException it throws still passes through the finally block, so the flag is
			// cleared before the exception leaves.
			IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
        	// The third argument is null on every internal call in this class. The caller's
        	// selection map always goes in fourth place.
        	operationSyncMod.operationSynchObjectCreate(context, businessObjectList, null, mSelectObjInfos);
			} finally {
        	context.removeFromCustomData("IS_IN_SYNC");
			}
		} else {
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		// The result is 0 on both paths. The trace line is the only sign that sync was skipped.
		return 0;
	}


	@Override
	public int autoSynchObjectCreate(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
		// The String argument is not passed on. The Hashtable overload runs with null, so create
		// is synchronised with no selection info.
		return autoSynchronizeObjectCreate(context, businessObjectList, null);
	}


	@Override
	public int autoSynchronizeObjectRevise(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {
		
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			// indicate to the context that we are in a synch operation
			context.setCustomData("IS_IN_SYNC", "true");
			// Revise uses the same wrapping as create. If the internal revise throws, the
			// exception reaches the caller after IS_IN_SYNC has already been removed from the
			// context.
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// The business object list goes through unchanged. Nothing here checks it for null
				// or emptiness.
				operationSyncMod.operationSynchObjectRevise(context,businessObjectList,null,mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
		} else {
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		return 0;
		
	}
	

	@Override
	public int autoSynchObjectRevise(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
		// Delegates with null selection info, as the create overload does.
		return autoSynchronizeObjectRevise(context, businessObjectList, null);
	}
		
	@Override
	public int autoSynchronizeObjectMinorRevise(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {

		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// Minor revise has its own internal entry point, separate from revise, but the
				// same flag handling.
				operationSyncMod.operationSynchObjectMinorRevise(context,businessObjectList,null,mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
		} else {
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		return 0;
		
	}

	@Override
	public int autoSynchObjectMinorRevise(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
		return autoSynchronizeObjectMinorRevise(context, businessObjectList, null);
	}


	@Override
	public int autoSynchronizeObjectClone(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {
	
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// The clone call reaches the internal modeler with the list as given and null as
				// the third argument.
				operationSyncMod.operationSynchObjectClone(context,businessObjectList,null,mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
		} else{
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		return 0;
		
	}
	
	@Override
	public int autoSynchObjectClone(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
	        return autoSynchronizeObjectClone(context, businessObjectList, null);
	}


	@Override
	public int autoSynchronizeObjectGenericModifyObject(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// Generic object modification follows the same set, call, remove order.
				operationSyncMod.operationSynchObjectGenericModifyObject(context,businessObjectList,null,mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
		} else {
			// Every method writes the same trace text, so a skipped call does not record which
			// operation it was.
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		return 0;
	}

	@Override
	public int autoSynchObjectGenericModifyObject(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
	        return autoSynchronizeObjectGenericModifyObject(context, businessObjectList, null);
	}


	@Override
	public int autoSynchronizeNavRelAdd(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {
	
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// Adding a navigation relationship takes a plain list, like the object operations.
				operationSyncMod.operationSynchNavRelAdd(context,businessObjectList,null,mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
		} else{
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
		
		return 0;
		
	}

	@Override
	public int autoSynchNavRelAdd(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
	        return autoSynchronizeNavRelAdd(context, businessObjectList, null);
	}


	@Override
	public int autoSynchronizeNavRelReplace(Context context, Map<String, String> businessObjectList,Hashtable<String, Object> mSelectObjInfos)
			throws Exception {

		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// Unlike the list-based methods, this one takes a String-to-String map and passes
				// it straight to the internal replace call. Its entries are not read here.
				operationSyncMod.operationSynchNavRelReplace(context, businessObjectList, null, mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
			
		} else {
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
			
		return 0;
	}

	@Override
	public int autoSynchNavRelReplace(Context context, Map<String, String> businessObjectList,  String mSelectObjInfos) throws Exception {
	        return autoSynchronizeNavRelReplace(context, businessObjectList, null); 
	}


	@Override
	public int autoSynchronizeNavRelsRemove(Context context, Map<String, List<String>> businessObjectList,Hashtable<String, Object> mSelectObjInfos) throws Exception {
		
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// The map values are lists, so one key can carry several entries in a single
				// remove call. They reach the internal modeler unchanged.
				operationSyncMod.operationSynchNavRelsRemove(context, businessObjectList, null, mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
			
		} else {
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
			
		return 0;
		
	}

	@Override
	public int autoSynchNavRelsRemove(Context context, Map<String, List<String>> businessObjectList,  String mSelectObjInfos) throws Exception {
	        // Delegates to the map-of-lists remove with null selection info.
	        return autoSynchronizeNavRelsRemove(context, businessObjectList, null);
	}


	@Override
	public int autoSynchNavRelRemove(Context context, Map<String, String> businessObjectList,  String mSelectObjInfos) throws Exception {
		return 1;
	}


	@Override
	public int autoSynchronizeNavRelGenericModify(Context context, List<String> businessObjectList,
			Hashtable<String, Object> mSelectObjInfos) throws Exception {
		
		// Check if auto sync is active
		if(VPLMIntegrationEnvVariable.isAutoSyncActive(context)) {
			
			context.setCustomData("IS_IN_SYNC", "true");
			try {
				IVPLMJInternalOperationSyncModeler operationSyncMod = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();
				// Generic relationship modification takes a list and is wrapped with the
				// IS_IN_SYNC flag like the rest.
				operationSyncMod.operationSynchNavRelGenericModify(context, businessObjectList, null, mSelectObjInfos);
			} finally {
				context.removeFromCustomData("IS_IN_SYNC");
			}
			
		} else{
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> Operation Collaboration is not enabled");
		}
			
		return 0;
		
	}

	@Override
	public int autoSynchNavRelGenericModify(Context context, List<String> businessObjectList,  String mSelectObjInfos) throws Exception {
	        // Delegates with null selection info, as the other String overloads do.
	        return autoSynchronizeNavRelGenericModify(context, businessObjectList, null);
	}

	
}
