/*
 * Checks the guard jobs that the Part and EBOM triggers and the transfer commands call before
 * going on. The constructor builds one fixture: Parts P-1 A and B, P-3 A, P-2 A hidden from the
 * VPM side, and R-1 mapped from P-1 A. The "partTrigger", "ebomTrigger", "productAccess",
 * "contextApplication", "syncSource" and "transferAuthorized" jobs are then run against it.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J24: the checks the Part and EBOM triggers and the transfer commands make before they go on. */
class TriggerCheckTest {

	/**
	 * Set in the constructor. Under JUnit's default per-method lifecycle, each test gets a new
	 * instance and so its own fixture.
	 */
	private final Start start;

	TriggerCheckTest() throws Exception {
		start = new Start();
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus Part P-1 B policy \"EC Part\" vault \"eService Production\"");
		// isVPMVisible FALSE is what makes the triggers stop for P-2.
		start.line("add bus Part P-2 A policy \"EC Part\" vault \"eService Production\" isVPMVisible FALSE");
		start.line("add bus Part P-3 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-1 A policy VPLM_SMB vault vplm");
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
	}

	private String select(String name, String revision, String select) throws Exception {
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "Part", name, revision, select).trim();
	}

	@Test
	void letsThePartAndEBOMTriggersGoOnOnlyForWhatTheVPMSideSees() throws Exception {
		start.line("connect bus Part P-1 A relationship EBOM to Part P-3 A");
		start.line("connect bus Part P-1 A relationship EBOM to Part P-2 A");

		// partTrigger takes a Part id, while ebomTrigger takes an EBOM connection id, read from
		// the child's to[EBOM].
		assertEquals(true, start.run("partTrigger", select("P-1", "A", "id")));
		assertEquals(false, start.run("partTrigger", select("P-2", "A", "id")));
		assertEquals(true, start.run("ebomTrigger", select("P-3", "A", "to[EBOM].id")));
		assertEquals(false, start.run("ebomTrigger", select("P-2", "A", "to[EBOM].id")));
	}

	@Test
	void opensAProductOfSeveralPartRevisionsToTheRevisionMatchingItsMajorOrder() throws Exception {
		// the sole Part of a product that may still be modified (PRIVATE) gets no access status
		assertEquals(0, start.run("productAccess", select("P-1", "A", "id")));

		// Once P-1 B also maps to R-1, the product has two Part revisions.
		start.line("connect bus Part P-1 B relationship \"Part Specification\" to VPMReference R-1 A");
		// Opening the product through revision A gives 1, and through revision B gives 0.
		assertEquals(1, start.run("productAccess", select("P-1", "A", "id")));
		assertEquals(0, start.run("productAccess", select("P-1", "B", "id")));
	}

	@Test
	void readsTheApplicationAndSyncSourceTheCallingApplicationSetsOnTheContext() throws Exception {
		// The job receives the application string the calling application sets on the context. It
		// answers true for "ENG|VPLM" and false for "vplm".
		assertEquals(true, start.run("contextApplication", "ENG|VPLM"));
		assertEquals(false, start.run("contextApplication", "vplm"));
		// syncSource returns a pair: "ent" sets the first, "WIP" sets the second, and an empty
		// source sets neither.
		assertEquals(List.of(true, false), start.run("syncSource", "ent"));
		assertEquals(List.of(false, true), start.run("syncSource", "WIP"));
		assertEquals(List.of(false, false), start.run("syncSource", ""));
	}

	@Test
	void authorizesTheTransferToTheRolesOfTheTransferCommand() throws Exception {
		assertEquals(true, start.run("transferAuthorized"));

		// Switching the context to a Viewer role removes the role the transfer command needs.
		start.line("context Viewer ctx::VPLMViewer.Company Name.Common Space");
		assertEquals(false, start.run("transferAuthorized"));
	}
}
