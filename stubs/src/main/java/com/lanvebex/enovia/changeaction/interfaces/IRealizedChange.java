// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;

public interface IRealizedChange {
    List<IRealizedActivity> getActivites();
}
