/*
 * Static helpers that turn server text into HTML with Textile and format byte sizes and dates for
 * pages. Both date formats are fixed to UTC. Because they share SimpleDateFormat instances, their
 * methods are synchronized.
 */
package data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.sf.textile4j.Textile;

public class RedmineFormater {

    /**
     * These patterns match literal text, which is replaced by real pre tags before Textile
     * processes the string.
     */
    private static final Pattern PATTERN_PRE_OPEN = Pattern.compile("u003cpreu003e");
    private static final Pattern PATTERN_PRE_CLOSE = Pattern.compile("u003c/preu003e");

    /**
     * The input must be non-null, because it goes straight to a Matcher.
     */
    public static String format(String string) {

        string = PATTERN_PRE_OPEN.matcher(string).replaceAll("<pre>");
        string = PATTERN_PRE_CLOSE.matcher(string).replaceAll("</pre>");

        return new Textile().process(string);
    }

    /**
     * Divides by 1000 per step, at most four times, and always prints two decimals with the
     * default locale. For example, 1536 gives "1.54 ko", 999 gives "999.00 o", and 2500000 gives
     * "2.50 MO".
     */
    public static String formatSize(int n) {
        double d = n;
        String suffix = "o";

        if (d >= 1000) {
            d /= 1000;
            suffix = "ko";
        }

        if (d >= 1000) {
            d /= 1000;
            suffix = "MO";
        }

        if (d >= 1000) {
            d /= 1000;
            suffix = "GO";
        }

        if (d >= 1000) {
            d /= 1000;
            suffix = "TO";
        }

        return String.format("%.2f %s", d, suffix);
    }

    private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
    private static final SimpleDateFormat SDF_DATETIME = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.ENGLISH);

    static {
        SDF_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
        SDF_DATETIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable state and these instances are shared
     * across threads.
     */
    public static synchronized String formatDate(Date date) {
        return SDF_DATE.format(date);
    }

    public static synchronized String formatDateTime(Date date) {
        return SDF_DATETIME.format(date);
    }

}
