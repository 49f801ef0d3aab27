/*
 * Static helpers that read and write configuration data (effectivity expressions and attached or
 * referenced models) for connections and instances, by delegating to two kinds of services.
 * Connection-level effectivity goes through the sync abstraction returned by
 * ECCSyncAbstractionFactory, while instance- and item-level work goes through navigation or
 * authoring modelers built by a fresh ConfigurationNavFactory or ConfigurationAuthoringFactory on
 * each call from the caller's PLMCoreModelerSession. Each delegated call is bracketed by
 * traceMethodCall and traceMethodReturn entries, so the trace shows arguments and results around
 * every modeler call. The session-based methods catch any Exception and rethrow it wrapped in a
 * VPLMIntegException, while the three sync-abstraction methods have no catch and let failures
 * propagate. No state is shared between calls apart from the constant error message.
 */
package com.lanvebex.vplmintegration.util.config;

import com.lanvebex.vplm.config.authoring.factory.ConfigurationAuthoringFactory;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IFilterableAuthoringModeler;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IConfiguredEntityNavModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IFilterableNavModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Holds only static methods and cannot be instantiated; callers pass the platform Context first
 * and, for modeler work, a session that the factories use to build the modeler for that one call.
 */
public final class VPLMIntegConfigEntityServicesUtil {

	/**
	 * Message for the VPLMIntegException thrown whenever a factory returns no modeler; the
	 * getAttachedModelPLMIds check and the five authoring-method checks all use it.
	 */
	private static final String SEVERE_CANNOT_ACCESS_CONFIG_MODELER="Cannot access to Configuration Modeler.";

	private VPLMIntegConfigEntityServicesUtil() {
		// Private constructor to prevent instantiation
	}

