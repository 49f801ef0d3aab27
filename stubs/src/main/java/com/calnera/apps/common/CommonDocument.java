// Stand-in for the host PLM platform API: a document object and its checked-in files.
package com.calnera.apps.common;

import java.util.Date;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Store;

public class CommonDocument extends DomainObject {
    public CommonDocument(BusinessObject bo) { super(bo); }

    public void deleteFile(Context ctx, String fileName, String format) throws FrameworkException {
        Store.Obj o = obj();
        if (!o.files.removeIf(f -> f[0].equals(format) && f[1].equals(fileName)))
            throw new FrameworkException("No file '" + fileName + "' of format '" + format + "' on " + o.type + " " + o.name);
        o.modified = new Date();
    }
}
