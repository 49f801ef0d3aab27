/*
 * Turns VPM objects and VPM instance connections into web objects and web EBOM connections, then
 * links each result back to its source. createWebObjects creates one web object per physical id
 * that has no mapped object yet and links the pair. createEBOM and insertEBOM resolve a
 * connection's mapped parent and child, follow phantom parents up to non-phantom ancestors and
 * create one web connection per parent and end object. In structure-collaboration mode,
 * prepareDataToCreateEBOM runs the same analysis but only fills a map keyed by the parent's web
 * object; createEBOMBulk must then be called with that map to insert each parent's connections in
 * one batch. The connection pairs collect in infoVPMBusConnWebBusConnMap, and the configuration
 * and variant-effectivity helpers copy configuration data from VPM connections to their web
 * counterparts.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.itf.nav.NavBusConnectionWrapperInfo;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.factory.NavBusConnectionMappedRelWrapperFactoryProvider;
import com.lanvebex.vplmintegration.operationsync.impl.NavBusConnectionMappedRelWrapperInfo;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.itf.IVPLMSynchronizerExtension;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * context, paramObject, reporter and operatnSyncDataTable are not declared here, so they come from
 * VPLMJOperationSynchHandlerBase; operatnSyncDataTable also carries the configuration lists built
 * below.
 */
public abstract class VPLMJIntegVPMOpSynchHandler extends VPLMJOperationSynchHandlerBase {

	/**
	 * Hashtable, so a null key or value throws NullPointerException instead of being stored.
	 */
	final Map<VPLMBusObject, VPLMBusObject>	infoVPMBusObjWebBusObjMap = new Hashtable<VPLMBusObject, VPLMBusObject>();
	/**
	 * One VPM connection can give several web connections (one per non-phantom ancestor and end
	 * object), hence the list; insertEBOM and createEBOMBulk append to it and nothing in this
	 * class clears it.
	 */
	final Map<VPLMBusConnection, List<VPLMBusConnection>>	infoVPMBusConnWebBusConnMap = new Hashtable<VPLMBusConnection, List<VPLMBusConnection>>();
	
	/**
	 * Only delegates; the context it sets in the base class is the one every method here uses.
	 */
	public void init(Context iVPLMBusContext) throws VPLMIntegException, MatrixException {
		super.init(iVPLMBusContext);
	}
	/**
	 * Enforces no prerequisite: it returns true whatever arguments, ids or command name it gets.
	 */
	public boolean checkPreReq(Map<String, String> iCmdArgs, List<String> iListObjectIds, String iCmdName) throws VPLMIntegException {
		
		return true;
		
	}
	
