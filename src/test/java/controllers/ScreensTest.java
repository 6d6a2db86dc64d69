/*
 * Runs the sample config's screens through a main activity launched before each test. The helpers
 * open a tab by controller id, tap a list or grid row, or tap a point on an image, and each then
 * settles the looper so that the next assertion sees the screen the action pushed. Tests read
 * `activity.viewController()` again after each step, because pushing or popping a screen changes
 * which controller it answers. The last tests call OQImageView's region test and OQContentView's
 * pins directly, using a fixed 480 x 800 layout.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import platform.OQApp;
import platform.OQPoint;
import platform.OQTabDefinition;
import platform.OQUtil;
import views.OQContentView;
import views.OQImageView;

/** The screens of the sample config, opened from the app's start through OQMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Set afresh by launch before every test.
	 */
	private OQMainActivity activity;

	@Before
	public void launch() {
		activity = AppRunner.launch().get();
	}

	@Test
	public void gridShowsIconsAndTitlesAndCellTapOpensThePlace() {
		openTab("grid");
		GridView grid = (GridView) activity.viewController().mainView();
		assertEquals(Arrays.asList("Old Town Plaza", "River Museum", "Botanic Garden"), AppRunner.texts(grid));
		// The icon is the first child of the grid's second cell; its drawable must have been
		// created from museum_fore.
		ImageView icon = (ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
		assertEquals(OQUtil.resourceIdFromName("museum_fore", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());

		tapRow(1);
		// Tapping cell 1 pushes the placeview screen, whose rows alternate labels and values with
		// a one-space row between them.
		assertEquals("placeview", activity.viewController().uid);
		assertEquals(Arrays.asList("Name", "River Museum", "Category", "Museum", " ", "About", "Exhibits on the river and its valley."),
				AppRunner.texts(activity.viewController().mainView()));
	}

	@Test
	public void placePrevAndNextStepThroughTheGridAndUpdateTheTitle() {
		openTab("grid");
		tapRow(1);
		// The title is the item's position among the grid's three items.
		assertEquals("2 of 3", activity.getTitle().toString());

		AppRunner.press(activity, ">");
		assertEquals("3 of 3", activity.getTitle().toString());
		assertTrue(AppRunner.texts(activity.viewController().mainView()).contains("Botanic Garden"));
		AppRunner.press(activity, ">");
		// At the last item > changes nothing; it does not wrap round to the first.
		assertEquals("3 of 3", activity.getTitle().toString());
		AppRunner.press(activity, "<");
		AppRunner.press(activity, "<");
		assertEquals("1 of 3", activity.getTitle().toString());
		assertTrue(AppRunner.texts(activity.viewController().mainView()).contains("Old Town Plaza"));
	}

	@Test
	public void placeToolbarOpensItsPhotoByKeyPathAndItsPage() {
		openTab("grid");
		tapRow(2);
		AppRunner.press(activity, "Photo");
		// The image screen loads an HTML page through loadDataWithBaseURL; its img src names the
		// place's photo drawable.
		String page = shadowOf(webView("image_view_controller")).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("src='file:///android_res/drawable/park_fore.png'"));

		// Going back returns to the place so that its toolbar can be pressed again.
		activity.onBackPressed();
		AppRunner.settle();
		AppRunner.press(activity, "Web page");
		assertEquals("file:///android_asset/about.html", webView("web_view_controller").getUrl());
	}

	@Test
	public void gridKeepsItsTabDefinitionsApartFromItsItems() {
		OQTabDefinition tab = new OQTabDefinition();
		tab.controllerId = "picture";
		// The tabs are set on the grid's definition before the tab opens, so the controller reads
		// them when it is built.
		OQApp.controllerManager().getDefinition("grid").properties.put("tabs", new ArrayList<>(Arrays.asList(tab)));
		openTab("grid");

		OQCollectionViewController grid = (OQCollectionViewController) activity.viewController();
		assertEquals(Arrays.asList(tab), grid.visibleTabs);
		// The adapter still counts only the three places, so the tab definition is not mixed in
		// with the items.
		assertEquals(3, ((GridView) grid.mainView()).getAdapter().getCount());
	}

	@Test
	public void moreListsItsTabsAndRowTapPushesThatTabsController() {
		openTab("more");
		// The rows are tab definitions, read by name from the adapter.
		assertEquals(Arrays.asList("By category", "Web page", "Image", "Image tab", "Modal demo"), rowNames());

		tapRow(0);
		assertEquals("By category", activity.getTitle().toString());
		assertEquals(Arrays.asList("Old Town Plaza", "River Museum", "Botanic Garden"),
				AppRunner.texts(activity.viewController().mainView()));
	}

	@Test
	public void webPageShowsTemplatePageAndHandsFileChooserResultBack() {
		openTab("more");
		tapRow(1);
		WebView web = webView("web_view_controller");
		assertEquals("file:///android_asset/about.html", web.getUrl());

		// A one-slot array because the lambda can only capture effectively final variables.
		Uri[][] picked = new Uri[1][];
		ValueCallback<Uri[]> page = uris -> picked[0] = uris;
		// true means the app's client has taken the request and will answer through the callback.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, new ImagesChooser()));
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Uri photo = Uri.parse("content://media/photo/7");
		// The result is delivered with the request code of the chooser intent the client started;
		// the picked Uri must reach the page's callback.
		activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(Arrays.asList(photo), Arrays.asList(picked[0]));
	}

	@Test
	public void webTitleBarGoesBackForwardAndReloads() {
		openTab("more");
		tapRow(1);
		WebView web = webView("web_view_controller");
		// The page's history as the WebView engine keeps it: the template page, then a followed link.
		shadowOf(web).pushEntryToHistory(web.getUrl());
		shadowOf(web).pushEntryToHistory("file:///android_asset/modal.html");

		// press finds < first on the toolbar, so this is the web screen's back button.
		AppRunner.press(activity, "<");
		assertEquals("file:///android_asset/about.html", web.getUrl());
		AppRunner.press(activity, ">");
		assertEquals("file:///android_asset/modal.html", web.getUrl());
		AppRunner.press(activity, "Reload");
		// Reload must call the WebView's reload exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void imageScreenLoadsItsImageUrlInAWholePage() {
		openTab("more");
		tapRow(2);

		String page = shadowOf(webView("image_view_controller")).getLastLoadDataWithBaseURL().data;
		// The page wraps the image in a body with a black background.
		assertTrue(page, page.contains("<body style='background-color:#000000'"));
		assertTrue(page, page.contains("src='file:///android_asset/picture.png'"));
	}

	@Test
	public void imageTabRegionTapPushesItsControllerAndTapOutsideDoesNothing() {
		// A tab whose controller cannot be made is left out; the others still open.
		OQTabDefinition missing = new OQTabDefinition();
		missing.controllerId = "nosuchscreen";
		((List<OQTabDefinition>) OQApp.controllerManager().getDefinition("imagetab").properties.get("tabs")).add(missing);
		openTab("more");
		tapRow(3);
		OQImageView image = (OQImageView) activity.viewController().mainView();
		assertEquals(OQUtil.resourceIdFromName("imagetab", "drawable"), shadowOf(image.getDrawable()).getCreatedFromResId());

		// Drawing onto a bitmap of the view's size computes imageFrame and scale, which tapImage
		// needs.
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		// The point 200,1000 falls in no region, so the title stays Image tab.
		tapImage(image, 200, 1000);
		assertEquals("Image tab", activity.getTitle().toString());

		// The point 768,1600 lies in the Picture region; the push makes the stack two deep.
		tapImage(image, 768, 1600);
		assertEquals("Picture", activity.getTitle().toString());
		assertEquals(2, activity.controllerStackDepth());
	}

	@Test
	public void modalShowsOverTheScreenAndDoneOrCancelReturns() {
		openTab("more");
		tapRow(4);
		// Runs the same open-and-close check once for each closing button.
		for (String close : Arrays.asList("Done", "Cancel")) {
			AppRunner.press(activity, "Open");
			assertEquals("modalpage", activity.viewController().uid);
			assertTrue(activity.viewController().getView().isShown());
			// The tab bar is hidden while the modal shows and comes back once it closes.
			assertFalse(activity.tabHost.getTabWidget().isShown());

			AppRunner.press(activity, close);
			assertEquals("modaldemo", activity.viewController().uid);
			assertTrue(activity.tabHost.getTabWidget().isShown());
		}
	}

	@Test
	public void regionTestFollowsTheOutlineOfConcavePaths() {
		OQImageView view = new OQImageView(activity);
		// An L: the square 0..100 without its top right quarter.
		List<OQPoint> l = Arrays.asList(new OQPoint(0, 0), new OQPoint(50, 0), new OQPoint(50, 50), new OQPoint(100, 50),
				new OQPoint(100, 100), new OQPoint(0, 100));
		ArrayList<OQPoint> outline = new ArrayList<>(l);
		assertTrue(view.pointInPointsArray(new OQPoint(25, 25), outline));
		assertTrue(view.pointInPointsArray(new OQPoint(75, 75), outline));
		// (75,25) lies in the missing top-right quarter, so a concave outline must reject it.
		assertFalse(view.pointInPointsArray(new OQPoint(75, 25), outline));
		assertFalse(view.pointInPointsArray(new OQPoint(-1, 75), outline));
		assertFalse(view.pointInPointsArray(new OQPoint(101, 75), outline));
		// An empty outline contains no point.
		assertFalse(view.pointInPointsArray(new OQPoint(25, 25), new ArrayList<>()));
	}

	@Test
	public void pinsStackAtTheTopAndGiveTheirPlaceBack() {
		OQContentView content = activity.viewController().contentView();
		View first = new View(activity);
		View second = new View(activity);
		content.addTopPin(first, 40);
		layOut(content);
		// Inserting at index 0 puts the second pin above the first, which moves down by the second
		// pin's height.
		content.insertTopPin(second, 0, 40);
		layOut(content);
		assertEquals(Arrays.asList(0, second.getBottom()), Arrays.asList(second.getTop(), first.getTop()));
		content.removePinOrOverlay(second);
		layOut(content);
		// After removing the second pin the first moves back to the top and only its height is
		// left.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(first.getTop(), content.topPinHeights.size()));
		content.removeAllPinAndOverlayViews();
		layOut(content);
		// With every pin removed, the main view takes the whole 800 height again.
		assertEquals(800, content.mainView.getHeight());
	}

	private static void layOut(View view) {
		// The layout is requested, then measured at exactly 480 x 800 and laid out, so positions
		// are computed without a real window.
		view.requestLayout();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	private void openTab(String controllerId) {
		// Selects the tab by its tag, the controller id, rather than by the indicator text as
		// AppRunner.selectTab does.
		activity.tabHost.setCurrentTabByTag(controllerId);
		AppRunner.settle();
	}

	private List<String> rowNames() {
		AbsListView list = (AbsListView) activity.viewController().mainView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item must be an OQTabDefinition, or the cast fails.
			names.add(((OQTabDefinition) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private void tapRow(int position) {
		AbsListView list = (AbsListView) activity.viewController().mainView();
		// getChildAt(position) needs the row to be laid out; the settle afterwards lets the pushed
		// screen appear.
		list.performItemClick(list.getChildAt(position), position, position);
		AppRunner.settle();
	}

	private WebView webView(String idName) {
		return (WebView) activity.viewController().mainView().findViewById(OQUtil.resourceIdFromName(idName, "id"));
	}

	/** A single tap at a point of the 1536 x 1936 path space, placed where the last draw put the image. */
	private void tapImage(OQImageView image, float x, float y) {
		// Maps path space to view pixels: e.g. with imageFrame.x 10 and a width scale of 0.25, x
		// 200 becomes 10 + 50 = 60.
		x = image.imageFrame.x + x * image.scale.width;
		y = image.imageFrame.y + y * image.scale.height;
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it reads as a tap rather than a
		// drag.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Moves the main looper's clock 500 ms ahead so that messages the tap posted with a delay
		// get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppRunner.settle();
	}

	/** What a page's file input of type image asks the chooser for. */
	private static class ImagesChooser extends WebChromeClient.FileChooserParams {
		/**
		 * Asks for one file to open, images only, without capture; createIntent gives the matching
		 * GET_CONTENT intent.
		 */
		public int getMode() { return MODE_OPEN; }
		public String[] getAcceptTypes() { return new String[] { "image/*" }; }
		public boolean isCaptureEnabled() { return false; }
		public CharSequence getTitle() { return null; }
		public String getFilenameHint() { return null; }
		public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
	}
}
