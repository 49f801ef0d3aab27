/*
 * Checks validateMapping, which takes the id of a VPLMInteg-SynchParameters object and returns a
 * map. The map holds Validator Error Count and Validator Warning Count, plus, for each mapping
 * attribute with problems, a list of messages made of the offending line, a newline and the
 * reason. The validate helper creates a fresh object and writes each NAME, VALUE pair as an
 * attribute whose value holds newline-separated left|right lines, with commas splitting items.
 * Tests cover syntax, unknown types and attributes, cross-checks between mappings, synchronizer
 * classes, default revisions and warnings.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J22: validation of a mapping-definition object (VPLMInteg-SynchParameters) by VPLMIntegMappingCustomizationValidator. */
class MappingValidationTest {

	/**
	 * The twelve mapping attributes; a correct object must have no entry under any of them.
	 */
	private static final String[] MAPPINGS = { "VPLMInteg-TypeMapping", "VPLMInteg-TypeAttrMapping", "VPLMInteg-TypeClassMapping",
			"VPLMInteg-TypeDefaultPolicy", "VPLMInteg-TypeDefaultVault", "VPLMInteg-TypeDefaultRevision", "VPLMInteg-TypeRelationToExpand",
			"VPLMInteg-RelationMapping", "VPLMInteg-VPMToMxTypeMapping", "VPLMInteg-VPMToMxTypeAttrMapping", "VPLMInteg-VPMToMxRelationMapping",
			"VPLMInteg-RelationAttrMapping" };

	private final Start start;

	MappingValidationTest() throws Exception {
		start = new Start();
	}

	/** A mapping object with the given attribute values (NAME, VALUE, ...), validated. */
	private Map<?, ?> validate(String revision, String... attributes) throws Exception {
		// A distinct revision per call lets one test create two objects named check, such as the
		// VPM and Team ones below.
		start.line("add bus VPLMInteg-SynchParameters check " + revision + " policy VPLMInteg-SynchParameters vault vplm");
		// Attributes come in name, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException at attributes[i + 1]. Each value is wrapped in double
		// quotes so spaces and embedded newlines stay in one value.
		for (int i = 0; i < attributes.length; i += 2) {
			start.line("mod bus VPLMInteg-SynchParameters check " + revision + " " + attributes[i] + " \"" + attributes[i + 1] + "\"");
		}
		String id = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPLMInteg-SynchParameters", "check", revision, "id").trim();
		return (Map<?, ?>) start.run("validateMapping", id);
	}

	private static String messages(Map<?, ?> result, String attribute) {
		// String.valueOf turns a missing entry into the text null, so the contains checks fail
		// instead of throwing.
		return String.valueOf(result.get(attribute));
	}

	@Test
	void reportsNothingForRightLinesAndEachWrongElementUnderItsAttribute() throws Exception {
		Map<?, ?> right = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference",
				"VPLMInteg-TypeAttrMapping", "Part,$$Description$$|VPMReference,PLMEntity.V_description",
				"VPLMInteg-TypeClassMapping", "Part|PartSynchronizer", "VPLMInteg-TypeDefaultPolicy", "Part|EC Part",
				"VPLMInteg-TypeDefaultVault", "Part|eService Production", "VPLMInteg-TypeDefaultRevision", "Part|A",
				"VPLMInteg-TypeRelationToExpand", "Part|EBOM", "VPLMInteg-RelationMapping", "EBOM|VPLMInteg-VPLMProjection,VPMInstance",
				"VPLMInteg-VPMToMxRelationMapping", "VPMInstance|VPLMInteg-VPLMProjection,EBOM",
				"VPLMInteg-RelationAttrMapping", "EBOM,TreeOrder|VPMInstance,PLMInstance.V_TreeOrder");
		// The correct object sets every mapping attribute except the two VPM-to-ENG type ones, and
		// none of the attributes may report.
		assertEquals(0, right.get("Validator Error Count"), right.toString());
		assertEquals(0, right.get("Validator Warning Count"));
		for (String mapping : MAPPINGS) {
			assertFalse(right.containsKey(mapping), mapping + " " + right.get(mapping));
		}
		// the project's own settings ("Policy,Phase", an instance attribute mapped back to ENG) pass as well
		Map<?, ?> own = (Map<?, ?>) start.run("validateMapping", Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPLMInteg-SynchParameters", "vplm", "VPM", "id").trim());
		assertEquals(0, own.get("Validator Error Count"), own.toString());

		Map<?, ?> wrong = validate("Team", "VPLMInteg-TypeMapping", "Prt|Part Specification,VPMReference",
				"VPLMInteg-TypeAttrMapping", "Part,Weight|VPMReference,PLMEntity.V_description", "VPLMInteg-TypeDefaultPolicy", "Part,EC Part",
				"VPLMInteg-TypeDefaultVault", "Part|eService Production,vplm");
		// One error per line: unknown type Prt, unknown attribute Weight, a comma where the policy
		// line needs a pipe, and a second value in the vault line.
		assertEquals(4, wrong.get("Validator Error Count"), wrong.toString());
		// messages gives the list's bracketed text, so these checks use contains rather than
		// equals.
		assertTrue(messages(wrong, "VPLMInteg-TypeMapping").contains("Prt|Part Specification,VPMReference\nType Prt not found"));
		assertTrue(messages(wrong, "VPLMInteg-TypeAttrMapping").contains("Part,Weight|VPMReference,PLMEntity.V_description\nAttribute Weight not found"));
		assertTrue(messages(wrong, "VPLMInteg-TypeDefaultPolicy").contains("Part,EC Part\nUnexpected separator , (syntax TypePipePolicy)"));
		assertTrue(messages(wrong, "VPLMInteg-TypeDefaultVault").contains("Part|eService Production,vplm\nUnexpected separator , (syntax TypePipeVault)"));
	}

