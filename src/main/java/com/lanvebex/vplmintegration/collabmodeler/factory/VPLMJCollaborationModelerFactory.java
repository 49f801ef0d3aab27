/*
 * Picks a collaboration-modeler implementation for a business object. When the object matches the
 * part type, it loads a fixed class by name and creates it reflectively. Any other object yields
 * null, with trace lines marking entry and exit.
 */
package com.lanvebex.vplmintegration.collabmodeler.factory;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.ICollaborationModelerAbstraction;

import matrix.db.Context;

public class VPLMJCollaborationModelerFactory {
	public VPLMJCollaborationModelerFactory()
    {

    }

	/**
	 * Returns null for objects that do not match the part type, so callers must check the result.
	 */
	public static ICollaborationModelerAbstraction getCollaborationModelerAbstraction(Context context, VPLMBusObject obj) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJCollaborationModelerFactory.getCollaborationModelerAbstraction");
		ICollaborationModelerAbstraction jco = null;
        if (obj.matchWithTypes(DomainConstants.TYPE_PART)) {
            Class c;
            try {
                // The product collaboration implementation is loaded reflectively
                c = Class.forName("com.lanvebex.vplm.productAuthoring.collaboration.VPLMProductCollaboration");
                VPLMIntegTraceUtil.trace(context, "Class is:" + c );
                // The class needs an accessible no-argument constructor and must implement the
                // interface, or the call or the cast throws.
                jco = (ICollaborationModelerAbstraction) c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                // Failures to load, create or cast are rethrown with only their message, and the
                // exit trace is skipped.
                throw new VPLMIntegException(e.getMessage());
            }
        }
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJCollaborationModelerFactory.getCollaborationModelerAbstraction");
        return jco;
    }

}
