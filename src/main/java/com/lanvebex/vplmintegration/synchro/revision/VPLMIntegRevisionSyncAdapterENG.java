/*
 * Engineering revision base that checks whether a VPM reference already has a later major
 * revision. When one does, it pairs the first such revision with its modeler handler, which it
 * obtains through the session stored by initialize, so initialize must run before this lookup.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;

import java.util.AbstractMap;
import java.util.Map;
import java.util.SortedSet;

import matrix.db.Context;

abstract class VPLMIntegRevisionSyncAdapterENG extends VPLMIntegRevisionSyncAdapter {

	protected Map.Entry<VPLMBusObject, PLMxEntityDef> getRevisionResultIfExists(Context context, VPLMBusObject vpmRef) throws VPLMIntegException {
		Map.Entry<VPLMBusObject, PLMxEntityDef> result = null;
		SortedSet<VPLMBusObject> vpmproductionRevisions = VPLMIntegRevisionUtil.getNextMajorRevisions(context, vpmRef, true);
		if (!vpmproductionRevisions.isEmpty()) {
			// first() takes the earliest revision in the set's ordering, and an empty set leaves
			// the result null.
			VPLMBusObject vpmMatchedProduction = vpmproductionRevisions.first();
			PLMxReferenceEntity ref = (PLMxReferenceEntity) vpmMatchedProduction.getHandlerForVPM(collabSession.getCoreModelerSession());
			// A revision without a modeler handler also yields null, so callers cannot tell that
			// case apart from having no revision.
			if (ref != null) {
				result = new AbstractMap.SimpleEntry<>(vpmMatchedProduction, ref);
			}
		}
		return result;
	}
}
