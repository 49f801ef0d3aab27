package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.Select;
import matrix.db.Store;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Common part of the business objects and connections seen by the integration. An entity is known
 * by its id; two entities with the same id are equal. Values are read with selectables and written
 * through the platform's object and connection handlers.
 */
public abstract class VPLMBusEntity
{
	/** Bridges the platform entities to their VPM handlers. */
	static final VPLMBusToVpmInterface TO_VPM = new VPLMBusToVpmImplementation();

	protected final Context context;
	private final String id;
	private final String physicalId;

	VPLMBusEntity(Context context, String anyId) throws VPLMIntegException
	{
		if (anyId == null || anyId.isEmpty())
		{
			throw new VPLMIntegException("No id given for the entity");
		}
		this.context = context;
		Store.Elem element = Store.db().find(anyId);
		this.id = element == null ? anyId : element.id;
		this.physicalId = element == null ? anyId : element.physicalid;
	}

	/** The element of the database, or null when it does not exist (any more). */
	Store.Elem find()
	{
		return Store.db().find(id);
	}

	Store.Elem element() throws VPLMIntegException
	{
		Store.Elem element = find();
		if (element == null)
		{
			throw new VPLMIntegException("Entity '" + id + "' does not exist");
		}
		return element;
	}

	public String getIdForADK()
	{
		return id;
	}

	public String getIdPhysical()
	{
		return physicalId;
	}

	public String getBasicTypeName()
	{
		Store.Elem element = find();
		return element == null ? "" : element.type;
	}

	public abstract PLMxEntityDef getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException;

	public abstract void setAttributeValue(String attribute, String value) throws VPLMIntegException;

	public abstract void delete() throws VPLMIntegException;

	// ---- selectables ----

	public String getSelectableValue(String select) throws VPLMIntegException
	{
		return Select.value(context, element(), select);
	}

	public Map<String, String> getSelectablesValue(List<String> selects) throws VPLMIntegException
	{
		Store.Elem element = element();
		Map<String, String> values = new LinkedHashMap<>();
		for (String select : selects)
		{
			values.put(select, Select.value(context, element, select));
		}
		return values;
	}

	/** The values of the selectables for each entity, read in one go. */
	static <E extends VPLMBusEntity> Map<E, Map<String, String>> readSelectables(Context context, Collection<E> entities, List<String> selects) throws VPLMIntegException
	{
		Map<E, Map<String, String>> result = new LinkedHashMap<>();
		if (entities != null)
		{
			for (E entity : entities)
			{
				result.put(entity, entity.getSelectablesValue(selects));
			}
		}
		return result;
	}

