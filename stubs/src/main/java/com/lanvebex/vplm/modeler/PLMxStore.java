// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Context;
import matrix.db.Store;

/** The writes the VPM modelers make on matrix.db.Store: create, version, clone, copy, delete, log. */
public final class PLMxStore {

    /** Table of the stream data of representations: owner (physical id), kind, data (base64). */
    public static final String STREAMS = "VPMStreams";

    private PLMxStore() { }

    /** Copies the stream rows of one element to another. */
    static void copyStreams(Store.Elem src, Store.Elem dst) {
        List<Map<String, String>> rows = Store.db().tables.get(STREAMS);
        if (rows == null) return;
        List<Map<String, String>> copies = new ArrayList<>();
        for (Map<String, String> r : rows)
            if (src.physicalid.equals(r.get("owner"))) {
                Map<String, String> c = new LinkedHashMap<>(r);
                c.put("owner", dst.physicalid);
                copies.add(c);
            }
        rows.addAll(copies);
    }

    private static String user(Context ctx) {
        return ctx == null || ctx.getUser() == null ? "User Agent" : ctx.getUser();
    }

    /** Adds a history line to an element. */
    public static void log(Context ctx, Store.Elem e, String action, String detail) {
        String state = e instanceof Store.Obj ? ((Store.Obj) e).current : "";
        e.history.add(action + " - user: " + user(ctx) + "  time: " + Store.formatDate(new Date()) + "  state: " + state
                + (detail == null || detail.isEmpty() ? "" : "  " + detail));
        e.modified = new Date();
    }

    /** Records the operation in the change log (written while a change is set on the context). */
    public static void change(Context ctx, String operation, Store.Elem target, Store.Elem derivedFrom) {
        if (ctx != null) ChangeLogService.log(ctx, operation, target, derivedFrom);
    }

    /** Schema key of an attribute of the element by short name, or null. */
    public static String attrKey(Store.Elem e, String shortName) {
        for (String k : e.attrs.keySet()) if (PLMDictionaryServices.shortAttr(k).equals(shortName)) return k;
        String full = PLMDictionaryServices.attributeName(e.type, shortName);
        return full;
    }

    /** Sets an attribute given by short name; returns false when the element has no such attribute. */
    public static boolean setAttr(Store.Elem e, String shortName, String value) {
        String k = attrKey(e, shortName);
        if (k == null) return false;
        e.attrs.put(k, value);
        return true;
    }

    private static Store.PolicyDef policy(Store.Obj o) {
        return o.policy == null ? null : Store.db().policies.get(o.policy);
    }

    /** The policy governing a type: the first one listing the type, else its nearest parent. */
    public static String policyFor(String type) {
        for (String t : Store.db().ancestry(type))
            for (Store.PolicyDef p : Store.db().policies.values()) if (p.types.contains(t)) return p.name;
        return null;
    }

    /**
     * The non-abstract relationship of the core kind (PLMCoreInstance or PLMCoreRepInstance) allowed between the two
     * object types, the most derived first; null when none.
     */
    public static String instanceType(String core, String fromType, String toType) {
        String found = null;
        for (Store.SchemaType st : Store.db().types.values()) {
            if (!"relationship".equals(st.kind) || st.isAbstract || !core.equals(PLMDictionaryServices.coreType(st.name))) continue;
            if (!allows(st, fromType, true) || !allows(st, toType, false)) continue;
            if (found == null || Store.db().isKindOf(st.name, found)) found = st.name;
        }
        return found;
    }

    private static boolean allows(Store.SchemaType rel, String type, boolean from) {
        List<String> ends = new ArrayList<>();
        for (String t : Store.db().ancestry(rel.name)) {
            Store.SchemaType st = Store.db().type(t);
            List<String> l = st == null ? null : from ? st.fromTypes : st.toTypes;
            if (l != null && !l.isEmpty()) { ends = l; break; }
        }
        if (ends.isEmpty() || ends.contains("all")) return true;
        for (String t : Store.db().ancestry(type)) if (ends.contains(t)) return true;
        return false;
    }

