package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;

import java.util.Map;

import matrix.db.Context;

/**
 * FTR variant: effectivity comes from configuration, and tree order updates are skipped entirely.
 */
class VPLMIntegNavRelSynchronizerAdapterENGFTR extends VPLMIntegNavRelSynchronizerAdapterENG{

	/**
	 * Update the effectivity of the relationship between occurrence instances.
	 * @param context
	 * @param plmSession
	 * @param vplmChildLink
	 * @param vplmInstance
	 * @param resultHash
	 * @return the failure status of the update between false(for Success ) and true (for failure)
	 * @throws VPLMIntegException 
	 */
	@SuppressWarnings("rawtypes")
	protected boolean updateEffectivityExpression(Context context, PLMCoreModelerSession plmSession, VPLMBusConnection vplmChildLink,PLMxRefInstanceEntity vplmInstance,Map resultHash) throws VPLMIntegException{
	    // Synchronize effectivity of the instance based on configuration
	    VPLMIntegConfigurationUtilities.manageEffectivity(context, vplmChildLink, vplmInstance.getPLMIdentifier(), vplmInstance.getOwnerPLMIdentifier(), resultHash);
		// Always reports success; a failure in manageEffectivity reaches the caller only as an
		// exception.
		return false;
	}	


    /**
     * Update the tree order of the occurrence instances.
     * This method is not implemented for FTR.
     * 
     * @param context
     * @param resultHash
     * @param plmSession
     * @param vplmInstances
     * @param entityConections
     * @param vplmChildLink
     * @return always 0
     * @throws VPLMIntegException
     */
	@Override
	@SuppressWarnings("rawtypes")
	protected int updateTreeOrder(Context context, Map resultHash, PLMCoreModelerSession plmSession,
			Map<PLMxRefInstanceEntity, String> vplmInstances, Map<PLMxRefInstanceEntity, VPLMBusConnection> entityConections, VPLMBusConnection vplmChildLink) throws VPLMIntegException {
	    // VPMUtil is never called, so Find Number values collected during synchronize and the
	    // creation-time ordering in publish are not applied for FTR.
	    return 0;
	}	
	
}
