// Stand-in for the host PLM platform API: a platform program, image manager (files of an object's images).
import java.util.HashMap;
import java.util.Map;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Store;
import matrix.util.MatrixException;

public class emxImageManager_mxJPO {
    public emxImageManager_mxJPO(Context ctx, String[] args) { }

    /** Adds the named image files (fileName0.., format0..) to the object; gives back the object id and the files added. */
    public Object associateImage(Context ctx, String[] args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) JPO.unpackArgs(args);
        Store.Obj o = Store.db().obj((String) m.get("objectId"));
        if (o == null) throw new MatrixException("Business Object '" + m.get("objectId") + "' does not exist");
        int n = Integer.parseInt(String.valueOf(m.get("noOfFiles")));
        Map<String, String> result = new HashMap<>();
        result.put("objectId", o.id);
        for (int i = 0; i < n; i++) {
            String format = (String) m.get("format" + i), file = (String) m.get("fileName" + i);
            o.files.removeIf(f -> f[0].equals(format) && f[1].equals(file));
            o.files.add(new String[]{format, file});
            result.put("fileName" + i, file);
        }
        return result;
    }
}
