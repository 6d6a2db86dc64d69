/*
 * Builds the settings screen from the user_settings preference XML, shows the version from the
 * manifest's versionName, falling back to the info dictionary's CFBundleVersion when that is
 * missing, and shows the OQAppId entry as the app id.
 */
package controllers;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQUtil;

public class OQSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Hashtable<String, Object> infoDictionary = OQApp.infoDictionary();

		String versionString = null;
		// A failed package lookup is logged and leaves versionString null, which triggers the
		// dictionary fallback.
		try {

			versionString = OQApp.appDelegate().getPackageManager().getPackageInfo((getPackageName()), 0).versionName;

		} catch (Exception e) {
			OQLog.logWarning("Unable to obtain versionName from manifest");
		}

		if (versionString == null) {
			versionString = (String) infoDictionary.get("CFBundleVersion");
		}

		// The preferences have to be loaded before findPreference can return the "version" and
		// "appId" entries.
		addPreferencesFromResource(OQUtil.resourceIdFromName("user_settings", "xml"));

		Preference versionPreference = findPreference("version");
		versionPreference.setSummary(versionString);

		Preference appIdPreference = findPreference("appId");
		appIdPreference.setSummary((String) infoDictionary.get("OQAppId"));
	}
}
