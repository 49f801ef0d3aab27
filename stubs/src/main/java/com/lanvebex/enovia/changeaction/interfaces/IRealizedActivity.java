// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.BusinessObject;

public interface IRealizedActivity {
    IBusinessObjectOrRelationshipObject getWhichAfter();

    BusinessObject getWhere();

    String getOperation();
}
