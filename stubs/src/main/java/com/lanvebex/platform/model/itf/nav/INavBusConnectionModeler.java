// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnectionModeler {
    void setFrom(INavBusObject from);
    void setTo(INavBusObject to);
}
