package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * Synchronization adapter for Data Exchange (DEC) objects.
 *
 * The synchronization is delegated to the MCADEBOMHybridSynchronize JPO; this
 * adapter then resolves the connected root Part and, when hybrid instance
 * creation is enabled, the matching PLM reference entity.
 */

public class VPLMIntegObjectSyncAdapterDEC extends VPLMIntegObjectSyncAdapter
{

  /******************************************************************************
   *                                Global variables                            *
   ******************************************************************************/

  // isOSWindows tells the JPO whether the client is a Windows client
  private String isOSWindows = null;

  // LanguageName contains the client language
  private String languageName =  null;

  // messageStringTable maps message keys to string resource keys
  private Map messageStringTable = null;

  // connectedRootPartId: contains the Part connected to the migrating object
  // it is optional attribute and could be null
  private VPLMBusObject connectedRootPartId = null;

  /******************************************************************************
   *                                Constants                                   *
   ******************************************************************************/

  private static final String PART_CREATED     = "PartCreated";
  private static final String PART_UPDATED     = "PartUpdated";

  public VPLMIntegObjectSyncAdapterDEC (VPLMBusObject m_objToSync, VPLMBusObject m_mappedObjToSync,
      VPLMBusObject m_filterOnObjToSync,boolean m_isPhantom) {

    this.m_objToSync = m_objToSync;
    this.m_filterOnObjToSync = m_filterOnObjToSync;
    this.m_mappedObjToSync = m_mappedObjToSync;
    // Every object handled by this adapter is marked as VPLM-controlled, whatever is passed in.
    this.m_isVPLMControlled = true;
    this.m_isPhantom = m_isPhantom;

    // The JPO is always told the client runs on Windows.
    isOSWindows = "true";
    // Keys are the PART_CREATED and PART_UPDATED constants, and values are string resource keys.
    messageStringTable = new Hashtable(2);
    messageStringTable.put(PART_CREATED, "emxVPLMSynchro.Success.M1BOCreated");
    messageStringTable.put(PART_UPDATED, "emxVPLMSynchro.Success.M1BOUpdated");        

  }

  /**
   * dummy implementation...
   *
   * @param iContext
   * @return a <code>boolean</code>
   * @throws VPLMIntegException
   *           if anything goes wrong...
   */
  @Override
  public boolean isSyncBelowPhantom(Context iContext) throws VPLMIntegException
  {
    // Never synchronizes below a phantom.
    return false;
  }


  /**
   * Implements the {@link VPLMIntegObjectSyncAdapter}#isToBeSynchronized(VPLMIntegCollaborationSession, VPLMBusObject) method.<br>
   * 
   * Delegates to {@link VPLMIntegObjectSyncAdapterDEC}#instanceAlreadyExists(VPLMBusObject)
   * 
   * @param session
   * @param primaryObject
   *          the 3DEXPERIENCE object whose mapped object is checked
   * @return <code>true</code> if the object is to be synchronized, <code>false</code> otherwise
   * @throws VPLMIntegException
   */
  @Override
  public boolean isToBeSynchronized(VPLMIntegCollaborationSession session, VPLMBusObject primaryObject) throws VPLMIntegException {
    // Access the session's context to check it
    Context context = session.getContext();
    // In hybrid mode this check returns before the null test, so the result is true even for a
    // null primaryObject.
    if (VPLMIntegrationEnvVariable.isHybridInstanceCreationEnabled(context)) {
      // HYBRID instance creation --> always try the synchronization of the root
      return true;
    }

    if (primaryObject == null) {
      // no root is skipped
      return true;

    } else if (primaryObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
      // primaryObject already wraps a PLMCoreReference: check it directly
      return instanceAlreadyExists(primaryObject);
    } else {
      // primaryObject is a BO, check its mapped object
      VPLMBusObject mappedPrimaryObject = VPLMxIntegrationUtilities.getMappedObjectBO (context, primaryObject);
      // A BO with no mapped object gives null here, which instanceAlreadyExists treats as false.
      return instanceAlreadyExists(mappedPrimaryObject );
    }
  }  

