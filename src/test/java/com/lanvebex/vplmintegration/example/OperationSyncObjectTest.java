/*
 * Tests the object-level sync jobs. Each test builds Parts, VPMReferences and their links through
 * one Start, runs one job by name on physical ids, then reads the result back with a parameterised
 * Mql print. The checks cover the counterpart object, its Part Specification link and the
 * VPLMInteg-VPLMProjection links from EBOM connections to VPMInstance connections. structure and
 * quantityTwo build a mapped parent and child, while print and id give the readback. Later setup
 * lines that name @ebom, @inst or @newrel only work after the let lines that set them have run on
 * the same Start.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J3-J7: operation sync jobs on objects, through VPLMJOperationSyncModeler. */
class OperationSyncObjectTest {

	/**
	 * Set in the constructor. Under JUnit's default per-method lifecycle, each test method gets a
	 * new instance and so its own Start.
	 */
	private final Start start;

	OperationSyncObjectTest() throws Exception {
		start = new Start();
	}

	/** The mapped structure the J2 engine sync makes: V_isVPLMControlled FALSE without transfer (ENG-controlled), TRUE with it. */
	private void structure(String vpmControlled) {
		start.line("add bus Part P-100 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("add bus Part P-110 A policy \"EC Part\" vault \"eService Production\" description Bracket");
		// vpmControlled goes into both references and the instance: FALSE for ENG-controlled data,
		// TRUE for VPM-controlled data.
		start.line("add bus VPMReference R-100 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-100 PLMEntity.V_description \"Top assembly\" PLMReference.V_isVPLMControlled " + vpmControlled);
		start.line("add bus VPMReference R-110 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-110 PLMEntity.V_description Bracket PLMReference.V_isVPLMControlled " + vpmControlled);
		start.line("connect bus Part P-100 A relationship \"Part Specification\" to VPMReference R-100 A");
		start.line("connect bus Part P-110 A relationship \"Part Specification\" to VPMReference R-110 A");
		start.line("connect bus Part P-100 A relationship EBOM to Part P-110 A Quantity 1 TreeOrder 1");
		start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-110 A PLMInstance.V_TreeOrder 1 PLMInstance.V_isVPLMControlled " + vpmControlled);
		// These lets expect exactly one EBOM and one VPMInstance to exist, so call structure
		// before any other EBOM or instance is added.
		start.line("let ebom query connection type EBOM select id dump");
		start.line("let inst query connection type VPMInstance select id dump");
		start.line("connect connection @ebom relationship VPLMInteg-VPLMProjection to connection @inst");
	}

	/** The J2 structure with Quantity 2 on its EBOM, projected to two instances (@inst, @inst2). */
	private void quantityTwo() {
		structure("FALSE");
		// Reuses @ebom from structure, so structure must run first.
		start.line("mod connection @ebom Quantity 2");
		// Tree order 2 is what lets the next where clause pick this instance alone; @inst keeps
		// tree order 1.
		start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-110 A PLMInstance.V_TreeOrder 2 PLMInstance.V_isVPLMControlled FALSE");
		start.line("let inst2 query connection type VPMInstance where \"attribute[PLMInstance.V_TreeOrder] == 2\" select id dump");
		start.line("connect connection @ebom relationship VPLMInteg-VPLMProjection to connection @inst2");
	}

	/** print bus TYPE NAME REV select SELECT... dump |, trimmed. */
	private String print(String type, String name, String rev, String... selects) throws Exception {
		// Positions $1 to $3 are type, name and rev, and $4 is the "|" separator. Each select
		// takes the next position. For example, print("Part","P-1","A","name","description")
		// builds "print bus $1 $2 $3 select $5 $6 dump $4".
		List<String> args = new ArrayList<>(List.of(type, name, rev, "|"));
		StringBuilder command = new StringBuilder("print bus $1 $2 $3 select");
		for (String select : selects) {
			args.add(select);
			// The select is added first, so args.size() is already its 1-based position.
			command.append(" $").append(args.size());
		}
		// Trimming drops trailing whitespace so results compare equal to plain expected strings;
		// several selects come back joined by "|".
		return Mql.run(start.getContext(), command + " dump $4", args.toArray(new String[0])).trim();
	}

	/**
	 * Physical id is the form every start.run call in this class is given.
	 */
	private String id(String type, String name, String rev) throws Exception {
		return print(type, name, rev, "physicalid");
	}

