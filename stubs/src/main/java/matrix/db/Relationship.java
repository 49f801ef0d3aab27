// Stand-in for the host PLM platform API: a connection of the in-memory database, by id (or physical id).
package matrix.db;

import java.util.*;
import com.lanvebex.i3dx.changelog.ChangeLogService;
import matrix.util.MatrixException;

public class Relationship {
    private final String id;

    public Relationship(String id) { this.id = id; }

    Store.Conn dataOrNull() { return Store.db().conn(id); }

    Store.Conn data() throws MatrixException {
        Store.Conn c = dataOrNull();
        if (c == null) throw new MatrixException("Connection '" + id + "' does not exist");
        return c;
    }

    static RelationshipList list(List<Store.Conn> conns) {
        RelationshipList l = new RelationshipList(conns.size());
        for (Store.Conn c : conns) l.add(new Relationship(c.id));
        return l;
    }

    /** The connection's id. */
    public String getName() {
        Store.Conn c = dataOrNull();
        return c != null ? c.id : id;
    }

    public String getTypeName() throws MatrixException { return data().type; }

    /** The object at the from end (its id, when that end is a connection). */
    public BusinessObject getFrom() throws MatrixException { return new BusinessObject(data().from); }

    public BusinessObject getTo() throws MatrixException { return new BusinessObject(data().to); }

    /** Locks the connections for the rest of the transaction: each must exist. */
    public static void lockForUpdate(Context context, String[] ids) throws MatrixException {
        for (String id : ids) new Relationship(id).data();
    }

    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        Store.Conn c = data();
        for (Attribute a : attributes)
            if (!BusinessObject.hasAttribute(c, a.getName()))
                throw new MatrixException("Attribute '" + a.getName() + "' is not on relationship '" + c.type + "'");
        for (Attribute a : attributes) {
            c.attrs.put(a.getName(), a.getValue() == null ? "" : a.getValue());
            BusinessObject.history(context, c, "modify", a.getName() + ": " + a.getValue());
        }
        ChangeLogService.log(context, "Update", c, null);
        c.modified = new Date();
    }

    /** Deletes the connection with every connection that ends at it. */
    public void remove(Context context) throws MatrixException {
        Store.Conn c = data();
        for (String end : new String[]{c.from, c.to}) {
            Store.Elem e = Store.db().find(end);
            if (e instanceof Store.Obj) BusinessObject.history(context, e, "disconnect", c.type);
        }
        delete(context, c.id);
    }

    /** Removes an element and, first, the connections that end at it; each removal goes to the change log. */
    static void delete(Context context, String id) {
        Store db = Store.db();
        for (Store.Conn c : db.connections(id, true)) delete(context, c.id);
        for (Store.Conn c : db.connections(id, false)) delete(context, c.id);
        ChangeLogService.log(context, "Delete", db.find(id), null);
        db.remove(id);
    }

    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        AttributeList l = new AttributeList(1);
        l.add(new Attribute(new AttributeType(attribute), value));
        setAttributes(context, l);
    }

    @Override
    public String toString() { return getName(); }
}
