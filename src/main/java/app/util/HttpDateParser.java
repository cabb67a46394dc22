/*
 * Parses HTTP-style dates in GMT with one English-locale formatter, created on first use and
 * shared by all calls. Synchronization keeps the formatter to one thread at a time. Blank or
 * unparseable input returns null.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateParser {
    private static SimpleDateFormat dateFormat;
    
    public static synchronized Date parseHttpDate(String dateString) {
        if (StringUtil.isBlank(dateString)) return null;
        
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
        	// The parse failure is logged before returning null.
        	FileLogger.log(e);
            return null;
        }
    }
}
