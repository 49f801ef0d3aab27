package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.kwe.BLParameters;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParameters;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParametersFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.itf.nav.NavBusConnectionWrapperInfo;
import com.lanvebex.platform.model.services.AuthoringServicesProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.factory.NavBusConnectionMappedRelWrapperFactoryProvider;
import com.lanvebex.vplmintegration.operationsync.impl.NavBusConnectionMappedRelWrapperInfo;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJSynchUtils;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.thumbnailSync.VPLMIntegThumbnailCollaboration;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegCollaborationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.itf.IMatrixSynchronizerExtension;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Base handler for ENOVIA Engineering operation synchronization: creates the counterpart objects and
 * instances on the opposite side and keeps track of them for control transfer and configuration.
 */
public abstract class VPLMJIntegENGOpSynchHandler extends VPLMJOperationSynchHandlerBase {

	/** The role of the context this handler was initialized with */
	String vplmContext = "";

	/** We maintain all the bo of I3Dx native changes to be policed **/
	final Map<VPLMBusObject, VPLMBusObject> infoWebBusObjVPMBusObjMap = new Hashtable<>();

	/** We maintain all the connections of I3Dx native changes to be policed **/
	final Map<VPLMBusConnection, List<VPLMBusConnection>> infoWebBusConnVPMBusConnMap = new Hashtable<>();

	
	/***** Keys of the map returned by the computation of the exact number of instances to process *****/
	final String EXACT_NO_OF_INST_TO_PROCESSSS = "EXACT_NO_OF_INST_TO_PROCESSSS";
	final String EXACT_VPM_PARENT_TO_PROCESS = "EXACT_VPM_PARENT_TO_PROCESS";
	/**
	 * Only the navigation variant of the computation fills the child key.
	 */
	final String EXACT_VPM_CHILD_TO_PROCESS = "EXACT_VPM_CHILD_TO_PROCESS";

	Boolean transfertControl = false;

	@Override
	public void init(Context ctx) throws VPLMIntegException, MatrixException {
		// The base initialization runs first, then the role is kept from the same context.
		super.init(ctx);
		vplmContext = ctx.getRole();
	}

	/**
	 * Perform a check for the provided Matrix objects, with regards to whether or not it can be synchronized.
	 * This implementation always returns true.
	 * @param attrTargetSide
	 *  			The Map containing the Attributes & Values on the Matrix Modeler side.
	 * @param workingPolicies 
	 *  			The allowed Policy to apply to the root Matrix Instance of synchronized object
	 * @param matrixObjType
	 *  			The Matrix object type
	 * @return always true
	 * @throws VPLMIntegException 
	 */
	@Override
	public boolean checkPreReq(Map<String, String> attrTargetSide, List<String> workingPolicies, String matrixObjType)
	throws VPLMIntegException {

		boolean result = true;

		return result;
	}

	/**
	 * Runs the publish post processing of the synchronizer extension registered for the VPM object, if any.
	 */
	protected static void publishPostProcessingLWC(Context iContext, VPLMIntegParamObject params, VPLMBusObject iVPMNewOrigin, INavBusObject iCreatedBOFromEBOM, 
			Map<Object, Object> iListAttribs) 
					throws VPLMIntegException, CommonWebException, MatrixException {
		VPLMIntegTraceUtil.trace(iContext,
				" === Operation Sync === >> VPLMJIntegENGCreateObjOpSynchHandler.publishPostProcessingLWC");
		IMatrixSynchronizerExtension matrixSyncExt = null;
		try {
			// A missing extension is normal and only traced. Only VPLMIntegException is caught
			// here; any other failure propagates.
			matrixSyncExt = (IMatrixSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(iContext, iVPMNewOrigin);
		} catch (VPLMIntegException e) {
			VPLMIntegTraceUtil.trace(iContext, "INFO: NO extension factory registered");
		}

		if (matrixSyncExt != null) {
			// The extension receives a navigation wrapper rebuilt from the physical id, not the
			// VPLMBusObject itself.
			Oxid oxid = IdentificationServicesProvider.getOxidService()
					.getOxidFromPid(iContext, iVPMNewOrigin.getIdPhysical());
			INavBusObject iCreatedBVPMOriginWrapper = NavigationServicesProvider.getNavBusProvider().createNavBusObject(iContext, oxid);
			matrixSyncExt.publishPostProcessing(iContext, params, iCreatedBVPMOriginWrapper, iCreatedBOFromEBOM, iListAttribs);
		}
		VPLMIntegTraceUtil.trace(iContext,
				" === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.publishPostProcessingLWC");

	}

	/**
	 * Runs the sync post processing of the synchronizer extension registered for the objects of the map, if any.
	 */
	public static void syncPostProcessingLWC(Context iContext,  VPLMIntegParamObject params, Map<INavBusObject, INavBusObject> mapNav,
			Map iListAttribs)  
					throws VPLMIntegException, CommonWebException, MatrixException {
		VPLMIntegTraceUtil.trace(iContext, ">> VPLMJIntegENGOpSynchHandler.syncPostProcessingLWC : " + mapNav.size());
		IMatrixSynchronizerExtension matrixSyncExt = null;

		// The keys of mapNav are assumed to share the same type, hence the same extension
		try {
			// An empty mapNav makes next() throw; the catch below treats that as "no extension",
			// so no post processing runs.
			IOxIdentifiable id = (IOxIdentifiable) mapNav.keySet().iterator().next();
			String idPhysical = id.getOxid().getId();
			matrixSyncExt = (IMatrixSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(iContext, new VPLMBusObject(iContext, idPhysical));
		} catch (Exception e) {
			VPLMIntegTraceUtil.trace(iContext, "INFO: NO extension factory registered");
		}

		if (matrixSyncExt != null) {
			matrixSyncExt.syncPostProcessing(iContext, params, mapNav, iListAttribs);
		}
		VPLMIntegTraceUtil.trace(iContext, "<< VPLMJIntegENGOpSynchHandler.syncPostProcessingLWC");

	}

	/**
	 * Runs the sync post processing of the synchronizer extension registered for the VPM object, if any.
	 */
	protected static void syncPostProcessingLWC(Context iContext, VPLMIntegParamObject params, VPLMBusObject iVPMNewOrigin, INavBusObject iCreatedBOFromEBOM, 
			Map<Object, Object> iListAttribs) 
					throws VPLMIntegException, CommonWebException, MatrixException {
		VPLMIntegTraceUtil.trace(iContext,
				" === Operation Sync === >> VPLMJIntegENGCreateObjOpSynchHandler.publishPostProcessingLWC");
		IMatrixSynchronizerExtension matrixSyncExt = null;
		try {
			matrixSyncExt = (IMatrixSynchronizerExtension) VPLMIntegSyncFactory.getSynchronizerExtension(iContext, iVPMNewOrigin);
		} catch (VPLMIntegException e) {
			VPLMIntegTraceUtil.trace(iContext, "INFO: NO extension factory registered");
		}

		if (matrixSyncExt != null) {
			Oxid oxid = IdentificationServicesProvider.getOxidService()
					.getOxidFromPid(iContext, iVPMNewOrigin.getIdPhysical());
			INavBusObject iCreatedBVPMOriginWrapper = NavigationServicesProvider.getNavBusProvider().createNavBusObject(iContext, oxid);
			matrixSyncExt.syncPostProcessing(iContext, params, iCreatedBVPMOriginWrapper, iCreatedBOFromEBOM, iListAttribs);
		}
		VPLMIntegTraceUtil.trace(iContext,
				" === Operation Sync === << VPLMJIntegENGCreateObjOpSynchHandler.publishPostProcessingLWC");

	}

	/**
	 * Synchronizes the thumbnail between the provided objects.
	 */
	protected static void processThumbnail(Context iContext, VPLMBusObject iParentBO, VPLMBusObject iChildBO,
			Map iListAttribs, VPLMIntegrationReporter reporter) throws VPLMIntegException {

		VPLMIntegThumbnailCollaboration processThumbnail = new VPLMIntegThumbnailCollaboration();
		processThumbnail.processThumbnail(iContext, iParentBO, iChildBO, iListAttribs, reporter);

	}

	/**
	 * Use Parent/Child objects to create instances in context of the provided connection that links
	 * them.
	 * 
	 * @param connection The Connection for which we need to create equivalent occurrences
	 *            in the Collaborative Space between the mapped 3DS/Matrix Parent and Child objects.
	 * @param iQtyValue Connection quantity to consider
	 * @param useExact When true, use the strict quantity considered from the connection value
	 * @throws VPLMIntegException 
	 *    				One of the request we performed in here failed for a technical reason 
	 */
	void createInstances(VPLMBusConnection connection, double iQtyValue, boolean useExact)
	throws VPLMIntegException {
		VPLMBusObject parentBO = null;
		VPLMBusObject childBO  = null;

		// The mapped backside object is the parent and the mapped foreside object is the child.
		parentBO = VPLMxIntegrationUtilities.getMappedObjectBO(context, connection.getBacksideObject());
		childBO  = VPLMxIntegrationUtilities.getMappedObjectBO(context, connection.getForesideObject());

		double newQuantity = iQtyValue;
		
		if ((null != parentBO) && (null != childBO)) {

			if (useExact) {
				Map<String, Object> exactVPMParm = getExactVPMParentAndExactNumberInstToProcess(
						VPLMJOperationSyncUtil.getRelatedConnections(context, "VPLMInteg-VPLMProjection",
						connection), parentBO, childBO, iQtyValue);

				// The exact count replaces the requested quantity before the instances are
				// created.
				newQuantity = (Double) exactVPMParm.get(EXACT_NO_OF_INST_TO_PROCESSSS);
				parentBO = (VPLMBusObject) exactVPMParm.get(EXACT_VPM_PARENT_TO_PROCESS);
			}

			createInstancesWithParentChildQtyInfo(parentBO, childBO, connection, newQuantity);
		}
		else {

			// The parent is checked first, so when both sides are unmapped only the parent appears
			// in the error.
			if(null == parentBO)
				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context,
								"emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[]{connection.getBacksideObject()}));

			else if(null == childBO)
				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context,
								"emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[]{connection.getForesideObject()}));

		}
	}

	/**
	 * Collects the data needed to create, in bulk, the instances equivalent to the provided connection.
	 *
	 * @param iDataforI3DXBulk the source connection
	 * @param iQtyValue the quantity to consider
	 * @param mapListWrapper the instance data to create, per parent
	 * @throws VPLMIntegException
	 */
	void prepareDataToCreateInstancesI3DxBulk(INavBusCollabConnection iDataforI3DXBulk, double iQtyValue,
			Map<INavBusObject, List<NavBusConnectionWrapperInfo>> mapListWrapper) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " >>VPLMJIntegENGOpSynchHandler.prepareDataToCreateInstancesI3DxBulk ");
		INavBusObject parentNav = null;
		// Only the first target node of each side is used.
		List iListTargetNode = ((INavBusCollabObject)iDataforI3DXBulk.getFrom()).getTargetNodes();
		if ((iListTargetNode != null) && (!iListTargetNode.isEmpty())) {
			parentNav = (INavBusObject) iListTargetNode.get(0);
		}

		INavBusObject childNav = null;
		iListTargetNode = ((INavBusCollabObject)iDataforI3DXBulk.getTo()).getTargetNodes();
		if ((iListTargetNode != null) && (!iListTargetNode.isEmpty())) {
			childNav = (INavBusObject) iListTargetNode.get(0);
		}
		double newQuantity = iQtyValue;
		if ((null != parentNav) && (null != childNav)) {
			prepareDataToCreateInstancesWithParentChildQtyInfoBulk(parentNav, childNav, iDataforI3DXBulk, newQuantity, mapListWrapper);
		} else {
			if (null == parentNav)
				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context,
								"emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[]{iDataforI3DXBulk.getFrom()}));

			else if (null == childNav)
				throw new VPLMIntegException(
						VPLMIntegrationReporter.getMessage(context,
								"emxVPLMSynchroStringResource",
								"emxVPLMOperSynch.Error.ParentOrChildnotSynchronised",
								new Object[]{iDataforI3DXBulk.getTo()}));

		}

		VPLMIntegTraceUtil.trace(context, " <<VPLMJIntegENGOpSynchHandler.prepareDataToCreateInstancesI3DxBulk ");
	}

