// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.commit;

/** What the flush found about one entity. */
public class CommitRecord {
    private final String status, plmid, debugInfos, errorCode;

    public CommitRecord(String status, String plmid, String debugInfos, String errorCode) {
        this.status = status;
        this.plmid = plmid;
        this.debugInfos = debugInfos;
        this.errorCode = errorCode;
    }

    public String getStatus() { return status; }
    public String getPLMObjectIdentifier() { return plmid; }
    public String getDebugInfos() { return debugInfos; }
    public String getErrorCode() { return errorCode; }
    public String getSeverity() { return CommitReport.SUCCEEDED.equals(status) ? "0" : "3"; }
    public String getErrorCatalog() { return "PLMModeler"; }
}
