/*
 * Hosts a full-size WebView for this controller and loads a URL taken from its data source or from
 * a filled-in content template. onCreateView builds the view, wires a chrome client (location
 * prompts, file choosers whose results go to the main activity) and a navigation client, then
 * posts loadContent to the main looper. The isLoading and redirect flags are shared by the
 * navigation callbacks and loadContent, and they decide when the activity indicator hides. Changed
 * data properties reload the content, and prev, next and reload are reachable through the property
 * and method dispatch. Every helper finds the WebView by id, so none works before onCreateView has
 * run.
 */
package controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQUtil;

public class OQWebViewController extends OQViewController {

	/**
	 * loadContent loads nothing unless contentIsUrl is true; it then checks docViewer first and
	 * sourceViewer second, and only when both are false does it take the plain URL load.
	 */
	public boolean docViewer;
	public boolean sourceViewer;
	public boolean contentIsUrl = true;
	/**
	 * When non-empty, this replaces the focus data source as the URL source, filled in from
	 * itemContext.
	 */
	public String contentTemplate;
	public boolean installBridge;
	public String installJavaScriptFromResource;
	public String styleId;
	
	/**
	 * Set by onPageStarted and by every intercepted navigation; cleared in onPageFinished only
	 * when no redirect is pending.
	 */
	public boolean isLoading;
	public boolean redirect;
	public String lastEval;

	public OQWebViewController() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.willLoadView();
		
		LinearLayout containerLayout = new LinearLayout(getActivity());
		containerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		WebView wv = new WebView(getActivity());
		// webView() looks the view up by this same resource name, so both must stay in step.
		wv.setId(OQUtil.resourceIdFromName("web_view_controller", "id"));
		
		wv.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		containerLayout.addView(wv);
		wv.setWebChromeClient(new WebChromeClient(){

			@Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
														   final GeolocationPermissions.Callback callback) {
				// With no activity there is nothing to show a dialog on, so location is refused at
				// once; the callback is answered on every path.
				if (getActivity() == null) {
					callback.invoke(origin, false, false);
					return;
				}
				new AlertDialog.Builder(getActivity())
						.setMessage(origin + " would like to use your current location.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The last argument is false, so the grant is not retained and the
								// prompt returns on the next request.
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
            }

			// Legacy file chooser callback; the result is delivered to the main activity
			protected void openFileChooser(ValueCallback mUploadMessage, String acceptType)
			{
				// The callback is kept on the main activity because the chooser result comes back
				// there under FILECHOOSER_RESULTCODE.
				OQApp.mainActivity().mUploadMessage = mUploadMessage;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				OQApp.mainActivity().startActivityForResult(Intent.createChooser(i,"File Browser"), OQMainActivity.FILECHOOSER_RESULTCODE);
			}

			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// A chooser still pending is answered with null before its callback is replaced,
				// so no earlier request is left open.
				if (OQApp.mainActivity().uploadMessage != null) {
					OQApp.mainActivity().uploadMessage.onReceiveValue(null);
					OQApp.mainActivity().uploadMessage = null;
				}

				OQApp.mainActivity().uploadMessage = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					OQApp.mainActivity().startActivityForResult(intent, OQMainActivity.REQUEST_SELECT_FILE);
				} catch (ActivityNotFoundException e) {
					// Clearing the stored callback and returning false tells the WebView no
					// chooser was shown.
					OQApp.mainActivity().uploadMessage = null;
					Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					return false;
				}

				return true;
			}

