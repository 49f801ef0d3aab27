/*
 * Synchronizes and publishes navigational relationships between connections and their VPM
 * reference instances. synchronize works one parent connection at a time: it registers children
 * not yet linked by the mapped relation, updates each child instance's mapped attributes through
 * updateAttributes, calls the updateEffectivityExpression hook, and finally passes the collected
 * tree-order values for that parent to updateTreeOrder. Both public publish overloads work out a
 * quantity per connection and delegate to the private publish, which creates or reuses one
 * instance per unit while advancing a running instance number. That number comes back in a
 * Hashtable under "MAX_INST_NUM". The tree-order or find-number attribute is kept out of the
 * ordinary attribute updates and gathered into a map, so ordering is applied in one call per
 * parent.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;
import matrix.db.Context;

/**
 * updateEffectivityExpression and updateTreeOrder are protected hooks. synchronize and the private
 * publish call the first once per instance and call updateTreeOrder after each parent or newly
 * created instance, so a subclass can change those steps without touching the traversal.
 */
class VPLMIntegNavRelSynchronizerAdapterENG extends VPLMIntegNavRelSynchronizerAdapter{

	/**
	 * 
	 * @param session
	 * @param vplmParent
	 * @param vplmChild
	 * @param instanceEntity
	 * @param treeOrderValues
	 * @return true if at least one attribute was updated
	 * @throws VPLMIntegException
	 */
	static protected boolean updateAttributes(VPLMIntegCollaborationSession session, VPLMBusConnection vplmParent,VPLMBusConnection vplmChild,PLMxRefInstanceEntity instanceEntity,Map<PLMxRefInstanceEntity,String> treeOrderValues)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(session.getContext(),"VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes");

		// Set to true once a mapping reports an update and never reset. It triggers the single
		// updatePublicAttributes call below and is returned to synchronize, which counts it as an
		// update.
		boolean isFailed = false;
		VPLMIntegParamObject paramObject = session.getParamObject();
		// Mappings are looked up by the parent connection's basic type, so every child of one
		// parent is handled with the same mapping list.
		List<VPLMIntegAttributeMapInfo> listAttrMappingInfo = paramObject.getAttributeMappingForRel(session.getContext(),vplmParent.getBasicTypeName(), true);

