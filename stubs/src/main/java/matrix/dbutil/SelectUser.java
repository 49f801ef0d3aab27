// Stand-in for the host PLM platform API: the users (persons, roles, groups) of a command.
package matrix.dbutil;

import java.util.ArrayList;
import java.util.Collection;

public class SelectUser extends ArrayList<String> {
    public SelectUser(Collection<String> users) { super(users); }
}
