package com.lanvebex.vplmintegration.unifiedchange.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Change collaboration services (implemented by VPLMJChangeCollaborationModeler).
 */
public interface IVPLMJChangeCollaborationModeler {

    Map<String, List<String>> resetAuthoringLockOnChangeOperation(Context context, String sourcePhysicalId, String operationName,
            String changeId) throws VPLMIntegException;

    Map<String, List<String>> resetAuthoringLockOnChangeOperation(Context context, List<String> connectionsDS, String changeActionOperationName,
            String changeId) throws VPLMIntegException;

    void resetAuthoringLockAfterCollaboration(Context context, Map<String, List<String>> mappingInfoList) throws VPLMIntegException;

    boolean isPromotionOfCAAuthorized(Context context, String physicalID) throws VPLMIntegException;
}
