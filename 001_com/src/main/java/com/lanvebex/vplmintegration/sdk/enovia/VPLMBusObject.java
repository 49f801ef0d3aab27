package com.lanvebex.vplmintegration.sdk.enovia;

import com.calnera.apps.domain.DomainObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.Select;
import matrix.db.Store;
import matrix.util.MatrixException;

/**
 * A business object seen by the integration (a Part, a VPM reference, a representation...).
 */
public class VPLMBusObject extends VPLMBusEntity
{
	public VPLMBusObject(Context context, String id) throws VPLMIntegException
	{
		super(context, id);
	}

	public VPLMBusObject(Context context, String physicalId, String id) throws VPLMIntegException
	{
		super(context, id != null && Store.db().find(id) != null ? id : physicalId);
	}

	/** The object of this type, name and revision (and vault when given); it must exist. */
	public VPLMBusObject(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
	{
		super(context, findId(type, name, revision, vault));
	}

	public VPLMBusObject(Context context, INavBusObject navObject) throws VPLMIntegException, CommonWebException
	{
		super(context, navObject.getOxid().getPhysicalid());
	}

	public VPLMBusObject(Context context, BusinessObject businessObject) throws VPLMIntegException
	{
		super(context, businessObject.getObjectId());
	}

	/** The object of a VPM entity. */
	public VPLMBusObject(Context context, PLMxEntityDef vpmEntity) throws VPLMIntegException
	{
		super(context, TO_VPM.getEnoviaPhysicalIdFromVpmEntity(context, vpmEntity));
	}

	public VPLMBusObject(Context context, PLMxEntityDef vpmEntity, int unused) throws VPLMIntegException
	{
		this(context, vpmEntity);
	}

	private static String findId(String type, String name, String revision, String vault) throws VPLMIntegException
	{
		Store.Obj object = Store.db().findObj(type, name, revision);
		if (object == null || (vault != null && !vault.equals(object.vault)))
		{
			throw new VPLMIntegException("Business object '" + type + " " + name + " " + revision + "' does not exist");
		}
		return object.id;
	}

	Store.Obj object() throws VPLMIntegException
	{
		Store.Elem element = element();
		if (!element.isObject())
		{
			throw new VPLMIntegException("'" + getIdForADK() + "' is not a business object");
		}
		return (Store.Obj) element;
	}

	// ---- finding and creating ----

	/**
	 * The objects of the type (kind of it too when expandType), name, revision and vault that match
	 * the where clause. A null (or "*") criterion matches anything; names and revisions may hold "*".
	 */
	public static Set<VPLMBusObject> findObjects(Context context, String type, String name, String revision, String vault, String where, boolean expandType) throws VPLMIntegException
	{
		Set<VPLMBusObject> result = new LinkedHashSet<>();
		for (Store.Obj object : Store.db().objects())
		{
			if (typeMatches(object.type, type, expandType) && patternMatches(object.name, name) && patternMatches(object.revision, revision)
					&& patternMatches(object.vault, vault) && (where == null || Select.matches(context, object, where)))
			{
				result.add(new VPLMBusObject(context, object.id));
			}
		}
		return result;
	}

	private static boolean typeMatches(String type, String types, boolean expandType)
	{
		if (types == null || "*".equals(types.trim()))
		{
			return true;
		}
		for (String kind : types.split(","))
		{
			if (expandType ? Store.db().isKindOf(type, kind.trim()) : type.equals(kind.trim()))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean patternMatches(String value, String pattern)
	{
		if (pattern == null)
		{
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("\\*", -1))
		{
			regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
		}
		return value != null && value.matches(regex.toString());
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
			String objectName = autoName ? nextAutoName(type, series) : name;
			String objectRevision = revision != null ? revision : new Policy(policy).getFirstInSequence(context);
			String objectVault = vault != null ? vault : context.getVault();
			BusinessObject created = new BusinessObject(type, objectName, objectRevision, objectVault);
			created.create(context, policy);
			return new VPLMBusObject(context, created.getObjectId());
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	private static String nextAutoName(String type, String series)
	{
		String prefix = series == null ? "" : series;
		int number = 1;
		for (Store.Obj object : Store.db().objects())
		{
			if (object.name.startsWith(prefix) && object.name.substring(prefix.length()).matches("\\d+"))
			{
				number = Math.max(number, Integer.parseInt(object.name.substring(prefix.length())) + 1);
			}
		}
		return prefix + String.format("%08d", number);
	}

	public static Map<VPLMBusObject, PLMxEntityDef> getHandlersForVPM(Context context, PLMCoreModelerSession session, Collection<VPLMBusObject> objects) throws VPLMIntegException
	{
		return TO_VPM.getVpmEntitiesFromEnoviaObjects(context, session, objects);
	}

	public static Map<VPLMBusObject, Map<String, String>> getSelectablesValue(Context context, Collection<VPLMBusObject> objects, List<String> selects) throws VPLMIntegException
	{
		return readSelectables(context, objects, selects);
	}

	// ---- handlers ----

	public DomainObject getHandlerForADK()
	{
		return new DomainObject(getIdForADK());
	}

	@Override
	public PLMxEntityDef getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		return TO_VPM.getVpmEntitiesFromEnoviaObjects(context, session, Collections.singleton(this)).get(this);
	}

	public String getIdForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		return TO_VPM.getVpmIdsFromEnoviaObjects(context, session, Collections.singleton(this)).get(this);
	}

	// ---- basics ----

	public boolean exists()
	{
		Store.Elem element = find();
		return element != null && element.isObject();
	}

	public String getRevision() throws VPLMIntegException
	{
		return object().revision;
	}

	public String getStateCurrentValue() throws VPLMIntegException
	{
		return object().current;
	}

	public Policy getPolicy() throws VPLMIntegException
	{
		return new Policy(object().policy);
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

	public Map<String, String> getAttributeMap() throws VPLMIntegException
	{
		return getAttributesValue(null);
	}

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

	public void setBasicName(String name) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setName(context, name);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void setBasicDescription(String description) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setDescription(context, description);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void setBasicOwnerName(String owner) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setOwner(context, owner);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void setBasicOrganizationName(String organization) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setOrganization(context, organization);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	public void setBasicProjectName(String project) throws VPLMIntegException
	{
		try
		{
			getHandlerForADK().setProject(context, project);
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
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

	/** Deletes the connections of the object, then the object. */
	public void disconnectAndDelete() throws VPLMIntegException
	{
		try
		{
			for (Store.Conn connection : connections(null, null, true))
			{
				new Relationship(connection.id).remove(context);
			}
			for (Store.Conn connection : connections(null, null, false))
			{
				new Relationship(connection.id).remove(context);
			}
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
		delete();
	}

	/** Connects the object to the target; isFrom tells that this object is the from end. */
	public Relationship connect(String relationship, boolean isFrom, VPLMBusObject target) throws VPLMIntegException
	{
		try
		{
			return getHandlerForADK().connect(context, new RelationshipType(relationship), isFrom, target.getHandlerForADK());
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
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
		return relatedObjects(relationship, where, typeFilter, objectWhere, true, new LinkedHashMap<>());
	}

	public Map<VPLMBusObject, Set<VPLMBusConnection>> getIngoingRelatedObjects(String relationship, String where, String typeFilter, String objectWhere) throws VPLMIntegException
	{
		return relatedObjects(relationship, where, typeFilter, objectWhere, false, new LinkedHashMap<>());
	}

	public Map<VPLMBusObject, Set<VPLMBusConnection>> getAllRelatedObjects(String relationship, String where, String typeFilter, String objectWhere) throws VPLMIntegException
	{
		Map<VPLMBusObject, Set<VPLMBusConnection>> result = relatedObjects(relationship, where, typeFilter, objectWhere, true, new LinkedHashMap<>());
		return relatedObjects(relationship, where, typeFilter, objectWhere, false, result);
	}

	private Map<VPLMBusObject, Set<VPLMBusConnection>> relatedObjects(String relationship, String where, String typeFilter, String objectWhere, boolean outgoing,
			Map<VPLMBusObject, Set<VPLMBusConnection>> result) throws VPLMIntegException
	{
		for (Store.Conn connection : connections(relationship, where, outgoing))
		{
			Store.Obj related = Store.db().obj(outgoing ? connection.to : connection.from);
			if (related != null && isKindOf(related.type, typeFilter) && (objectWhere == null || Select.matches(context, related, objectWhere)))
			{
				result.computeIfAbsent(new VPLMBusObject(context, related.id), k -> new LinkedHashSet<>()).add(new VPLMBusConnection(context, connection.id));
			}
		}
		return result;
	}

	// ---- revisions ----

	private List<Store.Obj> family() throws VPLMIntegException
	{
		return Store.db().revisions(object());
	}

	private VPLMBusObject revisionAt(int offset, boolean absolute) throws VPLMIntegException
	{
		List<Store.Obj> family = family();
		int index = absolute ? (offset < 0 ? family.size() - 1 : offset) : family.indexOf(object()) + offset;
		return index >= 0 && index < family.size() ? new VPLMBusObject(context, family.get(index).id) : null;
	}

	public VPLMBusObject getRevisionFirstObject() throws VPLMIntegException
	{
		return revisionAt(0, true);
	}

	public VPLMBusObject getRevisionLastObject() throws VPLMIntegException
	{
		return revisionAt(-1, true);
	}

	public VPLMBusObject getRevisionNextObject() throws VPLMIntegException
	{
		return revisionAt(1, false);
	}

	public VPLMBusObject getRevisionPreviousObject() throws VPLMIntegException
	{
		return revisionAt(-1, false);
	}

	/** The best so far minor revision of the object's major revision: the one of highest minor order. */
	public VPLMBusObject getBSFMinor() throws VPLMIntegException
	{
		String majorId = getSelectableValue("majorid");
		Store.Obj best = null;
		int bestOrder = Integer.MIN_VALUE;
		for (Store.Obj revision : family())
		{
			if (majorId.equals(Select.value(context, revision, "majorid")))
			{
				int order = Integer.parseInt(Select.value(context, revision, "minororder"));
				if (best == null || order > bestOrder)
				{
					best = revision;
					bestOrder = order;
				}
			}
		}
		return best == null ? null : new VPLMBusObject(context, best.id);
	}

	/** The revision order read with the given selectable (majororder or minororder). */
	public String getRevisionSequenceNumber(String orderSelect) throws VPLMIntegException
	{
		return getSelectableValue(orderSelect);
	}

	/**
	 * A new revision after the last one of the object's family: the next major revision, or with
	 * major false the next minor one of the same major revision.
	 */
	public VPLMBusObject createRevision(boolean major) throws VPLMIntegException
	{
		try
		{
			List<Store.Obj> family = family();
			Store.Obj last = family.get(family.size() - 1);
			BusinessObject handler = new BusinessObject(last.id);
			String revision = major ? handler.getNextSequence(context) : nextMinorRevision(last);
			BusinessObject revised = handler.revise(context, revision, last.vault);
			return new VPLMBusObject(context, revised.getObjectId());
		}
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	private static String nextMinorRevision(Store.Obj object) throws VPLMIntegException
	{
		Store.PolicyDef policy = Store.db().policies.get(object.policy);
		int split = policy == null ? -1 : object.revision.lastIndexOf(policy.delimiter);
		if (split > 0)
		{
			List<String> minors = java.util.Arrays.asList(policy.minorSequence.split(","));
			int next = minors.indexOf(object.revision.substring(split + policy.delimiter.length())) + 1;
			if (next > 0 && next < minors.size())
			{
				return object.revision.substring(0, split + policy.delimiter.length()) + minors.get(next).trim();
			}
		}
		throw new VPLMIntegException("No minor revision after '" + object.revision + "' in policy '" + object.policy + "'");
	}

	/** A copy of the object under the name and revision (the object's revision when null), in its own family. */
	public VPLMBusObject createClone(String name, String revision, String vault, boolean copyFiles) throws VPLMIntegException
	{
		try
		{
			Store.Obj object = object();
			String cloneName = name != null ? name : nextAutoName(object.type, object.name + "-");
			BusinessObject clone = getHandlerForADK().clone(context, cloneName, revision != null ? revision : object.revision, vault, copyFiles);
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
		Store.Elem element = find();
		if (element instanceof Store.Obj)
		{
			Store.Obj object = (Store.Obj) element;
			return object.type + " " + object.name + " " + object.revision;
		}
		return String.valueOf(getIdForADK());
	}
}
