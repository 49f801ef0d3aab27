package com.calnera.vplmintegration.engine;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import matrix.db.Context;

/**
 * Factory of the structure synchronization engines.
 */
public final class MDCollabSynchronizeEngineFactory {

	public static final String SOURCE_VPLM = "VPLM";
	public static final String SOURCE_MATRIX = "MATRIX_API";

	private MDCollabSynchronizeEngineFactory() {
		// Static factory, no instances
	}

	/**
	 * A new engine on each call: "VPLM" pushes VPM objects to the ENG side, "MATRIX_API" pushes Parts to the VPM side.
	 */
	public static MdCollabSynchronizeEngine getSynchronizerEngine(Context context, String source) throws VPLMIntegException {
		if (!SOURCE_VPLM.equals(source) && !SOURCE_MATRIX.equals(source)) {
			throw new VPLMIntegException("Unknown synchronization source: " + source);
		}
		return new MdCollabSynchronizeEngine(SOURCE_VPLM.equals(source));
	}
}
