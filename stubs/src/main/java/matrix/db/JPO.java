// Stand-in for the host PLM platform API: runs the platform's programs by name and packs their arguments.
package matrix.db;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;
import matrix.util.MatrixException;

public final class JPO {
    private JPO() { }

    /** Packs any serializable object into program arguments. */
    public static String[] packArgs(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return new String[]{Base64.getEncoder().encodeToString(bytes.toByteArray())};
    }

    /** Gives back the object packed by packArgs. */
    public static Object unpackArgs(String[] args) throws Exception {
        if (args == null || args.length == 0) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0])))) {
            return in.readObject();
        }
    }

    /** Runs method of program (class PROGRAM_mxJPO: constructor (Context, String[]), method (Context, String[])). */
    public static Object invoke(Context ctx, String program, String[] initArgs, String method, String[] args, Class<?> returnType)
            throws MatrixException {
        try {
            Class<?> c = Class.forName(program + "_mxJPO");
            Object p = c.getConstructor(Context.class, String[].class).newInstance(ctx, initArgs == null ? new String[0] : initArgs);
            Method m = c.getMethod(method, Context.class, String[].class);
            Object r = m.invoke(p, ctx, args == null ? new String[0] : args);
            return returnType == null || r == null ? r : returnType.cast(r);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof MatrixException) throw (MatrixException) t;
            throw new MatrixException(program + "." + method + ": " + t.getMessage(), t);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MatrixException("program " + program + " (method " + method + ") not found: " + e.getMessage(), e);
        }
    }

    public static int invoke(Context ctx, String program, String[] initArgs, String method, String[] args) throws MatrixException {
        Object r = invoke(ctx, program, initArgs, method, args, null);
        return r instanceof Integer ? (Integer) r : 0;
    }
}