			public void openFileChooser(ValueCallback<Uri> mUploadMessage, String acceptType, String capture)
			{
				OQApp.mainActivity().mUploadMessage = mUploadMessage;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				OQApp.mainActivity().startActivityForResult(Intent.createChooser(i,"File Browser"), OQMainActivity.FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> mUploadMessage)
			{
				OQApp.mainActivity().mUploadMessage = mUploadMessage;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				OQApp.mainActivity().startActivityForResult(Intent.createChooser(i,"File Chooser"), OQMainActivity.FILECHOOSER_RESULTCODE);
			}

		});
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setDomStorageEnabled(true);
		
		wv.setWebViewClient(new WebViewClient() {

			@Override
	        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
	        	// A navigation that arrives while a page is still loading is treated as a
	        	// redirect, so onPageFinished keeps the indicator up for the page that follows.
	        	if (isLoading) {
	        		redirect = true;
	        	}
	        	isLoading = true;
	        	
	        	if (url.contains("twitter.com")) {
	        		wv.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
	        	}
	        	
	        	// PDFs are wrapped in the Google Docs viewer. If the URL is already a viewer URL,
	        	// the text after "url=" is URL-encoded in place instead of being wrapped again.
	        	// For example, a/b.pdf becomes the viewer URL with the encoded a/b.pdf as its url
	        	// parameter.
	        	if (url.toLowerCase().endsWith(".pdf")) {
                    if (url.contains("google.com") && url.contains("/viewer")) {
                        String[] parts = url.split("url=");
                        if (parts != null && parts.length > 1) {
                            url = parts[0] + "url=" + OQUtil.stringByURLEncodingIfNeeded(parts[1]);
                        }
                    } else {
                        url = "https://docs.google.com/viewer?embedded=true&url=" + OQUtil.stringByURLEncodingIfNeeded(url);
                    }
                    wv.loadUrl(url);
                } else {
                    wv.loadUrl(url);
                }
	        	// Returning true stops the WebView from navigating by itself; the loadUrl call
	        	// above performs the navigation.
	        	return true;
	        }
			
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				isLoading = true;
				
		    	// show a loading modal
				showActivityIndicator();
		    }
		    
		    @Override
			public void onPageFinished(WebView webView, String url) {
		    	// Trace: page A starts (isLoading true), then redirects to B (redirect true). When
		    	// A finishes, isLoading stays true, the indicator stays up and redirect is reset.
		    	// When B finishes, isLoading becomes false and the indicator hides.
		    	if (!redirect) {
		    		isLoading = false;
		    	}
		    	
		    	if (!isLoading && !redirect) {
		    		hideActivityIndicator();
		    	} else {
		    		redirect = false;
		    	}
		    	// Runs after every finished page, so controls that read canGoBack or canGoForward
		    	// are re-evaluated.
		    	resolveControls(false);
		    }
		    
		    @Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		    	OQLog.logWarning("Error load web view: %d - %s", errorCode, description);
		    	// hide the loading modal
		    	hideActivityIndicator();		    	
		    }
		});
		
		WebSettings webSettings = wv.getSettings();
		// Every load is fetched from the network, never from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(OQUtil.getFolderPathString("geo"));
		
		Handler mainHandler = new Handler(OQApp.context().getMainLooper());

		// The first load is deferred to a later main-thread pass, so it runs after this method has
		// returned the layout.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loadContent();
			}
	    });
		
		return super.standardContentView(containerLayout);
	}
	
	private WebView webView() {
		 return (WebView) this.mainView().findViewById(OQUtil.resourceIdFromName("web_view_controller", "id"));
	}

	private void loadContent() {
		WebView wv = this.webView();

		// The data source value is the default. A non-empty contentTemplate overrides it.
		Object content = this.focusDataSource();
		if (!OQUtil.stringIsEmpty(contentTemplate)) {
			content = OQUtil.oqHardwireURLContentTemplate(contentTemplate, this.itemContext());
		}
		
		// A missing, non-string or empty value leaves the current page untouched.
		if (content == null || !(content instanceof String)) {
			return;
		}
		
		String url = (String)content;
		if (OQUtil.stringIsEmpty(url)) {
			return;
		}

		// Any load in flight is stopped before the new URL is requested.
		if (isLoading) {
			wv.stopLoading();
		}
		
		if (this.contentIsUrl) {
			if (docViewer) {
				OQLog.logNotYetImplemented("Doc Viewer");
			} else {
				if (sourceViewer) {
					OQLog.logNotYetImplemented("Source Viewer");
				} else {
					// Here every URL ending in .pdf is wrapped. Unlike shouldOverrideUrlLoading,
					// this path does not look for an existing viewer URL.
					if (url.toLowerCase().endsWith(".pdf")) {
						url = "https://docs.google.com/viewer?embedded=true&url=" + OQUtil.stringByURLEncodingIfNeeded(url);
					}
					
					if (url.contains("twitter.com")) {
						wv.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
					}

					wv.loadUrl(url);
				}
			}
		}
	}
	
	// Property accessors
	@Override
	public void applyProperties(Hashtable<String, Object> props) {
		super.applyProperties(props);
		
		// Only these keys trigger a reload; any other property is applied by the superclass alone.
		if (props.containsKey("dataSource") ||
			props.containsKey("dataSourceId") ||
			props.containsKey("dataSourceKeyPath") ||
			props.containsKey("contentTemplate") ||
			props.containsKey("contentIsUrl") ||
			props.containsKey("styleId")) {

			this.webView().stopLoading();
			this.loadContent();
		}
	}

	@Override
	public Object processViewProperty(String key) {
		// hasNext and hasPrev below are aliases for canGoForward and canGoBack.
		if (key.equals("canGoBack")) {
			return this.canGoBack();
		}
		if (key.equals("canGoForward")) {
			return this.canGoForward();
		}
		if (key.equals("hasNext")) {
			return this.hasNext();
		}
		if (key.equals("hasPrev")) {
			return this.hasPrev();
		}
		return super.processViewProperty(key);
	}
	
	@Override
    public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
		if (method.equals("prev")) {
			prev();
		} else if (method.equals("next")) {
			next();
		} else if (method.equals("reload")) {
			reload();
		} else {
			return super.processInvokeMethodAction(method, param1, param2);
		}
		return true;
	}
	
	// Web view methods 
	public void prev() {
		WebView wv = webView();
		
		// A load in flight is stopped before moving back in history; next and reload do the same.
		if (isLoading) {
			wv.stopLoading();
		}
		
    	wv.goBack();
    }
    
    public void next() {
    	WebView wv = webView();
    	
    	if (isLoading) {
			wv.stopLoading();
		}
    	
    	wv.goForward();
    }
    
    public void reload() {
    	WebView wv = webView();
    	
    	if (isLoading) {
			wv.stopLoading();
		}
    	
    	wv.reload();
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Forwarded so the WebView pauses and resumes along with this controller.
		webView().onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		webView().onResume();	
	}
	
    public boolean canGoBack() {
    	return webView().canGoBack();
    }
    
    public boolean canGoForward() {
    	return webView().canGoForward();
    }
    
    public boolean hasPrev() {
    	return this.canGoBack();
    }
    
    public boolean hasNext() {
    	return this.canGoForward();
    }
	    
    @Override
    public void refreshDataSource() {
    	this.reload();
    }
}
