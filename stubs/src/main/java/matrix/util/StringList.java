// Stand-in for the host PLM platform API: a list of strings.
package matrix.util;

import java.util.Vector;

public class StringList extends Vector<String> {
}
