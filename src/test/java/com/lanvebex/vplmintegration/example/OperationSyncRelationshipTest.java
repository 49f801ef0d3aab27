/*
 * Tests the relationship sync jobs relAdd, relReplace, relsRemove and relModify, both from EBOM
 * connections to VPMInstance connections and back. Each test makes its own Start through mapped
 * and adds projected EBOMs through ebom. It then runs one job whose arguments are a connection id,
 * "changed=counterpart" pairs, or "key=value" flags, and reads the outcome with select and
 * selectConnection. Instances are found by the PLM_ExternalID value I-<n>.<i> that ebom gives
 * them.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J8-J11: operation sync of relationships (VPLMJOperationSyncModeler), ENG side and VPM side. */
class OperationSyncRelationshipTest {

	/** Parts P-N and VPMReferences R-N, mapped by Part Specification, as the engine sync leaves them. */
	private static Start mapped(String... numbers) throws Exception {
		// Returns a new Start for each call, so tests share no data. Each number n gives P-n A and
		// R-n A (external id P-n), joined by Part Specification.
		Start start = new Start();
		for (String n : numbers) {
			start.line("add bus Part P-" + n + " A policy \"EC Part\" vault \"eService Production\"");
			start.line("add bus VPMReference R-" + n + " A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-" + n);
			start.line("connect bus Part P-" + n + " A relationship \"Part Specification\" to VPMReference R-" + n + " A");
		}
		return start;
	}