	/**
	 * Each id passes the same path: skip if already mapped, resolve mapped type, policy, name and
	 * revision, create the web object, link it to design responsibility, update the collaboration
	 * cache, link it back to its source, report, then post-process outside collaboration calls.
	 */
	protected void createWebObjects(List<String> iListVPMobjectsId) throws VPLMIntegException {
		
		VPLMBusObject	lVPMBusObject 			= null;
		INavBusObject	iNavBusObject			= null;
		// Only assigned when the structure cache is ready; otherwise it keeps its last value (null
		// for the first object), and that value is what setCurrentIDStructCollabReport receives.
		INavBusCollabObject		modifiedCollaboratedForeSideWebObj	= null;
		
		boolean			isObjectConfigured		= false;
		
		// Each map holds at most one pair at a time because both are cleared after every link step
		// inside the loop.
		Map<VPLMBusObject,VPLMBusObject> releasedObjects = new HashMap<VPLMBusObject,VPLMBusObject>();
		Map<VPLMBusObject,VPLMBusObject> unreleasedObjects = new HashMap<VPLMBusObject,VPLMBusObject>();

		
		// Reassigned for every object; the keys read from it are TYPE_NAME, RELEASE_PHASE, "Change
		// Controlled", POLICY_NAME and, in createPartSpecificationRelationship, RELATIONSHIP_NAME.
		Map mapTypeRelPolicyName = null;
		
		for (Iterator eltsVPLMIt = iListVPMobjectsId.iterator(); eltsVPLMIt.hasNext();) {
			
			String							lPhysicalId				= (String)eltsVPLMIt.next();
			
			try {
			
			    lVPMBusObject = new VPLMBusObject(context, lPhysicalId);
				
				// Ids that already have a mapped web object are skipped, so running the same list
				// twice creates nothing new the second time.
				if (null != (VPLMxIntegrationUtilities.getMappedObjectBO(context, lVPMBusObject))){
					continue;
				}

				// This method creates Part linked to CAD on web side

				checkMultiCollabSpaceSync(context, lVPMBusObject);

				// Check if it's a web part concerned by a configuration context
							
				isObjectConfigured = VPLMIntegSynchronizerObject.hasConfigurationContext (lVPMBusObject);

				// The result is "CONFIGURED" for a configured object and "DEFAULT" otherwise, so
				// the following if only restates the configured case.
				String	cfgTypeObj = getInfoObjectHasConfiguration(lVPMBusObject, isObjectConfigured);
				
				if(isObjectConfigured) {
					cfgTypeObj = "CONFIGURED";
				}

				
				// The mapping lookup gets the configuration flag string, so configured and default
				// objects can map to different type, policy and relationship entries.
				mapTypeRelPolicyName = paramObject.getMappedTypeRelationAndPolicyInfo(context, false, lVPMBusObject, null, cfgTypeObj); 
				
				
				String lMappedTypeName = (String) mapTypeRelPolicyName.get("TYPE_NAME");
				
				// A mapping without TYPE_NAME stops the whole call with the MappingTypeNotDefined
				// message before anything is created for this id.
				if(null == lMappedTypeName) {
					throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.MappingTypeNotDefined", new Object[0]));
				}
				
				// Feeds both the revision sequence and the "Release Phase" attribute; both are
				// read before any interface can replace the type name.
				String lReleasePhase = (String) mapTypeRelPolicyName.get("RELEASE_PHASE");
				
				String lChangeControlledValue = (String) mapTypeRelPolicyName.get("Change Controlled");

				

				// Retrieve the default vault of the mapped type
				String lDefaultVaultValue = paramObject.getMappedValue(lMappedTypeName, "VPLMInteg-TypeDefaultVault");
				
				// Passed to getParametersForObjectICreation and, for configured Part kinds, also
				// used to open the Policy whose first revision replaces the default one.
				String lPolicyValue = (String) mapTypeRelPolicyName.get("POLICY_NAME");
				
				String lNameValue = "", lAutoNameSeriesValue = "", lAutoNameAliasValue = "";
				
				// The "$$Name$$" pseudo-attribute mapping supplies the web name; with no such
				// mapping lNameValue stays "", which is still sent as PARAM_NAME when no autoname
				// series exists.
				VPLMIntegAttributeMapInfo nameAttibute = paramObject.getMappedAttributeInfoForBus(context, lVPMBusObject.getBasicTypeName(), lMappedTypeName, "$$Name$$");
				
				if(null != nameAttibute){
					lNameValue = nameAttibute.getMappedValue(context, lVPMBusObject);
				}
						
    			// When one of the object's interfaces has a mapping, its mapped name replaces the
    			// type name from here on (autoname series, Part check, creation, modeler service,
    			// report counter); the default vault was already read from the original type, and
    			// with several mapped interfaces the one taken depends on the set's iteration
    			// order.
    			Set setPhyObjInterfaces = paramObject.getMappedInterfacesName(lVPMBusObject.getInterfaces(), false);
    			
    			if(!setPhyObjInterfaces.isEmpty()) {
    				lMappedTypeName = (String)setPhyObjInterfaces.iterator().next();
    			}
    						

				// A non-null series from the lookup sets the flag; getParametersForObjectICreation
				// only switches to series naming when the string is also non-empty.
				boolean	isAutoNameSeriesSet = (null != paramObject.getAutoNameSeriesValue(context, lMappedTypeName)) ? true : false;
				
				if(isAutoNameSeriesSet){
					lAutoNameSeriesValue = paramObject.getAutoNameSeriesValue(context, lMappedTypeName);
				}

				// Default initial revision comes from the sequence for the release phase; the next
				// block replaces it for configured Part kinds.
				String	lInitialRevision = VPLMxIntegrationUtilities.getRevisionSequence(context, lReleasePhase);

				// Only configured objects whose mapped type is a kind of Part take the policy's
				// first revision, e.g. a configured Part-kind type under policy P starts at P's
				// first sequence value.
				if (isObjectConfigured && VPLMxIntegDictionaryUtilities.isKindOf(context, lMappedTypeName, DomainConstants.TYPE_PART)) {
					Policy policy = new Policy(lPolicyValue);
					lInitialRevision = policy.getFirstInSequence(context);
				}

				
				
				// Yields PARAM_TYPE, PARAM_POLICY, PARAM_VAULT, PARAM_REVISION and either
				// PARAM_SERIES with PARAM_AUTONAME or PARAM_NAME.
				Hashtable mapWebObjCreationParameters = getParametersForObjectICreation(lVPMBusObject,
						mapTypeRelPolicyName, lMappedTypeName,
						lDefaultVaultValue, lPolicyValue, lAutoNameSeriesValue,
						lNameValue, lInitialRevision, isAutoNameSeriesSet);
				
				// Bus attribute mappings of the basic type, extended below with the mappings of
				// the object's interfaces and base types so inherited attributes are carried too.
				List<VPLMIntegAttributeMapInfo> attributeMapForbusList = paramObject.getAttributeMappingForBus(context, lVPMBusObject.getBasicTypeName(), false);
				
				Set setInterfaces = lVPMBusObject.getInterfaces();
				
				// The set returned by getInterfaces is extended in place with the base types
				// before it is used to look up extension mappings.
				setInterfaces.addAll(VPLMxIntegDictionaryUtilities.getBaseTypesList(context, lVPMBusObject.getBasicTypeName()));
				

				attributeMapForbusList.addAll(paramObject.getExtensionTypeAttributeMapping(setInterfaces, false));
				
				// Values are read from the VPM object now, so the web object is created with its
				// attributes in a single call.
				Hashtable<String, Object> iHashTableAttributes = getMappedPublicAttributes(lVPMBusObject,
						mapTypeRelPolicyName, lReleasePhase,
						lChangeControlledValue, attributeMapForbusList);


				VPLMBusObject webBusObject;
				try {
					// The modeler service is chosen by the final mapped type name; the created
					// object is reopened by its physical id so the rest of the method works on a
					// VPLMBusObject.
					IInternalCollaborationModelerServicesAbstraction iBusTypeObjet = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context, lMappedTypeName, false);

					iNavBusObject = iBusTypeObjet.createObject(context, mapWebObjCreationParameters, iHashTableAttributes);
                                        IOxIdentifiable iOxObject=(IOxIdentifiable)iNavBusObject;
					webBusObject = new VPLMBusObject(context, iOxObject.getOxid().getPhysicalid());
				
				}
				catch (Exception e) {
					// The original exception is wrapped here; the outer catch then rewraps it
					// again keeping only its message.
					e.printStackTrace();
					throw new VPLMIntegException(e);
					
					}
				
				VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMOpSynchHandler.createWebObjects " +
						"Souce Product : " + lVPMBusObject.toString() +
						" Target Part :  " + webBusObject.toString());
				
				// Done before the link back and the report, so a failure here aborts this id after
				// the web object already exists.
				setDesignResposibility(context, webBusObject);
					
				// Returns the cached VPM node that now targets the new web object; that node is
				// what the report step receives.
				if (MdNavBusCollabFactory.isStructCacheReady(context)) {
					modifiedCollaboratedForeSideWebObj = updateCache(lPhysicalId, iNavBusObject, modifiedCollaboratedForeSideWebObj, iHashTableAttributes);
				}
					
								
				// Check if object is Released to set the same state
				if (lVPMBusObject.getSelectableValue("current").trim().equals("RELEASED"))
					releasedObjects.put(webBusObject, lVPMBusObject);
				else // For all other state cases
					unreleasedObjects.put(webBusObject, lVPMBusObject);
				// Linked now with this object's own relationship type.
				createPartSpecificationRelationship(mapTypeRelPolicyName,unreleasedObjects,releasedObjects);
				// Clearing both maps keeps a pair from being linked again on the next id, whose
				// mapping may name a different relationship.
				releasedObjects.clear();
				unreleasedObjects.clear();
	
				
				

				// webBusObject is always set by this point because a failed creation throws, so
				// reporting depends only on reporter being present.
				if (webBusObject != null && reporter != null) {

					// Publish report

					setCurrentIDStructCollabReport(context, modifiedCollaboratedForeSideWebObj);
					reporter.incrNumProcessed();
					reporter.addMessageToReport(context, operatnSyncDataTable, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ObjectCreated", new Object[] {
						webBusObject
					});
					// The counter is keyed by the final mapped type name, which is the interface
					// name when an interface mapping replaced it.
					reporter.setSyncCounters("Object created", lMappedTypeName, 1);

				}
					// Thumbnail copy and extension post-processing run only outside
					// structure-collaboration calls; operatnSyncDataTable is what
					// publishPostProcessingLWC receives as its mapTypeRelPolicy argument.
					if(!MdNavBusCollabFactory.isStructCollabCall(context)){
					
					// Manage Thumbnail on created object			
					processThumbnail(context, lVPMBusObject, webBusObject, operatnSyncDataTable, reporter);
					
					Set<VPLMBusObject> webObjects = new HashSet<VPLMBusObject> ();
					webObjects.add(webBusObject);
					VPLMJIntegVPMOpSynchHandler.publishPostProcessingLWC(context, paramObject, lVPMBusObject, webObjects, operatnSyncDataTable);
					}
				// managedModel runs for configured objects only, and again only outside
				// structure-collaboration calls.
				if(isObjectConfigured && !MdNavBusCollabFactory.isStructCollabCall(context)) {
					managedModel(context, lVPMBusObject, webBusObject, reporter ); 	
				}				
				
			}catch (Exception e) {
				e.printStackTrace();
				// Only the message is kept. Any failure stops the remaining ids; objects
				// created earlier in this call already have their relationship.
				throw new VPLMIntegException(e.getMessage());
			}
			
		}
		
		// Each object was linked inside the loop with its own relationship type, so both maps
		// are empty here and mapTypeRelPolicyName is never read; it is null when every id was
		// already mapped.
		createPartSpecificationRelationship(mapTypeRelPolicyName,unreleasedObjects,releasedObjects);
	}
	
	/**
	 * Links each web object (key) to its VPM object (value) with the mapped RELATIONSHIP_NAME;
	 * released pairs are linked as super user, the rest afterwards under the caller's own context.
	 */
	private void createPartSpecificationRelationship(Map<String, String> mapInfo,
			Map<VPLMBusObject, VPLMBusObject> tmpMap, Map<VPLMBusObject, VPLMBusObject> iBackRelInfoReleaseconnectionObjects) throws VPLMIntegException  {
		
		try{
			// super user creates the Part Specification relationships of released objects
			VPLMIntegSessionUtils.pushContextSuperUser(context);
			// With an empty released map nothing is linked, but the super-user context is still
			// pushed and then popped.
			for(Map.Entry<VPLMBusObject, VPLMBusObject> entry : iBackRelInfoReleaseconnectionObjects.entrySet()) {
				
				entry.getKey().addOutgoingRelatedEntity(mapInfo.get("RELATIONSHIP_NAME"), entry.getValue(), null, null);
								
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}finally {
			// Popping in finally restores the caller's context even when a link fails, so the
			// unreleased loop never runs as super user.
			VPLMIntegSessionUtils.popContext(context);
		}
		
		
		// Errors from this loop are not rewrapped here; they reach createWebObjects' outer catch,
		// which keeps only the message.
		for(Map.Entry<VPLMBusObject, VPLMBusObject> entry : tmpMap.entrySet()) {
			entry.getKey().addOutgoingRelatedEntity(mapInfo.get("RELATIONSHIP_NAME"), entry.getValue(), null, null);
		}
		

	}
	
	
	
	/**
	 * Needs a VPM instance connection whose child (foreside) and parent (backside) can be
	 * resolved; it ends in one insertEBOM call per non-phantom parent, or one per existing web
	 * connection that passes the collaboration check.
	 */
	protected void createEBOM(VPLMBusConnection iVPLMBusConn) throws Exception {
		
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

		
		// Get related information
		
		VPLMBusObject 		lRelatedForeSide		=  null; 
		VPLMBusObject 		lRelatedBackSide		=  null;
		Map 				nonPhantomMultiplicities = null;
		
		// In collaboration mode the multiplicity map comes from the connection's collaboration
		// wrapper and later sets Quantity; outside it the map stays null.
		if (MdNavBusCollabFactory.isStructCollabCall(context)){
			INavBusConnection oldBusConnection = navBusProvider.createNavBusConnection(context,iVPLMBusConn.getHandlerForADK());
			nonPhantomMultiplicities =  MdNavBusCollabFactory.createNavBusCollabConnection(context,oldBusConnection).getNonPhantomParentMultiplierInfo();
		}
		
		INavBusCollabConnection	collabedVPLMRel = null;
		
		String idPhysical = iVPLMBusConn.getIdPhysical(); 
		// Outside collaboration the child comes from the connection itself; inside, it comes from
		// the cached edge found by the connection's physical id.
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			lRelatedForeSide 		=  iVPLMBusConn.getForesideObject();
			
		}else {
			collabedVPLMRel = (INavBusCollabConnection) MdNavBusCollabFactory.getNavBusCollabTree(context).getEdgeById(idPhysical);
			INavBusCollabObject to = (INavBusCollabObject) collabedVPLMRel.getTo();
			lRelatedForeSide 		=  new VPLMBusObject(context, to);
		}
		
		// Null when the parent has no web object yet, which is what sends the code into the
		// phantom-parent search below.
		lRelatedBackSide 		= VPLMxIntegrationUtilities.getMappedObjectBO(context, iVPLMBusConn.getBacksideObject());
		
		VPLMBusObject lMappedForeSideObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, lRelatedForeSide);
		
		String mappingRelation = paramObject.getMappingRelationForRel(context, iVPLMBusConn.getBasicTypeName(), false);
		// The empty set is replaced at once by the web connections already related to this VPM
		// connection through the mapping relation.
		Set<VPLMBusConnection> existingConnsSet = new HashSet<VPLMBusConnection>();
		//Get existing related connections on Web side
		existingConnsSet = VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRelation, iVPLMBusConn);
		
		boolean canCreateEBOM = true;
		
		if (MdNavBusCollabFactory.isStructCollabCall(context)) {
			// Outside collaboration canCreateEBOM stays true, so the block always runs; inside, a
			// many-to-one sync or a missing multiplicity map only proceeds when no web connection
			// exists yet.
			canCreateEBOM = !VPLMIntegSynchronizerObject.isManyToOneSync(context, paramObject, iVPLMBusConn.getBasicTypeName()) && null != nonPhantomMultiplicities;
		}
		// Example: a collaboration call with many-to-one sync and two existing web connections
		// does nothing at all.
		if (canCreateEBOM ||  existingConnsSet.isEmpty()) {
			// fallback case, check is the related object can not be mapped in order to see if it can be expanded
			List<VPLMBusObject> webObjectsEndObjectList = null;  
			// Fallback when the child has no web object: a child hidden from the BOM is replaced
			// by the mapped objects one level below it.
			if (null == lMappedForeSideObject) {
				boolean	isVPMObjVisInUse = false;
				if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
					isVPMObjVisInUse = VPMUtil.isVPMEntityVisibleInBOM(lRelatedForeSide);
				}else {
					// Any attribute text other than "false" (any case) counts as visible, so the
					// child is then used as is.
					String iIsVPMObjVisInUse = ((INavBusCollabObject) collabedVPLMRel.getTo()).getAttributeInfo().get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER).toString();
					isVPMObjVisInUse =  (null != iIsVPMObjVisInUse  && !iIsVPMObjVisInUse.equalsIgnoreCase("false")) ? true : false ;
				}
					
				if (!isVPMObjVisInUse) {
					// Children without a web object are dropped; if the expansion is non-empty but
					// none are mapped, the list is empty and insertEBOM creates nothing and raises
					// nothing.
					Map<VPLMBusObject, Set<VPLMBusConnection>> mapWebObjVPLMConn = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObject,lRelatedForeSide, true, null, null);
					if (!mapWebObjVPLMConn.isEmpty()){
						webObjectsEndObjectList = new ArrayList<VPLMBusObject>();
						for (Iterator iterator = mapWebObjVPLMConn.keySet().iterator(); iterator.hasNext();) {
							VPLMBusObject vplmBusObject = (VPLMBusObject) iterator.next();
							VPLMBusObject webObjectsEndObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmBusObject);
							if (null != webObjectsEndObject) {
								webObjectsEndObjectList.add(webObjectsEndObject);
							}
						}
					}
				}
			}
			
			// With no expansion result the list holds the mapped child, which may be null;
			// insertEBOM then raises the not-synchronized error naming the foreside, provided the
			// parent passes its state check.
			if (null == webObjectsEndObjectList) {
				webObjectsEndObjectList = new ArrayList<VPLMBusObject>();
				webObjectsEndObjectList.add(lMappedForeSideObject);			
			}
			List<VPLMBusObject> directParents = null;
			boolean isParentPhantom = false;
			// Phantom handling applies only when the direct parent has no web object; a mapped
			// parent is always used directly.
			if (null == lRelatedBackSide) {
				
				VPLMBusObject busTargetObj = null;
				if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
					busTargetObj = iVPLMBusConn.getBacksideObject();
					isParentPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(busTargetObj);
				}else {
					busTargetObj = new VPLMBusObject(context, collabedVPLMRel.getFrom());
					// In collaboration mode the parent counts as phantom when its cached node is
					// not visible to the other side.
					isParentPhantom = !((INavBusCollabObject)collabedVPLMRel.getFrom()).isVisibleToOtherSide();
				}
				
				if (isParentPhantom) {
					directParents = new ArrayList<VPLMBusObject>();
					// Collects the nearest non-phantom ancestors into directParents; each one
					// becomes a separate parent for insertEBOM.
					VPMUtil.getNonPhantomParent(busTargetObj, directParents);
				}
			}	
			List<VPLMBusObject> vpmobjectNonPhantomList = new ArrayList<VPLMBusObject>();
			// A phantom parent is replaced by all collected ancestors; otherwise the direct parent
			// is the only entry.
			if (isParentPhantom) {
				/*handling multi phantom parent*/
				vpmobjectNonPhantomList.addAll(directParents);
			}else {
				if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
					vpmobjectNonPhantomList.add(iVPLMBusConn.getBacksideObject());
				}else {
					vpmobjectNonPhantomList.add(new VPLMBusObject(context, (INavBusCollabObject) collabedVPLMRel.getFrom()));
				}
			}
			
			for (Iterator iterator = vpmobjectNonPhantomList.iterator(); iterator.hasNext();) {
				VPLMBusObject matchedVPLMParentOfRelBackSide = (VPLMBusObject) iterator.next();
				// With no existing web connection each parent gets exactly one insertEBOM call.
				if (existingConnsSet.isEmpty()) {	
					insertEBOM(matchedVPLMParentOfRelBackSide, lRelatedBackSide,
							webObjectsEndObjectList, iVPLMBusConn, navBusProvider, collabedVPLMRel, nonPhantomMultiplicities, mappingRelation);
				}else {
					boolean addRelationShip = true;
					for (Iterator iterator2 = existingConnsSet.iterator(); iterator2.hasNext() && addRelationShip;) {
						VPLMBusConnection vplmBusConnection = (VPLMBusConnection) iterator2.next();
						boolean allowCreation = false;
						if (MdNavBusCollabFactory.isStructCollabCall(context)) {
							INavBusCollabObject existingVPLMParentCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, matchedVPLMParentOfRelBackSide.getBasicTypeName(), matchedVPLMParentOfRelBackSide.getIdPhysical());
							INavBusCollabObject existingVPLMChildCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vplmBusConnection.getBacksideObject().getBasicTypeName(), vplmBusConnection.getBacksideObject().getIdPhysical());
							// stop after this connection when the child has no target yet
							addRelationShip = null != existingVPLMChildCollabObject.getTargetNodes();
							// Creation is allowed when the existing connection's child node
							// differs from the first target node of the parent's cached node.
							allowCreation = !existingVPLMChildCollabObject.equals((INavBus) existingVPLMParentCollabObject.getTargetNodes().get(0));
						}
						// Reduces to: outside collaboration always insert, inside only when
						// allowCreation holds.
						if ((MdNavBusCollabFactory.isStructCollabCall(context) && allowCreation) || !MdNavBusCollabFactory.isStructCollabCall(context)) {
							insertEBOM(matchedVPLMParentOfRelBackSide, lRelatedBackSide,
									webObjectsEndObjectList, iVPLMBusConn, navBusProvider, collabedVPLMRel, nonPhantomMultiplicities, mappingRelation);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates web connections from the parent's web object to each end object, then links each VPM
	 * connection to its new web connection. The parent must be unmapped (which raises an error) or
	 * in state Preliminary or Review, any case; a parent in any other state gets no connection and
	 * no error.
	 */
	private void insertEBOM(VPLMBusObject matchedVPLMParentObjectOfRelBackSide, VPLMBusObject lMappedBackSideObject, List<VPLMBusObject> webObjectsEndObjectList
			, VPLMBusConnection iVPLMBusConn, INavBusProvider navBusProvider, INavBusCollabConnection collabedVPLMRel, Map<INavBusCollabObject, Integer> nonPhantomMultiplicities, String iRelationDBName ) throws Exception {

				INavBusObject fromNavBusObject = null;
				INavBusObject toNavBusObject = null;
				
				Map<VPLMBusConnection, VPLMBusConnection> releaseConnectionObjects_AddRel = new HashMap<VPLMBusConnection, VPLMBusConnection>();
				Map<VPLMBusConnection, VPLMBusConnection> unreleaseConnectionObjects_AddRel = new HashMap<VPLMBusConnection, VPLMBusConnection>();
				
				
				// Mapped from the matched parent, which is the direct parent or one of its
				// non-phantom ancestors.
				VPLMBusObject lMappedParentObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, matchedVPLMParentObjectOfRelBackSide);
				String iStateValue = (null != lMappedParentObject) ? lMappedParentObject.getStateCurrentValue() : null;

				if (null == lMappedParentObject || iStateValue.equalsIgnoreCase("Preliminary") ||iStateValue.equalsIgnoreCase("Review")){
					for (VPLMBusObject iWebBusObjectEndObject : webObjectsEndObjectList) {
						// Both ends mapped: create the connection; any missing end goes to the
						// else branch, which always throws.
						if (null != lMappedParentObject && null != iWebBusObjectEndObject) {
							// Rejects a configured child under an unconfigured parent before
							// anything is written.
							if (!checkParentChildConfigurationStatus(context, paramObject, iWebBusObjectEndObject, lMappedParentObject)){
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent",
										new Object[] {
												iWebBusObjectEndObject,
												lMappedParentObject}));
							}else {
							
							DomainObject iWebDomObjParentOfForeSide 	= lMappedParentObject.getHandlerForADK();
							DomainObject iWebBusDObjChildOfForeSide 	= iWebBusObjectEndObject.getHandlerForADK();

							try {											

								// Runs on the VPM direct parent, not the ancestor, and only for
								// configured parents outside collaboration calls.
								if ( VPLMIntegSynchronizerObject.hasConfigurationContext(iVPLMBusConn.getBacksideObject()) && !MdNavBusCollabFactory.isStructCollabCall(context)) {
									managedModel(context, iVPLMBusConn.getBacksideObject(), lMappedParentObject,reporter );
								}

								fromNavBusObject = navBusProvider.createNavBusObject(context,	iWebDomObjParentOfForeSide);
								toNavBusObject = navBusProvider.createNavBusObject(context,	iWebBusDObjChildOfForeSide);

								Hashtable<String, Object> mapWebObjCreationParameters = new Hashtable<String, Object>();
								
								// The relationship type comes from the navigation relation of the
								// mapped parent's type, not from iRelationDBName, which is used
								// only for the back link.
								String iRelAttributeName = paramObject.getNavigationRelation(context, 	lMappedParentObject.getBasicTypeName());
								
								// The true flag requests the relationship variant of the modeler
								// service.
								IInternalCollaborationModelerServicesAbstraction iBusRelExtensionObj = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context,iRelAttributeName, true);
								
								Hashtable iHashTableAttributes = new Hashtable();
				
								if (null != iVPLMBusConn) {
									
									// Attribute values are keyed by the dictionary attribute
									// objects of that relation class and come from the VPM
									// connection, or from the cached edge's attribute map in
									// collaboration calls.
									IPLMDictionaryPublicRelationClassItf lPLMDictionaryRelationClass = (new IPLMDictionaryPublicFactory()).getDictionary().getRelationClass(context, iRelAttributeName);
									
									for (Iterator attIt = paramObject.getAttributeMappingForRel(context, iVPLMBusConn.getBasicTypeName(), false).iterator(); attIt.hasNext();) {
										
										VPLMIntegAttributeMapInfo 	lAttributeInfo 					= (VPLMIntegAttributeMapInfo) attIt.next();
										
										IPLMDictionaryPublicAttributeItf iPLMDicAttInfoAtt = lPLMDictionaryRelationClass.getAttribute(context, lAttributeInfo.getToAttributeName());
										
										if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
											iHashTableAttributes.put(iPLMDicAttInfoAtt, iVPLMBusConn.getAttributeValue(lAttributeInfo.getFromAttributeName()));
										}else {
											iHashTableAttributes.put(iPLMDicAttInfoAtt, collabedVPLMRel.getAttributeInfo().get(lAttributeInfo.getFromAttributeName()));
										}
									}
								
								}
								
								VPLMIntegTraceUtil.trace(context,  
										" === Insert EBOM === >> " +
										"VPLMJIntegVPMOpSynchHandler.execute " +
										matchedVPLMParentObjectOfRelBackSide
										);

								// The creation parameter table is passed empty; only the attribute
								// table carries data.
								INavBusConnection connection1 = iBusRelExtensionObj.insert(context,
										fromNavBusObject, toNavBusObject, null, null, iHashTableAttributes, null, mapWebObjCreationParameters); 

								VPLMIntegTraceUtil.trace(context,  
										" << === Insert EBOM === " +
										"VPLMJIntegVPMOpSynchHandler.execute " +
										matchedVPLMParentObjectOfRelBackSide
										);

								Relationship r = null;	
								// The new connection is reopened by physical id so it can be
								// handled, reported and linked like any VPLMBusConnection.
								String id = ((IOxIdentifiable)connection1).getOxid().getPhysicalid();
									
				        		r = new Relationship(id);
									
								VPLMBusConnection lVPMBusConnection	= new VPLMBusConnection(context, r);
								// The collaboration node of the matched parent is the key into the
								// multiplicity map and the report target, e.g. a stored value 2
								// for that node writes Quantity "2".
								INavBusObject oldNavBusObject1 = navBusProvider.createNavBusObject(context,	matchedVPLMParentObjectOfRelBackSide.getHandlerForADK());
								INavBusCollabObject parentCollabObject = MdNavBusCollabFactory.getINavBusCollabObject(context, oldNavBusObject1);

								// Quantity is written only in collaboration calls, outside
								// unconfigured-BOM mode, and when the map holds a value for this
								// parent.
								if (MdNavBusCollabFactory.isStructCollabCall(context) && !VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context) && null != nonPhantomMultiplicities && null != nonPhantomMultiplicities.get(parentCollabObject)) {
									lVPMBusConnection.setAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY, String.valueOf(nonPhantomMultiplicities.get(parentCollabObject)));
								}

								// lVPMBusConnection cannot be null after its constructor, so
								// reporting depends only on reporter.
								if (null != lVPMBusConnection && null != reporter) {

									// Publish report
									setCurrentIDStructCollabReport(context, parentCollabObject);
									reporter.setSyncCounters("Relationship created", lVPMBusConnection.getBasicTypeName(), 1);
									reporter.addMessageToReport(
											context,
											operatnSyncDataTable,
											"emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Success.AddToStructure",
											new Object[] {
													lVPMBusConnection.getForesideObject(),
													lVPMBusConnection.getBacksideObject() });
								}					

								
								try {

									// The release state of the VPM direct parent decides whether
									// the back link is made as super user.
									if (VPMUtil.isReleasedProduct (context, iVPLMBusConn.getBacksideObject()))
										releaseConnectionObjects_AddRel.put(iVPLMBusConn, lVPMBusConnection);
									else // For all other state cases
										unreleaseConnectionObjects_AddRel.put(iVPLMBusConn, lVPMBusConnection);

								} catch (VPLMIntegException e) {

									throw new VPLMIntegException(e);
								}
								// Records the new web connection against its VPM connection so
								// later configuration and effectivity steps can find it.
								List	listWebBusConn = (List)infoVPMBusConnWebBusConnMap.get(iVPLMBusConn);
								
								if (null == listWebBusConn) {
									
									listWebBusConn = new ArrayList<VPLMBusConnection>();
									infoVPMBusConnWebBusConnMap.put(iVPLMBusConn, listWebBusConn);
								}
								listWebBusConn.add(new VPLMBusConnection(context, r));
								
								// Keeps the collaboration cache consistent: the new connection
								// gets its attributes, becomes the target of the VPM edge and is
								// attached between its from and to nodes.
								if (MdNavBusCollabFactory.isStructCollabCall(context)) {
									INavBusCollabConnection addedWebBusConnection = MdNavBusCollabFactory.createNavBusCollabConnection(context,connection1);
									INavBusCollabObject fromNavBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context,fromNavBusObject);
									INavBusCollabObject toNavBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context,toNavBusObject);
									// update cache
									Set relAttributes = new HashSet();
									relAttributes.add(addedWebBusConnection);
									MdNavBusCollabFactory.getCollaborationService().fetchRelAttributeInformation(context, relAttributes, true);

									collabedVPLMRel.setTargetRels(addedWebBusConnection);
									((INavBusObjectModeler) fromNavBusCollabObject).addChildren(addedWebBusConnection);
									((INavBusConnectionModeler)addedWebBusConnection).setFrom(fromNavBusCollabObject);
									((INavBusConnectionModeler)addedWebBusConnection).setTo(toNavBusCollabObject);
								}

							} catch (Exception e) {

								// Any failure in the creation block is reported with the
								// CreateWebRelFailed message naming the VPM connection.
								throw new VPLMIntegException(context, e,
										"emxVPLMSynchroStringResource",
										"emxVPLMOperSynch.Failed.CreateWebRelFailed",
										new Object[] {
												iVPLMBusConn					
										});
							} // catch (Exception e)

					}// else
					}

					else {
						
						// The Web parent or child is not synchronized
						if (null == lMappedParentObject) {
							// No mapped parent: error names the VPM backside.
							throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
									"emxVPLMSynchroStringResource",
									"emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
									new Object[] {
										iVPLMBusConn.getBacksideObject()																
									}));
						} else {
						
							// Parent mapped but end object missing: error names the VPM foreside.
							if (null == iWebBusObjectEndObject) {
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource",
										"emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
										new Object[] {
											iVPLMBusConn.getForesideObject()																
										}));
							}
						}	
					}
				}
				// Runs even when nothing was created; the maps are then empty and only the
				// super-user push and pop happen.
				connectInstaceAndEBOMProjection( releaseConnectionObjects_AddRel, unreleaseConnectionObjects_AddRel, iRelationDBName);
				}
			
		}

	/**
	 * iRelId carries the mapping relation name from createEBOM; each web connection gets an
	 * incoming link from its VPM connection, released pairs as super user and the rest under the
	 * caller's context.
	 */
	private void connectInstaceAndEBOMProjection(
			Map<VPLMBusConnection, VPLMBusConnection> releaseConnectionObjects_AddRel,
			Map<VPLMBusConnection, VPLMBusConnection> unreleaseConnectionObjects_AddRel, String iRelId) throws VPLMIntegException{
		
				
		try{
			// super user connects the instances of released products to their EBOM
			VPLMIntegSessionUtils.pushContextSuperUser(context);
			
			for (VPLMBusConnection iVPMBusConnection : releaseConnectionObjects_AddRel.keySet()){
				
				// Key is the VPM connection, value the new web connection.
				iVPMBusConnection.addIngoingRelatedEntity(iRelId,  releaseConnectionObjects_AddRel.get(iVPMBusConnection), null, null);
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}finally {
			// Popped in finally so a failure cannot leave the super-user context active.
			VPLMIntegSessionUtils.popContext(context);
		}
		
	
		for (VPLMBusConnection iVPMBusConnection : unreleaseConnectionObjects_AddRel.keySet()){
			iVPMBusConnection.addIngoingRelatedEntity(iRelId,  unreleaseConnectionObjects_AddRel.get(iVPMBusConnection), null, null);
		}
		
	}

	/**
	 * Collaboration-only version of createEBOM: it always reads the cached edge and multiplicity
	 * map and, instead of inserting, appends one wrapper per parent and end object to mapIterim,
	 * keyed by the parent's web object, for createEBOMBulk to insert.
	 */
	protected void prepareDataToCreateEBOM(VPLMBusConnection iVPLMBusConn, Map<INavBusObject,List<NavBusConnectionWrapperInfo>> mapIterim) throws Exception {
		VPLMIntegTraceUtil.trace(context, " >>VPLMJIntegVPMOpSynchHandler.prepareDataToCreateEBOM ");

    INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		// Get related information
		
		VPLMBusObject 		lRelatedForeSide		=  null; 
		VPLMBusObject 		lRelatedBackSide		=  null;
		Map 				nonPhantomMultiplicities = null;
		
		// Builds the collaboration wrapper of the VPM connection; it supplies the multiplicities
		// and the ancestor check below.
		INavBusConnection oldBusConnection = navBusProvider.createNavBusConnection(context,
                                iVPLMBusConn.getHandlerForADK());
    	INavBusCollabConnection oldcollabedBusConnection =
    			MdNavBusCollabFactory.createNavBusCollabConnection(context,oldBusConnection);
    	
		nonPhantomMultiplicities =  oldcollabedBusConnection.getNonPhantomParentMultiplierInfo();
		
		String idPhysical = iVPLMBusConn.getIdPhysical(); 
		INavBusCollabConnection edgeById = (INavBusCollabConnection) MdNavBusCollabFactory.getNavBusCollabTree(context).getEdgeById(idPhysical);
		INavBusCollabObject to = (INavBusCollabObject) edgeById.getTo();
		lRelatedForeSide 		=  new VPLMBusObject(context, to);

		
		lRelatedBackSide 		= VPLMxIntegrationUtilities.getMappedObjectBO(context, iVPLMBusConn.getBacksideObject());
		
		VPLMBusObject lMappedForeSideObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, lRelatedForeSide);
		
		String mappingRelation = paramObject.getMappingRelationForRel(context, iVPLMBusConn.getBasicTypeName(), false);
		Set<VPLMBusConnection> existingConnsSet = new HashSet<VPLMBusConnection>();
		existingConnsSet = VPLMJOperationSyncUtil.getRelatedConnections(context, mappingRelation, iVPLMBusConn);
		
		boolean canCreateEBOM = true;
		
			// Same rule as createEBOM's collaboration case: skip when many-to-one sync or no
			// multiplicities, unless no web connection exists yet.
			canCreateEBOM = !VPLMIntegSynchronizerObject.isManyToOneSync(context, paramObject, iVPLMBusConn.getBasicTypeName()) && null != nonPhantomMultiplicities;

		if (canCreateEBOM ||  existingConnsSet.isEmpty()) {
			// fallback case, check is the related object can not be mapped in order to see if it can be expanded
			List<VPLMBusObject> webObjectsEndObjectList = null;  
			if (null == lMappedForeSideObject) {
				boolean	isVPMObjVisInUse = false;
			
					// Any attribute text other than "false" (any case) counts as visible.
					String iIsVPMObjVisInUse = ((INavBusCollabObject) edgeById.getTo()).getAttributeInfo().get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER).toString();
					isVPMObjVisInUse =  (null != iIsVPMObjVisInUse  && !iIsVPMObjVisInUse.equalsIgnoreCase("false")) ? true : false ;
					
				if (!isVPMObjVisInUse) {
					Map<VPLMBusObject, Set<VPLMBusConnection>> mapWebObjVPLMConn = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, paramObject,lRelatedForeSide, true, null, null);
					if (!mapWebObjVPLMConn.isEmpty()){
						webObjectsEndObjectList = new ArrayList<VPLMBusObject>();
						for (Iterator iterator = mapWebObjVPLMConn.keySet().iterator(); iterator.hasNext();) {
							VPLMBusObject vplmBusObject = (VPLMBusObject) iterator.next();
							VPLMBusObject webObjectsEndObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, vplmBusObject);
							if (null != webObjectsEndObject) {
								webObjectsEndObjectList.add(webObjectsEndObject);
							}
						}
					}
				}
			}
			
			if (null == webObjectsEndObjectList) {
				webObjectsEndObjectList = new ArrayList<VPLMBusObject>();
				webObjectsEndObjectList.add(lMappedForeSideObject);			
			}
			List<VPLMBusObject> directParents = null;
			boolean isParentPhantom = false;
			if (null == lRelatedBackSide) {
				
				VPLMBusObject busTargetObj = null;
					busTargetObj = new VPLMBusObject(context, edgeById.getFrom());
					// A parent node not visible to the other side is phantom and is replaced by
					// its non-phantom ancestors.
					isParentPhantom = !((INavBusCollabObject)edgeById.getFrom()).isVisibleToOtherSide();
				
				if (isParentPhantom) {
					directParents = new ArrayList<VPLMBusObject>();
					VPMUtil.getNonPhantomParent(busTargetObj, directParents);
				}
			}	
			List<VPLMBusObject> vpmobjectNonPhantomList = new ArrayList<VPLMBusObject>();
			if (isParentPhantom) {
				/*handling multi phantom parent*/
				if (!VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context)) {
					for (Iterator iterator = directParents.iterator(); iterator.hasNext();) {
						VPLMBusObject	next = (VPLMBusObject) iterator.next();
						INavBusObject navBusObject = navBusProvider.createNavBusObject(context,	next.getHandlerForADK());
						INavBusCollabObject collabObject = MdNavBusCollabFactory.createNavBusCollabObject(context, navBusObject);
						// True means a web link for this ancestor already exists.
						boolean assscoiated = VPMUtil.isTargetRelRightlyConnected(context, oldcollabedBusConnection, collabObject);
						if (!assscoiated){
							vpmobjectNonPhantomList.add(next);
						}
					}
				}else {
					// In unconfigured-BOM mode every ancestor is queued.
					vpmobjectNonPhantomList.addAll(directParents);
				}
			}else {
				vpmobjectNonPhantomList.add(new VPLMBusObject(context, (INavBusCollabObject) edgeById.getFrom()));
			}
			
			for (Iterator iterator = vpmobjectNonPhantomList.iterator(); iterator.hasNext();) {
				VPLMBusObject matchedVPLMParentOfRelBackSide = (VPLMBusObject) iterator.next();
                                VPLMBusObject mapped_parent = VPLMxIntegrationUtilities.getMappedObjectBO(context, matchedVPLMParentOfRelBackSide);
                                String iStateValue = (null != mapped_parent) ? mapped_parent.getStateCurrentValue() : null;
				
				// Same state rule as insertEBOM: unmapped parent (error) or Preliminary or Review,
				// any case; other states queue nothing.
				if (null == mapped_parent || iStateValue.equalsIgnoreCase("Preliminary") ||iStateValue.equalsIgnoreCase("Review")){
					for (VPLMBusObject iWebBusObjectEndObject : webObjectsEndObjectList) {
						if (null != mapped_parent && null != iWebBusObjectEndObject) {
							if (!checkParentChildConfigurationStatus(context, paramObject, iWebBusObjectEndObject, mapped_parent)){
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent",
										new Object[] {
												iWebBusObjectEndObject,
												mapped_parent}));
							}else {
							
							DomainObject iWebDomObjParentOfForeSide 	= mapped_parent.getHandlerForADK();
							DomainObject iWebBusDObjChildOfForeSide 	= iWebBusObjectEndObject.getHandlerForADK();

							try {											

								if ( VPLMIntegSynchronizerObject.hasConfigurationContext(iVPLMBusConn.getBacksideObject()) && !MdNavBusCollabFactory.isStructCollabCall(context)) {
									managedModel(context, iVPLMBusConn.getBacksideObject(), mapped_parent,reporter );
								}

								// The parent's cached node gives the web from-object through its
								// first target node, and the edge's child node gives the to-object
								// the same way; both must already have targets.
								INavBusCollabObject iCollabWebBusObjChildOfForeSide = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, matchedVPLMParentOfRelBackSide.getBasicTypeName(), matchedVPLMParentOfRelBackSide.getIdPhysical());
								// This from-object is the key under which the wrapper is grouped
								// in mapIterim.
								INavBusObject fromNavBusObject = (INavBusObject) iCollabWebBusObjChildOfForeSide.getTargetNodes().get(0);
								INavBusObject toNavBusObject = (INavBusObject) ((INavBusCollabObject) edgeById.getTo()).getTargetNodes().get(0);

								Hashtable<String, Object> mapWebObjCreationParameters = new Hashtable<String, Object>();
								
								String iRelAttributeName = paramObject.getNavigationRelation(context, 	mapped_parent.getBasicTypeName());
								
								IInternalCollaborationModelerServicesAbstraction iBusRelExtensionObj = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context,iRelAttributeName, true);
								
								Hashtable iHashTableAttributes = new Hashtable();
								
								
								if (null != iVPLMBusConn) {
									
									IPLMDictionaryPublicRelationClassItf lPLMDictionaryRelationClass = (new IPLMDictionaryPublicFactory()).getDictionary().getRelationClass(context, iRelAttributeName);
									
									for (Iterator attIt = paramObject.getAttributeMappingForRel(context, iVPLMBusConn.getBasicTypeName(), false).iterator(); attIt.hasNext();) {
										
										VPLMIntegAttributeMapInfo 	lAttributeInfo 					= (VPLMIntegAttributeMapInfo) attIt.next();
										
										IPLMDictionaryPublicAttributeItf iPLMDicAttInfoAtt = lPLMDictionaryRelationClass.getAttribute(context, lAttributeInfo.getToAttributeName());
										if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
											iHashTableAttributes.put(iPLMDicAttInfoAtt, iVPLMBusConn.getAttributeValue(lAttributeInfo.getFromAttributeName()));
										}else {
											iHashTableAttributes.put(iPLMDicAttInfoAtt, edgeById.getAttributeInfo().get(lAttributeInfo.getFromAttributeName()));
										}
										
									}
								
								}
								
								

								// The wrapper keeps from, to, the attribute table and the VPM
								// edge; createEBOMBulk reads the edge back to link and report each
								// result.
								NavBusConnectionMappedRelWrapperInfo navBusConnectionWrapperInfo = NavBusConnectionMappedRelWrapperFactoryProvider.getNavBusConnectionMappedRelWrapperInfo(fromNavBusObject, 
																						  toNavBusObject, 
																						  null, 
																						  iHashTableAttributes, 
																						  null, 
																						  edgeById);

								// The parent's cached node is the later key into the multiplicity
								// map for Quantity.
								navBusConnectionWrapperInfo.setParentObject(iCollabWebBusObjChildOfForeSide);
								List<NavBusConnectionWrapperInfo> list = mapIterim.get(fromNavBusObject);
								// An absent or empty list is replaced with a fresh list stored
								// under the same key.
								if(null == list || list.isEmpty()) {
									list = new ArrayList<>();
									mapIterim.put(fromNavBusObject,list);
								}
								list.add(navBusConnectionWrapperInfo);
								// Moves to the next end object without running any later statement
								// in the try block.
								continue;

								
							} catch (Exception e) {

								throw new VPLMIntegException(context, e,
										"emxVPLMSynchroStringResource",
										"emxVPLMOperSynch.Failed.CreateWebRelFailed",
										new Object[] {
												iVPLMBusConn					
										});
							} // catch (Exception e)

					}// else
					}

					else {
						
						// The Web parent or child is not synchronized
						if (null == mapped_parent) {
							throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
									"emxVPLMSynchroStringResource",
									"emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
									new Object[] {
										iVPLMBusConn.getBacksideObject()																
									}));
						} else {
						
							if (null == iWebBusObjectEndObject) {
								throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
										"emxVPLMSynchroStringResource",
										"emxVPLMOperSynch.Error.WebParentOrChildnotSynchronised",
										new Object[] {
											iVPLMBusConn.getForesideObject()																
										}));
							}
						}	
					}
				}
			} 
		}
			

		}
		VPLMIntegTraceUtil.trace(context, " <<VPLMJIntegVPMOpSynchHandler.prepareDataToCreateEBOM ");
   }

       /**
        * For each parent web object one bulk insert creates all queued connections; each result is
        * matched by position to its wrapper, gets Quantity, a report line, a cache update and a
        * recorded pair, and each batch is then linked back as super user.
        */
       protected void createEBOMBulk(Map<INavBusObject,List<NavBusConnectionWrapperInfo>> mapIterim) throws Exception {
	VPLMIntegTraceUtil.trace(context, " >>VPLMJIntegVPMOpSynchHandler.createEBOMBulk ");

	Set unprocessedObj = mapIterim.keySet();
	for(Iterator itr=unprocessedObj.iterator(); itr.hasNext(); ) {
		INavBusObject iNavBusForesideTmpObj = (INavBusObject)itr.next();
                INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		Hashtable<String, Object> mapWebObjCreationParameters = new Hashtable<String, Object>();
                // The modeler service is chosen from the parent web object itself.
                IInternalCollaborationModelerServicesAbstraction iNavBusTypeImpl = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context,iNavBusForesideTmpObj);
		List<NavBusConnectionWrapperInfo> masterObjWrapperList = mapIterim.get(iNavBusForesideTmpObj);
		VPLMIntegTraceUtil.trace(context,  
				" === Insert List Of EBOMs === >> " +
				"VPLMJIntegVPMOpSynchHandler.execute " +
				iNavBusForesideTmpObj					
				);
		// Creation parameters are passed empty, as in insertEBOM.
		List<INavBusConnection> childs_BulkInsert = iNavBusTypeImpl.insert(context, masterObjWrapperList, null, mapWebObjCreationParameters);
		VPLMIntegTraceUtil.trace(context,  
				" << === Insert List Of EBOMs === " +
				"VPLMJIntegVPMOpSynchHandler.execute " +
				iNavBusForesideTmpObj					
				);


		// connectionItr pairs the i-th returned connection with the i-th wrapper, so the insert
		// must return one connection per wrapper in input order; a longer result makes get throw
		// IndexOutOfBoundsException.
		int connectionItr = 0;
		String iRelAttributeName = null;
		Map mapInfoBulkMode = new Hashtable();
		for(INavBusConnection busConnection  : childs_BulkInsert) {
			// The wrapper gives back both the VPM edge and the parent node saved by
			// prepareDataToCreateEBOM.
			NavBusConnectionMappedRelWrapperInfo wrapperConnectionInfo = (NavBusConnectionMappedRelWrapperInfo)(masterObjWrapperList.get(connectionItr));
			INavBusCollabConnection iVPLMBusConn = (INavBusCollabConnection) wrapperConnectionInfo.getiWebConn();
			INavBusCollabObject webForesideMappedObject = wrapperConnectionInfo.getParentObject();
			
			String idConn = iVPLMBusConn.getOxid().getPhysicalid();  
			VPLMBusConnection iVPMBusConnection = new VPLMBusConnection(context,idConn );
			
			// Read from the VPM edge and looked up with the parent node saved in the wrapper.
			Map nonPhantomMultiplicities = iVPLMBusConn.getNonPhantomParentMultiplierInfo();
			
			Relationship r = null;	
			String id = ((IOxIdentifiable)busConnection).getOxid().getPhysicalid();
				
        		r = new Relationship(id);
				
			VPLMBusConnection lVPMBusConnection	= new VPLMBusConnection(context, r);
			if (MdNavBusCollabFactory.isStructCollabCall(context)) {
				// Same rule as insertEBOM: only outside unconfigured-BOM mode and only when a
				// multiplicity exists for that parent.
				if (!VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context) && null != nonPhantomMultiplicities && null != nonPhantomMultiplicities.get(webForesideMappedObject)) {
					lVPMBusConnection.setAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY, String.valueOf(nonPhantomMultiplicities.get(webForesideMappedObject)));
				}
			}

			if (null != lVPMBusConnection && null != reporter) {

				// Publish report
				
				reporter.setSyncCounters("Relationship created", lVPMBusConnection.getBasicTypeName(), 1);
				reporter.addMessageToReport(
						context,
						operatnSyncDataTable,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.AddToStructure",
						new Object[] {
								lVPMBusConnection.getForesideObject(),
								lVPMBusConnection.getBacksideObject() });
			}					

			
			// Overwritten per connection; the value left by the last connection of this parent
			// names the relationship for the whole batch link.
			iRelAttributeName = paramObject.getMappingRelationForRel(context, iVPMBusConnection.getBasicTypeName(), false);
			List<VPLMBusConnection> listWebBusConn = infoVPMBusConnWebBusConnMap.get(iVPMBusConnection);
			List<VPLMBusConnection> existingListWebBusConn = (List<VPLMBusConnection>) mapInfoBulkMode.get(iVPMBusConnection);
			if (null == listWebBusConn) {
				
				listWebBusConn = new ArrayList<VPLMBusConnection>();
				infoVPMBusConnWebBusConnMap.put(iVPMBusConnection, listWebBusConn);
			}
			listWebBusConn.add(new VPLMBusConnection(context, r));
			
			// mapInfoBulkMode is rebuilt per parent key, so a VPM connection with web connections
			// under several parents is linked in separate batches.
			if (null == existingListWebBusConn) {
				
				existingListWebBusConn = new ArrayList<VPLMBusConnection>();
				mapInfoBulkMode.put(iVPMBusConnection, existingListWebBusConn);
			}
			// The containment check uses the equality of VPLMBusConnection, which is not defined
			// here.
			if (!existingListWebBusConn.contains(lVPMBusConnection)){
				existingListWebBusConn.add(new VPLMBusConnection(context, r));
			}
			
			
			if (MdNavBusCollabFactory.isStructCollabCall(context)) {
				// In collaboration calls the edge is fetched again from the tree by id before the
				// cache update.
				iVPLMBusConn = (INavBusCollabConnection) MdNavBusCollabFactory.getNavBusCollabTree(context).getEdgeById(idConn);
			}

			INavBusCollabConnection addedWebBusConnection = MdNavBusCollabFactory.createNavBusCollabConnection(context,busConnection);
			INavBusCollabObject fromNavBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context,wrapperConnectionInfo.getiConnectionFrom());
			INavBusCollabObject toNavBusCollabObject = MdNavBusCollabFactory.createNavBusCollabObject(context,wrapperConnectionInfo.getiConnectionTo());
			// update cache
			Set relAttributes = new HashSet();
			relAttributes.add(addedWebBusConnection);
			iVPLMBusConn.setTargetRels(addedWebBusConnection);
			MdNavBusCollabFactory.getCollaborationService().fetchRelAttributeInformation(context, relAttributes, true);
			((INavBusObjectModeler) fromNavBusCollabObject).addChildren(addedWebBusConnection);
			((INavBusConnectionModeler)addedWebBusConnection).setFrom(fromNavBusCollabObject);
			((INavBusConnectionModeler)addedWebBusConnection).setTo(toNavBusCollabObject);
			
			connectionItr++;
			VPLMIntegTraceUtil.trace(context,  
	                  "VPLMJIntegVPMOpSynchHandler.createEBOMBulk " +
	                  "Souce Instance : " + iVPMBusConnection.toString() +
	                  " Target EBOM :  " + busConnection.toString());
		}

		// With no returned connections both the map and iRelAttributeName stay empty or null for
		// this parent.
		VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk(context, mapInfoBulkMode, iRelAttributeName) ;
		
	}
        VPLMIntegTraceUtil.trace(context, " <<VPLMJIntegVPMOpSynchHandler.createEBOMBulk ");
   }

	/**
	 * Reads the current person's design responsibility string and, when it yields a type and a
	 * name, links that object to the new web object.
	 */
	private static  void setDesignResposibility(Context context, VPLMBusObject iWebObj) throws VPLMIntegException {
		
		try {
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMJIntegVPMOpSynchHandler.setDesignResposibility", "Person.getDesignResponsibility", new Object[]{context});
			String designResponsibility = Person.getDesignResponsibility(context);
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMJIntegVPMOpSynchHandler.setDesignResposibility", "Person.getDesignResponsibility", new Object[]{designResponsibility});
			if(designResponsibility !=null && !designResponsibility.isEmpty()) {
			// Splits on "{" and cuts each piece at its first "}", e.g. "{T}{N}{R}" gives "T", "N"
			// and "R"; StringTokenizer drops empty tokens, so "{{T}" also gives type "T".
			StringTokenizer st  = new StringTokenizer(designResponsibility, "{");
			String type  = "";
			String name  = "";
			String rev   = "";
				
				if (st.hasMoreElements() )
					type = removeClosingBraces (st.nextToken() );
				if (st.hasMoreElements() )
					name = removeClosingBraces (st.nextToken() );
				if (st.hasMoreElements() )
					rev = removeClosingBraces (st.nextToken() );
				// Without both a type and a name no link is made; an empty revision is still
				// passed to the lookup.
				if (!type.isEmpty() && !name.isEmpty()) {
					VPLMBusObject iPersonDesgnRes = new VPLMBusObject(context, type, name, rev, null);
					// The design-responsibility object is the from side of the link; a failed
					// lookup or link is wrapped as VPLMIntegException.
					iPersonDesgnRes.addOutgoingRelatedEntity(PropertyUtil.getSchemaProperty(context, "relationship_DesignResponsibility"), iWebObj, null, null);
				}			
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		
	}
	
	/**
	 * "abc}def" gives "abc"; text without "}" is returned unchanged.
	 */
	private static String removeClosingBraces (String p) {
		
		String retStr = p;
		int indx = retStr.indexOf('}');
		if ( indx >= 0) {
			retStr =retStr.substring(0, indx);
		}
		return retStr;
	}


	
	/**
	 * Outside collaboration calls, queues one relationship entry under "FROM_TO_IDS_LIST_REL" in
	 * operatnSyncDataTable, mapping the VPM connection's physical id to the physical ids of all
	 * its web connections.
	 */
	private void registerRelObjDetailsForConfigOperation(VPLMBusConnection iFromRel, List<VPLMBusConnection> iListToRel) throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {

			List<ConfigSynchronizeServices.SyncMapCfgDataRel> listData2Push = (List<ConfigSynchronizeServices.SyncMapCfgDataRel>)operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL");
			
			if(null == listData2Push){
				listData2Push = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataRel>();
				operatnSyncDataTable.put("FROM_TO_IDS_LIST_REL", listData2Push);
			}
			// The list is created on first use and kept in the shared table, so entries from
			// earlier calls stay queued.
			ConfigSynchronizeServices.SyncMapCfgDataRel newElt = new ConfigSynchronizeServices.SyncMapCfgDataRel(iFromRel.getIdPhysical(), Boolean.TRUE);
			
			for(VPLMBusConnection eltVPMConn: iListToRel) { 
				
				newElt.addTargetIdentifier(eltVPMConn.getIdPhysical());
				
			}
			// A VPM connection with no web connections adds no entry.
			if (!iListToRel.isEmpty()) {
				listData2Push.add(newElt);
			}
		}
	}
	
	/**
	 * Outside collaboration calls, queues one object entry under "FROM_TO_IDS_LIST_BO" from the
	 * source object's physical id to the target's.
	 */
	private void registerBusObjDetailsForConfigOperation(VPLMBusObject iSrcVPMBusObj, VPLMBusObject iTargetVPMBusObj) throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			List<ConfigSynchronizeServices.SyncMapCfgDataBus> listData2Push = (List<ConfigSynchronizeServices.SyncMapCfgDataBus>)operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
			
			if(null == listData2Push){
				listData2Push = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataBus>();
				operatnSyncDataTable.put("FROM_TO_IDS_LIST_BO", listData2Push);
			}
			
			ConfigSynchronizeServices.SyncMapCfgDataBus newElt = new ConfigSynchronizeServices.SyncMapCfgDataBus(iSrcVPMBusObj.getIdPhysical(), Boolean.TRUE);
			
			newElt.addTargetIdentifier(iTargetVPMBusObj.getIdPhysical());
			// Duplicates are not filtered: the same pair added twice is queued twice.
			listData2Push.add(newElt);
		}
	}
	
	/**
	 * For each VPM connection whose parent is configured, queues the connection pair and, per web
	 * connection, the parent-to-parent and child-to-child object pairs, then pushes everything
	 * queued.
	 */
	void processRelObjectConfiguration(Map<VPLMBusConnection, List<VPLMBusConnection>> mapVPLMBusConnWebBusConnNew) throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			// For all the configured rel Map
			List<VPLMBusConnection>	listFromBackRel = new ArrayList<VPLMBusConnection>();
	
			// Iterates over a copy of the key set so the map is only read.
			listFromBackRel.addAll(mapVPLMBusConnWebBusConnNew.keySet());
			
			for(Iterator<VPLMBusConnection> i = listFromBackRel.iterator(); i.hasNext(); ) {
				
				VPLMBusConnection eltFromRel = i.next();
				
				// Only connections whose VPM parent has a configuration context are queued.
				if (VPLMIntegSynchronizerObject.hasConfigurationContext(eltFromRel.getBacksideObject())) {
				
					this.registerRelObjDetailsForConfigOperation (eltFromRel, mapVPLMBusConnWebBusConnNew.get(eltFromRel));
					
					List<VPLMBusConnection>	listToBackRel = mapVPLMBusConnWebBusConnNew.get(eltFromRel);
					for(Iterator<VPLMBusConnection> j = listToBackRel.iterator(); j.hasNext(); ) {
						VPLMBusConnection currVPMBusConnection = j.next();
						// Each web connection adds two object entries, e.g. two web connections
						// for one VPM connection queue four.
						this.registerBusObjDetailsForConfigOperation(eltFromRel.getBacksideObject(), currVPMBusConnection.getBacksideObject());
						this.registerBusObjDetailsForConfigOperation(eltFromRel.getForesideObject(), currVPMBusConnection.getForesideObject());
						
						
					}
				}
				
			}
	
			// Push the collected configuration data
			if (null != (List)operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL")) {
				// Pushes the whole table, object list included; operatnSyncDataTable must really
				// be a Hashtable or the cast throws ClassCastException.
				VPLMIntegConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable) operatnSyncDataTable, reporter);
			}
		}
		
	}

	/**
	 * Queues an object entry for each configured VPM object and its web object, then pushes the
	 * table when the object list exists, including entries left by earlier calls.
	 */
	void processBusObjectConfiguration(Map<VPLMBusObject, VPLMBusObject> mapVPLMBusObjWebBusObj) throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			// For all the configured objects
			
			for(Iterator<VPLMBusObject> i = mapVPLMBusObjWebBusObj.keySet().iterator(); i.hasNext(); ) {
				
				VPLMBusObject eltForeSideBusObj = i.next();
				
				if (VPLMIntegSynchronizerObject.hasConfigurationContext(eltForeSideBusObj)) {
				
					this.registerBusObjDetailsForConfigOperation (eltForeSideBusObj, mapVPLMBusObjWebBusObj.get(eltForeSideBusObj));
				}
				
			}
	
			// Push the collected configuration data
			if (null != (List)operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO")) {
				// Same Hashtable requirement as in processRelObjectConfiguration.
				VPLMIntegConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable) operatnSyncDataTable, reporter);
			}
		}
		
	}
	
	
	/**
	 * Gathers the navigation connections of the object, keeps those grouped under objects visible
	 * in the BOM, filters their ids through prelimCheckForRelFromOtherOp and runs createEBOM on
	 * each remaining connection.
	 */
	protected void handleOneLevelToAndFromSideVPMNavRels (VPLMBusObject iVPLMBusObject, String instanceRelationType) throws Exception {

		// Create the EBOM instances for the first level relations
		String iRelAttributeName = paramObject.getNavigationRelation(context, iVPLMBusObject.getBasicTypeName());
		
		Map	mapVPMObjVPLMConn = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>();
		// Without the structure cache the connections come from the database through the
		// navigation relation of the object's type.
		if (!MdNavBusCollabFactory.isStructCacheReady(context)) { 
			mapVPMObjVPLMConn = iVPLMBusObject.getAllRelatedObjects(iRelAttributeName, null , null, null);
		}else {
			INavBusCollabObject iNavBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, iVPLMBusObject.getBasicTypeName(), iVPLMBusObject.getIdPhysical());
			for (Iterator iterator = MdNavBusCollabFactory.getNavBusCollabTree(context).getAllEdges().values().iterator(); iterator.hasNext();) {
				INavBusCollabConnection value = (INavBusCollabConnection) iterator.next();
				// Only edges ending at this object's node are kept; the key is built from that
				// same end node, so all matching edges share one set.
				if (value.getTo().equals(iNavBusCollabObject)) {
					VPLMBusObject relatedObject = new VPLMBusObject(context, value.getTo());
					VPLMBusConnection relObj = new VPLMBusConnection(context, value);
					if (!mapVPMObjVPLMConn.containsKey(relatedObject)){
						Set connSet = new HashSet();
						connSet.add(relObj);
						mapVPMObjVPLMConn.put(relatedObject, connSet);
					}else {
						Set set = (Set) mapVPMObjVPLMConn.get(relatedObject);
						set.add(relObj);
					}
				}
			}
		}
		for (Iterator iterator = mapVPMObjVPLMConn.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> next = (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>) iterator.next();
			VPLMBusObject keyBusObjBackOrFore = next.getKey();
			// Objects not visible in the BOM are skipped with all their connections.
			boolean	isVPMObjVisInUse = VPMUtil.isVPMEntityVisibleInBOMApplicative(keyBusObjBackOrFore);
			if (isVPMObjVisInUse) {
				Set<VPLMBusConnection> vplmBusConnectionVal = (next.getValue());
				List<String> iListOfVPMConnectionID = new ArrayList<String>();
				for (Iterator relIt = vplmBusConnectionVal.iterator(); relIt.hasNext();) {
							iListOfVPMConnectionID.add( ((VPLMBusConnection)relIt.next()).getIdPhysical());
				}
				String iOperationToPerform = "REL_OPERATION_ADD";
						
				// The add operation is checked against other running operations, and only the ids
				// it returns are processed.
				for (Iterator<String>iterator1 = VPLMJInternalOperationSyncModeler.prelimCheckForRelFromOtherOp(context,instanceRelationType,iListOfVPMConnectionID,iOperationToPerform).iterator();iterator1.hasNext();) {
					String iConnId = iterator1.next();
					List<VPLMBusConnection> listEBOMRel = new ArrayList<VPLMBusConnection>();
					
					createEBOM(new VPLMBusConnection(context, iConnId));
					// The synchronization connections are updated after each createEBOM, so
					// earlier ones are recorded even if a later one fails.
					VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
					listEBOMRel.clear();
				}

				}

			}
		}
	
	
	/**
	 * Calls the extension registered for the VPM object once per web object; failure to get an
	 * extension is only traced and treated as no extension, while a failure inside an extension
	 * call is wrapped and stops the loop.
	 */
	protected static void publishPostProcessingLWC(Context context,
            VPLMIntegParamObject paramObject,
            VPLMBusObject iVPMBusObject,
                 Set<VPLMBusObject> iWebObjects,
                 Map mapTypeRelPolicy)   throws VPLMIntegException, CommonWebException, MatrixException{
		
		
		
		VPLMIntegTraceUtil.trace(context, ">> VPLMJIntegVPMOpSynchHandler.publishPostProcessingLWC");

		IOxidService oxidService = IdentificationServicesProvider.getOxidService();
		
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		INavBusObject vplmINavBusObject = navBusProvider.createNavBusObject(context,
				oxidService.getOxidFromPid(context, iVPMBusObject.getIdPhysical()));
                
                IVPLMSynchronizerExtension synchronizerExtension=null;
                
                // Any exception from the lookup, not just a missing factory, ends with no
                // post-processing.
                try {
                  synchronizerExtension = 
					(IVPLMSynchronizerExtension) VPLMIntegSyncFactory
                              .getSynchronizerExtension(context, iVPMBusObject);
                } catch(Exception e) {
                  VPLMIntegTraceUtil.trace(context, "INFO: NO extension factory registered");
                }

                if (synchronizerExtension != null) {
                                    
                  try {
                      // Each web object is reopened as a navigation object from its physical id
                      // before being passed on.
                      for (Iterator iterator = iWebObjects.iterator(); iterator.hasNext();) {
                          VPLMBusObject vplmBusObject = (VPLMBusObject) iterator.next();
                          INavBusObject navBusObject = navBusProvider.createNavBusObject(context,
                          oxidService.getOxidFromPid(context, vplmBusObject.getIdPhysical()));
                          
                          synchronizerExtension.publishPostProcessing(context, paramObject, 
                              navBusObject, vplmINavBusObject, mapTypeRelPolicy);
                      }
                  } catch (Exception e) {
                      throw new VPLMIntegException(e);
                  }
                  
                }
                
		VPLMIntegTraceUtil.trace(context, "<< VPLMJIntegVPMOpSynchHandler.publishPostProcessingLWC");

	}
	
	/**
	 * Lets an extension rewrite the attribute map for a batch of object pairs; the extension is
	 * looked up from the first value's id, and the map is changed only if the extension call
	 * succeeds.
	 */
	public static void syncPostProcessingLWC(Context context,
            VPLMIntegParamObject paramObject,
            Map<INavBusObject,INavBusObject> iVPMBusObject,
            Map iAttributes)   throws VPLMIntegException, CommonWebException, MatrixException{
		
		
		VPLMIntegTraceUtil.trace(context, ">> VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC : " + iVPMBusObject.size());

		IVPLMSynchronizerExtension synchronizerExtension=null;
                
                try {
                  // An empty map throws NoSuchElementException here, which the catch turns into
                  // "no extension", so nothing happens.
                  String key = ((IOxIdentifiable) iVPMBusObject.values().iterator().next()).getOxid().getId();
                  
                  synchronizerExtension = (IVPLMSynchronizerExtension) VPLMIntegSyncFactory
                              .getSynchronizerExtension(context, new VPLMBusObject(context,key));
                } catch(Exception e) {
                  VPLMIntegTraceUtil.trace(context, "INFO: NO extension factory registered");
                }

                if (synchronizerExtension != null) {
                  
                  try {
          			
                      // The extension works on a Hashtable copy; a null key or value in
                      // iAttributes makes the copy throw, which is wrapped. On success
                      // iAttributes, which must be mutable, is refilled from the copy.
                      Hashtable iTempoAttribute = new Hashtable(iAttributes);
                      synchronizerExtension.syncPostProcessing(context, paramObject, iVPMBusObject, iTempoAttribute);
                      iAttributes.clear();
                      iAttributes.putAll(iTempoAttribute);
                      	
                  } catch (Exception e) {
                      throw new VPLMIntegException(e);
                  }
                  
                }
                
		VPLMIntegTraceUtil.trace(context, "<< VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC");

	}
	

	/**
	 * Same contract for a single pair: the extension gets the web object and VPM object as
	 * navigation objects and edits a copy of iAttributes that replaces its contents on success.
	 */
	protected static void syncPostProcessingLWC(Context context,
            VPLMIntegParamObject paramObject,
            VPLMBusObject	iVPMBusObject,
            VPLMBusObject	iWebObject,
                 Map iAttributes)   throws VPLMIntegException, CommonWebException, MatrixException{
		
		
		
		VPLMIntegTraceUtil.trace(context, ">> VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC");

		IOxidService oxidService = IdentificationServicesProvider.getOxidService();
		
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		INavBusObject vplmINavBusObject = navBusProvider.createNavBusObject(context,
				oxidService.getOxidFromPid(context, iVPMBusObject.getIdPhysical()));
                
                IVPLMSynchronizerExtension synchronizerExtension=null;
                
                try {
                  synchronizerExtension = 
					(IVPLMSynchronizerExtension) VPLMIntegSyncFactory
                              .getSynchronizerExtension(context, iVPMBusObject);
                } catch(Exception e) {
                  VPLMIntegTraceUtil.trace(context, "INFO: NO extension factory registered");
                }

                if (synchronizerExtension != null) {
                  
                  try {
          			
                      // Copy first so a failing extension leaves iAttributes untouched.
                      Hashtable iTempoAttribute = new Hashtable(iAttributes);
                  
                      INavBusObject navBusObject = navBusProvider.createNavBusObject(context,
                          oxidService.getOxidFromPid(context, iWebObject.getIdPhysical()));
                          
                      synchronizerExtension.syncPostProcessing(context, paramObject, 
                          navBusObject, vplmINavBusObject, iTempoAttribute);
                      iAttributes.clear();
                      iAttributes.putAll(iTempoAttribute);
          			
                      
                  } catch (Exception e) {
                      throw new VPLMIntegException(e);
                  }
                  
                }
                
		VPLMIntegTraceUtil.trace(context, "<< VPLMJIntegVPMOpSynchHandler.syncPostProcessing");

	}
	
	/********* Variant And Effectivity *******/
	public static void handleVariantEffectivity(Context iContext,
			Map<VPLMBusConnection, List<VPLMBusConnection>> mapVPLMBusConnWebBusConnNew) throws VPLMIntegException {
		
		// For each VPM connection, reads its current variant effectivity as a non-compact XML
		// expression and sets the same expression on each of its web connections; connections
		// without one are skipped, and any failure stops the rest.
		VPLMIntegTraceUtil.trace(iContext, ">> VPLMJIntegVPMOpSynchHandler.handleVariantEffectivity");
		
		List<VPLMBusConnection> lVPLMBusConnection = new ArrayList<VPLMBusConnection>();
		lVPLMBusConnection.addAll(mapVPLMBusConnWebBusConnNew.keySet());
		
		for (Iterator<VPLMBusConnection> iterator = lVPLMBusConnection.iterator(); iterator.hasNext();) {
			VPLMBusConnection	iVPMConnection = iterator.next();
			try {
				IOxidService oxidService = IdentificationServicesProvider.getOxidService();
				INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
				INavBusConnection vplmINavBusConnection = navBusProvider.createNavBusConnection(iContext,
						oxidService.getOxidFromPid(iContext, iVPMConnection.getIdPhysical()));
						
				List<INavBusConnection> listConnections = new ArrayList<INavBusConnection>();
				listConnections.add(vplmINavBusConnection );
				IConfigFilterablesFactory configFilterableFactoryServices = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext);
				IConfigNavListOfFilterables configNavListOfFilterables = configFilterableFactoryServices.createListOfFilterables(iContext, listConnections);
				
				Map mmOptionViews = new HashMap();
				mmOptionViews.put("CompactView", Boolean.toString(false));
			
				// The result map is keyed by physical id, with a list of expressions per id.
				Map mapConfEff = configNavListOfFilterables.getExpressions(iContext,
						IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
						EnumTypeExpr.TypeXML,
						IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
						true, false, mmOptionViews);
				if (null != mapConfEff && !mapConfEff.isEmpty()) {
					// Only the first expression of the list is used.
					List lLConfigExp = (List) mapConfEff.get(iVPMConnection.getIdPhysical());
					if (null != lLConfigExp) {
						String lStrConfigExp = (String) lLConfigExp.get(0);
						
						if (null != lStrConfigExp && !lStrConfigExp.isEmpty()) {
				
								// Each web connection is set on its own, with a one-entry
								// expression map keyed by its physical id.
								List<VPLMBusConnection> busConnectionsToVariantEffect = mapVPLMBusConnWebBusConnNew.get(iVPMConnection);
								for (Iterator iterator2 = busConnectionsToVariantEffect.iterator(); iterator2.hasNext();) {
									VPLMBusConnection vplmBusConnection = (VPLMBusConnection) iterator2.next();
									
									INavBusConnection vplmINavBusConnectionToVaraint = navBusProvider.createNavBusConnection(iContext,
											oxidService.getOxidFromPid(iContext, vplmBusConnection.getIdPhysical()));
													
									List<INavBusConnection> listConnectionsToVariant = new ArrayList<INavBusConnection>();
									listConnectionsToVariant.add(vplmINavBusConnectionToVaraint );
							
									// The XML text is wrapped in the same domain it was read from,
									// so the web side gets an identical expression.
									IConfigExpressionServices.CfgExpressionDomain modelerExpression = IConfigExpressionServices.CfgExpressionDomain.set(lStrConfigExp, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT );
									IConfigNavListOfFilterables configNavListOfFilterablesToVariant = configFilterableFactoryServices.createListOfFilterables(iContext, listConnectionsToVariant);
									Map<String, Object> variantExps = new HashMap<String, Object>();
									variantExps.put(vplmBusConnection.getIdPhysical(), modelerExpression);
						        	ConfigOperationsServicesFactory.getVariant().setVariantEffectivities(iContext,
					                		variantExps, configNavListOfFilterablesToVariant);
								}
									
						}
					}
				}
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
			
		
		}
		VPLMIntegTraceUtil.trace(iContext, ">> VPLMJIntegVPMOpSynchHandler.handleVariantEffectivity");
		
	}
	
	/**
	 * Returns false only for a configured child under an unconfigured parent, e.g. configured
	 * child with configured parent gives true, unconfigured child gives true either way.
	 */
	private boolean checkParentChildConfigurationStatus(Context context, VPLMIntegParamObject paramObject, VPLMBusObject childObject, VPLMBusObject parentObject) throws VPLMIntegException {
		boolean	isSyncActionAllowed = true;
		
		// The child's applicative type decides which test applies.
		String applicativeType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(paramObject, childObject);
		
		// "VPLM" children with a parent are tested by configuration context; any other child is
		// tested by the Part-configured check.
		if( null != parentObject && applicativeType.equals("VPLM")) {
			if(VPLMIntegSynchronizerObject.hasConfigurationContext(childObject) && !VPLMIntegSynchronizerObject.hasConfigurationContext(parentObject))
				isSyncActionAllowed = false;
		}
		else {
			if(VPLMIntegSynchronizerObject.isPartConfigured(context, childObject) && !VPLMIntegSynchronizerObject.isPartConfigured(context, parentObject))
				isSyncActionAllowed = false;
		}		

		return isSyncActionAllowed;
	}
	