  /**
   * always synchronizable
   */
  @Override
  public boolean isObjectSynchronizable(Context context, boolean z, String s, String[] ss) throws VPLMIntegException {
    // Accepts every object, whatever the arguments.
    return true;
  }

  /**
   * dummy implementation...
   *
   * @param iContext
   * @param iObjToSync
   * @return a <code>boolean</code>
   * @throws VPLMIntegException
   *           if anything goes wrong...
   */
  @Override
  protected boolean isConfigured( Context iContext, VPLMBusObject iObjToSync) throws VPLMIntegException
  {
    // Always reports the object as not configured.
    return false;
  }

  /**
   * dummy implementation...
   *
   * @param iContext
   * @return a <code>boolean</code>
   * @throws VPLMIntegException
   *           if anything goes wrong...
   */
  @Override
  protected boolean isReleased( Context iContext ) throws VPLMIntegException
  {
    // Always reports the object as not released.
    return false;
  }

  /**
   * Synchronizes the object through the MCADEBOMHybridSynchronize JPO.
   *
   * @param session
   *            The VPLMIntegration Session
   * @param rootIntegObj
   *            The root of the graph that has to be synchronized
   * @param rootConnect
   *            The root connection
   * @param allObjects
   *            This table contains the list of all objects and their properties
   *            linked to the root object
   * @return a map holding the connected root part and, in hybrid mode, the
   *         mapped reference entity
   * @throws VPLMIntegException
   *             if anything goes wrong...
   */  
  @Override
  public Map synchronize(VPLMIntegCollaborationSession session,
      VPLMBusObject rootIntegObj, VPLMBusConnection rootConnect,
      Map<VPLMBusObject, Set<VPLMBusObject>> allObjects)
          throws VPLMIntegException
          {
    Hashtable result = new Hashtable(1);

    try {    
      // 1- Context
      matrix.db.Context context = session.getContext();

      // 2- Language
      languageName = context.getLocale().getLanguage();

      // 3- Packed args
      Hashtable bindings = new Hashtable(0);
      // The JPO's first argument is an empty packed map, and the object parameters follow as the
      // method arguments.
      String arrayOfArguments[] = JPO.packArgs(bindings);

      // 4- Hash table of the object to sync
      Map theObjetParams = new Hashtable(3);
      // These key names are passed as-is to the JPO's execute method.
      theObjetParams.put("OBJECTID", m_objToSync.getIdForADK());
      theObjetParams.put("LanguageName", languageName);
      theObjetParams.put("IsClientOSWindows", isOSWindows);
      String objects[] = JPO.packArgs(theObjetParams);

      // 5- The call to the MCADEBOMHybridSynchronize JPO
      Map deHybridSynchroResults = (Hashtable) JPO.invoke(context, "MCADEBOMHybridSynchronize", arrayOfArguments,
              "execute", objects, Hashtable.class);

      // 6- resolve the connected root part from the results
      if (!deHybridSynchroResults.isEmpty()) {               
        updateSyncReporter ( context, m_objToSync, deHybridSynchroResults);              
      }  
      
    } catch (Exception e) {
      // Every failure is wrapped, including a VPLMIntegException raised by updateSyncReporter, so
      // callers see it as the cause.
      throw new VPLMIntegException(e);
    }
    
    // 7- Set the root part to the result
    if (this.connectedRootPartId != null) {
      result.put("MAPPED_BUSINESS_OBJECT", this.connectedRootPartId);
    }

    if (VPLMIntegrationEnvVariable.isHybridInstanceCreationEnabled(session.getContext())) {
      
      // retrieve PLMxReference corresponding to the synchronized object
      PLMxReferenceEntity mappedPLMxReferedObject =  null;
      // build from scratch the synonymous PLMId 
      // PLMIDv2(enoviaPhysicalId, enoviaPhysicalId, enoviaPhysicalId, type/interface, PLM1)
      String vplmType = getVplmType(this.m_objToSync.getBasicTypeName());
      String rootPhysicalId = this.m_objToSync.getIdPhysical();
      // For example, physical id P and type "CATPart" give
      // "PLMIDv2(P,P,P,VPMDECCT5Component/VPMDECCT5Component,PLM1)".
      String strFullPLMId = "PLMIDv2(" + rootPhysicalId + "," + rootPhysicalId + "," + rootPhysicalId +  ","+ vplmType + ","+ "PLM1" + ")";
      
      // retrieve entity wrapping the proxy root     
      Iterator iterator = VPMUtil.loadVPLMEntities(session.getCoreModelerSession(),
          Arrays.asList(new String[]{strFullPLMId})).entrySet().iterator();
      // ONLY ONE TOP LEVEL
      if (iterator.hasNext()) {
        // Only the first loaded entity is used; any others are ignored.
        mappedPLMxReferedObject = (PLMxReferenceEntity) ((Map.Entry) iterator.next()).getValue();
      }
      // Hashtable rejects null values, so the key is added only when an entity was found.
      if (mappedPLMxReferedObject != null) {
        result.put("MAPPED_REFERENCE_OBJECT", mappedPLMxReferedObject);       
      }

    }  
    // END HYBRID INTEROP

    return result;
  }

