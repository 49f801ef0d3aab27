/*
 * Migrates existing change actions to the collaborative change model by resynchronizing the
 * product objects each one governs. The entry method sends console output to a trace file and
 * lists change actions, either by MQL query or from one given id. For each change action,
 * getAssociatedObjectsFromCA collects objects, repairChangeControlledObjects runs the
 * synchronization engines and copies ownership, and setChangeControlItf stamps Change Control data
 * on mirrored objects. The change action factory lives in a static field that both the entry
 * method and getAssociatedObjectsFromCA assign and setChangeControlItf reads. Work is committed
 * only at the end, when doCommit is true and no step failed.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import com.lanvebex.enovia.changeaction.interfaces.IBusinessObjectOrRelationshipObject;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.enovia.changeaction.interfaces.IOperation;
import com.lanvebex.enovia.changeaction.interfaces.IProposedActivity;
import com.lanvebex.enovia.changeaction.interfaces.IProposedChanges;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedActivity;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedChange;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.unifiedchange.factory.VPLMJChangeCollaborationFactory;
import com.lanvebex.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.DomainRelationship;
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
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.JPO;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Holds only static members, so every call shares the same change action factory field.
 */
public class VPLMJChangeRepairCollaboration {

	/**
	 * Joined with factoryImplClass to give the fully qualified class name passed to Class.forName
	 * when the factory is built by reflection.
	 */
	private static final String factoryImplPackage = "com.lanvebex.enovia.changeaction.servicesimpl.";
	private static final String factoryImplClass = "ChangeActionServices";

	/**
	 * Attribute set to True on the four synchronization parameter objects once a full migration
	 * succeeds.
	 */
	private static final String ATTR_AUTHORIZE_COLLAB = "VPLMInteg-AuthorizeCollaboration";

	/**
	 * Assigned in collaborationForUnifiedChangeMigration and again in each
	 * getAssociatedObjectsFromCA call. setChangeControlItf reads it without a null check, so it
	 * relies on one of those having run first.
	 */
	private static IChangeActionServices chgActionFactory;

	/**
	 * Migrate Change Actions towards collaborative model
	 * 
	 * @param context
	 * @param doCommitString
	 * @param changeActionId
	 * @return true if success
	 */
	public static boolean collaborationForUnifiedChangeMigration(Context context, String doCommitString, String changeActionId) {

		// isSuccess and nbErr accumulate across all change actions and are never reset per change
		// action. nbCA counts only change actions that produced at least one object to migrate.
		boolean isSuccess = true;
		int nbErr = 0;
		int nbCA = 0;

		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// the default is a simulation run that aborts instead of committing.
		boolean doCommit = Boolean.parseBoolean(doCommitString);
		Date startDateTime = new Date();

		IVPLMJChangeCollaborationModeler abstraction = null;
		// The original streams are saved so restoreOutput can put them back; every exit after the
		// redirect goes through restoreOutput.
		PrintStream originalOut = System.out;
		PrintStream originalErr = System.err;
		PrintStream ps = null;

		// Initialize output stream
		try {
			// This check runs before output is redirected, so its message goes to the original
			// console, and no stream needs restoring on this return.
			if (VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context)) {
				System.out.println("ERROR: Change Collaboration is already activated. Deactivate Change Collaboration before running migration script...");
				return false;
			}

			String sTraceFilePath = Environment.getValue(context, "MX_TRACE_FILE_PATH");
			SimpleDateFormat sdfDate = DateFormatUtil.initDateFormat(context, Locale.US);
			// The pattern puts month, day, year, 12-hour hour with an 'h' suffix, minutes with an
			// 'm' suffix, seconds and the AM/PM marker into the file name, so each run writes its
			// own trace file.
			sdfDate.applyPattern("MM_dd_yyyy_hh'h'mm'm'ss_a");
			String datetime = sdfDate.format(startDateTime);
			File outFile = new File(sTraceFilePath + "/" + "UnifiedChangeCollabMigrationTraces_" + datetime + ".txt");

			if (!outFile.exists()) {
				outFile.createNewFile();
			}

			FileOutputStream fis = new FileOutputStream(outFile);
			// Autoflush is on so trace lines reach the file even if the run stops partway.
			ps = new PrintStream(fis, true);

			// Both streams go to the same file, so stack traces printed later are interleaved with
			// the progress messages.
			System.setOut(ps);
			System.setErr(ps);
		} catch (Exception e) {
			// A failure here is only reported, on the original console, and the migration
			// continues without a trace file.
			System.out.println("collaborationForUnifiedChangeMigration: FAILED to initialize output stream. " + e.getMessage());
		}

		System.out.println("collaborationForUnifiedChangeMigration: Start the migration... doCommit : " + doCommit);

