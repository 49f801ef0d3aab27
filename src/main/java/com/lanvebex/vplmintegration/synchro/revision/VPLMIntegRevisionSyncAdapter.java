package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

/**
 * Holds the session and transfer flag for subclasses. Until initialize is called, they stay null
 * and false.
 */
abstract class VPLMIntegRevisionSyncAdapter implements VPLMIntegRevisionSyncInterface {
	protected VPLMIntegCollaborationSession collabSession = null;
	protected boolean transferControl = false;

	/**
	 * Initializes the adapter
	 * 
	 * @param session : collaboration session
	 * @param transfertControl : whether control is transferred
	 * @throws VPLMIntegException
	 */
	@Override
	public void initialize(VPLMIntegCollaborationSession session, boolean transfertControl) throws VPLMIntegException {
		this.collabSession = session;
		this.transferControl = transfertControl;
	}
}