  /** 
   * Updates the Connected Root Part Id from the synchronization results
   * 
   * @param context the context
   * @param rootObject the root object to synchronize
   * @param localPLMIdToPropertiesMap the dictionary that maps the synchronized object ID with its 
   * properties (the name at index 3), or with an error message
   * @throws VPLMIntegException
   */
  private void updateSyncReporter(matrix.db.Context context, VPLMBusObject rootObject, Map localPLMIdToPropertiesMap) throws VPLMIntegException {
    
    // read the name of the root
    String rootName = "";
    // Only the last Part Specification connection's backside name is kept; with no such connection
    // rootName stays empty, and the first-entry rule below applies.
    Set<VPLMBusConnection> inConnections = (Set<VPLMBusConnection>) (Set) rootObject.getIngoingConnections("Part Specification", null);
    for (VPLMBusConnection inConnection : inConnections) {
      rootName = inConnection.getBacksideObject().getSelectableValue("name");
    }
    
    // update connected Root Part Id
    // ============================            
    Map localPLMPropertiesForSyncrepDict = localPLMIdToPropertiesMap;
    boolean isRootPartNotDetected = true;

    for (Object action : localPLMPropertiesForSyncrepDict.keySet()) {
      // Each key is cast to String, so any non-String key throws ClassCastException, and that is
      // not the one caught below. The value is then read back by the ADK id of the new object, so
      // keys must already be in that id form.
      VPLMBusObject mappedPLMIntegBO = new VPLMBusObject(context, (String)action);

      try {
        // the value is expected to be the list of properties
        List actionListProperties = (List) localPLMPropertiesForSyncrepDict.get(mappedPLMIntegBO.getIdForADK());

        if(null!= actionListProperties) {
          if(!actionListProperties.isEmpty())  {
            // read the BO name
            String mappedPLMIntegBOName = (String) actionListProperties.get(3);
            
            if( rootName != null && !rootName.isEmpty()) {                
              // update if found
              if(rootName.equalsIgnoreCase(mappedPLMIntegBOName)) {
                setConnectedRootPartId(mappedPLMIntegBO);                
              }
            } else if (isRootPartNotDetected) { // to assure to set one time only...
              // With no root name, only the first entry with properties in the map's iteration
              // order is taken as the root part.
              isRootPartNotDetected = false;
              setConnectedRootPartId(mappedPLMIntegBO);
            }

          }
        }        
      } // end try
      catch (ClassCastException cce) {
        // the value is an error message
        String prevMessage = (String) localPLMPropertiesForSyncrepDict.get(mappedPLMIntegBO.getIdForADK());     
        throw new VPLMIntegException(prevMessage);
      }
    }
  }

