/*
 * Checks the transferControl and flipControl operations on the V_isVPLMControlled flags. The
 * fixture creates three R-1 revisions, each aggregating R-2 A.1, with every flag FALSE and P-1
 * mapped to A.2. Transfer must set TRUE on the A minor revisions and their instances, and leave
 * B.1 and the child R-2 as they were. A later flip returns the reference's new flag and leaves its
 * instance TRUE.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import matrix.db.Mql;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J20: design control transfer from ENG to VPM on the minor revisions of a mapped VPM reference. */
class DesignControlTest {

	private Start start;
	private String reference;

	/** Part P-1 mapped to R-1 A.2; R-1 A.1 and A.2 (and B.1) each aggregate an instance of R-2; all ENG controlled. */
	@BeforeEach
	void data() throws Exception {
		start = new Start();
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-2 A.1 policy VPLM_SMB vault vplm PLMReference.V_isVPLMControlled FALSE");
		for (String revision : new String[] { "A.1", "A.2", "B.1" }) {
			start.line("add bus VPMReference R-1 " + revision + " policy VPLM_SMB vault vplm PLMReference.V_isVPLMControlled FALSE");
			start.line("connect bus VPMReference R-1 " + revision + " relationship VPMInstance to VPMReference R-2 A.1 PLMInstance.V_isVPLMControlled FALSE");
		}
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A.2");
		// Holds the physical id of R-1 A.2, reached through P-1's Part Specification connection,
		// so every test starts from the mapped revision.
		reference = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "Part", "P-1", "A", "from[Part Specification].to.physicalid").trim();
	}

	/** Control flag of R-1 REVISION and of its instance. */
	private String control(String revision) throws Exception {
		// Prints the reference flag, then the flag of its single instance, joined by |; for
		// example TRUE|TRUE means both were switched.
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 $5 dump $6", "VPMReference", "R-1", revision,
				"attribute[PLMReference.V_isVPLMControlled]", "from[VPMInstance].attribute[PLMInstance.V_isVPLMControlled]", "|").trim();
	}

	@Test
	void transfersTheControlOfTheMinorRevisionsAndTheirInstancesToVPM() throws Exception {
		start.run("transferControl", reference);

		assertEquals("TRUE|TRUE", control("A.1"));
		assertEquals("TRUE|TRUE", control("A.2"));
		String history = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPMReference", "R-1", "A.1", "history");
		// A.1 is not mapped to any Part, yet its history records the flag change made by user
		// creator, which shows the transfer spreads to sibling minor revisions.
		assertTrue(history.contains("modify - user: creator") && history.contains("V_isVPLMControlled: TRUE"), history);
	}

	@Test
	void anotherMajorRevisionKeepsItsControl() throws Exception {
		start.run("transferControl", reference);

		assertEquals("FALSE|FALSE", control("B.1"));
		assertEquals("FALSE", Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPMReference", "R-2", "A.1",
				"attribute[PLMReference.V_isVPLMControlled]").trim());
	}

	@Test
	void theFlagOfAReferenceFlipsBackAloneWithoutItsInstances() throws Exception {
		start.run("transferControl", reference);

		assertEquals("FALSE", start.run("flipControl", reference));
		// The flip sets the reference back to FALSE, but its instance keeps the TRUE set by the
		// transfer.
		assertEquals("FALSE|TRUE", control("A.2"));
	}
}
