/*
 * Records pending mapping links, each holding a target entity (object or connection) and the
 * relationship type to create. Links are collected per source entity under
 * MAPKEY_STRING_HASHMAP_KEY in a caller-owned map, whose value is a Hashtable from source entity
 * to a list of these infos. The creation pass walks that table, links each source to each target
 * by one of three routes chosen by whether each end is a connection, and then clears the table. A
 * failed link raises an exception with a localized message naming both ends.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class VPLMIntegCollaborationCnxInfo {
	/**
	 * Key under which the per-source Hashtable is stored in the caller's map, so the same map can
	 * carry other entries.
	 */
	public static final String MAPKEY_STRING_HASHMAP_KEY = "StringHashMapKey";

	private VPLMBusEntity 	  vpmEntityBus;
	/**
	 * An empty or null type is stored as null, and the creation pass rejects it.
	 */
	private final String      synchroCnxType;

	public VPLMIntegCollaborationCnxInfo(VPLMBusEntity _vplmBusObj, String _synchroCnxType) {
		vpmEntityBus = _vplmBusObj;
		synchroCnxType = (_synchroCnxType != null && !_synchroCnxType.isEmpty()) ? _synchroCnxType : null;
	}

	/**
	 * If linkedObj is neither a connection nor an object, the target stays null and the creation
	 * pass skips it.
	 */
	public VPLMIntegCollaborationCnxInfo(Context _context, INavBus linkedObj, String _synchroCnxType) throws CommonWebException, VPLMIntegException {

		if (linkedObj instanceof INavBusConnection) {
			vpmEntityBus = new VPLMBusConnection(_context, (INavBusConnection) linkedObj);
		} else if (linkedObj instanceof INavBusObject) {
			vpmEntityBus = new VPLMBusObject(_context, (INavBusObject) linkedObj);
		}

		synchroCnxType = (_synchroCnxType != null && !_synchroCnxType.isEmpty()) ? _synchroCnxType : null;
	}

	/**
	 * A null info is ignored. The inner table and each list are created on first use, and
	 * duplicate infos are appended again. The source must not be null, since Hashtable rejects
	 * null keys.
	 */
	public static void registerNewSynchronizationCnxInfos(final Map cnxInfoMap, final VPLMBusEntity sourceBE, final VPLMIntegCollaborationCnxInfo obj) {
		if (obj != null) {
			if (!cnxInfoMap.containsKey(MAPKEY_STRING_HASHMAP_KEY)) {
				cnxInfoMap.put(MAPKEY_STRING_HASHMAP_KEY , new Hashtable<VPLMBusEntity, List<VPLMIntegCollaborationCnxInfo>>(0));
			}
			final Map entityCnxInfoMap = (Map) cnxInfoMap.get(MAPKEY_STRING_HASHMAP_KEY );
			if (!entityCnxInfoMap.containsKey(sourceBE)) {
				entityCnxInfoMap.put(sourceBE, new ArrayList<VPLMIntegCollaborationCnxInfo>(1));
			}
			List cnxInfos = (List) entityCnxInfoMap.get(sourceBE);
			cnxInfos.add(obj);
		}
	}

	/**
	 * Does nothing beyond tracing when the map is null or has no entry under the key.
	 */
	public static void createOrUpdateSynchronizationCnxs(Context _context, final Map cnxInfoMap) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(_context, ">> VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs");

		if (null != cnxInfoMap) {
			final Map entityCnxInfoMap = (Map) cnxInfoMap.get(MAPKEY_STRING_HASHMAP_KEY );
			if (null != entityCnxInfoMap) {
				for (Map.Entry<VPLMBusEntity, List<VPLMIntegCollaborationCnxInfo>> entry : ((Set<Map.Entry<VPLMBusEntity, List<VPLMIntegCollaborationCnxInfo>>>) entityCnxInfoMap.entrySet())) {
					VPLMBusEntity eno = entry.getKey();

					for (Iterator<VPLMIntegCollaborationCnxInfo> iterator = entry.getValue().iterator(); iterator.hasNext();) {
						VPLMIntegCollaborationCnxInfo current = iterator.next();

						// Check that a mapping connection type is set
						if (null == current.synchroCnxType) {
							// Throwing here stops the whole pass. Links already created stay, and
							// the table is not cleared.
							throw new VPLMIntegException("No mapping connection found");
						}
						
						// An info without a target entity is skipped; the remaining entries are
						// still processed.
						if(current.vpmEntityBus==null)
							continue;

						// Three routes: connection-to-connection through the super-user helper,
						// object-to-connection through addOutgoingRelatedEntity on the source, and
						// object-to-object through addRelationship.
						if (current.vpmEntityBus instanceof VPLMBusConnection) { // link V<->V
							if (eno instanceof VPLMBusConnection) { // link V<->V
								VPLMBusConnection cnxV = (VPLMBusConnection) eno;

								try {
									VPLMxIntegrationUtilities.addRelToRelasSuperUser(_context, current.synchroCnxType, cnxV, (VPLMBusConnection) current.vpmEntityBus);
								} catch (VPLMIntegException e) {
									VPLMBusObject pointA = cnxV.getBacksideObject();
									VPLMBusObject pointB = cnxV.getForesideObject();
									String errorMsg = VPLMIntegrationReporter.getMessage(_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED, new Object[] { pointA.getSelectableValue("name") + " " + pointA.getSelectableValue("revision"), pointB.getSelectableValue("name") + " " + pointB.getSelectableValue("revision") });
									throw new VPLMIntegException(errorMsg, e);
								}
							} else {
								// If the target is a connection but the source is not, the source
								// is cast to an object.
								VPLMBusObject pointA = (VPLMBusObject) eno;
								try {
									pointA.addOutgoingRelatedEntity(current.synchroCnxType, current.vpmEntityBus, null, null);
								} catch (VPLMIntegException e) {
									String errorMsg = VPLMIntegrationReporter.getMessage(_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED, new Object[] { pointA.getSelectableValue("name") + " " + pointA.getSelectableValue("revision"), current.vpmEntityBus.getBasicTypeName() });
									throw new VPLMIntegException(errorMsg, e);
								}
							}
						} else { // link O<->O
							// Reached when the target is not a connection, so both ends are cast
							// to objects. A connection as the source would fail this cast.
							VPLMBusObject pointA = (VPLMBusObject) eno;

							VPLMBusObject pointB = (VPLMBusObject) current.vpmEntityBus;

							try {
								VPLMxIntegrationUtilities.addRelationship(_context, current.synchroCnxType, pointA, pointB);
							} catch (VPLMIntegException e) {
								String errorMsg = VPLMIntegrationReporter.getMessage(_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED, new Object[] { pointA.getSelectableValue("name") + " " + pointA.getSelectableValue("revision"), pointB.getSelectableValue("name") + " " + pointB.getSelectableValue("revision") });
								throw new VPLMIntegException(errorMsg, e);
							}
						}
					}
				}
				// Cleared only after every entry has been handled, so a second call does not
				// recreate the same links. An exception skips this line.
				entityCnxInfoMap.clear();
			}
		}
		VPLMIntegTraceUtil.trace(_context, "<< VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs");
	}
}
