/*
 * Generates and deletes the resolved product structure of an AssemblyPart. That structure is a
 * clone of the product reached from the AssemblyPart's filter, and it is linked back to the
 * AssemblyPart by a Part Specification relationship. generateResolvedProductStructure checks the
 * AssemblyPart, brings its filter to the released state and expands the product through the
 * filter's compiled form. It records a status string per PLMID in a Hashtable, compares the
 * existing projections with that table, then clones, revises, replaces and remaps, and finally
 * cleans configuration and broken connections. deleteResolvedProductStructure points projections
 * back at their original instances or deletes them, then deletes the resolved product and its
 * cloned children. Both rely on the session and utility modeler set by initialize, on the instance
 * counters and on the static flags.
 */
package com.lanvebex.vplmintegration.resolvedebom;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect;
import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.changelog.Scope;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.reconciliation.ReconciliationServices;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.PLMxNavigateRelation;
import com.lanvebex.vplm.data.PLMxObjectMaturity;
import com.lanvebex.vplm.data.interfaces.IPLMExpandFilter;
import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.itf.IVPLMAssemblyCollaborationCallback;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This class represents the factory for generating a PLM Resolved Product Structure
 */
public class VPLMIntegResolvedVPLMFactory {

    // Constants
    public static final String TO_CLONE = "TO_CLONE";
    /**
     * Status strings stored as values in the status table, keyed by PLMID. Most comparisons ignore
     * case. TO_REUSE keeps the existing reference, TO_REPLACE marks a reference that has its own
     * filter connection, and TO_CLONE puts the id into the clone list.
     */
    public static final String TO_REUSE = "TO_REUSE";
    public static final String TO_REPLACE = "TO_REPLACE";
    /**
     * Marks a child instance of a TO_CLONE reference that the filtered expansion left out. It is
     * cloned after every TO_CLONE id, so that its clone sits at the end of the returned array,
     * where cleanExtraClonedInstances deletes it.
     */
    public static final String TO_CLEAN = "TO_CLEAN";

    /**  
     * integer associated with the TO_REUSE status
     */
    public static final int TO_REUSE_STATUS = 1;
    /**  
     * integer associated with the TO_REPLACE status
     */
    public static final int TO_REPLACE_STATUS = 2;
    /**  
     * integer associated with the TO_CLONE status
     */
    public static final int TO_CLONE_STATUS = 3;
    /**  
     * integer associated with the NOT_SYNC status
     */
    public static final int NOT_SYNC_STATUS = 4;
	
    /**
     * Custo type of the relation used to link the VPLM PVS
     */
    public static final String PVS_CNX_CUSTO = "PLMWspSpecUnderWspRef";
    /**
     * Type of the relation used to link the VPLM PVS
     */
    public static final String PVS_CNX_TYPE = "PLMWspSpecUnderWspRef";

    /**
     * Custo type of the filter connection
     */
    public static final String PVS_NEW_FILTER_CNX_CUSTO = "PLMWspSpecFilter";
    /**
     * Type of the filter connection
     */
    public static final String PVS_NEW_FILTER_CNX_TYPE = "PLMWspSpecPVS";

    /**
     * EBOM relationship type
     */
    public static final String EBOM_RELATIONSHIP_TYPE = "EBOM";

    public static final String RESOLVED_SUFFIX = "Resolved";
    
    /**
     * Maturity transition names passed to shareReferences. That method applies a transition
     * repeatedly for as long as the reference's offered transitions contain it, so a transition
     * that is not offered leaves the reference unchanged.
     */
    public static final String SHARE_TRANSITION = "Share";
    public static final String SHAREWITHINPROJECT_TRANSITION = "ShareWithinProject";
    public static final String TORELEASE_TRANSITION = "ToRelease";
    public static final String DOWNGRADE_TRANSITION = "Downgrade";
    public static final String REJECT_TRANSITION = "Reject";
   
    /** maximum number of objects we log into the error message */
	final public static int MaxErrObjLines = 10 ;
    
    /** Skeleton reuse during resolved BOM generation, set from an environment variable */
    public static boolean bIsRSLV_VPLM_SKEL_REUSE = false;

    /** Set from the CustoShareTransition environment variable */
    public static boolean bIsCUSTO_SHARE_TRANSITION = false ;
    
    /** New algorithm propagating the effectivity and variant assignments to the resolved product */
    public static boolean bResolvedProductNewAlgo = false;
    
	/**
	 * Selectable that reads the filter's compiled form. Its value is placed unchanged inside
	 * x'...' in the PLMQL clause built by the inner expand filter.
	 */
	private static final String ATTR_FILTER_COMPILED_FORM = "attribute[AssemblyPartSpecReference.V_FilterCompiledForm]";
	/**
	 * Type that the target of the AssemblyPart Specification connection must have (compared
	 * ignoring case) before generation goes on. Deletion also uses it to pick that target among
	 * the related objects.
	 */
	private static final String VPLM_FILTER_TYPE = "AssemblyPartSpecReference";
	

    // Attributes
    protected PLMxIntegUtilityModeler utilityModeler = null;
    /**
     * Set by initialize, together with utilityModeler. Every method that loads entities, expands
     * or flushes goes through this session, so initialize has to run before any other public
     * method.
     */
    protected PLMCoreModelerSession session = null;
    

    /* Warning and error counters */
    protected int nbOfNIBInstance = 0;
    /**
     * nbOfNIBInstance counts entities found not to be in EBOM while statuses are computed.
     * nbOfChildPart sums the EBOM quantities of the children. virtualNumberOfProjections counts
     * mapping connections, with phantom ones weighted by their multiplier. isAssemblyPartUpToDate
     * compares these counts, and this class only ever adds to them.
     */
    protected int nbOfChildPart = 0;
    protected int virtualNumberOfProjections = 0;

    /**
     * Initializes the shared attributes of the factory
     * @param session the user PLM session
     * @throws VPLMIntegException
     */
    public void initialize(PLMCoreModelerSession session) throws VPLMIntegException {
        this.session = session;
        try {
            // The session is opened before the modeler is fetched from it. A failure in either
            // step is wrapped with its cause kept, and the environment flag below is then left
            // unchanged.
            this.session.openSession();
            utilityModeler = (PLMxIntegUtilityModeler) this.session
                .getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
        } catch (Exception e) {
            throw new VPLMIntegException("Failed to initialize modeler.", e);
        }
        // Because the flag is static, each initialize call sets it for every factory instance. It
        // becomes true only when CustoShareTransition equals true, ignoring case; an unset
        // variable gives false.
        String CustoShareTransition = System.getenv("CustoShareTransition");
        if (((null != CustoShareTransition) && 
        	("true".equalsIgnoreCase(CustoShareTransition)))) {
        	bIsCUSTO_SHARE_TRANSITION = true ;
        } else {
        	bIsCUSTO_SHARE_TRANSITION = false ;
        }
    }
    
    //
    // INNER CLASSES (only for instances)
    //
    /**
     * Inner class to filter PLMQL expand on instances in the skeleton
     *
     */
    private class VPLMIntegResolvedVPLMExpandFilter implements IPLMExpandFilter {

        /**
         * Hex text of the compiled filter, read from the filter's V_FilterCompiledForm attribute.
         * It is inserted verbatim, without checks, between x' and ' in the clause.
         */
        private String compiledBinary;
        private String assemblyPartSpecRefPLMId;

        /**
         * The argument order is the filter PLM id first and the compiled form second; both callers
         * pass them in that order.
         */
        VPLMIntegResolvedVPLMExpandFilter(String assemblyPartSpecRefPLMId, String compiledBinary) {
            this.compiledBinary = compiledBinary;
            this.assemblyPartSpecRefPLMId = assemblyPartSpecRefPLMId;
        }

        @Override
        public String toPLMQLFormat(Map parameters) {
            // With filter id F and compiled form C, the result is " CONFIG_FILTER F
            // COMPILED_FORM(x'C')". The parameters map is not read.
            return " CONFIG_FILTER " + assemblyPartSpecRefPLMId + " COMPILED_FORM(x'" + this.compiledBinary + "')";
        }
    }
    
