// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class KweInterfacesServices {
    private KweInterfacesServices() { }

    public static IKweValueFactory getKweValueFactory() { return FACTORY; }

    /** A typed value; its text is what the database stores. */
    public static final class KweValue {
        private final Object value;

        KweValue(Object value) { this.value = value; }

        @Override public String toString() {
            if (value instanceof Date) return new SimpleDateFormat(DateFormatUtil.PATTERN, Locale.US).format((Date) value);
            return value == null ? "" : String.valueOf(value);
        }
    }

    private static final IKweValueFactory FACTORY = new IKweValueFactory() {
        public Object createString(Context ctx, String value) { return new KweValue(value); }
        public Object createInteger(Context ctx, Integer value) { return new KweValue(value); }
        public Object createReal(Context ctx, Double value) { return new KweValue(value); }
        public Object createBoolean(Context ctx, Boolean value) { return new KweValue(value); }
        public Object createDate(Context ctx, Date value) { return new KweValue(value); }
    };
}
