/*
 * Wraps an Android packed ARGB color int, built from hex strings or component values and formatted
 * back as "#RRGGBB" or "#AARRGGBB".
 */
package platform;

import android.graphics.Color;

public class OQColor
{
  public static OQColor fromARGBString(String argb)
  {
    // Only the first "#" and the first "0x" are removed; six hex digits then get an opaque "ff"
    // alpha, so "#80FF0000" gives alpha 0x80 and red 0xFF.
    argb = argb.replaceFirst("#","");
    argb = argb.replaceFirst("0x","");

    if (argb.length() == 6) argb = "ff" + argb;

    // Parsed as long because eight hex digits with the top bit set exceed int range.
    long longValue = Long.parseLong(argb,16);
    return new OQColor(Color.argb(
        (int)((longValue >> 24) & 0xFF),
        (int)((longValue >> 16) & 0xFF),
        (int)((longValue >> 8) & 0xFF),
        (int)((longValue) & 0xFF)));
  }

  public static OQColor fromRGBString(String rgb)
  {
    rgb = rgb.replaceFirst("#","");
    rgb = rgb.replaceFirst("0x","");

    // Eight digits lose their first two, the alpha, and Color.rgb makes the result opaque.
    if (rgb.length() == 8) rgb = rgb.substring(2);

    long longValue = Long.parseLong(rgb,16);
    return new OQColor(Color.rgb(
        (int)((longValue >> 16) & 0xFF),
        (int)((longValue >> 8) & 0xFF),
        (int)((longValue) & 0xFF)));
  }

  public static OQColor fromARGBValues(int alpha,int red,int green,int blue)
  {
    return new OQColor(Color.argb(alpha,red,green,blue));
  }

  int colorValue;

  public OQColor() {
    this.colorValue = Color.BLACK;
  }

  public OQColor(int colorValue) {
    this.colorValue = colorValue;
  }

  public String RGBString()
  {
    // Masking keeps the low 24 bits, dropping alpha, and pads to six digits.
    return String.format("#%06X", 0xFFFFFF & colorValue);
  }

  public String ARGBString()
  {
    return String.format("#%08X", 0xFFFFFFFF & colorValue);
  }
}
