// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.Authoring;
import com.lanvebex.platform.model.NavBus;
import com.lanvebex.platform.model.NavBusConnection;
import com.lanvebex.platform.model.NavBusObject;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParameters;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBusConnectionWrapperInfo;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.PLMxStore;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import matrix.db.Context;
import matrix.db.Store;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The authoring services of the modeler of one type (an object type, or a relationship type for
 * connections), done on the data (the VPM stand-in's writes, which log them in the change log).
 */
final class CollaborationModelerServices implements IInternalCollaborationModelerServicesAbstraction {
    private final String type;

    CollaborationModelerServices(String type) { this.type = type; }

    public INavBusObject createObject(Context ctx, Hashtable settings, Hashtable attributes) throws VPLMIntegException {
        String objType = setting(settings, "PARAM_TYPE", type);
        String policy = setting(settings, "PARAM_POLICY", PLMxStore.policyFor(objType));
        String name = setting(settings, "PARAM_NAME", null);
        if (name == null && settings != null && settings.get("PARAM_SERIES") != null) name = seriesName(objType, setting(settings, "PARAM_SERIES", ""));
        String revision = setting(settings, "PARAM_REVISION", null);
        if (name != null && revision != null && Store.db().findObj(objType, name, revision) != null)
            throw new VPLMIntegException("Business Object '" + objType + " " + name + " " + revision + "' already exists");
        Store.Obj o = create(ctx, objType, name, policy);
        if (revision != null) o.revision = revision;
        String vault = setting(settings, "PARAM_VAULT", null);
        if (vault != null && !vault.isEmpty()) o.vault = vault;
        setAttributes(ctx, o, attributes);
        return view(o);
    }

    public List<INavBusObject> createObjects(Context ctx, List<IMdBusinessObjectInputParameters> inputs) throws VPLMIntegException {
        List<INavBusObject> created = new ArrayList<>();
        for (IMdBusinessObjectInputParameters in : inputs) {
            if (!(in instanceof AuthoringServicesProvider.BusinessObjectInputs)) continue;
            AuthoringServicesProvider.BusinessObjectInputs bo = (AuthoringServicesProvider.BusinessObjectInputs) in;
            String objType = bo.type == null ? type : bo.type.getName(ctx);
            Store.Obj o = create(ctx, objType, null, bo.policy != null ? bo.policy : PLMxStore.policyFor(objType));
            for (IPLMDictionaryPublicInterfaceItf itf : bo.interfaces) addInterface(o, itf.getName(ctx));
            setAttributes(ctx, o, bo.attributes);
            created.add(view(o));
        }
        return created;
    }

    public List<INavBusObject> cloneObjects(Context ctx, List<INavBusObject> objects, Hashtable settings, Hashtable<String, String> attributes)
            throws VPLMIntegException {
        List<INavBusObject> clones = new ArrayList<>();
        for (INavBusObject nav : objects) {
            Store.Obj o = obj(nav);
            Object own = settings == null ? null : settings.get(o.physicalid);
            Hashtable options = own instanceof Hashtable ? (Hashtable) own : settings;
            String name = setting(options, "PARAM_NAME", null);
            if (name == null && options != null && options.get("PARAM_SERIES") != null) name = seriesName(o.type, setting(options, "PARAM_SERIES", ""));
            Store.Obj c = PLMxStore.cloneObj(ctx, o, name);
            // the clone of an ENG object is linked to its original by Derived (VPM objects: none)
            if (!Store.db().isKindOf(o.type, "PLMCoreReference")) PLMxStore.createConn(ctx, "Derived", o.id, c.id);
            if (name != null && !c.name.equals(name) && Store.db().findObj(c.type, name, c.revision) == null) c.name = name;
            if (options != null)
                for (Object en : options.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) en;
                    if (!String.valueOf(e.getKey()).startsWith("PARAM_") && !(e.getValue() instanceof Hashtable))
                        c.attrs.put(Authoring.attributeKey(c, String.valueOf(e.getKey())), String.valueOf(e.getValue()));
                }
            if (attributes != null) attributes.put(o.physicalid, c.physicalid);
            clones.add(view(c));
        }
        return clones;
    }

    public List<INavBusObject> reviseObjects(Context ctx, List<INavBusObject> objects, Hashtable settings) throws VPLMIntegException {
        List<INavBusObject> revised = new ArrayList<>();
        for (INavBusObject nav : objects) {
            Store.Obj o = obj(nav);
            Store.Obj n = PLMxStore.newVersion(ctx, o);
            revised.add(view(n));
        }
        return revised;
    }

    public void modifyObject(Context ctx, INavBusObject object, Hashtable settings, Hashtable attributes) throws VPLMIntegException {
        modifyObject(ctx, object, settings, attributes, null);
    }

    public void modifyObject(Context ctx, INavBusObject object, Hashtable settings, Hashtable attributes, Hashtable systemAttributes)
            throws VPLMIntegException {
        Store.Obj o = obj(object);
        setAttributes(ctx, o, attributes);
        if (systemAttributes != null) for (Object en : systemAttributes.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) en;
            String k = String.valueOf(e.getKey()), v = e.getValue() == null ? "" : String.valueOf(e.getValue());
            switch (k.toLowerCase()) {
                case "description": o.description = v; break;
                case "owner": o.owner = v; break;
                case "project": o.project = v; break;
                case "organization": o.organization = v; break;
                case "name": o.name = v; break;
                case "revision": o.revision = v; break;
                case "vault": o.vault = v; break;
                case "policy": o.policy = v; break;
                case "current": o.current = v; break;
                default: o.attrs.put(Authoring.attributeKey(o, k), v);
            }
        }
        Authoring.touched(ctx, o);
    }

    public void deleteObject(Context ctx, Hashtable settings, List<INavBusObject> objects) throws VPLMIntegException {
        for (INavBusObject nav : objects) delete(ctx, obj(nav));
    }

    public INavBusConnection insert(Context ctx, INavBusObject parent, INavBusObject child, String relationshipType, String name,
                                    Hashtable attributes, Hashtable systemAttributes, Hashtable settings) throws VPLMIntegException {
        Store.Obj from = obj(parent), to = obj(child);
        String rel = relationshipType != null ? relationshipType : instanceType(from, to);
        if (rel == null) throw new VPLMIntegException("No relationship from " + from.type + " to " + to.type);
        Store.Conn c = PLMxStore.createConn(ctx, rel, from.id, to.id);
        if (systemAttributes != null) {
            Object owner = systemAttributes.get("owner");
            if (owner != null) c.owner = String.valueOf(owner);
        }
        setAttributes(ctx, c, attributes);
        return NavBusConnection.of(c);
    }

    public List<INavBusConnection> insert(Context ctx, List<NavBusConnectionWrapperInfo> connections, Hashtable attributes, Hashtable settings)
            throws VPLMIntegException {
        List<INavBusConnection> created = new ArrayList<>();
        for (NavBusConnectionWrapperInfo w : connections) {
            String rel = w.getRelNames() == null || w.getRelNames().isEmpty() ? null : w.getRelNames().iterator().next();
            created.add(insert(ctx, w.getiConnectionFrom(), w.getiConnectionTo(), rel, null, w.getAttributes(), null, settings));
        }
        return created;
    }

    public INavBusConnection replace(Context ctx, INavBusObject newChild, String relationshipType, INavBusConnection connection,
                                     Hashtable attributes, Hashtable systemAttributes, Hashtable settings) throws VPLMIntegException {
        // a VPM instance gives way to a new one (same parent, attributes and interfaces) leading to the new child; any other
        // connection (an EBOM) stays itself, with its id and what is connected to it: its child end moves
        Store.Conn c = conn(connection);
        if (!"PLMCoreInstance".equals(PLMDictionaryServices.coreType(c.type))) {
            c.to = obj(newChild).id;
            if (relationshipType != null) c.type = relationshipType;
            setAttributes(ctx, c, attributes);
            PLMxStore.log(ctx, c, "modify", "to " + c.to);
            Authoring.touched(ctx, c);
            return NavBusConnection.of(c);
        }
        Store.Conn n = PLMxStore.copyConn(ctx, c, c.from, obj(newChild).id);
        if (relationshipType != null) n.type = relationshipType;
        setAttributes(ctx, n, attributes);
        delete(ctx, c);
        return NavBusConnection.of(n);
    }

    public INavBusConnection duplicateRel(Context ctx, Hashtable<String, String> settings, INavBusConnection connection) throws VPLMIntegException {
        Store.Conn c = conn(connection);
        Store.Conn n = PLMxStore.copyConn(ctx, c, c.from, c.to);
        return NavBusConnection.of(n);
    }

    public void modifyRel(Context ctx, Hashtable settings, INavBusConnection connection, String attribute, String value) throws VPLMIntegException {
        Authoring.setAttribute(ctx, conn(connection), attribute, value);
    }

    public void delete(Context ctx, List<INavBusConnection> connections, Hashtable settings) throws VPLMIntegException {
        for (INavBusConnection nav : connections) delete(ctx, conn(nav));
    }

    // ---- helpers

    private static Store.Elem elem(INavBus nav) throws VPLMIntegException {
        Store.Elem e = nav == null ? null : Store.db().find(nav.getOxid().getPhysicalid());
        if (e == null) throw new VPLMIntegException("No object or connection " + (nav == null ? null : nav.getOxid()));
        return e;
    }

    private static Store.Obj obj(INavBus nav) throws VPLMIntegException {
        Store.Elem e = elem(nav);
        if (!e.isObject()) throw new VPLMIntegException(e.physicalid + " is not a business object");
        return (Store.Obj) e;
    }

    private static Store.Conn conn(INavBus nav) throws VPLMIntegException {
        Store.Elem e = elem(nav);
        if (e.isObject()) throw new VPLMIntegException(e.physicalid + " is not a connection");
        return (Store.Conn) e;
    }

    private static INavBusObject view(Store.Obj o) { return new NavBusObject(NavBus.oxidOf(o)); }

    private static String setting(Hashtable settings, String key, String otherwise) {
        Object v = settings == null ? null : settings.get(key);
        return v == null ? otherwise : String.valueOf(v);
    }

    private static Store.Obj create(Context ctx, String objType, String name, String policy) throws VPLMIntegException {
        Store.SchemaType st = Store.db().type(objType);
        if (st == null || !"type".equals(st.kind) || st.isAbstract) throw new VPLMIntegException("Type '" + objType + "' cannot be instantiated");
        return PLMxStore.createObj(ctx, objType, name, policy);
    }

    private static void delete(Context ctx, Store.Elem e) {
        PLMxStore.delete(ctx, e.id);
    }

    /** The series followed by the next number not used yet by an object of the type with that series. */
    private static String seriesName(String objType, String series) {
        int max = 0;
        for (Store.Obj o : Store.db().objects())
            if (o.type.equals(objType) && o.name.startsWith(series) && o.name.substring(series.length()).matches("\\d+"))
                max = Math.max(max, Integer.parseInt(o.name.substring(series.length())));
        return series + String.format("%07d", max + 1);
    }

    private static void addInterface(Store.Elem e, String itf) {
        Store.SchemaType st = Store.db().type(itf);
        if (st == null || !"interface".equals(st.kind) || !e.interfaces.add(itf)) return;
        for (String a : Store.db().attributesOf(itf)) e.attrs.putIfAbsent(a, Store.db().newAttributeDefault(a));
    }

    /** Writes attribute values given by dictionary attribute or by name (a typed value as its text); the caller logs the change. */
    private static void setAttributes(Context ctx, Store.Elem e, Map attributes) {
        if (attributes == null || attributes.isEmpty()) return;
        for (Object en : attributes.entrySet()) {
            Map.Entry<?, ?> a = (Map.Entry<?, ?>) en;
            Object k = a.getKey();
            String name = k instanceof IPLMDictionaryPublicAttributeItf ? ((IPLMDictionaryPublicAttributeItf) k).getFullName(ctx) : String.valueOf(k);
            if (name.equals("$$Description$$") && e instanceof Store.Obj) { ((Store.Obj) e).description = a.getValue() == null ? "" : String.valueOf(a.getValue()); continue; }
            e.attrs.put(Authoring.attributeKey(e, name), a.getValue() == null ? "" : String.valueOf(a.getValue()));
        }
    }

    /**
     * The relationship this modeler creates between the two objects: its own type when it is a relationship
     * type, else the concrete relationship type whose ends fit the objects most closely.
     */
    private String instanceType(Store.Obj from, Store.Obj to) {
        Store db = Store.db();
        Store.SchemaType own = db.type(type);
        if (own != null && "relationship".equals(own.kind)) return type;
        List<String> fromAncestry = db.ancestry(from.type), toAncestry = db.ancestry(to.type);
        String best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Store.SchemaType st : db.types.values()) {
            if (!"relationship".equals(st.kind) || st.isAbstract) continue;
            int score = fit(st.fromTypes, fromAncestry) + fit(st.toTypes, toAncestry);
            if (score < bestScore) { best = st.name; bestScore = score; }
        }
        return bestScore >= 1000 ? null : best;
    }

    /** 0 for the type itself, n for its n-th parent, 100 for "all", 1000 when the end does not fit. */
    private static int fit(List<String> ends, List<String> ancestry) {
        int best = 1000;
        for (String t : ends) {
            int i = ancestry.indexOf(t);
            if (i >= 0) best = Math.min(best, i);
            else if ("all".equals(t)) best = Math.min(best, 100);
        }
        return best;
    }
}
