// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Context;
import matrix.db.Store;

/** Hands out the VPM dictionary, answered from the schema of matrix.db.Store. */
public class VPLMCoreDictionaryFactory {

    public static VPLMCoreDictionaryFactory createInstance() {
        return new VPLMCoreDictionaryFactory();
    }

    public IVPLMCoreDictionary getDictionary() {
        return new Dictionary();
    }

    /** Attribute value type of the schema as the dictionary names it. */
    static String primitive(Store.AttrDef d) {
        switch (d.type.toLowerCase()) {
            case "integer": return "Integer";
            case "real": return "Double";
            case "boolean": return "Boolean";
            case "timestamp": case "date": return "Date";
            default: return "String";
        }
    }

    static final class Dictionary implements IVPLMCoreDictionary {
        public IVPLMCoreDictionaryType getType(Context context, String name) { return getType(name); }

        public IVPLMCoreDictionaryType getType(String name) {
            Store.SchemaType st = PLMDictionaryServices.schemaType(name);
            return st == null || "interface".equals(st.kind) || PLMDictionaryServices.coreType(st.name) == null ? null : new Type(st.name);
        }

        public IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name) { return getExtensionType(name); }

        public IVPLMCoreDictionaryExtensionType getExtensionType(String name) {
            Store.SchemaType st = PLMDictionaryServices.schemaType(name);
            return st == null || !"interface".equals(st.kind) ? null : new Extension(st.name);
        }

        public IVPLMCoreDictionaryModeler getModeler(Context context, String name) { return getModeler(name); }

        public IVPLMCoreDictionaryModeler getModeler(String name) {
            return name == null || PLMDictionaryServices.typesOfModeler(name).isEmpty() ? null : new Modeler(name);
        }
    }

    static final class Modeler implements IVPLMCoreDictionaryModeler {
        final String name;
        Modeler(String name) { this.name = name; }
        public String getName() { return name; }
        public String getName(Context context) { return name; }

        public String getSuperModelerName(Context context) {
            for (String t : PLMDictionaryServices.typesOfModeler(name)) {
                Store.SchemaType st = Store.db().type(t);
                String pm = st.parent == null ? null : PLMDictionaryServices.modelerOf(st.parent);
                if (pm != null && !pm.equals(name)) return pm;
            }
            return null;
        }

        public List<IVPLMCoreDictionaryType> getTypes() {
            List<IVPLMCoreDictionaryType> l = new ArrayList<>();
            for (String t : PLMDictionaryServices.typesOfModeler(name)) l.add(new Type(t));
            return l;
        }
    }

    static final class Type implements IVPLMCoreDictionaryType {
        final String name;
        Type(String name) { this.name = name; }
        public String getName() { return PLMDictionaryServices.shortName(name); }
        public String getName(Context context) { return getName(); }
        public String getCoreType() { return PLMDictionaryServices.coreType(name); }
        public String getCoreType(Context context) { return getCoreType(); }
        public IVPLMCoreDictionaryModeler getModeler() { return new Modeler(PLMDictionaryServices.modelerOf(name)); }
        public IVPLMCoreDictionaryModeler getModeler(Context context) { return getModeler(); }

        public IVPLMCoreDictionaryAttribute getAttribute(Context context, String attr) {
            String full = PLMDictionaryServices.attributeName(name, attr);
            return full == null ? null : new Attribute(full, null);
        }
    }

    static final class Extension implements IVPLMCoreDictionaryExtensionType {
        final String name;
        Extension(String name) { this.name = name; }
        public String getName() { return name; }
        public String getName(Context context) { return name; }
        public IVPLMCoreDictionaryModeler getModeler() { return new Modeler(PLMDictionaryServices.modelerOf(name)); }
        public IVPLMCoreDictionaryModeler getModeler(Context context) { return getModeler(); }

        public IVPLMCoreDictionaryAttribute getAttribute(Context context, String attr) {
            String full = PLMDictionaryServices.attributeName(name, attr);
            return full == null ? null : new Attribute(full, this);
        }
    }

    static final class Attribute implements IVPLMCoreDictionaryAttribute {
        final String name;
        final Extension extension;
        Attribute(String name, Extension extension) { this.name = name; this.extension = extension; }
        Store.AttrDef def() { return Store.db().attributes.get(name); }
        public String getName(Context context) { return PLMDictionaryServices.shortAttr(name); }
        public String getAttributeType(Context context) { return def() == null ? "String" : primitive(def()); }

        /** The schema keeps no length limit: "0" means none. */
        public String getMaxLength(Context context) { return "0"; }

        public boolean isEnumType(Context context) { return def() != null && !def().range.isEmpty(); }
        public IVPLMCoreDictionaryExtensionType getExtensionType(Context context) { return extension; }
    }
}
