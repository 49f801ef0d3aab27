/*
 * Legacy engineering revision adapter that overrides two hooks of the on/off adapter. The
 * first-production-part hook throws a warning exception for a part that is a production part type
 * and is still VPM-controlled, and otherwise returns null. The development-part filter hands back
 * the sorted set it receives, unfiltered.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;

public class VPLMIntegEngLegacyRevisionSyncMinMajOnOff extends VPLMIntegRevisionSyncAdapterENGOnOff {

	/**
	 * Rejects a production part that is still controlled on the VPM side;
	 * otherwise returns null.
	 */
	@Override
	protected List<Map.Entry<VPLMBusObject, PLMxEntityDef>> getRevisionResultIfFirstProductionPart(
			Context context,
			VPLMBusObject engPart,
			VPLMBusObject vpmMatchedProduction,
			boolean transfertControl) throws VPLMIntegException {

		// Both conditions must hold to reject; a VPM-controlled part of any other type passes
		// through, and the result is null.
		if (MatrixUtil.isENOTypeOfProductionPart(context, engPart)
				&& VPMUtil.isVPMControlledObject(context, engPart)) {
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Warning.ControlNotinBOMSide",
					new Object[] { engPart });
		}
		return null;

	}
	
	@Override
	protected Set<VPLMBusObject> filterDevPartsIfProductionPart(Context context, VPLMBusObject engPartMajorRevision, SortedSet<VPLMBusObject> currentsSorted)
			throws VPLMIntegException {
		// The same sorted set is returned, so development parts stay in it.
		return currentsSorted;
	}
	
}
