package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;

/**
 * A connection seen by the integration (an EBOM, a Part Specification, a VPM instance...). The
 * foreside is the to end (the child), the backside the from end (the parent); an end may be an
 * object or another connection. The ends are those the connection had when it was opened (or was
 * given since by setForesideEntity): they are still known once the connection is deleted.
 */
public class VPLMBusConnection extends VPLMBusEntity
{
    public VPLMBusConnection(Context context, String id) throws VPLMIntegException
    {
        super(context, "connection", id, "from.id", "to.id");
    }

    public VPLMBusConnection(Context context, INavBusConnection navConnection) throws VPLMIntegException, CommonWebException
    {
        this(context, navConnection.getOxid().getPhysicalid());
    }

    public VPLMBusConnection(Context context, Relationship relationship) throws VPLMIntegException
    {
        this(context, relationship.getName());
    }

    /** The connection of a VPM instance entity. */
    public VPLMBusConnection(Context context, PLMxEntityDef vpmInstance, int unused) throws VPLMIntegException
    {
        this(context, TO_VPM.getEnoviaPhysicalIdFromVpmEntity(context, vpmInstance));
    }

    @Override
    String side(boolean from)
    {
        return from ? "fromrel" : "torel";
    }

    /** The connections of the relationship type (kind of it too; null for any) that match the where clause. */
    public static Set<VPLMBusConnection> findConnections(Context context, String type, String where, Boolean expandType) throws VPLMIntegException
    {
        Set<VPLMBusConnection> result = new LinkedHashSet<>();
        for (String[] row : queryConnections(context, type, where, "type"))
        {
            if (type == null || !Boolean.FALSE.equals(expandType) || Arrays.asList(type.split("\\s*,\\s*")).contains(row[1]))
            {
                result.add(new VPLMBusConnection(context, row[0]));
            }
        }
        return result;
    }

    public static Map<VPLMBusConnection, PLMxRefInstanceEntity> getHandlersForVPM(Context context, PLMCoreModelerSession session, Collection<VPLMBusConnection> connections) throws VPLMIntegException
    {
        Map<VPLMBusConnection, PLMxRefInstanceEntity> result = new LinkedHashMap<>();
        for (Map.Entry<VPLMBusConnection, PLMxEntityDef> entry : TO_VPM.getVpmEntitiesFromEnoviaConnections(context, session, connections).entrySet())
        {
            if (entry.getValue() instanceof PLMxRefInstanceEntity)
            {
                result.put(entry.getKey(), (PLMxRefInstanceEntity) entry.getValue());
            }
        }
        return result;
    }

    public static Map<VPLMBusConnection, Map<String, String>> getSelectablesValue(Context context, Collection<VPLMBusConnection> connections, List<String> selects) throws VPLMIntegException
    {
        return readSelectables(connections, selects);
    }

    // ---- handlers ----

    public Relationship getHandlerForADK()
    {
        return new Relationship(getIdForADK());
    }

    @Override
    public PLMxEntityDef getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
    {
        return TO_VPM.getVpmEntitiesFromEnoviaConnections(context, session, Collections.singleton(this)).get(this);
    }

    public String getIdForVPM(PLMCoreModelerSession session) throws VPLMIntegException
    {
        return TO_VPM.getVpmIdsFromEnoviaConnections(context, session, Collections.singleton(this)).get(this);
    }

    // ---- ends ----

    private String end(String select) throws VPLMIntegException
    {
        if (opened == null)
        {
            throw new VPLMIntegException("Entity '" + getIdForADK() + "' does not exist");
        }
        return opened.get(select);
    }

    public VPLMBusEntity getForesideEntity() throws VPLMIntegException
    {
        return entity(end("to.id"));
    }

    public VPLMBusEntity getBacksideEntity() throws VPLMIntegException
    {
        return entity(end("from.id"));
    }

    /** The object at the to end; null when that end is a connection. */
    public VPLMBusObject getForesideObject() throws VPLMIntegException
    {
        VPLMBusEntity end = getForesideEntity();
        return end instanceof VPLMBusObject ? (VPLMBusObject) end : null;
    }

