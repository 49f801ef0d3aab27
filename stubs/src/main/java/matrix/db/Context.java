// Stand-in for the host PLM platform API: a user's session on the in-memory database (Store).
package matrix.db;

import com.calnera.jdl.MatrixSession;
import java.io.File;
import java.util.*;
import matrix.util.MatrixException;

public class Context {
    public static final String SUPER_USER = "User Agent";
    private static long stamps;

    private String user = SUPER_USER, password = "", role = "", vault = "vplm", application = "", locale = "en";
    private final Map<String, String> customData = new HashMap<>();
    private final Deque<String[]> pushed = new ArrayDeque<>();
    private final Map<String, Context> frames = new HashMap<>();
    private Store.Snapshot snapshot;
    private String ceStamp = "";
    private boolean trace;

    public Context() { }

    public Context(String user, String role) {
        this.user = user;
        if (role != null) this.role = role;
    }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role == null ? "" : role; }
    public void resetRole(String role) throws MatrixException { setRole(role); }
    public String getVault() { return vault; }
    public void setVault(String vault) { this.vault = vault; }
    public String getApplication() throws MatrixException { return application; }
    public void setApplication(String application) throws MatrixException { this.application = application; }
    public Locale getLocale() { return Locale.forLanguageTag(locale); }

    /** Logs on again as the given user in the given vault. */
    public void resetContext(String user, String password, String vault) throws MatrixException {
        this.user = user;
        this.password = password == null ? "" : password;
        if (vault != null) this.vault = vault;
    }

    public MatrixSession getSession() { return new MatrixSession(this); }

    /** A context of the same user and role kept under the name, on the same database. */
    public Context getFrameContext(String name) throws MatrixException {
        return frames.computeIfAbsent(name, n -> {
            Context c = new Context(user, role);
            c.vault = vault; c.application = application; c.locale = locale; c.trace = trace;
            return c;
        });
    }

    /** True when the user (or the security context role in use) is assigned the role or group. */
    public boolean isAssigned(String roleOrGroup) {
        if (roleOrGroup == null) return false;
        if (roleOrGroup.equals(role) || roleOrGroup.equals(roleName(role))) return true;
        Store.UserDef u = Store.db().users.get(user);
        if (u == null) return false;
        for (String a : u.assignments)
            for (String r = a; r != null; ) {
                if (r.equals(roleOrGroup)) return true;
                Store.UserDef d = Store.db().users.get(r);
                r = d == null || r.equals(d.parent) ? null : d.parent;
            }
        return false;
    }

    /** The plain role of a security context "ctx::Role.Organization.Project". */
    static String roleName(String role) {
        if (role == null) return "";
        String r = role.startsWith("ctx::") ? role.substring(5) : role;
        int dot = r.indexOf('.');
        return dot > 0 ? r.substring(0, dot) : r;
    }

    public String getCustomData(String key) { return customData.get(key); }
    public void setCustomData(String key, String value) throws MatrixException { customData.put(key, value); }
    public void removeFromCustomData(String key) throws MatrixException { customData.remove(key); }

    /** Starts a transaction: the state of the database is kept to be put back on abort. */
    public void start(boolean update) throws MatrixException {
        if (snapshot != null) return;
        snapshot = Store.db().snapshot();
        synchronized (Context.class) { ceStamp = "CES" + (++stamps) + "." + System.currentTimeMillis(); }
    }
    public void commit() throws MatrixException { snapshot = null; }
    public void abort() throws MatrixException {
        if (snapshot != null) Store.db().restore(snapshot);
        snapshot = null;
    }
    public boolean isTransactionActive() { return snapshot != null; }

    /** 0: no transaction, 1: update transaction (3 would be a transaction being aborted). */
    public int getTransactionType() throws MatrixException { return snapshot == null ? 0 : 1; }

    /** The stamp of the current (or last) transaction, written in the change log. */
    public String getCEStamp() { return ceStamp; }

    /** Seconds since the epoch. */
    public int getServerTime() { return (int) (System.currentTimeMillis() / 1000); }

    /** Runs the next commands as the super user until pop. */
    public void pushUser() {
        pushed.push(new String[]{user, role, vault});
        user = SUPER_USER;
        role = "";
    }
    public void popUser() {
        if (pushed.isEmpty()) return;
        String[] p = pushed.pop();
        user = p[0]; role = p[1]; vault = p[2];
    }

    /** The user's workspace, relative to the server's temporary folder. */
    public String getWorkspacePath() { return "workspace" + File.separator + user.replaceAll("[^A-Za-z0-9_.-]", "_"); }

    /** Creates the workspace folder and gives its full path. */
    public String createWorkspace() {
        File dir = new File(System.getProperty("java.io.tmpdir"), getWorkspacePath());
        dir.mkdirs();
        return dir.getPath();
    }

    public boolean checkTrace(String type) { return trace; }
    public void printTrace(String type, String text) throws MatrixException { if (trace) System.err.println(type + ": " + text); }
}
