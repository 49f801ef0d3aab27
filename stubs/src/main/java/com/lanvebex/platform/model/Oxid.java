// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

import java.util.Objects;

/** Identifies an object or a connection of the database: physical id, type and kind. */
public final class Oxid {
    private final String physicalid, type;
    private final BaseKind kind;

    public Oxid(String physicalid, String type, BaseKind kind) {
        this.physicalid = physicalid; this.type = type; this.kind = kind;
    }

    public String getPhysicalid() { return physicalid; }
    public String getId() { return physicalid; }
    public String getType() { return type; }
    public BaseKind getKind() { return kind; }

    @Override public boolean equals(Object o) { return o instanceof Oxid && Objects.equals(physicalid, ((Oxid) o).physicalid); }
    @Override public int hashCode() { return Objects.hashCode(physicalid); }
    @Override public String toString() { return kind + ":" + type + ":" + physicalid; }
}
