/*
 * Converts between Date values and strings for "dt[...]" format keys. The first constructor call
 * fills a static table mapping each key to a FormatType, and getDisplayStringForObject looks keys
 * up there, so an instance must exist before any formatting. objectFromString needs no key: it
 * tries a fixed, ordered list of regex and SimpleDateFormat pairs, cached statically on first use,
 * and then falls back to reading Unix seconds. Default and sample values are the current time,
 * trimmed to suit the key. The sizing methods log and return a fixed 100 by 20 size.
 */
package dataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeDateTimeHelper {
  /**
   * Shared by all instances and filled only once, by whichever constructor runs first; only
   * getDisplayStringForObject reads it.
   */
  private static Hashtable<String, Enum<FormatType>> fmts;

  private static enum FormatType {
    ShortDateTime,      // M/d/yy, h:mm a
    DateTime,           // MMM d, yyyy, h:mm a
    LongDateTime,       // MMMM d, yyyy, h:mm a
    ShortDate,          // M/d/yy
    Date,               // MMM d, yyyy
    LongDate,           // MMMM d, yyyy
    Time,               // h:mm
    MilitaryTime,       // HH:mm
    StandardGMT,        // yyyy-MM-dd HH:mm:ss
    UnixTime,           // seconds since the epoch
    RFC822,             // EEE, dd MMM yyyy HH:mm:ss z
    W3CISO,             // yyyy-MM-dd'T'HH:mm:ssZ
    CompactISO,         // yyyyMMdd'T'HH:mm:ssZ

    URLDateTime,        // yyyy-MM-dd HH:mm:ss
    URLDate,            // yyyy-MM-dd
    URLTime,            // HH:mm:ss
  }

  /**
   * Later instances reuse the table built by the first one, because the null check skips
   * rebuilding it.
   */
  public OQDataTypeDateTimeHelper() {
    if (fmts == null) {
      fmts = new Hashtable<String, Enum<FormatType>>();
      fmts.put("dt[sdt]", FormatType.ShortDateTime);
      fmts.put("dt[dt]", FormatType.DateTime);
      fmts.put("dt[ldt]", FormatType.LongDateTime);
      fmts.put("dt[sd]", FormatType.ShortDate);
      fmts.put("dt[d]", FormatType.Date);
      fmts.put("dt[ld]", FormatType.LongDate);
      fmts.put("dt[t]", FormatType.Time);
      fmts.put("dt[mt]", FormatType.MilitaryTime);
      fmts.put("dt[gmt]", FormatType.StandardGMT);
      fmts.put("dt[ut]", FormatType.UnixTime);
      fmts.put("dt[rfc822]", FormatType.RFC822);
      fmts.put("dt[w3ciso]", FormatType.W3CISO);
      fmts.put("dt[cmpiso]", FormatType.CompactISO);
      fmts.put("dt[urldt]", FormatType.URLDateTime);
      fmts.put("dt[urld]", FormatType.URLDate);
      fmts.put("dt[urlt]", FormatType.URLTime);
    }
  }

  Date now() {
    return Calendar.getInstance().getTime();
  }

  /**
   * Starts from the current time and, for date-only keys, drops the time of day; for time-only
   * keys it moves the date to a fixed day. Any other key returns the current moment unchanged.
   */
  Date nowForFormat(String formatString) {
    Calendar cal = Calendar.getInstance();
    if (formatString.equals("dt[d]") ||
       formatString.equals("dt[sd]") ||
       formatString.equals("dt[ld]") ||
       formatString.equals("dt[urld]")) {
      // Sets midnight in the default time zone, so a "dt[d]" sample shows only the calendar day.
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
      cal.set(Calendar.MILLISECOND, 0);
    }
    if (formatString.equals("dt[t]") ||
        formatString.equals("dt[mt]") ||
        formatString.equals("dt[urlt]")) {
      // Pins the date to a fixed day in 2001 and keeps hour, minute and second, so time-only
      // values differ only in their time of day.
      cal.set(2001, 1, 1, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
    return cal.getTime();
  }

  /**
   * Default and sample values are built the same way, so both show the current time shaped by the
   * key.
   */
  public Object getDefaultValueForFormat(String formatString) {
    return nowForFormat(formatString);
  }

  public Object getSampleValueForFormat(String formatString) {
    return nowForFormat(formatString);
  }

  public String getDisplayStringForObject(Date object, String formatString) {
    if (object == null) {
      return "";
    }
    // The key must be one of those registered in the constructor, because the switch runs on the
    // looked-up enum.
    FormatType fmt = (FormatType) fmts.get(formatString);
    String fmtString = null;
    switch (fmt) {
      case ShortDateTime:
        fmtString = "M/d/yy, h:mm a";
        break;
      case DateTime:
        fmtString = "MMM d, yyyy, h:mm a";
        break;
      case LongDateTime:
        fmtString = "MMMM d, yyyy, h:mm a";
        break;
      case ShortDate:
        fmtString = "M/d/yy";
        break;
      case Date:
        fmtString = "MMM d, yyyy";
        break;
      case LongDate:
        fmtString = "MMMM d, yyyy";
        break;
      case Time:
        fmtString = "h:mm";
        break;
      case MilitaryTime:
        fmtString = "HH:mm";
        break;
      case StandardGMT:
        fmtString = "yyyy-MM-dd HH:mm:ss";
        break;
      case UnixTime: {
        // Integer division drops the milliseconds, so 1500 ms is shown as "1".
        long unixMs = object.getTime();
        return String.valueOf(unixMs / 1000);
      }
      case RFC822:
        fmtString = "EEE, dd MMM yyyy HH:mm:ss z";
        break;
      case W3CISO:
        fmtString = "yyyy-MM-dd'T'HH:mm:ssZ";
        break;
      case CompactISO:
        fmtString = "yyyyMMdd'T'HH:mm:ssZ";
        break;
      case URLDateTime:
        fmtString = "yyyy-MM-dd HH:mm:ss";
        break;
      case URLDate:
        fmtString = "yyyy-MM-dd";
        break;
      case URLTime:
        fmtString = "HH:mm:ss";
        break;
      default:
        OQLog.logCritical("Unsupported format: %s", formatString);
        return "";
    }
    SimpleDateFormat formatter = new SimpleDateFormat(fmtString);
    // These four machine-oriented forms are written in UTC. All the other patterns use the
    // formatter's default time zone.
    if (fmt == FormatType.StandardGMT ||
        fmt == FormatType.W3CISO ||
        fmt == FormatType.CompactISO ||
        fmt == FormatType.RFC822) {
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    String result = formatter.format(object);
    // If formatting yields an empty string, a warning is logged and Date.toString() is returned
    // instead.
    if (OQUtil.stringIsEmpty(result)) {
      OQLog.logWarning("Unable to produce requested date/time format: %s", formatString);
      result = object.toString();
    }
    return result;
  }

  /**
   * Static caches built lazily by objectFromString: parallel lists of regexes and date formats,
   * plus lookups from regex text to compiled Pattern and to format.
   */
  private static ArrayList<String> patterns, formats;
  private static Hashtable<String, String> formatsByPattern;
  private static Pattern notUnixPattern;
  private static Hashtable<String, Object> compiledPatterns;

  /**
   * Returns the first successful parse, or null after logging a warning. Every format is parsed in
   * UTC, so "2020-01-02" becomes midnight UTC, not midnight in the local zone.
   */
  public Object objectFromString(String objString) {
    if (patterns == null) {
      // Order matters because the first pattern that matches and parses wins. Longer forms must
      // come before "yyyy-MM-dd", which would also match inside a full date-time; "yyyyMMdd" must
      // be the whole string, so a run of more digits (Unix seconds) is not read as a date.
      formats = new ArrayList<String>(Arrays.asList("EEE, dd MMM yyyy HH:mm:ss z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd HH:mm:ss", "yyyyMMdd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HH:mm:ss.SSS", "yyyyMMdd'T'HH:mm:ssZ", "yyyy-MM-dd", "yyyyMMdd"));
      patterns = new ArrayList<String>(Arrays.asList("[[A-Z][a-z]]{3}, \\d{1,2} [[A-Z][a-z]]{3} \\d{4} \\d{2}:\\d{2}:\\d{2} [[\\+\\-][0-9][A-Z][a-z]]{3,5}", "\\d{4}\\-\\d{2}\\-\\d{2} \\d{2}:\\d{2}:\\d{2}", "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z", "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}[[\\+\\-][0-9][A-Z][a-z]]{3,5}", "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}", "\\d{8} \\d{2}:\\d{2}:\\d{2}", "\\d{8}T\\d{2}:\\d{2}:\\d{2}Z", "\\d{8}T\\d{2}:\\d{2}:\\d{2}.\\d{3}", "\\d{8}T\\d{2}:\\d{2}:\\d{2}[[\\+\\-][0-9][A-Z][a-z]]{3,5}", "\\d{4}\\-\\d{2}\\-\\d{2}", "^\\d{8}$"));
      compiledPatterns = new Hashtable<String, Object>();
      formatsByPattern = new Hashtable<String, String>();
      int formatCount = formats.size();
      for (int i = 0; i < formatCount; ++i) {
        String aPattern = patterns.get(i);
        Pattern compiled = Pattern.compile(aPattern);
        compiledPatterns.put(aPattern, compiled);
        formatsByPattern.put(aPattern, formats.get(i));
      }
      notUnixPattern = Pattern.compile("\\D+");
    }
    Date result = null;
    int patternCount = patterns.size();
    for (int i = 0; i < patternCount; ++i) {
      String aPattern = patterns.get(i);
      Pattern compiledPattern = (Pattern)compiledPatterns.get(aPattern);
      Matcher matcher = compiledPattern.matcher(objString);
      // find() accepts a match anywhere in the string, not only the whole string. That is why the
      // order of the lists decides which format is tried first.
      if (matcher.find()) {
        try {
          // A new formatter is built for each attempt, so nothing is shared between calls.
          SimpleDateFormat df = new SimpleDateFormat(formatsByPattern.get(aPattern));
          df.setTimeZone(TimeZone.getTimeZone("UTC"));
          // If parsing fails, the loop goes on to the next pattern and logs the pattern that
          // failed.
          result = df.parse(objString);
          break;
        }
        catch (ParseException ex) {
          OQLog.logWarning("Unable to parse datetime string. Format: %s, String: %s", aPattern, objString);
        }
      }
    }
    if (result == null) {
      // "\D+" matches only strings made entirely of non-digits, and those skip numeric parsing.
      // Any other string is tried as seconds since the epoch (as "dt[ut]" writes them), and a
      // failure there only logs.
      if (!notUnixPattern.matcher(objString).matches()) {
        try {
          // Reads the string as seconds, for example "1700000000" becomes 1700000000000 ms.
          // Strings that are partly digits, such as "12ab", throw and are logged.
          long millis = Long.parseLong(objString) * 1000L;
          result = new Date(millis);
        }
        catch (Exception ex) {
          OQLog.logWarning("Unable to parse Unix-style datetime string. String: %s", objString);
          result = null;
        }
      }
    }
    if (result == null) {
      OQLog.logWarning("Unable to interpret string as a datetime: %s", objString);
    }
    return result;
  }

  /**
   * Each of these sizing methods logs that it is not implemented and returns a constant 100 by 20.
   */
  public OQSize getOQSizeForObject(Object object, String formatString, String viewPositionString, OQStyle style, Float viewWidth) {
    OQLog.logNotYetImplemented();
    return new OQSize(100f, 20f);
  }

  public OQSize getDefaultOQSizeForFormatAndStyle(String formatString, OQStyle style, Float viewWidth) {
    OQLog.logNotYetImplemented();
    return new OQSize(100f, 20f);
  }

  public OQSize getPreferredOQSizeForFormatAndStyle(String formatString, OQStyle style) {
    OQLog.logNotYetImplemented();
    return new OQSize(100f, 20f);
  }

  public OQSize getMinimumOQSizeForFormatAndStyle(String formatString, OQStyle style) {
    OQLog.logNotYetImplemented();
    return new OQSize(100f, 20f);
  }

}
