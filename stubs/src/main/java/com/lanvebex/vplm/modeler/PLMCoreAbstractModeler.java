// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect;
import com.lanvebex.vplm.data.PLMxExpandNode;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.PLMxNavigateRelation;
import com.lanvebex.vplm.data.interfaces.IPLMAttribute;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplm.operation.PLMxOperationUpdateAttributes;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Base of every modeler. A modeler is handed out by PLMCoreModelerSession.getModeler, which attaches the
 * session. Its operations work on matrix.db.Store at once; the logging operations record the change in the
 * element's history and mark it for the session's flush.
 */
public abstract class PLMCoreAbstractModeler implements IPLMCoreAbstractModeler {

    private PLMCoreModelerSession session;

    protected abstract IPLMSecurityToken getSecurityToken();

    public abstract String getModelerPackageName();

    public abstract String getModelerName();

    public void setSession(PLMCoreModelerSession session) {
        this.session = session;
    }

    protected Context context() {
        return session == null ? null : session.getContext();
    }

    protected void touch(Store.Elem e) {
        if (session != null) session.touch(e.id);
    }

    private static Store.Elem existing(PLMxEntityDef def) throws PLMxModelerException {
        Store.Elem e = def == null ? null : def.elem();
        if (e == null) throw new PLMxModelerException("Entity not found: " + def);
        return e;
    }

    private void checkOperation(String operation) throws PLMxModelerException {
        if (operation == null || getSecurityToken() == null) throw new PLMxModelerException("Operation not allowed to " + getModelerName());
    }

    /** The reference whose PLM connections are then read with getConnections(). */
    protected PLMxEntityDef getConnections(PLMxEntityDef entity) throws PLMxModelerException {
        Store.Elem e = existing(entity);
        return entity instanceof PLMxReferenceEntity ? entity : new PLMxReferenceEntity(e.id);
    }

    /** As getConnections(entity), keeping the connections of the given modelers. */
    protected PLMxEntityDef getConnections(PLMxReferenceEntity entity, String[] modelers) throws PLMxModelerException {
        return new PLMxReferenceEntity(existing(entity).id, modelers);
    }

    /** The reference whose instances are then read with getRefInstances() / getRepInstances(). */
    protected PLMxReferenceEntity getInstances(PLMxReferenceEntity ref, boolean representations) throws PLMxModelerException {
        existing(ref);
        return ref;
    }

    private static boolean typeMatches(Store.Elem e, String dicoType) {
        if (dicoType == null) return true;
        Store.SchemaType st = PLMDictionaryServices.schemaType(dicoType);
        if (st == null) st = PLMDictionaryServices.schemaType(dicoType.substring(0, Math.max(0, dicoType.indexOf('/'))));
        return st == null || Store.db().isKindOf(e.type, st.name);
    }

    private static String externalId(Store.Elem e) {
        Object v = PLMxEntityDef.of(e).getAttributes().get("PLM_ExternalID");
        return v == null ? "" : v.toString();
    }

