// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

public class CreateEvent extends Event {
    private PLM_ID createdFrom;

    public CreateEvent(PLM_ID plmid) { super(plmid); }

    public String getOperation() { return "Create"; }

    public void setCreatedFrom(PLM_ID createdFrom) { this.createdFrom = createdFrom; }

    @Override
    public PLM_ID getCreatedFrom() { return createdFrom; }
}
