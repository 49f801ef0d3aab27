// Stand-in for the host PLM platform API: a list of strings.
package matrix.util;

import java.util.*;

public class StringList extends Vector<String> {
    public StringList() { }

    public StringList(int capacity) { super(capacity); }

    public StringList(Collection<String> c) { super(c); }

    public StringList(String[] values) { super(Arrays.asList(values)); }
}
