/*
 * Static helpers that sit between Matrix business objects and their VPM counterparts. They build
 * entity filters and a sorter, load VPM entities by PLM identifier (grouping IDs by type so each
 * type needs one batch query), and test object kind, control, visibility and lifecycle state. They
 * also create VPM references, reference instances and representations, and new versions of them,
 * from mapped Matrix objects. Most creation methods take a collaboration session that supplies the
 * context, core modeler session, parameter object, result hash and reporter. New entities are
 * registered in the result hash as synchronization connection infos, and the modeler session is
 * committed through manageCommitSession at fixed points. Attribute maps come from the parameter
 * object's mappings, merged by getAllAttributesToUpdateAndValues, and most failures are wrapped in
 * VPLMIntegException.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntitySorter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.IVPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * VPMUtil Definition
 */
public class VPMUtil implements IVPMUtil
{

  // ===================================================================
  // Public classes
  //
  // Usage: call the static methods returning anonymous internal classes
  // ===================================================================

  /**
   * {@link VPLMBusEntityFilter} instances used to filter VPM entities
   */
  public static class VPMEntityFilters
  {
    /**
     * {@link VPLMBusEntityFilter} used to filter VPLM entities on the
     * VPLMIntegrationConstants.SEL_ATT_VPM_IS_INBOM_USR visibility,
     * selects only the objects visible to the user
     * @param isVPLMInBOMVisible
     * @return the filter instance
     */
    public static VPLMBusEntityFilter isVPMEntityVisibleInBOM(boolean isVPLMInBOMVisible)
    {
      // Filters on the SEL_ATT_VPM_IS_INBOM_USR selectable; the boolean is passed to the filter
      // constructor unchanged, and only keep below decides which entities stay.
      return new VPLMBusEntityFilter.SingleSelectFilter(VPLMIntegrationConstants.SEL_ATT_VPM_IS_INBOM_USR,
                                                        isVPLMInBOMVisible) {

        protected boolean keep(String objectOwnerName)
        {
          // Only the text "false", in any case, drops an entity. "true", an empty string or a null
          // value are kept, because "false".equalsIgnoreCase(null) returns false.
          return !("false".equalsIgnoreCase(objectOwnerName));
        }
      };
    }
  
    /**
     * {@link VPLMBusEntityFilter} used to filter VPLMEntity on the
     * controlled parent object
     * @param hasVPMControlledParentObj
     * @param lookForVPMControlled
     * @return the filter instance
     */
    public static VPLMBusEntityFilter isVPMConnectionParentOfLocalObject(boolean hasVPMControlledParentObj,
                                                                         boolean lookForVPMControlled)
    {
      // Selects on the instance control attribute, while the captured hasVPMControlledParentObj
      // flag is checked inside keep for every entity.
      return new VPLMBusEntityFilter.SingleSelectFilter(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED,
                                                        lookForVPMControlled) {

        // When hasVPMControlledParentObj is true this returns false for every entity, so the
        // filter removes everything whatever the attribute says. Otherwise it keeps every value
        // except "false" in any case.
        protected boolean keep(String entityValue)
        {
          // returns connections whose parent object is not VPM controlled
          return !hasVPMControlledParentObj && !("false".equalsIgnoreCase(entityValue));
        }
      };
    }

    /**
     * {@link VPLMBusEntityFilter} used to filter VPLMReference objects
     * on the selected attribute value
     * @param lookForVPMControlled
     * @return the filter instance
     */
    public static VPLMBusEntityFilter isVPMObjectWithControl(boolean lookForVPMControlled)
    {
      // Same rule as the instance filter, but reads the reference-level control attribute
      // ATTRIB_PLMREF_V_ISVPLMCONTROLLED.
      return new VPLMBusEntityFilter.SingleSelectFilter(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED,
                                                        lookForVPMControlled) {

        protected boolean keep(String entityValue)
        {
          // A missing (null) or empty value counts as controlled here, because only an explicit
          // "false" is rejected.
          return !("false".equalsIgnoreCase(entityValue));
        }
      };
    }
    
  }
  
  // ===================================================================

  // ===================================================================
  // Public classes
  //
  // Usage: call the static methods returning anonymous internal classes
  // ===================================================================

  public static class VPMEntitySorters
  {
    /**
     * VPLMBusEntitySorter used to order the objects by tree order
     * @return the sorter instance
     */
    public static VPLMBusEntitySorter treeOrderDescending()
    {
      // Sorts on the tree order selectable with the ascending flag set to false, so the largest
      // tree order comes first.
      return new VPLMBusEntitySorter.SingleSorterAsString(VPLMIntegrationConstants.SEL_ATT_VPM_TREEORDER,
                                                          false); // false: do not want ascending order
    }
  }
  // ===================================================================
  
  //============================================================================================
  // public static to find Objects on the VPM side
  //============================================================================================

  /**
   * Return the VPMReference handler of the given object.
   * 
   * @param plmcoreModelerSession
   *          a VPLM Session.
   * @param externalID
   *          the identifier of the VPMRef
   * @return the matching PLMxReferenceEntity.
   * @throws VPLMIntegException
   * @deprecated
   */
  @Deprecated
  public PLMxReferenceEntity publicLoadVPMReference(Context theContext, PLMCoreModelerSession plmcoreModelerSession, String externalID) throws VPLMIntegException
  {
    // Wraps the external ID in a bus object bound to the given context; the VPM handler is then
    // resolved through the supplied modeler session.
    VPLMBusObject vplmObj = new VPLMBusObject(theContext, externalID);
    // The cast assumes the handler is a reference; any other entity kind fails here with a
    // ClassCastException that is not wrapped.
    PLMxReferenceEntity entity = (PLMxReferenceEntity) vplmObj.getHandlerForVPM(plmcoreModelerSession);

    return entity;
  }
  
  public static String getTypefromPLMID(String plmId)
  {
    // Parses the string into a PLMID and returns only its type name part.
    return PLMIDService.convertToPLMID(plmId).getTypeName();
  }

  public static String getPhysicalIdFromPLMID(String plmId)
  {
    // Returns the physical ID part of the parsed PLMID; getSortedMappedVPMReferenceInstances uses
    // it to key instances taken from the result hash.
    return PLMIDService.convertToPLMID(plmId).getPid();
  }

  /**
   * PLMxEntityDef finder, maps the corresponding PLMxEntityDef to the existing PLMIdentifier
   * @param unknownObjects
   * @return
   * @throws VPLMIntegException 
   */
  public static Map<String, PLMxEntityDef> loadVPLMEntities(PLMCoreModelerSession session, Collection<String> unknownObjects) throws VPLMIntegException
  {
    // process unmapped objects
    Map<String, PLMxEntityDef> vplmObjectsMap = new HashMap<>();

    // classify given objects per type
    Map<String, Set<String>> vplmTypePerIDs = new HashMap<>();
    // ensure type
    for (String vnId : unknownObjects)
    {
      // The type is read from the identifier itself, so every ID must carry a type that
      // PLMIDAnalyser can decode.
      String vplmType = PLMIDAnalyser.getTypeName(vnId);
      if (null == vplmType)
      {
        // One undecodable ID aborts the whole load before any query runs, so no partial map is
        // returned.
        throw new VPLMIntegException("The type of instance " + vnId + "cannot be retrieved");
      }

      // Groups IDs per type name. The Set removes duplicate IDs, so passing the same ID twice
      // still queries it once.
      Set<String> idsPerType = vplmTypePerIDs.get(vplmType);
      if (null == idsPerType)
      {
        idsPerType = new HashSet<>();
        vplmTypePerIDs.put(vplmType, idsPerType);
      }
      idsPerType.add(vnId);
    }

    // process the objects, knowing they are of the same type
    for (Map.Entry<String, Set<String>> entry : vplmTypePerIDs.entrySet())
    {
      String type = entry.getKey();
      Set<String> ids = entry.getValue();

      // One batch query per distinct type. For example, five IDs spread over two types lead to two
      // getProperties calls.
      Map<String, PLMxEntityDef> mapPerType = loadVPLMEntitiesSameType(session, ids);
      vplmObjectsMap.putAll(mapPerType);
    }
    
    // Keys are the identifiers returned by the modeler, so IDs with no matching row are simply
    // absent. An empty input gives an empty map.
    return vplmObjectsMap;
  }
  
  /**
   * Collect the VPM object for which the type is known and all of the same type.
   * The collection is an HashMap<PLMIdentifier,PLMxEntityDef>
   * 
   * @param plmIDs
   * @return the collection of VPM attributes depending on arguments
   * @throws VPLMIntegException
   */
  public static Map<String, PLMxEntityDef> loadVPLMEntitiesSameType(PLMCoreModelerSession coremodelerSession, Collection<String> plmIDs) throws VPLMIntegException
  {
    // The utility modeler is looked up by class name on the given session, so the entities belong
    // to that session.
    PLMxIntegUtilityModeler modelerIntegUtility = (PLMxIntegUtilityModeler) VPLMIntegSessionUtils.getModelerFromSession(coremodelerSession, PLMxIntegUtilityModeler.class.getName());
    try
    {
      // All IDs go into a single getProperties call. The caller is expected to pass IDs of one
      // type, as loadVPLMEntities does after grouping.
      PLMxJResultSet resultSet = modelerIntegUtility.getProperties(plmIDs.toArray(new String[plmIDs.size()]));
      // The map is pre-sized from the row count reported by the result set.
      Map<String, PLMxEntityDef> map = new HashMap<>(resultSet.getTotalRows());

      while (resultSet.next())
      {
        PLMxEntityDef genericEntityVPLMDefinition = resultSet.extractEntityFromRow();
        // Keyed by the entity's own PLM identifier; if two rows carried the same identifier, the
        // later row would replace the earlier one.
        map.put(genericEntityVPLMDefinition.getPLMIdentifier(), genericEntityVPLMDefinition);
      }

      return map;
    }
    catch (PLMxModelerException e)
    {
      // Only modeler exceptions are wrapped; runtime failures such as a failed cast of the modeler
      // propagate as they are.
      throw new VPLMIntegException(e);
    }
  }
  
  /**
   * get the VPM entity of the supplied PLMID
   * 
   * @param plmId
   * @param subsetAttributes
   * @return the first VPM entity found, null otherwise
   * @throws VPLMIntegException
   * @deprecated
   */
  @Deprecated
  public static PLMxEntityDef loadVPMEntityFromPLMID(PLMCoreModelerSession coremodelerSession, String plmId, String[]... subsetAttributes) throws VPLMIntegException
  {
    PLMxEntityDef[] entityDefs = null;
    String attsStr = "";
   
    if (subsetAttributes != null && subsetAttributes.length == 1)
    {
      boolean first = true;
      String[] atts = subsetAttributes[0];
      for (String s : atts)
      {
        if (first)
          first = false;
        else
          attsStr += ", ";

        attsStr += "T0." + s;
      }
    }
    else
    {
      attsStr = "T0.PLMID, T0.PLM_ExternalID, T0.PHYSICALID";
    }   

    try
    {
      PLMxIntegUtilityModeler modelerIntegUtility = (PLMxIntegUtilityModeler) VPLMIntegSessionUtils.getModelerFromSession(coremodelerSession, PLMxIntegUtilityModeler.class.getName());
      
      List<String> vnIDs = new StringList();
      vnIDs.add(plmId);

      // Queries the properties of the single requested ID through the utility modeler of the given
      // session.
      PLMxJResultSet resultSet = modelerIntegUtility.getProperties(vnIDs.toArray(new String[vnIDs.size()]));

      int totalRows = resultSet.getTotalRows();
      // With zero rows the array stays null, and the method returns null below instead of
      // throwing.
      if (totalRows > 0)
      {
        entityDefs = new PLMxEntityDef[totalRows];

        int index = 0;
        while (resultSet.next())
        {
          PLMxEntityDef genericEntityVPLMDefinition = resultSet.extractEntityFromRow();
          // Rows are copied in result-set order, so index 0 is the first row the modeler returned.
          entityDefs[index++] = genericEntityVPLMDefinition;
        }
      }
    }
    catch (PLMxModelerException e)
    {
      throw new VPLMIntegException(e);
    }

     
    if (entityDefs == null || entityDefs.length <= 0)
    return null;
    
    // Only the first entity is returned, even when the query yields several rows.
    return entityDefs[0];
  }

