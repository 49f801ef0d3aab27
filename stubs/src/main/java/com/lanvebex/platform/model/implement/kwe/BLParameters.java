// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.implement.kwe;

import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParameters;
import matrix.db.Context;

/** The context part of creation inputs. */
public class BLParameters implements IMdBusinessObjectInputParameters {
    public BLParameters(Context context) { }
}
