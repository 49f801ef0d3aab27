/*
 * Synchronizes objects that come under change control with their mapped counterparts, and manages
 * the authoring lock on mapped relationships. postProcessingSync is the main entry: it filters the
 * impacted physical ids to supported kinds and adds owners from ConfiguredDelete operations. It
 * then marks each change action with the CollabUnifiedChangeItf interface and a sync date, and
 * runs syncOnChangeControlActivation. That step fills the shared eventsMap from the realized
 * operations, locks the mapped objects and connections, and runs the synchronize engines in both
 * directions before authoring locks are set. Other public methods serve separate flows: releasing
 * and restoring authoring locks, stacking-aware synchronize, and promotion or cancel checks driven
 * by the change log and the dependency graph.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedOperation;
import com.lanvebex.enovia.changedependencies.factory.ChangeDependenciesFactory;
import com.lanvebex.enovia.changedependencies.interfaces.IChangeDependenciesGraph;
import com.lanvebex.enovia.changedependencies.interfaces.IChangeDependenciesGraphNode;
import com.lanvebex.enovia.changedependencies.interfaces.IChangeDependencyLink;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.sdk.VPLMIntegBulkException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncAdapterVPMOnOff;
import com.lanvebex.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.engine.MDCollabSynchronizeEngineFactory;
import com.calnera.vplmintegration.engine.MdCollabSynchronizeEngine;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMxIntegrationPublicUtilities;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Relationship;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMJChangeCollaborationModeler implements IVPLMJChangeCollaborationModeler{


	/**
	 * Map of operation Name and Target physical IDS
	 */
	private HashMap<String, String> eventsMap = new HashMap();


	/** The Constant VPLMInteg_AuthoringLock_ITF. */
	public static final String VPLMInteg_AuthoringLock_ITF = "VPLMIntegAuthoringLock";

	/** The Constant VPLMInteg_AuthoringLock_ATTR. */
	public static final String VPLMInteg_AuthoringLock_ATTR = "authorable";
	
	/** The Constant VPLMInteg_AuthoringLock_CAID. */
	public static final String VPLMInteg_AuthoringLock_CAID = "controllingchangeid";
	/**
	 * Called after impacted objects are set in ChangeLog
	 * Sync objects under change control
	 * 
	 * @param context
	 * @param changeActionIds
	 * @param operationsFromChangeLog
	 * @param objectsToSetChangeControl
	 * 
	 * @return Map<String,String> : Mirror Object _ID ; Mirror Owner _ID
	 * for next step (setting change control)
	 * 
	 * @throws VPLMIntegException
	 */
	public Map <String,String> postProcessingSync(Context context, 
			List<String> changeActionIds,
			List<IRealizedOperation> operationsFromChangeLog,
			List<String> objectsToSetChangeControl) throws VPLMIntegException{

		// Used for traces only
		List <String> objectsToSetChangeControlTest = new ArrayList();
		// The operation names are gathered only for the trace below. A null operation list gives
		// an empty trace list and is otherwise handled further down.
		if (operationsFromChangeLog!=null)
		{
			for (IRealizedOperation operation : operationsFromChangeLog) {
				objectsToSetChangeControlTest.add(operation.getOperationName());
			}

		}
		if(objectsToSetChangeControl != null)
		{
			VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.postProcessingSync: newObjectsChangeControl physicalid = "+ objectsToSetChangeControl.toString());
		}			
		VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.postProcessingSync: operationsFromChangeLog operation name = "+ objectsToSetChangeControlTest.toString());



		Map<String,String> mirrorObjectsToSetChangeControl = new HashMap<String,String>();
		

		// With unified change off, the method returns an empty map and does nothing else: no
		// interface on the change action, no sync and no authoring lock.
		if(VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context) == false){
			VPLMIntegTraceUtil.trace(context, "postProcessingSync: Unified Change collaboration not activated");
			return mirrorObjectsToSetChangeControl;
		}

		// Works on a copy so the removeAll below leaves the caller's list untouched. A null input
		// becomes an empty list.
		List<String> mirrorObjectsChangeControl = objectsToSetChangeControl != null ? new ArrayList<String>(objectsToSetChangeControl) : new ArrayList<String>();

		// Sync CAD Types under CA or CC
		boolean eligibleSync = false;

		// Filter objects which are not of a supported type
		if (null != mirrorObjectsChangeControl && !mirrorObjectsChangeControl.isEmpty()) 
		{
			// container to keep ids to be removed, as objectsToSetChangeControl can not be modified while iterating in it
			List<String> excludedIds = new ArrayList<String>();
			// Each id is kept when it is a kind of VPMReference or Part (object) or VPMInstance or
			// EBOM (connection), and eligibleSync is raised. Any other id is set aside for
			// removal. Example: [partId, docId] keeps partId, drops docId, and eligibleSync is
			// true.
			for (String mirrorObject : mirrorObjectsChangeControl) {

				// Check if input Type corresponds to a supported type
				// VPMReference or Part
				if (VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, IRPCNaming.TYPE_VPMREFERENCE)
						|| VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, DomainConstants.TYPE_PART)) {
					eligibleSync = true;
					
				}
				// VPMInstance or EBOM
				else if (VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, IRPCNaming.REL_VPM_INSTANCE)
						|| VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, DomainConstants.RELATIONSHIP_EBOM)) {
					
					 	eligibleSync = true;
					
				}				
			
				else {
					excludedIds.add(mirrorObject);
				}
			}
			// Removal happens after the loop because removing from the list while iterating over
			// it with for-each would throw ConcurrentModificationException.
			mirrorObjectsChangeControl.removeAll(excludedIds);
		}
		// Owners taken before a ConfiguredDelete bypass the type filter above and alone can enable
		// the sync. Example: an empty impacted list with one "ConfiguredDelete" operation whose
		// before owner is P gives [P] and eligibleSync true. Inside a CA sync this set is always
		// empty.
		Set<String> confDeleteCaseObjects = processConfDeleteCase(context, operationsFromChangeLog);
		if(!confDeleteCaseObjects.isEmpty()){
			mirrorObjectsChangeControl.addAll(confDeleteCaseObjects);
			eligibleSync = true;
		}
		
		// When nothing is eligible, the change action is left untouched and an empty map is
		// returned.
		if(eligibleSync == true)
		{

			// set Unified Change CollabSync interface on CA
			if (null != changeActionIds && !changeActionIds.isEmpty() ) {
				
				// This must run before the sync. It records the change action's sync date, which
				// processOperationsFromChangeLog reads back to fetch Cut or Replace events.
				setCollabUnifiedChangeItfOnChangeAction(context, changeActionIds);
				
			}

			if(null != mirrorObjectsChangeControl && !mirrorObjectsChangeControl.isEmpty() )
			{							

				// Returned entries are mapped object physical id to source physical id. They are
				// used by the next step, which sets change control on the mirror side.
				mirrorObjectsToSetChangeControl = syncOnChangeControlActivation(context, changeActionIds, operationsFromChangeLog, mirrorObjectsChangeControl);

			}


			// Set authoring lock on the realized operations
			setAuthoringLockOnChangeOperations(context, operationsFromChangeLog);
		
	

			if(mirrorObjectsToSetChangeControl != null)
			{
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.postProcessingSync: mirrorObjectsToSetChangeControl = "+ mirrorObjectsToSetChangeControl.toString());
			}	
		}
		
		// Empty map when unified change is off, when nothing was eligible, or when no collaborated
		// object had a mapped counterpart.
		return mirrorObjectsToSetChangeControl;
	}	



	/**
	 * For each given id, looks up the mapped object and stores mapped physical id to input id. Ids
	 * without a mapping are left out, no type filter is applied, and no sync is run.
	 */
	public Map <String,String> retrieveMappedObjectIds(Context context, List<String> vplmChangeControlledObjects) throws VPLMIntegException{
		Map <String,String> mirrorObjectsToSetChangeControl = new HashMap<String,String>();

		if(VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context) == false){
			VPLMIntegTraceUtil.trace(context, "retrieveMappedObjectIds: Unified Change collaboration not activated");
			return mirrorObjectsToSetChangeControl;
		}

		// Duplicated mapped ids keep the last input id, because put overwrites the entry.
		for (String vplmObjectId : vplmChangeControlledObjects) {
			
			// Get Mapped Mirror Object of the one entering under Change
			VPLMBusObject input = new VPLMBusObject(context, vplmObjectId);
			VPLMBusObject correspondingObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, input);
			if (correspondingObject!=null){
				mirrorObjectsToSetChangeControl.put(correspondingObject.getIdPhysical(), vplmObjectId);
			}
		}

		return mirrorObjectsToSetChangeControl;
	}


	/**
	 * Set CollabUnifiedChangeItf interface on CA
	 * And capture sync date
	 * 
	 * @param context
	 * @param changeActionIds
	 * 
	 * @throws VPLMIntegException
	 */
	private void setCollabUnifiedChangeItfOnChangeAction(Context context, List<String> changeActionIds) throws VPLMIntegException{


		// Empty ids are skipped, and so are change actions that already carry the interface.
		// Because of this, a relaunched sync keeps the sync date set the first time.
		for (String changeActionId : changeActionIds) {

			// interface no already applied
			// avoid to reset sync date in case sync is relaunched
			if (!(changeActionId.isEmpty()) && !hasCACollabUnifiedChangeItf(context,changeActionId))
			{

				try {

					// Do Mql modification to avoid to modify CA state
					MqlUtil.mqlCommand(context, "mod bus $1 add interface $2", new String[] { changeActionId, "CollabUnifiedChangeItf" });


				} catch (FrameworkException e1) {

					e1.printStackTrace();
					// The first failing change action stops the loop, so later change actions in
					// the list get neither the interface nor a sync date.
					throw new VPLMIntegException("CollabUnifiedChangeItf not set correctly on the Change Action : " +changeActionId);  
				}


				// The sync date is the earliest "modified" value among this change action's
				// change-log events whose transaction stamp equals the context's current stamp.
				// Example: matching events at 10:05 and 10:02 plus one at 09:00 from another stamp
				// give 10:02.
				try {

					// Sync date is the earliest change log event of the current transaction

					// Get context TransactionCEStamp
					String currentCEStamp = context.getCEStamp();

					List<String> changeActionsList = new ArrayList();

					changeActionsList.add(changeActionId);

					// Retrieve info from ChangeLog for Change Action							
					LinkedList <VPLMJChangeLogEvent> changeLogEvents = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, "",changeActionsList);

					// Get info for the current TransactionCEStamp
					Date currentTransationDate = null ;

					// Events from other transactions are ignored, so a change action touched
					// earlier still gets the date of this transaction.
					for (VPLMJChangeLogEvent vplmJChangeLogEvent : changeLogEvents) {
						// Check TransactionCEStamp

						if (vplmJChangeLogEvent.getTransactionCEStamp().equals(currentCEStamp))
						{

							String modified = vplmJChangeLogEvent.getModified();

							// Parsed with the legacy Date(String) constructor, so the modified
							// text must be in a form that constructor accepts.
							Date date = new Date(modified);

							if(null == currentTransationDate)
							{
								currentTransationDate = date;
							}
							else
							{
								// Keeps the smaller of the running minimum and this event's date.
								if(currentTransationDate.after(date))
								{
									currentTransationDate = date;
								}

							}

						}

					}												

					// No change log event of the current transaction: use the current date
					if(null == currentTransationDate)
					{
						currentTransationDate = new Date();
					}

					//use DateFormatUtil to get a format known by the data base system
					String syncDate = DateFormatUtil.initDateFormat(context,Locale.US).format(currentTransationDate);

					VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler - date to set on CA : " +syncDate);

					// Set sync date on Change Action
					VPLMJChangeSynchronizer.setChangeCollaborationSyncDate(context, changeActionId , syncDate);

					// Set last stamp to null, no need to use it in case interface is created
					VPLMJChangeSynchronizer.setChangeCollaborationLastSyncCEStamp(context, changeActionId, null);					


				} catch (MatrixException e) {				

					e.printStackTrace();

					throw new VPLMIntegException("An error occured during setting sync date on Change Action");

				}	

			}

		}


	}

	/**
	 * Check if CA collab interface is set
	 * 
	 * @param context
	 * @param changeActionId
	 * @return boolean
	 */
	public static boolean hasCACollabUnifiedChangeItf(Context context, String changeActionId){

		try {

			// Tests with a substring match on the dump of all interface names on the business
			// object.
			String result = MqlUtil.mqlCommand(context, "print bus $1 select interface dump", new String[] { changeActionId });

			if(!result.contains("CollabUnifiedChangeItf")){

				return false;

			}
			else{
				
				return true;
			}						

		} catch (FrameworkException e) {

			// A failed query is reported as "no interface", so
			// setCollabUnifiedChangeItfOnChangeAction would try to add it and set the sync date
			// again.
			e.printStackTrace();
		}

		return false;
	}





	/**
	 * Called from post Process
	 * Consider impacted objects to do sync
	 * Consider realized operations to know which handler to call
	 * 
	 * @param context
	 * @param changeActionIds
	 * @param operationsFromChangeLog
	 * @param mirrorObjectsChangeControl
	 * 
	 * @return Map<String,String> : Mirror Object _ID ; Mirror Owner _ID
	 * for next step (setting change control)
	 * 
	 * @throws VPLMIntegException
	 */
	private  Map <String,String> syncOnChangeControlActivation(Context context, List<String> changeActionIds, List<IRealizedOperation> operationsFromChangeLog, List<String> mirrorObjectsChangeControl) throws VPLMIntegException{

		// Nothing is synchronized when the list is null or empty. Only the entry and exit traces
		// and an empty map remain in that case.
		VPLMIntegTraceUtil.traceMethodCall(context,
				"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", null, new Object[0]);
		
		if(mirrorObjectsChangeControl != null)
		{
			VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.syncOnChangeControlActivation: newObjectsChangeControl physicalid = "+ mirrorObjectsChangeControl.toString());
		}		

		Map <String,String> mirrorObjectsToSetChangeControl = new HashMap<String,String>();

		if(null != mirrorObjectsChangeControl && !mirrorObjectsChangeControl.isEmpty()){	


			Hashtable paramMap = null;

			List<String> oidsToLock = null;

			List<String> connectionIdsToLock = null;

			// Set once the "User Agent" context has been popped, so that the finally block pushes
			// it back.
			boolean contextPushed = false;

			// Holds the change id removed from the transaction, so the finally block can set it
			// back even if the sync fails.
			String changeToStoreInContext = null;

			try {
				
				
				// Connections are replaced by their backside object, and objects are kept as they
				// are. The set removes duplicates. Example: two EBOM connections from part A give
				// {A}.
				Set<String> objectsToSync = getConnRootToCollaborate(context, mirrorObjectsChangeControl)  ;

				// Get Bulk Objects Connroot Information
				List <String> objectsToSyncList = new ArrayList<String>();

				objectsToSyncList.addAll(objectsToSync);

				// Keeps only objects not yet under change control. For objects already controlled,
				// mapped counterparts that lack change control are repaired in the same call.
				Set <VPLMBusObject> objectToCollaborateWithStatus = processObjectsAlreadyChangeControlled(context, objectsToSyncList);
			
				// A fresh map per run, so events of an earlier call on the same instance do not
				// leak into this one.
				eventsMap = new HashMap();
				
				List<String> vpmObjectsToSync = new ArrayList<String>();
				List<String> dsObjectsToSync = new ArrayList<String>();	  

				paramMap = new Hashtable();				


				oidsToLock = new ArrayList();	

				connectionIdsToLock = new ArrayList();

				// Ingoing connections of the last processed mapped object
				Set <VPLMBusConnection> connectedConnections  = null ;

				// Shared parameters for every engine call below. IDLIST and SYNC_AND_TRANSFER are
				// overwritten before each call.
				paramMap.put("SYNC_DEPTH", "1");		
				paramMap.put("vplmContext", context.getRole());
				// Flag read through the context while the engines run. The finally block removes
				// it, including on failure.
				context.setCustomData("ON_CHANGE_CONTROL", "true");

				// Map not Empty => generate Op to call in sync 
				if(null != objectToCollaborateWithStatus && !objectToCollaborateWithStatus.isEmpty()){

					// Get operations from CA, as changelog impacted objects may not be up to date
					processOperationsFromChangeLog(context, operationsFromChangeLog, changeActionIds);

				}

				// The events are put into the parameters after being filled. The map stays empty
				// when every object was already change controlled, because the operations are then
				// not processed.
				paramMap.put("ON_CHANGE_CONTROL", eventsMap);
				
				// Routing by source kind and control side. A VPLM type under VPM control goes to
				// the VPM list with its own id, and otherwise to the other list with its mapped
				// id. A non-VPLM type under VPM control goes to the VPM list with its mapped id,
				// and otherwise to the other list with its own id.
				for (VPLMBusObject vplmObject : objectToCollaborateWithStatus) {

					boolean isVPLM = VPMUtil.isVPMControlledObject(context, vplmObject);

					VPLMBusObject mappindObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmObject);


					// Check DEC dependency case
					// Special filter for DEC dependency
					if (mappindObject == null) 
					{

						// An object without a mapping but with a connected DEC object is skipped
						// entirely. It is not routed, not locked and not used for the connection
						// pass.
						VPLMBusObject connectedDoc = MatrixUtil.getConnectedDECObject(context, vplmObject);

						if (connectedDoc!=null)	continue;

					}			
					
					
					// Source Object is a VPLM type
					
					if (IRPCNaming.isVPLMType( vplmObject)) {

						if (isVPLM)
							vpmObjectsToSync.add(vplmObject.getIdPhysical());
						else
							dsObjectsToSync.add(mappindObject.getIdPhysical());
					} 
					// Source Object is not a VPLM type
					else {
						if (isVPLM) 
						{
							vpmObjectsToSync.add(mappindObject.getIdPhysical());
						} 
						else {
							dsObjectsToSync.add(vplmObject.getIdPhysical());
						}

					}
					
					// Add ids to lock for mapped object and its connections
					if(mappindObject != null)
					{
						
					
						// The mapped object and the source's ingoing navigation connections are
						// collected for row locks taken before the engines run.
						oidsToLock.add(mappindObject.getIdPhysical());
						
						// Get ingoing connections of source object, for sync of mapped connection ENOVIA => CATIA
						// Get Relationship based on Type of vplmObject

						// Get Mapping relation from VPLMIntegration portal
						connectedConnections = (Set<VPLMBusConnection>) (Set) vplmObject.getIngoingConnections(VPLMIntegParamObject
								.getInstance(context,"VPLMInteg-SynchParameters", "vplm")
								.getNavigationRelation(context, vplmObject.getBasicTypeName()), null);

						for (VPLMBusConnection vplmBusConnection : connectedConnections) {
							connectionIdsToLock.add(vplmBusConnection.getIdPhysical());
						}
					}

				}

				// Lock connections of objects having mapped object
				if(!connectionIdsToLock.isEmpty())
				{
					// Connections are locked before objects. Each lock call starts an update
					// transaction first when none is active.
					String[] connectionsToLock = connectionIdsToLock.toArray(new String[connectionIdsToLock.size()]);


					if(!context.isTransactionActive())
					{
						context.start(true);
					}

					VPLMIntegTraceUtil.traceMethodCall(context,
							"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", "Relationship.lockForUpdate", new Object[0]);					

					VPLMIntegTraceUtil.traceMethodCall(context,
							"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", "Relationship.lockForUpdate", new Object[]{"connectionsToLock= "+Arrays.toString(connectionsToLock)});
					
					// Locks all collected connection ids in one call.
					Relationship.lockForUpdate(context, connectionsToLock);

					VPLMIntegTraceUtil.traceMethodReturn(context,
							"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", "Relationship.lockForUpdate", new Object[0]);
					
				}

				// Lock mapped objects
				if(!oidsToLock.isEmpty())
				{
					String[] objectsToLock = oidsToLock.toArray(new String[oidsToLock.size()]);

					if(!context.isTransactionActive())
					{
						context.start(true);
					}
					
					VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.syncOnChangeControlActivation: objectsToLock= "+Arrays.toString(objectsToLock));					

					VPLMIntegTraceUtil.traceMethodCall(context,
							"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", "BusinessObject.lockForUpdate", new Object[0]);					
					
					
					// Locks all mapped objects in one call, inside the same transaction as the
					// connection locks.
					BusinessObject.lockForUpdate(context, objectsToLock);
					
					VPLMIntegTraceUtil.traceMethodReturn(context,
							"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", "BusinessObject.lockForUpdate", new Object[0]);
					
				}				

				// retrieve User
				String user = context.getUser();	
				// Under "User Agent" the context is popped so the engines run as the previous
				// user. The finally block pushes it back.
				if (user.equalsIgnoreCase("User Agent"))
				{	

					ContextUtil.popContext(context);
					contextPushed =true;

				}


				try {

					// Set ChangeIdToUpdateEffectivityUnderCA to first CA in Input List for Change Control Sync purpose instead of setting a ContextChange
					// in case of multiple CA, it is only used for effectivityChange
					if (changeActionIds !=null && !changeActionIds.isEmpty())
					{

						// The first change action id serves as effectivity change for the engines.
						// It is replaced just below when a change is active on the context.
						context.setCustomData("ChangeIDToUpdateEffectivityUnderCA",changeActionIds.get(0));
					}

					// Unset change from context
					IChangeActionServices changeActionServices = ChangeActionFactory
							.CreateChangeActionFactory();
					// The active change is taken off the transaction for the engine run, and its
					// id replaces the custom data above. The finally block removes the custom data
					// and sets the change back.
					String changeIdInContext = changeActionServices.getActiveChangeOnContext(context);
					if(changeIdInContext != null && !changeIdInContext.isEmpty())
					{
						context.setCustomData("ChangeIDToUpdateEffectivityUnderCA",changeIdInContext);					
						changeActionServices.unsetChangeOnTransaction(context);
						changeToStoreInContext = changeIdInContext;

					}

				} catch (Exception e) {
					throw new VPLMIntegException(e);
				}

				// First pass, engine "VPLM" with SYNC_AND_TRANSFER "No". Each engine is used as
				// initialize, execute, then finalizeSync, in that order.
				if (!vpmObjectsToSync.isEmpty()) {
					paramMap.put("SYNC_AND_TRANSFER", "No");
					paramMap.put("IDLIST", vpmObjectsToSync);

					MdCollabSynchronizeEngine engineVPMtoMX = MDCollabSynchronizeEngineFactory
							.getSynchronizerEngine(context, "VPLM");

					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: engineVPMtoMX.initialize(context, "+paramMap.toString());	
					engineVPMtoMX.initialize(context, JPO.packArgs(paramMap));

					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: Calling engineVPMtoMX.execute(context, "+paramMap.toString());		
					engineVPMtoMX.execute(context); 

					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: << engineVPMtoMX.execute");
					engineVPMtoMX.finalizeSync(context);					


				}

				// Second pass, engine "MATRIX_API" with SYNC_AND_TRANSFER "give", over the objects
				// routed to the other side.
				if (!dsObjectsToSync.isEmpty()) {
					paramMap.put("SYNC_AND_TRANSFER", "give");
					paramMap.put("IDLIST", dsObjectsToSync);

					MdCollabSynchronizeEngine engineMXtoVPM = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context,
							"MATRIX_API");

					
					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: engineMXtoVPM.initialize(context, "+paramMap.toString());		
				
					engineMXtoVPM.initialize(context, JPO.packArgs(paramMap));

					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: Calling engineMXtoVPM.execute(context, "+paramMap.toString());							
					engineMXtoVPM.execute(context);					
					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: << engineMXtoVPM.execute");
					engineMXtoVPM.finalizeSync(context);	

					// This second pass considers the connections kept from the last mapped object
					// and runs the VPM-to-Matrix engine again only if it collected owners.
					// reset list
					vpmObjectsToSync.clear();

					// The backside owners of connections that are visible in BOM and have a mapped
					// connection are gathered once each. Example: two such connections from owner
					// O give [O].
					if (connectedConnections!=null && !connectedConnections.isEmpty())
					{
						// Transfer mapped connection
						for (VPLMBusConnection vplmConnection : connectedConnections) {

							VPLMBusConnection mappedConnection = VPLMxIntegrationUtilities.getMappedConnectionObj(context, vplmConnection);

							if(VPMUtil.isVPMEntityVisibleInBOM(vplmConnection) && mappedConnection != null){


								VPLMBusObject potentialOwner = vplmConnection.getBacksideObject();

								if (!vpmObjectsToSync.contains(potentialOwner.getIdPhysical()))
								{

									vpmObjectsToSync.add(potentialOwner.getIdPhysical());
								}
							}	

						}


					}

					// Only if there are new VPLM Owners
					if (!vpmObjectsToSync.isEmpty()){
						// The third run reuses paramMap, so ON_CHANGE_CONTROL and SYNC_DEPTH from
						// the first runs still apply. Only IDLIST and SYNC_AND_TRANSFER change.
						paramMap.put("SYNC_AND_TRANSFER", "No");
						paramMap.put("IDLIST", vpmObjectsToSync);

						MdCollabSynchronizeEngine engineVPMtoMX = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context,
								"VPLM");


						VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: engineVPMtoMX.initialize(context, "+paramMap.toString());							
						engineVPMtoMX.initialize(context, JPO.packArgs(paramMap));

						VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: Calling engineVPMtoMX.execute(context, "+paramMap.toString());							

						engineVPMtoMX.execute(context); 								

						VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: << engineVPMtoMX.execute");
						
						engineVPMtoMX.finalizeSync(context);

					}



				}



				// Get mapping for returning mapping  DS Object ID => Do have _ID of ENOVIA ... (back to normal)					
				if(!objectToCollaborateWithStatus.isEmpty())
				{


					// Built from every collected root, including those already change controlled,
					// not only the ones synchronized. Example: root A mapped to B gives the entry
					// B → A.
					for(String objId : objectsToSyncList) 
					{

						VPLMBusObject bobj = new VPLMBusObject(context, objId);

						VPLMBusObject bobjMapped = VPLMxIntegrationUtilities.getMappedObjectBO(context, bobj);

						// For CATIA Object not mapped do nothing
						if(bobjMapped != null){

							// Entry associate DS Object Physical ID => ENOVIA Mapped Object
							mirrorObjectsToSetChangeControl.put(bobjMapped.getIdPhysical(), bobj.getIdPhysical());

						}


					}

					VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation: mirrorObjectsToSetCC = "+mirrorObjectsToSetChangeControl.toString());
		

				}


			} catch (Exception e) {

				// Any failure, including engine errors, is rethrown wrapped. The finally block
				// below still restores the change, the user and the custom data.
				VPLMIntegTraceUtil.trace(context, "ERROR: syncOnChangeControlActivation Sync failed: "+e.getMessage());
				e.printStackTrace();
				throw new VPLMIntegException(e);	

			}
			finally {
				
				// Cleanup order: set the change back on the transaction, push the popped user
				// back, then drop ON_CHANGE_CONTROL. An exception raised here replaces any
				// exception from the try block.
				if(changeToStoreInContext != null && !changeToStoreInContext.isEmpty())
				{
					try {
						// Set Change for CAD Change Control
						context.removeFromCustomData("ChangeIDToUpdateEffectivityUnderCA");

						IChangeActionServices changeActionServices = ChangeActionFactory
								.CreateChangeActionFactory();					
						// Sets back the change that was active before the sync.
						changeActionServices.setChangeOnTransaction(context, changeToStoreInContext);
					}
					catch (Exception e) {
						throw new VPLMIntegException(e);
					}
				}
				try {
					
					if (contextPushed)
					{
						// restore the context popped above
						ContextUtil.pushContext(context, null, null, null);   
					}  


				} catch (FrameworkException e) {

					e.printStackTrace();
					throw new VPLMIntegException(e);
				}
				try {
					// Removing the flag lets later work on this context run without the
					// change-control sync mode.
					context.removeFromCustomData("ON_CHANGE_CONTROL");
				} catch (MatrixException e) {

					e.printStackTrace();
					throw new VPLMIntegException(e);
				}
			}

			VPLMIntegTraceUtil.traceMethodReturn(context,
					"VPLMJChangeCollaborationModeler.syncOnChangeControlActivation", null, new Object[0]);
		}
		return mirrorObjectsToSetChangeControl;

	}	



	/**
	 * get connections if VPLM / BSF input types are connections
	 * @param context
	 * @param mirrorObjectsChangeControl
	 * @return
	 * @throws VPLMIntegException
	 */
	private Set<String> getConnRootToCollaborate(Context context, List<String> mirrorObjectsChangeControl) throws VPLMIntegException{


		// A set, so an owner reached through several connections is collected once.
		Set <String> objectsToSync = new HashSet <String>();


		// Boolean.valueOf treats a missing value or any text other than "true" (case-insensitive)
		// as false.
		boolean isInCASync = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC")).booleanValue();




		// Ids of any other kind are dropped without notice. The caller has already filtered the
		// impacted ids, but ConfiguredDelete owners arrive unfiltered.
		for (String mirrorObject : mirrorObjectsChangeControl) {



			// VPMReference or Part
			if (VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, IRPCNaming.TYPE_VPMREFERENCE)
					|| VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, DomainConstants.TYPE_PART)) 
			{
				objectsToSync.add(mirrorObject);		


			}						
			// VPMInstance or EBOM
			else if (VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, IRPCNaming.REL_VPM_INSTANCE)
					|| VPLMxIntegDictionaryUtilities.isPIdKindOf(context, mirrorObject, DomainConstants.RELATIONSHIP_EBOM)) 
			{
				// Connections are skipped during CA collab sync
				if(isInCASync)
				{
					// Inside a CA sync, connections bring no owner here.
					continue;
				}
				// The backside object of the connection is taken as its owner.
				VPLMBusConnection vplmConnection = new VPLMBusConnection(context,mirrorObject);

				// Add backside object of the connection
				objectsToSync.add(vplmConnection.getBacksideObject().getIdPhysical());
			}	

		}
		
		return objectsToSync;

	}


	/**
	 * Check operationsFromChangeLog Name for ConfiguredDelete
	 * and set operation Physical ID in parameter
	 * @param context
	 * @param realizedOperations
	 * @return
	 * @throws VPLMIntegException
	 */
	private Set<String> processConfDeleteCase(Context context, List<IRealizedOperation> realizedOperations) throws VPLMIntegException {

		// A set, so the same owner from several operations appears once.
		Set <String> objects = new HashSet();
		boolean isInCASync = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC")).booleanValue();

		// A null or empty operation list gives an empty set, so the caller adds nothing.
		if (realizedOperations == null || realizedOperations.isEmpty())
			return objects ;

		else
		{
			for (IRealizedOperation realizedOp : realizedOperations) {

				String operationName = realizedOp.getOperationName();
				// One realized operation can carry several space-separated names. Example: "Modify
				// ConfiguredDelete" is checked as "Modify" and "ConfiguredDelete", and the match
				// here ignores case.
				String[] operations = operationName.split(" ");


				for (String operation : operations)
				{
					String operationSplittedTrimmed = operation.trim();

					if(operationSplittedTrimmed.equalsIgnoreCase("ConfiguredDelete"))
					{
						// Inside a CA sync the before owner is never collected.
						if(!isInCASync)
						{

							// Keep the owner before the operation
							objects.add(realizedOp.getBeforeOwnerPhysicalId());						

						}

					}


				}

			}

			return objects;
		}
	}	



	private Set <VPLMBusObject> processObjectsAlreadyChangeControlled(Context context, List<String> objectsToSync) throws VPLMIntegException {

		// Starts with every id wrapped as an object. The ones already change controlled are
		// removed below.
		Set <VPLMBusObject> objectsNotControlledToSync = new HashSet <VPLMBusObject>();
		Set <VPLMBusObject> objectsAlreadyControlledToSync = new HashSet <VPLMBusObject>();
		Set <VPLMBusObject> objectsAlreadyControlledKO = new HashSet <VPLMBusObject>();
		
		boolean isStackedChange = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC")).booleanValue();
		
		for (String objId : objectsToSync) {

			
			objectsNotControlledToSync.add(new VPLMBusObject (context, objId));
		}
		
		// Status query over the whole set at once. The objects it returns are treated as already
		// controlled and leave the sync set.
		Set <VPLMBusObject> objectsAlreadyControlled = VPLMIntegChangeUtil.getChangeControlStatusFromList(context, objectsNotControlledToSync);		
		objectsNotControlledToSync.removeAll(objectsAlreadyControlled);
		
		
		if (null != objectsAlreadyControlled && !objectsAlreadyControlled.isEmpty()) 
		{		
			// Mapped objects not change controlled, to repair
			Set<VPLMBusObject> objectToRepair = new HashSet <VPLMBusObject>();
			
			// An already controlled object whose mapped counterpart is not change controlled sends
			// that counterpart to the repair call, with "1" as the last argument.
			for (VPLMBusObject vplmBusObject : objectsAlreadyControlled) {
				
				VPLMBusObject mappedObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmBusObject);
				
				if (mappedObject != null && !VPLMIntegChangeUtil.isChangeControl(context, mappedObject)) 
				{  	
					objectToRepair.add(mappedObject);
				}

			}
			VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.syncOnChangeControlActivation: object to repair= "+objectToRepair.toString());
			VPLMJChangeRepairCollaboration.repairChangeControlledObjects(context, objectToRepair, "1");

			
		}
		
		objectsNotControlledToSync.removeAll(objectsAlreadyControlledKO);
		
		
		
		// What remains is the set of objects that still need the change-control sync.
		return objectsNotControlledToSync;
	}
	
	
	
	
	
	
	
	private void processOperationsFromChangeLog(Context context, List<IRealizedOperation> operationsFromChangeLog, List <String> changeActionsList) throws VPLMIntegException, MatrixException{

		// A null or empty list leaves eventsMap as it is.
		if(operationsFromChangeLog != null && !operationsFromChangeLog.isEmpty())
		{
			List <String> operationsList = new ArrayList();                
			
			LinkedList <VPLMJChangeLogEvent> caChangeLogEvents = new LinkedList <VPLMJChangeLogEvent>();
			
			// Get operations for each Operation
			// check if Cut or replace operation are involved
			if (null !=operationsFromChangeLog ) 
			{
				// Flattens every space-separated name of every operation to decide whether Cut or
				// Replace events need the change log.
				for (IRealizedOperation realizedOp : operationsFromChangeLog) {
					
					
					String operationName = realizedOp.getOperationName();
					String[] operations = operationName.split(" ");


					for (int i = 0; i < operations.length; i++) {

						operationsList.add(operations[i].trim());
						
						
					}						            	                
				}


				// Check if Cut is involved
				if (operationsList.contains("Cut") || operationsList.contains("Replace"))
				{
					// Need to track connection removed

					DateFormatUtil.initDateFormat(context,Locale.US);


					// Reads events since the first change action's sync date, which
					// setCollabUnifiedChangeItfOnChangeAction sets before this runs. Without Cut
					// or Replace, the event list stays empty.
					String syncDateCA = VPLMJChangeSynchronizer.getChangeCollaborationSyncDate(context, changeActionsList.get(0));


					caChangeLogEvents = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, syncDateCA,changeActionsList);


				}

			}

			// Second pass. Each trimmed name of each operation selects one case of the switch
			// below, and each case uses fields of the same realized operation.
			for (IRealizedOperation realOperation : operationsFromChangeLog) {
				
				
				String operationName = realOperation.getOperationName();
				String[] operations = operationName.split(" ");
				
				for (String operation : operations) {

					operationName = operation.trim();

				
				String operationSplittedTrimmed = operationName.trim();


				// Names match case-sensitively here, unlike the case-insensitive ConfiguredDelete
				// test in processConfDeleteCase. Names not listed add no event.
				switch (operationSplittedTrimmed) {
				// Create userEvent for operation
				case "Create":

					// Create records the "where" physical id. The other creation cases record the
					// "after" id.
					addOperationInEventMapUniqueValue("entityCreatedUnderCA", realOperation.getWherePhysicalId());

					break;
				
				case "ConfiguredAdd":
					
					addOperationInEventMapUniqueValue("relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());

					
					break;


				// Create userEvent for operation
				case "Add":

					addOperationInEventMapUniqueValue("relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());

					break;
					
				// Create userEvent for operation
				case "EvolveInstance":

					addOperationInEventMapUniqueValue("relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());

					break;

				// Create userEvent for operation
				case "NewVersion":
				// NewVersion and NewEvolution both record the new revision as created under the
				// change.
				case "NewEvolution":


					addOperationInEventMapUniqueValue("entityCreatedUnderCA", realOperation.getAfterPhysicalId());

					break;


				case "NewMinorVersion":


					VPLMBusObject obj, sourceObj =null;

					// Without an "after" id, no event is added for this name.
					if(realOperation.getAfterPhysicalId() == null)
						break;
					
					obj = new VPLMBusObject(context, realOperation.getAfterPhysicalId());

					// check if it is VPLM type or not
					if(IRPCNaming.isVPLMType(obj)){


						VPLMIntegParamObject mdClabconfig = VPLMIntegParamObject.getInstance(context,"VPLMInteg-SynchParameters", "vplm");


						// For NewMinor Version, source is the one which has mapped object CATIA with CA

						// Get source object connected to previous minor revisions
						// through the mapping relationship
						String workedOnRel = mdClabconfig.getMappingRelationForBus(context, obj
								.getBasicTypeName());

						// Walks the earlier minor revisions and takes the first one that has an
						// ingoing object through the mapping relation as the source.
						Set <VPLMBusObject> connecteddObjects = VPLMIntegRevisionUtil.getPreviousMinorRevisions(context, obj, true);

						// take first established relationship from set


						for (VPLMBusObject connecteddObject : connecteddObjects) {

							// Get source
							Set <VPLMBusObject> objectFound = connecteddObject.getIngoingRelatedObjects(workedOnRel, null, null, null).keySet();



							if(!objectFound.isEmpty())
							{
								sourceObj = objectFound.iterator().next();


								break;
							}

						}


						// For a VPLM type, the creation is recorded only when a source was found.
						// When that source is not change controlled, the existing mapped object is
						// connected to the new minor.
						if(sourceObj!=null)
						{
							addOperationInEventMapUniqueValue("entityCreatedUnderCA", realOperation.getAfterPhysicalId());

							if( VPLMIntegChangeUtil.isChangeControl(context, sourceObj) != true)
							{
								// Connect the existing mapped object with the new minor version
								VPLMIntegRevisionSyncAdapterVPMOnOff.connectExistingMatrixBOwithBSFVpmMinor(context,  null, mdClabconfig, null, obj);

							}

						}



					}
					else
					{
						// A non-VPLM minor is always recorded as created.
						addOperationInEventMapUniqueValue("entityCreatedUnderCA", realOperation.getAfterPhysicalId());

					}				

					break;


					// Create userEvent for operation
				case "Clone":

					// A clone is recorded as a new entity under the change.
					addOperationInEventMapUniqueValue("entityCreatedUnderCA", realOperation.getAfterPhysicalId());
					break;

					// Create userEvent for operation
				case "Modify":

					// A null "after" instance-of type means the modified entity is an object, and
					// a non-null one means a connection. Its mapped counterpart is looked up the
					// matching way.
					VPLMBusEntity entityModified;


					VPLMBusEntity mappedEntityModified;

					// get entity based on Before/After
					if (realOperation.getAfterInstanceOfType() == null)
					{
						//BO
						entityModified = new VPLMBusObject(context, realOperation.getAfterPhysicalId());

						mappedEntityModified=VPLMxIntegrationUtilities.getMappedObjectBO(context, (VPLMBusObject) entityModified);
					}
					else
					{
						//BR
						entityModified = new VPLMBusConnection(context, realOperation.getAfterPhysicalId());

						mappedEntityModified=VPLMxIntegrationUtilities.getMappedConnectionObj(context, (VPLMBusConnection) entityModified);

					}


					// For a non-VPLM entity, one not visible in VPM is recorded only when mapped,
					// while one visible in VPM is always recorded. The key is chosen by object or
					// connection.
					if (!IRPCNaming.isVPLMType(entityModified)) {

						//ENOVIA Modify/ENOVIA modified
						// In that one specific case, need to check if object has mapped Object or not.

						if (!MatrixUtil.isENOEntityVisibleInVPM(entityModified)) {

							if (mappedEntityModified != null) {


								addOperationInEventMapUniqueValue(entityModified instanceof VPLMBusObject? "entityCreatedUnderCA":"relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());


							}
						}
						else if(MatrixUtil.isENOEntityVisibleInVPM(entityModified)) {



							addOperationInEventMapUniqueValue(entityModified instanceof VPLMBusObject ? "entityCreatedUnderCA": "relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());


						}

					}
					else
					{
						//Case VPM Modify/ VPM modified
						if(!VPMUtil.isVPMEntityVisibleInBOM(entityModified)){


							// A VPM entity not visible in BOM but mapped is recorded as created.
							// For a connection, its mapped connection is also marked deleted so
							// the engine can rebuild it. Example: connection C mapped to M gives C
							// under created and M under deleted.
							if(mappedEntityModified != null){

								addOperationInEventMapUniqueValue(entityModified instanceof VPLMBusObject ?  "entityCreatedUnderCA": "relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());


								if( entityModified instanceof VPLMBusConnection) {
									addOperationInEventMapUniqueValue("mappedRelationshipDeletedUnderCA", mappedEntityModified.getIdPhysical());
								}


							}


						}

						else if(mappedEntityModified != null && !(entityModified instanceof VPLMBusObject)){
							
							// Foreside object of the modified connection not visible in BOM
							if(!VPMUtil.isVPMEntityVisibleInBOM(((VPLMBusConnection) entityModified).getForesideObject())){

								// A connection visible in BOM whose foreside object is not visible
								// gets the same create and delete pair.
								addOperationInEventMapUniqueValue( "relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());
								
								addOperationInEventMapUniqueValue( "mappedRelationshipDeletedUnderCA", mappedEntityModified.getIdPhysical());
							}

						}

					}

					break;


					// Create userEvent for operation
				case "Cut":

					// Null until filled below from the mapping backup.
					List <String> mappedConnIds =null;


					// Get cut connection Id in the operation
					String cutRelId = realOperation.getBeforePhysicalId();

					// Retrieve occurence from ChangeLog
					mappedConnIds = VPLMJChangeSynchronizer.getMappedConnectionsFromMappingBackupWithEvent(context,cutRelId, realOperation.getChangeId(), caChangeLogEvents);

					// Every mapped connection of the cut relationship, found through the backed-up
					// mapping events, is recorded for deletion. The non-unique helper keeps
					// repeats.
					for (String mappedRelationship : mappedConnIds) {
						addOperationInEventMap("mappedRelationshipDeletedUnderCA", mappedRelationship);
					}


					break;									


				case "Replace":

					// Add VPMInstance/EBOM as system immediately
					String cutRelIdReplace = realOperation.getAfterPhysicalId(); 

					// The new relationship after the replace is recorded as created right away.
					addOperationInEventMapUniqueValue( "relationshipCreatedUnderCA", cutRelIdReplace) ;


					// In ENOVIA to VPM, EBOM replace => Cut + Add
					// But Replaced relationship has to be deleted
					

					String afterConnId = realOperation.getAfterPhysicalId(); 
					
					String beforeConnReplaced = realOperation.getBeforePhysicalId(); 
					
					List<String> relBSF =null;
					try {
						// Resolves the new relationship's type from its physical id and lists its
						// base relationship types. A lookup error stops the whole run.
						Oxid oidVPLMReplaceRel = IdentificationServicesProvider.getOxidService().getOxidFromPid(context, realOperation.getAfterPhysicalId());
						relBSF = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context,  oidVPLMReplaceRel.getType());
					} catch (CommonWebException | MatrixException e) {
						throw new VPLMIntegException(e);
					}	
					
					boolean isRelationshipEBom = false;
					if(relBSF.contains("EBOM"))
						isRelationshipEBom = true;

					 // Retrieve mapping from Connection
					 List<String> associatedConnIdForDeletion = new ArrayList<>();
					 
					// For a non-EBOM relationship, the mappings of the replaced connection come
					// from the backup. For EBOM, the current mapped connections of the new
					// relationship are marked for deletion instead.
					if (!isRelationshipEBom)
					{ 
						 List<String> associatedConnId = VPLMJChangeSynchronizer.getMappedConnectionsFromMappingBackupWithEvent(context, beforeConnReplaced, realOperation.getChangeId(), caChangeLogEvents);
						 associatedConnIdForDeletion = associatedConnId; 
						
					}
					else {
						// Replaced relationship has to be deleted
						
						Set <VPLMBusConnection> mappedConnection2 = (Set<VPLMBusConnection>) (Set) VPLMxIntegrationUtilities.getMappedConnectionsObj(context, new VPLMBusConnection(context, afterConnId));
						for (VPLMBusConnection vplmBusConnection : mappedConnection2) {
							
							associatedConnIdForDeletion.add(vplmBusConnection.getIdPhysical());
							
						}					
						
					}	
					 
					 if(!associatedConnIdForDeletion.isEmpty())
					 {

						 for (String relationshipToDelete : associatedConnIdForDeletion) 
						 {
							 
							 // Each id is appended even if already present.
							 addOperationInEventMap("mappedRelationshipDeletedUnderCA", relationshipToDelete);

						 }
					 }		

					break;


					// Create userEvent for operation
				case "ConfiguredReplace":

					// Records the relationship after a configured replace as created.
					addOperationInEventMapUniqueValue("relationshipCreatedUnderCA", realOperation.getAfterPhysicalId());

					break;

				case "ConfiguredDelete":

					// ConfiguredDelete adds no event. Its before owner is already in the sync list
					// through processConfDeleteCase.
					break;
					
				default:
					break;
				}

				// Runs once per name, including names that matched no case.
				VPLMIntegTraceUtil.trace(context, "syncOnChangeControlActivation.processOperationsFromChangeLog: operationName = " + operationSplittedTrimmed);
			}
				
			}
		}
	}
	
	
	/**
	 * 
	 * Method that adds event in MapEvents : value is added only if not already present for the key
	 * @param key
	 * @param value
	 */
	private void addOperationInEventMapUniqueValue(String key, String value )
	{
		// Null or empty values are ignored. Presence is a substring test on the joined string.
		// Example: "a,b" plus "c" becomes "a,b,c", while plus "b" stays "a,b".
		if (null == value || value.isEmpty() ) return;

		if(eventsMap.containsKey(key)){

			String values = eventsMap.get(key);

			if (!values.contains(value)) {
				values += "," + value;
			}			
			// Putting back the possibly extended string keeps the key's single comma-joined value.
			eventsMap.put(key, values);
		}
		else{

			eventsMap.put(key, value);
		}


	}



	/**
	 * 
	 * Method that adds event in MapEvents
	 * @param key
	 * @param value
	 */
	private void addOperationInEventMap(String key, String value ){
		// Appends without a presence check, so adding "x" twice gives "x,x".
		if (null == value || value.isEmpty() ) return;

		if(eventsMap.containsKey(key) && value != null && !value.isEmpty())
		{
			String ids = eventsMap.get(key);
			ids+= ","+value;
			eventsMap.put(key, ids);
		}
		else
			eventsMap.put(key, value);

	}

	/**
	 * 
	 * @param context
	 * @param operationsFromChangeLog
	 * @throws VPLMIntegException
	 */
	private void setAuthoringLockOnChangeOperations(Context context, List<IRealizedOperation> operationsFromChangeLog) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.setAuthoringLockOnChangeOperations");
		if(operationsFromChangeLog == null || operationsFromChangeLog.isEmpty())
		{
			VPLMIntegTraceUtil.trace(context, "operationsFromChangeLog is empty");
			return;
		}
		
		// Inside a CA sync no lock is set at all.
		Boolean isStackingChangeFromContext = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC")).booleanValue();
		
		if(isStackingChangeFromContext == true)
		{
			VPLMIntegTraceUtil.trace(context, "WARNING: Cannot set authoring lock: IS_IN_CA_SYNC==true");
			return;
		}
		
		for (IRealizedOperation operation : operationsFromChangeLog) {
			
			String operationNames = operation.getOperationName(); 
			
			VPLMIntegTraceUtil.trace(context, "operationNames: "+operationNames);
			
			// Each name of a multi-name operation is handled separately, with the same realized
			// operation and its own change id.
			String[] operations = operationNames.split(" ");
			for (String operationName : operations) {
				
				operationName = operationName.trim();
				
				VPLMIntegTraceUtil.trace(context, "operationName: "+operationName);
				
				setAuthoringLockOnChangeOperation(context, operation, operationName, operation.getChangeId());
				
			}
		}
		
		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.setAuthoringLockOnChangeOperations");
	}
	
	/**
	 * 
	 * @param context
	 * @param realizedOperation
	 * @param operationName
	 * @param changeId
	 * @throws VPLMIntegException
	 */
	private void setAuthoringLockOnChangeOperation(Context context, IRealizedOperation realizedOperation, String operationName, String changeId) throws VPLMIntegException
	{
		// Stays null when no mapped relationship is found. In that case nothing is locked.
		String targetPhysicalId = null;
		VPLMBusConnection inputVPLMConnection = null;
		VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.setAuthoringLockOnChangeOperation");
		VPLMIntegTraceUtil.trace(context, "Realized Operation: "+operationName);
		VPLMIntegTraceUtil.trace(context, "Change Id: "+changeId);
		VPLMIntegTraceUtil.trace(context, "Source Type: "+realizedOperation.getAfterType());

		// Exact, case-sensitive names. Any other name leaves both variables null, so the lock step
		// does nothing.
		switch (operationName) {		
		case "Modify":
		case "EvolveInstance":
		case "ConfiguredReplace":
		case "ConfiguredDelete":
			try{
				// Modify is handled only for connections, where the "after" instance-of type is
				// non-null, and uses the "after" id. An object Modify leaves the switch with
				// nothing to lock. The other three names use the "before" id.
				String inputPhysicalId = realizedOperation.getBeforePhysicalId();
				if(operationName.equalsIgnoreCase("Modify"))
				{
					if(realizedOperation.getAfterInstanceOfType() != null)
					{
						inputPhysicalId = realizedOperation.getAfterPhysicalId();
					}
					else
					{
						break;
					}
				}

				if(inputPhysicalId != null && !inputPhysicalId.isEmpty())
				{

					// Keeping the source connection lets the lock step below check the source's
					// own lock first.
					inputVPLMConnection = new VPLMBusConnection(context, inputPhysicalId);

					targetPhysicalId = getMappedRelIdFromDB(context, inputPhysicalId, changeId);

				}
				else
				{
					VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
				}

			} catch (Exception e) {				
				throw new VPLMIntegException(e);
			}


			break;

		case "Replace":
		case "Cut":
			String inputPhysicalId = realizedOperation.getBeforePhysicalId();
			if(inputPhysicalId != null && !inputPhysicalId.isEmpty())
			{
				
				// Checks whether the "before" connection still exists, by physical id.
				Set<VPLMBusConnection> connections = VPLMBusConnection.findConnections(context, null, "physicalid==const'"+inputPhysicalId+"'", null);			

				if(connections == null || connections.isEmpty())
				{
					// Retrieve mapping from backup
					targetPhysicalId = getMappedRelIdFromBackup(context, inputPhysicalId, changeId);
				}
				else
				{
					inputVPLMConnection = new VPLMBusConnection(context, inputPhysicalId);
					
					// The connection still exists, so its current mapping is read from the
					// database.
					targetPhysicalId = getMappedRelIdFromDB(context, inputPhysicalId, changeId);
				}
			
								
			}
			else
			{
				VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
			}

			break;

		default:
			break;
		}


		try {

			if(inputVPLMConnection != null){

				String isAuthorable = inputVPLMConnection.getSelectableValue("attribute["+VPLMInteg_AuthoringLock_ATTR+"]");
				VPLMIntegTraceUtil.trace(context, "isAuthorable: "+isAuthorable);
				
				// When the source connection itself is already locked ("FALSE"), the mapped
				// connection is left as it is.
				if(isAuthorable != null && isAuthorable.equalsIgnoreCase("FALSE"))
				{
					VPLMIntegTraceUtil.trace(context, "WARNING: Cannot lock mapped relationship "+targetPhysicalId+" . input relationship "+inputVPLMConnection+" already locked");
				}
				else
				{
					if(targetPhysicalId != null )
					{	
						updateAuthoringLockInterface(context, targetPhysicalId, changeId);
					}
				}
			}
			else
			{
				// Reached after a Cut or Replace whose source connection is gone. The target is
				// locked directly.
				if(targetPhysicalId != null)
				{
					updateAuthoringLockInterface(context, targetPhysicalId, changeId);
				}
			}

		} catch (Exception e) {				
			throw new VPLMIntegException(e);
		}	
		
		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.setAuthoringLockOnChangeOperation");
	}

	/**
	 * 
	 * @param context
	 * @param mappedConnectionPhysicalId
	 * @param changeId
	 * @throws VPLMIntegException
	 */
	private void updateAuthoringLockInterface(Context context, String mappedConnectionPhysicalId, String changeId) throws VPLMIntegException
	{

		// pushContext runs at the start and popContext in the finally block, so the context is
		// popped even when the update throws. Any error is rethrown wrapped.
		try {

			VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.setAuthoringLockOnMappedRelationship");

			// Push context for setting authoring state
			ContextUtil.pushContext(context, null, null, null);
			// Get relationship
			VPLMBusConnection vplmConnection = new VPLMBusConnection(context, mappedConnectionPhysicalId);

			if(vplmConnection != null)
			{
				VPLMIntegTraceUtil.trace(context, "Relationship to lock : "+vplmConnection+" Change Id: "+changeId);

				// The interface counts as present when the selectable is non-null and not "FALSE".
				String isAuthorable = vplmConnection.getSelectableValue("interface["+VPLMInteg_AuthoringLock_ITF+"]");

				Map <String,String> attributeMap = new HashMap<>();   


				// The authorable attribute is set to "FALSE" in both branches.
				attributeMap.put(VPLMInteg_AuthoringLock_ATTR, "FALSE");

				// Interface already existing
				if(isAuthorable != null && !isAuthorable.equalsIgnoreCase("FALSE"))						
				{
					// An id missing from the existing "|"-separated list is appended through an
					// "add" command. An empty list instead gets the id through the attribute map.
					// Example: "CA1|CA2" with change id CA3 adds CA3.
					if(changeId != null && !changeId.isEmpty())
					{
						// Add controlling change id to avoid overwriting
						String contolingChangeIdsPre = vplmConnection.getSelectableValue("attribute["+VPLMInteg_AuthoringLock_CAID+"]");

						String [] controlingChangeIdsArray = null;

						if (null != contolingChangeIdsPre && contolingChangeIdsPre.length()>0)
						{
							controlingChangeIdsArray =  contolingChangeIdsPre.split("\\|");
						}



						// List of Change Ids
						if (null !=  controlingChangeIdsArray )
						{

							Set<String> contolingChangeIds = new HashSet<>(Arrays.asList(controlingChangeIdsArray));

							if(!contolingChangeIds.contains(changeId))
							{	
								String[] args = new String[]{vplmConnection.getIdForADK(), VPLMInteg_AuthoringLock_CAID, "add", changeId};
								MqlUtil.mqlCommand(context, "modify connection $1 $2 $3 $4 ", args);

								VPLMIntegTraceUtil.trace(context, "Adding controlling change Id value . Existing values: "+contolingChangeIds);
							}

						}
						else
						{
							VPLMIntegTraceUtil.trace(context, "No existing controlling change Ids.");
							
							attributeMap.put(VPLMInteg_AuthoringLock_CAID, changeId);
							
						}
					}
				}
				else
				{
					// First lock on this connection: the interface is added, then the change id is
					// recorded when one is given.
					vplmConnection.addInterface(VPLMInteg_AuthoringLock_ITF);

					VPLMIntegTraceUtil.trace(context, "Authoring lock interface created");
					
					
					if(changeId != null && !changeId.isEmpty())
					{							
						attributeMap.put(VPLMInteg_AuthoringLock_CAID, changeId);
						
					}
				}



				// Writes every attribute gathered above in one call.
				vplmConnection.setAttributesValue(attributeMap);
				VPLMIntegTraceUtil.trace(context, "Authoring lock set to :"+vplmConnection);

			}

		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		finally {

			try {

				ContextUtil.popContext(context);

			} catch (FrameworkException e) {

				throw new VPLMIntegException(e);
			}
		}

		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.setAuthoringLockOnMappedRelationship");
	}


	/**
	 * 
	 * @param context
	 * @param sourcePhysicalId
	 * @param operationName
	 * @param changeId
	 * @return
	 * @throws VPLMIntegException
	 */
	@Override
	public Map <String,List<String>> resetAuthoringLockOnChangeOperation(Context context, String sourcePhysicalId, String operationName, String changeId) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.resetAuthoringLockOnChangeOperation");

		String targetPhysicalId = null;

		Map <String,List<String>> controllingChangeIds = new HashMap<String,List<String>>();


		// Built before the switch and used only in the trace when no mapping is found.
		VPLMBusConnection inputVPLMConnection = new VPLMBusConnection(context, sourcePhysicalId);
		
		
		// Unlike the set path, Modify and the other three names use the given id as is, with no
		// before or after check.
		switch (operationName) {		
		case "Modify":
		case "EvolveInstance":
		case "ConfiguredReplace":
		case "ConfiguredDelete":
			try{
				String inputPhysicalId = sourcePhysicalId;

				if(inputPhysicalId != null && !inputPhysicalId.isEmpty())
				{

					targetPhysicalId = getMappedRelIdFromDB(context, inputPhysicalId, changeId);

				}
				else
				{
					VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
				}

			} catch (Exception e) {				
				throw new VPLMIntegException(e);
			}


			break;

		case "Replace":
		case "Cut":
			String inputPhysicalId = sourcePhysicalId;
			if(inputPhysicalId != null && !inputPhysicalId.isEmpty())
			{
				
				// Checks whether the source connection still exists, by physical id.
				Set<VPLMBusConnection> connections = VPLMBusConnection.findConnections(context, null, "physicalid==const'"+inputPhysicalId+"'", null);			

				if(connections == null || connections.isEmpty())
				{
					// Retrieve mapping from backup
					targetPhysicalId = getMappedRelIdFromBackup(context, inputPhysicalId, changeId);
				}
				else
				{
					targetPhysicalId = getMappedRelIdFromDB(context, inputPhysicalId, changeId);
				}
								
				
				// Third fallback: the mapping is searched through the change-log replace event of
				// this change.
				if(targetPhysicalId == null || targetPhysicalId.isEmpty())
				{
					// Mapping not found in DB nor in backup: retrieve it from the replace event
					targetPhysicalId = getMappedRelIdFromBO(context, inputPhysicalId, changeId);
				}
				
			}
			else
			{
				VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
			}

			break;

		default:
			break;
		}


	

		// One entry: target id to the controlling change ids that remain after removing this
		// change. An empty map means no mapping was found.
		if(targetPhysicalId != null ){
			
			// Remove authoring lock and keep the remaining controlling change ids
			List <String> remainingChangeControlIds = removeAuthoringLockInterface(context, targetPhysicalId, changeId);

			controllingChangeIds.put(targetPhysicalId, remainingChangeControlIds);
		
		}
		else
		{
			VPLMIntegTraceUtil.trace(context, "ERROR: No relationship mapped to "+inputVPLMConnection);

		}


	

		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.resetAuthoringLockOnChangeOperation");

		return controllingChangeIds;
	}

	/**
	 * 
	 * @param context
	 * @param mappedConnectionPhysicalId
	 * @param changeId
	 * @return remaining controlling change ids
	 * @throws VPLMIntegException
	 */
	private static  List<String> removeAuthoringLockInterface(Context context, String mappedConnectionPhysicalId, String changeId) throws VPLMIntegException
	{
		// Stays empty when the interface is not "TRUE" or no change id is given.
		List <String> remainingChangeControlIds = new ArrayList();
		
		try {

			VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.removeAuthoringLockInterface");

			// Push context for setting authoring state
			ContextUtil.pushContext(context, null, null, null);
			// Get relationship
			VPLMBusConnection vplmConnection = new VPLMBusConnection(context, mappedConnectionPhysicalId);



			VPLMIntegTraceUtil.trace(context, "Relationship to unlock : "+vplmConnection+ " Change Id: "+changeId);

			// Acts only when the interface selectable reads "TRUE".
			String isAuthorable = vplmConnection.getSelectableValue("interface[VPLMIntegAuthoringLock]");
			if(isAuthorable != null && isAuthorable.equalsIgnoreCase("TRUE"))
			{
				if(changeId != null && !changeId.isEmpty())
				{


					// Collect controlling change ids other than the given one
					String contolingChangeIdsPre = vplmConnection.getSelectableValue("attribute["+VPLMInteg_AuthoringLock_CAID+"]");



					String [] controlingChangeIdsArray = null;

					if (null != contolingChangeIdsPre && contolingChangeIdsPre.length()>0)
					{
						// The attribute holds the controlling ids separated by "|".
						controlingChangeIdsArray =  contolingChangeIdsPre.split("\\|");
					}




					if (null != controlingChangeIdsArray ) {

						

							for(int index=0;index<controlingChangeIdsArray.length;index++){

								// The filter is a substring test, so every stored id containing
								// the change id is dropped. Example: "CA1|CA2" with change id
								// "CA1" keeps ["CA2"].
								if(!controlingChangeIdsArray[index].contains(changeId)) {
									remainingChangeControlIds.add(controlingChangeIdsArray[index]);
								}
							}

					}

					
				}

				// Remove interface
				vplmConnection.removeInterface("VPLMIntegAuthoringLock");

				

				// The interface is removed even when other controlling ids remain. The caller gets
				// those ids so it can restore the lock later.
				VPLMIntegTraceUtil.trace(context, "Authoring lock removed from :"+vplmConnection);

			}

		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		finally {

			try {

				// Matches the pushContext at the start. It runs even when the removal fails.
				ContextUtil.popContext(context);

			} catch (FrameworkException e) {

				throw new VPLMIntegException(e);
			}
		}

		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.removeAuthoringLockInterface");
		
		return remainingChangeControlIds;
	}


	/**
	 * 
	 * @param context
	 * @param mappingInfoList: entry is : mapped connection id => remaining controlling change ids
	 * @throws VPLMIntegException
	 */
	@Override
	public void resetAuthoringLockAfterCollaboration(Context context,  Map <String,List<String>> mappingInfoList) throws VPLMIntegException
	{

		try {
			
			VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.resetAuthoringLockAfterCollaboration");
			// Only the first mapping information is considered
			
			if (mappingInfoList != null && !mappingInfoList.isEmpty())
			{
			
				// For a HashMap, the first key is whichever one its iteration order gives.
				String cutRelId = mappingInfoList.keySet().iterator().next(); 
				
				// A connection no longer in the database is only traced and not locked again.
				Set<VPLMBusConnection> connections = VPLMBusConnection.findConnections(context, null, "physicalid==const'"+cutRelId+"'", null);	
				
				if(null == connections || connections.isEmpty())
				{	
					VPLMIntegTraceUtil.trace(context, "[Warning] Relationship to unlock  "+cutRelId+" does not exist in DB");
				}
				else
				{
					VPLMBusConnection inputVPLMConnection = new VPLMBusConnection(context, cutRelId);
					if(inputVPLMConnection != null)
					{
						VPLMIntegTraceUtil.trace(context, "Relationship to unlock : "+inputVPLMConnection);

						String isAuthorable = inputVPLMConnection.getSelectableValue("interface["+VPLMInteg_AuthoringLock_ITF+"]");
						
						// Restore authoring lock only if interface is not set
						if(isAuthorable == null || isAuthorable.equalsIgnoreCase("FALSE"))						
						{
							// The lock is restored only when the interface is absent and at least
							// one other change still controls the connection. This run does not
							// set the authorable attribute.
							List<String> remainingChangeControlIds = mappingInfoList.get(cutRelId); 
							
							if(remainingChangeControlIds != null && !remainingChangeControlIds.isEmpty())
							{		
								inputVPLMConnection.addInterface(VPLMInteg_AuthoringLock_ITF);

								VPLMIntegTraceUtil.trace(context, "Authoring lock interface created");
								
								
								for (String contolingChangeId : remainingChangeControlIds) {

									// Add back remaining controlling change id only
									String[] args = new String[]{inputVPLMConnection.getIdForADK(), VPLMInteg_AuthoringLock_CAID, "add", contolingChangeId};
									// Each remaining change id is appended again as a controlling
									// id.
									MqlUtil.mqlCommand(context, "modify connection $1 $2 $3 $4 ", args);

									VPLMIntegTraceUtil.trace(context, "Adding controlling change Id value : "+contolingChangeId);
									
								}
								
								
								
							}
						}
								
						
					}
				}
			}
			
			
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		
		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.resetAuthoringLockAfterCollaboration");
	
	}
	

	
	public Hashtable synchronize(Context context, List<String> changeActionList) throws VPLMIntegException 
	{
		Hashtable result = null;
		VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.synchronize , changeActionList : "+changeActionList.toString());

		try
		{

			// Change context to avoid reset context role
			Context collaborationContext = cloneContextAndResetRole(context);

			// Runs in a named frame context with a role restored if needed, and starts an update
			// transaction on it.
			collaborationContext.start(true);

			// With stacking enabled, the stacking analysis may replace the list, for example a
			// change order by its leaf change actions. It may also throw a bulk exception naming
			// the prerequisites to collaborate first.
			if (VPLMIntegrationEnvVariable.isStackingChangeCollaborationEnabled(collaborationContext)) {

				// Check if input Stacked CA need to be considered as only
				changeActionList = analyzeChangeStackingAndDependencies(collaborationContext, changeActionList);

			}


			VPLMJChangeSynchronizer changeSync = new VPLMJChangeSynchronizer();
			result = changeSync.synchronize(collaborationContext, changeActionList);
			
			
			VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.synchronize ");

		}
		catch(VPLMIntegBulkException bulkExc)
		{
			//transfer merge bulk (only one user visible)
			Map exceptionMap = bulkExc.getExceptions(); 
			// Several bulk errors are merged into one exception carrying the localized messages of
			// all keys.
			throw (new VPLMIntegException(bulkExc.getLocalizedMessages(exceptionMap.keySet())));
			
		}
		catch (MatrixException e)
		{
			throw (new VPLMIntegException(e));
		}
		return result;
	}


	public JsonObject transformCollaborationReportToJSON(Context context, Hashtable result)
	{
		// Delegates the report conversion unchanged.
		return VPLMxIntegrationPublicUtilities.transformCollaborationReportToJSON(context, result);
	}


	/**
	 * Analyze if stacked CA has pre-req CA Interface or not authorised.
	 * Then stacked CA need to be analyzed as impacted
	 * @param context
	 * @param changeActionIds
	 * @return
	 * @throws VPLMIntegException
	 */
	private List<String> analyzeChangeStackingAndDependencies(Context context,List<String> changeActionIds) throws VPLMIntegException{

		VPLMIntegTraceUtil.trace(context, ">>VPLMJChangeCollaborationModeler.analyzeChangeStackingAndDependencies , changeActionList : "+changeActionIds.toString()+"changeActionList size : "+changeActionIds.size());

		List<String>  changeActionIdsResult = new ArrayList();

		// Its key set is the returned list: change action physical id to current state.
		Map <String, String> caStateMap = new HashMap <String, String>();
		Map <String, INavBusObject> caNavMap = new HashMap <String, INavBusObject>();

		List <String> notToCollaboratePhysicalIds = new ArrayList();

		List <String> collabNeedInterfacePhysicalIds = new ArrayList();
		List <String> collabInterfacePhysicalIds = new ArrayList();
		List <BusinessObjectWithSelect> stackedCAList = new ArrayList();


		VPLMIntegBulkException bulkExc = null;

		
		try {

			// Each kindof select returns text, and Boolean.valueOf reads "TRUE" as true. It tells
			// a change action from a change order in one bulk query.
			String isCAStackedPolicyAlias = "type.kindof["+PropertyUtil.getSchemaProperty(context, "type_ChangeAction")+"]";
			String isCOTypeKey = "type.kindof["+PropertyUtil.getSchemaProperty(context, "type_ChangeOrder")+"]";

			StringList selectCAInfo = new StringList();
			selectCAInfo.add(isCAStackedPolicyAlias);
			selectCAInfo.add(isCOTypeKey);
			selectCAInfo.add("physicalid");
			selectCAInfo.add("current");
			selectCAInfo.add("name");




			List<BusinessObjectWithSelect> changeActionsList = BusinessObject.getSelectBusinessObjectData(context,
					changeActionIds.toArray(new String[changeActionIds.size()]), selectCAInfo);

			// A change order contributes its leaf change actions, gathered recursively with their
			// states. A plain change action is recorded with its own state. Other inputs are
			// ignored.
			for (BusinessObjectWithSelect changeActionsInput : changeActionsList) {					

				// Get CA/CAStacked or CO information					


				String isCAStacked = changeActionsInput.getSelectData(isCAStackedPolicyAlias);
				String isCO = changeActionsInput.getSelectData(isCOTypeKey);
				String changeActionPhysicalId = changeActionsInput.getSelectData("physicalid");

				// Change Order: collect its leaf change actions
				if(Boolean.valueOf(isCO))
				{

					// Get decomposition leaf
					IChangeDependenciesGraph retrievedGraph = ChangeDependenciesFactory
							.getChangeDependenciesServices()
							.retrieveGraphWithDepthFromId(context, changeActionPhysicalId,
									0);


					List <BusinessObjectWithSelect> leafCAList = getAllLeafCAs(context, changeActionPhysicalId, retrievedGraph, caStateMap);

					changeActionIdsResult.add(changeActionPhysicalId);

					// add leaf changes to impacted
					stackedCAList.addAll(leafCAList);

				}
				else if(Boolean.valueOf(isCAStacked))
				{
					String caStateInfo = changeActionsInput.getSelectData("current");
					// Map CA physicalId / State for stacking analysis
					caStateMap.put(changeActionsInput.getSelectData("physicalid"), caStateInfo);
					stackedCAList.add(changeActionsInput);


				}

			}


			// A stacked change action with the interface in IN WORK has its stacking-linked change
			// actions checked. One with the interface in another state, or without the interface,
			// is removed from the result.
			for (BusinessObjectWithSelect stackedCA : stackedCAList) 
			{

				String stackedCAPhysicalId  =stackedCA.getSelectData("physicalid");


				if (hasCACollabUnifiedChangeItf(context, stackedCAPhysicalId)) {

					String currentStateInfo = caStateMap.get(stackedCAPhysicalId);

					// Only IN WORK CA are analyzed for pre-requisites
					if(currentStateInfo.equalsIgnoreCase("IN WORK"))
					{
						ArrayList<String> associatedPreReqIds = new ArrayList<String>();


						analyzeGetChangeDependenciesAndUpdateChangeList(context, associatedPreReqIds, stackedCAPhysicalId);							


						for (String pre_reqCAPhysicalId : associatedPreReqIds) {

							// Only linked change actions outside the input set are checked, once
							// each. The stacked change action's navigation object is kept to name
							// it in the error.
							if(!caStateMap.keySet().contains(pre_reqCAPhysicalId) && !notToCollaboratePhysicalIds.contains(pre_reqCAPhysicalId) )
							{
								notToCollaboratePhysicalIds.add(pre_reqCAPhysicalId);
								INavBusObject nbo =NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, stackedCA);
								caNavMap.put(pre_reqCAPhysicalId, nbo);

							}					

						}						
					}
					else
					{
						collabNeedInterfacePhysicalIds.add(stackedCAPhysicalId);
					}					

				}
				else
				{
					collabNeedInterfacePhysicalIds.add(stackedCAPhysicalId);
				}

			}

			// Remove CA which are not to be collaborated
			if(null != collabNeedInterfacePhysicalIds && !collabNeedInterfacePhysicalIds.isEmpty()){

				// Change actions found unfit are removed from the result keys.
				caStateMap.keySet().removeAll(collabNeedInterfacePhysicalIds);
			}

			VPLMIntegTraceUtil.trace(context, "VPLMJChangeCollaborationModeler.analyzeChangeStackingAndDependencies ,  list not collaborated as no interface collabInterfaceList : "+collabNeedInterfacePhysicalIds.toString()+" collabInterfaceList size : "+collabNeedInterfacePhysicalIds.size());




			// Check the pre-requisite CA
			StringList selectCAPreReqInfo = new StringList();
			selectCAPreReqInfo.add("current");
			selectCAPreReqInfo.add("name");
			selectCAPreReqInfo.add("physicalid");
			selectCAPreReqInfo.add("policy");

			changeActionsList.clear();

			// Second bulk query, over the linked change actions outside the input.
			changeActionsList = BusinessObject.getSelectBusinessObjectData(context,
					notToCollaboratePhysicalIds.toArray(new String[notToCollaboratePhysicalIds.size()]), selectCAPreReqInfo);


			for (BusinessObjectWithSelect changeActionPreReqInput : changeActionsList) {					


				String currentStateInfo = changeActionPreReqInput.getSelectData("current");
				String CAPreReqphysicalId = changeActionPreReqInput.getSelectData("physicalid");
				String policyCA = changeActionPreReqInput.getSelectData("policy");
				String CACANCELLEDPolicy = PropertyUtil.getSchemaProperty(context, "policy_Cancelled");
				INavBusObject nbo = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, changeActionPreReqInput);

				// CA should be in IN WORK to be a pre-req
				if(currentStateInfo.equalsIgnoreCase("IN WORK") && !isPreReqCAAuthorized(context, CAPreReqphysicalId))
				{
					collabInterfacePhysicalIds.add(CAPreReqphysicalId);

					INavBusObject nboCAInput = caNavMap.get(CAPreReqphysicalId);

					VPLMBusObject vplmBusObject = new VPLMBusObject(context, nboCAInput); 

					VPLMIntegException exception = new VPLMIntegException("Change Action "+vplmBusObject.getSelectableValue("name") +" has dependency on Change Action "+changeActionPreReqInput.getName()+".Please Collaborate Change Action "+changeActionPreReqInput.getName());
					if (null == bulkExc)
					{
						// Collab required: A has dependencies on B. Please collaborate B

						bulkExc = new VPLMIntegBulkException(context, exception, nbo);							
					}
					else
					{
						bulkExc.addVPLMIntegException(context, exception, nbo);
					}
				}

				else if (policyCA.equalsIgnoreCase(CACANCELLEDPolicy))
				{
					VPLMIntegException exception = new VPLMIntegException("Collaboration is not possible because Pre-requesites Change Action "+ changeActionPreReqInput.getSelectData("name") +" is Cancelled ");
					if (null == bulkExc)
					{
						bulkExc = new VPLMIntegBulkException(context, exception, nbo);							
					}
					else
					{
						bulkExc.addVPLMIntegException(context, exception, nbo);
					}
				}


			}	
		}


		catch (Exception e) {

			// Any other failure inside the analysis is rethrown wrapped.
			throw new VPLMIntegException(e);
		}

		if (null != bulkExc) {
			// Thrown after the loop, so the user sees every blocking change action at once.
			throw bulkExc;
		}
		VPLMIntegTraceUtil.trace(context, "<<VPLMJChangeCollaborationModeler.analyzeChangeStackingAndDependencies , changeActionList : "+caStateMap.keySet().toString()+"changeActionList size : "+caStateMap.keySet().size());

		// Change order ids are not part of this list. Only their leaf change actions and the input
		// change actions that passed are.
		return new ArrayList<String>(caStateMap.keySet()); 
	}





	/**
	 * Check if cancellation of the CA is authorized
	 * @param context
	 * @param physicalID
	 * @return
	 * @throws VPLMIntegException
	 */
	public boolean isCancelOfCAAuthorized(Context context, String physicalID) throws VPLMIntegException {

		boolean isCancelOfCAAuthorized = true;

		try {

			// A change action whose promotion is allowed can always be cancelled. Only a stacked
			// one, whose promotion is refused, is checked further.
			boolean isStacked = !isPromotionOfCAAuthorized(context, physicalID);


			if(isStacked)
			{
				List <String> postReqCAs = new ArrayList();


				// retrieve graph of connected CA around caId to cancel

				IChangeDependenciesGraph graph = ChangeDependenciesFactory
						.getChangeDependenciesServices()
						.retrieveGraphWithDepthFromId(context,physicalID,0);

				// Gathers the stacking links of every node in the graph.
				Map<String, IChangeDependenciesGraphNode> dependencyNodeMap = graph.getNodes();

				List<Map> listOfChgStackingLinks = new ArrayList();


				for (IChangeDependenciesGraphNode changeDependenciesGraphNode : dependencyNodeMap.values()) {

					Map<String , IChangeDependencyLink> chgStackingLinks = changeDependenciesGraphNode.getChgStackingLinks();

					if(!chgStackingLinks.isEmpty()){

						listOfChgStackingLinks.add(chgStackingLinks);
					}

				}


				// retrieve post requisite CA 
				// limit to one level
				for (Map chgStackingLinks : listOfChgStackingLinks) {

					Set<String> iDchgStackingLinks = chgStackingLinks.keySet();

					for (String iDchgStackingLink : iDchgStackingLinks) {

						IChangeDependencyLink chgStackingLink = (IChangeDependencyLink) chgStackingLinks.get(iDchgStackingLink);

						String linkToId= chgStackingLink.getLinkToId();

						// Keeps the link targets whose source is this change action, each once.
						if(physicalID.equalsIgnoreCase(chgStackingLink.getLinkFromId()) && !postReqCAs.contains(linkToId))
						{
							postReqCAs.add(linkToId);

						}
					}
				}



				// Cancel is allowed only when every post-requisite is under the Cancelled policy.
				// Example: post-requisites [X (Cancelled), Y (In Work)] give false. A stacked
				// change action with no post-requisite also gives false.
				if(!postReqCAs.isEmpty())
				{

					StringList selectList = new StringList();

					selectList.add("policy");

					String CACANCELLEDPolicy = PropertyUtil.getSchemaProperty(context, "policy_Cancelled");

					List<BusinessObjectWithSelect> changeActionsList = BusinessObject.getSelectBusinessObjectData(context,
							postReqCAs.toArray(new String[postReqCAs.size()]), selectList);

					for (BusinessObjectWithSelect changeActionInput : changeActionsList) {					


						String policyCA = changeActionInput.getSelectData("policy");

						if (!policyCA.equalsIgnoreCase(CACANCELLEDPolicy))
						{
							isCancelOfCAAuthorized = false;


							break;

						}

					}
				}
				else
				{
					isCancelOfCAAuthorized = false;

				}


			}


		} catch (Exception e) {

			throw new VPLMIntegException(e);

		}

		return isCancelOfCAAuthorized;

	}








	private List<BusinessObjectWithSelect> getAllLeafCAs(Context context, String stackedSelectCAPhysicalId, IChangeDependenciesGraph retrievedGraph,Map <String, String> caStateMapInput) throws Exception{

		// Filled with the leaf change actions of the subtree, while their states are added to the
		// caller's map.
		List<BusinessObjectWithSelect>  leafCASetOutput = new ArrayList();


		String isCAStackedPolicyAlias = "type.kindof["+PropertyUtil.getSchemaProperty(context, "type_ChangeAction")+"]";
		String isCOTypeKey = "type.kindof["+PropertyUtil.getSchemaProperty(context, "type_ChangeOrder")+"]";

		StringList selectCAInfo = new StringList();
		selectCAInfo.add(isCAStackedPolicyAlias);
		selectCAInfo.add(isCOTypeKey);
		selectCAInfo.add("physicalid");
		selectCAInfo.add("current");

		// Retrieve all decomposition leaves
		List <String>  decompositionLeafs = retrievedGraph.getAllChgDecompositionLeafsPidFromId(stackedSelectCAPhysicalId);



		List<BusinessObjectWithSelect> changeActionsList = BusinessObject.getSelectBusinessObjectData(context,
				decompositionLeafs.toArray(new String[decompositionLeafs.size()]), selectCAInfo);




		for (BusinessObjectWithSelect changeActionsInput : changeActionsList) {					

			String CAPhysicalId = changeActionsInput.getSelectData("physicalid");					


			String isCAStacked = changeActionsInput.getSelectData(isCAStackedPolicyAlias);

			// A change action leaf is kept with its state. Any other leaf, except the starting id,
			// is expanded recursively through the same graph.
			if(Boolean.valueOf(isCAStacked))
			{
				String currentState = changeActionsInput.getSelectData("current");

				leafCASetOutput.add(changeActionsInput);									
				caStateMapInput.put(CAPhysicalId, currentState);

			}
			else
			{
				if(!CAPhysicalId.equalsIgnoreCase(stackedSelectCAPhysicalId))
				{
					leafCASetOutput.addAll(getAllLeafCAs(context, changeActionsInput.getSelectData("physicalid"), retrievedGraph, caStateMapInput));				
				}	
			}

		}



		return leafCASetOutput;


	}




	private boolean isPreReqCAAuthorized(Context context, String physicalID)  throws VPLMIntegException{



		// Same test as promotion: a prerequisite counts as authorized when its promotion would be
		// allowed.
		return isPromotionOfCAAuthorized(context, physicalID);




	}	




	/**
	 * Check if CA pre-requisites are synced or not
	 * 
	 * @param context
	 * @param physicalID
	 * @return
	 * @throws VPLMIntegException
	 */
	@Override
	public  boolean isPromotionOfCAAuthorized(Context context, String physicalID)  throws VPLMIntegException{

		// An empty id is treated as authorized.
		if (physicalID.equalsIgnoreCase(""))
		{
			return true;
		}


		boolean isPromotionOfCAAuthorized = true;


		// Get sync date from CA

		String syncDateCA = VPLMJChangeSynchronizer.getChangeCollaborationSyncDate(context,physicalID);



		// A change action never collaborated has no sync date and is authorized.
		if (syncDateCA == null || syncDateCA.isEmpty())
		{
			return isPromotionOfCAAuthorized;
		}


		List <String> changeActionsList = new ArrayList();

		changeActionsList.add(physicalID);

		LinkedList <VPLMJChangeLogEvent> preReqChangeLogEvents = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, syncDateCA,changeActionsList);

		// Get last sync stamp: Note: if CA is undo synced, then it can be null or empty
		String lastSyncCEStamp = VPLMJChangeSynchronizer.getChangeCollaborationLastSyncCEStamp(context, physicalID);

		// Check if MappingBackup operation is present or not in the changeLog
		for (VPLMJChangeLogEvent preReqChangeEvent : preReqChangeLogEvents) {

			// Any "MappingBackup" event since the sync date refuses promotion at once.
			if (preReqChangeEvent.getOperation().equalsIgnoreCase("MappingBackup"))
			{
				isPromotionOfCAAuthorized = false;				

				return isPromotionOfCAAuthorized;
			}
		}


		boolean isShifted = false;
		boolean isOnParallelOPL = false;

		List <String> dataValues = VPLMJChangeSynchronizer.getSupportedOperationsToCollaborate();



		// Consumes events in order and stops at the first refusal. Events of the last synced
		// transaction are skipped. An unsupported operation returns true at once, since the loop
		// only runs while the value is still true.
		while(isPromotionOfCAAuthorized && preReqChangeLogEvents!=null && preReqChangeLogEvents.size()!=0){

			VPLMJChangeLogEvent uniqueEvent = preReqChangeLogEvents.removeFirst();

			String targetPhysicalId =  uniqueEvent.getTargetPhysicalId();

			String operationName =  uniqueEvent.getOperation();

			// Skip events which belong to the last synced transaction
			if (uniqueEvent.getTransactionCEStamp().equalsIgnoreCase(lastSyncCEStamp)) continue;



			if(Boolean.FALSE.equals(dataValues.contains(operationName)))
			{
				return isPromotionOfCAAuthorized;
			}



			// A VPMReference counts as shifted when visible in BOM. A Part counts as shifted when
			// visible in VPM. Either one, or a mapped counterpart, refuses promotion. Example: a
			// VPMReference not visible in BOM but mapped gives false.
			if(VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPhysicalId, IRPCNaming.TYPE_VPMREFERENCE)){

				VPLMBusObject vplmObject = new VPLMBusObject(context, targetPhysicalId);


				isShifted = VPMUtil.isVPMEntityVisibleInBOM(vplmObject);

				if (isShifted)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}


				isOnParallelOPL = (!isShifted && (VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmObject)!=null));

				if (isOnParallelOPL)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}


			}
			else if(VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPhysicalId, IRPCNaming.REL_VPM_INSTANCE))
			{
				VPLMBusConnection vplmConnection = new VPLMBusConnection(context, targetPhysicalId);


				isShifted = VPMUtil.isVPMEntityVisibleInBOM(vplmConnection);

				if (isShifted)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}


				isOnParallelOPL = !isShifted && (VPLMxIntegrationUtilities.getMappedConnectionObj(context, vplmConnection)!=null);

				if (isOnParallelOPL)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}
			}

			else if(VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPhysicalId, DomainConstants.TYPE_PART)){

				VPLMBusObject vplmObject = new VPLMBusObject(context, targetPhysicalId);


				isShifted = MatrixUtil.isENOEntityVisibleInVPM(vplmObject);

				if (isShifted)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}


				isOnParallelOPL = !isShifted && (VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmObject)!=null);

				if (isOnParallelOPL)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}
			}
			else if(VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPhysicalId, DomainConstants.RELATIONSHIP_EBOM))
			{
				VPLMBusConnection enoConnection = new VPLMBusConnection(context, targetPhysicalId);


				isShifted = MatrixUtil.isENOEntityVisibleInVPM(enoConnection);

				if (isShifted)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}


				isOnParallelOPL = !isShifted && (VPLMxIntegrationUtilities.getMappedConnectionObj(context, enoConnection)!=null);

				if (isOnParallelOPL)
				{
					isPromotionOfCAAuthorized = false;

					continue;
				}
			}

		} 


		// True when no event refused promotion.
		return isPromotionOfCAAuthorized;

	}


	private String getMappedRelIdFromBackup(Context context, String sourceId, String changeId) throws VPLMIntegException
	{
		// Returns the mapped id only when the backup gives exactly one match. Zero or several
		// matches give null.
		String targetPhysicalId = null;

		VPLMIntegTraceUtil.trace(context,"Source connection: "+sourceId);	

		if(sourceId == null || sourceId.isEmpty() )
		{
			VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
			return targetPhysicalId;
		}

		VPLMIntegTraceUtil.trace(context,"Try to retrieve mapped relationship from mapping backup for : "+sourceId+ " Change Id: "+changeId);
		List<String> mappedConnectionsFound = VPLMJChangeSynchronizer.getMappedConnectionsFromMappingBackup(context, sourceId, changeId);
		VPLMIntegTraceUtil.trace(context,"Target connection from mapping backup: "+mappedConnectionsFound);				

		if(mappedConnectionsFound !=null && mappedConnectionsFound.size()==1)
		{
			targetPhysicalId = mappedConnectionsFound.get(0);					
		}		

		return targetPhysicalId;

	}



	private String getMappedRelIdFromDB(Context context, String sourceId, String changeId) throws VPLMIntegException
	{
		// Reads the current mapping of a connection that still exists. Null when it has no mapped
		// connection.
		String targetPhysicalId = null;

		VPLMIntegTraceUtil.trace(context,"Source connection: "+sourceId);	

		if(sourceId == null || sourceId.isEmpty() )
		{
			VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
			return targetPhysicalId;
		}

		VPLMBusConnection vplmConnection = new VPLMBusConnection(context, sourceId);

		// Retrieve mapped connection from DB
		VPLMIntegTraceUtil.trace(context,"Try to retrieve mapped relationship from DB for : "+sourceId+ " Change Id: "+changeId);

		VPLMBusConnection mappedConn = VPLMxIntegrationUtilities.getMappedConnectionObj(context,vplmConnection);



		targetPhysicalId = ((mappedConn!=null)?mappedConn.getIdPhysical():null);


		VPLMIntegTraceUtil.trace(context,"Target connection: "+targetPhysicalId);
		
		return targetPhysicalId;

	}

	
	private String getMappedRelIdFromBO(Context context, String sourceId, String changeId) throws VPLMIntegException
	{
		// Finds the first change-log "delete" event with user fact "replace" on the source. It
		// takes the mapped objects of the event's owner and instance-of. The result is the owner's
		// outgoing navigation connection whose foreside equals the new reference.
		String targetPhysicalId = null;


		VPLMIntegTraceUtil.trace(context,"Source connection: "+sourceId);	

		if(sourceId == null || sourceId.isEmpty() )
		{
			VPLMIntegTraceUtil.trace(context, "Source connection is empty ");
			return targetPhysicalId;
		}


		// Retrieve mapped connection from the replace event in the change log
		VPLMIntegTraceUtil.trace(context,"Try to retrieve mapped relationship from DB for : "+sourceId+ " Change Id: "+changeId);

		VPLMIntegParamObject mdCollabParamObject = VPLMIntegParamObject
				.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

		
		List <String> changes = new ArrayList(1);				
		changes.add(changeId);	
		
		// Events are read from the change action's sync date onward, for this change only.
		LinkedList <VPLMJChangeLogEvent> changeLogEvents =  VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, VPLMJChangeSynchronizer.getChangeCollaborationSyncDate(context, changeId), changes);
		VPLMJChangeLogEvent replaceEvent = null;
		for (VPLMJChangeLogEvent vplmJChangeLogEvent : changeLogEvents) {
			
			if(vplmJChangeLogEvent.getTargetPhysicalId().equalsIgnoreCase(sourceId) 
					&& vplmJChangeLogEvent.getOperation().equalsIgnoreCase("delete")
					&&  vplmJChangeLogEvent.getUserFactName().equalsIgnoreCase("replace"))
			{
				replaceEvent = vplmJChangeLogEvent;
				break;
			}
			
		}
		
		if (null != replaceEvent)
		{
			VPLMBusObject vplmBORefParent = new VPLMBusObject(context, replaceEvent.getOwnerPhysicalId());
			VPLMBusObject vplmBORefChildTo = new VPLMBusObject(context, replaceEvent.getInstanceOfPhysicalId());
			
			// ReplaceFrom parent ref
			VPLMBusObject fatherReference = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmBORefParent);
			VPLMBusObject newReference = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmBORefChildTo);
		
		
			Set<VPLMBusConnection> existingMappedBR	= (Set<VPLMBusConnection>) (Set) fatherReference.getOutgoingConnections(mdCollabParamObject.getNavigationRelation(context, fatherReference.getBasicTypeName()), null);
			
			for (VPLMBusConnection vplmBusConnection : existingMappedBR) {
				
				// The first connection that points to the mapped new reference wins.
				if (vplmBusConnection.getForesideObject().equals(newReference))
				{
					targetPhysicalId = vplmBusConnection.getIdPhysical();
					break;
				}
				
			}

			VPLMIntegTraceUtil.trace(context,"Target connection: "+targetPhysicalId);
			
		}
		else
		{
			VPLMIntegTraceUtil.trace(context,"Replace create event not retrieved in Changelog");
		}
		
		return targetPhysicalId;

	}

	
	@Override
	public Map <String,List<String>> resetAuthoringLockOnChangeOperation(Context context,
			List<String> connectionsDS, String changeActionOperationName, String changeId)
					throws VPLMIntegException {
		// Merges the per-connection results. A target reached twice keeps the later list of
		// remaining ids.
		Map <String,List<String>> map = new HashMap <String,List<String>>();
		for (String conn : connectionsDS) {
			map.putAll(this.resetAuthoringLockOnChangeOperation(context,  conn, changeActionOperationName, changeId));
		}

		return map;
	}	

	/**
	 * Name of the frame context used for change collaboration
	 */

	private static final String CHANGE_COLLAB_CONTEXT_NAME = "ChangeCollaborationContext";



	private Context cloneContextAndResetRole(Context context) throws VPLMIntegException {
		Context collaborationContext;
		try {

			// Uses the named frame context, so the caller's context role is not reset.
			collaborationContext = context.getFrameContext(CHANGE_COLLAB_CONTEXT_NAME);

			String contextProjectRole = MqlUtil.mqlCommand(collaborationContext,"print context select $1 dump", true, new String[]{"role.project"});

			// An empty project role is replaced with the caller's role.
			if (null == contextProjectRole || contextProjectRole.isEmpty()) {
				collaborationContext.resetRole(context.getRole());
			}


		} catch (Exception e) {			
			throw new VPLMIntegException(e);

		}
		return collaborationContext;
	}

	/**
	 * Return the mapped objects of the input objects which are not in the input list and not released
	 * 
	 * 
	 * @param context
	 * @param vplmChangeControlledObjects
	 * 
	 * @return List<String> : Mirror Object _ID
	 * 
	 * @throws VPLMIntegException
	 */
	public  List <String> checkMissingMirrorObjectsInApprovalState(Context context, List<String> vplmChangeControlledObjects) throws VPLMIntegException{
		// Only VPMReference or Part ids are checked. A mapped counterpart not already in the input
		// list and not released is returned.
		List <String> mirrorObjectsToSetChangeControl = new ArrayList<String>();

		if(VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context) == false){
			VPLMIntegTraceUtil.trace(context, "postProcessingSync: Unified Change collaboration not activated");
			return mirrorObjectsToSetChangeControl;
		}

		for (String vplmObjectId : vplmChangeControlledObjects) {

			boolean isTypeVPMReference = VPLMxIntegDictionaryUtilities.isPIdKindOf(context, vplmObjectId,
					IRPCNaming.TYPE_VPMREFERENCE);
			boolean isTypePart = VPLMxIntegDictionaryUtilities.isPIdKindOf(context, vplmObjectId,
					DomainConstants.TYPE_PART);

			if (!isTypeVPMReference && !isTypePart) 
				continue;

			// Get Mapped Mirror Object of the one entering under Change
			VPLMBusObject input = new VPLMBusObject(context, vplmObjectId);
			VPLMBusObject correspondingObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, input);
			if (correspondingObject!=null){

				// Not synced mapped object
				if (!vplmChangeControlledObjects.contains(correspondingObject.getIdPhysical()))
				{
					// The release test fits the counterpart's side. A Part input checks its mapped
					// product, and a VPMReference input checks its mapped part.
					if ((isTypePart && !VPMUtil.isReleasedProduct(context, correspondingObject)) || 
							(isTypeVPMReference && !MatrixUtil.isReleasedPart(context, correspondingObject)) )
					{
						// check Approval State
						mirrorObjectsToSetChangeControl.add(correspondingObject.getIdPhysical());
					}
				}

			}
		}

		return mirrorObjectsToSetChangeControl;

	}

	/**
	 * 
	 * Adds to the list the change actions linked from the given change action by stacking links.
	 * @param context
	 * @param missingMappedObjectIdsForPreReqCA
	 * @param changeActionId
	 */
	public static void analyzeGetChangeDependenciesAndUpdateChangeList(Context context, List<String> missingMappedObjectIdsForPreReqCA,
			String changeActionId) {
		// Appends each change action reached by a stacking link from the given change action, each
		// once. A failure is printed and swallowed, so the list may be left partial.
		try {
			// Get dependency graph

			IChangeDependenciesGraph retrievedGraph = ChangeDependenciesFactory
					.getChangeDependenciesServices()
					.retrieveGraphWithDepthFromId(context, changeActionId, 0);

			Map<String, IChangeDependenciesGraphNode> dependencyNodeMap = retrievedGraph.getNodes();



			List<Map> listOfChgStackingLinks = new ArrayList();


			// Gathers stacking links from every node of the graph, not only from the given change
			// action's own node.
			for (IChangeDependenciesGraphNode changeDependenciesGraphNode : dependencyNodeMap.values()) {

				Map<String, IChangeDependencyLink> chgStackingLinks = changeDependenciesGraphNode.getChgStackingLinks();

				if (!chgStackingLinks.isEmpty()) {

					listOfChgStackingLinks.add(chgStackingLinks);
				}

			}


			// retrieve linked CA
			// limit to one level
			for (Map chgStackingLinks : listOfChgStackingLinks) {

				Set<String> iDchgStackingLinks = chgStackingLinks.keySet();

				for (String iDchgStackingLink : iDchgStackingLinks) {

					IChangeDependencyLink chgStackingLink = (IChangeDependencyLink) chgStackingLinks
							.get(iDchgStackingLink);

					String linkToId = chgStackingLink.getLinkToId();

					// Only links that start at the given change action count.
					if (changeActionId.equalsIgnoreCase(chgStackingLink.getLinkFromId())
							&& !missingMappedObjectIdsForPreReqCA.contains(linkToId)) {
						missingMappedObjectIdsForPreReqCA.add(linkToId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
