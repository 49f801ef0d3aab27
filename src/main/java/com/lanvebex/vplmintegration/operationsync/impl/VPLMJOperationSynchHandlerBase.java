/*
 * Runs one operation synchronization and re-links projection connections to instance connections.
 * init opens a transaction when none is active, loads the "VPLMInteg-SynchParameters" parameters,
 * may detach the active change action and switches the context application to VPM;
 * finalizeAutosync later commits a transaction that init opened and reattaches the saved change
 * action. In between, the public static manageAutoCreatedInstanceCollaboration expands each actor
 * and its mapped object one level, pairs their connections by logicalid or tree order, and
 * rewrites mapping relationships both in the database and in the cached targetRels of the
 * collaboration tree. Instance methods share context, paramObject, reporter, isMyTrans and
 * changeIdToRestore, so init must run before them.
 */
package com.lanvebex.vplmintegration.operationsync.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationServices;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJOperationSynchHandler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.thumbnailSync.VPLMIntegThumbnailCollaboration;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Base implementation for all handlers.
 */
public abstract class VPLMJOperationSynchHandlerBase implements IVPLMJOperationSynchHandler
{
	/**
	 * Obtained from the operation-sync modeler in init; used for sync counters and for the current
	 * root id reported during structure collaboration.
	 */
	protected VPLMIntegrationReporter	  reporter						 = null;
	protected boolean					  autoSyncTranx					 = false;
	/**
	 * Created anew on every init call, so nothing from an earlier run carries over; as a Hashtable
	 * it rejects null keys and null values.
	 */
	protected Map<Object, Object>		  operatnSyncDataTable			 = null;
	/**
	 * Final and created with the handler, so subclasses fill and read the same list for the
	 * handler's whole life.
	 */
	protected final List<VPLMBusObject>	  objectsToSync					 = new ArrayList<VPLMBusObject>();
	/**
	 * Application name captured in init before setContextApplicationToVPM replaces it.
	 */
	protected String					  oldContextApp					 = "";
	/**
	 * Assigned in init right after the transaction check; the instance methods below all act on
	 * this context rather than on a passed-in one, except where a parameter is used explicitly.
	 */
	protected Context					  context						 = null;
	/**
	 * Loaded in init; deleteAllIncomingConnections uses it to find the navigation relation for a
	 * type.
	 */
	protected VPLMIntegParamObject		  paramObject					 = null;

	/**
	 * True only when init started the transaction itself, so commitContextTransaction never
	 * commits a transaction a caller opened.
	 */
	boolean								  isMyTrans						 = false;
	
	/**
	 * Id of the change action detached by resetChangeContext; restoreChangeContext reattaches it
	 * and sets it back to null, so null or empty means nothing to restore.
	 */
	private String changeIdToRestore = null;

