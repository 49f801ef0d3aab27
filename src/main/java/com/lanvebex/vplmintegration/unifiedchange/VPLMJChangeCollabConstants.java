/*
 * Holds the string names shared by the change collaboration code: operation names for creating,
 * modifying, deleting, replacing, versioning and cloning objects and relationships in ENG and VPM
 * variants, three related-event names, and two grouping keys. The values are plain strings, and
 * how they are compared is up to each caller.
 */
package com.lanvebex.vplmintegration.unifiedchange;

public final class VPLMJChangeCollabConstants {

	public static final String CREATE_OBJECT_VPM = "createObjectVPM";
	public static final String CREATE_OBJECT_ENG = "createObjectENG";
	public static final String MODIFY_OBJECT_ENG = "modifyObjectENG";
	public static final String MODIFY_OBJECT_VPM = "modifyObjectVPM";
	public static final String CREATE_RELATIONSHIP_ENG = "createRelationshipENG";
	public static final String CREATE_RELATIONSHIP_VPM = "createRelationshipVPM";
	public static final String MODIFY_RELATIONSHIP_ENG = "modifyRelationshipENG";
	public static final String MODIFY_CONFIGURED_RELATIONSHIP_ENG = "modifyConfiguredRelationshipENG";
	public static final String MODIFY_RELATIONSHIP_VPM = "modifyRelationshipVPM";
	public static final String DELETE_RELATIONSHIP_ENG = "deleteRelationshipENG";
	public static final String DELETE_RELATIONSHIP_VPM = "deleteRelationshipVPM";
	public static final String CONFIGURED_DELETE_ENG = "configuredDeleteENG";
	public static final String CONFIGURED_DELETE_VPM = "configuredDeleteVPM";
	public static final String REPLACE_VPM = "replaceVPM";
	public static final String REPLACE_ENG = "replaceENG";
	public static final String EVOLVE_INSTANCE = "evolveInstance";
	public static final String NEW_MINOR_VERSION = "newMinorVersion";
	public static final String NEW_VERSION_ENG = "newVersionENG";
	public static final String NEW_VERSION_VPM = "newVersionVPM";
	public static final String CLONE_VPM = "cloneVPM";
	public static final String CLONE_ENG = "cloneENG";
	public static final String relatedEventSplitCreate = "relatedEventSplitCreate";
	public static final String relatedEventSplitUpdate = "relatedEventSplitUpdate";
	public static final String relatedEventModifyDelete = "relatedEventModifyDelete";
	/**
	 * Map key under which VPLMJChangeBackupMappingProjection groups MappingBackup events whose
	 * target type equals EBOM, ignoring case.
	 */
	public static final String BACKUP_EBOM = "backupEbom";
	/**
	 * Map key for MappingBackup events of every other target type in that same grouping.
	 */
	public static final String BACKUP_INSTANCE = "backupInstance";

}
