// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IChangeActionServices {
    /** Change control of each object: "NA" (no such object), "NONE", "ANY", or the physical id of the controlling change. */
    Map<String, String> getChangeControlFromPidList(Context context, List<String> physicalIds) throws Exception;

    /** Physical id of the change set on the context, "" when none. */
    String getActiveChangeOnContext(Context context) throws Exception;

    void setChangeOnTransaction(Context context, String changeId) throws Exception;

    void unsetChangeOnTransaction(Context context) throws Exception;

    void workUnderChange(Context context, String changeId) throws Exception;

    IChangeAction retrieveChangeActionFromDatabase(Context context, String changeId) throws Exception;
}
