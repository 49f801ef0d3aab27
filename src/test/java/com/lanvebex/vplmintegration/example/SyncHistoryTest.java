/*
 * Reads the synchronisation time of a Part Specification mapping connection. It is read once
 * directly through VPLMIntegSynchronizationHistory before any sync, and again from what the
 * "syncHistory" job returns after it. The first read must be null, and the second must fall
 * between the start of the job and the moment after it.
 */
package com.lanvebex.vplmintegration.example;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.vplmintegration.util.VPLMIntegSynchronizationHistory;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;

import java.util.Date;

import matrix.db.Context;
import matrix.db.Mql;
import org.junit.jupiter.api.Test;

/** J25: the synchronisation timestamp of a mapping connection. */
class SyncHistoryTest {

	@Test
	void updatesThenReadsTheTimestampOfAMappingConnection() throws Exception {
		Start start = new Start();
		start.line("add bus Part P-1 A policy \"EC Part\" vault \"eService Production\"");
		start.line("add bus VPMReference R-1 A policy VPLM_SMB vault vplm");
		start.line("connect bus Part P-1 A relationship \"Part Specification\" to VPMReference R-1 A");
		Context context = start.getContext();
		// The fixture has a single Part Specification connection, so this query returns one
		// physical id.
		String mapping = Mql.run(context, "query connection type $1 select $2 dump", "Part Specification", "physicalid").trim();
		// A mapping never synchronised has no last time.
		assertNull(new VPLMIntegSynchronizationHistory(context, new VPLMBusConnection(context, mapping)).getLastSynchronizeTime(context));

		// The lower bound is rounded down to the whole second, so a time stored without
		// milliseconds still passes. For example, 1234567 ms becomes 1234000.
		Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
		Date synchronizedAt = (Date) start.run("syncHistory", mapping);

		assertNotNull(synchronizedAt);
		// On failure, the message shows the returned time.
		assertTrue(!synchronizedAt.before(before) && !synchronizedAt.after(new Date()), synchronizedAt.toString());
	}
}
