// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.servicesimpl;

import java.util.*;

import com.lanvebex.enovia.changeaction.interfaces.*;
import com.lanvebex.i3dx.changelog.ChangeLogService;

import matrix.db.Context;
import matrix.db.Store;

/**
 * A change action. Proposed changes: its connections "Proposed Activities" to the objects it is to change
 * (attribute "Requested Change": the change asked, "Proposed Operations": comma-separated planned operations).
 * Realized changes: the change-log rows written under it, grouped by the object they changed.
 */
class ChangeAction implements IChangeAction {

    static final String REL_PROPOSED = "Proposed Activities";
    static final String ATTR_REQUESTED = "Requested Change";
    static final String ATTR_OPERATIONS = "Proposed Operations";

    private final Store.Obj ca;

    ChangeAction(Store.Obj ca) { this.ca = ca; }

    public List<IProposedChanges> getProposedChanges(Context context) throws Exception {
        List<IProposedChanges> changes = new ArrayList<>();
        for (Store.Conn c : Store.db().connections(ca.id, true)) {
            Store.Elem target = Store.db().find(c.to);
            if (!Store.db().isKindOf(c.type, REL_PROPOSED) || target == null) continue;
            List<IProposedActivity> activities = new ArrayList<>();
            for (String op : c.attrs.getOrDefault(ATTR_OPERATIONS, "").split(",")) {
                if (op.isBlank()) continue;
                Operation operation = new Operation(op.trim(), target.physicalid);
                activities.add(() -> operation);
            }
            Operation requested = new Operation(c.attrs.getOrDefault(ATTR_REQUESTED, ""), target.physicalid);
            changes.add(new IProposedChanges() {
                public List<IProposedActivity> getActivites() { return activities; }
                public IOperation getProposedOperation() { return requested; }
            });
        }
        return changes;
    }

    public List<IRealizedChange> getRealizedChanges(Context context) throws Exception {
        Map<String, List<IRealizedActivity>> byWhere = new LinkedHashMap<>();
        for (Map<String, String> row : Store.db().tables.getOrDefault(ChangeLogService.TABLE, List.of())) {
            if (!ca.physicalid.equals(row.get("ActionPhysicalId"))) continue;
            RealizedActivity a = new RealizedActivity(row);
            byWhere.computeIfAbsent(a.getWherePhysicalId(), k -> new ArrayList<>()).add(a);
        }
        List<IRealizedChange> changes = new ArrayList<>();
        for (List<IRealizedActivity> activities : byWhere.values()) changes.add(() -> activities);
        return changes;
    }

    private record Operation(String name, String targetPid) implements IOperation {
        public String getOperationName() { return name; }
        public String getTargetPid() { return targetPid; }
    }
}
