/*
 * Propagates modifications of web-vault objects to their mapped VPM objects during an operation
 * sync. For each input id, execute finds the mapped VPM object and checks access rights on it. It
 * then compares the web object's cross-side visibility with whether a replica exists: it deletes
 * the replica when visibility was withdrawn, or creates references and sync connections when it
 * was granted. Finally it copies mapped attribute values onto whatever replica exists afterwards.
 * The inherited infoWebBusObjVPMBusObjMap is cleared in init, filled during execute and consumed
 * in postProcessOperation, so calls are expected in that order.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSynchCheckPreReqs;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegENGGenericModifyObjOpSynchHandler extends VPLMJIntegENGOpSynchHandler {
  /**
   * super.init runs first so inherited state is ready, then the web-to-VPM map is emptied so pairs
   * from an earlier operation are not reprocessed in postProcessOperation.
   */
  @Override
  public void init(Context context) throws VPLMIntegException, MatrixException {
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGGenericModifyObjOpSynchHandler.init");
    super.init(context);
    infoWebBusObjVPMBusObjMap.clear();
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGGenericModifyObjOpSynchHandler.init");
  }

  /**
   * Writes the sync connections accumulated in operatnSyncDataTable, then applies relationship
   * configuration before object configuration, using the maps filled while execute ran.
   */
  @Override
  public void postProcessOperation() throws VPLMIntegException {
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGGenericModifyObjOpSynchHandler.postProcessOperation");
    VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);
    processRelObjectConfiguration(infoWebBusConnVPMBusConnMap);
    processBusObjectConfiguration(infoWebBusObjVPMBusObjMap);
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGGenericModifyObjOpSynchHandler.postProcessOperation");
  }

  /**
   * Any exception aborts the remaining ids and is rethrown wrapped in VPLMIntegException, so the
   * exit trace line is written only when every id succeeds.
   */
  @Override
  public void execute(Map<String, String> busDetailsInWebVault, List<String> listOfInputBusIdsInWebVault, String operationUid, Map<String, Object> webJPOParamMap) throws VPLMIntegException, MatrixException {
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegENGGenericModifyObjOpSynchHandler.execute");
    try {
      VPLMBusObject webBus = null;
      VPLMBusObject mappedVPMBus = null, updatedVpmBusObject = null;

      for (String boIdInWebVault : listOfInputBusIdsInWebVault) {
        webBus = new VPLMBusObject(context, boIdInWebVault);
        // Null here means the web object currently has no VPM replica.
        mappedVPMBus = VPLMxIntegrationUtilities.getMappedObjectBO(context, webBus);

        // Access validation on VPM side for modify object
        VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject(context, mappedVPMBus);

        // Check if object is published for cross-side operation sync to be performed
        boolean isPublished = VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, webBus);

        // Of the four visibility/replica combinations, only these two change the replica's
        // existence; a published object that already has a replica, or an unpublished one without
        // a replica, goes straight to attribute sync.
        if (!isPublished && mappedVPMBus != null) {
          collaborateModifyVPMVisibleTrueToFalse(mappedVPMBus, webBus);
        } else if (isPublished && mappedVPMBus == null) {
          collaborateModifyVPMVisibleFalseToTrue(listOfInputBusIdsInWebVault, operationUid, webBus);
        }

        // The mapping is read again because a branch above may have deleted the replica (now null,
        // so attribute sync is skipped) or created one, which then gets its attributes in this
        // same pass.
        updatedVpmBusObject = VPLMxIntegrationUtilities.getMappedObjectBO(context, webBus);
        if (null != updatedVpmBusObject) {
          collaborateModifyMappedAttribute(updatedVpmBusObject, webBus);
        }
      }
    } catch (Exception e) {
        e.printStackTrace();
      throw new VPLMIntegException(e);
    }
    VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegENGGenericModifyObjOpSynchHandler.execute");
  }

  /**
   * Captures the type name before deletion for the report counter, removes incoming connections
   * first, deletes the object through the collaboration modeler and then drops its node from the
   * structure cache.
   */
  private void collaborateModifyVPMVisibleTrueToFalse(VPLMBusObject currentVpmBusObject, VPLMBusObject webBus) throws VPLMIntegException {
    String oldVPMBoType = currentVpmBusObject.getBasicTypeName();
    deleteAllIncomingConnections(currentVpmBusObject);

    try {
      INavBusObject navBus = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, currentVpmBusObject.getHandlerForADK());
      IInternalCollaborationModelerServicesAbstraction lICollaborationModeler = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, navBus);
      Hashtable parameters = new Hashtable();
      List<INavBusObject> objectToDeleteList = new ArrayList();
      objectToDeleteList.add(navBus);

      // Updating the report LWC
      if(null!=reporter) {
        // The report is pointed at the web object's node, looked up by type and physical id, only
        // when the structure cache is ready.
        if(MdNavBusCollabFactory.isStructCacheReady(context)){
          INavBusCollabObject currentObj=MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,webBus.getBasicTypeName(),webBus.getIdPhysical());
          setCurrentIDStructCollabReport(context,currentObj);
        }
        reporter.incrNumProcessed();
        // The report entry is written before deleteObject is called.
        reporter.setSyncCounters("Object deleted",oldVPMBoType,1);
        reporter.addMessageToReport(context,null,"emxVPLMSynchroStringResource","emxVPLMSynchro.Success.ObjectDeleted",new Object[]{currentVpmBusObject});
      }

      lICollaborationModeler.deleteObject(context, parameters, objectToDeleteList);
      // The cache node is resolved from navBus and removed so the tree no longer shows the deleted
      // replica.
      if (MdNavBusCollabFactory.isStructCacheReady(context)) {
        INavBusCollabObject deletedObjectWithReplica = MdNavBusCollabFactory.getINavBusCollabObject(context, navBus);
        MdNavBusCollabFactory.removeNodeFromTree(context, deletedObjectWithReplica);
      }
    } catch (CommonWebException e) {
      // Only CommonWebException is wrapped here; VPLMIntegException from
      // deleteAllIncomingConnections propagates unchanged.
      throw new VPLMIntegException(e);
    }
  }

  /**
   * Any exception from the preliminary check, reference creation, connection writing or EBOM
   * handling is wrapped in VPLMIntegException.
   */
  private void collaborateModifyVPMVisibleFalseToTrue(List<String> listOfInputBusIdsInWebVault,String operationUid,VPLMBusObject webBusObject) throws VPLMIntegException {
    // Check if models from other design operation already exist in current VPM
    try {
      // reference all the objects to be referenced
      createReferences(VPLMJInternalOperationSyncModeler.prelimCheckForObjFromOtherOp(context, operationUid,listOfInputBusIdsInWebVault, "OBJ_OPERATION_CREATE"));

      // Connections are written here, before EBOM handling; postProcessOperation writes them again
      // from the same table at the end.
      VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, operatnSyncDataTable);

      handleOneLevelToAndFromSideEBOMs(webBusObject, operationUid);
    } catch (Exception e) {
      throw new VPLMIntegException(e);
    }
  }

  /**
   * Old values are read only when a reporter exists and before modifyObject runs, so each report
   * line can show the value before and after.
   */
  private void collaborateModifyMappedAttribute(VPLMBusObject currentVPMBO, VPLMBusObject boWeb) throws VPLMIntegException {
    try {
      String vpmBoType = currentVPMBO.getBasicTypeName();
      INavBusObject navBus = NavigationServicesProvider.getNavBusProvider().
          createNavBusObject(context, currentVPMBO.getHandlerForADK());
      IInternalCollaborationModelerServicesAbstraction lICollaborationModeler = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context, navBus);
      Hashtable parameters = new Hashtable();
      Set attrList = new HashSet();
      Map mapWebAttrVsValue = VPMUtil.getAllAttributesToUpdateAndValues(context, paramObject, boWeb, currentVPMBO.getBasicTypeName(), currentVPMBO, attrList);

      Map oldVPMAttrToValueMap = new HashMap();
      // Updating the report LWC
      if(null!=reporter){
        for (String attrName : (Set<String>) mapWebAttrVsValue.keySet()) {
          String oldAttrValue=currentVPMBO.getAttributeValue(attrName);
          oldVPMAttrToValueMap.put(attrName,oldAttrValue);        }
      }

      Hashtable objectAttrList = new Hashtable(mapWebAttrVsValue);
      if (null != objectAttrList && !objectAttrList.isEmpty()) {
        lICollaborationModeler.modifyObject(context, navBus, parameters, objectAttrList);
        // Updating the structure cache with the replica
        if (MdNavBusCollabFactory.isStructCacheReady(context)) {
          INavBusCollabObject structCollabObj = MdNavBusCollabFactory.getINavBusCollabObject(context, navBus);
          for (String attrName : (Set<String>) mapWebAttrVsValue.keySet()) {
            structCollabObj.getAttributeInfo().put(attrName, mapWebAttrVsValue.get(attrName));
          }
        }
      }

      // Model handling, post-processing and thumbnail steps run even when no attribute changed.
      this.managedModel(context, boWeb, currentVPMBO, this.reporter);
      // Reporting
      if(objectAttrList.isEmpty()==false &&null!=reporter){
        if(MdNavBusCollabFactory.isStructCollabCall(context)){
          INavBusCollabObject currentObj=MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,boWeb.getBasicTypeName(),boWeb.getIdPhysical());
          setCurrentIDStructCollabReport(context,currentObj);
        }
        reporter.incrNumProcessed();
        reporter.setSyncCounters("Object updated",vpmBoType,1);
        for (Object key : objectAttrList.keySet()) {
          AttributeType attributeType=new AttributeType((String) key);
          String oldAttrVal=(String)oldVPMAttrToValueMap.get(key);
          // A missing or empty old value is printed as two double quotes; for example old "" and
          // new "A" reports "" then A.
          if (oldAttrVal == null || oldAttrVal.isEmpty()||oldAttrVal .equals("")) {
            oldAttrVal = "\"\"";
          }

          String newAttrVal =(String)mapWebAttrVsValue.get(key);
          // The same substitution makes an empty new value visible in the message.
          if (newAttrVal.isEmpty()||newAttrVal .equals("")) {
            newAttrVal = "\"\"";
          }

          reporter.addMessageToReport(context,null,"emxVPLMSynchroStringResource","emxVPLMSynchro.Success.AttributeUpdate",new Object[]{currentVPMBO,attributeType,oldAttrVal,newAttrVal});
        }
      }
      this.syncPostProcessingLWC(context, paramObject, boWeb, navBus, operatnSyncDataTable);
      // Thumbnail processing is skipped during structure collaboration calls.
      if(!MdNavBusCollabFactory.isStructCollabCall(context))this.processThumbnail(context,currentVPMBO,boWeb,this.operatnSyncDataTable,reporter);
      // Recorded only after every step above succeeded, for processBusObjectConfiguration in
      // postProcessOperation.
      infoWebBusObjVPMBusObjMap.put(boWeb, currentVPMBO);
    } catch (Exception e) {
        e.printStackTrace();
      throw new VPLMIntegException(e);
    }
  }



}
