// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

public class DeleteEvent extends Event {
    public DeleteEvent(PLM_ID plmid) { super(plmid); }

    public String getOperation() { return "Delete"; }
}
