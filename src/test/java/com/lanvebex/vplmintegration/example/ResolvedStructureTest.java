/*
 * Tests the resolvedStructure job, with its generate and delete actions, on an assembly Part. data
 * builds ASM-1 with released children mapped to references and a filter F-1 whose root product
 * PRD-1 holds the projected instances, plus an instance of NIB-1 that is not in the EBOM. generate
 * is expected to make a released VPMReference with external id ASM-1 and link it to ASM-1 by Part
 * Specification. It must move the EBOM projections onto its instances and refuse when a child is
 * unreleased or the projections or filter are not up to date. delete is expected to return the
 * projections to PRD-1.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import matrix.db.Mql;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J18: resolved product structure of an assembly Part. */
class ResolvedStructureTest {

	/**
	 * Reassigned by data before every test, so no state passes between tests.
	 */
	private Start start;
	/**
	 * Physical id of ASM-1, the argument both actions take.
	 */
	private String assembly;

	/**
	 * ASM-1 has released children C-1, C-2 (EBOM), mapped to VPM references; its filter F-1 points (WSPPvsRoot) to
	 * PRD-1, whose instances of C-1 and C-2 are the projections of the EBOM connections; PRD-1 also has an instance of
	 * NIB-1, a product not in the EBOM.
	 */
	@BeforeEach
	void data() throws Exception {
		start = new Start();
		for (String line : new String[] {
				"add bus Part C-1 A policy \"EC Part\" vault \"eService Production\" current Release",
				"add bus Part C-2 A policy \"EC Part\" vault \"eService Production\" current Release",
				"add bus Part ASM-1 A policy \"EC Part\" vault \"eService Production\"",
				"connect bus Part ASM-1 A relationship EBOM to Part C-1 A Quantity 1",
				"connect bus Part ASM-1 A relationship EBOM to Part C-2 A Quantity 1",
				"add bus VPMReference C-1 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID C-1 current RELEASED interface SynchroEBOMExt",
				"add bus VPMReference C-2 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID C-2 current RELEASED interface SynchroEBOMExt",
				"connect bus Part C-1 A relationship \"Part Specification\" to VPMReference C-1 A.1",
				"connect bus Part C-2 A relationship \"Part Specification\" to VPMReference C-2 A.1",
				"add bus VPMReference PRD-1 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID PRD-1 interface SynchroEBOMExt",
				"connect bus VPMReference PRD-1 A.1 relationship VPMInstance to VPMReference C-1 A.1",
				"connect bus VPMReference PRD-1 A.1 relationship VPMInstance to VPMReference C-2 A.1",
				"add bus VPMReference NIB-1 A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID NIB-1 current RELEASED interface SynchroEBOMExt SynchroEBOMExt.V_InEBOMUser FALSE",
				"connect bus VPMReference PRD-1 A.1 relationship VPMInstance to VPMReference NIB-1 A.1",
				"let e1 print bus Part C-1 A select to[EBOM].id dump", "let e2 print bus Part C-2 A select to[EBOM].id dump",
				"let i1 print bus VPMReference C-1 A.1 select to[VPMInstance].id dump", "let i2 print bus VPMReference C-2 A.1 select to[VPMInstance].id dump",
				"connect connection @e1 relationship VPLMInteg-VPLMProjection to connection @i1",
				"connect connection @e2 relationship VPLMInteg-VPLMProjection to connection @i2",
				"add bus AssemblyPartSpecReference F-1 A policy VPLM_SMB_Definition vault vplm AssemblyPartSpecReference.V_FilterCompiledForm 0A1B",
				"add bus PLMWspSpecPVS F-1 A policy VPLM_SMB_Definition vault vplm",
				"connect bus AssemblyPartSpecReference F-1 A relationship VPLMrel/PLMConnection/V_Owner to PLMWspSpecPVS F-1 A",
				"connect bus PLMWspSpecPVS F-1 A relationship PLMSemanticRelation to VPMReference PRD-1 A.1 PLMSemanticRelation.role WSPPvsRoot PLMSemanticRelation.semantic Reference",
				"connect bus Part ASM-1 A relationship \"AssemblyPart Specification\" to AssemblyPartSpecReference F-1 A" }) {
			start.line(line);
		}
		// Read after every setup line has run, so the Part exists.
		assembly = select("Part", "ASM-1", "A", "physicalid");
	}

	private String select(String type, String name, String revision, String... selects) throws Exception {
		// The last slot holds the separator. For example, two selects give six args and "print bus
		// $1 $2 $3 select $4 $5 dump $6".
		String[] args = new String[selects.length + 4];
		StringBuilder command = new StringBuilder("print bus $1 $2 $3 select");
		args[0] = type;
		args[1] = name;
		args[2] = revision;
		for (int i = 0; i < selects.length; i++) {
			command.append(" $").append(i + 4);
			args[i + 3] = selects[i];
		}
		args[selects.length + 3] = "|";
		return Mql.run(start.getContext(), command.append(" dump $").append(selects.length + 4).toString(), args).trim();
	}

