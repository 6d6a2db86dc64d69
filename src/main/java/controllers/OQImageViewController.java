/*
 * Shows a single image full-width inside a WebView. onCreateView builds a layout holding a WebView
 * with JavaScript, wide viewport and pinch zoom enabled, then posts loadContent to the main
 * thread. loadContent takes the image source from imageUrl, with macros resolved against the focus
 * item, or else from imageKeyPath read on that item. It then loads a small HTML page sized to the
 * screen width.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQLog;
import platform.OQPoint;
import platform.OQSortManager;
import platform.OQUtil;

public class OQImageViewController extends OQViewController {
	/**
	 * Shared defaults, copied into each instance's zoomFull and zoomStep.
	 */
	static public float ZOOM_FULL = 1.5f;
	static public float ZOOM_STEP = 2.0f;
	public String imageUrl=null;
	public String imageKeyPath=null;

	public String styleId=null;

	public ArrayList<OQConfiguredAction> imageActions = new ArrayList<OQConfiguredAction>();
	public ArrayList<ArrayList<OQPoint>> imagePathArrays = new ArrayList<ArrayList<OQPoint>>();
	public boolean imageActionShowNames=false;
	public boolean imageActionShowImages=false;
	public boolean imageActionShowPaths=false;
	public String imageActionStyleId=null;
	public OQConfiguredAction imageSingleTapAction=null;
	public OQConfiguredAction imageDoubleTapAction=null;
	public OQConfiguredAction imageTwoFingerTapAction=null;

	public int autoZoom=0;
	public float minZoom=0;
	public float maxZoom=0;

	public float zoomFull = ZOOM_FULL;
	public float zoomStep = ZOOM_STEP;

	
	public OQSortManager sortManager = null;
	public int filterType = 0;
	public boolean manageTitle = true;
	
	
	public int lastKnownIndex;
	
	/**
	 * The bound data source itself serves as the item for macro and key path lookups.
	 */
	public Object focusItem() {
		return focusDataSource();

	}   
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.willLoadView();
		  
		LinearLayout linearLayout = new LinearLayout(this.getActivity());
	    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	 
	    // Create WebView programmatically...
	    WebView webView = new WebView(this.getActivity());
	    // The id comes from a resource name, so loadContent can find the WebView again by the same
	    // name.
	    webView.setId(OQUtil.resourceIdFromName("image_view_controller", "id"));
	    webView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
	    linearLayout.addView(webView);
	 
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);

	    webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(false);
	    
	    webSettings.setDomStorageEnabled(true);

	    // Load errors are only logged, which leaves the view blank.
	    webView.setWebViewClient(new WebViewClient() {
	      @Override
	      public void onReceivedError(WebView view, int errorCode,
	          String description, String failingUrl) {
	          OQLog.logWarning("Error load image controller web view: %d - %s",errorCode,description);
	      }
	    });
	    
	    // Get web view settings instance
	    WebSettings settings = webView.getSettings();
		// LOAD_NO_CACHE makes each load fetch the image again instead of reusing a cached copy.
		settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
	    settings.setDomStorageEnabled(true);
	    
	    // Posting defers loadContent until after onCreateView has returned and the layout is in
	    // place, so the WebView can be found through mainView().
	    final Handler handler = new Handler(OQApp.context().getMainLooper());
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	    	    loadContent();
	      }              
	    });
		
		return super.standardContentView(linearLayout);
	}
	
	private void loadContent () {
		WebView view = (WebView)mainView().findViewById(OQUtil.resourceIdFromName("image_view_controller", "id"));
	    view.setInitialScale(1);
	    view.getSettings().setLoadWithOverviewMode(true);
	    view.getSettings().setUseWideViewPort(true);
		view.getSettings().setJavaScriptEnabled(true);

	    Object item;
	    String imageSource = null;
	    
	    item = focusItem();
	    
	    // imageUrl takes precedence; imageKeyPath is used only with a non-null item and a
	    // non-empty path.
	    if (imageUrl != null ) {
	    	imageSource = OQApp.macroManager().resolveMacro(imageUrl, item);
	    } else if (item != null && !OQUtil.stringIsEmpty(imageKeyPath)) {
	    	imageSource = (String) OQUtil.valueForKeyPath(item, imageKeyPath);
	    }
	    
	    int screenWidth;
	    DisplayMetrics metrics = new DisplayMetrics();
	    android.view.Display display = ((android.view.WindowManager)OQApp.mainActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    // The same pixel width sets both the viewport and the img width, e.g. a 1080-pixel screen
	    // gives width=1080 for both, so the image spans the screen.
	    screenWidth = display.getWidth();
	    
	    // With no source, nothing is loaded.
	    if (!OQUtil.stringIsEmpty(imageSource)) {
		    String headHtml = "<html><head><title>Example</title><meta name='viewport' content='width="+screenWidth+", initial-scale=0.65 ' /></head>";
	        // htmlEncode escapes quotes and angle brackets, so the source cannot end the src
	        // attribute early.
	        String bodyHtml = "<body style='background-color:#000000' MARGINHEIGHT=0 MARGINWIDTH=0><center><img width='"+screenWidth+"' src='"+TextUtils.htmlEncode(imageSource)+"' /></center></body></html>";
		    // Relative sources resolve against the app's asset folder through this base URL.
		    view.loadDataWithBaseURL("file:///android_asset/", headHtml+bodyHtml, "text/html", "utf-8", null);
	    }
	    
	}
}
