package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class provides us controlling object status of given Object.
 *
 */
public final class VPLMIntegControllingObjectFinder {

	/**
	 * Hashtable to hold data related to Mapping
	 */
	private final Map< String, String > m_mappingData = new Hashtable< String, String >(0);

	/**
	 * Shared result for every call on this instance. Each status path overwrites CONTROL_STATUS,
	 * CONTROLLING_BO and MAPPED_BUSINESS_OBJECT. The same map object is handed out by
	 * getControllingBOStatusMap, so a later call changes what an earlier caller holds.
	 */
	private final Map< String , Object > m_ControlledStatusMappedBOTable = new HashMap<String, Object>();

	/**
	 * Never cleared; it keeps the last connection recorded per object across calls.
	 */
	private final Map< VPLMBusObject , VPLMBusConnection > m_mapRelIdTable = new Hashtable< VPLMBusObject , VPLMBusConnection >(0);

	/**
	 * Obtain the control status of the given object.
	 * 
	 * @param context
	 *        Server context
	 * @param busObject
	 *        busObject of given object
	 * @param mappedObj
	 *        busObject of a related DEC object
	 * @return Controlling object status
	 * @throws VPLMIntegException
	 *         If there is a problem
	 */
	public String getControllingBOstatus(final Context context,final VPLMBusObject busObject, final VPLMBusObject mappedObj) throws VPLMIntegException {

		return getControlStatus(context, busObject, mappedObj);
	}

	/**
	 * Add to map the control status of the given object.
	 * 
	 * @param context
	 *        Server context
	 * @param busObject
	 *        busObject of given object
	 * @param mappedObj
	 *        busObject of a related DEC object
	 * @return Controlling object map
	 * @throws VPLMIntegException
	 *         If there is a problem
	 */
	public Map< String , Object > getControllingBOStatusMap(final Context context,final VPLMBusObject busObject, final VPLMBusObject mappedObj) throws VPLMIntegException {
		// The returned status is ignored; the map is filled as a side effect.
		getControlStatus(context, busObject, mappedObj);
		return m_ControlledStatusMappedBOTable;
	}

	/**
	 * Set in the map the control status of the given object.
	 * 
	 * @param context
	 *        Server context
	 * @param busObject
	 *        busObject of given object
	 * @param mappedObj
	 *        busObject of a related DEC object
	 * @return String
	 * @throws VPLMIntegException
	 *         If there is a problem
	 */

	private String getControlStatus(final Context context, final VPLMBusObject busObject, final VPLMBusObject mappedObj) throws VPLMIntegException {
		// Stays null, with the shared map left unchanged, when the application type is neither WEB
		// nor VPLM.
		String sControlledStatus = null;
		//If CAD Document is passed as parameter then the status to be returned is DEC

		if (busObject.matchWithTypes(DomainConstants.TYPE_CAD_MODEL)){
			// CAD models are decided before the parameter object is loaded; they are always
			// DEC-controlled by themselves.
			sControlledStatus = getDECControlStatus(busObject);
		}else{
			final VPLMIntegParamObject oParamObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters",
			"vplm");
			//Checking based on Application Type of the object
			final String sApplicationType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, oParamObject, busObject)
			.getApplicationType();