	/** A mapped EBOM P-100 -> P-N of the quantity, with one VPM instance R-100 -> R-N (tree order i) a unit, each linked by projection. */
	private static String ebom(Start start, String n, int quantity) throws Exception {
		// P-100 must be among the mapped numbers. Every EBOM made here has TreeOrder 1, whatever
		// its quantity.
		start.line("connect bus Part P-100 A relationship EBOM to Part P-" + n + " A Quantity " + quantity + " TreeOrder 1");
		// Reads the EBOM from the child's side. This expects P-n to have only this one incoming
		// EBOM, or the dump would hold several ids.
		String ebom = select(start, "Part", "P-" + n, "to[EBOM].physicalid");
		// One instance per unit. For example, quantity 3 gives I-n.1, I-n.2 and I-n.3 with tree
		// orders 1 to 3, each projected from the same EBOM. Quantity 0 gives none.
		for (int i = 1; i <= quantity; i++) {
			start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-" + n + " A PLMInstance.PLM_ExternalID I-" + n + "." + i
					+ " PLMInstance.V_TreeOrder " + i);
			start.line("connect connection " + ebom + " relationship VPLMInteg-VPLMProjection to connection " + instance(start, n + "." + i));
		}
		return ebom;
	}

	private static String instance(Start start, String externalId) throws Exception {
		// Finds instances by external id. When two instances share it, the result has more than
		// one line.
		return Mql.run(start.getContext(), "query connection type $1 where $2 select $3 dump", "VPMInstance",
				"attribute[PLMInstance.PLM_ExternalID]==I-" + externalId, "physicalid").trim();
	}

	private static String select(Start start, String type, String name, String select) throws Exception {
		// Revision is always A, which covers every object mapped and ebom create.
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump $5", type, name, "A", select, "|").trim();
	}

	private static String selectConnection(Start start, String id, String select) throws Exception {
		return Mql.run(start.getContext(), "print connection $1 select $2 dump $3", id, select, "|").trim();
	}

	// ---- the jobs

	@Test
	void anAddedEbomOfQuantityTwoGivesTwoInstancesUnderTheMappedParent() throws Exception {
		Start start = mapped("100", "110");
		// No TreeOrder is set. The job must still make two instances and two projections.
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 2");
		String ebom = select(start, "Part", "P-100", "from[EBOM].physicalid");

		assertEquals(0, start.run("relAdd", ebom));

		assertEquals("R-110|R-110", select(start, "VPMReference", "R-100", "from[VPMInstance].to.name"));
		// Each of the two projections leads to an instance whose parent is R-100.
		assertEquals("R-100|R-100", selectConnection(start, ebom, "from[VPLMInteg-VPLMProjection].to.from.name"));
	}

	@Test
	void anAddedInstanceGivesAnEbomBetweenTheMappedParts() throws Exception {
		Start start = mapped("100", "120");
		// Tree order 3 on the instance must become the EBOM's TreeOrder.
		start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-120 A PLMInstance.V_TreeOrder 3");
		String instance = select(start, "VPMReference", "R-120", "to[VPMInstance].physicalid");

		start.run("relAdd", instance);

		assertEquals("P-120", select(start, "Part", "P-100", "from[EBOM].to.name"));
		assertEquals("3", select(start, "Part", "P-100", "from[EBOM].attribute[TreeOrder]"));
		assertEquals("P-120", selectConnection(start, instance, "to[VPLMInteg-VPLMProjection].from.to.name"));
	}

	@Test
	void theChildReplacedOnAnEbomIsReplacedOnItsInstance() throws Exception {
		Start start = mapped("100", "110", "120");
		String ebom = ebom(start, "110", 1);
		// The EBOM is moved to P-120 before the job, so the job passes the same id on both sides
		// of "=".
		start.line("mod connection " + ebom + " to Part P-120 A");

		start.run("relReplace", ebom + "=" + ebom);

		assertEquals("R-120", select(start, "VPMReference", "R-100", "from[VPMInstance].to.name"));
		assertEquals("R-120", selectConnection(start, ebom, "from[VPLMInteg-VPLMProjection].to.to.name"));
	}

	@Test
	void theChildReplacedOnAnInstanceIsReplacedOnItsEbom() throws Exception {
		Start start = mapped("100", "110", "120");
		String ebom = ebom(start, "110", 1);
		String instance = instance(start, "110.1");
		// The instance is moved to R-120. The pair names the changed instance, then the EBOM to
		// update.
		start.line("mod connection " + instance + " to VPMReference R-120 A");

		start.run("relReplace", instance + "=" + ebom);

		assertEquals("P-120", select(start, "Part", "P-100", "from[EBOM].to.name"));
		assertEquals("R-120", select(start, "Part", "P-100", "from[EBOM].from[VPLMInteg-VPLMProjection].to.to.name"));
	}

	@Test
	void anEbomRemovedTakesItsInstancesAway() throws Exception {
		Start start = mapped("100", "110", "120");
		String ebom = ebom(start, "110", 2);
		ebom(start, "120", 1);
		String instances = instance(start, "110.1") + "," + instance(start, "110.2");
		// Only the P-110 EBOM is deleted. Its two instances are listed after "=", comma-separated,
		// because the deleted EBOM can no longer be read.
		start.line("delete connection " + ebom);

		start.run("relsRemove", ebom + "=" + instances);

		// Only the instance of the untouched P-120 EBOM is left.
		assertEquals("I-120.1", select(start, "VPMReference", "R-100", "from[VPMInstance].attribute[PLMInstance.PLM_ExternalID]"));
	}

	@Test
	void instancesRemovedLowerTheEbomQuantityThenTakeTheEbomAway() throws Exception {
		Start start = mapped("100", "120");
		String ebom = ebom(start, "120", 2);
		String first = instance(start, "120.1"), second = instance(start, "120.2");

		start.line("delete connection " + first);
		// One of two instances removed lowers the quantity by one; the attribute prints as "1.0".
		start.run("relsRemove", first + "=" + ebom);
		assertEquals("1.0", selectConnection(start, ebom, "attribute[Quantity]"));

		start.line("delete connection " + second);
		start.run("relsRemove", second + "=" + ebom);
		// Removing the last instance deletes the EBOM itself.
		assertEquals("", select(start, "Part", "P-100", "from[EBOM].physicalid"));
	}

	@Test
	void anEbomQuantityFromTwoToThreeAddsTheThirdInstance() throws Exception {
		Start start = mapped("100", "110");
		String ebom = ebom(start, "110", 2);
		start.line("mod connection " + ebom + " Quantity 3");

		// isConfModify=false selects a plain modify, which here must add one instance for the
		// third unit.
		start.run("relModify", ebom, "isConfModify=false");

		assertEquals("R-110|R-110|R-110", select(start, "VPMReference", "R-100", "from[VPMInstance].to.name"));
		assertEquals("R-110|R-110|R-110", selectConnection(start, ebom, "from[VPLMInteg-VPLMProjection].to.to.name"));
	}

	@Test
	void anInstanceTreeOrderChangedGoesToItsEbom() throws Exception {
		Start start = mapped("100", "110");
		String ebom = ebom(start, "110", 1);
		String instance = instance(start, "110.1");
		start.line("mod connection " + instance + " PLMInstance.V_TreeOrder 5");

		start.run("relModify", instance, "isConfModify=false");

		assertEquals("5", selectConnection(start, ebom, "attribute[TreeOrder]"));
	}

	// ---- the rules they rest on

	@Test
	void anEbomToAPartHiddenFromVPMIsLeftOut() throws Exception {
		Start start = mapped("100", "110");
		// The child is hidden from VPM before the EBOM is made, so relAdd must create no instance.
		start.line("mod bus Part P-110 A isVPMVisible FALSE");
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 1");

		start.run("relAdd", select(start, "Part", "P-100", "from[EBOM].physicalid"));

		assertEquals("", select(start, "VPMReference", "R-100", "from[VPMInstance].physicalid"));
	}

	@Test
	void aVPMControlledInstanceUnderAReferenceNotVPMControlledIsLeftOut() throws Exception {
		Start start = mapped("100", "120");
		// The parent is not VPM-controlled but the new instance is, so relAdd must create no EBOM.
		start.line("mod bus VPMReference R-100 A PLMReference.V_isVPLMControlled FALSE");
		start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-120 A PLMInstance.V_isVPLMControlled TRUE");

		start.run("relAdd", select(start, "VPMReference", "R-120", "to[VPMInstance].physicalid"));

		assertEquals("", select(start, "Part", "P-100", "from[EBOM].physicalid"));
	}

	@Test
	void underTheUnitRuleAQuantityInAnotherUnitThanEachGivesOneInstance() throws Exception {
		Start start = mapped("100", "110");
		// With this setting on, a quantity of 3 kg counts as one unit, not three.
		start.line("set setting VPLM_UOM_QUANTITY true");
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 3 \"Unit of Measure\" kg");

		start.run("relAdd", select(start, "Part", "P-100", "from[EBOM].physicalid"));

		assertEquals("R-110", select(start, "VPMReference", "R-100", "from[VPMInstance].to.name"));
	}

	@Test
	void anEbomQuantityLoweredDeletesTheInstancesOfHighestTreeOrder() throws Exception {
		Start start = mapped("100", "110");
		String ebom = ebom(start, "110", 3);
		start.line("mod connection " + ebom + " Quantity 1");

		// Going from quantity 3 to 1 deletes I-110.2 and I-110.3, the highest tree orders.
		start.run("relModify", ebom, "isConfModify=false");

		assertEquals("I-110.1", select(start, "VPMReference", "R-100", "from[VPMInstance].attribute[PLMInstance.PLM_ExternalID]"));
	}

	@Test
	void anEbomModifiedUnderAParentNotMappedIsAnError() throws Exception {
		// Only P-110 is mapped, so P-200 has no counterpart to hold an instance.
		Start start = mapped("110");
		start.line("add bus Part P-200 A policy \"EC Part\" vault \"eService Production\"");
		start.line("connect bus Part P-200 A relationship EBOM to Part P-110 A Quantity 2");

		VPLMIntegException e = assertThrows(VPLMIntegException.class,
				() -> start.run("relModify", select(start, "Part", "P-200", "from[EBOM].physicalid"), "isConfModify=false"));

		assertTrue(e.getMessage().contains("Parent or child not synchronised: Part P-200 A"), e.getMessage());
	}

	@Test
	void anEbomReplacedByANewOneGetsACopyOfTheInstanceLedToTheNewChild() throws Exception {
		Start start = mapped("100", "110", "120");
		String old = ebom(start, "110", 1);
		// The new EBOM replaces the old one. The old EBOM keeps its own instance, and the new one
		// gets a copy retargeted to R-120.
		start.line("connect bus Part P-100 A relationship EBOM to Part P-120 A Quantity 1");
		String replacing = select(start, "Part", "P-120", "to[EBOM].physicalid");

		start.run("relReplace", replacing + "=" + old);

		assertEquals("R-110|R-120", select(start, "VPMReference", "R-100", "from[VPMInstance].to.name"));
		assertEquals("R-110", selectConnection(start, old, "from[VPLMInteg-VPLMProjection].to.to.name"));
		assertEquals("R-120", selectConnection(start, replacing, "from[VPLMInteg-VPLMProjection].to.to.name"));
	}

	@Test
	void aConfiguredModifyLinksTheSplitEbomToAnEvolvedCopyOfTheInstanceOfTheEbomItDerivesFrom() throws Exception {
		Start start = mapped("100", "110");
		String derivedFrom = ebom(start, "110", 1);
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 2 TreeOrder 1");
		// The filter Quantity==2 picks the split EBOM, because the one it derives from has
		// quantity 1.
		String split = Mql.run(start.getContext(), "query connection type $1 where $2 select $3 dump", "EBOM", "attribute[Quantity]==2", "physicalid").trim();

		start.run("relModify", split, "isConfModify=true", "phyIDEbomDerivedFrom=" + derivedFrom);

		// After the job, I-110.1 is on two instances (the original and its evolved copy). Ordering
		// by query is assumed to put the original first.
		String original = instance(start, "110.1").split("\n")[0];
		assertEquals(original, selectConnection(start, derivedFrom, "from[VPLMInteg-VPLMProjection].to.physicalid"));
		// the split EBOM: an evolved copy of I-110.1 and a new instance for its second unit
		assertEquals("I-110.1|", selectConnection(start, split, "from[VPLMInteg-VPLMProjection].to.attribute[PLMInstance.PLM_ExternalID]"));
		assertFalse(selectConnection(start, split, "from[VPLMInteg-VPLMProjection].to.physicalid").contains(original));
	}

	@Test
	void twoEbomsRemovedInOneCallTakeEachItsOwnInstancesAway() throws Exception {
		Start start = mapped("100", "110", "120", "130");
		// The P-130 EBOM is kept as a control whose instance must survive.
		String first = ebom(start, "110", 2), second = ebom(start, "120", 1);
		ebom(start, "130", 1);
		String firstInstances = instance(start, "110.1") + "," + instance(start, "110.2"), secondInstances = instance(start, "120.1");
		start.line("delete connection " + first);
		start.line("delete connection " + second);

		// Each pair names one deleted EBOM and its own instances, and both pairs go in one call.
		start.run("relsRemove", first + "=" + firstInstances, second + "=" + secondInstances);

		assertEquals("I-130.1", select(start, "VPMReference", "R-100", "from[VPMInstance].attribute[PLMInstance.PLM_ExternalID]"));
	}

	@Test
	void theThreeInstancesOfAnEbomReplacedInOneCallLeaveTheEbomLedToTheNewChildAndProjectedToAllThree() throws Exception {
		Start start = mapped("100", "110", "120");
		String ebom = ebom(start, "110", 3);
		String[] replaced = new String[3];
		for (int i = 1; i <= 3; i++) {
			String instance = instance(start, "110." + i);
			start.line("mod connection " + instance + " to VPMReference R-120 A");
			// Each pair maps one retargeted instance to the same EBOM.
			replaced[i - 1] = instance + "=" + ebom;
		}

		assertEquals(0, start.run("relReplace", replaced));

		// The EBOM moves to P-120 once and keeps quantity 3.
		assertEquals("P-120|3", selectConnection(start, ebom, "to.name") + "|" + selectConnection(start, ebom, "attribute[Quantity]"));
		assertEquals("R-120|R-120|R-120", selectConnection(start, ebom, "from[VPLMInteg-VPLMProjection].to.to.name"));
	}

	@Test
	void anEbomTreeOrderChangedGoesToItsInstanceThatHadNone() throws Exception {
		Start start = mapped("100", "110");
		String ebom = ebom(start, "110", 1);
		String instance = instance(start, "110.1");
		// The instance's tree order is emptied, then the EBOM gets tree order 2.
		start.line("mod connection " + instance + " PLMInstance.V_TreeOrder \"\"");
		start.line("mod connection " + ebom + " TreeOrder 2");

		start.run("relModify", ebom, "isConfModify=false");

		// The value is compared as a number, so "2" and "2.0" both pass.
		assertEquals(2.0, Double.parseDouble(selectConnection(start, instance, "attribute[PLMInstance.V_TreeOrder]")));
	}
}