  /**
   * dummy implementation...
   *
   * @param session
   * @param rootObj
   * @param rootConnect
   * @param allObjects
   * @param isPhantomIntegrationMode
   * @param referencePlmCoreProxy
   * @return a <code>Map</code>
   * @throws VPLMIntegException
   *           if anything goes wrong...
   */
  @Override
  public Map synchronizePreviousRevision( VPLMIntegCollaborationSession session,  VPLMBusObject rootObj,
      VPLMBusConnection rootConnect, Map<VPLMBusObject, Set<VPLMBusObject>> allObjects, boolean isPhantomIntegrationMode,
      PLMxReferenceEntity referencePlmCoreProxy) throws VPLMIntegException
      {

    // Callers receive null for previous revisions.
    return null;
      }  

  /**
   * Getter accessor of the connected root Part
   * 
   * @return the connected root Part VPLMBusObject.
   */
  public VPLMBusObject getConnectedRootPart()
  {
    return this.connectedRootPartId;
  }

  /**
   * setter for the connected root Part
   * 
   * @param connectedRootPartId BO of the related Part object
   * 
   */

  public void setConnectedRootPartId(VPLMBusObject connectedRootPartId)
  {
    // Also called from updateSyncReporter, which may call it several times in one pass, so the
    // last call wins.
    this.connectedRootPartId = connectedRootPartId;
  }

  /**
   * Returns true if the specified mappedObject exists, false otherwise
   * 
   * @param mappedObject the mapped object
   * @return true if mappedObject is not null and if it is the backSide of any instance connection of the current VPLMInteg object
   *         false otherwise
   * @throws VPLMIntegException
   */
  private boolean instanceAlreadyExists(VPLMBusObject mappedObject) throws VPLMIntegException {
    // A null mapped object never counts as an existing instance.
    if (mappedObject == null) {
      return false;
    }
    String physicalId = null;
    Set<VPLMBusConnection> ingoingConnections = (Set<VPLMBusConnection>) (Set) m_objToSync.getIngoingConnections(IRPCNaming.REL_PLMINSTANCE, null);
    for (VPLMBusConnection incomingConnection: ingoingConnections) {
      // The backside physical id must be non-null, because equals is called on it.
      physicalId = incomingConnection.getBacksideObject().getIdPhysical();
      // Objects are matched by physical id, not by object identity.
      if (physicalId.equals(mappedObject.getIdPhysical())) {
        return true;
      }
    }
    return false;
  }
  
