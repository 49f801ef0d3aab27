/*
 * Checks what the "syncRequest" job returns for an id: a list of objects followed by a parameter
 * map, compared as one string. The request helper builds a PLMBOMSyncRequest whose description
 * holds "&"-separated key=value pairs. The request owns a PLMBOMSyncConnection, which points at
 * VPM references through PLMSemanticRelation connections. For a request or one of its inputs, the
 * job gives the references of the Reference relations and adds SYNC_REQ_OID. For any other object,
 * it gives the object itself with the parameters passed in the call.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J19: the objects a BOM sync request gives to synchronize. */
class SyncRequestTest {

	private static String request(Start start, String name, String description, String... pointed) throws Exception {
		// The description carries the request's parameters, such as "mode=full&lvl=2", which come
		// back split into the map.
		start.line("add bus VPLMtyp/PLMBOMSyncRequest " + name + " A policy VPLM_SMB vault vplm PLMEntity.V_description \"" + description + "\"");
		start.line("add bus PLMBOMSyncConnection C-" + name + " A policy VPLM_SMB vault vplm");
		start.line("connect bus VPLMtyp/PLMBOMSyncRequest " + name + " A relationship VPLMrel/PLMConnection/V_Owner to PLMBOMSyncConnection C-" + name + " A");
		for (String p : pointed) {
			start.line("add bus VPMReference " + p + " A policy VPLM_SMB vault vplm");
			// Role Input with semantic Reference is the kind of relation whose target the job
			// returns.
			start.line("connect bus PLMBOMSyncConnection C-" + name + " A relationship PLMSemanticRelation to VPMReference " + p
					+ " A PLMSemanticRelation.role Input PLMSemanticRelation.semantic Reference");
		}
		// The job is called with the request's physical id.
		return Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPLMtyp/PLMBOMSyncRequest", name, "A", "physicalid").trim();
	}

	@Test
	void aRequestGivesThePointedObjectsAndItsContextParameters() throws Exception {
		Start start = new Start();
		String request = request(start, "REQ-1", "mode=full&lvl=2", "PRD-1", "PRD-2");
		start.line("add bus VPMReference PRD-3 A policy VPLM_SMB vault vplm");
		// A relation with semantic Context is not returned as an object to synchronise.
		start.line("connect bus PLMBOMSyncConnection C-REQ-1 A relationship PLMSemanticRelation to VPMReference PRD-3 A PLMSemanticRelation.semantic Context");

		// SYNC_REQ_OID names the request by type, name and revision, next to the keys parsed from
		// its description.
		assertEquals("[VPMReference PRD-1 A, VPMReference PRD-2 A] {SYNC_REQ_OID=VPLMtyp/PLMBOMSyncRequest REQ-1 A, lvl=2, mode=full}",
				start.run("syncRequest", request));
		// only the "Reference" relations give objects; the request is consumed: its connection no longer points anywhere
		assertEquals("", Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "PLMBOMSyncConnection", "C-REQ-1", "A",
				"from[PLMSemanticRelation].to.name").trim());
	}

	@Test
	void anyOtherObjectIsSynchronizedItselfWithTheParametersOfTheCall() throws Exception {
		Start start = new Start();
		start.line("add bus VPMReference PRD-1 A policy VPLM_SMB vault vplm");
		String product = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPMReference", "PRD-1", "A", "physicalid").trim();

		// A plain reference is returned as itself, and the third argument supplies the parameters
		// because there is no request description.
		assertEquals("[VPMReference PRD-1 A] {lvl=1, mode=check}", start.run("syncRequest", product, "mode=check&lvl=1"));
	}

	@Test
	void aRequestPointingAtNothingIsAnError() throws Exception {
		Start start = new Start();
		// No pointed objects are given, so the connection has no PLMSemanticRelation.
		String request = request(start, "REQ-2", "mode=full");

		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("syncRequest", request));
		assertEquals("No object to synchronise found for VPLMtyp/PLMBOMSyncRequest REQ-2 A", e.getMessage());
	}

	@Test
	void anInputGivesTheObjectsOfItsRequestLeavingOutARelationWithoutSemantic() throws Exception {
		Start start = new Start();
		request(start, "REQ-3", "mode=full", "PRD-1");
		start.line("add bus VPMReference PRD-2 A policy VPLM_SMB vault vplm");
		start.line("add bus VPLMtyp/PLMBOMSyncInput IN-1 A policy VPLM_SMB vault vplm");
		start.line("connect bus VPLMtyp/PLMBOMSyncRequest REQ-3 A relationship VPLMrel/PLMConnection/V_Owner to VPLMtyp/PLMBOMSyncInput IN-1 A");
		// This relation has a role but no semantic, so it is left out. The result holds only the
		// owning request's PRD-1 and parameters.
		start.line("connect bus VPLMtyp/PLMBOMSyncInput IN-1 A relationship PLMSemanticRelation to VPMReference PRD-2 A PLMSemanticRelation.role Input");
		String input = Mql.run(start.getContext(), "print bus $1 $2 $3 select $4 dump", "VPLMtyp/PLMBOMSyncInput", "IN-1", "A", "physicalid").trim();

		assertEquals("[VPMReference PRD-1 A] {SYNC_REQ_OID=VPLMtyp/PLMBOMSyncRequest REQ-3 A, mode=full}", start.run("syncRequest", input));
	}

	@Test
	void anIdThatNamesNoObjectIsTheErrorTheEngineGives() throws Exception {
		Start start = new Start();

		// The refusal uses the same message as the sync engine for an unknown id.
		VPLMIntegException e = assertThrows(VPLMIntegException.class, () -> start.run("syncRequest", "FEDCBA9876543210FEDCBA9876543210"));
		assertEquals("Entity 'FEDCBA9876543210FEDCBA9876543210' does not exist", e.getMessage());
	}
}
