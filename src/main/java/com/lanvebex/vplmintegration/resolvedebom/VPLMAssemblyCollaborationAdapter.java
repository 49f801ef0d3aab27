/*
 * Implements the assembly collaboration callback for a VPLM integration. The clone-exclusion hook
 * adds nothing to the exclude set, and the unrelease hook only writes trace lines. The release
 * hook opens a modeler session for each bus object id, converts the id to a PLM id, and applies
 * ShareWithinProject and then ToRelease through the lifecycle service, flushing the session after
 * each step.
 */
package com.lanvebex.vplmintegration.resolvedebom;

import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxObjectMaturity;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMAssemblyCollaborationCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMAssemblyCollaborationAdapter
		implements IVPLMAssemblyCollaborationCallback {

	/*
	 * Nothing is excluded from cloning
	 */
	@Override
	public void  fetchInstancesToExcludeFromClone(Context context, Set<String>  ListOfInputBusObjects, Set<String>  ListOfBusObjectsToExclude) throws MatrixException, VPLMIntegException
	{
		// The exclude set is returned exactly as the caller passed it in.
		return;
	}
	
	/*
	 * Moves each input bus object through ShareWithinProject, then through ToRelease,
	 * as long as these transitions are available
	 */
	@Override	
	public void applyMaturityTransitionToReleaseState(Context context,
			Set<String> ListOfBusObjectsToApplyTransition) throws VPLMIntegException 
	{
		VPLMIntegTraceUtil.trace(context, ">>VPLMAssemblyCollaborationAdapter.applyMaturityTransitionToReleaseState>>");					
		
		// Each id runs in its own session. If one object fails, the loop stops, and objects
		// handled before it keep the transitions already flushed.
		for (String lBusObjFullID : ListOfBusObjectsToApplyTransition) 
		{
			try {
					
					// Get a modeler session
					PLMCoreModelerSession aModelerSession = PLMCoreModelerSession.getPLMCoreModelerSession(PLMSessionManager.getPLMSessionManager().registerContext(context));
	
					// Open the modeler session
					aModelerSession.openSession();
	
					// Get the LifeCycleOperations service from the modeler session
					ILifeCycleOperations aLifeCycleService = (ILifeCycleOperations) aModelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
	
					// Transition the object using ShareWithinProject then ToRelease
					final VPLMBusObject aBusObject = new VPLMBusObject(context, lBusObjFullID);
					// The lifecycle service works on PLM ids, so the bus object's VPM id is looked
					// up through the session and converted.
					PLMIDInterface PLMxSubAssyObject = PLMIDService.convertToPLMID(aBusObject.getIdForVPM(aModelerSession));
					
					// ShareWithinProject operation
					PLMxObjectMaturity lifeCycleObjectMaturity = aLifeCycleService.getTransitions(PLMxSubAssyObject);
					String lifeCycleObjectMaturityState = lifeCycleObjectMaturity.getCurrentState();
					// The names offered by getMaturityStates are the same strings later passed to
					// applyTransition. They are copied into a list so that contains can be used.
					ArrayList<String> listLifeCycleObjectMaturityState = new ArrayList<String>(Arrays.asList(lifeCycleObjectMaturity.getMaturityStates()));    
			        while (listLifeCycleObjectMaturityState.contains("ShareWithinProject"))
			        {
			        	// The returned id replaces the old one because every later call uses it. A
			        	// null result means the transition did not happen.
			        	PLMxSubAssyObject = aLifeCycleService.applyTransition(PLMxSubAssyObject, "ShareWithinProject");
			        	CommitReport report = aModelerSession.flushSession();
			        			   		
						// A null report counts as success, like SUCCEEDED. Any other status stops
						// processing, with that status in the message.
						if (PLMxSubAssyObject == null)
							throw new VPLMIntegException("Maturity change failed");
						else if (report == null || report.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
						} 
						else  
							throw new VPLMIntegException("Flush session failed after maturity change: " + report.getGlobalStatus());	
						
                        lifeCycleObjectMaturity = aLifeCycleService.getTransitions(PLMxSubAssyObject);
    					listLifeCycleObjectMaturityState= new ArrayList<String>(Arrays.asList(lifeCycleObjectMaturity.getMaturityStates()));
						
			        }
	
					// ToRelease operation
					lifeCycleObjectMaturity = aLifeCycleService.getTransitions(PLMxSubAssyObject);
					lifeCycleObjectMaturityState = lifeCycleObjectMaturity.getCurrentState();
					listLifeCycleObjectMaturityState = new ArrayList<String>(Arrays.asList(lifeCycleObjectMaturity.getMaturityStates()));
							
			        // Same pattern as the first phase: apply ToRelease, flush, check the result,
			        // and re-read the offer.
			        while (listLifeCycleObjectMaturityState.contains("ToRelease"))
			        {
						PLMxSubAssyObject = aLifeCycleService.applyTransition(PLMxSubAssyObject, "ToRelease");
				    	CommitReport report = aModelerSession.flushSession();
				    			   		
						if (PLMxSubAssyObject == null)
							throw new VPLMIntegException("Maturity change failed");
						else if (report == null || report.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
						} 
						else  
							throw new VPLMIntegException("Flush session failed after maturity change: " + report.getGlobalStatus());	
					
                        lifeCycleObjectMaturity = aLifeCycleService.getTransitions(PLMxSubAssyObject);
    					listLifeCycleObjectMaturityState= new ArrayList<String>(Arrays.asList(lifeCycleObjectMaturity.getMaturityStates()));
			        
			        }
			}
		
			catch (Exception e) {
		        // Every failure, including the exceptions thrown above, reaches the caller wrapped
		        // in a new VPLMIntegException.
		        throw new VPLMIntegException(e);
			}
		}
		
		// This exit trace is only written when every object has been processed without an
		// exception.
		VPLMIntegTraceUtil.trace(context, "<<VPLMAssemblyCollaborationAdapter.applyMaturityTransitionToReleaseState<<");									
	}

	/**
	 * No transition is applied here: the objects keep their current maturity, and only entry and
	 * exit are traced.
	 */
	@Override
	public void applyMaturityTransitionToUnreleaseState(Context context,
			Set<String> ListOfBusObjectsToApplyTransition) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMAssemblyCollaborationAdapter.applyMaturityTransitionToUnreleaseState>>");							
		VPLMIntegTraceUtil.trace(context, "<<VPLMAssemblyCollaborationAdapter.applyMaturityTransitionToUnreleaseState<<");						
	}

}