			if (sApplicationType.equalsIgnoreCase("WEB")) {
				sControlledStatus = getWebControlStatus(context, oParamObject, busObject, mappedObj);
			} else if (sApplicationType.equalsIgnoreCase("VPLM")) {
				// The BSF minor of the object is examined, not the object itself.
				sControlledStatus = getVPMControlStatus(context, oParamObject, busObject.getBSFMinor(), mappedObj );
			}
		}
		return sControlledStatus;
	}

	private String getDECControlStatus (VPLMBusObject busObject){
		String sControlledStatus = "DEC";
		m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "DEC");
		m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", busObject);
		m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", null);

		return sControlledStatus;
	}

	private String getWebControlStatus (Context context, VPLMIntegParamObject oParamObject, VPLMBusObject busObject, VPLMBusObject mappedObj) throws VPLMIntegException{
		String sControlledStatus = null;
		//Obtain the connecting DEC object
		VPLMBusObject parentBusObject = null;
		// A connected DEC object takes precedence over any VPM mapping.
		parentBusObject = MatrixUtil.getConnectedDECObject(context, busObject);

		if(null != parentBusObject){
			sControlledStatus = "DEC";
			
			m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "DEC");
			m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", parentBusObject);
			m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", busObject);

		}else{
			//Obtain connected controlling object for non DEC controlled VPMPLMProducts
			final Map< VPLMBusObject, Set< VPLMBusConnection > > mapObjectWithRelId = getMappingExpandResult(context, oParamObject,
			busObject, mappedObj,true);
			// Only the first mapped product is used; null when the expansion found nothing.
			parentBusObject = mapObjectWithRelId.isEmpty() ? null : mapObjectWithRelId.keySet().iterator().next();

			if (VPMUtil.isVPMControlledObject(context, parentBusObject)) {

				VPLMBusObject cloneOriginalBusObj = MatrixUtil.getCloneOriginalObject(busObject);

				// A cloned object is ENG-controlled whatever the product's order values are.
				if (cloneOriginalBusObj != null) {
					sControlledStatus = "WEB";
					m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "WEB");
					m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", busObject);
					m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", parentBusObject);

				} else if (busObject != null && parentBusObject !=null &&
				Integer.parseInt(busObject.getSelectableValue("minororder")) >
				Integer.parseInt(parentBusObject.getSelectableValue("majororder"))) {
					sControlledStatus = "WEB";

					m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "WEB");
					m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", busObject);
					m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", parentBusObject);

				} else {
					// Run only to record the product's Part connections in m_mapRelIdTable; the
					// returned list is not needed here.
					final Map< VPLMBusObject, Set< VPLMBusConnection > > oRelatedMap = getMappingExpandResult(context,
					oParamObject, parentBusObject, mappedObj,false);
					getRelatedENGObjectData(context, oRelatedMap);
					sControlledStatus = "VPLM";
					m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "VPLM");
					m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", parentBusObject);
					m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", busObject);
				}
			} else {
				// Product not VPM-controlled: the object controls itself, and the mapped product
				// may be null.
				sControlledStatus = "WEB";

				m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "WEB");
				m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", busObject);
				m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", parentBusObject);
			}
		}
		return sControlledStatus;
	}

	private String getVPMControlStatus (Context context, VPLMIntegParamObject oParamObject, VPLMBusObject busObject, VPLMBusObject mappedObj) throws VPLMIntegException {

		Map< VPLMBusObject, Set< VPLMBusConnection > > mapObjectWithRelId = null;
		String sControlledStatus = null;
		VPLMBusObject controllingBO = null;
		VPLMBusObject mappedBO = null;

		// May be replaced below by an object reached from another minor, and all later steps then
		// use that object.
		VPLMBusObject coreRef = busObject;

		//Check the object is VPM controlled or not
		boolean isVPMControlledObject = VPMUtil.isVPMControlledObject(context, coreRef);

		//If object is not VPM Controlled
		if (!isVPMControlledObject) {
			//Get all connected CoreReferences.
			final String sCoreRefName = oParamObject.getMappingRelationForBus(context, coreRef.getBasicTypeName());
			final Map< VPLMBusObject, Set< VPLMBusObject >> mapObjectWithRel = VPLMxIntegrationUtilities
			.getRelatedObjectsFromAnyOtherMinor(context, coreRef, sCoreRefName);
			//If CoreReference is connected to any Product then apply filter logic
			if (!mapObjectWithRel.isEmpty()) {
				//Incase when CoreReference is concatenated with any VPM Controlled Product then make VPMProduct
				//as controlling object
				final VPLMBusObject coreConMinBo = mapObjectWithRel.keySet().iterator().next();
				//Incase when CoreReference is concatenated with any VPM Controlled Delegate obj
				coreRef = coreConMinBo;
			}
		}
		//Get all connected prod objects.
		mapObjectWithRelId = getMappingExpandResult(context, oParamObject, coreRef, mappedObj, false );

		List< VPLMBusObject > lMappedObject = new ArrayList< VPLMBusObject >();
		lMappedObject = getRelatedENGObjectData(context, mapObjectWithRelId);
		Iterator< VPLMBusObject > iCtr = null;

		VPLMBusObject newObject = null;

		// Only the first mapped ENG object is reported.
		if (null != lMappedObject && !lMappedObject.isEmpty()) {
			iCtr = lMappedObject.iterator();
			//From Map get the connected Part id and VPLMConnection id
			newObject = iCtr.next();
		}
		//If Objet controlled by VPM then we pass VPM Controlled product objet as controlling object
		if (isVPMControlledObject) {
			sControlledStatus = "VPLM";
			controllingBO = coreRef;
			mappedBO = newObject;

			m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "VPLM");
			m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", coreRef);
			m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", newObject);

		} else {

			if (null != newObject) {
				//If object is Controlled by ENG and mapped to VPM then Vpm Controlled Product objet
				//as controlling object
				sControlledStatus = "WEB";
				controllingBO = newObject;
				mappedBO = coreRef;

				m_ControlledStatusMappedBOTable.put("CONTROL_STATUS", "WEB");
				m_ControlledStatusMappedBOTable.put("CONTROLLING_BO", newObject);
				m_ControlledStatusMappedBOTable.put("MAPPED_BUSINESS_OBJECT", coreRef);

			} else {

				// Neither VPM-controlled nor mapped to anything. Synchronization of the original
				// object is blocked before failing.
				VPLMxIntegrationUtilities.blockFTRObjectSync(context, busObject);
				throw new VPLMIntegException("VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer - Corrupted VPLM Product. Please inform support.");
			}
		}

		return sControlledStatus;
	}

	/**
	 * This method returns a Map with list of mapped and related object exposed as chosen by flag.
	 *  
	 * @param context
	 * 			vplm context
	 * @param oParamObject
	 * 			vplm params
	 * @param busObject
	 * 			object whose mapping is required
	 * @param mappedObj
	 * 			connected DEC bus object, expanded instead of busObject when given
	 * @param isAdminContextExpandNeeded
	 * 			true to expand the outgoing relations, false to expand the ingoing ones
	 * @return	mapped business objects
	 * @throws VPLMIntegException
	 */
	private Map< VPLMBusObject, Set< VPLMBusConnection >> getMappingExpandResult(final Context context,
	final VPLMIntegParamObject oParamObject, final VPLMBusObject busObject, final VPLMBusObject mappedObj,
	final boolean isAdminContextExpandNeeded) throws VPLMIntegException {
		Map< VPLMBusObject, Set< VPLMBusConnection >> oRelatedMap;
		Map< VPLMBusObject, Set< VPLMBusConnection >> oExpandedMap;
		final String sExpandObjectType;
		// Cleared and refilled on every call. getRelatedENGObjectData reads TYPE_NAME from here,
		// so it must run right after the expansion whose map it receives.
		m_mappingData.clear();
		final Map< String, String > oMappingKeyTable = oParamObject.getMappedTypeRelationAndPolicyInfo(context, isAdminContextExpandNeeded, busObject,
		mappedObj, null);
		m_mappingData.putAll(oMappingKeyTable);
		//Obtain the mapping type
		sExpandObjectType = m_mappingData.get("TYPE_NAME");
		Set< VPLMBusConnection > lResultRelIdSet = null;
		VPLMBusObject objExpand = null;

		// A given mappedObj is expanded in place of busObject, but the mapping info above is still
		// looked up for busObject.
		if (null != mappedObj) {
			objExpand = mappedObj;
		} else {
			objExpand = busObject;
		}

		String typeToExpand = sExpandObjectType;

		// With name mapping inactive, the customer type name is turned into its VPLM type before
		// filtering outgoing results.
		if (isAdminContextExpandNeeded && !IRPCNaming.isNameMappingActive()) {
			typeToExpand = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(context, sExpandObjectType,
			VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
		}
		//Obtain the relationship name
		final String sExpandedRelName = m_mappingData.get("RELATIONSHIP_NAME");
		//Expand the object using ADK

		VPLMIntegSessionUtils.pushContextSuperUser(context);
		try {
		if (isAdminContextExpandNeeded) {
			oExpandedMap = objExpand.getOutgoingRelatedObjects(sExpandedRelName, null, null, null);
		} else {
			oExpandedMap = objExpand.getIngoingRelatedObjects(sExpandedRelName, null, null, null);
		}
		} finally {
		VPLMIntegSessionUtils.popContext(context);
		}

		oRelatedMap = oExpandedMap;

		// When the expansion is null or empty, it is returned unfiltered.
		if (oExpandedMap != null && !oExpandedMap.isEmpty()) {
			//Filter out any object other than the one specified in 'typeToExpand'
			oRelatedMap = VPLMBusCollections.getObjectFilteredMap(context, oExpandedMap, MatrixUtil.ENOEntityFilters.isKindOfTypes(typeToExpand,
			true));

			// Outgoing objects exist but none has the mapped type. If one of them is a
			// PLMCoreReference, the mapping configuration is reported as wrong. Otherwise an empty
			// map is returned.
			if (isAdminContextExpandNeeded && typeToExpand != null && oRelatedMap.isEmpty()) {

				Iterator< VPLMBusObject > iCtr = null;

				iCtr = oExpandedMap.keySet().iterator();
				boolean bFound = false;

				while (iCtr.hasNext() && !bFound) {
					VPLMBusObject relBusObject = iCtr.next();

					if (relBusObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
						bFound = true;

						String sTempMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Error.mappedTypeDoesNotMatchMapping", new Object []
						{ objExpand, typeToExpand });
						throw new VPLMIntegException(sTempMsg);
					}
				}
			} else if (!oRelatedMap.isEmpty()) {

				VPLMBusObject newObject = null;

				// Reading the handler checks that the mapped object is accessible. Any failure
				// there becomes a "not accessible" error.
				try {
					newObject = oRelatedMap.keySet().iterator().next();
					VPLMIntegTraceUtil.trace(context, "VPLMIntegControllingObjectFinder.getMappingExpandResult : " + objExpand
					+ " mapped to " + newObject.getHandlerForADK());
				} catch (Exception e) {
					e.printStackTrace();
					VPLMIntegTraceUtil.trace(context, "VPLMIntegControllingObjectFinder.getMappingExpandResult : " + objExpand
					+ " mapped to " + newObject);

					String sTempMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Error.mappedObjectNotAccessible", new Object []
					{ objExpand });
					throw new VPLMIntegException(sTempMsg);
				}
			}
		}
		return oRelatedMap;
	}

	/**
	 * This method is responsible for mapping rel id and mapped ENO type object.
	 * @param context
	 * 			vplm context
	 * @param map
	 * 			map of related objects
	 * @return	list of mapped eno objects
	 * @throws VPLMIntegException
	 */
	private List< VPLMBusObject > getRelatedENGObjectData(final Context context,
	final Map< VPLMBusObject, Set< VPLMBusConnection >> map) throws VPLMIntegException {

		// Counts connections over all objects but stops at 2, since only "more than one" matters.
		int iEnvCount = 0;
		boolean bPartType = false;

		//Make relation mapping and find the no of rel connections
		final Iterator< VPLMBusObject > iCtr = map.keySet().iterator();

		while (iCtr.hasNext()) {
			final VPLMBusObject instance = iCtr.next();
			final Set< VPLMBusConnection > setOfRelIds = map.get(instance);
			iEnvCount = iEnvCount + setOfRelIds.size();

			if (iEnvCount > 1) {
				//Find if this ENO object is part (VPM product to ENO Part mapping)
				bPartType = VPLMxIntegDictionaryUtilities.isKindOf(context, m_mappingData.get("TYPE_NAME"),
				DomainConstants.TYPE_PART);

				break;
			}
		}
		List< VPLMBusObject > listProdPart = null;
		List< VPLMBusObject > lsRetObject = new ArrayList< VPLMBusObject >();

		Map< String, List< VPLMBusObject >> mapMinor = null;
		//Start mapping Rel and related object
		final Iterator< Map.Entry< VPLMBusObject, Set< VPLMBusConnection >>> oIter = map.entrySet().iterator();

		while (oIter.hasNext()) {
			final Map.Entry< VPLMBusObject, Set< VPLMBusConnection >> oEntry = oIter.next();
			VPLMBusObject newObject = null;

			newObject = oEntry.getKey();

			final Iterator< VPLMBusConnection > oSetIterator = oEntry.getValue().iterator();

			while (oSetIterator.hasNext()) {
				//Add each rel id and obj data in global hash table
				VPLMBusConnection busConnection = oSetIterator.next();

				// With several connections, clones are skipped. Parts are grouped by basic type
				// name, and other types are returned directly.
				if (iEnvCount > 1) {
					if (null == MatrixUtil.getCloneOriginalObject(newObject)) {
						m_mapRelIdTable.put(newObject, busConnection);

						if (bPartType) {
							List<VPLMBusObject> lTemp = null;

							// Created lazily; on first creation there is nothing to look up yet.
							if (null == mapMinor) {
								mapMinor = new Hashtable< String, List< VPLMBusObject >>(1);
							} else {
								lTemp = mapMinor.get(newObject.getBasicTypeName());
							}
							if (null == lTemp) {
								lTemp = new ArrayList< VPLMBusObject >(1);
							}

							lTemp.add(newObject);
							mapMinor.put(newObject.getBasicTypeName(), lTemp);
						} else {
							lsRetObject.add(newObject);
						}
					}
				} else {
					// A single connection is returned whatever its type.
					m_mapRelIdTable.put(newObject, busConnection);
					lsRetObject.add(newObject);
				}
			}
		}

			// Runs once, after all entries of the outer map, over all groups collected.
			if (bPartType && null != mapMinor && !mapMinor.isEmpty()) {
				final Iterator< List< VPLMBusObject >> oPartIter = mapMinor.values().iterator();

				while (oPartIter.hasNext()) {
					boolean bProdPartExists = false;
					listProdPart = null;
					final List< VPLMBusObject > lTemp = oPartIter.next();

					// In a group of several Parts, only production parts are returned when any
					// exist. Otherwise the whole group is returned.
					if (lTemp.size() > 1) {
						Iterator<VPLMBusObject> itr = lTemp.iterator();

						while (itr.hasNext()) {
							VPLMBusObject busObj = itr.next();
							boolean isProdPart = MatrixUtil.isENOTypeOfProductionPart(context,busObj);

							if(isProdPart){
								bProdPartExists = true;
								lsRetObject.add(busObj);
							}else{
								if(null == listProdPart){
									listProdPart = new ArrayList<VPLMBusObject>();
								}
								listProdPart.add(busObj);
							}
						}

						if(!bProdPartExists){
							lsRetObject.addAll(lTemp);
						}

					} else {
						lsRetObject.add(lTemp.get(0));
					}
				}
			}
		return lsRetObject;
	}

}
