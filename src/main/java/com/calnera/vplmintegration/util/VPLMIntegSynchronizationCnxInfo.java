package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Container to handle synchronization logs information of new connections
 * created between objects by Program's method that will be registered and
 * created later.
 */
public class VPLMIntegSynchronizationCnxInfo {

	/**
	 * Exactly one of vpmEntityDef or vpmEntityBus is set at construction. An entity built from a
	 * PLMxEntityDef gets vpmEntityBus filled in during createOrUpdateSynchronizationCnxs.
	 */
	final private PLMxEntityDef vpmEntityDef;

	final private VPLMBusConnection synchroCnxObj;

	private VPLMBusEntity vpmEntityBus;

	final private String synchroCnxType;

	final private Map.Entry<String, String> attribute;

	private final String oldModifiedDateTime;

	/**
	 * @return VPM object information represented by this class instance
	 */
	public String toString() {

		String reportRepr = null;

		// The bus entity is preferred. Otherwise the output is "type|id", using PLM_ExternalID
		// when present and the PLM identifier otherwise, e.g. "VPMReference|prd-001".
		if (vpmEntityBus != null) {
			reportRepr = vpmEntityBus.toString();

		} else if (vpmEntityDef != null) {
			String name = vpmEntityDef.getPLMType();
			Hashtable attributesHT = vpmEntityDef.getAttributes();

			String identifier = null;
			if (attributesHT.containsKey("PLM_ExternalID")) {
				identifier = (String) attributesHT.get("PLM_ExternalID");
			} else {
				identifier = vpmEntityDef.getPLMIdentifier();
			}
			reportRepr = name + '|' + identifier;

		} else {
			reportRepr = "<null>";
		}

		return reportRepr;
	}

	/**
	 * VPLMBusEntity only creation
	 * 
	 * @param vpmEntity
	 *            current VPLMBusEntity
	 * @param relcreated
	 *            name of connection created with VPLMBusEntity VPLMBusObject or
	 *            VPLMBusConnection depending of connection created
	 */
	public VPLMIntegSynchronizationCnxInfo(VPLMBusEntity vpmEntity, String relcreated) {
		vpmEntityBus = vpmEntity;
		vpmEntityDef = null;
		synchroCnxObj = null;
		// An empty name is stored as null. A null type later means only the timestamp is checked,
		// and no connection is created.
		synchroCnxType = relcreated != null && !relcreated.isEmpty() ? relcreated : null;
		attribute = null;
		oldModifiedDateTime = null;
	}

	/**
	 * VPLMBusEntity and VPLMBuConnection creation
	 * 
	 * @param vpmEntity
	 *            current VPLMBusEntity
	 * @param connection
	 *            current VPLMBusConnection
	 * @param oldModifiedDateTime
	 *            old modified date
	 */
	public VPLMIntegSynchronizationCnxInfo(VPLMBusEntity vpmEntity, VPLMBusConnection connection, String oldModifiedDateTime) {
		vpmEntityBus = vpmEntity;
		vpmEntityDef = null;
		synchroCnxObj = connection;
		// The type stays null, so this info only takes the timestamp check against
		// oldModifiedDateTime.
		synchroCnxType = null;
		attribute = null;
		this.oldModifiedDateTime = oldModifiedDateTime;
	}

	/**
	 * VPLMBusObject only creation
	 * 
	 * @param vpmEntity
	 *            current PLMxEntityDef
	 * @param relcreated
	 *            name of connection created with VPLMBusObject
	 */
	public VPLMIntegSynchronizationCnxInfo(PLMxEntityDef vpmEntity, String relcreated) {
		vpmEntityBus = null;
		vpmEntityDef = vpmEntity;
		synchroCnxObj = null;
		synchroCnxType = relcreated != null && !relcreated.isEmpty() ? relcreated : null;
		attribute = null;
		oldModifiedDateTime = null;
	}

	/**
	 * VPLMBusObject only creation with attribute set
	 * 
	 * @param vpmEntity
	 *            current VPLMBusObject
	 * @param relcreated
	 *            name of connection created with VPLMBusObject
	 */
	public VPLMIntegSynchronizationCnxInfo(PLMxEntityDef vpmEntity, String relcreated, Map.Entry<String, String> myAttribute) {
		vpmEntityBus = null;
		vpmEntityDef = vpmEntity;
		synchroCnxObj = null;
		synchroCnxType = relcreated != null && !relcreated.isEmpty() ? relcreated : null;
		attribute = myAttribute;
		oldModifiedDateTime = null;
	}

