/*
 * Shows one image whose tappable regions stand for tabs, and opens the controller of whichever tab
 * region is tapped. setupDisplay configures the image view and its tap settings.
 * setupViewControllers builds the tab controllers once from tabs, then recomputes which tabs are
 * visible and hands their names, images and paths to the view. Both run in that order from
 * onStart, resolveControls and applyProperties. A tap at a region index is mapped through
 * visibleTabIds and controllersByTabId to a controller that the main activity pushes. Badge
 * actions arrive as named strings through processInvokeMethodAction.
 */
package controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQPoint;
import platform.OQSize;
import platform.OQStyle;
import platform.OQTabDefinition;
import platform.OQUtil;

import views.OQContentView;
import views.OQImageHolder;
import views.OQImageView;

public class OQImageTabController extends OQViewController {
	public String imageStyleId;
	public String tabImageStyleId;
	public String badgeStyleId;

	public String imageUrl;

	OQImageHolder holder;

	/**
	 * Tab definitions in display order; a tab's position here gives its default name.
	 */
	public ArrayList<OQTabDefinition> tabs = new ArrayList<OQTabDefinition>();
	/**
	 * Rebuilt on every setupViewControllers call and holds visible tabs only, so a tapped region
	 * index is a position in this list.
	 */
	public ArrayList<String> visibleTabIds = new ArrayList<String>();

	/**
	 * Keyed by controllerId; put overwrites an existing id when the controllers are rebuilt.
	 */
	public Hashtable<String,Fragment> controllersByTabId = new Hashtable<String,Fragment>();
	public Hashtable<String,String> badgesById = new Hashtable<String,String>(); //maps tabId -> strValue

	public OQSize tabImageSize;
	public boolean showTabNames = true;
	public boolean showTabImages = true;
	public boolean showTabPaths = false;
	public boolean scaleTabLabels = true;

	public boolean passDownInheritableDefaults;
	/**
	 * When true, resolveControls and resolveSearchBar return at once, skipping both this class's
	 * setup and the superclass's.
	 */
	public boolean suppressInheritableDefaultsForSelf;
	
	/**
	 * Built only while empty; applyProperties clears it on data or tab changes so the next setup
	 * rebuilds it from tabs.
	 */
	public ArrayList<Fragment> viewControllers = new ArrayList<Fragment>();
	public OQStyle badgeStyle;
	/**
	 * Handed to the image view as its tap style.
	 */
	public String styleId = "list_default";
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.willLoadView();
		
		OQImageView mainView = new OQImageView(getActivity());
		// setupDisplay, setupViewControllers and didTapImageViewInPathIndex all find this view
		// inside the content view by this tag.
		mainView.setTag("imagetab");
		// Registers this controller as the view's delegate; didTapImageViewInPathIndex checks that
		// the tapping view is this one.
		mainView.delegate = this;
		