	/**
	 * Create the Matrix Instances in bulk, per parent, from the prepared instance data, and register them
	 * for synchronization.
	 *
	 * @param iMapListWrapperInfo the instance data to create, per parent
	 * @throws VPLMIntegException
	 */
	public void createInstancesI3DxBulk(Map<INavBusObject, List<NavBusConnectionWrapperInfo>> iMapListWrapperInfo) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " >>VPLMJIntegENGOpSynchHandler.createInstancesI3DxBulk ");
		// Optimize performance and call in bulk per parent.
		for (INavBusObject elemParent : iMapListWrapperInfo.keySet()) {
			// A fresh settings table is created for each parent's insert call.
			Hashtable<Object, Object> infoSetting = new Hashtable<>();
			IInternalCollaborationModelerServicesAbstraction modellerService =  VPLMxIntegrationUtilities
					.getInternalCollaborationServiceModelerINavBusImpl(context, elemParent);
			List<NavBusConnectionWrapperInfo> listWrapperCnxInfo = iMapListWrapperInfo.get(elemParent);

			VPLMIntegTraceUtil.trace(context, " === Insert List Of Instances === >> VPLMJIntegENGOpSynchHandler.execute " + elemParent);
			List<INavBusConnection> resultRelObjects = modellerService.insert(context, listWrapperCnxInfo, null, infoSetting);
			VPLMIntegTraceUtil.trace(context, "  === Insert List Of Instances === << VPLMJIntegENGOpSynchHandler.execute " + elemParent);

			// Results are paired with the wrapper at the same position. This relies on insert
			// returning the connections in the order of listWrapperCnxInfo, and on every wrapper
			// in that list being a NavBusConnectionMappedRelWrapperInfo.
			int index = 0;
			for (INavBusConnection elemTarget : resultRelObjects) {
				NavBusConnectionMappedRelWrapperInfo elemRelWrapper = (NavBusConnectionMappedRelWrapperInfo) listWrapperCnxInfo.get(index);

				INavBusCollabConnection iSourceEBOM = MdNavBusCollabFactory.createNavBusCollabConnection(context, elemRelWrapper.getiWebConn());
				Map vpmRefInstanceAtts = elemRelWrapper.getVpmRefInstanceAtts();
				try {
					// With the structure cache ready, the source connection is linked to the
					// created one. The created one is then marked design controlled and its
					// attributes are fetched into the cache.
					if (MdNavBusCollabFactory.isStructCacheReady(context)) {
						INavBusCollabConnection iTargetEBOM = MdNavBusCollabFactory.createNavBusCollabConnection(context, elemTarget);
						iSourceEBOM.setTargetRels(iTargetEBOM);
						iTargetEBOM.setDesignedControlled(true);
						Set<INavBusCollabConnection> listData = new HashSet<>();
						listData.add(iTargetEBOM);
						MdNavBusCollabFactory.getCollaborationService().fetchRelAttributeInformation(context, listData, true);
					}

					// Construct the instance wrapper from Information about this Matrix
					// connection.
					VPLMBusConnection targetInstanceCreated = new VPLMBusConnection(context, elemTarget);
					VPLMBusConnection sourceConn = new VPLMBusConnection(context, iSourceEBOM.getOxid().getPhysicalid());

					// V_TreeOrder was kept out of the inserted attributes and is applied here,
					// after the instance exists, from the VPM values saved on the wrapper.
					if (vpmRefInstanceAtts.keySet().contains("V_TreeOrder")) {
						String sTreeOrder = "V_TreeOrder";
						try {
							Map<VPLMBusConnection, String> treeOrderMap = new Hashtable<>(0);
							treeOrderMap.put(targetInstanceCreated, (String) vpmRefInstanceAtts.get(sTreeOrder));
							VPLMJSynchUtils.updateTreeOrder(context, operatnSyncDataTable, treeOrderMap, sourceConn, reporter);
						} catch (Exception e) {
							throw new VPLMIntegException(e);
						}
					}
					if (null != targetInstanceCreated && null != reporter) {
						reporter.setSyncCounters("Relationship created", targetInstanceCreated.getBasicTypeName(), 1);
						reporter.addMessageToReport(context, operatnSyncDataTable,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Success.AddToStructure",
								new Object[] {targetInstanceCreated.getForesideObject(),
										targetInstanceCreated.getBacksideObject()});
					}

					// Registers the new instance against its source connection so the
					// synchronization connection can be written later.
					String mappedRelId = paramObject.getMappingRelationForRel(context, iSourceEBOM.getOxid().getType(), true);
					VPLMIntegCollaborationCnxInfo cnxInfo = new VPLMIntegCollaborationCnxInfo(targetInstanceCreated, mappedRelId);
					VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, sourceConn, cnxInfo);

					// Each source connection collects all instances created for it across calls.
					// manageVPMControl uses this to compute control transfer.
					List<VPLMBusConnection> listCnxForVPM = infoWebBusConnVPMBusConnMap.get(sourceConn);
					if (null == listCnxForVPM) {
						listCnxForVPM = new ArrayList<>();
						infoWebBusConnVPMBusConnMap.put(sourceConn, listCnxForVPM);
					}
					listCnxForVPM.add(targetInstanceCreated);
					index++;
					VPLMIntegTraceUtil.trace(context, "VPLMJIntegENGOpSynchHandler.createInstancesI3DxBulk Souce EBOM : " + iSourceEBOM + " Target Instance :  " + elemTarget);

				} catch (Exception e) {
					throw new VPLMIntegException(e);
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, " <<VPLMJIntegENGOpSynchHandler.createInstancesI3DxBulk ");
	}

	/**
	 * Prepare, for each occurrence to create, the instance data between the provided parent and child,
	 * and register it per parent for the bulk creation.
	 *
	 * @param parentNav The parent object of the instances to create.
	 * @param childNav The child object of the instances to create.
	 * @param iDataforI3DXBulk The source connection.
	 * @param quantity The number of instances to create.
	 * @param iMapListWrapperInfo The instance data to create, per parent.
	 * @throws VPLMIntegException
	 */
	void prepareDataToCreateInstancesWithParentChildQtyInfoBulk(INavBusObject parentNav, INavBusObject childNav,
			INavBusCollabConnection iDataforI3DXBulk, double quantity,
			Map<INavBusObject, List<NavBusConnectionWrapperInfo>> iMapListWrapperInfo) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, " >>VPLMJIntegENGOpSynchHandler.prepareDataToCreateInstancesWithParentChildQtyInfoBulk ");

		VPLMBusConnection connection = new VPLMBusConnection(context, iDataforI3DXBulk.getOxid().getPhysicalid());
		Map<String, String> attrValues = new Hashtable<>();
		Map<String, String> instanceAttrValues = new Hashtable<>();

		VPLMBusObject parentBO = null;
		try {
			parentBO = new VPLMBusObject(context, parentNav);

			/* Manage VPM products controlled or not in case of an update */
			if(!MdNavBusCollabFactory.isStructCollabCall(context)){
				managedModel(context, connection.getBacksideObject(), parentBO,  reporter);
			}

		}  catch(Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException();
		}

		// The double quantity is compared against an int counter, so a fractional quantity rounds
		// up: 2.5 gives 3 iterations (i = 0, 1, 2), and 0 or less gives none. attrValues is
		// declared outside the loop, so entries from one iteration remain for the next.
		for (int i = 0; i < quantity; i++) {

			// Process native attributes
			List<VPLMIntegAttributeMapInfo> nativeAttributesList = (List<VPLMIntegAttributeMapInfo>) (List) paramObject
					.getAttributeMappingForRel(context, iDataforI3DXBulk.getOxid().getType(), true);
			for ( VPLMIntegAttributeMapInfo attributeInfo : nativeAttributesList) {
				attrValues.put(VPLMxIntegDictionaryUtilities.
						convertMatrixAttrToVPLMAttr(attributeInfo.getToAttributeName()),
						(String) iDataforI3DXBulk.getAttributeInfo().get(attributeInfo.getFromAttributeName()));
			}

			try {
				INavBusObject iNavBusObjectParent = parentNav;
				INavBusObject iNavBusObjectChild = childNav;

				IPLMDictionaryPublicItf matrixDictionary = (new IPLMDictionaryPublicFactory()).getDictionary();
				String matrixRelAdminType = paramObject.getMappedTypeForRel(context, iDataforI3DXBulk.getOxid().getType(), true);
				IPLMDictionaryPublicRelationClassItf pDictionaryRel = matrixDictionary.getRelationClass(context,matrixRelAdminType);

				Hashtable<IPLMDictionaryPublicAttributeItf,Object> relAttrs = new Hashtable<>();                                
				ArrayList<String> vplmAttributeAdded = new ArrayList<>(); ;

				// For FTR structures, the instance external id is derived from the child name
				if(VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, paramObject, connection.getBacksideObject()).equals(VPLMIntegSynchronizerObject.StructureTypes.FTR)){
					String sCSInstanceName = VPLMIntegrationEnvVariable.getInitInstanceNameAttribute(context);
					if(null!=sCSInstanceName){
						String sInit = (String) relAttrs.get(sCSInstanceName);
						String sChildName =(String)MdNavBusCollabFactory.createNavBusCollabObject(context, childNav).getAttributeInfo().get("name");
						sChildName = sChildName !=null && !sChildName.isEmpty() ? sChildName : (String)relAttrs.get("PLM_ExternalID");
						// The same ".1" suffix is used on every iteration, so all instances
						// created here for one child get the same external id, for example
						// "Bolt.1" for a child named "Bolt".
						attrValues.put("PLM_ExternalID", sChildName+".1");
					}
				}

				for(String vplmAttributeName : attrValues.keySet())    {
					// $$EFFECTIVITY$$ and V_TreeOrder are left out of the insertion attributes.
					// They stay in attrValues, which is stored on the wrapper below, so
					// createInstancesI3DxBulk can apply V_TreeOrder once the instance exists.
					if(!vplmAttributeName.equals("$$EFFECTIVITY$$")) {
						if( !vplmAttributeName.equals("V_TreeOrder") ) {
							relAttrs.put(pDictionaryRel.getAttribute(context, vplmAttributeName), attrValues.get(vplmAttributeName));
							vplmAttributeAdded.add(vplmAttributeName);
							instanceAttrValues.put(vplmAttributeName, attrValues.get(vplmAttributeName));
						}
					}
				}

				NavBusConnectionMappedRelWrapperInfo elemRelWrapper = NavBusConnectionMappedRelWrapperFactoryProvider.getNavBusConnectionMappedRelWrapperInfo(iNavBusObjectParent, iNavBusObjectChild, null, relAttrs, null, iDataforI3DXBulk);
				// The wrapper keeps the VPM-side values, including V_TreeOrder, because the bulk
				// insert only receives relAttrs.
				elemRelWrapper.setVpmRefInstanceAtts(attrValues);

				List<NavBusConnectionWrapperInfo> listWrapperCnxInfo = iMapListWrapperInfo.get(parentNav);
				// A missing or empty list for this parent is replaced by a new list, which is put
				// in the map.
				if ((null == listWrapperCnxInfo) || (listWrapperCnxInfo.isEmpty())) {
					listWrapperCnxInfo = new ArrayList<>();
					iMapListWrapperInfo.put(parentNav, listWrapperCnxInfo);
				}
				listWrapperCnxInfo.add(elemRelWrapper);

			}  catch(Exception ex) {
				throw new VPLMIntegException(context, ex, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.VPLMRefUInstFailed", new Object[0]);
			}
		}

		// Control transfer is computed once after all occurrences are prepared, and never during a
		// structural collaboration call.
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);
		}

		VPLMIntegTraceUtil.trace(context, " <<VPLMJIntegENGOpSynchHandler.prepareDataToCreateInstancesWithParentChildQtyInfoBulk ");
	}

	/**
	 * Create Matrix Instances on Matrix Side, from a 3DS Non Phantom Instance, in context of their
	 * related mapped Parent and Child Matrix objects.
	 *
	 * @param parentBO The 3DS Part parent object that we will connect for PLM Persistent Instance.
	 * @param childBO The 3DS Part child object that we will connect for PLM Persistent Instance.
	 * @param connection the connection that links to-side BO (parent) to from-side BO (child) for which
	 *            we need to create equivalent
	 *            occurrences in the Collaborative Space between the mapped 3DS/Matrix Parent and Child
	 *            objects.
	 * @param quantity Connection quantity to consider
	 * @throws VPLMIntegException
	 */
	void createInstancesWithParentChildQtyInfo(VPLMBusObject parentBO, VPLMBusObject childBO,
			VPLMBusConnection connection, double quantity) throws VPLMIntegException{

		/* Manage VPM products controlled or not in case of an update */
		managedModel(context, connection.getBacksideObject(), parentBO,  reporter);

		Map<String, String> attrValues = new Hashtable<>();

		int i = 0;
		// i only advances after an instance has been fully created and registered; any failure
		// throws, so the loop never retries.
		while ( i < quantity) {

			// Process native attributes
			List<VPLMIntegAttributeMapInfo> nativeAttributesList = (List<VPLMIntegAttributeMapInfo>) (List) paramObject
					.getAttributeMappingForRel(context, connection.getBasicTypeName(), true);
			for ( VPLMIntegAttributeMapInfo attributeInfo : nativeAttributesList) {
				attrValues.put(VPLMxIntegDictionaryUtilities.
						convertMatrixAttrToVPLMAttr(attributeInfo.getToAttributeName()),
						attributeInfo.getMappedValue(context, connection));
			}

			try {
				INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();
				INavBusObject iNavBusObjectParent = busProvider.createNavBusObject(context, parentBO.getHandlerForADK());
				INavBusObject iNavBusObjectChild = busProvider.createNavBusObject(context, childBO.getHandlerForADK());
				Hashtable<Object,Object> infoSetting = new Hashtable<>();
				IInternalCollaborationModelerServicesAbstraction modellerServiceParent = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context , iNavBusObjectParent);
				IPLMDictionaryPublicItf matrixDictionary = (new IPLMDictionaryPublicFactory()).getDictionary();
				String matrixRelAdminType = paramObject.getMappedTypeForRel(context, connection.getBasicTypeName(), true);
				IPLMDictionaryPublicRelationClassItf pDictionaryRel = matrixDictionary.getRelationClass(context,matrixRelAdminType);
				Hashtable<IPLMDictionaryPublicAttributeItf,Object> relAttrs = new Hashtable<>();                                
				ArrayList<String> vplmAttributeAdded = new ArrayList<>(); ;
				for(String vplmAttributeName : attrValues.keySet()) {
					// The tree order is not set at insertion but updated afterwards
					if( !vplmAttributeName.equals("V_TreeOrder") ) {
						relAttrs.put(pDictionaryRel.getAttribute(context, vplmAttributeName), attrValues.get(vplmAttributeName));
						vplmAttributeAdded.add(vplmAttributeName);

					}    
				} 
				INavBusConnection resultConnection = modellerServiceParent.insert(context, iNavBusObjectParent, iNavBusObjectChild, null, null, relAttrs, null, infoSetting);
				// Construct the instance wrapper from Information about this Matrix connection.
				VPLMBusConnection targetInstanceCreated = new VPLMBusConnection(context, resultConnection);

				// Every attribute except V_TreeOrder was already passed to insert, so in practice
				// only V_TreeOrder is left for this loop, and updateTreeOrder runs against the new
				// instance.
				for ( final String vplmAttributeName : attrValues.keySet()) {
					try {
						if (!vplmAttributeAdded.contains(vplmAttributeName)) {
							if (!vplmAttributeName.equals("V_TreeOrder")) {
								DomainRelationship.setAttributeValue(context, targetInstanceCreated.getIdPhysical(), IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER, attrValues.get(vplmAttributeName));
							} else {
								Map<VPLMBusConnection, String> treeOrderMap = new Hashtable<>(0);
								treeOrderMap.put(targetInstanceCreated, attrValues.get(vplmAttributeName));
								VPLMJSynchUtils.updateTreeOrder(context, operatnSyncDataTable, treeOrderMap, connection, reporter);
							}
						}
					} catch (final Exception e) {
						throw new VPLMIntegException(e);
					}
				}

				//  Populate reporting data of instance created */
				if (null != targetInstanceCreated && null != reporter) {
					reporter.setSyncCounters("Relationship created", targetInstanceCreated.getBasicTypeName(), 1);
					reporter.addMessageToReport(context,
							operatnSyncDataTable,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AddToStructure",
							new Object[] { targetInstanceCreated.getForesideObject(), targetInstanceCreated.getBacksideObject() });
				}

				String mappedRelId = paramObject.getMappingRelationForRel(context, connection.getBasicTypeName(), true);
				VPLMIntegCollaborationCnxInfo cnxInfo = new VPLMIntegCollaborationCnxInfo(targetInstanceCreated, mappedRelId);
				VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, connection, cnxInfo);

				// save information to compute transfer control for VPMInstance
				List<VPLMBusConnection> listCnxForVPM = infoWebBusConnVPMBusConnMap.get(connection);
				if (null == listCnxForVPM) {
					listCnxForVPM = new ArrayList<>();
					infoWebBusConnVPMBusConnMap.put(connection, listCnxForVPM);
				}
				listCnxForVPM.add(targetInstanceCreated);
				i++;
			} 
			catch (final Exception e) {
				throw new VPLMIntegException(context, e, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.VPLMRefUInstFailed", new Object[0]);
			}
		} // loop quantity

		// Unlike the navigation variants, this one always runs control management, with no
		// structural collaboration check.
		VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);

	}

	/**
	 * Create Matrix Instances on Matrix Side, from a 3DS Non Phantom Instance, in context of their
	 * related mapped Parent and Child Matrix objects.
	 *
	 * @param parentNav The parent object that we will connect.
	 * @param childNav The child object that we will connect.
	 * @param connection the connection that links to-side BO (parent) to from-side BO (child) for which we
	 *            need to create equivalent
	 *            occurrences in the Collaborative Space between the mapped 3DS/Matrix Parent and Child
	 *            objects.
	 * @param quantity Connection quantity to consider
	 * @throws VPLMIntegException
	 */
	void createInstancesWithParentChildQtyInfoI3Dx(INavBusObject parentNav, INavBusObject childNav,
			INavBusCollabConnection connection, double quantity) throws VPLMIntegException{

		VPLMBusConnection sourceConnection = new VPLMBusConnection(context, connection.getOxid().getPhysicalid());
		Map<String, String> attrValues = new Hashtable<>();
		Map<String, String> instanceAttrValues = new Hashtable<>();
		VPLMBusObject parentBO = null;

		try {
			parentBO = new VPLMBusObject(context, parentNav);
			/* Manage VPM products controlled or not in case of an update */
			if(!MdNavBusCollabFactory.isStructCollabCall(context)){
				managedModel(context, sourceConnection.getBacksideObject(), parentBO,  reporter);
			}

		}  catch(Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException();
		}

		for (int i = 0; i < quantity; i++) {
			INavBusCollabObject navCollabObj = (INavBusCollabObject)childNav;

			// Process native attributes
			if(navCollabObj.isVisibleToOtherSide()) {
				List<VPLMIntegAttributeMapInfo> nativeAttributesList = (List<VPLMIntegAttributeMapInfo>) (List) paramObject
						.getAttributeMappingForRel(context, connection.getOxid().getType(), true);
				for ( VPLMIntegAttributeMapInfo attributeInfo : nativeAttributesList) {
					attrValues.put(VPLMxIntegDictionaryUtilities.
							convertMatrixAttrToVPLMAttr(attributeInfo.getToAttributeName()),
							(String) connection.getAttributeInfo().get(attributeInfo.getFromAttributeName()));
				}
			}

			try {
				INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();
				INavBusObject iNavBusObjectParent = parentNav;
				INavBusObject iNavBusObjectChild =childNav;
				Hashtable<Object,Object> infoSetting = new Hashtable<>();
				IInternalCollaborationModelerServicesAbstraction modellerServiceParent = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context , iNavBusObjectParent);
				IPLMDictionaryPublicItf matrixDictionary = (new IPLMDictionaryPublicFactory()).getDictionary();
				String matrixRelAdminType = paramObject.getMappedTypeForRel(context, connection.getOxid().getType(), true);
				IPLMDictionaryPublicRelationClassItf pDictionaryRel = matrixDictionary.getRelationClass(context,matrixRelAdminType);
				Hashtable<IPLMDictionaryPublicAttributeItf,Object> relAttrs = new Hashtable<>();                                
				ArrayList<String> vplmAttributeAdded = new ArrayList<>(); ;

				// For FTR structures, the instance external id is derived from the child name
				if(VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, paramObject, sourceConnection.getBacksideObject()).equals(VPLMIntegSynchronizerObject.StructureTypes.FTR)){
					String sCSInstanceName = VPLMIntegrationEnvVariable.getInitInstanceNameAttribute(context);
					if(null!=sCSInstanceName){
						String sInit = (String) relAttrs.get(sCSInstanceName);
						String sChildName = (String)MdNavBusCollabFactory.createNavBusCollabObject(context, childNav).getAttributeInfo().get("name");
						sChildName = sChildName !=null && !sChildName.isEmpty() ? sChildName : (String)relAttrs.get("PLM_ExternalID");
						attrValues.put("PLM_ExternalID", sChildName+".1");
					}
				}

				if(navCollabObj.isVisibleToOtherSide()) {
					for(String vplmAttributeName : attrValues.keySet())    {
						if(!vplmAttributeName.equals("$$EFFECTIVITY$$")) {
							if( !vplmAttributeName.equals("V_TreeOrder") ) {
								relAttrs.put(pDictionaryRel.getAttribute(context, vplmAttributeName), attrValues.get(vplmAttributeName));
								vplmAttributeAdded.add(vplmAttributeName);
								instanceAttrValues.put(vplmAttributeName, attrValues.get(vplmAttributeName));
							}
						}
					}
				}

				VPLMIntegTraceUtil.trace(context, " === Insert Instance === >> VPLMJIntegENGOpSynchHandler.execute " + iNavBusObjectParent);
				INavBusConnection resultConnection = modellerServiceParent.insert(context, iNavBusObjectParent, iNavBusObjectChild, null, null, relAttrs, null, infoSetting);
				VPLMIntegTraceUtil.trace(context, " << === Insert Instance === VPLMJIntegENGOpSynchHandler.execute " + iNavBusObjectParent);

				if (MdNavBusCollabFactory.isStructCacheReady(context)) {
					INavBusCollabConnection iTargetEBOM = MdNavBusCollabFactory.createNavBusCollabConnection(context, resultConnection);
					connection.setTargetRels(iTargetEBOM);
					iTargetEBOM.setDesignedControlled(true);
					Set<INavBusCollabConnection> listData = new HashSet<>();
					listData.add(iTargetEBOM);
					MdNavBusCollabFactory.getCollaborationService().fetchRelAttributeInformation(context, listData, true);
				}

				// Construct the instance wrapper from Information about this Matrix connection.
				VPLMBusConnection targetInstanceCreated = new VPLMBusConnection(context, resultConnection);

				if(navCollabObj.isVisibleToOtherSide()) {
					for ( final String vplmAttributeName : attrValues.keySet()) {
						try {
							if (!vplmAttributeAdded.contains(vplmAttributeName) && !vplmAttributeName.equals("$$EFFECTIVITY$$")) {
								if (!vplmAttributeName.equals("V_TreeOrder")) {
									DomainRelationship.setAttributeValue(context, targetInstanceCreated.getIdPhysical(), IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER, attrValues.get(vplmAttributeName));
								} else {
									Map<VPLMBusConnection, String> treeOrderMap = new Hashtable<>(0);
									treeOrderMap.put(targetInstanceCreated, attrValues.get(vplmAttributeName));
									VPLMJSynchUtils.updateTreeOrder(context, operatnSyncDataTable, treeOrderMap, sourceConnection, reporter);
								}
							}
						} catch (final Exception e) {
							throw new VPLMIntegException(e);
						}
					}
				}

				//  Populate reporting data of instance created */
				if (null != targetInstanceCreated && null != reporter) {
					// In cache mode the report entry is attached to the from side of the source
					// connection.
					if (MdNavBusCollabFactory.isStructCacheReady(context)) {
						INavBusCollabObject navCollabObjForTo = MdNavBusCollabFactory.createNavBusCollabObject(context, connection.getFrom());
						setCurrentIDStructCollabReport(context,navCollabObjForTo);
					}

					reporter.setSyncCounters("Relationship created", targetInstanceCreated.getBasicTypeName(), 1);
					reporter.addMessageToReport(context,
							operatnSyncDataTable,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AddToStructure",
							new Object[] { targetInstanceCreated.getForesideObject(), targetInstanceCreated.getBacksideObject() });
				}

				if(navCollabObj.isVisibleToOtherSide()) {
					String mappedRelId = paramObject.getMappingRelationForRel(context, connection.getOxid().getType(), true);
					VPLMIntegCollaborationCnxInfo cnxInfo = new VPLMIntegCollaborationCnxInfo(targetInstanceCreated, mappedRelId);
					VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, sourceConnection, cnxInfo);

					// save information to compute transfer control for VPMInstance
					List<VPLMBusConnection> listCnxForVPM = infoWebBusConnVPMBusConnMap.get(sourceConnection);
					if (null == listCnxForVPM) {
						listCnxForVPM = new ArrayList<>();
						infoWebBusConnVPMBusConnMap.put(sourceConnection, listCnxForVPM);
					}
					listCnxForVPM.add(targetInstanceCreated);

				}
			} 
			catch (final Exception e) {
				throw new VPLMIntegException(context, e, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.VPLMRefUInstFailed", new Object[0]);
			}
		} // loop quantity

		/* Manage VPM products controlled or not in case of an update */
		if(!MdNavBusCollabFactory.isStructCollabCall(context)){
			VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);
		}
	}

	/**
	 * Creates, in bulk, the counterpart objects of the provided VPM objects that are not yet synchronized,
	 * and registers them for synchronization.
	 * @param iNavBusObjects physical identifiers of the VPM objects
	 * @throws VPLMIntegException
	 * @throws CommonWebException
	 * @throws MatrixException
	 */
	void createReferences(List<String> iNavBusObjects) throws VPLMIntegException,
	CommonWebException,
	MatrixException
	{
		INavBusObject resultRel = null;
		List<IMdBusinessObjectInputParameters> paramList = new ArrayList<IMdBusinessObjectInputParameters>();
		List<VPLMBusObject> listSelectedObjects = new ArrayList<>();
		List<INavBusCollabObject> collabNodes	= new ArrayList<INavBusCollabObject>();
		VPLMBusObject selectedObjectBO = null;
		String sRelName = null;
		String busTypeName = null;

		
		// Objects that already have a mapped counterpart are skipped. listSelectedObjects,
		// collabNodes and paramList are appended together, so they share one index.
		for (String strVPMSelected : iNavBusObjects) {
			selectedObjectBO = new VPLMBusObject(context, strVPMSelected);
			INavBusCollabObject navBus = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
					selectedObjectBO.getBasicTypeName(), selectedObjectBO.getIdPhysical());

			//Additional Check to see if this VPM Physical Id has already been processed before for Creation and Sync
			VPLMBusObject mappedRef = VPLMxIntegrationUtilities.getMappedObjectBO(context, selectedObjectBO);
			if (null != mappedRef) {
				continue;
			}
			listSelectedObjects.add(selectedObjectBO);
			collabNodes.add(navBus);

			checkMultiCollabSpaceSync(context, selectedObjectBO);

			// init relation and type name
			Map handlerCfgMap = paramObject.getMappedTypeRelationAndPolicyInfo(context, true, selectedObjectBO, null, null);
			sRelName  = (String) handlerCfgMap.get("RELATIONSHIP_NAME");

			// Get the mapped object type from the VPM object type
			busTypeName = paramObject.getMappedTypeForBus(context, selectedObjectBO.getBasicTypeName(), true, selectedObjectBO,  null);
			paramList.add(getInputsForBulkProductCreation(selectedObjectBO, busTypeName));

		}
		// busTypeName and sRelName come from the last object processed. All objects of one call
		// are therefore expected to map to the same type and relation. If every object was
		// skipped, busTypeName is still null and paramList is empty.
		IInternalCollaborationModelerServicesAbstraction modellerService =  VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(context, busTypeName, false);
		List<INavBusObject> resultObjects = modellerService.createObjects(context, paramList);
		int i = 0;
		// The index pairs each created object with its source by position. This relies on
		// createObjects returning results in the order of paramList. i only advances on success,
		// since any failure throws.
		while (i < listSelectedObjects.size()) {
			try {
				if (MdNavBusCollabFactory.isStructCacheReady(context)) {
					INavBusCollabObject elemFactoryCollabObj = MdNavBusCollabFactory.createNavBusCollabObject(context, resultObjects.get(i));
					elemFactoryCollabObj.setDesignedControlled(true);
					collabNodes.get(i).setTargetNodes(elemFactoryCollabObj);
					List<INavBusCollabObject> listData = new ArrayList<INavBusCollabObject>();
					listData.add(elemFactoryCollabObj);
					MdNavBusCollabFactory.getCollaborationService().fetchBOAttributeInformation(context, listData, true);
				}

				resultRel = null;
				VPLMBusObject targetInstanceCreated = new VPLMBusObject(context, resultObjects.get(i));

				if (null != resultObjects.get(i) && null != reporter) {
					this.setCurrentIDStructCollabReport(context,collabNodes.get(i));
					reporter.incrNumProcessed();
					reporter.setSyncCounters("Object created", busTypeName, 1);
					reporter.addMessageToReport(context, null,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ObjectCreated",
							new Object[] { targetInstanceCreated });
				}

				VPLMIntegCollaborationCnxInfo cnxInfo = new VPLMIntegCollaborationCnxInfo(targetInstanceCreated, sRelName);
				VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, listSelectedObjects.get(i),
						cnxInfo);

				// In cache mode the created object was already marked design controlled above.
				// Control is managed per object, and later in bulk, only outside cache mode.
				if (!MdNavBusCollabFactory.isStructCacheReady(context)) {
					managedModel(context,  listSelectedObjects.get(i), targetInstanceCreated, reporter);
				}

				// Save information to compute control transfer on all related VPMreferences
				infoWebBusObjVPMBusObjMap.put(listSelectedObjects.get(i), targetInstanceCreated);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}
		if (!MdNavBusCollabFactory.isStructCacheReady(context)) {
			VPLMJSynchUtils.manageVPMControl(context, infoWebBusObjVPMBusObjMap, infoWebBusConnVPMBusConnMap, paramObject);
		}
	}

	/**
	 * Method to create input params from VPLM object for bulk creation
	 * @param vplmObject
	 * @param targetBusTypeName
	 * @return the creation input parameters
	 * @throws VPLMIntegException
	 * @throws MatrixException
	 */
	private IMdBusinessObjectInputParameters getInputsForBulkProductCreation(VPLMBusObject vplmObject,
			String targetBusTypeName ) throws VPLMIntegException, MatrixException{
		VPLMBusObject vplmConnection = null;

		IPLMDictionaryPublicItf matrixDictionary = (new IPLMDictionaryPublicFactory()).getDictionary();

		Set<String> intSet = new HashSet<>();
		Map<String, String> listAttrs = VPMUtil.getOOTBAttributesToUpdateAndValues(context, paramObject, vplmObject, targetBusTypeName, vplmConnection);
		Map<String, String> listExtensionAttribs = VPMUtil.getExtensionAttributesToUpdateAndValues(context, paramObject, vplmObject, vplmConnection, intSet);

		List<IPLMDictionaryPublicInterfaceItf> extensionAttrList = new ArrayList<IPLMDictionaryPublicInterfaceItf>();
		Hashtable<IPLMDictionaryPublicAttributeItf, Object> extAttsTypeAttsKWE = new Hashtable<IPLMDictionaryPublicAttributeItf, Object>();
		try {
			for (String nameIntSpaceInt3: intSet) {
				// Only the part after the first '/' names the interface: "ns/Ext" gives "Ext", and
				// a name without '/' is used whole, since indexOf returns -1.
				int indexOfSlash = nameIntSpaceInt3.indexOf('/');
				IPLMDictionaryPublicInterfaceItf extAttrType = matrixDictionary.getInterface(context, nameIntSpaceInt3.substring(indexOfSlash+1));
				// The deployment interface do not have to be added as applicableInterfaces
				if (extAttrType != null && !extAttrType.isAutomaticDeploymentInterface(context)) {
					extensionAttrList.add(extAttrType);
				}

				extAttsTypeAttsKWE.putAll(buildTypedKweValueAttributesFromDicoAttributes(context, listExtensionAttribs, extAttrType, null/*iMdTypeDef*/));
			}

			List<IMdBusinessObjectInputParameters> inputParametersList = new ArrayList<IMdBusinessObjectInputParameters>();
			IPLMDictionaryPublicClassItf iPLMDictionaryPublicClassItf = matrixDictionary.getClass(context, targetBusTypeName);
			// Type attributes are merged after the extension ones, so a key present in both takes
			// the type value.
			extAttsTypeAttsKWE .putAll(buildTypedKweValueAttributesFromDicoAttributes(context, listAttrs , null , iPLMDictionaryPublicClassItf  /*iMdTypeDef*/));
			IMdBusinessObjectInputParametersFactory mdBusinessObjectInputFactory = AuthoringServicesProvider.getMdBOInputParametersFactoryFactory();

			// Context parameter
			inputParametersList.add( new BLParameters(context));

			return mdBusinessObjectInputFactory.createBusinessObjectsInputParametersFromType(
					iPLMDictionaryPublicClassItf,
					null/*iTypeVariantName*/,
					extensionAttrList,
					null/*iLifecyclePolicyName (null means the default policy will be chosen*/,
					extAttsTypeAttsKWE,
					inputParametersList);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Converts raw string values into typed KWE values. The attribute is looked up on extAttrType
	 * when it is given and on typePDM otherwise, so one of the two must be non-null.
	 */
	private Hashtable<IPLMDictionaryPublicAttributeItf,Object> buildTypedKweValueAttributesFromDicoAttributes(final Context ctx, final Map<String, String> iRawMap, IPLMDictionaryPublicInterfaceItf extAttrType, IPLMDictionaryPublicClassItf typePDM)
			throws MatrixException, ParseException {

		Hashtable<IPLMDictionaryPublicAttributeItf, Object> returnedMap = new Hashtable<IPLMDictionaryPublicAttributeItf, Object>();
		IKweValueFactory factory = KweInterfacesServices.getKweValueFactory();

		// Prepare the type typed value attributes
		for( String eltAttrkey : iRawMap.keySet() ){
			IPLMDictionaryPublicAttributeItf attrDef = null;
			if (extAttrType!=null) {
				attrDef = extAttrType.getAttribute(ctx, eltAttrkey);
			}
			else {
				attrDef = typePDM.getAttribute(ctx, eltAttrkey);
			}

			String type = attrDef.getPrimitive(ctx);
			String value = iRawMap.get(eltAttrkey);
			// The switch is on the attribute's primitive name. Integer.valueOf and Double.valueOf
			// throw on text that is not numeric. Boolean.valueOf yields false for anything but
			// "true", ignoring case.
			switch (type) {
			case "Integer" :
			{
				returnedMap.put(attrDef, factory.createInteger(ctx, Integer.valueOf(value)));
				break;
			}
			case "Double" :
			{
				returnedMap.put(attrDef, factory.createReal(ctx, Double.valueOf(value)));
				break;
			}
			case "Boolean" :
			{
				returnedMap.put(attrDef, factory.createBoolean(ctx, Boolean.valueOf(value)));
				break;
			}
			case "Date" :
				// A literal "NULL" date is not set at all. Other values must match the pattern
				// year/month/day '@' hour:minute:second:zone, or parse throws ParseException.
				if( !value.equals("NULL") ) {
					// Hard coded format is not optimal
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd'@'HH:mm:ss:z");
					returnedMap.put(attrDef, factory.createDate(ctx, sdf.parse(value)));
				}
				break;
			case "String" :
				returnedMap.put(attrDef, factory.createString(ctx, value));
				break;
			// Unknown primitives are passed on as strings, just like "String".
			default:
				returnedMap.put(attrDef, factory.createString(ctx, value));
			}
		}
		return returnedMap;
	}

	/**
	 * Registers the provided connection and its counterpart connections in the configuration data of the
	 * operation, for a further configuration update.
	 *
	 * @param fromSideConnection
	 *            The source connection
	 * @param listOfToSideBos 
	 * 				The counterpart connections
	 * @throws VPLMIntegException 
	 */
	private void registerRelObjDetailsForConfigOperation(VPLMBusConnection fromSideConnection,
			List<VPLMBusConnection> listOfToSideBos) throws VPLMIntegException {

		List<ConfigSynchronizeServices.SyncMapCfgDataRel> fromToRelDataKey = (List<ConfigSynchronizeServices.SyncMapCfgDataRel>) operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL");
		if (null == fromToRelDataKey) {
			fromToRelDataKey = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataRel>();
			operatnSyncDataTable.put("FROM_TO_IDS_LIST_REL", fromToRelDataKey);
		}
		ConfigSynchronizeServices.SyncMapCfgDataRel cfgDataRel = new ConfigSynchronizeServices.SyncMapCfgDataRel(fromSideConnection.getIdPhysical(), Boolean.FALSE);
		for (VPLMBusConnection elemRel : listOfToSideBos) {
			cfgDataRel.addTargetIdentifier(elemRel.getIdPhysical());
		}
		if (!listOfToSideBos.isEmpty()) {
			fromToRelDataKey.add(cfgDataRel);
		}
	}

	/**
	 * Registers the provided object and its counterpart in the configuration data of the operation, for a
	 * further configuration update.
	 *
	 * @param vplmFromSide
	 *            The source object
	 * @param vplmToSide
	 * 				The counterpart object
	 * @throws VPLMIntegException
	 */
	private void registerBusObjDetailsForConfigOperation(VPLMBusObject vplmFromSide, VPLMBusObject vplmToSide) throws VPLMIntegException {
		if(!MdNavBusCollabFactory.isStructCollabCall(context)){

			List<ConfigSynchronizeServices.SyncMapCfgDataBus> fromToIds = (List<ConfigSynchronizeServices.SyncMapCfgDataBus>) operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
			if (null == fromToIds) {
				fromToIds = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataBus>();
				operatnSyncDataTable.put("FROM_TO_IDS_LIST_BO", fromToIds);
			}
			ConfigSynchronizeServices.SyncMapCfgDataBus cfgDataBus = new ConfigSynchronizeServices.SyncMapCfgDataBus(vplmFromSide.getIdPhysical(), Boolean.FALSE);
			cfgDataBus.addTargetIdentifier(vplmToSide.getIdPhysical());
			fromToIds.add(cfgDataBus);
		}
	}

	/**
	 * Process the Configuration about the Connections for which we should configure their VPM assembly relation
	 * counterpart, when their backside Part is configured.
	 *
	 * @param mapReltoProcess
	 *            The source connections and their counterpart connections
	 * @throws VPLMIntegException 
	 *             If the configuration of the data could not be processed to the success extent.
	 */
	void processRelObjectConfiguration(Map<VPLMBusConnection, List<VPLMBusConnection>> mapReltoProcess) throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			List<VPLMBusConnection> listFromToDiscard = new ArrayList<>();
			listFromToDiscard.addAll(mapReltoProcess.keySet());

			for (VPLMBusConnection vplmfromSide : listFromToDiscard) {

				// Only connections whose backside part is configured are registered, together with
				// the counterparts of both their end objects.
				if (VPLMIntegSynchronizerObject.isPartConfigured(context, vplmfromSide.getBacksideObject())) {
					registerRelObjDetailsForConfigOperation(vplmfromSide, mapReltoProcess.get(vplmfromSide));
					for (VPLMBusConnection elemVPMToProcess : mapReltoProcess.get(vplmfromSide)) {
						registerBusObjDetailsForConfigOperation(vplmfromSide.getBacksideObject(), elemVPMToProcess.getBacksideObject());
						registerBusObjDetailsForConfigOperation(vplmfromSide.getForesideObject(), elemVPMToProcess.getForesideObject());
					}
				}
			}

			// The operation data table is shared, so a list left there by an earlier call also
			// triggers the update.
			if (null != (List) operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL")) {
				VPLMIntegConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable) operatnSyncDataTable, reporter);
			}
		}
	}

	/**
	 * Process the Configuration about the objects for which we should configure their counterpart, when they
	 * are configured.
	 *
	 * @param mapBosToProcess
	 *            The source objects and their counterparts
	 * @throws VPLMIntegException
	 *             If the configuration of the data could not be processed to the success extent.
	 */
	void processBusObjectConfiguration(Map<VPLMBusObject, VPLMBusObject> mapBosToProcess) throws VPLMIntegException {

		if (!MdNavBusCollabFactory.isStructCollabCall(context)) {
			for (VPLMBusObject vplmfromSide : mapBosToProcess.keySet()) {
				if (VPLMIntegSynchronizerObject.isPartConfigured(context, vplmfromSide)) {
					registerBusObjDetailsForConfigOperation(vplmfromSide, mapBosToProcess.get(vplmfromSide));
				}
			}

			// The list may also have been filled by processRelObjectConfiguration through the same
			// operation data table.
			if (null != (List) operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO")) {
				VPLMIntegConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable) operatnSyncDataTable, reporter);
			}
		}
	}

	// Check on UOM Attribute: the quantity is reset to 1 for a non "each" unit on a non released part
	protected String resetQtyValueIfUOMValueNotEach(Context iContext,  VPLMBusConnection iConnection, String iInitialQty) throws VPLMIntegException {
		String newQuantity=iInitialQty;
		// Example: with the behaviour active, a quantity of "3" on a unit other than "EA (each)"
		// (compared ignoring case) becomes "1" unless the child part is released. Released parts
		// and "each" units keep their quantity.
		if ( VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context) ) {
			String attribUOM = iConnection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
			if(!attribUOM.equalsIgnoreCase("EA (each)")) {
				if(!MatrixUtil.isReleasedPart(context, iConnection.getForesideObject())) {
					newQuantity="1";
				}
			}

		}    
		return newQuantity;
	}

	// Check on UOM Attribute: the quantity is reset to 1 for a non "each" unit on a non released part
	protected String resetQtyValueIfUOMValueNotEachI3Dx(Context iContext,  INavBusCollabConnection iConnection, String iInitialQty) throws VPLMIntegException, CommonWebException {
		String newQuantity = iInitialQty;
		VPLMIntegSynchronizerObject.StructureTypes treeType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(iContext, VPLMIntegParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm"), new VPLMBusObject(iContext, iConnection.getFrom()));
		// Same rule as resetQtyValueIfUOMValueNotEach, but FTR structures always keep their
		// quantity, and release is checked on the from side of the connection.
		if ( VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context) && !treeType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR)) {
			String attribUOM = (String) iConnection.getAttributeInfo().get(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
			if(!attribUOM.equalsIgnoreCase("EA (each)")){
				if(!VPLMJOperationSyncUtil.isReleasedParti3Dx(context, (INavBusCollabObject)iConnection.getFrom())) {
					newQuantity = "1";
				}
			}
		}
		return newQuantity;
	}


	/**
	 *  Use 1 level of Connectivity and create the instances of the visible related objects.
	 *
	 * @param iVPMObject The VPM object we start from.
	 * @param iADKOpName 
	 *            The operation name used to filter the connections processed by another operation.
	 * @throws Exception If the instances could not be created.
	 */
	protected void handleOneLevelToAndFromSideEBOMs(VPLMBusObject iVPMObject, String iADKOpName) throws Exception {

		String navRel = paramObject.getNavigationRelation(context, iVPMObject.getBasicTypeName());

		Map<VPLMBusObject, Set<VPLMBusConnection>> listRelated = null;
		// Without the structure cache, related objects are read through the navigation relation.
		// With it, only cached edges whose to side is iVPMObject are gathered.
		if(!MdNavBusCollabFactory.isStructCacheReady(context)){
			listRelated = iVPMObject.getAllRelatedObjects(navRel, null, null, null);
		}else{
			listRelated = new Hashtable<>();

			INavBusCollabObject navCollabVpmObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, 
					iVPMObject.getBasicTypeName(), iVPMObject.getIdPhysical());

			Collection<INavBusCollabConnection>  relList = (Collection<INavBusCollabConnection>) (Collection) MdNavBusCollabFactory.getNavBusCollabTree(context).getAllEdges().values();
			for(INavBusCollabConnection elemEdge : relList){
				// Rel edge content do not need to be fetch
				if(elemEdge.getTo().equals(navCollabVpmObj)){
					VPLMBusObject connectedBO = new VPLMBusObject(context, elemEdge.getFrom());
					VPLMBusConnection cnx = new VPLMBusConnection(context, elemEdge);
					if(listRelated.containsKey(connectedBO)){
						listRelated.get(connectedBO).add(cnx);
					}else{
						Set<VPLMBusConnection> relLit = new HashSet<>();
						relLit.add(cnx);
						listRelated.put(connectedBO, relLit);
					}

				}
			}


		}
		for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> entry : listRelated.entrySet()) {
			VPLMBusObject connectedBO = entry.getKey();
			// Only related objects visible to the other side get instances.
			if(VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, connectedBO)){
				Set<VPLMBusConnection> listRelConn = entry.getValue();
				// Keep only connection on which operation from other op is allow
				List<String> listRelCompute = new ArrayList<>();
				for (VPLMBusConnection elemRel : listRelConn) {
					listRelCompute.add(elemRel.getIdForADK());
				}
				// Only connections that another operation allows to be added are kept. The
				// returned ids are used to rebuild the connections.
				List<String> listRelfilterOtherOp = VPLMJInternalOperationSyncModeler.prelimCheckForRelFromOtherOp(context, iADKOpName, listRelCompute, "REL_OPERATION_ADD");
				for (String helemRel : listRelfilterOtherOp) { 
					ArrayList<VPLMBusConnection> li = new ArrayList<>();
					VPLMBusConnection elemVPLMCnx = new VPLMBusConnection(context, helemRel);
					String sQuantity = "";
					// The quantity is read from the database, or from the cached connection
					// attributes when the cache is ready. If those attributes are null, the
					// quantity stays empty and counts as 0.
					if(!MdNavBusCollabFactory.isStructCacheReady(context)){
						sQuantity = elemVPLMCnx.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
					}else{
						INavBusCollabConnection navCnx = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, 
								elemVPLMCnx.getBasicTypeName(), elemVPLMCnx.getIdPhysical());
						Map attributes = navCnx.getAttributeInfo();
						if(null != attributes ){
							sQuantity=(String) attributes.get(DomainConstants.ATTRIBUTE_QUANTITY);
						}
					}
					String newQuantity = this.resetQtyValueIfUOMValueNotEach(context, elemVPLMCnx, sQuantity);
					// The quantity is truncated to a whole count: "2.7" gives 2, and a null or
					// empty value gives 0, so no instance is created. A non-numeric value throws
					// NumberFormatException.
					int numInst = Double.valueOf(newQuantity!=null && !newQuantity.isEmpty()?newQuantity:"0").intValue();
					boolean isCACall = Boolean.valueOf(context.getCustomData("IS_IN_CA_SYNC"));

					// In a CA sync the user fact is ended before the instances are created. It is
					// reopened as "MODIFY" afterwards on both the success and the failure path, so
					// it is always open again when this iteration ends.
					if(isCACall)
						LWCServices.endUserfact(context);

					try {
						createInstances(elemVPLMCnx, numInst, false);
					} catch(Exception e){
						if(isCACall)
							LWCServices.beginUserfact(context, "MODIFY",  "");

						throw new VPLMIntegException(e);
					}
					if(isCACall)
						LWCServices.beginUserfact(context, "MODIFY",  "");

					// Pending synchronization connections are written after each connection, not
					// once at the end of the loop.
					VPLMIntegCollaborationCnxInfo.createOrUpdateSynchronizationCnxs(context, this.operatnSyncDataTable);
					li.clear();
				}

			}
		}
	}


	/**
	 * Instances get created one by one, hence we need to identify the exact number of occurrences
	 * to create, as well as the exact VPLM Object where they should be attached.
	 * @param listConn
	 * @param parentBO
	 * @param childBO
	 * @param quantity
	 * @return the number of instances and the parent to process
	 * @throws VPLMIntegException
	 */
	Map<String, Object> getExactVPMParentAndExactNumberInstToProcess (Set<VPLMBusConnection> listConn, VPLMBusObject parentBO, VPLMBusObject childBO, Double quantity) throws VPLMIntegException {

		Map<String, Object> mapForReturn = new Hashtable<>();

		// With a multiplier of 1, a non-phantom backside leaves the quantity undivided.
		int phamtomMultiplier = 1;  
		VPLMBusObject vpmParentToProcess = parentBO;
		// listConn must not be empty; only its first connection decides the phantom case.
		VPLMBusConnection firstConn = listConn.iterator().next();
		VPLMBusObject tobo= firstConn.getBacksideObject();

		double newQuantity ;
		// For a phantom backside, instances are attached to the phantom itself, and the quantity
		// is divided by its multiplier.
		if( (VPLMJOperationSyncUtil.isPhantomInVPLMi3dx(context, tobo)) ) {
			// If it's phantom we don't need to update it's children further down in the call 
			vpmParentToProcess  = tobo;
			phamtomMultiplier = VPLMIntegRelationshipSyncAdapter.getPhantomMultiplier(context, paramObject, parentBO, firstConn,
					childBO, null);
		}

		// Worked example: a quantity of 6 under a phantom with multiplier 2, already covered by 1
		// related connection, gives 6/2 - 1 = 2.0 instances still to create. For a non-phantom
		// backside the multiplier stays 1, so 3 connections against a quantity of 5 give 2.0. The
		// result can be zero or negative; the creation loops then run no iteration.
		newQuantity = quantity/phamtomMultiplier - listConn.size();   

		mapForReturn.put(EXACT_NO_OF_INST_TO_PROCESSSS, Double.valueOf(newQuantity));
		mapForReturn.put(EXACT_VPM_PARENT_TO_PROCESS, vpmParentToProcess);   

		return mapForReturn ;
	}

	Map<String, Object> getExactVPMParentAndExactNumberInstToProcessI3Dx (Set<INavBusCollabConnection> listConn, INavBusObject parentNav, INavBusObject childNav, Double quantity) throws VPLMIntegException {

		Map<String, Object> mapForReturn = new Hashtable<>();

		int phamtomMultiplier = 1;  
		double newQuantity;
		INavBusCollabConnection firstConn = listConn.iterator().next();
		INavBusObject vpmParentToProcess = parentNav;
		INavBusCollabObject tobo = (INavBusCollabObject) firstConn.getFrom();

		boolean isBOVisible = tobo.isVisibleToOtherSide(); 
		if(!isBOVisible){


			if(!firstConn.getNonPhantomParentMultiplierInfo().isEmpty()){
				vpmParentToProcess = (INavBusCollabObject) parentNav;
				// When the multiplier info is not empty, parentNav is expected to be one of its
				// keys; the Integer value is unboxed into an int.
				phamtomMultiplier = (Integer) firstConn.getNonPhantomParentMultiplierInfo().get(vpmParentToProcess);
				// For a non visible rel, the child to process is the from side of the connection
				childNav = tobo;
			}
			// Non-visible from side: the parent multiplier is subtracted rather than divided, and
			// the result is never negative. A quantity of 5 with multiplier 2 gives 3.0; a
			// quantity of 1 with multiplier 2 gives 0.
			if(quantity < phamtomMultiplier){
				newQuantity = 0 ; 	
			}else{
				newQuantity = quantity - phamtomMultiplier;
			}
		}else{
			// Visible from side: each connection in the set counts as one instance already
			// present, so a quantity of 4 with 1 connection gives 3.0, and 1 with 3 gives -2.0.
			newQuantity = quantity - listConn.size(); 

		}

		mapForReturn.put(EXACT_VPM_CHILD_TO_PROCESS, childNav);
		mapForReturn.put(EXACT_NO_OF_INST_TO_PROCESSSS, Double.valueOf(newQuantity));
		mapForReturn.put(EXACT_VPM_PARENT_TO_PROCESS, vpmParentToProcess);



		return mapForReturn ;
	}


	/**
	 * Adds the provided quantity to the other connections related to the first connection of the set.
	 * @param listWebConn
	 * @param iCurrentConn
	 * @param quantity
	 * @throws VPLMIntegException 
	 */
	void setQuantityInDependentWebNavRels(Set<VPLMBusConnection> listWebConn, VPLMBusConnection iCurrentConn, double quantity) throws VPLMIntegException {
		// Nothing is done for an empty set or a zero quantity.
		if(listWebConn.size()>0 && 0.0 != quantity) {
			VPLMBusConnection oneWebConn = listWebConn.iterator().next();
			String navRelMappedID = paramObject.getMappingRelationForRel(context, oneWebConn.getBasicTypeName(), false);

			Set<VPLMBusConnection> relatedNavRels = VPLMJOperationSyncUtil.getRelatedConnections(context, navRelMappedID, oneWebConn);

			// Dependent connections are updated only when at least two are related. The current
			// connection is skipped by its ADK id.
			if(null !=relatedNavRels && relatedNavRels.size()>1 ) {
				for(VPLMBusConnection elemTemp : relatedNavRels) {
					if(!elemTemp.getIdForADK().equals(iCurrentConn.getIdForADK())) {
						int realMultiplier = VPLMIntegRelationshipSyncAdapter.getPhantomMultiplier(context, paramObject, 
								(VPLMxIntegrationUtilities.getMappedObjectBO(context,elemTemp.getBacksideObject())), oneWebConn,
								oneWebConn.getForesideObject(), null);
						String initialQty = elemTemp.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
						// The existing quantity goes through the same UOM rule, so a non-each unit
						// on an unreleased part counts as 1 before the addition.
						String sQuantity = this.resetQtyValueIfUOMValueNotEach(context, elemTemp, initialQty);
						double existingQtyVal = Double.valueOf(sQuantity!=null && !sQuantity.isEmpty()?sQuantity:"0");   
						// Worked example: an existing quantity of 2, an added quantity of 3 and a
						// multiplier of 2 give 2 + 3*2 = 8.0. It is written as String.valueOf,
						// i.e. "8.0".
						double updatedQtyVal = existingQtyVal + quantity*realMultiplier;
						Hashtable<Object,Object> infoSetting = new Hashtable<>();
						try {

							INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();
							INavBusObject iNavBusObjectChild = busProvider.createNavBusObject(context, elemTemp.getForesideObject().getHandlerForADK());
							IInternalCollaborationModelerServicesAbstraction modellerService = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context , iNavBusObjectChild);
							INavBusConnection resultConnection = busProvider.createNavBusConnection(context, new Relationship(elemTemp.getIdPhysical()) );
							modellerService.modifyRel(context, infoSetting, resultConnection, DomainConstants.ATTRIBUTE_QUANTITY,  String.valueOf(updatedQtyVal));
						}catch(CommonWebException e){
							e.printStackTrace();
							throw new VPLMIntegException(e.getMessage());
						}
						// Instances created for the current connection are also registered against
						// each dependent connection, under the mapped relation id.
						List<VPLMBusConnection> listCnxForVPM = infoWebBusConnVPMBusConnMap.get(iCurrentConn);
						if (null != listCnxForVPM) {
							for (VPLMBusConnection elemRelToAdd : listCnxForVPM) {
								VPLMIntegCollaborationCnxInfo cnxInfo = new VPLMIntegCollaborationCnxInfo(elemRelToAdd, navRelMappedID);
								VPLMIntegCollaborationCnxInfo.registerNewSynchronizationCnxInfos(operatnSyncDataTable, elemTemp, cnxInfo);
							}
						}

					}
				}
			}
		}    
	}

	/**
	 * Marks the other connections related to the first connection of the set as not visible to VPM.
	 * @param listWebConn
	 * @param iCurrentConn
	 * @throws VPLMIntegException
	 */
	void setDesignCollabValueInDependentWebNavRels(Set<VPLMBusConnection> listWebConn, VPLMBusConnection iCurrentConn) throws VPLMIntegException {

		// listWebConn must not be empty; its first element selects both the mapping and the
		// related connections.
		String navRelMappedID = paramObject.getMappingRelationForRel(context, listWebConn.iterator().next().getBasicTypeName(), false);
		Set<VPLMBusConnection> relatedNavRels = VPLMJOperationSyncUtil.getRelatedConnections(context, navRelMappedID, listWebConn.iterator().next());
		// The current connection is removed from the set returned by getRelatedConnections, so
		// only the others are marked.
		if (null != relatedNavRels && null != iCurrentConn && relatedNavRels.contains(iCurrentConn)) {
			relatedNavRels.remove(iCurrentConn);
		}
		for(VPLMBusConnection elemTemp : relatedNavRels) {
			Hashtable<Object,Object> infoSetting = new Hashtable<>();
			try {
				INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();
				INavBusObject iNavBusObjectChild = busProvider.createNavBusObject(context, elemTemp.getForesideObject().getHandlerForADK());
				IInternalCollaborationModelerServicesAbstraction modellerService = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(context , iNavBusObjectChild);
				INavBusConnection resultConnection = busProvider.createNavBusConnection(context, new Relationship(elemTemp.getIdPhysical()) );
				// The other connections are marked as not visible to VPM.
				modellerService.modifyRel(context, infoSetting, resultConnection,  "isVPMVisible",  String.valueOf(Boolean.FALSE));
			}catch(CommonWebException e){
				e.printStackTrace();
				throw new VPLMIntegException(e.getMessage());
			}
		}    
	}

}
