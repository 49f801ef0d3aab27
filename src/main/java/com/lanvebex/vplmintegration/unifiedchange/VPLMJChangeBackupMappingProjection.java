/*
 * Turns the ChangeLog rows of a change action into MappingBackup views. One view maps a physical
 * id to the list of physical ids it was paired with; the other holds the raw events grouped under
 * the BACKUP_EBOM and BACKUP_INSTANCE keys. The two loaders without a suffix first fetch the
 * collaboration sync date and last sync CE stamp from VPLMJChangeSynchronizer, then pull rows
 * through VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog before filtering. The
 * WithoutExtract variants work on events the caller already pulled. Only rows whose operation
 * equals MappingBackup, ignoring case, contribute, and all methods are static with no state kept
 * between calls.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public class VPLMJChangeBackupMappingProjection {

	/**
	 * Retrieve the connection mapping backup from ChangeLog for a given change
	 * action.
	 */
	public static Map<String, List<String>> loadConnectionMappingBackup(Context context, String changeActionId)
			throws VPLMIntegException {
		// A null or empty id is rejected before any ChangeLog query runs.
		if (null == changeActionId || changeActionId.isEmpty())
			throw new VPLMIntegException("Change Action is null");

		Map<String, List<String>> mappingBackup = new HashMap<>();

		try {
			List<String> changeActionList = new ArrayList<>(1);
			changeActionList.add(changeActionId);

			// Date formatting is initialized for Locale.US on the context before the sync date is
			// read and placed into the ChangeLog where clause.
			DateFormatUtil.initDateFormat(context, Locale.US);

			String syncDate = VPLMJChangeSynchronizer.getChangeCollaborationSyncDate(context, changeActionId);
			String ceStamp = VPLMJChangeSynchronizer.getChangeCollaborationLastSyncCEStamp(context, changeActionId);
			// Only rows of this one action modified at or after syncDate come back, ordered by
			// modified then order. The method below does the filtering and reads the CE stamp
			// again itself.
			LinkedList<VPLMJChangeLogEvent> eventList = VPLMJOperationSynchChangeLogAccess
					.extractEventsFromChangeLog(context, syncDate, changeActionList);

			return loadConnectionMappingBackupWithoutExtractFromChangeLog(context, changeActionId, eventList);

		} catch (MatrixException e) {
			// The MatrixException is rethrown as VPLMIntegException with a fixed message and no
			// cause attached.
			throw new VPLMIntegException("An error occured during the loading of connection mapping backup");
		}
	}

	/**
	 * Build the connection mapping backup of a change action from already
	 * extracted ChangeLog events.
	 */
	public static Map<String, List<String>> loadConnectionMappingBackupWithoutExtractFromChangeLog(Context context,
			String changeActionId, LinkedList<VPLMJChangeLogEvent> eventList) throws VPLMIntegException {
		if (null == changeActionId || changeActionId.isEmpty())
			throw new VPLMIntegException("Change Action is null");

		Map<String, List<String>> mappingBackup = new HashMap<>();

		// CE stamp of the last synchronized transaction. If it is null, equalsIgnoreCase below
		// returns false for every event, so nothing is skipped.
		String ceStamp = VPLMJChangeSynchronizer.getChangeCollaborationLastSyncCEStamp(context, changeActionId);

		Map<String, List<VPLMJChangeLogEvent>> eventMappingBackup = new HashMap<>();

		// Events are visited in list order, so each value list holds ids in the order their events
		// appear in eventList.
		for (VPLMJChangeLogEvent event : eventList) {
			String op = event.getOperation();
			String userFactNameCol = event.getUserFactName();
			// events of the last synchronized transaction are skipped
			if (event.getTransactionCEStamp().equalsIgnoreCase(ceStamp))
				continue;

			if (op.equalsIgnoreCase("MappingBackup")) {
				String targetTypeCol = event.getTargetType();
				String targetkindofCol = targetTypeCol;
				String targetPhysicalIdCol = event.getTargetPhysicalId();
				String derivedFromPhysicalIdCol = event.getDerivedFromPhysicalId();

				List<String> connectionBackupList = null;

				// EBOM targets, compared ignoring case, are keyed by their own physical id and
				// collect derived-from ids; any other target type is keyed the other way round.
				// Example: (EBOM,T1,D1), (EBOM,T1,D2), (Part,T2,D3) gives {T1:[D1,D2], D3:[T2]}.
				if (targetkindofCol.equalsIgnoreCase("EBOM")) {
					if (mappingBackup.keySet().contains(targetPhysicalIdCol)) {
						connectionBackupList = mappingBackup.get(targetPhysicalIdCol);
						connectionBackupList.add(derivedFromPhysicalIdCol);

					} else {
						connectionBackupList = new ArrayList<String>();
						connectionBackupList.add(derivedFromPhysicalIdCol);
					}
					// For an existing key this puts back the same list instance, so nothing
					// changes; for a new key it stores the freshly created list.
					mappingBackup.put(targetPhysicalIdCol, connectionBackupList);

				} else {
					if (mappingBackup.keySet().contains(derivedFromPhysicalIdCol)) {
						connectionBackupList = mappingBackup.get(derivedFromPhysicalIdCol);
						connectionBackupList.add(targetPhysicalIdCol);
					} else {
						connectionBackupList = new ArrayList<String>();
						connectionBackupList.add(targetPhysicalIdCol);
					}
					mappingBackup.put(derivedFromPhysicalIdCol, connectionBackupList);
				}
			}
		}

		return mappingBackup;
	}

	/**
	 * Retrieve the mapping backup events from ChangeLog for a given change action,
	 * grouped by EBOM and instance backups.
	 */
	public static Map<String, List<VPLMJChangeLogEvent>> loadEventsMappingBackup(Context context,
			String changeActionId) throws VPLMIntegException {
		Map<String, List<VPLMJChangeLogEvent>> mappingBackup = new HashMap<>();

		List<String> changeActionList = new ArrayList<>(1);
		changeActionList.add(changeActionId);

		// Only the date-format initialization is wrapped here; the extraction call below raises
		// VPLMIntegException by itself.
		try {
			DateFormatUtil.initDateFormat(context, Locale.US);
		} catch (MatrixException e) {
			throw new VPLMIntegException("An error occured during the loading of mapping backup events");
		}

		String syncDate = VPLMJChangeSynchronizer.getChangeCollaborationSyncDate(context, changeActionId);
		String ceStamp = VPLMJChangeSynchronizer.getChangeCollaborationLastSyncCEStamp(context, changeActionId);
		LinkedList<VPLMJChangeLogEvent> eventList = VPLMJOperationSynchChangeLogAccess.extractEventsFromChangeLog(
				context, syncDate, changeActionList);

		List<VPLMJChangeLogEvent> mappingBackupList = null;

		for (VPLMJChangeLogEvent event : eventList) {
			String op = event.getOperation();

			// events of the last synchronized transaction are skipped
			if (event.getTransactionCEStamp().equalsIgnoreCase(ceStamp))
				continue;

			if (op.equalsIgnoreCase("MappingBackup")) {
				String targetTypeCol = event.getTargetType();
				// Any target type other than EBOM, ignoring case, including an empty one, lands
				// under BACKUP_INSTANCE.
				String key = (targetTypeCol.equalsIgnoreCase("EBOM") ? VPLMJChangeCollabConstants.BACKUP_EBOM
						: VPLMJChangeCollabConstants.BACKUP_INSTANCE);

				mappingBackupList = mappingBackup.get(key);
				// A stored list is never empty, because it is created holding its first event, so
				// once a key has been seen this branch appends to the existing list.
				if (null != mappingBackupList && !mappingBackupList.isEmpty()) {
					mappingBackupList.add(event);
				} else {
					mappingBackupList = new ArrayList<VPLMJChangeLogEvent>();
					mappingBackupList.add(event);
				}
				mappingBackup.put(key, mappingBackupList);
			}
		}

		return mappingBackup;
	}

	/**
	 * Group the mapping backup events of a change action, taken from already
	 * extracted ChangeLog events, by EBOM and instance backups.
	 */
	public static Map<String, List<VPLMJChangeLogEvent>> loadEventsMappingBackupWithoutExtractFromChangelog(
			Context context, String changeActionId, List<VPLMJChangeLogEvent> eventList) throws VPLMIntegException {
		Map<String, List<VPLMJChangeLogEvent>> mappingBackup = new HashMap<>();
		List<VPLMJChangeLogEvent> mappingBackupList = null;

		// A null eventList yields an empty map rather than an exception.
		if (null != eventList)
			for (VPLMJChangeLogEvent event : eventList) {
				// Unlike the extracting variants, events are filtered by action id here and the
				// last-sync CE stamp is not checked, so events of the last synchronized
				// transaction are kept. A null changeActionId makes every comparison false and
				// gives an empty map.
				if (!event.getActionId().equalsIgnoreCase(changeActionId))
					continue;
				if (!event.getOperation().equalsIgnoreCase("MappingBackup"))
					continue;
				String targetTypeCol = event.getTargetType();
				String key = (targetTypeCol.equalsIgnoreCase("EBOM") ? VPLMJChangeCollabConstants.BACKUP_EBOM
						: VPLMJChangeCollabConstants.BACKUP_INSTANCE);

				mappingBackupList = mappingBackup.get(key);
				if (null != mappingBackupList && !mappingBackupList.isEmpty()) {
					mappingBackupList.add(event);
				} else {
					mappingBackupList = new ArrayList<VPLMJChangeLogEvent>();
					mappingBackupList.add(event);
				}
				mappingBackup.put(key, mappingBackupList);
			}

		return mappingBackup;
	}

}
