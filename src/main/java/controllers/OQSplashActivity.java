/*
 * Shows a splash layout while an AsyncTask boots the app, running launch setup and config loading
 * on a background thread and then calling loadConfigurationIfNeeded on the main thread. If the app
 * is not in its launching state when the splash is created, reloadNeeded is set before the boot
 * starts.
 */
package controllers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import platform.OQApp;
import platform.OQLog;
import platform.OQUtil;

public class OQSplashActivity extends Activity {

	String now_playing;
	String earned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(OQUtil.resourceIdFromName("activity_splash", "layout"));
		OQLog.logInfo("Starting boot phase");

		OQApp app = OQApp.appDelegate();

		if (!app.launching) {
			app.reloadNeeded = true;
		}

		new BootOQApp().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OQApp.setAppActivity(this);

	}

	private class BootOQApp extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			OQLog.logInfo("Pre execute");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Exceptions are logged and swallowed, so onPostExecute still runs after a failed
			// boot.
			try {
				OQLog.logInfo("Pre addDidFinishLaunching");
				OQApp.appDelegate().applicationDidFinishLaunchingWithOptions(null);
				OQApp.configManager().loadConfigInfos();

				OQLog.logInfo("Post addDidFinishLaunching");
			} catch (final Exception e) {
				OQLog.logException(e);
				OQLog.logCritical("Exception attempting to load application");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			OQLog.logInfo("BootOQApp.onPostExecute");
			// Runs on the main thread once the background boot has finished.
			OQApp.appDelegate().loadConfigurationIfNeeded();
		}
	}

}
