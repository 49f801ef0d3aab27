// Stand-in for the host PLM platform API: a platform program, the number generator giving new object names.
import matrix.db.Context;
import matrix.db.Store;

public class eServicecommonNumberGenerator_mxJPO {
    public eServicecommonNumberGenerator_mxJPO(Context ctx, String[] args) { }

    /** args: type, series, ...; gives "type|name|" with the next number of the series not yet used as a name. */
    public Object mxMain(Context ctx, String[] args) {
        Store db = Store.db();
        String key = "NumberGenerator|" + args[0] + "|" + (args.length > 1 ? args[1] : "");
        long next = Long.parseLong(db.settings.getOrDefault(key, "0"));
        String name;
        do {
            name = String.format("%07d", ++next);
        } while (used(db, name));
        db.settings.put(key, String.valueOf(next));
        return args[0] + "|" + name + "|";
    }

    private static boolean used(Store db, String name) {
        for (Store.Obj o : db.objects()) if (name.equals(o.name)) return true;
        return false;
    }
}
