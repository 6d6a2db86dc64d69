/*
 * Lists the data-type categories, each with an integer code that is kept apart from its ordinal,
 * and the subtype format strings that select how a value of that type is shown or entered. Each
 * category has a default format constant, and image payloads have default, maximum and minimum
 * dimensions. A lazily built sparse map turns a stored code back into an enum ordinal.
 */
package dataType;

import android.util.SparseIntArray;

import platform.OQValueToOrdinalMap;

public enum OQDataType implements OQValueToOrdinalMap
{
	/**
	 * Codes are not ordinals: Reference has code 100 but ordinal 6, so the two can't be swapped
	 * when stored or read.
	 */
	Unknown (0),
	Text (1),
	Number (2),
	DateTime (3),
	Boolean (4),
	Image (5),
	Reference (100); 
	
	//	Text subtypes
	public static final String Text_SingleLine				= "t[A9@]";
	public static final String Text_SingleLineSecure		= "t[*]";
	public static final String Text_MultipleLines			= "t[A9@+]";
	public static final String Text_MultipleLinesClean		= "t[A9@+$]";
	public static final String Text_MultipleLinesRaw		= "t[A9@+*]";
	public static final String Text_Html					= "t[html]";
	public static final String Text_Prettify				= "t[sentence]";
	public static final String Text_PrettifyTitle			= "t[title]";
	public static final String Text_Phone					= "t[phone]";
	public static final String Text_URLEncode				= "t[urlencode]";
	public static final String	Text_Url						= "t[url]";
	public static final String	Text_Image					= "t[img]";	//	represents a url for an image
	public static final String	Text_YouTube					= "t[yt]";	//	represents YouTube embed content
	public static final String	Text_Photo					= "t[photo]";
	
	//	Default text data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_TEXT				= Text_SingleLine;
	
	//	Number subtypes
	
	public static final String Number_AnyNumber				= "n[num]";
	public static final String Number_PositiveNumber		= "n[posnum]";
	public static final String Number_Integer				= "n[int]";
	public static final String Number_PositiveInteger		= "n[posint]";
	public static final String Number_Percentage			= "n[%]";
	public static final String Number_MoneyValue			= "n[$]";
	public static final String Number_Rating				= "n[0-5]";
	public static final String Number_ByteValue				= "n[bytes]";
	
	//	Default number data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_NUMBER		= Number_AnyNumber;
	
	//	Reference subtypes
	
	
	public static final String Ref_Item						= "r[item]";
	public static final String Ref_Contact					= "r[contact]";
	
	//	Default reference data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_REFERENCE	= Ref_Contact;
	
	//	Boolean subtypes
	
	public static final String Boolean_YesNo					= "b[Yes/No]";
	public static final String Boolean_TrueFalse				= "b[True/False]";
	public static final String Boolean_OnOff					= "b[On/Off]";
	public static final String Boolean_OneZero					= "b[1/0]";
	
	//	Default boolean data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_BOOLEAN		= Boolean_YesNo;
	
	//	DateTime subtypes
	
	public static final String DateTime_DateTime					= "dt[dt]";
	public static final String DateTime_Date						= "dt[d]";
	public static final String DateTime_Time						= "dt[t]";
	public static final String DateTime_ShortDate					= "dt[sd]";
	public static final String DateTime_LongDate					= "dt[ld]";		//Long date
	public static final String DateTime_CompactISO					= "dt[cmpiso]";	//ISO 8601 without separators
	public static final String DateTime_MilitaryTime				= "dt[mt]";		//HH:MM:SS i.e. 18:30:00
	public static final String DateTime_UnixTime					= "dt[ut]";		//Unix seconds value
	public static final String DateTime_W3CISO						= "dt[w3ciso]";
	public static final String DateTime_LongDateTime				= "dt[ldt]";		//Long date, long time
	public static final String DateTime_ShortDateTime				= "dt[sdt]";		//Short date, short time
	public static final String DateTime_StandardGMT					= "dt[gmt]";
	public static final String DateTime_URLDate						= "dt[urld]";
	public static final String DateTime_URLDateTime					= "dt[urldt]";
	public static final String DateTime_URLTime						= "dt[urlt]";
	public static final String DateTime_RFC822						= "dt[rfc822]";
	
	//	Default datetime data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_TIME				= DateTime_DateTime;
	
	//	Image subtypes

	public static final String Image_ExtraLarge				= "p[640x640]";
	public static final String Image_Large					= "p[320x320]";
	public static final String Image_Medium					= "p[160x160]";
	public static final String Image_Small					= "p[80x80]";
	public static final String Image_ExtraSmall				= "p[40x40]";
	public static final String Image_Standard				= "p[std]";
	public static final String Image_Zero					= "p[0x0]";
	
	//	default image data-type subtype
	public static final String DEFAULT_TYPE_FORMAT_IMAGE	= Image_Standard;
	
	//	Default image payload dimension, min, and max
	public static final Float DEFAULT_IMAGE_DIMENSION = 50.0f;
	public static final Float MAX_IMAGE_DIMENSION = 640.0f;
	public static final Float MIN_IMAGE_DIMENSION = 20.0f;
	
	private int intValue;
	OQDataType(int value) { this.intValue = value; } 
	
	/**
	 * Built on the first convertValueToOrdinal call and reused after that.
	 */
	private static SparseIntArray valueToOrdinalMapping;
	private static void initMapping()
	{
		valueToOrdinalMapping = new SparseIntArray();
		for (OQDataType type : OQDataType.values())
		{
			valueToOrdinalMapping.put(type.value(), type.ordinal());
		}
	}
	
	/**
	 * Code 100 maps to ordinal 6 and code 3 to ordinal 3. A code with no entry, such as 7, returns
	 * SparseIntArray's default of 0, which is Unknown's ordinal.
	 */
	public static int convertValueToOrdinal(Integer value)
	{
		if (valueToOrdinalMapping == null) initMapping();
		return valueToOrdinalMapping.get(value);
	}
	
	public int value()
	{
		return this.intValue;
	}
	
	/**
	 * Runs this constant's own code through the map, so it yields this.ordinal().
	 */
	public int valueToOrdinal()
	{
		return OQDataType.convertValueToOrdinal(this.value());
	}
}
