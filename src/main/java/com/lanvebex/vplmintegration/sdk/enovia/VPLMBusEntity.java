package com.lanvebex.vplmintegration.sdk.enovia;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Common part of the business objects and connections seen by the integration. An entity is known
 * by its id; two entities with the same id are equal. It is opened when made: its id, physical id,
 * type (and the values its subclass asks for) are read then and kept, so they are still known once
 * the entity is deleted. Every other value is read with selectables, through the platform's command
 * language, when it is asked for; a multi-valued selectable gives all its values separated by "|".
 */
public abstract class VPLMBusEntity
{
    /** Bridges the platform entities to their VPM handlers. */
    static final VPLMBusToVpmInterface TO_VPM = new VPLMBusToVpmImplementation();

    /** The separator of the values of a selectable, as the platform's dump gives them. */
    static final String SEPARATOR = "|";

    protected final Context context;
    /** "bus" or "connection": the word naming the entity in the commands. */
    final String kind;
    private final String id;
    private final String physicalId;
    /** The values read when the entity was opened, by selectable; null when it did not exist then. */
    final Map<String, String> opened;

    VPLMBusEntity(Context context, String kind, String anyId, String... selects) throws VPLMIntegException
    {
        if (anyId == null || anyId.isEmpty())
        {
            throw new VPLMIntegException("No id given for the entity");
        }
        this.context = context;
        this.kind = kind;
        List<String> read = new ArrayList<>(Arrays.asList("id", "physicalid", "type"));
        read.addAll(Arrays.asList(selects));
        this.opened = open(context, kind, anyId, read);
        this.id = opened == null ? anyId : opened.get("id");
        this.physicalId = opened == null ? anyId : opened.get("physicalid");
    }

