// Stand-in for the host PLM platform API: a file checked in an object, in a format.
package matrix.db;

public class File {
    private final String name, format;

    public File(String name, String format) { this.name = name; this.format = format; }

    public String getName() { return name; }

    public String getFormat() { return format; }

    @Override
    public String toString() { return name; }
}
