/*
 * Converts between Enovia bus objects or connections and VPM entities. The id methods read type,
 * physicalid, logicalid and majorid for a whole collection in one query, convert the type to its
 * VPLM type and build a PLMQL-format identifier. The entity methods take those ids and load all
 * entities in one call through the VPLM session. These four methods switch the context application
 * to VPM and restore the previous one in a finally block. The reverse direction reads the physical
 * id from an entity's PLM identifier and wraps it as an Enovia object or connection.
 */
package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

/**
 * This implementation bridges Enovia bus types to VPM linked ones. 
 *
 */
class VPLMBusToVpmImplementation implements VPLMBusToVpmInterface
{

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmIdsFromEnoviaObjects(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
     */
    @Override
    public Map<VPLMBusObject, String> getVpmIdsFromEnoviaObjects(
            Context context, PLMCoreModelerSession vplmSession,
            Collection<VPLMBusObject> busObjects) throws VPLMIntegException
    {
        // A null collection yields an empty map rather than null, so callers can iterate without a
        // check.
        if (busObjects == null) { return new Hashtable<VPLMBusObject, String>(0); }
        // Force the application context
        String initialAppli = VPLMIntegSessionUtils.getContextApplication(context);
        VPLMIntegSessionUtils.setContextApplicationToVPM(context);
        
        try
        {
            List ids = Arrays.asList("type", "physicalid", "logicalid", "majorid");
            // All objects are read in one query, and only the keys of the returned map can appear
            // in the result.
            Map<VPLMBusObject, Map<String, String>> objectInfos = VPLMBusObject.getSelectablesValue(context, busObjects, ids);
            Map<VPLMBusObject, String> result = new Hashtable<VPLMBusObject, String>(objectInfos.size());
            for (Entry<VPLMBusObject, Map<String, String>> entry : objectInfos.entrySet())
            {
                Map<String, String> infos = entry.getValue();
                String vpmType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, infos.get("type"));
                PLMIDInterface plmid = PLMIDService.convertToPLMID(vpmType, infos.get("physicalid"), infos.get("logicalid"), infos.get("majorid"));
                // Objects whose attributes give no identifier are skipped without error, so the
                // result can have fewer entries than the input.
                if (null != plmid)
                {
                    result.put(entry.getKey(), plmid.toPLMQLFormat());
                }
            }
            return result;
        }
        finally
        {
            VPLMIntegSessionUtils.setContextApplication(context, initialAppli );
        }
    }

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmIdsFromEnoviaConnections(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
     */
    @Override
    public Map<VPLMBusConnection, String> getVpmIdsFromEnoviaConnections(
            Context context, PLMCoreModelerSession vplmSession,
            Collection<VPLMBusConnection> busConnections)
    throws VPLMIntegException
    {
        // Uses the same null handling, context switch and id building as the object variant,
        // applied to connections.
        if (busConnections == null) { return new Hashtable<VPLMBusConnection, String>(0); }
        // Force the application context
        String initialAppli = VPLMIntegSessionUtils
                .getContextApplication(context);
        VPLMIntegSessionUtils.setContextApplicationToVPM(context);

        try
        {
            List ids = Arrays.asList("type",
                    "physicalid",
                    "logicalid",
                    "majorid");
            Map<VPLMBusConnection, Map<String, String>> objectInfos = VPLMBusConnection.getSelectablesValue(
                    context, busConnections, ids);
            Map<VPLMBusConnection, String> result = new Hashtable<VPLMBusConnection, String>(
            objectInfos.size());
            for (Entry<VPLMBusConnection, Map<String, String>> entry : objectInfos
                    .entrySet())
            {
                Map<String, String> infos = entry.getValue();
                String vpmType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, infos.get("type"));
                PLMIDInterface plmid = PLMIDService.convertToPLMID(vpmType,
                        infos.get("physicalid"), 
                        infos.get("logicalid"), 
                        infos.get("majorid"));
                // Connections that give no identifier are dropped, as objects are.
                if (null != plmid)
                {
                    result.put(entry.getKey(), plmid.toPLMQLFormat());
                }
            }
            return result;
        }
        finally
        {
            VPLMIntegSessionUtils.setContextApplication(context, initialAppli);
        }
    }

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmEntitiesFromEnoviaObjects(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
     */
    @Override
    public Map<VPLMBusObject, PLMxEntityDef> getVpmEntitiesFromEnoviaObjects(
            Context context, PLMCoreModelerSession vplmSession,
            Collection<VPLMBusObject> busObjects) throws VPLMIntegException
    {
        if (busObjects == null) { return new Hashtable<VPLMBusObject, PLMxEntityDef>(0); }
        // Force the application context
        String initialAppli = VPLMIntegSessionUtils.getContextApplication(context);
        VPLMIntegSessionUtils.setContextApplicationToVPM(context);
        try
        {
            // The nested call saves and restores the application itself. It saves VPM, which was
            // already set on the line above, so the context is still VPM for the load below.
            Map<VPLMBusObject, String> plmidFromBusObject = getVpmIdsFromEnoviaObjects(context, vplmSession, busObjects);

            Collection<String> plmIDCollection = plmidFromBusObject.values();
            // Only ids that appear as keys in the returned map reach the result, so objects whose
            // entity is not returned get no entry.
            Map<String, PLMxEntityDef> entitiesMap =  VPMUtil.loadVPLMEntities(vplmSession, plmIDCollection);
            
            Map<VPLMBusObject, PLMxEntityDef> result = new Hashtable<VPLMBusObject, PLMxEntityDef>(plmidFromBusObject.size());
            
            // Each loaded entity is matched back by comparing its id with every object's id. Three
            // objects and three entities cost nine comparisons, and two objects with the same id
            // both receive the entity.
            for (Entry<String, PLMxEntityDef> entitiesToAdd : entitiesMap.entrySet())
            {
                for(Entry<VPLMBusObject,String> correspondance : plmidFromBusObject.entrySet())
                {
                    if(correspondance.getValue().equals(entitiesToAdd.getKey()))
                    {
                        result.put(correspondance.getKey(), entitiesToAdd.getValue());
                    }
                }
            }    
            
            return result;
        }
        finally
        {
            VPLMIntegSessionUtils.setContextApplication(context, initialAppli);
        }

    }

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmEntitiesFromEnoviaConnections(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
     */
    @Override
    public Map<VPLMBusConnection, PLMxEntityDef> getVpmEntitiesFromEnoviaConnections(
            Context context, PLMCoreModelerSession vplmSession,
            Collection<VPLMBusConnection> busConnections)
    throws VPLMIntegException
    {
        if (busConnections == null) { return new Hashtable<VPLMBusConnection, PLMxEntityDef>(0); }
        // Force the application context
        String initialAppli = VPLMIntegSessionUtils
                .getContextApplication(context);
        VPLMIntegSessionUtils.setContextApplicationToVPM(context);
        try
        {
            // Follows the object variant step by step: ids first, one bulk load, then a nested
            // match back to the connections.
            Map<VPLMBusConnection, String> plmidFromBusObject = 
            getVpmIdsFromEnoviaConnections(context, vplmSession, busConnections);

            Collection<String> plmIDCollection = plmidFromBusObject.values();
            Map<String, PLMxEntityDef> entitiesMap = VPMUtil.loadVPLMEntities(vplmSession, plmIDCollection);

            Map<VPLMBusConnection, PLMxEntityDef> result = new Hashtable<VPLMBusConnection, PLMxEntityDef>(plmidFromBusObject.size());

            for (Entry<String, PLMxEntityDef> entitiesToAdd : entitiesMap.entrySet())
            {
                for(Entry<VPLMBusConnection, String> correspondance : plmidFromBusObject.entrySet())
                {
                    if(correspondance.getValue().equals(entitiesToAdd.getKey()))
                    {
                        result.put(correspondance.getKey(), entitiesToAdd.getValue());
                    }
                }
            }

            return result;
        }
        finally
        {
            VPLMIntegSessionUtils
            .setContextApplication(context, initialAppli);
        }
    }

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getEnoviaPhysicalIdFromVpmEntity(matrix.db.Context, com.lanvebex.vplm.modeler.entity.PLMxEntityDef)
     */
    @Override
    public String getEnoviaPhysicalIdFromVpmEntity(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException
    {
        // A null entity gives a null id. Otherwise the physical id comes from the entity's PLM
        // identifier.
        if (vpmEntity == null) { return null; }
        return VPMUtil.getPhysicalIdFromPLMID(vpmEntity.getPLMIdentifier());
    }
    
    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getEnoviaObjectFromVpmEntity(matrix.db.Context, com.lanvebex.vplm.modeler.entity.PLMxEntityDef)
     */
    @Override
    public VPLMBusObject getEnoviaObjectFromVpmEntity(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException
    {
        String physicalID = getEnoviaPhysicalIdFromVpmEntity(context, vpmEntity);
        // The object is built straight from the physical id, with no switch of the context
        // application, unlike the collection methods.
        return new VPLMBusObject(context, physicalID);
    }

    /* (non-Javadoc)
     * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getEnoviaConnectionFromVpmEntity(matrix.db.Context, com.lanvebex.vplm.modeler.entity.PLMxEntityDef)
     */
    @Override
    public VPLMBusConnection getEnoviaConnectionFromVpmEntity(Context context,PLMxEntityDef vpmEntity) throws VPLMIntegException
    {
        String physicalID = getEnoviaPhysicalIdFromVpmEntity(context, vpmEntity);
        // Same as the object case, except that the physical id is wrapped as a connection.
        return new VPLMBusConnection(context, physicalID);
    }

}
