package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;
import java.util.Set;

/**
 * Synchronizer of navigation relations.
 * See {@link VPLMIntegNavRelSynchronizerFactory}.
 */
public interface VPLMIntegNavRelSynchronizerInterface {

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param mappedCtxObject : the physical parent element in the source collaborative space.
	 * @param mappedParent : the parent element in the source collaborative space.
	 * @param matchingMappedConnections : the collection of all the elements as parent in the source collaborative space.
	 * @param mappedChild : the child element in the source collaborative space.
 	 * @param autoChild : the child element in the auto collaborative space.
 	 * @throws VPLMIntegException
	 */
	public Map publish(final VPLMIntegCollaborationSession vplmItfSession,
			final VPLMBusObject mappedCtxObject,
			final VPLMBusObject mappedParent,
			final Set<VPLMBusConnection> matchingMappedConnections,
			final int index,
			final VPLMBusObject mappedChild,
			VPLMBusObject autoChild)
	throws VPLMIntegException;

	/**
	 * Entity-based variant of the publish above. It takes reference entities instead of bus
	 * objects, plus a name-type table for new instances and a count. Not every adapter supports
	 * every method here. The VPM one-to-one adapter throws UnsupportedOperationException from this
	 * overload, from the map-based publish, and from the two-argument synchronize. Callers must
	 * therefore use the methods that the adapter returned by the factory actually implements. The
	 * int parameters of the map-based publish are positional: its implementations may name them in
	 * a different order than this declaration, so pass values by position.
	 */
	public Map publish(final VPLMIntegCollaborationSession vplmItfSession,
			final VPLMBusObject mappedCtxObject,
			final VPLMBusObject mappedParent,
			final Set<VPLMBusConnection> matchingMappedConnections,
			final int index,
			final PLMxReferenceEntity mappedEntityChild,
			final PLMxReferenceEntity autoEntityChild,
			final Map<String, String> nameTypeHash,
   			final int count)
			throws VPLMIntegException;

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param mappedCtxObject : the physical parent element in the source collaborative space.
	 * @param mappedParent : the parent element in the source collaborative space.
 	 * @throws VPLMIntegException
	 */
	public Map publish(
			VPLMIntegCollaborationSession vplmItfSession,
			VPLMBusObject mappedCtxObject,
			VPLMBusObject mappedParent,
			Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> matchingMasterConnections,
			int count,
			Map<String, String> nameTypeHash,
			int index
	) throws VPLMIntegException;

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param auto2Mapped : the list of the mappings between auto instances and their matching mapped instances. If not two instances match, this argument is null.
 	 * @throws VPLMIntegException 
	 */
	public void synchronize( VPLMIntegCollaborationSession vplmItfSession,
			Map<VPLMBusConnection, Set<VPLMBusConnection>> auto2Mapped) throws VPLMIntegException;

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param auto2Mapped : the list of the mappings between auto instances and their matching mapped instances. If not two instances match, this argument is null.
	 * @param autoParent : the parent element in the target collaborative space.
 	 * @throws VPLMIntegException 
	 */
	public void synchronize( final VPLMIntegCollaborationSession vplmItfSession,
			final Map<VPLMBusConnection, Set<VPLMBusConnection>> auto2Mapped,
			final VPLMBusObject autoParent)
	throws VPLMIntegException;
}