		// For an FTR structure the ordering attribute is the find number, otherwise "TreeOrder".
		// The matching mapping is routed into treeOrderValues below instead of being written
		// attribute by attribute.
		String findNumberAttr = StructureTypes.getStructureType(session.getContext(), session.getParamObject(), vplmParent.getBacksideObject()).equals(StructureTypes.FTR)? DomainConstants.ATTRIBUTE_FIND_NUMBER : "TreeOrder" ;
		for (VPLMIntegAttributeMapInfo attrMappingInfo : listAttrMappingInfo) {
			if (!attrMappingInfo.getFromAttributeName().equals(findNumberAttr)) {

				List<String> enoResultVals = new ArrayList<>() ;
				boolean resultUpdate=false;
				// updateAttribute fills enoResultVals. When it returns true, the report below
				// reads indices 1 and 0, so the list must hold at least two values then.
				resultUpdate = attrMappingInfo.updateAttribute(session.getContext(), vplmParent, vplmChild, instanceEntity,enoResultVals);
				if (resultUpdate) {
					isFailed=resultUpdate;
					String pathAttrName = attrMappingInfo.getToAttributeName();
					// The counter grows once per updated attribute, so one relationship with three
					// changed attributes adds 3.
					session.getReporter().setSyncCounters("Relationship updated",vplmChild.getBasicTypeName(),1);
					
					AttributeType attrType = new AttributeType(pathAttrName);
					
					session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(),
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate",
							new Object[] { vplmChild, attrType, enoResultVals.get(1),enoResultVals.get(0) });

				}

			} else {
				// The ordering value is mapped from the parent connection and keyed by this
				// instance; if several mappings match, the last one read wins.
				treeOrderValues.put(instanceEntity, attrMappingInfo.getMappedValue(session.getContext(), vplmParent)); 
			}
		}
		if (isFailed) {
			// Public attributes are pushed once, after all mapped attributes, and only when at
			// least one changed. Any exception from getting the modeler or updating is wrapped
			// into a VPLMIntegException that names the parent's backside object.
			try {
				VPLMIntegTraceUtil.trace(session.getContext(), "Updating public attributes....");
				VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes", "PLMCoreModelerSession.getModeler", "com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				ILifeCycleOperations lifeCycleModeler = (ILifeCycleOperations) session.getCoreModelerSession().getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");    
				VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes", "PLMCoreModelerSession.getModeler", lifeCycleModeler);
				VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes", lifeCycleModeler.getClass().getSimpleName()+".updatePublicAttributes", instanceEntity);
				lifeCycleModeler.updatePublicAttributes(instanceEntity);
				VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes", lifeCycleModeler.getClass().getSimpleName()+".updatePublicAttributes");
			} catch (Exception e) {		

				throw new VPLMIntegException(session.getContext(), e,
						"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefUpdateAttrFailed",
						new Object[] { vplmParent.getBacksideObject() });

			}
		}	
		

		VPLMIntegTraceUtil.trace(session.getContext(),"VPLMIntegNavRelSynchronizerAdapterENG.updateAttributes");
		return isFailed;
	}
	
	/**
	 * Synchronizes the connections identified in param object with referenced entities.
	 * @param session
	 * @param connectionsByParent
	 * @throws VPLMIntegException
	 */
	public void synchronize(VPLMIntegCollaborationSession session, Map<VPLMBusConnection, Set<VPLMBusConnection>> connectionsByParent)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegNavRelSynchronizerAdapterENG.synchronize");

		// store value of treeorder of each instance entity
		// => used to update the tree order of the instance entities of each parent
		Map<PLMxRefInstanceEntity, String> treeOrderValues = new Hashtable<>(0);
		// store the connection associated with each instance entity
		Map<PLMxRefInstanceEntity, VPLMBusConnection> entityConnections = new Hashtable<>(1);
		
		for (Map.Entry<VPLMBusConnection, Set<VPLMBusConnection>> parentEntry : connectionsByParent.entrySet()) {
			
			VPLMBusConnection parentConnection = parentEntry.getKey();
			Set<VPLMBusConnection> childConnections = parentEntry.getValue();			
			// Reset per parent so that updateTreeOrder only sees that parent's instances.
			// entityConnections is not reset and keeps entries from earlier parents.
			treeOrderValues = new Hashtable<>(0);
			
			String enoRelName = session.getParamObject().getMappingRelationForRel(session.getContext(), parentConnection.getBasicTypeName(), true);
	
			// With no mapped relation name, no child is processed, but updateTreeOrder below still
			// runs with an empty value map.
			if (null != enoRelName && !enoRelName.isEmpty()) {
				
				// Only the keys are used: the children already linked to the parent by the mapped
				// relation.
				Set<VPLMBusConnection> currentChildCnxs = parentConnection.getOutgoingRelatedConnections(enoRelName, null, null, null).keySet(); 
				
				// Handlers for the whole child set are fetched in one call and then looked up per
				// child.
				Map<VPLMBusConnection,PLMxRefInstanceEntity> parentChildHandlers = VPLMBusConnection.getHandlersForVPM(session.getContext(), session.getCoreModelerSession(), childConnections);
				
				for (VPLMBusConnection childConn : childConnections) {
					
					// A child that is not yet linked by the relation is registered in the result
					// hash under its parent as a new synchronization connection.
					if (!currentChildCnxs.contains(childConn)) {
						VPLMIntegSynchronizationCnxInfo cnxInfo = new VPLMIntegSynchronizationCnxInfo(childConn,enoRelName);
						VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(session.getResultHash(),parentConnection,cnxInfo);
					}

					PLMxRefInstanceEntity instanceEntity = parentChildHandlers.get(childConn);
	
					entityConnections.put(instanceEntity,childConn);
					
					// True when at least one mapped attribute changed on this child's instance.
					boolean isUpdate = updateAttributes(session, parentConnection, childConn, instanceEntity, treeOrderValues);
					
					if (isUpdate) {
						session.getReporter().incrNumUpdated();
					}
					
					// The returned status is not used here.
					updateEffectivityExpression(session.getContext(), session.getCoreModelerSession(),parentConnection, instanceEntity,session.getResultHash());
					
				}
			}
			
			// Update tree order for all the connections of a given parent
			updateTreeOrder(session.getContext(), session.getResultHash(), session.getCoreModelerSession(), treeOrderValues, entityConnections, parentConnection);
		}

		VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegNavRelSynchronizerAdapterENG.synchronize");
	}
	
	/**
	 * Publishes a set of quantified connections on a given parent
	 *
	 * @param session - the synchronization session
	 * @param fromObject - the object on which the new connections will be added to
	 * @param toObject - the object to publish
	 * @param childConnections - the set of quantified connection to publish as new children of the fromObject
	 * @param count - the quantity of the published occurrence
	 * @param fromObjectHandler 
	 * @param toObjectHandler 
	 * @return resultHash : Map containing the maximal instance number
	 * @throws VPLMIntegException
	 */

	public Hashtable publish(VPLMIntegCollaborationSession session, VPLMBusObject fromObject, VPLMBusObject toObject, Set<VPLMBusConnection> childConnections, int count, PLMxReferenceEntity fromObjectHandler, PLMxReferenceEntity toObjectHandler, Map<String,String> headerInfo, int instNum)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(session.getContext(),">> VPLMIntegNavRelSynchronizerAdapterENG.publish");    

		// Export only connections having visible from destination objects
		int maxInstanceNumber = instNum;

		// Only connections that pass the visible-in-VPM filter are published. Filtered connections
		// create no instance and do not advance the instance number.
		for (VPLMBusConnection connection : (Set<VPLMBusConnection>) (Set) VPLMBusCollections.getConnectionFilteredSet(session.getContext(), childConnections, MatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(true))) {

			String eboMQuantity = connection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
			// Publish a single instance when the unit of measure is not "each" and the part is not released
			if(VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(session.getContext())  && !connection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE).equalsIgnoreCase("EA (each)") &&
					!MatrixUtil.isReleasedPart(session.getContext(), connection.getForesideObject())){
				eboMQuantity = "1";
			}
			// A null or empty quantity becomes "0", which leads to zero instances instead of a
			// parse failure in Double.valueOf.
			eboMQuantity = (eboMQuantity==null || eboMQuantity.length() == 0) ? "0" : eboMQuantity;

			// The fraction is dropped before multiplying: "2.7" with count 3 gives 2 * 3 = 6
			// instances. Zero or a negative result makes the private publish loop run no times.
			int multipliedQuantity = Double.valueOf(eboMQuantity).intValue() * count;

			PLMxReferenceEntity fromObjectHandle = fromObjectHandler;
			PLMxReferenceEntity toObjectHandle = toObjectHandler;
			
			// Publish VPLM occurrence to VPLM
			// If PostAttachmentActive, do not create instances in 3dx, they already exist.
			maxInstanceNumber = publish(session, connection, multipliedQuantity,maxInstanceNumber, fromObjectHandle,toObjectHandle, headerInfo);
		}
		
		Hashtable resultHash = new Hashtable(1);
		resultHash.put("MAX_INST_NUM", maxInstanceNumber);
		
		VPLMIntegTraceUtil.trace(session.getContext(),"<< VPLMIntegRelationshipSyncAdapterENG.publish");    
		
		return resultHash;

	}

	/**
	 * Publish nested structure
	 */
	@Override
	public Hashtable publish(VPLMIntegCollaborationSession session, VPLMBusObject fromObject, VPLMBusObject toObject, Map<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>> vpmPathQtyMap, int count, Map<String, String> headerInfo, int instNum) throws VPLMIntegException{

		VPLMIntegTraceUtil.trace(session.getContext(),">> VPLMIntegNavRelSynchronizerAdapterENG.publish");

		int maxInstanceNumber = instNum;

		// Each entry maps a connection to its parent object and to a pair of child object and
		// quantity.
		for ( Map.Entry<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>> entry : vpmPathQtyMap.entrySet() ){

			VPLMBusConnection connection = entry.getKey();
			Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>> pathEntry = entry.getValue();
			
			VPLMBusObject forObject = pathEntry.getKey();
			Map.Entry<VPLMBusObject,Integer> targetEntry = pathEntry.getValue();
			
			VPLMBusObject toObj = targetEntry.getKey();
			// The quantity is used exactly as stored; unboxing a null Integer here throws a
			// NullPointerException.
			int quantity = targetEntry.getValue();


			PLMCoreModelerSession coreReq = session.getCoreModelerSession();

			// Both path objects must resolve to reference entities, otherwise the casts throw
			// ClassCastException.
			PLMxReferenceEntity refrE = (PLMxReferenceEntity)forObject.getHandlerForVPM(coreReq);
			
			PLMxReferenceEntity childRef = (PLMxReferenceEntity)toObj.getHandlerForVPM(coreReq);

			// Publish VPLM occurrence to VPLM
			// If PostAttachmentActive, do not create instances in 3dx, they already exist.
			
			maxInstanceNumber = publish(session, connection, quantity, maxInstanceNumber, refrE,childRef, headerInfo);
		}
		
		Hashtable resultHash = new Hashtable(1);
		resultHash.put("MAX_INST_NUM", maxInstanceNumber);

		VPLMIntegTraceUtil.trace(session.getContext(),"<< VPLMIntegRelationshipSyncAdapterENG.publish");    

		return resultHash;
	}
	
	/**
	 * Returns instNum plus the number of instances newly created; reused post-attachment instances
	 * do not advance it. For instNum 5, quantity 3 and nothing reused, the suffixes are ".5", ".6"
	 * and ".7", and 8 is returned.
	 */
	private int publish(VPLMIntegCollaborationSession vplmIntegSession, VPLMBusConnection vplmConnection, int quantity, int instNum, PLMxReferenceEntity refrE, PLMxReferenceEntity childRef, Map<String, String> headerInfo) throws VPLMIntegException{

		int maxInstanceNumber = instNum;
		
		for (int qty = 0; qty < quantity; qty++) {

			// The suffix comes from the counter before the increment. An iteration that reuses an
			// instance leaves the counter unchanged, so the next created instance gets the same
			// suffix that iteration would have had.
			String instNumber = "." + maxInstanceNumber;
			
			// Checked again on every unit, so each iteration may pick up a different existing
			// instance.
			PLMxRefInstanceEntity vplmInstanceEntity = checkExistingInstanceForPostAttachment(vplmIntegSession, vplmConnection, refrE, vplmIntegSession.getResultHash());

			if (null == vplmInstanceEntity) {

				vplmInstanceEntity = VPMUtil.createVPMReferenceInstance(vplmIntegSession, vplmConnection, refrE,childRef,instNumber, headerInfo,vplmIntegSession.getResultHash());
				
                // set TreeOrder or FindNumber when the custom derived-from attribute has a value
                String customDerivedFromAttrName = VPLMIntegrationEnvVariable.getCustomDerivedFromAttribute(vplmIntegSession.getContext());
		        // Tree order is set right after creation only when a custom derived-from attribute
		        // is configured and the connection holds a non-empty value for it.
		        if (null != customDerivedFromAttrName) {
		            String derivedFormObjectId = vplmConnection.getAttributeValue(customDerivedFromAttrName);
		            if (null != derivedFormObjectId && !derivedFormObjectId.isEmpty()) {
						Map<PLMxRefInstanceEntity, String> treeOrderValues = new Hashtable<>(0);
						// The ordering value is read from the connection's own mapping and keyed
						// by the new instance, so the map holds at most this one instance.
						getTreeOrderValueFromEBOM(vplmIntegSession, vplmConnection, new VPLMBusConnection(vplmIntegSession.getContext(), vplmInstanceEntity, 1), vplmInstanceEntity, treeOrderValues);
						// Passes null for the entity-to-connection map, unlike synchronize.
						updateTreeOrder(vplmIntegSession.getContext(), vplmIntegSession.getResultHash(), vplmIntegSession.getCoreModelerSession(), treeOrderValues, null, vplmConnection);
						// VPLM control is refreshed after the tree-order change, and only for
						// instances that are under VPLM control.
						if (vplmInstanceEntity.isVPLMControlled()) {
							vplmIntegSession.getUtilityModeler().updateVPLMControl(vplmIntegSession.getContext(), vplmInstanceEntity);
						}
		            }
		        }
		        
				
				// Only newly created instances advance the running number.
				maxInstanceNumber++;

				// Add success report for instance creation
				VPLMBusObject vplmFromObject = new VPLMBusObject(vplmIntegSession.getContext(),refrE,0);
				VPLMBusObject vplmToObject = new VPLMBusObject(vplmIntegSession.getContext(),childRef,0);
				
				vplmIntegSession.getReporter().addMessageToReport(vplmIntegSession.getContext(), 
						vplmIntegSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AddToStructure", 
						new Object[] { vplmToObject,vplmFromObject });

				String logicalType = vplmInstanceEntity.getPLMType();

				// Keeps the text after the first "/", so "A/B" gives "B". With no "/", indexOf
				// returns -1 and the whole type is kept.
				String basicType = logicalType.substring(logicalType.indexOf("/")+1);

				vplmIntegSession.getReporter().setSyncCounters("Relationship created",basicType,1);
				vplmIntegSession.getReporter().incrNumCreated();
			}
			// Effectivity is handled for both reused and newly created instances, and its status
			// is ignored.
			updateEffectivityExpression(vplmIntegSession.getContext(), vplmIntegSession.getCoreModelerSession(), vplmConnection, vplmInstanceEntity, vplmIntegSession.getResultHash());
		}
		
		return maxInstanceNumber;
		
	}
	
	/**
	 * Returns null when post attachment is inactive or no existing instance is found. Otherwise it
	 * transfers control of the found instance, reports it as added to the structure, and registers
	 * it as a new synchronization connection under vplmConnection.
	 */
	private PLMxRefInstanceEntity checkExistingInstanceForPostAttachment(VPLMIntegCollaborationSession vplmIntegSession, VPLMBusConnection vplmConnection, PLMxReferenceEntity vplmParentReference, @SuppressWarnings("rawtypes") Map resultHash) throws VPLMIntegException {
		PLMxRefInstanceEntity vpmInstance = null;
		if(VPLMIntegParamObject.isPostAttachmentActive()){
			VPLMBusConnection vplmIntegVPMInstanceConn = VPLMIntegPostAttachmentUtil.getExistingVPMInstance(vplmIntegSession, vplmConnection, vplmParentReference,true, resultHash);

			// Transfer control of the existing instance
			if(vplmIntegVPMInstanceConn != null){
				List<VPLMBusConnection> instanceVPMCnxList = Arrays.asList(vplmIntegVPMInstanceConn);

				VPLMIntegPostAttachmentUtil.transferControlOfInstances(instanceVPMCnxList);
	
				vpmInstance = 	(PLMxRefInstanceEntity)vplmIntegVPMInstanceConn.getHandlerForVPM(vplmIntegSession.getCoreModelerSession());
	
				VPLMBusObject fromObject = new VPLMBusObject(vplmIntegSession.getContext(), vplmParentReference,0);
				
				// The report names the instance's reference, not the instance itself, as the
				// object added.
				VPLMBusObject toObject = new VPLMBusObject(vplmIntegSession.getContext(),  vpmInstance.getReference() ,0);
	            
				vplmIntegSession.getReporter().addMessageToReport(vplmIntegSession.getContext(), 
					    vplmIntegSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AddToStructure", 
					    new Object[] { toObject,fromObject });
			
			}
		}
		
		if(vpmInstance != null){
			// The relation name comes from the connection's own basic type. It can be null if no
			// mapping exists, and is passed on as is.
			String enoRelName = vplmIntegSession.getParamObject().getMappingRelationForRel(vplmIntegSession.getContext(), vplmConnection.getBasicTypeName(), true);
			VPLMIntegSynchronizationCnxInfo chiInfo = new VPLMIntegSynchronizationCnxInfo(vpmInstance,enoRelName);
			
			VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(resultHash, 
					vplmConnection,chiInfo);
		}
		
		return vpmInstance;
	}
	
	/**
	 * Update the effectivity of the relationship between occurrence instances.
	 * This method is not implemented for EBOM.
	 * @param context
	 * @param plmSession
	 * @param vplmChildLink
	 * @param vplmInstance
	 * @param resultHash
	 * @return the failure status of the update between false(for Success ) and true (for failure)
	 * @throws VPLMIntegException 
	 */
	protected boolean updateEffectivityExpression(Context context, PLMCoreModelerSession plmSession, VPLMBusConnection vplmChildLink,PLMxRefInstanceEntity vplmInstance,@SuppressWarnings("rawtypes") Map resultHash) throws VPLMIntegException{
		// No effectivity work at this level. It returns false, which callers read as success.
		return false;
	}	

    /**
     * Update the tree order of the occurrence instances.
     * 
     * @param context
     * @param resultHash
     * @param plmSession
     * @param vplmInstances
     * @param entityConections
     * @param vplmChildLink
     * @return the result of VPMUtil.updateTreeOrder
     * @throws VPLMIntegException
     */
	@SuppressWarnings("rawtypes")
	protected int updateTreeOrder(Context context, Map resultHash, PLMCoreModelerSession plmSession,
	        Map<PLMxRefInstanceEntity, String> vplmInstances, Map<PLMxRefInstanceEntity, VPLMBusConnection> entityConections, VPLMBusConnection vplmChildLink) throws VPLMIntegException {
        // Delegates with the extra trailing argument set to null; the returned count is not used
        // by synchronize or publish.
        return VPMUtil.updateTreeOrder(context, resultHash, plmSession, vplmInstances, entityConections, vplmChildLink, null);
    }
	    
	/**
	 * Not supported.
	 */
	@Override
	public Hashtable publish(VPLMIntegCollaborationSession session,
			VPLMBusObject fromObject, VPLMBusObject toObject,Set<VPLMBusConnection> childConnectionSet,
			int maxInstNum, VPLMBusObject fromVPLMObject, VPLMBusObject toVPLMObject)
			throws VPLMIntegException {
		// Throws the unchecked UnsupportedOperationException, not VPLMIntegException, so callers
		// catching only the declared exception will not catch it.
		throw new UnsupportedOperationException("Not supported.");
	}
	
	/**
	 * Not supported.
	 */
	@Override
	public void synchronize(VPLMIntegCollaborationSession session,
			Map<VPLMBusConnection, Set<VPLMBusConnection>> connectionsByParent,
			VPLMBusObject ecProxy) throws VPLMIntegException {
	    // Same unchecked exception as the publish overload above, for the variant that takes an EC
	    // proxy.
	    throw new UnsupportedOperationException("Not supported yet.");
		
	}
	

	/********************************** Private methods **********************************/


	private void getTreeOrderValueFromEBOM(VPLMIntegCollaborationSession vplmIntegSession, VPLMBusConnection vplmChildLink, VPLMBusConnection vplmParent, PLMxRefInstanceEntity vplmInstance, Map<PLMxRefInstanceEntity, String> treeOrders)
		    throws VPLMIntegException {

		// The same trace text marks both entry and exit of this method.
		VPLMIntegTraceUtil.trace(vplmIntegSession.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.getTreeOrderValueFromEBOM");

		VPLMIntegParamObject paramObject = vplmIntegSession.getParamObject();
		// Unlike updateAttributes, both the mapping list and the structure type come from the
		// child link rather than from the parent.
		List<VPLMIntegAttributeMapInfo> listAttrMappingInfo = paramObject.getAttributeMappingForRel(vplmIntegSession.getContext(), vplmChildLink.getBasicTypeName(), true);

		String findNumberAttr = StructureTypes.getStructureType(vplmIntegSession.getContext(), vplmIntegSession.getParamObject(), vplmChildLink.getBacksideObject())  
		        .equals(StructureTypes.FTR) ? DomainConstants.ATTRIBUTE_FIND_NUMBER : "TreeOrder";
		for (VPLMIntegAttributeMapInfo attrMappingInfo : listAttrMappingInfo) {

		    // Only the ordering mapping is read here. If none matches, treeOrders stays empty and
		    // updateTreeOrder receives an empty map.
		    if (attrMappingInfo.getFromAttributeName().equals(findNumberAttr)) {
		        treeOrders.put(vplmInstance, attrMappingInfo.getMappedValue(vplmIntegSession.getContext(), vplmChildLink));
		    }
		}

		VPLMIntegTraceUtil.trace(vplmIntegSession.getContext(), "VPLMIntegNavRelSynchronizerAdapterENG.getTreeOrderValueFromEBOM");
	}
	
}
