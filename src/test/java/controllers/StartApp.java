package controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import search.SearchServer;

/**
 * The start command (README): runs the app from its launcher under Robolectric, prints what the
 * home screen shows and writes it to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SearchServer search = startSearchStandIn();
		OQMainActivity activity = AppRunner.launch().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getActionBar().getTitle());
		List<String> tabs = new ArrayList<>();
		if (activity.isTabbed()) {
			TabWidget widget = activity.tabHost.getTabWidget();
			for (int i = 0; i < widget.getTabCount(); i++) {
				tabs.addAll(AppRunner.texts(widget.getChildTabViewAt(i)));
			}
		}
		System.out.println("Tabs: " + tabs);
		System.out.println("Screen: " + AppRunner.texts(screen));
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
		if (search != null) {
			search.stop();
		}
	}

	/**
	 * When a search source of the sample config asks a loopback baseUrl, starts the search stand-in
	 * (stubs/search) on that port for the run.
	 */
	private static SearchServer startSearchStandIn() throws Exception {
		NSDictionary config = (NSDictionary) PropertyListParser.parse(new File("src/main/assets/masterConfig.plist"));
		for (NSObject object : ((NSArray) config.objectForKey("dataSourceDefinitions")).getArray()) {
			NSDictionary definition = (NSDictionary) object;
			NSObject baseUrl = ((NSDictionary) definition.objectForKey("properties")).objectForKey("baseUrl");
			if ("OQGoogleSearch".equals(definition.objectForKey("className").toString()) && baseUrl != null) {
				URL url = new URL(baseUrl.toString());
				if (InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
					System.out.println("Search stand-in on port " + url.getPort());
					return new SearchServer(url.getPort(), Paths.get("stubs/search/places.tsv"));
				}
			}
		}
		return null;
	}
}
