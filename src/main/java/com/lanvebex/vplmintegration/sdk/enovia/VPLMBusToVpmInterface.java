/*
 * Declares lookups between platform bus objects or connections and their VPM counterparts, in both
 * directions. The batch methods take a database context and an open modeler session and return
 * maps keyed by the given objects or connections. The reverse methods take only the context and
 * one VPM entity. Every method reports failure through VPLMIntegException.
 */
package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Map;

import matrix.db.Context;

/**
 * Bridges the platform's objects and connections to their VPM ids and entities, and back.
 */
public interface VPLMBusToVpmInterface
{
	/**
	 * Each object method has a connection twin: the id variants return VPM id strings and the
	 * entity variants return PLMxEntityDef values.
	 */
	Map<VPLMBusObject, String> getVpmIdsFromEnoviaObjects(Context context, PLMCoreModelerSession vplmSession, Collection<VPLMBusObject> busObjects) throws VPLMIntegException;

	Map<VPLMBusConnection, String> getVpmIdsFromEnoviaConnections(Context context, PLMCoreModelerSession vplmSession, Collection<VPLMBusConnection> busConnections) throws VPLMIntegException;

	Map<VPLMBusObject, PLMxEntityDef> getVpmEntitiesFromEnoviaObjects(Context context, PLMCoreModelerSession vplmSession, Collection<VPLMBusObject> busObjects) throws VPLMIntegException;

	Map<VPLMBusConnection, PLMxEntityDef> getVpmEntitiesFromEnoviaConnections(Context context, PLMCoreModelerSession vplmSession, Collection<VPLMBusConnection> busConnections) throws VPLMIntegException;

	/**
	 * The reverse direction handles one entity per call and needs no modeler session.
	 */
	String getEnoviaPhysicalIdFromVpmEntity(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException;

	VPLMBusObject getEnoviaObjectFromVpmEntity(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException;

	VPLMBusConnection getEnoviaConnectionFromVpmEntity(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException;
}