  /**
   * load VPM children instances of a given PLMxReferenceEntity
   * depending of the given dualModelResolved 
   * 
   * @param plmcoreModelerSession
   * @param plmxReferenceEntity
   * @param dualModelResolved
   * @return the reference loaded with its children instances
   * @throws VPLMIntegException
   */
  public static PLMxReferenceEntity loadVPMInstancesOfReference(Context context, PLMCoreModelerSession plmcoreModelerSession, PLMxReferenceEntity plmxReferenceEntity,
                                                                 boolean dualModelResolved) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.loadVPMInstancesOfReference");
    try
    {
      // The VPM access layer loads the child instances onto the reference. dualModelResolved is
      // forwarded unchanged, and any exception is wrapped.
      return plmcoreModelerSession.getVPLMAccess().getChildrenInstances(plmxReferenceEntity, dualModelResolved);
    }
    catch (Exception e)
    {
      throw new VPLMIntegException(e);
    }
    finally
    {
      // The exit trace is written in finally, so it appears even when loading fails.
      VPLMIntegTraceUtil.trace(context, "<< VPMUtil.loadVPMInstancesOfReference");
    }
  }
  
  //============================================================================================
  // public static part type filters
  //============================================================================================
  
  /**
   * Is Matrix Part a 3D Part?
   *
   * @param part
   * @return the boolean that indicates that the Matrix part is a 3D part
   * @throws VPLMIntegException
   */
  public static boolean is3DPart(VPLMBusObject part) throws VPLMIntegException
  {
    // Compares V_usage with "3DPart" ignoring case; a missing attribute value gives false because
    // equalsIgnoreCase(null) is false.
    return ("3DPart".equalsIgnoreCase(part.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_USAGE)));
  }
  
  /**
   * is an instance of CAT_Distiller_Ref type
   * @param refObj
   * @return
   * @throws VPLMIntegException
   */
  public static boolean isDistillerType(VPLMBusObject refObj) throws VPLMIntegException
  {
    // Checks the V_discipline attribute, not the type, ignoring case; a missing value yields
    // false.
    return "CAT_Distiller_Ref".equalsIgnoreCase(refObj.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE));
  }
  
  /**
   * Is Matrix Part a 3DPart?
   *
   * @param part
   * @return the boolean that indicates that the Matrix part is a "3DPart"
   */
  public static boolean is3DPart(PLMxEntityDef part)
  {
    // Same test as the bus-object overload, but read from the entity's attribute map under the
    // plain key "V_usage".
    boolean is3DPart = false;

    if (part != null) {
      try {
        // A null part skips the lookup and leaves the result false.
        Map matrixAttributes = part.getAttributes();
        // If the stored value is not a String, the ClassCastException is swallowed below and the
        // part counts as not a 3D part.
        is3DPart = "3DPart".equalsIgnoreCase((String)matrixAttributes.get("V_usage"));
      }
      catch (ClassCastException classexception) {
      }
    }

    return is3DPart;
  }
  
 
  //============================================================================================
  // public static used for synchronization logic
  //============================================================================================

  /**
   * Get VPMControlled Status of a connection
   *
   * @param context        			 
   * @param paramObj      			 
   * @param objBus        			   
   * @return the boolean that indicates that the Matrix connection is VPMControlled
   * @throws VPLMIntegException
   */
  public static boolean isVPMControlledConnection(Context context, VPLMIntegParamObject paramObj,
                                                 VPLMBusConnection objBus) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.isVPMControlledConnection");
    VPLMBusConnection vpmRel = null;
    // case the connection itself is already a VPM one
    if (IRPCNaming.isVPLMType(objBus) == true) {
      vpmRel = objBus;
    } else {
      // Otherwise the relationship name mapped to this connection type is resolved; a null or
      // empty mapping leaves vpmRel null and the result false.
      String relName = paramObj.getMappingRelationForRel (context, objBus.getBasicTypeName (), true);
      if (null != relName && !relName.isEmpty ()) {
        Set<VPLMBusConnection> outgoingRel = objBus.getOutgoingRelatedConnections (relName, null, null, null).keySet ();
        if (!outgoingRel.isEmpty ()) {
          // When several mapped outgoing connections exist, only the first one returned by the key
          // set's iterator is examined.
          vpmRel = outgoingRel.iterator ().next ();
        }
      }
    }
    // Only the exact text "true", in any case, counts as controlled. This is stricter than the
    // filters above, which accept anything but "false".
    boolean isVPMControlled = (vpmRel != null)
                              && ("true".equalsIgnoreCase (vpmRel.getAttributeValue (IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED)));
    VPLMIntegTraceUtil.trace(context, "VPM Controlled = "+isVPMControlled);
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.isVPMControlledConnection");
    return isVPMControlled;
  }

  
  /**
   * verify if the object is controlled by VPM.
   *
   * This is being done by evaluating if the object is mapped to vpmreference.
   * If so, checking if the vpmreference attribute is true.
   * 
   * @param vpmObjects
   * @return the boolean that indicates that the Matrix component is VPMControlled
   * @throws VPLMIntegException
   */
  public static boolean isVPMControlledObject(Context context, VPLMBusObject vpmObjects) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.isVPMControlledObject");

    // A null object is never controlled; this return happens after the entry trace and writes no
    // exit trace.
    if (vpmObjects == null) return false;
    VPLMBusObject objRef = null;
    boolean isVPMControlled = false;

    // case the object itself is already a vpmreference
    if (vpmObjects.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
      objRef = vpmObjects;
    } else {
      objRef = VPLMxIntegrationUtilities.getMappedObjectBO(context, vpmObjects);
    }
      
    if(objRef != null)
    {
      int attidx = 0;
      String isVPMControl = objRef.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
      // Boolean.parseBoolean accepts only "true" in any case, so values such as "yes" or "1" leave
      // the object uncontrolled.
      if (isVPMControl != null && Boolean.parseBoolean(isVPMControl))
        isVPMControlled = true;
    }

    VPLMIntegTraceUtil.trace(context, "VPM Controlled = "+isVPMControlled);
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.isVPMControlledObject");
    return isVPMControlled;

  }
 
  /**
   * Checks whether the VPM entity is visible in the BOM
   * @param vpmEntity
   * @return
   * @throws VPLMIntegException
   */
  public static boolean isVPMEntityVisibleInBOM(VPLMBusEntity vpmEntity) throws VPLMIntegException
  {
    // A null attribute means not visible. Any other value except "false" means visible, so an
    // empty string counts as visible.
    String isInBOM = vpmEntity.getAttributeValue(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
    return isInBOM != null && !"false".equalsIgnoreCase(isInBOM);
  }
  
  /**
   * Checks whether the VPM object is applicatively visible in the BOM
   * @param vpmObject
   * @return
   * @throws VPLMIntegException
   */
  public static boolean isVPMEntityVisibleInBOMApplicative(VPLMBusObject vpmObject) throws VPLMIntegException
  {
    // Same rule as isVPMEntityVisibleInBOM, applied to the applicative in-EBOM attribute.
    String isInBOM = vpmObject.getAttributeValue(IRPCNaming.ATTRIB_V_INEBOM_APPLICATIVE);
    return isInBOM != null && !"false".equalsIgnoreCase(isInBOM);
    
  }
  
  /**
   * This method check if the object is any of the Catalog type.
   * 
   * @param objbus
   * @return
   * @throws VPLMIntegException
   */
  public static boolean isCatalogType(VPLMBusObject objbus) throws VPLMIntegException{
    // Type match against the ENOFLD core reference type.
    return objbus.matchWithTypes(IRPCNaming.TYPE_ENOFLD_CORE_REF);
  }

  /**
   * Creates the VPM reference mapped to the given Matrix object and registers it in the result hash
   * @param session
   * @param matrixObject
   * @param relName
   * @return the created VPM reference
   * @throws VPLMIntegException
   */
  public static PLMxReferenceEntity createVPMReference(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject, String relName) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPLMReference");
    try
    {
      // Resolves the VPM type mapped to the Matrix type. mappedMatrixType is what createReference
      // receives later.
      String mappedMatrixType = session.getParamObject().getMappedTypeForBus(session.getContext(), matrixObject.getBasicTypeName(), true, matrixObject, null);
      String meType = mappedMatrixType;
      // Without new typing, the mapped name is translated to the VPLM type as a PLMCoreReference.
      // That translated name picks the modeler and drives the attribute lookup.
      if (!VPLMIntegParamObject.isNewTypingActive(session.getContext()))
      {
        meType = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(session.getContext(), meType, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
      }
      VPLMIntegTraceUtil.trace(session.getContext(), "VPLM domain to create:" + meType);

      IVPLMModelerAbstraction modelerInstance = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), meType);
      // The reference is null and the interface set is empty, so every mapped value is included
      // without comparison. Extension attributes come only from interfaces mapped to the type.
      Map<String, String> refProperties = getAllAttributesToUpdateAndValues(session, matrixObject, meType, null, new HashSet<String>());
      // Copied into a Hashtable for createReference. A Hashtable rejects null keys and values, so
      // every mapped value must be non-null at this point.
      Hashtable<String, String> refPropertiesTable = new Hashtable<String, String>(refProperties);

      VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMReference", modelerInstance.getClass().getSimpleName() + ".createReference", session.getCoreModelerSession(), mappedMatrixType, refPropertiesTable);
      PLMxReferenceEntity plmxReferenceEntity = modelerInstance.createReference(session.getCoreModelerSession(), mappedMatrixType, refPropertiesTable);
      VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMReference", modelerInstance.getClass().getSimpleName() + ".createReference", plmxReferenceEntity);

      VPLMIntegSynchronizationCnxInfo synchInfo = new VPLMIntegSynchronizationCnxInfo(plmxReferenceEntity, relName);
      // Registers the new entity against the Matrix object in the result hash, tagged with
      // relName, so later steps of the same run can find it.
      VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(session.getResultHash(), matrixObject, synchInfo);

      // Classification objects skip the commit at this point. Every other type commits the modeler
      // session right after creation.
      if (!matrixObject.matchWithTypes("Classification"))
      {
        VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession());
      }
      // Runs after the optional commit, whatever the object type.
      VPLMIntegSessionUtils.setContextApplicationToVPM(session.getContext());

      boolean isLogicalStructure = matrixObject.matchWithTypes("LOGICAL STRUCTURES");
      boolean isProduct = matrixObject.matchWithTypes("Products");
      boolean isPart = matrixObject.matchWithTypes("Part");
      // Only the first matching type, in the order Products, LOGICAL STRUCTURES, Part, increments
      // its reporter counter. The values read from the result hash do not affect what is counted.
      if (isProduct)
      {
        String productSize = (String) session.getResultHash().get("productSize");
        if (productSize == null)
          productSize = "0";
        int newSize = 1 + Integer.parseInt(productSize);
        session.getReporter().incrProductSize();
      }
      else if (isLogicalStructure)
      {
        String logicalFeatureSize = (String) session.getResultHash().get("logicalFeatureSize");
        if (logicalFeatureSize == null)
          logicalFeatureSize = "0";
        int newSize = 1 + Integer.parseInt(logicalFeatureSize);
        session.getReporter().incrLogicalFeatureSize();
      }
      else if (isPart)
      {
        String prtSize = (String) session.getResultHash().get("prtSize");
        if (prtSize == null)
          prtSize = "0";
        int newSize = 1 + Integer.parseInt(prtSize);
        session.getReporter().incrPrtSize();
      }

      VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPLMReference");
      return plmxReferenceEntity;
    }
    catch (Exception e)
    {
      // Every failure in the block, including a VPLMIntegException, is rewrapped with a localized
      // creation-failed message that names the Matrix object.
      String message = VPLMIntegrationReporter.getMessage(session.getContext(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefCreateFailed", new Object[] { matrixObject });
      throw new VPLMIntegException(message, e);
    }
  }
  
  /**
   * Creates a new version of the VPM reference, along with its phantom children when enabled
   * @param session
   * @param vpmReference
   * @param matrixObject
   * @param resultHash
   * @param cadChangedNature
   * @param recreateVPMLink
   * @return the revised objects with their VPM handlers
   * @throws VPLMIntegException 
   */
  public static List<Map.Entry<VPLMBusObject, PLMxEntityDef>> createVPMReferenceRevision(VPLMIntegCollaborationSession session, VPLMBusObject vpmReference, 
                                                                VPLMBusObject matrixObject, Map resultHash, boolean cadChangedNature, boolean recreateVPMLink) throws VPLMIntegException
  {

    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPMReferenceRevision");
    List<Map.Entry<VPLMBusObject, PLMxEntityDef>> plmxReferenceData = new ArrayList<>();
    PLMxReferenceEntity loadedPLMxRefvpmRefInstancesOfReference = null;
    PLMxIntegUtilityModeler vpmModelerIntegUtil = null;
    try
    {
      VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMReferenceRevision", "PLMCoreModelerSession.getModeler", PLMxIntegUtilityModeler.class.getName ());
      // The utility modeler is fetched once up front, and a failure here is wrapped before any
      // revision work starts.
      vpmModelerIntegUtil = (PLMxIntegUtilityModeler) session.getCoreModelerSession().getModeler(PLMxIntegUtilityModeler.class.getName());
      VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMReferenceRevision", "PLMCoreModelerSession.getModeler", vpmModelerIntegUtil); 
    }
    catch (Exception e)
    {
      throw new VPLMIntegException(e);
    }

    
    // Handler of the current reference; it is the only entity versioned when phantom revision is
    // off or there are no phantoms.
    PLMxReferenceEntity plmxReferenceEntity = (PLMxReferenceEntity) vpmReference.getHandlerForVPM(session.getCoreModelerSession());

    List<Map.Entry<VPLMBusObject, PLMxEntityDef>> vpmRefRevisions = new ArrayList<>();
    
    try{  

    	// With the phantom-with-parent variable on, the list starts with the reference at index 0,
    	// followed by its phantom descendants in depth-first order.
    	if(VPLMIntegrationEnvVariable.isPhantomReviseWithParentActive(session.getContext()))
    	{
    		List<VPLMBusObject> matrixObjectRevised_forPhantom = new ArrayList<>();
    		matrixObjectRevised_forPhantom.add(vpmReference);
    		getPhantomChildren(vpmReference,matrixObjectRevised_forPhantom);

    		PLMxEntityDef parentEntityDef[] ;
    		// A size above 1 means at least one phantom child was found.
    		if(matrixObjectRevised_forPhantom.size()>1){

        		VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceRevision: Revision of phantom along with parent");
                // Starts at 1 so that only the phantoms, not the parent at index 0, go through
                // manageChangeStatus before versioning.
                for(int i=1;i < matrixObjectRevised_forPhantom.size(); i++)
                {
                	VPLMBusObject phantomObject= matrixObjectRevised_forPhantom.get(i);    		
                	VPLMxIntegrationUtilities.manageChangeStatus(session.getContext(), session.getCoreModelerSession(),session.getParamObject(), phantomObject);
                }                 
    		    List<PLMxEntityDef> entitiesToNewVersion = new ArrayList<>(); 

    	    	// Handlers for all listed objects are fetched in one call; they are then placed in
    	    	// the same order as the list.
    	    	Map<VPLMBusObject, PLMxEntityDef> vpmObjectsMap = VPLMBusObject.getHandlersForVPM(session.getContext(), session.getCoreModelerSession(),matrixObjectRevised_forPhantom);
    	        for (VPLMBusObject matrixObjectRevised_forPhantomObject : matrixObjectRevised_forPhantom) {
    	        	VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceRevision: Revision of "+matrixObjectRevised_forPhantomObject);
    	        	PLMxEntityDef entityDef = vpmObjectsMap.get(matrixObjectRevised_forPhantomObject)  ;   		
    	        	entitiesToNewVersion.add(entityDef);
    	        }
    	        
    	        // The array order matches matrixObjectRevised_forPhantom, and the result loop
    	        // below relies on that match.
    	        parentEntityDef = entitiesToNewVersion.toArray(new PLMxEntityDef[entitiesToNewVersion.size()] );
    		}
    		else
    		{
    			parentEntityDef = new PLMxEntityDef[] { plmxReferenceEntity };
    		}

    		// One newVersion call covers the parent and all phantoms together, and the session is
    		// committed right after it.
    		String[] versionIDs = vpmModelerIntegUtil.newVersion(session.getContext(), parentEntityDef);
    		String valPLMId = versionIDs[0];

            VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession());
            if(null != versionIDs)
            {
                for ( int i = 0; i < versionIDs.length; i++)
                {
                  String vpmId = versionIDs[i];
                  VPLMBusObject newVPMobj = vpmModelerIntegUtil.PLMIDtoM1ID(session.getContext(), vpmId);
                  // Assumes versionIDs[i] is the new version of the i-th listed object. For
                  // example, with a parent and two phantoms, ID 2 is reported as the revision of
                  // the second phantom.
                  VPLMBusObject matrixObjectBeforeRev = matrixObjectRevised_forPhantom.get(i);
                  // The success message is added only when recreateVPMLink is set; the revision is
                  // recorded in the returned list either way.
                  if (recreateVPMLink)
                	  session.getReporter().addMessageToReport(session.getContext(), resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Revision", new Object[] { matrixObjectBeforeRev, newVPMobj });
                  
                  PLMxReferenceEntity plmxReferenceDataRevised = (PLMxReferenceEntity) newVPMobj.getHandlerForVPM(session.getCoreModelerSession());
       
                  vpmRefRevisions.add(new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(newVPMobj, plmxReferenceDataRevised));
                  // Keeps the entity from the latest iteration, so after the loop it holds the
                  // last revised object in list order.
                  loadedPLMxRefvpmRefInstancesOfReference =  plmxReferenceDataRevised;
                }
            }
    	}
    	else{
        
          // Single-object path: one newVersion call on the reference, then a commit.
          String newVersionID = vpmModelerIntegUtil.newVersion(plmxReferenceEntity);
          VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession());

          // A null version ID adds nothing, so the returned list stays empty without an error.
          if ( newVersionID != null)
          {
            VPLMBusObject matrixObjectRevised = vpmModelerIntegUtil.PLMIDtoM1ID(session.getContext(), newVersionID);
            if (recreateVPMLink)
                session.getReporter().addMessageToReport(session.getContext(), resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.Revision", new Object[] { vpmReference, matrixObjectRevised });

            PLMxReferenceEntity plmxReferenceDataRevised = (PLMxReferenceEntity) matrixObjectRevised.getHandlerForVPM(session.getCoreModelerSession());

            vpmRefRevisions.add(new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(matrixObjectRevised, plmxReferenceDataRevised));
            loadedPLMxRefvpmRefInstancesOfReference = plmxReferenceDataRevised;
          }
    	}
		
    	VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMReferenceRevision", "IPLMxCoreAccess.getChildrenInstances", loadedPLMxRefvpmRefInstancesOfReference, true);
    	// Loads the children instances onto the last revised entity, with dual-model resolution
    	// on.
    	PLMxReferenceEntity vpmRefInstancesRevised = session.getCoreModelerSession().getVPLMAccess().getChildrenInstances(loadedPLMxRefvpmRefInstancesOfReference, true);
        VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMReferenceRevision", "IPLMxCoreAccess.getChildrenInstances", vpmRefInstancesRevised);   

    // The result holds only the new versions as (bus object, handler) pairs, in list order.
    if(!vpmRefRevisions.isEmpty())
    {
    	plmxReferenceData.addAll(vpmRefRevisions);
    }
    
    } catch (Exception e) {
      // Any failure, including one thrown by the modeler during versioning, is wrapped with a
      // revision-failed message naming the original reference.
      VPLMIntegException finalException = new VPLMIntegException(session.getContext(), e,  "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.VPLMRevisionFailed", new Object[] { vpmReference });
      throw finalException;
    }
    
    VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPMReferenceRevision");
    
    return plmxReferenceData;

}  
  
  /**
   * @param session
   * @param connRelationship
   * @param pplmParent
   * @param plmxReferenceEntityChild
   * @param treeOrder
   * @param refProperties
   * @param resultHash
   */
  public static PLMxRefInstanceEntity createVPMReferenceInstance(VPLMIntegCollaborationSession session, VPLMBusConnection connRelationship, PLMxReferenceEntity pplmParent, 
                                                          PLMxReferenceEntity plmxReferenceEntityChild, String treeOrder, 
                                                          Map<String, String> refProperties, Map resultHash) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPMReferenceInstance");    
    
    boolean isHidden = false;
    PLMxRefInstanceEntity pplmRefInstanceEntity = null;
    // When the caller passes a map, it is filled in place, so the caller sees every property
    // written below.
    if (refProperties == null) {
      refProperties = new Hashtable<String, String>();
    }

    // Set the cloned attribute only if the env variable is defined
    String clonedAttribute = VPLMIntegrationEnvVariable.getInitInstanceNameAttribute(session.getContext());
    // Only when the environment variable names an attribute is PLM_ExternalID derived from the
    // child reference.
    if ( clonedAttribute != null)
    {
      VPLMIntegTraceUtil.trace(session.getContext(), "PLM_ExternalID of the new instance will be initialized from :" + clonedAttribute + " attribute of child reference if not empty, PLM_ExternalId otherwise");

      Hashtable hCloneAttrValue = plmxReferenceEntityChild.getAttributes();
      String clonedAttributeValue = (String) hCloneAttrValue.get(clonedAttribute);
      
      if (clonedAttributeValue == null || clonedAttributeValue.isEmpty()) // By default, use the name of the VPM reference
        clonedAttributeValue = (String) hCloneAttrValue.get("PLM_ExternalID");
      
      // Appends treeOrder to the copied value. For example, child value "Bolt" and treeOrder ".2"
      // give "Bolt.2". An empty attribute value falls back to the child's PLM_ExternalID.
      refProperties.put("PLM_ExternalID", clonedAttributeValue+treeOrder);
    }
	
    if(connRelationship != null)
    {
      
      // A Classification foreside object forces an empty PLM_ExternalID, which replaces any name
      // derived just above.
      if(connRelationship.getForesideEntity().matchWithTypes("Classification"))
      {
        refProperties.put("PLM_ExternalID","");
      }
      VPLMIntegParamObject paramObj = session.getParamObject();
      // The structure type of the backside object decides how V_TreeOrder is computed below.
      VPLMIntegSynchronizerObject.StructureTypes structureType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(session.getContext(), paramObj, connRelationship.getBacksideObject());
      boolean isEffectivityMapped = false;
      
      List<VPLMIntegAttributeMapInfo> attributeConn = paramObj.getAttributeMappingForRel(session.getContext(), connRelationship.getBasicTypeName(), true);
      for (VPLMIntegAttributeMapInfo mappingAttrInfo : attributeConn) 
      {
        String attrName = mappingAttrInfo.getToAttributeName();
        attrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(attrName);
        // Effectivity mappings are not written as attributes here; the flag is set and
        // updateEffectivity handles them separately.
        if ("$$EFFECTIVITY$$".equals(attrName))
        {
            isEffectivityMapped = true;
            continue;
        }
        String attrValue = mappingAttrInfo.getMappedValue(session.getContext(),connRelationship);
        if( "V_TreeOrder".equals(attrName))
        {
          // Stays 0 when the mapped order is empty for an FTR structure, because only non-FTR
          // structures throw on an empty value.
          double newVPMAttCorrectValue= 0;
          //Check order attribute needs to be propagated.
          if(null != attrValue && !attrValue.isEmpty())
          {
            try{
              // A non-numeric order aborts instance creation with the wrapped parse error.
              newVPMAttCorrectValue = Double.parseDouble(attrValue);          
            }
            catch(NumberFormatException nfEx)
            {
              VPLMIntegTraceUtil.trace(session.getContext(), "WARNING: No value for order attribute.");
              throw new VPLMIntegException(nfEx);
            }    

          }
          else //tree order attribute value can't be empty.
          {
            // For non-FTR structures an empty order is an error. The message says find number when
            // Find Number is the mapped source, and tree order otherwise.
            if(!structureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR) )
            {
              if(mappingAttrInfo.getFromAttributeName().equalsIgnoreCase(DomainConstants.ATTRIBUTE_FIND_NUMBER))
              {
                throw new VPLMIntegException(session.getContext(), null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.FindNumberCanNotBeEmpty",
                                             new Object[] {connRelationship.getForesideObject()});
              }
              else //if reference designator is mapped to tree order then show exception of tree order
              {
                throw new VPLMIntegException(session.getContext(), null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.TreeOrderCanNotBeEmpty",
                                             new Object[] {connRelationship.getForesideObject()});
              }
            }

          }
          // Parsed before the try block, so a non-numeric quantity propagates as a
          // NumberFormatException, not as a VPLMIntegException.
          Double decimalQuantity = Double.parseDouble(connRelationship.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY));
          if(structureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR))
          {
            // For FTR connection, the tree order suffix is added
            newVPMAttCorrectValue = newVPMAttCorrectValue *2;
            newVPMAttCorrectValue = newVPMAttCorrectValue +  Double.parseDouble(treeOrder);            
            
            attrValue = String.valueOf(newVPMAttCorrectValue);
            refProperties.put(attrName, attrValue);
          }
          else if(VPLMIntegrationEnvVariable.isQuantityModeChangeInTreeOrderBehaviorActive(session.getContext()) || (treeOrder.equalsIgnoreCase(".1") && decimalQuantity > 1) 
              || decimalQuantity == 1)
          {
            attrValue = String.valueOf(newVPMAttCorrectValue);
            refProperties.put(attrName, attrValue);
          }          
        }
        else
        {
          // Other attributes go in as mapped. A null value would make the Hashtable put throw.
          refProperties.put(attrName, attrValue);
        }
      }
    }

    try
    {
      // Keeps the text after the first '/'; a type with no '/' is used whole, since indexOf
      // returns -1 and the substring starts at 0.
      String pplmReferenceType = pplmParent.getPLMType(); 
      String pplmRelation = pplmReferenceType.substring(pplmReferenceType.indexOf('/') + 1);
      // Without name mapping, the custom name is translated to its VPLM type before the modeler
      // abstraction is chosen.
      if(!IRPCNaming.isNameMappingActive()){
          pplmRelation = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(session.getContext(), pplmRelation, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
      }
      IVPLMModelerAbstraction modelerInstance = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), pplmRelation);

      //Get the attachedFileAttr if present
      String attachedFileAttr = VPLMIntegrationEnvVariable.getCustomDerivedFromAttribute(session.getContext());
      PLMxRefInstanceEntity relatedEntity = null;
      if(attachedFileAttr != null && connRelationship != null)
      {
        // The attribute holds the physical ID of the relationship whose VPM instance should be
        // cloned.
        String relatedRelPID = connRelationship.getAttributeValue(attachedFileAttr);
        if(relatedRelPID != null && !relatedRelPID.isEmpty())
        {
          //Find the relationship.
          Set<VPLMBusConnection> connSet = VPLMBusConnection.findConnections(session.getContext(), null, "physicalid==const'"+relatedRelPID+"'", null);
          if( null == connSet || connSet.isEmpty())
          {
            VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceInstance - Source Relationship of "+connRelationship+" not found.");
            throw new VPLMIntegException(session.getContext(), null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefInstCloneFailed.RelationshipNotFound", new Object[]{ connRelationship.getForesideObject()});
          }
          else
          {
            VPLMBusConnection oFromRel = new VPLMBusConnection(session.getContext(), relatedRelPID);
            //Get Mapped ReferenceInstance to matrix object. 
            List<PLMxRefInstanceEntity> csetMapped = getSortedMappedVPMReferenceInstances(session.getContext(), session.getCoreModelerSession(), session.getParamObject(), oFromRel, resultHash);
            if(csetMapped != null && !csetMapped.isEmpty())
            {
              int index = 0;
              if(treeOrder != null && !treeOrder.isEmpty())
              {
                // Removes every dot, then subtracts 1. For example, ".1" gives index 0, ".3" gives
                // index 2, and "1.2" becomes "12", giving 11.
                treeOrder = treeOrder.replaceAll("\\.", "");                
                index = Integer.parseInt(treeOrder);
                index--;
              }

              // When both relationships point to the same child and the index is past the list,
              // the list size is subtracted once. For example, with 2 instances and treeOrder
              // ".3", index 2 becomes 0.
              if(oFromRel.getForesideObject().getIdPhysical().equals(connRelationship.getForesideObject().getIdPhysical()) && index >= csetMapped.size())
              {
                index = index - csetMapped.size();
              }

              // An index still out of range leaves relatedEntity null, which leads to the
              // quantity-mismatch trace and a plain creation.
              if(index < csetMapped.size())
              {
                relatedEntity = csetMapped.get(index);
              }
            }
            if ( relatedEntity != null)
            {
              //Check to have same parent.
              if( !oFromRel.getBacksideEntity().getIdPhysical().equalsIgnoreCase(connRelationship.getBacksideEntity().getIdPhysical()))
              {
                VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceInstance - Relationship "+oFromRel+" referenced in "+attachedFileAttr+" of "+connRelationship+" has a different parent.");
                throw new VPLMIntegException(session.getContext(), null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefInstCloneFailed.MismatchParent",
                                             new Object[]{oFromRel.getForesideObject(), connRelationship.getForesideObject()});
              }
              else
              {
                // The session is committed before the clone, then the clone is pointed at the new
                // child reference.
                VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession());
                VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMReferenceInstance", modelerInstance.getClass().getSimpleName() + ".cloneRefInstance", relatedEntity);
                PLMxRefInstanceEntity clonedInst = modelerInstance.cloneRefInstance(session.getCoreModelerSession(), relatedEntity);
                pplmRefInstanceEntity = modelerInstance.replaceReference(session.getCoreModelerSession(), clonedInst, plmxReferenceEntityChild);

                // Sets the derived external ID explicitly, and the loop below writes it again
                // along with the other properties.
                if (clonedAttribute != null)
                  pplmRefInstanceEntity.updateAttribute("PLM_ExternalID", refProperties.get("PLM_ExternalID"));
                for (String propName : refProperties.keySet())
                {                 
                 // V_TreeOrder is the one property not written onto a cloned instance.
                 if (!"V_TreeOrder".equals(propName))
                   pplmRefInstanceEntity.updateAttribute(propName, refProperties.get(propName));
                }
                VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMReferenceInstance", modelerInstance.getClass().getSimpleName() + ".cloneRefInstance", pplmRefInstanceEntity.getPLMIdentifier());
              }
            }
            else
            {
              // No mapped instances at all is an error. Mapped instances without a match at this
              // index are only traced, and a new instance is then created.
              if( csetMapped == null || csetMapped.isEmpty())
              {
                VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceInstance - Relationship "+oFromRel+" referenced in "+attachedFileAttr+" of "+connRelationship+" not connected to an instance.");
                throw new VPLMIntegException(session.getContext(), null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefInstCloneFailed.RelationshipNotSynchronised",
                                             new Object[]{oFromRel.getForesideObject(), connRelationship.getForesideObject()});
              }
              else
              {
                VPLMIntegTraceUtil.trace(session.getContext(), "VPMUtil.createVPMReferenceInstance - EBOM Quantity mismatch "
                                                                      + oFromRel +  " [Quantity= " + "+" + oFromRel.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY) + "] is referenced in "
                                                                      + attachedFileAttr + " of " + connRelationship + "[Quantity= " + "+" + connRelationship.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY) +"]");
              }
            }
          }
        }
      }
      // Reached when cloning was not configured, not possible, or found no instance to copy;
      // properties are passed as a Hashtable copy.
      if(pplmRefInstanceEntity == null)
      {
        VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMReferenceInstance", modelerInstance.getClass().getSimpleName() + ".createRefInstance", session.getContext(), pplmParent, plmxReferenceEntityChild, refProperties);
        pplmRefInstanceEntity = modelerInstance.createRefInstance(session.getCoreModelerSession(), pplmParent, plmxReferenceEntityChild, new Hashtable<String, String>( refProperties));
        VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMReferenceInstance", modelerInstance.getClass().getSimpleName() + ".createRefInstance", pplmRefInstanceEntity.getPLMIdentifier());
      }
    }
    catch(VPLMIntegException e)
    {
      // Already-localized integration errors pass through unchanged; any other exception gets the
      // generic instance-creation message.
      throw e;
    }
    catch (Exception e) {
      throw new VPLMIntegException(session.getContext(), e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefUInstFailed", new Object[] {});
      
    }
    // Registration happens only when a Matrix connection exists, keyed by the connection and
    // tagged with its mapped VPM relationship name.
    if(null != connRelationship)
    {
      String relStr = session.getParamObject().getMappingRelationForRel(session.getContext(), connRelationship.getBasicTypeName(), true);
      VPLMIntegSynchronizationCnxInfo synchInfo = new VPLMIntegSynchronizationCnxInfo(pplmRefInstanceEntity,relStr);
      VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(resultHash, connRelationship, synchInfo);    
    }
    VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPMReferenceInstance");
    return pplmRefInstanceEntity;
  }

  /**
   * @param session
   * @param matrixObject
   * @param cadFileURLs
   */
  @SuppressWarnings("restriction")
  public static PLMxRepresentationEntity createVPMRepresentation(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject, List<String> cadFileURLs) throws VPLMIntegException, IOException
  {

    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPMRepresentation");

    // ---------------------------------------------------------
    // Convert File to Binary
    // ---------------------------------------------------------

    PLMxRepresentationEntity plmxRepresentationEntity = null;
    String sVPLMRepName = null;

    // Convert to byte array     
    List<PLMxByteData> plmxByteData = new ArrayList<>(cadFileURLs.size());

    for (int i = 0; i < cadFileURLs.size(); i++)
    {
      File file = null;

      file = new File(cadFileURLs.get(i));
      VPLMIntegTraceUtil.trace(session.getContext(), "file url: " + cadFileURLs.get(i) + " file.length() : " + file.length());
      // The buffer is sized from the file length cast to int. A missing file has length 0, and
      // opening it then throws FileNotFoundException, which is declared, not wrapped.
      byte[] fileData = new byte[(int) file.length()];
      FileInputStream fileStream = null;
      try {
        fileStream = new FileInputStream(file);
        int offset = 0;
        int count;
        // Reads until the buffer is full or read returns -1. If the file shrinks after sizing, the
        // end of the buffer stays zero-filled.
        while (offset < fileData.length && (count = fileStream.read(fileData, offset, fileData.length - offset)) >= 0)
          offset += count;
      }
      finally {
        // The stream is closed in finally, so a failed read still releases the file.
        if (fileStream != null)
          fileStream.close();
      }
    
      plmxByteData.add(new PLMxByteData(2, fileData));
    }

    try
    {
      VPLMIntegParamObject paramObj = session.getParamObject();
      String busType = matrixObject.getBasicTypeName();
      String mappedMatrixType = paramObj.getMappedTypeForBus(session.getContext(), busType, true, matrixObject, null);
      String meType = mappedMatrixType;
      // Without name mapping, the name is translated as a PLMCoreRepReference, unlike the
      // reference paths, which use PLMCoreReference.
      if(!IRPCNaming.isNameMappingActive()){
          meType = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(session.getContext(), meType, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreRepReference);
      }
      VPLMIntegTraceUtil.trace(session.getContext(), "VPLM domain to create:" + meType);     

      // Only OOTB mapped attributes are collected, with no reference to compare against. The three
      // fixed values set next replace any mapped value for those keys.
      Map<String,String> refProperties = VPMUtil.getOOTBAttributesToUpdateAndValues(session, matrixObject, meType, null);
      refProperties.put("V_discipline", "Design");
      refProperties.put("V_usage", "3DShape"); 
      refProperties.put("V_nature", "Definition");

      if (session.getParamObject() != null)
      {
        // When meType is null nothing is created and the method returns null without an error.
        if (meType != null)
        {

          // Create a Representation.
          IVPLMModelerAbstraction vplmMO = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), meType);
          VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMRepresentation", vplmMO.getClass().getSimpleName() + ".createRepReference", session.getParamObject(), plmxByteData, mappedMatrixType, refProperties);

          plmxRepresentationEntity = vplmMO.createRepReference( session.getCoreModelerSession(), plmxByteData, mappedMatrixType, new Hashtable( refProperties));

          
          VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMRepresentation", vplmMO.getClass().getSimpleName() + ".createRepReference", plmxRepresentationEntity);

          
          // The external ID the modeler assigned is read back only for the success message.
          sVPLMRepName = (String) plmxRepresentationEntity.getAttributes().get("PLM_ExternalID");
          session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMRepCreated", new Object[] { sVPLMRepName });
        }
      }

    }
    catch (Exception e) {
      // Errors during type resolution or creation are wrapped with the representation-failed
      // message; file-reading errors above are not.
      throw new VPLMIntegException(session.getContext(), e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefCreateRepFailed", new Object[] { matrixObject });
    }
    
    VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPMRepresentation");
    
    return plmxRepresentationEntity;

  }

  /**
   * @param session
   * @param matrixRepresentationObject
   * @throws VPLMIntegException 
   */
  public static Map.Entry<VPLMBusObject, PLMxEntityDef> createVPMRepresentationRevision(VPLMIntegCollaborationSession session, VPLMBusObject matrixRepresentationObject) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPMRepresentationRevision");

    VPLMBusObject vpmId = null;
    // The cast assumes the Matrix object's VPM handler is a representation.
    PLMxRepresentationEntity plmxIntegUtilityModeler = (PLMxRepresentationEntity) matrixRepresentationObject.getHandlerForVPM(session.getCoreModelerSession());

    try
    {
      VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMRepresentationRevision", "PLMCoreModelerSession.getModeler", PLMxIntegUtilityModeler.class.getName ());
      PLMxIntegUtilityModeler vpmModelerIntegUtil = (PLMxIntegUtilityModeler) session.getCoreModelerSession().getModeler(PLMxIntegUtilityModeler.class.getName());
      VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMRepresentationRevision", "PLMCoreModelerSession.getModeler", vpmModelerIntegUtil); 

      // newVersion returns the PLM ID of the new version, which is then resolved to a bus object.
      String vpmId_tmp = vpmModelerIntegUtil.newVersion(plmxIntegUtilityModeler);

      vpmId = vpmModelerIntegUtil.PLMIDtoM1ID(session.getContext(), vpmId_tmp);

      PLMxRepresentationEntity vpmRepRev1 = (PLMxRepresentationEntity) vpmId.getHandlerForVPM(session.getCoreModelerSession());
      VPLMIntegSynchronizationCnxInfo synchInfo = new VPLMIntegSynchronizationCnxInfo(vpmRepRev1, null);
      // The new version is registered in the result hash under its own bus object, with no
      // relationship name.
      VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(session.getResultHash(), vpmId, synchInfo);

      Hashtable repProperties = vpmRepRev1.getAttributes();
      Object sVpmRepName = repProperties.get("PLM_ExternalID");
      Object sVpmRepVersion = repProperties.get("V_version");

      // Reports the new version's external ID and V_version, read from the new entity's
      // attributes.
      session.getReporter().addMessageToReport(session.getContext(), session.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMRepRevisionCreated", new Object[] { sVpmRepName, sVpmRepVersion });

      VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPMRepresentationRevision");
      return new AbstractMap.SimpleEntry<VPLMBusObject, PLMxEntityDef>(vpmId, vpmRepRev1);

    } catch (Exception e) {
      throw new VPLMIntegException(session.getContext(), e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefCreateRepRevFailed", new Object[] { matrixRepresentationObject });

    }
  }


  /**
   * @param session
   * @param plmxReferenceEntity
   * @param newVPLMRepresentationCAD
   * @param repLinkProperties
   */
  public static PLMxRepInstanceEntity createVPMRepresentationInstance(VPLMIntegCollaborationSession session, PLMxReferenceEntity plmxReferenceEntity, PLMxRepresentationEntity newVPLMRepresentationCAD, Map repLinkProperties) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(session.getContext(), ">> VPMUtil.createVPMRepresentationInstance");
    
    PLMxRepInstanceEntity plmxRepInstanceEntity = null;
    try
    {
      // The reference's external ID is copied onto the new link below.
      Hashtable<String, String> props = (Hashtable<String, String>) plmxReferenceEntity.getAttributes();
      String externalName = props.get("PLM_ExternalID");
      String repPLMExtType = newVPLMRepresentationCAD.getPLMType(); 
      // Text after the first '/', translated below when name mapping is off, selects the modeler
      // abstraction.
      String repPLMRelation = repPLMExtType.substring(repPLMExtType.indexOf('/') + 1);
      if(!IRPCNaming.isNameMappingActive()){
          repPLMRelation =  VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(session.getContext(), repPLMRelation, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference); 
      }
      IVPLMModelerAbstraction modelerInstance = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), repPLMRelation);

      // Works on a copy, so the caller's map is left unchanged. A null map gives an empty table.
      Hashtable<String, String> linkProperties = (null == repLinkProperties) ? new Hashtable<String, String>(1) : new Hashtable<String, String>(repLinkProperties);
      // PLM_ExternalID always equals the parent reference's external ID, replacing any value the
      // caller supplied.
      linkProperties.put("PLM_ExternalID", externalName);
      
      VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPMUtil.createVPMRepresentationInstance", modelerInstance.getClass().getSimpleName() + ".createRepInstance", session.getCoreModelerSession(), plmxReferenceEntity, newVPLMRepresentationCAD, linkProperties);

      plmxRepInstanceEntity = modelerInstance.createRepInstance( session.getCoreModelerSession(), plmxReferenceEntity, newVPLMRepresentationCAD,
                                                                                         linkProperties);
      
      VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPMUtil.createVPMRepresentationInstance", modelerInstance.getClass().getSimpleName() + ".createRepInstance", plmxRepInstanceEntity);

    } catch (Exception e) {
      // The error message wraps the representation in a bus object so the failing object can be
      // named.
      throw new VPLMIntegException(session.getContext(), e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRepUInstFailed", new Object[] {new VPLMBusObject(session.getContext(),newVPLMRepresentationCAD, 0)});
    }

    VPLMIntegTraceUtil.trace(session.getContext(), "<< VPMUtil.createVPMRepresentationInstance");
    
    return plmxRepInstanceEntity;
  }

  /**
   * Method to copy & update the different attributes to VPM Reference Node... The value which we need to update comes from Matrix attributes or
   * selects Note: this API needs to be called after the relationship connection creation.
   * 
   * @param session
   * @param matrixObject
   * @param vplmReference
   * @throws VPLMIntegException
   */
  public static int copyAttributestoVPMReference(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject, VPLMBusObject vplmReference) throws VPLMIntegException
  {
    // Convenience overload: takes everything from the session and always asks for report messages.
    return copyAttributestoVPMReference(session.getContext(), session.getCoreModelerSession(), session.getParamObject(), matrixObject, vplmReference, session.getResultHash(), session.getReporter(), true);
  }

  /**
   * Method to copy & update the different attributes to VPM Reference Node... The value which we need to update comes from Matrix attributes or
   * selects Note: this API needs to be called after the relationship connection creation.
   * 
   * @param context
   * @param plmcoreModelerSession
   * @param paramObj
   * @param matrixObject
   * @param vplmReference
   * @param resultHash
   * @param reporter
   *          may be null
   * @param reportMessages
   * @throws VPLMIntegException
   */
  public static int copyAttributestoVPMReference(Context context, PLMCoreModelerSession plmcoreModelerSession, VPLMIntegParamObject paramObj, 
                                                  VPLMBusObject matrixObject, VPLMBusObject vplmReference, Map resultHash, VPLMIntegrationReporter reporter, boolean reportMessages) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.copyAttributestoVPLM");
    List<String> updatedVPMAttributes =  new ArrayList<>();
    List<String> updatedVPMExtAttributes =  new ArrayList<>();

    PLMxReferenceEntity plmxReferenceEntity = (PLMxReferenceEntity) vplmReference.getHandlerForVPM(plmcoreModelerSession);
    List<VPLMIntegAttributeMapInfo> attributes = paramObj.getAttributeMappingForBus(context, matrixObject.getBasicTypeName(), true);
    
    // Attribute keys of the Matrix object, used to skip mappings whose source attribute the object
    // does not have.
    Set<String> allSelect = matrixObject.getAttributeMap().keySet();

    for (VPLMIntegAttributeMapInfo attrMapping : attributes)
    {
      String matrixAttrName = attrMapping.getFromAttributeName ();
      boolean isValidSelectable = false;
      // $$ attributes considered valid
      if (matrixAttrName.indexOf("$$") == 0)
          isValidSelectable = true;
      else
      {
          // Attribute non existent on the business object should not be used
          if (allSelect.contains(matrixAttrName))
              isValidSelectable = true;
      }
      
      // by pass a non existing selectable 
      if ( ! isValidSelectable )
          continue;
        
      List<String> valueAfterUpdate =  new ArrayList<>();
      // The mapping writes to the reference when the value changed and fills valueAfterUpdate,
      // read below as old value at index 0 and new value at index 1.
      boolean isUpdated = attrMapping.updateAttribute(context, matrixObject, vplmReference, plmxReferenceEntity, valueAfterUpdate);
      if (isUpdated)
      {
        String vplmAttName = attrMapping.getToAttributeName();
        String attrRemName = "";
        // Short name taken after the last '/' when name mapping is off, otherwise after the last
        // '.'. For example, "Type.attr" gives "attr".
        if(!IRPCNaming.isNameMappingActive()){
                   
            attrRemName =  vplmAttName.substring(vplmAttName.lastIndexOf('/')+1);                
        }
        else{
            attrRemName =  vplmAttName.substring(vplmAttName.lastIndexOf(".")+1);
            
        }
        updatedVPMAttributes.add(attrRemName);
        // Without a reporter, or with reportMessages false, updates are still counted but not
        // reported.
        if(null != reporter && reportMessages )
        {
          AttributeType vplmAttribute = new AttributeType(vplmAttName);
          String newValue = valueAfterUpdate.get(1);
          String oldValue = valueAfterUpdate.get(0);
          reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate", new Object[] { vplmReference, vplmAttribute, newValue, oldValue });
        }
      }
    }
    
    if(!updatedVPMAttributes.isEmpty())
    {
      try
      {
        VPLMIntegTraceUtil.trace(context, "Updating public attributes....");
        VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", "PLMCoreModelerSession.getModeler", "com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
        ILifeCycleOperations vpmLifeCycleModelerUtil = (ILifeCycleOperations) plmcoreModelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
        VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", "PLMCoreModelerSession.getModeler", vpmLifeCycleModelerUtil); 
        VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", vpmLifeCycleModelerUtil.getClass().getSimpleName() + ".updatePublicAttributes", plmxReferenceEntity);
        // Public attributes are pushed once, after all regular mappings, and only if at least one
        // attribute changed.
        vpmLifeCycleModelerUtil.updatePublicAttributes(plmxReferenceEntity);
        VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", vpmLifeCycleModelerUtil.getClass().getSimpleName() + ".updatePublicAttributes");

      }
      catch (Exception e)
      {
        throw new VPLMIntegException(context, e, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR, new Object[]{ matrixObject });
      }
    }
    List<VPLMIntegAttributeMapInfo> extAttributes = paramObj.getExtensionTypeAttributeMapping(matrixObject.getBasicTypeName(), true );
    for (VPLMIntegAttributeMapInfo extAttrMapping : extAttributes)
    {
      List<String> valueAfterUpdate =  new ArrayList<>();
      boolean isUpdated;
      
      try
      {
        // An extension update failure is rewrapped with the update-attribute message naming the
        // Matrix object.
        isUpdated = extAttrMapping.updateExtAttribute(context, matrixObject, vplmReference, plmxReferenceEntity, valueAfterUpdate);
      }
      catch (VPLMIntegException e)
      {
        throw new VPLMIntegException(context, e, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR, new Object[]{ matrixObject });
      }

      if (isUpdated)
      {
          updatedVPMExtAttributes.add(extAttrMapping.getToAttributeName());
          String vplmAttName  = extAttrMapping.getToAttributeName();
                      
          if(null != reporter && reportMessages){
          AttributeType vplmAttribute = new AttributeType(vplmAttName);
          String newValue = valueAfterUpdate.get(1);
          String oldValue = valueAfterUpdate.get(0);
          reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.AttributeUpdate", new Object[] { vplmReference, vplmAttribute, newValue, oldValue });
          }
      }
      
    }
    
    if(!updatedVPMExtAttributes.isEmpty())
    {
      try
      {
        VPLMIntegTraceUtil.trace(context, "Updating public attributes....");        
        VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", "PLMCoreModelerSession.getModeler", "com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
        ILifeCycleOperations vpmLifeCycleModelerUtil = (ILifeCycleOperations) plmcoreModelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
        VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", "PLMCoreModelerSession.getModeler", vpmLifeCycleModelerUtil); 
        VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", vpmLifeCycleModelerUtil.getClass().getSimpleName() + ".updatePublicAttributes", plmxReferenceEntity);
        // A second push runs only for extension changes, so a run that changes both kinds calls
        // updatePublicAttributes twice.
        vpmLifeCycleModelerUtil.updatePublicAttributes(plmxReferenceEntity);
        VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.copyAttributestoVPMReference", vpmLifeCycleModelerUtil.getClass().getSimpleName() + ".updatePublicAttributes");                
      }
      catch (Exception e)
      {
        throw new VPLMIntegException(context, e, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR, new Object[]{ matrixObject });
      }
    }
    
    // Leaves the reference entity in the result hash under MAPPED_REFERENCE_OBJECT for later
    // steps.
    resultHash.put("MAPPED_REFERENCE_OBJECT",plmxReferenceEntity);
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.copyAttributestoVPLM");
    // Counts regular plus extension updates. For example, two mapped attributes and one extension
    // attribute changed return 3.
    return (updatedVPMExtAttributes.size()+updatedVPMAttributes.size());
  }
  
  /**Method to update the attribute on VPM instance for effectivity
   * @param context
   * @param paramObj
   * @param matrixConn
   * @param vpmRelInst
   * @param hResult
   * @throws VPLMIntegException 
   */
  public static void updateEffectivity(Context context, VPLMIntegParamObject paramObj, VPLMBusConnection matrixConn, PLMxRefInstanceEntity vpmRelInst , Map hResult) throws VPLMIntegException{   
	  
      // Only mappings whose converted target name is the effectivity token trigger any work; every
      // other mapping is ignored.
      List<VPLMIntegAttributeMapInfo> attributeConn = paramObj.getAttributeMappingForRel(context, matrixConn.getBasicTypeName(), true);
      for (VPLMIntegAttributeMapInfo mappingAttrInfo : attributeConn) 
      {
        String attrName = mappingAttrInfo.getToAttributeName();
        attrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(attrName);
        if ("$$EFFECTIVITY$$".equals(attrName))
        {
          String vpmRelInstName = vpmRelInst.getPLMIdentifier();
        	
          String instanceOwnerId = vpmRelInst.getOwnerPLMIdentifier();
          // hResult is copied into a Hashtable for manageEffectivity, then cleared and refilled
          // from it, so changes made there reach the caller's map. A null key or value in hResult
          // would make the copy throw.
          Hashtable htInstAttrs = new Hashtable(hResult);
          VPLMIntegConfigurationUtilities.manageEffectivity(context, matrixConn, vpmRelInstName,instanceOwnerId, htInstAttrs);
          hResult.clear();
          hResult.putAll(htInstAttrs);
          continue;
        }
      }
  }
  
  /** This method will generate the hash of attributes name and values in VPM Reference point of view..
   * @param session
   * @param matrixObject 
   *                   the Matrix object
   * @param sPLMReferenceTypeName 
   *                   the VPM related type
   * @param vplmReference 
   *                   the related VPMReference/null in case of creation
   * @throws VPLMIntegException 
   */
  public static Map<String, String> getOOTBAttributesToUpdateAndValues(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject, 
                                                       String sPLMReferenceTypeName, VPLMBusObject vplmReference) throws VPLMIntegException
  {    
    // Session overload; delegates with the session's context and parameter object.
    return getOOTBAttributesToUpdateAndValues(session.getContext(), session.getParamObject(), matrixObject, sPLMReferenceTypeName, vplmReference );
  }
  /** This method will generate the hash of attributes name and values in VPM Reference point of view..
   * @param context
   * @param paramObj
   * @param matrixObject 
   *                   the Matrix object
   * @param sPLMReferenceTypeName 
   *                   the VPM related type
   * @param vplmReference 
   *                   the related VPMReference /null in case of creation
   * @throws VPLMIntegException 
   */
  public static Map<String, String> getOOTBAttributesToUpdateAndValues(Context context, VPLMIntegParamObject paramObj, VPLMBusObject matrixObject, 
                                                        String sPLMReferenceTypeName, VPLMBusObject vplmReference) throws VPLMIntegException
  {
    
    List<VPLMIntegAttributeMapInfo> attributes = paramObj.getAttributeMappingForBus(context, matrixObject.getBasicTypeName(), true);

    // The base-type list is turned into a String, and the check below tests each mapping's target
    // type as a substring of that text.
    String extendedPPRTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,sPLMReferenceTypeName).toString();    
    int nbMappingAttributes = attributes.size();

    String matrixAttributeValue ;
    String truncationChar = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[]{});    
    String vplmAttributeName;
    String vplmTypeConverted;
    Map result = new Hashtable(nbMappingAttributes);
    for (int i=0;i<nbMappingAttributes;i++) 
    {
      VPLMIntegAttributeMapInfo info = attributes.get(i);
      String vplmTypeName = info.getToTypeName();
      // Substring match: any target type name found inside the text of the base-type list passes.
      if (extendedPPRTypes.contains(vplmTypeName))
      {
        String vplmAttName  = info.getToAttributeName();
        matrixAttributeValue = info.getMappedValue(context, matrixObject);
        vplmAttributeName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(vplmAttName);
        vplmTypeConverted = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, sPLMReferenceTypeName);
        int capacity = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(context, vplmTypeConverted, vplmAttributeName);
        // A non-positive maximum length means no limit, and the value is sent whole.
        if ( capacity > 0 )
        {       
          if(matrixAttributeValue.length() > capacity)
          {
            // Keeps capacity minus ellipsis length minus 1 characters, then appends the ellipsis.
            // For example, with capacity 10 and a 3-character ellipsis, 6 characters are kept and
            // the result has 9.
            matrixAttributeValue = matrixAttributeValue.substring(0, capacity - truncationChar.length() - 1);
            matrixAttributeValue = matrixAttributeValue +  truncationChar;
          }
        }      
        
        // isDifferent stays true, and the value is sent, when there is no reference or the value
        // differs. A value equal to the reference's is left out.
        boolean isDifferent = true;
        // Compares against the reference's value read under the unconverted mapped name.
        if(null != vplmReference && matrixAttributeValue.equals(vplmReference.getAttributeValue(vplmAttName)))
        {
          isDifferent = false;
        }
        if(isDifferent)
        {
          // Date attributes are sent as epoch seconds from convertDateToTimestamp; an empty date
          // becomes "NULL".
          if ( VPLMxIntegDictionaryUtilities.isDateAttribute(context,vplmTypeName,vplmAttributeName) )
            matrixAttributeValue = convertDateToTimestamp(context,matrixAttributeValue);
              
          // Keyed by the converted VPLM attribute name; the value may have been truncated above.
          result.put(vplmAttributeName, matrixAttributeValue);            
        }
      }
    } 
    
    return result;  
  }
  
  public static int updateTreeOrder(VPLMIntegCollaborationSession session, Map<PLMxRefInstanceEntity, String> inputMap, Map<PLMxRefInstanceEntity, VPLMBusConnection> instConnMap, VPLMBusConnection connAdded) throws VPLMIntegException
  {
    // Session overload; the reporter is only used for FTR updates.
    return updateTreeOrder(session.getContext(), session.getResultHash(), session.getCoreModelerSession(), inputMap, instConnMap, connAdded, session.getReporter());    
  }
  
  /**
   * This method updates the tree order of the reference instance based on the
   * supplied map of reference instance and corresponding tree order values
   * 
   * @param inputMap
   *          Map<PLMxRefInstanceEntity, String>
   * @param instConnMap
   * @param connAdded
   */
  public static int updateTreeOrder(Context context, Map resultHash, PLMCoreModelerSession coreModelerSession, Map<PLMxRefInstanceEntity, String> inputMap, Map<PLMxRefInstanceEntity, VPLMBusConnection> instConnMap, VPLMBusConnection connAdded, VPLMIntegrationReporter reporter) throws VPLMIntegException
  {
    int reportCount = 0;
    BigDecimal curMinTreeOrder = new BigDecimal(0);
    BigDecimal curMinTreeToBeSet = new BigDecimal(0);

    //Need to find minimum tree order and compare with attribute Tree Order of that object, update them.    
    BigDecimal[] bdValues = getMinTreeOrdervalue(inputMap, instConnMap);
    if ( bdValues.length > 0 )
    {
        curMinTreeOrder = bdValues [ 0];
        curMinTreeToBeSet = bdValues [ 1];
    }

    // Reordering runs when that minimum instance's order changes, or when the minimum is zero,
    // which includes the empty-array case. For example, current minimum 10 and requested 10 skip
    // all work.
    boolean isToReorder = (curMinTreeOrder.compareTo (curMinTreeToBeSet) != 0) || curMinTreeOrder.equals (BigDecimal.ZERO);
    
    if(isToReorder)
    {
      Iterator<PLMxRefInstanceEntity> pplmRefInstanceIt = inputMap.keySet().iterator();
      //Loop through the modified entities and update the tree order
      while(pplmRefInstanceIt.hasNext())
      {
        PLMxRefInstanceEntity vplmRefInstance = pplmRefInstanceIt.next();
        Hashtable refInstanceAttributes = vplmRefInstance.getAttributes();
        //Get the old tree order attribute value
        BigDecimal oldTreeOrder = new BigDecimal(0);
        if(instConnMap != null){
          // Every key of inputMap must have a connection in instConnMap, because the lookup result
          // is dereferenced directly.
          final String treeOrderAttribute  = instConnMap.get(vplmRefInstance).getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
          if(null != treeOrderAttribute && !treeOrderAttribute.isEmpty())
            oldTreeOrder = new BigDecimal(treeOrderAttribute);
        }
        else
        {
          //Case we can have only connection .
          oldTreeOrder = new BigDecimal(0);
        }                

        //Get the new tree order attribute value
        BigDecimal newTreeOrder = null;
        final String newTreeOrderStr = inputMap.get(vplmRefInstance);
        if(null != newTreeOrderStr && !newTreeOrderStr.isEmpty())
          newTreeOrder = new BigDecimal(newTreeOrderStr);
        else//new tree order attribute can't be empty.
        {
          // An empty requested order aborts with the find-number message, naming connAdded's
          // foreside object.
          throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.FindNumberCanNotBeEmpty",
                                       new Object[] {connAdded.getForesideObject()});
        }

        if ( oldTreeOrder.compareTo(newTreeOrder)!=0 )
        {
          String id = null;
          if(refInstanceAttributes.containsKey("PLM_ExternalID")){
            id = refInstanceAttributes.get("PLM_ExternalID").toString();          
          }
          BigDecimal suffix = null;
          // The suffix keeps the dot and what follows the last '.'. For example, "Bolt.2" gives
          // 0.2; a name without a dot gives no suffix.
          if(null != id && id.contains("."))
            suffix = new BigDecimal(id.substring(id.lastIndexOf('.')));
       
          
          BigDecimal curTreeOrderToBeSet = newTreeOrder;
          // The parameter object and structure type are resolved again for each changed instance,
          // always from connAdded.
          VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
          VPLMIntegSynchronizerObject.StructureTypes structureType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, paramObj, connAdded.getBacksideObject());
          if(structureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR))
          {
            // For FTR connection, the tree order suffix is added
            BigDecimal two = new BigDecimal(2);
            // FTR order is the requested order doubled plus the suffix. For example, 3 and 0.25
            // give 6.25, which is cut to the old order's text length: old "1.5" keeps "6.2".
            newTreeOrder = newTreeOrder.multiply(two);
            try
            {
              // A missing suffix is sent to the fallback on purpose, giving doubled order plus 1.
              // For example, 3 becomes 7.
              if (suffix == null)
                throw new NumberFormatException("No numeric suffix in " + id);
              curTreeOrderToBeSet = newTreeOrder.add(suffix);
              int length = oldTreeOrder.toString().length();
              if((curTreeOrderToBeSet.toString().length()) > length)
              {
                String newOrderString = curTreeOrderToBeSet.toString().substring(0, length);
                curTreeOrderToBeSet = new BigDecimal(newOrderString);
              }
            }
            catch (NumberFormatException e) {
              curTreeOrderToBeSet = newTreeOrder.add(new BigDecimal(1));
            }
          }

          // Unless this instance's old order equals the current minimum, old is set to the target,
          // so the check below skips it. Only instances at the minimum order get written.
          if(oldTreeOrder.compareTo(curMinTreeOrder)!=0)
            oldTreeOrder = curTreeOrderToBeSet;
            
          if ( oldTreeOrder.compareTo(curTreeOrderToBeSet)!=0 )
          {
            PLMxIntegUtilityModeler vpmModelerIntegUtil = null;
            try
            {
              VPLMIntegTraceUtil.traceMethodCall(context, "VPMUtil.updateTreeOrder", "PLMCoreModelerSession.getModeler", PLMxIntegUtilityModeler.class.getName ());
              vpmModelerIntegUtil = (PLMxIntegUtilityModeler) coreModelerSession.getModeler(PLMxIntegUtilityModeler.class.getName());
              VPLMIntegTraceUtil.traceMethodReturn(context, "VPMUtil.updateTreeOrder", "PLMCoreModelerSession.getModeler", vpmModelerIntegUtil); 

            }
            catch (Exception e)
            {
              VPLMIntegTraceUtil.trace(context, "WARNING: No value set for tree order");
              throw new VPLMIntegException(e);
            }
            // The new order is written through the utility modeler as the decimal's string form.
            vpmModelerIntegUtil.updateTreeOrder(vplmRefInstance, String.valueOf(curTreeOrderToBeSet));
           
            // Only FTR updates are reported and counted in the returned total.
            if(structureType.equals(VPLMIntegSynchronizerObject.StructureTypes.FTR))
            {
              reporter.addMessageToReport(context, resultHash, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstAttrUpdate", new Object[] {"V_TreeOrder", vplmRefInstance.getAttributes().get("PLM_ExternalID")});
              reportCount++;
            }
          }
        }
      }
    }
    return reportCount;
  }
  
  /**
   * Finds the minimum current tree order and the tree order to set on the same instance,
   * used to check whether the update is required
   * @param inputMap
   * @param instConnMap
   * @return an empty array when no minimum is found, otherwise the current minimum and the value to set
   * @throws VPLMIntegException 
   */
  private static BigDecimal[] getMinTreeOrdervalue ( Map<PLMxRefInstanceEntity, String> inputMap, 
                                                      Map<PLMxRefInstanceEntity, VPLMBusConnection> instConnMap) throws VPLMIntegException
  {
      PLMxRefInstanceEntity key = null;
      BigDecimal[] retVal  = null;
      if(instConnMap == null)
      {
    	  // Without connections there are no current orders to compare, so the caller falls back
    	  // to zeros.
    	  retVal = new BigDecimal[0];
      }
      else
      {
	      // Starts from the largest double so that any real order is smaller.
	      BigDecimal curMinTreeOrder = BigDecimal.valueOf(Double.MAX_VALUE);
	      for ( Iterator<PLMxRefInstanceEntity> itr = inputMap.keySet().iterator(); itr.hasNext();)
	      {
	          PLMxRefInstanceEntity curKey = itr.next();
	          String curOrder  = instConnMap.get ( curKey).getAttributeValue (IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
	          // Empty or non-numeric current orders are skipped, so they can never become the
	          // minimum.
	          if ( null != curOrder && !curOrder.isEmpty() && isValidNumber(curOrder)){
	              BigDecimal curTreeOrder =  new BigDecimal(curOrder);
	              // Strict comparison keeps the first instance seen among equal minimums, in the
	              // map's iteration order.
	              if ( curMinTreeOrder.compareTo(curTreeOrder) > 0 )
	              {
	                  curMinTreeOrder = curTreeOrder;
	                  key = curKey;
	              }
	          }
	      }
	      if ( null == key )
	      {
	          retVal = new BigDecimal[0];
	      }else{
	    	  BigDecimal curMinTreeOrderToBeSet = new BigDecimal(0);
		      final String newOrder  = inputMap.get ( key) ;
		      // An empty requested order for the minimum instance is returned as 0.
		      if ( null != newOrder && !newOrder.isEmpty() )
		          curMinTreeOrderToBeSet = new BigDecimal( newOrder);          
	
		      retVal = new BigDecimal[2];
		      retVal[ 0] = curMinTreeOrder;
		      retVal[ 1] = curMinTreeOrderToBeSet;
	      }
      }
      return retVal;
  }
  
  /**
   * Method to check if input string is number or not 
   * @param str
   * @return
   */
  public static boolean isValidNumber(String str)
  {
      boolean ret = true;
      
      try
      {
          // Text without a dot must fit an int. For example, "3000000000" and "1e5" are rejected,
          // while "1.5" passes the double parse. A null string throws from indexOf and is not
          // caught.
          if ( str.indexOf('.')<0 )
              Integer.parseInt( str);
          else
              Double.parseDouble( str);
      }
      catch ( NumberFormatException e )
      {
          ret = false;
      }
      
      return ret;
  }
  
  /** This method will generate the hash of extension attributes name and values in VPM Reference point of view..
   * @param context
   * @param paramObj
   * @param matrixObject 
   *                   the Matrix object
   * @param vplmReference 
   *                   the vpmReference
   * @param isIntfConflict 
   *                   the interfaces names, completed with the ones mapped to the type
   * @return 
   *                   the Map containing the VPM Attributes 
   * @throws VPLMIntegException 
   */
  public static Map<String, String> getExtensionAttributesToUpdateAndValues(Context context, VPLMIntegParamObject paramObj, 
                                                                             VPLMBusObject matrixObject, VPLMBusObject vplmReference,
                                                                             Set<String> isIntfConflict ) throws VPLMIntegException
  {   
    // add the interface mapped to this type to the set of interfaces
    isIntfConflict.addAll(paramObj.getMappedInterfacesName(Arrays.asList(new String[] {matrixObject.getBasicTypeName()}),true));
    String matrixAttributeValue ;
    String vplmAttributeName;
    Map<String, String> result = new Hashtable<String, String>( );    
    for (String sDomainExtVPLM : isIntfConflict)
    {
    // The same mapping list is fetched for every interface. Only extension keys differ per
    // interface, and other keys are rewritten with the same value.
    List<VPLMIntegAttributeMapInfo> attributes = paramObj.getExtensionTypeAttributeMapping(matrixObject.getBasicTypeName(),true) ;
    int nbMappingAttributes = attributes.size();
    String truncationChar = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[]{});    
    for (int i=0; i<nbMappingAttributes;i++) 
    {
      
      VPLMIntegAttributeMapInfo info = attributes.get(i);
      String vplmAttributeNameNoPrefix = info.getToAttributeName();
      matrixAttributeValue = info.getMappedValue(context, matrixObject);
      boolean isDifferent = true;
      // Truncation and comparison happen only when a reference is given; during creation, values
      // are sent at full length.
      if (vplmReference != null)
      {
        int capacity = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(context, VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, info.getToTypeName()), 
                                                                          VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(vplmAttributeNameNoPrefix));
        if ( capacity > 0 )
        {       
          if(matrixAttributeValue.length() > capacity)
          {
            matrixAttributeValue = matrixAttributeValue.substring(0, capacity - truncationChar.length() - 1);
            matrixAttributeValue = matrixAttributeValue + truncationChar;
          }
        }
        // An unchanged value is left out of the result.
        if(matrixAttributeValue.equals(vplmReference.getAttributeValue(vplmAttributeNameNoPrefix)))
        {
          isDifferent = false;
        }
      }
      if(isDifferent)
      {
          int index = vplmAttributeNameNoPrefix.lastIndexOf(".");
          // The text after the last '.' is the bare attribute name, used for the date and
          // extension checks.
          String attrName = vplmAttributeNameNoPrefix.substring ( index + 1);
          
          if ( VPLMxIntegDictionaryUtilities.isDateAttribute(context, info.getToTypeName(), attrName) )
            matrixAttributeValue = convertDateToTimestamp(context,matrixAttributeValue);
          // check if the mapped attribute is a CAA or Extension attribute
          if(VPLMxIntegDictionaryUtilities.isExtensionAttribute(context, info.getToTypeName(), attrName))
          {
              // compose the fully qualified name
              vplmAttributeName = "Ext(" + sDomainExtVPLM + ")." + attrName;
          }
          else
          {
              vplmAttributeName = attrName;
          }
            
          result.put(vplmAttributeName,matrixAttributeValue);
      }
    }
      
    }
    // An interface set that is still empty after the addition above gives an empty map.
    return result;
  }
  
  /** This method will generate the hash of attributes name and values in VPM Reference point of view..
   * @param session
   * @param matrixObject 
   *                   the Matrix object
   * @param sPLMReferenceTypeName 
   *                   the VPM related type
   * @param vplmReference 
   *                   the related VPM Reference
   * @param setIntfName
   *                   the interfaces names
   * @return 
   *                   the Map containing the VPM Attributes 
   * @throws VPLMIntegException 
   */
  public static Map<String, String> getAllAttributesToUpdateAndValues(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject, 
                                                                      String sPLMReferenceTypeName, VPLMBusObject vplmReference, 
                                                                      Set<String> setIntfName) throws VPLMIntegException
  {
    // Session overload; delegates with the session's context and parameter object.
    return getAllAttributesToUpdateAndValues(session.getContext(), session.getParamObject(), matrixObject, sPLMReferenceTypeName, vplmReference, setIntfName);
  }

  /** This method will generate the hash of attributes name and values in VPM Reference point of view..
   * @param context
   * @param paramObj
   * @param matrixObject 
   *                   the Matrix object
   * @param sPLMReferenceTypeName 
   *                   the VPM related type
   * @param vplmReference 
   *                   the related VPM Reference
   * @param setIntfName
   *                   the interfaces names
   * @return 
   *                   the Map containing the VPM Attributes 
   * @throws VPLMIntegException 
   */
  public static Map<String, String> getAllAttributesToUpdateAndValues(Context context, VPLMIntegParamObject paramObj, VPLMBusObject matrixObject, 
                                                                      String sPLMReferenceTypeName, VPLMBusObject vplmReference, 
                                                                      Set<String> setIntfName) throws VPLMIntegException
  {
    // setIntfName is passed on and grows with the type's mapped interfaces.
    Map<String, String> oOOTBAttributes = getOOTBAttributesToUpdateAndValues(context, paramObj, matrixObject, sPLMReferenceTypeName, vplmReference);
    Map<String, String> oExtensionAttributes = getExtensionAttributesToUpdateAndValues(context, paramObj, matrixObject, vplmReference, setIntfName);
    // Extension values replace OOTB values stored under the same key; the OOTB map itself is
    // returned.
    oOOTBAttributes.putAll(oExtensionAttributes);

    return oOOTBAttributes;
  }
  
  public static String convertDateToTimestamp(Context context, String date) throws VPLMIntegException 
  {
    // An empty date maps to the literal text "NULL" instead of a timestamp.
    if(date.isEmpty())
       return "NULL";
    Date d = null;
    try {
    SimpleDateFormat formatter = null;
    formatter = DateFormatUtil.initDateFormat(context);
    // Parses with the context's date format in the JVM's default time zone, so the same text can
    // give different instants on differently configured servers.
    formatter.setTimeZone(TimeZone.getDefault());
    VPLMIntegTraceUtil.trace(context, "convertDateToTimestamp : timezone = " + formatter.getTimeZone());
    d =  formatter.parse(date);
    }
    catch(MatrixException me) {
      throw new VPLMIntegException("MatrixException with value " + date + " error: " +me.getMessage());
    }
    catch(ParseException pe) {
      throw new VPLMIntegException("ParseException with value " + date + " error: " +pe.getMessage());     
    }
    // Milliseconds divided by 1000 with integer truncation give epoch seconds. For example, 1500
    // ms becomes "1".
    return new Long ((d.getTime())/1000).toString();
  }
  
  /**
   * copyMappedAtributesForResultedProduct
   * Copy from the "result" MATRIX object to the "derived" VPM object the attributes mapped for the "result" MATRIX object type.
   * Objects without result product mapping are skipped.
   * 
   * @param ctx
   * @param derivedVpmobjs
   * @param resultMatrixObjs
   * @throws VPLMIntegException
   */
  public static void copyMappedAtributesForResultedProduct(Context ctx, VPLMBusObject[] derivedVpmobjs, VPLMBusObject[] resultMatrixObjs) throws VPLMIntegException
  {
    int nbElem = derivedVpmobjs.length;
    // The two arrays are parallel: element i of the derived objects receives values from element i
    // of the results.
    if (nbElem != resultMatrixObjs.length)
      throw new VPLMIntegException("copyMappedAtributesForResultedProduct: Error: bad arguments");
    
    for (int i=0; i<nbElem; i++ )
    {
      VPLMBusObject targetVPMObj = derivedVpmobjs[i];
      VPLMBusObject srcMatrixObj = resultMatrixObjs[i];
      
      VPLMIntegParamObject paramObj =  VPLMIntegParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm");
      List<VPLMIntegAttributeMapInfo> attrMappingList = paramObj.getResultProductAttributeMapping ( srcMatrixObj.getBasicTypeName() );
      List<String> resultProdMapping = paramObj.readResultProductMapping(srcMatrixObj.getBasicTypeName());
      // An object is skipped when its type has no attribute mapping or its result-product mapping
      // does not hold exactly two entries.
      if ( null == attrMappingList || resultProdMapping == null || resultProdMapping.size() != 2)
        continue; // if the result mapping or the derivation mapping is not provided, we just do not set the resulted product attributes
      
      Iterator<VPLMIntegAttributeMapInfo> attrNavIter = attrMappingList.iterator();
      while ( attrNavIter.hasNext() )
      {
        VPLMIntegAttributeMapInfo attrMapping = attrNavIter.next();
        String meTypeName = attrMapping.getToTypeName();
        String targetValue = attrMapping.getMappedValue(ctx,srcMatrixObj);
        if ( null != targetValue) // a null mapped value means no value, so the target is left unchanged
        {
          String targetAttrRealName = attrMapping.getToAttributeName();
          String strExp = targetVPMObj.getAttributeValue(targetAttrRealName);
          if ( !targetValue.equals(strExp) )
          {
            // Only differing values are written, then read back; a read-back mismatch aborts the
            // whole copy.
            targetVPMObj.setAttributeValue(targetAttrRealName, targetValue);
            strExp = targetVPMObj.getAttributeValue(targetAttrRealName);
            if ( !targetValue.equals(strExp) )
            {
              throw new VPLMIntegException("ERROR: Mapped attribute values does not match.\n From mapped value ="+targetValue +"  !=  "+targetAttrRealName+"="+strExp);
            }
          }
        }    
      }
    }  
  }
  
  /**
   * Method to get the corresponding modelerTypeName...
   * @param context
   * @return
   * @throws VPLMIntegException
   */
  public static String getModelerTypeName(Context context) throws VPLMIntegException
  {
    String modelerTypeName = null;
    
    String appName = VPLMIntegParamObject.getSolutionName(context);
    
    // Unknown solution names leave the result null.
    if(appName.equalsIgnoreCase("NewTypingVPM") || appName.equalsIgnoreCase("NewTypingTeam"))modelerTypeName = "VPMReference";
    else if(appName.equalsIgnoreCase("Team")) modelerTypeName = "ENOSTProductDS";
    else if(appName.equalsIgnoreCase("VPM")) modelerTypeName = "PLMProductDS";
    
    return modelerTypeName;
  }
 
  /**
   * this method verifies if the PSS PUEECO Synchro Env is set AND
   * if the modeler part is configured
   * @param context
   * @param modelerProduct
   * @return
   * @throws VPLMIntegException 
   */
  public static boolean isPartConfiguredWithPUEECOSyncEnv(Context context, VPLMBusObject modelerProduct) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.isPartConfiguredWithPUEECOSyncEnv");
    boolean responsePubSync = VPLMIntegrationEnvVariable.isEnvirPUEECOSync(context);
    // The part-configuration check runs only when the environment variable is on; otherwise the
    // answer is false.
    if ( responsePubSync )
    {
      responsePubSync = VPLMIntegSynchronizerObject.isPartConfigured(context, modelerProduct);
    }
    VPLMIntegTraceUtil.trace(context, "VPMUtil.isPartConfiguredWithPUEECOSyncEnv() returns "+responsePubSync);
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.isPartConfiguredWithPUEECOSyncEnv");
    return responsePubSync;
  }

  /**
   * verify is the input Vpm Object is released ( which means frozen )
   * @param vpmObject
   * @return
   */
  @Deprecated
  public static boolean isProductReleased(VPLMBusObject vpmObject) throws VPLMIntegException
  {
     // Compares the current state with the literal SHARED.
     return ( vpmObject.matchWith("current == 'SHARED'") );
  }
  
  public static boolean isReleasedProduct(Context context, VPLMBusObject matrixObject) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.isReleasedProduct");
    boolean isProductReleased = false;
    String statusReleased = null;
    VPLMIntegTraceUtil.trace(context, "Part "+matrixObject+" current state: "+matrixObject.getSelectableValue("current"));
    // The state name comes from the policy's state_Release property, so a policy without it gives
    // a match expression with no state.
    statusReleased = matrixObject.getSelectableValue("policy.property[state_Release].value");
    isProductReleased = ( matrixObject.matchWith("current == "+statusReleased) );
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.isReleasedProduct");
    return isProductReleased;
  }
  
  public static boolean isFrozenProduct(Context context, VPLMBusObject matrixObject) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(context, ">> VPMUtil.isFrozenProduct");
    boolean isProductFrozen = false;
    String statusFrozen = null;
    VPLMIntegTraceUtil.trace(context, "Part "+matrixObject+" current state: "+matrixObject.getSelectableValue("current"));
    // Same as isReleasedProduct, but uses the policy's state_Approved property.
    statusFrozen = matrixObject.getSelectableValue("policy.property[state_Approved].value");
    isProductFrozen = ( matrixObject.matchWith("current == "+statusFrozen) );
    VPLMIntegTraceUtil.trace(context, "<< VPMUtil.isFrozenProduct");
    return isProductFrozen;
  }
  
  /**
   * Return false if object is in released or frozen state and the current user has no modify access,
   *  true otherwise
   * @param context
   * @param matrixObject
   * @return
   * @throws VPLMIntegException 
   */
  public static boolean isModifyStateProduct(Context context, VPLMBusObject matrixObject) throws VPLMIntegException
  {
    boolean okToModify = true;
    
    // A null object is always modifiable. Objects in neither state are also modifiable without an
    // access check.
    if( matrixObject != null )
    {
      if ( isFrozenProduct( context, matrixObject) || 
           isReleasedProduct( context, matrixObject) )
      {
        // Only frozen or released objects are access-checked; a failed check makes the result
        // false.
        if ( !matrixObject.checkAccess( ( short ) 1 ) )
          okToModify = false;
      }
    }  
    
    return okToModify;
  }
   
  /**
   * Transfers the VPLM control to VPM on the VPM references of all the minor revisions of the given object
   * 
   * @throws VPLMIntegException
   */
  public static void transferControlToVPM(VPLMIntegCollaborationSession session, VPLMBusObject matrixObject) throws VPLMIntegException
  {
    PLMxIntegUtilityModeler vpmModelerIntegUtil = null;
    VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegTransferVPLMControl_mxJPO.transferVPMControl", "PLMCoreModelerSession.getModeler", PLMxIntegUtilityModeler.class.getName ());
    try
    {
      vpmModelerIntegUtil = (PLMxIntegUtilityModeler) session.getCoreModelerSession().getModeler(PLMxIntegUtilityModeler.class.getName());
      VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegTransferVPLMControl_mxJPO.transferVPMControl", "PLMCoreModelerSession.getModeler", vpmModelerIntegUtil); 
      // Collects the minor revisions, whose handlers are then loaded in one call.
      Set<VPLMBusObject> minorRevisions = VPLMIntegRevisionUtil.getAllMinorRevisions(session.getContext(),matrixObject,  true);
      Map<VPLMBusObject, PLMxEntityDef> handlers = VPLMBusObject.getHandlersForVPM(session.getContext(), session.getCoreModelerSession(), minorRevisions);
      for (VPLMBusObject vpmRefToRel : minorRevisions)
      {
          // Each handler is cast to a reference, and control is updated with an empty property
          // table.
          vpmModelerIntegUtil.updateVPLMControl(session, (PLMxReferenceEntity) handlers.get(vpmRefToRel), true, new Hashtable(0), true);
      }

      
      // A single commit after all revisions are updated.
      VPLMxIntegrationUtilities.manageCommitSession(session.getContext(),session.getCoreModelerSession());
    }
    catch (Exception e)
    {
      // The exception is rebuilt from its text only, so the original cause is not chained.
      throw new VPLMIntegException(e.toString());
    }
  }
  
  /**
   * True when one of the target relationships of the collaboration connection already starts from the object mapped to the given parent
   */
  public static boolean isTargetRelRightlyConnected(Context context, INavBusCollabConnection connection, INavBusCollabObject parent) throws VPLMIntegException
  {
    try {
      // The parent is resolved to its mapped object; with no mapped object the answer is false.
      VPLMBusObject mappedParent = VPLMxIntegrationUtilities.getMappedObjectBO(context, new VPLMBusObject(context, parent));
      if (null != mappedParent) {
        for (INavBusConnection targetRel : connection.<INavBusConnection>getTargetRels()) {
          // True as soon as one target relationship's backside object equals the mapped parent.
          if (mappedParent.equals(new VPLMBusConnection(context, targetRel).getBacksideObject())) {
            return true;
          }
        }
      }
    } catch (CommonWebException e) {
      throw new VPLMIntegException(e);
    }
    return false;
  }

  /*
   * Collects the first non phantom parents of the given reference, going up through the phantom ones
   */
  public static void getNonPhantomParent(VPLMBusObject childRef, List<VPLMBusObject> refList) throws VPLMIntegException{
	  
	  if(childRef != null && refList != null )
	  {
		  // Walks upward over instance relationships from VPM references. Non-phantom parents are
		  // collected, and phantom ones are climbed further.
		  Map<VPLMBusObject, ?> refMap = childRef.getIngoingRelatedObjects(IRPCNaming.REL_VPM_INSTANCE, null, IRPCNaming.TYPE_VPMREFERENCE, null);
		  for (Map.Entry<VPLMBusObject, ?> entry : refMap.entrySet())
		  {
			  VPLMBusObject obj =  entry.getKey();
			  if(!VPLMIntegSynchronizerObject.isPhantomInVPLM(obj))
			  {
				  refList.add(obj);
			  }
			  else
			  {
				  // Recursion continues above each phantom parent. A reference reached by two
				  // paths is added once per path.
				  getNonPhantomParent(obj,refList);
			  }
		  }
	  }
  }
  
  /**
   * Depth-first: each phantom child is added, then its own phantom children, so a phantom's
   * descendants follow it in the list. Non-phantom children and their subtrees are not visited.
   */
  public static void getPhantomChildren(VPLMBusObject parentRef, List<VPLMBusObject> refList) throws VPLMIntegException{
	  
	  if(parentRef !=null && refList !=null )
	  {
		  Map<VPLMBusObject, ?> refMap = parentRef.getOutgoingRelatedObjects(IRPCNaming.REL_VPM_INSTANCE, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null);
		  for (Map.Entry<VPLMBusObject, ?> entry : refMap.entrySet())
		  {
			  VPLMBusObject obj =  entry.getKey();
			  if(VPLMIntegSynchronizerObject.isPhantomInVPLM(obj))
			  {
				  refList.add(obj);
				  getPhantomChildren(obj,refList);
			  }
		  }
	  }
  }

  
  private static List<PLMxRefInstanceEntity> getSortedMappedVPMReferenceInstances(Context context, PLMCoreModelerSession plmcoreModelerSession, VPLMIntegParamObject paramObj, 
                                                                            VPLMBusConnection relBus, Map hResult) throws VPLMIntegException{
    
    // Follows the navigation relation mapped for the backside type to the relationships linked to
    // this one.
    Set<VPLMBusConnection> relMatrixSet = relBus.getOutgoingConnections(paramObj.getMappingRelationForRel (context,paramObj.getNavigationRelation(context, relBus.getBacksideObject().getBasicTypeName()), true), null);
    
    Set<VPLMBusConnection> deletedInstance = null;
    Map<String,PLMxRefInstanceEntity>  refIdTreeOrderMap = new TreeMap<>();
    if(relMatrixSet != null && !relMatrixSet.isEmpty())
    {
      // Instances listed under DELETED_INSTANCES in the result hash are skipped.
      deletedInstance = (Set<VPLMBusConnection>) hResult.get("DELETED_INSTANCES");
      for (VPLMBusConnection internArtworkRel : relMatrixSet)
      { 
        VPLMBusConnection conn = internArtworkRel.getForesideConnection();
        if(deletedInstance != null)
        {
          if(deletedInstance.contains(conn))continue;
        }
        String physicalID =  conn.getIdPhysical();
        PLMxRefInstanceEntity vpmRefInstance = (PLMxRefInstanceEntity) conn.getHandlerForVPM(plmcoreModelerSession);
        // The TreeMap orders existing instances by physical ID text.
        refIdTreeOrderMap.put(physicalID, vpmRefInstance);
      }
    }
    
    // Instances registered in the result hash during this run are added, also ordered by physical
    // ID.
    List<VPLMIntegSynchronizationCnxInfo> cnxInfos = VPLMIntegSynchronizationCnxInfo.getVPLMIntegSynchronizationCnxInfos(hResult, relBus);
    Map<String,PLMxRefInstanceEntity> vpmRefInstances = new TreeMap<>();
    if(cnxInfos != null && !cnxInfos.isEmpty())
    {
        for (VPLMIntegSynchronizationCnxInfo vplmIntegSynchronizationCnxInfo : cnxInfos) {
            if(vplmIntegSynchronizationCnxInfo != null && vplmIntegSynchronizationCnxInfo.getSynchroCnxType() != null)
            {
                PLMxEntityDef  vpmRefInstance = vplmIntegSynchronizationCnxInfo.getVPMEntityDef();
                if(vpmRefInstance != null && vpmRefInstance instanceof PLMxRefInstanceEntity)
                {
                    String physicalID = getPhysicalIdFromPLMID(vpmRefInstance.getPLMIdentifier());
                    vpmRefInstances.put(physicalID, (PLMxRefInstanceEntity) vpmRefInstance);
                }
                
            }
        }
    }

    List<PLMxRefInstanceEntity> retValue = new ArrayList<>();
    // Existing instances come first, then the ones registered in this run; an instance present in
    // both lists appears twice.
    retValue.addAll(refIdTreeOrderMap.values());
    retValue.addAll(vpmRefInstances.values());
    
    return retValue;
  }
  /**
   * This method returns the dependent web navigation rels of the matrix connection, isExcluded is used to ignore the deleting rel connection.
   * @param context
   * @param paramObj
   * @param matrixConn
   * @param isExcluded
   * @return
   * @throws VPLMIntegException
   */
  public static Set<VPLMBusConnection> getDepedentWebNavRels(Context context, VPLMIntegParamObject paramObj, VPLMBusConnection matrixConn, VPLMBusConnection isExcluded )throws VPLMIntegException
  {
      Set<VPLMBusConnection> outConnection = new HashSet<>();
      // Uses the mapped relation name with the flag set to false and collects the connections
      // pointing into this one.
      outConnection = matrixConn.getIngoingRelatedConnections(paramObj.getMappingRelationForRel(context, matrixConn.getBasicTypeName(), false), null, null, null).keySet();
      if(null != outConnection && null != isExcluded && outConnection.contains(isExcluded))
      {
          // The excluded connection is removed only when present; a null exclusion returns the set
          // unchanged.
          outConnection.remove(isExcluded);
      }

      return outConnection;
  }
}
