// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

import java.util.Date;

/** Typed values for attributes; each value shows itself (toString) in the database's text form. */
public interface IKweValueFactory {
    Object createString(Context ctx, String value);
    Object createInteger(Context ctx, Integer value);
    Object createReal(Context ctx, Double value);
    Object createBoolean(Context ctx, Boolean value);
    Object createDate(Context ctx, Date value);
}
