// Stand-in for the host PLM platform API: a business object of the in-memory database, by id (or physical id) or by type, name, revision.
package matrix.db;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import matrix.util.MatrixException;
import matrix.util.StringList;
import com.lanvebex.i3dx.changelog.ChangeLogService;

public class BusinessObject {
    private String objectId;
    private String type, name, revision, vault;

    public BusinessObject(String objectId) { this.objectId = objectId; }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.type = type; this.name = name; this.revision = revision; this.vault = vault;
    }

    /** Adds the object given by type, name, revision to the database, governed by the policy, in its first state. */
    public void create(Context context, String policy) throws MatrixException {
        Store db = Store.db();
        Store.SchemaType st = db.type(type);
        if (st == null || !"type".equals(st.kind)) throw new MatrixException("Type '" + type + "' does not exist");
        if (revision == null) revision = "";
        if (db.findObj(type, name, revision) != null) throw new MatrixException("Business object '" + describe() + "' already exists");
        List<String> states = new Policy(policy).def().states;
        Store.Obj o = new Store.Obj();
        o.type = type; o.name = name; o.revision = revision; o.policy = policy;
        if (vault != null && !vault.isEmpty()) o.vault = vault;
        if (context != null) o.owner = context.getUser();
        o.current = states.isEmpty() ? "" : states.get(0);
        db.initAttributes(o);
        db.put(o);
        o.family = o.physicalid;
        objectId = o.id;
        history(context, o, "create", "");
        ChangeLogService.log(context, "Create", o, null);
    }

    /** The object's data, or null when it does not exist. */
    Store.Obj dataOrNull() {
        if (objectId != null) return Store.db().obj(objectId);
        if (type == null) return null;
        Store.Obj o = Store.db().findObj(type, name, revision == null ? "" : revision);
        if (o != null) objectId = o.id;
        return o;
    }

    Store.Obj data() throws MatrixException {
        Store.Obj o = dataOrNull();
        if (o == null) throw new MatrixException("Business object '" + describe() + "' does not exist");
        return o;
    }

    private String describe() { return objectId != null ? objectId : type + " " + name + " " + revision; }

    public String getObjectId() {
        Store.Obj o = dataOrNull();
        return o != null ? o.id : objectId;
    }

    public void open(Context context) throws MatrixException { data(); }

    public void close(Context context) { }

    public String getTypeName() {
        Store.Obj o = dataOrNull();
        return o != null ? o.type : type;
    }

    public String getName() {
        Store.Obj o = dataOrNull();
        return o != null ? o.name : name;
    }

    public Policy getPolicy(Context context) throws MatrixException { return new Policy(data().policy); }

    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        return new BusinessObjectWithSelect(context, data(), selects);
    }

    /** The selects of each object, in the order of the ids. */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        BusinessObjectWithSelectList l = new BusinessObjectWithSelectList(ids.length);
        for (String id : ids) l.add(new BusinessObject(id).select(context, selects));
        return l;
    }

    /** Locks the objects for the rest of the transaction: each must exist. */
    public static void lockForUpdate(Context context, String[] ids) throws MatrixException {
        for (String id : ids) new BusinessObject(id).data();
    }

    // ---- attributes ----

    /** Sets attributes that belong to the object's type or to one of its interfaces, and records it in the history. */
    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        Store.Obj o = data();
        for (Attribute a : attributes) {
            if (!hasAttribute(o, a.getName()))
                throw new MatrixException("Attribute '" + a.getName() + "' is not on type '" + o.type + "'");
        }
        for (Attribute a : attributes) {
            o.attrs.put(a.getName(), a.getValue() == null ? "" : a.getValue());
            history(context, o, "modify", a.getName() + ": " + a.getValue());
        }
        ChangeLogService.log(context, "Update", o, null);
        o.modified = new Date();
    }

    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        AttributeList l = new AttributeList(1);
        l.add(new Attribute(new AttributeType(attribute), value));
        setAttributes(context, l);
    }

    /** Removes an interface from an element, with the attributes that only it brought. */
    static void removeInterface(Context context, Store.Elem e, String itf) throws MatrixException {
        Store db = Store.db();
        if (!e.interfaces.remove(itf)) throw new MatrixException("Interface '" + itf + "' is not on '" + e.id + "'");
        for (String a : db.attributesOf(itf)) if (!hasAttribute(e, a, false)) e.attrs.remove(a);
        e.modified = new Date();
        history(context, e, "remove interface", itf);
        ChangeLogService.log(context, "Update", e, null);
    }

    static boolean hasAttribute(Store.Elem e, String attribute) { return hasAttribute(e, attribute, true); }

    /** Whether the attribute belongs to the element's type or one of its interfaces (or is set, when anySet). */
    static boolean hasAttribute(Store.Elem e, String attribute, boolean anySet) {
        Store db = Store.db();
        if ((anySet && e.attrs.containsKey(attribute)) || db.attributesOf(e.type).contains(attribute)) return true;
        for (String i : e.interfaces) if (db.attributesOf(i).contains(attribute)) return true;
        return false;
    }

    /** Adds a line to the element's history, in the form the command interpreter writes. */
    static void history(Context context, Store.Elem e, String action, String comment) {
        e.history.add("(" + action + ") - user: " + (context == null ? "" : context.getUser()) + "  time: "
                + Store.formatDate(new Date()) + "  comment: " + (comment == null ? "" : comment));
    }

    // ---- lifecycle ----

    /** Moves the object to the next state of its policy. */
    public void promote(Context context) throws MatrixException {
        Store.Obj o = data();
        List<String> states = new Policy(o.policy).def().states;
        int i = states.indexOf(o.current) + 1;
        if (i == 0 || i >= states.size())
            throw new MatrixException("Cannot promote '" + describe() + "' from state '" + o.current + "'");
        o.current = states.get(i);
        o.modified = new Date();
        history(context, o, "promote", "");
    }

    /** The revision that follows the object's revision in its policy's sequence. */
    public String getNextSequence(Context context) throws MatrixException {
        Store.Obj o = data();
        return Policy.nextRevision(new Policy(o.policy).def(), o.revision);
    }

    /** A new revision of the object, after the last one of its family, in the first state of its policy. */
    public BusinessObject revise(Context context, String newRevision, String vault) throws MatrixException {
        Store.Obj o = data();
        Store db = Store.db();
        if (db.findObj(o.type, o.name, newRevision) != null)
            throw new MatrixException("Business object '" + o.type + " " + o.name + " " + newRevision + "' already exists");
        Store.Obj n = copy(context, o, o.name, newRevision, vault);
        if (o.family == null) o.family = o.physicalid;
        n.family = o.family;
        for (Store.Obj r : db.revisions(o)) n.revIndex = Math.max(n.revIndex, r.revIndex + 1);
        db.put(n);
        history(context, n, "revise", "from " + o.revision);
        history(context, o, "revise", "to " + newRevision);
        ChangeLogService.log(context, "Revise", n, o);
        return new BusinessObject(n.id);
    }

    /** Puts the object into the revision family whose versionid is versionId, as its revision of that major order. */
    public void addAsMajorRevision(Context context, String versionId, int majorOrder) throws MatrixException {
        Store.Obj o = data();
        for (Store.Obj other : Store.db().objects())
            if (versionId.equals(Select.versionId(other))) {
                if (other.family == null) other.family = versionId;
                o.family = versionId;
                o.revIndex = majorOrder;
                o.modified = new Date();
                history(context, o, "add as major revision", versionId);
                return;
            }
        throw new MatrixException("No version '" + versionId + "'");
    }

    /** A copy of the object under another name and revision, starting its own revision family. */
    public BusinessObject clone(Context context, String newName, String newRevision, String vault, boolean copyFiles)
            throws MatrixException {
        Store.Obj o = data();
        if (Store.db().findObj(o.type, newName, newRevision) != null)
            throw new MatrixException("Business object '" + o.type + " " + newName + " " + newRevision + "' already exists");
        Store.Obj n = copy(context, o, newName, newRevision, vault);
        if (copyFiles) n.files.addAll(o.files);
        Store.db().put(n);
        n.family = n.physicalid;
        history(context, n, "copy", "from " + o.type + " " + o.name + " " + o.revision);
        ChangeLogService.log(context, "Clone", n, o);
        return new BusinessObject(n.id);
    }

    private static Store.Obj copy(Context context, Store.Obj o, String name, String revision, String vault) throws MatrixException {
        Store.Obj n = new Store.Obj();
        n.type = o.type; n.name = name; n.revision = revision; n.policy = o.policy;
        n.vault = vault == null || vault.isEmpty() ? o.vault : vault;
        n.owner = context == null ? o.owner : context.getUser();
        n.project = o.project; n.organization = o.organization; n.description = o.description;
        n.attrs.putAll(o.attrs);
        n.interfaces.addAll(o.interfaces);
        List<String> states = new Policy(o.policy).def().states;
        n.current = states.isEmpty() ? "" : states.get(0);
        return n;
    }

    public void setOwner(Context context, String owner) throws MatrixException {
        Store.Obj o = data();
        o.owner = owner;
        o.modified = new Date();
        history(context, o, "change owner", owner);
    }

    // ---- access ----

    /** Read access (0) on an existing object; any other access also wants the object not locked. */
    public boolean checkAccess(Context context, short access) throws MatrixException {
        Store.Obj o = data();
        return access == 0 || !o.locked;
    }

    public Access getAccessMask(Context context) throws MatrixException {
        Store.Obj o = data();
        return new Access(true, !o.locked);
    }

    // ---- files ----

    /** The files checked in the object in the format. */
    public FileList getFiles(Context context, String format) throws MatrixException {
        FileList l = new FileList();
        for (String[] f : data().files) if (f[0].equals(format)) l.add(new File(f[1]));
        return l;
    }

    private String[] file(String format, String fileName) throws MatrixException {
        for (String[] f : data().files) if (f[0].equals(format) && f[1].equals(fileName)) return f;
        throw new MatrixException("File '" + fileName + "' not found in format '" + format + "' of '" + describe() + "'");
    }

    /** Writes the file's content to the stream (the stand-in keeps names, no content: nothing is written). */
    public void checkoutFile(Context context, boolean lock, String format, String fileName, OutputStream out)
            throws MatrixException {
        file(format, fileName);
        if (lock) data().locked = true;
    }

    /** Copies the files into the folder; gives back their names. */
    public StringList checkoutFilesForView(Context context, boolean lock, String format, FileList files, String folder)
            throws MatrixException {
        StringList names = new StringList();
        for (File f : files) {
            file(format, f.getName());
            try {
                Path p = Path.of(folder, f.getName());
                Files.createDirectories(p.getParent());
                if (!Files.exists(p)) Files.createFile(p);
            } catch (IOException e) {
                throw new MatrixException(e.getMessage(), e);
            }
            names.add(f.getName());
        }
        if (lock) data().locked = true;
        return names;
    }

    @Override
    public String toString() { return describe(); }
}