    /** The object at the from end; null when that end is a connection. */
    public VPLMBusObject getBacksideObject() throws VPLMIntegException
    {
        VPLMBusEntity end = getBacksideEntity();
        return end instanceof VPLMBusObject ? (VPLMBusObject) end : null;
    }

    /** The connection at the to end; null when that end is an object. */
    public VPLMBusConnection getForesideConnection() throws VPLMIntegException
    {
        VPLMBusEntity end = getForesideEntity();
        return end instanceof VPLMBusConnection ? (VPLMBusConnection) end : null;
    }

    /** The connection at the from end; null when that end is an object. */
    public VPLMBusConnection getBacksideConnection() throws VPLMIntegException
    {
        VPLMBusEntity end = getBacksideEntity();
        return end instanceof VPLMBusConnection ? (VPLMBusConnection) end : null;
    }

    /** Moves the to end of the connection onto the entity. */
    public void setForesideEntity(VPLMBusEntity foreside) throws VPLMIntegException
    {
        run("mod connection $1 to " + (foreside instanceof VPLMBusConnection ? "connection " : "") + "$2", foreside.getIdForADK());
        opened.put("to.id", foreside.getIdForADK());
    }

    // ---- related connections ----

    /**
     * The connections at the other end of the connections of the relationship types (kind of,
     * comma separated; null for any) leaving this connection, each with its backside object. The
     * where clause applies to the connections leading to them, the type filter to the related
     * connection's type, relatedWhere to the related connection.
     */
    public Map<VPLMBusConnection, VPLMBusObject> getOutgoingRelatedConnections(String relationship, String where, String typeFilter, String relatedWhere) throws VPLMIntegException
    {
        return relatedConnections(relationship, where, typeFilter, relatedWhere, true);
    }

    public Map<VPLMBusConnection, VPLMBusObject> getIngoingRelatedConnections(String relationship, String where, String typeFilter, String relatedWhere) throws VPLMIntegException
    {
        return relatedConnections(relationship, where, typeFilter, relatedWhere, false);
    }

    private Map<VPLMBusConnection, VPLMBusObject> relatedConnections(String relationship, String where, String typeFilter, String relatedWhere, boolean outgoing) throws VPLMIntegException
    {
        String end = outgoing ? "torel" : "fromrel";
        String clause = typeFilter == null || typeFilter.trim().isEmpty() || "*".equals(typeFilter.trim()) ? where
                : and(where, end + ".type.kindof[" + typeFilter + "] == TRUE");
        Map<VPLMBusConnection, VPLMBusObject> result = new LinkedHashMap<>();
        for (String[] row : connections(relationship, clause, outgoing, end + ".id"))
        {
            VPLMBusConnection related = row.length > 1 && !row[1].isEmpty() ? new VPLMBusConnection(context, row[1]) : null;
            if (related != null && related.opened != null && (relatedWhere == null || related.matchWith(relatedWhere)))
            {
                result.put(related, related.getBacksideObject());
            }
        }
        return result;
    }

    // ---- values and interfaces ----

    public void setAttributesValue(Map<String, String> attributes) throws VPLMIntegException
    {
        for (Map.Entry<String, String> attribute : attributes.entrySet())
        {
            setAttributeValue(attribute.getKey(), attribute.getValue());
        }
    }

    public void addInterface(String itf) throws VPLMIntegException
    {
        run("mod connection $1 add interface $2", itf);
    }

    public void removeInterface(String itf) throws VPLMIntegException
    {
        run("mod connection $1 remove interface $2", itf);
    }

    /** True when the connection carries one of the comma separated interfaces. */
    public boolean matchWithInterfaces(String interfaces) throws VPLMIntegException
    {
        Set<String> carried = getInterfaces();
        for (String itf : interfaces.split(","))
        {
            if (carried.contains(itf.trim()))
            {
                return true;
            }
        }
        return false;
    }

    public void delete() throws VPLMIntegException
    {
        run("delete connection $1");
    }

    @Override
    public String toString()
    {
        return opened == null ? getIdForADK() : opened.get("type") + " " + getIdForADK();
    }
}