    // End of INNER CLASSES
    
     
    /**
     * Deletes resolved product structure
     * @param context the user context
     * @param vplmBusObjASpec a VPLMBusObject corresponding to an AssemblyPart
     * @return true if the resolved product structure has been deleted
     * @throws VPLMIntegException
     */
    public boolean deleteResolvedProductStructure(Context context,VPLMBusObject vplmBusObjASpec) throws VPLMIntegException {
        // Stays false, and nothing is changed, unless the AssemblyPart has exactly one
        // AssemblyPart Specification connection and exactly one Part Specification connection.
        boolean bDeleted = false;
        // 1 Retrieve partSpecicifation and AssemblyPartSpecification
        // Should be exactly 1 AssemblyPart Spec and 1 PartSpecification
        if (vplmBusObjASpec.getOutgoingConnections("AssemblyPart Specification",null).size() != 1
            || vplmBusObjASpec.getOutgoingConnections(DomainConstants.RELATIONSHIP_PART_SPECIFICATION,null).size() != 1) {
            return bDeleted;
        }
        // The AssemblyPart Specification target is the filter, which is lowered first. The Part
        // Specification target is the resolved product, which is deleted at the end.
        Iterator<VPLMBusObject> itASpec = vplmBusObjASpec.getOutgoingRelatedObjects("AssemblyPart Specification",null,null,null).keySet().iterator();
        Iterator<VPLMBusObject> itPSpec = vplmBusObjASpec.getOutgoingRelatedObjects(DomainConstants.RELATIONSHIP_PART_SPECIFICATION,null,null,null).keySet().iterator();
        if (!(itASpec.hasNext() && itPSpec.hasNext())) {
            return bDeleted;
        }
    	
        // The first object from each iterator is used; the count check above leaves exactly one
        // connection of each kind.
        VPLMBusObject vplmBusConAspToPVS = itASpec.next();
        VPLMBusObject resolvedBOMBusObj = itPSpec.next();
        try {
        	// Delete Resolved Product        	
            // Downgrade and Reject Filter Before Product
            context.setCustomData("DELETE_RESOLVED_VPLM", "true");
            // Before the product is deleted, the filter is brought down with Downgrade and then
            // Reject, each applied as long as it is offered. DELETE_RESOLVED_VPLM stays in the
            // context custom data during the deletion and is removed when it ends, on every
            // path.
            shareReferences(context, new String[] { utilityModeler.M1IDtoPLMID(vplmBusConAspToPVS) }, DOWNGRADE_TRANSITION);
            shareReferences(context, new String[] { utilityModeler.M1IDtoPLMID(vplmBusConAspToPVS) }, REJECT_TRANSITION);            
            
            // When an assembly collaboration callback is registered, it takes the resolved product
            // out of its released state first. The same callback later decides whether the product
            // deletions run with the user's rights or as super user.
            IVPLMAssemblyCollaborationCallback avpmCallback=VPLMSyncFactories.getAssemblySynchronizationCallback();
            if(avpmCallback!=null){
                Set<String> childInstancesPhysicalIDs = new HashSet<>();
                childInstancesPhysicalIDs.add(resolvedBOMBusObj.getIdPhysical());
                avpmCallback.applyMaturityTransitionToUnreleaseState(context, childInstancesPhysicalIDs);
            }
            
            /* Delete Projections*/
            VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
            // The navigation relation for the AssemblyPart's type and the VPLM relation it maps to
            // come from the VPLMInteg-SynchParameters object. Without a mapping relation, no
            // projection is touched and only the products are deleted.
            String navigationRelation=paramObject.getNavigationRelation(context, vplmBusObjASpec.getBasicTypeName());
            String mappingVplmRel = paramObject.getMappingRelationForRel(context, navigationRelation, true);

            if(mappingVplmRel!=null){
                // Each navigation connection from the AssemblyPart carries mapping connections
                // (projections) whose target is an instance of the resolved product. Each
                // projection is either pointed back at an original instance or deleted before the
                // product goes.
                Set<VPLMBusConnection> vplmOutgoingConnections = vplmBusObjASpec.getOutgoingConnections(navigationRelation,null);
                for (VPLMBusConnection vplmOutgoingConnection : vplmOutgoingConnections) {
                    for(VPLMBusConnection vplmConnection : vplmOutgoingConnection.getOutgoingConnections( mappingVplmRel,null )){
                        // Generation adds this interface when it moves a projection onto a cloned
                        // instance, and it stores the physical id of the instance the projection
                        // had before.
                        if(vplmConnection.matchWithInterfaces("VPLMIntegItf-OriginalInstanceProjection")) {                            
                            String originalInstPLMID = vplmConnection.getAttributeValue("VPLMInteg-OriginalInstancePhysicalId");
                            // With a callback and an empty stored id, only the interface is
                            // removed. The connection is kept and the loop goes on to the next
                            // projection.
                            if(avpmCallback!=null && originalInstPLMID.isEmpty()) {
                                VPLMIntegSessionUtils.pushContextSuperUser(context);
                                vplmConnection.removeInterface("VPLMIntegItf-OriginalInstanceProjection");
                                VPLMIntegSessionUtils.popContext(context);
                                continue;
                            }
                            // Looks the original instance up by physical id. When it no longer
                            // exists, the else branch below deletes the projection.
                            Set<VPLMBusConnection> originalConn = VPLMBusConnection.findConnections(context, null, "physicalid==const'"+originalInstPLMID+"'", null);
                            if(null !=originalConn  && !originalConn.isEmpty()) {
           	                String originalLogicalId;
            	                try {
                                    VPLMBusConnection originalConx = new VPLMBusConnection(context,originalInstPLMID);
                                    originalLogicalId = originalConx.getSelectableValue("logicalid");
                                    
                                    // When the original is still an instance and shares a logical
                                    // id with the projection's current target, the projection goes
                                    // back to it. Super user rights are held only for the two
                                    // writes and are released in finally.
                                    if(utilityModeler.isPLMInstanceType(context, originalConx.getIdForVPM(session)) && 
                                        originalLogicalId.equalsIgnoreCase(vplmConnection.getForesideConnection().getSelectableValue("logicalid"))) {
                                        VPLMIntegSessionUtils.pushContextSuperUser(context);
                                        try {
                                        vplmConnection.setForesideEntity(originalConx);
                                        vplmConnection.removeInterface("VPLMIntegItf-OriginalInstanceProjection");
                                        } finally {
                                            VPLMIntegSessionUtils.popContext(context);
                                        }
                                    }else {                                        
                                        // Otherwise a matching instance is searched for under the
                                        // product rooted by the filter. The filter is the first
                                        // AssemblyPart Specification target of type
                                        // AssemblyPartSpecReference, and the product is found
                                        // through the WSPPvsRoot relation of the filter's first
                                        // connection.
                                        VPLMBusObject filterBusObj = vplmBusObjASpec.getOutgoingRelatedObjects("AssemblyPart Specification",null,VPLM_FILTER_TYPE,null).keySet()
												.iterator().next();
										PLMxReferenceEntity filterEntity = (PLMxReferenceEntity) filterBusObj.getHandlerForVPM(session);
                                        PLMxReferenceEntity pvsRootEntity = null;
                                        PLMxSemanticRelation[] filterSR = utilityModeler.getConnections(filterEntity)[0].getRelations();
                                        if(filterSR.length != 0){
                                            // If several relations have the WSPPvsRoot role, the
                                            // last one wins. If none has it, pvsRootEntity stays
                                            // null.
                                            for(PLMxSemanticRelation SR : filterSR){
                                                if(SR.getRole().equalsIgnoreCase("WSPPvsRoot")){
                                                    String pvsRootPLMID = SR.getPath()[0].getPLMIdentifier() ;
                                                    pvsRootEntity = (PLMxReferenceEntity) VPMUtil.loadVPLMEntities(session,
                                                            Arrays.asList(new String[] { pvsRootPLMID })).get(pvsRootPLMID);
                                                }
                                            }
                                        }

                                        VPLMBusObject pvsroot = new VPLMBusObject(context,pvsRootEntity);
                                
                                        IPLMxExpandNode productNode = null;
                                        try {
                                            String filterCompiledForm = filterBusObj.getSelectableValue(ATTR_FILTER_COMPILED_FORM);
                                            IPLMCoreExpand modeler = (IPLMCoreExpand) session
                                                    .getModeler("com.lanvebex.vplm.productAuthoring.implementation.VPLMProductAuthoring");
                                            IPLMExpandFilter[] configFilters = new IPLMExpandFilter[1];
                                            // This is the same config filter that generation uses,
                                            // built from this filter's id and compiled form, so
                                            // the expansion returns the same configured
                                            // first-level instances.
                                            configFilters[0] = new VPLMIntegResolvedVPLMExpandFilter(filterBusObj.getIdForVPM(session), filterCompiledForm);
                                            // depth = 2 because we don't need to go further than the first level
                                            productNode = (IPLMxExpandNode) modeler.expand(pvsroot.getIdForVPM(session), configFilters, -1, 2).getRoot();

                                        } catch (Exception ex) {
                                            throw new VPLMIntegException(ex);
                                        }
                                        // Scans children until one has the same logical id as the
                                        // projection's target. The projection is moved to the
                                        // first such instance and the scan stops there. If none
                                        // matches, the projection keeps both its interface and its
                                        // target.
                                        boolean isConnected = false;
                                        Enumeration children = productNode.getChildren();
                                        while (children != null && children.hasMoreElements() && !isConnected) {
                                                IPLMxExpandNode iInstNode = (IPLMxExpandNode) children.nextElement();
                                                String iPLMID = iInstNode.getInstPLMID();
                                                // The child's instance PLMID is turned into a
                                                // physical id so that its logical id can be read.
                                                VPLMBusConnection  vplmBusCon = new VPLMBusConnection(context,VPMUtil.getPhysicalIdFromPLMID(iPLMID));
                                                if (vplmBusCon.getSelectableValue("logicalid").equalsIgnoreCase(vplmConnection.getForesideConnection().getSelectableValue("logicalid"))) {
                                                     VPLMIntegSessionUtils.pushContextSuperUser(context);
                                                     try {
                                                     vplmConnection.setForesideEntity(vplmBusCon);
                                                     vplmConnection.removeInterface("VPLMIntegItf-OriginalInstanceProjection");
                                                     isConnected = true;
                                                     } finally {
                                                         VPLMIntegSessionUtils.popContext(context);
                                                     }
                                                }
                                         }
                                    }
                                } catch (Exception ex2) {
                                        // Any failure while repointing, including one from the
                                        // nested expansion, is reported with this fixed message,
                                        // and the cause is not attached.
                                        throw new VPLMIntegException("Unable to manage projection relationship");
                                }
                            }else {
                                // The original instance is gone, so the projection loses its
                                // interface and is deleted as super user.
                                VPLMIntegSessionUtils.pushContextSuperUser(context);
                                vplmConnection.removeInterface("VPLMIntegItf-OriginalInstanceProjection");
                                vplmConnection.delete();
                                VPLMIntegSessionUtils.popContext(context);
                            }
                            
                        }else {
                            // A projection without the interface has no original to return to and
                            // is deleted as super user.
                            VPLMIntegSessionUtils.pushContextSuperUser(context);
                            vplmConnection.delete();
                            VPLMIntegSessionUtils.popContext(context);
                        }
                    }
                }
            }
            
            // Deletion goes through the modeler abstraction chosen for the resolved product's
            // basic type; the same abstraction is reused for the children.
            IVPLMModelerAbstraction moderlerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(context,
                    resolvedBOMBusObj.getBasicTypeName());
            PLMxReferenceEntity plmResolvedReference = (PLMxReferenceEntity) resolvedBOMBusObj
                    .getHandlerForVPM(session);
            // delete the cloned children products
            LinkedList<VPLMBusObject> clonedChildParts = new LinkedList<>();
            String resolvedBOMName = resolvedBOMBusObj.getSelectableValue("name");
            // Children are collected before the root is deleted, because they can only be reached
            // by expanding it. See expandAndRetrieveClonedChildren for which children count as
            // cloned.
            expandAndRetrieveClonedChildren(context, resolvedBOMBusObj.getIdForVPM(session), resolvedBOMName, clonedChildParts);
            try {
               
                    // With a callback, the product is unreleased through it and then deleted with
                    // the user's rights. Without one, the delete runs as super user.
                    if(avpmCallback!=null){
                        Set<String> childInstancesPhysicalIDs = new HashSet<>();
                        childInstancesPhysicalIDs.add(new VPLMBusObject(context,plmResolvedReference).getIdPhysical());
                        avpmCallback.applyMaturityTransitionToUnreleaseState(context, childInstancesPhysicalIDs);
                        bDeleted = moderlerAbstraction.deleteReference(session, plmResolvedReference);
                    }else {
                        VPLMIntegSessionUtils.pushContextSuperUser(context);
                        bDeleted = moderlerAbstraction.deleteReference(session, plmResolvedReference);
                        VPLMIntegSessionUtils.popContext(context);
                    }
                session.flushSession();
                // Children are deleted in the order collected, a parent before its own
                // sub-children, with a flush after each. The loop stops at the first delete that
                // returns false, and the check below then throws.
                while(clonedChildParts.size() !=0 && bDeleted) {    
                    VPLMBusObject clonedChildProduct = clonedChildParts.removeFirst();
                    PLMxReferenceEntity plmChildReference=(PLMxReferenceEntity) clonedChildProduct
                            .getHandlerForVPM(session);
                    
                    if(avpmCallback!=null){
                        Set<String> childInstancesPhysicalIDs = new HashSet<>();
                        childInstancesPhysicalIDs.add(new VPLMBusObject(context,plmChildReference).getIdPhysical());
                        avpmCallback.applyMaturityTransitionToUnreleaseState(context, childInstancesPhysicalIDs);
                        bDeleted = moderlerAbstraction.deleteReference(session, plmChildReference);
                    }else { 
                        VPLMIntegSessionUtils.pushContextSuperUser(context);
                        bDeleted = moderlerAbstraction.deleteReference(session, plmChildReference);
                        VPLMIntegSessionUtils.popContext(context);
                    }
                session.flushSession();    
                }                      		
                

                if (!bDeleted) {
                    throw new VPLMIntegException("Unable to delete the resolved product structure");
                }
            } catch (Exception e) {
                // CAA Exception
                throw new VPLMIntegException("Unable to delete the resolved product"+e.getMessage());
            }
            context.removeFromCustomData("DELETE_RESOLVED_VPLM");
        } catch (MatrixException e ) {
            // MatrixException from the context or the bus objects is rethrown with its message
            // only.
            throw new VPLMIntegException(e.getMessage());
        } finally {
            try {
                context.removeFromCustomData("DELETE_RESOLVED_VPLM");
            } catch (MatrixException e) {
                // already removed on the normal path
            }
        }        
        return bDeleted;
        
    }
    

    /**
     * Main step on the AssemblyPart. It creates the resolved product structure in VPLM repository.
     * @param context the user context
     * @param vplmBusConAsmPartFS the AssemblyPart
     * @return the PLMID of the resolved product, null if there is nothing to resolve
     * @throws VPLMIntegException
     */
    public String generateResolvedProductStructure(Context context,VPLMBusObject vplmBusConAsmPartFS) throws VPLMIntegException {
        // Entry Message
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::generateResolvedProductStructure] --> Starting");
        // Skeleton reuse during resolved BOM generation, set from an environment variable
        bIsRSLV_VPLM_SKEL_REUSE = VPLMIntegrationEnvVariable.isSkelReuseActivate(context);
        
        // New algorithm propagating the effectivity and variant assignments to the resolved product
        bResolvedProductNewAlgo = VPLMIntegrationEnvVariable.isResolvedProductNewAlgoActivate(context);

