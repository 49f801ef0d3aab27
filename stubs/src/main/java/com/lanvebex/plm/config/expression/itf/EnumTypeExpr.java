// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.plm.config.expression.itf;

/** The form an expression is given in. */
public enum EnumTypeExpr { TypeXML }
