/*
 * Checks the cloneDelegation operation. The first test builds R-1 aggregating R-2 through a
 * VPMInstance connection, clones that instance, and expects a new connection with the same from
 * side, to side and external id. The second test passes an EBOM connection between Parts and
 * expects a failure about the missing modeler. Data is written as MQL lines through Start and read
 * back with Mql.run using $n placeholders.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import matrix.db.Context;
import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J26: the configuration modeler duplicates an instance through FilterableModelerDelegationVPMSyncAbstraction. */
class CloneDelegationTest {

	@Test
	void clonesTheInstanceUnderTheSameParentToTheSameReference() throws Exception {
		Start start = new Start();
		start.line("add bus VPMReference R-1 A policy VPLM_SMB vault vplm");
		start.line("add bus VPMReference R-2 A policy VPLM_SMB vault vplm");
		start.line("connect bus VPMReference R-1 A relationship VPMInstance to VPMReference R-2 A PLMInstance.PLM_ExternalID R-2.1");
		Context context = start.getContext();
		// The instance is reached from the child with to[VPMInstance], because R-2 is the to end
		// of the only connection it has.
		String instance = Mql.run(context, "print bus $1 $2 $3 select $4 dump", "VPMReference", "R-2", "A", "to[VPMInstance].physicalid").trim();

		String clone = (String) start.run("cloneDelegation", instance);

		assertNotEquals(instance, clone);
		assertEquals("R-1|R-2|R-2.1", Mql.run(context, "print connection $1 select $2 $3 $4 dump $5", clone,
				"from.name", "to.name", "attribute[PLMInstance.PLM_ExternalID]", "|").trim());
	}

	@Test
	void refusesAnInstanceWhoseOwnerHasNoVPMModeler() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus Part P-2 A policy \"EC Part\" vault \"eService Production\"");
		start.line("connect bus Part P-1 A relationship EBOM to Part P-2 A");
		String ebom = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "Part", "P-2", "A", "to[EBOM].physicalid").trim();

		// EBOM between two Parts has no VPM owner, so the delegation must throw, not return a
		// clone.
		Exception refused = assertThrows(Exception.class, () -> start.run("cloneDelegation", ebom));
		assertTrue(refused.getMessage().contains("Failed to find modeler"), refused.getMessage());
	}
}
