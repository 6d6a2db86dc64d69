package controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import platform.OQUtil;
import platform.OQWebBridge;

/**
 * Does the host's part of a launch, as Android does: starts the launcher activity, lets the boot's
 * background task and the main looper run to the end, then follows the activity it started.
 */
public final class AppRunner {

	/**
	 * Runs the main looper until the app starts OQMainActivity; returns that intent. Other started
	 * intents (a permission request, say) are passed over.
	 */
	public static Intent awaitStartedActivity(Activity activity) {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				idle();
				sleep();
			} else if (next.getComponent() != null && next.getComponent().getClassName().equals(OQMainActivity.class.getName())) {
				return next;
			}
		}
		throw new AssertionError("OQMainActivity not started by " + activity.getClass().getSimpleName());
	}

	/** Launches the app from OQSplashActivity and returns the main activity it starts. */
	public static ActivityController<OQMainActivity> launch() {
		ActivityController<OQSplashActivity> splash = Robolectric.buildActivity(OQSplashActivity.class).setup();
		Intent main = awaitStartedActivity(splash.get());
		return follow(main);
	}

	/** Creates and shows the main activity an intent names, then settles the looper. */
	public static ActivityController<OQMainActivity> follow(Intent intent) {
		ActivityController<OQMainActivity> main = Robolectric.buildActivity(OQMainActivity.class, intent).setup();
		settle();
		return main;
	}

	/** Taps the tab whose indicator shows name, as a user does. */
	public static void selectTab(OQMainActivity activity, String name) {
		TabWidget tabs = activity.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (texts(tabs.getChildTabViewAt(i)).contains(name)) {
				tabs.getChildTabViewAt(i).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("No tab " + name);
	}

	/**
	 * Taps the toolbar button, else the title-bar (options menu) item, whose text starts with
	 * prefix, as a user does, and settles the looper.
	 */
	public static void press(OQMainActivity activity, String prefix) {
		for (int i = 0; i < activity.toolbar().getChildCount(); i++) {
			View button = activity.toolbar().getChildAt(i);
			List<String> texts = texts(button);
			if (!texts.isEmpty() && texts.get(0).startsWith(prefix)) {
				button.performClick();
				settle();
				return;
			}
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().startsWith(prefix)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("No button " + prefix);
	}

	/** The page of the form on screen. */
	public static WebView formView(OQMainActivity activity) {
		return activity.viewController().getView().findViewById(OQUtil.resourceIdFromName("form_view_controller", "id"));
	}

	/** Sends the form's values as its page's submitForm script does, through the OQBridge interface. */
	public static void submitForm(OQMainActivity activity, String json) {
		((OQWebBridge) shadowOf(formView(activity)).getJavascriptInterface("OQBridge")).sendString(json);
		settle();
	}

	/** Serves body at http://127.0.0.1:port/ on loopback, answering once held opens, as a slow network does. */
	public static HttpServer slowServer(byte[] body, CountDownLatch held) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Runs main-looper work, background tasks' results included, until nothing is left. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			idle();
			sleep();
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of the shown TextViews under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
