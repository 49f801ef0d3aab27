// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

/** One event of a user fact: an operation on an element, with its owner and the reference it instantiates. */
public abstract class Event {
    private final PLM_ID plmid;
    private PLM_ID owner, instanceOf;

    protected Event(PLM_ID plmid) { this.plmid = plmid; }

    /** "Create" or "Delete", as in the operation column of the change log. */
    public abstract String getOperation();

    public PLM_ID getPLMID() { return plmid; }
    public PLM_ID getOwnerPLMID() { return owner; }
    public void setOwnerPLMID(PLM_ID owner) { this.owner = owner; }
    public PLM_ID getInstanceOfPLMID() { return instanceOf; }
    public void setInstanceOfPLMID(PLM_ID instanceOf) { this.instanceOf = instanceOf; }
    /** The element this one derives from; none by default. */
    public PLM_ID getCreatedFrom() { return null; }
}
