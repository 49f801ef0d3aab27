/*
 * Pairs a source and a target realm with the sync mapping parameters and a utility modeler, and
 * answers mapping lookups for ENOVIA objects. The context constructor loads the
 * "VPLMInteg-SynchParameters" parameters and gets the modeler from a short-lived modeler session;
 * the other constructor takes both ready-made. getMappedObject and getMappedObjects delegate to
 * VPLMxIntegrationUtilities only when the input object exists. Both constructors reject null or
 * identical realms and start four empty id-keyed maps of ConnectionMappingBackup records.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class VPLMSyncMappingUtility implements IVPLMSyncMappingUtility {

  /**
   * Constructor
   * @param context Valid User Context
   * @param sourceRealm Source realm
   * @param targetRealm Target realm
   * @throws VPLMIntegException
   */
  public VPLMSyncMappingUtility(Context context, Realm sourceRealm, Realm targetRealm) throws VPLMIntegException {
    if (null == sourceRealm)
      throw new IllegalArgumentException("invalid source realm");
    if (null == targetRealm)
      throw new IllegalArgumentException("invalid target realm");
    // This is an identity comparison: passing the same Realm reference for both sides is rejected
    // before any parameter lookup or session work.
    if (sourceRealm == targetRealm)
      throw new IllegalArgumentException("invalid source and target realms - both can't be the same value");

    try {
      m_SourceRealm = sourceRealm;
      m_TargetRealm = targetRealm;

      m_MappingParameters = VPLMIntegParamObject.getInstance(context,
          "VPLMInteg-SynchParameters",
          "vplm");

      VPLMIntegTraceUtil.traceMethodCall(context, "VPLMSyncMappingUtility", "PLMCoreModelerSession.getModeler", "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
      PLMCoreModelerSession session = new VPLMIntegSessionUtils().getPLMCoreModelerSession(context);
      // The session is opened only to fetch the modeler and is closed in the finally block, so it
      // is closed whether or not getModeler or the cast throws.
      session.openSession();
      try {
        m_UtilityModeler = (PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
      } finally {
        session.closeSession(true);
      }
      VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMSyncMappingUtility", "PLMCoreModelerSession.getModeler", m_UtilityModeler);
    } catch (Exception e) {
      // A VPLMIntegException is rethrown as is so it is not wrapped twice; anything else, such as
      // a ClassCastException from the modeler cast, is wrapped.
      if (e instanceof VPLMIntegException)
        throw (VPLMIntegException) e;
      else
        throw new VPLMIntegException(e);
    }
    // The maps are created only after the parameters and modeler were obtained; if that step
    // throws, no object is built.
    m_ByFromID          = new HashMap<String, ConnectionMappingBackup>();
    m_ByFromPhysicalID  = new HashMap<String, ConnectionMappingBackup>();
    m_ByToID            = new HashMap<String, ConnectionMappingBackup>();
    m_ByToPhysicalID    = new HashMap<String, ConnectionMappingBackup>();
  }

  /**
   * Unlike the context constructor, this one does no lookup or session work and does not check
   * mappingParameters or modeler for null.
   */
  public VPLMSyncMappingUtility(Realm sourceRealm, Realm targetRealm, VPLMIntegParamObject mappingParameters, PLMxIntegUtilityModeler modeler){
    if (null == sourceRealm)
      throw new IllegalArgumentException("invalid source realm");
    if (null == targetRealm)
      throw new IllegalArgumentException("invalid target realm");
    if (sourceRealm == targetRealm)
      throw new IllegalArgumentException("invalid source and target realms - both can't be the same value");

    m_SourceRealm       = sourceRealm;
    m_TargetRealm       = targetRealm;
    m_MappingParameters = mappingParameters;
    m_UtilityModeler    = modeler;
    m_ByFromID          = new HashMap<String, ConnectionMappingBackup>();
    m_ByFromPhysicalID  = new HashMap<String, ConnectionMappingBackup>();
    m_ByToID            = new HashMap<String, ConnectionMappingBackup>();
    m_ByToPhysicalID    = new HashMap<String, ConnectionMappingBackup>();
  }

  /*
   * Method returns the mapped object of the input object.
   * @param Context
   * @param inputObj
   * @return mapped object of the input object
   * @exception VPLMIntegException
   */
  public VPLMBusObject getMappedObject(Context context, VPLMBusObject inputObj) throws VPLMIntegException {
    VPLMBusObject outputObj = null;
    // A non-existing input gives null without any lookup; a null inputObj fails here on the
    // exists() call.
    if (inputObj.exists()) {
      outputObj = VPLMxIntegrationUtilities.getMappedObjectBO(context, inputObj);
    }
    return outputObj;
  }

  /*
   * Method returns the mapped objects of the input object.
   * @param Context
   * @param inputObj
   * @return mapped objects of the input object
   * @exception VPLMIntegException
   */
  public Set<VPLMBusObject> getMappedObjects(Context context, VPLMBusObject inputObj) throws VPLMIntegException {
    // Returns null, not an empty set, when the input object does not exist, so callers must test
    // for null.
    Set<VPLMBusObject> outputObjs = null;
    if (inputObj.exists()) {
      outputObjs = VPLMxIntegrationUtilities.getMappedObjectsBO(context, inputObj);
    }
    return outputObjs;
  }

  /**
   * Immutable record of one connection's id and the logical and physical ids of its two ends; all
   * fields are set once in the constructor.
   */
  private static class ConnectionMappingBackup {
    ConnectionMappingBackup( String _backup_id, String _from_id, String _from_physical_id, String _to_id, String _to_physical_id) {
      backup_id = _backup_id;
      from_id = _from_id;
      from_physical_id = _from_physical_id;
      to_id = _to_id;
      to_physical_id = _to_physical_id;
    }
    public final String backup_id;
    public final String from_id;
    public final String from_physical_id;     // Physical-ID for 'From' object
    public final String to_id;
    public final String to_physical_id;       // Physical-ID for 'To' object
  }

  private final IVPLMSyncMappingUtility.Realm     m_SourceRealm;
  private IVPLMSyncMappingUtility.Realm     m_TargetRealm;
  private final VPLMIntegParamObject        m_MappingParameters;
  private final PLMxIntegUtilityModeler     m_UtilityModeler;

  /**
   * Four indexes over ConnectionMappingBackup records, one per id kind; both constructors create
   * them empty.
   */
  private final Map<String, ConnectionMappingBackup>  m_ByFromID;
  private final Map<String, ConnectionMappingBackup>  m_ByFromPhysicalID;
  private final Map<String, ConnectionMappingBackup>  m_ByToID;
  private final Map<String, ConnectionMappingBackup>  m_ByToPhysicalID;
}
