// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import java.util.Objects;

import com.lanvebex.vplm.data.interfaces.IPLMAttribute;

/** The protected attributes and operations the integration may touch. */
public class PLMxMxIntIPProtection {

    static final class Attr implements IPLMAttribute {
        private final String name;
        Attr(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof Attr && ((Attr) o).name.equals(name); }
        @Override public int hashCode() { return Objects.hash(name); }
        @Override public String toString() { return name; }
    }

    /** The operation under which the integration versions and clones. */
    public static final String OP_SynchroVersioning = "SynchroVersioning";

    public static final IPLMAttribute V_isVPLMControlled = new Attr("V_isVPLMControlled");
    public static final IPLMAttribute V_TreeOrder = new Attr("V_TreeOrder");

    public static IPLMAttribute getAttrByName(String name) {
        return name == null ? null : new Attr(name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('/')) + 1));
    }
}