	@Test
	void j3CreateOfAPartGivesItsVPMReference() throws Exception {
		structure("FALSE");
		start.line("add bus Part P-130 A policy \"EC Part\" vault \"eService Production\" description Washer");

		// P-130 has no counterpart yet. The check expects a new VPMReference whose external id and
		// description copy the Part's name and description.
		start.run("objectCreate", id("Part", "P-130", "A"));

		assertEquals("VPMReference|P-130|Washer", print("Part", "P-130", "A",
				"from[Part Specification].to.type", "from[Part Specification].to.attribute[PLMEntity.PLM_ExternalID]", "from[Part Specification].to.attribute[PLMEntity.V_description]"));
	}

	@Test
	void j4MajorReviseOfAPartRevisesItsVPMReferenceAndMovesTheProjection() throws Exception {
		structure("FALSE");
		start.line("add bus Part P-100 B policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-100 B relationship EBOM to Part P-110 A Quantity 1 TreeOrder 1");
		// The revision-B EBOM is projected onto the same @inst as revision A's. The revise must
		// therefore move that projection to an instance under R-100 B.
		start.line("let newrel print bus Part P-100 B select from[EBOM].physicalid dump");
		start.line("connect connection @newrel relationship VPLMInteg-VPLMProjection to connection @inst");

		start.run("objectRevise", id("Part", "P-100", "B"));

		// Expected: the counterpart is R-100 B, and the projection now leads to an instance whose
		// parent has revision B.
		assertEquals("R-100|B|B", print("Part", "P-100", "B", "from[Part Specification].to.name", "from[Part Specification].to.revision",
				"from[EBOM].from[VPLMInteg-VPLMProjection].to.from.revision"));
		// R-100 A stays linked to P-100 A, not to the new revision.
		assertEquals("A", print("VPMReference", "R-100", "A", "to[Part Specification].from.revision"));
	}

	@Test
	void j4ReviseWithQuantityTwoProjectsTheNewEBOMToBothNewInstances() throws Exception {
		quantityTwo();
		start.line("add bus Part P-100 B policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-100 B relationship EBOM to Part P-110 A Quantity 2 TreeOrder 1");
		start.line("let newrel print bus Part P-100 B select from[EBOM].physicalid dump");
		// Both instances of the quantity-two EBOM are projected from the new EBOM, so the revise
		// has two instances to move.
		start.line("connect connection @newrel relationship VPLMInteg-VPLMProjection to connection @inst");
		start.line("connect connection @newrel relationship VPLMInteg-VPLMProjection to connection @inst2");

		start.run("objectRevise", id("Part", "P-100", "B"));

		// one projection on each instance of R-100 B, none left on R-100 A
		assertEquals(new TreeSet<>(List.of(print("VPMReference", "R-100", "B", "from[VPMInstance].physicalid").split("\\|"))),
				new TreeSet<>(List.of(print("Part", "P-100", "B", "from[EBOM].from[VPLMInteg-VPLMProjection].to.physicalid").split("\\|"))));
		// Two projections, each leading to an instance whose parent is revision B, give "B|B".
		assertEquals("B|B", print("Part", "P-100", "B", "from[EBOM].from[VPLMInteg-VPLMProjection].to.from.revision"));
	}

	@Test
	void j5MinorReviseOfAVPMReferenceReconnectsItsPart() throws Exception {
		// Built without structure. Only R-100 A.1 is mapped, and A.2 of the same family exists
		// unlinked.
		start.line("add bus Part P-100 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-100 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-100");
		start.line("connect bus Part P-100 A relationship \"Part Specification\" to VPMReference R-100 A.1");
		start.line("add bus VPMReference R-100 A.2 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-100");

		start.run("objectMinorRevise", id("VPMReference", "R-100", "A.2"));

		// The minor revise moves the Part Specification from A.1 to A.2. "False" is what the
		// select prints here when no such link exists.
		assertEquals("A.2", print("Part", "P-100", "A", "from[Part Specification].to.revision"));
		assertEquals("False", print("VPMReference", "R-100", "A.1", "to[Part Specification]"));
	}

