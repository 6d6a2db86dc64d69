package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Abstraction of a platform styling object.
 */
public class OQStyle implements OQSerialize.OQSerializeInfo, OQMacroManager.OQCopyable {

    /** Style UID */
    public String uid;
    /** Name of font to use */
    public String fontName;
    /** Size of font. */
    public Float fontSize = -999.f;
    /** Scale to apply to images */
    public Integer imageScale = kElementScaleNone;
    /** String representation of colour to use for foreground content */
    public String foreColor;
    /** String representation of colour to use for background */
    public String backColor;
    /** String representation of colour to use for actionable items */
    public String actionColor;
    /** String representation of colour to use for highlighted foreground content */
    public String foreHighlightColor;
    /** String representation of colour to use for highlighted background */
    public String backHighlightColor;
    /** String representation of colour to use for borders */
    public String borderColor;

    // Additional colour values; copied but not serialized.
    @SuppressWarnings("ConstantConditions")
    public Integer genForeColor = 0;
    /**
     * These start at 0 and are carried over only by copy(), not by styleWithStyle or
     * serialization.
     */
    @SuppressWarnings("ConstantConditions")
    public Integer genBackColor = 0;
    @SuppressWarnings("ConstantConditions")
    public Integer genActionColor = 0;
    @SuppressWarnings("ConstantConditions")
    public Integer genForeHighlightColor = 0;
    @SuppressWarnings("ConstantConditions")
    public Integer genBackHighlightColor = 0;
    @SuppressWarnings("ConstantConditions")
    public Integer genBorderColor = 0;

    // Element layout values
    @SuppressWarnings("ConstantConditions")
    public Integer elementAlignment = kElementAlignmentNone;
    /**
     * 0 equals kElementPositionNone, just as 0 for elementAlignment equals kElementAlignmentNone.
     * completeFromStyle treats 0 in either field as unset.
     */
    @SuppressWarnings("ConstantConditions")
    public Integer elementPosition = kElementPositionNone;
    /**
     * -999 equals kElementSizeNone and is the marker completeFromStyle treats as unset. borderSize
     * starts with the same marker.
     */
    @SuppressWarnings("ConstantConditions")
    public Integer elementSize = kElementSizeNone;
    @SuppressWarnings("ConstantConditions")
    public Integer borderSize = -999;

    /**
     * These are position codes for elementPosition. 0 (None) is the initial value and counts as
     * unset.
     */
    public static final int kElementPositionNone = 0;
    public static final int kElementPositionAbove = 1;
    public static final int kElementPositionTop = 2;
    public static final int kElementPositionMiddle = 3;
    public static final int kElementPositionBottom = 4;
    public static final int kElementPositionBelow = 5;
    public static final int kElementPositionHidden = 6;

    /**
     * These are alignment codes for elementAlignment. 0 (None) is the initial value and counts as
     * unset.
     */
    public static final int kElementAlignmentNone = 0;
    public static final int kElementAlignmentLeft = 1;
    public static final int kElementAlignmentCenter = 2;
    public static final int kElementAlignmentRight = 3;
    public static final int kElementAlignmentJustify = 4;

    /**
     * These are size codes for elementSize. -999 (None) is the unset marker, and the named sizes
     * run from -6 (largest) to -1 (zero).
     */
    public static final int kElementSizeNone = -999;
    public static final int kElementSizeExtraLarge = -6;
    public static final int kElementSizeLarge = -5;
    public static final int kElementSizeMedium = -4;
    public static final int kElementSizeSmall = -3;
    public static final int kElementSizeExtraSmall = -2;
    public static final int kElementSizeZero = -1;

    /**
     * These are scale codes for imageScale. 0 (None) is the initial value and counts as unset.
     */
    public static final int kElementScaleNone = 0;
    public static final int kElementScaleToFit = 1;
    public static final int kElementScaleFitToWidth = 2;
    public static final int kElementScaleFitToHeight = 3;
    public static final int kElementScaleStretchToFit = 4;
    public static final int kElementScaleActualSize = 5;
    public static final int kElementScaleShrinkToFit = 6;

