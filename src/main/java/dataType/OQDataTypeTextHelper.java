/*
 * Shapes text values for display by "t[...]" format keys, compared as plain strings.
 * getDisplayStringForObject first applies any format-specific change. Apart from the masked and
 * raw keys, it then strips tags, converts numeric entities and unescapes text, and unknown keys
 * get only this shared cleanup. Parsing returns the string as is, the default is empty, and the
 * sizing methods log and return a fixed 100 by 20 size.
 */
package dataType;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeTextHelper {
  /**
   * The phone and general samples come from localized resources. The masked format always shows
   * ten asterisks.
   */
  public Object getSampleValueForFormat(String formatString) {
    if (OQUtil.OQEqual(formatString, "t[phone]")) {
      return OQUtil.localizedString("strSamplePhone");
    } else if (OQUtil.OQEqual(formatString, "t[*]")) {
      return "**********";
    } else {
      return OQUtil.localizedString("strSampleText");
    }
  }
  
  public String getDisplayStringForObject(String value, String formatString) {
    if (value == null) {
      return "";
    }
    // A null formatString throws here, because equals is called on it, unlike OQEqual in the
    // sample method.
    if (formatString.equals("t[*]")) {
      return "**********";
    } else if (formatString.equals("t[A9@]")) {
      // Decoding &gt; and &lt; first turns encoded markup into real tags, which the later
      // stripping step then removes.
      value = value.replace("&gt;", ">");
      value = value.replace("&lt;", "<");
    } else if (formatString.equals("t[sentence]")) {
      value = OQUtil.prettifyString(value);
    } else if (formatString.equals("t[title]")) {
      value = OQUtil.prettifyTitleCase(value);
    } else if (formatString.equals("t[urlencode]")) {
      value = OQUtil.stringByURLEncoding(value);
    } else if (formatString.equals("t[A9@+]")) {
      value = value.replace("&gt;", ">");
      value = value.replace("&lt;", "<");
      // The Java escapes here mean these replace literal backslash text such as \r\n, not real
      // line breaks. Paragraph tags become two such markers and breaks become one.
      value = value.replace("\\r\\n", "\\n");
      value = value.replace("<br/>\\n", "\\n");
      value = value.replace("<br />\\n", "\\n");
      value = value.replace("<p/>\\n", "\\n\\n");
      value = value.replace("<p />\\n", "\\n\\n");
      value = value.replace("</p>", "\\n\\n");
      value = value.replace("<br/>", "\\n");
      value = value.replace("<br />", "\\n");
      value = value.replace("<p/>", "\\n\\n");
      value = value.replace("<p />", "\\n\\n");
    } else if (formatString.equals("t[A9@+*]")) {
      // The raw format skips all cleanup below, including tag stripping.
      return value;
    }
    
    // Tag stripping and entity conversion run only when their markers are present, which saves
    // work on plain text.
    if (value.indexOf("<") >= 0) {
      value = OQUtil.stringByStrippingTagsWhilePreserving(value, null);
    }
    if (value.indexOf("&#") >= 0) {
      value = OQUtil.stringByConvertingEntities(value);
    }
    // Collapses doubled backslashes before r and n into single ones, leaving escaped text and not
    // control characters.
    value = value.replace("\\\\r", "\\r");
    value = value.replace("\\\\n", "\\n");
    value = value.replace("&nbsp;", " ");
    return value;

  }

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

  public Object getDefaultValueForFormat(String formatString) {
    return "";
  }

  public Object objectFromString(String objString) {
    return objString;
  }
}
