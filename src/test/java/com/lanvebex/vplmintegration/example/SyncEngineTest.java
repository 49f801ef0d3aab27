/*
 * Drives the structure sync job through Start.run("sync", source, transfer, depth, physical id)
 * and checks its results. Each test first builds Parts, EBOM links or VPM references with MQL
 * lines, then reads back what the run left with MQL selects. The source is "MATRIX_API", "VPLM" or
 * an unknown value. The transfer argument is "give" or "No", and the depth is "0" or "1". The
 * helpers parts, part, sorted and query do the reading, mostly through REF. Refused runs are
 * checked both for their exception message and for leaving no Part or VPMReference behind.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Map;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J1, J2: the structure sync engine, run as the change-collaboration modeler runs it. */
class SyncEngineTest {

	/**
	 * Select prefix that goes from a Part across its Part Specification connection to the object
	 * at the far end, its mapped reference. Appending "attribute[...]", "name" or
	 * "from[VPMInstance]" reads that reference.
	 */
	private static final String REF = "from[Part Specification].to.";

	/** P-100 with EBOM children P-110 (Quantity 1) and P-120 (Quantity 2); gives the physical id of P-100. */
	private static String parts(Start start) throws Exception {
		// Every EBOM below is given a TreeOrder, since an EBOM without one makes the run fail (see
		// the P-400 test).
		start.line("add bus Part P-100 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("add bus Part P-110 A policy \"EC Part\" vault \"eService Production\" description \"Bracket\"");
		start.line("add bus Part P-120 A policy \"EC Part\" vault \"eService Production\" description \"Screw\"");
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 1 TreeOrder 10");
		start.line("connect bus Part P-100 A relationship EBOM to Part P-120 A Quantity 2 TreeOrder 20");
		// The sync job takes the root's physical id as its last argument, so the fixture hands
		// that back.
		return part(start, "P-100", "physicalid");
	}

