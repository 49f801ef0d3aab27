/*
 * Sends a navigation-relationship synchronize call to a publish step when no child object is given
 * and to a synchronize step otherwise. Both steps only write a trace entry and return a new empty
 * Hashtable, so callers always get an empty, non-null map. The session supplies the context used
 * for tracing and the result hash passed down to each step.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.Hashtable;
import java.util.Map;

/*
 * class VPLMIntegRelationshipSyncAdapterECC
 * This Class is used as navigational relationship adapter in the case of Engineering Collaborative Center
 */
class VPLMIntegRelationshipSyncAdapterECC extends VPLMIntegRelationshipSyncAdapterENG {

    //Publishes when there is no child object, synchronizes otherwise
    @Override
    public Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,
                           VPLMBusObject childObject, PLMxReferenceEntity referenceEntity,
                           Map<VPLMBusObject, String> objectNames) throws VPLMIntegException {
        // The same label is traced here and again just before returning, so the two entries
        // bracket the dispatch in the trace output.
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterECC.synchronize");
        Map localMap = null;
        Map resultHash = session.getResultHash();
        // A null child takes the publish branch and any other child takes the synchronize branch;
        // the returned map is empty either way.
        if (null == childObject) {
            localMap = publish(session, parentObject,referenceEntity, objectNames, resultHash);
        } else {
            localMap = synchronize(session, parentObject, referenceEntity, objectNames, resultHash);
        }
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterECC.synchronize");
        return localMap;
    }

    //Trivial implementation of publish in the case of ECC
    private static Map publish(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,PLMxReferenceEntity referenceEntity,
                               Map<VPLMBusObject, String> objectNames, Map resultHash) throws VPLMIntegException{
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterECC.synchronize.publish");
        // A capacity of zero is enough because nothing is added; each call gets its own new map
        // rather than a shared one.
        return new Hashtable(0);
    }

    //Trivial implementation of synchronize in the case of ECC
    private static Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject parentObject,PLMxReferenceEntity referenceEntity,
                               Map<VPLMBusObject, String> objectNames, Map resultHash) throws VPLMIntegException{
        // The label names the nested step so its trace entry can be told apart from the publish
        // step's entry.
        VPLMIntegTraceUtil.trace(session.getContext(),
                "VPLMIntegRelationshipSyncAdapterECC.synchronize.synchronize");
        return new Hashtable(0);
    }


}
