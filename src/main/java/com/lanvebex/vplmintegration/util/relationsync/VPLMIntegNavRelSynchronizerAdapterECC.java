package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;

import java.util.Map;

import matrix.db.Context;

/**
 * Reuses all ENG synchronize and publish behaviour; only the effectivity hook differs.
 */
class VPLMIntegNavRelSynchronizerAdapterECC extends VPLMIntegNavRelSynchronizerAdapterENG{
	
	
	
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
	protected boolean updateEffectivityExpression(Context context, PLMCoreModelerSession plmSession, VPLMBusConnection vplmChildLink,PLMxRefInstanceEntity vplmInstance,@SuppressWarnings("rawtypes") Map resultHash) throws VPLMIntegException{
	    // Synchronize effectivity of the instance based on configuration
	    VPLMIntegConfigurationUtilities.manageEffectivity(context, vplmChildLink, vplmInstance.getPLMIdentifier(), vplmInstance.getOwnerPLMIdentifier(), resultHash);
		// Always reports success; a failure in manageEffectivity reaches the caller only as an
		// exception.
		return false;
	}	


	

	
   

}
