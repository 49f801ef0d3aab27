// Stand-in for the host PLM platform API: walks a FileList: next() moves on and tells whether there is a file, obj() gives it.
package matrix.db;

public class FileItr {
    private final FileList files;
    private int i = -1;

    public FileItr(FileList files) { this.files = files; }

    public boolean next() { return ++i < files.size(); }

    public File obj() { return i >= 0 && i < files.size() ? files.get(i) : null; }
}
