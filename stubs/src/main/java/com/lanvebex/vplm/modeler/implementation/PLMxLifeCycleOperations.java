// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.implementation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.data.PLMxObjectMaturity;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.PLMxStore;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Store;

/**
 * Maturity of VPM data. The transitions of a policy are its properties "transition_NAME" = "FROM>TO"
 * (FROM a comma list of states); a transition is offered in the states it starts from.
 */
public class PLMxLifeCycleOperations extends PLMCoreAbstractModeler implements ILifeCycleOperations {

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        return PLMxMxIntSecurityToken.token;
    }

    @Override
    public String getModelerPackageName() {
        return "PLMCORE";
    }

    @Override
    public String getModelerName() {
        return "PLMxLifeCycleOperations";
    }

    private static Store.Obj object(PLMIDInterface plmid) {
        return plmid == null ? null : Store.db().obj(plmid.getPid());
    }

    /** {name, target state} of the transitions available from the object's current state. */
    private static List<String[]> transitions(Store.Obj o) {
        List<String[]> l = new ArrayList<>();
        Store.PolicyDef p = o.policy == null ? null : Store.db().policies.get(o.policy);
        if (p == null) return l;
        for (Map.Entry<String, String> en : p.properties.entrySet()) {
            if (!en.getKey().startsWith("transition_") || en.getValue().indexOf('>') < 0) continue;
            String[] ft = en.getValue().split(">", 2);
            List<String> from = new ArrayList<>(Arrays.asList(ft[0].split(",")));
            from.replaceAll(String::trim);
            if (from.contains(o.current) && p.states.contains(ft[1].trim()))
                l.add(new String[] { en.getKey().substring("transition_".length()), ft[1].trim() });
        }
        return l;
    }

    public PLMxObjectMaturity getTransitions(PLMIDInterface plmid) throws PLMxModelerException {
        Store.Obj o = object(plmid);
        if (o == null) throw new PLMxModelerException("No object for " + plmid);
        List<String> names = new ArrayList<>();
        for (String[] t : transitions(o)) names.add(t[0]);
        return new PLMxObjectMaturity(o.current, names.toArray(new String[0]));
    }

    public PLMIDInterface applyTransition(PLMIDInterface plmid, String transition) {
        Store.Obj o = object(plmid);
        if (o == null) return null;
        for (String[] t : transitions(o))
            if (t[0].equals(transition)) {
                String before = o.current;
                o.current = t[1];
                PLMxStore.log(context(), o, "change state", transition + ": " + before + " -> " + t[1]);
                touch(o);
                PLMxStore.change(context(), "Update", o, null);
                return PLMIDService.convertToPLMID(PLMIDService.plmidOf(o));
            }
        return null;
    }

    /** Logs the attributes modified on the entity (already written) and clears its modified list. */
    public void updatePublicAttributes(PLMxEntityDef entity) throws PLMxModelerException {
        Store.Elem e = entity == null ? null : entity.elem();
        if (e == null) throw new PLMxModelerException("Entity not found: " + entity);
        if (entity.getModifiedAttributes().isEmpty()) return;
        PLMxStore.log(context(), e, "modify", String.join(", ", entity.getModifiedAttributes()));
        touch(e);
        PLMxStore.change(context(), "Update", e, null);
        entity.clearModifiedAttributesList();
    }
}
