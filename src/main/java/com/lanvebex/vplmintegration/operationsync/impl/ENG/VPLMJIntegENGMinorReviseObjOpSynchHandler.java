package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Handler for a minor revision of an object. It does no structure work; every method only traces.
 */
public class VPLMJIntegENGMinorReviseObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	/**
	 * init method
	 * Initializes the handler
	 * Have to be inherited
	 * @param context [IN] the Matrix Context
	 * @throws VPLMIntegException  
	 * @throws MatrixException 
	 */
	@Override
	public void init(Context context) throws VPLMIntegException, MatrixException {
		final String sTraceMethodName = "VPLMJIntegENGMinorReviseObjOpSynchHandler.init";/* in concrete class*/
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sTraceMethodName);	
		// Only the common initialisation is needed; this handler keeps no data of its own to
		// clear.
		super.init(context);	
			
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sTraceMethodName);	
		return ;
	}

	/**
	 * checkPreReq method
	 * look if all pre-requisites are fulfilled for the current operation
	 * Have to be inherited
	 * @param stringArgs [IN] The standard parameter List of Synchronization Manager Stub
	 * @param connectionIds [IN] the id of connections to process
	 * @param operationName [IN] the operation name
	 * @throws VPLMIntegException  
	 */
	@Override
	public boolean checkPreReq(Map<String, String> stringArgs, List<String> connectionIds, String operationName) throws VPLMIntegException
	{
		final String sTraceMethodName = "VPLMJIntegENGMinorReviseObjOpSynchHandler.checkPreReq";/* in concrete class*/
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sTraceMethodName);
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sTraceMethodName);
		// Always true, so the caller always proceeds to execute, which does nothing.
		return true; /* return true to go in execute method */
	}
	
	/**
	 * execute method
	 * Implemented by all concrete operation handlers class
	 * Have to be inherited
	 * @param stringArgs [IN] The standard parameter List of Synchronization Manager Stub
	 * @param connectionIds [IN] the id of connections to process
	 * @param operationName [IN] the operation name
	 * @param argsMap [IN] optional arguments
	 * @throws VPLMIntegException  
	 * @throws MatrixException 
	 */
	@Override
	public void execute(Map<String, String> stringArgs, List<String> connectionIds, String operationName, Map<String, Object> argsMap) throws VPLMIntegException, MatrixException {
		
		// Only an entry trace is written here. No connections are read and no arguments are used.
		final String sTraceMethodName = "VPLMJIntegENGMinorReviseObjOpSynchHandler nothing to do";/* in concrete class*/
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sTraceMethodName);
		
		/* Here nothing to do */
	}
	
	/**
	 * postProcessOperation Method
	 * Have to be inherited
	 * implemented
	 * @throws VPLMIntegException
	 */
	@Override
	public void postProcessOperation() throws VPLMIntegException {
		final String sMethodName = "VPLMJIntegENGMinorReviseObjOpSynchHandler.postProcessOperation";
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> " + sMethodName);
		
		/* Here nothing to do */
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << " + sMethodName);
	}

}