	/**
	 * 
	 * Returns Set of PLM1 Ids of models referenced in 3DX
	 * @param context
	 * @param connection
	 * @return
	 * @throws VPLMIntegException 
	 * 
	 */
	public static Set<String> getReferencedModelPLMIds(Context context, PLMxIntegUtilityModeler intUtilMod, VPLMBusObject connection) throws VPLMIntegException {
		// Entry and exit lines both log the same text without the >> and << markers that the other
		// methods use, so entry and exit are told apart only by their order in the trace.
		VPLMIntegTraceUtil.trace(context,"VPLMIntegConfigEntityServicesUtil.getReferencedModels"); 

		// The sync abstraction is fetched again on every call rather than cached in a field, so
		// this class never holds a reference to it between calls.
		IVPLMSyncECCModelerAbstraction syncAdstraction = ECCSyncAbstractionFactory.getECCSyncAbstraction();
		VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getReferencedModelPLMIds",
				syncAdstraction.getClass().getSimpleName() + ".storeEffectivityCurrent",
				context, connection, 1);
		// Runs before getModelsWithEffectivityCurrent, which receives only the context, so this
		// store call with the literal 1 is the only place where the connection enters the lookup;
		// swapping the two calls would change what the lookup is based on.
		syncAdstraction.storeEffectivityCurrent(context, connection, 1);
		VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getReferencedModelPLMIds", 
				syncAdstraction.getClass().getSimpleName() + ".storeEffectivityCurrent");
		// Result holds ids in the M1 form, which the next line converts to PLM ids before they
		// reach the caller.
		String[] listM1referenced = syncAdstraction.getModelsWithEffectivityCurrent(context);
		// The conversion works on the whole array at once, so the returned array is iterated below
		// and its length also sets the set's initial capacity.
		String[] listPLM1referenced = intUtilMod.M1IDtoPLMID(listM1referenced);
		// Sizing the set from the array length avoids rehashing while it is filled; duplicates
		// collapse, so for an array of "a", "b", "a" the set ends with two ids.
		Set<String> setPLM1referenced = new HashSet<String> (listPLM1referenced.length);
		for (String id : listPLM1referenced) {
			setPLM1referenced.add(id);
		}
		VPLMIntegTraceUtil.trace(context,"VPLMIntegConfigEntityServicesUtil.getReferencedModels");
		return setPLM1referenced;
	}	

	/**
	 * get PLM IDs of models in 3dSpace attached to the EBOM	 
	 * @param context
	 * @return
	 * @throws VPLMIntegException 
	 */
	public static Set<String> getAttachedModelPLMIds(Context context, PLMCoreModelerSession session, String connectionId) throws VPLMIntegException {
		// Trace text names getAttachedModelIds, which differs from the method name, so search the
		// trace for that label.
		VPLMIntegTraceUtil.trace(context,">> VPLMIntegConfigEntityServicesUtil.getAttachedModelIds"); 
		// Created before the try so that a null list from the modeler still yields an empty set
		// rather than null.
		Set<String> set = new HashSet<String> ();
		try
		{
			// A new navigation factory is made per call; the session is passed as is and, unlike
			// the instance readers below, is not opened here first.
			ConfigurationNavFactory configNavFactory = new ConfigurationNavFactory();
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getAttachedModelIds",
					"ConfigurationNavFactory.getConfiguredEntityAuthoringModeler", session);
			IConfiguredEntityNavModeler entityNavModeler = configNavFactory.getConfiguredEntityNavModeler(session);
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getAttachedModelIds", 
					"ConfigurationNavFactory.getConfiguredEntityAuthoringModeler", entityNavModeler);
			// A missing navigation modeler is an error here, unlike getEffectivityOnInstance; the
			// exception thrown is caught by the catch below and wrapped in a second
			// VPLMIntegException whose cause is this one.
			if (entityNavModeler==null) {
				VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				throw ex;
			}
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getAttachedModelIds",
					entityNavModeler.getClass().getSimpleName() + ".getAttachedModels",
					context, connectionId);
			// Models are looked up by the connection id string, so the caller needs only the id
			// and not a connection object.
			List<String> list = entityNavModeler.getAttachedModels(context, connectionId);		
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getAttachedModelIds", 
					entityNavModeler.getClass().getSimpleName() + ".getAttachedModels");
			// A null list leaves the set empty, and duplicate ids in the list appear once in the
			// result.
			if (list != null)
				set.addAll(list);
		} catch(Exception e) {
			// Every failure, including runtime exceptions and the null-modeler exception above,
			// reaches the caller as a VPLMIntegException.
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context,"<< VPLMIntegConfigEntityServicesUtil.getAttachedModelIds"); 
		return set;
	}	


	/**
	 * Retrieves the effectivity information for the given connection
	 * 
	 * @param contextBO1 The context BO1
	 * @param connectionBO2 The connection BO2
	 * @return The effectivity information as a string
	 * @throws VPLMIntegException If an error occurs during the operation
	 */
	public static String getEffectivityInformationForECC(Context contextBO1, VPLMBusConnection connectionBO2) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(contextBO1, ">> VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC");
		// The sync abstraction is used here instead of a session modeler, so this method needs no
		// PLMCoreModelerSession.
		IVPLMSyncECCModelerAbstraction syncAbstraction = ECCSyncAbstractionFactory.getECCSyncAbstraction();

		VPLMIntegTraceUtil.traceMethodCall(contextBO1, "VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC",
				syncAbstraction.getClass().getSimpleName() + ".getEffectivityValidated", 
				contextBO1, connectionBO2);
		// The entry pairs the effectivity expression as its key with a value this method never
		// reads.
		Map.Entry<String, String> entry = syncAbstraction.getEffectivityValidated(contextBO1, connectionBO2);
		VPLMIntegTraceUtil.traceMethodReturn(contextBO1, "VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC",
				syncAbstraction.getClass().getSimpleName() + ".getEffectivityValidated", entry);
		// A null entry gives null, unlike getEffectivityOnInstance, which defaults to an empty
		// string; an entry whose key is an expression string returns that string unchanged.
		String effectivityitem = (entry==null)?null:entry.getKey();
		// The expression is logged in full, and a missing one appears as the text null through
		// string concatenation.
		VPLMIntegTraceUtil.trace(contextBO1, "************** Effectivity expression: " + effectivityitem);
		VPLMIntegTraceUtil.trace(contextBO1, "<< VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC");
		return effectivityitem;
	}


	/**
	 * 
	 * Get the effectivity expression of the instanceId
	 * 
	 * @param context
	 * @param session
	 * @param instanceId
	 * @return effectivity expression. Could be an empty string .
	 * @throws VPLMIntegException
	 */
	public static String getEffectivityOnInstance(Context context, PLMCoreModelerSession session, String instanceId) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance"); 
		// Stays empty when instanceId is null or empty, when session is null, or when no
		// filterable modeler is available; otherwise whatever getEffectivityExpression returns is
		// passed through as is.
		String effectivityExpression = ""; //$NON-NLS-1$
		if(null!=instanceId && !instanceId.isEmpty()) {
			if(null!=session) {
				IFilterableNavModeler navigateFilterable = null;
				try {
					// The session is opened before it is handed to the factory, and this method
					// does not close it, so the caller's session is left open afterwards.
					session.openSession();
					ConfigurationNavFactory configNav = new ConfigurationNavFactory();
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance",
							"ConfigurationNavFactory.getFilterableNavModeler",
							session);
					navigateFilterable = configNav.getFilterableNavModeler(session);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance",
							"ConfigurationNavFactory.getFilterableNavModeler",
							navigateFilterable);
					// A missing filterable modeler is not an error here, so the empty default is
					// returned silently instead of throwing.
					if (null != navigateFilterable){
						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance",
								navigateFilterable.getClass().getSimpleName() + ".getEffectivityExpression",
								context, instanceId);
						// Overwrites the empty default with the modeler's answer for the instance.
						effectivityExpression = navigateFilterable.getEffectivityExpression(context, instanceId);
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance", 
								navigateFilterable.getClass().getSimpleName() + ".getEffectivityExpression", effectivityExpression);
					}		
				} catch (Exception e) {
					// Failures from openSession, the factory or the modeler all reach the caller
					// as a VPLMIntegException.
					throw new VPLMIntegException(e);
				}			
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance"); 
		return effectivityExpression;
	}

	/**
	 * 
	 * Get the list of models (PLM Id) referenced by criteria of the instanceId
	 * 
	 * @param context
	 * @param session
	 * @param instanceId
	 * @return set of PLM ids of models defined in the criteria
	 * @throws VPLMIntegException
	 */
	public static Set<String> getCriteriaModelIdsFromInstanceId(Context context, PLMCoreModelerSession session, String instanceId) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegConfigEntityServicesUtil.getCriteriaModelIdsFromInstanceId");
		// Returned empty when instanceId is null or empty, session is null or no filterable
		// modeler exists.
		Set<String> set = new HashSet<String> ();
		if(null!=instanceId && !instanceId.isEmpty()) {
			if(null!=session) 			{
				IFilterableNavModeler filterable = null;
				try {
					// Opened before the factory call, as in getEffectivityOnInstance, and likewise
					// not closed here.
					session.openSession();
					ConfigurationNavFactory configurationNavFactory = new ConfigurationNavFactory();
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getCriteriaModelIdsFromInstanceId",
							configurationNavFactory.getClass().getSimpleName() + ".getFilterableNavModeler",
							session);
					filterable = configurationNavFactory.getFilterableNavModeler(session);
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getCriteriaModelIdsFromInstanceId", 
							configurationNavFactory.getClass().getSimpleName() + ".getFilterableNavModeler", filterable);
					if (null != filterable){
						VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.getCriteriaModels",
								filterable.getClass().getSimpleName() + ".getCriteriaModels",
								context, instanceId);
						// The modeler's collection is merged into a set, so any duplicate model
						// ids it returns appear once.
						set.addAll(filterable.getCriteriaModels(context, instanceId));
						VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.getCriteriaModels", 
								filterable.getClass().getSimpleName() + ".getCriteriaModels");
					}		
				} catch (Exception e) {
					// Any failure, including one from openSession, is rethrown wrapped in a
					// VPLMIntegException.
					throw new VPLMIntegException(e);
				}			
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegConfigEntityServicesUtil.getCriteriaModelIdsFromInstanceId"); 
		return set;
	}

	/**
	 * 
	 * Detach configuration models from a context
	 * 
	 * @param context
	 * @param session
	 * @param models
	 * @param existingItemId
	 * @throws VPLMIntegException
	 */
	public static void detachContextModels(Context context, PLMCoreModelerSession session, Set<String> models, String existingItemId) throws  VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,">> VPLMIntegConfigEntityServicesUtil.detachContextModels"); 
		try
		{
			// Null or empty models or item id make the method a silent no-op, and in that case no
			// factory or modeler is created at all.
			if(null!=models  && !models.isEmpty() && null != existingItemId && !existingItemId.isEmpty()) {
				// Authoring methods do not call openSession, so the session must already be usable
				// when passed in.
				ConfigurationAuthoringFactory configAuthoringFactory = new ConfigurationAuthoringFactory();
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.detachContextModels",
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler",
						session);
				IConfiguredEntityAuthoringModeler entityAuthoringModeler = configAuthoringFactory.getConfiguredEntityAuthoringModeler(session);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.detachContextModels",
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler", entityAuthoringModeler);
				// The exception thrown here is caught by the catch below and rethrown wrapped, so
				// the caller sees it as the cause of another VPLMIntegException.
				if (entityAuthoringModeler==null) {
					VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
					throw ex;
				}
				// The set is copied into a new list because detachModels takes a List; the list
				// order follows the set's iteration order, and the caller's set is not changed.
				List<String> list = new ArrayList<String>();
				list.addAll(models);
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.detachContextModels",
						entityAuthoringModeler.getClass().getSimpleName() + ".detachModels", 
						context, existingItemId, list);
				// Detaches every model in the list from the item in a single call rather than one
				// call per model.
				entityAuthoringModeler.detachModels(context, existingItemId, list);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.detachContextModels",
						entityAuthoringModeler.getClass().getSimpleName() + ".detachModels");
			}
		} catch(Exception e) {
			throw new VPLMIntegException(e);
		} 		
		VPLMIntegTraceUtil.trace(context,"<< VPLMIntegConfigEntityServicesUtil.detachContextModels"); 
	}

	/**
	 * Enable a criteria
	 * 
	 * @param context
	 * @param session
	 * @param existingItemId
	 * @param attachmentType
	 * @throws VPLMIntegException
	 */
	public static void enableCriteria(Context context, PLMCoreModelerSession session, String existingItemId, ConfigurationConstants.Criteria attachmentType) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,">> VPLMIntegConfigEntityServicesUtil.enableCriteria"); 
		try
		{
			// A null or empty item id or a null criteria type makes the method return without
			// doing anything.
			if(null!=existingItemId  && !existingItemId.isEmpty() && null!= attachmentType) {
				ConfigurationAuthoringFactory configAuthoringFactory = new ConfigurationAuthoringFactory();
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.enableCriteria",
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler",
						session);
				IConfiguredEntityAuthoringModeler entityAuthoringModeler = configAuthoringFactory.getConfiguredEntityAuthoringModeler(session);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.enableCriteria", 
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler", entityAuthoringModeler);
				if (entityAuthoringModeler==null) {
					VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
					throw ex;
				}
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.enableCriteria",
						entityAuthoringModeler.getClass().getSimpleName() + ".enableCriteria",
						context, existingItemId, attachmentType);
				// The criteria type is passed to the modeler unchanged, so which criteria is
				// enabled depends only on the caller's ConfigurationConstants.Criteria value.
				entityAuthoringModeler.enableCriteria(context, existingItemId, attachmentType);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.enableCriteria",
						entityAuthoringModeler.getClass().getSimpleName() + ".enableCriteria");
			}
		} catch(Exception e) {
			throw new VPLMIntegException(e);
		} 		
		VPLMIntegTraceUtil.trace(context,"<< VPLMIntegConfigEntityServicesUtil.enableCriteria"); 
	}

	/**
	 * Attach configuration models to a context
	 * 
	 * @param context
	 * @param session
	 * @param models
	 * @param existingItemId
	 * @throws VPLMIntegException
	 */
	public static void attachContextModels(Context context, PLMCoreModelerSession session, Set<String> models, String existingItemId) throws  VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,">> VPLMIntegConfigEntityServicesUtil.attachContextModels"); 
		try
		{
			// Same guard as detachContextModels: an empty or null models set or item id skips all
			// work without an error.
			if(null!=models  && !models.isEmpty() && null != existingItemId && !existingItemId.isEmpty()) {
				ConfigurationAuthoringFactory configAuthoringFactory = new ConfigurationAuthoringFactory();
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.attachContextModels",
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler",
						session);
				IConfiguredEntityAuthoringModeler entityAuthoringModeler = configAuthoringFactory.getConfiguredEntityAuthoringModeler(session);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.attachContextModels", 
						"ConfigurationAuthoringFactory.getConfiguredEntityAuthoringModeler", entityAuthoringModeler);
				if (entityAuthoringModeler==null) {
					VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
					throw ex;
				}
				// Copies the set into a list for attachModels; iteration order of the caller's set
				// decides the list order.
				List<String> list = new ArrayList<String>();
				list.addAll(models);
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.attachContextModels",
						entityAuthoringModeler.getClass().getSimpleName() + ".attachModels",
						context, existingItemId, list);
				// Attaches all listed models to the item in one call.
				entityAuthoringModeler.attachModels(context, existingItemId, list);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.attachContextModels",
						entityAuthoringModeler.getClass().getSimpleName() + ".attachModels");
			}
		} catch(Exception e) {
			throw new VPLMIntegException(e);
		} 		
		VPLMIntegTraceUtil.trace(context,"<< VPLMIntegConfigEntityServicesUtil.attachContextModels"); 
	}

	/**
	 * Set effectivity expression on an instance
	 * 
	 * @param context
	 * @param session
	 * @param instanceId
	 * @param effectivityExpression The effectivity expression
	 * @throws VPLMIntegException If an error occurs during the operation
	 */
	public static void setEffectivityExpressionOnInstance(Context context, PLMCoreModelerSession session, String instanceId, String effectivityExpression) throws VPLMIntegException {	
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance");

		try {
			// Only instanceId is checked; effectivityExpression is passed on as given, including
			// null or empty, so the modeler decides what such a value means.
			if(null!=instanceId && !instanceId.isEmpty()) {
				IFilterableAuthoringModeler filterableAuth = null;
				ConfigurationAuthoringFactory configAuthoringFactory = new ConfigurationAuthoringFactory();
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance",
						"ConfigurationAuthoringFactory.getFilterableAuthoringModeler",
						session);
				// The authoring side is used here, whereas getEffectivityOnInstance reads through
				// the navigation side, and the session is not opened first.
				filterableAuth = configAuthoringFactory.getFilterableAuthoringModeler(session);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance",
						"ConfigurationAuthoringFactory.getFilterableAuthoringModeler", filterableAuth);
				// A missing authoring modeler throws, in contrast with the reader, which returns
				// the empty default.
				if (filterableAuth==null) {
					VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
					throw ex;
				}
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance",
						filterableAuth.getClass().getSimpleName() + ".setEffectivityExpression",
						context, instanceId, effectivityExpression);
				filterableAuth.setEffectivityExpression(context, instanceId, effectivityExpression);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance", 
						filterableAuth.getClass().getSimpleName() + ".setEffectivityExpression");
			}
		}
		catch(Exception e) {
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance");
	}	

	/**
	 * Unset effectivity expression on an instance
	 * 
	 * @param context
	 * @param session
	 * @param instanceId
	 * @throws VPLMIntegException If an error occurs during the operation
	 */
	public static void unsetEffectivityExpressionOnInstance(Context context, PLMCoreModelerSession session, String instanceId) throws VPLMIntegException {		
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance");
		try
		{
			// A null or empty instanceId makes the method a no-op.
			if(null!=instanceId && !instanceId.isEmpty()) {
				IFilterableAuthoringModeler filterableAuth = null;
				ConfigurationAuthoringFactory configAuthoringFactory = new ConfigurationAuthoringFactory();
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance",
						"ConfigurationAuthoringFactory.getFilterableAuthoringModeler",
						session);
				filterableAuth = configAuthoringFactory.getFilterableAuthoringModeler(session);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance", 
						"ConfigurationAuthoringFactory.getFilterableAuthoringModeler", filterableAuth);
				if (filterableAuth==null) {
					VPLMIntegException ex = new VPLMIntegException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
					throw ex;
				}
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance",
						filterableAuth.getClass().getSimpleName() + ".unsetEffectivityExpression",
						context, instanceId);
				// Removes the expression from the instance instead of writing an empty one through
				// setEffectivityExpressionOnInstance.
				filterableAuth.unsetEffectivityExpression(context, instanceId);
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance", 
						filterableAuth.getClass().getSimpleName() + ".unsetEffectivityExpression");
			}
		}
		catch(Exception e) {
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance");
	}	

	/**
	 * 
	 * put an effectivity expression on the the EBOM
	 * 
	 * @param context
	 * @param connection
	 * @param expression
	 * @throws VPLMIntegException
	 */
	public static void seteffectivityExpressionOnEBOM(Context context, VPLMBusConnection connection, String expression) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,">> VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM"); 
		// The sync abstraction is fetched per call, as in getEffectivityInformationForECC, so no
		// session is involved.
		IVPLMSyncECCModelerAbstraction syncAdstraction = ECCSyncAbstractionFactory.getECCSyncAbstraction();
		// The expression becomes the entry key with a null value, matching
		// getEffectivityInformationForECC, which reads only the key of the entry it receives.
		AbstractMap.SimpleEntry<String,String> entry = new AbstractMap.SimpleEntry<String,String>(expression, null);
		VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM",
				syncAdstraction.getClass().getSimpleName() + ".setEffectivityValidated",
				context, connection, entry);
		// There is no catch here, so any runtime failure from setEffectivityValidated reaches the
		// caller unwrapped.
		syncAdstraction.setEffectivityValidated(context,connection, entry);
		VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM", 
				syncAdstraction.getClass().getSimpleName() + ".setEffectivityValidated");
		VPLMIntegTraceUtil.trace(context,"<< VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM"); 
	}
	
	
}
