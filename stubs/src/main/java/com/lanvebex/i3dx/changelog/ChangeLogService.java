// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog;

import java.util.*;

import com.lanvebex.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.event.Event;

import matrix.db.Context;
import matrix.db.Select;
import matrix.db.Store;

/**
 * The change log: rows of Store.tables "ChangeLog", one per event (an operation on an object or a connection).
 * Authoring stand-ins call {@link #log} after each operation; rows are written while a change is set on the context.
 */
public class ChangeLogService {

    public static final String TABLE = "ChangeLog";

    /** Open user facts of each context: {name, master row id}. */
    private static final Map<Context, Deque<String[]>> USERFACTS = Collections.synchronizedMap(new WeakHashMap<>());

    public ChangeLogService() { }

    /** Writes the events of the user facts as change-log rows and gives them back as a scope. */
    public Scope logUserfacts(Context context, List<Userfact> userfacts) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Userfact fact : userfacts) {
            String master = UUID.randomUUID().toString();
            for (Event ev : fact.getEvents()) {
                Map<String, String> row = newRow(context, fact.getType().name(), master, ev.getOperation());
                describe(row, "Target", pid(ev.getPLMID()), context);
                describe(row, "Owner", pid(ev.getOwnerPLMID()), context);
                describe(row, "InstanceOf", pid(ev.getInstanceOfPLMID()), context);
                describe(row, "DerivedFrom", pid(ev.getCreatedFrom()), context);
                row.put("operationData", fact.getUserData());
                rows.add(row);
            }
        }
        return new Scope(rows);
    }

    /** Opens a user fact: the rows logged until {@link #endUserfact} carry its name and one master row id. */
    public static void beginUserfact(Context context, String name) {
        USERFACTS.computeIfAbsent(context, c -> new ArrayDeque<>()).push(new String[] { name, UUID.randomUUID().toString() });
    }

    public static void endUserfact(Context context) {
        Deque<String[]> open = USERFACTS.get(context);
        if (open != null && !open.isEmpty()) open.pop();
    }

    /**
     * Records one authoring operation (Create, Delete, Update, NewVersion, NewMinorVersion, Clone, Revise ...) on an
     * element when a change is set on the context; call it while the element still exists (before a deletion).
     * derivedFrom is the element the target was made from, or null.
     */
    public static void log(Context context, String operation, Store.Elem target, Store.Elem derivedFrom) {
        if (target == null || ChangeActionServices.getActiveChange(context).isEmpty()) return;
        Deque<String[]> open = USERFACTS.get(context);
        String[] fact = open == null || open.isEmpty() ? new String[] { "", UUID.randomUUID().toString() } : open.peek();
        Map<String, String> row = newRow(context, fact[0], fact[1], operation);
        describe(row, "Target", target.physicalid, context);
        if (target instanceof Store.Conn) {
            Store.Conn c = (Store.Conn) target;
            describe(row, "Owner", physicalId(c.from), context);
            describe(row, "InstanceOf", physicalId(c.to), context);
        }
        if (derivedFrom != null) describe(row, "DerivedFrom", derivedFrom.physicalid, context);
    }

    private static String pid(PLM_ID id) {
        return id == null ? "" : id.getPhysicalId();
    }

    private static String physicalId(String id) {
        Store.Elem e = Store.db().find(id);
        return e == null ? "" : e.physicalid;
    }

    /** A new row of the table, stamped with the active change, the transaction and the time. */
    private static Map<String, String> newRow(Context context, String userfact, String master, String operation) {
        Store db = Store.db();
        synchronized (db) {
            List<Map<String, String>> table = db.tables.computeIfAbsent(TABLE, k -> new ArrayList<>());
            int order = 0;
            for (Map<String, String> r : table) order = Math.max(order, Integer.parseInt(r.get("order")));
            Map<String, String> row = new LinkedHashMap<>();
            row.put("rowuuid", UUID.randomUUID().toString());
            row.put("mrowuuid", master);
            row.put("ActionPhysicalId", ChangeActionServices.getActiveChange(context));
            row.put("userfactName", userfact);
            for (String role : new String[] { "Target", "Owner", "InstanceOf", "DerivedFrom" }) describe(row, role, "", context);
            row.put("operation", operation);
            row.put("operationData", "");
            row.put("order", Integer.toString(order + 1));
            row.put("CompCES", context.getCEStamp());
            String now = Store.formatDate(new Date());
            row.put("modificationDate", now);
            row.put("modified", now);
            row.put("originated", now);
            table.add(row);
            return row;
        }
    }

    /** Fills the columns of one role (Target, Owner, InstanceOf, DerivedFrom) from the element with that physical id. */
    private static void describe(Map<String, String> row, String role, String physicalId, Context context) {
        Store.Elem e = physicalId.isEmpty() ? null : Store.db().find(physicalId);
        String kindOf = e == null ? "" : e.isObject() ? "1" : "2";
        row.put(role + "PhysicalId", physicalId);
        row.put(role + "LogicalId", e == null ? physicalId : first(Select.value(context, e, "logicalid"), physicalId));
        row.put(role + "MajorId", e == null ? physicalId : first(Select.value(context, e, "majorid"), physicalId));
        row.put(role + "Type", e == null ? "" : e.type);
        row.put(role + "TypeKindOf", kindOf);
    }

    private static String first(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
