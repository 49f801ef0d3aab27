// Stand-in for the host PLM platform API: a business object with the application layer's reads and writes.
package com.calnera.apps.domain;

import java.util.*;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class DomainObject extends BusinessObject implements DomainConstants {
    public DomainObject(String id) { super(id); }

    public DomainObject(BusinessObject bo) { super(bo.getObjectId()); }

    protected Store.Obj obj() throws FrameworkException {
        Store.Obj o = Store.db().obj(getObjectId());
        if (o == null) throw new FrameworkException("Business object '" + getObjectId() + "' does not exist");
        return o;
    }

    /** One row per file checked in: "format" and "filename". */
    public MapList getAllFormatFiles(Context ctx) throws FrameworkException {
        MapList out = new MapList();
        for (String[] f : obj().files) {
            Map<String, String> m = new HashMap<>();
            m.put("format", f[0]);
            m.put("filename", f[1]);
            out.add(m);
        }
        return out;
    }

    public void TransferOwnership(Context ctx, String owner, String project, String organization) throws FrameworkException {
        Store.Obj o = obj();
        try {
            if (owner != null) setOwner(ctx, owner);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        if (project != null) o.project = project;
        if (organization != null) o.organization = organization;
        o.modified = new Date();
    }
}
