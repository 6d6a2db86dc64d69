/*
 * Static helpers for a configuration-driven Android app: string and URL conversion, reading and
 * writing key paths over Hashtables and public fields by reflection, value tests, resource and
 * file-path lookup, hashing, network checks and reflective calls run on the main thread. The lower
 * half holds per-configuration overrides. Each reads the master config uid and the current view
 * controller from the shared app singletons, then adjusts data sources, macros, URLs, actions,
 * list rows, tabs, bars, backgrounds or HTML form fields. valueForKeyPath is the shared core:
 * lookups, filtering, row builders and macro handlers all read item fields through it. Most UI
 * overrides catch every exception and log it, so a failure shows up as a missing or partly styled
 * view rather than a crash. The class keeps one piece of static state, a lazily compiled regex
 * used when converting camelCase names to resource names.
 */
package platform;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import controllers.OQCollectionViewController;
import controllers.OQImageTabController;
import controllers.OQItemListViewController;
import controllers.OQItemViewController;
import controllers.OQListTabController;
import controllers.OQMainActivity;
import controllers.OQSplashActivity;
import controllers.OQViewController;

import dataType.OQDataType;
import dataType.OQDataTypeHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.OQJsonSource;
import model.OQPlistSource;

import views.OQContentView;
import views.OQImageView;

/**
 * Holds only static members and has no instance state.
 */
public final class OQUtil {

	/**
	 * Returns a fresh replacement definition for the data-source uid artnews and null for every
	 * other uid. The replacement is a JSON source that expects an array root, with expiry 600 and
	 * policy 4 stored as raw properties.
	 */
	public static OQDataSourceDefinition oqHardwireReplaceDefinition(OQDataSourceDefinition dsd) {
		// dsd and its uid must be non-null, since equals is called on the uid.
		if (dsd.uid.equals("artnews")) {
			OQDataSourceDefinition newdsd = new OQDataSourceDefinition();
			newdsd.properties.put("rootType", "array");
			newdsd.properties.put("dataUrl", "https://api.provider.example/city/v1/art_news/");
			newdsd.properties.put("expiry", 600);
			newdsd.properties.put("policy", 4);
			newdsd.uid = "artnews";
			newdsd.className = "OQJsonSource";

			return newdsd;
		} else {
			return null;
		}
	}

	/**
	 * Picks the part of a loaded source that a controller should show. For a JSON source, a
	 * Hashtable root yields its data entry when that key exists and otherwise its items entry. An
	 * ArrayList root is returned whole, and any other root gives null. A plain Hashtable yields
	 * its options entry, but only for the report-options list controller.
	 */
	public static Object oqHardwireFocusDataSourceValue(OQViewController vc, Object obj, String keyPath) {
		String uid = vc.uid;
		// A controller with no uid cannot be matched, so it is logged and null is returned.
		if (uid == null) {
			OQLog.logWarning("Null uid for controller: %s key: %s obj: %s", vc, keyPath, obj);
		} else {
			Object newObj = null;
			if (obj instanceof OQJsonSource) {
				if (((OQJsonSource) obj).root != null) {
					if (((OQJsonSource) obj).root instanceof Hashtable) {
						// Example: root {data:[...], items:[...]} yields the data list, root
						// {items:[...]} yields the items list, and a root with neither yields
						// null.
						if (((Hashtable) ((OQJsonSource) obj).root).containsKey("data")) {
							newObj = ((Hashtable) ((OQJsonSource) obj).root).get("data");
						} else {
							newObj = ((Hashtable) ((OQJsonSource) obj).root).get("items");
						}
					} else if (((OQJsonSource) obj).root instanceof ArrayList) {
						newObj = ((OQJsonSource) obj).root;
					}
					// Returned as soon as the root is non-null, even when no branch above set
					// newObj.
					return newObj;
				}
			} else if (obj instanceof Hashtable) {
				if (uid.equals("listcontroller_reportoptions_lv")) {
					newObj = ((Hashtable) obj).get("options");
					return newObj;
				}
			}
		}

		return null;

	}

	/**
	 * Resolves a global lookup into display text. It finds the first item of the lookup's data
	 * source whose matchKeyPath value equals the expanded match value, and returns that item's
	 * resultKeyPath value. When no item matches or the source has no data yet, it formats
	 * dataTypeObj with dataTypeFormat instead. An unknown lookup id gives the empty string.
	 */
	public static String oqHardwireLookupForId(String lookupId, Object dataTypeObj, String dataTypeFormat) {
		OQLookup lookup = OQActionManager.sharedInstance().getGlobalLookup(lookupId);
		if (lookup == null) {
			return "";
		} else {
			// The match value is a macro template expanded against dataTypeObj, so one lookup can
			// match a different item for each row.
			Object matchValue = OQMacroManager.sharedInstance().resolveMacro(lookup.matchValue.toString(), dataTypeObj, "", false);

			// The source must be an OQPlistSource; the cast throws otherwise, and nothing here
			// catches it.
			OQPlistSource dataSource = (OQPlistSource) OQApp.dataStore().getSource(lookup.dataSourceId, "");
			ArrayList items = null;
			// The current controller is registered below as the update listener, so it must
			// implement OQOnDataSourceUpdatedListener or the cast throws.
			OQViewController vc = ((OQMainActivity) OQApp.activity()).viewController();

			// An idle source with no root has not loaded yet. The controller is registered for the
			// shared update and loading starts, but items stays null, so this call returns the
			// fallback text. While a load is in progress, whatever root exists is used, possibly
			// null.
			if (!dataSource.isLoading() && dataSource.root == null) {
				OQDataStore.sharedInstance().notifyWhenDataSourceUpdated((OQDataStore.OQOnDataSourceUpdatedListener) vc, dataSource.sourceId, "shared");
				dataSource.getData();
			} else {
				items = (ArrayList) dataSource.root;
			}

			// With no explicit format, the default format for the object's data type is used for
			// the fallback text.
			if (dataTypeFormat == null || dataTypeFormat.isEmpty()) {
				OQDataType dataType = OQDataTypeHelper.sharedInstance().getDataTypeForObject(dataTypeObj);
				dataTypeFormat = OQDataTypeHelper.sharedInstance().getDefaultFormatForType(dataType);
			}

			boolean passed = false;
			if (items != null) {
				for (Object item : items) {
					Object lhsValue = valueForKeyPath(item, lookup.matchKeyPath);
					// Only the equals operator ever sets passed; with any other operator passed
					// stays false and no item matches.
					switch (lookup.matchOperator) {
					case MatchValueEqualsItemValue:
						// The item value is compared as its string form. OQEqual then calls
						// equals, so a match value that is not a String never equals it.
						passed = OQUtil.OQEqual((lhsValue == null) ? null : lhsValue.toString(), matchValue);
						break;
					}
					if (passed) {
						Object result = valueForKeyPath(item, lookup.resultKeyPath);
						// The first match wins. A matching item with no result value returns null,
						// not the fallback text.
						return (result == null) ? null : result.toString();
					}
				}
			}

			return OQDataTypeHelper.sharedInstance().getDisplayStringForPathObject(dataTypeObj, dataTypeFormat);
		}
	}

	/**
	 * Sets the HTTP verb only when one is given. A null or empty method leaves the connection
	 * default of GET, and an unknown verb's ProtocolException is swallowed with the same effect.
	 */
	public static void oqHardwireRequestMethod(HttpURLConnection connection, String method) {
		if (!stringIsEmpty(method)) {
			try {
				connection.setRequestMethod(method);
			} catch (ProtocolException e) {
			}
		}
	}

	/**
	 * Writes params as a form-encoded request body: each key and value is UTF-8 encoded and the
	 * pairs are joined by &. Example: {q: "a b", n: "1"} gives q=a+b&n=1 or n=1&q=a+b, since
	 * Hashtable iteration order is unspecified. Hashtable rejects null keys and values, so the
	 * encoder never receives null.
	 */
	static public void oqHardwirePostParams(HttpURLConnection connection, Hashtable<String, String> params) throws IOException {

		// doOutput must be set before getOutputStream, or getOutputStream throws.
		connection.setDoOutput(true);
		OutputStream os = connection.getOutputStream();
		StringBuilder sb = new StringBuilder();
		// Separator flag: & goes before every pair except the first.
		Boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append("=");
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write(sb.toString());
		writer.flush();
		// Closing the writer flushes it and closes the wrapped stream through the writer chain.
		writer.close();
		os.close();
	}

	/**
	 * Expands a content template into a URL. The template named webapinewrecord is looked up as a
	 * resource definition, and that definition's full URL string is macro-expanded. Any other
	 * template string is itself expanded against currentController.
	 */
	public static Object oqHardwireURLContentTemplate(String contentTemplate, Object currentController) {
		if (contentTemplate.equals("webapinewrecord")) {
			// rd is not null-checked, so that named resource definition must exist.
			OQResourceDefinition rd = OQApp.resourceManager().getResourceDefinition(contentTemplate);
			String url = rd.dataUrl.fullUrlString();
			return OQApp.macroManager().resolveMacro(url);
		} else {
			return OQApp.macroManager().resolveMacro(contentTemplate, currentController);
		}
	}

	/**
	 * Connection kind reported by reachability().
	 */
	public enum Reachability {
		NotReachable, ReachableViaWiFi, ReachableViaWWAN
	}

	/**
	 * Comparisons applied by passesValueTest. The first three need no values; the rest compare two
	 * macro-expanded, lowercased strings.
	 */
	public enum ValueTestType {
		None, ItemContextRequired, FieldContextRequired, ValuesMustMatch, ValuesMustNotMatch, ValuesAscending,
				ValuesDescending,
				ValuesMatchOrAscending,
				ValuesMatchOrDescending,
				Value1ContainsValue2, Value1ExcludesValue2, ValueIsEmpty, ValueIsNotEmpty
	}

	/**
	 * Target types for coerceValue. Constant names must equal the Java simple class names, because
	 * coerceValue looks them up with valueOf.
	 */
	public enum CoercionClass {
		Byte, Short, Integer, Long, Float, Double, String;
	}

	/**
	 * Pattern for runs of capital letters, used by AndroidifyId and compiled on first use.
	 */
	private static Pattern pUCDetect;

	/**
	 * Evaluates a configured condition. None always passes. The two context tests only check that
	 * obj is present, plus keyPath for the field test. Every other test expands value1 and value2
	 * as macros against obj and keyPath, and compares the lowercased results as strings.
	 */
	public static boolean passesValueTest(ValueTestType test, String value1, String value2, Object obj, String keyPath) {
		if (test == ValueTestType.None) {
			return true;
		}

		if (test == ValueTestType.ItemContextRequired) {
			return (obj != null);
		}

		if (test == ValueTestType.FieldContextRequired) {
			return (obj != null) && !stringIsEmpty(keyPath);
		}

		OQMacroManager mm = OQApp.macroManager();

		String LHS = mm.resolveMacro(value1, obj, keyPath);
		String RHS = mm.resolveMacro(value2, obj, keyPath);

		// A macro that fails to expand fails every comparing test, including ValuesMustNotMatch
		// and ValueIsEmpty.
		if ((LHS == null) || (RHS == null)) {
			return false;
		}

		// Lowercasing makes every comparison case-insensitive. It also lets OQEqual's 1/yes alias
		// apply to YES.
		LHS = LHS.toLowerCase();
		RHS = RHS.toLowerCase();

		switch (test) {
		case ValuesMustMatch:
			return OQEqual(LHS, RHS);
		case ValuesMustNotMatch:
			return !OQEqual(LHS, RHS);
		// Ordering is lexicographic, not numeric. For 10 against 9, the first characters 1 and 9
		// decide, so ValuesAscending (LHS after RHS) is false and ValuesDescending is true.
		case ValuesMatchOrAscending:
			return (LHS.compareTo(RHS) >= 0);
		case ValuesMatchOrDescending:
			return (LHS.compareTo(RHS) <= 0);
		case ValuesAscending:
			return (LHS.compareTo(RHS) > 0);
		case ValuesDescending:
			return (LHS.compareTo(RHS) < 0);

		// Substring tests. An empty RHS is found in every LHS, since indexOf of the empty string
		// is 0.
		case Value1ContainsValue2:
			return (LHS.indexOf(RHS) != -1);
		case Value1ExcludesValue2:
			return (LHS.indexOf(RHS) == -1);

		// The empty tests look only at LHS. RHS is expanded but ignored, though it must still be
		// non-null.
		case ValueIsEmpty:
			return OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(LHS, null);
		case ValueIsNotEmpty:
			return !OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(LHS, null);
		}

		return true;
	}

	/**
	 * Equality that handles null, plus two aliases: 1 equals yes and 0 equals no, in either order.
	 * The aliases are case-sensitive. Otherwise obj1.equals decides, so the Integer 1 and the
	 * string 1 are not equal.
	 */
	public static boolean OQEqual(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 == null || obj2 == null) {
			return false;
		}

		// "1" equals "yes" and "0" equals "no"
		if ((obj1.equals("1") && obj2.equals("yes")) || (obj1.equals("yes") && obj2.equals("1"))) {
			return true;
		}
		if ((obj1.equals("0") && obj2.equals("no")) || (obj1.equals("no") && obj2.equals("0"))) {
			return true;
		}