	@Test
	void j6CloneOfAPartClonesItsVPMReferenceAndRemapsTheInstance() throws Exception {
		structure("FALSE");
		start.line("add bus Part P-200 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-200 A relationship EBOM to Part P-110 A Quantity 1 TreeOrder 1");
		// Before the clone, P-200 shares R-100 A with P-100, the way a copied Part would.
		start.line("connect bus Part P-200 A relationship \"Part Specification\" to VPMReference R-100 A");

		start.run("objectClone", id("Part", "P-200", "A"));

		// Expected: P-200 gets its own reference with external id P-200, an instance of R-110, and
		// an EBOM projection onto that reference's instance.
		assertEquals("P-200|R-110|P-200", print("Part", "P-200", "A", "from[Part Specification].to.attribute[PLMEntity.PLM_ExternalID]",
				"from[Part Specification].to.from[VPMInstance].to.name", "from[EBOM].from[VPLMInteg-VPLMProjection].to.from.attribute[PLMEntity.PLM_ExternalID]"));
		// The shared link is taken off R-100 A, which then points back only to P-100.
		assertEquals("P-100", print("VPMReference", "R-100", "A", "to[Part Specification].from.name"));
	}

	@Test
	void j6CloneWithQuantityTwoProjectsTheEBOMToBothClonedInstances() throws Exception {
		quantityTwo();
		start.line("add bus Part P-200 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-200 A relationship EBOM to Part P-110 A Quantity 2 TreeOrder 1");
		start.line("connect bus Part P-200 A relationship \"Part Specification\" to VPMReference R-100 A");

		start.run("objectClone", id("Part", "P-200", "A"));

		// one projection on each instance of the cloned reference
		assertEquals(new TreeSet<>(List.of(print("Part", "P-200", "A", "from[Part Specification].to.from[VPMInstance].physicalid").split("\\|"))),
				new TreeSet<>(List.of(print("Part", "P-200", "A", "from[EBOM].from[VPLMInteg-VPLMProjection].to.physicalid").split("\\|"))));
	}

	@Test
	void j7ModifyCopiesAMappedAttributeAndAVisibilityChangeDeletesTheCounterpart() throws Exception {
		// TRUE marks the references VPM-controlled, so a modify on the VPM side is copied to the
		// Part.
		structure("TRUE");
		start.line("mod bus VPMReference R-100 A PLMEntity.V_description \"Top assembly, welded\"");
		start.run("objectModify", id("VPMReference", "R-100", "A"));
		assertEquals("Top assembly, welded", print("Part", "P-100", "A", "description"));

		// Setting V_InEBOMUser to FALSE hides R-110 from the EBOM. The modify must then delete its
		// Part Specification and the EBOM under P-100.
		start.line("mod bus VPMReference R-110 A add interface SynchroEBOMExt SynchroEBOMExt.V_InEBOMUser FALSE");
		start.run("objectModify", id("VPMReference", "R-110", "A"));
		assertEquals("False", print("VPMReference", "R-110", "A", "to[Part Specification]"));
		assertEquals("False", print("Part", "P-100", "A", "from[EBOM]"));
	}

	@Test
	void theHandlerIsChosenByTheSideOfTheObject() throws Exception {
		structure("TRUE");
		// R-140 has no Part. Running objectCreate on a VPMReference must create the Part side from
		// its external id and description.
		start.line("add bus VPMReference R-140 A policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-140 PLMEntity.V_description Spacer");

		start.run("objectCreate", id("VPMReference", "R-140", "A"));

		assertEquals("Part|P-140|Spacer", print("VPMReference", "R-140", "A",
				"to[Part Specification].from.type", "to[Part Specification].from.name", "to[Part Specification].from.description"));
	}

	@Test
	void aPartWhoseVPMReferenceIsVPMControlledIsDroppedFromAnENGModify() throws Exception {
		// The references are VPM-controlled, so an ENG-side edit of P-100 must not reach R-100.
		structure("TRUE");
		start.line("mod bus Part P-100 A description \"Top assembly, welded\"");

		start.run("objectModify", id("Part", "P-100", "A"));

		assertEquals("Top assembly", print("VPMReference", "R-100", "A", "attribute[PLMEntity.V_description]"));
	}

	@Test
	void aPartHiddenFromTheVPMSideIsDroppedFromACreate() throws Exception {
		// No structure is built. An empty query over all VPMReferences therefore shows that the
		// create made none.
		start.line("add bus Part P-130 A policy \"EC Part\" vault \"eService Production\" isVPMVisible False");

		start.run("objectCreate", id("Part", "P-130", "A"));

		assertEquals("", Mql.run(start.getContext(), "temp query bus $1 $2 $3 select $4 dump $5", "VPMReference", "*", "*", "name", "|").trim());
	}

