/*
 * Tests the change-collaboration jobs and the migration to unified change, mostly with the
 * VPLM_UNIFIED_CHANGE setting on. start(...) creates the Start and stores it in a field that
 * print, id, changeAction and underChange all use, so every test calls it first. changeAction
 * makes a Change Action at revision "-". underChange records authoring lines as change-log rows of
 * one change action. The jobs then read these rows, replay them, block promotion or cancel, move
 * authoring locks, or migrate Parts under Change Control. Results are checked through returned
 * maps or lists, report strings, and attributes and interfaces on the objects.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Mql;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12-J17: the change collaboration modeler and the migration to unified change, on change actions and change-log rows. */
class UnifiedChangeTest {

	/**
	 * The first %s is the reference name and the second is its PLM_ExternalID. The SynchroEBOMExt
	 * interface carries V_InEBOMUser, which some tests set.
	 */
	private static final String REF = "add bus VPMReference %s A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID %s interface SynchroEBOMExt";
	private static final String PART = "add bus Part %s A policy \"EC Part\" vault \"eService Production\"";

	/**
	 * Null until start(...) runs. Calling print or id before that would fail.
	 */
	private Start start;

	@TempDir
	Path traces; // where the migration script writes its output

	private Start start(String... lines) throws Exception {
		start = new Start();
		for (String line : lines) start.line(line);
		return start;
	}

	private String print(String id, String select) throws Exception {
		// Prints an object by id. Several selects come back joined by "|".
		return Mql.run(start.getContext(), "print bus $1 select $2 dump $3", id, select, "|").trim();
	}

	private String id(String type, String name, String rev) throws Exception {
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", type, name, rev, "physicalid").trim();
	}

	private String changeAction(String name, String... more) throws Exception {
		// The extra words are appended to the add line, for example an interface with a LastSync
		// value.
		start.line("add bus \"Change Action\" " + name + " - policy \"Change Action\" vault \"eService Production\" " + String.join(" ", more));
		return id("Change Action", name, "-");
	}

	/** Runs the authoring lines under the change, in one transaction and one user fact. */
	private void underChange(String changeId, String userfact, String... lines) {
		// The rows are recorded under the change because "set change" comes before the lines.
		start.line("start transaction");
		start.line("set change " + changeId);
		// With null, the rows carry no user fact: they still block promotion and cancel but are
		// not replayed by collaborateChanges.
		if (userfact != null) start.line("set userfact " + userfact);
		for (String line : lines) start.line(line);
		// The user fact is cleared before commit and the change after it, so later lines of the
		// test are not logged under this change action.
		start.line("set userfact");
		start.line("commit transaction");
		start.line("set change");
	}

	@Test
	void changeControlSyncsTheReferenceAndItsInstanceToTheEngSideAndLocksTheEbom() throws Exception { // J12
		start("set setting VPLM_UNIFIED_CHANGE true");
		String ca = changeAction("CA-1");
		// The transaction stays open, and changeControl runs inside it with the reference, child
		// and instance authored under CA-1.
		start.line("start transaction");
		start.line("set change " + ca);
		start.line(String.format(REF, "R-1", "R-1"));
		start.line(String.format(REF, "R-2", "R-2"));
		start.line("connect bus VPMReference R-1 A relationship VPMInstance to VPMReference R-2 A PLMInstance.V_TreeOrder 1");
		// The only VPMInstance in this test, so the query returns one id.
		String instance = Mql.run(start.getContext(), "query connection type $1 select $2 dump", "VPMInstance", "physicalid").trim();
		start.line("mod connection " + instance + " PLMEntity.V_description Bolt");
		String r1 = id("VPMReference", "R-1", "A"), r2 = id("VPMReference", "R-2", "A");

		@SuppressWarnings("unchecked")
		Map<String, String> mirrors = (Map<String, String>) start.run("changeControl", ca, r1, r2, instance);

		Context ctx = start.getContext();
		String p1 = Mql.run(ctx, "print bus $1 select $2 dump", r1, "to[Part Specification].from.physicalid").trim();
		String p2 = Mql.run(ctx, "print bus $1 select $2 dump", r2, "to[Part Specification].from.physicalid").trim();
		assertEquals(Map.of(p1, r1, p2, r2), mirrors);
		// The EBOM made from the instance gets the authoring lock interface, is not authorable,
		// and names CA-1 as its controlling change.
		assertEquals("TRUE|FALSE|" + ca, Mql.run(ctx, "query connection type $1 select $2 $3 $4 dump $5", "EBOM",
				"interface[VPLMIntegAuthoringLock]", "attribute[authorable]", "attribute[controllingchangeid]", "|").trim());
		assertEquals(p2, print(p1, "from[EBOM].to.physicalid"));
		// Marking the change action collaborated is what later lets collaborateChanges accept it.
		assertTrue(print(ca, "interface").contains("CollabUnifiedChangeItf"));
		assertFalse(print(ca, "attribute[CollabUnifiedChange_LastSync]").isEmpty());
	}