	@Test
	void namesTheMissingAttributeOfEitherSideUnderTheAttributeOfTheLine() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeAttrMapping", "Part,$$Description$$|VPMReference,Quantity",
				"VPLMInteg-RelationAttrMapping", "EBOM,Find Number|VPMInstance,PLMReference.V_order",
				"VPLMInteg-VPMToMxRelationAttrMapping", "VPMInstance,PLMReference.V_order|EBOM,Find Number",
				"VPLMInteg-TypeDefaultRevision", "Part|A,B");

		// Each side of an attribute line is checked against its own type or relationship; the
		// VPM-to-ENG relation line words its error as Type VPMInstance.
		assertEquals(4, result.get("Validator Error Count"), result.toString());
		assertEquals(List.of("Part,$$Description$$|VPMReference,Quantity\nType VPMReference has no attribute Quantity"),
				result.get("VPLMInteg-TypeAttrMapping"));
		assertEquals(List.of("EBOM,Find Number|VPMInstance,PLMReference.V_order\nRelationship VPMInstance has no attribute PLMReference.V_order"),
				result.get("VPLMInteg-RelationAttrMapping"));
		assertEquals(List.of("VPMInstance,PLMReference.V_order|EBOM,Find Number\nType VPMInstance has no attribute PLMReference.V_order"),
				result.get("VPLMInteg-VPMToMxRelationAttrMapping"));
		// Unlike the other messages, the syntax message ends with a newline, and the exact
		// comparison includes it.
		assertEquals(List.of("Part|A,B\nUnexpected separator , (syntax TypePipeRevision)\n"), result.get("VPLMInteg-TypeDefaultRevision"));
	}

	@Test
	void reportsCrossMapMistakesOfLinesTheFirstPassFoundRight() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference",
				"VPLMInteg-TypeClassMapping", "Part|PartSynchronizer",
				"VPLMInteg-TypeAttrMapping", "Products,Marketing Name|VPMReference,PLMEntity.V_description\nPart,$$Description$$|VPMRepReference,PLMEntity.V_description",
				"VPLMInteg-RelationMapping", "EBOM|VPLMInteg-VPLMProjection,VPMInstance",
				"VPLMInteg-RelationAttrMapping", "EBOM,Find Number|VPMRepInstance,PLMEntity.V_description",
				"VPLMInteg-VPMToMxRelationMapping", "VPMInstance|VPLMInteg-VPLMProjection,EBOM",
				"VPLMInteg-VPMToMxRelationAttrMapping", "VPMRepInstance,PLMEntity.V_description|EBOM,Find Number");

		// Each line passes the first pass on its own; the four errors come from matching attribute
		// lines against the type and relationship mappings. The ENG-to-VPM relation attribute
		// error is filed under VPLMInteg-RelationMapping.
		assertEquals(4, result.get("Validator Error Count"), result.toString());
		// Set.copyOf makes the check independent of the order of the two messages.
		assertEquals(Set.of("Products,Marketing Name|VPMReference,PLMEntity.V_description\nNo type mapping from Products to VPMReference",
				"Part,$$Description$$|VPMRepReference,PLMEntity.V_description\nNo type mapping from Part to VPMRepReference"),
				Set.copyOf((List<?>) result.get("VPLMInteg-TypeAttrMapping")));
		assertEquals(List.of("VPMRepInstance,PLMEntity.V_description|EBOM,Find Number\nNo relationship mapping from VPMRepInstance to EBOM"),
				result.get("VPLMInteg-VPMToMxRelationAttrMapping"));
		assertEquals(List.of("EBOM,Find Number|VPMRepInstance,PLMEntity.V_description\nNo relationship mapping from EBOM to VPMRepInstance"),
				result.get("VPLMInteg-RelationMapping"));
	}

	@Test
	void requiresASynchronizerClassForEachMappedType() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference");

		// A mapped type with no TypeClassMapping line is one error, filed under its TypeMapping
		// line.
		assertEquals(1, result.get("Validator Error Count"), result.toString());
		assertEquals(List.of("Part|Part Specification,VPMReference\nNo synchronizer class defined for type Part"),
				result.get("VPLMInteg-TypeMapping"));
	}

	@Test
	void requiresTheDefaultRevisionToBeTheFirstOfTheDefaultPolicyFoundThroughTheBaseType() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference",
				"VPLMInteg-TypeClassMapping", "Part|PartSynchronizer", "VPLMInteg-TypeDefaultPolicy", "Part|EC Part\nPLMCoreReference|VPLM_SMB",
				"VPLMInteg-TypeDefaultRevision", "Part|A\nPLMCoreReference|B");

		// VPMReference has no default policy or revision line of its own, so the PLMCoreReference
		// lines apply through the base type, and B fails against VPLM_SMB.
		assertEquals(1, result.get("Validator Error Count"), result.toString());
		assertEquals(List.of("Part|Part Specification,VPMReference\nRevision B of VPMReference is not the first revision of policy VPLM_SMB"),
				result.get("VPLMInteg-TypeMapping"));
	}

	@Test
	void checksTypeAttributeLinesAgainstTheTypeMappingOfTheirDirectionAndTheTypesAttributes() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference",
				"VPLMInteg-VPMToMxTypeMapping", "VPMReference|Part Specification,Part",
				"VPLMInteg-TypeClassMapping", "Part|PartSynchronizer\nVPMReference|ReferenceSynchronizer",
				"VPLMInteg-TypeAttrMapping", "Part,$$Description$$|VPMReference,PLMEntity.V_description\nPart,PLMEntity.V_usage|VPMReference,PLMEntity.V_usage",
				"VPLMInteg-VPMToMxTypeAttrMapping", "VPMReference,PLMEntity.V_description|Part,$$Description$$");

		// Only the V_usage line fails; the VPM-to-ENG line is checked against VPMToMxTypeMapping,
		// passes, and gets no key.
		assertEquals(1, result.get("Validator Error Count"), result.toString());
		assertFalse(result.containsKey("VPLMInteg-VPMToMxTypeAttrMapping"), result.toString());
		List<?> messages = (List<?>) result.get("VPLMInteg-TypeAttrMapping");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).toString().startsWith("Part,PLMEntity.V_usage|VPMReference,PLMEntity.V_usage\n"), messages.toString());
	}

	@Test
	void requiresTheTypeOnTheFromSideOfTheRelationshipToExpand() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeRelationToExpand", "Part|EBOM\nPart|VPMInstance");

		// EBOM passes for Part; VPMInstance, which does not have Part on its from side, is the
		// single error.
		assertEquals(1, result.get("Validator Error Count"), result.toString());
		assertEquals(List.of("Part|VPMInstance\nType Part is not on the from side of relationship VPMInstance"), result.get("VPLMInteg-TypeRelationToExpand"));
	}

	@Test
	void acceptsATypeClassLineListingSeveralClasses() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-TypeMapping", "Part|Part Specification,VPMReference",
				"VPLMInteg-TypeClassMapping", "Part|PartSynchronizer,PartSyncSynchronizer,PartCheckSynchronizer");

		// Several comma-separated classes on the right of a class line are accepted, and no key is
		// reported.
		assertEquals(0, result.get("Validator Error Count"), result.toString());
		assertEquals(0, result.get("Validator Warning Count"), result.toString());
		assertFalse(result.containsKey("VPLMInteg-TypeClassMapping"), result.toString());
	}

	@Test
	void keepsAVpmToEngTypeLineWhoseOnlyProblemIsAWarning() throws Exception {
		Map<?, ?> result = validate("VPM", "VPLMInteg-VPMToMxTypeMapping", "Products|Part Specification,Part",
				"VPLMInteg-TypeClassMapping", "Products|ProductsSynchronizer");

		// Products not being a VPM type counts only as a warning, yet the line is still listed,
		// with a Warning: prefix.
		assertEquals(0, result.get("Validator Error Count"), result.toString());
		assertEquals(1, result.get("Validator Warning Count"), result.toString());
		assertEquals(List.of("Products|Part Specification,Part\nWarning: Products is not a VPM type"), result.get("VPLMInteg-VPMToMxTypeMapping"));
	}
}
