package com.lanvebex.vplmintegration.util.session;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * helper object use to avoid to pass object from one class to another class. It must be instanciated at each JPOs function.
 */

public final class VPLMIntegCollaborationSession {

	/**
	 * Matrix Context Object.
	 */
	private Context m_context = null;
	
	/**
	 * Service Parameters.
	 */
	private VPLMIntegParamObject m_paramObject = null;
	
	/**
	 * VPLM Session.
	 */
	private PLMCoreModelerSession m_session = null;
	/**
	 * Utility Modeler for PLM Objects like PLM Connections.
	 */
	private PLMxIntegUtilityModeler m_utilityModeler = null;
	/**
	 * Main reporter.
	 */
	private VPLMIntegrationReporter m_reporter = null;
	/**
	 * Map wich contain the return value of service (map use by JPO Support Platform).
	 */
	private Map        m_resultHash = null;
	
	/**
	 * Map use to store inforamtion on Collaboration Command
	 */
	private Map<String,List<VPLMBusEntity>> m_syncOnCCinfos = null;
	
	/**
	 * The map is stored by reference and is not copied. Neither factory sets it, so it stays null
	 * until this setter is called.
	 */
	public void setM_syncOnCCinfos(Map<String,List<VPLMBusEntity>> m_syncOnCCinfos) {
		this.m_syncOnCCinfos = m_syncOnCCinfos;
	}
	

	/**
	 * Empty constructor.
	 */
	private VPLMIntegCollaborationSession() {
		//NOP
	}
	
	/**
	 * Internal method to initialize the session.
	 * @param m_context
	 * @param m_session
	 * @param vplmIntegParamObject
	 * @param utilityModeler
	 * @param problemReporter
	 * @param requestReporter
	 * @param resultHashMap
	 */
	private void initialize(	Context m_context,
			PLMCoreModelerSession m_session, 
			VPLMIntegParamObject vplmIntegParamObject, 
			PLMxIntegUtilityModeler utilityModeler, 
			VPLMIntegrationReporter problemReporter,
			VPLMIntegrationReporter requestReporter,
			Map resultHashMap)
	{
		// Every argument is stored by reference. m_syncOnCCinfos is not set here, so a fresh
		// instance returns null from getSyncOnCCinfos.
		this.m_context       = m_context;
		this.m_paramObject   = vplmIntegParamObject;
		this.m_session       = m_session;
		this.m_utilityModeler= utilityModeler;
		this.m_reporter      = problemReporter;
		this.m_resultHash    = resultHashMap;
	
	}
	
	/**
	 * Create method 
	 * @param context
	 * @param session
	 * @param paramObject
	 * @param utilityModeler
	 * @param problemReporter
	 * @param requestReporter
	 * @param resultHashMap
	 * @return an instance.
	 */
	public static VPLMIntegCollaborationSession getInstance(Context context, 
	                                                          PLMCoreModelerSession session,
			                                                  VPLMIntegParamObject paramObject, 
			                                                  PLMxIntegUtilityModeler utilityModeler, 
			                                                  VPLMIntegrationReporter problemReporter,
			                                                  VPLMIntegrationReporter requestReporter,
			                                                  Map resultHashMap)
	{
		// A new object is built on each call and nothing is cached, so two calls never share
		// state.
		VPLMIntegCollaborationSession out = new VPLMIntegCollaborationSession();
		out.initialize(context,session,paramObject,utilityModeler,problemReporter,requestReporter,resultHashMap);
		return out;
	}
	

	/**
	 * Create method 
	 * @param context
	 * @param paramObject
	 * @param utilityModeler
	 * @param problemReporter
	 * @param requestReporter
	 * @param resultHashMap
	 * @return an instance.
	 */
	public static VPLMIntegCollaborationSession getInstance(Context context, 
			                                                  VPLMIntegParamObject paramObject, 
			                                                  PLMxIntegUtilityModeler utilityModeler, 
			                                                  VPLMIntegrationReporter problemReporter,
			                                                  VPLMIntegrationReporter requestReporter,
			                                                  Map resultHashMap)
	{
		VPLMIntegCollaborationSession out = new VPLMIntegCollaborationSession();
		// This variant passes a null core modeler session, so getCoreModelerSession returns null
		// on instances built here.
		out.initialize(context,null,paramObject,utilityModeler,problemReporter,requestReporter,resultHashMap);
		return out;
	}

	
	
	/**
	 * Return the context.
	 * @return Matrix Context object.
	 */
	public Context getContext() {
		return m_context;
	}

	/**
	 * Return the parameter object.
	 * @return VPLMIntegParamObject object.
	 */
	public VPLMIntegParamObject getParamObject() {
		return m_paramObject;
	}

	/**
	 * Return the VPLM Session
	 * @return PLMCoreModelerSession object.
	 */
	public PLMCoreModelerSession getCoreModelerSession() {
		return m_session;
	}

	/**
	 * Return the Utility Modeler.
	 * @return PLMxIntegUtilityModeler object.
	 */
	public PLMxIntegUtilityModeler getUtilityModeler() {
		return m_utilityModeler;
	}

	/**
	 * Return the problem reporter.
	 * @return VPLMIntegrationReporter object.
	 */
	public VPLMIntegrationReporter getReporter() {
		return m_reporter;
	}

	/**
	 * Return the HashMap use by JPO Support Platform.
	 * @return Map object.
	 */
	public Map getResultHash() {
		// This is the same map the caller passed in, so entries put into it are visible to that
		// caller.
		return m_resultHash;
	}
	
	/**
	 * Return the Collaboration command sync map
	 * @return Map object.
	 */
	public Map<String,List<VPLMBusEntity>> getSyncOnCCinfos() {
		// Returns null unless setM_syncOnCCinfos was called on this instance.
		return m_syncOnCCinfos;
	}
}
