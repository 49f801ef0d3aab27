// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.commit;

import java.util.ArrayList;
import java.util.List;

/** Result of a session flush: the records of the entities that failed. */
public class CommitReport {
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    private final List<CommitRecord> errors;

    public CommitReport(List<CommitRecord> errors) {
        this.errors = new ArrayList<>(errors);
    }

    public String getGlobalStatus() { return errors.isEmpty() ? SUCCEEDED : FAILED; }

    public CommitRecord[] getErrorRecords() { return errors.toArray(new CommitRecord[0]); }

    public String getErrorCode() { return errors.isEmpty() ? "0" : errors.get(0).getErrorCode(); }

    public String getSeverity() { return errors.isEmpty() ? "0" : "3"; }

    /** One line a failed entity: its PLMID and what went wrong. */
    public String[] getGlobalDiagParams() {
        String[] p = new String[errors.size()];
        for (int i = 0; i < p.length; i++) p[i] = errors.get(i).getPLMObjectIdentifier() + ": " + errors.get(i).getDebugInfos();
        return p;
    }
}
