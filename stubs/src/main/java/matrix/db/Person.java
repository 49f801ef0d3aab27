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
}