	private String productNames() throws Exception {
		// External ids of every VPMReference, one per line, used to check whether an ASM-1 product
		// exists.
		return Mql.run(start.getContext(), "temp query bus $1 $2 $3 select $4 dump", "VPMReference", "*", "*", "attribute[PLMEntity.PLM_ExternalID]").trim();
	}

	@Test
	void generatesTheResolvedProductThenDeletesIt() throws Exception {
		// generate returns a "|"-delimited String that must include the new product's physical id.
		String resolved = (String) start.run("resolvedStructure", "generate", assembly);

		String product = select("Part", "ASM-1", "A", "from[Part Specification].to.physicalid");
		assertTrue(resolved.contains("|" + product + "|"), resolved);
		assertEquals("ASM-1|RELEASED", select("Part", "ASM-1", "A", "from[Part Specification].to.attribute[PLMEntity.PLM_ExternalID]", "from[Part Specification].to.current"));
		// The instance of NIB-1, which is not in the EBOM, comes out as a product with external id
		// "NIB-1 - ASM-1", while C-1 and C-2 keep their ids.
		assertEquals(java.util.Set.of("C-1", "C-2", "NIB-1 - ASM-1"), java.util.Set.of(select("Part", "ASM-1", "A",
				"from[Part Specification].to.from[VPMInstance].to.attribute[PLMEntity.PLM_ExternalID]").split("\\|")));
		// the projections of the EBOM connections now lead to the resolved product's instances, recording the original ones
		String original = select("VPMReference", "C-1", "A.1", "to[VPMInstance|from.name==PRD-1].physicalid");
		assertEquals("ASM-1|" + original, select("Part", "C-1", "A", "to[EBOM].from[VPLMInteg-VPLMProjection].to.from.attribute[PLMEntity.PLM_ExternalID]",
				"to[EBOM].from[VPLMInteg-VPLMProjection].attribute[VPLMInteg-OriginalInstancePhysicalId]"));

		// delete returns true. The projections go back to PRD-1, the product and its link are
		// removed, and F-1 is left IN_WORK.
		assertEquals(true, start.run("resolvedStructure", "delete", assembly));
		assertEquals("PRD-1|PRD-1", select("Part", "ASM-1", "A", "from[EBOM].from[VPLMInteg-VPLMProjection].to.from.name"));
		assertEquals("", select("Part", "ASM-1", "A", "from[Part Specification].to.name"));
		assertTrue(!productNames().contains("ASM-1"), productNames());
		assertEquals("IN_WORK", select("AssemblyPartSpecReference", "F-1", "A", "current"));
	}

