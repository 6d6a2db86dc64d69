/*
 * Formats and parses numbers for "n[...]" format keys. The first constructor fills a static table
 * mapping keys to FormatType, and the default, sample and display methods switch on the looked-up
 * enum. objectFromString ignores keys and always returns a Double, read with the default locale's
 * NumberFormat. The sizing methods log and return a fixed 100 by 20 size.
 */
package dataType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;

public class OQDataTypeNumberHelper {
  /**
   * Shared by all instances and filled once by the first constructor. Keys missing from it cannot
   * be used with the switch-based methods.
   */
  private static Hashtable<String, Enum<FormatType>> fmts;

  private static enum FormatType {
    /** Any positive or negative number, with optional decimal portion */
    AnyNumber,
    /** Any positive number only, with optional decimal portion */
    PositiveNumber,
    /** Any positive or negative integer only */
    Integer,
    /** Any positive integer only */
    PositiveInteger,
    /** A money value */
    MoneyValue,
    /** A rating number from 0 to 5 */
    Rating,
    /** A filesize value, represented in floating point with a proper unit letter */
    ByteValue,
    /** A percentage value, with percentage sign */
    Percentage,
  }
  
  public OQDataTypeNumberHelper() {
    if (fmts == null) {
      fmts = new Hashtable<String, Enum<FormatType>>();
      fmts.put("n[num]", FormatType.AnyNumber);
      fmts.put("n[posnum]", FormatType.PositiveNumber);
      fmts.put("n[int]", FormatType.Integer);
      fmts.put("n[posint]", FormatType.PositiveInteger);
      fmts.put("n[$]", FormatType.MoneyValue);
      fmts.put("n[0-5]", FormatType.Rating);
      fmts.put("n[bytes]", FormatType.ByteValue);
      fmts.put("n[%]", FormatType.Percentage);
    }
  }
  
  /**
   * Integer-like formats get an Integer zero and the rest a Float zero. Callers therefore see
   * different boxed types for the same value.
   */
  public Object getDefaultValueForFormat(String formatString) {
    Number number;
    FormatType fmt = (FormatType) fmts.get(formatString);
    switch (fmt) {
      case Integer:
      case PositiveInteger:
      case Rating:
      case ByteValue:
        number = 0;
        break;
      default:
        number = 0f;
        break;
    }
    return number;
  }

  /**
   * Each value shows a typical magnitude: 999999 for integers, 3 stars for a rating, 1000000f for
   * money and decimals.
   */
  public Object getSampleValueForFormat(String formatString) {
    Number number;
    FormatType fmt = (FormatType) fmts.get(formatString);
    switch (fmt) {
      case Integer:
      case PositiveInteger:
        number = 999999;
        break;
      case Rating:
        number = 3;
        break;
      case ByteValue:
        number = 255;
        break;
      case AnyNumber:
      case PositiveNumber:
      case MoneyValue:
        number = 1000000f;
        break;
      case Percentage:
        number = 100;
        break;
      default:
        number = 0;
        break;
    }
    return number;
  }

  public String getDisplayStringForObject(Number object, String formatString) {
    FormatType fmt = (FormatType) fmts.get(formatString);
    String outString;
    switch (fmt) {
      case Integer:
      case PositiveInteger:
        outString = String.format("%d", object.longValue());
        break;
      case Rating: {
        // get value as integer between 0 and 5:
        int iValue = object.intValue();
        // Clamps to 0..5 after truncating to an int, so 7 shows "*****", -2 shows "ooooo" and 3.9
        // shows "***oo".
        iValue = Math.max(Math.min(iValue, 5), 0);
        ArrayList<String> ratingOStrings = new ArrayList<String>(Arrays.asList("ooooo", "*oooo", "**ooo", "***oo", "****o", "*****"));
        outString = ratingOStrings.get(iValue);
        break;
        }
      case ByteValue: {
        long value = object.longValue();
        if (value < 1024) {
          outString = value + "B";
        } else {
          // The exponent picks the 1024 power. For example, 1536 gives exp 1, unit 'k' and
          // "1.5kB", while values under 1024 are handled above as plain bytes.
          int exp = (int)(Math.log(value) / Math.log(1024));
          char unitChar = "kMGTPE".charAt(exp-1);
          outString = String.format("%.1f%sB", (double)value / Math.pow(1024, exp), unitChar);
        }
        break;
        }
      case AnyNumber:
      case PositiveNumber:
        // Uses Double.toString, so 1000000 shows as "1000000.0", with no grouping or locale.
        outString = String.valueOf(object.doubleValue());
        break;
      case MoneyValue:
        // Money is shown as a truncated whole number with no currency sign, so 12.99 becomes "12".
        outString = String.format("%d", object.intValue());
        break;
      case Percentage:
        outString = String.valueOf(object.intValue()) + "%";
        break;
      default:
        outString = object.toString();
        break;
    }
    return outString;
  }
  
  /**
   * Created lazily on first parse and kept per instance, so a later change to the default locale
   * does not affect it.
   */
  private NumberFormat numberFormat = null;
  
  public Object objectFromString(String objString) {
    Double outValue;
    if (numberFormat == null) {
      Locale locale = Locale.getDefault();
      numberFormat = NumberFormat.getInstance(locale);
    }
    try {
      // NumberFormat.parse reads only the leading number, so "12abc" gives 12.0. Grouping and
      // decimal marks follow the default locale.
      outValue = numberFormat.parse(objString).doubleValue();
    }
    catch (ParseException ex) {
      // An unparsable string is logged and becomes 0.0 rather than null, so callers cannot tell it
      // from a real zero.
      OQLog.logException(ex);
      outValue = 0d;
    }
    return outValue;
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
