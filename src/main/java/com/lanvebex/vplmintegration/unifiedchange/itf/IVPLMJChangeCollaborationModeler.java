/*
 * Declares the change collaboration services: resetting authoring locks for a change operation,
 * checking whether a change action may be promoted or cancelled, and post-processing and
 * synchronizing change-controlled objects. Both resetAuthoringLockOnChangeOperation overloads
 * return a map of string lists of the same type that resetAuthoringLockAfterCollaboration accepts,
 * so their result can be handed to it once collaboration ends.
 */
package com.lanvebex.vplmintegration.unifiedchange.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import com.lanvebex.enovia.changeaction.interfaces.IRealizedOperation;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Change collaboration services (implemented by VPLMJChangeCollaborationModeler).
 */
public interface IVPLMJChangeCollaborationModeler {

    Map<String, List<String>> resetAuthoringLockOnChangeOperation(Context context, String sourcePhysicalId, String operationName,
            String changeId) throws VPLMIntegException;

    /**
     * Works like the overload above, but starts from a list of connection ids instead of a single
     * source physical id and operation name.
     */
    Map<String, List<String>> resetAuthoringLockOnChangeOperation(Context context, List<String> connectionsDS, String changeActionOperationName,
            String changeId) throws VPLMIntegException;

    void resetAuthoringLockAfterCollaboration(Context context, Map<String, List<String>> mappingInfoList) throws VPLMIntegException;

    boolean isPromotionOfCAAuthorized(Context context, String physicalID) throws VPLMIntegException;

    boolean isCancelOfCAAuthorized(Context context, String physicalID) throws VPLMIntegException;

    Map<String, String> postProcessingSync(Context context, List<String> changeActionIds, List<IRealizedOperation> operationsFromChangeLog,
            List<String> objectsToSetChangeControl) throws VPLMIntegException;

    Map<String, String> retrieveMappedObjectIds(Context context, List<String> vplmChangeControlledObjects) throws VPLMIntegException;

    List<String> checkMissingMirrorObjectsInApprovalState(Context context, List<String> vplmChangeControlledObjects) throws VPLMIntegException;

    Hashtable synchronize(Context context, List<String> changeActionList) throws VPLMIntegException;
}
