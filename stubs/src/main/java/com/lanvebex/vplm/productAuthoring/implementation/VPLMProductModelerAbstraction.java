// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.productAuthoring.implementation;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxStore;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Authoring of product structure data (references, instances, representations) on matrix.db.Store. Stream data of
 * representations is kept in the table PLMxStore.STREAMS.
 */
public class VPLMProductModelerAbstraction implements IVPLMModelerAbstraction {

    private static Context ctx(PLMCoreModelerSession session) {
        return session == null ? null : session.getContext();
    }

    private static void done(PLMCoreModelerSession session, Store.Elem e) {
        if (session != null) session.touch(e.id);
    }

    private static Store.Elem existing(PLMxEntityDef def) throws PLMxModelerException {
        Store.Elem e = def == null ? null : def.elem();
        if (e == null) throw new PLMxModelerException("Entity not found: " + def);
        return e;
    }

    private static String schemaType(String type) throws PLMxModelerException {
        Store.SchemaType st = PLMDictionaryServices.schemaType(type);
        if (st == null || !"type".equals(st.kind)) throw new PLMxModelerException("Unknown type " + type);
        if (st.isAbstract) throw new PLMxModelerException("Abstract type " + type);
        return st.name;
    }

    private static void setAll(PLMxEntityDef def, Map<String, ?> attributes) throws PLMxModelerException {
        if (attributes != null)
            for (Map.Entry<String, ?> a : attributes.entrySet()) def.updateAttribute(a.getKey(), a.getValue());
        def.clearModifiedAttributesList();
    }

    private static Store.Obj create(PLMCoreModelerSession session, String type, Map<String, ?> attributes) throws PLMxModelerException {
        String t = schemaType(type);
        Store.Obj o = PLMxStore.createObj(ctx(session), t, null, PLMxStore.policyFor(t));
        PLMxStore.setAttr(o, "V_isVPLMControlled", "FALSE"); // made for the ENG side: ENG controlled until control is transferred
        setAll(PLMxEntityDef.of(o), attributes);
        done(session, o);
        return o;
    }

    public PLMxReferenceEntity createReference(PLMCoreModelerSession session, String type, java.util.Hashtable<String, String> attributes) throws Exception {
        return new PLMxReferenceEntity(create(session, type, attributes).id);
    }

    /** A clone of the reference with its instances; named from the attributes unless autoName; an evolution records its origin. */
    public PLMxReferenceEntity cloneReference(PLMCoreModelerSession session, PLMxReferenceEntity reference, java.util.Hashtable<String, Object> attributes,
            boolean autoName, boolean asNewEvolution) throws Exception {
        Store.Obj src = (Store.Obj) existing(reference);
        Object ext = attributes == null ? null : attributes.get("PLM_ExternalID");
        Store.Obj n = PLMxStore.cloneObj(ctx(session), src, autoName || ext == null ? null : ext.toString());
        Map<String, Object> attrs = new LinkedHashMap<>();
        if (attributes != null) attrs.putAll(attributes);
        if (autoName) attrs.remove("PLM_ExternalID");
        if (autoName && PLMxStore.attrKey(n, "PLM_ExternalID") != null) PLMxStore.setAttr(n, "PLM_ExternalID", n.name);
        if (asNewEvolution) PLMxStore.setAttr(n, "V_DerivedFrom", src.physicalid);
        setAll(PLMxEntityDef.of(n), attrs);
        done(session, n);
        return new PLMxReferenceEntity(n.id);
    }

    /** Deletes a reference not instantiated anywhere, with what it aggregates; false when it is still instantiated. */
    public boolean deleteReference(PLMCoreModelerSession session, PLMxReferenceEntity reference) throws Exception {
        Store.Elem e = existing(reference);
        for (Store.Conn c : Store.db().connections(e.id, false))
            if ("PLMCoreInstance".equals(PLMDictionaryServices.coreType(c.type))) return false;
        PLMxStore.delete(ctx(session), e.id);
        return true;
    }

    private static Store.Conn instance(PLMCoreModelerSession session, String core, Store.Elem parent, Store.Elem child, Map<String, ?> attributes)
            throws PLMxModelerException {
        String rel = PLMxStore.instanceType(core, parent.type, child.type);
        if (rel == null) throw new PLMxModelerException("No " + core + " allowed from " + parent.type + " to " + child.type);
        Store.Conn c = PLMxStore.createConn(ctx(session), rel, parent.id, child.id);
        PLMxStore.setAttr(c, "V_isVPLMControlled", "FALSE");
        setAll(PLMxEntityDef.of(c), attributes);
        done(session, c);
        return c;
    }

    public PLMxRefInstanceEntity createRefInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent, PLMxReferenceEntity child,
            java.util.Hashtable<String, String> attributes) throws Exception {
        return new PLMxRefInstanceEntity(instance(session, "PLMCoreInstance", existing(parent), existing(child), attributes).id);
    }

    public PLMxRefInstanceEntity cloneRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception {
        Store.Conn c = (Store.Conn) existing(instance);
        Store.Conn n = PLMxStore.copyConn(ctx(session), c, c.from, c.to);
        done(session, n);
        return new PLMxRefInstanceEntity(n.id);
    }

    /** A new instance under the same parent pointing to newChild, with the attributes and logical id of the old one, which is deleted. */
    public PLMxRefInstanceEntity replaceReference(PLMCoreModelerSession session, PLMxRefInstanceEntity instance, PLMxReferenceEntity newChild) throws Exception {
        Store.Conn c = (Store.Conn) existing(instance);
        Store.Elem child = existing(newChild);
        Store.Conn n = PLMxStore.copyConn(ctx(session), c, c.from, child.id);
        n.logicalid = c.logicalid != null ? c.logicalid : c.physicalid;
        PLMxStore.delete(ctx(session), c.id);
        done(session, n);
        return new PLMxRefInstanceEntity(n.id);
    }

    public void deleteRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception {
        PLMxStore.delete(ctx(session), existing(instance).id);
    }

    public PLMxRepresentationEntity createRepReference(PLMCoreModelerSession session, List<PLMxByteData> streams, String type,
            java.util.Hashtable<String, String> attributes) throws Exception {
        Store.Obj o = create(session, type, attributes);
        putStreams(o, streams);
        return new PLMxRepresentationEntity(o.id);
    }

    public PLMxRepInstanceEntity createRepInstance(PLMCoreModelerSession session, PLMxReferenceEntity reference, PLMxRepresentationEntity representation,
            java.util.Hashtable<String, String> attributes) throws Exception {
        return new PLMxRepInstanceEntity(instance(session, "PLMCoreRepInstance", existing(reference), existing(representation), attributes).id);
    }

    public void updateRepStreams(PLMCoreModelerSession session, PLMxRepresentationEntity representation, List<PLMxByteData> streams) throws Exception {
        Store.Elem e = existing(representation);
        putStreams(e, streams);
        PLMxStore.log(ctx(session), e, "modify", "streams");
        PLMxStore.change(ctx(session), "Update", e, null);
        done(session, e);
    }

    private static void putStreams(Store.Elem owner, List<PLMxByteData> streams) {
        List<Map<String, String>> rows = Store.db().tables.computeIfAbsent(PLMxStore.STREAMS, k -> new ArrayList<>());
        rows.removeIf(r -> owner.physicalid.equals(r.get("owner")));
        if (streams == null) return;
        for (PLMxByteData d : streams) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("owner", owner.physicalid);
            r.put("kind", String.valueOf(d.getKind()));
            r.put("data", Base64.getEncoder().encodeToString(d.getData()));
            rows.add(r);
        }
    }
}