		// Initialization
		try {
			// Sets a custom data entry on the context before any change action is loaded or
			// modified.
			context.setCustomData("ACT_PPPCheck", "0");
			// If this fails, isSuccess is already false, so no change action receives the
			// collaboration interface and nothing is committed. The loop still runs its
			// synchronization steps, however.
			chgActionFactory = (IChangeActionServices) Class.forName(factoryImplPackage + factoryImplClass).newInstance();
			abstraction = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();
		} catch (Exception e) {
			System.out.println("collaborationForUnifiedChangeMigration: FAILED to initialize change action factory. " + e.getMessage());
			isSuccess = false;
		}

		// Retrieve all change actions, or only the given one
		List<String> listCAId = new ArrayList<String>();
		try {

			// A null id means a full migration: every change action in the database, of any name
			// and revision.
			if (null == changeActionId) {
				String mqlCAQuery = "temp query bus $1 $2 $3 select $4 dump $5";
				String QueryResult = MqlUtil.mqlCommand(context, mqlCAQuery, true, new String[] { "Change Action", "*", "*",
						"physicalid", "\\|" });
				if (QueryResult != null & !QueryResult.isEmpty()) {
					String[] lines = QueryResult.split("\n");
					for (String line : lines) {
						// The temp query output lists type, name and revision before the selected
						// value, so index 3 of each pipe-separated line is the physical id.
						String id = line.split("\\|")[3];
						listCAId.add(id);
					}
				}
			} else {
				listCAId.add(changeActionId);
			}

		} catch (FrameworkException e) {
			System.out.println("collaborationForUnifiedChangeMigration: FAILED to retrieve Change Action from database" + e.getMessage());
			restoreOutput(originalOut, originalErr, ps);
			return false;
		}

		// The pushed context is held for the whole loop and popped only if the push succeeded. On
		// failure the loop continues under the caller's context.
		boolean isContextPushed = false;
		try {
			ContextUtil.pushContext(context, null, null, null);
			isContextPushed = true;
		} catch (FrameworkException e) {
			System.out.println("collaborationForUnifiedChangeMigration: FAILED to pushContext " + e.getMessage());
		}

		// Manage Change Actions one after the other
		for (String changeActionIdToMigrate : listCAId) {

			// Check if CA already collaborative
			try {
				// A change action is skipped only when it already has the collaboration interface
				// and the modeler authorizes its promotion. If the modeler was not created, the
				// second test is false, so the change action is processed again.
				if (VPLMJChangeCollaborationModeler.hasCACollabUnifiedChangeItf(context, changeActionIdToMigrate) &&
						(abstraction != null && abstraction.isPromotionOfCAAuthorized(context, changeActionIdToMigrate))) {
					continue;
				}
			} catch (VPLMIntegException e1) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED in isPromotionOfCAAuthorized " + e1.getMessage());
				// A lookup failure skips the change action without marking an error, so it does
				// not block activation or commit.
				continue;
			}

			Set<VPLMBusObject> objectsToMigrateSet = new HashSet<VPLMBusObject>();

