package com.calnera.vplmintegrationitf.itf;

import matrix.db.Context;

/**
 * Mapping services of the collaboration (implemented by VPLMIntegCollaborationMappingUtility).
 */
public interface IVPLMCollaborationUtilities {

    String getMappedRightVersionPartID(Context context, String busIdContext) throws Exception;
}