	/**
	 * Must be called first: it sets context, paramObject and reporter, which the instance methods
	 * read. The steps run in a fixed order: transaction, parameters, change action, then
	 * application switch.
	 */
	public void init(Context iContext) throws VPLMIntegException, MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".init");

		// Create the table that will be filled during the synchronization
		reporter = VPLMJInternalOperationSyncModeler.getReporter(iContext);
		// A fresh table per init, so a reused handler does not see entries from the previous
		// synchronization.
		operatnSyncDataTable = new Hashtable<Object, Object>();

		// Read before the application is switched to VPM at the end of this method, otherwise the
		// caller's value would be lost.
		oldContextApp = iContext.getApplication();
		// Only opens a transaction when none is active, and records ownership so that only this
		// handler's own transaction gets committed later.
		if (! iContext.isTransactionActive())
		{
			iContext.start(true);
			isMyTrans = true;
		}
		
		// Stored even if loading parameters below fails, since that failure comes after this
		// assignment.
		context = iContext;
		
        try
        {
            // read synchronization parameters.
            paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        }
        catch (Exception e) {
            throw new VPLMIntegException(e);
        }
        
        // if we are in CA sync context, do not alter the context.
        String isCASynchronizing = context.getCustomData("IS_IN_CA_SYNC");
        // The change action is detached only when unified change is off and IS_IN_CA_SYNC is
        // absent or exactly "false"; for example "true" or "FALSE" both keep the current change,
        // because equals is case-sensitive.
        if (!VPLMIntegrationEnvVariable.isUnifiedChangeActivated(iContext) && (null == isCASynchronizing || isCASynchronizing.equals("false"))) {
        	// Saves the detached id in changeIdToRestore so finalizeAutosync can put it back.
        	resetChangeContext(iContext);
        }
        
		// Done last, after the change action has been read and detached in the original
		// application setting.
		VPLMIntegSessionUtils.setContextApplicationToVPM(iContext);

		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".init");
	}

	/**
	 * Holds the id saved by resetChangeContext until restoreChangeContext consumes it.
	 */
	public String getChangeIdToRestore() {
		return changeIdToRestore;
	}

	public void setChangeIdToRestore(String changeIdToRestore) {
		this.changeIdToRestore = changeIdToRestore;
	}

	/**
	 * Only writes entry and exit trace lines; it performs no other work.
	 */
	public static void createUserFacts(Context iContext)
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".createUserFacts");
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".createUserFacts");
	}

	// Commits the transaction only if it was started by this handler.
	protected void commitContextTransaction() throws VPLMIntegException
	{
		// When the transaction belonged to a caller, nothing is committed and the caller keeps
		// control of it.
		if (isMyTrans) {
			try {
				context.commit();
			}
			catch (MatrixException e) {
				// The stack trace is printed and the error is rethrown wrapped, so the caller
				// still sees the failure.
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}			
		}
	}
	
	/**
	 * Only writes entry and exit trace lines.
	 */
	public static void updateTimestamp(Context iContext)
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".updateTimestamp");
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".updateTimestamp");
	}

	/**
	 * Only writes entry and exit trace lines.
	 */
	public static void logEvents(Context iContext)
	{
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === >> " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".logEvents");
		VPLMIntegTraceUtil.trace(iContext, " === Operation Sync === << " + VPLMJOperationSynchHandlerBase.class.getSimpleName() + ".logEvents");
	}

	/**
	 * During a structure collaboration call neither the commit nor the change restore happens,
	 * leaving the transaction and change context as init left them.
	 */
	public void finalizeAutosync() throws VPLMIntegException {
		if (!MdNavBusCollabFactory.isStructCollabCall(this.context)) {
			// Commit runs before the restore; if it throws, the saved change action is not
			// reattached and changeIdToRestore stays set.
			commitContextTransaction();
			restoreChangeContext(this.context);
		}
	}

	/*
	 * processThumbnail default implementation
	 */
	protected static void processThumbnail(Context iContext, VPLMBusObject iObjectToSync, VPLMBusObject iMappedObject, Map iOptionalParams,VPLMIntegrationReporter iReport) throws VPLMIntegException
	{
		// A new thumbnail collaborator is created per call and all arguments are passed through
		// unchanged.
		VPLMIntegThumbnailCollaboration aThumbnailObj = new VPLMIntegThumbnailCollaboration();
		aThumbnailObj.processThumbnail(iContext, iObjectToSync, iMappedObject, iOptionalParams, iReport);
	}
	
	/**
	 * Call the Configuration component to solve configurations.
	 * 
	 * @param iContext
	 * @param iObjectToSync
	 * @param iMappedObject
	 * @throws VPLMIntegException
	 */
	protected static void managedModel(Context iContext, VPLMBusObject iObjectToSync, VPLMBusObject iMappedObject, VPLMIntegrationReporter iReport) throws VPLMIntegException
	{
		// Builds a single-entry list: the synced object's physical id, whether it is a VPLM type,
		// and the mapped object's physical id as its one target.
		List<ConfigSynchronizeServices.SyncMapCfgDataBus> lListOfMCollabIds = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataBus>();
		Map lMapCfgData = new Hashtable();
		lMapCfgData.put("FROM_TO_IDS_LIST_BO", lListOfMCollabIds);
		Object lProgress = null; // IProgress

		ConfigSynchronizeServices.SyncMapCfgDataBus lMapCfgData2 = new ConfigSynchronizeServices.SyncMapCfgDataBus(iObjectToSync.getIdPhysical(), IRPCNaming.isVPLMType(iObjectToSync));
		lMapCfgData2.addTargetIdentifier(iMappedObject.getIdPhysical());
		lListOfMCollabIds.add(lMapCfgData2);

		// Call the configuration component to manage list of configurations
		if ((null != (List) lMapCfgData.get("FROM_TO_IDS_LIST_BO")) && (null != iReport))
			VPLMIntegConfigurationUtilities.processUpdateOfConfiguration(iContext, (Hashtable) lMapCfgData, iReport);
	}

	/**
	 * Uses the navigation relation configured for the object's basic type to find the object's
	 * incoming and outgoing connections of that relation, then deletes the incoming ones. In a
	 * structure collaboration call it first reparents each outgoing connection under the
	 * collaboration target nodes and removes each deleted connection from the cached targetRels of
	 * other tree edges.
	 */
	protected void deleteAllIncomingConnections(VPLMBusObject iObject) throws VPLMIntegException {
		try {
			String navRelation = paramObject.getNavigationRelation(context, iObject.getBasicTypeName());
	
	        Map<VPLMBusObject, Set<VPLMBusConnection>> lIngoingRel = iObject.getIngoingRelatedObjects(navRelation, null, null, null);
			Map<VPLMBusObject, Set<VPLMBusConnection>> lOutgoingRel = iObject.getOutgoingRelatedObjects(navRelation, null, null, null);

			Set<VPLMBusObject> allNavSources = new HashSet<VPLMBusObject>();
			// Starts from the sources of incoming connections; the structure branch below may add
			// more objects, but deletion only happens for objects that are also keys of
			// lIngoingRel.
			allNavSources.addAll(lIngoingRel.keySet());
			
			// Only in a structure collaboration call are outgoing connections followed through the
			// cached tree.
			if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
				for (VPLMBusObject vPLMBusObject : lOutgoingRel.keySet()) {
					Set<VPLMBusConnection> withProjectionRel = lOutgoingRel.get(vPLMBusObject);
	    			for (VPLMBusConnection vPLMBusConnection : withProjectionRel) {
	    				INavBusCollabConnection aNavBusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(this.context, vPLMBusConnection.getBasicTypeName(), vPLMBusConnection.getIdPhysical());
	    				Set<INavBusCollabConnection> targetRels = aNavBusCollabConnection.getTargetRels();
	    				// Connections with no cached target relationships are skipped.
	    				if (null == targetRels) continue;
	    				for (INavBusCollabConnection targetNavBusCollabConnection : targetRels) {
	    					// For each target relationship, every non-phantom parent recorded in
	    					// its multiplier info is visited, and each of that parent's target
	    					// nodes becomes a new parent for the outgoing connection.
	    					Set<INavBusCollabObject> childObjects = targetNavBusCollabConnection.getNonPhantomParentMultiplierInfo().keySet();
	    					for (INavBusCollabObject nonPhantom : childObjects) {
	    						List<INavBusCollabObject> targetNodes = nonPhantom.getTargetNodes();
	    						for (INavBusCollabObject aNavBusCollabObject : targetNodes) {
	    							VPLMBusObject targetVplmBusObject = new VPLMBusObject(this.context, aNavBusCollabObject);
	    							allNavSources.add(targetVplmBusObject);
	    				    		INavBusProvider aNavBusProvider = NavigationServicesProvider.getNavBusProvider();
	    					        IInternalConnectionAuthoringServices connectionServices = null;
	    					        // The modeler is looked up on the navigation object built from
	    					        // the object whose outgoing connection is being moved, and the
	    					        // connection authoring services come from that modeler.
	    					        IModelerImplementationAccess modeler	  = InternalAuthoringServicesProvider.getIModelerImplementationAccess(
	    					                context,
	    					                aNavBusProvider.createNavBusObject(context, vPLMBusObject.getHandlerForADK()));
	    					        if (modeler != null) {
	    					            connectionServices =
	    					                (IInternalConnectionAuthoringServices) modeler.getModelerImplementation(context,
	    					                		aNavBusProvider.createNavBusObject(context, vPLMBusObject.getHandlerForADK()),
	    					                		IInternalConnectionAuthoringServices.class);
	    					        }
		    					    Hashtable options = new Hashtable();	    							
	    							// The outgoing connection is rebuilt as a navigation
	    							// connection from its physical id so it can be passed to
	    							// reparent.
	    							INavBusConnection reContainedcConnection = aNavBusProvider.createNavBusConnection(context, new Relationship( vPLMBusConnection.getIdPhysical()));
	    							// Moves the outgoing connection under the target node; the
	    							// null arguments and the empty options table are passed as
	    							// given.
	    							connectionServices.reparent(context, aNavBusProvider.createNavBusObject(context, targetVplmBusObject.getHandlerForADK()),
	    									reContainedcConnection,null,null, null, null, options);
	    					        // Counts one "Relationship created" per reparent, keyed by the
	    					        // connection type read from its Oxid.
	    					        reporter.setSyncCounters("Relationship created", ((IOxIdentifiable) reContainedcConnection).getOxid().getType(), 1);
	    								
	    						}
							}
						}
					}
				}
			}
			
			// Deletes every incoming connection whose source object is in lIngoingRel; objects
			// added only from the structure branch and absent from lIngoingRel delete nothing.
			for (VPLMBusObject vPLMBusObject : allNavSources) {
				if (lIngoingRel.containsKey(vPLMBusObject)) {
					Set<VPLMBusConnection> withProjectionRel = lIngoingRel.get(vPLMBusObject);
					for (VPLMBusConnection vPLMBusConnection : withProjectionRel) {
						if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
							// Before the database deletion, the connection is detached in the
							// cached tree so no edge keeps pointing at a deleted connection.
							INavBusCollabConnection aNavBusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(this.context, vPLMBusConnection.getBasicTypeName(), vPLMBusConnection.getIdPhysical());
							Set<INavBusConnection> allConnections = MdNavBusCollabFactory.getNavBusCollabTree(this.context).getEdgeSet();
							// Excludes the connection being deleted from the edge scan.
							allConnections.remove(aNavBusCollabConnection);
							for (INavBusConnection aNavBusConnection : allConnections) {
								INavBusCollabConnection navBusCollabCon = (INavBusCollabConnection) aNavBusConnection;
								if (null == navBusCollabCon.getTargetRels()) continue;
								if (navBusCollabCon.getTargetRels().contains(aNavBusCollabConnection)) {
									Set<INavBusCollabConnection> aNavBusCollabConnectionSet = navBusCollabCon.getTargetRels();
									aNavBusCollabConnectionSet.remove(aNavBusCollabConnection);
									// Stops at the first edge whose targetRels held the
									// connection; any later edge holding it keeps its reference.
									break;
								}
							}
						}
						// Deletion happens in both modes, after any cache cleanup.
						vPLMBusConnection.delete();;
					}
				}
			}
			

		}
		catch (CommonWebException e) {
			throw new VPLMIntegException(e);
		} catch (VPLMIntegException e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * Moves every target relationship of the object's child connections under the first target
	 * node of the object's collaboration entry; the list of target nodes must therefore hold at
	 * least one element, or get(0) throws.
	 */
	protected void reMapConnections(VPLMBusObject iObject) throws VPLMIntegException {
		try { 
		INavBusProvider aNavBusProvider = NavigationServicesProvider.getNavBusProvider();
		// Looks up the object's cached collaboration entry through a navigation object built from
		// its handler.
		INavBusCollabObject aNavBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObject(context, aNavBusProvider.createNavBusObject(context, iObject.getHandlerForADK()));
		List<INavBusCollabObject> targetNodes = aNavBusCollabObject.getTargetNodes();
		IInternalConnectionAuthoringServices connectionServices = null;
		// The modeler is found from that first target node, and the connection authoring services
		// come from its implementation.
		IModelerImplementationAccess modeler	  = InternalAuthoringServicesProvider
																				 .getIModelerImplementationAccess(context, (INavBus) targetNodes.get(0));
		Hashtable options = new Hashtable();
		if (modeler != null)
		{
			connectionServices = (IInternalConnectionAuthoringServices) modeler.getModelerImplementation(
					context, (INavBus) targetNodes.get(0), IInternalConnectionAuthoringServices.class);
		}
		// Each child connection is taken from the cached entry, and its targetRels are the
		// connections reparented; children with null targetRels are skipped.
		List<INavBusConnection> navigationConnections = aNavBusCollabObject.listChildren();
		for (INavBusConnection aNavBusConnection : navigationConnections) {
			INavBusCollabConnection aNABusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnection(context, aNavBusConnection);
			Set<INavBusConnection> rootConnections = aNABusCollabConnection.getTargetRels();
			if (null == rootConnections) continue;
			for (INavBusConnection aNavBusConn : rootConnections) {
				// One options table is shared by all reparent calls for this object.
				connectionServices.reparent(context, (INavBusObject) targetNodes.get(0), aNavBusConn,null,null, null, null, options);				
			}
		}
		}catch (CommonWebException e) {
			throw new VPLMIntegException(e);
		} catch (VPLMIntegException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Evolves the connection mapped to the given source relationship and returns the newly created
	 * instance. Steps: load the source, find its mapped connection, wrap that as a navigation
	 * connection via an Oxid of kind connection, run EvolveInstance on a one-element filterable
	 * list, and read instancePID from the first result.
	 */
	protected VPLMBusConnection evolveRelationship(String sourceRelPID) throws VPLMIntegException, CommonWebException, MatrixException {	
		VPLMBusConnection aSourceRelationship = null;
		aSourceRelationship = new VPLMBusConnection(context, sourceRelPID);
		// A failure here or in building the Oxid is thrown as declared, not wrapped, since it
		// happens before the try block.
		VPLMBusConnection aTargetRelConnection = VPLMxIntegrationUtilities.getMappedConnectionObj(context, aSourceRelationship);
		Relationship aRelationship = null;
		INavBusProvider aNavBusProvider = NavigationServicesProvider.getNavBusProvider();
		Oxid aRelOxid = new Oxid(aTargetRelConnection.getIdPhysical(), aTargetRelConnection.getBasicTypeName(), BaseKind.connection);		
		INavBusConnection aNavBusConnection = aNavBusProvider.createNavBusConnection(context, aRelOxid);
		Hashtable options = new Hashtable();
		Object operationErrors  = null;

		try {
			IConfiguredOperationsServices configService = InternalAuthoringServicesProvider.getConfiguredOperationsServices();
			List aBusConnectionlist = new ArrayList();
			aBusConnectionlist.add(aNavBusConnection);
			// The configured-operation service works on a list of filterables, so the single
			// connection is wrapped in a one-element list.
			IConfigNavListOfFilterables connections = ConfigFilterablesFactory
					.getConfigFilterablesFactory(context).createListOfFilterables(context, aBusConnectionlist);

			// simply take first result
			ICfgOperationImplementer.ConfiguredOperationResult cResult = (ICfgOperationImplementer.ConfiguredOperationResult) configService
					.EvolveInstance(context, options, connections).results.values().iterator().next();
			String aEvolvedRelPID = cResult.newInstanceCreatedResult.get().instancePID;
			VPLMBusConnection aEvolvedRelationship = new VPLMBusConnection(context, aEvolvedRelPID);
			
			return aEvolvedRelationship;
		}
		catch (Exception e2) {
			// Any exception from the evolve step, including unchecked ones, is wrapped in
			// VPLMIntegException.
			throw new VPLMIntegException(e2);
		}

	}

    /**
     * Expands the input collection of Navigation bus objects with instance data.
	 * 
	 * @param iContext
	 * @param lParamObject
	 * @param lNavBusSet
	 * @throws VPLMIntegException
	 */
	protected static void expandNavBusObjectWithInstanceData(Context iContext, VPLMIntegParamObject lParamObject, Set<INavBusCollabObject> lNavBusSet) throws VPLMIntegException {
		// Loads database structure information into the collaboration cache for each object in the
		// set, one level deep.
		IMdCollaborationServices lNavBusCollabServices = null;
		try {
			lNavBusCollabServices = MdNavBusCollabFactory.getCollaborationService();
		}
		catch (Exception e) {
			// Failure to obtain the collaboration service is wrapped, and no object is expanded.
			throw new VPLMIntegException(e);
		}
		for (INavBusCollabObject lINavBusCollabObject : lNavBusSet) {
			// Each object is expanded in its own call with a one-element set, rather than one call
			// for the whole set.
			Set<INavBusCollabObject> finalSet = new HashSet<>();
			finalSet.add(lINavBusCollabObject);
			lNavBusCollabServices.getDataBaseStructureInformation(iContext, finalSet, (short) 1, false, false);
		}
    }
	
	 /**
     * Maps the instances of the given actors onto the instances of their mapped objects.
	 * 
	 * @param iContext
	 * @param peractorResult
	 * @param reporter 
	 * @param mappedTreeOrder
	 * @throws VPLMIntegException
	 */
    @SuppressWarnings("unchecked")
    public static void manageAutoCreatedInstanceCollaboration( Context iContext, List<String> peractorResult, VPLMIntegrationReporter reporter, Map<VPLMBusConnection, List<VPLMBusConnection>> mappedTreeOrder) throws VPLMIntegException
    {
    	// For each actor id: find its mapped object and, when the structure cache is ready, its
    	// origin object, then expand actor and mapped object one level. In clone sync the work
    	// goes to the private overload; otherwise connections are paired by logicalid and
    	// unmatched mapped connections lose their projection links. Pairs created in the non-VPM
    	// branch are added to mappedTreeOrder, which the caller supplies and owns.
    	VPLMIntegTraceUtil.trace(iContext, ">>VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration");

        // Parameters are loaded once and shared by every actor in the list.
        VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm");
        for (String anActorId : peractorResult) {
        	VPLMBusObject pvActor = new VPLMBusObject(iContext, anActorId);
        	// Get mapped 3DPart
            VPLMBusObject mappedProjection = VPLMxIntegrationUtilities.getMappedObjectBO(iContext, pvActor);
            // Get Origin 3DPart
            VPLMBusObject anOriginVplmBusObject = null;
            
    		// The origin is looked up only when the structure cache is ready; otherwise
    		// anOriginVplmBusObject stays null.
    		if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
    			INavBusCollabObject aNavBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, pvActor.getBasicTypeName(), pvActor.getIdPhysical());
    			INavBusCollabObject orgBObject = getOriginalBusObj(iContext, aNavBusCollabObject);
    	        if (null != orgBObject) {
    	        	String orgId = orgBObject.getOxid().getPhysicalid();
    	        	anOriginVplmBusObject = new VPLMBusObject(iContext, orgId);
    	        }
    		}
            
            // Expanding one level from Original and Mapped Objects
            // Objects and Set<Relationship>
            Map<VPLMBusObject, Set<VPLMBusConnection>> mappedObjMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(iContext, paramObject, mappedProjection, true, null, null);
            // Both expansions run from the parameter set, the actor's below and the mapped
            // object's above.
            Map<VPLMBusObject, Set<VPLMBusConnection>> orginalObjMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(iContext, paramObject, pvActor, true, null, null);
    		
            // Case 1 : new instances added or existing instances are called out
            if(!orginalObjMap.isEmpty() && !mappedObjMap.isEmpty()) {
            	// Clone sync is on when IS_IN_CLONE_SYNC equals "true" ignoring case, so "TRUE"
            	// also qualifies.
            	if (null != iContext.getCustomData("IS_IN_CLONE_SYNC") && iContext.getCustomData("IS_IN_CLONE_SYNC").equalsIgnoreCase("true")) {
            		// The origin's expansion supplies the third map; the actor's expansion is
            		// passed as the overload's first map and the mapped object's as its second.
            		Map<VPLMBusObject, Set<VPLMBusConnection>> originalObjMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(iContext, paramObject, anOriginVplmBusObject, true, null, null);
            		manageAutoCreatedInstanceCollaboration(iContext, paramObject, orginalObjMap, mappedObjMap, originalObjMap, mappedTreeOrder);
            		// The logicalid matching below is skipped for this actor in clone sync.
            		continue;
            	}
            	
                Set<VPLMBusConnection> original3DPartConnections = new HashSet<VPLMBusConnection>();
                // Gather all the Original 3DPart instances/Filters related connections

                for (VPLMBusObject singleObject : orginalObjMap.keySet()) {
                    // All actor connections are pooled regardless of the object they lead to, so
                    // matching ignores which child they belong to.
                    original3DPartConnections.addAll(orginalObjMap.get(singleObject));
                }

                for (VPLMBusObject singleObject : mappedObjMap.keySet()) {
                    Set<VPLMBusConnection> mapped3DPartConnections = mappedObjMap.get(singleObject);
                    for(VPLMBusConnection mappedConnection : mapped3DPartConnections) {
                    	boolean isConnectionMapped = false;
                    	// For each mapped-side connection, the connections it is currently mapped
                    	// to are compared against the actor's connections.
                    	Set<VPLMBusConnection> aMappedConnectionSet = VPLMxIntegrationUtilities.getMappedConnectionsObj(iContext, mappedConnection);

                    	if (null != aMappedConnectionSet) {
                    		for (VPLMBusConnection aVPLMBusConnection : aMappedConnectionSet) {
                            	String attributeValue = "";
                        		// The logicalid is read as an attribute when the structure cache
                        		// is ready and as a selectable otherwise; the same rule applies to
                        		// the actor side below.
                        		if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
                        			attributeValue = aVPLMBusConnection.getAttributeValue("logicalid");
                        		} else {
                        			attributeValue = aVPLMBusConnection.getSelectableValue("logicalid");
                        		}
        						for(VPLMBusConnection originalConnection : original3DPartConnections) {
        							String oattributeValue = "";
        	                    	if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
        	                    		oattributeValue = originalConnection.getAttributeValue("logicalid");
        	                    	} else {
        	                    		oattributeValue = originalConnection.getSelectableValue("logicalid");
        	                    	}
        							// Example: mapped connection M is currently mapped to A with
        							// logicalid L1; actor connection O also has L1. If O differs
        							// from A, the mapping moves to O via mapConnections; if O is A
        							// and the cache is ready, only M's cached targetRels are set
        							// to O.
        							if (oattributeValue.equals(attributeValue)) {
        								if (!originalConnection.equals(aVPLMBusConnection)) {
        									boolean isVPLMOriginBO = VPLMxIntegDictionaryUtilities.isPIdKindOf(iContext, originalConnection.getIdPhysical(), IRPCNaming.REL_VPM_INSTANCE);
        									String mappingRel = "";
        									mappingRel = getRelMappingConnectionType(iContext, paramObject, originalConnection.getIdPhysical(), originalConnection.getBasicTypeName());
        									mapConnections(iContext, originalConnection, mappedConnection, aVPLMBusConnection, mappingRel, isVPLMOriginBO, mappedTreeOrder);
        								} else if(originalConnection.equals(aVPLMBusConnection) && MdNavBusCollabFactory.isStructCacheReady(iContext)) {
                                            MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, mappedConnection.getBasicTypeName(), mappedConnection.getIdPhysical()).setTargetRels(MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, originalConnection.getBasicTypeName(), originalConnection.getIdPhysical()));
        								}
        								// Any logicalid match counts, whichever branch ran, so a
        								// matched connection keeps its projection links.
        								isConnectionMapped = true;
        							}
        						}
                            	
							}
						}
                    	if (!isConnectionMapped) {
                    		// A mapped connection whose partners matched no actor connection loses
                    		// all its projection links.
                    		removeExistingProjectionConnections(iContext, paramObject, mappedConnection);
                    	}
                    }
                }
            // Case 2 : all the instances related to new instance or existing instance are deleted
            } else if(orginalObjMap.isEmpty() && !mappedObjMap.isEmpty()) {
                for (VPLMBusObject singleObject : mappedObjMap.keySet()) {                  
                    Set<VPLMBusConnection> mappedConnections = mappedObjMap.get(singleObject);
                    for (VPLMBusConnection mappedConnection : mappedConnections){
                	removeExistingProjectionConnections(iContext, paramObject, mappedConnection);
                    }
                }
            }
        }
    }
    
    /**
     * Returns derivedFrom when only it is set, the previous revision when only it is set, and null
     * when both or neither are set; for example an object that both derives from another and has a
     * previous revision gets no origin.
     */
    private static INavBusCollabObject getOriginalBusObj( Context context, INavBusCollabObject aNavBusCollabObject) {
    	INavBusCollabObject orgBO = null;
    	INavBusCollabObject derivedFrom = aNavBusCollabObject.getDerivedFrom();
    	INavBusCollabObject prevRevBO = aNavBusCollabObject.getPrevRevisionBO();
    	if ((null != derivedFrom) && (null == prevRevBO)) {
    		orgBO = derivedFrom;
    	} else if ((null == derivedFrom) && (null != prevRevBO)) {
    		orgBO = prevRevBO;
    	}
		return orgBO;
	}

	/**
     * Returns the Mapping connection type
     * 
     * @param iContext
     * @param paramObject
     * @param originalObjPhyId
     * @param connectionTypeName
     *@return String
     * @throws VPLMIntegException
     */
    protected static String getRelMappingConnectionType(Context iContext, VPLMIntegParamObject paramObject, String originalObjPhyId, String connectionTypeName) throws VPLMIntegException
    {
        // Picks the mapping relation for a connection type; the boolean passed to the parameter
        // object is false when the physical id is kind of REL_VPM_INSTANCE and true otherwise.
        String relMapping = null;

        boolean isVPLMOriginBO = false;
        isVPLMOriginBO = VPLMxIntegDictionaryUtilities.isPIdKindOf(iContext, originalObjPhyId, IRPCNaming.REL_VPM_INSTANCE);

        if (isVPLMOriginBO) {
            relMapping = paramObject.getMappingRelationForRel(iContext, connectionTypeName, false);
        } else {
            relMapping = paramObject.getMappingRelationForRel(iContext, connectionTypeName, true);
        }

        return relMapping;

    }
    
	/**
	 * Moves a mapping from lOGINARel to lOGINARelInst, with lOGINARelProj as the connection they
	 * are paired with. The VPM-instance branch removes the lOGINARel–lOGINARelInst link and adds
	 * lOGINARelInst–lOGINARelProj unless already present. The other branch replaces
	 * lOGINARelProj's link to lOGINARel with one to lOGINARelInst and records the pair in
	 * mappedTreeOrder. The cache update keeps targetRels consistent.
	 */
	private static void mapConnections(Context iContext, VPLMBusConnection lOGINARelProj, VPLMBusConnection lOGINARelInst,
			VPLMBusConnection lOGINARel, String mappingRel, boolean isVPLMOriginBO, Map<VPLMBusConnection, List<VPLMBusConnection>> mappedTreeOrder) throws VPLMIntegException {
		if (isVPLMOriginBO) {
			lOGINARel.removeIngoingRelatedEntity(mappingRel, lOGINARelInst);
			// Making mapping
			Set<VPLMBusConnection> mappedInstanceConnections = VPLMxIntegrationUtilities.getMappedConnectionsObj(iContext, lOGINARelInst);
			// Skips the new link when lOGINARelInst already maps to lOGINARelProj, so a repeated
			// call adds no duplicate relationship.
			if (null == mappedInstanceConnections || !mappedInstanceConnections.contains(lOGINARelProj)) {
				VPLMxIntegrationUtilities.addRelToRelasSuperUser(iContext, mappingRel, lOGINARelInst, lOGINARelProj);
			} 
		} else {
			lOGINARelProj.removeOutgoingRelatedEntity(mappingRel, lOGINARel);
			VPLMxIntegrationUtilities.addRelToRelasSuperUser(iContext, mappingRel, lOGINARelProj, lOGINARelInst);
			// mappedTreeOrder groups connections per lOGINARelProj; a key seen for the first time
			// gets a new list, and later calls append to it.
			List<VPLMBusConnection> mappedRelasionList = mappedTreeOrder.get(lOGINARelProj);
			if (null == mappedRelasionList) {
				mappedRelasionList = new ArrayList<>();
				mappedTreeOrder.put(lOGINARelProj, mappedRelasionList);
			}
			mappedRelasionList.add(lOGINARelInst);
		}
		// The cached targetRels are only changed in a structure collaboration call, independently
		// of which branch ran above.
		if (MdNavBusCollabFactory.isStructCollabCall(iContext)) {
			INavBusCollabConnection lNavBusCollabConnectionProj = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, lOGINARelProj.getBasicTypeName(), lOGINARelProj.getIdPhysical());
			INavBusCollabConnection lNavBusCollabConnectionInst = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, lOGINARelInst.getBasicTypeName(), lOGINARelInst.getIdPhysical());
			INavBusCollabConnection lNavBusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, lOGINARel.getBasicTypeName(), lOGINARel.getIdPhysical());
			//Sync Instance to Projection
			if (null != lNavBusCollabConnectionProj.getTargetRels()) {
				lNavBusCollabConnectionProj.getTargetRels().remove(lNavBusCollabConnection);
				lNavBusCollabConnectionProj.getTargetRels().add(lNavBusCollabConnectionInst);
				if (!lNavBusCollabConnectionProj.equals(lNavBusCollabConnection))
					lNavBusCollabConnectionInst.getTargetRels().remove(lNavBusCollabConnection);
			} else {
				// Without existing targets, lOGINARelInst is set as lOGINARelProj's target
				// directly.
				lNavBusCollabConnectionProj.setTargetRels(lNavBusCollabConnectionInst);
				lNavBusCollabConnectionInst.getTargetRels().remove(lNavBusCollabConnection);
			}
		}
    }
	
	/**
	 * Clone-sync pairing over three expansions: the first map gives the connections whose mappings
	 * are rewritten, the second the evolved candidates, the third the original connections whose
	 * cached targetRels drive the pairing. Pairs found by logicalid are linked at once in bulk;
	 * the rest are grouped by the object they lead to and paired by tree order in
	 * connectConnectionsTreeOrder.
	 */
	@SuppressWarnings("unchecked")
	private static void manageAutoCreatedInstanceCollaboration(Context iContext, VPLMIntegParamObject paramObject, Map<VPLMBusObject, Set<VPLMBusConnection>> mappedObjMap, 
			Map<VPLMBusObject, Set<VPLMBusConnection>> orginalObjMap, Map<VPLMBusObject, Set<VPLMBusConnection>> originalObjMap2, Map<VPLMBusConnection, List<VPLMBusConnection>> mappedTreeOrder) throws VPLMIntegException {
		INavBusCollabObject aMappedNavBusCollabObject = null;
		
		// Mapped tree - Projection
		Set<INavBusCollabConnection> mappedNavBusCollabConnectionSet = getChildINavBusCollabConnectionSet(iContext, mappedObjMap);
		// Instance tree - Evolved
		Set<INavBusCollabConnection> replicatedNavBusCollabConnectionSet = getChildINavBusCollabConnectionSet(iContext, orginalObjMap);
		// Original tree - CAD Reference
		Set<INavBusCollabConnection> orginalINavBusCollabConnectionSet = getChildINavBusCollabConnectionSet(iContext, originalObjMap2);

		// Kind and mapping relation are decided from one element of the first set, taken from
		// HashSet iteration order, and applied to every pair; an empty first map makes next()
		// throw NoSuchElementException.
		boolean isVPLMOriginBO = VPLMxIntegDictionaryUtilities.isNavBusKindOf(iContext, mappedNavBusCollabConnectionSet.iterator().next(),
                IRPCNaming.REL_VPM_INSTANCE);
		String mappingRel = getRelMappingConnectionType(iContext, paramObject, mappedNavBusCollabConnectionSet.iterator().next().getOxid().getPhysicalid(),
				mappedNavBusCollabConnectionSet.iterator().next().getOxid().getType());
		// If two connections share a logicalid, the later one in iteration order replaces the
		// earlier in these maps.
		Map<String, INavBusCollabConnection> mappedLogicalIdMap 		= getLogicalIdINavBusConnectionMap(mappedNavBusCollabConnectionSet);
		Map<String, INavBusCollabConnection> evolvedLogicalIdMap 		= getLogicalIdINavBusConnectionMap(replicatedNavBusCollabConnectionSet);
		Map<INavBusCollabObject, List<INavBusCollabConnection>> busObjMappedConnMap = new HashMap<>(orginalINavBusCollabConnectionSet.size());
		Map<VPLMBusConnection,List<VPLMBusConnection>> busConnMappedConnMap = new HashMap<>();
		for (INavBusCollabConnection originalINavBusCollabConnection : orginalINavBusCollabConnectionSet) {
			List<VPLMBusConnection> busConnMappedConnList = new ArrayList<>();
			String oxStr = (String) originalINavBusCollabConnection.getAttributeInfo().get("logicalid");
			Set<INavBusCollabConnection> oTargetRels = originalINavBusCollabConnection.getTargetRels();
			INavBusCollabConnection mappedINavBusCollabConnection = mappedLogicalIdMap.get(oxStr);
			// Original connections with no same-logicalid counterpart in the first set are skipped
			// entirely.
			if (null == mappedINavBusCollabConnection) continue;
			VPLMBusConnection mappedConnection = new VPLMBusConnection(iContext, mappedINavBusCollabConnection.getOxid().getPhysicalid());
			if (null != oTargetRels) {
				for (INavBusCollabConnection oTargetRel : oTargetRels) {
					INavBusCollabConnection evolvedINavBusCollabConnection = evolvedLogicalIdMap.get((String) oTargetRel.getAttributeInfo().get("logicalid"));
					// A target with no evolved counterpart by logicalid queues the matching
					// first-set connection under the object it leads to, for tree-order pairing;
					// with several such targets the same connection is queued several times.
					if (null == evolvedINavBusCollabConnection) {
						aMappedNavBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObject(iContext, mappedINavBusCollabConnection.getTo());
						List<INavBusCollabConnection> mappedNavBusCollabConnectionList = busObjMappedConnMap.get(aMappedNavBusCollabObject);
						if (null == mappedNavBusCollabConnectionList) {
							mappedNavBusCollabConnectionList = new ArrayList<>();
							busObjMappedConnMap.put(aMappedNavBusCollabObject, mappedNavBusCollabConnectionList);
						}
						mappedNavBusCollabConnectionList.add(mappedINavBusCollabConnection);
						continue;
					}
					// Existing projection links of the first-set connection are cleared before it
					// is linked to the evolved connection.
					removeExistingProjectionConnections(iContext, paramObject, mappedConnection);
					VPLMBusConnection evolvedConnection = new VPLMBusConnection(iContext, evolvedINavBusCollabConnection.getOxid().getPhysicalid());
					if (isVPLMOriginBO) {
						// In the VPM-instance case one list per original connection accumulates
						// every evolved match, keyed by the first-set connection.
						busConnMappedConnList.add(evolvedConnection);
						busConnMappedConnMap.put(mappedConnection, busConnMappedConnList);
					} else {
						// Otherwise each evolved connection is keyed to a new one-element list, so
						// a later put for the same evolved connection replaces the earlier list.
						List<VPLMBusConnection> evolvedMappedConnList = new ArrayList<>();
						evolvedMappedConnList.add(mappedConnection);
						busConnMappedConnMap.put(evolvedConnection, evolvedMappedConnList);
						List<VPLMBusConnection> mappedRelasionList = mappedTreeOrder.get(mappedConnection);
						if (null == mappedRelasionList) {
							mappedRelasionList = new ArrayList<>();
							mappedTreeOrder.put(mappedConnection, mappedRelasionList);
						}
						mappedRelasionList.add(evolvedConnection);
					}
					// The cached targetRels of the first-set connection are set to the evolved
					// connection.
					mappedINavBusCollabConnection.setTargetRels(evolvedINavBusCollabConnection);
				}
			}
		}
		// All logicalid pairs are written in one bulk call with the shared mapping relation.
		VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk(iContext, busConnMappedConnMap, mappingRel);
		// Tree-order pairing only runs when some connection found no evolved counterpart by
		// logicalid.
		if (!busObjMappedConnMap.isEmpty()) {
			connectConnectionsTreeOrder(iContext, busObjMappedConnMap, replicatedNavBusCollabConnectionSet, isVPLMOriginBO, mappingRel, mappedTreeOrder);
		}
	}

	private static Set<INavBusCollabConnection> getChildINavBusCollabConnectionSet(Context iContext,
			Map<VPLMBusObject, Set<VPLMBusConnection>> mappedObjMap) throws VPLMIntegException {
		// Flattens every connection set in the map into cached collaboration connections, one per
		// physical id lookup; the map size only sizes the set.
		Set<INavBusCollabConnection> mappedNavBusCollabConnectionSet = new HashSet<>(mappedObjMap.size());
		for(Set<VPLMBusConnection> mappedConnectionSet : mappedObjMap.values()) {
			for (VPLMBusConnection mappedVPLMBusConnection : mappedConnectionSet) {
				INavBusCollabConnection mappedNavBusCollabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, mappedVPLMBusConnection.getBasicTypeName(), mappedVPLMBusConnection.getIdPhysical());
				mappedNavBusCollabConnectionSet.add(mappedNavBusCollabConnection);
			}
		}
		return mappedNavBusCollabConnectionSet;
	}

	private static Map<String, INavBusCollabConnection> getLogicalIdINavBusConnectionMap(
			Set<INavBusCollabConnection> mappedNavBusCollabConnectionSet) {
		// Keys each connection by its logicalid attribute as read from the cached attribute info.
		Map<String, INavBusCollabConnection> mappedLogicalIdMap = new HashMap<>(mappedNavBusCollabConnectionSet.size());
		for(INavBusCollabConnection mappedINavBusCollabConnection : mappedNavBusCollabConnectionSet) {
			mappedLogicalIdMap.put((String) mappedINavBusCollabConnection.getAttributeInfo().get("logicalid"), mappedINavBusCollabConnection);
		}
		return mappedLogicalIdMap;
	}

	/**
	 * Removes every mapping link of a connection to its current partners and, when the cache is
	 * ready, drops each side from the other's targetRels. Kind here is decided from the basic type
	 * name, while the mapping relation comes from the physical-id check in
	 * getRelMappingConnectionType. No partners, meaning a null set, means nothing is removed.
	 */
	private static void removeExistingProjectionConnections(Context iContext, VPLMIntegParamObject paramObject,
			VPLMBusConnection mappedConnection) throws VPLMIntegException {
		String objRelType = null;		
		boolean isVPLMOriginBO = VPLMxIntegDictionaryUtilities.isKindOfRel(iContext, mappedConnection.getBasicTypeName(), IRPCNaming.REL_VPM_INSTANCE);
		String mappingRel = getRelMappingConnectionType(iContext, paramObject, mappedConnection.getIdPhysical(), mappedConnection.getBasicTypeName());
		Set<VPLMBusConnection> currentMappedConnectionSet = VPLMxIntegrationUtilities.getMappedConnectionsObj(iContext, mappedConnection);
		if (null != currentMappedConnectionSet) {
			for (VPLMBusConnection currentMappedConnection : currentMappedConnectionSet) {
				// For a VPM-instance connection the mapping link is removed as outgoing, otherwise
				// as incoming, matching the direction used when mappings are created.
				if (isVPLMOriginBO) {
					objRelType = mappingRel;
					mappedConnection.removeOutgoingRelatedEntity(objRelType, currentMappedConnection);
				} else {
					objRelType = mappingRel;
					mappedConnection.removeIngoingRelatedEntity(objRelType, currentMappedConnection);
				}
				if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
					INavBusCollabConnection iNABusCollabConO = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, currentMappedConnection.getBasicTypeName(), currentMappedConnection.getIdPhysical());
	        		INavBusCollabConnection iNABusCollabConN = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(iContext, mappedConnection.getBasicTypeName(), mappedConnection.getIdPhysical());
	        		// Each cached removal runs only on a non-null, non-empty targetRels set.
	        		if (null != iNABusCollabConO.getTargetRels() && !iNABusCollabConO.getTargetRels().isEmpty()) {
	        			iNABusCollabConO.getTargetRels().remove(iNABusCollabConN);
	        		}
	        		if (null != iNABusCollabConN.getTargetRels() && !iNABusCollabConN.getTargetRels().isEmpty()) {
	        			iNABusCollabConN.getTargetRels().remove(iNABusCollabConO);
	        		}
				}
			}
		}
	}
	
	/**
	 * Pairs each evolved connection with queued mapped connections by tree order. For each evolved
	 * connection its tree order is read, then every target node of the object it leads to is
	 * checked for queued mapped connections. Equal tree orders become a mapping pair, are written
	 * in one bulk call at the end, and the mapped connection's cached targetRels are set to the
	 * evolved one.
	 */
	private static void connectConnectionsTreeOrder(Context iContext, Map<INavBusCollabObject, List<INavBusCollabConnection>> busObjMappedConnMap, 
			Set<INavBusCollabConnection> replicatedNavBusCollabConnectionSet, boolean isVPLMOriginBO, String mappingRel, Map<VPLMBusConnection, List<VPLMBusConnection>> mappedTreeOrder) throws VPLMIntegException {
		INavBusCollabObject targetObject;
		String treeOrderValue;
		BigDecimal aOriginTO;
		VPLMBusConnection aMappedVPLMBusConnection;
		Map<VPLMBusConnection,List<VPLMBusConnection>> busConnMappedConnMap = new HashMap<>();
		
		for (INavBusCollabConnection lInstance : replicatedNavBusCollabConnectionSet) {
			List<VPLMBusConnection> busConnMappedConnList = new ArrayList<>();
			targetObject = MdNavBusCollabFactory.getINavBusCollabObject(iContext, lInstance.getTo());
			VPLMBusConnection aOriginVPLMBusConnection = new VPLMBusConnection(iContext, lInstance.getOxid().getPhysicalid());
			// The two sides read opposite attributes: "TreeOrder" on the evolved side and the PLM
			// instance tree-order attribute on the mapped side for VPM-instance kind, and the
			// reverse otherwise.
			if(isVPLMOriginBO) {
				treeOrderValue = aOriginVPLMBusConnection.getAttributeValue("TreeOrder");
			} else {
				treeOrderValue = aOriginVPLMBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
			}
			// Parsed through Double, so a missing or non-numeric value throws before any pairing
			// for this connection.
			aOriginTO = BigDecimal.valueOf(Double.valueOf(treeOrderValue));
			List<INavBusCollabObject> biList = targetObject.getTargetNodes();
			// Evolved connections whose target object has no target nodes are not paired.
			if (null == biList || biList.isEmpty()) continue;
			for (INavBusCollabObject biNavBusCollabObject : biList) {
				List<INavBusCollabConnection> bConnList = busObjMappedConnMap.get(biNavBusCollabObject);
				if (null == bConnList) continue;
				for (INavBusCollabConnection aMappedConnection : bConnList) {
					aMappedVPLMBusConnection = new VPLMBusConnection(iContext, aMappedConnection.getOxid().getPhysicalid());
					if (isVPLMOriginBO) {
						treeOrderValue = aMappedVPLMBusConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
					} else {
						treeOrderValue = aMappedVPLMBusConnection.getAttributeValue("TreeOrder");
					}
					BigDecimal aMappedTO = BigDecimal.valueOf(Double.valueOf(treeOrderValue));
					// compareTo ignores scale, so "3.5" on one side and "3.50" on the other, both
					// 3.5 as doubles, count as equal.
					if (aMappedTO.compareTo(aOriginTO) == 0) {
						if (isVPLMOriginBO) {
							busConnMappedConnList.add(aMappedVPLMBusConnection);
							// In both branches the bulk map is keyed by the evolved connection;
							// only the non-VPM branch also records the pair in mappedTreeOrder,
							// keyed by the mapped connection.
							busConnMappedConnMap.put(aOriginVPLMBusConnection, busConnMappedConnList);
						} else {
							busConnMappedConnList.add(aMappedVPLMBusConnection);
							busConnMappedConnMap.put(aOriginVPLMBusConnection, busConnMappedConnList);
							List<VPLMBusConnection> mappedRelasionList = mappedTreeOrder.get(aMappedVPLMBusConnection);
							if (null == mappedRelasionList) {
								mappedRelasionList = new ArrayList<>();
								mappedTreeOrder.put(aMappedVPLMBusConnection, mappedRelasionList);
							}
							mappedRelasionList.add(aOriginVPLMBusConnection);
						}
						aMappedConnection.setTargetRels(lInstance);
					}
				}
			}
		}
		
		// One bulk call writes all tree-order pairs; it runs even when none were found.
		VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk(iContext, busConnMappedConnMap, mappingRel);

	}

	/**
	 * Reads the change action active on the context; when one is set, detaches it from the
	 * transaction and saves its id. Any failure is printed and wrapped.
	 */
	private void resetChangeContext(Context iContext) throws VPLMIntegException {
		try {
			IChangeActionServices changeActionServices = ChangeActionFactory.CreateChangeActionFactory();
			String activeCA = changeActionServices.getActiveChangeOnContext(iContext);
			if(activeCA != null && !activeCA.isEmpty()) {
				changeActionServices.unsetChangeOnTransaction(iContext);
				setChangeIdToRestore(activeCA);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Reattaches the saved change action and clears the saved id, so a second call does nothing.
	 */
	private void restoreChangeContext(Context iContext) throws VPLMIntegException {
		String activeCA = getChangeIdToRestore();
		if(activeCA != null && !activeCA.isEmpty()) {
			try {
				IChangeActionServices changeActionServices = ChangeActionFactory.CreateChangeActionFactory();
				changeActionServices.setChangeOnTransaction(iContext, changeIdToRestore);
				setChangeIdToRestore(null);

			} catch (Exception e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}	
		}		
	}
	
	protected void checkMultiCollabSpaceSync(Context iContext, VPLMBusObject iObjectToSync)throws VPLMIntegException{
		
		// The custom data is read from the handler's context, while the structure check uses
		// iContext.
		String isCASynchronizing = context.getCustomData("IS_IN_CA_SYNC");
        // Boolean.valueOf is true only for "true" ignoring case, so an absent or other value
        // counts as not in CA sync.
        if ( Boolean.valueOf(isCASynchronizing) || MdNavBusCollabFactory.isStructCollabCall(iContext)){
        	VPLMxIntegrationUtilities.checkMultiCollabSpaceSync(VPLMIntegCollaborationSession.getInstance(iContext, null, null, null, null, null), iObjectToSync);
        }
		
	}
	
	/**
	 * Reports the physical tree root's ADK id as the current root, only when the structure cache
	 * is ready. The root is the first element of the object's tree root set when that set is
	 * non-null (an empty set makes get() throw), otherwise the cached tree's root; reporter must
	 * already be set by init.
	 */
	public void setCurrentIDStructCollabReport(Context iContext, INavBusCollabObject iObjectToSync)throws VPLMIntegException{
		if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
			INavBusCollabObject navBusCollabObject = null;
			if(null != iObjectToSync.getTreeRootSet()){
				navBusCollabObject  = (INavBusCollabObject) iObjectToSync.getTreeRootSet().stream().findFirst().get();
			}else {
				navBusCollabObject= (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(iContext).getTreeRoot();
			}
			VPLMBusObject treeRoot= new VPLMBusObject(iContext, navBusCollabObject.getOxid().getPhysicalid());
			reporter.setCurrentRootID(treeRoot.getIdForADK()); 
		}
	}

}
