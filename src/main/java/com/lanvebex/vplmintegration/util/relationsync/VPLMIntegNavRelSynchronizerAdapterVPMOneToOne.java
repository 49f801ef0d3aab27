package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;

/**
 * One-to-one adapter. Each auto connection is paired with a single mapped connection. The two are
 * linked by a relationship-to-relationship of the mapping relation type, and attributes are copied
 * across that link.
 */
class VPLMIntegNavRelSynchronizerAdapterVPMOneToOne extends
		VPLMIntegNavRelSynchronizerAdapterVPM {

	/**
	 * Constructor
	 *
	 * @param hasConfigContext
	 */
	VPLMIntegNavRelSynchronizerAdapterVPMOneToOne(boolean hasConfigContext) {
		super(hasConfigContext);
	}

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param mappedConnection : the connection between the mapped elements in the target collaborative space.
	 * @param autoConnection : the connection between the auto elements in the target collaborative space.
	 * @throws VPLMIntegException
	 */
	protected static boolean updateAttributes(final VPLMIntegCollaborationSession vplmItfSession,
			final VPLMBusConnection mappedConnection, final VPLMBusConnection autoConnection)
			throws VPLMIntegException {
		// Copies every attribute mapped for the mapped connection's relationship type onto the
		// auto connection. Returns true if at least one value changed.
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerBase.updateAttributes");
		final String relStr = getRelationshipTypeName(vplmItfSession.getContext(), mappedConnection);
		final VPLMIntegParamObject paramObject = vplmItfSession.getParamObject();
		final List<VPLMIntegAttributeMapInfo> attributeMapInfos = paramObject
				.getAttributeMappingForRel(vplmItfSession.getContext(), relStr, false);
		boolean hasBeenUpdated = false;
		for (VPLMIntegAttributeMapInfo attributeMapInfo : attributeMapInfos) {

			// Updates attributes
			final List<String> newAndOldValues = new ArrayList<String>();
			// When this reports a change, the report below reads entries 1 and 0 of the filled
			// list. The call must therefore leave at least two values in it.
			final boolean hasBeenModified = attributeMapInfo.updateAttribute(vplmItfSession.getContext(),
					mappedConnection, autoConnection, newAndOldValues);
			if (hasBeenModified) {
				// Only ever set to true here, so one changed attribute is enough to mark the
				// connection as updated.
				hasBeenUpdated = hasBeenModified;
				final String attName = attributeMapInfo.getToAttributeName();
				final AttributeType attType = new AttributeType(attName);
				vplmItfSession.getReporter().addMessageToReport(vplmItfSession.getContext(),
						vplmItfSession.getResultHash(), "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.AttributeUpdate", new Object[] { autoConnection, attType,
								newAndOldValues.get(1), newAndOldValues.get(0) });
			}
		}

		// Reporting
		if (hasBeenUpdated) {
			// Counted once per connection, however many of its attributes changed.
			vplmItfSession.getReporter().incrNumUpdated();
			vplmItfSession.getReporter().setSyncCounters("Relationship updated", autoConnection.getBasicTypeName(), 1);
		}
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerBase.updateAttributes");
		return hasBeenUpdated;
	}

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param auto2Mapped : the mappings between auto connections and their matching mapped connections.
	 * @param autoParent : the parent element in the target collaborative space.
	 * @throws VPLMIntegException
	 */
	@Override
	public void synchronize(final VPLMIntegCollaborationSession vplmItfSession,
			final Map<VPLMBusConnection, Set<VPLMBusConnection>> auto2Mapped,
			final VPLMBusObject autoParent) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerAdapterVPMOneToOne.synchronize");
		String relStr = null;
		// Only the first element of each value set is used, and any others are ignored. An empty
		// set makes next() throw NoSuchElementException.
		for (Map.Entry<VPLMBusConnection, Set<VPLMBusConnection>> entry : auto2Mapped.entrySet()) {
			final VPLMBusConnection autoConnection = entry.getKey();
			final VPLMBusConnection mappedConnection = entry.getValue().iterator().next();
			// The mapping relation type is resolved from the first entry's mapped connection and
			// reused for every later entry. All entries are therefore assumed to share one
			// relationship type. A null result is retried on the next entry.
			if (null == relStr) {
				final String mappedRelStr = getRelationshipTypeName(vplmItfSession.getContext(), mappedConnection);
				relStr = vplmItfSession.getParamObject().getMappingRelationForRel(vplmItfSession.getContext(),
						mappedRelStr, false);
			}

			// Remove links to connections whose backside object has the mapped backside object as BSF minor
			final Set relatedConnections = autoConnection.getOutgoingRelatedConnections(relStr, null, null, null)
					.keySet();
			// Clean-up runs only when the auto connection is not yet linked to this mapped
			// connection. It removes links whose backside object is a different object that has
			// the mapped backside object as its BSF minor.
			if (relatedConnections != null && !relatedConnections.isEmpty()
					&& !relatedConnections.contains(mappedConnection)) {
				for (VPLMBusConnection relatedConnection : (Set<VPLMBusConnection>) relatedConnections) {
					final VPLMBusObject backsideObject = relatedConnection.getBacksideObject();
					final VPLMBusObject bsfMinor = backsideObject.getBSFMinor();
					// The equality check keeps a link that points at the mapped backside object
					// itself.
					if (bsfMinor != null && !backsideObject.equals(mappedConnection.getBacksideObject())
							&& bsfMinor.equals(mappedConnection.getBacksideObject())) {
						VPLMxIntegrationUtilities.removeRelToRelasSuperUser(vplmItfSession.getContext(), relStr,
								autoConnection, relatedConnection);
					}
				}
			}

			// Connect the auto connection to the mapped connection and synchronize it
			if (null != relStr && !relStr.isEmpty()) {
				// Looks for an existing link to this mapped connection by physical id, so running
				// it again does not add a duplicate link.
				if (!autoConnection.matchWith("frommid[" + relStr + "].torel.physicalid == const'"
						+ mappedConnection.getIdPhysical() + "'")) {
					VPLMxIntegrationUtilities.addRelToRelasSuperUser(vplmItfSession.getContext(), relStr,
							autoConnection, mappedConnection);
				}
				// Attributes are refreshed even when the link already existed.
				updateAttributes(vplmItfSession, mappedConnection, autoConnection);
				// Effectivity is synchronized only when the adapter was built with a configuration
				// context.
				if (m_hasConfigContext) {
					updateEffectivity(vplmItfSession, mappedConnection, autoConnection);
				}
			}
		}
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerAdapterVPMOneToOne.synchronize");
	}

	@Override
	public Hashtable publish(final VPLMIntegCollaborationSession vplmItfSession,
			final VPLMBusObject mappedCtxObject, final VPLMBusObject mappedParent,
			final Set<VPLMBusConnection> matchingMappedConnections, final int index,
			final VPLMBusObject mappedChild, final VPLMBusObject autoChild)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerAdapterVPMOneToOne.publish");
		// Creates the auto connections first, then synchronizes them against their mapped
		// counterparts. Always returns an empty table.
		Map<VPLMBusConnection, Set<VPLMBusConnection>> synchronizedConnections =
				createMappedNavigationRelation(vplmItfSession, mappedChild, autoChild, matchingMappedConnections, index);
		synchronize(vplmItfSession, synchronizedConnections, mappedParent);
		VPLMIntegTraceUtil.trace(vplmItfSession.getContext(),
				"VPLMIntegNavRelSynchronizerAdapterVPMOneToOne.publish");
		final Hashtable returnHash = new Hashtable(0);
		return returnHash;
	}

	/**
	 * Build mapped navigation relations
	 * @param vplmItfSession
	 * @param mappedChild
	 * @param autoChild
	 * @param matchingMappedConnections
	 * @return mapped navigation relations
	 * @throws VPLMIntegException
	 */
	private static Map<VPLMBusConnection, Set<VPLMBusConnection>> createMappedNavigationRelation(VPLMIntegCollaborationSession vplmItfSession, VPLMBusObject mappedChild, VPLMBusObject autoChild, Set<VPLMBusConnection> matchingMappedConnections, int index) throws VPLMIntegException {
		Map<VPLMBusConnection, Set<VPLMBusConnection>> synchronizedConnections = new HashMap<>();
		// In unconfigured BOM mode, index is a count of separate relations. For example, index 3
		// with two matching connections creates six relations, each keyed to its own mapped
		// connection. An index of 0 or less creates none.
		if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(vplmItfSession.getContext())) {
			// Create the mapped relation (in the new relation).
			for (final VPLMBusConnection connectionToMapped : matchingMappedConnections) {
				for (int i=0; i<index; i++) {
					final VPLMBusConnection singleConnectedRel = createMappedNavigationRelation(vplmItfSession,
							mappedChild, autoChild, connectionToMapped);
					vplmItfSession.getReporter().addMessageToReport(vplmItfSession.getContext(),
							vplmItfSession.getResultHash(), "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.AddToStructure", new Object[] { autoChild, mappedChild });
					vplmItfSession.getReporter().setSyncCounters("Relationship created",
							singleConnectedRel.getBasicTypeName(), 1);
					// Connect the mapped children to the mapped relation.
					final Set<VPLMBusConnection> connectionToRel = new HashSet<>(1);
					connectionToRel.add(connectionToMapped);
					synchronizedConnections.put(singleConnectedRel, connectionToRel);
				}
			}
		} else {
			// Create the mapped relation (in the new relation).
			for (final VPLMBusConnection connectionToMapped : matchingMappedConnections) {
				// Otherwise one relation is created per matching connection, and the count is
				// carried by the Quantity attribute instead.
				final VPLMBusConnection singleConnectedRel = createMappedNavigationRelation(vplmItfSession,
						mappedChild, autoChild, connectionToMapped);
				vplmItfSession.getReporter().addMessageToReport(vplmItfSession.getContext(),
						vplmItfSession.getResultHash(), "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.AddToStructure", new Object[] { autoChild, mappedChild });
				vplmItfSession.getReporter().setSyncCounters("Relationship created",
						singleConnectedRel.getBasicTypeName(), 1);
				// Connect the mapped children to the mapped relation.
				final Set<VPLMBusConnection> connectionToRel = new HashSet<>(1);
				connectionToRel.add(connectionToMapped);
				// Only applies when the relation's type declares a Quantity attribute. An index of
				// 1 or less leaves Quantity untouched. For example, index 4 sets Quantity to "4".
				if (index > 1 && singleConnectedRel.matchWith("attribute == \'"+DomainConstants.ATTRIBUTE_QUANTITY+"\'")) {
					int quantity = 1 * index;
					singleConnectedRel.setAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY, String.valueOf(quantity));
				}
				synchronizedConnections.put(singleConnectedRel, connectionToRel);
			}
		}
		return synchronizedConnections;
	}

	@Override
	public Hashtable publish(VPLMIntegCollaborationSession vplmItfSession, VPLMBusObject mappedCtxObject,
			VPLMBusObject mappedParent, Set<VPLMBusConnection> matchingMappedConnections, int index,
			PLMxReferenceEntity mappedEntityChild, PLMxReferenceEntity autoEntityChild,
			Map<String, String> nameTypeHash, int count)
			throws VPLMIntegException {
		// not implemented by this adapter
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
 	 * @param auto2Mapped : the list of the mappings between auto instances and their matching mapped instances. If not two instances match, this argument is null.
	 */
	@Override
	public void synchronize(
			VPLMIntegCollaborationSession vplmItfSession,
			Map<VPLMBusConnection, Set<VPLMBusConnection>> auto2Mapped) throws VPLMIntegException {
		// not implemented by this adapter
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * 
	 * @param vplmItfSession : the VPLMTracker session.
	 * @param mappedCtxObject : the physical parent element in the source collaborative space.
	 * @param mappedParent : the parent element in the source collaborative space.
	 * @param nameTypeHash : the name-type association for new instances.
	 */
	@Override
	public Hashtable publish(
			VPLMIntegCollaborationSession vplmItfSession,
			VPLMBusObject mappedCtxObject,
			VPLMBusObject mappedParent,
			Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> mappedConnectedIconChildrenMap,
			int index,
			Map<String, String> nameTypeHash,
			int count
	) throws VPLMIntegException {
		// not implemented by this adapter
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
