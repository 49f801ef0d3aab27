// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.interfaces;

/** An object or a connection an activity ends on. */
public interface IBusinessObjectOrRelationshipObject {
}
