// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

/** Inputs of the creation of a business object (or a piece of them, such as the context). */
public interface IMdBusinessObjectInputParameters {
}