    /**
     * One level of navigation from an entity. With a second relation "IsInstanceOf": the instances of the
     * entity; with another semantic: the PLM connections pointing to it through that semantic (and role).
     * Without: the instances aggregated under it. A child node is the owner, reached through the instance.
     */
    protected PLMxJExpandSet navigate(String plmid, PLMQuerySelect[] selects, PLMxNavigateRelation[] relations, int depth) {
        Store.Elem start = PLMIDService.elemOf(plmid);
        if (start == null) return new PLMxJExpandSet(null);
        PLMxExpandNode root = new PLMxExpandNode(PLMIDService.plmidOf(start), null, null, false);
        String viaType = relations != null && relations.length > 0 ? relations[0].getTarget() : null;
        PLMxNavigateRelation via = relations != null && relations.length > 1 ? relations[1] : null;
        if (via != null && "IsInstanceOf".equals(via.getSource())) {
            for (Store.Conn c : Store.db().connections(start.id, false)) {
                String core = PLMDictionaryServices.coreType(c.type);
                if (!("PLMCoreInstance".equals(core) || "PLMCoreRepInstance".equals(core)) || !typeMatches(c, viaType)) continue;
                Store.Elem owner = Store.db().find(c.from);
                root.addChild(new PLMxExpandNode(PLMIDService.plmidOf(owner), PLMIDService.plmidOf(c), externalId(c), "PLMCoreRepInstance".equals(core)));
            }
        } else if (via != null) {
            for (Store.Obj o : Store.db().objects()) {
                if (!"PLMConnection".equals(PLMDictionaryServices.coreType(o.type)) || !typeMatches(o, viaType)) continue;
                for (PLMxSemanticRelation r : new PLMxConnectionEntity(o.id).getRelations()) {
                    if (!via.getSource().equals(r.getSemantic()) && !via.getSource().equals(r.getRole())) continue;
                    if (via.getTarget() != null && !via.getTarget().equals(r.getRole())) continue;
                    if (!start.id.equals(r.getPath()[0].getId())) continue;
                    for (Store.Conn own : Store.db().connections(o.id, false)) {
                        Store.Elem owner = Store.db().find(own.from);
                        if (owner != null) root.addChild(new PLMxExpandNode(PLMIDService.plmidOf(owner), PLMIDService.plmidOf(o), externalId(o), false));
                    }
                }
            }
        } else {
            for (Store.Conn c : Store.db().connections(start.id, true)) {
                String core = PLMDictionaryServices.coreType(c.type);
                if (!("PLMCoreInstance".equals(core) || "PLMCoreRepInstance".equals(core)) || !typeMatches(c, viaType)) continue;
                Store.Elem child = Store.db().find(c.to);
                root.addChild(new PLMxExpandNode(PLMIDService.plmidOf(child), PLMIDService.plmidOf(c), externalId(c), "PLMCoreRepInstance".equals(core)));
            }
        }
        return new PLMxJExpandSet(root);
    }

    /** The entities of the PLMIDs that exist; an extension name adds its attributes as "Ext(NAME).attr". */
    public PLMxJResultSet getProperties(String[] plmids, String extension) throws PLMxModelerException {
        List<PLMxEntityDef> rows = new ArrayList<>();
        if (plmids != null)
            for (String id : plmids) {
                PLMxEntityDef def = PLMxEntityDef.of(PLMIDService.elemOf(id));
                if (def == null) continue;
                def.setExtension(extension);
                rows.add(def);
            }
        return new PLMxJResultSet(rows);
    }

    /** New versions of the objects; gives their PLMIDs. */
    protected String[] newVersion(String operation, PLMxEntityDef[] defs, boolean withInstances) throws PLMxModelerException {
        checkOperation(operation);
        String[] ids = new String[defs.length];
        for (int i = 0; i < defs.length; i++) {
            Store.Elem e = existing(defs[i]);
            if (!(e instanceof Store.Obj)) throw new PLMxModelerException("Only references and representations are versioned: " + defs[i]);
            Store.Obj n = PLMxStore.newVersion(context(), (Store.Obj) e);
            touch(n);
            ids[i] = PLMIDService.plmidOf(n);
        }
        return ids;
    }

    private String cloneOne(PLMxEntityDef def, String name) throws PLMxModelerException {
        Store.Elem e = existing(def);
        Store.Elem n;
        if (e instanceof Store.Obj) {
            n = PLMxStore.cloneObj(context(), (Store.Obj) e, name);
        } else {
            Store.Conn c = (Store.Conn) e;
            n = PLMxStore.copyConn(context(), c, c.from, c.to);
            if (name != null) PLMxStore.setAttr(n, "PLM_ExternalID", name);
        }
        touch(n);
        return PLMIDService.plmidOf(n);
    }

    /** A clone of one entity, named name; gives its PLMID. */
    protected String clone(String operation, PLMxEntityDef def, String name) throws PLMxModelerException {
        checkOperation(operation);
        return cloneOne(def, name);
    }

    protected String[] cloneLogical(String operation, PLMxEntityDef[] defs, String[] names) throws PLMxModelerException {
        checkOperation(operation);
        return clonePLMCopy(defs, names);
    }

