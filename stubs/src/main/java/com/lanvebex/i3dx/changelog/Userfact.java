// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.i3dx.changelog.event.Event;

/** A user-level operation made of events; its type names the rows it gives in the change log. */
public class Userfact {
    public enum UserFactType { REPLACE }

    private final UserFactType type;
    private String userData = "";
    private final List<Event> events = new ArrayList<>();

    public Userfact(UserFactType type) { this.type = type; }

    public UserFactType getType() { return type; }
    public String getUserData() { return userData; }
    public void setUserData(String userData) { this.userData = userData; }
    public void addEvent(Event event) { events.add(event); }
    public List<Event> getEvents() { return events; }
}
