// Stand-in for the host PLM platform API: the revision sequence a Part starts with in a release phase.
package com.calnera.apps.engineering;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.Store;
import matrix.util.MatrixException;

public final class ReleasePhaseManager {
    private ReleasePhaseManager() { }

    /** The first revision of the Part policy whose property ReleasePhase (a comma list) names the phase. */
    public static String getRevisionSequenceForReleasePhase(Context ctx, String releasePhase) throws MatrixException {
        for (Store.PolicyDef p : Store.db().policies.values()) {
            String phases = p.properties.get("ReleasePhase");
            if (phases != null && java.util.Arrays.asList(phases.split("\\s*,\\s*")).contains(releasePhase))
                return new Policy(p.name).getFirstInSequence(ctx);
        }
        throw new MatrixException("No revision sequence for release phase '" + releasePhase + "'");
    }
}
