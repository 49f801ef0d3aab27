/*
 * Declares two operations with the same inputs: a session, the clone source and clone root, a sync
 * id and a target file object. One synchronizes a clone and the other publishes it. Each returns a
 * single map entry that pairs an Enovia bus object with its VPM entity, and both may throw
 * VPLMIntegException.
 */
package com.lanvebex.vplmintegration.synchro.clone;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;

/**
 * Interface for clone synchronization.
 *
 */
public interface VPLMIntegCloneSyncItf
{
    public Map.Entry<VPLMBusObject, PLMxEntityDef> synchClone(VPLMIntegCollaborationSession session, 
                                                              VPLMBusObject cloneSource,
                                                              VPLMBusObject cloneRoot,
                                                              String syncID,
                                                              VPLMBusObject targetFileObject) throws VPLMIntegException;
    
    public Map.Entry<VPLMBusObject, PLMxEntityDef> publishClone(VPLMIntegCollaborationSession session, 
                                                                VPLMBusObject cloneSource,
                                                                VPLMBusObject cloneRoot,
                                                                String syncID,
                                                                VPLMBusObject targetFileObject) throws VPLMIntegException;
}