    /**
     * These are font point sizes. DEFAULT_FONT_SIZE below picks Medium (18).
     */
    public static final int kFontSizeExtraSmall = 11;
    public static final int kFontSizeSmall = 14;
    public static final int kFontSizeMedium = 18;
    public static final int kFontSizeLarge = 24;
    public static final int kFontSizeExtraLarge = 28;

    public static final int kHeightExtraSmall = 30;
    public static final int kHeightSmall = 60;
    public static final int kHeightMedium = 90;
    public static final int kHeightLarge = 120;
    public static final int kHeightExtraLarge = 150;
    /**
     * With these values the default height is 30 and the default width is 100.
     */
    public static final int kHeightDefault = kHeightExtraSmall;

    public static final int kWidthExtraSmall = 60;
    public static final int kWidthSmall = 100;
    public static final int kWidthMedium = 160;
    public static final int kWidthLarge = 240;
    public static final int kWidthExtraLarge = 320;
    public static final int kWidthDefault = kWidthSmall;

    /**
     * The label, value and element defaults share the same alignment (Left) and position (Top).
     * The label size is ExtraSmall (-2) and the value and element sizes are Small (-3).
     */
    public static final int DEFAULT_FONT_SIZE = kFontSizeMedium;
    public static final int DEFAULT_LABEL_ALIGNMENT = kElementAlignmentLeft;
    public static final int DEFAULT_LABEL_POSITION = kElementPositionTop;
    public static final int DEFAULT_LABEL_SIZE = kElementSizeExtraSmall;
    public static final int DEFAULT_VALUE_ALIGNMENT = kElementAlignmentLeft;
    public static final int DEFAULT_VALUE_POSITION = kElementPositionTop;
    public static final int DEFAULT_VALUE_SIZE = kElementSizeSmall;
    public static final int DEFAULT_ELEMENT_ALIGNMENT = kElementAlignmentLeft;
    public static final int DEFAULT_ELEMENT_POSITION = kElementPositionTop;
    public static final int DEFAULT_ELEMENT_SIZE = kElementSizeSmall;
    /**
     * ShrinkToFit is code 6.
     */
    public static final int DEFAULT_ELEMENT_SCALE = kElementScaleShrinkToFit;

    /**
     * These caches are built from the string fields; null means not yet resolved. Only the setters
     * and the UI-colour getters assign them.
     */
    private OQColor foreUIColor;
    private OQColor backUIColor;
    private OQColor actionUIColor;
    private OQColor foreHighlightUIColor;
    private OQColor backHighlightUIColor;
    private OQColor borderUIColor;


    /**
     * Returns a style object initialised with the values from a style.
     *
     * @param aStyle  the style object to initialise from
     * @return  a style object
     */
    public static OQStyle styleWithStyle(OQStyle aStyle) {
        // Unlike copy(), this does not copy uid or the gen* values. The new style's cached colours
        // start null and are resolved lazily by the getters.
        OQStyle retStyle = new OQStyle();
        retStyle.fontName = aStyle.fontName;
        retStyle.fontSize = aStyle.fontSize;
        retStyle.imageScale = aStyle.imageScale;
        retStyle.foreColor = aStyle.foreColor;
        retStyle.backColor = aStyle.backColor;
        retStyle.actionColor = aStyle.actionColor;
        retStyle.foreHighlightColor = aStyle.foreHighlightColor;
        retStyle.backHighlightColor = aStyle.backHighlightColor;
        retStyle.borderColor = aStyle.borderColor;
        retStyle.elementAlignment = aStyle.elementAlignment;
        retStyle.elementPosition = aStyle.elementPosition;
        retStyle.elementSize = aStyle.elementSize;
        retStyle.borderSize = aStyle.borderSize;
        return retStyle;
    }


    /**
     * The result is always 0..255. For example, "#80FF0000" at index 1 reads "80" and gives 128.
     * Non-hex digits throw NumberFormatException, and fewer than two remaining characters throw
     * StringIndexOutOfBoundsException. No caller in this class catches either.
     */
    public static int componentValueOfColorString(String aColorString, int aIdx) {
        // Parses the two hex digits starting at aIdx
        return (int)Long.parseLong(aColorString.substring(aIdx, aIdx + 2), 16);
    }


