// Stand-in for the host PLM platform API: a policy of the schema: states, revision sequences.
package matrix.db;

import java.util.*;
import matrix.util.MatrixException;

public class Policy {
    private final String name;

    public Policy(String name) { this.name = name; }

    public String getName() { return name; }

    Store.PolicyDef def() throws MatrixException {
        Store.PolicyDef p = name == null ? null : Store.db().policies.get(name);
        if (p == null) throw new MatrixException("Policy '" + name + "' does not exist");
        return p;
    }

    public void open(Context context) throws MatrixException { def(); }

    public void close(Context context) { }

    /** The first revision an object of the policy gets (major + delimiter + minor when there is a minor sequence). */
    public String getFirstInSequence(Context context) throws MatrixException {
        Store.PolicyDef p = def();
        List<String> major = items(p.sequence), minor = items(p.minorSequence);
        String first = major.isEmpty() ? "" : major.get(0);
        return minor.isEmpty() ? first : first + p.delimiter + minor.get(0);
    }

    public String getFirstInMinorSequence() throws MatrixException {
        List<String> minor = items(def().minorSequence);
        return minor.isEmpty() ? "" : minor.get(0);
    }

    /** The entry at (zero-based) position n of the major sequence. */
    public String getNthInMajorSequence(Context context, int n) throws MatrixException {
        List<String> major = items(def().sequence);
        if (n < 0 || n >= major.size()) throw new MatrixException("No entry " + n + " in the sequence of policy " + name);
        return major.get(n);
    }

    public String delimiter(Context context) throws MatrixException { return def().delimiter; }

    /** The revision after rev: the next major (with the first minor, when the policy has minor revisions). */
    static String nextRevision(Store.PolicyDef p, String rev) throws MatrixException {
        List<String> major = items(p.sequence), minor = items(p.minorSequence);
        String maj = rev;
        if (!minor.isEmpty() && rev.contains(p.delimiter)) maj = rev.substring(0, rev.indexOf(p.delimiter));
        int i = major.indexOf(maj);
        if (i < 0 || i + 1 >= major.size())
            throw new MatrixException("No revision after '" + rev + "' in the sequence of policy " + p.name);
        String next = major.get(i + 1);
        return minor.isEmpty() ? next : next + p.delimiter + minor.get(0);
    }

    static List<String> items(String sequence) {
        List<String> l = new ArrayList<>();
        if (sequence != null) for (String s : sequence.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    @Override
    public String toString() { return name; }
}
