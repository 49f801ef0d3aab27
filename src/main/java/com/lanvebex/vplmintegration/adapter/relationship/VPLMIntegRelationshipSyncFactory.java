/*
 * Picks the relationship sync adapter for a structure type, with several types sharing one
 * adapter. The resolved flag is read when the adapter is built and only the VPM and catalog
 * adapters receive it, so setResolvedEBOM must be called before getRelationshipSyncAdapter to take
 * effect.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;

/**
 *  Relationship synchronizer factory
 *  
 *
 */

public final class VPLMIntegRelationshipSyncFactory
{
	/**
	 * Attribute stating whether or not the objects are resolved (true),
	 * or they are published (false).
	 */
	private boolean isResolvedEBOM = false;

	public void setResolvedEBOM(boolean isResolved){
		isResolvedEBOM = isResolved;
	}
	
	public VPLMIntegRelationshipSyncInterface getRelationshipSyncAdapter(VPLMIntegSynchronizerObject.StructureTypes structureType) {		
		VPLMIntegRelationshipSyncAdapter synchAdapter = null;
		
		// A null structure type throws NullPointerException at this switch.
		switch (structureType) {
			case ENG :
			case PRODUCTION :
			case FTR :
			case CHANGE_OBJECT :
			case DEFAULT_WEB :
				synchAdapter = new VPLMIntegRelationshipSyncAdapterENG();
				break;
			case ECC :
				synchAdapter = new VPLMIntegRelationshipSyncAdapterECC();
				break;
			case LIBRARY :
				synchAdapter = new VPLMIntegRelationshipSyncAdapterLIB();
				break;
			case VPM_PS :
			case DEFAULT_VPM :
			case DEC :
				synchAdapter = new VPLMIntegRelationshipSyncAdapterVPM(isResolvedEBOM);
				break;
			case CATALOG :
				synchAdapter = new VPLMIntegRelationshipSyncAdapterCatalog(isResolvedEBOM);
				break;
			default :
				break;
		}
			
		// Types not listed above fall to default and return null, so callers must check the
		// result.
		return synchAdapter;
	}
}
