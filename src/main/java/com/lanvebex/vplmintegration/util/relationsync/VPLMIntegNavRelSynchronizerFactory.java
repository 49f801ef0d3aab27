/*
 * Picks the navigation-relation synchronizer adapter that matches the structure type computed for
 * the product. For VPM-style types it weighs the caller's many-to-one flag, the relationship
 * mapping, the product's configuration context and the resolved-EBOM flag, which callers set with
 * setResolvedEBOM before calling getNavRelSynchronizer.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import matrix.db.Context;

public class VPLMIntegNavRelSynchronizerFactory {

	/**
	 * Starts false; while false, a product with a configuration context always gets the one-to-one
	 * adapter.
	 */
	private boolean isResolvedEBOM;

	public VPLMIntegNavRelSynchronizerFactory() {
		isResolvedEBOM = false;
	}

	public void setResolvedEBOM(boolean isResolvedEBOM) {
		this.isResolvedEBOM = isResolvedEBOM;
	}

	/** VPLMIntegNavRelSynchronizerInterface
	 * 
	 * @param context A Dassault Systemes context.
	 * @param paramObject : the parameter object.
	 * @param relStr : the navigation relationship type name between mapped instances.
	 * @return a VPLMIntegNavRelSynchronizer Interface with recorded context
	 * @throws VPLMIntegException 
	 */
	public VPLMIntegNavRelSynchronizerInterface getNavRelSynchronizer (final Context context,
			final VPLMIntegParamObject paramObject,
			final String relStr,
			final VPLMBusObject product,
 			boolean manyToOneState
	) throws VPLMIntegException {
		// Stays null, and is returned as null, for any structure type that no case lists.
		VPLMIntegNavRelSynchronizerAdapter navRelSynchronizer = null;
		VPLMIntegSynchronizerObject.StructureTypes navigationSyncPlugin =
			VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, paramObject, product);
		switch (navigationSyncPlugin) {
		case FTR:
			navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterENGFTR();
			break;
		case ECC:
			navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterECC();
			break;
		case DEFAULT_WEB:
		case ENG:
		case PRODUCTION:
		case LIBRARY:
			navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterENG();
            break;
		case VPM_PS:
		case DEC:
		case DEFAULT_VPM:
			// Many to one when forced, otherwise compute the state
			boolean manyToOne = true;
			// A true manyToOneState skips the mapping check and forces many-to-one, though the
			// config-context rule below can still override it.
			if (manyToOneState == false) {
				manyToOne = VPLMIntegSynchronizerObject.isManyToOneSync(context, paramObject, relStr);
			}
			boolean hasConfigContext = VPLMIntegSynchronizerObject.hasConfigurationContext(product);
			// Example: forced many-to-one with a config context and isResolvedEBOM false ends as
			// one-to-one; with isResolvedEBOM true it stays many-to-one.
			if (hasConfigContext && (!isResolvedEBOM)) {
				manyToOne = false;
			}
			if (manyToOne) {
				navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterVPMManyToOne(hasConfigContext);
			} else {
				navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterVPMOneToOne(hasConfigContext);
			}
			break;
		case CATALOG :
			// Catalog structures pass false as the configuration-context flag, whatever the
			// product holds.
			navRelSynchronizer = new VPLMIntegNavRelSynchronizerAdapterVPMOneToOne(false);
			break;
		}
		return navRelSynchronizer;
	}

}