	public static Date getSelectableValueAsDate(Context context, String value) throws VPLMIntegException
	{
		if (value == null || value.isEmpty())
		{
			return null;
		}
		try
		{
			return DateFormatUtil.initDateFormat(context).parse(value);
		}
		catch (ParseException | MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public String getAttributeValue(String attribute) throws VPLMIntegException
	{
		return getSelectableValue("attribute[" + attribute + "]");
	}

	/** The values of the given attributes, or of all the attributes of the entity when null. */
	public Map<String, String> getAttributesValue(List<String> attributes) throws VPLMIntegException
	{
		Store.Elem element = element();
		Collection<String> names = attributes;
		if (names == null)
		{
			Set<String> all = new LinkedHashSet<>(element.attrs.keySet());
			all.addAll(Store.db().attributesOf(element.type));
			for (String itf : element.interfaces)
			{
				all.addAll(Store.db().attributesOf(itf));
			}
			names = all;
		}
		Map<String, String> values = new LinkedHashMap<>();
		for (String name : names)
		{
			values.put(name, Select.value(context, element, "attribute[" + name + "]"));
		}
		return values;
	}

	/** The interfaces of the entity, in a new set the caller may change. */
	public Set<String> getInterfaces() throws VPLMIntegException
	{
		return new LinkedHashSet<>(Select.values(context, element(), "interface"));
	}

	public boolean matchWith(String where) throws VPLMIntegException
	{
		return Select.matches(context, element(), where);
	}

	/** True when the entity's type is kind of one of the comma separated types. */
	public boolean matchWithTypes(String types) throws VPLMIntegException
	{
		return isKindOf(element().type, types);
	}

	static boolean isKindOf(String type, String types)
	{
		if (types == null || types.trim().isEmpty() || "*".equals(types.trim()))
		{
			return true;
		}
		for (String kind : types.split(","))
		{
			if (Store.db().isKindOf(type, kind.trim()))
			{
				return true;
			}
		}
		return false;
	}

	// ---- connections ----

	/** The connections of the relationship types (kind of, comma separated) leaving or reaching the entity. */
	List<Store.Conn> connections(String relationship, String where, boolean outgoing) throws VPLMIntegException
	{
		Store.Elem element = element();
		List<Store.Conn> result = new ArrayList<>();
		for (Store.Conn connection : Store.db().connections(element.id, outgoing))
		{
			if (isKindOf(connection.type, relationship) && (where == null || Select.matches(context, connection, where)))
			{
				result.add(connection);
			}
		}
		return result;
	}

	static VPLMBusEntity wrap(Context context, Store.Elem element) throws VPLMIntegException
	{
		if (element == null)
		{
			return null;
		}
		return element.isObject() ? new VPLMBusObject(context, element.id) : new VPLMBusConnection(context, element.id);
	}

	public Set<VPLMBusConnection> getOutgoingConnections(String relationship, String where) throws VPLMIntegException
	{
		return wrapConnections(connections(relationship, where, true));
	}

	public Set<VPLMBusConnection> getIngoingConnections(String relationship, String where) throws VPLMIntegException
	{
		return wrapConnections(connections(relationship, where, false));
	}

	private Set<VPLMBusConnection> wrapConnections(List<Store.Conn> connections) throws VPLMIntegException
	{
		Set<VPLMBusConnection> result = new LinkedHashSet<>();
		for (Store.Conn connection : connections)
		{
			result.add(new VPLMBusConnection(context, connection.id));
		}
		return result;
	}

	/** Connects the entity (from end) to the target (to end), with the given interfaces and attributes. */
	public VPLMBusConnection addOutgoingRelatedEntity(String relationship, VPLMBusEntity target, Collection<String> interfaces, Map<String, String> attributes) throws VPLMIntegException
	{
		return connect(relationship, true, target, interfaces, attributes);
	}

	/** Connects the source (from end) to the entity (to end), with the given interfaces and attributes. */
	public VPLMBusConnection addIngoingRelatedEntity(String relationship, VPLMBusEntity source, Collection<String> interfaces, Map<String, String> attributes) throws VPLMIntegException
	{
		return connect(relationship, false, source, interfaces, attributes);
	}

	private VPLMBusConnection connect(String relationship, boolean isFrom, VPLMBusEntity other, Collection<String> interfaces, Map<String, String> attributes) throws VPLMIntegException
	{
		Store.Elem me = element();
		Store.Elem end = other.element();
		RelationshipType type = new RelationshipType(relationship);
		try
		{
			Relationship created;
			if (!me.isObject())
			{
				created = new Relationship(me.id).connect(context, type, isFrom, end.id);
			}
			else if (!end.isObject())
			{
				created = new Relationship(end.id).connect(context, type, !isFrom, me.id);
			}
			else
			{
				created = new BusinessObject(me.id).connect(context, type, isFrom, new BusinessObject(end.id));
			}
			if (interfaces != null)
			{
				for (String itf : interfaces)
				{
					created.addInterface(context, itf);
				}
			}
			if (attributes != null)
			{
				for (Map.Entry<String, String> attribute : attributes.entrySet())
				{
					created.setAttributeValue(context, attribute.getKey(), attribute.getValue());
				}
			}
			return new VPLMBusConnection(context, created.getName());
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Deletes the connections of the relationship from the entity to the target; gives the objects
	 * that were disconnected (the target when it is an object and was connected).
	 */
	public Set<VPLMBusObject> removeOutgoingRelatedEntity(String relationship, VPLMBusEntity target) throws VPLMIntegException
	{
		return disconnect(relationship, true, target);
	}

	/** Deletes the connections of the relationship from the source to the entity. */
	public Set<VPLMBusObject> removeIngoingRelatedEntity(String relationship, VPLMBusEntity source) throws VPLMIntegException
	{
		return disconnect(relationship, false, source);
	}

	private Set<VPLMBusObject> disconnect(String relationship, boolean outgoing, VPLMBusEntity other) throws VPLMIntegException
	{
		Set<VPLMBusObject> disconnected = new LinkedHashSet<>();
		try
		{
			for (Store.Conn connection : connections(relationship, null, outgoing))
			{
				if (Objects.equals(outgoing ? connection.to : connection.from, other.getIdForADK()))
				{
					new Relationship(connection.id).remove(context);
					if (other instanceof VPLMBusObject)
					{
						disconnected.add((VPLMBusObject) other);
					}
				}
			}
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
		return disconnected;
	}

	// ---- identity ----

	@Override
	public boolean equals(Object other)
	{
		return other instanceof VPLMBusEntity && id.equals(((VPLMBusEntity) other).id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
}
