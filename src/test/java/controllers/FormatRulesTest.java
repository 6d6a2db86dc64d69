/*
 * Checks the macro manager's format rules by resolving macro strings against a one-item Hashtable,
 * with no config loaded. It also checks two hardwired script helpers and how a gradient colour
 * string is parsed. Every check compares exact output text.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.Locale;

import platform.OQApp;
import platform.OQStyle;
import platform.OQUtil;

/** The data-type format rules as macros apply them, one group per format family; colour strings. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

	/**
	 * Takes alternating keys and values; keys must be Strings, an odd count throws
	 * ArrayIndexOutOfBoundsException, and a null value throws because Hashtable refuses nulls.
	 */
	private static String resolve(String macro, Object... keysAndValues) {
		Hashtable<String, Object> item = new Hashtable<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			item.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return OQApp.macroManager().resolveMacro(macro, item);
	}

	@Test
	public void textFormats() {
		// The brackets show that the result is empty rather than absent.
		assertEquals("[]", resolve("[$ITEM(v,t[sentence])]", "v", ""));
		// The leading underscore is dropped, the remaining underscores become spaces and each word
		// is capitalised.
		assertEquals("Home Town", resolve("$ITEM(v,t[title])", "v", "_home_town"));
		assertEquals("$5", resolve("$ITEM(v,t[A9@])", "v", "&#36;5"));
	}

	@Test
	public void scriptMacros() {
		// No config is loaded here.
		assertEquals("[]", resolve("[$OSCR(checked_in)]"));
		// A heading of 40 gives the direction name NorthEast and the icon name busiconne.
		Hashtable<String, Object> bus = new Hashtable<>();
		bus.put("heading", "40");
		assertEquals("NorthEast", OQUtil.oqHardwireInvokeOscr("getDirectionName", bus, null));
		assertEquals("busiconne", OQUtil.oqHardwireInvokeOscr("getBusIcon", bus, null));
	}

	@Test
	public void numberFormats() {
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally so that the German setting cannot leak into
		// later assertions.
		Locale.setDefault(Locale.GERMANY);
		try {
			// 2.75 becomes "2": the int format cuts off the fraction and shows no decimal comma.
			assertEquals("2", resolve("$ITEM(v,n[int])", "v", 2.75));
		} finally {
			Locale.setDefault(locale);
		}
		// 3000000000 is beyond the int range and must still print in full.
		assertEquals("3000000000", resolve("$ITEM(v,n[int])", "v", 3000000000L));
	}

	@Test
	public void dateTimeFormats() {
		assertTrue(resolve("$DEVICE(datetime)").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Epoch seconds 1700000000 become 2023-11-14 22:13:20 in GMT.
		assertEquals("2023-11-14 22:13:20", resolve("$ITEM(v,dt[gmt])", "v", "1700000000"));
		assertEquals("1700000000", resolve("$ITEM(v,dt[ut])", "v", "1700000000"));
		// A compact timestamp with a fraction gives the same GMT text, with the .500 dropped.
		assertEquals("2023-11-14 22:13:20", resolve("$ITEM(v,dt[gmt])", "v", "20231114T22:13:20.500"));
		OQApp.appDelegate().applicationDidFinishLaunchingWithOptions(null);
		String firstRun = PreferenceManager.getDefaultSharedPreferences(OQApp.context()).getString("oq_first_run_datetime", null);
		// w3ciso turns the stored "date time" into "dateTtime" and appends +0000.
		assertEquals(firstRun.replace(' ', 'T') + "+0000", resolve("$APP(firstRunDatetime,dt[w3ciso])"));
	}

	@Test
	public void booleanFormats() {
		assertEquals("Yes No", resolve("$ITEM(a,b[Yes/No]) $ITEM(b,b[Yes/No])", "a", 1, "b", 0));
		// Saves true under the wifi setting, which the macro then reads back as On.
		OQApp.configManager().saveSettingValue(true, "wifi", true, false);
		assertEquals("On", resolve("$SETTINGS(oq_setting_wifi,b[On/Off])"));
	}

	/** A gradient string (angle, then colour and offset pairs) stands for its first colour. */
	@Test
	public void gradientColourIsItsFirstColour() {
		String gradient = "%(270,#ffff0000,0.3,#ffff9f9f,1.0)";
		assertEquals("#FFFF0000", OQStyle.firstColorFromGradientColorString(gradient).ARGBString());
		assertEquals("#FFFF0000", OQStyle.colorFromColorString(gradient).ARGBString());
	}
}
