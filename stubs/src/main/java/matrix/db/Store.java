// Stand-in for the host PLM platform's database: one plain in-memory store per JVM.
// Not the platform itself. Every stand-in class (core, VPM, navigation, change) reads and writes this data.
package matrix.db;

import java.util.*;

public final class Store {

    /** Common part of business objects and connections. */
    public abstract static class Elem implements Cloneable {
        public String id, physicalid, type;
        public LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        public LinkedHashSet<String> interfaces = new LinkedHashSet<>();
        public List<String> history = new ArrayList<>();
        public Date originated = new Date(), modified = new Date();
        public String owner = "creator", project = "", organization = "";
        /** Kept across new versions of an element (instances copied on revise); null: the physical id. */
        public String logicalid;

        public abstract boolean isObject();

        Elem copy() {
            try {
                Elem e = (Elem) super.clone();
                e.attrs = new LinkedHashMap<>(attrs);
                e.interfaces = new LinkedHashSet<>(interfaces);
                e.history = new ArrayList<>(history);
                return e;
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** A business object. Revisions of one object share a family; revIndex orders them. */
    public static final class Obj extends Elem {
        public String name, revision, policy, vault = "vplm", current = "", description = "", family;
        public int revIndex;
        public boolean locked;
        public List<String[]> files = new ArrayList<>(); // {format, fileName[, checksum]}

        public boolean isObject() { return true; }

        @Override
        Obj copy() {
            Obj o = (Obj) super.copy();
            o.files = new ArrayList<>(files);
            return o;
        }
    }

    /** A connection: from and to are ids of objects or of connections. */
    public static final class Conn extends Elem {
        public String from, to;

        public boolean isObject() { return false; }
    }

    /** A type, a relationship type or an interface of the schema. */
    public static final class SchemaType {
        public String name, parent, kind; // kind: type | relationship | interface
        public List<String> attributes = new ArrayList<>();
        public List<String> fromTypes = new ArrayList<>(), toTypes = new ArrayList<>(); // relationships
        public List<String> fromRels = new ArrayList<>(), toRels = new ArrayList<>(); // relationships ending on connections
        public List<String> appliesTo = new ArrayList<>(); // interfaces: types they may be added to
        public boolean isAbstract;
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    public static final class AttrDef {
        public String name, type = "string", defaultValue = "", description = "", dimension = "";
        public List<String> range = new ArrayList<>();
        public boolean multiline;
    }

    public static final class PolicyDef {
        public String name, sequence = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z", store = "vplm";
        public String minorSequence = "", delimiter = ".";
        public boolean majorRevisionable;
        public List<String> majorRevisionableStates = new ArrayList<>();
        public List<String> types = new ArrayList<>(), states = new ArrayList<>();
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    /** A person, a role or a group. */
    public static final class UserDef {
        public String name, kind = "person"; // person | role | group
        public List<String> assignments = new ArrayList<>(); // roles and groups of a person
        public String parent, project, organization; // roles: security context project and organization
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    public static final class CommandDef {
        public String name, href = "", label = "";
        public List<String> users = new ArrayList<>();
        public Map<String, String> settings = new LinkedHashMap<>();
    }

    private static final Store INSTANCE = new Store();

    public static Store db() { return INSTANCE; }

    // data
    public final LinkedHashMap<String, Elem> elems = new LinkedHashMap<>();
    private final Map<String, String> byPhysical = new HashMap<>();
    // schema
    public final LinkedHashMap<String, SchemaType> types = new LinkedHashMap<>();
    public final LinkedHashMap<String, AttrDef> attributes = new LinkedHashMap<>();
    public final LinkedHashMap<String, PolicyDef> policies = new LinkedHashMap<>();
    public final LinkedHashMap<String, UserDef> users = new LinkedHashMap<>();
    public final LinkedHashMap<String, CommandDef> commands = new LinkedHashMap<>();
    public final List<String> vaults = new ArrayList<>(List.of("vplm", "eService Production"));
    /** Platform settings: environment values, system properties, page/property entries. */
    public final LinkedHashMap<String, String> settings = new LinkedHashMap<>();
    /** Free data other stand-in parts keep in the store (change log rows, caches), saved with snapshots. */
    public final LinkedHashMap<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    private long nextId = 1;

    /** The platform's date format (dates in selects, history, change log). */
    public static String formatDate(Date d) {
        return new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(d);
    }

    private Store() { }

    /** Empties data and schema: a new database. */
    public synchronized void reset() {
        elems.clear(); byPhysical.clear(); types.clear(); attributes.clear(); policies.clear();
        users.clear(); commands.clear(); settings.clear(); tables.clear(); nextId = 1;
        vaults.clear(); vaults.addAll(List.of("vplm", "eService Production"));
    }

    public synchronized String newId() {
        long n = nextId++;
        return "1." + n + "." + (1000 + n % 9000) + "." + n;
    }

    public synchronized String newPhysicalId() {
        long n = nextId++;
        return String.format("%016X%016X", n * 0x9E3779B97F4A7C15L, n);
    }

    public synchronized void put(Elem e) {
        if (e.id == null) e.id = newId();
        if (e.physicalid == null) e.physicalid = newPhysicalId();
        elems.put(e.id, e);
        byPhysical.put(e.physicalid, e.id);
    }

    public synchronized void remove(String id) {
        Elem e = elems.remove(id);
        if (e != null) byPhysical.remove(e.physicalid);
    }

    /** Finds by id or physical id; null when none. */
    public synchronized Elem find(String id) {
        if (id == null) return null;
        Elem e = elems.get(id);
        if (e == null) {
            String real = byPhysical.get(id);
            if (real != null) e = elems.get(real);
        }
        return e;
    }

    public Obj obj(String id) {
        Elem e = find(id);
        return e instanceof Obj ? (Obj) e : null;
    }

    public Conn conn(String id) {
        Elem e = find(id);
        return e instanceof Conn ? (Conn) e : null;
    }

    public synchronized Obj findObj(String type, String name, String revision) {
        for (Elem e : elems.values())
            if (e instanceof Obj) {
                Obj o = (Obj) e;
                if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision)) return o;
            }
        return null;
    }

    public synchronized List<Obj> objects() {
        List<Obj> l = new ArrayList<>();
        for (Elem e : elems.values()) if (e instanceof Obj) l.add((Obj) e);
        return l;
    }

    public synchronized List<Conn> connections() {
        List<Conn> l = new ArrayList<>();
        for (Elem e : elems.values()) if (e instanceof Conn) l.add((Conn) e);
        return l;
    }

    /** Connections whose from (out = true) or to (out = false) end is the given element. */
    public synchronized List<Conn> connections(String id, boolean out) {
        Elem end = find(id);
        List<Conn> l = new ArrayList<>();
        if (end == null) return l;
        for (Elem e : elems.values())
            if (e instanceof Conn && end.id.equals(out ? ((Conn) e).from : ((Conn) e).to)) l.add((Conn) e);
        return l;
    }

    /** Revisions of the family of o, in order. */
    public synchronized List<Obj> revisions(Obj o) {
        List<Obj> l = new ArrayList<>();
        if (o.family == null) { l.add(o); return l; }
        for (Obj x : objects()) if (o.family.equals(x.family)) l.add(x);
        l.sort(Comparator.comparingInt(x -> x.revIndex));
        return l;
    }

    // ---- schema ----

    public SchemaType type(String name) { return name == null ? null : types.get(name); }

    /** True when type is kindOf, or derives from it (types, relationships and interfaces alike). */
    public synchronized boolean isKindOf(String type, String kindOf) {
        for (String t = type; t != null; ) {
            if (t.equals(kindOf)) return true;
            SchemaType st = types.get(t);
            t = st == null ? null : st.parent;
        }
        return false;
    }

    /** The type and its parents, nearest first. */
    public synchronized List<String> ancestry(String type) {
        List<String> l = new ArrayList<>();
        for (String t = type; t != null && !l.contains(t); ) {
            l.add(t);
            SchemaType st = types.get(t);
            t = st == null ? null : st.parent;
        }
        return l;
    }

    /** Direct and indirect children of a type. */
    public synchronized List<String> derivatives(String type) {
        List<String> l = new ArrayList<>();
        for (SchemaType st : types.values())
            if (!st.name.equals(type) && isKindOf(st.name, type)) l.add(st.name);
        return l;
    }

    /** The attributes a type owns, with the inherited ones. */
    public synchronized List<String> attributesOf(String type) {
        List<String> l = new ArrayList<>();
        for (String t : ancestry(type)) {
            SchemaType st = types.get(t);
            if (st != null) for (String a : st.attributes) if (!l.contains(a)) l.add(a);
        }
        return l;
    }

    public synchronized String newAttributeDefault(String attr) {
        AttrDef d = attributes.get(attr);
        return d == null ? "" : d.defaultValue;
    }

    /** Gives an element the attributes of its type, with their defaults. */
    public void initAttributes(Elem e) {
        for (String a : attributesOf(e.type)) e.attrs.putIfAbsent(a, newAttributeDefault(a));
    }

    // ---- snapshots (transactions) ----

    public static final class Snapshot {
        final LinkedHashMap<String, Elem> elems = new LinkedHashMap<>();
        final LinkedHashMap<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        long nextId;
    }

    public synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<String, Elem> en : elems.entrySet()) s.elems.put(en.getKey(), en.getValue().copy());
        for (Map.Entry<String, List<Map<String, String>>> en : tables.entrySet()) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : en.getValue()) rows.add(new LinkedHashMap<>(r));
            s.tables.put(en.getKey(), rows);
        }
        s.nextId = nextId;
        return s;
    }

    /** Puts the data back as it was when the snapshot was taken. */
    public synchronized void restore(Snapshot s) {
        elems.clear(); byPhysical.clear(); tables.clear();
        for (Elem e : s.elems.values()) put(e.copy());
        for (Map.Entry<String, List<Map<String, String>>> en : s.tables.entrySet()) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : en.getValue()) rows.add(new LinkedHashMap<>(r));
            tables.put(en.getKey(), rows);
        }
        nextId = s.nextId;
    }
}