		return (obj1.equals(obj2));
	}

	/**
	 * Current instant, taken from a default-locale Calendar.
	 */
	public static Date now() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}

	/**
	 * Treats null and the zero-length string alike; whitespace counts as content.
	 */
	public static boolean stringIsEmpty(String string) {
		return (string == null) || string.isEmpty();
	}

	/**
	 * Removes every run from < to the next >, so <b>Hi</b> there becomes Hi there. Plain text is
	 * affected too: a < b > c becomes "a  c". A lone < with no later > is kept.
	 */
	public static String stringByStrippingTagsWhilePreserving(String s, ArrayList<String> validTags) {
		Pattern pattern = Pattern.compile("</?([^>]+)>");
		Matcher matcher = pattern.matcher(s);

		if (matcher.find() && (validTags != null) && (validTags.size() > 0)) {
			OQLog.logNotYetImplemented("validTags");
		}

		// replaceAll resets the matcher first, so the find above does not cause the first tag to
		// be skipped.
		s = matcher.replaceAll("");
		return s;
	}

	/**
	 * Replaces decimal numeric entities with the character of that code: &#65;&#66; becomes AB.
	 * Named entities such as &amp; and hex forms such as &#x41; pass through unchanged.
	 */
	public static String stringByConvertingEntities(String s) {
		// replace numeric entities (&#NNN;) with their characters
		Pattern pattern = Pattern.compile("&#(\\d+);");
		Matcher m = pattern.matcher(s);
		StringBuffer sb = new StringBuffer();
		String newText;

		while (m.find()) {
			newText = Character.toString((char) Integer.valueOf(m.group(1)).intValue());
			// quoteReplacement stops a produced $ or backslash, from &#36; or &#92;, being read as
			// a group reference by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(newText));
		}
		// Copies the text after the last entity.
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Form-encodes s as UTF-8, so a b&c becomes a+b%26c. If the charset lookup fails, s is
	 * returned unchanged after logging.
	 */
	public static String stringByURLEncoding(String s) {
		String encodedUrl = s;
		try {
			encodedUrl = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			OQLog.logException(e);
		}
		return encodedUrl;
	}

	/**
	 * Inverse of stringByURLEncoding: a+b%26c becomes a b&c. A malformed escape such as %zz makes
	 * URLDecoder throw IllegalArgumentException, which this method does not catch.
	 */
	public static String stringByURLDecoding(String s) {
		String decodedUrl = s;
		try {
			decodedUrl = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			OQLog.logException(e);
		}
		return decodedUrl;
	}

	/**
	 * Encodes only text that decoding would leave unchanged. a b decodes to itself, so it is
	 * encoded to a+b. a%20b decodes to a b, which differs, so it is returned as is. Text
	 * containing + also counts as already encoded, because decoding turns + into a space.
	 */
	public static String stringByURLEncodingIfNeeded(String s) {
		/*
		 * If decoding leaves the string unchanged it was not encoded yet, so encode it
		 */
		String decoded = stringByURLDecoding(s);
		if (OQEqual(s, decoded)) {
			return stringByURLEncoding(s);
		}

		return s;
	}

	public static String stringByProtectedURLEncodingIfNeeded(String urlString) {
		OQLog.logNotYetImplemented();
		return urlString;
	}

	/**
	 * Labels missing text for log output: null gives [null], the empty string gives [empty], and
	 * anything else is returned unchanged.
	 */
	public static String descriptiveString(String string) {
		String desc;

		if (string == null) {
			desc = "[null]";
		} else if (OQUtil.stringIsEmpty(string)) {
			desc = "[empty]";
		} else {
			desc = string;
		}

		return desc;
	}

	/**
	 * Rotates a character by half the size of a fixed alphabet, so applying it twice restores the
	 * input. rotateBy 5 rotates digits within 0-9. 13 rotates letters within each case. 18 does
	 * both. Any other value rotates the 94 printable ASCII characters from ! to ~ by 47.
	 * Characters outside the chosen range come back unchanged.
	 */
	public static char rotateChar(char a, int rotateBy) {
		char first;
		int spread;

		switch (rotateBy) {
		case 5:
			if (a >= '0' && a <= '9') {
				first = '0';
				spread = 5;
			} else {
				// A first value of 0 marks the character as out of range; the final test then
				// returns it unchanged.
				first = 0;
				spread = 0;
			}
			break;
		case 13:
			if (a >= 'A' && a <= 'Z') {
				first = 'A';
				spread = 13;
			} else if (a >= 'a' && a <= 'z') {
				first = 'a';
				spread = 13;
			} else {
				first = 0;
				spread = 0;
			}
			break;
		case 18:
			if (a >= '0' && a <= '9') {
				first = '0';
				spread = 5;
			} else if (a >= 'A' && a <= 'Z') {
				first = 'A';
				spread = 13;
			} else if (a >= 'a' && a <= 'z') {
				first = 'a';
				spread = 13;
			} else {
				first = 0;
				spread = 0;
			}
			break;
		default:
			if (a >= '!' && a <= '~') {
				first = '!';
				spread = 47;
			} else {
				first = 0;
				spread = 0;
			}
		}

		if (first > 0) {
			// Offset inside the alphabet, shifted by spread and wrapped at 2*spread. B with 13
			// gives A + (1+13)%26 = O. 3 with 5 gives 0 + (3+5)%10 = 8. A with the default gives !
			// + (32+47)%94 = p.
			char b = (char) (first + ((a - first + spread) % (spread * 2)));
			return b;
		} else {
			return a;
		}
	}

	/**
	 * Applies rotateChar to each character in turn; rotateBy picks the alphabet as described
	 * there.
	 */
	public static String rotateBy(String s, int rotateBy) {
		int len = s.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char a = s.charAt(i);
			sb.append(rotateChar(a, rotateBy));
		}

		return sb.toString();
	}

	/**
	 * Swaps each adjacent pair of characters, then appends the final character. abc becomes bac:
	 * the pair ab is swapped and c is appended. The empty string stays empty.
	 */
	public static String scramble(String s) {
		int len = s.length();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < len / 2; i++) {
			sb.append(s.charAt((i * 2) + 1));
			sb.append(s.charAt((i * 2)));
		}
		if (len != (len / 2)) {
			sb.append(s.charAt(len - 1));
		}
		return sb.toString();
	}

	/**
	 * Finds a resource id by name. It tries the AndroidifyId form first, then the name as given,
	 * and returns 0 with a logged warning when neither exists. Example: btnAddPass is tried as
	 * btn_add_pass, then as btnAddPass.
	 */
	public static int resourceIdFromName(String name, String resourceType) {
		Resources res = OQApp.context().getResources();

		String androidName = AndroidifyId(name);
		// getIdentifier accepts the type/name form with a null defType, looked up in the app's own
		// package.
		int resId = res.getIdentifier(resourceType + "/" + androidName, null, OQApp.context().getPackageName());

		// The second lookup is skipped when conversion left the name unchanged, since it would
		// repeat the first.
		if (resId == 0 && !OQEqual(name, androidName)) {
			resId = res.getIdentifier(resourceType + "/" + name, null, OQApp.context().getPackageName());
		}

		if (resId == 0) {
			if (OQEqual(name, androidName)) {
				OQLog.logWarning("Unable to load named resource: %s", name);
			} else {
				OQLog.logWarning("Unable to load named resource: %s (%s)", name, androidName);
			}
		}

		return resId;
	}

	/**
	 * Loads the string resource named templateKey and formats it with args through String.format.
	 * Any failure is logged and the key itself is returned: a missing resource (id 0 makes
	 * getString throw) or a format error such as too few args.
	 */
	public static String localizedString(String templateKey, Object... args) {
		Resources res = OQApp.context().getResources();

		String localString;
		try {
			int resId = res.getIdentifier(templateKey, "string", OQApp.context().getPackageName());
			String template = res.getString(resId);

			localString = String.format(template, args);
		} catch (Exception ex) {
			// Copied into a list so the log shows the argument values instead of an array
			// reference.
			ArrayList<Object> alist = new ArrayList<Object>();
			for (int i = 0; i < args.length; i++) {
				alist.add(args[i]);
			}
			OQLog.logWarning("Unable to load localized string: %s (args = %s)", templateKey, alist);
			OQLog.logException(ex);
			localString = templateKey;
		}

		return localString;
	}

	/**
	 * Converts camelCase names to lowercase snake_case, the form used for Android resource names.
	 * Each run of capitals is lowercased with an underscore before its last letter, then one
	 * leading underscore is dropped. dataSourceKeyPath gives data_source_key_path. URLString gives
	 * url_string, because the run URLS becomes url_s. Name gives name.
	 */
	public static String AndroidifyId(String string) {
		if (string == null) {
			return null;
		}

		/*
		 * there's no guarantee all key names are camelCase rather than maybe_snake_case so 1) search for upper case runs 2) lower case them
		 * 3) add underscore before the last upper char of each run
		 */
		String subst;
		Matcher matcher;

		// Compiled once on first use and kept in the static field.
		if (pUCDetect == null) {
			pUCDetect = Pattern.compile("([A-Z]+)");
		}

		matcher = pUCDetect.matcher(string);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			subst = matcher.group(1).toLowerCase();
			// A match spanning the whole string means the string is all capitals; it is only
			// lowercased, so ABC gives abc.
			if (subst.length() != string.length()) {
				subst = (subst.length() > 1) ? subst.substring(0, subst.length() - 1) + "_" + subst.substring(subst.length() - 1) : "_"
						+ subst;
			}
			matcher.appendReplacement(sb, subst);
		}
		matcher.appendTail(sb);
		String result = sb.toString();

		// Drops the underscore added when the string starts with a capital; only one underscore is
		// removed.
		if (result.startsWith("_")) {
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * Turns identifiers into sentence-case words. A space goes between each lowercase-uppercase
	 * pair, underscores become spaces, and the text is lowercased and trimmed before the first
	 * letter is capitalised. dataSourceKeyPath gives Data source key path, and user_name gives
	 * User name. Empty input gives the empty string.
	 */
	public static String prettifyString(String string) {

		String result = string.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("_", " ").toLowerCase().trim();
		return result.isEmpty() ? result : Character.toUpperCase(result.charAt(0)) + result.substring(1);
	}

	/**
	 * Capitalises every word of prettifyString's result, so dataSourceKeyPath gives Data Source
	 * Key Path.
	 */
	public static String prettifyTitleCase(String string) {

		String[] words = OQUtil.prettifyString(string).split("\\s+");
		StringBuilder mergedWords = new StringBuilder();

		// An empty prettified string splits into one empty word, which is skipped so the result
		// stays empty.
		if (words[0].length() > 0) {
			mergedWords.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());

			for (int i = 1; i < words.length; i++) {
				mergedWords.append(" ");
				mergedWords.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
			}
		}

		return mergedWords.toString();
	}

	public static String safeFileName(String s) {
		String name = s.replaceFirst("http://", "").replaceFirst("https://", "").replaceFirst("www.", "");

		// The test is extPos > 0, so a name whose only dot is its first character has no
		// extension.
		int extPos = name.lastIndexOf(".");

		String ext = null;
		if (extPos > 0) {
			ext = name.substring(extPos + 1);
		}

		String fileName;
		// A suffix of 15 or more characters after the last dot is treated as part of the name, not
		// as an extension.
		if (!OQUtil.stringIsEmpty(ext) && (ext.length() < 15)) {
			name = name.replaceAll("\\." + ext, "-").replaceAll("\\.", "-");
			fileName = name + "." + ext;
		} else {
			// forcing inner replaces to dashes for Android
			fileName = name.replaceAll("\\.", "-");
		}

		// keep the file name within 254 characters
		if (fileName.length() > 254) {
			// Trimming keeps the tail, where the extension is. Example: a 300-character name keeps
			// characters 46 to 299.
			int startL = fileName.length() - 254;
			int endL = fileName.length();
			name = fileName.substring(startL, endL);
		} else {
			name = fileName;
		}

		// Separators such as / and ? from a URL become dashes here, so the result is a single path
		// component.
		return name.replaceAll("[^a-zA-Z0-9.-]", "-");
	}

	/**
	 * Returns the absolute path of folderPath under the app's files directory, without creating
	 * it. When OQLog.debug is set and external storage is mounted, the external files directory is
	 * used instead. Example: ~/cache becomes <files dir>/cache.
	 */
	public static String getFolderPathString(String folderPath) {
		String appCacheDir;

		if (!OQLog.debug) {
			appCacheDir = OQApp.context().getFilesDir().toString();

		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				appCacheDir = OQApp.context().getExternalFilesDir(null).toString();
			} else {
				appCacheDir = OQApp.context().getFilesDir().toString();
			}
		}

		if (folderPath.startsWith("~")) {
			// replaceAll removes every tilde, not only the leading one.
			folderPath = folderPath.replaceAll("~", "");
		}
		if (!folderPath.startsWith("/")) {
			folderPath = "/" + folderPath;
		}
		appCacheDir += folderPath;
		return appCacheDir;
	}

	/**
	 * Uses the same base directory and path normalisation as getFolderPathString, but creates any
	 * missing folders with mkdirs. Returns the File, or null when creation fails. An existing path
	 * is returned without checking that it is a directory.
	 */
	public static File createFolderPath(String folderPath) {

		File path;
		if (!OQLog.debug) {

			path = new File(OQApp.context().getFilesDir().toString());

		} else {
			OQLog.logInfo("Develop mode enabled, creating folders in external storage: %s", folderPath);

			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				path = OQApp.context().getExternalFilesDir(null);
			}

			else {
				OQLog.logWarning("External storage not available, defaulting to internal");
				path = new File(OQApp.context().getFilesDir().toString());
			}
		}

		String subPath = folderPath;
		if (subPath.startsWith("~")) {
			subPath = subPath.replaceAll("~", "");
		}

		if (!subPath.startsWith("/")) {
			subPath = "/" + subPath;
		}

		File newPath = new File(path.toString() + subPath);
		if (!newPath.exists()) {
			// mkdirs creates every missing parent; false means the folder could not be created.
			if (!newPath.mkdirs()) {
				OQLog.logCritical("Unable to create folder: %s", folderPath);
				return null;
			}
		}
		return newPath;
	}

	/**
	 * Logs a key-path failure. msg must hold three %s slots, filled with the header (defaulting to
	 * the setter's), obj's class name and keyPath. obj must be non-null.
	 */
	private static void logKeyPathError(String msg, Object obj, String keyPath, String errHeader) {
		if (OQUtil.stringIsEmpty(errHeader)) {
			errHeader = "Setting value for keypath";
		}
		String classname = obj.getClass().getName();
		OQLog.logCritical(msg, errHeader, classname, keyPath);
	}

	/**
	 * The type is looked up by simple name, so Integer.class works. The primitive int.class, named
	 * int, is not a CoercionClass, and valueOf throws IllegalArgumentException.
	 */
	public static Object coerceValue(Object val, Class<?> targetType) {
		return coerceValue(val, targetType.getSimpleName());
	}

	/**
	 * Converts val to one of the CoercionClass types. Numbers use the Number accessors, which
	 * truncate or wrap: 3.9 to Integer gives 3, and 300 to Byte gives 44. Anything else goes
	 * through toString and is parsed, so the text 12 to Integer gives 12, while abc throws
	 * NumberFormatException to the caller. A null val throws NullPointerException.
	 */
	public static Object coerceValue(Object val, String targetTypeName) {
		CoercionClass coercionClass = CoercionClass.valueOf(targetTypeName);
		Object coerced = null;
		if (val instanceof Number) {
			switch (coercionClass) {
			case Byte:
				return ((Number) val).byteValue();
			case Short:
				return ((Number) val).shortValue();
			case Integer:
				return ((Number) val).intValue();
			case Long:
				return ((Number) val).longValue();
			case Float:
				return ((Number) val).floatValue();
			case Double:
				return ((Number) val).doubleValue();
			case String:
				return val.toString();
			}
		} else {
			String valString = val.toString();
			switch (coercionClass) {
			case Byte:
				return Byte.parseByte(valString);
			case Short:
				return Short.parseShort(valString);
			case Integer:
				return Integer.parseInt(valString);
			case Long:
				return Long.parseLong(valString);
			case Float:
				return Float.parseFloat(valString);
			case Double:
				return Double.parseDouble(valString);
			case String:
				coerced = valString;
				break;
			}
			OQLog.logCritical("Unable to coerce %s value to %s", val.getClass().getName(), targetTypeName);
		}

		return coerced;
	}

	/**
	 * Writes val to keyPath on obj. A Hashtable gets a put; any other object gets a public field
	 * set by reflection. Enum fields take an ordinal, which the enum's own static
	 * convertValueToOrdinal(Integer) may translate first. A value the field rejects is converted
	 * by parsing its text. Dotted paths go only to the hardwired handler. Every exception is
	 * caught and logged, so a bad key never reaches the caller.
	 */
	public static void setValueForKeyPath(Object obj, String keyPath, Object val, String errHeader) {
		try {

			// The alias is applied before any test. A null keyPath throws here and ends in the
			// catch-all log below.
			keyPath = oqHardwireKeyPathFix(keyPath);

			if (!keyPath.contains(".")) {
				if (stringIsEmpty(keyPath)) {
					OQLog.logWarning("keyPath must be defined");
					return;
				} else if (obj instanceof Hashtable) {
					((Hashtable) obj).put(keyPath, val);
				} else {
					// getField finds only public fields, including inherited ones. A missing field
					// throws NoSuchFieldException into the catch-all.
					Field f = obj.getClass().getField(keyPath);
					Class<?> fieldType = f.getType();

					if (fieldType.isEnum()) {
						Object ordinal;
						Method method;
						// enum case, val could be enum
						// ordinal, or title name of
						// one...
						try {
							// The translator must be a static method declared on the enum, taking
							// an Integer. val is passed as is, so a non-Integer val makes invoke
							// throw IllegalArgumentException, which only the outer handler
							// catches.
							method = fieldType.getDeclaredMethod("convertValueToOrdinal", Integer.class);
							ordinal = method.invoke(null, val);
							if (ordinal == null) {
								logKeyPathError("Unhandled convertValueToOrdinal ENUM key detected (%s)\nClass: %s\nKey: %s", obj, keyPath,
										errHeader);
							}
						} catch (NoSuchMethodException ex) {
							// Without a translator, val itself is used as the ordinal.
							ordinal = val;
						}
						// Ordinals index getEnumConstants in declaration order, so 2 selects the
						// third constant. An out-of-range ordinal throws into the catch-all.
						if (ordinal instanceof Long) {
							Object cval = fieldType.getEnumConstants()[((Long) ordinal).intValue()];
							f.set(obj, cval);
						} else if (ordinal instanceof Integer) {
							Object cval = fieldType.getEnumConstants()[((Integer) ordinal).intValue()];
							f.set(obj, cval);
						} else {
							logKeyPathError("Unhandled ENUM key detected (%s)\nClass: %s\nKey: %s", obj, keyPath, errHeader);
						}
					} else {

						try {
							Class<?> valueType = val.getClass();

							// A Double for a Float field and a Long for an Integer field are
							// converted through their text first, because Field.set does not
							// narrow boxed numbers. Example: Long 7 becomes Integer 7.
							if (valueType.equals(Double.class) && fieldType.equals(Float.class)) {
								f.set(obj, Float.parseFloat(val.toString()));
							} else if (valueType.equals(Long.class) && fieldType.equals(Integer.class)) {
								f.set(obj, Integer.parseInt(val.toString()));
							} else {
								f.set(obj, val);
							}
						} catch (IllegalArgumentException ex) {
							// Field.set rejected the value's type. Its text is parsed for boxed
							// Float, Long, Integer or Double fields, so the string 12 into an
							// Integer field becomes 12. Any other field type is logged as
							// unconvertible and left unchanged.
							errHeader = stringIsEmpty(errHeader) ? "Setting value for keypath" : errHeader;
							String classname = obj.getClass().getName();
							OQLog.logInfo("Coercion required (%s)\nClass: %s\nKey: %s", errHeader, classname, keyPath);

							String valString = val.toString();
							if (fieldType.equals(Float.class)) {
								f.set(obj, Float.parseFloat(valString));
							} else if (fieldType.equals(Long.class)) {
								f.set(obj, Long.parseLong(valString));
							} else if (fieldType.equals(Integer.class)) {
								f.set(obj, Integer.parseInt(valString));
							} else if (fieldType.equals(Double.class)) {
								f.set(obj, Double.parseDouble(valString));
							} else {
								logKeyPathError("Unable to coerce property value (%s)\nClass: %s\nKey: %s", obj, keyPath, errHeader);
							}
						}
					}

				}
			} else {
				// Dotted paths are written only through the hardwired handler, which sets
				// tags.pincolor and ignores every other dotted path.
				OQLog.logNotYetImplemented("Hierarchical keyPath");
				oqHardwireHierarchicalKeyPath(obj, keyPath, val, errHeader);
			}
		} catch (Exception ex) {
			errHeader = stringIsEmpty(errHeader) ? "Setting value for keypath" : errHeader;
			String classname = (obj == null) ? "<null object>" : obj.getClass().getName();
			keyPath = (keyPath == null) ? "<null>" : keyPath;
			OQLog.logCritical("Invalid key detected (%s)\nClass: %s\nKey: %s\nException: %s\nReason: %s", errHeader, classname, keyPath,
					ex.toString(), ex.getMessage());
		}
	}

	/**
	 * Handles the one dotted path tags.pincolor by storing val in the controller's tags map.
	 * target must be an OQViewController and val a String.
	 */
	private static void oqHardwireHierarchicalKeyPath(Object target, String keyPath, Object val, String errHeader) {
		if (keyPath.equals("tags.pincolor")) {
			((OQViewController) target).tags.put("pincolor", (String) val);
		}
	}

	/**
	 * Reports the dotted paths the hardwired handlers know, which is only tags.pincolor.
	 */
	private static boolean oqHardwireHasHierarchicalKeyPath(Object obj, String keyPath) {
		if (keyPath.equals("tags.pincolor")) {
			return true;
		}

		return false;
	}

	/**
	 * Maps the alias valueKeyPath to dataSourceKeyPath and returns every other key unchanged; both
	 * the getter and the setter apply it first.
	 */
	private static String oqHardwireKeyPathFix(String keyPath) {
		String correctKeyPath = keyPath;
		if (keyPath.equals("valueKeyPath")) {
			correctKeyPath = "dataSourceKeyPath";
		}
		return correctKeyPath;
	}

	public static void setValueForKeyPath(Object obj, String keyPath, Object val) {
		setValueForKeyPath(obj, keyPath, val, null);
	}

	/**
	 * Reads keyPath from obj. A plain key reads a Hashtable entry or a public field. A # key on an
	 * ArrayList selects an element: #first, or #index with a number such as #index[2]. A dotted
	 * path is resolved one segment at a time, stopping at the first null. Errors are logged and
	 * give null. Every null result is logged at info level, including those from nested steps.
	 */
	public static Object valueForKeyPath(Object obj, String keyPath, String errHeader) {
		Object result = null;
		try {

			keyPath = oqHardwireKeyPathFix(keyPath);

			if (obj instanceof Hashtable) {
				// A Hashtable with no page entry reads as the string 1 instead of null.
				if (keyPath.equals("page") && !((Hashtable) obj).containsKey("page")) {
					return "1";
				}
			}
			// No dot and no #: a single key.
			if (!keyPath.contains(".") && !keyPath.contains("#")) {
				if (obj instanceof Hashtable) {
					result = ((Hashtable) obj).get(keyPath);
				} else {
					Field f = obj.getClass().getField(keyPath);
					result = f.get(obj);
				}
			} else {
				if (!keyPath.contains(".")) {
					if (keyPath.contains("#")) {
						if (obj instanceof ArrayList) {

							if (keyPath.contains("#index")) {
								// The marker and brackets are stripped and the rest parsed, so
								// #index[2] gives index 2, the third element. An index past the
								// end throws into the catch-all and gives null.
								int index = Integer.parseInt(keyPath.replace("#index", "").replace("[", "").replace("]", ""));
								result = ((ArrayList) obj).get(index);
							} else if (keyPath.equals("#first")) {
								result = ((ArrayList) obj).get(0);
							}
						}
					}
				} else {
					// The hardwired dotted path reads the controller's tags map directly, so obj
					// must be an OQViewController.
					if (keyPath.equals("tags.pincolor")) {
						return ((OQViewController) obj).tags.get("pincolor");
					}

					// Each segment may itself be a # key: items.#first reads the items list and
					// then its first element. Example: {a:{b:5}} with a.b gives 5.
					String[] keys = keyPath.split("\\.");
					Object item = obj;
					for (String key : keys) {
						item = valueForKeyPath(item, key, errHeader);
						if (item == null) {
							break;
						}
					}
					result = item;
				}
			}
		} catch (Exception ex) {
			errHeader = stringIsEmpty(errHeader) ? "Getting value for keypath" : errHeader;
			String classname = (obj == null) ? "<null object>" : obj.getClass().getName();
			keyPath = (keyPath == null) ? "<null>" : keyPath;
			OQLog.logCritical("Invalid key detected (%s)\nClass: %s\nKey: %s\nException: %s\nReason: %s", errHeader, classname, keyPath,
					ex.toString(), ex.getMessage());
		}
		if (result == null) {
			errHeader = stringIsEmpty(errHeader) ? "Getting value for keypath" : errHeader;
			String classname = (obj == null) ? "<null object>" : obj.getClass().getName();
			keyPath = (keyPath == null) ? "<null>" : keyPath;
			OQLog.logInfo("NULL value returned: %s\nClass: %s\nKey: %s", errHeader, classname, keyPath);
		}

		return result;
	}

	/**
	 * Tests whether keyPath exists, not what it holds. A Hashtable answers with containsKey. Any
	 * other object answers true when a public field of that name exists, even if the field holds
	 * null. Lookup errors are logged and give false.
	 */
	public static boolean hasValueForKeyPath(Object obj, String keyPath) {
		try {
			if (!keyPath.contains(".")) {
				if (obj instanceof Hashtable) {
					return ((Hashtable) obj).containsKey(keyPath);
				} else {
					Field f = obj.getClass().getField(keyPath);
					f.get(obj);
				}
			} else {
				OQLog.logNotYetImplemented("Hierarchical keyPath");
				if (oqHardwireHasHierarchicalKeyPath(obj, keyPath)) {
					return true;
				}
			}
		} catch (Exception ex) {
			String errHeader = "Testing for keyPath existence";
			String classname = (obj == null) ? "<null object>" : obj.getClass().getName();
			keyPath = (keyPath == null) ? "<null>" : keyPath;
			OQLog.logCritical("Invalid key detected (%s)\nClass: %s\nKey: %s\nException: %s\nReason: %s", errHeader, classname, keyPath,
					ex.toString(), ex.getMessage());
			return false;
		}

		return true;
	}

	public static Object valueForKeyPath(Object obj, String keyPath) {
		return valueForKeyPath(obj, keyPath, null);
	}

	/**
	 * Finds a class's package from its simple name, trying platform, then controllers, then model;
	 * the first that loads wins. An unknown name is returned unchanged. Class.forName also
	 * initialises the class it finds.
	 */
	public static String qualifiedClassName(String className) {
		String qualifiedName;
		try {
			qualifiedName = "platform." + className;
			Class.forName(qualifiedName);
			return qualifiedName;
		} catch (ClassNotFoundException ex1) {
			// frequent case, not logged
		}

		try {
			qualifiedName = "controllers." + className;
			Class.forName(qualifiedName);
			return qualifiedName;
		} catch (ClassNotFoundException ex1) {
			// frequent case, not logged
		}

		try {
			qualifiedName = "model." + className;
			Class.forName(qualifiedName);
			return qualifiedName;
		} catch (ClassNotFoundException ex1) {
			// frequent case, not logged
		}

		return className;
	}

	/**
	 * True when there is an active network of any type that is connected or still connecting.
	 */
	public static boolean isNetworkReachable() {
		ConnectivityManager cm = (ConnectivityManager) OQApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		if ((network != null) && network.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Classifies the active network by its type only, without checking that it is connected. An
	 * active network that is neither Wi-Fi nor mobile, such as Ethernet, reports NotReachable.
	 */
	public static Reachability reachability() {
		ConnectivityManager cm = (ConnectivityManager) OQApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		if (network != null) {
			if (network.getType() == ConnectivityManager.TYPE_WIFI) {
				return Reachability.ReachableViaWiFi;
			} else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
				return Reachability.ReachableViaWWAN;
			}
		}

		return Reachability.NotReachable;
	}

	/**
	 * Opens siteUrl in whatever activity handles a VIEW intent for it. resolveActivity is checked
	 * first, so an unhandled scheme returns false instead of throwing. A failure while starting is
	 * logged and also returns false.
	 */
	public static boolean openUrl(String siteUrl) {
		boolean openSuccess = false;

		Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));

		ComponentName cn = siteIntent.resolveActivity(OQApp.context().getPackageManager());
		if (cn != null) {
			try {
				OQApp.activity().startActivity(siteIntent);
				openSuccess = true;
			} catch (Exception ex) {
				OQLog.logException(ex);
			}
		}

		return openSuccess;
	}

	/**
	 * Shows a one-button alert with the text of string resource stringId. The dialog is built on
	 * the current activity, so when there is none the message is only logged. setCancelable(false)
	 * means the back key does not dismiss it; only OK does.
	 */
	public static void showAlert(int stringId) {

		String message = OQApp.context().getResources().getString(stringId);
		Activity activity = OQApp.activity();
		if (activity == null) {
			OQLog.logCritical("Attempt to show an alert when no activity is available. Alert message: %s", message);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Converts dp to px using the horizontal physical dpi over the 160 dpi baseline, not the
	 * density bucket convertDpToPx uses, so the two can differ. Example: at xdpi 320, 10 dp gives
	 * 20 px.
	 */
	public static int dpToPx(int dp) {
		float px = dp * (OQApp.context().getResources().getDisplayMetrics().xdpi / OQApp.context().getResources().getDisplayMetrics().DENSITY_DEFAULT);
		return Math.round(px);
	}

	/**
	 * Inverse of dpToPx with the same xdpi ratio: at xdpi 320, 20 px gives 10 dp, rounded to the
	 * nearest integer.
	 */
	public static int pxToDp(int px) {
		float dp = (float) px
				/ (OQApp.context().getResources().getDisplayMetrics().xdpi / OQApp.context().getResources().getDisplayMetrics().DENSITY_DEFAULT);
		return Math.round(dp);
	}

	/**
	 * Index of the first element identical (==) to item, or -1. An equal but distinct object is
	 * not found.
	 */
	public static int indexForItemInArrayList(ArrayList<?> list, Object item) {
		int count = list.size();
		int i = -1;
		int a = 0;
		while (a < count) {
			if (list.get(a) == item) {
				i = a;
				break;
			}
			a++;
		}
		return i;
	}

	/**
	 * Index of the first element equal to item, or -1. Elements must be non-null, since equals is
	 * called on each one.
	 */
	public static int indexForStringInArrayList(ArrayList<String> list, String item) {
		int count = list.size();
		int i = -1;
		int a = 0;
		while (a < count) {
			if (list.get(a).equals(item)) {
				i = a;
				break;
			}
			a++;
		}
		return i;
	}

	/**
	 * Converts dp to px with the display density, rounding half up by adding 0.5 and truncating: 5
	 * dp at density 1.5 gives 7.5 + 0.5 = 8 px.
	 */
	public static int convertDpToPx(int dp) {
		final float scale = OQApp.resources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Returns a bitmap for any drawable. A BitmapDrawable hands back its own bitmap, which stays
	 * shared with the drawable. Other drawables are rendered into a new ARGB_8888 bitmap at their
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// A width or height of zero or less takes this branch; a plain ColorDrawable reports -1,
		// for example.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be
																			// created of 1x1 pixel
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// setBounds sizes the drawing to the canvas; a drawable with empty bounds would draw
		// nothing.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Lowercase hex of data, two digits per byte with the high nibble first: {0x0A, 0xFF} gives
	 * 0aff. The do-while runs exactly twice per byte, and the second pass uses the low nibble.
	 */
	public static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte byteData : data) {
			// >>> followed by & 0x0F discards the sign extension of negative bytes, so 0xFF gives
			// 15 rather than a negative value.
			int halfByte = (byteData >>> 4) & 0x0F;
			int twoHalf = 0;
			do {
				if ((0 <= halfByte) && (halfByte <= 9)) {
					buf.append((char) ('0' + halfByte));
				} else {
					buf.append((char) ('a' + (halfByte - 10)));
				}
				halfByte = byteData & 0x0F;
			} while (twoHalf++ < 1);
		}
		return buf.toString();
	}

	/**
	 * SHA-1 of s taken as ISO-8859-1 bytes, returned as 40 lowercase hex digits. Failures are
	 * logged and give the empty string. ISO-8859-1 gives one byte per char, so s.length() is the
	 * byte count. Characters outside that charset are encoded as ?.
	 */
	public static final String SHA1(String s) {
		String result = "";
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
			digest.update(s.getBytes("iso-8859-1"), 0, s.length());
			byte[] bytes = digest.digest();
			result = convertToHex(bytes);
		} catch (Exception ex) {
			OQLog.logException(ex);
		}
		return result;
	}

	/**
	 * MD5 of s in the platform default charset, returned as 32 lowercase hex digits. Failures are
	 * logged and give the empty string.
	 */
	public final static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] result = digest.digest();
			return convertToHex(result);
		} catch (Exception ex) {
			OQLog.logException(ex);
		}
		return "";
	}

	/**
	 * Uniform int from 0 to maxInt - 1. maxInt must be positive or nextInt throws. A new Random is
	 * created on each call.
	 */
	public static int random(int maxInt) {
		return (new Random()).nextInt(maxInt);
	}

	/**
	 * Calls target's public method selectorName on the main thread, passing obj as the single
	 * argument, or no argument when obj is null. It only posts the call and returns at once, so
	 * results and exceptions never reach the caller; failures are logged later on the main thread.
	 * getMethod matches obj's exact runtime class, so a method declared with a Map parameter is
	 * not found for a Hashtable argument.
	 */
	public final static void performSelectorOnMainThreadWithObject(final Object target, final String selectorName, final Object obj) {
		// ALGORITHM, messy (because of getMethod exceptions, but essentially just a reflected:
		// target.selectorName(obj)

		if ((target == null) || (OQUtil.stringIsEmpty(selectorName))) {
			OQLog.logWarning("Unable to performSelector: %s(%s)", String.valueOf(target), selectorName);
			return;
		}

		// A Handler on the main looper runs the Runnable on the UI thread, whichever thread calls
		// this.
		Handler mainHandler = new Handler(OQApp.context().getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// only a rejected argument counts as failure
				boolean result = true;
				try {
					// The method lookup happens inside the Runnable, so a missing method is
					// reported only when the posted call runs.
					Method selector = (obj != null) ? target.getClass().getMethod(selectorName, obj.getClass()) : target.getClass().getMethod(selectorName);
					try {
						if (obj != null) {
							selector.invoke(target, obj);
						} else {
							selector.invoke(target);
						}
					} catch (IllegalArgumentException e) {
						OQLog.logException(e);
						result = false;
					} catch (IllegalAccessException e) {
						OQLog.logException(e);
					} catch (InvocationTargetException e) {

						OQLog.logException(e);
					}
				} catch (SecurityException e) {
					OQLog.logException(e);
				} catch (NoSuchMethodException e) {

					OQLog.logException(e);
				}

				// This warning follows only a rejected argument; other failures have already been
				// logged above.
				if ((result == false)) {
					OQLog.logWarning("Unable to performSelector: %s(%s)", target.toString(), selectorName);
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	/* HARDWIRE */

	/*
	 * Script here for external processing of configuration file on start up
	 */
	public static void oqHardwireMasterConfigFixup(OQConfig masterConfig) {
		// Rewrites one specific master-config uid to another in place and leaves all other uids
		// untouched. masterConfig.uid must be non-null.
		if (masterConfig.uid.equals("abqfiestaandroid")) {
			masterConfig.uid = "abqballoonfiesta-109";
		}
	}

	/*
	 * Supplies a default format for macros that have none
	 */
	public static String oqHardwireMacroFormatFixup(String macro, String format) {

		// Supplies a format only when the caller gave none. The two paging flags and the
		// pass-library flag get b[1/0], and appStarts gets n[int]. Any other macro keeps a null
		// format, and an explicit format is always returned unchanged.
		if (format == null) {
			if (macro.equals("hasPrev") || macro.equals("hasNext")) {
				format = "b[1/0]";
			} else if (macro.equals("isPassLibraryAvailable")) {
				format = "b[1/0]";
			}
		}
		if (format == null) {
			if (macro.equals("appStarts")) {
				format = "n[int]";
			}
		}

		return format;
	}

	/*
	 * Script here for any external action invoked by application.
	 */
	public static boolean oqHardwireInvokeCustomAction(OQAction action, Hashtable<String, Object> data) {
		// Handles two custom actions and returns whether it did. An action of type callConfig, or
		// with uid browseappstore, launches the app whose package id is in the googlestore entry
		// of data's item. restartCurrentConfig finishes the current activity and starts the splash
		// activity. Any other action returns false.
		if (action.type.equals("callConfig") || action.uid.equals("browseappstore")) {
			// data must hold an item Hashtable. Without one the map is null, the next line throws,
			// and nothing here catches it.
			Hashtable<String, String> oscrMap = (Hashtable<String, String>) data.get("item");
			String appId = oscrMap.get("googlestore");

			Intent myIntent = OQApp.context().getPackageManager().getLaunchIntentForPackage(appId);
			try {
				if (myIntent == null) {
					// A missing launch intent takes the same path as an uninstalled package.
					throw new PackageManager.NameNotFoundException();
				}
				myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// FLAG_ACTIVITY_NEW_TASK is needed because these starts go through the application
				// context, not an activity.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				OQApp.context().startActivity(myIntent);
			} catch (PackageManager.NameNotFoundException e) {
				// not installed: try the local store app, then the store web page
				try {
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					OQApp.context().startActivity(myIntent);
				} catch (ActivityNotFoundException ex) {
					// Used only when no activity handles the market: scheme, so the listing opens
					// as a web page instead.
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					OQApp.context().startActivity(myIntent);
				}
			}
			return true;
		} else if (action.type.equals("restartCurrentConfig")) {
			// The current activity is finished before the splash activity starts in a new task, so
			// the splash screen takes its place.
			OQApp.activity().finish();
			Intent mStartActivity = new Intent(OQApp.context(), OQSplashActivity.class);
			mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			OQApp.context().startActivity(mStartActivity);
			return true;
		}
		return false;
	}

	/*
	 * Script here for custom android item view, good editing point for tweaking display without changing title bars, or adding custom action
	 * handlers:
	 */
	public static View oqHardwireItemViewControllerGetView(Object item, OQDisplayDefinition dd, int position, View convertView,
			ViewGroup parent, int width) {

		// Builds one detail row for item and definition dd on the current OQItemViewController.
		// The row has an optional label column width dp wide, then a value column holding an
		// image, the add-to-pass button or HTML text, then an optional accessory icon. A vertical
		// wrapper adds a 1 px grey separator. Colors come from the global style, defaulting to
		// white background and black text, with per-config overrides. Exceptions are logged and
		// give null. convertView is not reused.
		LinearLayout itemRow = null;
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			OQItemViewController vc = (OQItemViewController) activity.viewController();
			String uid = vc.uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");

			// column 1
			int bgColor;
			if (globalStyle.backColor != null)
				bgColor = OQColor.fromARGBString(globalStyle.backColor).colorValue;
			else
				bgColor = Color.WHITE;

			int textColor;
			if (globalStyle.foreColor != null)
				textColor = OQColor.fromARGBString(globalStyle.foreColor).colorValue;
			else
				textColor = Color.BLACK;

			// Label color, independent of the global style unless a config overrides it.
			int headColor = Color.rgb(79, 79, 79);

			// Per-config color overrides, chosen by master-config uid; at most one branch applies.
			if (config_id.equals("aps-")) {
				bgColor = 0x99FFFFFF;
			} else if (config_id.equals("tedabq")) {
				headColor = 0xFFF02400;
			} else if (config_id.equals("abqballoonfiesta-109")) {
				textColor = 0xFF4F4F4F;
				bgColor = Color.WHITE;
			} else if (config_id.equals("vta-kiosk")) {
				textColor = 0xFF7F0000;
				bgColor = Color.WHITE;
			} else if (config_id.equals("abq-public-art-1-2-3")) {
				headColor = 0xFF7FCAFA;
				textColor = Color.WHITE;
				bgColor = Color.TRANSPARENT;
			}


			// STEP 2, land data.

			Object rawValue = null;
			String value = null;

			if (item != null) {
				if (dd.dataSourceKeyPath != null) {
					// The raw key-path value is kept for the hasData test below, even when a
					// template supplies the displayed text.
					rawValue = valueForKeyPath(item, dd.dataSourceKeyPath);
				}

				if (dd.displayTemplate != null) {
					// A display template takes precedence over the raw key-path value.
					value = OQApp.macroManager().resolveMacro(dd.displayTemplate, item, dd.dataSourceKeyPath);

					if (config_id.equals("aps-")) {

						String date = null;
						if (dd.displayTemplate.equals("$OSCR(formatStartDate)")) {
							date = OQApp.macroManager().resolveMacro("$ITEM(time_start)", item, null);
						} else if (dd.displayTemplate.equals("$OSCR(formatEndDate)")) {
							date = OQApp.macroManager().resolveMacro("$ITEM(time_end)", item, null);
						}
						// For one config, the start and end date templates are replaced by the
						// item's time_start or time_end. The value is parsed as a date-time, moved
						// six hours forward and formatted with dt[ldt].
						if (date != null) {
							Date convertedDate = (Date) OQApp.dataTypeHelper().coerceObjectToType(date, OQDataType.DateTime);
							Calendar cal = Calendar.getInstance();
							cal.setTime(convertedDate);
							cal.add(Calendar.HOUR, 6);
							convertedDate = cal.getTime();
							value = OQApp.dataTypeHelper().getDisplayStringForPathObject(convertedDate, "dt[ldt]");
						}
					} else if (config_id.equals("roadrunner-food-bank-2") && "$LOOKUP(locationtype)".equals(dd.displayTemplate)) {
						String listing_type = (String) valueForKeyPath(item, "listing_type");
						if ("SK".equals(listing_type)) {
							value = "Soup Kitchen";
						} else if ("GH".equals(listing_type)) {
							value = "Group Home";
						} else if ("FP".equals(listing_type)) {
							value = "Food Pantry";
						} else if ("MP".equals(listing_type)) {
							value = "Meal Program";
						} else {
							value = "";
						}

					}

					if (value != null) {
						// CRLF, CR and LF line breaks become <br/>, because the value is later
						// rendered with Html.fromHtml, which treats raw newlines as spaces.
						value = value.replaceAll("\r?\n|\r|\n", "<br/>");
					}

					// If the expanded text equals that $OSCR call literally, a fixed caption
					// replaces it.
					if ("$OSCR(getPassbookImg)".equals(value)) {
						value = "ADD TO PASSBOOK";
					}

				} else if (dd.dataSourceKeyPath != null) {
					// Without a template, the raw value's text is shown, and dates on known keys
					// are reformatted per config.
					value = (rawValue != null) ? String.valueOf(rawValue) : null;

					if (config_id.equals("aps-")) {
						if (dd.dataSourceKeyPath.equals("date") || dd.dataSourceKeyPath.equals("pubDate")
								|| dd.dataSourceKeyPath.equals("time_start") || dd.dataSourceKeyPath.equals("time_end")) {
							// A missing date falls back to the item's dc:date entry.
							if (value == null) {
								value = (String) valueForKeyPath(item, "dc:date");
							}
							if (value != null) {
								Date datetime = (Date) OQApp.dataTypeHelper().coerceObjectToType(value, OQDataType.DateTime);
								value = OQApp.dataTypeHelper().getDisplayStringForPathObject(datetime, "dt[ldt]");
							}
						}
					} else if (config_id.equals("abqride-1")) {
						if (dd.dataSourceKeyPath.equals("expires")) {
							Date expiresDate = (Date) OQApp.dataTypeHelper().coerceObjectToType(value, OQDataType.DateTime);
							value = OQApp.dataTypeHelper().getDisplayStringForPathObject(expiresDate, "dt[sd]");
						}
					} else {
						// Default: the date key is parsed and shown with format dt[sdt].
						if (dd.dataSourceKeyPath.equals("date")) {
							Date expiresDate = (Date) OQApp.dataTypeHelper().coerceObjectToType(value, OQDataType.DateTime);
							value = OQApp.dataTypeHelper().getDisplayStringForPathObject(expiresDate, "dt[sdt]");
						}
					}
				} else if (dd.uid != null) {
					// A separator definition shows a single space so the row is not empty.
					if (dd.uid.equals("separator")) {
						value = " ";
					}
				}
			}

			boolean hasData;
			if (!stringIsEmpty(dd.dataSourceKeyPath)) {
				// String.valueOf turns a null raw value into the text null, so that text is tested
				// for as well as emptiness. A field holding the literal string null also counts as
				// having no data.
				hasData = (!stringIsEmpty(String.valueOf(rawValue)) && !String.valueOf(rawValue).equals("null"));
			} else {
				hasData = !stringIsEmpty(value);
			}

			itemRow = new LinearLayout(activity);

			// Rows marked hideOnEmpty return a bare empty layout rather than null.
			if (dd.hideOnEmpty && !hasData) {
				return itemRow;
			}

			if (!stringIsEmpty(dd.label) || !stringIsEmpty(dd.labelTemplate)) {
				TextView keyLabel = new TextView(activity);

				// width is in dp. The label column is fixed to its pixel equivalent through three
				// separate width setters.
				int headingWidth = convertDpToPx(width);
				keyLabel.setMinimumWidth(headingWidth);
				keyLabel.setMinWidth(headingWidth);
				keyLabel.setWidth(headingWidth);

				keyLabel.setGravity(Gravity.CENTER_VERTICAL);
				keyLabel.setTextSize(15);
				keyLabel.setTextColor(headColor);
				if (!stringIsEmpty(dd.label)) {
					keyLabel.setText(dd.label);
				} else {
					// Without a static label, labelTemplate is expanded against the item.
					String resolved = OQApp.macroManager().resolveMacro(dd.labelTemplate, item, dd.dataSourceKeyPath);
					keyLabel.setText(resolved);
				}
				itemRow.addView(keyLabel);
			}

			if (item != null) {
				boolean display_img = false;
				// Image rows are the image key on four specific controllers, or any of the
				// thumbnail, jpg_url and photoURL keys, or any key with format t[img].
				if (("image".equals(dd.dataSourceKeyPath)
											&& (uid.equals("itemcontroller_abqjofferdetail")
												|| uid.equals("itemcollection_66197_iv") 
												|| uid.equals("itemcontroller_abqjballoonmuseum")
												|| uid.equals("itemcollection_abqjballoonlist_iv")))
						|| "thumbnail".equals(dd.dataSourceKeyPath)
						|| "jpg_url".equals(dd.dataSourceKeyPath)
						|| "photoURL".equals(dd.dataSourceKeyPath)) {
					display_img = true;
				}
				if (dd != null && OQUtil.OQEqual(dd.dataTypeFormat, "t[img]")){
					display_img =true;
				}
				// SECOND COLUMN VALUE (image or text) shared by all...
				// Using LinearLayout as space filler for keyLabel
				LinearLayout linearLayoutImg = new LinearLayout(activity);
				if (display_img) {

					// check if display template is empty, then dont
					if (stringIsEmpty(value) || value.equals("noimage")) {
						// An empty image value, or the literal noimage, returns the row with only
						// its label column.
						return itemRow;
					} else {
						// add image layout and contents
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
						lp.gravity = Gravity.CENTER;
						linearLayoutImg.setLayoutParams(lp);
						linearLayoutImg.setGravity(Gravity.CENTER);

						ImageView imageView = new ImageView(activity);
						int size = convertDpToPx(150);
						// photoURL images fill the available width; the others get a fixed 150 dp
						// square.
						lp = "photoURL".equals(dd.dataSourceKeyPath) ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f) : new LinearLayout.LayoutParams(size, size);
						lp.gravity = Gravity.CENTER;
						imageView.setLayoutParams(lp);
						linearLayoutImg.addView(imageView);
						itemRow.addView(linearLayoutImg);

						// The controller's loader fills the image; the ImageView is added with no
						// drawable set.
						vc.oqHardwireLoadImageTask(imageView, value);
					}
				} else if ("$OSCR(getPassbookImg)".equals(dd.displayTemplate)) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					lp.gravity = Gravity.CENTER;
					linearLayoutImg.setLayoutParams(lp);
					linearLayoutImg.setGravity(Gravity.CENTER);

					ImageView imageView = new ImageView(activity);
					lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					imageView.setLayoutParams(lp);
					// Shows the bundled add-to-pass button drawable in place of text.
					imageView.setImageResource(OQUtil.resourceIdFromName("btnaddpassbook", "drawable"));
					linearLayoutImg.addView(imageView);
					itemRow.addView(linearLayoutImg);
				} else {
					// Weight 1 with zero width lets the value column take the space left over by
					// the label and the accessory.
					linearLayoutImg.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
					TextView valueTV = new TextView(activity);
					// Two style ids get a fixed size, weight and color; every other row uses the
					// row text color.
					if (dd != null && dd.styleId != null && dd.styleId.equals("styles_73121")) {
						valueTV.setTextSize(20);
						valueTV.setGravity(Gravity.CENTER);
						valueTV.setTypeface(Typeface.DEFAULT_BOLD);
						valueTV.setTextColor(Color.parseColor("#01555A"));
					} else if (dd != null && dd.styleId != null && dd.styleId.equals("styles_73115")) {
						valueTV.setTextSize(18);
						valueTV.setGravity(Gravity.START);
						valueTV.setTypeface(Typeface.DEFAULT_BOLD);
						valueTV.setTextColor(Color.parseColor("#BABB2F"));
					} else {
						valueTV.setTextColor(textColor);
					}
					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					valueTV.setLayoutParams(lp);
					if("vendor".equals(dd.dataSourceKeyPath)){
						valueTV.setTypeface(Typeface.DEFAULT_BOLD);
					}
					if (dd.uid != null && dd.uid.equals("separator")) {
						valueTV.setText(" ");
					} else if (!stringIsEmpty(value)) {
						// Rendered as spannable HTML, so the <br/> breaks added above and any
						// inline tags display.
						valueTV.setText(Html.fromHtml(value), TextView.BufferType.SPANNABLE);
					}
					linearLayoutImg.addView(valueTV);
					itemRow.addView(linearLayoutImg);
				}
			}

			int pad;
			pad = convertDpToPx(5);
			int padV = convertDpToPx(3);

			itemRow.setPadding(pad, padV, pad, padV);

			// STEP 3, accessory type handling
			//
			int accessoryResource = 0;
			// An accessory is requested only when the row shows a value. The controller's result
			// is a drawable id, and 0 means none.
			if (!stringIsEmpty(value)) {
				accessoryResource = vc.accessoryTypeForRowWithIndexPath(position);
			}

			if (accessoryResource != 0) {
				// accessory gets own sub view within itemRow
				ImageView accessoryView = new ImageView(activity);

				int aSize = OQUtil.convertDpToPx(24);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(aSize, aSize);
				accessoryView.setLayoutParams(lp);
				lp.gravity = Gravity.CENTER;
				lp.weight = 0;

				// The cast assumes the accessory drawable is a bitmap. Any other kind throws into
				// the catch-all, and the whole row comes back as null.
				accessoryView.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(accessoryResource));
				accessoryView.setBackgroundColor(Color.TRANSPARENT);
				itemRow.addView(accessoryView);
			}
			
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			// Tappable rows get a highlight color when pressed or focused over their normal color.
			// The empty state set matches every state, so it is added last.
			if (dd.tapAction != null && dd.tapAction.actionEnabledForItemAndKey(item, null)) {
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF7FCCFF));
				states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0xFF7FCCFF));
				states.addState(new int[] {}, new ColorDrawable(bgColor));
				wrapper.setBackgroundDrawable(states);
			} else {
				wrapper.setBackgroundColor(bgColor);
			}
			
			wrapper.addView(itemRow);
			
			// 1 px separator height, not converted from dp.
			View separator = new View(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
			separator.setLayoutParams(params);
			separator.setBackgroundColor(Color.rgb(127, 127, 127));

			wrapper.addView(separator);

			return wrapper;
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireItemViewControllerGetView code");
			OQLog.logException(ex);
		}

		return null;
	}

	/*
	 * Script here for custom android item view stating unsupported actions:
	 */
	public static void oqHardwireItemViewControllerAdjustActions() {
		// Strips createEditEvent actions from the current item controller, then clears
		// viewDidAppearAction on two specific controllers of two configs. The loop walks left,
		// center and right title actions and then actions in that order, and removes at most the
		// first matching action from each list.
		try {
			OQItemViewController vc = (OQItemViewController) ((OQMainActivity) OQApp.activity()).viewController();
			String uid = vc.uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			ArrayList<OQConfiguredAction> actions;
			ArrayList<?> arrayList = vc.leftTitleActions;

			while (arrayList != null) {
				actions = (ArrayList<OQConfiguredAction>) arrayList;
				if (actions != null && !actions.isEmpty()) {

					OQConfiguredAction action;
					OQAction linkedAction;
					Iterator<OQConfiguredAction> iterator = actions.iterator();
					int removeIndex = -1;
					// The index is tracked beside the iterator, and removal waits until iteration
					// ends. Removing from the list during the loop would throw
					// ConcurrentModificationException.
					for (int index = -1; iterator.hasNext();) {
						action = iterator.next();
						index += 1;
						linkedAction = action.action();

						// An action matches on its configured action id or on the type of its
						// linked action.
						if (OQUtil.OQEqual(action.actionId, "createEditEvent")
								|| (linkedAction != null && OQUtil.OQEqual(linkedAction.type, "createEditEvent"))) {
							removeIndex = index;
							break;
						}

					}

					if (removeIndex >= 0) {
						actions.remove(removeIndex);
					}
				}

				// Moves on to the next field in the fixed order by comparing list identity.
				if (arrayList == vc.leftTitleActions) {
					arrayList = vc.centerTitleActions;
				} else {
					if (arrayList == vc.centerTitleActions) {
						arrayList = vc.rightTitleActions;
					} else {

						if (arrayList == vc.rightTitleActions) {
							arrayList = vc.actions;
						} else {

							if (arrayList == vc.actions) {
								arrayList = null;
							}

						}

					}

				}

			}

			if (config_id.equals("tedabq")) {
				if (uid.equals("itemcollection_13171_iv")) {
					vc.viewDidAppearAction = null;
				}
			} else if (config_id.equals("abqballoonfiesta-109")) {
				if (uid.equals("itemcollection_13131_iv")) {
					vc.viewDidAppearAction = null;
				}
			}

		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireItemViewControllerAdjustActions code");
			OQLog.logException(ex);
		}
	}

	/*
	 * The incoming data already taken in "as supplied" order. Script here to prefilter items before sorting, and then before the final
	 * display. Do NOT continue to script different versions for each sort order.
	 */
	public static ArrayList<Object> oqHardwireSortAndFilter(ArrayList<Object> items) {
		// Returns a new list, never the input. For one list controller, only items whose name is
		// one of four fixed app names are kept, in input order. Otherwise all items are copied.
		// Null or empty input gives an empty list.
		ArrayList<Object> sorted = new ArrayList<Object>();

		if ((items != null) && (items.size() > 0)) {
			String uid = ((OQMainActivity) OQApp.activity()).viewController().uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			boolean sortedCustomOption = false;
			if (uid.equals("listcontroller_apps_lv")) {
				List<String> apps = Arrays.asList(new String[] { "Santa Fe Trails", "Albuquerque Public Schools", "ABQ Library",
						"ABQ Public Art" });

				for (Object item : items) {
					String name = (String) valueForKeyPath(item, "name");
					// An item with no name reads as null and is dropped.
					if (apps.contains(name)) {
						sorted.add(item);
					}
				}
				sortedCustomOption = true;
			}

			if (!sortedCustomOption) {
				for (Object item : items) {
					sorted.add(item);
				}
			}
		}

		return sorted;
	}

	/*
	 * Script here for custom android ListView, good editing point for tweaking display without changing item views or tab views:
	 */
	public static void oqHardwireItemListViewControllerOnCreateView(ListView lv) {

		// Adjusts the list view of the current OQItemListViewController by config. One config
		// drops its navwebcoupons right title action, and two configs are left alone. One config
		// gets a background drawable, except on one list, plus the global divider. All others get
		// background and divider from the global style. Errors are logged and the view is kept as
		// is.
		try {
			OQItemListViewController vc = (OQItemListViewController) ((OQMainActivity) OQApp.activity()).viewController();
			String uid = vc.uid;

			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				if (vc.rightTitleActions != null) {
					OQConfiguredAction rightAction = null;
					for (OQConfiguredAction configAction : vc.rightTitleActions) {
						if (configAction.actionId.equals("navwebcoupons")) {
							rightAction = configAction;
							break;
						}
					}
					if (rightAction != null) {
						// Removed after the loop ends, so the list is not modified while it is
						// being iterated.
						vc.rightTitleActions.remove(rightAction);
					}
				}
			}

			else if (!config_id.equals("abqride-1") && !config_id.equals("tedabq")) {
				if (config_id.equals("abqballoonfiesta-109")) {
					if (!uid.equals("itemcollection_13131_lv")) {
						lv.setBackgroundResource(OQUtil.resourceIdFromName("fiesta_background", "drawable"));
					}

					OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");
					lv.setDivider(new ColorDrawable(OQColor.fromARGBString(globalStyle.borderColor).colorValue));
					// borderSize is used directly as the divider height in pixels.
					lv.setDividerHeight(globalStyle.borderSize);
				} else {
					OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");
					lv.setBackgroundColor(OQColor.fromARGBString(globalStyle.backColor).colorValue);
					lv.setDivider(new ColorDrawable(OQColor.fromARGBString(globalStyle.borderColor).colorValue));
					lv.setDividerHeight(globalStyle.borderSize);
				}
			}
		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireItemListViewControllerOnCreateView code");
			OQLog.logException(ex);
		}
	}

	/*
	 * Script here for custom android item list view:
	 */
	public static View oqHardwireItemListViewControllerGetView(Object item, int position, View convertView, ViewGroup parent) {
		// Builds one list row for item: an optional leading image, a weighted vertical text column
		// with a bold heading and up to two detail lines, and an optional accessory icon.
		// Controller and config uids decide which fields fill the lines, and the sizes and colors.
		// Any exception, including a field that is not a String, is logged and gives null.
		LinearLayout itemRow = null;
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			OQItemListViewController vc = (OQItemListViewController) activity.viewController();
			String uid = vc.uid;

			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");

			// column 1
			int rowBgColor;
			if (globalStyle.backColor != null)
				rowBgColor = OQColor.fromARGBString(globalStyle.backColor).colorValue;
			else
				rowBgColor = Color.WHITE;

			int textColor;
			if (globalStyle.foreColor != null)
				textColor = OQColor.fromARGBString(globalStyle.foreColor).colorValue;
			else
				textColor = Color.BLACK;

			itemRow = new LinearLayout(activity);
			itemRow.setOrientation(LinearLayout.HORIZONTAL);
			itemRow.setGravity(Gravity.CENTER);

			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			lp.topMargin = 20;
			lp.bottomMargin = 20;
			lp.weight = 1.0f;

			linearLayout.setLayoutParams(lp);

			// For the apps list, the leading icon is picked by the item's name; an unlisted name
			// uses btn_unknown.
			if (uid.equals("listcontroller_apps_lv")) {
				ImageView img = new ImageView(activity);

				String imageTag = "btn_unknown";
				// The name is read again for each comparison. A missing name throws here, and the
				// row becomes null.
				if (valueForKeyPath(item, "name").equals("Santa Fe Trails")) {
					imageTag = "sf_trails";
				} else if (valueForKeyPath(item, "name").equals("Albuquerque Public Schools")) {
					imageTag = "aps";
				} else if (valueForKeyPath(item, "name").equals("ABQtodo")) {
					imageTag = "todo";
				} else if (valueForKeyPath(item, "name").equals("ABQ Library")) {
					imageTag = "abc_lib";
				} else if (valueForKeyPath(item, "name").equals("ABQ Biopark")) {
					imageTag = "biopark";
				} else if (valueForKeyPath(item, "name").equals("KiMo Theatre")) {
					imageTag = "kimo";
				} else if (valueForKeyPath(item, "name").equals("ABQ Public Art")) {
					imageTag = "pub_art";
				} else if (valueForKeyPath(item, "name").equals("Balloon Museum")) {
					imageTag = "bal_mus";
				}
				img.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(OQUtil.resourceIdFromName(imageTag, "drawable")));

				img.setPadding(20, 0, 10, 0);
				img.setMinimumWidth(90);
				img.setMinimumWidth(90);
				itemRow.addView(img);
				itemRow.addView(linearLayout);

			} else if (uid.equals("listcontroller_artnews_lv")) {
				ImageView img = new ImageView(activity);
				lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				lp.rightMargin = 20;

				img.setMaxWidth(150);
				// item must be a Hashtable here. A missing or empty image entry falls back to the
				// ic_launcher image.
				String imageUrl = ((Hashtable<String, String>) item).get("image");
				img.setLayoutParams(lp);
				itemRow.addView(img);
				if (imageUrl == null || imageUrl.isEmpty()) {
					Drawable image = OQApp.resourceManager().imageNamed("ic_launcher");
					if (image != null) {
						img.setImageBitmap(OQUtil.drawableToBitmap(image));
					}
				} else {
					vc.oqHardwireLoadImageTask(img, imageUrl);
				}

				itemRow.setMinimumHeight(90);
				linearLayout.setMinimumHeight(90);
				itemRow.addView(linearLayout);
				img.setAdjustViewBounds(true);
			} else {
				itemRow.addView(linearLayout);
			}

			boolean showAccessoryType = true;
			TextView tvDisplayHead = new TextView(activity);
			if (uid.equals("listcontroller_abqjoffers_lv")) {
				tvDisplayHead.setEllipsize(TextUtils.TruncateAt.END);
				tvDisplayHead.setTextSize(18);
				tvDisplayHead.setTypeface(null, Typeface.BOLD);
				tvDisplayHead.setTextColor(0xFF202020);
				rowBgColor = Color.WHITE;
			} else if (config_id.equals("abqride-1")) {
				if (uid.equals("itemcollection_routeschedule_2_lv") || uid.equals("itemcollection_13131_lv")) {
					tvDisplayHead.setTextSize(18);
				} else {

					tvDisplayHead.setTextSize(16);
				}
				tvDisplayHead.setTextColor(0xFF636363);
			} else {
				tvDisplayHead.setEllipsize(TextUtils.TruncateAt.END);
				tvDisplayHead.setTextSize(18);
				tvDisplayHead.setTypeface(null, Typeface.BOLD);
				tvDisplayHead.setTextColor(textColor);
				// Default branch: odd positions get a fixed alternate background color, striping
				// the list.
				if ((position % 2) == 1) {
					rowBgColor = 0xFFF0F0F0;
				}

			}
			tvDisplayHead.setLayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			linearLayout.addView(tvDisplayHead);

			String dataField = null;
			// The heading uses a per-controller field first, then the first non-null of alert,
			// title, description and name. Example: an item with only title and name shows its
			// title.
			if (uid.equals("listcontroller_schedule_lv")) {
				dataField = (String) valueForKeyPath(item, "departs");
			} else if (uid.equals("listcontroller_artnews_lv")) {
				dataField = (String) valueForKeyPath(item, "title");
			
			} else if (uid.equals("listcontroller_apps_lv")) {
				dataField = (String) valueForKeyPath(item, "name");
			} else if (config_id.equals("abqride-1")) {
				if (uid.equals("itemcollection_routeschedule_1_lv")) {
					dataField = (String) valueForKeyPath(item, "type");
				} else if (uid.equals("itemcollection_13171_lv")) {
					dataField = (String) valueForKeyPath(item, "alert");
				}
			}

			if (dataField == null) {
				dataField = (String) valueForKeyPath(item, "alert");
			}
			if (dataField == null) {
				dataField = (String) valueForKeyPath(item, "title");
			}
			if (dataField == null) {
				dataField = (String) valueForKeyPath(item, "description");
			}
			if (dataField == null) {
				dataField = (String) valueForKeyPath(item, "name");
			}

			if (dataField != null) {
				tvDisplayHead.setText(dataField);
			} else {
				// No heading text also means no accessory.
				showAccessoryType = false;
			}

			// The second line comes from a per-controller field; controllers not listed here get
			// none.
			dataField = null;
			if (uid.equals("listcontroller_schedule_lv")) {
				dataField = (String) valueForKeyPath(item, "route");
			} else if (uid.equals("listcontroller_apps_lv")) {
				dataField = (String) valueForKeyPath(item, "description");
			} else if (uid.equals("listcontroller_abqjoffers_lv")) {
				dataField = (String) valueForKeyPath(item, "sub_title");
				rowBgColor = Color.WHITE;
			} else if (config_id.equals("abqride-1")) {
				if (uid.equals("itemcollection_routeschedule_2_lv") || uid.equals("itemcollection_13171_lv")) {
					if (uid.equals("itemcollection_routeschedule_2_lv")) {
						dataField = (String) valueForKeyPath(item, "address");
					} else {
						// For this list the item's date is parsed and shown with format dt[sdt].
						Date expiresDate = (Date) OQApp.dataTypeHelper().coerceObjectToType(valueForKeyPath(item, "date"), OQDataType.DateTime);
						dataField = OQApp.dataTypeHelper().getDisplayStringForPathObject(expiresDate, "dt[sdt]");
					}
				}

			}

			if (!stringIsEmpty(dataField)) {
				TextView tv = new TextView(activity);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextSize(15);

				if (uid.equals("itemcollection_66197_lv")) {
					tv.setMaxLines(3);
					tv.setTextColor(0xFF4A4A4A);
				} else if (uid.equals("itemcollection_13171_lv")) {
					tv.setTextSize(14);
					tv.setTextColor(0xFF4A4A4A);
				} else if (uid.equals("listcontroller_apps_lv")) {
					tv.setSingleLine(false);
					tv.setTextColor(0xFF202020);
				} else {
					tv.setSingleLine();
					tv.setTextColor(0xFF202020);
				}

				tv.setEllipsize(TextUtils.TruncateAt.END);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mlp.topMargin = 2;
				mlp.bottomMargin = 2;
				tv.setLayoutParams(mlp);
				linearLayout.addView(tv);

				if (dataField != null) {
					tv.setText(dataField);
				} else {
					tv.setText(" ");
				}
			}

			// A third line, only for the offers list, shows the item's name.
			dataField = null;
			if (uid.equals("listcontroller_abqjoffers_lv")) {
				dataField = (String) valueForKeyPath(item, "name");
			}

			if (!stringIsEmpty(dataField)) {
				TextView tv = new TextView(activity);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextSize(14);
				if (config_id.equals("abqballoonfiesta-109")) {
					tv.setTextColor(0xFFAFAFAF);
				} else {
					tv.setTextColor(0xFF505050);
				}
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mlp.topMargin = 2;
				mlp.bottomMargin = 2;
				tv.setLayoutParams(mlp);
				linearLayout.addView(tv);
				tv.setText(dataField);
			}

			// STEP 3, accessory type handling
			int accessoryResource = vc.accessoryTypeForRowWithIndexPath(position);

			// The accessory is requested for every row and left out only when there is no heading.
			if (accessoryResource != 0 && showAccessoryType) {
				// accessory gets own sub view within itemRow
				ImageView accessoryView = new ImageView(activity);

				int aSize = OQUtil.convertDpToPx(24);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(aSize, aSize);
				accessoryView.setLayoutParams(lparams);
				lparams.gravity = Gravity.CENTER;
				lparams.weight = 0;

				accessoryView.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(accessoryResource));
				accessoryView.setBackgroundColor(Color.TRANSPARENT);
				itemRow.addView(accessoryView);
			}

			// The background is applied last, so every branch above can still change rowBgColor.
			itemRow.setBackgroundColor(rowBgColor);
			return itemRow;
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireItemListViewControllerGetView code");
			OQLog.logException(ex);
		}

		return null;
	}

	/*
	 * Script here for custom android ListView, good editing point for tweaking display without changing item views or tab views:
	 */
	public static void oqHardwireListTabControllerOnCreateView(ListView lv) {
		// Styles a list-of-tabs list view by config. Four configs get fixed colors or a background
		// drawable; all others get global background, border color and border size. One config
		// also clears the right title actions of one controller by giving it a new empty list.
		try {
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				lv.setBackgroundColor(0x33FFFFFF);
				lv.setDivider(new ColorDrawable(Color.WHITE));
				lv.setDividerHeight(1);
			} else if (config_id.equals("abqride-1")) {
				lv.setBackgroundResource(OQUtil.resourceIdFromName("view_background", "drawable"));
			} else if (config_id.equals("tedabq")) {
				lv.setBackgroundColor(Color.WHITE);
				lv.setDivider(new ColorDrawable(Color.WHITE));
				lv.setDividerHeight(1);
			} else if (config_id.equals("santafe-trails")) {
				OQViewController vc = ((OQMainActivity) OQApp.activity()).viewController();
				if (vc.uid.equals("autonavcontroller_routescombo")) {
					vc.rightTitleActions = new ArrayList<OQConfiguredAction>();
				}
				lv.setBackgroundResource(OQUtil.resourceIdFromName("view_background", "drawable"));
			} else {
				OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");
				lv.setBackgroundColor(OQColor.fromARGBString(globalStyle.backColor).colorValue);
				lv.setDivider(new ColorDrawable(OQColor.fromARGBString(globalStyle.borderColor).colorValue));
				lv.setDividerHeight(globalStyle.borderSize);
			}
		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireListTabControllerOnCreateView code");
			OQLog.logException(ex);
		}

	}

	/*
	 * Script here for custom android GridView, good editing point for tweaking display without changing item views or tab views:
	 */
	public static void oqHardwireGridControllerOnCreateView(GridView gridView) {
		// Sets every grid to three stretched columns with 5 px spacing on the global background
		// color, whatever the config.
		try {
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQStyle style = OQStyleManager.sharedInstance().getStyle("global");
			gridView.setBackgroundColor(OQColor.fromARGBString(style.backColor).colorValue);
			gridView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			gridView.setNumColumns(3);
			gridView.setColumnWidth(LayoutParams.MATCH_PARENT);
			gridView.setVerticalSpacing(5);
			gridView.setHorizontalSpacing(5);

			// With STRETCH_COLUMN_WIDTH the three columns share the spare width between them.
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireListTabControllerOnCreateView code");
			OQLog.logException(ex);
		}

	}

	/*
	 * Script here for custom android GridView cell, good editing point for tweaking display without changing item views or tab views:
	 */
	public static View oqHardwireGridControllerGetView(Object item, int position, View convertView, ViewGroup parent) {
		// Builds or recycles one grid cell with an icon above a centered title; item must be a
		// Hashtable. A recycled convertView finds its children by the tags set when it was
		// created, so those tag strings must match. The icon is the drawable named by the item's
		// icon plus _fore, falling back to tab_unknown_fore.
		LinearLayout itemRow = null;
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			OQCollectionViewController vc = (OQCollectionViewController) activity.viewController();
			String uid = vc.uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;
			DisplayMetrics dispMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);
			int dispWidth = dispMetrics.widthPixels;
			int dispHeigth = dispMetrics.heightPixels;

			TextView lowerTv;
			ImageView imgV;

			if (convertView == null) {

				lowerTv = new TextView(activity);

				lowerTv.setGravity(Gravity.CENTER_HORIZONTAL);
				lowerTv.setTextSize(15);
				lowerTv.setTag("LOWER_TV");
				itemRow = new LinearLayout(activity);

				itemRow.setOrientation(LinearLayout.VERTICAL);
				itemRow.setGravity(Gravity.CENTER);

				imgV = new ImageView(activity);

				imgV.setTag("IMG_VIEW");
				// Each icon cell is a quarter of the screen width by a fifth of its height: 1080 x
				// 1920 gives 270 x 384 px.
				imgV.setLayoutParams(new GridView.LayoutParams(dispWidth / 4, dispHeigth / 5));
				imgV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgV.setPadding(5, 5, 5, 5);

				itemRow.addView(imgV);
				itemRow.addView(lowerTv);

			} else {
				itemRow = (LinearLayout) convertView;

				imgV = (ImageView) itemRow.findViewWithTag("IMG_VIEW");
				lowerTv = (TextView) itemRow.findViewWithTag("LOWER_TV");
			}

			String dataField = null;

			Object icon = ((Hashtable) item).get("icon");

			int resourceIconId;
			// A null icon entry becomes the name null_fore through string concatenation and is
			// looked up like any other name.
			resourceIconId = OQUtil.resourceIdFromName(icon + "_fore", "drawable");

			if (resourceIconId == 0)
				resourceIconId = OQUtil.resourceIdFromName("tab_unknown_fore", "drawable");

			imgV.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(resourceIconId));

			dataField = ((Hashtable<String, String>) item).get("title");

			lowerTv.setText(dataField);

			return itemRow;
		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireListTabControllerGetView code");
			OQLog.logException(ex);
		}
		return null;
	}

	/*
	 * Script here for custom android tab view, good editing point for tweaking display without changing item views or list views:
	 */
	public static View oqHardwireListTabControllerGetView(OQTabDefinition tabDef, int position, View convertView, ViewGroup parent) {

		// Builds one row of a tab list: an optional 32 dp tab icon and the bold 20 sp tab name in
		// a weighted column, then a 24 dp disclosure icon. One config gets a partly transparent
		// background with a pressed and focused highlight. Text color is fixed for three configs
		// and is the global foreground otherwise.
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			OQListTabController vc = (OQListTabController) activity.viewController();
			String uid = vc.uid;

			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			LinearLayout itemRow = new LinearLayout(activity);
			itemRow.setOrientation(LinearLayout.HORIZONTAL);
			itemRow.setGravity(Gravity.CENTER);

			if (config_id.equals("aps-")) {
				itemRow.setBackgroundColor(0x99FFFFFF);
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF7FCCFF));
				states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0xFF7FCCFF));
				// The empty state set matches any state, so it is added last as the default.
				states.addState(new int[] {}, new ColorDrawable(0x99FFFFFF));
				itemRow.setBackgroundDrawable(states);
			}

			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			lp.topMargin = 20;
			lp.bottomMargin = 20;
			lp.weight = 1.0f;
			linearLayout.setLayoutParams(lp);

			if (!stringIsEmpty(tabDef.image)) {
				ImageView imgV = new ImageView(activity);
				LinearLayout.LayoutParams layoutParams = null;

				int aSize = convertDpToPx(32);
				layoutParams = new LinearLayout.LayoutParams(aSize, aSize);

				imgV.setLayoutParams(layoutParams);
				layoutParams.gravity = Gravity.CENTER;

				// Tab icons use the _fore variant of the image name, with tab_unknown_fore when it
				// is missing.
				int img_res = OQUtil.resourceIdFromName(tabDef.image + "_fore", "drawable");
				if (img_res == 0)
					img_res = OQUtil.resourceIdFromName("tab_unknown_fore", "drawable");

				imgV.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(img_res));
				imgV.setBackgroundColor(Color.TRANSPARENT);
				linearLayout.addView(imgV);
			}

			TextView tvDisplayHead = new TextView(activity);
			tvDisplayHead.setGravity(Gravity.CENTER_VERTICAL);
			tvDisplayHead.setTypeface(Typeface.DEFAULT_BOLD);
			tvDisplayHead.setTextSize(20);
			if (config_id.equals("aps-")) {
				tvDisplayHead.setTextColor(0xFF636363);
			} else if (config_id.equals("abqride-1")) {
				tvDisplayHead.setTextColor(0xFF636363);
			} else if (config_id.equals("tedabq")) {
				tvDisplayHead.setTextColor(Color.BLACK);
			} else {
				OQStyle globalStyle = OQStyleManager.sharedInstance().getStyle("global");
				tvDisplayHead.setTextColor(OQColor.fromARGBString(globalStyle.foreColor).colorValue);
			}

			ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 3;
			layoutParams.bottomMargin = 3;

			// The name is indented only when an icon precedes it.
			if (!stringIsEmpty(tabDef.image)) {
				layoutParams.leftMargin = 5;
			}

			tvDisplayHead.setLayoutParams(layoutParams);

			linearLayout.addView(tvDisplayHead);

			itemRow.addView(linearLayout);

			String dataField = null;

			ImageView imgV = new ImageView(activity);
			int aSize = convertDpToPx(24);
			LinearLayout.LayoutParams accessoryParams = new LinearLayout.LayoutParams(aSize, aSize);
			imgV.setLayoutParams(accessoryParams);
			accessoryParams.gravity = Gravity.CENTER;
			accessoryParams.weight = 0;

			dataField = "btn_accessory_disclosure_indicator";

			int img_res = OQUtil.resourceIdFromName(dataField, "drawable");

			imgV.setImageDrawable((BitmapDrawable) OQApp.resources().getDrawable(img_res));
			imgV.setBackgroundColor(Color.TRANSPARENT);
			itemRow.addView(imgV);
			dataField = tabDef.name;

			tvDisplayHead.setText(dataField);

			return itemRow;
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireListTabControllerGetView code");
			OQLog.logException(ex);
		}

		return null;
	}

	/*
	 * Script here for custom android tab view background, good editing point for tweaking display without changing item views or list views:
	 */
	public static void oqHardwireBarColor(Object bar) {
		// Paints the title bar, either a View or an ActionBar, with a solid config color, then
		// colors the action bar title text. Each known config has a fixed color; others use the
		// chrome style's background, or black when that is unset.
		try {
			// The factory runs whenever the drawable is resized. A two-stop gradient in one color
			// fills solidly at any height.
			ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					Shader result = null;
					String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

					if (config_id.equals("aps-")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFF469BB1, 0xFF469BB1 }, null, Shader.TileMode.REPEAT);
					} else if (config_id.equals("abqride-1")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFF01555A, 0xFF01555A }, null, Shader.TileMode.REPEAT);
					} else if (config_id.equals("tedabq")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFFF02400, 0xFFF02400 }, null, Shader.TileMode.REPEAT);
					} else if (config_id.equals("vta-kiosk")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFF005B82, 0xFF005B82 }, null, Shader.TileMode.REPEAT);
					} else if (config_id.equals("roadrunner-food-bank-2")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFFC4B2A1, 0xFFC4B2A1 }, null, Shader.TileMode.REPEAT);
					} else if (config_id.equals("abq-public-art-1-2-3")) {
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { 0xFF0A92DA, 0xFF0A92DA }, null, Shader.TileMode.REPEAT);
					} else {
						OQStyle chromeStyle = OQStyleManager.sharedInstance().getStyle("chrome");
						int color;
						if (chromeStyle.backColor != null)
							color = OQColor.fromARGBString(chromeStyle.backColor).colorValue;
						else
							color = Color.BLACK;
						result = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[] { color, color }, null, Shader.TileMode.REPEAT);
					}
					return result;
				}
			};

			PaintDrawable drawable = new PaintDrawable();
			drawable.setShape(new RectShape());
			drawable.setShaderFactory(sf);

			// Any other kind of bar is left unpainted.
			if (bar instanceof View) {
				((View) bar).setBackgroundDrawable(drawable);
			} else if (bar instanceof ActionBar) {
				((ActionBar) bar).setBackgroundDrawable(drawable);
			}
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQStyle chromeStyle = OQStyleManager.sharedInstance().getStyle("chrome");

			// Finds the system action bar title view by its framework id. If this activity has
			// none, findViewById gives null and the color call throws into the catch-all.
			int resId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView textView = (TextView) OQApp.activity().findViewById(resId);
			if (config_id.equals("roadrunner-food-bank-2")) {
				textView.setTextColor(OQColor.fromARGBString(chromeStyle.foreColor).colorValue);

			} else if (config_id.equals("abq-public-art-1-2-3")) {
				textView.setTextColor(OQColor.fromARGBString(chromeStyle.foreColor).colorValue);
			} else {
				textView.setTextColor(Color.WHITE);
			}

		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireBarColor code");
			OQLog.logException(ex);
		}
	}

	/*
	 * Script here for custom android mini tab view background, good editing point for tweaking display without changing item views or list
	 * views:
	 */
	public static void oqHardwireTabHostColor(View bar) {
		// Solid background for the tab host bar: a fixed color for four configs, else the chrome
		// background or black.
		try {
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				bar.setBackgroundColor(0xFF469BB1);
			} else if (config_id.equals("abqride-1")) {
				bar.setBackgroundColor(0xFF01555A);
			} else if (config_id.equals("tedabq")) {
				bar.setBackgroundColor(0xFFF02400);
			} else if (config_id.equals("santafe-trails")) {
				bar.setBackgroundColor(Color.WHITE);
			} else {
				OQStyle chromeStyle = OQStyleManager.sharedInstance().getStyle("chrome");
				int color;
				if (chromeStyle.backColor != null)
					color = OQColor.fromARGBString(chromeStyle.backColor).colorValue;
				else
					color = Color.BLACK;
				bar.setBackgroundColor(color);
			}
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireTabHostColor code");
			OQLog.logException(ex);
		}
	}

	/*
	 * Script here for custom android mini tab view text color, good editing point for tweaking display without changing item views or list
	 * views:
	 */
	public static void oqHardwireTabTextColor(TextView textView) {
		// Sets tab text colors by selection state: index 0 for the selected tab and 1 for the
		// rest.
		try {
			ColorStateList textColor;
			// Order matters. A ColorStateList uses the first state set that matches, and the empty
			// set matches everything, so it must come last.
			int[][] textColors_states = new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} };
			int[] textColors = new int[2];

			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				textColors[0] = Color.WHITE;
				textColors[1] = 0xFF25505D;
			} else if (config_id.equals("abqride-1")) {
				textColors[0] = 0xFFD7D761;
				textColors[1] = Color.WHITE;
			} else if (config_id.equals("tedabq")) {
				textColors[0] = 0xFFF02400;
				textColors[1] = 0xFF4A4A4A;
			} else if (config_id.equals("santafe-trails")) {
				textColors[0] = 0xFF6CAAE4;
				textColors[1] = 0xFF808080;
			} else {
				OQStyle chromeStyle = OQStyleManager.sharedInstance().getStyle("chrome");
				// Default: the chrome action color for the selected tab and the chrome foreground
				// otherwise, with white and black when unset.
				if (chromeStyle.actionColor != null)
					textColors[0] = OQColor.fromARGBString(chromeStyle.actionColor).colorValue;
				else
					textColors[0] = Color.WHITE;
				if (chromeStyle.foreColor != null)
					textColors[1] = OQColor.fromARGBString(chromeStyle.foreColor).colorValue;
				else
					textColors[1] = Color.BLACK;
			}

			textColor = new ColorStateList(textColors_states, textColors);
			textView.setTextColor(textColor);
		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireTabTextColor code");
			OQLog.logException(ex);
		}

	}

	/**
	 * Gives tab tabIndex and the whole tab widget the same background for selected and unselected
	 * states. Three config branches use fixed colors; otherwise the chrome background or black is
	 * used.
	 */
	public static void oqHardwireTabColor(FragmentTabHost tabHost, int tabIndex) {
		try {
			StateListDrawable tabStates = new StateListDrawable();
			int bgColor = Color.BLACK;

			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {

				bgColor = 0xFF469BB1;

			} else if (config_id.equals("abqride-1")) {

				bgColor = 0xFF01555A;
			} else if (config_id.equals("tedabq") || config_id.equals("santafe-trails")) {

				bgColor = Color.WHITE;

			} else {
				OQStyle chromeStyle = OQStyleManager.sharedInstance().getStyle("chrome");
				if (chromeStyle.backColor != null)
					bgColor = OQColor.fromARGBString(chromeStyle.backColor).colorValue;
				else
					bgColor = Color.BLACK;
			}

			tabStates.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(bgColor));
			tabStates.addState(new int[] {}, new ColorDrawable(bgColor));
			// A tabIndex past the last tab makes getChildAt return null, and this line throws into
			// the catch-all.
			tabHost.getTabWidget().getChildAt(tabIndex).setBackgroundDrawable(tabStates);
			tabHost.getTabWidget().setBackgroundColor(bgColor);

		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireTabColor code");
			OQLog.logException(ex);
		}

	}

	/*
	 * Script here for custom android action view, good editing point for tweaking display without changing item views or list views:
	 */
	public static View oqHardwireToolBarButton(OQConfiguredAction configAction, Button button) {
		// Returns null for every action, so no custom toolbar view is built here.
		return null;

	}

	/*
	 * Script here to suppress configured actions per app:
	 */
	public static boolean oqHardwireActionAllowed(OQConfiguredAction configAction) {
		// Blocks specific action ids for three configs; every other action is allowed.
		boolean allow = true;

		OQMainActivity activity = (OQMainActivity) OQApp.activity();
		String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

		if (config_id.equals("abqride-1")) {
			if (configAction.actionId.equals("contact_us_") || configAction.actionId.equals("analyticroutelivemap")) {
				allow = false;
			}
		} else if (config_id.equals("abqballoonfiesta-109")) {
			if (configAction.actionId.equals("contact_us")) {
				allow = false;
			}
		} else if (config_id.equals("roadrunner-food-bank-2")) {
			if (configAction.actionId.equals("call_config")) {
				allow = false;
			}
		}

		return allow;
	}

	/*
	 * Script here for custom android content view, good editing point when everything needs the same treatment
	 */
	public static void oqHardwireStandardContentView(RelativeLayout mainLayout, View contentView) {
		// For one config, adds a full-size FIT_XY background image to mainLayout; two other
		// configs do the same only when the current controller is an item view. One config instead
		// stretches an image-tab content view. Errors are logged.
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				ImageView backgroundImage = new ImageView(activity);
				backgroundImage.setBackgroundColor(Color.RED);
				backgroundImage.setImageDrawable(OQApp.resourceManager().loadImage("aps_background"));
				backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
				backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				mainLayout.addView(backgroundImage);

			} else if (config_id.equals("abqballoonfiesta-109")) {
				// contentView is cast to ImageView only when it is tagged imagetab.
				if ("imagetab".equals(contentView.getTag())) {
					((ImageView) contentView).setScaleType(ImageView.ScaleType.FIT_XY);
				}
			} else if (config_id.equals("santafe-trails")) {
				OQViewController vc = activity.viewController();
				String uid = vc.uid;

				if (vc instanceof OQItemViewController) {
					ImageView backgroundImage = new ImageView(activity);
					backgroundImage.setBackgroundColor(Color.RED);
					backgroundImage.setImageDrawable(OQApp.resourceManager().loadImage("view_background"));
					backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
					backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					mainLayout.addView(backgroundImage);
				}
			} else if (config_id.equals("abq-public-art-1-2-3")) {
				OQViewController vc = activity.viewController();
				String uid = vc.uid;

				if (vc instanceof OQItemViewController) {
					ImageView backgroundImage = new ImageView(activity);
					backgroundImage.setBackgroundColor(Color.RED);
					backgroundImage.setImageDrawable(OQApp.resourceManager().loadImage("public_art_background"));
					backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
					backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					// This config also clears mainLayout's own background.
					mainLayout.setBackgroundColor(Color.TRANSPARENT);
					mainLayout.addView(backgroundImage);
				}
			}

		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireStandardContentView code");
			OQLog.logException(ex);
		}

	}

	/**
	 * True when adView carries one of the two banner tags set by
	 * oqHardwireStandardContentViewAdBanners; OQEqual compares the tag object with equals.
	 */
	public static boolean oqHardwireAdBannerTapped(final OQImageView adView) {
		if (OQUtil.OQEqual(adView.getTag(), "abqaps_banner")) {
			return true;
		} else if (OQUtil.OQEqual(adView.getTag(), "abqfiesta_banner")) {
			return true;
		}
		return false;
	}

	/*
	 * Script here for custom android content view AD banner, good editing point when everything needs the same treatment.
	 */
	public static void oqHardwireStandardContentViewAdBanners(RelativeLayout mainLayout) {
		// For two configs, adds a full-width banner aligned to the bottom of mainLayout, with taps
		// reported to the current controller. One config loads foregroundImageUrl directly and
		// adds no banner when the load fails. The other resolves the URL and hands loading to the
		// controller.
		try {
			OQMainActivity activity = (OQMainActivity) OQApp.activity();
			OQViewController vc = activity.viewController();
			Drawable image = null;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			if (config_id.equals("aps-")) {
				if (vc.foregroundImageUrl != null) {
					image = OQApp.resourceManager().loadImage(vc.foregroundImageUrl);
					if (image != null) {
						OQImageView backgroundImage = new OQImageView(activity);
						backgroundImage.setImageDrawable(image);
						backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
						backgroundImage.setAdjustViewBounds(true);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						backgroundImage.setLayoutParams(lp);
						backgroundImage.reportSingleTaps = true;

						// The controller becomes the tap delegate, and the tag lets
						// oqHardwireAdBannerTapped recognise this banner.
						backgroundImage.delegate = vc;
						backgroundImage.setTag("abqaps_banner");
						mainLayout.addView(backgroundImage);
					}
				}
			} else if (config_id.equals("abqballoonfiesta-109")) {

				if (vc.foregroundImageUrl != null) {

					String adURL = OQApp.resourceManager().resolveUrlString(vc.foregroundImageUrl);

					// An empty resolved URL, or one equal to the literal checked here, adds no
					// banner.
					if (!stringIsEmpty(adURL) && !adURL.equals("foobar")) {

						OQImageView backgroundImage = new OQImageView(activity);
						backgroundImage.setImageDrawable(null);
						backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
						backgroundImage.setAdjustViewBounds(true);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						backgroundImage.setLayoutParams(lp);
						backgroundImage.reportSingleTaps = true;
						backgroundImage.delegate = vc;
						backgroundImage.setTag("abqfiesta_banner");
						mainLayout.addView(backgroundImage);

						vc.oqHardwireLoadImageTask(backgroundImage, adURL);
					}
				}
			}

		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireStandardContentViewAdBanners code");
			OQLog.logException(ex);
		}

	}

	/*
	 * Script here for custom content for android image tab:
	 */
	public static Drawable oqHardwireImageTabControllerSetupDisplay() {
		// Picks the image for the current image tab. It tries the controller's imageUrl first,
		// then a per-config bundled image chosen by controller uid, and finally splash_screen with
		// a critical log. Exceptions are logged and give null.
		try {
			OQImageTabController vc = (OQImageTabController) ((OQMainActivity) OQApp.activity()).viewController();

			Drawable image = null;
			String uid = vc.uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQLog.logInfo("Loading hardwired image tab for %s", uid);

			String imgKey = vc.imageUrl;
			if (!stringIsEmpty(imgKey)) {
				image = OQApp.resourceManager().loadImage(imgKey);
			}

			if (image == null) {
				if (config_id.equals("aps-")) {
					// This config also clears the left title actions when falling back to a
					// bundled image.
					vc.leftTitleActions = new ArrayList<OQConfiguredAction>();

					if (OQUtil.OQEqual(uid, "imagetabcontroller_schoolsimagenav_im"))
						image = OQApp.resourceManager().loadImage("aps_schools");
					else
						image = OQApp.resourceManager().loadImage("aps_myschool");
				} else if (config_id.equals("abqballoonfiesta-109")) {

					if (OQUtil.OQEqual(uid, "imagetabcontroller_landing_page_im"))
						image = OQApp.resourceManager().loadImage("fiesta_hometab");
					else
						image = OQApp.resourceManager().loadImage("fiesta_offthefieldtab");
				} else if (config_id.equals("vta-kiosk")) {
					image = OQApp.resourceManager().loadImage("vta_kiosk_square2");
				} else if (config_id.equals("roadrunner-food-bank-2")) {
					if (OQUtil.OQEqual(uid, "imagetabcontroller_home_image_nav_im"))
						image = OQApp.resourceManager().loadImage("roadrunner_home");
					else
						image = OQApp.resourceManager().loadImage("roadrunner_connect");
				}
			}

			if (image == null) {
				image = OQApp.resourceManager().loadImage("splash_screen");
				OQLog.logCritical("OQImageTabController image not found, failing to splash_screen");
			}
			return image;
		} catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireImageTabControllerSetupDisplay code");
			OQLog.logException(ex);
		}

		return null;

	}

	/*
	 * Script here for custom content for android image tab, scales the tap areas to the displayed image:
	 */
	public static void oqHardwireImageTabControllerSetupViewControllers(ArrayList<ArrayList<OQPoint>> pathsArray, OQTabDefinition tabDef) {
		// Converts the tab's hotspot path points to screen coordinates and appends them to
		// pathsArray as one list. Per config and controller uid, each point is scaled and offset:
		// x' = x * a + b, and likewise for y. Unlisted controllers get unchanged copies. Unlisted
		// configs append tabDef.pathArray itself, which may be null.
		try {

			OQImageView imageView = null;
			OQImageTabController vc = (OQImageTabController) ((OQMainActivity) OQApp.activity()).viewController();

			String uid = vc.uid;
			String config_id = OQConfigManager.sharedInstance().masterConfig.uid;

			OQContentView contentView = vc.contentView();

			if (contentView != null) {
				imageView = (OQImageView) contentView.findViewWithTag("imagetab");
			}

			if (config_id.equals("aps-")) {
				ArrayList<OQPoint> paths = new ArrayList<OQPoint>();
				float x, y;
				if (tabDef.pathArray != null) {
					for (OQPoint p : tabDef.pathArray) {
						if (uid.equals("imagetabcontroller_myschoolimagenav_im")) {
							x = p.x;
							// Example: x = 100 gives 100 * 2.66 - 80 = 186, and y = 200 gives 200
							// * 2.66 - 340 = 192.
							x = (float) ((x * 2.66) - 80);
							y = p.y;
							y = (float) ((y * 2.66) - 340);
							p = new OQPoint(x, y);
						} else if (uid.equals("imagetabcontroller_schoolsimagenav_im")) {
							x = p.x;
							x = (float) ((x * 2.45) - 20);
							y = p.y;
							y = (float) ((y * 2.45) - 175);
							p = new OQPoint(x, y);
						} else {
							x = p.x;
							y = p.y;
							p = new OQPoint(x, y);
						}

						paths.add(p);
					}
				}

				pathsArray.add(paths);

			} else if (config_id.equals("abqballoonfiesta-109")) {
				ArrayList<OQPoint> paths = new ArrayList<OQPoint>();
				float x, y;
				if (tabDef.pathArray != null) {
					for (OQPoint p : tabDef.pathArray) {
						if (uid.equals("imagetabcontroller_landing_page_im")) {
							x = p.x;
							// Example: point (10, 20) gives (10 * 2.06 + 105, 20 * 2.06 + 55) =
							// (125.6, 96.2).
							x = (float) ((x * 2.06) + 105);
							y = p.y;
							y = (float) ((y * 2.06) + 55);
							p = new OQPoint(x, y);
						} else if (uid.equals("imagetabcontroller_abqjoffthefield_im")) {
							x = p.x;
							x = (float) ((x * 2.05) + 100);
							y = p.y;
							y = (float) ((y * 2.05) - 5);
							p = new OQPoint(x, y);
						} else {
							x = p.x;
							y = p.y;
							p = new OQPoint(x, y);
						}

						paths.add(p);
					}
				}

				pathsArray.add(paths);
			} else if (config_id.equals("vta-kiosk")) {
				// This config also gives the tab content a white background.
				contentView.setBackgroundColor(Color.WHITE);
				ArrayList<OQPoint> paths = new ArrayList<OQPoint>();
				float x, y;
				if (tabDef.pathArray != null) {
					for (OQPoint p : tabDef.pathArray) {
						if (uid.equals("imagetabcontroller_home_image_nav_2_im")) {
							x = p.x;
							x = (float) ((x * 0.8) - 50);
							y = p.y;
							y = (float) ((y * 1.0) - 50);
							p = new OQPoint(x, y);
						} else {
							x = p.x;
							y = p.y;
							p = new OQPoint(x, y);
						}

						paths.add(p);
					}
				}

				pathsArray.add(paths);
			} else if (config_id.equals("roadrunner-food-bank-2")) {
				ArrayList<OQPoint> paths = new ArrayList<OQPoint>();
				float x, y;
				if (tabDef.pathArray != null) {
					for (OQPoint p : tabDef.pathArray) {
						if (OQUtil.OQEqual(uid, "imagetabcontroller_home_image_nav_im")) {
							x = p.x;
							x = (float) ((x * 1.11) + 75);
							y = p.y;
							y = (float) ((y * 1.03) - 190);
							p = new OQPoint(x, y);
						} else if (uid.equals("imagetabcontroller_connect_image_nav_im")) {
							x = p.x;
							x = (float) ((x * 1.05) - 20);
							y = p.y;
							y = (float) ((y * 0.96) - 90);
							p = new OQPoint(x, y);
						} else {
							x = p.x;
							y = p.y;
							p = new OQPoint(x, y);
						}

						paths.add(p);
					}
				}

				pathsArray.add(paths);
			} else if (config_id.equals("abq-public-art-1-2-3")) {
				ArrayList<OQPoint> paths = new ArrayList<OQPoint>();
				float x, y;
				if (tabDef.pathArray != null) {
					for (OQPoint p : tabDef.pathArray) {

						if (OQUtil.OQEqual(uid, "imagetabcontroller_homenav_im")) {
							x = p.x;
							x = (float) ((x * 2.06) + 100);
							y = p.y;
							y = (float) ((y * 1.95) + 30);
							p = new OQPoint(x, y);
						} else if (uid.equals("imagetabcontroller_connectnav_im")) {
							x = p.x;
							x = (float) ((x * 1.085) + 100);
							y = p.y;
							y = (float) ((y * 1.02) - 155);
							p = new OQPoint(x, y);
						} else {
							x = p.x;
							y = p.y;
							p = new OQPoint(x, y);
						}
						paths.add(p);
					}
				}

				pathsArray.add(paths);

				// For this config the tab image is center-cropped.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			} else {
				// The definition's own list is appended, not a copy, so later changes to either
				// one are shared.
				pathsArray.add(tabDef.pathArray);
			}

		}

		catch (Exception ex) {
			OQLog.logCritical("Exception in oqHardwireImageTabControllerSetupViewControllers code");
			OQLog.logException(ex);
		}

	}

	/**
	 * Always reports the pass library as available.
	 */
	public static final boolean isPassLibraryAvailable() {
		return true;
	}

	/*
	 * Script here for hardwired $OSCR(...) macro methods:
	 */
	public static String oqHardwireInvokeOscr(String oscrMethod, Object dataObject, Hashtable<String, String> parametersDictionary) {
		// Runs a named $OSCR macro for dataObject with the macro's parameters and returns its
		// text. Unknown names and any exception give the empty string.
		try {

			if (OQEqual(oscrMethod, "getRouteSelection")) {
				// A missing route parameter counts as empty.
				String route1 = parametersDictionary.get("route1") == null ? "" : parametersDictionary.get("route1");
				String route2 = parametersDictionary.get("route2") == null ? "" : parametersDictionary.get("route2");
				String route3 = parametersDictionary.get("route3") == null ? "" : parametersDictionary.get("route3");
				String result = "";

				// route1 5, route2 empty and route3 7 give Route: 5,7. route1 5 alone gives Route:
				// 5, and the trailing comma is cut, leaving Route: 5. No routes gives Select a
				// Route.
				if (route1.equals("") && route2.equals("") && route3.equals("")) {
					result = "Select a Route";
				} else {
					result = "Route: ";
					if (!route1.isEmpty()) {
						result += route1 + ",";
					}
					if (!route2.isEmpty()) {
						result += route2 + ",";
					}
					if (!route3.isEmpty()) {
						result += route3;
					}
					if (result.endsWith(",")) {
						int last = result.lastIndexOf(",");
						if (last >= 0) {
							result = result.substring(0, last);
						}
					}
				}

				return result;

			} else if (OQEqual(oscrMethod, "getLatLng")) {
				// The two comma-separated parts of coordinate are swapped, so -106.6,35.1 gives
				// 35.1,-106.6.
				String coordinate = (String) valueForKeyPath(dataObject, "coordinate");

				if (coordinate == null) {
					// fall back to the first coordinate of the first geometry
					ArrayList coordinates = (ArrayList) ((Hashtable) ((ArrayList) ((Hashtable) dataObject).get("geometry")).get(0))
							.get("coordinates");
					// Requires dataObject to be a Hashtable whose geometry list holds Hashtables;
					// any other shape throws, and the catch returns the empty string.
					if (coordinates != null) {
						Hashtable firstCoordinate = (Hashtable) coordinates.get(0);
						if (firstCoordinate != null) {
							return ((Number) firstCoordinate.get("lat")).toString() + "," + ((Number) firstCoordinate.get("lng")).toString();
						}
					}
				}

				if (!stringIsEmpty(coordinate)) {
					String[] coords = coordinate.split(",");
					return coords[1] + "," + coords[0];
				} else {
					return "";
				}
			} else if (OQEqual(oscrMethod, "distance")) {
				// latlong holds lat,lng. The result is the straight-line distance from the current
				// location in miles, to two decimals with a US decimal point: 3218.8 m gives 2.00
				// mi.
				String latlong = (String) valueForKeyPath(dataObject, "latlong");
				String[] coords = latlong.split(",");
				double lat2 = Double.parseDouble(coords[0]);
				double lng2 = Double.parseDouble(coords[1]);
				float[] results = new float[1];

				LatLng latlng = OQApp.appDelegate().getCurrentLocation();
				Location.distanceBetween(latlng.latitude, latlng.longitude, lat2, lng2, results);

				// meters to miles
				return String.format(Locale.US, "%.2f", ((double) results[0]) / 1609.4) + " mi";
			} else if (OQEqual(oscrMethod, "getDirectionFromIcon")) {
				// Only the eight bus icon names are accepted. The part after busicon is returned
				// uppercased, so busiconne gives NE and busicons gives S.
				String iconPinColor = parametersDictionary.get("pinColor");
				String[] iconColers = new String[] { "busiconn", "busiconne", "busicone", "busiconse", "busicons", "busiconsw", "busiconw",
						"busiconnw" };

				if (!Arrays.asList(iconColers).contains(iconPinColor)) {
					return "";
				} else {
					return iconPinColor.replace("busicon", "").toUpperCase(Locale.US);
				}
			} else if (OQEqual(oscrMethod, "getDirectionName")) {
				Object oHeading = valueForKeyPath(dataObject, "heading");
				String strHeading = oHeading instanceof String ? (String) oHeading : (String) OQDataTypeHelper.sharedInstance().coerceObjectToType(oHeading, OQDataType.Text);
				if (!stringIsEmpty(strHeading)) {
					// The heading is truncated to whole degrees, wrapped with % 360 and rounded to
					// the nearest 45-degree sector. 100 gives 100/45 + 0.5 = 2.72, index 2, East.
					// 350 gives 8.28, which % 8 wraps to 0, North.
					int value = (int) Double.parseDouble(strHeading);
					value %= 360;
					String[] directions = new String[] { "North", "NorthEast", "East", "SouthEast", "South", "SouthWest", "West", "NorthWest" };

					int dirIndex = (int) (value / 45.0 + 0.5) % 8;
					return directions[dirIndex];
				} else {
					return "";
				}
			} else if (OQEqual(oscrMethod, "getBusIcon")) {
				Object oHeading = valueForKeyPath(dataObject, "heading");
				String strHeading = oHeading instanceof String ? (String) oHeading : (String) OQDataTypeHelper.sharedInstance().coerceObjectToType(oHeading, OQDataType.Text);
				if (!stringIsEmpty(strHeading)) {
					int heading = (int) Double.parseDouble(strHeading);
					heading %= 360;
					String[] images = new String[] { "busiconn", "busiconne", "busicone", "busiconse", "busicons", "busiconsw", "busiconw",
							"busiconnw" };

					// Same sector rounding as getDirectionName, but returns the matching bus icon
					// name: heading 100 gives busicone.
					int dirIndex = (int) (heading / 45.0 + 0.5) % 8;
					return images[dirIndex];
				} else {
					return "";
				}
			} else if (OQEqual(oscrMethod, "getNotificationUnreadCountFromView")) {
				return "0";
			} else if (OQEqual(oscrMethod, "stopid")) {
				OQDataStore dataStore = OQApp.dataStore();
				Object lastResponse = dataStore.getSource("oq_lastresponse", null);
				String keyPath = (String) dataStore.getSource("oq_lastresponsekeypath", null);
				return "";
			} else if (OQEqual(oscrMethod, "configtype")) {
				String type = parametersDictionary.get("type");
				if (!stringIsEmpty(type)) {
					// Returns the last four characters of type, so config_beta gives beta. Shorter
					// text makes substring throw, and the catch returns the empty string. No type
					// gives live.
					String configtype = type.substring(type.length() - 4);
					if (!stringIsEmpty(configtype)) {
						return configtype;
					}
				}
				return "live";
			} else if (OQEqual(oscrMethod, "checked_in")) {
				int checked_in;
				try {
					// A missing or non-numeric checked_in parses as 0. Only exactly 1 shows the
					// check mark; any other value shows the empty box.
					checked_in = Integer.parseInt((String) valueForKeyPath(dataObject, "checked_in"));
				} catch (NumberFormatException ex) {
					checked_in = 0;
				}
				if (checked_in == 1)
					return "\u2714";
				else
					return "\u2B1C";
			} else if (OQEqual(oscrMethod, "can_check_in")) {
				int checked_in;
				try {
					checked_in = Integer.parseInt((String) valueForKeyPath(dataObject, "checked_in"));
				} catch (NumberFormatException ex) {
					checked_in = 0;
				}
				// Already checked in gives -1. Otherwise the item's lng and lat are joined and
				// split again. The result is 1 within 30.5 m of the current location, -1 farther
				// away, and empty when there are no coordinates.
				if (checked_in == 1)
					return "-1";
				else {
					String coordinate = "";
					Object lng = valueForKeyPath(dataObject, "lng");
					Object lat = valueForKeyPath(dataObject, "lat");
					if (lng != null && lat != null) {
						String strLng = lng instanceof String ? (String) lng : (String) OQDataTypeHelper.sharedInstance().coerceObjectToType(lng, OQDataType.Text);
						coordinate = strLng;
						coordinate += ",";
						String strLat = lat instanceof String ? (String) lat : (String) OQDataTypeHelper.sharedInstance().coerceObjectToType(lat, OQDataType.Text);
						coordinate += strLat;
					}
					if (!stringIsEmpty(coordinate)) {
						String[] coords = coordinate.split(",");
						double lngDouble = Double.parseDouble(coords[0]);
						double latDouble = Double.parseDouble(coords[1]);

						float[] res = new float[1];
						LatLng loc = OQApp.appDelegate().getCurrentLocation();
						Location.distanceBetween(loc.latitude, loc.longitude, latDouble, lngDouble, res);

						if (res[0] < 30.5) {
							return "1";
						} else {
							return "-1";
						}

					} else {
						return "";
					}

				}
			} else {
				return "";
			}
		} catch (Exception ex) {
			OQLog.logException(ex);
		}
		return "";
	}

	/*
	 * Script here to rewrite resource urls per app, null when no rewrite applies:
	 */
	public static String oqHardwireResolveUrl(Object urlObject, OQResourceDefinition.OQCachePolicy cachePolicy, double expiry, boolean forceReload) {
		// Rewrites resource URLs only for one config. One fixed media feed URL maps to the
		// art-news API. The routepathkml key returns its resource definition's postString.
		// Next-ride API URLs get their spaces escaped.
		if (OQConfigManager.sharedInstance().masterConfig.uid.equals("abqride-1")) {
			if (urlObject.equals("http://www.transit.example/Media?filter=ART%20News")) {
				return "https://api.provider.example/city/v1/art_news/";
			}
			if (urlObject instanceof String && urlObject.equals("routepathkml")) {
				return OQResourceManager.sharedInstance().getResourceDefinition((String) urlObject).dataUrl.postString;
			}
			if (urlObject.toString().startsWith("https://gtfs.provider.example/api/v1/place/next_rides/")) {
				// Only spaces are escaped; all other characters pass through as given.
				return urlObject.toString().replace(" ", "%20");
			}
		}
		return null;
	}

	/*
	 * Script here to map app scheme links (fb:, youtube:, ...) to web urls for the browser:
	 */
	public static String oqHardwireAdjustBrowserUrl(String url) {
		String config_id = OQConfigManager.sharedInstance().masterConfig.uid;
		String adjustedUrl = null;

		if (config_id.equals("abqride-1")) {
			// The tests run in order, and the first scheme found anywhere in the URL wins.
			if (url.contains("fb:")) {
				adjustedUrl = "https://www.facebook.com/exampleschools";
			} else if (url.contains("youtube:")) {
				adjustedUrl = "https://m.youtube.com/user/exampleschools";
			} else if (url.contains("twitter:")) {
				adjustedUrl = "https://www.twitter.com/exampleschools";
			} else if (url.contains("instagram:")) {
				adjustedUrl = "http://instagram.com/exampleschools";
			} else if (url.contains("vimeo:")) {
				adjustedUrl = "http://vimeo.com/exampleschools";
			}
		} else if (config_id.equals("roadrunner-food-bank-2")) {
			if (url.contains("abq-ride")) {
				adjustedUrl = "https://play.google.com/store/apps/details?id=com.example.transit";
			} else if (url.contains("charity-miles")) {
				adjustedUrl = "https://play.google.com/store/apps/details?id=com.charitymilescm.android";
			}
		} else {
			if (url.contains("fb:")) {
				adjustedUrl = url.replace("fb://", "https://www.facebook.com/");
			} else if (url.contains("youtube:")) {
				adjustedUrl = url.replace("youtube://", "https://m.youtube.com/");
			} else if (url.contains("twitter:")) {
				adjustedUrl = url.replace("twitter://", "https://www.twitter.com/");
			} else if (url.contains("instagram:")) {
				adjustedUrl = url.replace("instagram://", "http://instagram.com/");
			} else if (url.contains("vimeo:")) {
				adjustedUrl = url.replace("vimeo://", "http://vimeo.com/");
			}
		}

		if (adjustedUrl != null) {
			return adjustedUrl;
		}
		return url;
	}

	/**
	 * HTML-escapes the text form of value, so a < b & c gives a &lt; b &amp; c.
	 */
	private static String htmlEscape(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/*
	 * Builds the HTML form field for a prompt:
	 */
	public static String oqHardwirePromptHTML(OQPrompt prompt, Object loadedValue, Object dataObject, String keyPath) {
		// Builds the HTML form markup for one prompt. A read-only prompt gives a paragraph.
		// Otherwise a label is added when there is prompt text, followed by one control: a Yes/No
		// select, a select from legalValues, a select from a data source, a text input for wheel
		// prompts without values, or a typed input. A non-empty descriptiveLabel is macro-expanded
		// and emitted as aria-label.
		StringBuilder builder = new StringBuilder();
		if (prompt.readonly) {
			String pTemplate = "<p>%s</p>";
			builder.append(String.format(pTemplate, prompt.prompt));
			builder.append("\n");
			return builder.toString();
		}

		String labelTemplate = "<label for=\"%s\">%s</label>";
		String selectTemplate = "<select class=\"prompt\" id=\"%s\">%s</select>";
		String optionTemplate = "<option %s value=\"%s\">%s</option>";
		String emptyOptionTemplate = "<option>%s</option>";
		String yesNoOptionTemplate = "<option value=\"%s\"> %s</option>";
		String inputTemplate = "<input class=\"prompt\" id=\"%s\" placeholder=\"%s\" type=\"text\" value=\"%s\">";
		String htmlTemplate = "<input class=\"prompt\" value=\"%s\" id=\"%s\" type=\"%s\">";
		String accessibilityHtmlTemplate = "<input class=\"prompt\" value=\"%s\" id=\"%s\" aria-label=\"%s\" type=\"%s\">";
		String accessibilityInputTemplate = "<input class=\"prompt\" id=\"%s\" aria-label=\"%s\" placeholder=\"%s\" type=\"text\" value=\"%s\">";
		String accessibilitySelectTemplate = "<select class=\"prompt\" id=\"%s\" aria-label=\"%s\">%s</select>";

		// The label's for attribute uses prompt.uid, the same id the control gets, which links the
		// two.
		if (!stringIsEmpty(prompt.prompt)) {
			builder.append(String.format(labelTemplate, prompt.uid, prompt.prompt));
			builder.append("\n");
		}

		String accessibilityLabel = prompt.descriptiveLabel;
		if (!stringIsEmpty(accessibilityLabel)) {
			accessibilityLabel = OQApp.macroManager().resolveMacro(accessibilityLabel, dataObject, keyPath);
		}

		// The Yes/No select starts with a blank option and never marks a saved value as selected.
		if (prompt.format != null && prompt.format.equals("b[Yes/No]")) {
			String empty;
			String yes;
			String no;

			empty = String.format(emptyOptionTemplate, "");
			yes = String.format(yesNoOptionTemplate, "Yes", "Yes");
			no = String.format(yesNoOptionTemplate, "No", "No");
			builder.append(String.format(selectTemplate, prompt.uid, empty + "\n" + yes + "\n" + no + "\n"));
			builder.append("\n");
			builder.append("<br>");
			builder.append("\n");
		}

		else if (prompt.legalValues != null && prompt.pickerMode != null
				&& (prompt.pickerMode.equals(OQPrompt.PickerMode.Wheel) || prompt.pickerMode.equals(OQPrompt.PickerMode.List))) {
			StringBuilder optionsBuilder = new StringBuilder();

			// With no saved value, a disabled, preselected option shows the placeholder. The cast
			// means loadedValue must be a String or null here.
			if (stringIsEmpty((String) loadedValue)) {
				optionsBuilder.append(String.format("<option value=\"\" selected disabled>%s</option>", prompt.placeholder));
				optionsBuilder.append("\n");
			}
			for (int a = 0; a < prompt.legalValues.size(); a++) {
				String optionSelected = "";
				// The saved value selects the option whose legal value equals it.
				if (prompt.legalValues.get(a).equals(loadedValue)) {
					optionSelected = "selected=\"selected\"";
				}

				if (prompt.legalDisplayValues != null) {
					// Display values are matched by position, so legalDisplayValues must be at
					// least as long as legalValues.
					optionsBuilder.append(String.format(optionTemplate, optionSelected, prompt.legalValues.get(a), prompt.legalDisplayValues.get(a)));
					optionsBuilder.append("\n");
				} else {
					optionsBuilder.append(String.format(optionTemplate, optionSelected, prompt.legalValues.get(a), prompt.legalValues.get(a)));
					optionsBuilder.append("\n");
				}
			}
			if (stringIsEmpty(accessibilityLabel)) {
				builder.append(String.format(selectTemplate, prompt.uid, optionsBuilder.toString()));
				builder.append("\n");
			} else {
				builder.append(String.format(accessibilitySelectTemplate, prompt.uid, accessibilityLabel, optionsBuilder.toString()));
				builder.append("\n");
			}
			builder.append("<br>");
			builder.append("\n");
		} else if ((!stringIsEmpty(prompt.legalValueSourceId)) && prompt.pickerMode != null
				&& (prompt.pickerMode.equals(OQPrompt.PickerMode.Wheel) || prompt.pickerMode.equals(OQPrompt.PickerMode.List))) {
			// Options come from the data source's root list, each value read with
			// legalValueKeyPath; the root is used directly, so the source must already hold a
			// loaded list.
			OQPlistSource source = (OQPlistSource) OQApp.dataStore().getSource(prompt.legalValueSourceId, prompt.legalValueShareKey);

			StringBuilder optionsBuilder = new StringBuilder();
			ArrayList<Object> items = (ArrayList<Object>) source.root;
			for (int a = 0; a < items.size(); a++) {
				Object item = items.get(a);
				String optionSelected = "";
				Object optionValue = valueForKeyPath(item, prompt.legalValueKeyPath);
				if (optionValue.equals(loadedValue)) {
					optionSelected = "selected=\"selected\"";
				}

				// Both the value and the text are the escaped option value, whether or not display
				// values exist.
				String optionText = htmlEscape(optionValue);
				if (prompt.legalDisplayValues != null) {
					optionsBuilder.append(String.format(optionTemplate, optionSelected, optionText, optionText));
					optionsBuilder.append("\n");
				} else {
					optionsBuilder.append(String.format(optionTemplate, optionSelected, optionText, optionText));
					optionsBuilder.append("\n");
				}
			}
			if (stringIsEmpty(accessibilityLabel)) {
				builder.append(String.format(selectTemplate, prompt.uid, optionsBuilder.toString()));
				builder.append("\n");
			} else {
				builder.append(String.format(accessibilitySelectTemplate, prompt.uid, accessibilityLabel, optionsBuilder.toString()));
				builder.append("\n");
			}

			builder.append("<br>");
			builder.append("\n");
		}

		else if ((!prompt.readonly) && prompt.pickerMode != null && prompt.pickerMode.equals(OQPrompt.PickerMode.Wheel)
				&& prompt.legalValues == null) {
			if (stringIsEmpty(accessibilityLabel)) {
				builder.append(String.format(inputTemplate, prompt.uid, prompt.placeholder, htmlEscape(loadedValue)));
				builder.append("\n");
			} else {
				builder.append(String.format(accessibilityInputTemplate, prompt.uid, accessibilityLabel, prompt.placeholder, htmlEscape(loadedValue)));
				builder.append("\n");
			}

			builder.append("<br>");
			builder.append("\n");
		} else {
			String value = null;
			// Integer zero and empty strings show as an empty field; values of any other kind are
			// also left empty.
			if (loadedValue instanceof Integer && ((Integer) loadedValue != 0)) {
				value = loadedValue.toString();
			} else if (loadedValue instanceof String && (!stringIsEmpty((String) loadedValue))) {
				value = (String) loadedValue;
			}

			if (value == null) {
				value = "";
			}
			String type = "text";
			// Format n[int] gives a number input and t[*] a password input; any other format stays
			// text.
			if ("n[int]".equals(prompt.format)) {
				type = "number";
			}
			if ("t[*]".equals(prompt.format)) {
				type = "password";
			}
			if (stringIsEmpty(accessibilityLabel)) {
				builder.append(String.format(htmlTemplate, htmlEscape(value), prompt.uid, type));
				builder.append("\n");
			} else {
				builder.append(String.format(accessibilityHtmlTemplate, htmlEscape(value), prompt.uid, accessibilityLabel, type));
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