	@Test
	void aRoleThatMayNotSynchronizeIsRefused() throws Exception {
		start.line("add bus Part P-130 A policy \"EC Part\" vault \"eService Production\"");
		// The id is read before the context switch, so only the job runs as the viewer.
		String part = id("Part", "P-130", "A");
		start.line("context Viewer ctx::VPLMViewer.Company Name.Common Space");

		VPLMIntegException refused = assertThrows(VPLMIntegException.class, () -> start.run("objectCreate", part));

		assertEquals("Access denied: ctx::VPLMViewer.Company Name.Common Space", refused.getMessage());
		// The refused create leaves the Part unlinked.
		assertEquals("False", print("Part", "P-130", "A", "from[Part Specification]"));
	}

	@Test
	void withAutoSyncOffTheEntryOnlyReturns() throws Exception {
		start.line("set setting VPLM_AUTO_SYNC false");
		start.line("add bus Part P-130 A policy \"EC Part\" vault \"eService Production\"");

		// With the setting off, run returns 0 and nothing is created.
		assertEquals(0, start.run("objectCreate", id("Part", "P-130", "A")));

		assertEquals("False", print("Part", "P-130", "A", "from[Part Specification]"));
	}

	@Test
	void j6ClonedPartWithoutChildrenAfterOneWithChildrenGetsNoInstance() throws Exception {
		structure("FALSE");
		start.line("add bus Part P-200 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-200 A relationship EBOM to Part P-110 A Quantity 1 TreeOrder 1");
		start.line("connect bus Part P-200 A relationship \"Part Specification\" to VPMReference R-100 A");
		start.line("add bus Part P-300 A policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		start.line("connect bus Part P-300 A relationship \"Part Specification\" to VPMReference R-100 A");

		// Both Parts go in one call, P-200 first. P-300's reference shares the same template R-100
		// A, but P-300 has no EBOM.
		start.run("objectClone", id("Part", "P-200", "A"), id("Part", "P-300", "A"));

		assertEquals("P-200|R-110", print("Part", "P-200", "A", "from[Part Specification].to.attribute[PLMEntity.PLM_ExternalID]",
				"from[Part Specification].to.from[VPMInstance].to.name"));
		// "P-300|False": P-300 gets its own reference but no VPMInstance, even though the clone
		// before it had one.
		assertEquals("P-300|False", print("Part", "P-300", "A", "from[Part Specification].to.attribute[PLMEntity.PLM_ExternalID]",
				"from[Part Specification].to.from[VPMInstance]"));
	}

	@Test
	void j4ReviseOfAVPMReferenceWhoseEarlierMinorIsMappedReconnectsItsPart() throws Exception {
		start.line("add bus Part P-100 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-100 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-100");
		start.line("connect bus Part P-100 A relationship \"Part Specification\" to VPMReference R-100 A.1");
		start.line("add bus VPMReference R-100 A.2 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID P-100");

		// The VPM-side revise of A.2 must find that the earlier minor A.1 is mapped and move the
		// Part Specification to A.2.
		start.run("objectRevise", id("VPMReference", "R-100", "A.2"));

		assertEquals("A.2", print("Part", "P-100", "A", "from[Part Specification].to.revision"));
	}

	@Test
	void j4ReviseWithAPhantomChildInItsFirstStateEnds() throws Exception {
		structure("FALSE");
		// R-PH has the phantom interface flag FALSE and no Part. With this setting, the revise
		// also handles the phantom child of R-100.
		start.line("set setting VPLM_PHANTOM_REVISE_WITH_PARENT true");
		start.line("mod bus VPMReference R-100 A add interface SynchroEBOMExt");
		start.line("add bus VPMReference R-PH A policy VPLM_SMB vault vplm interface SynchroEBOMExt SynchroEBOMExt.V_InEBOMUser FALSE");
		start.line("connect bus VPMReference R-100 A relationship VPMInstance to VPMReference R-PH A");
		start.line("add bus Part P-100 B policy \"EC Part\" vault \"eService Production\" description \"Top assembly\"");
		// The id is read outside the timed block, so the 10-second limit covers only the job.
		String part = id("Part", "P-100", "B");

		// The preemptive form runs the job in another thread and aborts the test if it has not
		// returned after 10 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> start.run("objectRevise", part));

		assertEquals("R-100|B", print("Part", "P-100", "B", "from[Part Specification].to.name", "from[Part Specification].to.revision"));
	}
}
