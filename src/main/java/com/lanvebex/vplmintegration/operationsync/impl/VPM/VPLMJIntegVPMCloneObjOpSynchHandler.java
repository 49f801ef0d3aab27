/*
 * Carries clones of VPM objects over to their collaborated web objects. execute creates fresh
 * working sets, then runs three steps in order. prepareBulkClone maps each cloned VPM object to
 * the web object collaborated with its clone original. callBulkClone clones all those web objects
 * in one cloneObjects call and matches each new web part back to its target. finishBulkClone
 * connects each new part to its VPM source and copies attributes. postProcessOperation then reads
 * the sets filled during execute, so it must run afterwards. The IS_IN_CLONE_SYNC custom-data flag
 * is set around each step that needs it and removed afterwards.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSynchronizerVPLM;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegVPMCloneObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {

    private INavBusProvider                                        navBusProvider                     = null;
    private IInternalCollaborationModelerServicesAbstraction       serviceModeler                     = null;
    /**
     * Collaboration instance nodes of the web targets, each the last target node found by
     * getTargetObject; they are expanded with instance data at the end of prepareBulkClone.
     */
    private Set<INavBusCollabObject>                               partsToClone                       = null;
    /**
     * Collaboration objects for the newly created web clones, filled only when the structure cache
     * is ready; finishBulkClone and postProcessOperation both expand them.
     */
    private Set<INavBusCollabObject>                               clonedNavBusCollabParts            = null;
    /**
     * Physical ids of the new web clones, in the order cloneObjects returned them; passed to
     * manageAutoCreatedInstanceCollaboration in postProcessOperation.
     */
    private List<String>                                           clonedPartIdList                   = null;
    /**
     * Collaboration objects of the VPM clone originals, gathered by getTargetObject and expanded
     * alongside partsToClone.
     */
    private Set<INavBusCollabObject>                               originalProductCollabObjs          = null;
    /**
     * Collaboration objects of the new VPM clones themselves, expanded in postProcessOperation
     * after the web clones.
     */
    private Set<INavBusCollabObject>                               cloneProductCollabObjs             = null;

    @Override
    public void init(Context context) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCloneObjOpSynchHandler.init");

        super.init(context);

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCloneObjOpSynchHandler.init");
    }

    /**
     * Clones in bulk the web objects collaborated with the originals of the given cloned objects
     */
    @Override
    public void execute(Map<String, String> options, List<String> busIds, String type,
            Map<String, Object> mapOptions) throws VPLMIntegException, MatrixException {

        // The sets are reassigned, not cleared, on each call and sized to the id count, so
        // postProcessOperation sees only this batch.
        partsToClone = new HashSet<INavBusCollabObject>(busIds.size());
        clonedNavBusCollabParts = new HashSet<INavBusCollabObject>(busIds.size());
        clonedPartIdList = new ArrayList<String>(busIds.size());
        originalProductCollabObjs = new HashSet<INavBusCollabObject>(busIds.size());
        cloneProductCollabObjs = new HashSet<INavBusCollabObject>(busIds.size());
        try {
            // mapOptions must really be a Hashtable, or the cast fails. Every exception here,
            // including a VPLMIntegException, is printed and wrapped in a new VPLMIntegException.
            executeBulkClone(options, busIds, type, (Hashtable<String, Object>)mapOptions);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new VPLMIntegException(exp);
        }
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCloneObjOpSynchHandler.execute");
    }

    @Override
    public void postProcessOperation() throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCloneObjOpSynchHandler.postProcessOperation");
        // The clone flag is on only for the auto-created instance collaboration call. The finally
        // block removes it even if that call fails; a failure during removal replaces the original
        // exception.
        try {
            context.setCustomData("IS_IN_CLONE_SYNC", "true");
        } catch (MatrixException e) {
            throw new VPLMIntegException(e);
        }

        try {
            VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(context, clonedPartIdList, reporter, infoVPMBusConnWebBusConnMap);
        } finally {
            try {
                context.removeFromCustomData("IS_IN_CLONE_SYNC");
            } catch (MatrixException e) {
                throw new VPLMIntegException(e);
            }
        }

        // The flag was removed above, so it is set again around the two expansions: first the new
        // web parts, then the new VPM products.
        if(MdNavBusCollabFactory.isStructCollabCall(context)){
            setCustomCloneCustomDataOnContext(context);
            VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, clonedNavBusCollabParts);
            VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, cloneProductCollabObjs);
            resetCustomCloneCustomDataOnContext(context);
        }

        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCloneObjOpSynchHandler.postProcessOperation");
    }

    private void executeBulkClone(Map options, List busIds, String type, Hashtable customData) throws VPLMIntegException, MatrixException {
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMCloneObjOpSynchHandler.executeBulkClone");

        Map<VPLMBusObject, VPLMBusObject> clones = null;
        /* Clone bulk mode */
        clones = prepareBulkClone(busIds);
        finishBulkClone(clones, callBulkClone(clones, customData));
        VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMCloneObjOpSynchHandler.executeBulkClone");
    }

    /**
     * An id whose clone original is not found is skipped and never enters the map. With the
     * structure cache ready, the target comes from the original's collaboration target nodes.
     * Otherwise the original must have exactly one ingoing object through the mapped relation, and
     * zero or several matches abort the batch with OriginObjectNotCollaborated. The result is the
     * inherited infoVPMBusObjWebBusObjMap, which init in this class does not clear.
     */
    private Map<VPLMBusObject, VPLMBusObject> prepareBulkClone(List busIds) throws VPLMIntegException {
        Iterator itrBusIds = busIds.iterator();
        Set clonedObjSet = null;
        while (itrBusIds.hasNext()) {
            String clonedPartId = (String)itrBusIds.next();
            VPLMBusObject childObj = new VPLMBusObject(context, clonedPartId);
            checkMultiCollabSpaceSync(context, childObj);

            String strRelationName = paramObject.getMappingRelationForBus(context, childObj.getBasicTypeName());
            VPLMBusObject originalBusObj = VPLMIntegCloneSynchronizerVPLM.getVPMClonedOriginal(context, childObj);
            VPLMBusObject targetBusObj = null;
            if (null != originalBusObj) {
                if(MdNavBusCollabFactory.isStructCacheReady(context)){
                    INavBusCollabObject collabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, childObj.getBasicTypeName(), childObj.getIdPhysical());
                    cloneProductCollabObjs.add(collabObject);
                    targetBusObj = getTargetObject(originalBusObj, partsToClone, originalProductCollabObjs);
                }else{
                    clonedObjSet = originalBusObj.getIngoingRelatedObjects(strRelationName, null, null, null).keySet();
                    if (clonedObjSet.size() == 1) {
                        targetBusObj = (VPLMBusObject)clonedObjSet.iterator().next();
                    } else {
                        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Error.OriginObjectNotCollaborated", new Object[] { originalBusObj, childObj }));
                    }
                }
                infoVPMBusObjWebBusObjMap.put(childObj, targetBusObj);
            }
        }

        // Expansion runs once after the loop for the whole batch rather than once per id, with the
        // clone flag set only around it.
        if(MdNavBusCollabFactory.isStructCacheReady(context)){
            setCustomCloneCustomDataOnContext(context);
            VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, partsToClone);
            VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, originalProductCollabObjs);
            resetCustomCloneCustomDataOnContext(context);
        }

        return infoVPMBusObjWebBusObjMap;
    }

    /**
     * Requires at least one target node. The first node becomes the returned VPLMBusObject, and
     * the last node is added to the target set; with a single node both are the same object. An
     * empty list throws an index exception that is not caught here.
     */
    private VPLMBusObject getTargetObject(VPLMBusObject originalBusObj, Set<INavBusCollabObject> targetCollabObjs, Set<INavBusCollabObject> originalCollabObjs) throws VPLMIntegException{
        Object originalBusObject = null;
        INavBusCollabObject collabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, originalBusObj.getBasicTypeName(), originalBusObj.getIdPhysical());
        originalCollabObjs.add(collabObject);
        List targetNodes = collabObject.getTargetNodes();
        try{
            originalBusObject = new VPLMBusObject(context, (INavBusObject)targetNodes.get(0));
            //keep the last target node for expansion with instance data
            INavBusCollabObject collabInstanceObj = (INavBusCollabObject)targetNodes.get(targetNodes.size()-1);
            targetCollabObjs.add(collabInstanceObj);
        }catch(CommonWebException exp){
            throw new VPLMIntegException(exp);
        }
        return (VPLMBusObject)originalBusObject;
    }

    /**
     * Returns a map from each new VPM clone to the web target it was cloned from; a new part whose
     * clone original matches no target is left out.
     */
    private Map<VPLMBusObject, VPLMBusObject> callBulkClone(Map<VPLMBusObject, VPLMBusObject> clones, Hashtable customData) throws VPLMIntegException {
        Hashtable parameters = new Hashtable();
        Map<VPLMBusObject, VPLMBusObject> cloneMap = new HashMap<VPLMBusObject, VPLMBusObject>();

        VPLMBusObject targetObj = null;

        try {
            navBusProvider = NavigationServicesProvider.getNavBusProvider();

            List webComponentToClone = new ArrayList();
            List setOfVpmProductsToClone = new ArrayList<VPLMBusObject>(clones.keySet());

            Iterator m = setOfVpmProductsToClone.iterator();
            VPLMBusObject clonedVPMObj = null;
            while (m.hasNext()) {
                // Each target gets its own parameter table, stored under the target's physical id
                // in parameters, which cloneObjects receives.
                Hashtable hashTable = new Hashtable();
                clonedVPMObj = (VPLMBusObject)m.next();
                targetObj = clones.get(clonedVPMObj);

                String strConfigMode = null;
                // The configuration mode is "CONFIGURED" only when the cloned object has a
                // configuration context; otherwise null is passed to the mapping lookup.
                if (VPLMIntegSynchronizerObject.hasConfigurationContext(clonedVPMObj) == true) {
                    strConfigMode  = "CONFIGURED";
                } 
                @SuppressWarnings("rawtypes")
                Map returnedMap = paramObject.getMappedTypeRelationAndPolicyInfo(context, false, clonedVPMObj, null, strConfigMode);
                String mappedTypeName  = (String)returnedMap.get("TYPE_NAME");
                hashTable.put("Release Phase",   (String)returnedMap.get("RELEASE_PHASE"));
                // Release Phase is already stored, but a missing mapped type aborts the whole
                // batch before any cloning.
                if (null == mappedTypeName) {
                    throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                            "emxVPLMSynchro.Error.MappingTypeNotDefined", new Object[] {}));
                }

                VPLMIntegAttributeMapInfo mdCollabAttrMapInfo = paramObject.getMappedAttributeInfoForBus(context, clonedVPMObj
                        .getBasicTypeName(),
                        mappedTypeName, "$$Name$$");
                // Stays empty when no mapping exists for $$Name$$, so PARAM_NAME may be sent
                // empty.
                String mappedAttrValue = "";
                String strSeries = "";
                if (null != mdCollabAttrMapInfo)
                {
                    mappedAttrValue = mdCollabAttrMapInfo.getMappedValue(context, clonedVPMObj);
                }

                // The mapped interface names take precedence over the mapped type. When there are
                // several, the first one the set iterator returns is used for the series lookup.
                Set setOfWebTypes = paramObject.getMappedInterfacesName(clonedVPMObj.getInterfaces(), false);
                if (setOfWebTypes.isEmpty()) {
                    setOfWebTypes.add(mappedTypeName);
                }
                String currentType = (String)setOfWebTypes.iterator().next();

                //check the auto name series value
                boolean isAutoName = null != paramObject.getAutoNameSeriesValue(context, currentType);
                if (isAutoName) {
                    strSeries = paramObject.getAutoNameSeriesValue(context, currentType);
                }

                // With a non-empty series, PARAM_SERIES and PARAM_AUTONAME are sent and PARAM_NAME
                // is not. A null or empty series sends only PARAM_NAME with the mapped name.
                if ((strSeries != null) && (strSeries.length() > 0)) {
                    hashTable.put("PARAM_SERIES", strSeries);
                } else {
                    hashTable.put("PARAM_NAME", mappedAttrValue);
                }

                if ((strSeries != null) && (strSeries.length() > 0)) {
                    hashTable.put("PARAM_AUTONAME", isAutoName);
                }
                parameters.put(targetObj.getIdPhysical(), hashTable);
                Object busObject = null;
                // The web component is taken from the collaboration cache when it is ready,
                // otherwise it is built through the navigation provider; the list keeps the same
                // order as the VPM products.
                if(MdNavBusCollabFactory.isStructCacheReady(context)){
                    busObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, targetObj.getBasicTypeName(), targetObj.getIdPhysical());
                }else{
                    busObject = navBusProvider.createNavBusObject(context, targetObj.getHandlerForADK());
                }
                webComponentToClone.add(busObject);
            }//End of while loop

            // The modeler service is chosen from the first component. If no id had a clone
            // original, the list is empty, and get(0) throws, which the catch wraps.
            serviceModeler = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, (INavBus)webComponentToClone.get(0));
            List clonedParts = serviceModeler.cloneObjects(context, webComponentToClone, parameters, null);
            // targetObj holds only the last target of the loop, so the trace shows a single
            // target.
            VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMCloneObjOpSynchHandler.callBulkClone Source Products clone : " + setOfVpmProductsToClone.toString() +
                    " Clone target part :  " + targetObj);

            // For each new part, its clone original is looked up and compared by physical id with
            // every target. The first match records the pair, sets derivation when the cache is
            // ready, adds one success to the reporter and stops the inner loop.
            Iterator itrClonedParts = clonedParts.iterator();
            while (itrClonedParts.hasNext()) {
                INavBusObject clonedPart = (INavBusObject)itrClonedParts.next();
                VPLMBusObject clonedPartVPM = new VPLMBusObject(context, ((IOxIdentifiable)clonedPart).getOxid().getPhysicalid());
                // Stays null when the structure cache is not ready; setDerivedFrom below is
                // guarded by the same test for that reason.
                INavBusCollabObject clonedNavBusPart = null;
                if(MdNavBusCollabFactory.isStructCacheReady(context)){
                    clonedNavBusPart = MdNavBusCollabFactory.createNavBusCollabObject(context, clonedPart);
                    clonedNavBusCollabParts.add(clonedNavBusPart);
                    clonedPartIdList.add(clonedNavBusPart.getOxid().getPhysicalid());
                }

                Iterator itrClones = clones.keySet().iterator();
                while (itrClones.hasNext()) {
                    VPLMBusObject vpmObject = (VPLMBusObject)itrClones.next();
                    VPLMBusObject webTargetObj = clones.get(vpmObject);
                    VPLMBusObject clonedObjectOfPortal = MatrixUtil.getCloneOriginalObject(clonedPartVPM);
                    if (clonedObjectOfPortal.getIdPhysical().equals(webTargetObj.getIdPhysical())) {
                        cloneMap.put(clonedPartVPM, webTargetObj);
                        if(MdNavBusCollabFactory.isStructCacheReady(context)){
                            INavBusCollabObject targetCollabObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, webTargetObj.getBasicTypeName(), webTargetObj.getIdPhysical());
                            clonedNavBusPart.setDerivedFrom(targetCollabObj);
                        }
                        if (null != reporter) {
                            if(MdNavBusCollabFactory.isStructCacheReady(context)){
                                INavBusCollabObject collabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, vpmObject.getBasicTypeName(), vpmObject.getIdPhysical());
                                setCurrentIDStructCollabReport(context, collabObject);
                            }
                            reporter.incrNumProcessed();
                            reporter.addMessageToReport(context, null, "emxVPLMSynchroStringResource",
                                    "emxVPLMSynchro.Success.Clone", new Object[] {webTargetObj, clonedPartVPM });

                            /*
                             * Sync statistics
                             */
                            reporter.setSyncCounters("Object clone created", clonedPartVPM.getBasicTypeName(), 1);               
                        }
                        break;
                    }
                }//END OF while (itrClones.hasNext())
            }//END OF while (itrClonedParts.hasNext())
        } catch (CommonWebException ce) {
            throw new VPLMIntegException(ce);
        }
        catch (Exception exp) {
            throw new VPLMIntegException(exp);
        }
        return cloneMap;
    }

    /**
     * The new parts are expanded first. Then, for each VPM source, the method finds the new clone
     * whose target equals the source's target. If several clones share that target, the last one
     * iterated wins, and if none matches, resultObject stays null.
     */
    @SuppressWarnings("unchecked")
    private void finishBulkClone(Map<VPLMBusObject, VPLMBusObject> clones, Map<VPLMBusObject, VPLMBusObject> clonedMap) throws VPLMIntegException {
        String relationshipName = "";
        VPLMBusObject targetObject = null;
        setCustomCloneCustomDataOnContext(context);
        VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(context, paramObject, clonedNavBusCollabParts);
        resetCustomCloneCustomDataOnContext(context); 
        Set clonedObjectsKeys = clones.keySet();
        Iterator itrClonedObjects = clonedObjectsKeys.iterator();
        while (itrClonedObjects.hasNext()) {
            VPLMBusObject sourceObject = (VPLMBusObject)itrClonedObjects.next();
            targetObject = clones.get(sourceObject);
            VPLMBusObject resultObject = null;
            for (VPLMBusObject clonedMapKey : clonedMap.keySet()) {
                if (targetObject.equals(clonedMap.get(clonedMapKey))) {
                    resultObject = clonedMapKey;
                }
            }
            relationshipName = paramObject.getMappingRelationForBus(context, sourceObject.getBasicTypeName());
            //Reverse connection between new clone and source object
            VPLMIntegTraceUtil.trace(context, "VPLMJIntegVPMCloneObjOpSynchHandler.finishBulkClone Source Products clone : " + sourceObject +
                    " Clone target part  :  " + resultObject);
            // The relationship runs from the new web clone to the VPM source, the reverse of the
            // mapping name's usual use for the source's type.
            VPLMxIntegrationUtilities.addRelationship(context, relationshipName, resultObject, sourceObject);

            // In the collaboration cache, the clone's target node is also set to the source and
            // marked as design controlled, so cache and database agree.
            if(MdNavBusCollabFactory.isStructCacheReady(context)){
                INavBusCollabObject clonedObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, resultObject.getBasicTypeName(), resultObject.getIdPhysical());
                INavBusCollabObject sourceObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, sourceObject.getBasicTypeName(), sourceObject.getIdPhysical());
                clonedObj.setTargetNodes(sourceObj);
                clonedObj.setDesignedControlled(true);
            }
            //attributes synchronization
            MatrixUtil.synchronizeAttributes(context, paramObject, sourceObject, null, resultObject, false);            
        }

    }

    /**
     * Sets the clone flag around expansions; each caller pairs it with
     * resetCustomCloneCustomDataOnContext, and a MatrixException from either is wrapped.
     */
    private void setCustomCloneCustomDataOnContext(Context context) throws VPLMIntegException {
        try{
            context.setCustomData("IS_IN_CLONE_SYNC", "true");
        }catch(MatrixException e){
            throw new VPLMIntegException(e);
        }
    }
    private void resetCustomCloneCustomDataOnContext(Context context) throws VPLMIntegException {
        try{
            context.removeFromCustomData("IS_IN_CLONE_SYNC");
        }catch(MatrixException e){
            throw new VPLMIntegException(e);
        }
    }

}
