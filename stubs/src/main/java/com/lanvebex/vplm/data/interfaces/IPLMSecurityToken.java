// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.interfaces;

/** The token a modeler shows to the platform for protected operations. */
public interface IPLMSecurityToken {
}
