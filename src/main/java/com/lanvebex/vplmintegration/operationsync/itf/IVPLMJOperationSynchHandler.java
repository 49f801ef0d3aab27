package com.lanvebex.vplmintegration.operationsync.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Each method can throw VPLMIntegException. init and execute can also throw MatrixException.
 * checkPreReq gets only string-valued inputs, while execute also receives a per-object map whose
 * values are arbitrary Objects.
 */
public interface IVPLMJOperationSynchHandler 
{
	
	/**
	 * Initialize the data required for interceptor.
	 * 
	 * @param context
	 *            the eMatrix Context object which contains user credentials
	 */
	public void init(Context context) throws VPLMIntegException, MatrixException;
	
	/**
	 * To check whether provided inputs to the interceptor are valid or not.
	 * 
	 * @param inputMap This is input map containing the details of the object
	 * @param relids relationship Ids on which operations has happened
	 * @param operationName connect operation name
	 * @return boolean 
	 */
	public boolean checkPreReq(Map<String, String> inputMap,List<String> relids, String operationName)throws VPLMIntegException;
	
	/**
	 * To get the MxBO, plmBO, plm reference, plm rep instance and then do the operation sync
	 * 
	 * @param inputMap This is input map containing the details of the object
	 * @param relIds relationship Ids on which operations has happened
	 * @param operationName connect operation name
	 * @param currentObjInputMap input map of the current object
	 */
	public void execute(Map<String, String> inputMap,List<String> relIds,String operationName,Map<String,Object> currentObjInputMap) throws VPLMIntegException,MatrixException;
	
	/**
	 * Checks whether the object is on update list or not, do the sync if present
	 * 
	 * @throws VPLMIntegException 
	 */
	public void postProcessOperation() throws VPLMIntegException;
	
	/**
	 * Finalize the synchronization process.
	 * @throws VPLMIntegException 
	 */
	public void finalizeAutosync() throws VPLMIntegException;

}
