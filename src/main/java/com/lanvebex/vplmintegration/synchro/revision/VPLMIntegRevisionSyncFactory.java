/*
 * Chooses the revision synchronizer from the origin string: MATRIX gives the legacy min/maj
 * adapter or the ENG adapter, depending on an environment variable, and VPLM gives the VPM
 * adapter.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import matrix.db.Context;

public final class VPLMIntegRevisionSyncFactory {
	private VPLMIntegRevisionSyncFactory(){
		
	}
	/**
	 * @param context
	 * @return revision
	 */
	public static VPLMIntegRevisionSyncInterface getRevisionSynchronizer(Context context, String origin) {
		VPLMIntegRevisionSyncAdapter revSynchro = null;
		
		if("MATRIX".equals(origin)){
			if(VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive(context)){
				revSynchro = new VPLMIntegEngLegacyRevisionSyncMinMajOnOff();
			}else{
				revSynchro = new VPLMIntegRevisionSyncAdapterENGOnOff();
			}
		}
		else if("VPLM".equals(origin)){
			revSynchro = new VPLMIntegRevisionSyncAdapterVPMOnOff();
		}
		// Any other origin, including null, returns null.
		return  revSynchro;
	}
}