    /**
     * Returns a colour object for the specified colour description string.  The colour description string
     * should be in the format #AARRGGBB or #RRGGBB.  An empty or null string gives opaque black; invalid
     * component values are clamped to the range 0..255.
     *
     * @note A gradient string gives its first colour.
     *
     * @param aColorStr  the colour description string
     * @return  a colour object
     */
    public static OQColor colorFromColorString(String aColorStr) {
        int A, R, G, B;
        if (OQUtil.stringIsEmpty(aColorStr)) {
            // Only the exact empty string logs this warning. Other input that stringIsEmpty
            // accepts becomes black silently.
            if (OQUtil.OQEqual(aColorStr, "")) {
                OQLog.logWarning("Empty color string specified, substituting black.");
            }
            A = 0xff;
            R = 0x00;
            G = 0x00;
            B = 0x00;
        }
        else {
            A = alphaComponentFromColorString(aColorStr);
            R = redComponentFromColorString(aColorStr);
            G = greenComponentFromColorString(aColorStr);
            B = blueComponentFromColorString(aColorStr);
        }
        // A component is -1 when the string, after any "#" prefix, is neither 7 nor 9 characters
        // long. Clamping turns that into 0, so "#FFF" logs critical and becomes fully transparent
        // black (0,0,0,0).
        if (A == -1 || R == -1 || G == -1 || B == -1 || A > 0xff || R > 0xff || G > 0xff || B > 0xff) {
            OQLog.logCritical("Invalid color string: %s", aColorStr);
            A = Math.max(A, 0); A = Math.min(A, 0xff);
            R = Math.max(R, 0); R = Math.min(R, 0xff);
            G = Math.max(G, 0); G = Math.min(G, 0xff);
            B = Math.max(B, 0); B = Math.min(B, 0xff);
        }
        return OQColor.fromARGBValues(A, R, G, B);
    }


    /**
     * Returns the alpha component value for a colour description string.
     * The colour description string should be in the format #AARRGGBB or #RRGGBB.
     *
     * @note A gradient string gives the component of its first colour.
     *
     * @param aColorStr  the colour description string
     * @return  the value of the alpha component (255 for #RRGGBB) or -1 if the string could not be parsed
     */
    public static int alphaComponentFromColorString(String aColorStr) {
        String tmpColor = aColorStr;
        if (isColorStringGradient(aColorStr))
            tmpColor = firstColorStringFromGradientColorString(aColorStr);
        // This prefix is added when the colour lacks it, a gradient's first colour included.
        String kAlphaID = "#";  //<-- first character to accept as the ID mark for a color ID string
        // Input without a leading "#" gets one, so "80FF0000" is read as "#80FF0000" and "FF0000"
        // as "#FF0000".
        if (!tmpColor.startsWith(kAlphaID))
            tmpColor = kAlphaID + tmpColor;
        // #RRGGBB carries no alpha digits, so it is treated as opaque. In #AARRGGBB the alpha is
        // the first pair, so "#80FF0000" gives 128.
        if (tmpColor.length() == 7)
            return 255;
        if (tmpColor.length() == 9)
            return componentValueOfColorString(tmpColor, 1);
        // TODO: else assert? invalidate? How?
        return -1;
    }


    /**
     * Returns the red component value for a colour description string.
     * The colour description string should be in the format #AARRGGBB or #RRGGBB.
     *
     * @note A gradient string gives the component of its first colour.
     *
     * @param aColorStr  the colour description string
     * @return  the value of the red component or -1 if the string could not be parsed
     */
    public static int redComponentFromColorString(String aColorStr) {
        String tmpColor = aColorStr;
        if (isColorStringGradient(aColorStr))
            tmpColor = firstColorStringFromGradientColorString(aColorStr);
        String kAlphaID = "#";  //<-- first character to accept as the ID mark for a color ID string
        if (!tmpColor.startsWith(kAlphaID))
            tmpColor = kAlphaID + tmpColor;
        // In the 7-character form red, green and blue start at 1, 3 and 5. The alpha pair in the
        // 9-character form shifts them to 3, 5 and 7.
        if (tmpColor.length() == 7)
            return componentValueOfColorString(tmpColor, 1);
        else if (tmpColor.length() == 9)
            return componentValueOfColorString(tmpColor, 3);
        // TODO: else assert? invalidate? How?
        return -1;
    }