    /** First revision of a policy's sequence. */
    static String firstRevision(String policy) {
        Store.PolicyDef p = policy == null ? null : Store.db().policies.get(policy);
        String seq = p == null ? "" : p.sequence.split(",")[0].trim();
        return seq.isEmpty() ? "A" : seq;
    }

    /** The revision after the last one of the family of o, following the policy's sequence. */
    static String nextRevision(Store.Obj last) {
        Store.PolicyDef p = policy(last);
        List<String> seq = p == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(p.sequence.split(",")));
        seq.replaceAll(String::trim);
        int i = seq.indexOf(last.revision);
        if (i >= 0 && i + 1 < seq.size()) return seq.get(i + 1);
        if (last.revision.matches("\\d+")) return String.valueOf(Integer.parseInt(last.revision) + 1);
        return last.revision + "." + (Store.db().revisions(last).size() + 1);
    }

    /** A name not used yet by an object of the type. */
    public static String autoName(String type) {
        String prefix = PLMDictionaryServices.shortName(type).replaceAll("[^A-Za-z]", "").toLowerCase();
        if (prefix.length() > 3) prefix = prefix.substring(0, 3);
        for (int n = Store.db().elems.size() + 1; ; n++) {
            String name = prefix + "-" + String.format("%08d", n);
            boolean used = false;
            for (Store.Obj o : Store.db().objects()) if (o.type.equals(type) && o.name.equals(name)) { used = true; break; }
            if (!used) return name;
        }
    }

    /** Creates an object of the type, first revision of its policy, first state. */
    public static Store.Obj createObj(Context ctx, String type, String name, String policy) {
        Store.Obj o = new Store.Obj();
        o.type = type;
        o.name = name == null || name.isEmpty() ? autoName(type) : name;
        o.policy = policy;
        o.revision = firstRevision(policy);
        Store.PolicyDef p = policy == null ? null : Store.db().policies.get(policy);
        o.current = p == null || p.states.isEmpty() ? "" : p.states.get(0);
        o.owner = user(ctx);
        if (ctx != null && ctx.getVault() != null && !ctx.getVault().isEmpty()) o.vault = ctx.getVault();
        Store.db().initAttributes(o);
        Store.db().put(o);
        o.family = o.id;
        log(ctx, o, "create", "");
        change(ctx, "Create", o, null);
        return o;
    }

    /** Creates a connection of the type between two elements (ids). */
    public static Store.Conn createConn(Context ctx, String type, String from, String to) {
        Store.Conn c = new Store.Conn();
        c.type = type;
        c.from = Store.db().find(from).id;
        c.to = Store.db().find(to).id;
        c.owner = user(ctx);
        Store.db().initAttributes(c);
        // a new instance is ordered after the other instances under its parent
        if (c.attrs.containsKey("PLMInstance.V_TreeOrder")) {
            double last = 0;
            for (Store.Conn s : Store.db().connections(c.from, true))
                if (s.attrs.getOrDefault("PLMInstance.V_TreeOrder", "").matches("-?[0-9]+([.][0-9]*)?")) last = Math.max(last, Double.parseDouble(s.attrs.get("PLMInstance.V_TreeOrder")));
            c.attrs.put("PLMInstance.V_TreeOrder", String.valueOf(last + 1));
        }
        Store.db().put(c);
        log(ctx, c, "connect", "");
        change(ctx, "Create", c, null);
        return c;
    }

    /** A copy of a connection with other ends. */
    public static Store.Conn copyConn(Context ctx, Store.Conn c, String from, String to) {
        Store.Conn n = new Store.Conn();
        n.type = c.type;
        n.from = from;
        n.to = to;
        n.attrs.putAll(c.attrs);
        n.interfaces.addAll(c.interfaces);
        n.owner = user(ctx);
        Store.db().put(n);
        log(ctx, n, "connect", "copied from " + c.physicalid);
        change(ctx, "Create", n, c);
        return n;
    }

    /** Copies the instances (reference and representation) aggregated under one reference to another. */
    static void copyAggregated(Context ctx, Store.Obj src, Store.Obj dst, boolean keepLogical) {
        for (Store.Conn c : Store.db().connections(src.id, true)) {
            String core = PLMDictionaryServices.coreType(c.type);
            if (!("PLMCoreInstance".equals(core) || "PLMCoreRepInstance".equals(core))) continue;
            Store.Conn n = copyConn(ctx, c, dst.id, c.to);
            if (keepLogical) n.logicalid = c.logicalid != null ? c.logicalid : c.physicalid;
        }
    }

    /** A new version of the object: next revision of its family, same attributes and aggregated instances. */
    public static Store.Obj newVersion(Context ctx, Store.Obj o) {
        if (o.family == null) o.family = o.id;
        List<Store.Obj> revs = Store.db().revisions(o);
        Store.Obj last = revs.get(revs.size() - 1);
        Store.Obj n = new Store.Obj();
        n.type = o.type; n.name = o.name; n.policy = o.policy; n.vault = o.vault; n.project = o.project;
        n.organization = o.organization; n.description = o.description; n.family = o.family;
        n.revIndex = last.revIndex + 1;
        n.revision = nextRevision(last);
        Store.PolicyDef p = policy(o);
        n.current = p == null || p.states.isEmpty() ? o.current : p.states.get(0);
        n.owner = user(ctx);
        n.attrs.putAll(o.attrs);
        n.interfaces.addAll(o.interfaces);
        n.logicalid = o.logicalid != null ? o.logicalid : o.physicalid;
        Store.db().put(n);
        for (Store.Obj r : revs) setAttr(r, "V_isLastVersion", "FALSE");
        setAttr(n, "V_isLastVersion", "TRUE");
        log(ctx, n, "revise", "from " + o.revision);
        change(ctx, "NewVersion", n, o);
        copyAggregated(ctx, o, n, true);
        copyStreams(o, n);
        return n;
    }

    /** A clone of the object: a new family, named externalName when given, same aggregated instances. */
    public static Store.Obj cloneObj(Context ctx, Store.Obj o, String externalName) {
        return cloneObj(ctx, o, externalName, true);
    }

    /** A clone of the object, with or without copies of its aggregated instances. */
    public static Store.Obj cloneObj(Context ctx, Store.Obj o, String externalName, boolean withInstances) {
        Store.Obj n = new Store.Obj();
        n.type = o.type; n.policy = o.policy; n.vault = o.vault; n.project = o.project;
        n.organization = o.organization; n.description = o.description;
        n.attrs.putAll(o.attrs);
        n.interfaces.addAll(o.interfaces);
        n.revision = firstRevision(o.policy);
        Store.PolicyDef p = policy(o);
        n.current = p == null || p.states.isEmpty() ? o.current : p.states.get(0);
        n.owner = user(ctx);
        boolean ext = attrKey(o, "PLM_ExternalID") != null;
        n.name = ext || externalName == null || externalName.isEmpty() ? autoName(o.type) : externalName;
        if (ext && externalName != null) setAttr(n, "PLM_ExternalID", externalName);
        Store.db().put(n);
        n.family = n.id;
        log(ctx, n, "clone", "from " + o.physicalid);
        change(ctx, "Clone", n, o);
        if (withInstances) copyAggregated(ctx, o, n, false);
        copyStreams(o, n);
        return n;
    }

    /** Deletes an element with every connection on it (and on those connections). */
    public static void delete(Context ctx, String id) {
        Store.Elem e = Store.db().find(id);
        if (e == null) return;
        List<Store.Conn> around = new ArrayList<>(Store.db().connections(e.id, true));
        around.addAll(Store.db().connections(e.id, false));
        for (Store.Conn c : around) delete(ctx, c.id);
        change(ctx, "Delete", e, null);
        List<Map<String, String>> streams = Store.db().tables.get(STREAMS);
        if (streams != null) streams.removeIf(r -> e.physicalid.equals(r.get("owner")));
        Store.db().remove(e.id);
    }
}
