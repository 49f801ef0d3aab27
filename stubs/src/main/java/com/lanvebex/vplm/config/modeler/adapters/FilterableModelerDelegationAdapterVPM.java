// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.modeler.adapters;

import com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation;

/** Base of the delegations a VPM modeler hands to the configuration modeler. */
public abstract class FilterableModelerDelegationAdapterVPM implements IFilterableModelerDelegation {
}