    /**
     * Returns the green component value for a colour description string.
     * The colour description string should be in the format #AARRGGBB or #RRGGBB.
     *
     * @note A gradient string gives the component of its first colour.
     *
     * @param aColorStr  the colour description string
     * @return  the value of the green component or -1 if the string could not be parsed
     */
    public static int greenComponentFromColorString(String aColorStr) {
        String tmpColor = aColorStr;
        if (isColorStringGradient(aColorStr))
            tmpColor = firstColorStringFromGradientColorString(aColorStr);
        String kAlphaID = "#";  //<-- first character to accept as the ID mark for a color ID string
        if (!tmpColor.startsWith(kAlphaID))
            tmpColor = kAlphaID + tmpColor;
        if (tmpColor.length() == 7)
            return componentValueOfColorString(tmpColor, 3);
        if (tmpColor.length() == 9)
            return componentValueOfColorString(tmpColor, 5);
        // TODO: else assert? invalidate? How?
        return -1;
    }


    /**
     * Returns the blue component value for a colour description string.
     * The colour description string should be in the format #AARRGGBB or #RRGGBB.
     *
     * @note A gradient string gives the component of its first colour.
     *
     * @param aColorStr  the colour description string
     * @return  the value of the blue component or -1 if the string could not be parsed
     */
    public static int blueComponentFromColorString(String aColorStr) {
        String tmpColor = aColorStr;
        if (isColorStringGradient(aColorStr))
            tmpColor = firstColorStringFromGradientColorString(aColorStr);
        String kAlphaID = "#";  //<-- first character to accept as the ID mark for a color ID string
        if (!tmpColor.startsWith(kAlphaID))
            tmpColor = kAlphaID + tmpColor;
        if (tmpColor.length() == 7)
            return componentValueOfColorString(tmpColor, 5);
        else if (tmpColor.length() == 9)
            return componentValueOfColorString(tmpColor, 7);
        // TODO: else assert? invalidate? How?
        return -1;
    }


    /**
     * Returns TRUE if the provided color string is a gradient color string, FALSE otherwise.
     *
     * @param aColorStr  the colour description string
     * @return  TRUE if the string is a valid gradient string, FALSE otherwise
     */
    public static boolean isColorStringGradient(String aColorStr) {
        final String kPrefix = "%("; //<-- 1st two charachters to accept as the ID mark for a color gradient String
        final String kSuffix = ")"; //<-- last char to accept as the ID mark for a color gradient String
        if (OQUtil.stringIsEmpty(aColorStr))
            return false;
        if (!aColorStr.startsWith(kPrefix))
            return false;
        if (!aColorStr.endsWith(kSuffix))
            return false;
        // This rejects "%()", which passes the prefix and suffix checks but holds no entries.
        if (aColorStr.length() < 4)
            return false;
        // Gradient strings should look like:
        // This should have an odd number of entrie >= 3
        //   "%(offset,color,offset,color,...)"
        String contentStr = aColorStr.substring(2);
        contentStr = contentStr.substring(0, contentStr.length() - 1);
        // String.split drops trailing empty strings, so "%(0,#fff,1,,)" still counts 3 entries.
        String[] descStrs = contentStr.split(",");
        int N = descStrs.length;
        // For it to be valid, we need 3, 5, 7, etc.
        if (N < 3)
            return false;
        // The entry count must be odd and at least 3. "%(0,#ff0000,1)" has 3 and is accepted;
        // "%(0,#ff0000)" has 2 and is rejected.
        if (N % 2 == 1)
            return true;
        else
            return false;
    }


    /**
     * Returns the first colour in the supplied gradient colour description string.
     *
     * @param aColorStr  the gradient colour description string
     * @return  the first colour in the gradient colour description string or "#000000"
     */
    public static String firstColorStringFromGradientColorString(String aColorStr) {
        String contentStr = null;
        boolean valid = false;
        // This strips the leading "%(" and the trailing character. Null input, or input shorter
        // than 3 characters, throws here. The catch then uses the fallback content and leaves
        // valid false, so the call is logged.
        try {
            String withoutPrefix = aColorStr.substring(2);
            contentStr = withoutPrefix.substring(0, withoutPrefix.length() - 1);
            valid = true;
        } catch(Exception e) {
            contentStr = "0,#ffffff,0.0";
        }
        // The first entry is the gradient's angle and the first colour follows it. StringTokenizer
        // skips empty tokens, so content with fewer than two tokens returns "#000000" and is
        // logged.
        StringTokenizer tokenizer = new StringTokenizer(contentStr, ",");
        String firstColor;
        if (tokenizer.countTokens() > 1) {
            tokenizer.nextToken();
            firstColor = tokenizer.nextToken();
        } else {
            firstColor = "#000000";
            valid = false;
        }
        if (!valid)
            OQLog.logCritical("Invalid gradient color string: %s", aColorStr);
        return firstColor;
    }


