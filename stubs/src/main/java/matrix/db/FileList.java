// Stand-in for the host PLM platform API: a list of Files.
package matrix.db;

import java.util.Vector;

public class FileList extends Vector<File> {
    public FileList() { }
}