/**
 * The result depends only on the flag: "CONFIGURED" when true, "DEFAULT" otherwise.
 */
private String getInfoObjectHasConfiguration(VPLMBusObject iBusObjectVPM, boolean		isObjectConfigured) throws VPLMIntegException {
		
		String					hasConfiguration 		= "DEFAULT";
		
		if (isObjectConfigured) {
			hasConfiguration = "CONFIGURED";
		}
		
		return hasConfiguration;
		
	}
	
	
	
	/**
	 * Builds the creation attribute table: release phase and change-controlled first, then each
	 * mapped attribute read from the VPM object; a later mapping to the same web attribute
	 * overwrites an earlier one.
	 */
	private Hashtable<String, Object> getMappedPublicAttributes(VPLMBusObject iBusObjectVPM, Map<String, String> mapTypeRelPolicy, String iReleasePhaseValue, String iChangeControlledValue, List<VPLMIntegAttributeMapInfo> attributeMapForbusList) throws VPLMIntegException {

		Hashtable<String, Object> iHashTableAttributes = new Hashtable<String, Object>();
		

		
		// Hashtable rejects null, so a missing release phase or change-controlled value throws
		// NullPointerException here.
		iHashTableAttributes.put("Release Phase", iReleasePhaseValue);
		iHashTableAttributes.put("Change Controlled", iChangeControlledValue);
		
		for (Iterator attIt = attributeMapForbusList.iterator(); attIt.hasNext();) {
			VPLMIntegAttributeMapInfo lAttributeInfo = (VPLMIntegAttributeMapInfo) attIt.next();
			
			String webAtt = lAttributeInfo.getToAttributeName();
			String vpmAttValue = lAttributeInfo.getMappedValue(context, iBusObjectVPM);
			
			// The mass attribute is matched by name ignoring case and converted for its target
			// attribute before being stored.
			if(lAttributeInfo.getFromAttributeName().equalsIgnoreCase(IRPCNaming.ATTRIB_V_WCG_DEC_MASS)){
				vpmAttValue = VPLMIntegBOAttributeMapInfo.managedAttributeDecMass(context, vpmAttValue, lAttributeInfo.getToAttributeName());
			}
			

                        // A null mapped value also throws here, for the same Hashtable reason.
                        iHashTableAttributes.put(webAtt, vpmAttValue);
			
		}
		
		return iHashTableAttributes;
	}
	
	
	
	
	/**
	 * Builds the raw creation parameters; a non-empty autoname series wins over the name, e.g.
	 * series "S" and name "N" give PARAM_SERIES "S" and PARAM_AUTONAME but no PARAM_NAME.
	 */
	private Hashtable<String, Object> getParametersForObjectICreation(
			VPLMBusObject iBusObjectVPM, Map<String, String> mapTypeRelPolicy, String iType,
			String iVault, String iPolicy, String iAutoNameSeries,
			String iName, String iRevision, boolean isAutoNameSet) throws VPLMIntegException {
	    
		Hashtable	hashTableIcreationParameters = new Hashtable();
		
		if (null == iType) {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.MappingTypeNotDefined", new Object[0]));
        }

		hashTableIcreationParameters.put("PARAM_TYPE",		iType);
		hashTableIcreationParameters.put("PARAM_POLICY",	iPolicy);
		hashTableIcreationParameters.put("PARAM_VAULT",		iVault);
		
		// An empty series string counts as absent, so the name is used even when the series lookup
		// returned non-null.
		if(null != iAutoNameSeries && iAutoNameSeries.length()>0) {
			hashTableIcreationParameters.put("PARAM_SERIES", iAutoNameSeries);
		}else {
			hashTableIcreationParameters.put("PARAM_NAME",	iName);
		}
		
		// PARAM_AUTONAME is added only alongside PARAM_SERIES.
		if(null != iAutoNameSeries && iAutoNameSeries.length()>0) {
			hashTableIcreationParameters.put("PARAM_AUTONAME", isAutoNameSet);
		}
		
		hashTableIcreationParameters.put("PARAM_REVISION", iRevision);
		
		return hashTableIcreationParameters;
	}
	
	
	/**
	 * Registers the new web object in the structure cache, makes it the target of the cached VPM
	 * node with the given id and returns that VPM node; the incoming modifiedWebObj argument is
	 * replaced at once.
	 */
	private INavBusCollabObject updateCache(String iCachedEntityId, INavBusObject iNavBusObjectOfCreatedObj, INavBusCollabObject modifiedWebObj, Hashtable<String, Object> iHashTableAttributes) throws Exception{

		// The web object's collaboration wrapper is built first so its attributes can be fetched
		// into the cache.
		modifiedWebObj = MdNavBusCollabFactory.createNavBusCollabObject(context, iNavBusObjectOfCreatedObj);
		
		// update cache
		List busAttributes = new ArrayList();
		busAttributes.add(modifiedWebObj);
		MdNavBusCollabFactory.getCollaborationService().fetchBOAttributeInformation(context, busAttributes, true);
		// After the fetch, the cached attributes are replaced by the table used at creation.
		modifiedWebObj.setAttributeInfo(iHashTableAttributes);
		
		INavBusCollabObject modifiedCollaboratedForeSideWebObj = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(context).getNodeById(iCachedEntityId);
		// The cached VPM node now points to the new web object; each node's minor-revision markers
		// are then set to itself.
		modifiedCollaboratedForeSideWebObj.setTargetNodes(modifiedWebObj);
		modifiedCollaboratedForeSideWebObj.setCollaboratedMinorRevision(modifiedCollaboratedForeSideWebObj);
		modifiedCollaboratedForeSideWebObj.setBSFMinorRevision(modifiedCollaboratedForeSideWebObj);
		modifiedWebObj.setCollaboratedMinorRevision(modifiedWebObj);
		modifiedWebObj.setBSFMinorRevision(modifiedWebObj);
		return modifiedCollaboratedForeSideWebObj;
	}
	
}