	private static String part(Start start, String name, String select) throws Exception {
		// Prints one select of Part name at revision A with dump, so only the value comes back,
		// and trim removes the trailing line end. A multi-valued select comes back comma-joined,
		// which is the form sorted expects.
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "Part", name, "A", select).trim();
	}

	/** The values of a multi-valued select, sorted (the order of creation is not the job's). */
	private static String sorted(String values) {
		// Splits on commas, sorts as strings and joins again, so "P-120,P-110,P-120" becomes
		// "P-110,P-120,P-120". An empty string stays empty.
		return String.join(",", java.util.Arrays.stream(values.split(",")).sorted().toList());
	}

	/** The external ids of the objects of a type, sorted. */
	private static String query(Start start, String type) throws Exception {
		// Each dump line is type|name|revision|external id, and only the text after the last "|"
		// is kept. With no object of the type there are no lines, so the result is "", which is
		// what the refusal tests compare against.
		return String.join(",", Mql.run(start.getContext(), "temp query bus $1 $2 $3 select $4 dump $5", type, "*", "*",
				"attribute[PLMEntity.PLM_ExternalID]", "|").lines().map(l -> l.substring(l.lastIndexOf('|') + 1)).sorted().toList());
	}

	@Test
	void partsGiveMappedReferencesAndInstancesUnderVPMControl() throws Exception {
		Start start = new Start();
		String p100 = parts(start);

		// With "give", design control passes to the VPM side. This is why the reference and all
		// three instances read TRUE below.
		start.run("sync", "MATRIX_API", "give", "1", p100);

		// The root's reference takes the Part name as external id and copies the Part description.
		assertEquals("P-100|Top assembly|TRUE", part(start, "P-100", REF + "attribute[PLMEntity.PLM_ExternalID]") + "|"
				+ part(start, "P-100", REF + "attribute[PLMEntity.V_description]") + "|" + part(start, "P-100", REF + "attribute[PLMReference.V_isVPLMControlled]"));
		assertEquals("P-110", part(start, "P-110", REF + "attribute[PLMEntity.PLM_ExternalID]"));
		// one instance per quantity, each projected from its EBOM, all VPM controlled after "give"
		assertEquals("P-110,P-120,P-120", sorted(part(start, "P-100", REF + "from[VPMInstance].to.attribute[PLMEntity.PLM_ExternalID]")));
		// The path runs from each EBOM connection through its VPLMInteg-VPLMProjection to the
		// instance it points at, then to that instance's reference. The Quantity 2 EBOM is
		// therefore reached twice.
		assertEquals("P-110,P-120,P-120", sorted(part(start, "P-100", "from[EBOM].frommid[VPLMInteg-VPLMProjection].torel.to.attribute[PLMEntity.PLM_ExternalID]")));
		assertEquals("TRUE,TRUE,TRUE", part(start, "P-100", REF + "from[VPMInstance].attribute[PLMInstance.V_isVPLMControlled]"));
	}

	@Test
	void aVPMStructureRunDirectlyIsRefusedByTheLicenceCheck() throws Exception {
		Start start = new Start();
		// A VPM-only structure with no Part at all, synchronised from the "VPLM" source.
		start.line("add bus VPMReference R-200 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID R-200");
		start.line("add bus VPMReference R-210 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID R-210");
		start.line("add bus VPMReference R-220 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID R-220");
		start.line("connect bus VPMReference R-200 A relationship VPMInstance to VPMReference R-210 A");
		start.line("connect bus VPMReference R-200 A relationship VPMInstance to VPMReference R-220 A");
		String r200 = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPMReference", "R-200", "A", "physicalid").trim();

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("sync", "VPLM", "No", "1", r200));
		assertEquals("The licences to synchronise VPMReference R-200 A into the EBOM are not granted", e.getMessage());
		// The refusal comes before anything is written: no Part exists afterwards.
		assertEquals("", query(start, "Part"));
	}

	@Test
	void aSecondRunUpdatesWithoutDuplicatesAndWithoutTransferTheENGSideKeepsControl() throws Exception {
		Start start = new Start();
		String p100 = parts(start);
		// First run without transfer, then an edit on the ENG side that the second run must carry
		// over.
		start.run("sync", "MATRIX_API", "No", "1", p100);
		start.line("mod bus Part P-110 A description \"Bracket v2\"");

		start.run("sync", "MATRIX_API", "No", "1", p100);

		assertEquals("Bracket v2", part(start, "P-110", REF + "attribute[PLMEntity.V_description]"));
		// One reference per Part after two runs: the second run updated the mapped references
		// instead of making new ones.
		assertEquals("P-100,P-110,P-120", query(start, "VPMReference"));
		assertEquals("P-110,P-120,P-120", sorted(part(start, "P-100", REF + "from[VPMInstance].to.attribute[PLMEntity.PLM_ExternalID]")));
		// "No" on both runs leaves V_isVPLMControlled FALSE, so the ENG side keeps control.
		assertEquals("FALSE", part(start, "P-100", REF + "attribute[PLMReference.V_isVPLMControlled]"));
	}

	@Test
	void aLowerQuantityOnASecondRunDeletesTheInstancesOverIt() throws Exception {
		Start start = new Start();
		String p100 = parts(start);
		start.run("sync", "MATRIX_API", "No", "1", p100);
		// Finds the one EBOM whose child is P-120 and lowers its Quantity from 2 to 1.
		start.line("mod connection " + Mql.run(start.getContext(), "query connection type $1 where $2 select $3 dump", "EBOM", "to.name == P-120", "id").trim() + " Quantity 1");

		// The run returns a map keyed by the root's physical id, and its value is that root's
		// report map.
		Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) start.run("sync", "MATRIX_API", "No", "1", p100)).get(p100);

		// Quantity 2 to 1 leaves one P-120 instance too many, so exactly one is deleted.
		assertEquals(1, report.get("NUM_DELETED"));
		assertEquals("P-110,P-120", sorted(part(start, "P-100", REF + "from[VPMInstance].to.attribute[PLMEntity.PLM_ExternalID]")));
	}

	@Test
	void afterGiveASecondRunGoesFromTheVPMSideAndMeetsTheLicenceCheck() throws Exception {
		Start start = new Start();
		String p100 = parts(start);
		start.run("sync", "MATRIX_API", "give", "1", p100);

		// After "give", the root is VPM controlled, so the second run goes from the reference and
		// meets the same licence refusal as a VPM structure run directly.
		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("sync", "MATRIX_API", "give", "1", p100));
		// The message names the reference by its own name, so the test reads that name instead of
		// assuming it.
		assertEquals("The licences to synchronise VPMReference " + part(start, "P-100", REF + "name") + " A into the EBOM are not granted", e.getMessage());
	}

	@Test
	void depthZeroSynchronizesTheObjectOnly() throws Exception {
		Start start = new Start();
		String p100 = parts(start);

		// Depth "0" maps only the root, so no child reference or instance is made.
		start.run("sync", "MATRIX_API", "No", "0", p100);

		assertEquals("P-100", query(start, "VPMReference"));
		// A boolean select on a connection the object lacks prints False.
		assertEquals("False", part(start, "P-100", REF + "from[VPMInstance]"));
	}

	@Test
	void aReleasedConfiguredPartIsNotGivenToVPMButSynchronizedWithoutTransfer() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-300 A policy \"Configured Part\" vault \"eService Production\"");
		// A released Configured Part is the case where "give" is refused.
		start.line("mod bus Part P-300 A current Release");
		String p300 = part(start, "P-300", "physicalid");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("sync", "MATRIX_API", "give", "0", p300));
		assertEquals("Design control of the released configured Part P-300 A cannot be transferred", e.getMessage());
		// The refused transfer created no reference.
		assertEquals("", query(start, "VPMReference"));

		// The same Part with "No" is accepted.
		start.run("sync", "MATRIX_API", "No", "0", p300);
		assertEquals("P-300", query(start, "VPMReference"));
	}

	@Test
	void anUnknownSourceIsRefused() throws Exception {
		Start start = new Start();
		String p100 = parts(start);

		// The refusal comes with nothing created.
		assertThrows(VPLMIntegException.class, () -> start.run("sync", "UNKNOWN", "No", "1", p100));
		assertEquals("", query(start, "VPMReference"));
	}

	@Test
	void anIdThatNamesNoObjectIsAnError() throws Exception {
		Start start = new Start();

		// An id that names no object fails with the error message checked below.
		VPLMIntegException e = assertThrows(VPLMIntegException.class,
				() -> start.run("sync", "MATRIX_API", "give", "1", "0123456789ABCDEF0123456789ABCDEF"));
		assertEquals("Entity '0123456789ABCDEF0123456789ABCDEF' does not exist", e.getMessage());
	}

	@Test
	void anEbomWithoutTreeOrderStopsTheRunAndKeepsNothingOfIt() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-400 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus Part P-410 A policy \"EC Part\" vault \"eService Production\"");
		// The EBOM has a Quantity but no TreeOrder.
		start.line("connect bus Part P-400 A relationship EBOM to Part P-410 A Quantity 2");
		String p400 = part(start, "P-400", "physicalid");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("sync", "MATRIX_API", "No", "1", p400));
		assertEquals("Tree order of Part P-410 A cannot be empty", e.getMessage());
		// Not even P-400's own reference survives, so the failure on a child undoes the whole run.
		assertEquals("", query(start, "VPMReference"));
	}

	@Test
	void aRevisionMappedToAnEarlierRevisionsReferenceGetsANewRevisionOfThatReference() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-600 A policy \"EC Part\" vault \"eService Production\"");
		// P-600 A maps to R-600 A and B maps to R-601 A, while C is then attached to the earlier
		// R-600 A.
		start.line("add bus VPMReference R-600 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-600 PLMReference.V_isVPLMControlled FALSE");
		start.line("connect bus Part P-600 A relationship \"Part Specification\" to VPMReference R-600 A");
		start.line("add bus Part P-600 B policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-601 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-600 PLMReference.V_isVPLMControlled FALSE");
		start.line("connect bus Part P-600 B relationship \"Part Specification\" to VPMReference R-601 A");
		start.line("add bus Part P-600 C policy \"EC Part\" vault \"eService Production\"");
		start.line("connect bus Part P-600 C relationship \"Part Specification\" to VPMReference R-600 A");
		String p600c = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "Part", "P-600", "C", "physicalid").trim();

		// Synchronising C at depth 0 must give C its own revision of R-600 instead of sharing
		// R-600 A.
		start.run("sync", "MATRIX_API", "No", "0", p600c);

		// C now maps to R-600 B, while B still maps to R-601 A untouched.
		assertEquals("R-600|B", Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 $5 dump $6", "Part", "P-600", "C",
				REF + "name", REF + "revision", "|").trim());
		assertEquals("R-601|A", Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 $5 dump $6", "Part", "P-600", "B",
				REF + "name", REF + "revision", "|").trim());
	}

	@Test
	void aReferenceOfADevelopmentAndAProductionPartIsSynchronizedFromTheProductionPart() throws Exception {
		Start start = new Start();
		// With this setting on, a reference shared by a development and a production Part is
		// synchronised from the production Part.
		start.line("set setting VPLM_BGTP_STREAMLINE true");
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\" description \"Dev part\"");
		start.line("add bus Part P-2 A policy \"EC Part\" vault \"eService Production\" description \"Prod part\" \"Release Phase\" Production");
		start.line("add bus VPMReference R-1 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID R-1 PLMReference.V_isVPLMControlled FALSE");
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		start.line("connect bus Part P-2 A relationship \"Part Specification\" to VPMReference R-1 A");

		// The job is given the shared reference's physical id, read through P-1, not a Part id.
		start.run("sync", "MATRIX_API", "No", "0", part(start, "P-1", REF + "physicalid"));

		// Both values come from P-2, the Production Part, although the run started from P-1's
		// side.
		assertEquals("P-2|Prod part", part(start, "P-1", REF + "attribute[PLMEntity.PLM_ExternalID]") + "|" + part(start, "P-1", REF + "attribute[PLMEntity.V_description]"));
	}

	@Test
	void aPartIsAttachedToTheReferenceWhoseMatchedValueHoldsAQuote() throws Exception {
		Start start = new Start();
		// Adds a match rule so that a Part whose Title equals a reference's V_description is
		// attached to that reference. The value below holds an apostrophe.
		start.line("mod bus VPLMInteg-SynchParameters vplm VPM VPLMInteg-AttrMatchForPostAttachment \"VPMReference,PLMEntity.V_description|Part,Title\"");
		start.line("add bus VPMReference P-501 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID R-501 PLMEntity.V_description \"O'Brien bracket\"");
		start.line("add bus Part P-501 A policy \"EC Part\" vault \"eService Production\" Title \"O'Brien bracket\"");
		// the settings are cached: read them again here, and again from the next test's database
		VPLMIntegParamObject.clearParamObjectMappingFromODT(start.getContext());
		// The finally block clears the cached settings even if the run throws, so the changed rule
		// does not stay cached for later tests.
		try {
			start.run("sync", "MATRIX_API", "No", "0", part(start, "P-501", "physicalid"));
		} finally {
			VPLMIntegParamObject.clearParamObjectMappingFromODT(start.getContext());
		}

		// The Part is attached to the existing R-501 and no second reference is made.
		assertEquals("R-501", part(start, "P-501", REF + "attribute[PLMEntity.PLM_ExternalID]"));
		assertEquals("R-501", query(start, "VPMReference"));
	}

	@Test
	void aConfiguredPartIsUpdatedOnASecondRunButRefusedUnderAnUnconfiguredParent() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-300 A policy \"Configured Part\" vault \"eService Production\"");
		String p300 = part(start, "P-300", "physicalid");
		start.run("sync", "MATRIX_API", "No", "0", p300);
		start.line("mod bus Part P-300 A description \"Changed\"");

		// A second run on a Configured Part updates its reference, as the description check shows.
		start.run("sync", "MATRIX_API", "No", "0", p300);

		assertEquals("Changed", part(start, "P-300", REF + "attribute[PLMEntity.V_description]"));
		start.line("add bus Part P-400 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus Part P-310 A policy \"Configured Part\" vault \"eService Production\"");
		// A Configured Part under an EC Part parent, which the depth 1 run below refuses.
		start.line("connect bus Part P-400 A relationship EBOM to Part P-310 A Quantity 1 TreeOrder 10");
		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("sync", "MATRIX_API", "No", "1", part(start, "P-400", "physicalid")));
		assertEquals("Configured child under an unconfigured parent: Part P-310 A", e.getMessage());
	}
}
