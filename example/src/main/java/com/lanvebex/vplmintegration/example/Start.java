package com.lanvebex.vplmintegration.example;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.engine.MDCollabSynchronizeEngineFactory;
import com.calnera.vplmintegration.engine.MdCollabSynchronizeEngine;
import com.calnera.vplmintegration.impl.FilterableModelerDelegationVPMSyncAbstraction;
import com.calnera.vplmintegration.itf.VPLMSyncEffectivityFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegSyncRequestModeler;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationMappingUtility;
import com.calnera.vplmintegration.util.VPLMIntegMappingCustomizationValidator;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationHistory;
import com.calnera.vplmintegration.util.VPLMSyncMappingUtility;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;
import com.calnera.vplmintegrationitf.util.VPLMxIntegrationPublicUtilities;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedChange;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedOperation;
import com.lanvebex.vplm.config.modeler.ConfigurationModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.operationsync.VPLMJOperationSyncModeler;
import com.lanvebex.vplmintegration.resolvedebom.VPLMIntegResolvedVPLMFactory;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.unifiedchange.VPLMJChangeRepairCollaboration;
import com.lanvebex.vplmintegration.unifiedchange.factory.VPLMJChangeCollaborationFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Mql;
import matrix.db.Store;

/**
 * The start: plays the host platform's part. It loads the stand-in schema, the project's settings and the data file
 * named on the command line, then runs the file's lines in order:
 * <ul>
 * <li>{@code context USER ROLE}: opens a new context for that user and security context;</li>
 * <li>{@code let NAME COMMAND}: keeps the trimmed result of a command, used later as {@code @NAME};</li>
 * <li>{@code run JOB ARGS...}: calls the job's entry point in the project as the platform does (in a transaction, see
 * {@link #run}), and prints its result;</li>
 * <li>any other line is a command of the stand-in's language; the result of a {@code print} line is printed.</li>
 * </ul>
 */
public final class Start {

	private final Map<String, String> variables = new HashMap<>();
	private Context context = new Context("creator", "ctx::VPLMAdmin.Company Name.Common Space");

	/** A new database with the stand-in schema and the project's settings. */
	public Start() throws Exception {
		Store.db().reset();
		load("schema.mql");
		load("vplminteg-settings.mql");
	}

	public Context getContext() {
		return context;
	}