    /**
     * Returns the colour for the first entry in the supplied gradient colour description string.
     *
     * @param aColorStr  the gradient colour description string
     * @return  the colour for the first entry in the gradient
     */
    public static OQColor firstColorFromGradientColorString(String aColorStr) {
        return colorFromColorString(firstColorStringFromGradientColorString(aColorStr));
    }


    //--------------------
    // Copying
    //--------------------

    @Override
    public Object copy() {
        // Every public field is copied, including uid and the gen* values. The cached OQColor
        // objects are not carried over and are rebuilt on the first getter call. Strings and boxed
        // numbers are shared, which is harmless because those types are immutable.
        OQStyle retStyle = new OQStyle();
        retStyle.uid = this.uid;
        retStyle.fontName = this.fontName;
        retStyle.fontSize = this.fontSize;
        retStyle.imageScale = this.imageScale;
        retStyle.foreColor = this.foreColor;
        retStyle.backColor = this.backColor;
        retStyle.actionColor = this.actionColor;
        retStyle.foreHighlightColor = this.foreHighlightColor;
        retStyle.backHighlightColor = this.backHighlightColor;
        retStyle.borderColor = this.borderColor;
        retStyle.genForeColor = this.genForeColor;
        retStyle.genBackColor = this.genBackColor;
        retStyle.genActionColor = this.genActionColor;
        retStyle.genForeHighlightColor = this.genForeHighlightColor;
        retStyle.genBackHighlightColor = this.genBackHighlightColor;
        retStyle.genBorderColor = this.genBorderColor;
        retStyle.elementAlignment = this.elementAlignment;
        retStyle.elementPosition = this.elementPosition;
        retStyle.elementSize = this.elementSize;
        retStyle.borderSize = this.borderSize;
        return retStyle;
    }


    //--------------------
    // Color info
    //--------------------

