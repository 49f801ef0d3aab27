/*
 * Builds a synchronization report for configuration mappings. Each mapping links one source
 * physical id to a list of target ids and is either a relationship or a business object mapping.
 * SynchronizeConfiguration records every relationship mapping and then every business object
 * mapping with an OK status and an empty message, and it does not read the context. The report
 * keeps its entries in insertion order and finds a status either by the same mapping instance or
 * by its source id, returning the first match or an empty string.
 */
package com.lanvebex.vplm.config.services;

import java.util.LinkedList;
import java.util.List;

import matrix.db.Context;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;

public class ConfigSynchronizeServices implements IConfigSynchronizeServices {

	public static final String RETURN_STATUS = "status";
	public static final String RETURN_MESSAGE = "message";

	public static final String OK_STATUS = "OK";
	public static final String KO_STATUS = "KO";

	// Every given mapping is reported with an OK status
	public SyncCfgReport SynchronizeConfiguration(	Context context, 
													List<SyncMapCfgDataRel> relationshipsList,
													List<SyncMapCfgDataBus> businessObjectList) throws Exception {

		SyncCfgReport syncCfgReport = new SyncCfgReport();

		// Relationship entries go in before business object entries. If a source id appears in
		// both lists, the lookup by string therefore returns the relationship's status. A null
		// list throws NullPointerException here.
		for(SyncMapCfgDataRel syncMapCfgData : relationshipsList) {
			syncCfgReport.addSyncNodeReport(syncMapCfgData, OK_STATUS, "");
		}

		for(SyncMapCfgDataBus syncMapCfgData : businessObjectList) {
			syncCfgReport.addSyncNodeReport(syncMapCfgData, OK_STATUS, "");
		}

		return syncCfgReport;

	}

	public SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context, List<SyncMapCfgDataRel> relationshipsList,
			List<SyncMapCfgDataBus> businessObjectList, String changeId) throws Exception {
		// The changeId argument is not passed on, so the result is the same report
		// SynchronizeConfiguration builds for the two lists.
		return SynchronizeConfiguration(context, relationshipsList, businessObjectList);
	}


	public static class SyncMapCfgData{
		private String _sourcePhysId = "";
		/**
		 * The four-argument constructor replaces this list with the caller's own list, so
		 * addTargetIdentifier then appends to that caller-owned list.
		 */
		private List<String> _targetPhysIdList = new LinkedList<String>();
		private boolean _isRel = true;
		private boolean _isSourceVPM = false;
		
		public SyncMapCfgData(final String sourcePhysId, final Boolean isRel) {
			_sourcePhysId = sourcePhysId;
			// The Boolean argument is auto-unboxed into a primitive field, so passing null throws
			// NullPointerException. The same holds for isSourceVPM below.
			_isRel = isRel;
		}
		public SyncMapCfgData(final String sourcePhysId, final Boolean isSourceVPM, final Boolean isRel) {
			this(sourcePhysId, isRel);
			_isSourceVPM = isSourceVPM;
		}

		public SyncMapCfgData(final String sourcePhysId, final List<String> targetsPhysIdList, final Boolean isSourceVPM, final Boolean isRel) {
			this(sourcePhysId, isSourceVPM, isRel);
			_targetPhysIdList = targetsPhysIdList;
		}

		public void addTargetIdentifier(final String targetPhysId) {
			_targetPhysIdList.add(targetPhysId);
		}

		public Boolean isRelationship() {
			return _isRel;
		}

		public String getSourceIdentifier() {
			return _sourcePhysId;
		}

		public List<String> getTargetIdentifiers() {
			return _targetPhysIdList;
		}

		public boolean isSourceVPM() {
			return _isSourceVPM;
		}
	}

	// Mapping for a business object
	public static class SyncMapCfgDataBus extends SyncMapCfgData
	{
		public SyncMapCfgDataBus(final String sourcePhysId, final Boolean isSourceVPM) {
			super(sourcePhysId, isSourceVPM, Boolean.FALSE);
		}

		public SyncMapCfgDataBus(final String sourcePhysId, final List<String> targetsPhysIdList, final Boolean isSourceVPM) {
			super(sourcePhysId, targetsPhysIdList, isSourceVPM, Boolean.FALSE);
		}
	}


	// Mapping for a relationship
	public static class SyncMapCfgDataRel extends SyncMapCfgData
	{
		public SyncMapCfgDataRel(final String sourcePhysId, final Boolean isSourceVPM) {
			super(sourcePhysId, isSourceVPM, Boolean.TRUE);
		}

		public SyncMapCfgDataRel(final String sourcePhysId, final List<String> targetsPhysIdList, final Boolean isSourceVPM) {
			super(sourcePhysId, targetsPhysIdList, isSourceVPM, Boolean.TRUE);
		}
	}

	
	/**
	 * Holds one status entry per mapping, in the order they were added. Duplicate mappings become
	 * separate entries.
	 */
	public static class SyncCfgReport {

		public static class SyncMapCfgStatus{
			private SyncMapCfgData _syncMapCfgData = null;
			private String _status = "";
			private String _message = "";

			public SyncMapCfgStatus(	final SyncMapCfgData syncMapCfgData,
										final String status,
										final String message) {
				_syncMapCfgData = syncMapCfgData;
				_status = status;
				_message = message;
			}

			public String getStatus() {
				return _status;
			}

			public String getMessage() {
				return _message;
			}

			public SyncMapCfgData getSyncMapCfgData() {
				return _syncMapCfgData;
			}
		}

		private List<SyncMapCfgStatus> _syncMapCfgStatusList = new LinkedList<SyncMapCfgStatus>();

		/**
		 * Being private, this can only be called from within the enclosing class, which is the
		 * only place the report gets filled.
		 */
		private void addSyncNodeReport(	final SyncMapCfgData syncMapCfgData,
										final String status,
										final String message) {
			SyncMapCfgStatus syncMapCfgStatus = new SyncMapCfgStatus(syncMapCfgData, status, message);
			_syncMapCfgStatusList.add(syncMapCfgStatus);
		}

		public String getStatusForSourceIdentifier(final SyncMapCfgData syncMapCfgData) {
			for(SyncMapCfgStatus syncMapCfgStatus : _syncMapCfgStatusList) {
				// Matching is by reference, so a separately built mapping with the same source id
				// finds nothing and gets "".
				if(syncMapCfgStatus.getSyncMapCfgData() == syncMapCfgData) {
					return syncMapCfgStatus.getStatus();
				}
			}
			return "";
		}

		// Get the status for the info with sourcePhysId
		public String getStatusForSourceIdentifier(	final String sourcePhysId) {
			String status = "";
			for(SyncMapCfgStatus syncMapCfgStatus : _syncMapCfgStatusList) {
				// A null sourcePhysId throws NullPointerException here. For example, with two
				// entries whose source is "A" and whose statuses are OK and then KO, the loop
				// breaks at the first entry and returns OK.
				if(sourcePhysId.equals(syncMapCfgStatus.getSyncMapCfgData().getSourceIdentifier())) {
					status = syncMapCfgStatus.getStatus();
					break;
				}
			}

			return status;
		}

		public List<SyncMapCfgStatus> getAllSyncNodeData() {
			// This returns the live internal list, so changes made to it change what later lookups
			// see.
			return _syncMapCfgStatusList;
		}

	}

}
