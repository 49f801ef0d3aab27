/*
 * Reads the change-log events recorded under one or more change actions, groups them into command
 * buckets, and replays each bucket through the operation-sync modeler so the matching engineering
 * or VPM structure gets the same change. synchronize drives the whole run. extractEvents reads and
 * filters the log. The analyze methods then take events out of the shared working list
 * cloneOfEventsStack and file them, through addEventToProcess, into maps keyed by command ids such
 * as "createObjectENG" or "replaceVPM". The process and execute methods then run those maps in a
 * fixed order: creations first, then revise, clone, modify, relationship and replace steps, then
 * post-revise. Handled row ids gather in eventProcessed. When a run ends, each change action gets
 * the server time and the session CE stamp stored on it, and the next run reads them back to skip
 * events that were already collaborated.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.templates.services.NavigationTemplates;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.factory.VPLMJInternalOperationSyncFactory;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.unifiedchange.factory.VPLMJChangeCollaborationFactory;
import com.lanvebex.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Keeps all state of a run in instance fields, so the methods below talk to each other through
 * these fields rather than through parameters. eventProcessed is created once with the instance
 * and is never cleared, so row ids marked in an earlier call, including the nested re-synchronize
 * call, stay marked. The other working fields are reassigned at the start of each synchronize
 * call.
 */
public class VPLMJChangeSynchronizer {

	/**
	 * Ordered list of event maps to replay. analyzeLogUnderActionUF appends a snapshot map for
	 * each created object it groups, and synchronize appends the remaining map after the analysis
	 * loop, so every map is processed as its own batch.
	 */
	VPLMJChangeCollaborationTransaction transactions = null;

	/**
	 * eventProcessed
	 */
	private List<String> eventProcessed = new ArrayList<String>();

	/**
	 * LAST_SYNC
	 */
	private static final String LAST_SYNC = "CollabUnifiedChange_LastSync";

	/**
	 * CEStamp
	 */
	private String ceStampAutosync = null;

	/**
	 * modeler
	 */
	private IVPLMJInternalOperationSyncModeler modeler = null;

	/**
	 * sdf
	 */
	private SimpleDateFormat sdf = null;

	/**
	 * dateAfterReadLog
	 */ 
	private String dateAfterReadLog = null;

	/**
	 * params
	 */
	Hashtable<String, Object> params = null;

	/**
	 * syncItf
	 */
	IVPLMJChangeCollaborationModeler syncItf = null;

	/**
	 * oxidService
	 */
	IOxidService oxidService = null;

	/**
	 * reporter
	 */
	VPLMIntegrationReporter reporter = new VPLMIntegrationReporter(true, false);

	/**
	 * Working copy of the events still waiting for analysis. Analyzers remove every event they
	 * pair with another one or file into a bucket, and the main loop only analyzes an event while
	 * it is still in this list.
	 */
	LinkedList<VPLMJChangeLogEvent> cloneOfEventsStack = null;

	/**
	 * Every event read from the change log in this run, before discardEvents filters them. It
	 * feeds the connection-mapping backup and is used to drop rows that were already read when
	 * checking for late events.
	 */
	LinkedList<VPLMJChangeLogEvent> allCAEvents = null;

	/**
	 * phyIdObjectRevisedCloned
	 */
	private List<String> phyIdObjectRevisedCloned = null;


	/**
	 * supportedOperations
	 */
	private static List<String> supportedOperations = Arrays.asList("Create", "Delete", "Update", "NewVersion", "NewMinorVersion", "Clone", "Revise");

	/**
	 * blockedUserFact
	 */
	private List<String> blockedUserFact = Arrays.asList("insert in existing family");


	/**
	 * 
	 * @param context
	 * @param caId
	 * @return Hashtable<String, Object> containing the CA report
	 * @throws VPLMIntegException
	 */
	public Hashtable synchronize(Context context, List<String> caId) throws VPLMIntegException {

		// Result map. On success it holds OPERATION_STATUS "true" plus the reporter's entries.
		// When unified change is off it holds OPERATION_STATUS "false" and an ERROR_MESSAGE.
		Hashtable returnedHashtable = new Hashtable();

		// A null context or an empty id list is rejected before anything is flagged or read.
		if (null == context) {
			throw new VPLMIntegException("Context is not valid");
		}

		if (null == caId || caId.isEmpty()) {
			throw new VPLMIntegException("List of Change Action IDs can't be null or empty");
		}

		// A deactivated unified change gives a status map back instead of throwing, so callers can
		// tell "nothing to do" apart from a failure.
		if (!VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context)) {
			returnedHashtable.put("OPERATION_STATUS", "false");
			returnedHashtable.put("ERROR_MESSAGE", "Unified Change not activated");

			return returnedHashtable;
		}