	/**
	 * VPLMBusObject and VPLMBuConnection creation
	 * 
	 * @param vpmEntity
	 *            current VPLMBusObject
	 * @param connection
	 *            current VPLMBusConnection
	 * @param oldModifiedDateTime
	 *            old modified date
	 */
	public VPLMIntegSynchronizationCnxInfo(PLMxEntityDef vpmEntity, VPLMBusConnection connection, String oldModifiedDateTime) {
		vpmEntityBus = null;
		vpmEntityDef = vpmEntity;
		synchroCnxObj = connection;
		synchroCnxType = null;
		attribute = null;
		this.oldModifiedDateTime = oldModifiedDateTime;
	}

	/**
	 * @return PLMxEntityDef of this contener
	 */
	public PLMxEntityDef getVPMEntityDef() {
		return vpmEntityDef;
	}

	/**
	 * @return type of connection between created objects, or null if none was
	 *         given
	 */
	public String getSynchroCnxType() {
		return synchroCnxType;
	}

	/**
	 * static key use to store synchronization map in ExecutionData of
	 * synchronisation workflow.
	 */
	public final static String MAPKEY_STRING_HASHMAP_KEY = "StringHashMapKey";

	/**
	 * Conveniency method to share the same representation of Connections
	 * information inside ExecutionData of synchronisation workflow
	 * 
	 * @param newSynchronizationCnxInfos
	 * @return all connection information registered in the given map
	 */
	public static List<VPLMIntegSynchronizationCnxInfo> getVPLMIntegSynchronizationCnxInfos(Map newSynchronizationCnxInfos) {

		List<VPLMIntegSynchronizationCnxInfo> synchronizationCnxInfos = new ArrayList<VPLMIntegSynchronizationCnxInfo>();

		// The lists are flattened in the map's iteration order, not in registration order. The
		// result is a new list.
		Map cnxMap = (Map) newSynchronizationCnxInfos.get(MAPKEY_STRING_HASHMAP_KEY);
		if (null != cnxMap) {

			for (List<VPLMIntegSynchronizationCnxInfo> currentLog : (Collection<List<VPLMIntegSynchronizationCnxInfo>>) cnxMap.values()) {
				if (currentLog != null) {
					synchronizationCnxInfos.addAll(currentLog);
				}
			}
		}

		return synchronizationCnxInfos;
	}

	/**
	 * Method to get first VPLMIntegSynchronizationCnxInfos which contains the
	 * VPM object created on the CAD object.
	 * 
	 * @param vpmEntityBus
	 * @param newSynchronizationCnxInfos
	 * 
	 * @return first connection information registered for the given entity,
	 *         or null if there is none
	 */
	public static VPLMIntegSynchronizationCnxInfo getVPLMIntegSynchronizationCnxInfosFirst(Map newSynchronizationCnxInfos, VPLMBusEntity vpmEntityBus) {

		VPLMIntegSynchronizationCnxInfo cnxToCreate = null;
		List<VPLMIntegSynchronizationCnxInfo> cnxInfos = VPLMIntegSynchronizationCnxInfo.getVPLMIntegSynchronizationCnxInfos(newSynchronizationCnxInfos, vpmEntityBus);
		// This handles both the null and the empty result of the lookup.
		if ((null != cnxInfos) && (!cnxInfos.isEmpty())) {
			cnxToCreate = cnxInfos.get(0);
		}
		return cnxToCreate;

	}

	/**
	 * Method to get VPLMIntegSynchronizationCnxInfos represented by its Bus
	 * Entity
	 * 
	 * @param vpmEntityBus
	 * @param newSynchronizationCnxInfos
	 * 
	 * @return current List stored in newSynchronizationCnxInfos missing
	 *         information of connections to be created between Objects to
	 *         Synchronize
	 */
	public static List<VPLMIntegSynchronizationCnxInfo> getVPLMIntegSynchronizationCnxInfos(Map newSynchronizationCnxInfos, VPLMBusEntity vpmEntityBus) {

		List<VPLMIntegSynchronizationCnxInfo> synchronizationCnxInfos = null;

		// With no index at all, an empty list is returned. With an index but no entry for this
		// entity, null is returned.
		Map entityIndexerMap = (Map) newSynchronizationCnxInfos.get(MAPKEY_STRING_HASHMAP_KEY);
		if (null == entityIndexerMap) {

			synchronizationCnxInfos = new ArrayList<VPLMIntegSynchronizationCnxInfo>(0);

		} else {
			// This is the stored list itself, so changes to it change the registry.
			synchronizationCnxInfos = (List<VPLMIntegSynchronizationCnxInfo>) entityIndexerMap.get(vpmEntityBus);
		}
		return synchronizationCnxInfos;
	}