    /** The values of single-valued selectables of the entity, read in one go; null when it does not exist. */
    private static Map<String, String> open(Context context, String kind, String anyId, List<String> selects) throws VPLMIntegException
    {
        StringBuilder command = new StringBuilder("print ").append(kind).append(" $1 select");
        List<String> args = new ArrayList<>();
        args.add(anyId);
        for (String select : selects)
        {
            args.add(select);
            command.append(" $").append(args.size());
        }
        args.add(SEPARATOR);
        command.append(" dump $").append(args.size());
        MQLCommand mql = new MQLCommand();
        if (!execute(context, mql, command.toString(), args.toArray(new String[0])))
        {
            return null;
        }
        String[] values = result(mql).split("\\|", -1);
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < selects.size(); i++)
        {
            // a selectable that gave no value (or several) shifts the others: each is then read alone
            result.put(selects.get(i), values.length == selects.size() ? values[i]
                    : mql(context, "print " + kind + " $1 select $2 dump $3", anyId, selects.get(i), SEPARATOR));
        }
        return result;
    }

    private static boolean execute(Context context, MQLCommand mql, String command, String... args) throws VPLMIntegException
    {
        try
        {
            return mql.executeCommand(context, command, args);
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    private static String result(MQLCommand mql)
    {
        return mql.getResult().replaceAll("[\\r\\n]+$", "");
    }

    /** Runs a command of the platform's language with the values bound as $1..$n. */
    static String mql(Context context, String command, String... args) throws VPLMIntegException
    {
        try
        {
            return MqlUtil.mqlCommand(context, command, args);
        }
        catch (FrameworkException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /** The lines of a query's result (one record a line), each split into its values. */
    static List<String[]> rows(String result)
    {
        List<String[]> rows = new ArrayList<>();
        for (String line : result.split("\\r?\\n"))
        {
            if (!line.isEmpty())
            {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    /** The two where clauses joined with "and"; a null or blank one is left out. */
    static String and(String where1, String where2)
    {
        if (where2 == null || where2.trim().isEmpty())
        {
            return where1;
        }
        return where1 == null || where1.trim().isEmpty() ? where2 : "(" + where1 + ") && (" + where2 + ")";
    }

    /** Runs a command on the entity, its id bound as $1; on an entity that does not exist, says so. */
    String run(String command, String... values) throws VPLMIntegException
    {
        List<String> args = new ArrayList<>();
        args.add(id);
        args.addAll(Arrays.asList(values));
        MQLCommand mql = new MQLCommand();
        if (!execute(context, mql, command, args.toArray(new String[0])))
        {
            throw new VPLMIntegException(found() ? mql.getError() : "Entity '" + id + "' does not exist");
        }
        return result(mql);
    }

    /** True when the entity exists now. */
    boolean found() throws VPLMIntegException
    {
        return execute(context, new MQLCommand(), "print " + kind + " $1 select $2 dump", id, "id");
    }

    /** The entity of the id: an object, else a connection; null when it names neither. */
    VPLMBusEntity entity(String anyId) throws VPLMIntegException
    {
        if (anyId == null || anyId.isEmpty())
        {
            return null;
        }
        VPLMBusObject object = new VPLMBusObject(context, anyId);
        if (object.opened != null)
        {
            return object;
        }
        VPLMBusConnection connection = new VPLMBusConnection(context, anyId);
        return connection.opened != null ? connection : null;
    }

    /** The selectable reaching the entity from a connection at its from end (from) or to end. */
    abstract String side(boolean from);

    public String getIdForADK()
    {
        return id;
    }

    public String getIdPhysical()
    {
        return physicalId;
    }

    public String getBasicTypeName() throws VPLMIntegException
    {
        if (opened == null)
        {
            throw new VPLMIntegException("Entity '" + id + "' does not exist");
        }
        return opened.get("type");
    }

    public abstract PLMxEntityDef getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException;

    public void setAttributeValue(String attribute, String value) throws VPLMIntegException
    {
        run("mod " + kind + " $1 $2 $3", attribute, value);
    }

    // ---- selectables ----

    /** All the values of the selectable, separated by "|"; "" when it gives none. */
    public String getSelectableValue(String select) throws VPLMIntegException
    {
        return run("print " + kind + " $1 select $2 dump $3", select, SEPARATOR);
    }

    public Map<String, String> getSelectablesValue(List<String> selects) throws VPLMIntegException
    {
        Map<String, String> values = new LinkedHashMap<>();
        for (String select : selects)
        {
            values.put(select, getSelectableValue(select));
        }
        return values;
    }

    /** The values of the selectables for each entity. */
    static <E extends VPLMBusEntity> Map<E, Map<String, String>> readSelectables(Collection<E> entities, List<String> selects) throws VPLMIntegException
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
        Collection<String> names = attributes != null ? attributes : values(getSelectableValue("attribute"));
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : names)
        {
            values.put(name, getAttributeValue(name));
        }
        return values;
    }

    static Set<String> values(String value)
    {
        Set<String> values = new LinkedHashSet<>();
        if (!value.isEmpty())
        {
            values.addAll(Arrays.asList(value.split("\\|")));
        }
        return values;
    }

    /** The interfaces of the entity, in a new set the caller may change. */
    public Set<String> getInterfaces() throws VPLMIntegException
    {
        return values(getSelectableValue("interface"));
    }

    public boolean matchWith(String where) throws VPLMIntegException
    {
        String command = kind.equals("bus") ? "temp query bus * * * where $1 select $2 dump $3" : "query connection type * where $1 select $2 dump $3";
        return !rows(mql(context, command, and("id == \"" + id + "\"", where), "id", SEPARATOR)).isEmpty();
    }

    /** True when the entity's type is kind of one of the comma separated types. */
    public boolean matchWithTypes(String types) throws VPLMIntegException
    {
        if (types == null || types.trim().isEmpty() || "*".equals(types.trim()))
        {
            return true;
        }
        return "TRUE".equalsIgnoreCase(getSelectableValue("type.kindof[" + types + "]"));
    }

    // ---- connections ----

    /**
     * The connections of the relationship types (kind of, comma separated; null for any) that match the
     * where clause, each as its id followed by the values of the selectables.
     */
    static List<String[]> queryConnections(Context context, String relationship, String where, String... selects) throws VPLMIntegException
    {
        StringBuilder command = new StringBuilder("query connection type $1 where $2 select");
        List<String> args = new ArrayList<>(Arrays.asList(relationship == null ? "*" : relationship, where, "id"));
        command.append(" $3");
        for (String select : selects)
        {
            args.add(select);
            command.append(" $").append(args.size());
        }
        args.add(SEPARATOR);
        command.append(" dump $").append(args.size());
        return rows(mql(context, command.toString(), args.toArray(new String[0])));
    }

    /** The connections of the relationship types leaving (outgoing) or reaching the entity, as queryConnections gives them. */
    List<String[]> connections(String relationship, String where, boolean outgoing, String... selects) throws VPLMIntegException
    {
        return queryConnections(context, relationship, and(side(outgoing) + ".id == \"" + id + "\"", where), selects);
    }

    public Set<VPLMBusConnection> getOutgoingConnections(String relationship, String where) throws VPLMIntegException
    {
        return wrapConnections(connections(relationship, where, true));
    }

    public Set<VPLMBusConnection> getIngoingConnections(String relationship, String where) throws VPLMIntegException
    {
        return wrapConnections(connections(relationship, where, false));
    }

    private Set<VPLMBusConnection> wrapConnections(List<String[]> rows) throws VPLMIntegException
    {
        Set<VPLMBusConnection> result = new LinkedHashSet<>();
        for (String[] row : rows)
        {
            result.add(new VPLMBusConnection(context, row[0]));
        }
        return result;
    }

    /** Connects the entity (from end) to the target (to end), with the given interfaces and attributes. */
    public VPLMBusConnection addOutgoingRelatedEntity(String relationship, VPLMBusEntity target, Collection<String> interfaces, Map<String, String> attributes) throws VPLMIntegException
    {
        return connect(relationship, this, target, interfaces, attributes);
    }

    /** Connects the source (from end) to the entity (to end), with the given interfaces and attributes. */
    public VPLMBusConnection addIngoingRelatedEntity(String relationship, VPLMBusEntity source, Collection<String> interfaces, Map<String, String> attributes) throws VPLMIntegException
    {
        return connect(relationship, source, this, interfaces, attributes);
    }

    private static VPLMBusConnection connect(String relationship, VPLMBusEntity from, VPLMBusEntity to, Collection<String> interfaces, Map<String, String> attributes)
            throws VPLMIntegException
    {
        // the command gives no id back: the new connection is the one between the two ends not there before
        String between = to.side(false) + ".id == \"" + to.id + "\"";
        Set<VPLMBusConnection> before = from.getOutgoingConnections(relationship, between);
        from.run("connect " + from.kind + " $1 relationship $2 to " + (to instanceof VPLMBusConnection ? "connection " : "") + "$3", relationship, to.id);
        Set<VPLMBusConnection> made = from.getOutgoingConnections(relationship, between);
        made.removeAll(before);
        VPLMBusConnection created = made.iterator().next();
        if (interfaces != null)
        {
            for (String itf : interfaces)
            {
                created.addInterface(itf);
            }
        }
        if (attributes != null)
        {
            created.setAttributesValue(attributes);
        }
        return created;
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
        for (String[] row : connections(relationship, other.side(!outgoing) + ".id == \"" + other.id + "\"", outgoing))
        {
            mql(context, "delete connection $1", row[0]);
            if (other instanceof VPLMBusObject)
            {
                disconnected.add((VPLMBusObject) other);
            }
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