		try {

			// Flag the context as being in a change collaboration synchronization
			context.setCustomData("IS_IN_CA_SYNC", "true");
			// Both flags are removed in the finally block, so they are cleared whether the run
			// succeeds or throws.
			context.setCustomData("IS_IN_SYNC", "true");


			//1 Extract The list of event to process 
			LinkedList<VPLMJChangeLogEvent> eventsToProcess = extractEvents(context, caId);
			// The outer loop walks eventsToProcess, while analyzers remove paired events only from
			// this copy. Iterating one list while shrinking another avoids modifying the list
			// being looped over.
			cloneOfEventsStack = new LinkedList<VPLMJChangeLogEvent>();
			cloneOfEventsStack.addAll(eventsToProcess);


			// With no events, all analysis and processing is skipped. The late-event check and the
			// stamping of the sync date and CE stamp below still run.
			if (!eventsToProcess.isEmpty()) {

				String traceMessage = "number of eventsToProcess :  " + eventsToProcess.size();
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);


				// The modeler has to be set before any execute step, because workUnderChange hands
				// the reporter to it and every collaboration call goes through it.
				modeler = VPLMJInternalOperationSyncFactory.getInternalOperationSyncAbstraction();


				// The returned abstraction is discarded here. The steps that need it fetch it
				// again into syncItf.
				VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

				transactions = new VPLMJChangeCollaborationTransaction();

				//3 Analyze operation to perform 

				Map<String, List<VPLMJChangeLogEvent>> listEvents = new HashMap();

				// Used by the analyzers and the replace and evolve steps to resolve a physical id
				// into its type and kind.
				oxidService = IdentificationServicesProvider.getOxidService();



				for (VPLMJChangeLogEvent eventToProcess : eventsToProcess) {
					String eventRowId = eventToProcess.getRowId();
					String targetType = eventToProcess.getTargetType();

					// Effectivity and document-connection targets are marked as processed first,
					// so the check just below skips them without further analysis.
					if (targetType.equalsIgnoreCase("VPMCfgEffectivity") || targetType.equalsIgnoreCase("PLMDocConnection")) {
						eventProcessed.add(eventToProcess.getRowId());
					}

					// Skips events already handled and events that an earlier analyzer consumed as
					// the partner of another event. For example, the Delete half of a REPLACE is
					// removed from the clone when its Create half is analyzed first.
					if (!eventProcessed.contains(eventRowId) && cloneOfEventsStack.contains(eventToProcess)) {

						String eventtargetPhysicalId = eventToProcess.getTargetPhysicalId();
						String operation = eventToProcess.getOperation();
						String userFactName = eventToProcess.getUserFactName();

						// A blocked user fact ends the whole run. The message lists every change
						// action name followed by "/", for example "CA-A/CA-B/".
						if(blockedUserFact.contains(userFactName)) {
							String caNames = "";
							String caRootIDNotRecognize = null;
							for (String ca : caId) {
								VPLMBusObject caObject = new VPLMBusObject(context, ca);
								caNames+=caObject.getSelectableValue("name")+"/";
							}

							throw new VPLMIntegException("The operation : Copy with new variant effectivity , realized under the Change Action " +caNames+"  cannot be collaborated.");
						}else


							if (supportedOperations.contains(operation) && (!userFactName.equalsIgnoreCase("SPLITER"))) {


								boolean isPart = false;
								boolean isVpmReference = false;

								boolean isENGCnx = false;
								boolean isVPMCnx = false;

								Oxid oxidForEventTarget = null;
								String oxidType = "";
								boolean isDeleteOperation = false;

								// For every operation except Delete, the target's current type and
								// kind are read, so a Part, a VPMReference, or an EBOM or
								// VPMInstance based connection can be told apart.
								if (!operation.equalsIgnoreCase("Delete")) {
									boolean isRealEntity = false;
									boolean isRealConnection = false;

									try {
										oxidForEventTarget = oxidService.getOxidFromPid(context, eventtargetPhysicalId);
										oxidType = oxidForEventTarget.getType();
										isRealEntity = oxidForEventTarget.getKind().equals(BaseKind.businessobject);
										isRealConnection = oxidForEventTarget.getKind().equals(BaseKind.connection);

									}catch (Exception e) {
										// the target is no longer found: rely on the type and kind stored in the event
										oxidType = targetType;
										// The stored kind 1 marks an entity and 2 a connection.
										// Any other number leaves both flags false, so the event
										// is dropped just below. A non-numeric value throws
										// NumberFormatException, which ends the run through the
										// outer catch.
										int kindOf = Integer.parseInt(eventToProcess.getTargetKindOf());
										if (kindOf == 1) {
											isRealEntity = true;
										}
										else
											if (kindOf == 2) {
												isRealConnection = true;
											}
									}

									// Part and VPMReference are tested by dictionary kind, so
									// subtypes count too.
									if (isRealEntity) {
										isPart = VPLMxIntegDictionaryUtilities.isKindOf(context, oxidType, "Part");
										isVpmReference = VPLMxIntegDictionaryUtilities.isKindOf(context, oxidType, "VPMReference");
									}

									// Connection base types are only examined when the target is
									// not an entity. If the base list contains both EBOM and
									// VPMInstance, both flags are set.
									if (!isPart && !isVpmReference && isRealConnection) {
										List baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, oxidType);
										if (baseRelTypesList.contains("EBOM")) {
											isENGCnx = true;
										}
										if (baseRelTypesList.contains("VPMInstance")) {
											isVPMCnx = true;
										}
									}
								} else {
									// A deleted target may no longer exist, so nothing is looked
									// up. The event is flagged as a VPM connection only to pass
									// the filter below. analyzeModifyUF later works out EBOM
									// versus VPMInstance from the stored target type.
									isDeleteOperation = true;
									isVPMCnx = true;
								}


								// Events whose target is neither a Part, a VPMReference, nor an
								// EBOM or VPMInstance connection are marked processed and never
								// collaborated.
								if (!isENGCnx && !isVPMCnx && !isPart && !isVpmReference && !isDeleteOperation) {
									eventProcessed.add(eventToProcess.getRowId());
									traceMessage = "target type of the event is neither a relation nor an entity:  " + oxidType;
									VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
								} else {



									traceMessage = "operation :  " + operation;
									VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
									traceMessage = "userFact :  " + userFactName;
									VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
									traceMessage = "targetType :  " + targetType;
									VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
									traceMessage = "caID :  " + caId;
									VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);

									/**
									 * Identify the type of operation to process
									 */
									switch (userFactName) {


									// An empty user fact is treated the same as "LogUnderAction".
									case "LogUnderAction":
									case "": // LogUnderAction - Log outside CA
										analyzeLogUnderActionUF(isENGCnx, isVPMCnx, isPart, isVpmReference, eventRowId, operation, context, listEvents, eventToProcess,
												oxidType, oxidForEventTarget);

										break;


									// REPLACE pairs a Delete with a Create and may pull in SPLIT
									// events. The result is filed under "replaceVPM".
									case "REPLACE":

										analyzeReplaceUF(listEvents, eventToProcess);

										break;



									// The declared target type is passed here, not the resolved
									// oxid type. analyseSplitUF uses it only to drop effectivity
									// events.
									case "SPLIT":


										analyseSplitUF(context, eventToProcess, operation, targetType, listEvents);

										break;


									// REPLACEER is the engineering-side replace. Its Delete half
									// is only marked processed, because the Create half carries
									// it.
									case "REPLACEER":

										analyzeReplaceERUF(context, operation, eventToProcess, eventtargetPhysicalId, listEvents, eventRowId);

										break;


									// MODIFY covers object and connection creation, connection
									// deletion (plain or configured), and updates. The
									// change-action ids are passed so that a create and a delete
									// of the same connection inside these change actions cancel
									// each other.
									case "MODIFY":

										analyzeModifyUF(context, operation, eventtargetPhysicalId, isPart, isVpmReference, isENGCnx, isVPMCnx, eventToProcess, listEvents, caId, eventRowId);


										break;

									// Unknown user facts are both marked processed and removed
									// from the clone, so no other analyzer can pick them up as a
									// partner.
									default :
										eventProcessed.add(eventToProcess.getRowId());
										cloneOfEventsStack.remove(eventToProcess);
										traceMessage =  "userFact not supported : " + userFactName;
										VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);


										break;




									}
								}

							} else {
								// Operations outside supportedOperations, and SPLITER events
								// reaching this point, are marked processed and only traced.
								eventProcessed.add(eventToProcess.getRowId());
								traceMessage = "Operation not supported : " + operation;
								VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
							}

					}
				}


				// The map built in the loop goes last. Any per-object snapshots added by
				// analyzeLogUnderActionUF come before it, in the order they were made.
				LinkedList<Map<String, List<VPLMJChangeLogEvent>>> tempTransactions = transactions.getTransactions();
				tempTransactions.add(listEvents);
				transactions.setTransactions(tempTransactions);


				//4 Operation Transaction 1: CREATE OBJECTS
				for (Map<String, List<VPLMJChangeLogEvent>> listEventToCreate : tempTransactions) {

					//Create Engineering and VPM Entities
					processCreateObjects(context, listEventToCreate);

				}

				// Creations run for every map before any of these steps, so revise, relationship
				// and replace steps can rely on objects created in any batch. Inside one map, the
				// order is revise, clone, object modify, relationship create, evolve, relationship
				// modify, delete, configured delete, then replace.
				for (Map<String, List<VPLMJChangeLogEvent>> listEventToRevise : tempTransactions) {

					//Revise, clone, modify, replace and delete
					processReviseObjects(context, listEventToRevise);
					processCloneObjects(context, listEventToRevise);
					processModifyObject(context, listEventToRevise);
					processCreateRelationships(context, listEventToRevise);
					processEvolveInstance(context, listEventToRevise);
					processModifyRelationships(context, listEventToRevise);
					processDeleteRelationships(context, listEventToRevise);
					processConfigDeleteRelationships(context, listEventToRevise);
					processReplace(context, listEventToRevise);

				}

				// Post-revise runs only after every map has been revised, because it works on the
				// new versions and their mapped objects.
				for (Map<String, List<VPLMJChangeLogEvent>> listEventToRevise : tempTransactions) {

					//Post revise of VPM and Engineering Entities
					processPostRevise(context, listEventToRevise);

				}





			}





			//end operations



			/**
			 * Synchronize again if events were logged after the change log was read
			 */

			LinkedList<VPLMJChangeLogEvent> allEventsAfterReadLog = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, dateAfterReadLog, caId);
			// the date is to the second, so the rows already read in that second come back: leave them out, else each
			// pass finds them again and calls itself until the clock moves to the next second
			allEventsAfterReadLog.removeIf(ev -> allCAEvents.stream().anyMatch(read -> read.getRowId().equals(ev.getRowId())));
			// The nested call runs the whole pipeline again with the same change-action list. The
			// stored sync dates have not been updated yet at this point, and the nested call
			// reassigns cloneOfEventsStack, allCAEvents and transactions. Rows already in
			// eventProcessed are skipped there.
			if(!allEventsAfterReadLog.isEmpty()) {
				synchronize(context, caId);
			}
			// The date is written with the US-locale format returned by DateFormatUtil, and
			// extractEvents reads it back with new Date(String) on the next run.
			sdf = DateFormatUtil.initDateFormat(context, Locale.US);

			// The server time is multiplied by 1000 before building the Date, so it is treated as
			// seconds. For example, 5 becomes 5000 ms.
			Date currentDate = new Date((long)context.getServerTime() * 1000);
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			String currentDateStr = sdf.format(cal.getTime());

			//////////////////////
			//Reset current date//
			//////////////////////
			for (String currentCAId : caId) {
				// Every change action gets the same date string and this session's CE stamp.
				// discardEvents compares later events against both of them.
				setChangeCollaborationSyncDate(context, currentCAId,  currentDateStr);
				setChangeCollaborationLastSyncCEStamp(context, currentCAId, ceStampAutosync );
			}


			// The commit runs only when a transaction is open, so a call made outside a
			// transaction commits nothing here.
			if (context.isTransactionActive())
				context.commit();






		} catch (Exception e) {

			// The open transaction is aborted before the original exception is rethrown wrapped.
			// If the abort itself fails, that failure is thrown instead.
			try {
				if (context.isTransactionActive())
					context.abort();
			} catch (Exception e2) {
				throw new VPLMIntegException(e2);
			}

			returnedHashtable.put("OPERATION_STATUS", "false");
			returnedHashtable.put("ERROR_MESSAGE", e);

			e.printStackTrace();
			throw new VPLMIntegException(e);
		} finally {

			// Clearing the flags runs after success and after failure. A MatrixException raised
			// here is thrown in place of any earlier exception.
			try {
				context.removeFromCustomData("IS_IN_CA_SYNC");
				context.removeFromCustomData("IS_IN_SYNC");
			} catch (MatrixException e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}

		// Reached only when no exception escaped the try block.
		returnedHashtable.put("OPERATION_STATUS", "true");

		Map detailedMessageReport = reporter.getDetailedMessageReport(context);
		Map collabMap = (Map) detailedMessageReport.get("COLLAB_REPORT");
		// When the reporter has no COLLAB_REPORT entry, the report maps stored under each
		// change-action id are merged instead. Later change actions overwrite equal keys from
		// earlier ones.
		if (null == collabMap) {
			for (String currentCaId : caId) {
				Map reportMap = (Map) detailedMessageReport.get(currentCaId);
				if (null != reportMap) {
					returnedHashtable.putAll(reportMap);
				}
			}
		} else {
			returnedHashtable.putAll(collabMap);
		}

		return returnedHashtable;

	}

	//----------------------- Private Methods ------------------------//

	/**
	 * Keep All the REPLACE in the listEvents
	 * @param listEvents
	 * @param eventToProcess
	 * @throws VPLMIntegException
	 */
	private void analyzeReplaceUF(Map<String, List<VPLMJChangeLogEvent>> listEvents,
			VPLMJChangeLogEvent eventToProcess) throws VPLMIntegException {

		// Pairs a REPLACE Create with its Delete. The Create's derived-from id equals the deleted
		// target's physical id, and either half may arrive first. The Create event carries the
		// other events to executeReplace.
		VPLMJChangeLogEvent replaceDeleteEvent = null;
		VPLMJChangeLogEvent replaceCreateEvent = null;

		VPLMJChangeLogEvent replaceSplitUpdateEvent = null;
		VPLMJChangeLogEvent replaceSplitCreateEvent = null;

		String replaceSplitSourceId = null;


		// When the Create comes first, its partner is found through the Create's derived-from id.
		// When the Delete comes first, the partner is found through the Delete's target id.
		String replaceOperation = eventToProcess.getOperation();
		if (replaceOperation.equals("Create")) {
			String parentId = eventToProcess.getDerivedFromPhysicalId();
			replaceCreateEvent = eventToProcess;
			replaceCreateEvent.setRelatedEventName("replaceCreate");
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventUF = event.getUserFactName();
				String eventTargetPhyId = event.getTargetPhysicalId();
				String eventOperation = event.getOperation();

				if (eventUF.equals("REPLACE") && eventTargetPhyId.equals(parentId)
						&& eventOperation.equals("Delete")) {
					replaceDeleteEvent = event;
					replaceDeleteEvent.setRelatedEventName("replaceDelete");
					// Each removal is followed straight away by break, so the for-each iterator is
					// not used again after the list has changed.
					cloneOfEventsStack.remove(event);
					break;
				}
			}
		} else
			if (replaceOperation.equals("Delete")) {
				replaceDeleteEvent = eventToProcess;
				String eventTargetPhyId = eventToProcess.getTargetPhysicalId();

				replaceDeleteEvent.setRelatedEventName("replaceDelete");

				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					String eventUF = event.getUserFactName();
					String parentId = event.getDerivedFromPhysicalId();

					String eventOperation = event.getOperation();

					if (eventUF.equals("REPLACE") && eventTargetPhyId.equals(parentId)
							&& eventOperation.equals("Create")) {
						replaceCreateEvent = event;
						replaceCreateEvent.setRelatedEventName("replaceCreate");
						cloneOfEventsStack.remove(event);
						break;
					}
				}
			}


		// A SPLIT event on the same connection as the replaced one means the connection was split
		// before the replace. Its derived-from id points to the split source, whose SPLIT event is
		// searched for next.
		for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
			String eventUF = event.getUserFactName();
			String targetKindOf = event.getTargetType();

			if (eventUF.equals("SPLIT") && !targetKindOf.equalsIgnoreCase("VPMCfgEffectivity")) {
				if (null != replaceDeleteEvent && event.getTargetPhysicalId().equals(replaceDeleteEvent.getTargetPhysicalId())) {
					replaceSplitCreateEvent = event;
					replaceSplitSourceId = event.getDerivedFromPhysicalId();
					cloneOfEventsStack.remove(event);
					break;
				}



			}
		}

		// The SPLIT event whose target is the split source is the update half. It is only searched
		// for when a split create was found.
		if (null != replaceSplitSourceId) {
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventUF = event.getUserFactName();
				String targetKindOf = event.getTargetType();

				if (eventUF.equals("SPLIT") && !targetKindOf.equalsIgnoreCase("VPMCfgEffectivity")) {
					if (event.getTargetPhysicalId().equals(replaceSplitSourceId)) {
						replaceSplitUpdateEvent = event;
						cloneOfEventsStack.remove(event);
						break;
					}

				}
			}
		}
		// A replace needs both halves. A SPLIT create without its update is rejected as well.
		if (null == replaceDeleteEvent || null == replaceCreateEvent) {
			throw new VPLMIntegException("ERROR: At least, one of the Create or Delete event is null");
		}
		if (null != replaceSplitCreateEvent && null == replaceSplitUpdateEvent) {
			throw new VPLMIntegException("ERROR: At least, one of the Update or Create event is null");
		}


		//Add rel. event
		List<VPLMJChangeLogEvent> relatedEvents = new ArrayList<VPLMJChangeLogEvent>();
		// The delete always comes first in the related list, and the two split events are added
		// only when a split was found. executeReplace finds them by related-event name, not by
		// position.
		relatedEvents.add(replaceDeleteEvent);

		if (null != replaceSplitCreateEvent) {
			replaceSplitCreateEvent.setRelatedEventName("replaceSplitCreate");
			replaceSplitUpdateEvent.setRelatedEventName("replaceSplitUpdate");
			relatedEvents.add(replaceSplitCreateEvent);
			relatedEvents.add(replaceSplitUpdateEvent);
		}


		String cmdId = "replaceVPM";

		// The Create event becomes the bucket entry. addEventToProcess also removes it from the
		// clone, so its own row is not analyzed again.
		replaceCreateEvent.setRelatedEvents(relatedEvents);
		addEventToProcess(cmdId, replaceCreateEvent, listEvents);


	}

	/**
	 * Sort a MODIFY user fact event into the list of events to process
	 * @param context
	 * @param operation
	 * @param eventtargetPhysicalId
	 * @param eventToProcess
	 * @param listEvents
	 */
	private void analyzeModifyUF(Context context, String operation, String eventtargetPhysicalId, boolean isPart,
			boolean isVpmReference, boolean isENGCnx, boolean isVPMCnx, VPLMJChangeLogEvent eventToProcess,
			Map<String, List<VPLMJChangeLogEvent>> listEvents, List<String> caID, String eventRowId)
					throws VPLMIntegException {

		// Sorts one MODIFY event into a bucket and absorbs the events that belong to it, removing
		// them from the clone and mostly marking them processed.
		String traceMessage;
		List<VPLMJChangeLogEvent> eventsToRemove;

		// A created Part or VPMReference is collaborated as a whole, so its attribute Updates are
		// normally dropped. The exception is an Update logged after a NewVersion, Clone or
		// NewMinorVersion of the same target, which is put back for collaboration.
		if (operation.equals("Create") && ( isPart || isVpmReference ))  {
			//Get All related Update (Attribute objects)

			eventsToRemove = new ArrayList<>();

			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventOperation = event.getOperation();
				String eventTargetPhysicalId = event.getTargetPhysicalId();

				if (eventOperation.equals("Update") && eventTargetPhysicalId.equals(eventtargetPhysicalId)) {

					eventsToRemove.add(event);
					eventProcessed.add(event.getRowId());

					/**
					 * An Update that happened after a NewVersion, Clone or NewMinorVersion
					 * of the same target is kept to be collaborated.
					 */

					for (VPLMJChangeLogEvent newVersionevent : cloneOfEventsStack) {
						String newVersionEventOperation = newVersionevent.getOperation();
						String newVersionEventTargetPhysicalId = newVersionevent.getTargetPhysicalId();

						if((newVersionEventOperation.equals("NewVersion") || newVersionEventOperation.equals("Clone")
								|| newVersionEventOperation.equals("NewMinorVersion") )
								&&  newVersionEventTargetPhysicalId.equals(eventtargetPhysicalId)) {

							// For example, a NewVersion logged at time 100 and an Update at time
							// 150: the Update is after the NewVersion, so it is taken out of
							// eventsToRemove and out of eventProcessed, and it stays in the clone.
							Date newVersionEventModifiedDate = new Date(newVersionevent.getModified());
							Date updateEventModifiedDate = new Date(event.getModified());
							if(updateEventModifiedDate.after(newVersionEventModifiedDate)) {
								eventsToRemove.remove(event);
								eventProcessed.remove(event.getRowId());
							}

						}


					}


					traceMessage = "following Update event is related to a CREATE one, no need to report it : " + event.getRowId();
					VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);


				}

			}

			// The removal happens after the loop because the loop is still walking
			// cloneOfEventsStack.
			if (!eventsToRemove.isEmpty()) {
				cloneOfEventsStack.removeAll(eventsToRemove);
			}

			//Add creation Engineering Entity to prepare list, the rest should be collaborated.
			String cmdId = null;

			// An object that is both a Part and a VPMReference by kind is filed in both buckets.
			if (isPart) {
				cmdId = "createObjectENG";
				addEventToProcess(cmdId, eventToProcess, listEvents);
			}

			if (isVpmReference ) {
				cmdId = "createObjectVPM";

				addEventToProcess(cmdId, eventToProcess, listEvents);

			}

		} else if (operation.equals("Create") && (isENGCnx || isVPMCnx)) {

			// A connection created and then deleted within the synchronized change actions cancels
			// out. The Delete is absorbed, and the Create is left unfiled.
			boolean allowCollabCreateRelationship = true;

			eventsToRemove =  new ArrayList<>();

			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventActionID = event.getActionId();
				String eventOperation = event.getOperation();
				String eventTargetPhysicalId = event.getTargetPhysicalId();
				String eventUserFact = event.getUserFactName();

				if (eventOperation.equals("Delete") && caID.contains(eventActionID)) {

					if (eventTargetPhysicalId.equals(eventtargetPhysicalId)) {
						eventsToRemove.add(event);
						eventProcessed.add(event.getRowId());
						traceMessage = "following DELETE event is related to a CREATE one : " + event.getRowId();
						VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);

						allowCollabCreateRelationship = false;

					}

					// Update event
				} else if (eventOperation.equals("Update") && eventTargetPhysicalId.equals(eventtargetPhysicalId)) {

					// Only Updates with the MODIFY user fact are absorbed into the create, because
					// the connection is collaborated with its current values.
					if (eventUserFact.equals("MODIFY")) {
						eventsToRemove.add(event);
						eventProcessed.add(event.getRowId());

						traceMessage = "following Update event is related to a Modify rel one : " + event.getRowId();
						VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
					}

				}

			}
			if (!eventsToRemove.isEmpty()) {
				cloneOfEventsStack.removeAll(eventsToRemove);
			}


			if (allowCollabCreateRelationship) {
				String cmdId = null;

				if (isVPMCnx) {
					cmdId = "createRelationshipVPM";
				}

				// This assignment comes after the VPM one, so a connection with both EBOM and
				// VPMInstance base types is filed as "createRelationshipENG".
				if (isENGCnx) {
					cmdId = "createRelationshipENG";
				}

				addEventToProcess(cmdId, eventToProcess, listEvents);
			}



		} else if (operation.equals("Delete") && (isENGCnx || isVPMCnx)) {

			// A SPLITER event on the deleted connection means a configured remove on the BOM side.
			// A SPLIT event means the same on the VPM side. The SPLITER case is checked first and
			// returns.
			VPLMJChangeLogEvent relatedSpliterCreateEvent = null;
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				if (event.getUserFactName().equals("SPLITER") && eventtargetPhysicalId.equals(event.getTargetPhysicalId())) {
					relatedSpliterCreateEvent = event;
					cloneOfEventsStack.remove(event);
					traceMessage = "following SPLITER Create event not processed, it takes part of a configured Remove on BOM side : " + event.getRowId();
					VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
					break;
				}
			}

			VPLMJChangeLogEvent relatedSplitCreateEvent = null;
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				if (event.getUserFactName().equals("SPLIT") && eventtargetPhysicalId.equals(event.getTargetPhysicalId())) {
					relatedSplitCreateEvent = event;
					cloneOfEventsStack.remove(event);
					traceMessage = "following SPLIT Create event not processed, it takes part of a configured Remove on VPM side : " + event.getRowId();
					VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
					break;
				}
			}

			if (null != relatedSpliterCreateEvent) {
				// configured Remove on BOM side
				VPLMJChangeLogEvent relatedSpliterUpdateEvent = null;
				// The SPLITER update partner is the SPLITER event whose target is the split
				// create's derived-from connection.
				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					if (!event.getUserFactName().equals("SPLITER")) {
						continue;
					}
					String eventTargetPhysicalId = event.getTargetPhysicalId();
					if (relatedSpliterCreateEvent.getDerivedFromPhysicalId().equals(eventTargetPhysicalId)) {
						relatedSpliterUpdateEvent = event;
						cloneOfEventsStack.remove(event);
						break;
					}
				}

				// The update event becomes the bucket entry, with related events [splitCreate,
				// modifyDelete]. executeRelationshipConfigDeletion looks them up by those names.
				List<VPLMJChangeLogEvent> relatedEvents = new ArrayList<VPLMJChangeLogEvent>();
				relatedSpliterCreateEvent.setRelatedEventName("splitCreate");
				relatedSpliterUpdateEvent.setRelatedEventName("splitUpdate");
				eventToProcess.setRelatedEventName("modifyDelete");
				relatedEvents.add(relatedSpliterCreateEvent);
				relatedEvents.add(eventToProcess);
				relatedSpliterUpdateEvent.setRelatedEvents(relatedEvents);
				addEventToProcess("configuredDeleteENG", relatedSpliterUpdateEvent, listEvents);
				eventProcessed.add(eventToProcess.getRowId());
				eventProcessed.add(relatedSpliterCreateEvent.getRowId());
				traceMessage = "following MODIFY Delete event not processed, it takes part of a configured Remove on BOM side : " + eventToProcess.getRowId();
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
				return;
			}

			// Same pairing as the BOM-side case, using SPLIT events and the "configuredDeleteVPM"
			// bucket.
			if (null != relatedSplitCreateEvent) {
				// configured Remove on VPM side
				VPLMJChangeLogEvent relatedSplitUpdateEvent = null;
				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					if (!event.getUserFactName().equals("SPLIT")) {
						continue;
					}
					String eventTargetPhysicalId = event.getTargetPhysicalId();
					if (relatedSplitCreateEvent.getDerivedFromPhysicalId().equals(eventTargetPhysicalId)) {
						relatedSplitUpdateEvent = event;
						cloneOfEventsStack.remove(event);
						break;
					}
				}

				List<VPLMJChangeLogEvent> relatedEvents = new ArrayList<VPLMJChangeLogEvent>();
				relatedSplitCreateEvent.setRelatedEventName("splitCreate");
				relatedSplitUpdateEvent.setRelatedEventName("splitUpdate");
				eventToProcess.setRelatedEventName("modifyDelete");
				relatedEvents.add(relatedSplitCreateEvent);
				relatedEvents.add(eventToProcess);
				relatedSplitUpdateEvent.setRelatedEvents(relatedEvents);
				addEventToProcess("configuredDeleteVPM", relatedSplitUpdateEvent, listEvents);
				eventProcessed.add(eventToProcess.getRowId());
				eventProcessed.add(relatedSplitCreateEvent.getRowId());
				traceMessage = "following MODIFY Delete event not processed, it takes part of a configured Remove on VPM side : " + eventToProcess.getRowId();
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
				return;
			}

			String cmdId = null;
			boolean allowCollabDeleteRelationship = true;

			eventsToRemove =  new ArrayList<>();

			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventActionID = event.getActionId();
				String eventOperation = event.getOperation();
				String eventTargetPhysicalId = event.getTargetPhysicalId();
				String eventUserFact = event.getUserFactName();

				// Create event
				if (eventOperation.equals("Create") && caID.contains(eventActionID)) {

					// A connection created and then deleted within the synchronized change actions
					// cancels out. The create is absorbed, and the delete is not collaborated.
					if (eventTargetPhysicalId.equals(eventtargetPhysicalId)) {

						eventsToRemove.add(event);

						eventProcessed.add(event.getRowId());

						traceMessage = "following CREATE event is related to a DELETE one : " + event.getRowId();
						VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);

						allowCollabDeleteRelationship = false;

					}

					// Update event
				} else if (eventOperation.equals("Update") && eventTargetPhysicalId.equals(eventtargetPhysicalId)) {

					if (eventUserFact.equals("MODIFY")) {
						eventsToRemove.add(event);
						eventProcessed.add(event.getRowId());

						traceMessage = "following Update event is related to a DELETE rel one : " + event.getRowId();
						VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
					}

				}

			}
			if (!eventsToRemove.isEmpty()) {
				cloneOfEventsStack.removeAll(eventsToRemove);
			}

			if (allowCollabDeleteRelationship) {
				String targetType = eventToProcess.getTargetType();

				// The connection is gone, so its base types come from the type stored in the
				// event.
				List baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, targetType);

				if (baseRelTypesList.contains("EBOM")) {
					cmdId = "deleteRelationshipENG";
				}

				// This assignment comes after the EBOM one, so a type with both base types is
				// filed as "deleteRelationshipVPM".
				if (baseRelTypesList.contains("VPMInstance")) {
					cmdId = "deleteRelationshipVPM";
				}

				addEventToProcess(cmdId, eventToProcess, listEvents);



				cloneOfEventsStack.remove(eventToProcess);
			}

		} 
		else

			if (operation.equals("Update")) {

				// One modify command per target is enough, so this Update and every other Update
				// on the same target are removed and marked processed. For example, three Updates
				// on connection X give a single bucket entry.
				cloneOfEventsStack.remove(eventToProcess);

				eventProcessed.add(eventRowId);

				eventsToRemove = new ArrayList<>();
				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					if (event.getOperation().equals("Update")) {
						String eventtargetPhyId = event.getTargetPhysicalId();
						if (eventtargetPhysicalId.equals(eventtargetPhyId)) {
							eventsToRemove.add(event);
							eventProcessed.add(event.getRowId());

						}
					}
				}
				if (!eventsToRemove.isEmpty()) {
					cloneOfEventsStack.removeAll(eventsToRemove);
				}



				if (!isVpmReference && !isPart) { 
					if (isENGCnx || isVPMCnx) {
						String cmdId = null;
						boolean cmdingConfigModify=false;
						// On the engineering side, a SPLITER Create on this connection plus a
						// SPLITER Update on its derived-from connection together make a configured
						// modify.
						if (isENGCnx) {
							VPLMJChangeLogEvent relatedSplitEvent = null;
							VPLMJChangeLogEvent relatedSplitCreateEvent = null;

							for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
								String eventUF = event.getUserFactName();
								if (eventUF.equals("SPLITER")) {
									String eventTargetPhysicalId = event.getTargetPhysicalId();
									String eventOperation = event.getOperation();
									if (eventOperation.equalsIgnoreCase("Create") && eventTargetPhysicalId.equals(eventtargetPhysicalId)) {
										relatedSplitCreateEvent = event;
										relatedSplitCreateEvent.setRelatedEventName("modifySpliterCreate");
										eventProcessed.add(event.getRowId());
										cloneOfEventsStack.remove(event);
										break;
									}
								}
							}

							// The update partner is only searched for once a split create was
							// found.
							if (null != relatedSplitCreateEvent) {
								for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
									String eventUF = event.getUserFactName();
									if (eventUF.equals("SPLITER")) {
										String eventTargetPhysicalId = event.getTargetPhysicalId();
										String eventOperation = event.getOperation();
										if (eventOperation.equalsIgnoreCase("Update") && eventTargetPhysicalId.equals(relatedSplitCreateEvent.getDerivedFromPhysicalId())) {
											relatedSplitEvent = event;
											relatedSplitEvent.setRelatedEventName("modifySpliterUpdate");
											eventProcessed.add(event.getRowId());
											cloneOfEventsStack.remove(event);
											break;
										}
									}
								}
							}

							// Both halves must be present. If only the create was found, it is
							// still marked processed and removed, but the modify is filed as a
							// plain ENG modify.
							if (relatedSplitCreateEvent != null && relatedSplitEvent != null) {
								eventToProcess.setRelatedEventName("modifyUpdate");
								cmdingConfigModify = true;
								// keeping all events 
								List<VPLMJChangeLogEvent> relatedEvents = new ArrayList<VPLMJChangeLogEvent>();
								relatedEvents.add(relatedSplitCreateEvent);
								relatedEvents.add(relatedSplitEvent);

								eventToProcess.setRelatedEvents(relatedEvents);

							}

						}


						// A VPM connection always gets the plain VPM command. Otherwise the
						// connection is ENG, and cmdingConfigModify picks between the plain and
						// the configured ENG command.
						if (isVPMCnx) {
							cmdId = "modifyRelationshipVPM";
						}
						//processed a part of a configured remove range , using a specific method
						else
							if (isENGCnx && !cmdingConfigModify) {
								cmdId = "modifyRelationshipENG";
							}
							else {
								cmdId = "modifyConfiguredRelationshipENG";

							}

						addEventToProcess(cmdId, eventToProcess, listEvents);


					}
				} else {

					// For an object update, the VPM command overrides the ENG one when the type is
					// both a Part and a VPMReference by kind.
					String cmdId = null;

					if (isPart) {
						cmdId = "modifyObjectENG";

					}

					if (isVpmReference ) {
						cmdId = "modifyObjectVPM";

					}

					addEventToProcess(cmdId, eventToProcess, listEvents);


				}
			}


			else {
				// Any other operation, such as a Delete of an object, is marked processed and only
				// traced.
				eventProcessed.add(eventRowId);
				cloneOfEventsStack.remove(eventToProcess);
				traceMessage = "operation not recognized : " + operation;
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
				traceMessage = "DELETE PORT OR CONNECTION NOT HANDLED";
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
			}

	}

	/**
	 * Handles log-under-action events. Connections are dropped. A created Part or VPMReference is
	 * matched with the version or clone event it came from, together with every other such
	 * creation in the same transaction. Each group then becomes its own batch in transactions.
	 */
	private void analyzeLogUnderActionUF(boolean isENGCnx, boolean isVPMCnx, boolean isPart, boolean isVpmReference,
			String eventRowId, String operation, Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents,
			VPLMJChangeLogEvent eventToProcess, String oxidType, Oxid oxidForEventTarget)
					throws VPLMIntegException, CommonWebException, MatrixException {

		String traceMessage;
		LinkedList<Map<String, List<VPLMJChangeLogEvent>>> tempTransactions;
		// Connections logged under action are not collaborated. They are only marked processed.
		if (isENGCnx || isVPMCnx) {
			eventProcessed.add(eventRowId);
		} else if (isPart || isVpmReference) {
			if (operation.equals("Create")) {

				// Created lazily here. It is read just below and filled by
				// analyseReviseAndCloneObjects.
				if(null == phyIdObjectRevisedCloned) {
					phyIdObjectRevisedCloned = new ArrayList<>();
				}

				analyseReviseAndCloneObjects(context, listEvents, eventToProcess, operation, isVpmReference, isPart);

				String transactionCEStamp = eventToProcess.getTransactionCEStamp();

				// Walks a snapshot because analyseReviseAndCloneObjects removes events from
				// cloneOfEventsStack.
				LinkedList<VPLMJChangeLogEvent> allEvents = new LinkedList<VPLMJChangeLogEvent>();
				allEvents.addAll(cloneOfEventsStack);
				for (VPLMJChangeLogEvent event : allEvents) {

					String eventTransactionCEStamp = event.getTransactionCEStamp();

					String eventUF = event.getUserFactName();


					String eventTargetKindOf = event.getTargetKindOf();

					// Groups creations from the same transaction. Only entity events (kind "1")
					// with an empty or LogUnderAction user fact qualify, and only those resolving
					// to a Part or VPMReference are analyzed.
					if (eventTransactionCEStamp.equals(transactionCEStamp) &&  ( (eventUF.equalsIgnoreCase("") || eventUF.equalsIgnoreCase("LogUnderAction")) && (eventTargetKindOf.equalsIgnoreCase("1") ))  ) {

						String type = oxidService.getOxidFromPid(context, event.getTargetPhysicalId()).getType();
						boolean isPartType = VPLMxIntegDictionaryUtilities.isKindOf(context, type, "Part");
						boolean isVpmType = VPLMxIntegDictionaryUtilities.isKindOf(context, type, "VPMReference");

						if (isVpmType || isPartType) {

							analyseReviseAndCloneObjects(context, listEvents, event, event.getOperation(), isVpmType, isPartType);
						}


					}

				}

				//start processing cloned connection
				List<VPLMJChangeLogEvent> eventsToRemove = new ArrayList<>();

				// MODIFY Updates on connections owned by an object that was just revised or cloned
				// are dropped, because the revise or clone carries those connections.
				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					String eventUserFact = event.getUserFactName();
					String eventOperation = event.getOperation();
					if (eventUserFact.equals("MODIFY") && eventOperation.equalsIgnoreCase("Update") ) {
						String eventTargetPhysicalId = event.getTargetPhysicalId();
						VPLMBusConnection connection = new VPLMBusConnection(context,eventTargetPhysicalId);

						Oxid currentOxid = oxidService.getOxidFromPid(context, eventTargetPhysicalId);
						String currentOxidType = currentOxid.getType();

						if(  currentOxid.getKind().equals(BaseKind.connection) &&  phyIdObjectRevisedCloned.contains((event.getOwnerPhysicalId()))) {
							eventsToRemove.add(event);
							eventProcessed.add(event.getRowId());

						}
					}
				}

				if (!eventsToRemove.isEmpty()) {
					cloneOfEventsStack.removeAll(eventsToRemove);
				}
				//end process clone connection

				tempTransactions = transactions.getTransactions();
				// The buckets filled so far are copied into a new batch and listEvents is emptied,
				// so each log-under-action group is replayed on its own. executeReviseObjects
				// rejects a batch that spans more than one change action.
				Map<String, List<VPLMJChangeLogEvent>> groupEvents = new HashMap<>();
				groupEvents.putAll(listEvents);
				tempTransactions.add(groupEvents);
				transactions.setTransactions(tempTransactions);
				listEvents.clear();



			} else {
				// Non-create operations on objects logged under action are handled through their
				// Create event or not at all.
				eventProcessed.add(eventRowId);
				traceMessage = "operation not supported or proccessed in a different way: " + operation;
				VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
			}

		} 

		else {
			eventProcessed.add(eventRowId);
			traceMessage = "type not supported : " + operation;
			VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
		}

	}

	/**
	 * Return a list of events to treat
	 * @param context
	 * @param caId
	 * @return
	 * @throws VPLMIntegException
	 */
	private LinkedList<VPLMJChangeLogEvent> extractEvents(Context context, List<String> caId) throws VPLMIntegException {

		//2   Event date synchronization
		Map<String, String> mapPhysicalIdDates = new HashMap<>();

		// The oldest stored sync date across the change actions sets where log reading starts.
		Date olderDate = null;
		Date currentSyncDate = null;

		Boolean validCA = true;
		boolean hasNeverSyncedCA = false;

		try {
			for (String currentCAId : caId) {

				// Change actions without the collaboration interface, or whose sync date cannot be
				// read, mark the whole list invalid. The throw happens once, after every id has
				// been checked.
				if (!VPLMJChangeCollaborationModeler.hasCACollabUnifiedChangeItf(context, currentCAId)) {
					validCA = false;
					continue;
				}

				String syncDateString = null;
				try {
					syncDateString = getChangeCollaborationSyncDate(context, currentCAId);

				}catch (Exception e) {
					validCA = false;
					continue;

				}

				currentSyncDate = null;

				if (null != syncDateString && !syncDateString.isEmpty()) {
					// An empty attribute means the change action was never synchronized.
					currentSyncDate = new Date(syncDateString);
				}

				// The map is keyed by physical id because discardEvents looks up the date by each
				// event's action id.
				String caPhysicalId = MqlUtil.mqlCommand(context, "print bus $1 select physicalid dump", currentCAId);

				mapPhysicalIdDates.put(caPhysicalId, syncDateString);

				if (null == currentSyncDate) {
					hasNeverSyncedCA = true;
				} else if (null == olderDate) {
					olderDate = currentSyncDate;
				} else {
					if (olderDate.after(currentSyncDate)) {
						olderDate = currentSyncDate;
					}
				}


			}

			if (!validCA) {
				throw new VPLMIntegException("One/Some ChangeId in the list cannot be collaborated");
			}

			sdf = DateFormatUtil.initDateFormat(context, Locale.US);
			String olderDateString = null;

			// When any change action has never been synced, null is passed instead of the oldest
			// date, so that change action's history is not cut at another change action's date.
			if (null != olderDate && !hasNeverSyncedCA) {
				olderDateString = sdf.format(olderDate);

			}

			//extract events after the archeology date & time of the change action
			List<String> caPhysicalIdList = new ArrayList();
			caPhysicalIdList.addAll(mapPhysicalIdDates.keySet());

			VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + "oldest date on the list of change actions :  " + olderDateString);
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog", new Object[0]);

			LinkedList<VPLMJChangeLogEvent> allEventsBase = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(context, olderDateString, caPhysicalIdList);
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog", new Object[0]);

			// Filled before filtering, so the connection-mapping backup and the late-event check
			// see every row that was read.
			allCAEvents = new LinkedList<VPLMJChangeLogEvent>();
			allCAEvents.addAll(allEventsBase);


			//set the last date when we read the change log of the CA
			sdf = DateFormatUtil.initDateFormat(context, Locale.US);
			// Taken right after reading. synchronize reads the log again from this time to find
			// rows written during processing.
			dateAfterReadLog = sdf.format(new Date((long) context.getServerTime() * 1000));

			//set the CE Stamp from the application side
			ceStampAutosync = context.getCEStamp();

			// discard events already treated with autosync
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "discardEvents", new Object[0]);
			LinkedList<VPLMJChangeLogEvent> eventsToProcess = new LinkedList<VPLMJChangeLogEvent>();
			// Filtering needs ceStampAutosync, so it must run after the session CE stamp is
			// captured just above.
			eventsToProcess = discardEvents(context, allEventsBase, mapPhysicalIdDates);
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "discardEvents", new Object[0]);

			return eventsToProcess;

		} catch (Exception e) {

			throw new VPLMIntegException(e);
		}

	}

	/**
	 * 
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processCreateObjects(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {

		// Engineering objects are created before VPM objects. prepareDataObjects marks the events
		// processed and groups their target ids by change action.
		List<VPLMJChangeLogEvent> listEventToProcess;
		Map<String, List<String>> listEventsToCreateByChangeAction;

		// Create Engineering Objects

		listEventToProcess = listEvents.get("createObjectENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {



			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);


			executeCreationObjects(context, listEventsToCreateByChangeAction);
			// The ENG bucket in the map is emptied after its objects are created.
			listEventToProcess.clear();
			listEventsToCreateByChangeAction.clear();
		}

		// Create VPM Objects

		listEventToProcess = listEvents.get("createObjectVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);



			executeCreationObjects(context, listEventsToCreateByChangeAction);
		}

	}

	/**
	 * Sort a created object derived from a new version or a clone into the list of events to process
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void analyseReviseAndCloneObjects(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents, VPLMJChangeLogEvent eventToProcess, String operation, boolean isVpmReference, boolean isPart) throws VPLMIntegException {

		// Only Create events are sorted here. The event whose target equals the Create's
		// derived-from major id or derived-from physical id is the source operation, and it is
		// taken out of the clone.
		try {

			VPLMJChangeLogEvent derivedEvent = null;
			if (operation.equals("Create")) {
				List<VPLMJChangeLogEvent> eventRelatedToLogUnderActionCreate = new ArrayList<>();
				eventToProcess.setRelatedEventName("logUnderActionCreate");
				String derivedFromMajorId = eventToProcess.getDerivedFromMajorId();
				String derivedFromPhysicalId = eventToProcess.getDerivedFromPhysicalId();

				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					String eventPhysicalId = event.getTargetPhysicalId();
					if (eventPhysicalId.equals(derivedFromMajorId) || eventPhysicalId.equals(derivedFromPhysicalId)) {
						derivedEvent = event;
						cloneOfEventsStack.remove(event);
						break;
					}
				}

				// Without a source event, nothing is filed and the Create stays in the clone.
				if (null == derivedEvent) {
					return;
				}

				if (derivedEvent.getOperation().equals("NewVersion")|| derivedEvent.getOperation().equals("NewMinorVersion")) {

					// A minor version is filed as a minor revise only for a VPMReference. A Part
					// from a NewMinorVersion goes to the major "newVersionENG" bucket.
					if(derivedEvent.getOperation().equals("NewMinorVersion") && isVpmReference) {
						derivedEvent.setRelatedEventName("logUnderActionNewMinorVersion");
						eventRelatedToLogUnderActionCreate.add(derivedEvent);
						eventToProcess.setRelatedEvents(eventRelatedToLogUnderActionCreate);
						addEventToProcess("newMinorVersion", eventToProcess, listEvents);

					}

					else {
						// An object that is both a Part and a VPMReference by kind is filed in
						// both revise buckets.
						derivedEvent.setRelatedEventName("logUnderActionNewVersion");
						eventRelatedToLogUnderActionCreate.add(derivedEvent);
						eventToProcess.setRelatedEvents(eventRelatedToLogUnderActionCreate);




						if (isPart) {
							addEventToProcess("newVersionENG", eventToProcess, listEvents);
						}

						if (isVpmReference) {


							addEventToProcess("newVersionVPM", eventToProcess, listEvents);
						}
					}

					// Recorded so analyzeLogUnderActionUF can drop connection Updates owned by
					// this new object.
					phyIdObjectRevisedCloned.add(eventToProcess.getTargetPhysicalId());
					return;
				} else if (derivedEvent.getOperation().equals("Clone")) {

					String targetPhysicalIdToSearchRelatedClone = eventToProcess.getTargetPhysicalId();
					List<VPLMJChangeLogEvent> eventRelatedToLogUnderActionClone = new ArrayList<>();

					derivedEvent.setRelatedEventName("logUnderActionClone");
					eventRelatedToLogUnderActionClone.add(derivedEvent);


					// Clone events on connections owned by the new object are attached as
					// "cloneInstance" entries. processCloneObjects uses them to find the cloned
					// connections. Each candidate target is resolved, so a target that no longer
					// resolves makes the call fail.
					for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
						String eventOwnerPhysicalId = event.getOwnerPhysicalId();
						Oxid oxidevent = oxidService.getOxidFromPid(context, event.getTargetPhysicalId());
						boolean isCollabdInstance = oxidevent.getKind().equals(BaseKind.connection);
						if (event.getOperation().equalsIgnoreCase("Clone") && eventOwnerPhysicalId.equalsIgnoreCase(targetPhysicalIdToSearchRelatedClone) && isCollabdInstance  ) {
							event.setRelatedEventName("cloneInstance");
							eventRelatedToLogUnderActionClone.add(event);
						}
					}



					// The related list holds the source clone event first, followed by any
					// cloneInstance connections.
					eventToProcess.setRelatedEvents(eventRelatedToLogUnderActionClone);

					if(isPart) {
						addEventToProcess("cloneENG", eventToProcess, listEvents);
					}

					if(isVpmReference) {
						addEventToProcess("cloneVPM", eventToProcess, listEvents);
					}

					phyIdObjectRevisedCloned.add(eventToProcess.getTargetPhysicalId());
					return;
				}
			}


		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * The flags passed are (isMinor, isUnderLogAction): minor revise (true, true), engineering
	 * revise (false, false) and VPM revise (false, true). executeReviseObjects ignores a missing
	 * or empty bucket.
	 */
	private void processReviseObjects(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {

		try {
			List<VPLMJChangeLogEvent> listEventToProcess;

			// Minor revise
			listEventToProcess = listEvents.get("newMinorVersion");
			executeReviseObjects(context, listEventToProcess, true, true);


			// Revise Engineering Part
			listEventToProcess = listEvents.get("newVersionENG");
			executeReviseObjects(context, listEventToProcess, false, false);


			// Revise VPMReference
			listEventToProcess = listEvents.get("newVersionVPM");
			executeReviseObjects(context, listEventToProcess, false, true);	

		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

	}

	private void processCloneObjects(Context context,  Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		try {
			List<VPLMJChangeLogEvent> listEventToProcess;

			listEventToProcess = listEvents.get("cloneENG");
			if (null != listEventToProcess && !listEventToProcess.isEmpty()) {
				// Each event, and every event related to it, is marked processed after the clone
				// call, so the clone's source and instance rows are not collaborated again.
				executeCloneENGObjects(context, prepareDataObjects(context, listEventToProcess));
				for (VPLMJChangeLogEvent event : listEventToProcess) {
					for(VPLMJChangeLogEvent relatedEvent : event.getRelatedEvents()) {
						eventProcessed.add(relatedEvent.getRowId());	

					}	
					eventProcessed.add(event.getRowId());	
				}
			}

			listEventToProcess = listEvents.get("cloneVPM");
			if (null != listEventToProcess && !listEventToProcess.isEmpty()) {
				Hashtable destObjHashTableCnxIds = new Hashtable<String, Object>();

				Map<String,List<String>> cloneVPMActions = new HashMap<String,List<String>>();

				// For each VPM clone, the mapped counterparts of its cloned connections are
				// gathered and keyed by the event's target id. The map is passed to the modeler
				// together with the targets grouped by change action.
				for (VPLMJChangeLogEvent event : listEventToProcess) {
					String changeID = event.getActionId();
					String objCloneSrcID = event.getTargetPhysicalId();

					List<VPLMJChangeLogEvent> ALLCloneRelatedEvents = event.getRelatedEvents();
					List<String> PIDs = new ArrayList<String>();
					for (VPLMJChangeLogEvent cnxCloneEvent : ALLCloneRelatedEvents) {
						if(cnxCloneEvent.getRelatedEventName().equalsIgnoreCase("cloneInstance")) {
							VPLMBusConnection cnxCloneSrc = new VPLMBusConnection(context,cnxCloneEvent.getTargetPhysicalId());
							VPLMBusConnection newCnxClone = VPLMxIntegrationUtilities.getMappedConnectionObj(context, cnxCloneSrc);
							// A cloned connection with no mapped counterpart is left out of the
							// list.
							if(null != newCnxClone)
								PIDs.add(newCnxClone.getIdPhysical());
						}
					}

					destObjHashTableCnxIds.put(objCloneSrcID, PIDs);


					if (cloneVPMActions.containsKey(changeID)) {
						List<String> cAObjs = cloneVPMActions.get(changeID);
						cAObjs.add(objCloneSrcID);
						cloneVPMActions.put(changeID, cAObjs);
					} else {
						List<String> cAObjs = new ArrayList<String>();
						cAObjs.add(objCloneSrcID);
						cloneVPMActions.put(changeID, cAObjs);			
					}

				}

				// One clone call is made per change action, each inside a LogUnderAction user
				// fact, after switching the context to that change action.
				for (String changeID : cloneVPMActions.keySet()) {
					List<String> caInstances = cloneVPMActions.get(changeID);
					workUnderChange(context, changeID);
					/** 
					 * open user fact context
					 */
					LWCServices.beginUserfact(context, "LogUnderAction", "");
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectClone", new Object[0]);
					modeler.operationSynchObjectClone(context, caInstances,changeID, destObjHashTableCnxIds);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectClone", new Object[0]);
					LWCServices.endUserfact(context);

				}


				// Done after all change actions are cloned. Related rows include the source clone
				// event and the cloneInstance connections.
				for (VPLMJChangeLogEvent event : listEventToProcess) {
					for(VPLMJChangeLogEvent relatedEvent : event.getRelatedEvents()) {
						eventProcessed.add(relatedEvent.getRowId());	
					}	
					eventProcessed.add(event.getRowId());	
				}




			}


		}catch (Exception e) {
			throw new VPLMIntegException(e);
		}



	}

	/**
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processModifyObject(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		// Engineering object modifications run before VPM ones. Each group makes one generic
		// modify call per change action.
		List<VPLMJChangeLogEvent> listEventToProcess;
		Map<String, List<String>> listEventsToCreateByChangeAction;


		listEventToProcess = listEvents.get("modifyObjectENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);



			executeModifyObjects(context, listEventsToCreateByChangeAction);

		}

		listEventToProcess = listEvents.get("modifyObjectVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);



			executeModifyObjects(context, listEventsToCreateByChangeAction);

		}


	}

	/**
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processModifyRelationships(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		// Plain ENG and VPM connection modifications run first. Configured ENG modifications run
		// after them, one event at a time.
		List<VPLMJChangeLogEvent> listEventToProcess;

		Map<String, List<String>> listEventsToCreateByChangeAction;


		listEventToProcess = listEvents.get("modifyRelationshipENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);



			executeModifyRelationship(context, listEventsToCreateByChangeAction);

		}

		listEventToProcess = listEvents.get("modifyRelationshipVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);


			executeModifyRelationship(context, listEventsToCreateByChangeAction);

		}	


		listEventToProcess = listEvents.get("modifyConfiguredRelationshipENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {

			List<VPLMJChangeLogEvent> relatedEvents = null;
			VPLMJChangeLogEvent relatedSplitCreateEvent = null;
			VPLMJChangeLogEvent relatedSplitUpdateEvent = null;

			for(VPLMJChangeLogEvent event : listEventToProcess) {
				relatedEvents = event.getRelatedEvents();
				relatedSplitCreateEvent = null;
				relatedSplitUpdateEvent = null;

				// The related events hold the SPLITER create and update found by analyzeModifyUF.
				for (VPLMJChangeLogEvent relatedEvent : relatedEvents) {
					if(relatedEvent.getRelatedEventName().equals("modifySpliterCreate")) {
						relatedSplitCreateEvent = relatedEvent;	
					}

					if(relatedEvent.getRelatedEventName().equals("modifySpliterUpdate")) {
						relatedSplitUpdateEvent = relatedEvent;	
					}
				}

				Map<String, List<String>> connectionFlag = null;

				syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

				String changeID = event.getActionId();

				try {
					workUnderChange(context, changeID);


					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
					// Locks are reset on the split create's derived-from connection, not on the
					// event's target. They are restored after the modify through connectionFlag.
					connectionFlag = syncItf.resetAuthoringLockOnChangeOperation(context,
							relatedSplitCreateEvent.getDerivedFromPhysicalId(),
							"Modify", changeID);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);

					List<String> targetsIds = new ArrayList<>(1);

					targetsIds.add(event.getTargetPhysicalId());

					Hashtable hashTable = new Hashtable<>();
					// The derived-from connection and isConfModify = true tell the modeler this is
					// a configured modify.
					hashTable.put("phyIDEbomDerivedFrom", relatedSplitCreateEvent.getDerivedFromPhysicalId());
					hashTable.put("isConfModify", true );

					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyRelationship", new Object[0]);
					modeler.operationSynchNavRelGenericModify(context, targetsIds, changeID, hashTable);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyRelationship", new Object[0]);

					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
					syncItf.resetAuthoringLockAfterCollaboration(context, connectionFlag);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);


				} catch (Exception e) {
					throw new VPLMIntegException(e);
				}


			}
		}

	}

	/**
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processCreateRelationships(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		// Engineering relationships are created before VPM ones, with one add call per change
		// action covering all its targets.
		List<VPLMJChangeLogEvent> listEventToProcess;
		Map<String, List<String>> listEventsToCreateByChangeAction;


		// Create Engineering Relations
		listEventToProcess = listEvents.get("createRelationshipENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);


			executeRelationshipCreation(context, listEventsToCreateByChangeAction);

		}


		// Create VPM Relationship

		listEventToProcess = listEvents.get("createRelationshipVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			listEventsToCreateByChangeAction = prepareDataObjects(context, listEventToProcess);


			executeRelationshipCreation(context, listEventsToCreateByChangeAction);

		}
	}

	/**
	 * @param context
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processDeleteRelationships(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		// Engineering deletions run before VPM ones. Each event is removed separately by
		// executeRelationshipDeletion.
		List<VPLMJChangeLogEvent> listEventToProcess;


		// Delete Engineering Relations
		listEventToProcess = listEvents.get("deleteRelationshipENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			executeRelationshipDeletion(context, listEventToProcess);

		}



		listEventToProcess = listEvents.get("deleteRelationshipVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			executeRelationshipDeletion(context, listEventToProcess);

		}


	}

	/**
	 * Configured deletes from the BOM side run before those from the VPM side.
	 */
	private void processConfigDeleteRelationships(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		List<VPLMJChangeLogEvent> listEventToProcess;


		// Delete Engineering Relations
		listEventToProcess = listEvents.get("configuredDeleteENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			executeRelationshipConfigDeletion(context, listEventToProcess);

		}



		listEventToProcess = listEvents.get("configuredDeleteVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			executeRelationshipConfigDeletion(context, listEventToProcess);

		}


	}

	/**
	 * Builds the engineering replace from a REPLACEER Create: its Delete partner, plus an optional
	 * SPLITER create and update on the deleted connection. Everything is filed under "replaceENG".
	 */
	private void analyzeReplaceERUF(Context context, String operation, VPLMJChangeLogEvent eventToProcess,
			String eventtargetPhysicalId, Map<String, List<VPLMJChangeLogEvent>> listEvents, String eventRowId) {

		VPLMJChangeLogEvent relatedSplitCreateEvent = null;
		VPLMJChangeLogEvent relatedSplitUpdateEvent = null;
		VPLMJChangeLogEvent replaceDeleteEvent = null;


		if (operation.equals("Create")) {
			List<VPLMJChangeLogEvent> eventRelatedToReplaceEvent = new ArrayList<>();
			String parentId = eventToProcess.getDerivedFromPhysicalId();

			// The Delete partner is the REPLACEER Delete whose target equals the Create's
			// derived-from id.
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventUF = event.getUserFactName();
				if (eventUF.equals("REPLACEER")) {
					String eventTargetPhysicalId = event.getTargetPhysicalId();
					String eventOperation = event.getOperation();
					if (eventOperation.equals("Delete") && eventTargetPhysicalId.equals(parentId)) {
						replaceDeleteEvent = event;
						replaceDeleteEvent.setRelatedEventName("replaceDelete");
						eventRelatedToReplaceEvent.add(replaceDeleteEvent);
						cloneOfEventsStack.remove(event);
						break;
					}
				}
			}

			// A SPLITER Create on the deleted connection means that connection had been split
			// before the replace.
			for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
				String eventUF = event.getUserFactName();
				if (eventUF.equals("SPLITER")) {
					String eventTargetPhysicalId = event.getTargetPhysicalId();
					String eventOperation = event.getOperation();
					if (eventOperation.equals("Create") && eventTargetPhysicalId.equals(replaceDeleteEvent.getTargetPhysicalId())) {
						relatedSplitCreateEvent = event;
						relatedSplitCreateEvent.setRelatedEventName("splitCreate");
						eventRelatedToReplaceEvent.add(relatedSplitCreateEvent);
						cloneOfEventsStack.remove(event);
						break;
					}
				}
			}

			// Its update partner is the SPLITER Update whose target is the split create's
			// derived-from connection.
			if (null != relatedSplitCreateEvent) {
				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					String eventUF = event.getUserFactName();
					if (eventUF.equals("SPLITER")) {
						String eventTargetPhysicalId = event.getTargetPhysicalId();
						String eventOperation = event.getOperation();
						if (eventOperation.equals("Update") && eventTargetPhysicalId.equals(relatedSplitCreateEvent.getDerivedFromPhysicalId())) {
							relatedSplitUpdateEvent = event;
							relatedSplitUpdateEvent.setRelatedEventName("splitUpdate");
							eventRelatedToReplaceEvent.add(relatedSplitUpdateEvent);
							cloneOfEventsStack.remove(event);
							break;
						}
					}
				}
			}

			String cmdId = null;
			Map<String, String> eventSourceTargetMapping = new HashMap<>();
			String targetPhyId = null;

			// Both branches set the same related name and related list. executeReplace tells the
			// split case apart by the related names in the list.
			if (null == relatedSplitCreateEvent && null == relatedSplitUpdateEvent) {
				eventToProcess.setRelatedEventName("replaceCreate");
				eventToProcess.setRelatedEvents(eventRelatedToReplaceEvent);
				eventSourceTargetMapping.put(eventtargetPhysicalId, eventtargetPhysicalId);
				targetPhyId = eventtargetPhysicalId;

			} else {
				eventToProcess.setRelatedEventName("replaceCreate");
				eventToProcess.setRelatedEvents(eventRelatedToReplaceEvent);

			}

			cmdId = "replaceENG";
			//process it
			addEventToProcess(cmdId, eventToProcess, listEvents);


		} else if (operation.equals("Delete")) {
			// The Delete half is carried by its Create, so on its own it is only marked processed.
			eventProcessed.add(eventRowId);

		} else {
			eventProcessed.add(eventRowId);
			String traceMessage = "operation not supported : " + operation;
			VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);
		}
	}


	/**
	 * 
	 * @param listEvents
	 * @throws VPLMIntegException
	 */
	private void processReplace(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		// Engineering replaces run first with isENGSide true, then VPM replaces with false.
		List<VPLMJChangeLogEvent> listEventToProcess;


		// Replace on Engineering Side
		listEventToProcess = listEvents.get("replaceENG");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {



			executeReplace(context, listEventToProcess, true);

		}


		// Replace on VPM Side 

		listEventToProcess = listEvents.get("replaceVPM");

		if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


			executeReplace(context, listEventToProcess, false);

		}



	}

	/**
	 * Collaborates a split VPMInstance as a configured generic modify. The lock reset targets the
	 * split update's connection.
	 */
	private void processEvolveInstance(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		try {
			List<VPLMJChangeLogEvent> listEventToProcess;

			listEventToProcess = listEvents.get("evolveInstance");

			VPLMJChangeLogEvent relatedEvent;
			String relatedEventName;

			if (null != listEventToProcess && !listEventToProcess.isEmpty()) {


				syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();
				List<VPLMJChangeLogEvent> relatedEvents;
				for (VPLMJChangeLogEvent evolveEvent : listEventToProcess) {

					relatedEvents = evolveEvent.getRelatedEvents();
					String changeID = evolveEvent.getActionId();
					relatedEvent = evolveEvent;

					VPLMJChangeLogEvent splitUpdateEvent = null;

					// Stops at the first related event whose name matches. Names are compared
					// ignoring case, so "splitUpdate" set by analyseSplitUF matches "SplitUpdate".
					// An evolve event from analyseSplitUF only carries the update, so relatedEvent
					// stays the evolve event itself.
					for (VPLMJChangeLogEvent event : relatedEvents) {
						relatedEventName = event.getRelatedEventName();
						if(relatedEventName.equalsIgnoreCase("replaceSplitCreate") || relatedEventName.equalsIgnoreCase("SplitCreate")) {
							relatedEvent = event;
							break;
						} else if (relatedEventName.equalsIgnoreCase("replaceSplitUpdate")|| relatedEventName.equalsIgnoreCase("SplitUpdate")) {
							splitUpdateEvent = event;
							break;
						}
					}

					String eventTargetPhysicalId = relatedEvent.getTargetPhysicalId();

					Oxid oxidToAnalyse = oxidService.getOxidFromPid(context, eventTargetPhysicalId);

					// Only VPMInstance-based connections are collaborated. Any other target is
					// left without any action.
					boolean isCnx = oxidToAnalyse.getKind().equals(BaseKind.connection);

					boolean isVPMCnx = false;

					if (isCnx) {
						List baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, oxidToAnalyse.getType());
						if (baseRelTypesList.contains("VPMInstance")) {
							isVPMCnx = true;
						}
					}

					if (isVPMCnx) {

						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
						// The lock reset runs before workUnderChange switches to the change
						// action.
						Map<String, List<String>> connectionFlag = syncItf.resetAuthoringLockOnChangeOperation(context,splitUpdateEvent.getTargetPhysicalId(), "EvolveInstance", changeID );
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);

						// Built like the configured ENG modify: the derived-from connection plus
						// isConfModify = true.
						Hashtable hashTable = new Hashtable<>();
						hashTable.put("phyIDEbomDerivedFrom", relatedEvent.getDerivedFromPhysicalId());
						hashTable.put("isConfModify", true );

						List<String> inputPIds = new ArrayList<>();
						inputPIds.add(eventTargetPhysicalId);


						workUnderChange(context, changeID);
						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelGenericModify", new Object[0]);
						modeler.operationSynchNavRelGenericModify(context, inputPIds, changeID, hashTable );
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelGenericModify", new Object[0]);


						// Marks the split update and the evolve event processed.
						eventProcessed.add(splitUpdateEvent.getRowId());
						eventProcessed.add(relatedEvent.getRowId());

					}
				}
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		} 
	}



	/**
	 * 
	 * @param context
	 * @param eventsList
	 * @return AllMappedEvents
	 */
	private Map<String, List<String>> prepareDataObjects(Context context, List<VPLMJChangeLogEvent> eventsList) {

		// Groups target physical ids by action id and keeps event order within each group. For
		// example, events (CA1, X), (CA2, Y), (CA1, Z) give {CA1: [X, Z], CA2: [Y]}. Change-action
		// order follows the HashMap.
		String changeID = "";

		Map<String,List<String>> allMappedEvents = new HashMap<String,List<String>>();

		for (VPLMJChangeLogEvent event : eventsList) {
			changeID = event.getActionId();
			String eventPhysicalID = event.getTargetPhysicalId();

			if (allMappedEvents.keySet().contains(changeID)) {
				List<String> cAObjs = allMappedEvents.get(changeID);
				cAObjs.add(eventPhysicalID);

				allMappedEvents.put(changeID, cAObjs);
			} else {
				List<String> cAObjs = new ArrayList<String>();
				cAObjs.add(eventPhysicalID);
				allMappedEvents.put(changeID, cAObjs);			
			}
			// Every event passed in is marked processed as a side effect. The callers rely on
			// this.
			eventProcessed.add(event.getRowId());


		}


		return allMappedEvents;
	}

	/**
	 * 
	 * @param context
	 * @param listEventToReplace
	 * @throws VPLMIntegException
	 */
	private void executeReplace(Context context, List<VPLMJChangeLogEvent> listEventToReplace, boolean isENGSide) throws VPLMIntegException {

		// Collaborates replaces as Replace, Cut, ConfiguredReplace or ConfiguredDelete, depending
		// on whether a split was involved and whether the instanced object is visible on the other
		// side. Chains of replaces collapse onto the last replace, which is collaborated against
		// the first replaced connection.
		VPLMBusObject caObject = null;

		try {
			String changeID = null;
			Map<String, List<String>> connectionFlag = null;

			VPLMJChangeLogEvent replaceDeleteEvent = null;
			VPLMJChangeLogEvent relatedSplitCreateEvent = null;
			VPLMJChangeLogEvent relatedSplitUpdateEvent = null;

			syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

			// Maps the target of a replace that was itself replaced again to the connection it
			// replaced. Those intermediate replaces are skipped in the second pass.
			HashMap<String, String> eventsToSkip = new HashMap();
			String topparentReplaced = "";



			for (VPLMJChangeLogEvent replaceEvent : listEventToReplace) {

				VPLMJChangeLogEvent currentReplaceEvent = replaceEvent;


				List<VPLMJChangeLogEvent> relatedEvents = replaceEvent.getRelatedEvents();
				for(VPLMJChangeLogEvent perRelEvent : relatedEvents) {

					if(perRelEvent.getRelatedEventName().equalsIgnoreCase("replaceDelete")) {


						replaceDeleteEvent = perRelEvent;
					}
				}

				// For example, A replaced by B, then B replaced by C. The replace creating B has
				// target B, which is the replaceDelete target of the other replace, so
				// eventsToSkip gets {B: A}.
				for(VPLMJChangeLogEvent immediateCreateTopreplace : listEventToReplace ) {

					for(VPLMJChangeLogEvent v : immediateCreateTopreplace.getRelatedEvents()) {

						if(v.getRelatedEventName().equalsIgnoreCase("replaceDelete") && v.getTargetPhysicalId().equalsIgnoreCase(replaceEvent.getTargetPhysicalId())) {

							// replaceDeleteEvent comes from the scan just above, which reads the
							// current replace's related events.
							eventsToSkip.put(currentReplaceEvent.getTargetPhysicalId(), replaceDeleteEvent.getTargetPhysicalId());


							for(VPLMJChangeLogEvent relatedEvent : relatedEvents ) {

								eventProcessed.add(relatedEvent.getRowId());
							}

							eventProcessed.add(replaceEvent.getRowId());
							// The skipped replace and its related rows are marked processed and
							// removed from the clone.
							cloneOfEventsStack.removeAll(relatedEvents);
							cloneOfEventsStack.remove(replaceEvent);

						}

					}



				}


			}


			// Only replaces that end a chain, or that are not part of one, are collaborated.
			for (VPLMJChangeLogEvent replaceEvent : listEventToReplace) {

				if (!eventsToSkip.isEmpty()) {

					if(eventsToSkip.containsKey(replaceEvent.getTargetPhysicalId())){


						continue;
					}

				}



				String cmdId = null;
				replaceDeleteEvent = null;
				relatedSplitCreateEvent = null;
				relatedSplitUpdateEvent = null;

				VPLMJChangeLogEvent currentReplaceEvent = replaceEvent;
				String replaceActionId = currentReplaceEvent.getActionId();

				// Each related event is picked by name. Split names come from both
				// analyzeReplaceUF ("replaceSplit…") and analyzeReplaceERUF or analyseSplitUF
				// ("split…").
				List<VPLMJChangeLogEvent> relatedEvents = replaceEvent.getRelatedEvents();
				for(VPLMJChangeLogEvent perRelEvent : relatedEvents) {

					if(perRelEvent.getRelatedEventName().equalsIgnoreCase("replaceDelete")) {

						replaceDeleteEvent = perRelEvent;
					}
					if(perRelEvent.getRelatedEventName().equalsIgnoreCase("splitCreate") || perRelEvent.getRelatedEventName().equalsIgnoreCase("replaceSplitCreate") ) {

						relatedSplitCreateEvent = perRelEvent;
					}
					if(perRelEvent.getRelatedEventName().equalsIgnoreCase("splitUpdate") || perRelEvent.getRelatedEventName().equalsIgnoreCase("replaceSplitUpdate") ) {

						relatedSplitUpdateEvent = perRelEvent;
					}
				}


				List<String> ebomConnectedIDs = new ArrayList<>();
				HashMap<String, List<String>> hashCuttingConnectionsList = null;
				String derivedPId;



				//split / replace: find the top replaced connection of a chain of replaces

				HashMap splitReplaceEvents = new HashMap();

				// When this replace deletes a connection that itself came from a skipped replace,
				// the chain is followed back to its first replaced connection.
				if(!eventsToSkip.isEmpty()) {

					for(Object splitKEY : eventsToSkip.keySet()) {
						if(((String)splitKEY).equalsIgnoreCase(replaceDeleteEvent.getTargetPhysicalId())) {

							splitReplaceEvents.put((String)splitKEY, eventsToSkip.get((String)splitKEY));

						}
					}

					if(!splitReplaceEvents.isEmpty()) {

						for(Object splitKEY : eventsToSkip.keySet()) {

							if((splitReplaceEvents.containsKey(splitKEY))) {


								String vp=eventsToSkip.get((String)splitKEY);
								String startVP = vp;

								// Walking A→B→C→D gives eventsToSkip {B: A, C: B}. Processing D,
								// whose delete target is C, starts at vp = B, steps to A, and
								// stops because A is not a key. So topparentReplaced = A.
								while((eventsToSkip.containsKey(vp))){

									startVP = eventsToSkip.get(vp);

									vp = eventsToSkip.get(vp);
								}

								if(!(eventsToSkip.containsKey(startVP))){

									topparentReplaced = startVP;
								}


							}


						}
					}


				}



				String replacedPhyId = "";

				Map<String, String> eventSourceTargetMapping = new HashMap<>();

				//Check if the instance points to a Part or to a VPMReference
				String replaceSourcePIid = currentReplaceEvent.getInstanceOfPhysicalId();


				// The object the replacing instance points to decides the side checks. Part uses
				// isENOEntityVisibleInVPM and VPMReference uses isVPMEntityVisibleInBOM. Any other
				// type is VPLM-only and is not synced, only marked processed.
				String oxidTypeTemp = oxidService.getOxidFromPid(context, replaceSourcePIid).getType();

				boolean partPrefix = false;

				VPLMBusObject replaceSource = new VPLMBusObject(context,replaceSourcePIid);


				partPrefix = VPLMxIntegDictionaryUtilities.isKindOf(context, oxidTypeTemp, "Part");
				boolean vpmRef = VPLMxIntegDictionaryUtilities.isKindOf(context, oxidTypeTemp, "VPMReference");

				boolean objectHasVisibilityOn = true;


				boolean isObjectVPLMOnly = false;


				if(partPrefix) {
					objectHasVisibilityOn = MatrixUtil.isENOEntityVisibleInVPM(replaceSource);
				}else if (vpmRef) {

					objectHasVisibilityOn = VPMUtil.isVPMEntityVisibleInBOM(replaceSource);

				}else {
					isObjectVPLMOnly = true;
				}

				if (!isObjectVPLMOnly) {

					// With a split, the split update's connection is the one replaced or deleted.
					// Visibility chooses ConfiguredReplace or ConfiguredDelete.
					if(null != relatedSplitCreateEvent){


						ebomConnectedIDs.add(relatedSplitUpdateEvent.getTargetPhysicalId());

						if (objectHasVisibilityOn) {
							cmdId = "ConfiguredReplace";
						} else {

							cmdId = "ConfiguredDelete";
						}

						replacedPhyId = relatedSplitUpdateEvent.getTargetPhysicalId();


						eventProcessed.add(relatedSplitCreateEvent.getRowId());
						eventProcessed.add(relatedSplitUpdateEvent.getRowId());

					}else {


						// On the engineering side, the replace event's own target is the
						// connection to sync.
						if(isENGSide) {
							ebomConnectedIDs.add(currentReplaceEvent.getTargetPhysicalId());

						}else {

							// On the VPM side, the mapping backup ("backupInstance") gives the
							// derived-from connection of the deleted instance. In a chain, the
							// entry for the first replaced connection replaces any earlier match.
							Map<String, List<VPLMJChangeLogEvent>> mapEventsBackup = loadEventsConnectionMappingBackup(context, replaceActionId);


							List<VPLMJChangeLogEvent> listEventsBackup = mapEventsBackup.get("backupInstance");
							if (null != listEventsBackup && !listEventsBackup.isEmpty()) {



								for(VPLMJChangeLogEvent elementEvent : listEventsBackup) {

									String parentPId = elementEvent.getTargetPhysicalId();
									if(parentPId.equals(replaceDeleteEvent.getTargetPhysicalId())) {


										derivedPId = elementEvent.getDerivedFromPhysicalId();
										ebomConnectedIDs.add(derivedPId);

									}
									if(!(eventsToSkip.isEmpty()) && !(splitReplaceEvents.isEmpty())){

										if(parentPId.equals(topparentReplaced)) {


											derivedPId = elementEvent.getDerivedFromPhysicalId();
											ebomConnectedIDs.clear();
											ebomConnectedIDs.add(derivedPId);

										}
									}
								}

							}


							// When the backup gives nothing, the mapped VPLM owner's navigation
							// connections are searched for the first one whose foreside is the
							// mapped object of the deleted instance. In a chain, the first
							// replaced delete is used.
							if(ebomConnectedIDs.isEmpty()||(null==listEventsBackup || listEventsBackup.isEmpty())){

								VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

								List<String> vplmConnectedIDs = new ArrayList<>();



								VPLMBusConnection connection = null;
								VPLMBusObject replaceSource_VPMReference = null;
								VPLMBusObject replaceDeleteForeSideObj = null;
								if(!eventsToSkip.isEmpty() && !splitReplaceEvents.isEmpty()) {

									VPLMJChangeLogEvent topReplaceDeleteEvent = null;

									for(VPLMJChangeLogEvent topVC : listEventToReplace ) {

										for (VPLMJChangeLogEvent topRelatedEvent : topVC.getRelatedEvents()) {

											if(topRelatedEvent.getRelatedEventName().equalsIgnoreCase("replaceDelete") && topRelatedEvent.getTargetPhysicalId().equalsIgnoreCase(topparentReplaced)) {


												topReplaceDeleteEvent = topRelatedEvent;



												break;
											}
										}
									}

									replaceSource_VPMReference = new VPLMBusObject(context, currentReplaceEvent.getOwnerPhysicalId());
									replaceDeleteForeSideObj = new VPLMBusObject(context, topReplaceDeleteEvent.getInstanceOfPhysicalId());



								}else {

									replaceSource_VPMReference = new VPLMBusObject(context, currentReplaceEvent.getOwnerPhysicalId());
									replaceDeleteForeSideObj = new VPLMBusObject(context, replaceDeleteEvent.getInstanceOfPhysicalId());



								}

								VPLMBusObject replaceSource_VPMReferenceVPLM = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceSource_VPMReference);
								VPLMBusObject replaceDeleteForeSideObjVPLM = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceDeleteForeSideObj);
								String navRel = paramObj.getNavigationRelation(context, replaceSource_VPMReferenceVPLM.getBasicTypeName());

								Set<VPLMBusConnection> busConnectionOut = replaceSource_VPMReferenceVPLM.getOutgoingConnections(navRel, null);

								Iterator<VPLMBusConnection> busConnectionOutIterator = busConnectionOut.iterator();

								while (busConnectionOutIterator.hasNext()) {

									connection = busConnectionOutIterator.next();

									if (connection.getForesideObject().equals(replaceDeleteForeSideObjVPLM)){
										vplmConnectedIDs.add(connection.getIdPhysical());

										break;
									}
								}
								ebomConnectedIDs.addAll(vplmConnectedIDs);
							}
						}





						// Without a split, visibility chooses between syncing a Replace and
						// cutting the mapped connection.
						if (objectHasVisibilityOn) {
							cmdId = "Replace";
						} else {

							cmdId = "Cut";

						}


						// The connection whose locks are reset: the event's own target on the
						// engineering side, the first replaced connection in a VPM chain, and
						// otherwise the deleted connection.
						if (isENGSide) {
							replacedPhyId = replaceEvent.getTargetPhysicalId();
						}
						else if (!eventsToSkip.isEmpty() && !splitReplaceEvents.isEmpty()) {

							replacedPhyId = topparentReplaced;

						}else {


							replacedPhyId = replaceDeleteEvent.getTargetPhysicalId();

						}



					}






					// Having no connection to act on is an error, so an empty list throws.
					if(null == ebomConnectedIDs) {
						throw new VPLMIntegException("ERROR: Relationship to Replace is not found");
					}

					if(null != ebomConnectedIDs && ebomConnectedIDs.size() == 0) {
						throw new VPLMIntegException("ERROR: Relationship to Replace is not found");
					}

					for (String connectedID : ebomConnectedIDs) {


						hashCuttingConnectionsList = null;
						// Each pass uses the same key, so the replace mapping always holds only
						// the current connected id.
						if(objectHasVisibilityOn) {
							eventSourceTargetMapping.put(replaceEvent.getTargetPhysicalId(),connectedID);
						}else {
							// When the object is not visible, the connections to cut are
							// collected, keyed by the source connection.
							hashCuttingConnectionsList = new HashMap<>();


							if (null != relatedSplitUpdateEvent) {

								VPLMBusConnection connectedBusConnection = new VPLMBusConnection(context, relatedSplitUpdateEvent.getTargetPhysicalId());
								String busType = connectedBusConnection.getBasicTypeName();

								List<String> baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, busType);


								// For an EBOM split connection, the VPM counterparts are the
								// forsides of its outgoing VPLMInteg-VPLMProjection connections.
								// Otherwise, the backsides of the incoming ones are used.
								if(baseRelTypesList.contains("EBOM")) {


									List<String> eboomConnectedList = new ArrayList<>();
									Set<VPLMBusConnection> outgoingConnectionsSplitVPMCnx = connectedBusConnection.getOutgoingConnections("VPLMInteg-VPLMProjection", null);

									for(VPLMBusConnection sp : outgoingConnectionsSplitVPMCnx) {
										eboomConnectedList.add(sp.getForesideConnection().getIdPhysical());
									}

									hashCuttingConnectionsList.put(relatedSplitUpdateEvent.getTargetPhysicalId(), eboomConnectedList);



								}else {

									List<String> eboomConnectedList = new ArrayList<>();
									Set<VPLMBusConnection> outgoingConnectionsSplitVPMCnx = connectedBusConnection.getIngoingConnections("VPLMInteg-VPLMProjection", null);

									for(VPLMBusConnection sp : outgoingConnectionsSplitVPMCnx) {
										eboomConnectedList.add(sp.getBacksideConnection().getIdPhysical());
									}

									hashCuttingConnectionsList.put(relatedSplitUpdateEvent.getTargetPhysicalId(), eboomConnectedList);

								}


							}
							//no previous split action
							else 
							{
								List<String> eboomConnectedList = null;
								List<String> vpmConnectedList = null;
								// Without a split, the engineering side uses the mapped
								// connections of the connected id, and the VPM side uses the
								// backup's derived-from ids for it.
								if(isENGSide) {

									eboomConnectedList = new ArrayList<>();
									Set<VPLMBusConnection> mappedConnections = VPLMxIntegrationUtilities.getMappedConnectionsObj(context, new VPLMBusConnection(context,connectedID));
									for(VPLMBusConnection sp : mappedConnections) {
										eboomConnectedList.add(sp.getIdPhysical());
									}

									hashCuttingConnectionsList.put(connectedID, eboomConnectedList);

								}else {
									eboomConnectedList = new ArrayList<>();
									Map<String, List<VPLMJChangeLogEvent>> mapEventsBackup = loadEventsConnectionMappingBackup(context, replaceActionId);
									List<VPLMJChangeLogEvent> backupInstance = mapEventsBackup.get("backupInstance");
									for(VPLMJChangeLogEvent v : backupInstance) {
										if(v.getTargetPhysicalId().equals(connectedID)) {
											eboomConnectedList.add(v.getDerivedFromPhysicalId());
										}
										hashCuttingConnectionsList.put(connectedID, eboomConnectedList);
									}

								}



								// Only eboomConnectedList is filled in this branch, so an empty
								// list there throws.
								if((null == eboomConnectedList || eboomConnectedList.size() == 0) && (null == vpmConnectedList || vpmConnectedList.size() == 0)) {
									throw new VPLMIntegException("ERROR: Relationship to Delete is not found");
								}


							}

						}

						// Each connected id is synced under the replace's change action, between a
						// lock reset on the replaced connection and the restore of those locks.
						workUnderChange(context, replaceActionId);
						caObject = new VPLMBusObject(context, replaceActionId);


						// Reseting Locks on Source Connection
						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
						Map<String, List<String>> connectionOnSourceLocks = syncItf.resetAuthoringLockOnChangeOperation(context, replacedPhyId, cmdId, replaceActionId);
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);

						//Synching
						if(objectHasVisibilityOn) {
							VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelReplace", new Object[0]);
							modeler.operationSynchNavRelReplace(context, eventSourceTargetMapping, replaceActionId, null);
							VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelReplace", new Object[0]);

						}else {

							VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);
							modeler.operationSynchNavRelsRemove(context, hashCuttingConnectionsList, replaceActionId, null);
							VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);

						}


						//Resetting Locks on VPLM POLICE
						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
						syncItf.resetAuthoringLockAfterCollaboration(context, connectionOnSourceLocks);
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
					}


				}

				// The replace and its delete are marked processed even when the object was
				// VPLM-only and nothing was synced.
				eventProcessed.add(currentReplaceEvent.getRowId());
				eventProcessed.add(replaceDeleteEvent.getRowId());


			}


		} catch (Exception e) {
			// The change-action name goes into the message only when a change action was reached.
			if (null == caObject) {
				throw new VPLMIntegException(e);
			}
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}

	}


	/**
	 * 
	 * @param context
	 * @param listEventToDelete
	 * @throws VPLMIntegException
	 */
	private void executeRelationshipDeletion(Context context, List<VPLMJChangeLogEvent> listEventToDelete) throws VPLMIntegException {

		// Removes each deleted connection's counterpart. The candidates come from the change
		// action's mapping backup, or, when that backup is empty, from a tree-order comparison.
		VPLMBusObject caObject = null;
		try {



			String changeID = null;
			Map<String, List<String>> connectionFlag = null;

			syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

			for (VPLMJChangeLogEvent event : listEventToDelete) {
				List<String> deletedPIds = new ArrayList<>();
				Map<String, List<String>> hashCuttingConnectionsList = new HashMap<>();

				String deletedPId = event.getTargetPhysicalId();
				String targetRelType = event.getTargetType();
				String deletedActionId = event.getActionId();

				boolean isEbomRel = false;
				// The stored target type chooses which backup list to read, because the deleted
				// connection no longer exists.
				List baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, targetRelType);

				if (baseRelTypesList.contains("EBOM")) {
					isEbomRel = true;
				}

				Map<String, List<VPLMJChangeLogEvent>> mapEventsBackup =  loadEventsConnectionMappingBackup(context, deletedActionId);
				List<VPLMJChangeLogEvent> listEventsBackup = null;
				if (isEbomRel) {
					listEventsBackup = mapEventsBackup.get("backupEbom");
				}
				else {
					listEventsBackup = mapEventsBackup.get("backupInstance");
				}

				List<String> vplmConnectedIDs = new ArrayList<>();

				// An empty backup map only handles VPM instances. An EBOM deletion with no backup
				// passes an empty list to the remove call.
				if (mapEventsBackup.isEmpty()) { 

					if(!isEbomRel ) {


						VPLMBusObject replaceSource_VPMReference = new VPLMBusObject(context, event.getOwnerPhysicalId());
						VPLMBusObject replaceDeleteForeSideObj = new VPLMBusObject(context, event.getInstanceOfPhysicalId());


						VPLMBusObject vplmOwnerObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceSource_VPMReference);
						VPLMBusObject vplmInstanceObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceDeleteForeSideObj);

						VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

						// Expands the source owner one level to get its existing connections to
						// the instanced object, then expands the mapped VPLM owner the same way.
						Map<VPLMBusObject, Set<VPLMBusConnection>> getOneLevelVPMExpansionSource = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObj, replaceSource_VPMReference, true, null, null);
						Set<VPLMBusConnection> replaceDeleteForeSideObjEBOMSet = getOneLevelVPMExpansionSource.get(replaceDeleteForeSideObj);


						Map<VPLMBusObject, Set<VPLMBusConnection>> mappedReplaceOneLevelMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObj, vplmOwnerObj, true, null, null);
						Set<VPLMBusConnection> mappedReplaceForeSideSet = mappedReplaceOneLevelMap.get(vplmInstanceObj);

						//keep the first mapped connection whose tree order matches none of the existing instances
						for(VPLMBusConnection mappedVPLMCnx : mappedReplaceForeSideSet) {

							// The first mapped connection whose TreeOrder matches no remaining
							// source connection is taken as the counterpart of the deleted one.
							if( !doesMappedEBOMmatchesTreeOrderOfExistingInstances(mappedVPLMCnx, replaceDeleteForeSideObjEBOMSet)) {

								Boolean connectionPIDAlreadyAdded = vplmConnectedIDs.contains(mappedVPLMCnx.getIdPhysical());

								if (!connectionPIDAlreadyAdded) {

									vplmConnectedIDs.add(mappedVPLMCnx.getIdPhysical());
									break;
								}

							}
						}

					}
				}
				else {
					// Backup entries for the deleted connection give its derived-from connection.
					for (VPLMJChangeLogEvent eventBackup : listEventsBackup) {
						if (deletedPId.equals(eventBackup.getTargetPhysicalId())) {
							VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
							VPLMBusConnection deletedConnection = new VPLMBusConnection(context, eventBackup.getDerivedFromPhysicalId());

							Set<VPLMBusConnection> sideObjectsToMarkCollaboration = null;


							// For a VPMInstance-kind derived connection, the mapping relation is
							// followed incoming. Otherwise it is followed outgoing. The
							// connections found decide whether the derived connection itself is
							// removed.
							if (VPLMxIntegDictionaryUtilities.isPIdKindOf(context, eventBackup.getDerivedFromPhysicalId(), IRPCNaming.REL_VPM_INSTANCE)) {
								String navRel = paramObj.getMappingRelationForRel(context, deletedConnection.getBasicTypeName(), false);

								Map<VPLMBusConnection, VPLMBusObject> ingoingRelatedConnections = deletedConnection.getIngoingRelatedConnections(navRel, null, null, null);

								sideObjectsToMarkCollaboration = ingoingRelatedConnections.keySet();

							} else {
								String navRel = paramObj.getMappingRelationForRel(context, deletedConnection.getBasicTypeName(), true);

								Map<VPLMBusConnection, VPLMBusObject> outgoingRelatedConnections = deletedConnection.getOutgoingRelatedConnections(navRel, null, null, null);

								sideObjectsToMarkCollaboration = outgoingRelatedConnections.keySet();
							}

							// With nothing related through the mapping relation, the derived
							// connection itself is removed.
							if (null == sideObjectsToMarkCollaboration || sideObjectsToMarkCollaboration.isEmpty()) {
								vplmConnectedIDs.add(eventBackup.getDerivedFromPhysicalId());
							} else {

								// Otherwise, the first not-yet-chosen connection from the mapped
								// owner to the mapped instanced object is removed.
								VPLMBusObject replaceSource_VPMReference = new VPLMBusObject(context, eventBackup.getOwnerPhysicalId());
								VPLMBusObject replaceDeleteForeSideObj = new VPLMBusObject(context, eventBackup.getInstanceOfPhysicalId());

								VPLMBusObject vplmOwnerObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceSource_VPMReference);
								VPLMBusObject vplmInstanceObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, replaceDeleteForeSideObj);

								Map<VPLMBusObject, Set<VPLMBusConnection>> mappedReplaceOneLevelMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObj, vplmOwnerObj, true, null, null);
								Set<VPLMBusConnection> mappedReplaceOutSet = mappedReplaceOneLevelMap.get(vplmInstanceObj);

								for (VPLMBusConnection mappedReplaceOutConnection : mappedReplaceOutSet) {
									Boolean connectionPIDAlreadyAdded = vplmConnectedIDs.contains(mappedReplaceOutConnection.getIdPhysical());
									if (!connectionPIDAlreadyAdded) {
										vplmConnectedIDs.add(mappedReplaceOutConnection.getIdPhysical());
										break;
									}
								}


							}



						}
					}
				}

				//Imp. construct hashmap object connection pid owner, all connection pids that has to be removed
				hashCuttingConnectionsList.put(deletedPId, vplmConnectedIDs);
				deletedPIds.add(deletedPId);
				String changeAction = deletedActionId;

				// Locks are reset with "Cut" on the deleted id, the mapped connections are
				// removed, and the locks are restored. The event is then marked processed.
				workUnderChange(context, changeAction);
				caObject = new VPLMBusObject(context, changeAction);

				// Reseting Locks on Source Connection
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
				Map<String, List<String>> connectionBeforeReplace = syncItf.resetAuthoringLockOnChangeOperation(context, deletedPIds, "Cut", changeAction);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);
				modeler.operationSynchNavRelsRemove(context, hashCuttingConnectionsList, changeAction,null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
				syncItf.resetAuthoringLockAfterCollaboration(context, connectionBeforeReplace);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
				eventProcessed.add(event.getRowId());


			}

		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}

	}


	/**
	 * Returns true as soon as any existing instance has the same tree order as the mapped
	 * connection, and false for an empty set.
	 */
	private boolean doesMappedEBOMmatchesTreeOrderOfExistingInstances(VPLMBusConnection mappedVPLMCnx, Set<VPLMBusConnection> replaceDeleteForeSideObjEBOMSet) throws VPLMIntegException {

		String vplmConnTreeOrder = mappedVPLMCnx.getAttributeValue("TreeOrder");


		for(VPLMBusConnection existingEBOM_cnxOnVPLM : replaceDeleteForeSideObjEBOMSet) {


			//if a mapped existing rel has the same tree order so it already exists
			String vpmInstanceTreeOrder = existingEBOM_cnxOnVPLM.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);


			// The mapped connection's value comes from "TreeOrder", while each existing instance's
			// value comes from the PLM instance tree-order attribute.
			if(vplmConnTreeOrder.equals(vpmInstanceTreeOrder)) {

				return true;
			}

		}


		return false;
	}

	/**
	 * 
	 * @param context
	 * @param listEventToDelete
	 * @throws VPLMIntegException
	 */
	private void executeRelationshipConfigDeletion(Context context, List<VPLMJChangeLogEvent> listEventToDelete) throws VPLMIntegException {

		// Cuts the counterparts of a configured delete. The event is the split update carrying its
		// split create and the MODIFY delete.
		VPLMBusObject caObject = null;
		try {

			VPLMJChangeLogEvent modifyDeleteEvent = null;
			VPLMJChangeLogEvent relatedSplitCreateEvent = null;

			Map<String, List<String>> connectionFlag = null;

			syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

			for (VPLMJChangeLogEvent event : listEventToDelete) {
				VPLMJChangeLogEvent currentEvent = event;
				List<VPLMJChangeLogEvent> relatedEvents = event.getRelatedEvents();
				// Names are compared ignoring case. The two related events are kept in variables
				// declared outside the loop.
				for(VPLMJChangeLogEvent perRelEvent : relatedEvents) {
					String relatedEventName = perRelEvent.getRelatedEventName();

					if(relatedEventName.equalsIgnoreCase("modifyDelete")) {
						modifyDeleteEvent = perRelEvent;
					}

					if(relatedEventName.equalsIgnoreCase("splitCreate")) {

						relatedSplitCreateEvent = perRelEvent;
					}
				}

				String targetPhyId = currentEvent.getTargetPhysicalId();


				String currentAction = currentEvent.getActionId();

				Map<String, List<String>> hashCuttingConnectionsList = new HashMap<>();


				// The connection is the event's own target, which is the split update connection.
				VPLMBusConnection modifyDeleteConnection = new VPLMBusConnection(context, targetPhyId);

				boolean isEbomCnx = false;
				List baseRelTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, modifyDeleteConnection.getBasicTypeName());
				if (baseRelTypesList.contains("EBOM")) {
					isEbomCnx = true;
				}



				// For an EBOM connection, the counterparts are the forsides of its outgoing
				// VPLMInteg-VPLMProjection connections. Otherwise, they are the backsides of the
				// incoming ones.
				if(isEbomCnx) {

					List<String> outgoingRelatedConnections1 = new ArrayList<>();
					Set<VPLMBusConnection> relatedConnections1 = modifyDeleteConnection.getOutgoingConnections("VPLMInteg-VPLMProjection", null);
					for(VPLMBusConnection splitCreatedelVPMCnx : relatedConnections1) {
						outgoingRelatedConnections1.add(splitCreatedelVPMCnx.getForesideConnection().getIdPhysical());
					}
					hashCuttingConnectionsList.put(targetPhyId, outgoingRelatedConnections1);

				}else {

					List<String> outgoingRelatedConnections1 = new ArrayList<>();
					Set<VPLMBusConnection> relatedConnections2 = modifyDeleteConnection.getIngoingConnections("VPLMInteg-VPLMProjection", null);
					for(VPLMBusConnection splitCreatedelVPMCnx : relatedConnections2) {
						outgoingRelatedConnections1.add(splitCreatedelVPMCnx.getBacksideConnection().getIdPhysical());
					}
					hashCuttingConnectionsList.put(targetPhyId, outgoingRelatedConnections1);

				}




				workUnderChange(context, currentAction);
				caObject = new VPLMBusObject(context, currentAction);

				// Reseting Locks on Source Connection
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
				// "ConfiguredDelete" is the operation under which the locks are reset. They are
				// restored after the remove.
				Map<String, List<String>> connectionBeforeReplace = syncItf.resetAuthoringLockOnChangeOperation(context, targetPhyId, "ConfiguredDelete", currentAction);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);
				modeler.operationSynchNavRelsRemove(context, hashCuttingConnectionsList, currentAction,null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelsRemove", new Object[0]);


				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
				syncItf.resetAuthoringLockAfterCollaboration(context, connectionBeforeReplace);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);

				// All three rows are marked processed: the update, the split create and the MODIFY
				// delete.
				eventProcessed.add(currentEvent.getRowId());
				eventProcessed.add(relatedSplitCreateEvent.getRowId());
				eventProcessed.add(modifyDeleteEvent.getRowId());

			}
		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}

	}

	/**
	 * 
	 * @param context
	 * @param listEventsByChangeAction
	 * @throws VPLMIntegException
	 */
	private void executeRelationshipCreation(Context context, Map<String, List<String>> listEventsByChangeAction) throws VPLMIntegException {

		// Relationship creation makes one add call per change action, without any lock reset.
		VPLMBusObject caObject = null;
		try {

			String changeID = null;
			List<String> targetsIds = null;



			for (String currentCAId : listEventsByChangeAction.keySet()) {
				targetsIds = listEventsByChangeAction.get(currentCAId);
				changeID = currentCAId;

				workUnderChange(context, changeID);
				caObject = new VPLMBusObject(context, changeID);

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelAdd", new Object[0]);
				modeler.operationSynchNavRelAdd(context, targetsIds, changeID, null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchNavRelAdd", new Object[0]);


			}

		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}

	}

	/**
	 * 
	 * @param context
	 * @param listEventToRevise
	 * @param isMinor
	 * @param isUnderLogAction
	 * @throws VPLMIntegException
	 */
	private void executeReviseObjects(Context context, List<VPLMJChangeLogEvent> listEventToRevise, boolean isMinor, boolean isUnderLogAction) throws VPLMIntegException {

		// Revises the objects of one change action, with minor and major revises handled
		// separately. Major VPM revises under log action are sent level by level, following the
		// navigation relation through phantoms.
		VPLMBusObject caObject = null;

		try {

			if (null != listEventToRevise && !listEventToRevise.isEmpty()) {

				Map<String, List<String>> listEventsRevisedByChangeAction;

				listEventsRevisedByChangeAction = prepareDataObjects(context, listEventToRevise);

				// A batch must hold a single change action. analyzeLogUnderActionUF snapshots each
				// creation group into its own batch.
				if (listEventsRevisedByChangeAction.keySet().size() > 1) {
					throw new VPLMIntegException("Should have only one change Id for one revise transaction");
				}

				for (String currentCAId : listEventsRevisedByChangeAction.keySet()) {

					workUnderChange(context, currentCAId);
					caObject = new VPLMBusObject(context, currentCAId);
					
					// Only the minor and VPM revises run inside a LogUnderAction user fact. The
					// user fact is closed after the revise calls.
					if(isUnderLogAction) {
						/** 
						 * open user fact context
						 */
						LWCServices.beginUserfact(context, "LogUnderAction", "");
					}
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectRevise", new Object[0]);

					if (isMinor) {
						

						modeler.operationSynchObjectMinorRevise(context, listEventsRevisedByChangeAction.get(currentCAId), currentCAId, null);
					} else {


					List<String> listINstaCreated = listEventsRevisedByChangeAction.get(currentCAId);
					VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
						// objects to revise, grouped by navigation level
						
						Map phantomDirection = new HashMap();
						// Levels are numbered from "1". Each level maps to a set of physical ids
						// revised in one call.
						int count = 1;
						
						if(isUnderLogAction) {
							
							

							String navigationLogiRel = "";
							// The navigation relation comes from the basic type of the first
							// object, and is used for every object in the batch.
							String phyId = listINstaCreated.iterator().next();

							VPLMBusObject phyIdVPLM = new VPLMBusObject(context, phyId);
							String basicType = phyIdVPLM.getBasicTypeName();
							navigationLogiRel = paramObj.getNavigationRelation(context, basicType);

							
						  	List<String> phantomPhysicalIds = new ArrayList<>();
						  	Set<String> listIdGlobal = new HashSet<>();
						  	
						  	List<String> subNavigationListoIds = new ArrayList<>();
							
							
								List objectSelects = new ArrayList();
								objectSelects.add("physicalid");
								objectSelects.add("to.physicalid");
								objectSelects.add("from.physicalid");
								objectSelects.add("SynchroEBOMExt.V_InEBOMUser");

								// Returns one relationship list per input object, in input order,
								// so index i matches listINstaCreated.get(i). Each list is keyed
								// by the from-id of its first row.
								List<List<Map<String, String>>> mapLogical_allMapOfAttributes = NavigationTemplates.getRelationshipsFrom_fromBusinessObjects(context, listINstaCreated, navigationLogiRel, objectSelects);
								Map<String, List> mapObjectToListRel = new HashMap();
								
								List<String> remainingSourcesVPMObject =  new ArrayList<String>(); 
								remainingSourcesVPMObject.addAll(listINstaCreated);
								
								
								// Objects with no outgoing relationship stay in
								// remainingSourcesVPMObject and join level one below.
								for (int i = 0; i < listINstaCreated.size(); i++) {
									
									if (!mapLogical_allMapOfAttributes.get(i).isEmpty()) {
									mapObjectToListRel.put(mapLogical_allMapOfAttributes.get(i).get(0).get("from.physicalid"), mapLogical_allMapOfAttributes.get(i));
									remainingSourcesVPMObject.remove(mapLogical_allMapOfAttributes.get(i).get(0).get("from.physicalid"));
									
									}
									
								}

								
								for (String from_PIds : mapObjectToListRel.keySet()) {
									
									for (Map detectedRel : (List<Map>) mapObjectToListRel.get(from_PIds)) {
										
										
										String inEnobom =  (String) detectedRel.get("SynchroEBOMExt.V_InEBOMUser");
										String finalInENObom = "";
										
										if (null != inEnobom) {
											
											finalInENObom = String.valueOf(inEnobom);

										}
										// A missing or empty V_InEBOMUser counts as true, "true"
										// in any case is true, and any other text is false.
										Boolean isInEnobom = finalInENObom.isEmpty() ? true : Boolean.valueOf(finalInENObom);
										
									
										VPLMBusObject toBusObject = new VPLMBusObject(context, String.valueOf(detectedRel.get("to.physicalid")));
										
										
										boolean isToBOPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(toBusObject);
										
									// A phantom child that is not itself being revised is
									// collected. Its children are searched in the next level.
									if(isToBOPhantom && !listINstaCreated.contains(detectedRel.get("to.physicalid"))) {
										phantomPhysicalIds.add(detectedRel.get("to.physicalid").toString());
									}
									// Each owner with at least one in-EBOM relationship joins
									// level one once, and is recorded as already assigned.
									if(isInEnobom && !listIdGlobal.contains(from_PIds)) {
										listIdGlobal.add(from_PIds);
										subNavigationListoIds.add(from_PIds);
									} 
										
										
									}
								}
								
								
								listIdGlobal.addAll(remainingSourcesVPMObject);
								phantomDirection.put(String.valueOf(count), listIdGlobal);	
								
								 // Each call clears the phantom list and refills it with phantoms
								 // one level deeper, so the loop ends once a level has no new
								 // phantoms. A new level number is used only when that level found
								 // objects.
								 while(!phantomPhysicalIds.isEmpty() ){
									 
									 
									 Set<String> detectedPhantomPIDDirection = analyzePhantomNotInReviseNavigation(context, listINstaCreated, phantomPhysicalIds, subNavigationListoIds,listIdGlobal, navigationLogiRel, objectSelects );
									if (!detectedPhantomPIDDirection.isEmpty()) {
									count = count + 1;
									phantomDirection.put(String.valueOf(count), detectedPhantomPIDDirection);
									}
									
								 }
						
					  	}
						else {
					  		
							// Engineering revises have a single level, holding only the objects
							// visible in VPM.
							Set<String> physiquePIDs = new HashSet<>();
							for(String vpmInstancePid : listINstaCreated) {
								
								
								if(MatrixUtil.isENOEntityVisibleInVPM(new VPLMBusObject(context, vpmInstancePid))) {
									
									physiquePIDs.add(vpmInstancePid);	
								}
								
							}
					  		phantomDirection.put(String.valueOf(count), physiquePIDs);	
					  	}
					
					// Each level's ids are sent in one revise call.
					for(Object countObject : phantomDirection.values()) {
							
						Set<String> eboomInstanceOfVPMReference = (Set<String>) countObject;
						
						
						List<String> setToList = new ArrayList<String>(eboomInstanceOfVPMReference);

						modeler.operationSynchObjectRevise(context, setToList, currentCAId, null);
					}
					
				
					
					}
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectRevise", new Object[0]);

					if(isUnderLogAction) {
						LWCServices.endUserfact(context);
					}

				}

				// The related events of each revised event, such as its source NewVersion, are
				// marked processed too.
				for (VPLMJChangeLogEvent event : listEventToRevise) {
					for(VPLMJChangeLogEvent relatedEvent : event.getRelatedEvents()) {
						eventProcessed.add(relatedEvent.getRowId());	
					}	
					eventProcessed.add(event.getRowId());	
				}
			}

		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}

	}

	/**
	 * Navigate one level below the given phantoms and return the created objects found at this level
	 * @param context
	 * @param listINstaCreated objects to revise
	 * @param phantomPhysicalIds phantoms to navigate, replaced by the phantoms found one level below
	 * @param subNavigationListoIds objects already assigned to a navigation level
	 * @param listIdGlobal objects of the first navigation level
	 * @param navigationLogiRel
	 * @param objectSelects
	 * @return
	 * @throws VPLMIntegException 
	 * @throws MatrixException 
	 * @throws CommonWebException 
	 */
	private Set<String> analyzePhantomNotInReviseNavigation(Context context, List<String> listINstaCreated, List<String> phantomPhysicalIds,
			List<String> subNavigationListoIds,Set<String> listIdGlobal, String navigationLogiRel, List<String> objectSelects)
					throws CommonWebException, MatrixException, VPLMIntegException {

		
	
		// Navigates one level below the given phantoms. The caller's level-one set arrives as
		// listIdGlobal and its tracking list as subNavigationListoIds, the names they have in the
		// caller. Any created object found here is removed from level
		// one and moves to the deeper level. Because level "1" holds that same set by reference,
		// the level already stored changes too.
		Set<String> phantomNotInNavReviseDirection = new HashSet<>();

		// The relationship lists come back in the order of phantomPhysicalIds, and are keyed by
		// the from-id of their first row.
		List<List<Map<String, String>>> sub_allMapOfAttributes = NavigationTemplates.getRelationshipsFrom_fromBusinessObjects(context, phantomPhysicalIds,
				navigationLogiRel, objectSelects);
		Map<String, List> sub_mapObjectToListRel = new HashMap();
		
		

		for (int i = 0; i < phantomPhysicalIds.size(); i++) {
			
			if (!sub_allMapOfAttributes.get(i).isEmpty()) {
			sub_mapObjectToListRel.put(sub_allMapOfAttributes.get(i).get(0).get("from.physicalid"),sub_allMapOfAttributes.get(i));
			
			}
			
		}

		 
		// The list is emptied here and refilled below with the phantoms of the next level, which
		// is what ends the caller's loop.
		phantomPhysicalIds.clear();
		
		for (String phantomPID : sub_mapObjectToListRel.keySet()) {
			for (Map detectedRel : (List<Map>) sub_mapObjectToListRel.get(phantomPID)) {
				
				
				
				String inEnobom =  String.valueOf(detectedRel.get("SynchroEBOMExt.V_InEBOMUser"));
				// An empty value counts as true, and any text other than a case-insensitive "true"
				// counts as false.
				Boolean isInEnobom = inEnobom.isEmpty() ? true : Boolean.valueOf(inEnobom);
				

				VPLMBusObject toBusObject = new VPLMBusObject(context, String.valueOf(detectedRel.get("to.physicalid")));
				
				boolean isToBOPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(toBusObject);
				
				String targetPID = String.valueOf(detectedRel.get("to.physicalid"));
				
				
				 SortedSet<VPLMBusObject> nmr = VPLMIntegRevisionUtil.getNextMajorRevisions(context, toBusObject, true);
				
				  // For a non-phantom child, the first of its next major revisions is checked. If
				  // that revision is in the revise list, in EBOM, and not yet assigned, it moves
				  // to this level.
				  if (!nmr.isEmpty() && !isToBOPhantom) {

			          String phyIdRev = nmr.first().getIdPhysical();

			          if(listINstaCreated.contains(phyIdRev) && isInEnobom && !subNavigationListoIds.contains(phyIdRev)) {


			        	  phantomNotInNavReviseDirection.add(phyIdRev);
			        	  

			        	  listIdGlobal.remove(phyIdRev);
			        	  subNavigationListoIds.add(phyIdRev);
 
			          }
				  	}
				  else if(isToBOPhantom && !listINstaCreated.contains(targetPID)) {
					  

					  // A phantom child not being revised is searched at the next level.
					  phantomPhysicalIds.add(targetPID);
				  }
				  else if(listINstaCreated.contains(targetPID) && !subNavigationListoIds.contains(targetPID)) {
					  
					  // A child that is itself being revised and is not yet assigned moves to this
					  // level.
					  phantomNotInNavReviseDirection.add(targetPID);
					  listIdGlobal.remove(targetPID);
		        	  subNavigationListoIds.add(targetPID);		      
					  
				  }
				
				
					

				}
		}
		return phantomNotInNavReviseDirection;

	}

	/**
	 * 
	 * @param context
	 * @param listEventsToCreateByChangeAction
	 * @throws VPLMIntegException
	 */
	private void executeCloneENGObjects(Context context, Map<String, List<String>> listEventsToCreateByChangeAction) throws VPLMIntegException {

		// Engineering clones make one clone call per change action, with no cloned-connection map.
		VPLMBusObject caObject = null;

		try {
			String changeID = null;


			for (String currentCAId : listEventsToCreateByChangeAction.keySet()) {

				//List of physical ids

				changeID = currentCAId;
				List<String> caInstances = listEventsToCreateByChangeAction.get(changeID);



				workUnderChange(context, changeID);
				caObject = new VPLMBusObject(context, changeID);

		

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectClone", new Object[0]);
				modeler.operationSynchObjectClone(context, caInstances,changeID, null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectClone", new Object[0]);


			}
		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}



	}

	/**
	 * 
	 * @param context
	 * @param listEventsToCreateByChangeAction
	 * @throws VPLMIntegException
	 */
	private void executeCreationObjects(Context context, Map<String, List<String>> listEventsToCreateByChangeAction) throws VPLMIntegException {

		// Creations make one call per change action inside a MODIFY user fact.
		VPLMBusObject caObject = null;

		try {
			String changeID = null;


			for (String currentCAId : listEventsToCreateByChangeAction.keySet()) {

				//List of physical ids

				changeID = currentCAId;
				List<String> caInstances = listEventsToCreateByChangeAction.get(changeID);



				workUnderChange(context, changeID);
				caObject = new VPLMBusObject(context, changeID);

				/** 
				 * open user fact context
				 */
				LWCServices.beginUserfact(context, "MODIFY", "");

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectCreate", new Object[0]);
				modeler.operationSynchObjectCreate(context, caInstances, changeID, null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectCreate", new Object[0]);

				/**
				 * close user fact context
				 */
				LWCServices.endUserfact(context);

			}
		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}



	}

	/**
	 * 
	 * @param context
	 * @param listEventsToModifyByChangeAction
	 * @throws VPLMIntegException
	 */
	private void executeModifyObjects(Context context, Map<String, List<String>> listEventsToModifyByChangeAction) throws VPLMIntegException {

		// Object modifications make one generic modify call per change action inside a MODIFY user
		// fact.
		VPLMBusObject caObject = null;

		try {
			String changeID = null;


			for (String currentCAId : listEventsToModifyByChangeAction.keySet()) {

				//List of physical ids

				changeID = currentCAId;
				List<String> caInstances = listEventsToModifyByChangeAction.get(changeID);

				workUnderChange(context, changeID);
				caObject = new VPLMBusObject(context, changeID);

				/** 
				 * open user fact context
				 */
				LWCServices.beginUserfact(context, "MODIFY", "");
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyObject", new Object[0]);
				modeler.operationSynchObjectGenericModifyObject(context, caInstances, changeID, null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyObject", new Object[0]);

				/**
				 * close user fact context
				 */
				LWCServices.endUserfact(context);


			}
		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}



	}

	/**
	 * 
	 * @param context
	 * @param listEventsToModifyByChangeAction
	 * @throws VPLMIntegException
	 */
	private void executeModifyRelationship(Context context, Map<String, List<String>> listEventsToModifyByChangeAction) throws VPLMIntegException {

		// Plain relationship modifications: per change action, locks are reset on all targets with
		// "Modify", the modify runs, and the locks are restored.
		VPLMBusObject caObject = null;
		try {

			String changeID = null;
			Map<String, List<String>> connectionFlag = null;

			syncItf = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();

			for (String currentCAId : listEventsToModifyByChangeAction.keySet()) {

				//List of physical ids
				List<String> targetsIds = listEventsToModifyByChangeAction.get(currentCAId);

				changeID = currentCAId;

				workUnderChange(context, changeID);
				caObject = new VPLMBusObject(context, changeID);


				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);
				connectionFlag = syncItf.resetAuthoringLockOnChangeOperation(context, targetsIds,
						"Modify", changeID);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockOnChangeOperation", new Object[0]);


				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyRelationship", new Object[0]);
				modeler.operationSynchNavRelGenericModify(context, targetsIds, changeID, null);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "autoSynchObjectGenericModifyRelationship", new Object[0]);

				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);
				syncItf.resetAuthoringLockAfterCollaboration(context, connectionFlag);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeSynchronizer.synchronize" , "syncItf.resetAuthoringLockAfterCollaboration", new Object[0]);

			}
		} catch (Exception e) {
			throw new VPLMIntegException("Collaboration of Change Action " + caObject.getSelectableValue("name") + " fails. " + e.getMessage());
		}



	}




	/**
	 * @param context
	 * @param eventsListBase
	 * @param mapPhysicalIdDates
	 * @return
	 */
	private LinkedList<VPLMJChangeLogEvent> discardEvents(Context context, LinkedList<VPLMJChangeLogEvent> eventsListBase, Map<String, String> mapPhysicalIdDates) {
		// Events of a change action with no stored sync date are always kept. Otherwise an event
		// is kept only when it was not logged before that date (to the second) and its transaction
		// CE stamp is neither this session's stamp nor the stamp stored at the last sync.
		LinkedList<VPLMJChangeLogEvent> eventsToProcess = new LinkedList<VPLMJChangeLogEvent>();
		// The last-sync CE stamp is read again for every event. A failed read is printed and
		// leaves latestCEStamp null.
		for (VPLMJChangeLogEvent event : eventsListBase) {
			String changeActionId = event.getActionId();

			String eventTransactionCEStamp = event.getTransactionCEStamp();
			String latestCEStamp = null;
			try {
				latestCEStamp = getChangeCollaborationLastSyncCEStamp(context, changeActionId);
			} catch (VPLMIntegException e) {
				e.printStackTrace();
			}
			String syncDateString = mapPhysicalIdDates.get(changeActionId);

			if (null != syncDateString && !syncDateString.isEmpty()) {
				Date eventDate = new Date(event.getModified());

				// Parsed back from the string synchronize wrote with the US-locale format. For
				// example, with the last sync at 10:00:00, an event logged at 10:00:00 is kept and
				// one logged at 09:59:59 is dropped.
				Date LASTSync = new Date(syncDateString);
				// keep only the events not already treated in a collaboration transaction
				if ( !eventDate.before(LASTSync) && !ceStampAutosync.equals(eventTransactionCEStamp) && !latestCEStamp.equals(eventTransactionCEStamp) && !ceStampAutosync.equals(eventTransactionCEStamp)) {

					eventsToProcess.add(event);
				}
			} else {
				eventsToProcess.add(event);

			}
		}

		return eventsToProcess;
	}



	/**
	 * 
	 * @param context
	 * @param changeActionId
	 * @param sDate
	 * @throws VPLMIntegException
	 */
	protected static void setChangeCollaborationSyncDate(Context context, String changeActionId, String sDate) throws VPLMIntegException {

		// Writes the date into the CollabUnifiedChange_LastSync attribute through a parameterized
		// MQL modify.
		String modCmd = "mod bus $1 $2 $3;";

		try {
			MqlUtil.mqlCommand(context, modCmd, changeActionId, LAST_SYNC, sDate);

		} catch (FrameworkException e) {
			throw new VPLMIntegException(e);
		}

	}

	/**
	 * Get Change collaboration synchro sync
	 * @param context
	 * @param changeActionId
	 * @return
	 */
	protected static String getChangeCollaborationSyncDate(Context context, String changeActionId) throws VPLMIntegException {

		// Returns the raw attribute value. An empty string means the change action was never
		// synchronized.
		String getCmd = "print bus $1 select $2 dump $3;";

		String strResult = null;

		try {
			strResult = MqlUtil.mqlCommand(context, getCmd, changeActionId, "attribute[CollabUnifiedChange_LastSync]", "|");
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		return strResult;
	}

	/**
	 * Stores the CE stamp only when the interface already has the stamp attribute. Otherwise the
	 * attribute is added and no stamp is written in this call, so the first stamp is stored on the
	 * next run.
	 */
	protected static void setChangeCollaborationLastSyncCEStamp(Context context, String changeActionId, String ceStamp) throws VPLMIntegException {


		String modCmd = "mod bus $1 $2 $3;";

		try {

			//check if exist

			String checkCollaborationCmd = "print interface $1 select $2 dump ;";

			String strResult = MqlUtil.mqlCommand(context, checkCollaborationCmd, "CollabUnifiedChangeItf", "attribute[CollabUnifiedChange_LastSyncCEStamp]");

			// The interface query answers "true" when the attribute is part of the interface.
			if(strResult.equalsIgnoreCase("true")) {
				MqlUtil.mqlCommand(context, modCmd, changeActionId, "CollabUnifiedChange_LastSyncCEStamp", ceStamp);

			}else {
				// add attribute CollabUnifiedChange_LastSyncCEStamp
				addLastSyncCEStampAttributeToInterface(context);

			}

		} catch (FrameworkException e) {
			throw new VPLMIntegException(e);
		}

	}


	protected static String getChangeCollaborationLastSyncCEStamp(Context context, String changeActionId) throws VPLMIntegException {

		String getCmd = "print bus $1 select $2 dump $3;";

		String strResult = null;

		try {
			strResult = MqlUtil.mqlCommand(context, getCmd, changeActionId, "attribute[CollabUnifiedChange_LastSyncCEStamp]", "|");
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		return strResult;
	}

	/**
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	private static void addLastSyncCEStampAttributeToInterface(Context context) throws VPLMIntegException {
		// Schema changes run as super user. popContext in finally restores the user after success
		// or failure.
		try {
			VPLMIntegSessionUtils.pushContextSuperUser(context);

			String exist = "false";

			// Checked again here so the attribute is only added when the interface still lacks it.
			exist = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump;", "CollabUnifiedChangeItf", "attribute[CollabUnifiedChange_LastSyncCEStamp]");

			if (exist.equalsIgnoreCase("false")) {
				// The attribute is created only when listing it does not echo its name, and it is
				// then attached to the interface.
				String existAttr = MqlUtil.mqlCommand(context, "list attribute $1", "CollabUnifiedChange_LastSyncCEStamp");
				if (!existAttr.equalsIgnoreCase("CollabUnifiedChange_LastSyncCEStamp")) {
					MqlUtil.mqlCommand(context, "add attribute  $1 type $2 default $3;", "CollabUnifiedChange_LastSyncCEStamp", "String", "");

				}

				MqlUtil.mqlCommand(context, "mod interface  $1 add attribute $2 description $3;", "CollabUnifiedChangeItf", "CollabUnifiedChange_LastSyncCEStamp", "'Add last collaboration sync date and CEStamp'");
			}
		} catch (FrameworkException e) {
			throw new VPLMIntegException(e);
		} finally {
			VPLMIntegSessionUtils.popContext(context);
		}
	}

	/**
	 * Passing allCAEvents builds the backup from the events already read in this run, without
	 * reading the change log again.
	 */
	private Map<String, List<VPLMJChangeLogEvent>> loadEventsConnectionMappingBackup(Context context, String changeActionId) throws VPLMIntegException {

		return VPLMJChangeBackupMappingProjection.loadEventsMappingBackupWithoutExtractFromChangelog(context, changeActionId, allCAEvents);
	}

	/**
	 * Finds the connections mapped to a source connection in a change action's mapping backup. If
	 * no key matches, it searches the other way and returns the keys whose lists contain the id.
	 * For example, with {S1: [M1, M2]}, looking up M2 returns [S1].
	 */
	public static List<String> getMappedConnectionsFromMappingBackup(Context context, String relationshipSourceId, String changeActionId) throws VPLMIntegException {

		if (null == changeActionId || changeActionId.isEmpty()) {
			throw new VPLMIntegException("Change Id is null or  Empty");
		}

		if (null == relationshipSourceId || relationshipSourceId.isEmpty()) {
			throw new VPLMIntegException("relationship source id is null or  Empty");
		}

		List<String> mappedConnections = new ArrayList<>();
		// Keys are compared ignoring case. If several keys match, the last one read wins.
		Map connectionMapping = VPLMJChangeBackupMappingProjection.loadConnectionMappingBackup(context, changeActionId);

		if (null != connectionMapping && !connectionMapping.isEmpty()) {
			for (String sourceId : (Set<String>) connectionMapping.keySet()) {
				if (sourceId.equalsIgnoreCase(relationshipSourceId)) {
					mappedConnections = (List<String>) connectionMapping.get(sourceId);
				}
			}

			// search the source id among the mapped connections
			if (null == mappedConnections || mappedConnections.isEmpty()) {
				// The reverse search runs only when the direct lookup found nothing.
				for (String sourceId : (Set<String>) connectionMapping.keySet()) {
					if (((List) connectionMapping.get(sourceId)).contains(relationshipSourceId)) {
						mappedConnections.add(sourceId);
					}
				}
			}
		}

		return mappedConnections;
	}

	/**
	 * Same lookup as getMappedConnectionsFromMappingBackup, but the backup is built from the
	 * events given by the caller instead of from a new log read.
	 */
	public static List<String> getMappedConnectionsFromMappingBackupWithEvent(Context context, String relationshipSourceId, String changeActionId,
			LinkedList<VPLMJChangeLogEvent> events) throws VPLMIntegException {

		if (null == changeActionId || changeActionId.isEmpty()) {
			throw new VPLMIntegException("Change Id is null or  Empty");
		}

		if (null == relationshipSourceId || relationshipSourceId.isEmpty()) {
			throw new VPLMIntegException("relationship source id is null or  Empty");
		}

		List<String> mappedConnections = new ArrayList<>();
		Map connectionMapping = VPLMJChangeBackupMappingProjection.loadConnectionMappingBackupWithoutExtractFromChangeLog(context, changeActionId, events);

		if (null != connectionMapping && !connectionMapping.isEmpty()) {
			for (String sourceId : (Set<String>) connectionMapping.keySet()) {
				if (sourceId.equalsIgnoreCase(relationshipSourceId)) {
					mappedConnections = (List<String>) connectionMapping.get(sourceId);
				}
			}

			// search the source id among the mapped connections
			if (null == mappedConnections || mappedConnections.isEmpty()) {
				for (String sourceId : (Set<String>) connectionMapping.keySet()) {
					if (((List) connectionMapping.get(sourceId)).contains(relationshipSourceId)) {
						mappedConnections.add(sourceId);
					}
				}
			}
		}

		return mappedConnections;
	}


	/**
	 * Pairs a SPLIT create with its update, then decides whether they belong to a replace, a
	 * configured delete or an evolve. The bucket used is "replaceVPM", "configuredDeleteVPM" or
	 * "evolveInstance" accordingly.
	 */
	private void analyseSplitUF(Context context, VPLMJChangeLogEvent eventToProcess, String operation, String targetKindOf,
			Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {


		VPLMJChangeLogEvent splitCreateEvent = null;
		VPLMJChangeLogEvent splitUpdateEvent = null;

		VPLMJChangeLogEvent replaceCreateEvent = null;
		VPLMJChangeLogEvent replaceDeleteEvent = null;

		VPLMJChangeLogEvent modifyDetleteEvent = null;

		// Effectivity splits are dropped and marked processed.
		if (targetKindOf.equalsIgnoreCase("VPMCfgEffectivity")) {

			cloneOfEventsStack.remove(eventToProcess);
			eventProcessed.add(eventToProcess.getRowId());
			return;

		} else

			if (operation.equals("Create")) {

				// For a Create, the update partner is the non-effectivity SPLIT event whose target
				// is the Create's derived-from id.
				splitCreateEvent = eventToProcess;
				String splitCreateparentId = eventToProcess.getDerivedFromPhysicalId();

				for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
					String eventUF = event.getUserFactName();
					String targetKind = event.getTargetType();
					if (eventUF.equals("SPLIT") && !targetKind.equalsIgnoreCase("VPMCfgEffectivity")) {

						String eventTargetPhysicalId = event.getTargetPhysicalId();
						if (splitCreateparentId.equals(eventTargetPhysicalId)) {
							splitUpdateEvent = event;

							cloneOfEventsStack.remove(event);
							break;
						}

					}
				}

			} else

				if (operation.equals("Update")) {
					// For an Update, the create partner is the SPLIT Create on a VPMInstance
					// derived from the updated connection.
					splitUpdateEvent = eventToProcess;
					String splitUpdateTargetPhyId = eventToProcess.getTargetPhysicalId();
					Oxid oxid = null;


					for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
						String eventUF = event.getUserFactName();
						String targetKind = event.getTargetType();
						String eventOperation = event.getOperation();
						if (eventUF.equals("SPLIT") && targetKind.equalsIgnoreCase("VPMInstance") && eventOperation.equals("Create")) {
							String eventDerivedPhyId = event.getDerivedFromPhysicalId();

							if (eventDerivedPhyId.equals(splitUpdateTargetPhyId)) {
								splitCreateEvent = event;

								cloneOfEventsStack.remove(event);
								break;
							}

						}
					}
				} else {

					// Other operations are dropped, and no partner is searched for.
					cloneOfEventsStack.remove(eventToProcess);
					eventProcessed.add(eventToProcess.getRowId());
					String traceMessage = "Not able to determine the operation : " + operation;
					VPLMIntegTraceUtil.trace(context, "VPLMJChangeSynchronizer.synchronize" + ": " + traceMessage);

				}

		// A REPLACE event on the split create's connection is the replace's delete half.
		for (VPLMJChangeLogEvent event : cloneOfEventsStack) {

			String userFactName = event.getUserFactName();

			if (userFactName.equals("REPLACE")) {

				if (splitCreateEvent.getTargetPhysicalId().equals(event.getTargetPhysicalId())) {
					replaceDeleteEvent = event;
					break;
				}

			}
		}

		// A REPLACE event derived from the split create's connection is the replace's create half.
		// Both halves are needed for the replace branch.
		for (VPLMJChangeLogEvent event : cloneOfEventsStack) {

			String userFactName = event.getUserFactName();

			if (userFactName.equals("REPLACE")) {

				if (splitCreateEvent.getTargetPhysicalId().equals(event.getDerivedFromPhysicalId())) {
					replaceCreateEvent = event;
					break;
				}

			}
		}

		// A MODIFY delete on the split create's connection makes this split part of a configured
		// delete on the VPM side.
		for (VPLMJChangeLogEvent event : cloneOfEventsStack) {
			String eventUF = event.getUserFactName();
			String operationEvent = event.getOperation();

			if (eventUF.equals("MODIFY") && operationEvent.equalsIgnoreCase("delete")) {
				if (splitCreateEvent.getTargetPhysicalId().equals(event.getTargetPhysicalId())) {
					modifyDetleteEvent = event;
					cloneOfEventsStack.remove(event);
					break;
				}

			}
		}





		List<VPLMJChangeLogEvent> relatedEvents = new ArrayList<VPLMJChangeLogEvent>();


		splitUpdateEvent.setRelatedEventName("splitUpdate");
		splitCreateEvent.setRelatedEventName("splitCreate");

		String cmdId = null;
		// The replace create carries [splitCreate, splitUpdate, replaceDelete], which
		// executeReplace reads by name.
		if (null != replaceCreateEvent && null != replaceDeleteEvent) {

			replaceCreateEvent.setRelatedEventName("replaceCreate");
			replaceDeleteEvent.setRelatedEventName("replaceDelete");
			relatedEvents.add(splitCreateEvent);
			relatedEvents.add(splitUpdateEvent);
			relatedEvents.add(replaceDeleteEvent);

			cloneOfEventsStack.remove(replaceCreateEvent);
			cloneOfEventsStack.remove(replaceDeleteEvent);

			replaceCreateEvent.setRelatedEvents(relatedEvents);
			cmdId = "replaceVPM";
			addEventToProcess(cmdId, replaceCreateEvent, listEvents);

		} else

			if (null != modifyDetleteEvent) {

				// The split update carries [modifyDelete, splitCreate] for
				// executeRelationshipConfigDeletion.
				modifyDetleteEvent.setRelatedEventName("modifyDelete");
				relatedEvents.add(modifyDetleteEvent);
				relatedEvents.add(splitCreateEvent);
				splitUpdateEvent.setRelatedEvents(relatedEvents);
				cmdId = "configuredDeleteVPM";
				addEventToProcess(cmdId, splitUpdateEvent, listEvents);

			} else {
				/**
				 * evolve instance
				 */

				if(splitCreateEvent.getTargetType().equals("VPMInstance")){


					// Only a split on a VPMInstance becomes an evolve, carrying just its update.
					// Any other split type files nothing.
					relatedEvents.add(splitUpdateEvent);
					splitCreateEvent.setRelatedEvents(relatedEvents);
					cmdId = "evolveInstance";
					addEventToProcess(cmdId, splitCreateEvent, listEvents);



				}
			}



	}



	/**
	 * @param userFact
	 * @param event
	 * @param listevent
	 */
	private void addEventToProcess(String userFact, VPLMJChangeLogEvent event, Map<String, List<VPLMJChangeLogEvent>> listevent) {
		// Appends the event to the bucket for the command id, creating the bucket on first use.
		List<VPLMJChangeLogEvent> tempList;

		if (listevent.keySet().contains(userFact)) {
			tempList = listevent.get(userFact);
			tempList.add(event);
			listevent.put(userFact, tempList);
		} else {
			tempList = new ArrayList<VPLMJChangeLogEvent>();
			tempList.add(event);
			listevent.put(userFact, tempList);

		}
		// Once filed, an event leaves the clone, so the main loop no longer analyzes it and other
		// analyzers cannot claim it as a partner.
		cloneOfEventsStack.remove(event);
	}



	/**
	 * 
	 * @return
	 */
	protected static List<String> getSupportedOperationsToCollaborate() {

		// Returns the shared fixed-size list built by Arrays.asList, so callers cannot add or
		// remove entries.
		return supportedOperations;
	}




	/**
	 * VPM new versions are handled before engineering ones.
	 */
	private void processPostRevise(Context context, Map<String, List<VPLMJChangeLogEvent>> listEvents) throws VPLMIntegException {
		List<VPLMJChangeLogEvent> listEventToProcess;



		listEventToProcess = listEvents.get("newVersionVPM");
		executePostReviseObjects(context, listEventToProcess);


		listEventToProcess = listEvents.get("newVersionENG");
		executePostReviseObjects(context, listEventToProcess);

	}


	private void executePostReviseObjects(Context context, List<VPLMJChangeLogEvent> listEventToPostRevise) throws VPLMIntegException {

		try {

			if (null != listEventToPostRevise && !listEventToPostRevise.isEmpty()) {

				Map<String, List<String>> listEventsRevisedByChangeAction;

				// Groups the revised ids by change action and marks the events processed again.
				listEventsRevisedByChangeAction = prepareDataObjects(context, listEventToPostRevise);


				for (String currentCAId : listEventsRevisedByChangeAction.keySet()) {

					workUnderChange(context, currentCAId);

					List<String> instancesObj = listEventsRevisedByChangeAction.get(currentCAId);

					List<String> mappedObjs = new ArrayList<>();
					for (String physicalId : instancesObj) {

						VPLMBusObject engObj = new VPLMBusObject(context, physicalId);


						// Only objects whose basic type is exactly "Part" are swapped for their
						// mapped object. Subtypes and VPM objects are passed as they are.
						if (engObj.getBasicTypeName().equals("Part")) {
							VPLMBusObject mappedObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, engObj);
							mappedObjs.add(mappedObj.getIdPhysical());
						} else {
							mappedObjs.add(physicalId);
						}
					}

					Hashtable emptyHashtable = new Hashtable();

					// Hands the objects to the shared handler with the same reporter, so its
					// messages land in this run's report.
					VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(context, mappedObjs, reporter, emptyHashtable);
				}

			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}


	}

	/**
	 * Switches the context to the change action, attaching it to the open transaction when there
	 * is one. It also points the reporter and the modeler at that change action, so every execute
	 * step calls it before the modeler.
	 */
	private void workUnderChange(Context context, String changeID) throws VPLMIntegException {



		try {
			IChangeActionServices caService = ChangeActionFactory.CreateChangeActionFactory();
			if (context.isTransactionActive()) {
				caService.setChangeOnTransaction(context, changeID);
			} else {
				caService.workUnderChange(context, changeID);
			}
			VPLMBusObject caObject = new VPLMBusObject(context, changeID);


			String statusReport = null;
			// A change action is counted and announced only the first time the reporter sees it,
			// so repeated calls for the same id add no messages.
			if (!reporter.checkRootIDexist(changeID)) {
				reporter.incrNumRequests();
				statusReport = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMJChangeCollab.Operation.Reported", new Object[]{caObject});
			}
			reporter.setCurrentRootID(changeID);
			if (null != statusReport) {
				reporter.reportMessage(context, statusReport);
			}
			// The modeler must already exist here. synchronize creates it before any execute step
			// runs.
			modeler.setReporter(reporter);


		}catch (Exception e) {
			throw new VPLMIntegException(e);
		}

	}

}
