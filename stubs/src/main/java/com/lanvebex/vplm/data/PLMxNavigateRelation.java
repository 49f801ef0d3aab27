// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data;

/**
 * One step of a navigation. Code 0: the elements of type {@code target} owned by entities of type
 * {@code source}. Code 20: kept when their semantic relation {@code source} (role {@code target}, if
 * given) points to the start entity; "IsInstanceOf" means an instance of the start entity.
 */
public class PLMxNavigateRelation {
    private final String source, target;

    /** depth: how deep the platform may look for the step; the stand-in navigates one level. */
    public PLMxNavigateRelation(int code, String source, String target, int depth) {
        this.source = source;
        this.target = target;
    }

    public PLMxNavigateRelation(int code, String source, String target) {
        this(code, source, target, 1);
    }

    public String getSource() { return source; }
    public String getTarget() { return target; }
}
