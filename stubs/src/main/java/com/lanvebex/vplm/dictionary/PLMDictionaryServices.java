// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.dictionary;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Store;

/** The VPM dictionary read from the schema of matrix.db.Store: modelers, core types, types, extensions. */
public class PLMDictionaryServices {

    /** Schema kinds that root the core types, nearest match wins. */
    private static final String[][] CORE = { { "PLMCoreRepReference", "PLMCoreRepReference" },
            { "PLMCoreRepInstance", "PLMCoreRepInstance" }, { "PLMCoreReference", "PLMCoreReference" },
            { "PLMCoreInstance", "PLMCoreInstance" }, { "PLMInstance", "PLMCoreInstance" },
            { "PLMConnection", "PLMConnection" }, { "PLMPort", "PLMPort" } };

    /** "MODELER/TYPE", "VPLMtyp/TYPE" or "TYPE" -> "TYPE". */
    public static String shortName(String name) {
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }

    /** The schema type (type, relationship or interface) a dictionary name stands for, or null (schema "VPLMtyp/X" is type X). */
    public static Store.SchemaType schemaType(String name) {
        if (name == null) return null;
        Store.SchemaType st = Store.db().type(name);
        if (st == null) st = Store.db().type(shortName(name));
        return st != null ? st : Store.db().type("VPLMtyp/" + shortName(name));
    }

    /** Core type of a type (PLMCoreReference, PLMCoreInstance, ...), null for a type outside the VPM dictionary. */
    public static String coreType(String type) {
        Store.SchemaType st = schemaType(type);
        if (st == null) return null;
        for (String t : Store.db().ancestry(st.name))
            for (String[] c : CORE) if (c[0].equals(t)) return c[1];
        return null;
    }

    /** Modeler (package) of a dictionary type or extension: its own or nearest parent's "modeler" property. */
    public static String modelerOf(String type) {
        Store.SchemaType st = schemaType(type);
        if (st == null) return null;
        for (String t : Store.db().ancestry(st.name)) {
            Store.SchemaType a = Store.db().type(t);
            if (a != null && a.properties.get("modeler") != null) return a.properties.get("modeler");
        }
        if ("interface".equals(st.kind)) return st.name;
        return coreType(st.name) == null ? null : "PLMCORE";
    }

    /** "MODELER/TYPE" of a dictionary type, null when the type is not in the dictionary. */
    public static String plmTypeOf(String type) {
        Store.SchemaType st = schemaType(type);
        String m = modelerOf(type);
        return st == null || m == null ? null : m + "/" + shortName(st.name);
    }

    /** Types of the dictionary belonging to a modeler, in schema order. */
    public static List<String> typesOfModeler(String modeler) {
        List<String> l = new ArrayList<>();
        for (Store.SchemaType st : Store.db().types.values())
            if (!"interface".equals(st.kind) && coreType(st.name) != null && modeler.equals(modelerOf(st.name))) l.add(st.name);
        return l;
    }

    public static boolean inheritFromType(Context context, String sType, String sBaseType) {
        Store.SchemaType st = schemaType(sType), base = schemaType(sBaseType);
        return st != null && base != null && Store.db().isKindOf(st.name, base.name);
    }

    /** The type of the given modeler whose core type is: 1 reference, 2 instance, 3 rep reference, 4 rep instance, 5 connection, 6 port. */
    public static String getPLMType(Context context, String szTypeName, int sTypeId) {
        String[] wanted = { null, "PLMCoreReference", "PLMCoreInstance", "PLMCoreRepReference", "PLMCoreRepInstance", "PLMConnection", "PLMPort" };
        if (sTypeId < 1 || sTypeId >= wanted.length) return szTypeName;
        String modeler = modelerOf(szTypeName) != null && schemaType(szTypeName) != null ? modelerOf(szTypeName) : szTypeName;
        String found = null;
        for (String t : typesOfModeler(modeler))
            if (wanted[sTypeId].equals(coreType(t))) {
                // the most derived type of that core kind in the modeler
                if (found == null || Store.db().isKindOf(t, found)) found = t;
            }
        return found == null ? szTypeName : found;
    }

    /** Index of a value in the range of an enumerated attribute, -1 when it is not in the range. */
    public static int getEnumValue(Context context, String szType, String szAttributeName, String szValue) {
        Store.AttrDef d = attribute(szType, szAttributeName);
        return d == null ? -1 : d.range.indexOf(szValue);
    }

    public static String getEnumValue(Context context, String szType, String szAttributeName, int iEnumValue) {
        Store.AttrDef d = attribute(szType, szAttributeName);
        return d == null || iEnumValue < 0 || iEnumValue >= d.range.size() ? null : d.range.get(iEnumValue);
    }

    /** Short attribute name: the part after the last '.' or '/'. */
    public static String shortAttr(String name) {
        return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('/')) + 1);
    }

    /** Finds an attribute of a type (or interface) by full or short name. */
    public static Store.AttrDef attribute(String type, String attr) {
        Store.SchemaType st = schemaType(type);
        if (st == null || attr == null) return null;
        String full = attributeName(st.name, attr);
        return full == null ? null : Store.db().attributes.get(full);
    }

    /** Full schema name of an attribute of a type (with inherited ones) matched by full or short name. */
    public static String attributeName(String type, String attr) {
        List<String> names = Store.db().attributesOf(type);
        if (names.contains(attr)) return attr;
        String s = shortAttr(attr);
        for (String n : names) if (shortAttr(n).equals(s)) return n;
        return null;
    }
}
