/*
 * Checks the mappedObject, mappedObjects and rightVersionPart operations; the first two take a
 * source side and a target side (MATRIX or VPLM) and then an object id. The fixture maps both P-1
 * A and P-1 B to R-1 A through Part Specification. The lookup from the product therefore yields
 * both Parts, while rightVersionPart picks P-1 A. Results are compared through toString, which
 * shows type, name and revision.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J23: the mapped objects of an object, both ways, and the Part version mapped right to a product. */
class MappingLookupTest {

	/**
	 * Built in the constructor; JUnit makes a new instance for each test, so each test gets its
	 * own Start and fixture lines.
	 */
	private final Start start;

	MappingLookupTest() throws Exception {
		start = new Start();
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus Part P-1 B policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-1 A policy VPLM_SMB vault vplm");
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		start.line("connect bus Part P-1 B relationship \"Part Specification\" to VPMReference R-1 A");
	}

	private String id(String type, String name, String revision) throws Exception {
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", type, name, revision, "id").trim();
	}

	/**
	 * Collects the toString values into a sorted set, so the comparison ignores the order and
	 * duplicates of the returned collection.
	 */
	private static Set<String> names(Object objects) {
		Set<String> names = new TreeSet<>();
		for (Object object : (Collection<?>) objects) {
			names.add(object.toString());
		}
		return names;
	}

	@Test
	void findsTheMappedObjectsBothWaysAndThePartVersionMatchingTheProduct() throws Exception {
		String product = id("VPMReference", "R-1", "A");

		assertEquals("VPMReference R-1 A", String.valueOf(start.run("mappedObject", "MATRIX", "VPLM", id("Part", "P-1", "B"))));
		assertEquals(Set.of("VPMReference R-1 A"), names(start.run("mappedObjects", "MATRIX", "VPLM", id("Part", "P-1", "A"))));
		assertEquals(Set.of("Part P-1 A", "Part P-1 B"), names(start.run("mappedObjects", "VPLM", "MATRIX", product)));
		// R-1 is at revision A, so P-1 A is the matching version and its id is expected rather
		// than P-1 B's.
		assertEquals(id("Part", "P-1", "A"), start.run("rightVersionPart", product));
	}

	@Test
	void givesNoMappedObjectWithoutAMappingConnectionOrAnObject() throws Exception {
		start.line("add bus Part P-2 A policy \"EC Part\" vault \"eService Production\"");

		assertNull(start.run("mappedObject", "MATRIX", "VPLM", id("Part", "P-2", "A")));
		assertNull(start.run("mappedObjects", "MATRIX", "VPLM", id("Part", "P-2", "A")));
		// An id that names no object also yields null rather than an exception.
		assertNull(start.run("mappedObject", "MATRIX", "VPLM", "0123456789ABCDEF0123456789ABCDEF"));
	}

	@Test
	void givesNoPartWhenNoRevisionMatchesTheProductsMajorOrder() throws Exception {
		start.line("add bus Part P-3 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-3 A policy VPLM_SMB vault vplm");
		start.line("add bus VPMReference R-3 B policy VPLM_SMB vault vplm");
		start.line("connect bus Part P-3 A relationship \"Part Specification\" to VPMReference R-3 B");

		// P-3 A is mapped to R-3 B; revision A does not match B's major order, so no Part is
		// returned.
		assertNull(start.run("rightVersionPart", id("VPMReference", "R-3", "B")));
	}

	@Test
	void refusesAPartMappedToTwoProducts() throws Exception {
		start.line("add bus VPMReference R-2 A policy VPLM_SMB vault vplm");
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-2 A");

		// P-1 A is now mapped to both R-1 A and R-2 A, and choosing its version for R-1 A must
		// fail.
		Exception refused = assertThrows(Exception.class, () -> start.run("rightVersionPart", id("VPMReference", "R-1", "A")));
		assertTrue(refused.getMessage().contains("connected to multiple products"), refused.getMessage());
	}
}