	/**
	 * Method to register VPLMIntegSynchronizationCnxInfos represented by its
	 * Bus Entity
	 * 
	 * @param vpmEntityBus
	 *            key use to index new connections informations
	 * @param synchronizationCnxInfo
	 *            new connection information
	 * @param newSynchronizationCnxInfos
	 *            current map containing new connections information
	 */
	@SuppressWarnings("unchecked")
	public static void registerNewSynchronizationCnxInfos(Map newSynchronizationCnxInfos, VPLMBusEntity vpmEntityBus, VPLMIntegSynchronizationCnxInfo synchronizationCnxInfo) {
		// A null info is ignored. Registering the same info twice adds it twice.
		if (synchronizationCnxInfo != null) {
			Map entityIndexerMap = null;

			if (!newSynchronizationCnxInfos.containsKey(MAPKEY_STRING_HASHMAP_KEY)) {
				// The index is a Hashtable, so a null entity key throws NullPointerException when
				// the index is created here.
				entityIndexerMap = new Hashtable(0);
				newSynchronizationCnxInfos.put(MAPKEY_STRING_HASHMAP_KEY, entityIndexerMap);
			} else {
				entityIndexerMap = (Map) newSynchronizationCnxInfos.get(MAPKEY_STRING_HASHMAP_KEY);
			}

			if (!entityIndexerMap.containsKey(vpmEntityBus)) {
				entityIndexerMap.put(vpmEntityBus, new ArrayList<VPLMIntegSynchronizationCnxInfo>(1));
			}

			List<VPLMIntegSynchronizationCnxInfo> cnxInfos = (List<VPLMIntegSynchronizationCnxInfo>) entityIndexerMap.get(vpmEntityBus);
			cnxInfos.add(synchronizationCnxInfo);
		}
	}

	/**
	 * Method to unregister VPLMIntegSynchronizationCnxInfos represented by its
	 * Bus Entity
	 * 
	 * @param newSynchronizationCnxInfos
	 *            current map containing new connections information
	 * @param vpmEntityBus
	 *            key use to index new connections informations
	 */
	public static void unregisterSynchroCnxInfos(Map newSynchronizationCnxInfos, VPLMBusEntity vpmEntityBus) {

		Map entityIndexerMap = (Map) newSynchronizationCnxInfos.get(MAPKEY_STRING_HASHMAP_KEY);

		/* Remove the connection information registered for the entity */
		if (null != entityIndexerMap) {
			// Drops the whole list for this entity, not a single info.
			entityIndexerMap.remove(vpmEntityBus);

		}

	}

	/**
	 * Method to clear registry of synchro cnx infos
	 * 
	 * @param newSynchronizationCnxInfos
	 */
	public static void unregisterSynchroCnxInfos(Map newSynchronizationCnxInfos) {

		Map entityIndexerMap = (Map) newSynchronizationCnxInfos.get(MAPKEY_STRING_HASHMAP_KEY);

		/* Remove all registered connection information */
		if (null != entityIndexerMap) {
			entityIndexerMap.clear();
		}

	}

	/**
	 * Method to tell if no more entity is stored
	 * 
	 * @param myHashMap
	 *            Map
	 * @param myKeyBusStuff
	 *            key of map
	 */
	public static boolean isSynchronizationCnxsLogMapEmpty(Map myHashMap, VPLMBusObject myKeyBusStuff) {
		VPLMIntegSynchronizationCnxInfo firstEntry = getVPLMIntegSynchronizationCnxInfosFirst(myHashMap, myKeyBusStuff);
		// Also true when the entity is registered but its list is empty.
		return (firstEntry == null);
	}