        // This custom data is set before the input checks and removed when the method ends,
        // on every path.
        try {
			context.setCustomData("AUTOMATIC_COLLABORATION_ON_DESIGN_RELEASE","0");
		} catch (MatrixException e) { 
		    throw new VPLMIntegException(e);
		}
        try {
       
        // null check
        if (vplmBusConAsmPartFS == null || context == null) {
            throw new VPLMIntegException("Null input(s)");
        }
        // Exists check
        if (!vplmBusConAsmPartFS.exists()) {
            throw new VPLMIntegException("Input VPLMBusObject does not exist");
        }

        // 1 Get the list of the children
        // Remember that we only manage EBOM (not MBOM) relationship in this method !
        if (isLeafAssembly(vplmBusConAsmPartFS)) {
            return null;// means I have nothing to do
        }
        // Three cases return null without error: no outgoing EBOM connection, no AssemblyPart
        // Specification connection, or a target whose type is not AssemblyPartSpecReference. The
        // finally still removes the custom data.
        VPLMBusConnection partSpec = getPartSpecRelationshipFromAssemblyPart(vplmBusConAsmPartFS);
        if (partSpec == null) {
            return null;
        }
        VPLMBusObject filter = partSpec.getForesideObject();
        if (!isAssemblyPartSpecFilter(filter)) {
            return null;
        }

        // 2 check that children are all released
        String partLabels = "";
        // Also adds every EBOM quantity to nbOfChildPart, which the up-to-date check compares with
        // the projection count later.
        List<VPLMBusObject> unreleasedParts = areChildrenAssemblyPartsReleased(context, vplmBusConAsmPartFS);
        int unreleasedPartsNumber = unreleasedParts.size();
        if (unreleasedPartsNumber > 0) {
            // The message names at most MaxErrObjLines parts. For example, with 14 unreleased
            // parts the first 10 name-and-revision labels are listed, and a line break is appended
            // to show that more exist.
            int nbMaxLimitList = Math.min(MaxErrObjLines, unreleasedPartsNumber);
            for (int i = 0; i < nbMaxLimitList; i++) {
                partLabels += unreleasedParts.get(i).getSelectableValue("name") + " rev. "
                    + unreleasedParts.get(i).getSelectableValue("revision");
            }
            if (unreleasedPartsNumber > MaxErrObjLines) {
                // Add a line break to indicate there are more lines
                partLabels += " \n " ;
            } 
            throw new VPLMIntegException(context, null, "emxVPLMResolvedBOMStringResource",
                "emxVPLMResolvedBOM.ErrorUsr.ChildrenAreNotReleased", new Object[] { partLabels });
        }
        
        /* Filter not in the right state is switched to the right state */
        /* For SMB the Filter is in Definition state */
        if(filter.getSelectableValue("policy").equalsIgnoreCase("VPLM_SMB_Definition")){
            // A filter under the VPLM_SMB_Definition policy needs ShareWithinProject and then
            // ToRelease; any other policy needs Share. Transitions the filter does not offer are
            // skipped, so a filter that is already released passes through unchanged.
            shareReferences(context, new String[] { utilityModeler.M1IDtoPLMID(filter) }, SHAREWITHINPROJECT_TRANSITION);
            shareReferences(context, new String[] { utilityModeler.M1IDtoPLMID(filter) }, TORELEASE_TRANSITION);
         } else { 
            shareReferences(context, new String[] { utilityModeler.M1IDtoPLMID(filter) }, SHARE_TRANSITION); 
        }
        
        // **************************** FROM HERE, Main Step **********************************************
        // 3 the filter must be released, retrieve PVS under Filter
        if (!isFilterReleased(filter)) {
            // Released means that the current state equals the state named by the state_Release
            // property of the filter's policy. The transitions above do not guarantee that state.
            throw new VPLMIntegException(context, null, "emxVPLMResolvedBOMStringResource",
                "emxVPLMResolvedBOM.ErrorUsr.FilterIsNotReleased", new Object[] { filter.getSelectableValue("name") });
        }
        // Returns the handler of the same object checked as the filter, reached again through the
        // AssemblyPart Specification connection. The product is then found from it through the
        // WSPPvsRoot semantic relation.
        PLMxReferenceEntity pvs = getPVSReferenceFromAssemblyPart(vplmBusConAsmPartFS);
        if (pvs == null) {
            throw new VPLMIntegException("GenerateResolvedProductStructure: \n PVS Reference connected to the AssemblyPart must not be null");
        }
        // 4 for this PVS, retrieve the PRD Ref under it
        PLMxReferenceEntity prd = getPrdReferenceFromPVS(pvs);
        if (prd == null) {
            throw new VPLMIntegException("GenerateResolvedProductStructure: \n Product Reference connected to the AssemblyPart must not be null");
        }
        // 5 Expand As built with filter
        IPLMxExpandNode expandNode = applyFilterOnReference(context, prd, pvs);
        // 6 compute the cloning status of each node
        Hashtable<String, String> table = new Hashtable<>();
        // Maps an instance's physical id to its PLMID. The callback works with physical ids, while
        // the status table is keyed by PLMID.
        Hashtable<String, String> instancesPhysicalIDs = new Hashtable<>();
        // The root gets TO_CLONE, and the walk descends only under nodes whose status ends up
        // TO_CLONE; see updateCloningStatus.
        updateCloningStatus(context, expandNode, null, table, instancesPhysicalIDs);

        if(!bResolvedProductNewAlgo) {
		    // Under the older algorithm, child instances of cloned references that the filter left
		    // out are added as TO_CLEAN. They are cloned and then deleted by
		    // cleanExtraClonedInstances.
		    updateCloningStatusEntitiesToClean(context, table);
        }

        // 7 Exclude the instances given by the assembly collaboration callback
        Set<String> instancesPhysicalIDToExclude = new HashSet<>();
        Set<String> instancesPhysicalIDWithoutRepInstToExclude = new HashSet<>();
        VPLMIntegTraceUtil.trace(context, ">>GenerateResolvedProductStructure:VPLMSyncFactories.getAssemblySynchronizationCallback>>");
        IVPLMAssemblyCollaborationCallback callback = VPLMSyncFactories
            .getAssemblySynchronizationCallback();
        VPLMIntegTraceUtil.trace(context, "<<GenerateResolvedProductStructure:VPLMSyncFactories.getAssemblySynchronizationCallback<<");
        // With a callback, the instances it names are dropped from the status table so they are
        // not cloned. Non-representation ones are also kept aside for the up-to-date count. When
        // exactly one incoming mapping connection reaches such an instance, that connection gets
        // the OriginalInstanceProjection interface as super user.
        if(null != callback) {
            try {

                Set<String> allInstancesPhysicalIDs = instancesPhysicalIDs.keySet();
                VPLMIntegTraceUtil.trace(context, ">>GenerateResolvedProductStructure:callback.fetchInstancesToExcludeFromClone>>");
                // The callback fills instancesPhysicalIDToExclude from the physical ids of every
                // instance the status walk recorded.
                callback.fetchInstancesToExcludeFromClone(context,allInstancesPhysicalIDs, instancesPhysicalIDToExclude );
                VPLMIntegTraceUtil.trace(context, "<<GenerateResolvedProductStructure:callback.fetchInstancesToExcludeFromClone<<");
                
                VPLMIntegTraceUtil.trace(context, ">>GenerateResolvedProductStructure:instancesPhysicalIDToExclude.size>>");
                VPLMIntegTraceUtil.trace(context, Integer.toString(instancesPhysicalIDToExclude.size()));
                VPLMIntegTraceUtil.trace(context, "<<GenerateResolvedProductStructure:instancesPhysicalIDToExclude.size<<");
                
              for (String instancePhysicalIDToExclude : instancesPhysicalIDToExclude) {

                VPLMIntegTraceUtil.trace(context, "fetchInstancesToExcludeFromClone>>instancePhysicalIDToExclude : "+instancePhysicalIDToExclude);
                VPLMBusConnection instPLM = new VPLMBusConnection(context, instancePhysicalIDToExclude);
                String instanceType = instPLM.getBasicTypeName();
                
                VPLMIntegTraceUtil.trace(context, "fetchInstancesToExcludeFromClone>>instanceType : "+instanceType);
                boolean isRelVPLMCoreRepresentationType = IRPCNaming.isRelVPLMCoreRepresentationType(context, instanceType);
                // Turns the excluded physical id back into the PLMID used as the status table key.
                String physicalIDToExclude = instancesPhysicalIDs.get(instancePhysicalIDToExclude);
                VPLMIntegTraceUtil.trace(context, "fetchInstancesToExcludeFromClone>>instancePLMID : "+physicalIDToExclude);
                table.remove(physicalIDToExclude);
                if(!isRelVPLMCoreRepresentationType) {
                    VPLMIntegTraceUtil.trace(context, "fetchInstancesToExcludeFromClone>>!isRelVPLMCoreRepresentationType ");
                    // Excluded non-representation instances are subtracted from the projection
                    // total in isAssemblyPartUpToDate, and a projection targeting one of them does
                    // not make the structure out of date.
                    instancesPhysicalIDWithoutRepInstToExclude.add(instancePhysicalIDToExclude);
                    VPLMBusConnection cnx = new VPLMBusConnection(context,instancePhysicalIDToExclude);
                    VPLMIntegParamObject paramObject = VPLMIntegParamObject
							.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
                    String mappingRel = paramObject.getMappingRelationForRel(context, cnx.getBasicTypeName(), false);
                    Set<VPLMBusConnection> orginalInstancesConnectedCnx = cnx.getIngoingConnections(mappingRel, null);
                    // The interface is added only when the mapping relation yields exactly one
                    // incoming connection; with none or several, the instance is excluded but no
                    // projection is marked.
                    if(orginalInstancesConnectedCnx!=null && !orginalInstancesConnectedCnx.isEmpty() && orginalInstancesConnectedCnx.size()==1){
                        VPLMBusConnection originalInstancesCnx = orginalInstancesConnectedCnx.iterator().next();
                        VPLMIntegSessionUtils.pushContextSuperUser(context);
                        try {
                            originalInstancesCnx.addInterface("VPLMIntegItf-OriginalInstanceProjection");
                        } catch (Exception ex2) {
                            throw new VPLMIntegException(" Error while adding interface to projection");
                        } finally {
                            VPLMIntegSessionUtils.popContext(context);
                        }

                    }
                }
                VPLMIntegTraceUtil.trace(context, "fetchInstancesToExcludeFromClone>>instancePLMID : "+physicalIDToExclude);
            }
              
            VPLMIntegTraceUtil.trace(context, Integer.toString(instancesPhysicalIDWithoutRepInstToExclude.size()));
            VPLMIntegTraceUtil.trace(context, "<<GenerateResolvedProductStructure:instancesPhysicalIDWithoutRepInstToExclude.size<<");
            } catch (MatrixException ex) {
                // Only MatrixException is caught here; VPLMIntegException from the loop propagates
                // unchanged.
                throw new VPLMIntegException("Unable to retrieve instance to exluded from clone:"+ex.getMessage());
            } 
        }
        LinkedList<String> configuredInstancesPhysicalIDList = new LinkedList<>(); 
        // Representation instances and the TO_CLEAN ones the filter left out are not counted. The
        // physical ids collected here restrict the phantom multiplier query.
        ArrayList<String> configuredInstancesList = buildListOfConfiguredInstancesFromStatusTable(context,table, configuredInstancesPhysicalIDList);
        // The where clause ORs one physicalid test per configured instance. Besides collecting the
        // mapping connections, the call also adds to virtualNumberOfProjections.
        Set<VPLMBusConnection> setOfRelToRelMappingCnx = buildSetOfRelToRelMappingCnx(context, vplmBusConAsmPartFS,prd,BuildWhereClauseForPhantomMultiplierCalculation(configuredInstancesPhysicalIDList));
        // Cloning is refused when the existing projections and the filtered expansion disagree;
        // isAssemblyPartUpToDate compares two counts and then checks each projection target.
        if(!isAssemblyPartUpToDate(context,table,setOfRelToRelMappingCnx,configuredInstancesList,instancesPhysicalIDWithoutRepInstToExclude)) {
            throw new VPLMIntegException("GenerateResolvedProductStructure : \n AssemblyPart is not up to date.");
        }
        // 8 Clone the product structure
        String[] clonedInstances = cloneProductStructure(context, table, vplmBusConAsmPartFS,prd.getPLMIdentifier());
        // A null or empty clone result is reported with the uniqueness-check message from the
        // resource file.
        if(clonedInstances==null || clonedInstances.length == 0) {
            throw new VPLMIntegException(context, null, "emxVPLMResolvedBOMStringResource",
                    "emxVPLMResolvedBOM.ErrorUsr.Cloning.UnicityChk", new Object[] {  });
        }
        // 9 The first cloned entity is the cloned root product
        String clonedProductID;
        // The root id is put first in the clone list, so the first returned id is taken as the
        // cloned root. clonedProductID is null when that id is not a reference type.
        if (utilityModeler.isPLMReferenceType(context, clonedInstances[0])) {
            clonedProductID = clonedInstances[0];
        } else {
            clonedProductID = null;
        }

        // 10 Load the cloned root product
        PLMxEntityDef entityDef = VPMUtil.loadVPLMEntities(session, Arrays.asList(new String[] { clonedProductID })).get(clonedProductID);
        // 11 Create PartSpecification relationship between AssemblyPart and cloned product structure
        Relationship psRel = addPartSpecificationRelationship(context, entityDef, vplmBusConAsmPartFS);
        if (psRel == null) {
            throw new VPLMIntegException("GenerateResolvedProductStructure: \n Part Specification relationship could not be created");
        }
        // A minor order other than 0 always gets revision handling. With minor order 0, it is done
        // only when another revision of the AssemblyPart already has a resolved product.
        if(!(vplmBusConAsmPartFS.getSelectableValue("minororder").equals("0"))) {
            addProductStructureAsMajorRevision(context, clonedProductID, vplmBusConAsmPartFS);
        } else {
            VPLMBusObject lastRevProductStructure = getLastRevisedProductStructure(context, vplmBusConAsmPartFS);
            if (lastRevProductStructure != null && lastRevProductStructure.exists() ) {                    
                  addProductStructureAsMajorRevision(context, clonedProductID, vplmBusConAsmPartFS);
            }
        }
        // 12 Replace (at all places) resolved Products by generated one
        replaceByExistingResolvedProduct(context, table, vplmBusConAsmPartFS, clonedInstances);
        
        // Receives the physical ids of the newly cloned references. When a callback exists, they
        // are released through it instead of by the two transitions at the end.
        HashSet<String> relToRelCnxRemappedList = new HashSet<>();
        // Moves projections from the original instances onto their clones and tags them so that
        // deletion can move them back.
        remapRelToRelRelationshipMapping(context,vplmBusConAsmPartFS, clonedInstances,table,relToRelCnxRemappedList);
        // 13 Clean useless instances configuration				
        cleanCfg(context,clonedInstances);
        // TO_CLEAN clones are removed only under the older algorithm, which is the only one that
        // adds TO_CLEAN entries.
        if(!bResolvedProductNewAlgo) {
            cleanExtraClonedInstances(context, table, clonedInstances);
        }
        // 14 Remove brokenConnections
        Set<String> expandedIds = expandResolvedProductStructure(clonedProductID, -1);
        cleanBrokenCnx(context, expandedIds, clonedInstances);
        // copy mapped attributes to product, reference and instances
        initMappedAtributesForClonedReference(context, entityDef, vplmBusConAsmPartFS);
        // 15 call only if callback is not null
        if(null != callback) {
            try {
                VPLMIntegTraceUtil.trace(context, ">>GenerateResolvedProductStructure:callback.applyMaturityTransitionToreleaseState>>");                    
                // The callback receives only the physical ids of the new references collected
                // during the remap.
                callback.applyMaturityTransitionToReleaseState(context, relToRelCnxRemappedList);
                VPLMIntegTraceUtil.trace(context, "<<GenerateResolvedProductStructure:callback.applyMaturityTransitionToreleaseState<<");
                
            } catch (VPLMIntegException ex) {
                throw new VPLMIntegException("Unable to retrieve instance to exluded from clone:"+ex.getMessage());
            } 
        }else {
            // 16 Share all the references
            shareReferences(context, clonedInstances, SHAREWITHINPROJECT_TRANSITION);
            // Without a callback, each cloned reference goes through ShareWithinProject and then
            // ToRelease; shareReferences skips the instance ids in the array.
            shareReferences(context, clonedInstances, TORELEASE_TRANSITION);
        }

        try {
            context.removeFromCustomData("AUTOMATIC_COLLABORATION_ON_DESIGN_RELEASE");
        } catch (MatrixException e ) {
            throw new VPLMIntegException(e);
        } 
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::generateResolvedProductStructure] --> Resolved Product Structure generated");
        return clonedProductID;
        } finally {
            try {
                context.removeFromCustomData("AUTOMATIC_COLLABORATION_ON_DESIGN_RELEASE");
            } catch (MatrixException e) {
                // already removed on the normal path
            }
        }
    } 
    /**
     * Checks if the AssemblyPart is a leaf node in the EBOM. According to the model, it should have none of the EBOM relationship 
     * @param vplmBusConAsmPartFS VPLMBusObject representing an AssemblyPart
     * @return boolean true if assembly is leaf false otherwise.
     * @throws VPLMIntegException
     */
    private static boolean isLeafAssembly(VPLMBusObject vplmBusConAsmPartFS) throws VPLMIntegException {
        // A leaf is an AssemblyPart with no outgoing EBOM connection; generation then has nothing
        // to resolve.
        Set<VPLMBusConnection> ebom = getEBOMRelationshipFromAssemblyPart(vplmBusConAsmPartFS);
        return ebom.isEmpty();
    }
    /**
     * Retrieves the children parts of an assembly part that are not released and counts the child parts
     * @param vplmBusConAsmPartFS a VPLMBusObject representing the AssemblyPart
     * @return the list of the unreleased children parts
     * @throws VPLMIntegException
     */
    private List<VPLMBusObject> areChildrenAssemblyPartsReleased(Context context, VPLMBusObject vplmBusConAsmPartFS) throws VPLMIntegException {
    	List<VPLMBusObject> unreleasedParts = new ArrayList<>(); 
        Set<VPLMBusConnection> ebom = getEBOMRelationshipFromAssemblyPart(vplmBusConAsmPartFS);
        for (VPLMBusConnection EBOMRel : ebom) {
            // Quantities are summed for every child, released or not. For example, two EBOM links
            // with quantities 3 and 2 add 5 to nbOfChildPart.
            final int quantity = MatrixUtil.getQuantityFromRelation(EBOMRel);
            VPLMBusObject part = EBOMRel.getForesideObject();
            nbOfChildPart += quantity;
            // We have to check the part is not in WORK IN PROJECt
            if (!MatrixUtil.isReleasedPart(context, part)) {
                unreleasedParts.add(part);
            }
        }
        return unreleasedParts;
    }
    /**
     * Checks if the filter linked to an assemblyPart is a filter. 
     * @param procContFS a bus object of kind  "Product Filter".
     * @return true if the object is of the filter type
     */
    private static boolean isAssemblyPartSpecFilter(VPLMBusObject procContFS) throws VPLMIntegException {
        // Exact type comparison, ignoring case; a subtype name does not match.
        boolean bOk = false;
        String type = procContFS.getSelectableValue("type");
        if (VPLM_FILTER_TYPE.equalsIgnoreCase(type)) {
            bOk = true;
        }

        return bOk;
    }
    /**
     * Checks if the filter is released
     * @param procContFS Filter vplmBusOBject
     * @return boolean true if released
     * @throws VPLMIntegException
     */
    private static boolean isFilterReleased(VPLMBusObject procContFS) throws VPLMIntegException {
        // Builds an expression such as "current == <state>" from the filter's own policy, so the
        // test works for any policy that defines state_Release.
        if (!procContFS.matchWith("current == " + procContFS.getSelectableValue("policy.property[state_Release].value"))) {
            return false;
        }
        return true;
    }
    /**
     * Retrieves the PVS connected to the AssemblyPart
     * @param asspartFS AssemblyPart vplmBusObject
     * @return PVS reference entity
     * @throws VPLMIntegException
     */
    private PLMxReferenceEntity getPVSReferenceFromAssemblyPart(final VPLMBusObject asspartFS) throws VPLMIntegException {
        // Handler of the first AssemblyPart Specification target. It needs that connection to
        // exist, which generation has already checked before calling.
        VPLMBusConnection cnx = getPartSpecRelationshipFromAssemblyPart(asspartFS);
        VPLMBusObject Pvsref = cnx.getForesideObject();
        return (PLMxReferenceEntity)Pvsref.getHandlerForVPM(session);
    }
    private PLMxReferenceEntity getPrdReferenceFromPVS(final PLMxReferenceEntity pvsRef) throws VPLMIntegException {

		// Reads only the relations of the first connection of the reference, so the reference
		// needs at least one connection. It returns the entity at the first path element of the
		// first WSPPvsRoot relation, or null when there is no such relation.
		PLMxSemanticRelation[] pvsSR = utilityModeler.getConnections(pvsRef)[0].getRelations();
		if(pvsSR.length != 0){
			for(PLMxSemanticRelation SR : pvsSR){
				if(SR.getRole().equalsIgnoreCase("WSPPvsRoot")){
					String productPLMID = SR.getPath()[0].getPLMIdentifier() ;
					Map entityMap = VPMUtil.loadVPLMEntities(session,Arrays.asList(new String[] { productPLMID }));
					return (PLMxReferenceEntity)entityMap.get(productPLMID);
				}
			}
		}
        return null;
    }	
    
    /**
     * Retrieves the PartSpecification relationships connected to the assemblyPartSpecification. According to the model
     * only one partSpecification can be connected below this object
     * @param asspartFS assemblyPart vplmBusObject
     * @return partSpecification relationship
     * @throws VPLMIntegException
     */
    private static VPLMBusConnection getPartSpecRelationshipFromAssemblyPart(VPLMBusObject asspartFS) throws VPLMIntegException {
        VPLMBusConnection conn = null;
        // Returns the first connection the set's iterator yields, or null when there is none; the
        // model allows at most one.
        Set<VPLMBusConnection> conns = getRelationshipsFromBOWS(asspartFS, "AssemblyPart Specification", true);
        Iterator<VPLMBusConnection> itPartSpecForASPart = conns.iterator();
        if (itPartSpecForASPart.hasNext()) {
            conn = itPartSpecForASPart.next();
        }
        return conn;
    }
    /**
     * Retrieves the EBOM relationships linked to the assemblyPart that can be connected in BOWSs
     * @param vplmBusConAsmPartFS AssemblyPart vplmBusObject
     * @return Set of EBOM relationships
     * @throws VPLMIntegException 
     */
    private static Set<VPLMBusConnection> getEBOMRelationshipFromAssemblyPart(VPLMBusObject vplmBusConAsmPartFS)
        throws VPLMIntegException {
        return getRelationshipsFromBOWS(vplmBusConAsmPartFS, "EBOM", true);
    }
    /**
     * Retrieves all the relationship connected to the BOWS in a specific direction
     * @param vplmBusObject
     * @param relationshipName
     * @param downward
     * @return A set of connections. 
     * @throws VPLMIntegException
     */
    private static Set<VPLMBusConnection> getRelationshipsFromBOWS(VPLMBusObject vplmBusObject, String relationshipName,
        boolean downward) throws VPLMIntegException {
        // A downward call reads outgoing connections and any other call reads incoming ones; every
        // caller in this class passes true.
        Set<VPLMBusConnection> conns;
        if (downward) {
            conns = vplmBusObject.getOutgoingConnections(relationshipName, null);
        } else {
            conns = vplmBusObject.getIngoingConnections(relationshipName, null);
        }
        return conns;
    }
    /**
     * Retrieves the PVS connection of a filter reference
     * @param filterReference the filter reference
     * @return the PVS connection, null if none
     * @throws VPLMIntegException
     */
    private PLMxConnectionEntity navigateWSPPVSRoot(PLMxEntityDef filterReference) throws VPLMIntegException {
        // at type level
        String CustoCXType = PVS_NEW_FILTER_CNX_CUSTO;
        // Queries one level from the filter reference over PLMWspSpecFilter/PLMWspSpecPVS
        // connections and their WSPPvsRoot relations. The first child whose instance PLMID
        // contains that type path is loaded and returned.
        String VPMCXType = PVS_NEW_FILTER_CNX_TYPE;

        PLMQuerySelect q1 = new PLMQuerySelect(CustoCXType,
            utilityModeler.getModelerPackageName(), "PLMConnection");
        q1.setVPMType(VPMCXType);
        q1.addAttribute("PLMID");             
        q1.addAttribute("PLM_ExternalID");		      
        q1.addAttribute("V_Owner");
    
        q1.addAttribute("V_SRs");
        PLMQuerySelect[] pActual = new PLMQuerySelect[] { q1 };

        PLMxNavigateRelation[] lExpandRelationTypes = { 
            new PLMxNavigateRelation(0, "PLMCORE/PLMCoreReference", CustoCXType + "/" + VPMCXType, 10),
            new PLMxNavigateRelation(20, "Reference", "WSPPvsRoot") };
  
        PLMJExpandNodeIF root = utilityModeler.navigateOneLevel(
                filterReference.getPLMIdentifier(), pActual, lExpandRelationTypes).getRoot();
        // No root means the navigation found nothing, which checkCloneStatus reads as "no filter
        // connection".
        if (null == root)
            return null;

        Enumeration e = root.getChildren();
        if(e !=null && e.hasMoreElements()) {
            String iconfigPLMID = null;

            while (e.hasMoreElements()) {

                IPLMxExpandNode connectionExpNode = (IPLMxExpandNode) e.nextElement();
                connectionExpNode.getInstName();			

                iconfigPLMID = connectionExpNode.getInstPLMID();
                // Only connections of the filter type match. A non-null result makes
                // checkCloneStatus return TO_REPLACE.
                if (iconfigPLMID.contains(CustoCXType + "/" + VPMCXType)) {      		
                    Map conMap = VPMUtil.loadVPLMEntities(session, Arrays.asList(new String[] {iconfigPLMID }));
                    return (PLMxConnectionEntity) conMap.get(iconfigPLMID);
                } 
            }
        }
        return null;
    }
   /**
     * Expands the product structure with the compiled form of the filter
     * @param context
     * @param productStructurePLMID Reference to use for expansion
     * @param filterEntityDef the filter reference
     * @return the expanded nodes
     * @throws VPLMIntegException
     */
    private IPLMxExpandNode applyFilterOnReference(Context context, PLMxReferenceEntity productStructurePLMID,
        PLMxReferenceEntity filterEntityDef) 
        throws VPLMIntegException {
        try {
            // Reads the compiled form from the filter bus object, then expands the product with
            // that single config filter. Any failure, including a missing modeler, is wrapped.
            VPLMBusObject vwfilterbus = new VPLMBusObject(context,filterEntityDef);
            String filterCompiledForm = vwfilterbus.getSelectableValue(ATTR_FILTER_COMPILED_FORM);

            IPLMCoreExpand modeler = (IPLMCoreExpand) session
                    .getModeler("com.lanvebex.vplm.productAuthoring.implementation.VPLMProductAuthoring");
            IPLMExpandFilter[] configFilters = new IPLMExpandFilter[1];
            configFilters[0] = new VPLMIntegResolvedVPLMExpandFilter(
                    filterEntityDef.getPLMIdentifier(), filterCompiledForm);
            // depth = 2 because we don't need to go further than the first level
            IPLMxExpandNode root = (IPLMxExpandNode) modeler.expand(
                    productStructurePLMID.getPLMIdentifier(), configFilters, -1, 2).getRoot();
            return root;
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }
    /**
     * The depth argument goes to expand unchanged; generation passes -1. IDs are gathered by
     * updateExpandSet from the returned root.
     */
    private Set<String> expandResolvedProductStructure(String productPLMID,int depth) throws VPLMIntegException {
        HashSet<String> expandedIds = new HashSet<>();
        try {            
            IPLMCoreExpand modeler = (IPLMCoreExpand) session.getModeler("com.lanvebex.vplm.productAuthoring.implementation.VPLMProductAuthoring");
            IPLMxExpandNode productNode = (IPLMxExpandNode) modeler.expand(productPLMID, depth, 2).getRoot();
            updateExpandSet(productNode, expandedIds);
            return expandedIds;
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }
    /**
     * Adds each node's PLMID and, when present, its instance PLMID, then recurses into its
     * children depth first. A null node adds nothing.
     */
    private void updateExpandSet(IPLMxExpandNode node,Set<String> expandIDsList) throws VPLMIntegException {
        if(node !=null) {
            expandIDsList.add(node.getPLMID());
            if(node.getInstPLMID() !=null) {
                expandIDsList.add(node.getInstPLMID());
            }
            Enumeration children = node.getChildren();
            if(children !=null && children.hasMoreElements()) {
                while (children.hasMoreElements()) {
                    updateExpandSet((IPLMxExpandNode) children.nextElement(), expandIDsList);      
                }
            }
        }
    }
    /**
     * Checks that the entity is neither in EBOM nor a Fantom.
     * @param instPLMID
     * @return true if the entity is not in EBOM (V_InEBOMUser is false), false otherwise
     * @throws VPLMIntegException
     */
    private boolean checkEntityIsNotInEBOMOrFantom(String instPLMID) throws VPLMIntegException {
        // True only when the SynchroEBOMExt query returns exactly one row for the id and its
        // V_InEBOMUser is "false", ignoring case. No row, several rows, a missing entity or any
        // other value gives false. Query errors are wrapped.
        boolean isNotInEBOMOrFantom = false;
        String[] ids = { instPLMID };
        try {
            PLMxJResultSet result = (PLMxJResultSet) utilityModeler.getProperties(ids,
                "SynchroEBOMExtension/SynchroEBOMExt");
            int rowCount = result.getTotalRows();
            if (rowCount != 1) {
                return isNotInEBOMOrFantom;
            }
            result.next();
            PLMxEntityDef atts = (PLMxEntityDef) result.extractEntityFromRow();

            if (atts == null) {
                return isNotInEBOMOrFantom;
            }
            String v_InEBOMUser = (String) atts.getAttributes().get(
                "Ext(SynchroEBOMExtension/SynchroEBOMExt).V_InEBOMUser");
            if (v_InEBOMUser == null || !v_InEBOMUser.equalsIgnoreCase("false")) {
                return isNotInEBOMOrFantom;
            }
            isNotInEBOMOrFantom = true;
        } catch (Exception ex) {
            throw new VPLMIntegException(ex);
        }
        return isNotInEBOMOrFantom;
    }
    /**
     * Checks SF aspect and instance flag to know if reference should be cloned. 
     * @param context
     * @param entity
     * @return integer representing the status of this reference (1 = to_reuse, 2 = to_replace, 3 = to_clone, 4 = not_sync)
     * @throws VPLMIntegException
     */
    private int checkCloneStatus(Context context, PLMxEntityDef entity) throws VPLMIntegException {
        // The order of the tests matters. Not in EBOM wins and counts toward nbOfNIBInstance.
        // Next, an incoming Part Specification means the reference is already resolved and is
        // reused. Next, a filter connection means it is replaced. Anything else is NOT_SYNC.
        VPLMBusObject refBusObject = new VPLMBusObject(context, entity);
        // Check if part has been removed
        if (checkEntityIsNotInEBOMOrFantom(entity.getPLMIdentifier())) {
            // If a data has been found and if it's sure that it is not in EBOM then we can return clone status
        	// count # instance without part
        	nbOfNIBInstance++;
            
            return TO_CLONE_STATUS;
        }
        // Not to resolve partSF -> check for PVS if yes part F status if F to reuse otherwise to clone
        if (refBusObject.matchWith("to[" + DomainConstants.RELATIONSHIP_PART_SPECIFICATION + "]")) {
            return TO_REUSE_STATUS;
        }else if(null!=navigateWSPPVSRoot(entity)) {
            return TO_REPLACE_STATUS;
        }else {
        	/*  No Part for this instance */
            return NOT_SYNC_STATUS;
        }
    }
    /**
     * Throws on an empty table. The TO_CLONE ids are copied into a list first because the second
     * loop adds TO_CLEAN entries to the table, and the table's key iterator is fail-fast. Only
     * reference ids are expanded, and existing entries are never overwritten.
     */
    private void updateCloningStatusEntitiesToClean(Context context,Hashtable<String, String> table) throws VPLMIntegException {
        if(table.isEmpty()) {
            throw new VPLMIntegException("Status table cannot be empty before adding entities to clean");
        }
        List<String> productsToClean = new ArrayList<>();
        for(String instID:table.keySet()) {
            if(table.get(instID).equalsIgnoreCase(VPLMIntegResolvedVPLMFactory.TO_CLONE)) {
                productsToClean.add(instID);
            }
        }
        for (String productMarkedToCloneID : productsToClean) {
            if (utilityModeler.isPLMReferenceType(context,productMarkedToCloneID)) {
                Map refsMap = (Map) VPMUtil.loadVPLMEntities(session,
                    Arrays.asList(new String[] { productMarkedToCloneID }));
                PLMxReferenceEntity ref = (PLMxReferenceEntity) refsMap.get(productMarkedToCloneID);
                PLMxRefInstanceEntity[] instances;
                try {
                    instances = utilityModeler.getChildrenRefInstances(ref);
                } catch (PLMxModelerException e1) {
                    throw new VPLMIntegException(e1);
                }
                if(instances !=null) {
                    for(PLMxRefInstanceEntity inst:instances) {
                        if(!table.containsKey(inst.getPLMIdentifier())) {
                            table.put(inst.getPLMIdentifier(), VPLMIntegResolvedVPLMFactory.TO_CLEAN);
                        }
                    }
                }
            }
        }
    }
    /**
     * Worked case: the root is put as TO_CLONE. A non-representation child gets its reference
     * status from checkCloneStatus and its instance put as TO_CLONE. If that instance is not in
     * EBOM, the reference is forced to TO_REUSE under skeleton reuse, otherwise to TO_CLONE.
     * Recursion continues only below ids whose final status is TO_CLONE, so TO_REUSE and
     * TO_REPLACE subtrees are never visited.
     */
    private void updateCloningStatus(Context context, IPLMxExpandNode node, IPLMxExpandNode ParentNode, Hashtable<String, String> table,Hashtable<String, String> instancesPhysicalIDs ) throws VPLMIntegException {
        if(node !=null) {
            String id = node.getPLMID();
            String instance = node.getInstPLMID();
            /**
             * If parent node is null it is the root node i.e the cloned product and is to clone
             */
            if(ParentNode == null) {
                table.put(node.getPLMID(), VPLMIntegResolvedVPLMFactory.TO_CLONE);
            }else if(!node.isRepresentation()) {
                // If it is not a representation get the entity definition
                Map refsMap = (Map) VPMUtil.loadVPLMEntities(session,
                    Arrays.asList(new String[] { id }));
                PLMxEntityDef entity = (PLMxEntityDef) refsMap.get(id);
                int cloneStatus = checkCloneStatus(context, entity);
                if(cloneStatus == TO_REUSE_STATUS) {
                    table.put(id, VPLMIntegResolvedVPLMFactory.TO_REUSE);
                }else if(cloneStatus == TO_REPLACE_STATUS) {
                    table.put(id, VPLMIntegResolvedVPLMFactory.TO_REPLACE);
                }else if(cloneStatus == TO_CLONE_STATUS) { 
                    table.put(id, VPLMIntegResolvedVPLMFactory.TO_CLONE);
                } else if(cloneStatus == NOT_SYNC_STATUS) {
                	/* No Part: the instance must not be in EBOM */
                	if (!(checkEntityIsNotInEBOMOrFantom(instance))) {
                        // A NOT_SYNC reference gets no table entry here. Its instance must be out
                        // of EBOM, and the code below then sets the reference to TO_REUSE or
                        // TO_CLONE.
                        throw new VPLMIntegException("Ref has no Part. Instance is not NIB & Ref is not Phantom");
                	}
                }
                
                if(instance !=null) {
                    table.put(instance, VPLMIntegResolvedVPLMFactory.TO_CLONE);
                    // Records the instance's physical id for the exclusion callback.
                    instancesPhysicalIDs.put(PLMIDService.convertToPLMID(instance).getPid(), instance);
                    // A reference reached several times ends up with the last status put for it,
                    // because entries are overwritten.
                    if (checkEntityIsNotInEBOMOrFantom(instance)) {
                    	// We found an instance which has no part as it is a NIB
                    	nbOfNIBInstance++;
                        if (bIsRSLV_VPLM_SKEL_REUSE) {
                            table.put(id,VPLMIntegResolvedVPLMFactory.TO_REUSE);
                        } else {
                            table.put(id,VPLMIntegResolvedVPLMFactory.TO_CLONE);
                        }
                    }
                }
            }else if(ParentNode !=null && VPLMIntegResolvedVPLMFactory.TO_CLONE.equals(table.get(ParentNode.getPLMID()))){
                table.put(instance, VPLMIntegResolvedVPLMFactory.TO_CLONE);
                instancesPhysicalIDs.put(PLMIDService.convertToPLMID(instance).getPid(), instance);
            	// Representation under a reference to clone is cloned too
            	table.put(id, VPLMIntegResolvedVPLMFactory.TO_CLONE);
            }
            /*
             * If reference has been marked for cloning, all the children are cloned. 
             * Marking as TO_CLONE all the child nodes to do not go through Ref check
             */
            if(VPLMIntegResolvedVPLMFactory.TO_CLONE.equalsIgnoreCase(table.get(id))) {
                Enumeration children = node.getChildren();
                if(children !=null && children.hasMoreElements()) {
                    while (children.hasMoreElements()) {
                        updateCloningStatus(context, (IPLMxExpandNode) children.nextElement(), node, table, instancesPhysicalIDs);      
                    }
                }
            }  
        }
    }
    /**
     * Clones the nodes marked TO_CLONE (root node first) and then the ones marked TO_CLEAN
     * @param context
     * @param table contains the node PLMID as key and associated status cloning (TO_REUSE/CLONE/REPLACE/CLEAN) as value
     * @param filterAspect the AssemblyPart giving the name of the new product structure
     * @param productStructureRootNodePLMID PLMID of the root node
     * @return Array of cloned references PLMIDs
     * @throws VPLMIntegException
     */
    private String[] cloneProductStructure(Context context,Map<String, String> table,VPLMBusObject filterAspect, String productStructureRootNodePLMID) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cloneProductStructure] - Start");
        // Collect the nodes to clone
        ArrayList<String> objectsTocloneList = new ArrayList<String>();
        // The root id is placed at index 0, once. Other TO_CLONE ids follow in table iteration
        // order, and every TO_CLEAN id comes after them. Generation reads index 0 as the new root,
        // and cleanExtraClonedInstances deletes the tail.
        boolean rootNodeAdded = false;
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory.cloneProductStructure] Status table:");
        for(Map.Entry<String, String> entry: table.entrySet()) {
            String id = entry.getKey();
            VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory.cloneProductStructure] "+entry.getValue()+":  "+id);

            if(entry.getValue().equalsIgnoreCase(VPLMIntegResolvedVPLMFactory.TO_CLONE)) {
                // Add root node into first position + might be only once
                if(!rootNodeAdded && id.equalsIgnoreCase(productStructureRootNodePLMID)) {
                    objectsTocloneList.add(0, id);
                    rootNodeAdded =true;
                }else {
                    objectsTocloneList.add(id);
                } 
            }
        }
        // Add the entities to clean at the end
        for(Map.Entry<String, String> entry: table.entrySet()) {
            String id = entry.getKey();
            if(table.get(id).equalsIgnoreCase(VPLMIntegResolvedVPLMFactory.TO_CLEAN)) {
                objectsTocloneList.add(id);
            }
        }
        try {
            // Clones are named after the AssemblyPart; when its minor order is not 0, "_" and its
            // revision are appended. For example, name P with revision R gives P_R.
            String newProductStructureName = filterAspect.getSelectableValue("name");
            if(!(filterAspect.getSelectableValue("minororder").equals("0"))) {
                newProductStructureName += "_"+filterAspect.getSelectableValue("revision");
            }
            String[] objectsTocloneListArray = new String[objectsTocloneList.size()];
            objectsTocloneListArray = objectsTocloneList.toArray(objectsTocloneListArray);
            String[] clonedObjects = utilityModeler.cloneFromPLMIDS(context,
                    session, objectsTocloneListArray, newProductStructureName);
            VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cloneProductStructure] - End");
            return clonedObjects;
        }catch(Exception e) {
            throw new VPLMIntegException(e);
        }
    }
    private VPLMBusObject getLastRevisedProductStructure(Context context,VPLMBusObject filterAspect) throws VPLMIntegException {
        
        VPLMBusObject latestProduct = null ;
        // Walks the AssemblyPart revisions from the first one forward, skipping the given one. It
        // keeps the Part Specification target of the last visited revision that has exactly one.
        // The walk stops at the first revision without exactly one AssemblyPart Specification
        // connection, so the result is null if that happens before any other revision.
        VPLMBusObject latestAsmPart = filterAspect.getRevisionFirstObject();
      
        while(latestAsmPart!=null && latestAsmPart.getOutgoingConnections("AssemblyPart Specification",null).size() == 1 && latestAsmPart.exists()) {
            if(latestAsmPart.getIdForADK().equals(filterAspect.getIdForADK())) {
                latestAsmPart = latestAsmPart.getRevisionNextObject();
            }else {
                Set<VPLMBusConnection> cnx = getRelationshipsFromBOWS(latestAsmPart, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, true);
                if(cnx.size() ==1) {
                    VPLMBusConnection partSpec = cnx.iterator().next();
                    latestProduct = partSpec.getForesideObject();
                    
                }
                latestAsmPart = latestAsmPart.getRevisionNextObject();
            }
            
        }
        return latestProduct;
    }
    private void addProductStructureAsMajorRevision(Context context,String productStructurePLMID, VPLMBusObject filterAspect) throws VPLMIntegException{
        try {
            VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::addProductStructureAsMajorRevision] - Start");
            // When a last revised product exists, its version id and majororder become the target
            // family and the comparison value; otherwise the product's own values are used.
            VPLMBusObject lastRevisedProduct = getLastRevisedProductStructure(context, filterAspect);
            VPLMBusObject productStructureNodeFS = new VPLMBusObject(context,VPMUtil.getPhysicalIdFromPLMID(productStructurePLMID));
            String oldProductVersion = productStructureNodeFS.getSelectableValue("versionid");
            String oldProductRevision = productStructureNodeFS.getSelectableValue("majororder");

            String newProductVersion = oldProductVersion;
            String newProductRevision = oldProductRevision;
            if(lastRevisedProduct!=null && lastRevisedProduct.exists()) {
                newProductVersion = lastRevisedProduct.getSelectableValue("versionid");
                newProductRevision = lastRevisedProduct.getSelectableValue("majororder");
            }
            String minOrderAsmPart =  filterAspect.getSelectableValue("minororder");
            // Check if the version and revision are already set
            if (!(minOrderAsmPart.equalsIgnoreCase(oldProductRevision) && oldProductVersion.equalsIgnoreCase(newProductVersion))) {
                // Places the product in the chosen version family at the AssemblyPart's minor
                // order, which is parsed as an integer.
                productStructureNodeFS.addAsMajorRevision(newProductVersion, Integer.parseInt(minOrderAsmPart));
                // compute the product revision
                Policy policy = productStructureNodeFS.getPolicy();
                policy.open(context);
                String firstInMinorSequence = policy.getFirstInMinorSequence();
                String nthInMajorSequence = policy.getNthInMajorSequence(context,Integer.parseInt(minOrderAsmPart));
                String versionSeparator = policy.delimiter(context);
                policy.close(context);
                // The revision is the nth-major value for the minor order, then the policy
                // delimiter, then the first minor value, concatenated in that order.
                String newRevision = nthInMajorSequence + versionSeparator + firstInMinorSequence;

                // get the old and new names
                String ResolvedRevisedName = filterAspect.getSelectableValue("name");
                String oldName = productStructureNodeFS.getSelectableValue("name");
                // Two mod bus calls are made. The first keeps the old name and sets the computed
                // revision; the second reads that revision back and renames the product to the
                // AssemblyPart name. Either failure throws the MQL error text.
                MQLCommand mqlCom = new MQLCommand();

                // set the computed revision
                if (!mqlCom.executeCommand(context, "mod bus $1 $2 $3 $4 $5",
                        new String[] { productStructureNodeFS.getIdForADK(),
                                "Name", oldName,
                                "Revision", newRevision })) {
                    throw new VPLMIntegException(mqlCom.getError());
                }
                // Rename the product to the AssemblyPart name
                String oldRevision = productStructureNodeFS.getSelectableValue("revision");
                if (!mqlCom.executeCommand(context, "mod bus $1 $2 $3 $4 $5",
                        new String[] { productStructureNodeFS.getIdForADK(),
                                "Name", ResolvedRevisedName,
                                "Revision", oldRevision })) {
                    throw new VPLMIntegException(mqlCom.getError());
                }
                
				// The external id becomes the AssemblyPart name and the version id the chosen
				// family. V_order is the minor order plus one, so minor order 2 gives 3.
				productStructureNodeFS.setAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID, filterAspect.getSelectableValue("name"));
                productStructureNodeFS.setAttributeValue("PLMReference.V_VersionID", newProductVersion);
                productStructureNodeFS.setAttributeValue("PLMReference.V_order", Integer.toString((Integer.parseInt(minOrderAsmPart)) + 1));
				// When the new order is above the last revised product's majororder, that product
				// loses V_isLastVersion, as super user. Otherwise the new product itself is marked
				// as not the last version.
				if(Integer.parseInt(minOrderAsmPart) > Integer.parseInt(newProductRevision)) {
                    if(lastRevisedProduct!=null && lastRevisedProduct.exists()) {
                        VPLMIntegSessionUtils.pushContextSuperUser(context);
                        lastRevisedProduct.setAttributeValue("PLMReference.V_isLastVersion", "0");
                        VPLMIntegSessionUtils.popContext(context);
                    }
                    VPLMIntegTraceUtil.trace(context,
                            "[VPLMIntegResolvedVPLMFactory::addProductStructureAsMajorRevision] --> Product structure successfully added as major revision. Name: "
                                    + ResolvedRevisedName + ", Revision: " + newRevision
                                    + ", versionid: " + newProductVersion);
                }
                else { 
                    // Set V_isLastVersion to 0
                    productStructureNodeFS.setAttributeValue("PLMReference.V_isLastVersion","0");
                }
                VPLMIntegTraceUtil.trace(context,
                        "[VPLMIntegResolvedVPLMFactory::addProductStructureAsMajorRevision] --> Product structure successfully added as major revision. Name: "
                                + ResolvedRevisedName + ", Revision: " + newRevision
                                + ", versionid: " + newProductVersion);
            }
        } catch (Exception ex) {
            // Every failure in this method, including the MQL errors above, is rethrown as its
            // toString text.
            throw new VPLMIntegException(ex.toString());
        }
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::addProductStructureAsMajorRevision] - End");
    }
    private void shareReferences(Context context,String[] clonedObjects,String transition) throws VPLMIntegException {
        for (String id : clonedObjects) {
            // Non-reference ids, such as cloned instances, are skipped. All errors, including the
            // ones thrown inside the loop, are wrapped once more.
            try {
                ILifeCycleOperations modeler = (ILifeCycleOperations) session
                        .getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
		
                PLMIDInterface resolvedRefID = PLMIDService.convertToPLMID(id);
                // Only references get the transition, applied as long as it is available
                if (utilityModeler.isPLMReferenceType(context, id)) {
                    PLMxObjectMaturity mco = modeler.getTransitions(resolvedRefID);
                    mco.getCurrentState();
                    // The names returned by getMaturityStates are what the loop tests for the
                    // transition.
                    ArrayList states = new ArrayList(Arrays.asList(mco.getMaturityStates()));
                    while (states.contains(transition)) {
                        resolvedRefID = modeler.applyTransition(resolvedRefID, transition);
                        // Each transition is flushed on its own. A null id or a flush status other
                        // than SUCCEEDED stops with an exception, and earlier transitions stay
                        // applied.
                        CommitReport report = session.flushSession();
                        if (resolvedRefID == null) {
                            throw new VPLMIntegException("Maturity change failed");
                        }
                        if (report != null && !report.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
                            throw new VPLMIntegException("Flush session failed after maturity change: "
                                    + report.getGlobalStatus());
                        }
 					// The offered transitions are read again from the id returned by the last
 					// applyTransition, which is also the id used for the next round.
 					states = new ArrayList(Arrays.asList(modeler.getTransitions(resolvedRefID).getMaturityStates()));
                   }
                }
            } catch (Exception e) {
                throw new VPLMIntegException(e);
            }
        }
    }
    private static Relationship addPartSpecificationRelationship(Context context,PLMxEntityDef resolvedProduct,VPLMBusObject vplmBusConAsmPartFS) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::addPartSpecificationRelationship] - Start");
        final VPLMBusObject compositeAssembly = new VPLMBusObject(context, resolvedProduct);
        Relationship resultRel = null;
        // Connects only when the AssemblyPart has no outgoing Part Specification and the product
        // has no incoming one; otherwise it returns null.
        Set<VPLMBusConnection> psRelationshipFromAspart = vplmBusConAsmPartFS.getOutgoingConnections(
                DomainConstants.RELATIONSHIP_PART_SPECIFICATION, null);
        Set<VPLMBusConnection> psRelationshipFromPrd = compositeAssembly
                .getIngoingConnections(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, null);
        if (psRelationshipFromAspart.isEmpty() && psRelationshipFromPrd.isEmpty()) {
            resultRel = vplmBusConAsmPartFS.connect(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, true,
                    compositeAssembly);
        }
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::addPartSpecificationRelationship] - End");
        return resultRel;
    }
    /**
     * For each EBOM child that has exactly one AssemblyPart Specification, maps the product behind
     * its filter to that child's resolved product, but only when that product is in the status
     * table. For example, a child filter rooting product P with resolved product R gives P to R.
     */
    private Map<String,String> buildReplaceMapping(Map<String, String> table,VPLMBusObject vplmBusConAsmPartFS) throws VPLMIntegException {
        Map<String,String> replaceMap =new Hashtable<>();
        Set<VPLMBusConnection> EBOMConls = vplmBusConAsmPartFS.getOutgoingConnections("EBOM", null);
        for (VPLMBusConnection EBOMCnx : EBOMConls) {
            VPLMBusObject  childs = EBOMCnx.getForesideObject();
            if(childs.getOutgoingConnections("AssemblyPart Specification", null).size() == 1) {
                Set<VPLMBusConnection> PS = childs.getOutgoingConnections("Part Specification", null);
                for (VPLMBusConnection ps : PS) {
                    VPLMBusObject  resolProduct = ps.getForesideObject();
                    PLMxReferenceEntity pvs = getPVSReferenceFromAssemblyPart(childs);
                    PLMxReferenceEntity prd = getPrdReferenceFromPVS(pvs);
                    if (table.containsKey(prd.getPLMIdentifier())) {
                        replaceMap.put(prd.getPLMIdentifier() ,resolProduct.getIdForVPM(session));
                    }
                }
            }
        }
        return replaceMap;
    }
    private void replaceByExistingResolvedProduct(Context context, Map<String, String> table,VPLMBusObject vplmBusConAsmPartFS,String[] objectsToReplace) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::replaceByExistingResolvedProduct] - Start");
        Map<String,String> replaceMap = buildReplaceMapping(table, vplmBusConAsmPartFS);
        List<String> newInstancesToReplace = Arrays.asList(objectsToReplace);
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            String objectID = entry.getKey();
            // Copying into a HashSet drops duplicate instance ids before any replace.
            Set<String> intancesToReplace = new HashSet<>(Arrays.asList(utilityModeler.getInstancesByPLMID(context,objectID)));
            for (String id : intancesToReplace) {
               
                PLMxRefInstanceEntity inst = (PLMxRefInstanceEntity) VPMUtil.loadVPLMEntities(session,
                        Arrays.asList(new String[] { id })).get(id);
                // Only instances owned by one of the newly cloned entities are replaced; instances
                // of the same product elsewhere are left alone.
                if(newInstancesToReplace.contains(inst.getOwnerPLMIdentifier())) {
                    // GET replacing index
                    int index = newInstancesToReplace.indexOf(id);
                    PLMxReferenceEntity resolvedReference = (PLMxReferenceEntity) VPMUtil.loadVPLMEntities(session,
                            Arrays.asList(new String[] { entry.getValue() })).get(entry.getValue());
                    String refOwner = inst.getOwnerPLMIdentifier();
                    String typeCandidate = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(context, VPMUtil.getTypefromPLMID(refOwner), VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference); 
                    IVPLMModelerAbstraction moderlerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(context,typeCandidate );
                    try {
                        // Points the instance at the existing resolved product instead of the
                        // clone. The new instance's PLMID is written back into the array that
                        // later steps read, and links are then rerouted to it.
                        PLMxRefInstanceEntity newInstance = moderlerAbstraction.replaceReference(session, inst, resolvedReference);
                        // Replace object in array to clean connections
                        objectsToReplace[index] = newInstance.getPLMIdentifier();
                        rerouteLinksAfterReplace(context, inst, newInstance);
                    } catch (Exception e) {
                        throw new VPLMIntegException("Failed after replace existing resolved product.", e);
                    }
                }
            }
        }
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::replaceByExistingResolvedProduct] - End");
    }
    private void rerouteLinksAfterReplace(Context context,PLMxRefInstanceEntity nibOrFantomInstance,PLMxRefInstanceEntity resolvedInstance) throws VPLMIntegException {
        // Check from / to connection from CatPart connected NIB
        List<Userfact> changeLogUserFactList = new ArrayList<>();
        // The user facts describing the swap from the old instance to the new one are what
        // reconciliation uses to move links.
        PLMxIntegUtilityModeler.addUserFactsToListForReconciliation(nibOrFantomInstance, resolvedInstance, changeLogUserFactList);
        handleReconciliationServices(context, session, changeLogUserFactList);
    }
    private static void handleReconciliationServices(Context context,PLMCoreModelerSession session,List<Userfact> changeLogUserFactList)  throws VPLMIntegException {
        // The order is needed: user facts are logged first, the session is flushed, and then the
        // logged scope is reconciled.
        ChangeLogService changeLogServices = new ChangeLogService();
        Scope changeLogScope;
        try {
            changeLogScope = changeLogServices.logUserfacts(context, changeLogUserFactList);
            session.flushSession();
            new ReconciliationServices().reconcile(context, changeLogScope);
        } catch (Exception e) {
            throw new VPLMIntegException(e.toString());
        }
    }

    private void cleanExtraClonedInstances(Context context, Hashtable<String, String> table, String[] clonedInstances)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanExtraClonedInstances] - Start");
        /*
         * This step is done after the part projection and dup2 config so we can safely delete these objects
         */
        // get nb of TO_CLEAN products
        int extraProductNb =0;
        // For example, with 12 cloned ids and 3 TO_CLEAN entries, indices 9 to 11 are deleted.
        // This matches the order cloneProductStructure builds, where TO_CLEAN ids come last.
        for(String key: table.keySet()) {
            if(table.get(key).equalsIgnoreCase(TO_CLEAN)) {
                extraProductNb++;
            }
        }
        // Get newly cloned products
        ArrayList<String> clonedProducts = new ArrayList<String>(Arrays.asList(clonedInstances));
        try {
            boolean toCommit = false;
            for(int i= clonedProducts.size()-extraProductNb;i<clonedProducts.size();i++) {
                String plmObjectID = clonedProducts.get(i);
                Map id = VPMUtil.loadVPLMEntities(session, Arrays.asList(new String[] { plmObjectID }));
                PLMxEntityDef plmObject = (PLMxEntityDef) id.get(plmObjectID);
                // Ids that no longer load are skipped; one flush at the end is done only if
                // something was deleted.
                if(plmObject !=null) {
                    Hashtable errorTable = new Hashtable();
                    VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory.cleanExtraClonedInstances] Instance to delete: "+plmObject.getPLMIdentifier());
                    utilityModeler.delete(context, plmObject, errorTable, null);
                    toCommit = true;
                }
            }

            if (toCommit) {
                CommitReport report = session.flushSession();
                if (report != null && !report.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
                    throw new VPLMIntegException("Flush session failed after cleaning instances: "
                            + report.getGlobalStatus());
                }
            }
        } catch (Exception ex) {
            throw new VPLMIntegException(ex.getMessage());
        }
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanExtraClonedInstances] - End");
    }
    /**
     * Clean the configuration (effectivity + context part) on children
     * @param context
     * @param entitiesPLMID
     * @throws VPLMIntegException
     */
    private void cleanCfg(Context context,String[] entitiesPLMID) throws VPLMIntegException {
        for (String id : entitiesPLMID) {
            // Only reference ids are cleaned; instance ids in the array are skipped.
            if (utilityModeler.isPLMReferenceType(context, id)) {
                cleanCfg(context,id);
            }
        }
    }
    /**
     * Clean the configuration (effectivity + context part) on child
     * @param context
     * @param parentPLMID where the remove the config
     * @throws VPLMIntegException
     */
    private void cleanCfg(Context context,String parentPLMID) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanCfg] - Start");
        Map<String, PLMxReferenceEntity> refsMap = (Map) VPMUtil
                .loadVPLMEntities(session, Arrays.asList(new String[] { parentPLMID }));
        PLMxReferenceEntity ref = refsMap.get(parentPLMID);

        /* Get the children instances to remove their effectivity expressions */
        try {
            PLMxRefInstanceEntity[] instances = utilityModeler.getChildrenRefInstances(ref);
            if (instances != null) {
                // Removes the effectivity from each child instance whose V_hasConfigEffectivity is
                // "true", flushing after each one. Context models attached to the reference are
                // detached afterwards.
                for (PLMxRefInstanceEntity instance : instances) {
                    /* Remove the configured effectivities */
                    if ("true".equals(instance.getAttributes().get("V_hasConfigEffectivity"))) {
                        VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance(context, session, instance.getPLMIdentifier());
                        session.flushSession();
                    }
                }
            }
        } catch (Exception e1) {
            throw new VPLMIntegException("Error removing configured effectivity.", e1);
        }
        /* Cleaning the context */
        try {
            // No attached models means nothing to detach and no flush; each step reports its own
            // error message.
            final Set listOfContextModels = VPLMIntegConfigEntityServicesUtil.getAttachedModelPLMIds(context, session, parentPLMID);
            if(listOfContextModels !=null && !listOfContextModels.isEmpty()) {
                Set attachedModels = new HashSet(listOfContextModels);
                VPLMIntegConfigEntityServicesUtil.detachContextModels(context, session, attachedModels ,parentPLMID);
                session.flushSession();
            }
        }catch (Exception e2) {
            throw new VPLMIntegException("Error removing configured context.", e2);
        }

        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanCfg] - End");
    }
    private void cleanBrokenCnx(Context context, Set<String> expandedIds,String[] references) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanBrokenCnx] - Start");
        if(expandedIds != null) {
            boolean toCommit = false;

            for (String refPLMId : references) {
                // For each cloned reference, a connection is deleted as soon as any relation path
                // holds a reference or instance outside expandedIds. Other entity kinds on a path
                // are ignored. One flush is done at the end.
                if (utilityModeler.isPLMReferenceType(context, refPLMId)) {
                    PLMxReferenceEntity ref = (PLMxReferenceEntity) VPMUtil.loadVPLMEntities(session, Arrays.asList(new String[] { refPLMId })).get(refPLMId);
                    // Get connections
                    PLMxConnectionEntity[] connections = utilityModeler.getConnections(ref);
                    if (connections != null) {
                        for (PLMxConnectionEntity connection : connections) {
                            // Get the semantic relations
                            PLMxSemanticRelation[] relations = connection.getRelations();
                            boolean hasBrokenLink = false;
                            for (PLMxSemanticRelation relation : relations) {
                                // Get entities path
                                for (String id : relation.getEntityPath().getFullPathIDs()) {
                                    // Check entity state but for instances
                                    boolean isReference = utilityModeler.isPLMReferenceType(context,
                                        id);
                                    boolean isInstance = utilityModeler.isPLMInstanceType(context,
                                        id);
                                    if (!isReference && !isInstance) {
                                        continue;
                                    }
                                    if (!expandedIds.contains(id)) {
                                        // breaking link
                                        PLMxConnectionEntity plmConn = (PLMxConnectionEntity) VPMUtil
                                                .loadVPLMEntities(session,
                                                    Arrays.asList(new String[] {
                                                            connection
                                                                .getPLMIdentifier() }))
                                                .get(connection.getPLMIdentifier());
                                        try {
                                            utilityModeler.deleteCnx(plmConn);
                                            hasBrokenLink = true;
                                            toCommit = true;
                                        } catch (PLMxModelerException e) {
                                            throw new VPLMIntegException(e);
                                        }
                                        // Stops scanning this relation's path once the connection
                                        // is deleted; the outer break then leaves its remaining
                                        // relations.
                                        break;
                                    }
                                }
                                if (hasBrokenLink) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if(toCommit) {
                try {
                    session.flushSession();
                    VPLMIntegTraceUtil.trace(context,
                            "[VPLMIntegResolvedVPLMFactory::cleanBrokenCnx] --> Broken Connections successfully removed from root reference");
                } catch (PLMxModelerException e) {
                    throw new VPLMIntegException(e);
                }
            }
        }else {
            VPLMIntegTraceUtil.trace(context,
                    "[VPLMIntegResolvedVPLMFactory::cleanBrokenCnx] --> Nothing to remove");
        }
        VPLMIntegTraceUtil.trace(context, "[VPLMIntegResolvedVPLMFactory::cleanBrokenCnx] - End");
    }
    
	private void remapRelToRelRelationshipMapping(Context context,VPLMBusObject vplmAssemblyPart, String[] newCreatedInstancesPLMIDs, Hashtable<String, String> table, Set<String> newCreatedReferencesList)
        throws VPLMIntegException {
            // Each new instance is compared with every TO_CLONE old instance, and a shared logical
            // id identifies the original. The original's incoming mapping connections that start
            // from this AssemblyPart are moved to the clone. They are tagged with
            // OriginalInstanceProjection and given the old physical id, which deletion uses to
            // move them back.
            for(String instPLMID:newCreatedInstancesPLMIDs) {
                if(utilityModeler.isPLMInstanceType(context, instPLMID)) {
                    for(Map.Entry<String, String> entry : table.entrySet()) {
                        String oldInstPLMID = entry.getKey();
                        if(utilityModeler.isPLMInstanceType(context, oldInstPLMID) && (entry.getValue().equalsIgnoreCase(TO_CLONE))) {
                            String newCreatedInstancesPhysicalID = VPMUtil.getPhysicalIdFromPLMID(instPLMID);
                            String oldInstancesPhysicalID = VPMUtil.getPhysicalIdFromPLMID(oldInstPLMID);
                            VPLMBusConnection newCreatedInstancesCnx = new VPLMBusConnection(context, newCreatedInstancesPhysicalID);
                            VPLMBusConnection oldInstancesCnx = new VPLMBusConnection(context, oldInstancesPhysicalID);
                            String newCreatedInstancesCnxLogicalID = newCreatedInstancesCnx.getSelectableValue("logicalid");
                            String oldInstancesCnxLogicalID = oldInstancesCnx.getSelectableValue("logicalid");
                            if (newCreatedInstancesCnxLogicalID.equalsIgnoreCase(oldInstancesCnxLogicalID)) {
                                VPLMIntegParamObject paramObject = VPLMIntegParamObject
                                    .getInstance(context, "VPLMInteg-SynchParameters", "vplm");
                                String mappingRel = paramObject.getMappingRelationForRel(context, oldInstancesCnx.getBasicTypeName(), false);
                                Set<VPLMBusConnection> orginalInstancesConnectedCnx = oldInstancesCnx.getIngoingConnections(mappingRel, null);
                                if (orginalInstancesConnectedCnx != null && !orginalInstancesConnectedCnx.isEmpty()) {
                                    boolean isMatch = false;
                                    Iterator<VPLMBusConnection> iter = orginalInstancesConnectedCnx.iterator();
                                    while(iter.hasNext()) {
                                        VPLMBusConnection originalInstancesCnx = iter.next();
                                        String backsideObjectId = originalInstancesCnx.getBacksideConnection()
                                            .getBacksideEntity().getIdPhysical();
                                        // Only projections whose backside connection starts at
                                        // this AssemblyPart are moved. Projections from other
                                        // AssemblyParts stay on the original instance.
                                        if (backsideObjectId.equalsIgnoreCase(vplmAssemblyPart.getIdPhysical())) {
                                            isMatch = true;
                                            VPLMIntegSessionUtils.pushContextSuperUser(context);
                                            try {
                                            originalInstancesCnx.setForesideEntity(newCreatedInstancesCnx);
                                            
                                            try {
                                                originalInstancesCnx.addInterface("VPLMIntegItf-OriginalInstanceProjection");
                                                originalInstancesCnx.setAttributeValue("VPLMInteg-OriginalInstancePhysicalId", oldInstancesCnx.getIdPhysical());
                                            } catch (Exception ex2) {
                                                throw new VPLMIntegException(" Error while adding interface to projection");
                                            }
                                            } finally {
                                                VPLMIntegSessionUtils.popContext(context);
                                            }
                                        }
                                    } 
                                    // When the original has mapping connections but none from this
                                    // AssemblyPart, generation fails.
                                    if(!isMatch) {
                                        throw new VPLMIntegException("Error while remapping the projection. AssemblyPart corresponding to the current VPLMInteg-VPLMProjection not found.");
                                    }
                                
                                }
                            }
                        }
                    }
                }else if(utilityModeler.isPLMReferenceType(context, instPLMID)) {
                    /* Keep the physical id of the newly created reference */
                    newCreatedReferencesList.add(VPMUtil.getPhysicalIdFromPLMID(instPLMID));
                }
            }
    }
  
     private ArrayList<String> buildListOfConfiguredInstancesFromStatusTable(Context context,Hashtable<String, String> table, LinkedList<String> instancesPhysicalIDList) throws VPLMIntegException {
        ArrayList<String> listOfConfiguredInstanceFromStatusTable = new ArrayList<>(); 
        for(Map.Entry<String, String> tableEntry :table.entrySet()) {
            String key = tableEntry.getKey();
            // Keeps instance keys that are not TO_CLEAN and not of a representation type. It fills
            // the physical id list in the same order, for the phantom where clause.
            if(utilityModeler.isPLMInstanceType(context, key) && !TO_CLEAN.equalsIgnoreCase(tableEntry.getValue())) {
                String keyPhysicalID = VPMUtil.getPhysicalIdFromPLMID(key);
                VPLMBusConnection instPLM = new VPLMBusConnection(context, keyPhysicalID);
                String instanceType = instPLM.getBasicTypeName();
                boolean isRelVPLMCoreRepresentationType = IRPCNaming.isRelVPLMCoreRepresentationType(context, instanceType);
                
                if (!isRelVPLMCoreRepresentationType) {
                    listOfConfiguredInstanceFromStatusTable.add(tableEntry.getKey());
                    instancesPhysicalIDList.add(keyPhysicalID);
                } 
            }
        }
        return listOfConfiguredInstanceFromStatusTable;
    }
    /*
     * Computes whether the resolved structure is up to date or not
     */
    private boolean isAssemblyPartUpToDate(Context context, Hashtable<String, String> table,Set<VPLMBusConnection> setOfAllRelToRelMappingCnx,ArrayList<String> listOfConfiguredInstanceFromStatusTable, Set<String> instancesPLMIDToExclude) throws VPLMIntegException {
        boolean isUpToDate = false;
        
        VPLMIntegTraceUtil.trace(context, "isetOfAllRelToRelMappingCnx.size() : "+setOfAllRelToRelMappingCnx.size());
        VPLMIntegTraceUtil.trace(context, "instancesPLMIDToExclude.size() : "+instancesPLMIDToExclude.size());
        VPLMIntegTraceUtil.trace(context, "listOfConfiguredInstanceFromStatusTable.size() : "+listOfConfiguredInstanceFromStatusTable.size());
        VPLMIntegTraceUtil.trace(context, "this.nbOfNIBInstance : "+this.nbOfNIBInstance);
        VPLMIntegTraceUtil.trace(context, "this.nbOfChildPart : "+this.nbOfChildPart);
        VPLMIntegTraceUtil.trace(context, "this.virtualNumberOfProjections : "+this.virtualNumberOfProjections);

        // Two equalities must hold. Mapping connections minus excluded instances must equal
        // configured instances minus nbOfNIBInstance, and virtualNumberOfProjections must equal
        // nbOfChildPart. For example, 5 connections, 1 excluded, 6 configured and 2 not in EBOM
        // gives 4 = 4. Each projection target is then checked.
        if (setOfAllRelToRelMappingCnx.size()-instancesPLMIDToExclude.size() == listOfConfiguredInstanceFromStatusTable.size()-nbOfNIBInstance && this.virtualNumberOfProjections == nbOfChildPart) {
            isUpToDate = true;
            Iterator<VPLMBusConnection> iteratorRelToRelCnx = setOfAllRelToRelMappingCnx.iterator();
            while (iteratorRelToRelCnx.hasNext() && isUpToDate) {
                VPLMBusConnection relToRelCnx = iteratorRelToRelCnx.next();
                VPLMBusConnection forsideRelToRelCnx = relToRelCnx.getForesideConnection();
                String foresideRelToRelCnxID = forsideRelToRelCnx.getIdForVPM(session);
                // an instance neither kept in the status table (there but not TO_CLEAN) nor excluded makes the structure out of date
                if((!table.containsKey(foresideRelToRelCnxID) || TO_CLEAN.equalsIgnoreCase(table.get(foresideRelToRelCnxID)))
                        && !instancesPLMIDToExclude.contains(PLMIDService.convertToPLMID(foresideRelToRelCnxID).getPid())) {
                    isUpToDate = false;
                }
            }
        }
        return isUpToDate;
    }
     
    private Set<VPLMBusConnection> buildSetOfRelToRelMappingCnx(Context context, VPLMBusObject vplmBusConAsmPartFS,PLMxReferenceEntity refEntity, String instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier) throws VPLMIntegException {
    	VPLMBusObject vplmRefBusObj = new VPLMBusObject(context, refEntity);
    	Set<VPLMBusConnection> setOfRelToRelMappingCnx = new HashSet<>(1);
        VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        String navigationRelation = paramObject.getNavigationRelation(context, vplmBusConAsmPartFS.getBasicTypeName());
        String mappingVplmRel = paramObject.getMappingRelationForRel(context, navigationRelation, true);
        // Each mapping connection adds one to virtualNumberOfProjections. When the source object
        // of its target connection is a phantom, it adds that phantom's multiplier instead. For
        // example, three connections, one of them to a phantom with multiplier 4, add 6.
        if (mappingVplmRel != null) {
            Set<VPLMBusConnection> vplmOutgoingConnections = vplmBusConAsmPartFS.getOutgoingConnections(navigationRelation, null);
            for (VPLMBusConnection vplmOutgoingConnection : vplmOutgoingConnections) {               
                Set<VPLMBusConnection> vplmConnections = vplmOutgoingConnection.getOutgoingConnections(mappingVplmRel, null);
                for (VPLMBusConnection vplmConnection : vplmConnections) {
                    setOfRelToRelMappingCnx.add(vplmConnection);
			 		VPLMBusConnection forceConnConnectedToRelToRel = vplmConnection.getForesideConnection();

					if(VPLMIntegSynchronizerObject.isPhantomInVPLM(forceConnConnectedToRelToRel.getBacksideObject())) {
						VPLMBusObject mappedChild = forceConnConnectedToRelToRel.getForesideObject(); 
						this.virtualNumberOfProjections += VPLMIntegRelationshipSyncAdapter.getPhantomMultiplier(context,paramObject,vplmRefBusObj,forceConnConnectedToRelToRel, mappedChild, instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier);
                    }else {
                        this.virtualNumberOfProjections++;
					}                                    
                }
            }
        }
        return setOfRelToRelMappingCnx;
    }
     private static void initMappedAtributesForClonedReference(Context context,PLMxEntityDef clonedEntity, VPLMBusObject filter) throws VPLMIntegException {
         // Generation passes the AssemblyPart as the source and the cloned root as the target of
         // the mapped-attribute copy.
         VPLMBusObject[] clonnedBusObject = { filter };
         VPLMBusObject refObj;
         refObj = new VPLMBusObject(context, clonedEntity);
         VPLMBusObject[] refObuses = { refObj };
         // Transfer attributes from filter to resolved Ref
         VPMUtil.copyMappedAtributesForResultedProduct(context, refObuses, clonnedBusObject);
    }
     /**
     * Expands the cloned products
     * @param context
     * @param vplmBusObjectPLMID ID of the product to expand 
     * @param parentName name of the parent
     * @param nodeList list filled with the cloned children
     * @throws VPLMIntegException
     */
    private void expandAndRetrieveClonedChildren(Context context,String vplmBusObjectPLMID, String parentName,LinkedList<VPLMBusObject> nodeList) throws VPLMIntegException {
        try {
            IPLMCoreExpand prdAuthoringModeler = (IPLMCoreExpand)this.session.getModeler("com.lanvebex.vplm.productAuthoring.implementation.VPLMProductAuthoring");
            // Expands one level at a time. A child counts as cloned when it is not in EBOM or its
            // name contains the parent name; it is added and then expanded with the same name.
            // Other children and their subtrees are skipped, so parents precede their children in
            // the list.
            IPLMxExpandNode root = (IPLMxExpandNode) prdAuthoringModeler.expand(vplmBusObjectPLMID, 1, 1).getRoot();

            Enumeration children = root.getChildren();
            if(children !=null && children.hasMoreElements()) {
                while (children.hasMoreElements()) {
                    IPLMxExpandNode node = (IPLMxExpandNode) children.nextElement();
                    String plmid = node.getPLMID();
                    PLMIDInterface plmIDObj = PLMIDService.convertToPLMID(plmid);
                    VPLMBusObject child = new VPLMBusObject(context,plmIDObj.getPid());
                    if(checkEntityIsNotInEBOMOrFantom(plmid) || child.getSelectableValue("name").contains(parentName)) {
                        nodeList.add(child);
                        expandAndRetrieveClonedChildren(context,node.getPLMID(),parentName,nodeList);
                    }
                     
                }
            }
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }
    private String BuildWhereClauseForPhantomMultiplierCalculation(LinkedList<String> instancesPhysicalIDWCCandidatesToClone) {
        String instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier = "";
        int intancesSize = instancesPhysicalIDWCCandidatesToClone.size();
        // Joins one "physicalid == const'<id>'" test per id with " || ". For example, ids a and b
        // give physicalid == const'a' || physicalid == const'b'. An empty list gives an empty
        // string.
        if (intancesSize >= 1) {
            for (int i = 0; i < intancesSize; i++) {
                String candidatesToClonePhysicalID = instancesPhysicalIDWCCandidatesToClone.get(i);
                instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier += "physicalid == const'" + candidatesToClonePhysicalID + "'";
                if(i < intancesSize-1) {
                    instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier += " || ";
                }
            }
        }else if(intancesSize ==1){
            instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier += "physicalid == const'" + instancesPhysicalIDWCCandidatesToClone.get(0) + "'";
        }
		return instancesPhysicalIDtoExcludeFromWhereClauseForPhantomMultiplier;
    }
}
