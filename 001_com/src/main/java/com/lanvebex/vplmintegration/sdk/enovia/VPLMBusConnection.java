package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.Select;
import matrix.db.Store;
import matrix.util.MatrixException;

/**
 * A connection seen by the integration (an EBOM, a Part Specification, a VPM instance...). The
 * foreside is the to end (the child), the backside the from end (the parent); an end may be an
 * object or another connection.
 */
public class VPLMBusConnection extends VPLMBusEntity
{
	public VPLMBusConnection(Context context, String id) throws VPLMIntegException
	{
		super(context, id);
	}

	public VPLMBusConnection(Context context, INavBusConnection navConnection) throws VPLMIntegException, CommonWebException
	{
		super(context, navConnection.getOxid().getPhysicalid());
	}

	public VPLMBusConnection(Context context, Relationship relationship) throws VPLMIntegException
	{
		super(context, relationship.getName());
	}

	/** The connection of a VPM instance entity. */
	public VPLMBusConnection(Context context, PLMxEntityDef vpmInstance) throws VPLMIntegException
	{
		super(context, TO_VPM.getEnoviaPhysicalIdFromVpmEntity(context, vpmInstance));
	}

	public VPLMBusConnection(Context context, PLMxEntityDef vpmInstance, int unused) throws VPLMIntegException
	{
		this(context, vpmInstance);
	}

	Store.Conn connection() throws VPLMIntegException
	{
		Store.Elem element = element();
		if (element.isObject())
		{
			throw new VPLMIntegException("'" + getIdForADK() + "' is not a connection");
		}
		return (Store.Conn) element;
	}

	/** The connections of the relationship type (kind of it too; null for any) that match the where clause. */
	public static Set<VPLMBusConnection> findConnections(Context context, String type, String where, Boolean expandType) throws VPLMIntegException
	{
		Set<VPLMBusConnection> result = new LinkedHashSet<>();
		for (Store.Conn connection : Store.db().connections())
		{
			boolean typeMatches = type == null || (Boolean.FALSE.equals(expandType) ? type.equals(connection.type) : isKindOf(connection.type, type));
			if (typeMatches && (where == null || Select.matches(context, connection, where)))
			{
				result.add(new VPLMBusConnection(context, connection.id));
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
		return readSelectables(context, connections, selects);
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

	public VPLMBusEntity getForesideEntity() throws VPLMIntegException
	{
		return wrap(context, Store.db().find(connection().to));
	}

	public VPLMBusEntity getBacksideEntity() throws VPLMIntegException
	{
		return wrap(context, Store.db().find(connection().from));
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
		try
		{
			getHandlerForADK().setTo(context, foreside.element().id);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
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
		Map<VPLMBusConnection, VPLMBusObject> result = new LinkedHashMap<>();
		for (Store.Conn connection : connections(relationship, where, outgoing))
		{
			Store.Conn related = Store.db().conn(outgoing ? connection.to : connection.from);
			if (related != null && isKindOf(related.type, typeFilter) && (relatedWhere == null || Select.matches(context, related, relatedWhere)))
			{
				VPLMBusConnection relatedConnection = new VPLMBusConnection(context, related.id);
				result.put(relatedConnection, relatedConnection.getBacksideObject());
			}
		}
		return result;
	}

	// ---- values and interfaces ----

	@Override
	public void setAttributeValue(String attribute, String value) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setAttributeValue(context, attribute, value);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void setAttributesValue(Map<String, String> attributes) throws VPLMIntegException
	{
		for (Map.Entry<String, String> attribute : attributes.entrySet())
		{
			setAttributeValue(attribute.getKey(), attribute.getValue());
		}
	}

	public void addInterface(String itf) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().addInterface(context, itf);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void removeInterface(String itf) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().removeInterface(context, itf);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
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

	@Override
	public void delete() throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().remove(context);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	@Override
	public String toString()
	{
		Store.Elem element = find();
		return element == null ? String.valueOf(getIdForADK()) : element.type + " " + element.id;
	}
}