	/**
	 * Method to tell if no more entity is stored
	 * 
	 * @param myHashMap
	 *            Map
	 */
	public static boolean isSynchronizationCnxsLogMapEmpty(Map myHashMap) {
		boolean isUnset = true;

		Map entityIndexerMap = (Map) myHashMap.get(MAPKEY_STRING_HASHMAP_KEY);
		if (null != entityIndexerMap) {

			for (List<VPLMIntegSynchronizationCnxInfo> synchroCnxLog : (Collection<List<VPLMIntegSynchronizationCnxInfo>>) entityIndexerMap.values()) {
				// The registry counts as empty when there is no index, or when every list is null
				// or empty.
				if ((synchroCnxLog != null) && (!synchroCnxLog.isEmpty())) {
					isUnset = false;
					break;
				}
			}
		}

		return isUnset;
	}

	/**
	 * Method that Connect(create connection between) VPM ExternalID Object to
	 * newly created VPM Objects
	 * 
	 * @param context
	 *            MQL context
	 * @param map
	 *            Current map that contains information about connections to
	 *            be created
	 * @throws VPLMIntegException
	 * 
	 */
	public static void createOrUpdateSynchronizationCnxs(Context context, Map map) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs");

		if (null != map) {

			Map nnewSynchronizationCnxs = (Map) map.get(MAPKEY_STRING_HASHMAP_KEY);

			if (null != nnewSynchronizationCnxs) {

				for (Map.Entry<VPLMBusEntity, List<VPLMIntegSynchronizationCnxInfo>> cnxBatch : (Set<Map.Entry<VPLMBusEntity, List<VPLMIntegSynchronizationCnxInfo>>>) nnewSynchronizationCnxs
						.entrySet()) {

					VPLMBusEntity rootEntity = cnxBatch.getKey();

					for (VPLMIntegSynchronizationCnxInfo synchroCnxInfo : cnxBatch.getValue()) {

						// An info built from a PLMxEntityDef is resolved to a bus entity once. The
						// result is stored on the info and reused.
						if ((synchroCnxInfo.vpmEntityBus == null) && (synchroCnxInfo.vpmEntityDef != null)) {

							String physicalID = VPMUtil.getPhysicalIdFromPLMID(synchroCnxInfo.vpmEntityDef.getPLMIdentifier());

							// Continuing here skips only this entry. The remaining entries are
							// still processed and the registry is cleared.
							if (null == physicalID) {

								// Means object has been deleted
								continue;
							}

							// Instance entities become connections and all others become objects.
							// This decides which connection branch below is taken.
							if ((synchroCnxInfo.vpmEntityDef instanceof PLMxRefInstanceEntity) || (synchroCnxInfo.vpmEntityDef instanceof PLMxRepInstanceEntity)) {
								synchroCnxInfo.vpmEntityBus = new VPLMBusConnection(context, synchroCnxInfo.vpmEntityDef, 1);
							} else {
								synchroCnxInfo.vpmEntityBus = new VPLMBusObject(context, synchroCnxInfo.vpmEntityDef, 0);
							}

						}
						if (null == synchroCnxInfo.synchroCnxType) {

							// didn't know source resource relationship name
							// just update synchronization time stamp

							// do we have to check update of PSS ?
							if ((System.getProperty("vplm.syncactivatetscheck") != null)
									&& (System.getProperty("vplm.syncactivatetscheck").length() > 0)) {

								// do we have enough information? Bus connection
								if ((synchroCnxInfo.synchroCnxObj != null) && (synchroCnxInfo.vpmEntityBus != null)) {
									VPLMIntegTraceUtil.trace(context, "Checking TS update");
									final String oldModified = synchroCnxInfo.oldModifiedDateTime;
									final String newModified = synchroCnxInfo.vpmEntityBus.getSelectableValue("modified");
									VPLMIntegTraceUtil.trace(context, "Old modified: " + oldModified);
									VPLMIntegTraceUtil.trace(context, "New modified: " + newModified);
									// The "modified" values are compared as strings. History is
									// added to the mapping relationship only when they differ.
									if (!oldModified.equals(newModified)) {
										VPLMIntegTraceUtil.trace(context, "A Modification occurred, update TS!");
										VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel(context, synchroCnxInfo.synchroCnxObj);
									}
								}
							}
						} else {

							// Continuing here skips only this entry, as for a deleted entity above.
							if (synchroCnxInfo.vpmEntityBus == null) {

								// Catia connection could be deleted
								continue;
							}

							if (synchroCnxInfo.vpmEntityBus instanceof VPLMBusConnection) {

								// A connection target joined to a root connection is linked
								// relationship-to-relationship. Otherwise the root must be a
								// VPLMBusObject, or the cast throws ClassCastException.
								if (rootEntity instanceof VPLMBusConnection) {

									VPLMBusConnection currentConnection = (VPLMBusConnection) rootEntity;
									try {
										VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, synchroCnxInfo.synchroCnxType, currentConnection, (VPLMBusConnection) synchroCnxInfo.vpmEntityBus);
									} catch (VPLMIntegException e) {
										VPLMBusObject currentConnectionBacksideObject = currentConnection.getBacksideObject();
										VPLMBusObject currentConnectionForesideObject = currentConnection.getForesideObject();
										// The failure is reported with both ends written as "name
										// revision" under SYN_ERR_MAP_MAPPING_FAILED. The original
										// exception is kept as the cause.
										String message = VPLMIntegrationReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
												new Object[] { currentConnectionBacksideObject.getSelectableValue("name") + ' ' + currentConnectionBacksideObject.getSelectableValue("revision"),
														currentConnectionForesideObject.getSelectableValue("name") + ' ' + currentConnectionForesideObject.getSelectableValue("revision") });
										throw new VPLMIntegException(message, e);
									}
								} else {

									VPLMBusObject m_perRootEntity = (VPLMBusObject) rootEntity;
									try {
										if (synchroCnxInfo.vpmEntityBus instanceof VPLMBusObject) {
											m_perRootEntity.addOutgoingRelatedEntity(synchroCnxInfo.synchroCnxType, synchroCnxInfo.vpmEntityBus, null, null);
										} else {
											m_perRootEntity.addOutgoingRelatedEntity(synchroCnxInfo.synchroCnxType, synchroCnxInfo.vpmEntityBus, null, null);
										}

									} catch (VPLMIntegException e) {

										String message = VPLMIntegrationReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
												new Object[] { m_perRootEntity.getSelectableValue("name") + ' ' + m_perRootEntity.getSelectableValue("revision"),
														synchroCnxInfo.vpmEntityBus.getBasicTypeName() });

										throw new VPLMIntegException(message, e);
									}
								}
							} else {
								if (synchroCnxInfo.attribute != null) {
									// The root and the target must both be VPLMBusObject here, or
									// the casts throw ClassCastException.
									VPLMBusObject source = (VPLMBusObject) rootEntity;
									VPLMBusObject target = (VPLMBusObject) synchroCnxInfo.vpmEntityBus;
									try {
										Map<String, String> attributesSet = new Hashtable<String, String>(1);
										attributesSet.put(synchroCnxInfo.attribute.getKey(), synchroCnxInfo.attribute.getValue());
										source.addOutgoingRelatedEntity(synchroCnxInfo.synchroCnxType, target, null, attributesSet);
									} catch (VPLMIntegException e) {
										String message = VPLMIntegrationReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
												new Object[] { source.getSelectableValue("name") + ' ' + source.getSelectableValue("revision"), target.getSelectableValue("name") + ' ' + target.getSelectableValue("revision") });
										throw new VPLMIntegException(message, e);
									}
								} else {
									VPLMBusObject source = (VPLMBusObject) rootEntity;
									VPLMBusObject target = (VPLMBusObject) synchroCnxInfo.vpmEntityBus;
									try {
										Map<String, String> attributesSet = null;
										if (synchroCnxInfo.attribute == null) {
											attributesSet = null;
										} else {
											attributesSet = new Hashtable<String, String>(1);
											attributesSet.put(synchroCnxInfo.attribute.getKey(), synchroCnxInfo.attribute.getValue());
										}
										source.addOutgoingRelatedEntity(synchroCnxInfo.synchroCnxType, target, null, attributesSet);
									} catch (VPLMIntegException e) {
										String message = VPLMIntegrationReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
												new Object[] { source.getSelectableValue("name") + ' ' + source.getSelectableValue("revision"), target.getSelectableValue("name") + ' ' + target.getSelectableValue("revision") });
										throw new VPLMIntegException(message, e);
									}
								}
							}
						}
					}
				}
				// The registry is cleared only after every batch succeeds, so a repeated call
				// finds nothing to do.
				nnewSynchronizationCnxs.clear();
			}
		}

		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs");
	}
}