    /**
     * A copy of a selection of a structure, in the order given: each selected reference is cloned without its
     * instances; each selected instance is copied (same logical id) between the clones of its ends when they are
     * selected, else between its own ends.
     */
    protected String[] clonePLMCopy(PLMxEntityDef[] defs, String[] names) throws PLMxModelerException {
        String[] ids = new String[defs.length];
        java.util.Map<String, String> cloneOf = new java.util.HashMap<>();
        for (int i = 0; i < defs.length; i++) {
            Store.Elem e = existing(defs[i]);
            if (!(e instanceof Store.Obj)) continue;
            Store.Obj n = PLMxStore.cloneObj(context(), (Store.Obj) e, names == null || i >= names.length ? null : names[i], false);
            touch(n);
            cloneOf.put(e.id, n.id);
            ids[i] = PLMIDService.plmidOf(n);
        }
        for (int i = 0; i < defs.length; i++) {
            Store.Elem e = existing(defs[i]);
            if (!(e instanceof Store.Conn)) continue;
            Store.Conn c = (Store.Conn) e;
            Store.Conn n = PLMxStore.copyConn(context(), c, cloneOf.getOrDefault(c.from, c.from), cloneOf.getOrDefault(c.to, c.to));
            n.logicalid = c.logicalid != null ? c.logicalid : c.physicalid;
            if (names != null && i < names.length && names[i] != null) PLMxStore.setAttr(n, "PLM_ExternalID", names[i]);
            touch(n);
            ids[i] = PLMIDService.plmidOf(n);
        }
        return ids;
    }

    /** A copy of the instance aggregated under motherRef, instantiating the same reference. */
    protected PLMxRefInstanceEntity duplicateInstance(PLMxRefInstanceEntity instance, PLMxReferenceEntity motherRef, Map linkInfos, boolean reconnect)
            throws PLMxModelerException {
        Store.Elem e = existing(instance);
        Store.Elem mother = existing(motherRef);
        Store.Conn c = (Store.Conn) e;
        Store.Conn n = PLMxStore.copyConn(context(), c, mother.id, c.to);
        touch(n);
        return new PLMxRefInstanceEntity(n.id);
    }

    protected void delete(PLMxEntityDef def) throws PLMxModelerException {
        Store.Elem e = existing(def);
        PLMxStore.delete(context(), e.id);
    }

    /** PLMIDs of VPM objects or connections given by id or physical id ("" for one not found or outside the VPM dictionary). */
    protected String[] M1ID2PLMID(List<String> ids) throws PLMxModelerException {
        String[] r = new String[ids.size()];
        for (int i = 0; i < r.length; i++) {
            Store.Elem e = Store.db().find(ids.get(i));
            r[i] = e == null || PLMDictionaryServices.plmTypeOf(e.type) == null ? "" : PLMIDService.plmidOf(e);
        }
        return r;
    }

    /** Ids of the objects or connections of the PLMIDs that exist. */
    protected String[] PLMID2M1ID(List<String> plmids) throws PLMxModelerException {
        List<String> r = new ArrayList<>();
        for (String p : plmids) {
            Store.Elem e = PLMIDService.elemOf(p);
            if (e != null) r.add(e.id);
        }
        return r.toArray(new String[0]);
    }

    /** Logs the change of the given attributes of the entity; gives the entity to keep working with. */
    protected PLMxEntityDef putModificationsInLog(PLMxEntityDef def, Set<? extends IPLMAttribute> attributes) throws PLMxModelerException {
        Store.Elem e = existing(def);
        StringBuilder b = new StringBuilder();
        Set<String> names = new HashSet<>();
        for (IPLMAttribute a : attributes) {
            if (a == null) continue;
            names.add(a.getName());
            b.append(a.getName()).append(": ").append(def.getAttributes().get(a.getName())).append(' ');
        }
        PLMxStore.log(context(), e, "modify", b.toString().trim());
        PLMxStore.change(context(), "Update", e, null);
        touch(e);
        def.clearModifiedAttributes(names);
        return def;
    }

    /** Logs an attribute update operation; false when there is nothing to log. */
    protected boolean addInLog(PLMxOperationUpdateAttributes operation) {
        PLMxEntityDef def = operation == null ? null : operation.getEntity();
        Store.Elem e = def == null ? null : def.elem();
        if (e == null || operation.getAttributes().isEmpty()) return false;
        PLMxStore.log(context(), e, "modify", String.join(", ", operation.getAttributes()));
        PLMxStore.change(context(), "Update", e, null);
        touch(e);
        return true;
    }

    /** Removes semantic relations of a PLM connection. */
    protected void deleteRelationsOnExistingConnection(String connectionPlmid, PLMxSemanticRelation[] relations) throws PLMxModelerException {
        Store.Elem cnx = PLMIDService.elemOf(connectionPlmid);
        if (cnx == null) throw new PLMxModelerException("Connection not found: " + connectionPlmid);
        if (relations != null)
            for (PLMxSemanticRelation r : relations) PLMxStore.delete(context(), r.getId());
        touch(cnx);
    }
}
