/*
 * Wraps one platform business object for the integration. Each constructor first works out an id,
 * from an id, a physical id, a type, name and revision, a navigation object, a platform object or
 * a VPM entity, and hands it to the base class, which opens the object with the "bus" kind. Reads
 * and changes mostly go through the base's selectable and command helpers with the object's id
 * bound as $1. Queries, auto-naming and creation are static; related objects come from connection
 * queries on the from or to end. New revisions come from the policy's sequences and the platform
 * object handler.
 */
package com.lanvebex.vplmintegration.sdk.enovia;

import com.calnera.apps.domain.DomainObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * A business object seen by the integration (a Part, a VPM reference, a representation...).
 */
public class VPLMBusObject extends VPLMBusEntity
{
    /**
     * The object need not exist: the base then keeps the given id as both id and physical id, and
     * its opened values stay null.
     */
    public VPLMBusObject(Context context, String id) throws VPLMIntegException
    {
        super(context, "bus", id);
    }

    /** The object of the id when there is one, else the object of the physical id. */
    public VPLMBusObject(Context context, String physicalId, String id) throws VPLMIntegException
    {
        // A throwaway object is opened on id only to test that it exists. When id is null, empty
        // or names nothing, the physical id is opened instead, so an existing id costs two opens.
        super(context, "bus", id != null && !id.isEmpty() && new VPLMBusObject(context, id).opened != null ? id : physicalId);
    }

