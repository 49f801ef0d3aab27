/*
 * Mirrors a Part clone on the product side. For each cloned Part it finds the source Product,
 * clones that Product, moves the Part's collaboration link from the source Product to the clone,
 * and pairs the clone's instances with the Part's connections. If no Product is returned for a
 * Part, the Part is queued for plain reference creation, followed by instance creation for its
 * visible connections. execute fills the per-operation sets, the part-to-product map and the
 * connection-to-instances map, and postProcessOperation must follow on the same handler to write
 * synchronization connections, expand the collab cache and apply VPM control. In struct-collab
 * mode (isStructCollabCall) the in-memory collab objects are read and updated; otherwise the
 * mapped database objects are used.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegENGCloneObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler {

	/** Set of collab objects for Products to be cloned. */
    private Set<INavBusCollabObject>toCloneProductCollabObjs = null;
	/** Set of collab objects for cloned Products  */
    private Set<INavBusCollabObject>clonedProductCollabObjs   =null;
    /** List of Ids of cloned products */
    private List<String> clonedProductIdList = null;
    /** Set of collab objects for Parts to be cloned */
    private Set<INavBusCollabObject>originalPartCollabObjs       =null;
    /** Set of collab objects for cloned Parts  */
    private Set<INavBusCollabObject>clonePartCollabObjs = null;
    /** List of Ids of clone parts */
    private List<String> toClonePartIds = null;
    
    @Override
    public void init(Context context) throws VPLMIntegException, MatrixException {
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCloneObjOpSynchHandler.init");
    	super.init(context);
    	// Cleared after super.init so that only the part-to-product pairs recorded by
    	// performCloneOperation during this operation reach manageVPMControl in
    	// postProcessOperation.
    	infoWebBusObjVPMBusObjMap.clear();
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCloneObjOpSynchHandler.init");
    }

    /**
     * Creates the corresponding Products and collaboration links 
     * between cloned Part and Product
     * @param ctxData : not used
     * @param toClonePartIds : list of cloned part to create the corresponding products for
     * @param operationName : not used
     * @param operationContext : not used
     * @throws VPLMIntegException
     * @throws MatrixException
     */
    @SuppressWarnings("unused")
	@Override
    public void execute(Map<String,String> ctxData,List<String> toClonePartIds,String operationName, Map<String,Object> operationContext) throws VPLMIntegException, MatrixException {

    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCloneObjOpSynchHandler.execute");
       
    	// The working sets are recreated on every call and sized to the part count.
    	// postProcessOperation reads clonedProductCollabObjs, clonePartCollabObjs and
    	// toClonePartIds, so execute must have run first on this handler; otherwise those fields
    	// are null and the struct-collab branch there fails.
    	toCloneProductCollabObjs       = new HashSet<>(toClonePartIds.size());
    	clonedProductCollabObjs        = new HashSet<>(toClonePartIds.size());
    	clonedProductIdList            = new ArrayList<>(toClonePartIds.size());
        originalPartCollabObjs         = new HashSet<>(toClonePartIds.size());
        clonePartCollabObjs            = new HashSet<>(toClonePartIds.size());
        this.toClonePartIds            = toClonePartIds;

    	// to manage clone on instances collaboration
    	Map<VPLMBusObject, Set<VPLMBusConnection>> expandedCloneWithConnections = null;
    	// New Product after clone..
        INavBusObject navBusCloneForProduct = null;

        // Set for each cloned part: true when that part has instances below it
        boolean bIsDataOfInstancePresent=false;
        // Always true here, so managePartSpecifications removes each cloned Part's link to the
        // source Product before registering the link to the clone.
        boolean bProvideRemoveOnceDone       = true ;

        try {
        	// toCreatePartIds collects ADK ids of parts needing a new reference.
        	// toCollaborateInstance collects ADK ids of connections whose instances are created
        	// only after all references exist.
        	List<String> toCreatePartIds = new ArrayList<>();
        	List<String> toCollaborateInstance = new ArrayList<>();
        	// Each part goes through lookup, expansion, clone and remap completely before the next
        	// part starts.
        	for (String partId : toClonePartIds) {
        		// Create VPLMBus object to navigate
        		VPLMBusObject clonedPart = new VPLMBusObject(context, partId);

        		// For Multi collab Space environment
        		checkMultiCollabSpaceSync(context, clonedPart);

        		//Getting the product to clone from cache
        		VPLMBusObject productToBeCloned            = null;
        		// Both are passed as null. Java passes references by value, so the lookups that
        		// getproductTobeCloned assigns to its parameters do not come back here, and
        		// struct-collab mode fetches them again below.
        		INavBusCollabObject productToBeClonedCollabObjInCache = null;
        		INavBusCollabObject clonedPartCollabObjInCache = null;
        		// In struct-collab mode this call also records the cloned Part, its original Part
        		// and the source Product in the handler's sets, and expands each of them with
        		// instance data.
        		productToBeCloned                          = getproductTobeCloned(context,clonedPart,productToBeClonedCollabObjInCache, clonedPartCollabObjInCache, bProvideRemoveOnceDone);
        		
        		// To manage instance clone: loop on connections on source object before clone operation as connection are removed
        		expandedCloneWithConnections = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, this.paramObject,clonedPart, true, true,null,null,null);
        		// The flag is recomputed for each part of the loop.
        		bIsDataOfInstancePresent = !expandedCloneWithConnections.isEmpty();
        		//Create the new product
    			if(null != productToBeCloned) {

        			// Clone of Product.
        			if(MdNavBusCollabFactory.isStructCollabCall(context)){
            			// Both entries are looked up by basic type and physical id.
            			// performCloneOperation then clones the cached Product entry, and
            			// managePartSpecifications retargets the cached Part entry.
            			productToBeClonedCollabObjInCache = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, productToBeCloned.getBasicTypeName(), productToBeCloned.getIdPhysical());            			
            			clonedPartCollabObjInCache        = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, clonedPart.getBasicTypeName(), clonedPart.getIdPhysical());
            		}

        			// Returns the new Product as a navigation object. Wrapping it as a
        			// VPLMBusObject on the next line gives the database view used by the
        			// specification, remap and thumbnail steps.
        			navBusCloneForProduct = performCloneOperation(context, clonedPart, productToBeCloned, clonedPartCollabObjInCache, productToBeClonedCollabObjInCache);
        			VPLMBusObject clonedProduct = new VPLMBusObject(this.context, navBusCloneForProduct);
        			// Manage specification and collaboration
        			managePartSpecifications(context, clonedPart, productToBeCloned,clonedPartCollabObjInCache,productToBeClonedCollabObjInCache, clonedProduct, bProvideRemoveOnceDone);
            		// Outside struct-collab mode the clone's instances are paired here against the
            		// database expansion. In struct-collab mode, instance collaboration is left to
            		// manageAutoCreatedInstanceCollaboration in postProcessOperation.
            		if (!MdNavBusCollabFactory.isStructCollabCall(context)){            		
        				remapInstancesAndEBOMs(context, clonedProduct, expandedCloneWithConnections, bIsDataOfInstancePresent);
            		}
        			publishPostProcessingLWC(context, this.paramObject, clonedPart, navBusCloneForProduct, this.operatnSyncDataTable);
                	if (!MdNavBusCollabFactory.isStructCollabCall(context)){            		
        			processThumbnail(context, clonedProduct, clonedPart, this.operatnSyncDataTable,this.reporter);
                	}

        		} else {
        			// Without a source Product the part gets a new reference instead of a clone.
        			// When it has children, their missing references and visible connections are
        			// queued as well.
        			toCreatePartIds.add(partId);
        			// To manage on instances being also collaborated if source one is
        			if (bIsDataOfInstancePresent) {
        				updateListOfPartandEBOMToCollaborate(expandedCloneWithConnections, toCreatePartIds, toCollaborateInstance);
        			}
        		}
        	}
        	// References are created in one batch after the loop, and the synchronization
        	// connections registered so far are written straight away.
        	if (null != toCreatePartIds && !toCreatePartIds.isEmpty()) {
        		createReferences(toCreatePartIds);
        		VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, this.operatnSyncDataTable);
        	}
        	// Done after other operations as createInstance method changes some of objects context 
        	if(null != toCollaborateInstance && !toCollaborateInstance.isEmpty()) {
        		collaborateEBOMs(toCollaborateInstance);
        	}
        } catch(Exception e) {
        	// Any failure, including a VPLMIntegException, is printed and rethrown wrapped in a
        	// new VPLMIntegException, so callers get that type from this path.
        	e.printStackTrace();
        	throw new VPLMIntegException(e);
        }		    
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCloneObjOpSynchHandler.execute");

    }

    /**
     * for all info processed in operation execution to avoid overriding
     * @throws VPLMIntegException 
     */
    @Override
    public void postProcessOperation() throws VPLMIntegException{
    	VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGCloneObjOpSynchHandler.postProcessOperation");
    	// Writes the connections registered during execute, such as each cloned Part's link to its
    	// cloned Product and the pairings of original connections with Product instances.
    	VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context,this.operatnSyncDataTable);
    	if(MdNavBusCollabFactory.isStructCollabCall(context)){
            try {
        		// The IS_IN_CLONE_SYNC custom data marks the context while auto-created instances
        		// are collaborated. The finally block removes it even when that step throws.
        		context.setCustomData("IS_IN_CLONE_SYNC", "true");
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
        	try {
        	// Manage instance auto creation
        	VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(context, toClonePartIds, this.reporter, this.infoWebBusConnVPMBusConnMap);
        	} finally {
            try {
        		context.removeFromCustomData("IS_IN_CLONE_SYNC");
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
        	}
        	// Alignment for the product
            Set<INavBusCollabObject> immutablePartIds = new HashSet<>(clonedProductCollabObjs.size());
            immutablePartIds.addAll(clonedProductCollabObjs);
        	VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context,this.paramObject,immutablePartIds);
        	
        	Set<INavBusCollabObject> immutablePCollabPartIds = new HashSet<>(clonePartCollabObjs.size());
        	immutablePCollabPartIds.addAll(clonePartCollabObjs);
        	VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context,this.paramObject,immutablePCollabPartIds);
    	}
       // Runs in both modes. It consumes the part-to-product map filled by performCloneOperation
       // and the connection-to-instances map filled by remapInstancesAndEBOMs or by the
       // auto-created instance step.
       VPLMJSynchUtils.manageVPMControl(context,this.infoWebBusObjVPMBusObjMap,this.infoWebBusConnVPMBusConnMap,this.paramObject);

	   VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGCloneObjOpSynchHandler.postProcessOperation");

    }

    /**
     * Resolves the source Product of a cloned Part. Outside struct-collab mode it is the Product
     * mapped to the cloned Part itself. In struct-collab mode it is the first target node of the
     * Part the clone derives from. If neither gives a Product, the Product mapped to the clone's
     * original object is tried, and an error naming both parts is thrown when that lookup also
     * fails.
     */
    private VPLMBusObject getproductTobeCloned(Context context,VPLMBusObject clonedPart,INavBusCollabObject clonedProductCollabObjInCache, INavBusCollabObject clonedPartCollabObjInCache,boolean bProvideRemoveOnceDone) throws VPLMIntegException {
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.getproductTobeCloned Part to be cloned is "+clonedPart.toString());

    	VPLMBusObject productTobeCloned = null;

    	// Cache Context: find product -> clonedPart is specified by the cache..
    	if(!MdNavBusCollabFactory.isStructCollabCall(context)){
    		productTobeCloned = VPLMxIntegrationUtilities.getMappedObjectBO(this.context,clonedPart);
    	} else {
    		// The clone Part's cache entry is recorded in clonePartCollabObjs for
    		// postProcessOperation and is also used to reach its origin through getDerivedFrom.
    		clonedPartCollabObjInCache = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, clonedPart.getBasicTypeName(), clonedPart.getIdPhysical());
    		
    		this.clonePartCollabObjs.add(clonedPartCollabObjInCache);
    		
    		INavBusCollabObject originaClonePartCollabObj =	clonedPartCollabObjInCache.getDerivedFrom();
    		
    		this.originalPartCollabObjs.add(originaClonePartCollabObj);
    		
    		// Expand Instance of Original Part from which to clone.
    		Set<INavBusCollabObject> immutableDerivedPartCollabIdToExpand = new HashSet<>();
    		immutableDerivedPartCollabIdToExpand.add(originaClonePartCollabObj);
    		// The original Part is expanded before its target nodes are read. Index 0 of that list
    		// is taken as the source Product, so the original must have at least one target node
    		// or get(0) throws.
    		VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context,this.paramObject,immutableDerivedPartCollabIdToExpand);

    		List<INavBusCollabObject> targetProOriginalObj = originaClonePartCollabObj.getTargetNodes();
    		clonedProductCollabObjInCache                = targetProOriginalObj.get(0);
    		this.toCloneProductCollabObjs.add(clonedProductCollabObjInCache);

    		// Expand Instance of Clone from which to clone.
    		Set<INavBusCollabObject> immutableproductCollabObjs = new HashSet<>();
    		immutableproductCollabObjs.add(clonedProductCollabObjInCache);
    		// The source Product is expanded too, so its instance data is loaded before
    		// performCloneOperation clones it.
    		VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context,this.paramObject,immutableproductCollabObjs);
    		
    		// get VPM object.
    		productTobeCloned = new VPLMBusObject(this.context,clonedProductCollabObjInCache.getOxid().getPhysicalid());


    	}

    	if (null == productTobeCloned) {
    		int count=0;
    		// Fallback through the clone's original object: a clone with no mapping of its own
    		// still reuses the Product collaborated with the Part it was copied from.
    		VPLMBusObject originalPart =    MatrixUtil.getCloneOriginalObject(clonedPart);
    		productTobeCloned = VPLMxIntegrationUtilities.getMappedObjectBO(context,originalPart);

    		if (null == productTobeCloned) {
        		throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(this.context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.OriginObjectNotCollaborated", new Object[]{originalPart, clonedPart}));
        	}
    	}    	

    	VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.getproductTobeCloned Product to be cloned is "+productTobeCloned.toString());
    	return productTobeCloned;
    }

    /**
     * Clones the source Product through the collaboration modeler service, links the clone into
     * the collab cache when the cache is ready, reports it, records the part-to-product pair and
     * copies the Part's attributes onto the new Product.
     */
    private INavBusObject performCloneOperation(Context context, VPLMBusObject clonedPart,VPLMBusObject productToBeCloned,INavBusCollabObject clonedPartCollabObjInCache,INavBusCollabObject productToBeClonedCollabObjInCache) throws VPLMIntegException, CommonWebException {
	
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.performCloneOperation Product to be cloned is "+productToBeCloned.toString());
	
    	INavBusObject createNavBusObject = null;
	    //Get the type name
	    String typeProduct       = productToBeCloned.getBasicTypeName();
	    
	    //Check wether the Auto Name Series is activated
	    boolean isAutoNameActivated =    this.paramObject.isAutoNameSeriesActive(true);
	    
	    //Creation of a new navigation object
    	if(MdNavBusCollabFactory.isStructCollabCall(context)){
    		// In struct-collab mode the cached collab object of the source Product is itself the
    		// object handed to cloneObjects. Otherwise a navigation object is built from the
    		// Product's ADK handler.
    		createNavBusObject = productToBeClonedCollabObjInCache;
    	} else {
    		createNavBusObject = (INavBusObject) NavigationServicesProvider.getNavBusProvider().createNavBusObject(this.context, productToBeCloned.getHandlerForADK());
    	}
	    	    
	    IInternalCollaborationModelerServicesAbstraction iCMMServicesAbstraction = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, createNavBusObject);
		
		//Create output and input parameter
		Hashtable inputParam = new Hashtable ();
		
		Boolean autoNameOptionActive = Boolean.valueOf(isAutoNameActivated);
		// PARAM_AUTONAME carries the Auto Name Series setting into cloneObjects, so the clone may
		// be named from that series.
		inputParam.put("PARAM_AUTONAME", autoNameOptionActive);
		
		Hashtable<String,String> outputParam = new Hashtable<>();
		
		List<INavBusObject> lObjectToClone = new ArrayList<>();
		List<String> valueToStore = new ArrayList<>();
		lObjectToClone.add(createNavBusObject);
		
		List<INavBusObject> l_clonedObjectstemp = iCMMServicesAbstraction.cloneObjects(context, lObjectToClone, inputParam, outputParam);
		
		// Exactly one object is sent, and the first returned entry is taken as its clone.
		INavBusObject clonedNavBusObject = l_clonedObjectstemp.get(0);
		
		VPLMIntegTraceUtil.trace(context, "VPLMJIntegENGCloneObjOpSynchHandler.executeCloneObjLWC Source Part cloned : "+clonedPartCollabObjInCache+" Product clonedcTarget  :  "+ clonedNavBusObject);
		
    	// Once the struct cache is ready, the clone gets its own collab object. It is recorded in
    	// clonedProductCollabObjs and clonedProductIdList, expanded with instance data, and marked
    	// as derived from the source Product's entry, mirroring the Part-side getDerivedFrom link
    	// that getproductTobeCloned follows.
    	if(MdNavBusCollabFactory.isStructCacheReady(context)){
    		INavBusCollabObject clonedProductCollabObjInCache = MdNavBusCollabFactory.createNavBusCollabObject(context, clonedNavBusObject);
    		this.clonedProductCollabObjs.add(clonedProductCollabObjInCache); 
    		this.clonedProductIdList.add(clonedProductCollabObjInCache.getOxid().getPhysicalid());

    		Set<INavBusCollabObject> immutableClonedCollabObjInCache = new HashSet<>();
    		immutableClonedCollabObjInCache.add(clonedProductCollabObjInCache);
    		VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context,paramObject,immutableClonedCollabObjInCache );
    		clonedProductCollabObjInCache.setDerivedFrom(productToBeClonedCollabObjInCache);
    	}

	    
	    // The clone's physical id opens it as a database object, which is used for the report, the
	    // part-to-product map and the attribute copy.
	    String clonedNavObjPID = ((IOxIdentifiable)clonedNavBusObject).getOxid().getPhysicalid();
	    VPLMBusObject clonedGenericObject =  new VPLMBusObject(this.context, clonedNavObjPID);
	    
	    //Success Report
	    if(null != clonedNavBusObject){
	    	// Counts one processed object and one "Object clone created" under the source
	    	// Product's type.
	    	setCurrentIDStructCollabReport(context,  clonedPartCollabObjInCache);
	    	this.reporter.incrNumProcessed();
	    	this.reporter.setSyncCounters("Object clone created", typeProduct, 1);
	    	this.reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Clone", new Object[]{productToBeCloned, clonedGenericObject});
	    }
	    // Pairs the cloned Part with its new Product. postProcessOperation passes this map to
	    // manageVPMControl.
	    this.infoWebBusObjVPMBusObjMap.put(clonedPart, clonedGenericObject);
	    
	    // Attributes of the cloned Part are copied onto the new Product reference once the clone
	    // exists.
	    VPLMJSynchUtils.copyAttributestoVPMReference(this.context, this.paramObject, clonedPart, clonedGenericObject, this.operatnSyncDataTable,this.reporter,false);
	   
	    VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.performCloneOperation cloned product is "+clonedGenericObject.toString());
	    return clonedNavBusObject;
    }
    
    
    /**
     * Moves the cloned Part's collaboration from the source Product to the cloned Product: in the
     * database link, in the cache target nodes and in the pending synchronization connections.
     */
    private void managePartSpecifications(Context context, VPLMBusObject clonedPart,VPLMBusObject productToCloned,INavBusCollabObject clonedPartCollabObjInCache,INavBusCollabObject productToBeClonedCollabObjInCache, VPLMBusObject clonedProduct, boolean bProvideRemoveOnceDone) throws VPLMIntegException  {
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.managePartSpecifications for Object "+clonedProduct.toString());
        // The relationship name comes from the mapping for the Part's type. The same name is used
        // both to drop the old link and to register the new one.
        Map<String , Object> relTypeAndPolicyInfoMap = (Map) this.paramObject.getMappedTypeRelationAndPolicyInfo(this.context, true, clonedPart, null, null);
        String relName = (String) relTypeAndPolicyInfoMap.get("RELATIONSHIP_NAME");

        if(bProvideRemoveOnceDone){
        	// Drops the cloned Part's outgoing link to the source Product, so that once the new
        	// link is registered the Part is not linked to both Products.
        	clonedPart.removeOutgoingRelatedEntity(relName, productToCloned);
        }

        // Master spec processing.
        if(MdNavBusCollabFactory.isStructCacheReady(context)){
    		// The cloned Product's collab object was created by performCloneOperation under the
    		// same cache-ready condition, so this lookup by type and physical id finds it.
    		INavBusCollabObject  clonedProductCollabObjInCache = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, clonedProduct.getBasicTypeName(), clonedProduct.getIdPhysical());

            if (null != clonedPartCollabObjInCache.getTargetNodes()){
              	// The source Product is taken out of the Part's target nodes before the clone is
              	// set as target.
              	clonedPartCollabObjInCache.getTargetNodes().remove(productToBeClonedCollabObjInCache);
        	}

        	// must be last to have clonedProductCollabObjInCache.. i.e. when json connections are setup in MemPool collab object must be present.
        	clonedPartCollabObjInCache.setTargetNodes(clonedProductCollabObjInCache);
    	}

	    //Connect the Used_In relation for the clone
	    VPLMIntegCollaborationCnxInfo mycollabObj = new VPLMIntegCollaborationCnxInfo(clonedProduct, relName);

	    //Has to be done to store the expected relationship due to multiple version of sub-component
	    VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(this.operatnSyncDataTable, clonedPart, mycollabObj);
	    
    	VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.managePartSpecifications ....");

    }
    
    /**
     * Pairs instances under the cloned Product with the cloned Part's connections. If the Part has
     * no children, connections under the Product are pruned. Otherwise each child of the Part is
     * matched to its mapped object among the Product's children, and each of its visible
     * connections takes as many Product instances as its Quantity allows.
     */
    private void remapInstancesAndEBOMs(Context context,VPLMBusObject clonedProduct, Map<VPLMBusObject, Set<VPLMBusConnection>>expandedCloneWithConnections, boolean bIsDataOfInstancePresent) throws VPLMIntegException {
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.remapInstancesAndEBOMs remap instances below "+clonedProduct.toString());

    	// Keys are the cloned Product's children, and values are the connections to each of them.
    	Map<VPLMBusObject, Set<VPLMBusConnection>> expandedProductConnections = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(this.context,this.paramObject,clonedProduct,false,true,null,null,null);
    	Set<VPLMBusObject> expandedCloneIds = expandedProductConnections.keySet();

    	if(!bIsDataOfInstancePresent){
    		for (VPLMBusObject instanceId : expandedCloneIds){// get list of instance
    			Set<VPLMBusConnection> connections = expandedProductConnections.get(instanceId);
    			for (VPLMBusConnection connId : connections) {
    				// Kept only when the child object is not VPM controlled and the connection is
    				boolean bKeepConnection = !VPMUtil.isVPMControlledObject(this.context, connId.getBacksideObject())
    						&& VPMUtil.isVPMControlledConnection(this.context,paramObject,connId);
    				if(!bKeepConnection){
    					// With no children under the Part, every connection under the cloned
    					// Product that fails the keep test is deleted, so only connections passing
    					// it stay under the clone.
    					connId.delete();
    				}
    			}
    		}
    	} else {
    		// Each child of the cloned Part is mapped to its product-side object and matched by
    		// equals against the cloned Product's children. Only a match gets its connections
    		// paired with instances.
    		for (VPLMBusObject clonedObj : expandedCloneWithConnections.keySet()){
    			/*Get corresponding TNR to clonedObjWO*/
    			VPLMBusObject clonedObj_MAPPED_TO_VORIGINAL = VPLMxIntegrationUtilities.getMappedObjectBO(this.context,clonedObj);
    			if(null== clonedObj_MAPPED_TO_VORIGINAL ) {
    				// Not mapped: nothing to remap
    				continue;
    			}

    			// For each expanded Clone Object corresponding to reference object as key
    			for (VPLMBusObject expandedCloneKey : expandedCloneIds){
    				// if is equal to mapped to original (ie : ref of clone)
    				if (clonedObj_MAPPED_TO_VORIGINAL.equals(expandedCloneKey)){
    					int count = 0;
    					/*Get the connection of that instances Original*/
    					Set<VPLMBusConnection> originalConnexions = expandedCloneWithConnections.get(clonedObj);
    					/*Update Instance of the expandedProduct*/
    					Set<VPLMBusConnection> clonedproductInstances = expandedProductConnections.get(expandedCloneKey);
    					// A single iterator is shared by all original connections of this child.
    					// Each unit of a visible connection takes the next Product instance. Once the
    					// instances run out, the remaining connections get an empty list.
    					Iterator<VPLMBusConnection> cloneProductInsItr = clonedproductInstances.iterator();

    					int qtyRelAttr = 0;
    					/*Loop on the connection of that source ID instance*/
    					List<VPLMBusConnection>instancesList = null;
    					for (VPLMBusConnection originalConn : originalConnexions) {
    						instancesList = new ArrayList<>();
    						// Instances will be created when processing mapping
    					    if (VPLMJOperationSyncUtil.isRelVisibleToOtherSide(context,originalConn) == false) {	
    					        continue;
    					    }
    						String qtyAttrVal = originalConn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
    						// The Quantity read from the connection may be replaced by
    						// resetQtyValueIfUOMValueNotEach before it is used.
    						String quantityValue = resetQtyValueIfUOMValueNotEach(this.context,originalConn, qtyAttrVal);

    						// The value is parsed as a double and truncated: "3.0" gives 3 and
    						// "2.7" gives 2. Null or empty gives 0, so no instance is taken. A
    						// non-numeric value throws NumberFormatException.
    						qtyRelAttr = (int)Double.parseDouble((null != quantityValue && !quantityValue.isEmpty())?quantityValue:"0");

    						int phantomMultiplier =1;
    						VPLMBusConnection clonedConnx;
    						// Example: original connections with Quantity 2 and 3 and four Product
    						// instances. The first connection gets two instances and the second
    						// gets the remaining two, because the loop ends when the shared
    						// iterator is exhausted.
    						for (int i = 0; i < qtyRelAttr/phantomMultiplier && cloneProductInsItr.hasNext(); i++) {
    							clonedConnx = cloneProductInsItr.next();
    							VPLMBusObject phantomToCreate = clonedConnx.getBacksideObject();
    							//If Phantom Instance in Stop replication : special case
    							if (VPLMJOperationSyncUtil.isPhantomInVPLMi3dx(this.context, phantomToCreate)) {
    								// The multiplier is read from the instance just taken, and the
    								// loop bound is re-evaluated only on the next pass. That
    								// instance is therefore always kept, and the new bound applies
    								// from then on.
    								phantomMultiplier = VPLMIntegRelationshipSyncAdapter.getPhantomMultiplier(this.context, this.paramObject, clonedProduct, clonedConnx, expandedCloneKey, null);
    							}
    							// Integer division. For example, a Quantity of 4 with a phantom
    							// multiplier of 2 takes two instances. A multiplier
    							// of 0 would throw ArithmeticException.
    							String mappingRelationship = this.paramObject.getMappingRelationForRel(this.context,originalConn.getBasicTypeName(),true);
    							VPLMIntegCollaborationCnxInfo collab = new VPLMIntegCollaborationCnxInfo(clonedConnx,mappingRelationship);
    							// Registers the pairing of the original connection with this
    							// Product instance under the relationship mapped for the
    							// connection's type. createOrUpdateSynchronizationCnxs writes it
    							// later.
    							VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(this.operatnSyncDataTable, originalConn, collab);
    							instancesList.add(clonedConnx);
    						}
    						this.infoWebBusConnVPMBusConnMap.put(originalConn, instancesList);
    					}
    				}

    			}
    		}
    	}    	
    	VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.remapInstancesAndEBOMs ");
    }
    
    /**
     * Queues what a clone without a source Product needs: the ADK id of each child of the Part
     * that has no mapped object, and the ADK id of each visible connection, for later reference
     * and instance creation.
     */
    private void updateListOfPartandEBOMToCollaborate(Map<VPLMBusObject, Set<VPLMBusConnection>>expandedCloneWithConnections, List<String> toCreatePartIds, List<String> toCollaborateEBOM) throws VPLMIntegException {
    	VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.updateListOfPartandEBOMToCollaborate ");
    	for (VPLMBusObject busObj : expandedCloneWithConnections.keySet()) {
    		// Create part needed.
    		VPLMBusObject  webBusObject = VPLMxIntegrationUtilities.getMappedObjectBO(this.context,busObj);
    		// The contains check keeps each child id only once, even when the id is already queued
    		// as a selected part or shared by several cloned parts.
    		if (null == webBusObject && !toCreatePartIds.contains(busObj.getIdForADK())) {
    			toCreatePartIds.add(busObj.getIdForADK());
    		}
    		// create instances
    		Set<VPLMBusConnection> connections = expandedCloneWithConnections.get(busObj);
    		for (VPLMBusConnection connection : connections) {
    			// Connections not visible to the other side are left out, so collaborateEBOMs
    			// creates no instances for them.
    			if (VPLMJOperationSyncUtil. isRelVisibleToOtherSide(context,connection)== false) {	
    			        continue;
    			 }
    			toCollaborateEBOM.add(connection.getIdForADK());
    		}
    	}
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.updateListOfPartandEBOMToCollaborate ");
    }
    
    /**
     * Creates instances for each queued connection id. It runs after createReferences so the child
     * references exist first.
     */
    private void collaborateEBOMs(List<String> toCollaborateInstance) throws VPLMIntegException{
    	VPLMIntegTraceUtil.trace(context, " << VPLMJIntegENGCloneObjOpSynchHandler.collaborateEBOMs list of instances to collaborate "+toCollaborateInstance.toString());
		// Create instances
    	for (String busCon : toCollaborateInstance) {
    		VPLMBusConnection connection = new VPLMBusConnection(context, busCon);
    		String qtyAttrVal = connection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
    		String quantityValue = resetQtyValueIfUOMValueNotEach(context,connection, qtyAttrVal);
    		
    		// Quantity is truncated the same way as in remapInstancesAndEBOMs: "2.5" passes 2 to
    		// createInstances, and an empty value passes 0.
    		int qtyRelAttr = (int)Double.parseDouble((null != quantityValue && !quantityValue.isEmpty())?quantityValue:"0");
    		createInstances(connection, qtyRelAttr, false);
    	}
    	VPLMIntegTraceUtil.trace(context, " >> VPLMJIntegENGCloneObjOpSynchHandler.collaborateEBOMs");
    }
}
