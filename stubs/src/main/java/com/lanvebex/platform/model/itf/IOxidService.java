// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;
import matrix.util.MatrixException;

public interface IOxidService {
    Oxid getOxidFromPid(Context ctx, String physicalId) throws CommonWebException, MatrixException;
}
