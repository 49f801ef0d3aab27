// Stand-in for the host PLM platform API: a platform program, part services (records which part a clone was made from).
import java.util.Map;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Mql;

public class emxCommonPart_mxJPO {
    public emxCommonPart_mxJPO(Context ctx, String[] args) { }

    /** Connects the source part to its clone with a Derived connection (args: packed map SourcePartID, ClonedPartID). */
    public Object connectClonedObject(Context ctx, String[] args) throws Exception {
        Map<?, ?> m = (Map<?, ?>) JPO.unpackArgs(args);
        Mql.run(ctx, "connect bus $1 relationship $2 to $3", (String) m.get("SourcePartID"), "Derived", (String) m.get("ClonedPartID"));
        return 0;
    }
}