    /** The object of this type, name and revision (and vault when given); it must exist. */
    public VPLMBusObject(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
    {
        // findId throws when no object matches, so this constructor never gives an unopened
        // object.
        super(context, "bus", findId(context, type, name, revision, vault));
    }

    public VPLMBusObject(Context context, INavBusObject navObject) throws VPLMIntegException, CommonWebException
    {
        // The physical id of the navigation object's oxid is opened. Reading it may throw
        // CommonWebException, which is passed on unchanged.
        super(context, "bus", navObject.getOxid().getPhysicalid());
    }

    public VPLMBusObject(Context context, BusinessObject businessObject) throws VPLMIntegException
    {
        super(context, "bus", businessObject.getObjectId());
    }

    /** The object of a VPM entity. */
    public VPLMBusObject(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException
    {
        // The bridge turns the VPM entity into its physical id, which the base then opens like any
        // other id.
        super(context, "bus", TO_VPM.getEnoviaPhysicalIdFromVpmEntity(context, vpmEntity));
    }

    public VPLMBusObject(Context context, PLMxEntityDef vpmEntity, int unused) throws VPLMIntegException
    {
        this(context, vpmEntity);
    }

    /**
     * Prints the id and vault of the exact type, name and revision. With "id1|vaultA", a null
     * vault or "vaultA" gives "id1", while "vaultB", or a failed print, ends in the does-not-exist
     * exception.
     */
    private static String findId(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
    {
        MQLCommand mql = new MQLCommand();
        try
        {
            if (mql.executeCommand(context, "print bus $1 $2 $3 select $4 $5 dump $6", type, name, revision, "id", "vault", SEPARATOR))
            {
                // The trim drops the trailing line break. The split with limit -1 keeps an empty
                // vault as values[1], so the index stays valid.
                String[] values = mql.getResult().trim().split("\\|", -1);
                if (vault == null || vault.equals(values[1]))
                {
                    return values[0];
                }
            }
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
        throw new VPLMIntegException("Business object '" + type + " " + name + " " + revision + "' does not exist");
    }

    /**
     * For an object the connection selectables are plainly from and to.
     */
    @Override
    String side(boolean from)
    {
        return from ? "from" : "to";
    }

    // ---- finding and creating ----

    /**
     * The objects of the type (kind of it too when expandType), name, revision and vault that match
     * the where clause. A null (or "*") criterion matches anything; names and revisions may hold "*".
     */
    public static Set<VPLMBusObject> findObjects(Context context, String type, String name, String revision, String vault, String where, boolean expandType) throws VPLMIntegException
    {
        // Null criteria become "*". Type, name and revision are always bound as $1 to $3, and the
        // optional vault and where take the next numbers.
        List<String> args = new ArrayList<>(Arrays.asList(type == null ? "*" : type, name == null ? "*" : name, revision == null ? "*" : revision));
        StringBuilder command = new StringBuilder("temp query bus $1 $2 $3");
        if (vault != null)
        {
            args.add(vault);
            command.append(" vault $").append(args.size());
        }
        if (where != null)
        {
            args.add(where);
            command.append(" where $").append(args.size());
        }
        // The select and dump placeholders are numbered after what was added. With vault and where
        // there are five args, so this gives select $6 dump $7, and "id" and the separator are
        // then added as the sixth and seventh.
        command.append(expandType ? " expandtype" : "").append(" select $").append(args.size() + 1).append(" dump $").append(args.size() + 2);
        args.add("id");
        args.add(SEPARATOR);
        Set<VPLMBusObject> result = new LinkedHashSet<>();
        // Without expandType and with a type list, a row is kept only when its type equals one of
        // the comma-separated types, spaces around commas ignored. With "Part, Document", a row of
        // "Part" is kept and one of a subtype is not. The id is the row's last value.
        for (String[] row : rows(mql(context, command.toString(), args.toArray(new String[0]))))
        {
            // each line is type|name|revision|id
            if (expandType || type == null || "*".equals(type) || Arrays.asList(type.split("\\s*,\\s*")).contains(row[0]))
            {
                result.add(new VPLMBusObject(context, row[row.length - 1]));
            }
        }
        return result;
    }

    /**
     * Creates an object. With autoName the name is the next free one of the series (the series text
     * followed by a number); otherwise it is the given name. A null revision is the first one of the
     * policy.
     */
    public static VPLMBusObject createNew(Context context, String policy, String type, String name, String series, String vault, String revision, boolean autoName) throws VPLMIntegException
    {
        try
        {
            // With autoName the given name is ignored. A null revision asks the policy for its
            // first in sequence, and a null vault takes the context's vault.
            String objectName = autoName ? nextAutoName(context, series) : name;
            String objectRevision = revision != null ? revision : new Policy(policy).getFirstInSequence(context);
            BusinessObject created = new BusinessObject(type, objectName, objectRevision, vault != null ? vault : context.getVault());
            created.create(context, policy);
            // The new object is reopened by its id so the base reads and keeps its id, physical id
            // and type.
            return new VPLMBusObject(context, created.getObjectId());
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Scans every object named with the prefix and keeps the largest all-digit suffix plus one,
     * starting from 1. With series "P-", names "P-00000007" and "P-x" give "P-00000008", and no
     * match gives "P-00000001". %08d pads to at least eight digits.
     */
    private static String nextAutoName(Context context, String series) throws VPLMIntegException
    {
        String prefix = series == null ? "" : series;
        int number = 1;
        for (String[] row : rows(mql(context, "temp query bus $1 $2 $3 select $4 dump $5", "*", prefix + "*", "*", "name", SEPARATOR)))
        {
            String name = row[row.length - 1];
            if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+"))
            {
                number = Math.max(number, Integer.parseInt(name.substring(prefix.length())) + 1);
            }
        }
        return prefix + String.format("%08d", number);
    }

    /**
     * The whole collection goes to the bridge in one call.
     */
    public static Map<VPLMBusObject, PLMxEntityDef> getHandlersForVPM(Context context, PLMCoreModelerSession session, Collection<VPLMBusObject> objects) throws VPLMIntegException
    {
        return TO_VPM.getVpmEntitiesFromEnoviaObjects(context, session, objects);
    }

    /**
     * The selectables are read object by object, one command per object and selectable.
     */
    public static Map<VPLMBusObject, Map<String, String>> getSelectablesValue(Context context, Collection<VPLMBusObject> objects, List<String> selects) throws VPLMIntegException
    {
        return readSelectables(objects, selects);
    }

    // ---- handlers ----

    public DomainObject getHandlerForADK()
    {
        // A new DomainObject on the ADK id is made on each call.
        return new DomainObject(getIdForADK());
    }

    @Override
    public PLMxEntityDef getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
    {
        // A one-element collection goes through the bridge, and the map lookup gives null when the
        // bridge left this object out.
        return TO_VPM.getVpmEntitiesFromEnoviaObjects(context, session, Collections.singleton(this)).get(this);
    }

    public String getIdForVPM(PLMCoreModelerSession session) throws VPLMIntegException
    {
        return TO_VPM.getVpmIdsFromEnoviaObjects(context, session, Collections.singleton(this)).get(this);
    }

    // ---- basics ----

    public boolean exists() throws VPLMIntegException
    {
        // Asks the platform now, unlike opened, which tells whether the object existed when this
        // wrapper was made.
        return found();
    }

    public String getRevision() throws VPLMIntegException
    {
        return getSelectableValue("revision");
    }

    public String getStateCurrentValue() throws VPLMIntegException
    {
        return getSelectableValue("current");
    }

    public Policy getPolicy() throws VPLMIntegException
    {
        // The policy name is read now, so a policy changed after opening is seen.
        return new Policy(getSelectableValue("policy"));
    }

    public boolean checkAccess(short access) throws VPLMIntegException
    {
        try
        {
            return getHandlerForADK().checkAccess(context, access);
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * A null list makes the base list all the object's attributes through the "attribute"
     * selectable, then read each one.
     */
    public Map<String, String> getAttributeMap() throws VPLMIntegException
    {
        return getAttributesValue(null);
    }

    public void setBasicName(String name) throws VPLMIntegException
    {
        // Like the other setters below, run binds the id as $1. On failure it throws the
        // platform's error, or says the object does not exist.
        run("mod bus $1 name $2", name);
    }

    public void setBasicDescription(String description) throws VPLMIntegException
    {
        run("mod bus $1 description $2", description);
    }

    public void setBasicOwnerName(String owner) throws VPLMIntegException
    {
        run("mod bus $1 owner $2", owner);
    }

    public void setBasicOrganizationName(String organization) throws VPLMIntegException
    {
        run("mod bus $1 organization $2", organization);
    }

    public void setBasicProjectName(String project) throws VPLMIntegException
    {
        run("mod bus $1 project $2", project);
    }

    public void promote() throws VPLMIntegException
    {
        try
        {
            getHandlerForADK().promote(context);
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    public void delete() throws VPLMIntegException
    {
        // After deletion the id, physical id and type are still given from the values read when
        // the object was opened.
        run("delete bus $1");
    }

    /** Deletes the connections of the object, then the object. */
    public void disconnectAndDelete() throws VPLMIntegException
    {
        // A null relationship queries every type. Outgoing rows are joined with incoming ones, and
        // each row's first value is the connection id; the object is deleted only once all of them
        // are gone.
        List<String[]> connections = connections(null, null, true);
        connections.addAll(connections(null, null, false));
        for (String[] connection : connections)
        {
            mql(context, "delete connection $1", connection[0]);
        }
        delete();
    }

    /** Connects the object to the target; isFrom tells that this object is the from end. */
    public Relationship connect(String relationship, boolean isFrom, VPLMBusObject target) throws VPLMIntegException
    {
        // With isFrom false the target is the from end and this object the to end. No interfaces
        // or attributes are added, and the new connection's ADK handler is returned.
        VPLMBusConnection connection = isFrom ? addOutgoingRelatedEntity(relationship, target, null, null) : addIngoingRelatedEntity(relationship, target, null, null);
        return connection.getHandlerForADK();
    }

    // ---- related objects ----

    /**
     * The objects at the other end of the connections of the relationship types (kind of, comma
     * separated; null for any) leaving the object, each with the connections leading to it. The
     * where clause applies to the connections, the type filter to the related object's type,
     * objectWhere to the related object.
     */
    public Map<VPLMBusObject, Set<VPLMBusConnection>> getOutgoingRelatedObjects(String relationship, String where, String typeFilter, String objectWhere) throws VPLMIntegException
    {
        // A fresh insertion-ordered map is filled, so results follow the query's row order.
        return relatedObjects(relationship, where, typeFilter, objectWhere, true, new LinkedHashMap<>());
    }

    public Map<VPLMBusObject, Set<VPLMBusConnection>> getIngoingRelatedObjects(String relationship, String where, String typeFilter, String objectWhere) throws VPLMIntegException
    {
        return relatedObjects(relationship, where, typeFilter, objectWhere, false, new LinkedHashMap<>());
    }

    public Map<VPLMBusObject, Set<VPLMBusConnection>> getAllRelatedObjects(String relationship, String where, String typeFilter, String objectWhere) throws VPLMIntegException
    {
        // Both directions fill one map, so an object reached both ways holds the connections of
        // both.
        Map<VPLMBusObject, Set<VPLMBusConnection>> result = relatedObjects(relationship, where, typeFilter, objectWhere, true, new LinkedHashMap<>());
        return relatedObjects(relationship, where, typeFilter, objectWhere, false, result);
    }

    private Map<VPLMBusObject, Set<VPLMBusConnection>> relatedObjects(String relationship, String where, String typeFilter, String objectWhere, boolean outgoing,
            Map<VPLMBusObject, Set<VPLMBusConnection>> result) throws VPLMIntegException
    {
        // Going out, the related object sits at the to end of each connection; coming in, at the
        // from end.
        String end = outgoing ? "to" : "from";
        // A blank or "*" type filter leaves the connection clause as given. Otherwise a kindof
        // test on the related end is joined to it, and and() copes with a null where.
        String clause = typeFilter == null || typeFilter.trim().isEmpty() || "*".equals(typeFilter.trim()) ? where
                : and(where, end + ".type.kindof[" + typeFilter + "] == TRUE");
        // Each row holds the connection id, then the related end's id.
        for (String[] row : connections(relationship, clause, outgoing, end + ".id"))
        {
            // A related id that names no existing object leaves opened null, and that row is
            // skipped. objectWhere costs one more query per related object.
            VPLMBusObject related = row.length > 1 ? new VPLMBusObject(context, row[1]) : null;
            if (related != null && related.opened != null && (objectWhere == null || related.matchWith(objectWhere)))
            {
                // Connections are grouped per related object, and objects are equal by id, so
                // repeated rows of the same object share one set.
                result.computeIfAbsent(related, k -> new LinkedHashSet<>()).add(new VPLMBusConnection(context, row[0]));
            }
        }
        return result;
    }

    // ---- revisions ----

    private VPLMBusObject revision(String select) throws VPLMIntegException
    {
        // Reads first.id, last.id, next.id or previous.id; an empty value means there is no such
        // revision, and null is given.
        String revisionId = getSelectableValue(select + ".id");
        return revisionId.isEmpty() ? null : new VPLMBusObject(context, revisionId);
    }

    public VPLMBusObject getRevisionFirstObject() throws VPLMIntegException
    {
        return revision("first");
    }

    public VPLMBusObject getRevisionLastObject() throws VPLMIntegException
    {
        return revision("last");
    }

    public VPLMBusObject getRevisionNextObject() throws VPLMIntegException
    {
        return revision("next");
    }

    public VPLMBusObject getRevisionPreviousObject() throws VPLMIntegException
    {
        return revision("previous");
    }

    /** The best so far minor revision of the object's major revision. */
    public VPLMBusObject getBSFMinor() throws VPLMIntegException
    {
        // Finds the objects sharing this object's majorid that are best so far, and takes the id
        // at the end of the first row. No row gives null.
        String where = "majorid == \"" + getSelectableValue("majorid") + "\" && isbestsofar == TRUE";
        List<String[]> rows = rows(mql(context, "temp query bus * * * where $1 select $2 dump $3", where, "id", SEPARATOR));
        return rows.isEmpty() ? null : new VPLMBusObject(context, rows.get(0)[rows.get(0).length - 1]);
    }

    /** The revision order read with the given selectable (majororder or minororder). */
    public String getRevisionSequenceNumber(String orderSelect) throws VPLMIntegException
    {
        // The order is given as text, as the dump shows it.
        return getSelectableValue(orderSelect);
    }

    /**
     * A new revision after the last one of the object's family: the next major revision, or with
     * major false the next minor one of the same major revision.
     */
    public VPLMBusObject createRevision(boolean major) throws VPLMIntegException
    {
        // The revision is always made after the last of the family, not after this object, and in
        // the last one's vault.
        VPLMBusObject last = getRevisionLastObject();
        try
        {
            BusinessObject handler = last.getHandlerForADK();
            // Major uses the handler's next sequence; minor goes through the policy's minor
            // sequence.
            String revision = major ? handler.getNextSequence(context) : last.nextMinorRevision();
            return new VPLMBusObject(context, handler.revise(context, revision, last.getSelectableValue("vault")).getObjectId());
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Splits the revision at the policy delimiter's last place and moves to the next minor. With
     * ".", minors A|B|C and revision "1.A", split is 1 and "A" has index 0, giving "1.B". "1.C",
     * an unknown minor, or no delimiter past the first character end in the exception.
     */
    private String nextMinorRevision() throws VPLMIntegException
    {
        String policy = getSelectableValue("policy");
        String delimiter = mql(context, "print policy $1 select $2 dump", policy, "delimiter");
        List<String> minors = Arrays.asList(mql(context, "print policy $1 select $2 dump $3", policy, "minorsequence", SEPARATOR).split("\\|"));
        String revision = getRevision();
        int split = revision.lastIndexOf(delimiter);
        int next = split > 0 ? minors.indexOf(revision.substring(split + delimiter.length())) + 1 : 0;
        if (next == 0 || next >= minors.size())
        {
            throw new VPLMIntegException("No minor revision after '" + revision + "' in policy '" + policy + "'");
        }
        return revision.substring(0, split + delimiter.length()) + minors.get(next);
    }

    /** A copy of the object under the name and revision (the object's revision when null), in its own family. */
    public VPLMBusObject createClone(String name, String revision, String vault, boolean copyFiles) throws VPLMIntegException
    {
        try
        {
            // A null revision keeps the object's own revision for the clone, and copyFiles is
            // handed on to the platform clone.
            BusinessObject clone = getHandlerForADK().clone(context, name, revision != null ? revision : getRevision(), vault, copyFiles);
            return new VPLMBusObject(context, clone.getObjectId());
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /** Moves the object into the revision family of the version, as its major revision of the given order. */
    public void addAsMajorRevision(String versionId, int majorOrder) throws VPLMIntegException
    {
        try
        {
            // The version id and major order go to the platform handler as they are, with its
            // MatrixException wrapped like the others here.
            getHandlerForADK().addAsMajorRevision(context, versionId, majorOrder);
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    @Override
    public String toString()
    {
        // Prints type, name and revision separated by spaces. A failed print or a platform
        // exception falls back to the bare id, so toString never throws.
        MQLCommand mql = new MQLCommand();
        try
        {
            if (mql.executeCommand(context, "print bus $1 select $2 $3 $4 dump $5", getIdForADK(), "type", "name", "revision", " "))
            {
                return mql.getResult().trim();
            }
        }
        catch (MatrixException e)
        {
            // the id tells the object
        }
        return getIdForADK();
    }
}
