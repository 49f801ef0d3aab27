// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.servicesimpl;

import java.util.Map;
import java.util.Set;

import com.lanvebex.enovia.changeaction.interfaces.IBusinessObjectOrRelationshipObject;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedActivity;
import com.lanvebex.enovia.changeaction.interfaces.IRealizedOperation;

import matrix.db.BusinessObject;

/**
 * One operation realized under a change, read from its change-log row. On a connection (an instance) the operation
 * is Add (created), Cut or Replace (deleted), Modify (updated), done where its owner is; on an object it is Create,
 * Delete, Modify or the versioning operation logged (NewVersion, ...), done where the object (or its origin) is.
 * A row of a configured user fact (EvolveInstance, ConfiguredAdd, ...) is named after it.
 */
class RealizedActivity implements IRealizedActivity, IRealizedOperation {

    private static final Set<String> CONFIGURED = Set.of("EvolveInstance", "ConfiguredAdd", "ConfiguredDelete", "ConfiguredReplace");

    private final String name, changeId, where, before, beforeOwner, after, afterType, afterInstanceOfType;

    RealizedActivity(Map<String, String> row) {
        String op = row.get("operation"), fact = row.get("userfactName"), target = row.get("TargetPhysicalId");
        String owner = row.get("OwnerPhysicalId"), from = row.get("DerivedFromPhysicalId");
        boolean conn = "2".equals(row.get("TargetTypeKindOf")), delete = "Delete".equals(op);
        boolean plain = delete || "Create".equals(op) || "Update".equals(op);
        if (CONFIGURED.contains(fact)) name = fact;
        else if ("Create".equals(op)) name = conn ? "Add" : "Create";
        else if (delete) name = !conn ? "Delete" : "REPLACE".equals(fact) ? "Replace" : "Cut";
        else if ("Update".equals(op)) name = "Modify";
        else name = op;
        changeId = row.get("ActionPhysicalId");
        where = conn ? owner : (!plain && !from.isEmpty() ? from : target);
        before = delete ? target : from.isEmpty() ? null : from;
        beforeOwner = conn ? owner : null;
        after = delete ? null : target;
        afterType = after == null ? null : row.get("TargetType");
        afterInstanceOfType = after == null || !conn ? null : row.get("InstanceOfType");
    }

    public String getOperationName() { return name; }
    public String getOperation() { return name; }
    public String getChangeId() { return changeId; }
    public String getWherePhysicalId() { return where; }
    public String getBeforePhysicalId() { return before; }
    public String getBeforeOwnerPhysicalId() { return beforeOwner; }
    public String getAfterPhysicalId() { return after; }
    public String getAfterType() { return afterType; }
    public String getAfterInstanceOfType() { return afterInstanceOfType; }

    public BusinessObject getWhere() { return new BusinessObject(where); }

    public IBusinessObjectOrRelationshipObject getWhichAfter() {
        if (after == null) return null;
        return new IBusinessObjectOrRelationshipObject() {
            @Override
            public String toString() { return after; }
        };
    }
}
