// Stand-in for the host PLM platform API: the date format of the database (dates given by selects such as originated).
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import matrix.db.Context;

public class DateFormatUtil {
    public static final String PATTERN = "MM/dd/yyyy hh:mm:ss a";

    public static SimpleDateFormat initDateFormat(Context context) throws MatrixException {
        return initDateFormat(context, Locale.US);
    }

    public static SimpleDateFormat initDateFormat(Context context, Locale locale) throws MatrixException {
        SimpleDateFormat f = new SimpleDateFormat(PATTERN, locale == null ? Locale.US : locale);
        f.setLenient(false);
        return f;
    }
}
