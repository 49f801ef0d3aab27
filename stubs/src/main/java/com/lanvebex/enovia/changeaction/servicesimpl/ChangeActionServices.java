// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.servicesimpl;

import java.util.*;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Change actions are objects of type "Change Action". The change set on a context is kept per context; while one
 * is set, authoring adds change-log rows for it (see com.lanvebex.i3dx.changelog.ChangeLogService.log).
 * Change control of an object: the interface "Change Control" and its attribute "Change Id".
 */
public class ChangeActionServices implements IChangeActionServices {

    public static final String TYPE_CHANGE_ACTION = "Change Action";
    public static final String INTERFACE_CHANGE_CONTROL = "Change Control";
    public static final String ATTRIBUTE_CHANGE_ID = "Change Id";

    /** Change set on each context: {physical id, stamp of the transaction it is set on, or null for the context}. */
    private static final Map<Context, String[]> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    public ChangeActionServices() { }

    /** Physical id of the change set on the context (or on its transaction, while it runs), "" when none. */
    public static String getActiveChange(Context context) {
        String[] set = context == null ? null : ACTIVE.get(context);
        if (set == null) return "";
        if (set[1] != null && !(context.isTransactionActive() && set[1].equals(context.getCEStamp()))) return "";
        return set[0];
    }

    public Map<String, String> getChangeControlFromPidList(Context context, List<String> physicalIds) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pid : physicalIds) {
            Store.Obj o = Store.db().obj(pid);
            String control;
            if (o == null) control = "NA";
            else if (!o.interfaces.contains(INTERFACE_CHANGE_CONTROL)) control = "NONE";
            else {
                String id = o.attrs.getOrDefault(ATTRIBUTE_CHANGE_ID, "");
                Store.Obj change = Store.db().obj(id);
                control = id.isEmpty() ? "ANY" : change == null ? id : change.physicalid;
            }
            result.put(pid, control);
        }
        return result;
    }

    public String getActiveChangeOnContext(Context context) throws Exception {
        return getActiveChange(context);
    }

    /** Sets the change on the running transaction (on the context when none runs). */
    public void setChangeOnTransaction(Context context, String changeId) throws Exception {
        String stamp = context.isTransactionActive() ? context.getCEStamp() : null;
        ACTIVE.put(context, new String[] { changeAction(changeId).physicalid, stamp });
    }

    public void unsetChangeOnTransaction(Context context) throws Exception {
        ACTIVE.remove(context);
    }

    /** Sets the change on the context, for its next transactions too. */
    public void workUnderChange(Context context, String changeId) throws Exception {
        ACTIVE.put(context, new String[] { changeAction(changeId).physicalid, null });
    }

    public IChangeAction retrieveChangeActionFromDatabase(Context context, String changeId) throws Exception {
        return new ChangeAction(changeAction(changeId));
    }

    /** The change action with this id or physical id; an exception when there is none. */
    static Store.Obj changeAction(String changeId) throws Exception {
        Store.Obj o = Store.db().obj(changeId);
        if (o == null || !Store.db().isKindOf(o.type, TYPE_CHANGE_ACTION))
            throw new Exception("No change action " + changeId);
        return o;
    }
}
