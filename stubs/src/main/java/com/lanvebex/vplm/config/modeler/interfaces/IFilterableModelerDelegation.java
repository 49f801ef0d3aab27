// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.modeler.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;

import matrix.db.Context;

/** An instance the configuration modeler works on through its owner's modeler. */
public interface IFilterableModelerDelegation {

    IFilterableModelerDelegation performClone(Context context) throws Exception;

    String getPhysicalId(Context context) throws Exception;

    PLMxRefInstanceEntity getPLMInstanceEntity() throws Exception;
}
