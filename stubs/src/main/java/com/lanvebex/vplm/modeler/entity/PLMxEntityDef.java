// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Store;

/**
 * A VPM entity: a view of one object or connection of matrix.db.Store, named by its PLMID. Attribute
 * names are the short dictionary names (PLM_ExternalID, V_isVPLMControlled, ...), matched against the
 * schema names of the element's attributes. Writes go to the store at once and are remembered as
 * modified until the modeler logs them.
 */
public abstract class PLMxEntityDef {

    protected final String id;
    private final Set<String> modified = new LinkedHashSet<>();
    /** Extension named by the caller of getProperties, its attributes keyed "Ext(NAME).attr". */
    private String extension;

    protected PLMxEntityDef(String id) {
        this.id = id;
    }

    /** The entity class for an element: reference, representation, connection, reference or rep instance. */
    public static PLMxEntityDef of(Store.Elem e) {
        if (e == null) return null;
        String core = PLMDictionaryServices.coreType(e.type);
        if (e instanceof Store.Conn)
            return "PLMCoreRepInstance".equals(core) ? new PLMxRepInstanceEntity(e.id) : new PLMxRefInstanceEntity(e.id);
        if ("PLMCoreRepReference".equals(core)) return new PLMxRepresentationEntity(e.id);
        if ("PLMConnection".equals(core)) return new PLMxConnectionEntity(e.id);
        return new PLMxReferenceEntity(e.id);
    }

    /** The element of the store this entity views; null once deleted. */
    public Store.Elem elem() {
        return Store.db().find(id);
    }

    public String getId() {
        return id;
    }

    protected Store.Elem existing() throws PLMxModelerException {
        Store.Elem e = elem();
        if (e == null) throw new PLMxModelerException("Entity " + id + " does not exist");
        return e;
    }

    public String getPLMIdentifier() {
        Store.Elem e = elem();
        return e == null ? null : PLMIDService.plmidOf(e);
    }

    public String getPLMType() {
        Store.Elem e = elem();
        if (e == null) return null;
        String t = PLMDictionaryServices.plmTypeOf(e.type);
        return t == null ? e.type : t;
    }

    /** Schema key of an attribute of the element given by full or short name; null when it has none. */
    static String attrKey(Store.Elem e, String name) {
        if (e.attrs.containsKey(name)) return name;
        String s = PLMDictionaryServices.shortAttr(name);
        for (String k : e.attrs.keySet()) if (PLMDictionaryServices.shortAttr(k).equals(s)) return k;
        List<String> owners = new ArrayList<>();
        owners.add(e.type);
        owners.addAll(e.interfaces);
        for (String t : owners) {
            String full = PLMDictionaryServices.attributeName(t, name);
            if (full != null) return full;
        }
        return null;
    }

    /** Attribute values by short name (interface attributes as "Ext(EXTENSION).name"), with PLMID and PHYSICALID. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Hashtable getAttributes() {
        Hashtable h = new Hashtable();
        Store.Elem e = elem();
        if (e == null) return h;
        Set<String> ifaceAttrs = new LinkedHashSet<>();
        for (String itf : e.interfaces) {
            Store.SchemaType st = Store.db().type(itf);
            if (st == null) continue;
            boolean named = extension != null && PLMDictionaryServices.shortName(extension).equals(itf);
            String label = named ? extension : PLMDictionaryServices.plmTypeOf(itf);
            for (String a : st.attributes) {
                ifaceAttrs.add(a);
                String v = e.attrs.get(a);
                if (v != null) h.put("Ext(" + label + ")." + PLMDictionaryServices.shortAttr(a), v);
            }
        }
        for (Map.Entry<String, String> a : e.attrs.entrySet())
            if (a.getValue() != null && !ifaceAttrs.contains(a.getKey())) h.put(PLMDictionaryServices.shortAttr(a.getKey()), a.getValue());
        h.put("PLMID", PLMIDService.plmidOf(e));
        h.put("PHYSICALID", e.physicalid);
        if (e instanceof Store.Obj) {
            Store.Obj o = (Store.Obj) e;
            h.putIfAbsent("PLM_ExternalID", o.name);
            h.putIfAbsent("V_description", o.description);
            h.putIfAbsent("revision", o.revision);
            h.putIfAbsent("current", o.current);
        }
        return h;
    }

    /** V_isVPLMControlled of the element; an element without that attribute is VPM controlled. */
    public boolean isVPLMControlled() {
        Store.Elem e = elem();
        if (e == null) return false;
        String k = attrKey(e, "V_isVPLMControlled");
        String v = k == null ? null : e.attrs.get(k);
        if (v == null && k != null) v = Store.db().newAttributeDefault(k);
        return v == null || v.isEmpty() || v.equalsIgnoreCase("true");
    }

    public void updateAttribute(String name, Object value) throws PLMxModelerException {
        Store.Elem e = existing();
        String k = attrKey(e, name);
        String v = value == null ? "" : String.valueOf(value);
        if (k == null && e instanceof Store.Obj && "PLM_ExternalID".equals(name)) {
            ((Store.Obj) e).name = v;
        } else if (k == null && e instanceof Store.Obj && "V_description".equals(name)) {
            ((Store.Obj) e).description = v;
        } else {
            e.attrs.put(k == null ? name : k, v);
        }
        e.modified = new Date();
        modified.add(name);
    }

    public void updateAttribute(String name, String value) throws PLMxModelerException {
        updateAttribute(name, (Object) value);
    }

    public Set<String> getModifiedAttributes() {
        return new LinkedHashSet<>(modified);
    }

    public void clearModifiedAttributes(java.util.Collection<String> names) {
        modified.removeAll(names);
    }

    public void clearModifiedAttributesList() {
        modified.clear();
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PLMxEntityDef && ((PLMxEntityDef) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        String p = getPLMIdentifier();
        return p == null ? id : p;
    }
}
