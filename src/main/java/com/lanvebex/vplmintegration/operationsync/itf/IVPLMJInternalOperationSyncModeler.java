package com.lanvebex.vplmintegration.operationsync.itf;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Operation Synchronization management Interface .
 * 
 */
public interface IVPLMJInternalOperationSyncModeler {

	/**
	 * Sub functions responsible for processing the synchronization on BO creation
	 * 
	 * @param context 		individually calling context
	 * @param listOfObjs 	listOfObjs which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchObjectCreate(Context context, List<String> listOfObjs, String operationName, Hashtable<String, Object> inputMap) throws Exception;

	/**
	 * Sub functions responsible for processing the synchronization on BO revise
	 * 
	 * @param context 		individually calling context
	 * @param busIdList 	listOfObjs which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchObjectRevise(Context context, List<String> busIdList, String operationName, Hashtable<String, Object> inputMap) throws Exception;
	
	/**
	 * Sub functions responsible for processing the synchronization on BO minor revise
	 * 
	 * @param context 		individually calling context
	 * @param listOfObjs 	listOfObjs which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchObjectMinorRevise(Context context, List<String> listOfObjs, String operationName, Hashtable<String, Object> inputMap) throws Exception;

	/**
	 * Sub functions responsible for processing the synchronization on BO Clone
	 * 
	 * @param context 		individually calling context
	 * @param busIdList 	listOfObjs which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchObjectClone(Context context, List<String> busIdList, String operationName, Hashtable<String, Object> inputMap) throws Exception;

	/**
	 * Sub functions responsible for processing the synchronization on BO genericModify for all Business Objects
	 * 
	 * @param context 		individually calling context
	 * @param listOfObjs 	listOfObjs which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchObjectGenericModifyObject(Context context, List<String> listOfObjs, String operationName, Hashtable<String, Object> inputMap) throws Exception;
	
	
	/**
	 * Sub functions responsible for processing the synchronization on BO genericModify for all Relationships
	 * 
	 * @param context 		individually calling context
	 * @param listOfRels 	listOfRels which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchNavRelGenericModify(Context context, List<String> listOfRels, String operationName, Hashtable<String, Object> inputMap) throws Exception;

	/**
	 * Sub functions responsible for processing the synchronization on BO Remove for all Relationships
	 * 
	 * @param context 		individually calling context
	 * @param mapOfTargetObjToListOfRelsIds 	map of target objects to the rels which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchNavRelsRemove(Context context, Map<String, List<String>> mapOfTargetObjToListOfRelsIds, String operationName, Hashtable<String, Object> inputMap) throws Exception;
	
	
	/**
	 * Sub functions responsible for processing the synchronization on BO Replace for all Relationships
	 * 
	 * @param context 		individually calling context
	 * @param mapOfTargetObjToRelId 	map of target objects to the rel which is to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchNavRelReplace(Context context, Map<String,String> mapOfTargetObjToRelId, String operationName, Hashtable<String, Object> inputMap) throws Exception;
	
	/**
	 * Sub functions responsible for processing the synchronization on BO Relationship Add
	 * 
	 * @param context 		individually calling context
	 * @param listOfRels 	listOfRels which are to be sync on.
	 * @param operationName ConnectOperationName : to denote current operation.
	 * @throws Exception 	In case of failure, specfic exception is thrown.
	 */
	public int operationSynchNavRelAdd(Context context, List<String> listOfRels, String operationName, Hashtable<String, Object> inputMap) throws Exception;

	/**
	 * To add reporter In the Class
	 * 
	 * @param aReporter
	 *            A global report in which events for each object will be aggregated
	 */
	public void setReporter(VPLMIntegrationReporter aReporter);

}