		return super.standardContentView(mainView);
	}

	private void setupViewControllers () {
		int i;
		int len = viewControllers.size();
		// Controllers are made only on the first call, or after applyProperties emptied the list;
		// later calls only redo the visibility pass below.
		if (len == 0) {
			len = tabs.size();
			for (i=0;i<len;i++) {
				OQTabDefinition tab = tabs.get(i);
				// Names an unnamed tab by its position, e.g. the third tab becomes "Tab 2".
				if (tab.name == null) tab.name = "Tab " + i;
				// An empty string instead of null keeps null out of the image list handed to the
				// view.
				if (tab.image == null) tab.image = "";
				Fragment vc = OQApp.controllerManager().controllerFromDefinition(tab.controllerId);
				if (vc == null) { //create the placeholder controller
					OQLog.logNotYetImplemented("Creation of placeholder controller");
				}
				// Added even when null, so each index in viewControllers matches the same index in
				// tabs. A Hashtable takes no null, so such a tab has no entry by id.
				viewControllers.add(vc);
				if (vc != null) controllersByTabId.put(tab.controllerId, vc);
				if (passDownInheritableDefaults) {
					if (vc instanceof OQViewController) {
						OQLog.logNotYetImplemented("Pass down inheritable defaults");
					}
				}
			}
		}
		// Visibility depends on the current item and field context, so it is worked out again on
		// each call.
		visibleTabIds.clear();
		ArrayList<ArrayList<OQPoint>> paths = new ArrayList<ArrayList<OQPoint>>();
		ArrayList<String> tapNames = new ArrayList<String>();
		ArrayList<String> tapImages = new ArrayList<String>();
			

		len = tabs.size();
		for (i=0;i<len;i++) {
			OQTabDefinition tab = tabs.get(i);
			// Only visible tabs add a name and an image, so position k in tapNames and tapImages
			// matches position k in visibleTabIds.
			if (tab.isVisibleForItem(itemContext(), fieldContext())) {
				visibleTabIds.add(tab.controllerId);
				
				tapNames.add(tab.name);
				tapImages.add(tab.image);
				OQUtil.oqHardwireImageTabControllerSetupViewControllers(paths,tab);
			} 
		}
		
		// Before the view exists the lists are still built but not handed over; a later call such
		// as onStart delivers them.
		OQImageView iv = contentView() == null ? null : (OQImageView)contentView().findViewWithTag("imagetab");
		if (iv != null) {
			iv.tapNames = tapNames;
			iv.tapImages = tapImages;
			iv.tapPathArrays = paths;
			// Flags the view so it lays out the new tap regions.
			iv.needsLayout = true;
		}
		
		
	}
	
	/**
	 * Returns without change until the content view and the tagged image view both exist.
	 */
	private void setupDisplay () {
		
		OQContentView contentView = this.contentView();
		if (contentView == null)
			return;
		
		OQImageView display = (OQImageView)contentView.findViewWithTag("imagetab");
		if (display == null)
			return;

		
	    Drawable d = OQUtil.oqHardwireImageTabControllerSetupDisplay();
		display.setImageDrawable(d);


		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		
		// Only single taps are reported, so one tap opens a tab.
		display.reportSingleTaps = true;
		display.reportDoubleTaps = false;
		display.reportTwoFingerTaps = false;
		
		display.tapStyleId = styleId;
		display.tapImageStyleId = tabImageStyleId;
		display.showTapNames = showTabNames;
		display.showTapImages = showTabImages;
		display.showTapPaths = showTabPaths;
		display.tapImageSize = tabImageSize;
		
		display.suppressBackTaps = true;
					
		display.scaleTapLabels = scaleTabLabels;
			
	}
	
	/**
	 * Sets up the display, then the tabs, then lets the superclass resolve its own controls.
	 */
	public void resolveControls (boolean force) {
		if (suppressInheritableDefaultsForSelf) {
			return;
		}

		setupDisplay();
		setupViewControllers();				
	    super.resolveControls(force);
	 
	}
	
	
	protected void resolveSearchBar () {
		if (suppressInheritableDefaultsForSelf) {
			return;
		}
		super.resolveSearchBar();
	 
	}
	
	public void onStart() {
		// Same order as resolveControls, so the view is configured before it receives the tab
		// lists.
		setupDisplay();
		setupViewControllers();
	    super.onStart();
	 
	}
	
	public void onResume() {
	    super.onResume();

	 
	}
	
	
	public void applyProperties (Hashtable<String,Object> props) {
		super.applyProperties(props);
		
		boolean needsDisplay = false;
		boolean refetch = false;
		
		// Changes to style, image or label keys only refresh the display.
		if (props.containsKey("styleId") || props.containsKey("tabImageStyleId") || props.containsKey("imageUrl") || props.containsKey("imageStyleId") || props.containsKey("badgeStyleId")
				|| props.containsKey("showTabImages") || props.containsKey("showTabNames")) {
			needsDisplay = true;
		}
		
		// Changes to the data source or tabs also clear the controllers, so setupViewControllers
		// rebuilds them from the current tabs.
		if (props.containsKey("dataSource") || props.containsKey("dataSourceId") || props.containsKey("dataSourceKeyPath") || props.containsKey("tabs")) {
			needsDisplay = true;
			refetch = true;
			viewControllers.clear();
		}					
		
		if (needsDisplay == true) {
			if (refetch == true) {
				setupDisplay();
				setupViewControllers();				
			} else {
				setupDisplay();
			}
		}
		
	}
	


	/**
	 * index is a position among the visible tabs, e.g. with visibleTabIds ["a","c"], a tap at
	 * index 1 pushes the controller stored under "c"; taps from any other view go to the
	 * superclass.
	 */
	public boolean didTapImageViewInPathIndex (OQImageView iv, int index) {
		OQImageView mainView = (OQImageView) this.contentView().findViewWithTag("imagetab");
		if (mainView == iv) {
			String id = visibleTabIds.get(index);
			Fragment vc = controllersByTabId.get(id);
			((OQMainActivity)getActivity()).pushController(vc);
			return true;
		} else {
			return super.didTapImageViewInPathIndex(iv, index);
		}
	}
	
	/**
	 * Dispatches on the action name and casts target and context to what each handler takes;
	 * returns true for the six names handled here and otherwise defers to the superclass.
	 */
	public boolean processInvokeMethodAction (String action, Object target, Object context) {
		if (action.equals("setTabBadge:toValue:")) {
			setTabBadgeToValue((String)target, (String)context);
		} else if (action.equals("setLoadedBadge:")) {
			setLoadedBadge((Hashtable<String,Object>)target);
		} else if (action.equals("loadBadgeFromUrl:")) {
			loadBadgeFromUrl((Hashtable<String,Object>)target);
		} else if (action.equals("setTabBadge:toContentsOfUrl:")) {
			this.setTabBadgeToContentsOfUrl((String)target,context);
		} else if (action.equals("clearTabBadge:")) {
			this.clearTabBadge((String)target);
		} else if(action.equals("clearTabBadges")) {
			clearTabBadges();
		} else {
			return super.processInvokeMethodAction(action, target, context);
		}
		return true;
	}
	
	public void setTabBadgeToValue(String tabId, String value) {
		OQLog.logNotYetImplemented();
	}
	
	public void setLoadedBadge (Hashtable<String,Object> params) {
		OQLog.logNotYetImplemented();
	}
	
	public void loadBadgeFromUrl(Hashtable<String,Object> params) {
		OQLog.logNotYetImplemented();
	}
	
	public void setTabBadgeToContentsOfUrl(String tabId, Object url) {
		OQLog.logNotYetImplemented();
	}
	
	public void clearTabBadge(String tabId) {
		OQLog.logNotYetImplemented();
	}
	
	public void clearTabBadges() {
		OQLog.logNotYetImplemented();
	}

}
