/*
 * Carries one ChangeLog row as strings: row ids, action id, operation and its data, and the
 * physical, logical and major ids, type and kind-of of the target, owner, instance-of and
 * derived-from objects, plus ordering and date columns. VPLMJOperationSynchChangeLogAccess builds
 * each instance from a selectdata JSON object. The mapping projection reads its operation, target
 * type, physical ids, action id and CE stamp. Row fields are fixed at construction, and only the
 * related-event list and name can change afterwards through their setters.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import java.util.List;

public class VPLMJChangeLogEvent {

	/**
	 * The empty-string initializers never survive construction: the only constructor assigns every
	 * one of the 31 row fields, so a null argument leaves that field null.
	 */
	private String rowId = "";
	private String masterRowId = "";
	private String actionId = "";
	private String userFactName = "";
	private String targetPhysicalId = "";
	private String targetLogicalId = "";
	private String targetMajorId = "";
	private String targetType = "";
	private String ownerPhysicalId = "";
	private String ownerLogicalId = "";
	private String ownerMajorId = "";
	private String ownerType = "";
	private String instanceOfPhysicalId = "";
	private String instanceOfLogicalId = "";
	private String instanceOfMajorId = "";
	private String instanceOfType = "";
	private String derivedFromPhysicalId = "";
	private String derivedFromLogicalId = "";
	private String derivedFromMajorId = "";
	private String derivedFromType = "";
	private String operation = "";
	private String operationData = "";
	private String targetKindOf = "";
	private String ownerKindOf = "";
	private String instanceOfKindOf = "";
	private String derivedFromKindOf = "";
	private String userFactOrder = "";
	private String transactionCEStamp = "";
	private String modifiedDate = "";
	private String modified = "";
	private String originated = "";

	/**
	 * Not set by the constructor; it stays null until setRelatedEvents is called, so readers of
	 * getRelatedEvents must handle null.
	 */
	private List<VPLMJChangeLogEvent> relatedEvents = null;
	private String relatedEventName = "";

	/**
	 * All 31 parameters are Strings bound by position, so the argument order in
	 * extractEventsFromChangeLog must match this list exactly. A swap still compiles and silently
	 * stores a column in the wrong field.
	 */
	public VPLMJChangeLogEvent(String rowId, String masterRowId, String actionId, String userFactName,
			String targetPhysicalId, String targetLogicalId, String targetMajorId, String targetType,
			String ownerPhysicalId, String ownerLogicalId, String ownerMajorId, String ownerType,
			String instanceOfPhysicalId, String instanceOfLogicalId, String instanceOfMajorId, String instanceOfType,
			String derivedFromPhysicalId, String derivedFromLogicalId, String derivedFromMajorId,
			String derivedFromType, String operation, String operationData, String targetKindOf, String ownerKindOf,
			String instanceOfKindOf, String derivedFromKindOf, String userFactOrder, String transactionCEStamp,
			String modifiedDate, String modified, String originated) {
		this.rowId=rowId;
		this.masterRowId=masterRowId;
		this.actionId=actionId;
		this.userFactName=userFactName;
		this.targetPhysicalId=targetPhysicalId;
		this.targetLogicalId=targetLogicalId;
		this.targetMajorId=targetMajorId;
		this.targetType=targetType;
		this.ownerPhysicalId=ownerPhysicalId;
		this.ownerLogicalId=ownerLogicalId;
		this.ownerMajorId=ownerMajorId;
		this.ownerType=ownerType;
		this.instanceOfPhysicalId=instanceOfPhysicalId;
		this.instanceOfLogicalId=instanceOfLogicalId;
		this.instanceOfMajorId=instanceOfMajorId;
		this.instanceOfType=instanceOfType;
		this.derivedFromPhysicalId=derivedFromPhysicalId;
		this.derivedFromLogicalId=derivedFromLogicalId;
		this.derivedFromMajorId=derivedFromMajorId;
		this.derivedFromType=derivedFromType;
		this.operation=operation;
		this.operationData=operationData;
		this.targetKindOf=targetKindOf;
		this.ownerKindOf=ownerKindOf;
		this.instanceOfKindOf=instanceOfKindOf;
		this.derivedFromKindOf=derivedFromKindOf;
		this.userFactOrder=userFactOrder;
		this.transactionCEStamp=transactionCEStamp;
		this.modifiedDate=modifiedDate;
		this.modified=modified;
		this.originated=originated;		
	}

	public String getRowId() {
		return rowId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getUserFactName() {
		return userFactName;
	}

	public String getTargetPhysicalId() {
		return targetPhysicalId;
	}

	public String getTargetType() {
		return targetType;
	}

	public String getOwnerPhysicalId() {
		return ownerPhysicalId;
	}

	public String getInstanceOfPhysicalId() {
		return instanceOfPhysicalId;
	}

	public String getDerivedFromPhysicalId() {
		return derivedFromPhysicalId;
	}

	public String getDerivedFromMajorId() {
		return derivedFromMajorId;
	}

	public String getDerivedFromType() {
		return derivedFromType;
	}

	public String getOperation() {
		return operation;
	}

	public String getTargetKindOf() {
		return targetKindOf;
	}

	/**
	 * Compared ignoring case against the last-sync CE stamp to drop events of the last
	 * synchronized transaction.
	 */
	public String getTransactionCEStamp() {
		return transactionCEStamp;
	}

	public String getModified() {
		return modified;
	}

	public String getOriginated() {
		return originated;
	}

	/**
	 * Returns the stored list itself, so changes made through it are seen by every holder of this
	 * event.
	 */
	public List<VPLMJChangeLogEvent> getRelatedEvents() {
		return relatedEvents;
	}

	public String getRelatedEventName() {
		return relatedEventName;
	}

	public void setRelatedEvents(List<VPLMJChangeLogEvent> relatedEvents) {
		this.relatedEvents = relatedEvents;
	}

	public void setRelatedEventName(String relatedEventName) {
		this.relatedEventName = relatedEventName;
	}

}
