// Stand-in for the host PLM platform API: a person of the database.
package matrix.db;

import java.util.*;
import matrix.util.MatrixException;

public class Person extends User {
    public Person(String name) { super(name); }

    /** The roles and groups the person is assigned to, in assignment order. */
    public List<User> getAssignments(Context context) throws MatrixException {
        List<User> l = new ArrayList<>();
        for (String a : def().assignments) l.add(new User(a));
        return l;
    }

    /**
     * The design-responsibility organization of the context person as "{type}{name}{revision}": the object
     * whose id is the person's property designResponsibility; empty when none.
     */
    public static String getDesignResponsibility(Context context) throws MatrixException {
        Store.UserDef u = Store.db().users.get(context.getUser());
        String id = u == null ? null : u.properties.get("designResponsibility");
        Store.Obj o = id == null ? null : Store.db().obj(id);
        return o == null ? "" : "{" + o.type + "}{" + o.name + "}{" + o.revision + "}";
    }
}