	@Test
	void withUnifiedChangeOffChangeControlSyncsNothing() throws Exception {
		start(String.format(REF, "R-1", "R-1"));
		String ca = changeAction("CA-1"), r1 = id("VPMReference", "R-1", "A");

		// With the setting off, nothing is synchronised: an empty map, no Part and no interface on
		// the change action.
		assertEquals(Map.of(), start.run("changeControl", ca, r1));
		assertEquals("", print(r1, "to[Part Specification].from.name"));
		assertEquals("", print(ca, "interface"));
	}

	@Test
	void mirrorLookupsLeaveOutTheObjectWithoutMirrorAndTheReleasedMirror() throws Exception { // J13
		start("set setting VPLM_UNIFIED_CHANGE true", String.format(REF, "R-1", "R-1"), String.format(REF, "R-2", "R-2"),
				String.format(PART, "P-1"), "connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		String r1 = id("VPMReference", "R-1", "A"), r2 = id("VPMReference", "R-2", "A"), p1 = id("Part", "P-1", "A");

		// R-2 has no mirror, so only R-1 appears, keyed by its Part.
		assertEquals(Map.of(p1, r1), start.run("mappedObjectIds", r1, r2));
		// P-1 is the mirror missing from the given ids. Once P-1 is itself given or released,
		// nothing is missing.
		assertEquals(List.of(p1), start.run("missingMirrors", r1, r2));
		assertEquals(List.of(), start.run("missingMirrors", r1, r2, p1));
		start.line("mod bus Part P-1 A current Release");
		assertEquals(List.of(), start.run("missingMirrors", r1, r2));
	}

	@Test
	void collaboratingChangeActionsReplaysTheirModifyOnTheMirrors() throws Exception { // J14
		start("set setting VPLM_UNIFIED_CHANGE true", String.format(REF, "R-1", "P-1"), String.format(PART, "P-1"), String.format(REF, "R-2", "P-2"),
				String.format(PART, "P-2"), "connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A",
				"connect bus Part P-2 A relationship \"Part Specification\" to VPMReference R-2 A");
		// Marks a change action as already collaborated, with an old LastSync value that the run
		// must replace.
		String collaborated = "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"";
		String ca1 = changeAction("CA-1", collaborated), ca2 = changeAction("CA-2", collaborated);
		underChange(ca1, "MODIFY", "mod bus VPMReference R-1 A PLMEntity.V_description Painted");
		underChange(ca2, "MODIFY", "mod bus VPMReference R-2 A PLMEntity.V_description Plated");

		// The report is a JSON-like string that the assertions search.
		String report = start.run("collaborateChanges", ca1, ca2).toString();

		assertEquals("Painted|Plated", print(id("Part", "P-1", "A"), "description") + "|" + print(id("Part", "P-2", "A"), "description"));
		assertTrue(report.contains("\"OPERATION_STATUS\":\"true\"") && report.contains("\"NUM_PROCESSED\":2"), report);
		// the report merged from both change actions keeps the messages of each
		assertTrue(report.contains("Part P-1 A: description changed") && report.contains("Part P-2 A: description changed"), report);
		assertFalse(print(ca1, "attribute[CollabUnifiedChange_LastSync]").startsWith("01/01/2026"));
		assertFalse(print(ca2, "attribute[CollabUnifiedChange_LastSync]").startsWith("01/01/2026"));
	}

	@Test
	void aSecondCollaborationReplaysTheNewChangeOnlyNotTheRowsOfTheFirst() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true", String.format(REF, "R-1", "R-1"));
		String ca = changeAction("CA-1", "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"");
		underChange(ca, "MODIFY", "mod bus VPMReference R-1 A PLMEntity.V_description Painted");
		start.run("collaborateChanges", ca); // makes the Part of R-1
		// The first collaboration stamps the change action. The second run then replays only the
		// row made after that stamp, so "Polished" wins.
		assertFalse(print(ca, "attribute[CollabUnifiedChange_LastSyncCEStamp]").isEmpty());
		underChange(ca, "MODIFY", "mod bus VPMReference R-1 A PLMEntity.V_description Polished");

		String report = start.run("collaborateChanges", ca).toString();

		assertTrue(report.contains("\"OPERATION_STATUS\":\"true\""), report);
		assertEquals("Polished", print(id("Part", "R-1", "A"), "description"));
	}

	@Test
	void aReCollaborationLeavesOutTheRowsOfEachChangeActionFromBeforeItsLastSync() throws Exception { // j14-recollaborate-timed.mql
		start("set setting VPLM_UNIFIED_CHANGE true");
		for (String name : new String[] { "Fork", "Seat", "Lamp" }) {
			// Three mirrored pairs, VR-x to PT-x, each Part starting with its own name as
			// description.
			start.line(String.format(REF, "VR-" + name, "PT-" + name));
			start.line(String.format(PART, "PT-" + name) + " description " + name);
			start.line("connect bus Part PT-" + name + " A relationship \"Part Specification\" to VPMReference VR-" + name + " A");
		}
		String collaborated = "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"";
		String kappa = changeAction("CA-Kappa", collaborated), india = changeAction("CA-India", collaborated);
		underChange(kappa, "MODIFY", "mod bus VPMReference VR-Fork A PLMEntity.V_description Suspension");
		underChange(india, "MODIFY", "mod bus VPMReference VR-Seat A PLMEntity.V_description Gel");
		Thread.sleep(1100); // the rows of a change are then older than the change action's sync date
		start.run("collaborateChanges", kappa, india);
		// Every pause exceeds one second, keeping each batch of rows and each sync date apart in
		// time.
		Thread.sleep(1100);
		// Direct edits to the Parts. These must survive the last run, which proves that Kappa's
		// and India's earlier rows are not replayed again.
		start.line("mod bus Part PT-Fork A description Hand");
		start.line("mod bus Part PT-Seat A description Hand");
		underChange(kappa, "MODIFY", "mod bus VPMReference VR-Lamp A PLMEntity.V_description Halogen");
		Thread.sleep(1100);
		start.run("collaborateChanges", kappa);
		Thread.sleep(1100);
		underChange(kappa, "MODIFY", "mod bus VPMReference VR-Lamp A PLMEntity.V_description LED");
		Thread.sleep(1100);

		String report = start.run("collaborateChanges", kappa, india).toString();

		// Only the LED row is newer than Kappa's last sync, and India has no row newer than its
		// own sync.
		assertTrue(report.contains("Part PT-Lamp A: description changed from Halogen to LED") && report.contains("\"NUM_PROCESSED\":1"), report);
		assertEquals("Suspension|Hand|Hand", print(id("VPMReference", "VR-Fork", "A"), "attribute[PLMEntity.V_description]") + "|"
				+ print(id("Part", "PT-Fork", "A"), "description") + "|" + print(id("Part", "PT-Seat", "A"), "description"));
	}

	@Test
	void anUpdateOutsideAUserFactIsNotReplayed() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true", String.format(REF, "R-1", "P-1"), String.format(PART, "P-1"),
				"connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		String ca = changeAction("CA-1", "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"");
		underChange(ca, null, "mod bus VPMReference R-1 A PLMEntity.V_description Painted");

