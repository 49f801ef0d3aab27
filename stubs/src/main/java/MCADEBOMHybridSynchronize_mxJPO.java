// Stand-in for the host PLM platform API: a platform program, EBOM synchronisation of a CAD object (reports the parts it specifies).
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Store;
import matrix.util.MatrixException;

public class MCADEBOMHybridSynchronize_mxJPO {
    public MCADEBOMHybridSynchronize_mxJPO(Context ctx, String[] args) { }

    /** args: packed map OBJECTID; gives part id -> [id, type, revision, name] for each part specified by the object. */
    public Object execute(Context ctx, String[] args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) JPO.unpackArgs(args);
        Store db = Store.db();
        Store.Obj cad = db.obj((String) m.get("OBJECTID"));
        if (cad == null) throw new MatrixException("Business Object '" + m.get("OBJECTID") + "' does not exist");
        Hashtable<String, List<String>> result = new Hashtable<>();
        for (Store.Conn c : db.connections(cad.id, false)) {
            if (!db.isKindOf(c.type, "Part Specification")) continue;
            Store.Obj part = db.obj(c.from);
            if (part == null) continue;
            List<String> props = new ArrayList<>(List.of(part.id, part.type, part.revision, part.name));
            result.put(part.id, props);
        }
        return result;
    }
}
