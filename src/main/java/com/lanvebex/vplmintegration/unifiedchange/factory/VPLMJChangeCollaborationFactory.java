package com.lanvebex.vplmintegration.unifiedchange.factory;

import com.lanvebex.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

public final class VPLMJChangeCollaborationFactory {

	private VPLMJChangeCollaborationFactory() {}

	/**
	 * Loads the change collaboration modeler by class name and creates a new instance on every
	 * call. Instantiation and access failures are wrapped in VPLMIntegException; a class that
	 * cannot be found yields null.
	 */
	public static IVPLMJChangeCollaborationModeler getChangeCollaborationAbstraction() throws VPLMIntegException {

		IVPLMJChangeCollaborationModeler changeCollabMod = null;

		try {
			changeCollabMod = (IVPLMJChangeCollaborationModeler)
					(Class.forName("com.lanvebex.vplmintegration.unifiedchange.VPLMJChangeCollaborationModeler")).getDeclaredConstructor().newInstance();

		} catch (ReflectiveOperationException e) {
			if (e instanceof ClassNotFoundException)
				return null;
			throw new VPLMIntegException(e);
		}

		return changeCollabMod;
	}
}
