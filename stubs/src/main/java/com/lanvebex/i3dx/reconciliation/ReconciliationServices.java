// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.reconciliation;

import com.lanvebex.i3dx.changelog.Scope;
import matrix.db.Context;
import matrix.db.Store;

import java.util.Map;

/**
 * Reconciles the links of the database with logged user facts: a connection ending on an element that was
 * replaced (deleted, and the element created from it in the same user fact) is moved to the new element.
 */
public class ReconciliationServices {

    public ReconciliationServices() { }

    public void reconcile(Context ctx, Scope scope) {
        if (scope == null) return;
        Store db = Store.db();
        for (Map<String, String> created : scope.getRows()) {
            if (!"Create".equals(created.get("operation"))) continue;
            Store.Elem oldElem = db.find(created.get("DerivedFromPhysicalId"));
            Store.Elem newElem = db.find(created.get("TargetPhysicalId"));
            if (oldElem == null || newElem == null || oldElem == newElem || !deletedInSameFact(scope, created, oldElem)) continue;
            synchronized (db) {
                for (Store.Conn c : db.connections()) {
                    if (c == newElem) continue;
                    if (oldElem.id.equals(c.from)) c.from = newElem.id;
                    if (oldElem.id.equals(c.to)) c.to = newElem.id;
                }
            }
        }
    }

    private static boolean deletedInSameFact(Scope scope, Map<String, String> created, Store.Elem oldElem) {
        for (Map<String, String> r : scope.getRows())
            if ("Delete".equals(r.get("operation")) && r.get("mrowuuid").equals(created.get("mrowuuid"))
                    && oldElem.physicalid.equals(r.get("TargetPhysicalId"))) return true;
        return false;
    }
}
