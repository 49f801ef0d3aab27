/*
 * Pushes values from a source object onto VPLM entities. copyAttributestoVPMReference collects
 * mapped attribute values for a target reference and writes them all in one call, using the two
 * private value helpers only to build report messages. updateTreeOrder first calls
 * getMinTreeOrdervalue to find the connection with the smallest current tree order, then compares
 * every connection against that minimum and its given find number before rewriting orders. The two
 * manageVPMControl overloads set or clear the VPLM-controlled flag, choosing by the IS_IN_CA_SYNC
 * marker in the context's custom data. When the structure cache is ready, tree orders and control
 * flags are read and set through the navigation-bus collaboration objects; otherwise connection
 * attributes are read directly.
 */
package com.lanvebex.vplmintegration.operationsync.utils;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.IInternalReorderServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.BrowseServicesProvider;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegControlTransferUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;
import matrix.db.Context;

/**
 *  Contains VPLM J specific methods for synchronization
 */
public class VPLMJSynchUtils {


	/** 
	 * Copies the attributes from a Matrix object to a VPM reference
	 * 
	 * @param context
	 * @param sourceParamObject
	 * @param sourceBus
	 * @param targetBus
	 * @param updatedEntities
	 * @param reporter
	 * @param logAttrChange
	 * @return the number of attributes to update
	 * @throws VPLMIntegException
	 */
	public static int copyAttributestoVPMReference(Context context, VPLMIntegParamObject sourceParamObject,VPLMBusObject sourceBus, VPLMBusObject targetBus, Map updatedEntities, VPLMIntegrationReporter reporter, boolean logAttrChange) throws VPLMIntegException {
		HashSet setUnmappedAttr = new HashSet() ;
		// Maps each target attribute name to the value it should receive; extension attributes
		// arrive with names starting "Ext(" and take the separate branch below.
		Map<String,String> mapAttrNameValue = VPMUtil.getAllAttributesToUpdateAndValues(context, sourceParamObject, sourceBus, targetBus.getBasicTypeName(), targetBus, setUnmappedAttr);
		// Copying into a Hashtable means a null key or value in the helper's map raises
		// NullPointerException here, before any update is attempted.
		Hashtable pairAttributesToUpdateAndValues = new Hashtable<String,String>(mapAttrNameValue) ;
		List listUpdatedAttributes = new ArrayList() ;

		if(null != pairAttributesToUpdateAndValues && !pairAttributesToUpdateAndValues.isEmpty()) {
			// Update attributes
			try {

				// The navigation object wraps the target reference, and every collected value is
				// written to it in one call after the loop.
				INavBusObject navbusobject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, targetBus.getHandlerForADK());			
				IAttributesAccess iAttr = BrowseServicesProvider.getAttributesAccessServices();
				IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
				// Dictionary class of the target's own type, used to resolve ordinary
				// (non-extension) attribute names.
				IPLMDictionaryPublicClassItf classIPLMDictionaryPublicItf = dico
						.getClass(context, ((IOxIdentifiable) navbusobject).getOxid()
								.getType());
				// To perform update
				Map mapAttributeValues = new HashMap() ;
				Enumeration enumClassificationAttribute = pairAttributesToUpdateAndValues.keys();
				while(enumClassificationAttribute.hasMoreElements()){
					String attrName = (String) enumClassificationAttribute.nextElement();
					// Extension names are resolved against each interface on the target that an
					// extension mapping of the source type points to, using only the part after
					// the last '.'; for example, a key ending in ".Weight" looks up Weight in that
					// interface.
					if(attrName.startsWith("Ext(")){

						Set<String> setInterfaces = targetBus.getInterfaces();

						List<VPLMIntegAttributeMapInfo> infoList = sourceParamObject.getExtensionTypeAttributeMapping(sourceBus.getBasicTypeName(), true);
						for (VPLMIntegAttributeMapInfo info : infoList) {
							String searchString = info.getToTypeName();
							if(setInterfaces.contains(searchString)){
								String toAttrNameForPush = info.getToAttributeName();
								IPLMDictionaryPublicClassItf dictionaryClass = dico.getInterface(context, searchString);
								String attrNameFromExt = attrName.substring(attrName.lastIndexOf('.') + 1);
								IPLMDictionaryPublicAttributeItf attributePublic = dictionaryClass.getAttribute(context, attrNameFromExt);
								// If several extension mappings point to interfaces present on the
								// target, each one puts its resolved attribute with the same
								// value.
								mapAttributeValues.put(attributePublic, pairAttributesToUpdateAndValues.get(attrName));
								// Only the mapping whose target attribute equals this dictionary
								// attribute's full name produces a report message.
								if(toAttrNameForPush.equals(attributePublic.getFullName(context))) {
									String toAttribute = info.getToAttributeName();
									List attrValuesList = new ArrayList();

									// The helper fills the list with the new value and then the
									// old value, and only when they differ, so an empty list means
									// nothing changed.
									getExtFromAndToValue(context, info, sourceBus, targetBus, attrValuesList);
									if(logAttrChange) {
										AttributeType attrUpdated = new AttributeType(toAttribute);
										if(!attrValuesList.isEmpty()) {
											// Message arguments are the target, the attribute, the
											// old value (index 1) and the new value (index 0).
											reporter.addMessageToReport(context, updatedEntities, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate", new Object[]{targetBus,attrUpdated,attrValuesList.get(1),attrValuesList.get(0)});
										}
									}
									else {
										// Without change logging, a message naming the attribute
										// with the target's external ID and revision is added for
										// every matching mapping, whether or not the values
										// differed.
										reporter.addMessageToReport(context, updatedEntities, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMAttrUpdate", new Object[]{toAttribute,targetBus.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID),targetBus.getSelectableValue("revision")});
									}
								}

							}
						}

					}else{
						IPLMDictionaryPublicAttributeItf iPLMDictionaryPublicAttributeItf =  classIPLMDictionaryPublicItf.getAttribute(context,attrName);
						mapAttributeValues.put(iPLMDictionaryPublicAttributeItf, pairAttributesToUpdateAndValues.get(attrName));

						// Each mapping of the source type whose target attribute equals this
						// attribute's full name counts as an update; its short name (after the
						// last '.') is recorded.
						List<VPLMIntegAttributeMapInfo> infoList = sourceParamObject.getAttributeMappingForBus(context, sourceBus.getBasicTypeName(), true);
						for (VPLMIntegAttributeMapInfo info : infoList) {
							String searchString = info.getToAttributeName();

							if(searchString.equals(iPLMDictionaryPublicAttributeItf.getFullName(context))) {
								String toAttribute = info.getToAttributeName();
								List attrValuesList = new ArrayList();
								String strLogMessage="" ;
								listUpdatedAttributes.add(toAttribute.substring(toAttribute.lastIndexOf('.')+1)); 


								getFromAndToValue(context, info, sourceBus, targetBus, attrValuesList);

								// Reporting here needs a reporter, logging switched on and a real
								// difference found by getFromAndToValue.
								if(null != reporter && logAttrChange && !attrValuesList.isEmpty()) {
									AttributeType attrUpdated = new AttributeType(toAttribute);
									reporter.addMessageToReport(context, updatedEntities, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate", new Object[]{targetBus,attrUpdated,attrValuesList.get(1),attrValuesList.get(0)});
								}
							}

						}

					}
				}

				// All collected values are written in this one call; any failure in the loop or
				// here is printed and rethrown as VPLMIntegException.
				iAttr.setNavBusPublicAttributes(context, navbusobject,mapAttributeValues);



			} catch (Exception e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}
		// The target is recorded in the caller's map even when there was nothing to update.
		updatedEntities.put("MAPPED_REFERENCE_OBJECT", targetBus);
		VPLMIntegTraceUtil.trace(context, "<< VPMUtil.copyAttributestoVPLM");

		// Returns how many attributes were collected for update, not how many values actually
		// differed.
		return pairAttributesToUpdateAndValues.size() ;
	}


	/**
	 *  Updates TreeOrder attribute for connections
	 * @param context
	 * @param updatedEntities
	 * @param fromVPLMObjectsWithValue
	 * @param vplmBusObjectLastUpdate
	 * @param reporter
	 * @return the number of reported tree order updates
	 * @throws VPLMIntegException
	 */
	public static int updateTreeOrder(Context context, Map updatedEntities, Map<VPLMBusConnection,String> fromVPLMObjectsWithValue, VPLMBusConnection vplmBusObjectLastUpdate ,VPLMIntegrationReporter reporter) throws VPLMIntegException {
		BigDecimal bdminValue =  new BigDecimal(0.0);
		BigDecimal bdGivenValue =  new BigDecimal(0.0);
		// Element 0 is the smallest current tree order among the connections, element 1 the find
		// number given for that connection; an empty array leaves both at zero.
		BigDecimal[] bdResult = getMinTreeOrdervalue(context,fromVPLMObjectsWithValue);
		if(bdResult.length>0){
			bdminValue = bdResult[0];
			bdGivenValue = bdResult[1];
		}
		int nbRefUpdated = 0 ;
		// Connections are processed when the minimum connection's order differs from its given
		// find number, or when the minimum is zero. With no minimum found, both stay as the
		// BigDecimal built from 0.0, which equals BigDecimal.ZERO, so all connections are
		// processed.
		if(bdminValue.compareTo(bdGivenValue) != 0 || bdminValue.equals(BigDecimal.ZERO)){

			for (Map.Entry<VPLMBusConnection,String> entry : fromVPLMObjectsWithValue.entrySet()) {
				Boolean  isUsingTargetRel=false;
				INavBusCollabConnection  navConnection = null;
				VPLMBusConnection vplmBusConnection = entry.getKey();
				String sTreeOrder = ""; 
				String sFindNumber = "";
				BigDecimal bdExistingTreeOrderValue=new BigDecimal(0.0);
				if(fromVPLMObjectsWithValue !=null){
					String sTreeOrderValue ="";
					// Without a ready structure cache the order comes from the connection
					// attribute; with it, from the navigation-bus connection.
					if (!MdNavBusCollabFactory.isStructCacheReady(context)) {
						// read from the connection
						sTreeOrderValue = vplmBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
					} else {
						try {
							// use navbus
							navConnection =  MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, vplmBusConnection.getBasicTypeName(), vplmBusConnection.getIdPhysical());
							Map attrMap = navConnection.getAttributeInfo();
							if(null!=attrMap && !attrMap.isEmpty() ){
								sTreeOrderValue = (String) attrMap.get(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
							}
							else{
								// An empty attribute map on the navigation connection switches to
								// its first target relationship; this flag later bypasses the
								// unchanged check and forces a write.
								isUsingTargetRel = true;
								Set<INavBusCollabConnection>  setTargetRel = navConnection.getTargetRels();
								INavBusCollabConnection targetNavBusCollabConnection  = setTargetRel.iterator().next();
								Map targetNavRelAttrMap = targetNavBusCollabConnection.getAttributeInfo();
								if(null!=targetNavRelAttrMap){
									sTreeOrderValue = (String) targetNavBusCollabConnection.getAttributeInfo().get("TreeOrder");
								}
							}
						}
						catch (Exception e) {
							throw new VPLMIntegException ("Error when getting the attribute Tree Order", e);
						}

					}
					// A missing or empty tree order counts as zero.
					if(null!= sTreeOrderValue && !sTreeOrderValue.isEmpty()){
						bdExistingTreeOrderValue= new BigDecimal(sTreeOrderValue) ;
					}
				}
				else{
					bdExistingTreeOrderValue= new BigDecimal(0.0);
				}

				sFindNumber = entry.getValue();

				// An empty find number is treated as 0.0.
				if(sFindNumber.isEmpty()){
					sFindNumber ="0.0";
				}

				// The structure type of the last-updated connection's backside decides below
				// whether find numbers are transformed (FTR) or used as given.
				VPLMIntegSynchronizerObject.StructureTypes sourceStructureType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"), vplmBusObjectLastUpdate.getBacksideObject());

				if(null!=sFindNumber && !sFindNumber.isEmpty()){
					BigDecimal bdfromVPLMValue = new BigDecimal(sFindNumber);

					// A connection whose current order already equals its given find number is
					// skipped, unless its value came from a target relationship.
					if(!isUsingTargetRel && bdExistingTreeOrderValue.compareTo(bdfromVPLMValue)== 0){
						continue;
					}

					String sPlmExternalID=null;
					if (!MdNavBusCollabFactory.isStructCacheReady(context)) {
						// read from the connection
						sPlmExternalID = vplmBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_PLM_EXTERNALID);


					} else {
						try {
							// use navbus
							Map attrMap = navConnection.getAttributeInfo();
							// A null or empty map falls back to the target relationship.
							if(null!=attrMap && !attrMap.isEmpty()){
								sPlmExternalID = (String) attrMap.get(IRPCNaming.ATTRIB_PLMINSTANCE_PLM_EXTERNALID);	
							}
							else{
								Set<INavBusCollabConnection>  setTargetRel = navConnection.getTargetRels();
								INavBusCollabConnection targetNavBusCollabConnection  = setTargetRel.iterator().next();

								sPlmExternalID = (String) targetNavBusCollabConnection.getAttributeInfo().get("PLM_ExternalID");
							}
						}
						catch (Exception e) {
							throw new VPLMIntegException ("Error when getting the attribute PLM_ExternalID", e);
						}

					}

					if(null!=sPlmExternalID){
						sFindNumber = sPlmExternalID;
					}

					BigDecimal bdExt = null ;
					try{
						// The fraction is taken from the external ID text starting at its last
						// '.', dot included; an ID ending in ".3" gives 0.3. Text that does not
						// parse leaves it null.
						if(null!=sPlmExternalID && sPlmExternalID.contains(".")){
							bdExt = new BigDecimal(sPlmExternalID.substring(sPlmExternalID.lastIndexOf('.')));
						}
					}catch(NumberFormatException nfe){}
					BigDecimal bdFindNumber = bdfromVPLMValue;
					// For FTR structures the new order is twice the find number plus that
					// fraction; find number 5 with fraction 0.3 gives 10.3.
					if(sourceStructureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR)){
						BigDecimal bdDoubledFindNumber = bdfromVPLMValue.multiply(new BigDecimal(2));
						try{
							if(null == bdExt){
								throw new NumberFormatException();
							}
							bdFindNumber = bdDoubledFindNumber.add(bdExt);
							// The result is cut to as many characters as the current order's text:
							// with a current order of 7 (one character), 10.3 becomes 1, while a
							// current order of 12.75 leaves 10.3 whole.
							int ifExistingOrderLength = bdExistingTreeOrderValue.toString().length();
							if(bdFindNumber.toString().length() > ifExistingOrderLength){
								String sFindNumber1 = bdFindNumber.toString().substring(0,ifExistingOrderLength);	
								bdFindNumber = new BigDecimal(sFindNumber1);
							}
						}catch(NumberFormatException ne){
							// If the fraction is missing or the cut text does not parse, twice the find number plus one is
							// used. For example, 5 gives 11.
							bdFindNumber = bdDoubledFindNumber.add(new BigDecimal(1));
						}
					}


					// A connection whose current order differs from the minimum takes the new
					// value as its current value, so the comparison below is false and it is
					// written only when the target-relationship flag is set. Apart from that flag,
					// only connections at the minimum order are updated.
					if(bdExistingTreeOrderValue.compareTo(bdminValue) != 0){
						bdExistingTreeOrderValue = bdFindNumber;
					}


					if( isUsingTargetRel || bdExistingTreeOrderValue.compareTo(bdFindNumber) != 0  ){
						try{
							INavBusProvider navBusProviderService = NavigationServicesProvider.getNavBusProvider();
							Hashtable hashtable = new Hashtable();		

							INavBusConnection navBusConnection =  navBusProviderService.createNavBusConnection(context, vplmBusConnection.getHandlerForADK());
							IInternalReorderServices reorderService = InternalAuthoringServicesProvider.getReorderServices();
							Map treeOrderValueMap = new HashMap();
							// The reorder service receives the new order as a double, keyed by the
							// navigation connection.
							treeOrderValueMap.put(navBusConnection,bdFindNumber.doubleValue());
							reorderService.setTreeOrderValues(context, treeOrderValueMap, hashtable	);

						}catch(CommonWebException ce){
							ce.printStackTrace();
							throw new VPLMIntegException ("Error when setting the attribute Tree Order", ce);
						}

						// Only FTR updates are reported and counted in the return value.
						if(sourceStructureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR) ){
							reporter.addMessageToReport(context, updatedEntities, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstAttrUpdate", new Object[]{"V_TreeOrder",sPlmExternalID});

							nbRefUpdated ++ ;
						}

					}

				}
				else{
					// Raises the empty-find-number error, naming the foreside object of the
					// last-updated connection.
					throw new VPLMIntegException(context, null,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.FindNumberCanNotBeEmpty",new Object[]{vplmBusObjectLastUpdate.getForesideObject()});
				}
			}
		}  
		return nbRefUpdated ;
	}

	// Returns the minimum TreeOrder value and the value given for that connection, or an empty array when none is found
	private static BigDecimal[] getMinTreeOrdervalue(Context context,Map<VPLMBusConnection,String>  mapTreeOrderValues) throws VPLMIntegException {
		VPLMBusConnection vplmBusConnectionForlastUpdate = null;
		BigDecimal bdminValue;
		BigDecimal bdGivenValue;
		BigDecimal[] bdResult;
		// A null map yields an empty array, which the caller reads as no minimum.
		if(mapTreeOrderValues==null){
			bdResult = new BigDecimal[0];
			return bdResult; 
		}
		// Starts from the largest double, so any valid tree order replaces it.
		bdminValue = BigDecimal.valueOf(Double.MAX_VALUE);
		for(VPLMBusConnection vplmBusConnection :  mapTreeOrderValues.keySet()){
			String sTreeOrderValue ="";
			if (!MdNavBusCollabFactory.isStructCacheReady(context)) {
				// read from the connection
				sTreeOrderValue = vplmBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
			} else {
				// use navbus
				INavBusCollabConnection navConnection =  MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, vplmBusConnection.getBasicTypeName(), vplmBusConnection.getIdPhysical());
				try {
					Map attrMap =  navConnection.getAttributeInfo();
					if(null!=attrMap && !attrMap.isEmpty()){
						sTreeOrderValue = (String) attrMap.get(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
					}
					else{
						// An empty navigation attribute map falls back to the connection's own
						// attribute.
						sTreeOrderValue = vplmBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
					}
				}
				catch (Exception e) {
					throw new VPLMIntegException ("Error when getting the attribute Tree Order", e);
				}
				
			}
			// Empty or non-numeric orders are ignored; the strict comparison keeps the first
			// connection met in map order when two share the minimum.
			if(null!=sTreeOrderValue && !sTreeOrderValue.isEmpty() && VPMUtil.isValidNumber(sTreeOrderValue)){
				BigDecimal bdTempValue =  new BigDecimal(sTreeOrderValue) ;
				if(bdminValue.compareTo(bdTempValue) > 0){
					bdminValue = bdTempValue;
					vplmBusConnectionForlastUpdate = vplmBusConnection;
				}
			}
		}
		// No connection had a numeric order.
		if(null==vplmBusConnectionForlastUpdate){
			bdResult = new BigDecimal[0];
			return bdResult; 
		}
		bdGivenValue = new BigDecimal(0.0);
		String sGivenValue = mapTreeOrderValues.get(vplmBusConnectionForlastUpdate);
		// The given find number defaults to zero when empty. For orders 3 and 5 with given values
		// "4" and "6", the result is [3, 4].
		if(null != sGivenValue && !sGivenValue.isEmpty()){
			bdGivenValue= new BigDecimal(sGivenValue);
		}
		bdResult = new BigDecimal[2];
		bdResult[0]=bdminValue;
		bdResult[1]=bdGivenValue;
		return bdResult ; 
	}



	/**
	 * <p> This method Manages VPLM controlled Attribute on Objects and Relationships (to the connections).</p>
	 * @param context
	 * @param objectToBeUpdated
	 * @param backConnections
	 * @param sourceParamObject
	 * @throws VPLMIntegException
	 *
	 */
	public static void manageVPMControl(Context context , Map<VPLMBusObject,VPLMBusObject> objectToBeUpdated , Map<VPLMBusConnection, List<VPLMBusConnection>> backConnections, VPLMIntegParamObject sourceParamObject)
			throws VPLMIntegException {
		try {
			
			String sAttrValue ="FALSE";
			/**
			 * When context is in CA Sync, the objects and their connections are set as VPLM Controlled;
			 * otherwise the VPLM control is removed.
			 */
			boolean isInCASyncContext = false;
			// Boolean.valueOf is true only for the text "true" in any letter case; null or any
			// other text selects the removal branch.
			String caSynccustomData = context.getCustomData("IS_IN_CA_SYNC");
			// true -> means context is in CA Sync flow
			// false -> means context is not in CA Sync flow
			if (Boolean.valueOf(caSynccustomData)) {
				isInCASyncContext = true;
			}


			if (isInCASyncContext) {
				//set source object to VPLM Controlled

				for(VPLMBusObject vmbusObject : objectToBeUpdated.keySet()){
					// The map's values are the objects whose flag changes; its keys only drive the
					// iteration.
					VPLMBusObject vcfBusObject = objectToBeUpdated.get(vmbusObject);

					// Modify Object
					if (!VPMUtil.isVPMControlledObject(context,vcfBusObject)) {
						vcfBusObject.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, "TRUE");
						if(MdNavBusCollabFactory.isStructCacheReady(context)) {
							INavBusCollabObject  navObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vcfBusObject.getBasicTypeName(), vcfBusObject.getIdPhysical());
							navObject.setDesignedControlled(true);
						}
					}
					// expand one level to get connection
					Map mapOnelevelConnections = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, sourceParamObject, vcfBusObject, true, true, null, null, null);
					Iterator<VPLMBusObject> itr = mapOnelevelConnections.keySet().iterator();
					while (itr.hasNext()) {
						VPLMBusObject key =  itr.next();
						Set<VPLMBusConnection> strings =  (Set<VPLMBusConnection>) mapOnelevelConnections.get(key);
						for (VPLMBusConnection conn : strings) {
							if (!VPMUtil.isVPMControlledConnection(context, sourceParamObject, conn)) {
								conn.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED, "TRUE");
								if(MdNavBusCollabFactory.isStructCacheReady(context)) {
									INavBusCollabConnection  connection  = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context,conn.getBasicTypeName(), conn.getIdPhysical());
									connection.setDesignedControlled(true);
								}
							}
						}
					}

				}	

			} else {

				// In the removal branch connections are cleared before objects, and only items
				// currently controlled are written, with the value FALSE.
				Set<VPLMBusConnection> mapConnectionSet = backConnections.keySet();

				Iterator<VPLMBusConnection> itr = mapConnectionSet.iterator();
				while(itr.hasNext()){
					VPLMBusConnection key = itr.next();
					List<VPLMBusConnection> listBackObject  = backConnections.get(key);

					for (VPLMBusConnection vcfBackObject : listBackObject) {

						boolean isVPMLControlled = VPMUtil.isVPMControlledConnection(context, sourceParamObject,vcfBackObject);
						if(isVPMLControlled){
							vcfBackObject.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED,sAttrValue);
							if(MdNavBusCollabFactory.isStructCacheReady(context)) {
								INavBusCollabConnection  connection  = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context,vcfBackObject.getBasicTypeName(), vcfBackObject.getIdPhysical());
								connection.setDesignedControlled(false);
							}
						}
					}
				}

				for(VPLMBusObject sourceObject : objectToBeUpdated.keySet()){
					VPLMBusObject vcfBackObject = objectToBeUpdated.get(sourceObject);

					boolean isVPLMLControlled = VPMUtil.isVPMControlledObject(context,vcfBackObject);
					//Modify  the back Object
					if(isVPLMLControlled){
						vcfBackObject.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED,sAttrValue);
						if(MdNavBusCollabFactory.isStructCacheReady(context)) {

							INavBusCollabObject  navObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vcfBackObject.getBasicTypeName(), vcfBackObject.getIdPhysical());
							navObject.setDesignedControlled(false);
							// On the navigation side the object's target nodes are released as
							// well.
							List<INavBusCollabObject> targetList = navObject.getTargetNodes();
							if(null!= targetList){
								for(INavBusCollabObject targetobjects :targetList ){
									targetobjects.setDesignedControlled(false);
								}
							}
						}

					}
				}



			}
		} catch (Exception e) {
			// Any failure, including from the expansion or an attribute write, is wrapped as
			// VPLMIntegException.
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * <p> This method Manages VPLM controlled Attribute on Objects and Relationships (to the connections).</p>
	 * @param context
	 * @param sourceParamObject
	 * @param objectToBeUpdated
	 * @param backConnections
	 * @throws VPLMIntegException
	 *
	 */
	public static void manageVPMControl(Context context , VPLMIntegParamObject sourceParamObject, Map<INavBusObject,INavBusObject> objectToBeUpdated , Map<INavBusConnection, List<INavBusConnection>> backConnections)
			throws VPLMIntegException {
		try {
			
			
			/**
			 * When context is in CA Sync, the objects are set as VPLM Controlled;
			 * otherwise the VPLM control is removed from the objects and the connections.
			 */
			boolean isInCASyncContext = false;
			String caSynccustomData = context.getCustomData("IS_IN_CA_SYNC");
			// true -> means context is in CA Sync flow
			// false -> means context is not in CA Sync flow
			if (Boolean.valueOf(caSynccustomData)) {
				isInCASyncContext = true;
			}
			
			if (isInCASyncContext) {
				// In CA sync the target objects are passed with no connections, to be set as
				// controlled.
				VPLMIntegControlTransferUtil.modifyDesignControl(context, sourceParamObject, new HashSet<>(objectToBeUpdated.values()), null, true);

			} else {

				// All back-connection lists are merged into one set, so a connection listed more
				// than once is passed only once.
				Set<INavBusConnection> connectionSet = new HashSet<>();
				Iterator<List<INavBusConnection>> iterator = backConnections.values().iterator();
				while (iterator.hasNext()) {
					List<INavBusConnection> list = iterator.next();
					connectionSet.addAll(list);
				}
				VPLMIntegControlTransferUtil.modifyDesignControl(context, sourceParamObject, new HashSet<>(objectToBeUpdated.values()), connectionSet, false);

			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * To get the From Attribute value and To Attribute Value
	 * @param context
	 * @param info : Attribute Mapping information
	 * @param sourceBus : source entity
	 * @param targetBus : target entity
	 * @param attrValues : List in which From and To Attribute values are returned.
	 * @return true when the values differ
	 */
	private static boolean getFromAndToValue(Context context, VPLMIntegAttributeMapInfo info, VPLMBusEntity sourceBus, VPLMBusEntity targetBus, List<String> attrValues) throws VPLMIntegException {
		boolean isUpdated = false ;
		List listBaseTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, targetBus.getBasicTypeName());
		Set setInterfaces = targetBus.getInterfaces();

		// The base-type test searches the text of the list, so it is a substring match, while
		// interfaces must match exactly.
		if(listBaseTypes.toString().contains(info.getToTypeName()) || setInterfaces.contains(info.getToTypeName())) {
			String sFromValue = info.getMappedValue(context, sourceBus) ;
			String sToValue = "" ;
			boolean isSystemAttr = false ;
			// A target attribute name beginning with "$$" is read as a system attribute, and the
			// new value is then not truncated.
			if(info.getToAttributeName().indexOf("$$") == 0) {
				isSystemAttr = true ;
			}
			if(isSystemAttr) {
				sToValue = VPLMIntegAttributeMapInfo.getSystemAttributeValue(context, (VPLMBusObject)targetBus, info.getToAttributeName());
			}
			else {
				sToValue = targetBus.getAttributeValue(info.getToAttributeName()) ;
				String ellipsisStr = VPLMIntegrationReporter.getMessage(context,"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[0]);
				String pushAttrName =VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(info.getToAttributeName());
				int length = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(context, targetBus.getBasicTypeName(), pushAttrName);
				// A new value longer than the target's maximum is cut to the maximum minus the
				// ellipsis length minus one, then the ellipsis is appended; with a maximum of 10
				// and a three-character ellipsis, 6 characters remain before it, 9 in all.
				if(length > 0 && sFromValue.length() > length) {
					sFromValue = sFromValue.substring(0, (length - ellipsisStr.length() - 1)) + ellipsisStr;
				}
			}
			// Values are added only when they differ, new value first and old value second.
			if(!sFromValue.equals(sToValue)) {
				isUpdated = true ;
				attrValues.add(sFromValue) ;
				attrValues.add(sToValue) ;
			}
		}
		return isUpdated ;
	}

	/**
	 * To get the From Attribute value and To Attribute Value
	 * @param context
	 * @param info : Attribute Mapping information
	 * @param sourceBus : source entity
	 * @param targetBus : target entity
	 * @param attrValues : List in which From and To Attribute values are returned.
	 * @return true when the values differ
	 */
	private static boolean getExtFromAndToValue(Context context, VPLMIntegAttributeMapInfo info, VPLMBusEntity sourceBus, VPLMBusEntity targetBus, List<String> attrValues) throws VPLMIntegException {
		boolean isUpdated = false ;
		List listBaseTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, targetBus.getBasicTypeName());
		Set setInterfaces = targetBus.getInterfaces();

		// Same type test as getFromAndToValue with the two checks swapped; the maximum length is
		// looked up on the converted interface type rather than on the target's type.
		if(setInterfaces.contains(info.getToTypeName()) || listBaseTypes.toString().contains(info.getToTypeName())) {
			String sFromValue = info.getMappedValue(context, sourceBus) ;
			String sToValue = targetBus.getAttributeValue(info.getToAttributeName());
			String ellipsisStr = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[0]);
			String sElementType=VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, info.getToTypeName());
			String pushAttrName =VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(info.getToAttributeName());
			int length = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(context, sElementType, pushAttrName);
			// Same truncation arithmetic as getFromAndToValue; with a maximum of 8 and a
			// two-character ellipsis, 5 characters remain before it.
			if(length>0 && (sFromValue.length() > length)){
				sFromValue = sFromValue.substring(0,length-(ellipsisStr.length()+1))+ellipsisStr;
			}

			if(!sFromValue.equals(sToValue)) {
				isUpdated = true ;
				String interfaceName=VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, info.getToTypeName());
				StringBuffer sbExtFields = new StringBuffer("Ext(");
				sbExtFields.append(interfaceName);
				sbExtFields.append(").");
				sbExtFields.append(pushAttrName);
				// Date values are converted to timestamps
				if(VPLMxIntegDictionaryUtilities.isDateAttribute(context,interfaceName,pushAttrName)) {
					sFromValue=VPMUtil.convertDateToTimestamp(context,sFromValue);
				}
				VPLMxIntegDictionaryUtilities.isExtensionAttribute(context, interfaceName, pushAttrName);
				attrValues.add(sFromValue);
				attrValues.add(sToValue);
			}
		}
		return isUpdated ;
	}

}