	public static void main(String[] args) throws Exception {
		Start start = new Start();
		for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
			start.line(line.trim());
		}
	}

	private void load(String resource) throws Exception {
		try (InputStream in = Start.class.getClassLoader().getResourceAsStream(resource)) {
			Mql.script(context, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs one line of a data file; an error is printed and the next line runs. */
	public void line(String line) {
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			line = line.replaceAll("@" + variable.getKey() + "\\b", Matcher.quoteReplacement(variable.getValue()));
		}
		String[] words = line.split("\\s+");
		try {
			if (words[0].equals("context")) {
				context = new Context(words[1], line.substring(line.indexOf(words[2], words[0].length() + words[1].length() + 1)));
			} else if (words[0].equals("let")) {
				variables.put(words[1], Mql.run(context, line.substring(line.indexOf(words[2], 4 + words[1].length()))).trim());
			} else if (words[0].equals("run")) {
				System.out.println(words[1] + ": " + run(words[1], Arrays.copyOfRange(words, 2, words.length)));
			} else {
				String result = Mql.run(context, line);
				if (words[0].equals("print")) {
					System.out.println(result);
				}
			}
		} catch (Exception e) {
			System.out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}

	/**
	 * Calls a job's entry point as the platform runs a program's call: in a transaction, aborted when the call throws or
	 * returns with a transaction open that it started. A transaction the data file opened stays the data file's.
	 */
	public Object run(String job, String... args) throws Exception {
		if (context.isTransactionActive()) {
			return call(job, args);
		}
		Store.Snapshot before = Store.db().snapshot();
		boolean done = false;
		try {
			Object result = call(job, args);
			done = !context.isTransactionActive();
			return result;
		} finally {
			if (!done) {
				context.abort();
				Store.db().restore(before);
			}
		}
	}

	/** Calls a job's entry point as the platform does. */
	private Object call(String job, String... args) throws Exception {
		switch (job) {
			case "sync": { // SOURCE (VPLM | MATRIX_API) SYNC_AND_TRANSFER SYNC_DEPTH ID...
				Map<String, Object> parameters = new Hashtable<>();
				parameters.put("SYNC_AND_TRANSFER", args[1]);
				parameters.put("SYNC_DEPTH", args[2]);
				parameters.put("vplmContext", context.getRole());
				parameters.put("IDLIST", new ArrayList<>(List.of(args).subList(3, args.length)));
				MdCollabSynchronizeEngine engine = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, args[0]);
				engine.initialize(context, JPO.packArgs(parameters));
				engine.execute(context);
				return engine.finalizeSync(context);
			}
			case "syncHistory": { // MAPPING_CONNECTION_ID
				VPLMBusConnection connection = new VPLMBusConnection(context, args[0]);
				VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel(context, connection);
				return new VPLMIntegSynchronizationHistory(context, connection).getLastSynchronizeTime(context);
			}
			case "objectCreate": // ID... (after the operation; the platform's operation-sync modeler call)
				return new VPLMJOperationSyncModeler().autoSynchronizeObjectCreate(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			case "objectRevise": // ID... (the new revisions)
				return new VPLMJOperationSyncModeler().autoSynchronizeObjectRevise(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			case "objectMinorRevise": // ID... (the new minor revisions)
				return new VPLMJOperationSyncModeler().autoSynchronizeObjectMinorRevise(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			case "objectClone": // ID... (the clones)
				return new VPLMJOperationSyncModeler().autoSynchronizeObjectClone(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			case "objectModify": // ID... (the modified objects)
				return new VPLMJOperationSyncModeler().autoSynchronizeObjectGenericModifyObject(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			case "validateMapping": // MAPPING_OBJECT_ID (a VPLMInteg-SynchParameters object)
				return new VPLMIntegMappingCustomizationValidator().validate(context,
						new VPLMBusObject(context, args[0]));
			case "syncRequest": { // ID [CONTEXT_PARAMETERS k=v&k=v]: the objects to synchronize, then the context map
				PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSession(context);
				Map<Object, Object> map = new TreeMap<>();
				Object objects = ((PLMxIntegSyncRequestModeler) session.getModeler(PLMxIntegSyncRequestModeler.class.getName()))
						.getObjectIdsToSynchFromRequestInput(context, session, new String[] { args[0], null, args.length > 1 ? args[1] : null }, map);
				return objects + " " + map;
			}
			case "relAdd": { // CONNECTION_ID... (connections just added on one side)
				return new VPLMJOperationSyncModeler().autoSynchronizeNavRelAdd(context, new ArrayList<>(List.of(args)), new Hashtable<>());
			}
			case "relReplace": { // CONNECTION_ID=REPLACED_ID... (ENG: the EBOM replaced, itself when its child changed; VPM: the EBOM ids, comma list)
				Map<String, String> replaced = new HashMap<>();
				for (String arg : args) replaced.put(arg.split("=")[0], arg.split("=")[1]);
				return new VPLMJOperationSyncModeler().autoSynchronizeNavRelReplace(context, replaced, new Hashtable<>());
			}
			case "relsRemove": { // REMOVED_ID=COUNTERPART_ID,COUNTERPART_ID... (the counterparts on the other side)
				Map<String, List<String>> removed = new HashMap<>();
				for (String arg : args) removed.put(arg.split("=")[0], new ArrayList<>(List.of(arg.split("=")[1].split(","))));
				return new VPLMJOperationSyncModeler().autoSynchronizeNavRelsRemove(context, removed, new Hashtable<>());
			}
			case "relModify": { // CONNECTION_ID... [isConfModify=true|false] [phyIDEbomDerivedFrom=ID]
				List<String> ids = new ArrayList<>();
				Hashtable<String, Object> table = new Hashtable<>();
				for (String arg : args) {
					if (!arg.contains("=")) ids.add(arg);
					else if (arg.startsWith("isConfModify=")) table.put("isConfModify", Boolean.valueOf(arg.substring(13)));
					else table.put(arg.split("=")[0], arg.split("=")[1]);
				}
				return new VPLMJOperationSyncModeler().autoSynchronizeNavRelGenericModify(context, ids, table);
			}
			case "mappedObjectIds": // CONTROLLED_ID...
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().retrieveMappedObjectIds(context, List.of(args));
			case "missingMirrors": // CONTROLLED_ID...
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().checkMissingMirrorObjectsInApprovalState(context, List.of(args));
			case "caPromotion": // CHANGE_ACTION_ID
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().isPromotionOfCAAuthorized(context, args[0]);
			case "caCancel": // CHANGE_ACTION_ID
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().isCancelOfCAAuthorized(context, args[0]);
			case "resetLock": // SOURCE_CONNECTION_ID OPERATION CHANGE_ACTION_ID
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().resetAuthoringLockOnChangeOperation(context, args[0], args[1], args[2]);
			case "restoreLock": // MAPPED_CONNECTION_ID REMAINING_CHANGE_ID... (the entry point gives nothing back)
				VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().resetAuthoringLockAfterCollaboration(context,
						Map.of(args[0], List.of(args).subList(1, args.length)));
				return null;
			case "changeControl": { // CHANGE_ACTION_ID ID... (the ids entering change control; the operations: the change action's realized changes)
				List<IRealizedOperation> operations = new ArrayList<>();
				for (IRealizedChange change : ChangeActionFactory
						.CreateChangeActionFactory().retrieveChangeActionFromDatabase(context, args[0]).getRealizedChanges(context))
					for (Object activity : change.getActivites()) operations.add((IRealizedOperation) activity);
				return VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().postProcessingSync(context, List.of(args[0]), operations,
						List.of(args).subList(1, args.length));
			}
			case "collaborateChanges": // CHANGE_ACTION_ID... (the change actions collaborated on demand; gives the report as JSON)
				return VPLMxIntegrationPublicUtilities.transformCollaborationReportToJSON(context,
						VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().synchronize(context, List.of(args)));
			case "changeMigration": { // DO_COMMIT [CHANGE_ACTION_ID] (the script sends its output to a file in MX_TRACE_FILE_PATH)
				PrintStream out = System.out, err = System.err;
				try {
					return VPLMJChangeRepairCollaboration.collaborationForUnifiedChangeMigration(context, args[0], args.length > 1 ? args[1] : null);
				} finally {
					System.setOut(out);
					System.setErr(err);
				}
			}
			case "effectivity": { // ENTITY_ID get|set|unset|attach|detach ID [EXPRESSION... | MODEL_ID...]: the entity's effectivity abstraction on an instance or item ID
				IVPLMCollabEffectivity effectivity = VPLMSyncEffectivityFactory.getSyncEffectivityAbstraction(context,
						Store.db().find(args[0]).isObject() ? new VPLMBusObject(context, args[0]) : new VPLMBusConnection(context, args[0]));
				List<String> rest = List.of(args).subList(3, args.length);
				switch (effectivity == null ? "none" : args[1]) {
					case "none": return null;
					case "set": effectivity.setEffectivity(context, String.join(" ", rest), args[2], new Hashtable<>()); break;
					case "unset": effectivity.unsetEffectivity(context, args[2], new Hashtable<>()); break;
					case "attach": effectivity.attachModels(context, rest, args[2], new Hashtable<>()); return effectivity.getAttachedModelIds(context, args[2]);
					case "detach": effectivity.detachModels(context, rest, args[2], new Hashtable<>()); return effectivity.getAttachedModelIds(context, args[2]);
				}
				return effectivity.getEffectivity(context, args[2]);
			}
			case "mappedObject": // FROM_REALM TO_REALM ID (realms MATRIX | VPLM)
			case "mappedObjects": { // FROM_REALM TO_REALM ID
				VPLMSyncMappingUtility mapping = new VPLMSyncMappingUtility(context,
						IVPLMSyncMappingUtility.Realm.valueOf(args[0]), IVPLMSyncMappingUtility.Realm.valueOf(args[1]));
				VPLMBusObject object = new VPLMBusObject(context, args[2]);
				return job.equals("mappedObject") ? mapping.getMappedObject(context, object) : mapping.getMappedObjects(context, object);
			}
			case "rightVersionPart": // VPM_PRODUCT_ID
				return new VPLMIntegCollaborationMappingUtility().getMappedRightVersionPartID(context, args[0]);
			case "transferControl": // VPM_REFERENCE_ID (mapped to a Part): its minor revisions, with their instances, become VPM controlled
			case "flipControl": { // VPM_ID (reference or instance): its control flag is flipped
				PLMCoreModelerSession core = VPLMIntegSessionUtils.getSession(context, context.getRole());
				core.openSession();
				PLMxIntegUtilityModeler utility = (PLMxIntegUtilityModeler) core.getModeler(PLMxIntegUtilityModeler.class.getName());
				VPLMIntegrationReporter reporter = new VPLMIntegrationReporter(true, false);
				if (job.equals("transferControl")) {
					VPMUtil.transferControlToVPM(VPLMIntegCollaborationSession.getInstance(context, core,
							VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"), utility, reporter, reporter, new Hashtable<>()),
							new VPLMBusObject(context, args[0]));
					return null;
				}
				PLMxEntityDef entity = (Store.db().find(args[0]).isObject() ? new VPLMBusObject(context, args[0])
						: new VPLMBusConnection(context, args[0])).getHandlerForVPM(core);
				utility.updateVPLMControl(context, entity);
				VPLMxIntegrationUtilities.manageCommitSession(context, core);
				return entity.getAttributes().get("V_isVPLMControlled");
			}
			case "partTrigger": // PART_ID (the Part trigger asks whether to go on)
				return MatrixUtil.isPartTriggerNeedToBeExecuted(context, new VPLMBusObject(context, args[0]), null);
			case "ebomTrigger": { // EBOM_ID (the EBOM trigger asks, with the connection and its child Part)
				VPLMBusConnection ebom = new VPLMBusConnection(context, args[0]);
				return MatrixUtil.isEBOMTriggerNeedToBeExecuted(context, ebom, ebom.getForesideObject());
			}
			case "productAccess": // PART_ID (1 when the Part's mapped product may be accessed, else 0)
				return MatrixUtil.getMappedProductAccessStatus(context, new VPLMBusObject(context, args[0]), null,
						VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"));
			case "contextApplication": // APPLICATION (set on the context by the calling application; is it VPLM?)
				context.setApplication(args[0]);
				return VPLMIntegSessionUtils.isContextApplicationVPLM(context);
			case "syncSource": // SOURCE (the custom data SYNC_SOURCE the calling application sets; is it ENT, is it WIP?)
				context.setCustomData("SYNC_SOURCE", args[0]);
				return List.of(VPLMIntegSessionUtils.isSyncSourceEnterprise(context), VPLMIntegSessionUtils.isSyncSourceWIP(context));
			case "transferAuthorized": // (the context's user and roles against the users of command VPLMIntegSynchAndTransferToVPLM)
				return VPLMIntegSessionUtils.isAuthorizedToTransferVPLMControl(context, false);
			case "cloneDelegation": { // VPM_INSTANCE_ID (the configuration modeler duplicates it through the project's delegation)
				PLMCoreModelerSession session = VPLMIntegSessionUtils.getSession(context, context.getRole());
				session.openSession();
				return new ConfigurationModeler().duplicateFilterable(context, new FilterableModelerDelegationVPMSyncAbstraction(session,
						new PLMxRefInstanceEntity(args[0])));
			}
			case "resolvedStructure": { // generate|delete ASSEMBLY_PART_ID: the resolved product's PLMID | true when deleted
				VPLMIntegResolvedVPLMFactory factory = new VPLMIntegResolvedVPLMFactory();
				factory.initialize(VPLMIntegSessionUtils.getSession(context, context.getRole()));
				VPLMBusObject part = new VPLMBusObject(context, args[1]);
				return args[0].equals("delete") ? factory.deleteResolvedProductStructure(context, part) : factory.generateResolvedProductStructure(context, part);
			}
			default:
				throw new IllegalArgumentException("unknown job " + job);
		}
	}
}
