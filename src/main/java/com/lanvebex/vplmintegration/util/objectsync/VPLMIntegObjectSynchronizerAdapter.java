/*
 * Base synchronizer that leaves creating the mapped object and copying attributes to subclasses
 * and supplies one shared step, updateModelInfo. Subclasses call that step during publish and
 * synchronize. It hands the logical and physical objects to the configuration utilities, but only
 * when no representation object is given.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

abstract class VPLMIntegObjectSynchronizerAdapter extends VPLMIntegSynchronizerObject implements VPLMIntegObjectSynchronizerInterface
{
   

   abstract public VPLMBusObject createMappedObject( VPLMIntegCollaborationSession session, VPLMBusObject iLogicalV6Object, VPLMBusObject eCTRepObjectV6, String type)
            throws VPLMIntegException;

    public void updateModelInfo(VPLMIntegCollaborationSession session,VPLMBusObject iLogicalV6Object,
            VPLMBusObject eCTRepObjectV6, VPLMBusObject iPhysicalV6Object,String type)
            throws VPLMIntegException
    {

        // call to supply the information about the model.

        if (eCTRepObjectV6 == null)
        {
            // A non-null eCTRepObjectV6 skips this call, so model information is managed only when
            // the logical object has no representation object.
            VPLMIntegConfigurationUtilities.manageModels(session,iLogicalV6Object, iPhysicalV6Object, type);
        }

    }

    abstract public void synchronizeAttributes(VPLMIntegCollaborationSession session, VPLMBusObject iLogicalV6Object,
            VPLMBusObject eCTRepObjectV6, VPLMBusObject iPhysicalV6Object)
            throws VPLMIntegException;
}
