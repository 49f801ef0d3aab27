/*
 * Exercises the effectivity operation. Its arguments are the id of the object whose abstraction is
 * used, a verb (set, unset, get, attach, detach), then the target id and an optional expression.
 * The fixture has PRD-1 aggregating PRD-2 through one VPMInstance, plus Model MDL-1. Tests read
 * back the instance's complied form and config flag, and the product's Configuration Context and
 * criteria attributes.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import matrix.db.Context;
import matrix.db.Mql;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J21: effectivity of a VPM instance and models of a configured product, through the effectivity abstraction. */
class EffectivityTest {

	private Start start;
	private String product, instance, model;

	@BeforeEach
	void data() throws Exception {
		start = new Start();
		start.line("add bus VPMReference PRD-1 A policy VPLM_SMB vault vplm");
		start.line("add bus VPMReference PRD-2 A policy VPLM_SMB vault vplm");
		start.line("connect bus VPMReference PRD-1 A relationship VPMInstance to VPMReference PRD-2 A");
		start.line("add bus Model MDL-1 - policy Model vault vplm");
		Context context = start.getContext();
		product = Mql.run(context, "print bus $1 $2 $3 select $4 dump", "VPMReference", "PRD-1", "A", "physicalid").trim();
		model = Mql.run(context, "print bus $1 $2 $3 select $4 dump", "Model", "MDL-1", "-", "physicalid").trim();
		// Depends on the VPMInstance made just above being the only connection of that type, so
		// the trimmed output is one id.
		instance = Mql.run(context, "query connection type $1 select $2 dump", "VPMInstance", "physicalid").trim();
	}

	private String instanceEffectivity() throws Exception {
		return Mql.run(start.getContext(), "print connection $1 select $2 $3 dump $4", instance, "attribute[PLMInstance.V_EffectivityCompliedForm]",
				"attribute[PLMInstance.V_hasConfigEffectivity]", "|").trim();
	}

	@Test
	void setsReadsAndUnsetsTheEffectivityOfAnInstance() throws Exception {
		String expression = "<Effectivity Model=\"" + model + "\" Units=\"1-10\"/>";

		assertEquals(expression, start.run("effectivity", product, "set", instance, expression));
		assertEquals(expression + "|true", instanceEffectivity());
		assertEquals("", start.run("effectivity", product, "unset", instance));
		// Unset empties the complied form and sets the flag to false, which prints as |false.
		assertEquals("|false", instanceEffectivity());
	}

	@Test
	void attachesAModelWithItsCriteriaThenDetachesIt() throws Exception {
		String select = "print bus $1 select $2 $3 $4 dump $5";
		assertEquals(List.of(model), start.run("effectivity", product, "attach", product, model));
		// Attaching the model also sets V_hasConfigContext to true and fills Configuration
		// Criteria with six criteria kinds; the operation returns the list of attached model ids.
		assertEquals("MDL-1|true|UNITS,FEATURES,STATES,GLOBAL_DATE,CONTEXTUAL_DATE,MILESTONE", Mql.run(start.getContext(), select, product,
				"from[Configuration Context].to.name", "attribute[PLMReference.V_hasConfigContext]", "attribute[Configuration Criteria]", "|").trim());

		assertEquals(List.of(), start.run("effectivity", product, "detach", product, model));
		assertEquals("false", Mql.run(start.getContext(), "print bus $1 select $2 $3 dump $4", product, "from[Configuration Context].to.name",
				"attribute[PLMReference.V_hasConfigContext]", "|").trim());
	}

	@Test
	void anEmptyExpressionLeavesTheEffectivityAsItIs() throws Exception {
		start.run("effectivity", product, "set", instance, "<Effectivity Units=\"1-10\"/>");

		// A set call with no expression returns the current expression and leaves it unchanged,
		// instead of clearing it.
		assertEquals("<Effectivity Units=\"1-10\"/>", start.run("effectivity", product, "set", instance));
	}

	@Test
	void anInstanceTypeHasNoEffectivityAbstraction() throws Exception {
		// When the instance is the first argument, the result is null, because no effectivity
		// abstraction exists for that type.
		assertNull(start.run("effectivity", instance, "get", instance));
	}
}
