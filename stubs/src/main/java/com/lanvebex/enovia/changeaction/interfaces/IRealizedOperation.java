// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

/** One operation done under a change; absent parts are null. */
public interface IRealizedOperation {
    String getOperationName();

    String getChangeId();

    String getWherePhysicalId();

    String getBeforePhysicalId();

    String getBeforeOwnerPhysicalId();

    String getAfterPhysicalId();

    String getAfterType();

    String getAfterInstanceOfType();
}