			// Retrieve Ids of objects that must be migrated
			try {
				// On failure the assignment does not happen, so the set stays empty and the
				// emptiness check below skips the change action after recording the error.
				objectsToMigrateSet = getAssociatedObjectsFromCA(context, changeActionIdToMigrate);
			} catch (VPLMIntegException e1) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED to retrieve objects to migrate from Change Action " + changeActionIdToMigrate + " " + e1.getMessage());
				isSuccess = false;
				nbErr += 1;
			}

			if ((null == objectsToMigrateSet) || (objectsToMigrateSet.isEmpty())) {
				continue;
			}

			nbCA += 1;

			System.out.println("collaborationForUnifiedChangeMigration: CA to migrate = " + changeActionIdToMigrate);

			System.out.println("collaborationForUnifiedChangeMigration: objectsToMigrate=" + objectsToMigrateSet.toString());

			// Synchronize objects that must be migrated
			Map<String, String> mirrorObjectsToSetCC = null;
			try {
				// Depth "1" is passed as the SYNC_DEPTH for the change-controlled objects
				// themselves; their mirrors are always synchronized at depth 0.
				mirrorObjectsToSetCC = repairChangeControlledObjects(context, objectsToMigrateSet, "1");
			} catch (VPLMIntegException e1) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED to synchronize objects to migrate " + e1.getMessage());
				e1.printStackTrace();
				isSuccess = false;
				nbErr += 1;
			}

			// Set Change Control interface and attribute value when needed
			try {
				// An empty map means no synchronized object has a mapped counterpart, so there is
				// nothing to stamp.
				if ((null != mirrorObjectsToSetCC) && (!mirrorObjectsToSetCC.isEmpty())) {
					setChangeControlItf(context, mirrorObjectsToSetCC);
				}
			} catch (VPLMIntegException e1) {
				System.out.println("collaborationForUnifiedChangeMigration: setChangeControlItf FAILED " + changeActionIdToMigrate + " : " + e1.getMessage());
				e1.printStackTrace();
				isSuccess = false;
				nbErr += 1;
			}

			// Set CollabUnifiedChange interface
			try {
				// Because isSuccess is cumulative, once any earlier change action has failed, no
				// later one receives the interface or sync date. The interface is also skipped if
				// already present, for example on a change action that was not authorized above.
				if (isSuccess && !VPLMJChangeCollaborationModeler.hasCACollabUnifiedChangeItf(context, changeActionIdToMigrate) && !objectsToMigrateSet.isEmpty()) {
					try {
						MqlUtil.mqlCommand(context, "mod bus $1 add interface $2", new String[] { changeActionIdToMigrate,
						"CollabUnifiedChangeItf" });
					} catch (FrameworkException e) {
						System.out.println("collaborationForUnifiedChangeMigration: CollabUnifiedChangeItf not set correctly on the Change Action : " + changeActionIdToMigrate + " : " + e.getMessage());
						e.printStackTrace();
						isSuccess = false;
						nbErr += 1;
					}

					try {
						Date synchroDate = new Date();
						SimpleDateFormat sdfDate = DateFormatUtil.initDateFormat(context, Locale.US);
						// No pattern is applied here, so the stored sync date uses the default
						// format from initDateFormat, unlike the trace file name.
						String syncDataString = sdfDate.format(synchroDate);

						System.out.println("VPLMJChangeCollaborationModeler - Change Action " + changeActionIdToMigrate + "  migrated with date : " + syncDataString);

						VPLMJChangeSynchronizer.setChangeCollaborationSyncDate(context, changeActionIdToMigrate, syncDataString);

					} catch (Exception e) {
						System.out.println("collaborationForUnifiedChangeMigration: An error occured during setting sync date on Change Action : " + changeActionIdToMigrate + e.getMessage());
						e.printStackTrace();
						isSuccess = false;
						nbErr += 1;
					}
				}
			} catch (Exception e1) {
				// Catches anything not already handled in this block, including failures of the
				// interface check, and only logs it without changing isSuccess.
				System.out.println("collaborationForUnifiedChangeMigration: FAILED in isPromotionOfCAAuthorized " + e1.getMessage());
			}
		}


		// Activate Change Collaboration if isSuccess
		System.out.println("collaborationForUnifiedChangeMigration number of CA to migrate : " + nbCA);

		if (isSuccess) {
			try {
				// Activation runs only for a full migration, so migrating a single change action
				// never switches on collaboration.
				if(changeActionId == null) {
				String strCommand;
				// Placeholders map to type, name, revision, attribute name and the value True.
				// Each of the four calls below targets a different revision of the "vplm"
				// parameter object.
				strCommand = "mod bus $1 $2 $3 $4 True";

				MqlUtil.mqlCommand(context, strCommand, true, new String[] { "VPLMInteg-SynchParameters",
				"vplm", "NewTypingTeam", ATTR_AUTHORIZE_COLLAB });

				MqlUtil.mqlCommand(context, strCommand, true, new String[] { "VPLMInteg-SynchParameters",
				"vplm", "NewTypingVPM", ATTR_AUTHORIZE_COLLAB });

				MqlUtil.mqlCommand(context, strCommand, true, new String[] { "VPLMInteg-SynchParameters",
				"vplm", "VPM", ATTR_AUTHORIZE_COLLAB });

				MqlUtil.mqlCommand(context, strCommand, true, new String[] { "VPLMInteg-SynchParameters",
				"vplm", "Team", ATTR_AUTHORIZE_COLLAB });
				}
	           } catch (FrameworkException e) {
	        	   System.out.println("collaborationForUnifiedChangeMigration: FAILED to activate Unified Change Collaboration" + e.getMessage());
	        	   isSuccess = false;
	        	   nbErr += 1;
	           }	          
			try {
				if (doCommit && isSuccess) {
					System.out.println("collaborationForUnifiedChangeMigration: commiting the transaction...");
					// A transaction may already be open from getAssociatedObjectsFromCA; one is
					// started only so commit has something to close.
					if (!context.isTransactionActive()) {
						context.start(true);
					}
					context.commit();
					System.out.println("Migration sucessfull : Unified Change Collaboration activated successfully");
				} else {
					// The else branch also covers doCommit true when activation just failed, so
					// the transaction is aborted in that case too, despite the simulation message.
					context.abort();
					System.out.println("collaborationForUnifiedChangeMigration: Simul Option => Do not commit the transaction...");
				}
			} catch (MatrixException e) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED to abort the transaction : " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			System.out.println("Migration FAILED : errors : " + nbErr);
			try {
				// Abort is attempted only when a transaction is open, since no object lookup may
				// have started one.
				if (context.isTransactionActive()) {
					context.abort();
				}
			} catch (MatrixException e) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED to abort the transaction : " + e.getMessage());
			}
		}

		// Popped after commit or abort so the transaction ends under the same pushed context that
		// did the work.
		if (isContextPushed) {
			try {
				ContextUtil.popContext(context);
			} catch (FrameworkException e) {
				System.out.println("collaborationForUnifiedChangeMigration: FAILED to popContext " + e.getMessage());
			}
		}

		// Compute elapsed time
		final long difference = new Date().getTime() - startDateTime.getTime();
		// Hours, then minutes minus whole hours, then seconds minus whole minutes. For example,
		// 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, printed as "01h02m05s".
		final String hms = String.format("%02dh%02dm%02ds", TimeUnit.MILLISECONDS.toHours(difference),
				TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
				TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));

		System.out.println("Migration script execution time :" + hms);

		restoreOutput(originalOut, originalErr, ps);
		return isSuccess;
	}

	/**
	 * Resets both system streams before closing the file stream, so nothing is printed to a closed
	 * stream. A null ps means redirection never happened.
	 */
	private static void restoreOutput(PrintStream originalOut, PrintStream originalErr, PrintStream ps) {
		System.setOut(originalOut);
		System.setErr(originalErr);
		if (ps != null) {
			ps.close();
		}
	}

	/**
	 * @param context
	 * @param changeControlledObjects
	 * @param syncDepth
	 * @return map of mirrored object physical id to change controlled object physical id
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, String> repairChangeControlledObjects(Context context, Set<VPLMBusObject> changeControlledObjects, String syncDepth)
			throws VPLMIntegException {
		// Builds four id lists, runs the synchronization engines on mirrors first and then on the
		// objects themselves, and finally copies ownership between each object and its mapped
		// counterpart. Each mapped pair is recorded in the returned map.
		VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJChangeRepairCollaboration.repairChangeControlledObjects", null);

		Map<String, String> mirrorObjectsToSetCC = new HashMap<String, String>();

		// Null or empty input returns an empty map without pushing a context or creating engines.
		if ((null == changeControlledObjects) || (changeControlledObjects.isEmpty())) {
			return mirrorObjectsToSetCC;
		}

		MdCollabSynchronizeEngine engineVPLMtoMX = null;
		MdCollabSynchronizeEngine engineMXtoVPLM =  null;
		boolean isContextPushed = false;
		try {
		try {
			List<String> idsVPMtoMXBO = new ArrayList<String>();
			List<String> idsMXtoVPMBO = new ArrayList<String>();
			List<String> idsMirroredVPMBO = new ArrayList<>();
			List<String> idsMirroredMXBO = new ArrayList<>();

			// One parameter table is reused for every engine call; SYNC_DEPTH, SYNC_AND_TRANSFER
			// and IDLIST are overwritten before each initialize, so the order of the put calls
			// matters.
			Map cContext = new Hashtable();

			cContext.put("vplmContext", context.getRole());

			for (VPLMBusObject changeControlledBO : changeControlledObjects) {

				boolean isVPMControlledObj = VPMUtil.isVPMControlledObject(context, changeControlledBO);
				VPLMBusObject mirroredMXBO = VPLMxIntegrationUtilities.getMappedObjectBO(context, changeControlledBO);

				// Objects with no mapped counterpart but with a connected DEC object are left out
				// of both synchronization and the map.
				if ((mirroredMXBO == null) && (MatrixUtil.getConnectedDECObject(context, changeControlledBO) != null)) {
					continue;
				}
				// Objects of a VPLM type go to the "VPLM" engine list, and others to the
				// "MATRIX_API" list. A mapped counterpart is queued for a preliminary sync only
				// when the VPM-controlled flag is false for a VPLM object, or true for any other
				// object.
				if (IRPCNaming.isVPLMType(changeControlledBO)) {
					if ((!isVPMControlledObj) && (mirroredMXBO != null)) {
						idsMirroredMXBO.add(mirroredMXBO.getIdPhysical());
					}
					idsVPMtoMXBO.add(changeControlledBO.getIdPhysical());
				} else {
					if ((isVPMControlledObj) && (mirroredMXBO != null)) {
						idsMirroredVPMBO.add(mirroredMXBO.getIdPhysical());
					}
					idsMXtoVPMBO.add(changeControlledBO.getIdPhysical());
				}
			}


			// Pushed after the classification reads, so engine execution and the later ownership
			// transfer run under the pushed context; the outer finally pops it.
			ContextUtil.pushContext(context, null, null, null);
			isContextPushed = true;

			//mirrored objects
			cContext.put("SYNC_DEPTH", "0");
			// Mirrors are synchronized alone (depth 0) with transfer "give" before their sources,
			// so they are up to date when the change-controlled objects are processed.
			cContext.put("SYNC_AND_TRANSFER", "give");
			if (!idsMirroredVPMBO.isEmpty()) {
				cContext.put("IDLIST", idsMirroredVPMBO);
				engineVPLMtoMX = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, "VPLM");
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: engineVPMtoMX.initialize " + cContext.toString());
				engineVPLMtoMX.initialize(context, JPO.packArgs(cContext));
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: Calling engineVPMtoMX.execute " + cContext.toString());
				engineVPLMtoMX.execute(context);
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: << engineVPMtoMX.execute");

			}

			if (!idsMirroredMXBO.isEmpty()) {
				cContext.put("IDLIST", idsMirroredMXBO);
				engineMXtoVPLM = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, "MATRIX_API");
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: engineMXtoVPM.initialize " + cContext.toString());
				engineMXtoVPLM.initialize(context, JPO.packArgs(cContext));
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: Calling engineMXtoVPM.execute " + cContext.toString());
				engineMXtoVPLM.execute(context);
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: << engineMXtoVPM.execute");

			}


			//objects to set cc
			cContext.put("SYNC_DEPTH", syncDepth);
			if (!idsVPMtoMXBO.isEmpty()) {
				// VPLM-typed objects are synchronized with transfer "No", while objects of other
				// types below use "give".
				cContext.put("SYNC_AND_TRANSFER", "No");
				cContext.put("IDLIST", idsVPMtoMXBO);

				// The engine from the mirror pass is finalized before the variable is overwritten,
				// so each engine created is finalized exactly once.
				if (engineVPLMtoMX != null) {
					engineVPLMtoMX.finalizeSync(context);
				}
				engineVPLMtoMX = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, "VPLM");
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: engineVPMtoMX.initialize " + cContext.toString());
				engineVPLMtoMX.initialize(context, JPO.packArgs(cContext));
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: Calling engineVPMtoMX.execute " + cContext.toString());
				engineVPLMtoMX.execute(context);
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: << engineVPMtoMX.execute");

			}

			if (!idsMXtoVPMBO.isEmpty()) {
				cContext.put("SYNC_AND_TRANSFER", "give");
				cContext.put("IDLIST", idsMXtoVPMBO);

				if (engineMXtoVPLM != null) {
					engineMXtoVPLM.finalizeSync(context);
				}
				engineMXtoVPLM = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, "MATRIX_API");
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: engineMXtoVPM.initialize " + cContext.toString());
				engineMXtoVPLM.initialize(context, JPO.packArgs(cContext));
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: Calling engineMXtoVPM.execute " + cContext.toString());
				engineMXtoVPLM.execute(context);
				VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: << engineMXtoVPM.execute");

			}

		} catch (Exception e) {

			VPLMIntegTraceUtil.trace(context, "ERROR: repairChangeControlledObjects failed: " + e.getMessage());
			// Any failure is wrapped and rethrown after the finally block finalizes the engines.
			// The ownership transfer is then skipped and the caller gets no map.
			throw new VPLMIntegException(e);
		} finally {
			// Each variable holds the last engine used; earlier engines are finalized before
			// being replaced.
			if (engineMXtoVPLM != null) {

				engineMXtoVPLM.finalizeSync(context);
			}

			if (engineVPLMtoMX != null) {
				engineVPLMtoMX.finalizeSync(context);
			}


		}

		//Transfer ownership
		for (VPLMBusObject changeControlledBO : changeControlledObjects ) {
			// Mapped objects are looked up again after synchronization, since the engines may have
			// created or changed the mapping.
			VPLMBusObject mirroredMXBO = VPLMxIntegrationUtilities.getMappedObjectBO(context, changeControlledBO);
			if (mirroredMXBO != null) {
				// Keyed by the mirror's physical id. If two source objects map to the same mirror,
				// the later one overwrites the earlier.
				mirrorObjectsToSetCC.put(mirroredMXBO.getIdPhysical(), changeControlledBO.getIdPhysical());

				transferOwnershipObj(context, changeControlledBO, mirroredMXBO);

				VPLMIntegParamObject paramObject= VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
				String sMappingRelNm = paramObject.getMappingRelationForBus(context, mirroredMXBO.getBasicTypeName());

				Set<VPLMBusConnection> setConnections = null;
				// A mapping connection is read as incoming on a VPLM-typed mirror and as outgoing
				// otherwise, so the same mapping relationship is found from either side.
				if ( IRPCNaming.isVPLMType(mirroredMXBO)) {
					setConnections=mirroredMXBO.getIngoingConnections(sMappingRelNm, null);
				} else {
					setConnections=mirroredMXBO.getOutgoingConnections(sMappingRelNm, null);
				}

				for (VPLMBusConnection vplmBusConnection : setConnections) {
					transferOwnershipRel(context, changeControlledBO, vplmBusConnection);
				}
				
				// Along the navigation relationship, each connection takes its ownership from its
				// mapped connection, and each foreside object from its own mapped object.
				sMappingRelNm = paramObject.getNavigationRelation(context, mirroredMXBO.getBasicTypeName());
				setConnections=mirroredMXBO.getOutgoingConnections(sMappingRelNm, null);
				
				if (setConnections != null && !setConnections.isEmpty()) {
					for (VPLMBusConnection vplmBusConnection : setConnections) {
						VPLMBusEntity mirroredMXRel = VPLMxIntegrationUtilities.getMappedConnectionObj(context, vplmBusConnection);
						transferOwnershipRel(context, mirroredMXRel, vplmBusConnection);
						VPLMBusObject mirroredObject = vplmBusConnection.getForesideObject();
						// Reassigning mirroredMXBO here is harmless for this pass, because the map
						// entry and the parameter lookups for this object were done before the
						// loop.
						mirroredMXBO = VPLMxIntegrationUtilities.getMappedObjectBO(context, mirroredObject);
						transferOwnershipObj(context, mirroredMXBO , mirroredObject );			

					}
				}
			}
		}
		} finally {
			// The ownership transfer above still runs with the pushed context.
			if (isContextPushed) {
				try {
					ContextUtil.popContext(context);
				} catch (FrameworkException e) {
					VPLMIntegTraceUtil.trace(context, "ERROR: repairChangeControlledObjects popContext failed: " + e.getMessage());
				}
			}
		}


		VPLMIntegTraceUtil.trace(context, "repairChangeControlledObjects: mirrorObjectsToSetCC = " + mirrorObjectsToSetCC.toString());
		VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJChangeRepairCollaboration.repairChangeControlledObjects", null);

		return mirrorObjectsToSetCC;
	}


	/**
	 * Copies ownership from busObject onto mirroredMXBO, but only when the mirror is currently
	 * owned by exactly the context user, project and organization. For example, a mirror owned by
	 * the context user in a different project is left unchanged.
	 */
	private static void transferOwnershipObj(Context context, VPLMBusObject busObject, VPLMBusObject mirroredMXBO)
			throws VPLMIntegException {

		try {
			String context_user=context.getUser();
			// The project and organization of the context role are read with MQL so they can be
			// compared with the object's selectable values as plain strings.
			String context_pr=MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[] {
			"role.project" });

			String context_org=MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[] {
			"role.org" });

			String mirrored_owner =  mirroredMXBO.getSelectableValue("owner");

			String mirrored_project=mirroredMXBO.getSelectableValue("project");
			String mirrored_organization=mirroredMXBO.getSelectableValue("organization");


			if ((context_user.equals(mirrored_owner)) && (context_pr.equals(mirrored_project)) && (context_org.equals(mirrored_organization)) ) {

				String owner = busObject.getSelectableValue("owner");
				String project=busObject.getSelectableValue("project");
				String organization=busObject.getSelectableValue("organization");

				// Transfer happens only if at least one of owner, project or organization differs,
				// which avoids needless updates when they already match.
				if (!(owner.equals(mirrored_owner)) || !(project.equals(mirrored_project)) || !(organization.equals(mirrored_organization)))   {
					DomainObject doObject= new DomainObject(mirroredMXBO.getIdForADK());
					doObject.TransferOwnership(context, owner, project, organization);
				}
			}
		} catch (Exception e) {
			System.out.println("ERROR: collaborationForUnifiedChangeMigration.transferOwnershipObj failed: " + e.getMessage());
			// Any failure, including a null selectable value, is wrapped and aborts the calling
			// ownership loop.
			throw new VPLMIntegException(e);
			}
	}


	/**
	 * Mirror of transferOwnershipObj for connections: ownership flows from busEntity onto the
	 * connection only if the connection is currently owned by the context's user, project and
	 * organization.
	 */
	private static void transferOwnershipRel(Context context, VPLMBusEntity busEntity, VPLMBusConnection vplmBusConnection)  throws VPLMIntegException {

		try {

			String context_user=context.getUser();
			String context_pr=MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[] {
			"role.project" });

			String context_org=MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[] {
			"role.org" });

			String owner = vplmBusConnection.getSelectableValue("owner");
			String project=vplmBusConnection.getSelectableValue("project");
			String organization=vplmBusConnection.getSelectableValue("organization");

			if ((context_user.equals(owner)) && (context_pr.equals(project)) && (context_org.equals(organization)) ) {

				String mirrored_owner =  busEntity.getSelectableValue("owner");
				String mirrored_project=busEntity.getSelectableValue("project");
				String mirrored_organization=busEntity.getSelectableValue("organization");

				if (!(mirrored_owner.equals(owner)) || !(mirrored_project.equals(project)) || !(mirrored_organization.equals(organization)))   {
					DomainRelationship doRel = new DomainRelationship(vplmBusConnection.getIdForADK());
					// setOwnership takes organization before project, the reverse of the order in
					// which they are read.
					doRel.setOwnership(context, true, true , true, mirrored_owner,mirrored_organization, mirrored_project);


				}
			}
		} catch (Exception e) {
			System.out.println("ERROR: collaborationForUnifiedChangeMigration.transferOwnershipRel failed: " + e.getMessage());
			throw new VPLMIntegException(e);
			}				
				}


	/**
	 * @param context
	 * @param changeActionIdToMigrate
	 * @return objects to migrate
	 * @throws VPLMIntegException
	 */
	public static Set<VPLMBusObject> getAssociatedObjectsFromCA(Context context, String changeActionIdToMigrate)
			throws VPLMIntegException {

		// busObjToMigrate is declared outside both loops, so it keeps its value from one activity
		// to the next.
		Set<VPLMBusObject> objectsToMigrate = new HashSet<VPLMBusObject>();
		VPLMBusObject busObjToMigrate = null;

		IChangeAction changeAction;

		// Retrieve the Change Action
		try {
			// The factory is rebuilt for every change action, which also makes the static field
			// usable by setChangeControlItf when this method is called directly.
			chgActionFactory = (IChangeActionServices) Class.forName(factoryImplPackage + factoryImplClass).newInstance();
			changeAction = chgActionFactory.retrieveChangeActionFromDatabase(context, changeActionIdToMigrate);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		/* Step 1 : manage Proposed Data in Change Action */
		try {
			List<IProposedChanges> proposedChanges = changeAction.getProposedChanges(context);
			for (IProposedChanges proposedChange : proposedChanges) {
				List<IProposedActivity> proposedActivities = proposedChange.getActivites();

				// check each proposed activity
				for (IProposedActivity proposedActivity : proposedActivities) {

					// get operation. Check the operation is set
					IOperation operation = proposedActivity.getProposedOperation();
					String operationName = operation.getOperationName();
					// Activities without an operation name are ignored.
					if ((operationName == null) || (operationName.isEmpty())) {
						continue;
					}

					// keep only changes whose proposed operation is 'None'
					String feedback = proposedChange.getProposedOperation().getOperationName();
					// The test reads the parent change's proposed operation, so every activity of
					// a change is kept or dropped together; only changes whose operation is
					// exactly "None" pass.
					if ((feedback == null) || (feedback.isEmpty()) || (!feedback.equals("None"))) {
						continue;
					}

					// manage only VPLM data
					String targetPid = operation.getTargetPid();

					// An update transaction is started lazily before the first dictionary lookup.
					// It stays open for collaborationForUnifiedChangeMigration to commit or abort.
					if (!context.isTransactionActive()) {
						context.start(true);
					}

					// Keep only VPLM data
					if (!VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPid, IRPCNaming.TYPE_VPMREFERENCE) &&
							!VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetPid, DomainConstants.TYPE_PART)) {
						continue;
					}

					try {
						busObjToMigrate = new VPLMBusObject(context, targetPid);
					} catch (VPLMIntegException e) {
						// TODO - warning
					}

					// Check if a mapped object exists in Matrix
					VPLMBusObject matrixObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, busObjToMigrate);

					VPLMBusObject decObject = null;
					// The DEC lookup runs only when no mapped object exists, so an object that has
					// a mapped counterpart is always eligible.
					if (null == matrixObject) {
						decObject = MatrixUtil.getConnectedDECObject(context, busObjToMigrate);
					}

					// Check that the object is not already migrated
					if ((decObject == null) && (!objectsToMigrate.contains(busObjToMigrate)) && (!objectsToMigrate.contains(matrixObject))) {
						objectsToMigrate.add(busObjToMigrate);
						System.out.println("collaborationForUnifiedChangeMigration: - object to migrate: " + busObjToMigrate.toString());
					}
				}
			}

		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		/* Step 2 : manage Cxn done in the Change Action */
		try {
			List<IRealizedChange> realizedChanges = changeAction.getRealizedChanges(context);

			for (IRealizedChange realizedChange : realizedChanges) {

				List<IRealizedActivity> realizedActivities = realizedChange.getActivites();

				for (IRealizedActivity realizedActivity : realizedActivities) {

					IBusinessObjectOrRelationshipObject whichAfter = realizedActivity.getWhichAfter();
					BusinessObject whichBefore = realizedActivity.getWhere();
					String operation = realizedActivity.getOperation();

					// Skip activities without target or after-part, and deletions
					if ((whichBefore == null) || (operation.contains("Delete")) || (whichAfter == null)) {
						continue;
					}

					// Realized changes are identified by the object id of the "where" object, not
					// by a physical id from an operation.
					String targetBusId = whichBefore.getObjectId();

					if (!context.isTransactionActive()) {
						context.start(true);
					}

					// Keep only VPLM data
					if (!VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetBusId, IRPCNaming.TYPE_VPMREFERENCE) &&
							!VPLMxIntegDictionaryUtilities.isPIdKindOf(context, targetBusId, DomainConstants.TYPE_PART)) {
						continue;
					}

					try {
						busObjToMigrate = new VPLMBusObject(context, targetBusId);
					} catch (VPLMIntegException e) {
						// TODO - warning
					}

					// Check if a mapped object exists in Matrix
					VPLMBusObject matrixObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, busObjToMigrate);

					VPLMBusObject decObject = null;
					if (null == matrixObject) {
						decObject = MatrixUtil.getConnectedDECObject(context, busObjToMigrate);
					}

					// Check that the object is not already migrated
					if ((decObject == null) && (!objectsToMigrate.contains(busObjToMigrate)) &&
							(!objectsToMigrate.contains(matrixObject))) {

						objectsToMigrate.add(busObjToMigrate);
						System.out.println("collaborationForUnifiedChangeMigration: - object to migrate: " + busObjToMigrate.toString());
					}
				}
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		// Proposed and realized objects share one set, so an object found in both steps is
		// returned once.
		return objectsToMigrate;
	}

	private static boolean hasChangeControlItf(Context context, String objId) throws VPLMIntegException {

		String interfaces;
		try {
			interfaces = MqlUtil.mqlCommand(context, "print bus $1 select interface dump", new String[] { objId });
			// Substring match on the dumped interface list, so any interface whose name contains
			// "Change Control" counts as present.
			if (!interfaces.contains("Change Control")) {
				return false;
			}
		} catch (FrameworkException e) {
			throw new VPLMIntegException(e);
		}

		return true;
	}

	/**
	 * For each mirror-to-source pair, looks up the source's change control value and applies it to
	 * the mirror. "NA" or "NONE" leaves the mirror untouched; "ANY" only adds the interface; any
	 * other value also becomes the ChangeId attribute.
	 */
	private static void setChangeControlItf(Context context, Map<String, String> mirrorObjectsToSetCC)
			throws VPLMIntegException {

		for (Map.Entry<String, String> entry : mirrorObjectsToSetCC.entrySet()) {

			Map<String, String> changeControlMap = null;
			try {
				// The lookup is made with all source ids of the map on every iteration, and only
				// the entry for the current source is used.
				changeControlMap = chgActionFactory.getChangeControlFromPidList(context, new ArrayList<String>(mirrorObjectsToSetCC.values()));
			} catch (Exception e) {
				System.out.println("getChangeControlFromPidList failed for : " + mirrorObjectsToSetCC.toString());
				throw new VPLMIntegException(e);
			}

			String objId = entry.getKey();
			String changeId;
			try {
				// The map is keyed by the source (change-controlled) physical id, while the
				// updates below apply to the mirror id.
				changeId = changeControlMap.get(entry.getValue());

				if ((changeId.equals("NA")) || (changeId.equals("NONE"))) {
					continue;
				}

				// The interface is added before the attribute is written, so the ChangeId
				// attribute exists on the mirror when it is set.
				if (!hasChangeControlItf(context, objId)) {
					MqlUtil.mqlCommand(context, "mod bus $1 add interface $2", new String[] {
							objId,
							PropertyUtil.getSchemaProperty(context, "interface_ChangeControl") });
				}

				if (changeId.equals("ANY")) {
					continue;
				}

				// Set the Change Control attribute
				MqlUtil.mqlCommand(context, "mod bus $1 $2 $3", new String[] {
						objId,
						PropertyUtil.getSchemaProperty(context, "attribute_ChangeId"),
						changeId });
			} catch (FrameworkException e) {
				System.out.println("Change Control interface not correctly set on : " + objId + " : " + e.getMessage());
				// The first failure stops the loop, so later mirrors in the map are not stamped.
				throw new VPLMIntegException(e);
			}
		}
	}


}
