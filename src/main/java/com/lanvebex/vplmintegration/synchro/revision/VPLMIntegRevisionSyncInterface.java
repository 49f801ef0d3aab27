package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common contract for revision synchronizers obtained from VPLMIntegRevisionSyncFactory. Each
 * returned entry pairs a synchronized business object with an entity definition, which the
 * VPLM-origin adapter always leaves null.
 */
public interface VPLMIntegRevisionSyncInterface {
	/**
	 * @param session
	 * @param isCheckMode
	 * @throws VPLMIntegException
	 */
	void initialize(VPLMIntegCollaborationSession session, boolean isCheckMode) throws VPLMIntegException;
	
	/**
	 * @param session
	 * @param i3dxObjectRevision
	 * @param existingI3DXPeerRevisionsMap
	 * @param type
	 * @return
	 * @throws VPLMIntegException
	 */
	List<Map.Entry<VPLMBusObject, PLMxEntityDef>> publishRevisions(VPLMIntegCollaborationSession session, VPLMBusObject i3dxObjectRevision, Map<VPLMBusObject,Set<VPLMBusObject>> existingI3DXPeerRevisionsMap, String type) throws VPLMIntegException;
	
	/**
	 * @param session
	 * @param peerRootObjFinal
	 * @param revVPLM
	 * @param objRevisionVPLM
	 * @param existingVPLMObjectLinks
	 * @param enoxrootObj
	 * @param ignoreUpdate
	 * @return
	 * @throws VPLMIntegException
	 */
	List<Map.Entry<VPLMBusObject,PLMxEntityDef>> synchRevisions(VPLMIntegCollaborationSession session, VPLMBusObject peerRootObjFinal, VPLMBusObject revVPLM, String objRevisionVPLM, List<VPLMBusConnection> existingVPLMObjectLinks, VPLMBusObject enoxrootObj,boolean ignoreUpdate) throws VPLMIntegException;
}
