/*
 * Shares one formatter that renders dates as yyyyMMdd HHmmss with the US locale.
 */
package app.logcat.time;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimestampFormat
{
    public static final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
}
