// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.lanvebex.vplm.commit.CommitRecord;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Context;
import matrix.db.Store;

/**
 * The modeler session of a context (one per context). getModeler instantiates the named modeler class and
 * attaches the session; flushSession checks what the session's operations wrote.
 */
public class PLMCoreModelerSession {

    private static final Map<Context, PLMCoreModelerSession> SESSIONS = new WeakHashMap<>();

    private final Context context;
    private final Map<String, IPLMCoreAbstractModeler> modelers = new HashMap<>();
    private final Set<String> touched = new LinkedHashSet<>();

    private PLMCoreModelerSession(Context context) {
        this.context = context;
    }

    public static synchronized PLMCoreModelerSession getPLMCoreModelerSession(Context context) {
        return SESSIONS.computeIfAbsent(context, PLMCoreModelerSession::new);
    }

    public static PLMCoreModelerSession getPLMCoreModelerSessionFromContext(Context context) throws PLMxModelerException {
        if (context == null) throw new PLMxModelerException("No context for a modeler session");
        return getPLMCoreModelerSession(context);
    }

    public Context getContext() {
        return context;
    }

    /** Starts the session: nothing written yet for the next flush. */
    public void openSession() {
        touched.clear();
    }

    /** Marks an element written in this session, for the next flush. */
    public void touch(String id) {
        touched.add(id);
    }

    /** Checks the entities written since the last flush: an instance must still have both its ends. */
    public CommitReport flushSession() throws PLMxModelerException {
        if (context == null) throw new PLMxModelerException("Session without context");
        List<CommitRecord> errors = new ArrayList<>();
        for (String id : touched) {
            Store.Elem e = Store.db().find(id);
            if (e instanceof Store.Conn) {
                Store.Conn c = (Store.Conn) e;
                if (Store.db().find(c.from) == null || Store.db().find(c.to) == null)
                    errors.add(new CommitRecord(CommitReport.FAILED, PLMIDService.plmidOf(c), "Instance " + c.physicalid + " has lost an end", "PLM_SystemPb"));
            }
        }
        touched.clear();
        return new CommitReport(errors);
    }

    public void commitSession(boolean release) throws PLMxModelerException {
        CommitReport report = flushSession();
        if (!CommitReport.SUCCEEDED.equals(report.getGlobalStatus())) throw new PLMxModelerException("Commit failed: " + String.join("; ", report.getGlobalDiagParams()));
        if (release) modelers.clear();
    }

    public void closeSession(boolean release) {
        touched.clear();
        if (release) modelers.clear();
    }

    /** The modeler of the given class, made once a session; the session is attached to it. */
    public IPLMCoreAbstractModeler getModeler(String className) throws PLMxModelerException {
        IPLMCoreAbstractModeler m = modelers.get(className);
        if (m != null) return m;
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            if (o instanceof PLMCoreAbstractModeler) ((PLMCoreAbstractModeler) o).setSession(this);
            m = (IPLMCoreAbstractModeler) o;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new PLMxModelerException(e);
        }
        modelers.put(className, m);
        return m;
    }

    public IPLMxCoreAccess getVPLMAccess() {
        return new IPLMxCoreAccess() {
            public PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean resolved) throws PLMxModelerException {
                if (reference == null || reference.elem() == null) throw new PLMxModelerException("Reference not found: " + reference);
                return reference;
            }

            public PLMxJResultSet getProperties(String plmid) {
                List<PLMxEntityDef> rows = new ArrayList<>();
                PLMxEntityDef def = PLMxEntityDef.of(PLMIDService.elemOf(plmid));
                if (def != null) rows.add(def);
                return new PLMxJResultSet(rows);
            }
        };
    }
}
