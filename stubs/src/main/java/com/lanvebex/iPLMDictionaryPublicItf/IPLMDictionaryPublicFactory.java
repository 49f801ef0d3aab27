// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.Objects;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.Store;
import matrix.util.MatrixException;

/** The public dictionary: classes (types), relation classes and interfaces of the schema of matrix.db.Store. */
public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return new Dictionary();
    }

    static final class Dictionary implements IPLMDictionaryPublicItf {
        private static Store.SchemaType of(String name, String kind) {
            Store.SchemaType st = PLMDictionaryServices.schemaType(name);
            return st != null && kind.equals(st.kind) ? st : null;
        }

        public IPLMDictionaryPublicClassItf getClass(Context context, String name) {
            Store.SchemaType st = of(name, "type");
            return st == null ? null : new Klass(st.name);
        }

        public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) {
            Store.SchemaType st = of(name, "interface");
            return st == null ? null : new Interface(st.name);
        }

        public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) {
            Store.SchemaType st = of(name, "relationship");
            return st == null ? null : new RelationClass(st.name);
        }

        /** Platform setting VPLM_NEW_TYPING (true/false). */
        public boolean isNewTypingActivated(Context context) throws MatrixException {
            return Boolean.parseBoolean(Environment.getValue(context, "VPLM_NEW_TYPING"));
        }
    }

    static class Klass implements IPLMDictionaryPublicClassItf {
        final String name;
        Klass(String name) { this.name = name; }
        public String getName(Context context) { return name; }

        public IPLMDictionaryPublicAttributeItf getAttribute(Context context, String attr) {
            String full = PLMDictionaryServices.attributeName(name, attr);
            return full == null ? null : new Attr(full);
        }
    }

    static final class Interface extends Klass implements IPLMDictionaryPublicInterfaceItf {
        Interface(String name) { super(name); }

        /** Schema property "automaticDeployment" of the interface. */
        public boolean isAutomaticDeploymentInterface(Context context) {
            return Boolean.parseBoolean(Store.db().type(name).properties.get("automaticDeployment"));
        }
    }

    static final class RelationClass extends Klass implements IPLMDictionaryPublicRelationClassItf {
        RelationClass(String name) { super(name); }
    }

    static final class Attr implements IPLMDictionaryPublicAttributeItf {
        final String name;
        Attr(String name) { this.name = name; }
        public String getFullName(Context context) { return name; }

        public String getPrimitive(Context context) {
            Store.AttrDef d = Store.db().attributes.get(name);
            if (d == null) return "String";
            switch (d.type.toLowerCase()) {
                case "integer": return "Integer";
                case "real": return "Double";
                case "boolean": return "Boolean";
                case "timestamp": case "date": return "Date";
                default: return "String";
            }
        }

        @Override
        public boolean equals(Object o) { return o instanceof Attr && Objects.equals(((Attr) o).name, name); }

        @Override
        public int hashCode() { return Objects.hashCode(name); }

        @Override
        public String toString() { return name; }
    }
}
