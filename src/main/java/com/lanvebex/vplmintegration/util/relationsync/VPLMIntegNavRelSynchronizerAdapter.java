package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;

import java.util.Map;

import matrix.db.Context;

/**
 * Abstract class to implement specific behaviors for each navigational relationship handler
 * It's an adapter as we only define what's different from the default behaviour.
 * 
 * 
 */


abstract class VPLMIntegNavRelSynchronizerAdapter extends VPLMIntegSynchronizerObject implements VPLMIntegNavRelSynchronizerInterface{
		
	/**
	 * Key name for an XML dictionary entry; nothing in this class reads it.
	 */
	public static final String XML_DICTIONARY = "xmlDictionary"; 

	/**
	 * Update the effectivity expression of the relationship between occurrence instances.
	 * This method is not implemented for EBOM.
	 * @param context
	 * @param plmSession
	 * @param vplmChildLink
	 * @param vplmInstance
	 * @param resultHash
	 * @return the failure status of the update between false(for Success ) and true (for failure)
	 * @throws VPLMIntegException 
	 */
	protected boolean updateEffectivityExpression(Context context, PLMCoreModelerSession plmSession, VPLMBusConnection vplmChildLink,PLMxRefInstanceEntity vplmInstance,@SuppressWarnings("rawtypes") Map resultHash) throws VPLMIntegException{
		// Default hook: does nothing and reports success (false). ECC and ENGFTR override it to
		// apply configuration-driven effectivity.
		return false;
	}	


	/**
	 * Default implementation to update the effectivity between an occurrence instance and another instance
	 * @param context
	 * @param plmSession
	 * @param vplmChildLink
	 * @param vplmParentOccurrence
	 * @param resultHash 
	 * @return the failure status of the update between false(for Success ) and true (for failure)
	 * @throws VPLMIntegException
	 */
	protected static boolean updateEffectivity(Context context, PLMCoreModelerSession plmSession, VPLMBusConnection vplmChildLink, VPLMBusConnection vplmParentOccurrence, @SuppressWarnings("rawtypes") Map resultHash)throws VPLMIntegException {
			// Static, so subclasses can hide it but not override it; callers always get this no-op
			// result of false (success).
			return false;
	}
	

}