		String report = start.run("collaborateChanges", ca).toString();

		// The change was made without a user fact, so it is not replayed and the Part description
		// stays empty.
		assertEquals("", print(id("Part", "P-1", "A"), "description"));
		// The report then holds only the status.
		assertEquals("{\"OPERATION_STATUS\":\"true\"}", report);
	}

	@Test
	void aChangeActionNeverCollaboratedCannotBeCollaboratedOnDemand() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true");
		String ca = changeAction("CA-1");

		// Without CollabUnifiedChangeItf, the change action is refused.
		Exception refused = assertThrows(Exception.class, () -> start.run("collaborateChanges", ca));
		assertTrue(refused.getMessage().contains("cannot be collaborated"), refused.getMessage());
	}

	@Test
	void aChangeOfAMirroredReferenceSinceTheSyncBlocksPromotionAndCancel() throws Exception { // J15
		// Only R-1 has a Part mirror, so only CA-1 changed a mirrored reference since its sync.
		start(String.format(REF, "R-1", "R-1") + " SynchroEBOMExt.V_InEBOMUser FALSE", String.format(REF, "R-2", "R-2") + " SynchroEBOMExt.V_InEBOMUser FALSE",
				String.format(PART, "P-1"), "connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		String collaborated = "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"";
		String ca1 = changeAction("CA-1", collaborated), ca2 = changeAction("CA-2", collaborated);
		underChange(ca1, null, "mod bus VPMReference R-1 A PLMEntity.V_description Changed");
		underChange(ca2, null, "mod bus VPMReference R-2 A PLMEntity.V_description Changed");

		// CA-1 is blocked for both promotion and cancel, while CA-2, which touched only R-2, is
		// not.
		assertEquals(false, start.run("caPromotion", ca1));
		assertEquals(false, start.run("caCancel", ca1));
		assertEquals(true, start.run("caPromotion", ca2));
		assertEquals(true, start.run("caCancel", ca2));
	}

	@Test
	void aBlockedChangeActionMayBeCancelledOnceTheChangeStackedOnItIsCancelled() throws Exception {
		start(String.format(REF, "R-1", "R-1") + " SynchroEBOMExt.V_InEBOMUser FALSE", String.format(PART, "P-1"),
				"connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		String ca1 = changeAction("CA-1", "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"");
		String ca3 = changeAction("CA-3");
		// CA-3 is stacked on CA-1, and cancelling CA-1 waits for CA-3 to be cancelled.
		start.line("connect bus " + ca1 + " relationship \"Change Stacking\" to " + ca3);
		underChange(ca1, null, "mod bus VPMReference R-1 A PLMEntity.V_description Changed");

		assertEquals(false, start.run("caCancel", ca1));
		start.line("mod bus " + ca3 + " policy Cancelled current Cancelled");
		assertEquals(true, start.run("caCancel", ca1));
	}

	@Test
	void aChangeActionNeverCollaboratedMayBePromoted() throws Exception {
		start(String.format(REF, "R-1", "R-1") + " SynchroEBOMExt.V_InEBOMUser FALSE", String.format(PART, "P-1"),
				"connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		String ca = changeAction("CA-1");
		underChange(ca, null, "mod bus VPMReference R-1 A PLMEntity.V_description Changed");

		// CA-1 never got the collaboration interface, so its change on the mirrored R-1 does not
		// block promotion.
		assertEquals(true, start.run("caPromotion", ca));
	}

	@Test
	void theAuthoringLockIsLiftedForTheCollaborationThenPutBack() throws Exception { // J16
		start(String.format(REF, "R-1", "R-1"), String.format(REF, "R-2", "R-2"), String.format(PART, "P-1"), String.format(PART, "P-2"),
				"connect bus VPMReference R-1 A relationship VPMInstance to VPMReference R-2 A");
		String ca1 = changeAction("CA-1"), ca2 = changeAction("CA-2");
		// The lock names two controlling changes, joined by "|".
		start.line("connect bus Part P-1 A relationship EBOM to Part P-2 A interface VPLMIntegAuthoringLock authorable FALSE controllingchangeid " + ca1 + "|" + ca2);
		Context ctx = start.getContext();
		String instance = Mql.run(ctx, "query connection type $1 select $2 dump", "VPMInstance", "physicalid").trim();
		String ebom = Mql.run(ctx, "query connection type $1 select $2 dump", "EBOM", "physicalid").trim();
		// The projection links the EBOM to the instance, which is how resetLock reaches the EBOM
		// from the instance id.
		start.line("connect connection " + ebom + " relationship VPLMInteg-VPLMProjection to connection " + instance);
		String lock = "print connection $1 select $2 $3 $4 dump $5";

		@SuppressWarnings("unchecked")
		Map<String, List<String>> remaining = (Map<String, List<String>>) start.run("resetLock", instance, "Modify", ca1);
		assertEquals(Map.of(ebom, List.of(ca2)), remaining);
		assertEquals("FALSE", Mql.run(ctx, "print connection $1 select $2 dump", ebom, "interface[VPLMIntegAuthoringLock]").trim());

		// restoreLock puts the lock back with only the remaining change.
		start.run("restoreLock", ebom, ca2);
		assertEquals("TRUE|FALSE|" + ca2, Mql.run(ctx, lock, ebom, "interface[VPLMIntegAuthoringLock]", "attribute[authorable]", "attribute[controllingchangeid]", "|").trim());
	}

	@Test
	void migrationTrialLeavesTheDataThenTheCommittedRunPutsTheMirrorUnderChangeControl() throws Exception { // J17
		// Sets the directory where the migration writes its traces.
		start("set setting MX_TRACE_FILE_PATH " + traces);
		String ca1 = changeAction("CA-1"), ca2 = changeAction("CA-2");
		start.line(String.format(PART, "P-1") + " interface \"Change Control\" \"Change Id\" " + ca1);
		start.line(String.format(PART, "P-2"));
		start.line(String.format(PART, "P-3") + " interface \"Change Control\" \"Change Id\" " + ca2);
		start.line("connect bus Part P-1 A relationship EBOM to Part P-2 A Quantity 1 TreeOrder 1");
		start.line("connect bus " + ca1 + " relationship \"Proposed Activities\" to Part P-1 A \"Requested Change\" None \"Proposed Operations\" Modify");
		underChange(ca2, null, "mod bus Part P-3 A description Changed");
		String p1 = id("Part", "P-1", "A");

		// The "false" trial run succeeds but leaves no mirror and no interface.
		assertEquals(true, start.run("changeMigration", "false"));
		assertEquals("", print(p1, "from[Part Specification].to.name"));
		assertEquals("", print(ca1, "interface"));

		// A committed run limited to CA-1 gives P-1 a VPMReference mirror under Change Control
		// with CA-1, and marks only CA-1 collaborated.
		assertEquals(true, start.run("changeMigration", "true", ca1));
		String mirror = print(p1, "from[Part Specification].to.physicalid");
		assertEquals("VPMReference|Change Control|" + ca1, print(mirror, "type") + "|" + print(mirror, "interface") + "|" + print(mirror, "attribute[Change Id]"));
		assertEquals("CollabUnifiedChangeItf", print(ca1, "interface"));
		assertEquals("", print(ca2, "interface"));
	}

	@Test
	void aFullMigrationAuthorizesCollaborationOnTheFourParameterObjects() throws Exception {
		start("set setting MX_TRACE_FILE_PATH " + traces);

		assertEquals(true, start.run("changeMigration", "true"));
		// The four revisions of the vplm parameter object all get collaboration authorised.
		for (String revision : new String[] { "VPM", "Team", "NewTypingVPM", "NewTypingTeam" })
			assertEquals("True", print(id("VPLMInteg-SynchParameters", "vplm", revision), "attribute[VPLMInteg-AuthorizeCollaboration]"), revision);
	}

	@Test
	void migrationIsRefusedWhileUnifiedChangeIsOn() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true", "set setting MX_TRACE_FILE_PATH " + traces);
		String ca = changeAction("CA-1");
		start.line(String.format(PART, "P-1") + " interface \"Change Control\" \"Change Id\" " + ca);
		start.line("connect bus " + ca + " relationship \"Proposed Activities\" to Part P-1 A \"Requested Change\" None \"Proposed Operations\" Modify");

		// Refused while unified change is on, so the change action stays unmarked.
		assertEquals(false, start.run("changeMigration", "true"));
		assertEquals("", print(ca, "interface"));
	}

	@Test
	void aMigrationRefusedByTheLicenceCheckKeepsNothingOfIt() throws Exception {
		start("set setting MX_TRACE_FILE_PATH " + traces);
		String ca1 = changeAction("CA-1"), ca2 = changeAction("CA-2");
		start.line(String.format(PART, "P-1"));
		start.line(String.format(PART, "P-2") + " interface \"Change Control\" \"Change Id\" " + ca2);
		start.line("add bus VPMReference R-2 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-2");
		start.line("connect bus Part P-2 A relationship \"Part Specification\" to VPMReference R-2 A");
		underChange(ca1, null, "mod bus Part P-1 A description Changed");
		underChange(ca2, null, "mod bus Part P-2 A description Changed");

		// CA-1 (P-1, no mirror) is migrated first, then CA-2 asks for VPM -> Part publication outside change control
		assertEquals(false, start.run("changeMigration", "true"));
		// The mirror made for CA-1 is gone too: the refusal later in the run undoes the earlier
		// part of it.
		assertEquals("", print(id("Part", "P-1", "A"), "from[Part Specification].to.name"));
		assertEquals("|", print(ca1, "interface") + "|" + print(ca2, "interface"));
	}

	@Test
	void changeControlInALaterTransactionThanTheChangesMarksTheChangeActionCollaborated() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true");
		String ca = changeAction("CA-1");
		underChange(ca, "MODIFY", String.format(REF, "R-1", "R-1"));
		String r1 = id("VPMReference", "R-1", "A");
		start.line("start transaction"); // no change-log row of this transaction

		// Runs inside the new transaction, after the change's rows were committed earlier.
		start.run("changeControl", ca, r1);
		start.line("commit transaction");

		assertEquals("R-1", print(r1, "to[Part Specification].from.name"));
		assertFalse(print(ca, "attribute[CollabUnifiedChange_LastSync]").isEmpty());
	}

	@Test
	void collaboratingAChangeActionWithASyncDateAndOneWithoutReplaysBoth() throws Exception {
		start("set setting VPLM_UNIFIED_CHANGE true", String.format(REF, "R-1", "P-1"), String.format(PART, "P-1"), String.format(REF, "R-2", "P-2"),
				String.format(PART, "P-2"), "connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A",
				"connect bus Part P-2 A relationship \"Part Specification\" to VPMReference R-2 A");
		String ca1 = changeAction("CA-1", "interface CollabUnifiedChangeItf CollabUnifiedChange_LastSync \"01/01/2026 08:00:00 AM\"");
		String ca2 = changeAction("CA-2", "interface CollabUnifiedChangeItf"); // no sync date yet
		underChange(ca1, "MODIFY", "mod bus VPMReference R-1 A PLMEntity.V_description Painted");
		underChange(ca2, "MODIFY", "mod bus VPMReference R-2 A PLMEntity.V_description Plated");

		// CA-1 has a sync date and CA-2 has none, and the rows of both are replayed.
		start.run("collaborateChanges", ca1, ca2);

		assertEquals("Painted|Plated", print(id("Part", "P-1", "A"), "description") + "|" + print(id("Part", "P-2", "A"), "description"));
	}
}
