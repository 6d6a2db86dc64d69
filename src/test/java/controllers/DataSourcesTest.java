/*
 * Drives the Data tab of a launched app from start to finish. Each test points one data source's
 * definition at a URL, then taps a row of the Data tab's list and checks the texts on the screen
 * it opens. The URL is usually served on loopback from the `served` table, though it may also be
 * slow, missing or unreachable. The handler looks up `served` on every request, so a test can
 * change a body between refreshes without restarting anything. `loaded` settles the looper until
 * the showing source stops loading, so assertions see the finished screen, and `stopServer` shuts
 * the server down after every test.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQUtil;
import search.SearchServer;

/** The Data tab: a screen per data source kind, the search stand-in, refresh, a bad URL, a cached copy, images. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

	/**
	 * A Hashtable, whose methods are synchronized, because the server's handler thread reads it
	 * while the test thread writes it.
	 */
	private final Hashtable<String, byte[]> served = new Hashtable<>();
	/**
	 * Set by serve() or by AppRunner.slowServer; it stays null in tests that use neither, which is
	 * why stopServer checks it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 closes the listener without waiting for exchanges still open.
			server.stop(0);
		}
	}

	/** Serves {@link #served} by path on loopback (404 for others); answers the server's URL. */
	private String serve() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// For a missing path the length -1 means no body follows, so the empty write below
			// sends nothing; for a known path the exact byte count is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			exchange.getResponseBody().write(body == null ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		// The base that tests append paths to, e.g. serve() + "/shops.json"; the port is the one
		// chosen when the server was bound.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Putting a path again replaces its earlier body, which refreshShowsChangedData relies on for
	 * each step.
	 */
	private void serve(String path, String text) {
		served.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Launches the app, sets a data source property as the config would, and shows the Data tab. */
	private static OQMainActivity launch(String sourceId, String key, String value) {
		OQMainActivity activity = AppRunner.launch().get();
		// The property is written into the definition after the app has started and before the
		// Data tab is shown, so the screen opened later sees the changed value.
		OQApp.dataStore().getDefinition(sourceId).properties.put(key, value);
		AppRunner.selectTab(activity, "Data");
		return activity;
	}

	/** Taps a row of the Data tab's list and answers the texts on the screen it opens. */
	private static List<String> open(OQMainActivity activity, int row) {
		ListView list = (ListView) activity.viewController().mainView();
		// Passes row as both the position and the id; getChildAt(row) needs that row to be laid
		// out already, or the view passed is null.
		list.performItemClick(list.getChildAt(row), row, row);
		return loaded(activity);
	}

	/** The texts on screen once the showing screen's data source has finished loading. */
	private static List<String> loaded(OQMainActivity activity) {
		// Ten seconds at most; on timeout the method returns whatever is on screen and the
		// caller's assertion reports it.
		long deadline = System.currentTimeMillis() + 10000;
		// A do-while always settles at least once, so work queued by the tap runs even when the
		// source has already finished loading.
		do {
			AppRunner.settle();
		} while (((OQDataStore.OQDataSource) activity.viewController().resolvedDataSource()).isLoading()
				&& System.currentTimeMillis() < deadline);
		// Reads the whole decor view, so the title and toolbar texts are included, e.g. "Events"
		// in badUrlShowsAnEmptyListAndLogsWhy.
		return AppRunner.texts(activity.getWindow().getDecorView());
	}

	private static List<String> back(OQMainActivity activity) {
		// Pops the pushed screen, so the returned texts are those of the Data tab's list, e.g. its
		// "Shops (JSON)" row.
		activity.onBackPressed();
		AppRunner.settle();
		return AppRunner.texts(activity.getWindow().getDecorView());
	}

	/** The bitmap of the first image under a view, or null. */
	private static Bitmap image(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Assumes any drawable it meets is a BitmapDrawable; the search is depth first and
			// returns the first match in child order.
			return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		}
		// The instanceof test sits in the loop condition, so for a view that is not a group the
		// loop body never runs.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Bitmap bitmap = image(((ViewGroup) view).getChildAt(i));
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}

	/** A list paused and resumed while its source loads shows the items once they arrive. */
	@Test
	public void listPausedWhileLoadingShowsTheItemsWhenTheyArrive() throws Exception {
		// A count of 1 makes the slow server hold its answer until countDown below, so the source
		// is still loading while the screen is paused.
		CountDownLatch held = new CountDownLatch(1);
		server = AppRunner.slowServer(Files.readAllBytes(Paths.get("src/main/assets/events.bplist")), held);
		ActivityController<OQMainActivity> main = AppRunner.launch();
		OQMainActivity activity = main.get();
		OQApp.dataStore().getDefinition("events").properties.put("dataUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		AppRunner.selectTab(activity, "Data");
		ListView list = (ListView) activity.viewController().mainView();
		// Row 1 opens the events screen while the response is held back.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Pausing and resuming in the middle of the load is the case under test; the items must
		// still reach the list afterwards.
		main.pause().resume();
		held.countDown();

		assertTrue(loaded(activity).contains("Spring Market"));
		// The activity indicator must also be hidden once the load has ended after the resume.
		assertFalse(activity.viewController().isActivityIndicatorShowing());
	}

	/** The bundled sources; the binary plist comes from a URL here. */
	@Test
	public void eachSourceKindListsItsItems() throws Exception {
		// The bundled binary plist is served at /events.bplist; serve() in the next line is
		// evaluated before launch, so the server is up when the URL is set.
		served.put("/events.bplist", Files.readAllBytes(Paths.get("src/main/assets/events.bplist")));
		OQMainActivity activity = launch("events", "dataUrl", serve() + "/events.bplist");
		// One pair of expected titles per row of the Data tab's list, in row order, e.g. row 2 is
		// the shops source.
		String[][] expected = { { "Old Town Plaza", "Botanic Garden" }, { "Spring Market", "Garden Night Walk" },
				{ "Plaza Coffee", "Valley Outfitters" }, { "Plaza lights restored", "Museum opens river wing" },
				{ "Cactus house reopens", "Spring planting days" } };
		for (int row = 0; row < expected.length; row++) {
			List<String> texts = open(activity, row);
			// texts.toString() as the message shows the whole screen when the check fails.
			assertTrue(texts.toString(), texts.containsAll(Arrays.asList(expected[row])));
			// Each row must return to the list before the next one is opened, or the next tap
			// would land on the wrong screen.
			assertTrue(back(activity).contains("Shops (JSON)"));
		}
	}

	@Test
	public void searchScreenShowsTheStandInsAnswers() throws Exception {
		// Port 0 lets SearchServer choose its port, which search.port() answers.
		SearchServer search = new SearchServer(0, Paths.get("stubs/search/places.tsv"));
		try {
			OQMainActivity activity = launch("search", "baseUrl", "http://127.0.0.1:" + search.port() + "/search/%s?");
			// Row 6 of the Data tab's list opens the search screen.
			List<String> texts = open(activity, 6);
			List<String> museums = Arrays.asList("River Museum", "Natural History Museum", "Turquoise Museum", "Balloon Museum");
			assertTrue(texts.toString(), texts.containsAll(museums) && !texts.contains("Old Town Plaza"));
			// With containsAll already true, a count of exactly 4 means each museum is listed once
			// and none twice.
			assertEquals(museums.size(), texts.stream().filter(museums::contains).count());
		} finally {
			// Stopped in finally because stopServer only stops `server`, not this one.
			search.stop();
		}
	}

	@Test
	public void refreshShowsChangedData() throws Exception {
		serve("/shops.json", "{\"shops\":[{\"title\":\"Corner Deli\"}]}");
		OQMainActivity activity = launch("shops", "dataUrl", serve() + "/shops.json");
		assertTrue(open(activity, 2).contains("Corner Deli"));

		// The same path now answers two shops; Refresh must fetch again rather than keep the first
		// copy.
		serve("/shops.json", "{\"shops\":[{\"title\":\"Corner Deli\"},{\"title\":\"Night Bakery\"}]}");
		AppRunner.press(activity, "Refresh");
		assertTrue(loaded(activity).contains("Night Bakery"));

		serve("/shops.json", "{\"shops\":[{\"title\":\"Tea House\"}]}");
		// press matches by prefix, first against the toolbar and then against the options menu;
		// the old title must be gone, so the list is replaced rather than merged.
		AppRunner.press(activity, "Reload");
		List<String> texts = loaded(activity);
		assertTrue(texts.toString(), texts.contains("Tea House") && !texts.contains("Night Bakery"));

		serve("/shops.json", "{\"shops\":[{\"title\":\"Noodle Bar\"}]}");
		AppRunner.press(activity, "Load");
		texts = loaded(activity);
		assertTrue(texts.toString(), texts.contains("Noodle Bar") && !texts.contains("Tea House"));

		// An empty array must clear the list, not leave the last items showing.
		serve("/shops.json", "{\"shops\":[]}");
		AppRunner.press(activity, "Refresh");
		assertFalse(loaded(activity).contains("Noodle Bar"));
	}

	/** An item's data entry (a plist type the source does not convert) leaves the item listed. */
	@Test
	public void plistItemWithADataEntryIsListed() throws Exception {
		// The photo entry is a plist data element; only the title matters here.
		serve("/events.plist", "<plist><array><dict><key>title</key><string>Spring Market</string><key>photo</key><data>AA==</data></dict></array></plist>");
		// Row 1 of the Data tab's list is the events screen.
		assertTrue(open(launch("events", "dataUrl", serve() + "/events.plist"), 1).contains("Spring Market"));
	}

	/** Offline or without a change check, an unexpired cached copy of a URL is read instead. */
	@Test
	public void cachedCopyOfAnUnreachableUrlIsListed() throws Exception {
		// The test serves nothing at this URL, so the fetch fails and only the cached file can
		// supply the items.
		String url = "http://127.0.0.1:9/events.bplist";
		OQMainActivity activity = launch("events", "dataUrl", url);
		OQApp.dataStore().getDefinition("events").properties.put("policy", 1); // Normal: a cached copy stays valid
		// The cache file sits under oqcache in the app's files directory, named by
		// OQUtil.safeFileName of the same URL the source was given.
		Files.copy(Paths.get("src/main/assets/events.bplist"), new File(activity.getFilesDir(), "oqcache/" + OQUtil.safeFileName(url)).toPath());
		assertTrue(open(activity, 1).contains("Spring Market"));
	}

	@Test
	public void badUrlShowsAnEmptyListAndLogsWhy() throws Exception {
		// The server is running but has no body for this path, so it answers 404.
		String url = serve() + "/missing.bplist";
		OQMainActivity activity = launch("events", "dataUrl", url);
		List<String> texts = open(activity, 1);
		// The events title still shows, so the screen opened and only its items are missing.
		assertTrue(texts.toString(), !texts.contains("Spring Market") && texts.contains("Events"));
		// The failure is logged under the tag OQ with the URL and the 404 status.
		assertTrue(ShadowLog.getLogsForTag("OQ").stream().anyMatch(log -> log.msg.startsWith("Resource data not loaded")
				&& log.msg.contains(url) && log.msg.contains("404")));
		assertTrue(back(activity).contains("Shops (JSON)"));
		// After a failed source, going back and opening row 0 still lists the places.
		assertTrue(open(activity, 0).contains("Old Town Plaza"));
	}

	@Test
	public void itemImagesLoadByNameAndByUrl() throws Exception {
		// The server is started first so that its URL can be placed in the thumbnail of the second
		// response.
		String url = serve();
		served.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/splash_screen.png")));
		serve("/shops.json", "{\"featured\":{\"title\":\"Corner Deli\",\"thumbnail\":\"shop_featured\"}}");
		OQMainActivity activity = launch("shops", "dataUrl", url + "/shops.json");
		// Row 5 of the Data tab's list opens the featured shop screen.
		assertTrue(open(activity, 5).contains("Corner Deli"));
		// The two widths tell the images apart: 64 for the drawable named shop_featured, 96 for
		// the PNG served at /logo.png.
		assertEquals(64, image(activity.viewController().mainView()).getWidth());

		serve("/shops.json", "{\"featured\":{\"title\":\"Corner Deli\",\"thumbnail\":\"" + url + "/logo.png\"}}");
		AppRunner.press(activity, "Refresh");
		// The returned texts are not needed; the call only waits for the reload to end.
		loaded(activity);
		assertEquals(96, image(activity.viewController().mainView()).getWidth());

		// An item without the row's key shows nothing there.
		serve("/shops.json", "{\"featured\":{\"thumbnail\":\"shop_featured\"}}");
		AppRunner.press(activity, "Refresh");
		List<String> texts = loaded(activity);
		// Checks only that no TextView shows the literal word null.
		assertTrue(texts.toString(), !texts.contains("null"));
	}
}
