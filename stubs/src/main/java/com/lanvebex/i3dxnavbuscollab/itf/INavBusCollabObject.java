// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/** A navigation object of the structure-collaboration tree, with what the collaboration knows about it. */
public interface INavBusCollabObject extends INavBusObject {
    Hashtable<String, Object> getAttributeInfo();
    void setAttributeInfo(Hashtable<String, Object> info);
    List<INavBusConnection> listChildren() throws CommonWebException;
    boolean isVisibleToOtherSide();
    void setDesignedControlled(boolean controlled);
    List<INavBusCollabObject> getTargetNodes();
    void setTargetNodes(INavBusCollabObject target);
    void removeTargetNodes();
    INavBusCollabObject getDerivedFrom();
    void setDerivedFrom(INavBusCollabObject origin);
    INavBusCollabObject getPrevRevisionBO();
    void setPrevRevBO(INavBusCollabObject previous);
    INavBusCollabObject getNextRevisionBO();
    void setNextRevBO(INavBusCollabObject next);
    String getRevisionSequenceNumber();
    Set<INavBusObject> getTreeRootSet();
    void setBSFMinorRevision(INavBusCollabObject minor);
    void setCollaboratedMinorRevision(INavBusCollabObject minor);
    INavBusCollabObject getCollaboratedMinorRevision();
}
