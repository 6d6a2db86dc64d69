package controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app from its launcher under Robolectric, prints what the
 * home screen shows and writes it to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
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
	}
}
