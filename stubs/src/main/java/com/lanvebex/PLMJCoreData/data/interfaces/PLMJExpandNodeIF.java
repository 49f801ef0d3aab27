// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.PLMJCoreData.data.interfaces;

import java.util.Enumeration;

/** A node of an expanded structure: its children are nodes too. */
public interface PLMJExpandNodeIF {
    Enumeration getChildren();
}
