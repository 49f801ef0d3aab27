package com.lanvebex.vplmintegration.operationsync.utils;

/**
 * Constants of Operation Sync Related .
 * 
 * 
 */
public final class VPLMJOperationSynchConstants {

	/** This specifies operation that has happened to create any object while connect. */
	public static final String OBJ_OPERATION_CREATE = "OBJ_OPERATION_CREATE";

	/** This specifies operation that has happened to clone any object while connect. */
	public static final String OBJ_OPERATION_CLONE = "OBJ_OPERATION_CLONE";

	/** This specifies operation that has happened to revise any object while connect. */
	public static final String OBJ_OPERATION_REVISE = "OBJ_OPERATION_REVISE";

	/** This specifies operation that has happened to minor revise any object while connect. */
	public static final String OBJ_OPERATION_MIN_REVISE = "OBJ_OPERATION_MIN_REVISE";

	/** This specifies operation that has happened to modify any object while connect. */
	public static final String OBJ_OPERATION_GENERIC_MODIFY = "OBJ_OPERATION_GENERIC_MODIFY";

	/** This specifies operation that has happened to add relationship while connect. */
	public static final String REL_OPERATION_ADD = "REL_OPERATION_ADD";

	/** This specifies operation that has happened to remove relationship while connect. */
	public static final String REL_OPERATION_REMOVE = "REL_OPERATION_REMOVE";

	/** This specifies operation that has happened to replace relationship while connect. */
	public static final String REL_OPERATION_REPLACE = "REL_OPERATION_REPLACE";
	
	/** This specifies operation that has happened to split relationship while connect. */
	public static final String REL_OPERATION_SPLIT = "REL_OPERATION_SPLIT";
	
	/** This specifies operation that has happened to modify relationship while connect. */
	public static final String REL_OPERATION_GENERIC_MODIFY = "REL_OPERATION_GENERIC_MODIFY";

}