  public static String getVplmType(String currentEnoviaType) {
    String enoviaType = null;

    // currentEnoviaType must not be null, since equals is called on it. Matching is exact and
    // case-sensitive, so "UG Assembly For TEAM" and "INV Assembly For Team" differ in case on
    // purpose.
    if (currentEnoviaType.equals("CATPart"))
      enoviaType = "VPMDECCT5Component/VPMDECCT5Component";

    else if (currentEnoviaType.equals("CATProduct"))
      enoviaType = "VPMDECCT5Assembly/VPMDECCT5Assembly";

    else if (currentEnoviaType.equals("CATIA Embedded Component"))
      enoviaType = "VPMDECCT5EmbeddedAssembly/VPMDECCT5EmbeddedAssembly";

    else if (currentEnoviaType.equals("SW Component"))
      enoviaType = "VPMDECSLWComponent/VPMDECSLWComponent";

    else if (currentEnoviaType.equals("SW Assembly"))
      enoviaType = "VPMDECSLWAssembly/VPMDECSLWAssembly";

    else if (currentEnoviaType.equals("SW Assembly Instance"))
      enoviaType = "VPMDECSLWAssemblyInstance/VPMDECSLWAssemblyInstance";

    else if (currentEnoviaType.equals("SW Component Instance"))
      enoviaType = "VPMDECSLWComponentInstance/VPMDECSLWComponentInstance";

    else if (currentEnoviaType.equals("UG Assembly"))
      enoviaType = "VPMDECUGAssembly/VPMDECUGAssembly";

    else if (currentEnoviaType.equals("UG Model"))
      enoviaType = "VPMDECUGComponent/VPMDECUGComponent";

    else if (currentEnoviaType.equals("ProE Assembly Instance"))
      enoviaType = "VPMDECProEAssemblyInstance/VPMDECProEAssemblyInstance";

    else if (currentEnoviaType.equals("ProE Part"))
      enoviaType = "VPMDECProEComponent/VPMDECProEComponent";

    else if (currentEnoviaType.equals("ProE Part Instance"))
      enoviaType = "VPMDECProEComponentInstance/VPMDECProEComponentInstance";

    else if (currentEnoviaType.equals("ProE Manufacture"))
      enoviaType = "VPMDECProEManufactureAssembly/VPMDECProEManufactureAssembly";

    else if (currentEnoviaType.equals("ProE Assembly"))
      enoviaType = "VPMDECProEAssembly/VPMDECProEAssembly";

    else if (currentEnoviaType.equals("CATProduct For Team"))
      enoviaType = "VPMDECCT5AssemblyForTeam/VPMDECCT5AssemblyForTeam";

    else if (currentEnoviaType.equals("CATIA Embedded Component For Team"))
      enoviaType = "VPMDECCT5EmbeddedAssemblyForTeam/VPMDECCT5EmbeddedAssemblyForTeam";

    else if (currentEnoviaType.equals("CATPart For Team"))
      enoviaType = "VPMDECCT5ComponentForTeam/VPMDECCT5ComponentForTeam";

    else if (currentEnoviaType.equals("SW Assembly Instance For Team"))
      enoviaType = "VPMDECSLWAssemblyInstanceForTeam/VPMDECSLWAssemblyInstanceForTeam";

    else if (currentEnoviaType.equals("SW Component Instance For Team"))
      enoviaType = "VPMDECSLWComponentInstanceForTeam/VPMDECSLWComponentInstanceForTeam";

    else if (currentEnoviaType.equals("UG Assembly For TEAM"))
      enoviaType = "VPMDECUGAssemblyForTeam/VPMDECUGAssemblyForTeam";

    else if (currentEnoviaType.equals("UG Model For TEAM"))
      enoviaType = "VPMDECUGComponentForTeam/VPMDECUGComponentForTeam";

    else if (currentEnoviaType.equals("INV Assembly"))
      enoviaType = "VPMDECINVAssembly/VPMDECINVAssembly";

    else if (currentEnoviaType.equals("INV Assembly For Team"))
      enoviaType = "VPMDECINVAssemblyForTeam/VPMDECINVAssemblyForTeam";

    else if (currentEnoviaType.equals("INV Component"))
      enoviaType = "VPMDECINVComponent/VPMDECINVComponent";

    else if (currentEnoviaType.equals("INV Component For Team"))
      enoviaType = "VPMDECINVComponentForTeam/VPMDECINVComponentForTeam";

    else if (currentEnoviaType.equals("INV iAssembly"))
      enoviaType = "VPMDECINViAssembly/VPMDECINViAssembly";

    else if (currentEnoviaType.equals("INV iAssembly For Team"))
      enoviaType = "VPMDECINViAssemblyForTeam/VPMDECINViAssemblyForTeam";

    else if (currentEnoviaType.equals("INV iPart"))
      enoviaType = "VPMDECINViPart/VPMDECINViPart";

    else if (currentEnoviaType.equals("INV iPart For Team"))
      enoviaType = "VPMDECINViPartForTeam/VPMDECINViPartForTeam";

    else if (currentEnoviaType.equals("STEP Component"))
      enoviaType = "VPMDECCSPComponent/VPMDECCSPComponent";

    else if (currentEnoviaType.equals("STEP Embedded Component"))
      enoviaType = "VPMDECCSPEmbeddedComponent/VPMDECCSPEmbeddedComponent";

    else if (currentEnoviaType.equals("STEP Assembly"))
      enoviaType = "VPMDECCSPAssembly/VPMDECCSPAssembly";

    else if (currentEnoviaType.equals("IGES Component"))
      enoviaType = "VPMDECCIGComponent/VPMDECCIGComponent";

    // Null for any type not listed above.
    return enoviaType;
  }
  

}
