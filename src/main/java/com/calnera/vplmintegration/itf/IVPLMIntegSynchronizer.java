package com.calnera.vplmintegration.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;

/**
 * For each supported VPLM type VT, you just have to creates an implementation class VTSyncSynchronizer which will:
 *
 * <ul>
 *  <li>have a default contructor : VTSyncSynchronizer(void)</li>
 *  <li>implement interface IVPLMIntegSynchronizer</li>
 * </ul>
 */
public interface IVPLMIntegSynchronizer {
	/**
	 * Initializes the synchronizer
	 * @param session
	 * @param params
	 * @throws VPLMIntegException
	 */
	public void initialize(VPLMIntegCollaborationSession session, Map params) throws VPLMIntegException;

	/**
	 * Performs the real synchronization
	 * @param vplmBO : ENOVIA VPLMBusObject where to synchronize from (example : 3DPart, 3DDocument)
	 * @return boolean result of the synchronization
	 * @throws VPLMIntegException
	 */
	public boolean synchronize(VPLMBusObject vplmBO) throws VPLMIntegException;
}
