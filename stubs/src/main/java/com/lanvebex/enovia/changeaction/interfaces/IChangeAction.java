// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;

import matrix.db.Context;

public interface IChangeAction {
    List<IProposedChanges> getProposedChanges(Context context) throws Exception;

    List<IRealizedChange> getRealizedChanges(Context context) throws Exception;
}
