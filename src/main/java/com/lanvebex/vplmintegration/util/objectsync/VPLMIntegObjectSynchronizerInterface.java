/*
 * Contract shared by the object synchronizers: publish creates the mapped object, and synchronize
 * updates an existing one. Both return a Map; the VPM adapter puts the mapped object in it under
 * MAPPED_BUSINESS_OBJECT.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;

public interface VPLMIntegObjectSynchronizerInterface
{

    /**
     * Perform the object publication
     * @throws VPLMIntegException
     */
    public Map publish(
            VPLMIntegCollaborationSession jSession,
            VPLMBusObject vplmObject,
            VPLMBusObject reference,
            VPLMBusConnection cnx,
            String interfaceCollaboration) throws VPLMIntegException;

    /**
     * Perform the object synchronization
     * @throws VPLMIntegException
     */
    public Map synchronize(
            VPLMIntegCollaborationSession jSession,
            VPLMBusObject vplmObject,
            VPLMBusObject reference,
            VPLMBusConnection cnx,
            VPLMBusObject impactedObj,
            PLMxReferenceEntity collaborationMappingInfo,
            String intefaceCollaboration) throws VPLMIntegException;
}
