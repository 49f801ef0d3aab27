// Stand-in for the host PLM platform API: a file checked in an object, in a format.
package matrix.db;

public class File {
    private final String name;

    public File(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
