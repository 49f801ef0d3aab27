/*
 * Defines what every object sync adapter offers. Two methods run the synchronization and return a
 * result map, getters expose the adapter's flags and objects, and informational checks let callers
 * decide beforehand whether and how an object is processed.
 */
package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface VPLMIntegObjectSyncInterface
{ 
   //functional synchronization method
  Map synchronize(VPLMIntegCollaborationSession session,VPLMBusObject mappedObjRoot,VPLMBusConnection vplmConnection,Map<VPLMBusObject,Set<VPLMBusObject>> alreadyProcessedVpmObjects)throws VPLMIntegException;
  /**
   * A variant of synchronize for previous revisions that also takes a synchronizeAll flag and a
   * reference entity; implementations may return null.
   */
  Map synchronizePreviousRevision(VPLMIntegCollaborationSession session,VPLMBusObject mappedObjRoot,VPLMBusConnection vplmConnection, Map<VPLMBusObject,Set<VPLMBusObject>> alreadyProcessedVpmObjects,boolean synchronizeAll,PLMxReferenceEntity referenceEntity) throws VPLMIntegException;

  //getters
	boolean getControlStatus();
	/**
	 * These getters report the flags and objects each adapter receives when it is built.
	 */
	boolean isPhantomObject();
	boolean isChangeControlledObject();
	VPLMBusObject getControllingBO();
	VPLMBusObject getMappedObject();
	
  //informationals
  boolean isObjectSynchronizable(Context context,boolean isRootAtFirstLevel,String relName,String[] ancestorTypeKeys) throws VPLMIntegException;
  boolean isSyncBelowPhantom(Context context) throws VPLMIntegException;
  /**
   * Decides whether this adapter's object is processed at all, before synchronize is called.
   */
  boolean isToBeSynchronized(VPLMIntegCollaborationSession session,VPLMBusObject rootControllingObject) throws VPLMIntegException;
}