    public void setForeColor(String aForeColor) {
        // The cached colour is rebuilt only when the string actually changes. Setting an empty
        // string caches opaque black, so the getter no longer falls back to the global style for
        // this field. The other five setters follow the same rule.
        if (!OQUtil.OQEqual(foreColor, aForeColor)) {
            foreColor = aForeColor;
            foreUIColor = colorFromColorString(aForeColor);
        }
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setBackColor(String aBackColor) {
        if (!OQUtil.OQEqual(backColor, aBackColor)) {
            backColor = aBackColor;
            backUIColor = colorFromColorString(aBackColor);
        }
    }

    public String getBackColor() {
        return backColor;
    }

    public void setActionColor(String aActionColor) {
        if (!OQUtil.OQEqual(actionColor, aActionColor)) {
            actionColor = aActionColor;
            actionUIColor = colorFromColorString(aActionColor);
        }
    }

    public String getActionColor() {
        return actionColor;
    }

    public void setForeHighlightColor(String aForeHighlightColor) {
        if (!OQUtil.OQEqual(foreHighlightColor, aForeHighlightColor)) {
            foreHighlightColor = aForeHighlightColor;
            foreHighlightUIColor = colorFromColorString(aForeHighlightColor);
        }
    }

    public String getForeHighlightColor() {
        return foreHighlightColor;
    }

    public void setBackHighlightColor(String aBackHighlightColor) {
        if (!OQUtil.OQEqual(backHighlightColor, aBackHighlightColor)) {
            backHighlightColor = aBackHighlightColor;
            backHighlightUIColor = colorFromColorString(aBackHighlightColor);
        }
    }

    public String getBackHighlightColor() {
        return backHighlightColor;
    }

    public void setBorderColor(String aBorderColor) {
        if (!OQUtil.OQEqual(borderColor, aBorderColor)) {
            borderColor = aBorderColor;
            borderUIColor = colorFromColorString(aBorderColor);
        }
    }

    public String getBorderColor() {
        return borderColor;
    }

    public OQColor getForeUIColor() {
        // The colour is resolved on first use: this style's string, else the "global" style's
        // string, else a fixed #AARRGGBB default. The result is cached, so later changes to the
        // global style are not picked up. The other five getters work the same way.
        if (foreUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(foreColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getForeColor() : foreColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ff000000";
            foreUIColor = colorFromColorString(colorString);
        }
        return foreUIColor;
    }

    public OQColor getBackUIColor() {
        if (backUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(backColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getBackColor() : backColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ffffffff";
            backUIColor = colorFromColorString(colorString);
        }
        return backUIColor;
    }

    public OQColor getActionUIColor() {
        if (actionUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(actionColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getActionColor() : actionColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ff007aff";
            actionUIColor = colorFromColorString(colorString);
        }
        return actionUIColor;
    }

    public OQColor getForeHighlightUIColor() {
        if (foreHighlightUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(foreHighlightColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getForeHighlightColor() : foreHighlightColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ffffffff";
            foreHighlightUIColor = colorFromColorString(colorString);
        }
        return foreHighlightUIColor;
    }

    public OQColor getBackHighlightUIColor() {
        if (backHighlightUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(backHighlightColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getBackHighlightColor() : backHighlightColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ff0000ee";
            backHighlightUIColor = colorFromColorString(colorString);
        }
        return backHighlightUIColor;
    }

    public OQColor getBorderUIColor() {
        if (borderUIColor == null) {
            String colorString = OQUtil.stringIsEmpty(borderColor) ?
                    OQStyleManager.sharedInstance().getStyle("global").getBorderColor() : borderColor;
            if (OQUtil.stringIsEmpty(colorString))
                colorString = "#ffa8abad";
            borderUIColor = colorFromColorString(colorString);
        }
        return borderUIColor;
    }


    //--------------------
    // Serialization
    //--------------------

    @Override
    public ArrayList<String> serializableProperties() {
        // Each name matches a field of this class. The gen* values and the cached colours are left
        // out.
        return new ArrayList<String>(Arrays.asList("uid", "fontName", "fontSize", "imageScale",
                "foreColor", "backColor", "actionColor", "foreHighlightColor", "backHighlightColor", "borderColor",
                "elementAlignment", "elementPosition", "elementSize", "borderSize"));
    }

    /**
     * Completes the property values in the receiving style from the values provided in the supplied style.
     *
     * @param aStyle  the style from which to obtain missing properties
     */
    public void completeFromStyle(OQStyle aStyle) {
        // This fills only values still at their unset marker: empty strings, -999 for fontSize,
        // elementSize and borderSize, and 0 for imageScale, alignment and position. Fields are
        // assigned directly, not through the setters. Any cached UI colour therefore keeps the
        // value it already resolved.
        if (OQUtil.stringIsEmpty(fontName)) fontName = aStyle.fontName;
        // These comparisons unbox the Float and Integer fields, so a null numeric field throws
        // NullPointerException here.
        if (fontSize == -999.f) fontSize = aStyle.fontSize;
        if (OQUtil.stringIsEmpty(foreColor)) foreColor = aStyle.foreColor;
        if (OQUtil.stringIsEmpty(backColor)) backColor = aStyle.backColor;
        if (OQUtil.stringIsEmpty(actionColor)) actionColor = aStyle.actionColor;
        if (OQUtil.stringIsEmpty(foreHighlightColor)) foreHighlightColor = aStyle.foreHighlightColor;
        if (OQUtil.stringIsEmpty(backHighlightColor)) backHighlightColor = aStyle.backHighlightColor;
        if (OQUtil.stringIsEmpty(borderColor)) borderColor = aStyle.borderColor;
        if (imageScale == kElementScaleNone) imageScale = aStyle.imageScale;
        if (elementAlignment == kElementAlignmentNone) elementAlignment = aStyle.elementAlignment;
        if (elementPosition == kElementPositionNone) elementPosition = aStyle.elementPosition;
        if (elementSize == kElementSizeNone) elementSize = aStyle.elementSize;
        if (borderSize == -999) borderSize = aStyle.borderSize;
    }

}