	@Test
	void aChildPartNotReleasedStopsTheGeneration() throws Exception {
		start.line("add bus Part C-3 A policy \"EC Part\" vault \"eService Production\"");
		// C-3 is made without "current Release", so it stays unreleased.
		start.line("connect bus Part ASM-1 A relationship EBOM to Part C-3 A Quantity 1");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("resolvedStructure", "generate", assembly));
		assertEquals("Children not released: C-3 rev. A", e.getMessage());
		// The failed generate leaves no Part Specification on ASM-1.
		assertEquals("", select("Part", "ASM-1", "A", "from[Part Specification].to.name"));
	}

	@Test
	void anEbomQuantityWithoutItsProjectionsIsNotUpToDate() throws Exception {
		// Quantity 2 with only one projected instance makes the EBOM and VPM sides disagree.
		start.line("modify connection " + select("Part", "C-1", "A", "to[EBOM].id") + " Quantity 2");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("resolvedStructure", "generate", assembly));
		assertTrue(e.getMessage().contains("AssemblyPart is not up to date"), e.getMessage());
		assertTrue(!productNames().contains("ASM-1"), productNames());
	}

	@Test
	void theResolvedProductHoldsTheInstancesTheFilterKeeps() throws Exception {
		start.line("add bus Model M-1 - policy Model vault vplm");
		start.line("add bus Model M-2 - policy Model vault vplm");
		String m1 = select("Model", "M-1", "-", "physicalid"), m2 = select("Model", "M-2", "-", "physicalid");
		// Sets an instance's effectivity; $1 is the connection id and $2 the XML.
		String effectivity = "mod connection $1 PLMInstance.V_EffectivityCompliedForm $2";
		Mql.run(start.getContext(), effectivity, select("VPMReference", "C-1", "A.1", "to[VPMInstance].id"), "<Effectivity Model=\"" + m1 + "\"/>");
		Mql.run(start.getContext(), effectivity, select("VPMReference", "NIB-1", "A.1", "to[VPMInstance].id"), "<Effectivity Model=\"" + m2 + "\"/>");
		// The filter's compiled form becomes M-1's physical id, so it keeps instances of model M-1
		// and those with no effectivity.
		Mql.run(start.getContext(), "mod bus AssemblyPartSpecReference F-1 A AssemblyPartSpecReference.V_FilterCompiledForm $1", m1);

		start.run("resolvedStructure", "generate", assembly);

		// C-1's instance is of the model the filter selects, NIB-1's (not in the EBOM) of another one; C-2's has no effectivity
		assertEquals(java.util.Set.of("C-1", "C-2"), java.util.Set.of(select("Part", "ASM-1", "A",
				"from[Part Specification].to.from[VPMInstance].to.attribute[PLMEntity.PLM_ExternalID]").split("\\|")));
	}

	@Test
	void aFilterThatLeavesOutAProjectedInstanceIsNotUpToDate() throws Exception {
		start.line("add bus Model M-2 - policy Model vault vplm");
		Mql.run(start.getContext(), "mod connection $1 PLMInstance.V_EffectivityCompliedForm $2", select("VPMReference", "C-2", "A.1", "to[VPMInstance].id"),
				"<Effectivity Model=\"" + select("Model", "M-2", "-", "physicalid") + "\"/>");
		// a kept instance with no projection balances the counts, so the check of each projected instance decides
		start.line("connect bus VPMReference PRD-1 A.1 relationship VPMInstance to VPMReference C-1 A.1");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("resolvedStructure", "generate", assembly));
		assertTrue(e.getMessage().contains("AssemblyPart is not up to date"), e.getMessage());
		assertEquals("PRD-1|PRD-1", select("Part", "ASM-1", "A", "from[EBOM].from[VPLMInteg-VPLMProjection].to.from.name"));
	}

	@Test
	void anEbomToAResolvedAssemblyIsProjectedOnTheInstanceOfItsResolvedProductThenBackOnDelete() throws Exception {
		// ASM-1 is resolved and released first, so TOP-1's EBOM leads to a resolved assembly.
		start.run("resolvedStructure", "generate", assembly);
		for (String line : new String[] {
				"mod bus Part ASM-1 A current Release",
				"add bus Part TOP-1 A policy \"EC Part\" vault \"eService Production\"",
				"connect bus Part TOP-1 A relationship EBOM to Part ASM-1 A Quantity 1",
				"add bus VPMReference PRD-T A.1 policy VPLM_SMB vault vplm PLMEntity.PLM_ExternalID PRD-T",
				"connect bus VPMReference PRD-T A.1 relationship VPMInstance to VPMReference PRD-1 A.1",
				"let te print bus Part TOP-1 A select from[EBOM].id dump", "let ti print bus VPMReference PRD-T A.1 select from[VPMInstance].id dump",
				"connect connection @te relationship VPLMInteg-VPLMProjection to connection @ti",
				"add bus AssemblyPartSpecReference F-T A policy VPLM_SMB_Definition vault vplm AssemblyPartSpecReference.V_FilterCompiledForm 0A1B",
				"add bus PLMWspSpecPVS F-T A policy VPLM_SMB_Definition vault vplm",
				"connect bus AssemblyPartSpecReference F-T A relationship VPLMrel/PLMConnection/V_Owner to PLMWspSpecPVS F-T A",
				"connect bus PLMWspSpecPVS F-T A relationship PLMSemanticRelation to VPMReference PRD-T A.1 PLMSemanticRelation.role WSPPvsRoot PLMSemanticRelation.semantic Reference",
				"connect bus Part TOP-1 A relationship \"AssemblyPart Specification\" to AssemblyPartSpecReference F-T A" }) {
			start.line(line);
		}
		String top = select("Part", "TOP-1", "A", "physicalid");
		String[] projected = { "from[EBOM].from[VPLMInteg-VPLMProjection].to.from.attribute[PLMEntity.PLM_ExternalID]",
				"from[EBOM].from[VPLMInteg-VPLMProjection].to.to.attribute[PLMEntity.PLM_ExternalID]" };

		// The TOP-1 projection must now run from TOP-1's resolved product to the instance whose
		// child is ASM-1's resolved product.
		start.run("resolvedStructure", "generate", top);
		assertEquals("TOP-1|ASM-1", select("Part", "TOP-1", "A", projected));

		assertEquals(true, start.run("resolvedStructure", "delete", top));
		// After delete, the projection goes back to the instance from PRD-T to PRD-1.
		assertEquals("PRD-T|PRD-1", select("Part", "TOP-1", "A", projected));
	}
}
