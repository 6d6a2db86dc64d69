/*
 * Builds a tab bar on a FragmentTabHost from a list of tab definitions, and gives each tab's
 * controller inherited defaults and a data source. setupTabs keeps only the tabs visible for the
 * current item context. It records them in tabIds and tabsById under their controllerId, and adds
 * an indicator view and a click listener for each one. setupTab later looks a definition up by
 * that tag, creates its controller, copies down inheritable properties and the focused data
 * source, and places the controller in the given container fragment. Data binding uses an explicit
 * dataSource or a store lookup, then narrows it by a key path into list and item contexts.
 */
package controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQTabDefinition;
import platform.OQTabInheritableProperties;
import platform.OQUtil;

/**
 * Implements OQTabInheritableProperties with plain getters over its own fields, so the bar itself
 * can be the source passed to passDownInheritableTabProperties.
 */
public class OQTabBarController implements OQDataStore.OQDataBind, OQTabInheritableProperties {
	
	public String tag;      // UITabController, for example
	public String uid;
	public String styleId;
	public String backgroundStyleId;
	public String itemStyleId;
	
	public Date viewCreated;
	public Date viewLastAppeared;
	public double lifetimeVisible;
	public OQConfiguredAction viewDidAppearAction;
	
	/**
	 * tabs is the full configured list, while tabIds and tabsById hold only the tabs setupTabs
	 * kept; once tabIds is non-empty, setupTabs builds nothing more.
	 */
	public ArrayList<OQTabDefinition> tabs;
	public ArrayList<String> tabIds;
	public Hashtable<String, OQTabDefinition> tabsById;
	
	// Inheritable defaults
	public String titleBarStyleId;
	public String toolBarStyleId;
	public String searchStyleId;
	public int    searchBarType = OQViewController.kSearchBarTypeNone;
	public OQConfiguredAction searchAction;
	public ArrayList<OQConfiguredAction> actions;
	public ArrayList<OQConfiguredAction> centerTitleActions;
	boolean centerTitleMomentary = true;
	public OQConfiguredAction centerTitleTapAction;
	public ArrayList<OQConfiguredAction> leftTitleActions;
	public boolean leftTitleMomentary = true;
	public ArrayList<OQConfiguredAction> rightTitleActions;
	public boolean rightTitleMomentary = true;
	public OQConfiguredAction shakeAction;
	public String bannerContentTemplate;	// Content template, e.g. "{name}", "http://www.foo.example/foo?{id}"
	public boolean bannerContentIsUrl = true;	// If yes, use contents as url, otherwise, use contents as literal text
	public boolean bannerOnBottom = true;	// If no, default to top
	public String bannerTransition;
	
	// Tab view properties
	public boolean shrinkImagesToStandardSize;
	public boolean showTabImages;
	public boolean showTabNames;
	public String tabBarStyleId;
	
	// Tab badge properties
	public String  badgeStyleId;
	public Hashtable<String, String> badgesById;
	
	// Temp
	public boolean passDownInheritableDefaults;
	public boolean suppressInheritableDefaultsForSelf;
	
	// Data bind
	public Object dataSource;
	public String dataSourceId;
	public String dataSourceShareKey;
	public String dataSourceKeyPath;
	public String itemIdKeyPath;
	
	/**
	 * Resolves the source, then follows dataSourceKeyPath if set, otherwise the source's own root
	 * key path when it is an OQDataSource. With neither, the resolved source is returned
	 * unchanged, and a null source stays null.
	 */
	public Object focusDataSource() {
		Object source = resolvedDataSource();
		
		if (source != null)
		{
			// --- Determine full key path
			String keyPath = null;
			
			if (!OQUtil.stringIsEmpty(dataSourceKeyPath))
				keyPath = dataSourceKeyPath;
			else if (source instanceof OQDataStore.OQDataSource)
			{
				OQDataStore.OQDataSource dataSource = (OQDataStore.OQDataSource)source;
				
				keyPath = dataSource.getRootKeyPath();
			}
			
			// --- Traverse key path
			if (keyPath != null)
				source = OQUtil.valueForKeyPath(source, keyPath, "Getting object value");
		}
		
		return source;    
	}
	
	public Object listContext() {
		
		/* Returns the focused dataSource if it isn't null and is a list, otherwise null.
		 */
		
		Object source = focusDataSource();
		
		if (source != null && source instanceof ArrayList)
			return (ArrayList<Object>)(source);
		else
			return null;
	}
	
	/**
	 * For example, a focused list [a, b] gives a, a single object x gives x, and an empty list
	 * gives that empty list rather than null.
	 */
	public Object itemContext() {
		Object source = focusDataSource();
		
		// A list yields its first item; a single item is returned as is (implied list of single item)
		if (source != null && source instanceof ArrayList) {
			ArrayList<Object> sourceItems = (ArrayList<Object>)(source);
			
			if (sourceItems.size() > 0)
				return sourceItems.get(0);
		}
		
		return source;
	}
	
	/**
	 * Always null here, so tab visibility checks and macro resolution in setupTabs receive a null
	 * field.
	 */
	public String fieldContext() {
		return null;
	}
	
	/**
	 * An explicit dataSource takes priority over a store lookup by id and share key. As a side
	 * effect, an empty itemIdKeyPath is filled from an OQDataSource, so readers of itemIdKeyPath
	 * must call this first, directly or through focusDataSource.
	 */
	public Object resolvedDataSource() {
		Object source = this.dataSource;
		
		if (source == null)
			source = OQApp.dataStore().getSource(dataSourceId, dataSourceShareKey);
		
		if (source != null && source instanceof OQDataStore.OQDataSource && OQUtil.stringIsEmpty(itemIdKeyPath))
			itemIdKeyPath = ((OQDataStore.OQDataSource)source).getItemIdKeyPath();
		
		return source;
	}
	
	// OQDataBind
	@Override
	public void setDataSource(Object dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public Object getDataSource() {
		return this.dataSource;
	}
	
	@Override
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	
	@Override
	public String getDataSourceId() {
		return this.dataSourceId;
	}
	
	@Override
	public void setDataSourceShareKey(String dataSourceShareKey) {
		this.dataSourceShareKey = dataSourceShareKey;
	}
	
	@Override
	public String getDataSourceShareKey() {
		return this.dataSourceShareKey;
	}
	
	@Override
	public void setDataSourceKeyPath(String dataSourceKeyPath) {
		this.dataSourceKeyPath = dataSourceKeyPath;
	}
	
	@Override
	public String getDataSourceKeyPath() {
		return this.dataSourceKeyPath;
	}
	
	@Override
	public Object getResolvedDataSource() {
		return resolvedDataSource();
	}
	
	@Override
	public Object getFocusDataSource() {
		return focusDataSource();
	}
	
	@Override
	public Object getListContext() {
		return listContext();
	}
	
	@Override
	public Object getItemContext() {
		return itemContext();
	}
	
	@Override
	public String getFieldContext() {
		return fieldContext();
	}
	
	@Override
	public void setItemIdKeyPath(String itemIdKeyPath) {
		this.itemIdKeyPath = itemIdKeyPath;
	}
	
	@Override
	public String getItemIdKeyPath() {
		return this.itemIdKeyPath;
	}
	
	// OQTabInheritableProperties
	
	public String getTitleBarStyleId() {
		return titleBarStyleId;
	}
	
	public String getToolBarStyleId() {
		return toolBarStyleId;
	}
	
	public String getSearchStyleId() {
		return searchStyleId;
	}
	
	public int getSearchBarType() {
		return searchBarType;
	}
	
	public OQConfiguredAction getSearchAction() {
		return searchAction;
	}
	
	public ArrayList<OQConfiguredAction> getActions() {
		return actions;
	}
	
	public ArrayList<OQConfiguredAction> getCenterTitleActions() {
		return centerTitleActions;
	}
	
	public boolean getCenterTitleMomentary() {
		return centerTitleMomentary;
	}
	
	public OQConfiguredAction getCenterTitleTapAction() {
		return centerTitleTapAction;
	}
	
	public ArrayList<OQConfiguredAction> getLeftTitleActions() {
		return leftTitleActions;
	}
	
	public boolean getLeftTitleMomentary() {
		return leftTitleMomentary;
	}
	
	public ArrayList<OQConfiguredAction> getRightTitleActions() {
		return rightTitleActions;
	}
	
	public boolean getRightTitleMomentary() {
		return rightTitleMomentary;
	}
	
	public OQConfiguredAction getShakeAction() {
		return shakeAction;
	}
	
	public String getBannerContentTemplate() {
		return bannerContentTemplate;
	}
	
	public boolean getBannerContentIsUrl() {
		return bannerContentIsUrl;
	}
	
	public boolean getBannerOnBottom() {
		return bannerOnBottom;
	}
	
	public String getBannerTransition() {
		return bannerTransition;
	}
	
	/**
	 * Copies each property only when the source has a value and the destination lacks one, so
	 * settings already on the view controller win. Lists are assigned by reference, so the
	 * destination shares the source's ArrayList objects.
	 */
	public static void passDownInheritableTabProperties(OQTabInheritableProperties source, OQViewController dest) {
		if (!OQUtil.stringIsEmpty(source.getTitleBarStyleId()) && OQUtil.stringIsEmpty(dest.titleBarStyleId))
			dest.titleBarStyleId = source.getTitleBarStyleId();
		
		if (!OQUtil.stringIsEmpty(source.getToolBarStyleId()) && OQUtil.stringIsEmpty(dest.toolBarStyleId))
			dest.toolBarStyleId = source.getToolBarStyleId();
		
		if (!OQUtil.stringIsEmpty(source.getSearchStyleId()) && OQUtil.stringIsEmpty(dest.searchStyleId))
			dest.searchStyleId = source.getSearchStyleId();
		
		// The search bar type travels only with a search action; a source type without an action
		// is never applied.
		if (source.getSearchAction() != null && dest.searchAction == null) {
			dest.searchBarType = source.getSearchBarType();
			dest.searchAction = source.getSearchAction();
		}
		
		ArrayList<OQConfiguredAction> destActions = dest.actions;
		ArrayList<OQConfiguredAction> sourceActions = source.getActions();
		
		// An empty destination list counts as unset: a destination with [] and a source with [a]
		// ends up with the source list.
		if (sourceActions != null && sourceActions.size() > 0 && (destActions == null || destActions.size() == 0))
			dest.actions = sourceActions;
		
		ArrayList<OQConfiguredAction> destCenterTitleActions = dest.centerTitleActions;
		ArrayList<OQConfiguredAction> sourceCenterTitleActions = source.getCenterTitleActions();
		
		// The momentary flag is copied together with its action list, so the two always come from
		// the same object.
		if (sourceCenterTitleActions != null && sourceCenterTitleActions.size() > 0 && (destCenterTitleActions == null || destCenterTitleActions.size() == 0)) {
			dest.centerTitleActions = sourceCenterTitleActions;
			dest.centerTitleMomentary = source.getCenterTitleMomentary();
		}
		
		if (source.getCenterTitleTapAction() != null && dest.centerTitleTapAction == null)
			dest.centerTitleTapAction = source.getCenterTitleTapAction();
		
		ArrayList<OQConfiguredAction> destLeftTitleActions = dest.leftTitleActions;
		ArrayList<OQConfiguredAction> sourceLeftTitleActions = source.getLeftTitleActions();
		
		if (sourceLeftTitleActions != null && sourceLeftTitleActions.size() > 0 && (destLeftTitleActions == null || destLeftTitleActions.size() == 0)) {
			dest.leftTitleActions = sourceLeftTitleActions;
			dest.leftTitleMomentary = source.getLeftTitleMomentary();
		}
		
		ArrayList<OQConfiguredAction> destRightTitleActions = dest.rightTitleActions;
		ArrayList<OQConfiguredAction> sourceRightTitleActions = source.getRightTitleActions();
		
		if (sourceRightTitleActions != null && sourceRightTitleActions.size() > 0 && (destRightTitleActions == null || destRightTitleActions.size() == 0)) {
			dest.rightTitleActions = sourceRightTitleActions;
			dest.rightTitleMomentary = source.getRightTitleMomentary();
		}
		
		if (source.getShakeAction() != null && dest.shakeAction == null)
			dest.shakeAction = source.getShakeAction();
		
		// Unlike the other properties, the banner has no check on the destination: a non-empty
		// source template replaces all four banner fields, even when the destination had its own.
		if (!OQUtil.stringIsEmpty(source.getBannerContentTemplate())) {
			dest.bannerContentTemplate = source.getBannerContentTemplate();
			dest.bannerContentIsUrl = source.getBannerContentIsUrl();
			dest.bannerOnBottom = source.getBannerOnBottom();
			dest.bannerTransition = source.getBannerTransition();
		}
	}
	
	/**
	 * tag is a tab's controllerId, and tabsById must already hold it from setupTabs. Before the
	 * controller is placed in the container, it receives the inherited defaults and, if it has no
	 * data of its own, the bar's data source.
	 */
	public void setupTab(String tag, OQTabContainerFragment container) {
		OQTabDefinition tab = tabsById.get(tag);
		Fragment controller = OQApp.controllerManager().controllerFromDefinition(tab.controllerId);
		
		if (controller == null)
			OQLog.logNotYetImplemented("Creation of placeholder controller");
		
		// A controller that is not an OQViewController gets neither the defaults nor the tab name
		// as its title template.
		if (passDownInheritableDefaults && controller instanceof OQViewController) {
			OQViewController viewController = (OQViewController)controller;
			
			passDownInheritableTabProperties(this, viewController);     
			viewController.titleTemplate = tab.name;
		}
		
		// focusDataSource runs before itemIdKeyPath is read below, because resolving the source
		// can fill that key path.
		Object tabDataSource = focusDataSource();
		
		if (tabDataSource != null && controller instanceof OQDataStore.OQDataBind) {
			OQDataStore.OQDataBind dataBind = (OQDataStore.OQDataBind)controller;
			Object existingDataSource = dataBind.getDataSource();
			String existingDataSourceId = dataBind.getDataSourceId();
			
			// The bar's source is given only to a controller with neither its own dataSource nor
			// its own dataSourceId, so configured bindings are kept.
			if (existingDataSource == null && OQUtil.stringIsEmpty(existingDataSourceId)) {
				dataBind.setDataSource(tabDataSource);
				dataBind.setItemIdKeyPath(itemIdKeyPath);
			}
		}
		
		// Placed with isPush false, the root controller gets no back stack entry, so popping can
		// never remove it.
		container.replaceFragment(controller, false);
	}
	
	/**
	 * Lazily creates the three collections, and builds tabs only when tabIds is empty, so a
	 * repeated call adds no duplicate tabs to the host.
	 */
	public void setupTabs(FragmentTabHost host) {
		// instantiate all tabs
		
		if (this.tabs == null)
			this.tabs = new ArrayList<OQTabDefinition>();
		
		if (this.tabIds == null)
			this.tabIds = new ArrayList<String>();
		
		if (this.tabsById == null)
			this.tabsById = new Hashtable<String, OQTabDefinition>();
		
		if (this.tabIds.size() == 0) {
			int tabCount = this.tabs.size();
			
			// Index among the visible tabs, used for the tab widget children
			int visibleIndex = -1;
			
			// i counts every definition, but visibleIndex counts only kept ones. With A hidden and
			// B, C visible, B gets index 0 and C index 1, while C's default name from i is "Tab
			// 2".
			for (int i = 0; i < tabCount; i++) {
				OQTabDefinition tab = this.tabs.get(i);
				
				// itemContext() is evaluated again for each tab, so each check runs against the
				// current focused data.
				if (!tab.isVisibleForItem(itemContext(), fieldContext()))
					continue;
				
				visibleIndex++;
				
				if (tab.name == null)
					tab.name = "Tab " + i;
				
				if (tab.image == null)
					tab.image = "";
				
				// Add tab to tabIds and tabsById
				this.tabIds.add(tab.controllerId);
				this.tabsById.put(tab.controllerId, tab);
				
				// Add tab to tabBarController
				String tabName = tab.name;
				String tabImageName = tab.image;
				
				if (tabName.startsWith("UITabBarSystemItem")) {
					OQLog.logNotYetImplemented("Standard system item tabs");
					// No tab is added to the host, so the next tab takes this index.
					visibleIndex--;
				} else {
					// Create a tab
					TabHost.TabSpec tabSpec = host.newTabSpec(tab.controllerId);
					
					// The indicator layout and its TabImageView and TabTextView children are
					// looked up by resource name.
					int tabLayout = OQUtil.resourceIdFromName("tab", "layout");
					View tabView = LayoutInflater.from(OQApp.activity()).inflate(tabLayout, null);
					ImageView imageView = (ImageView)tabView.findViewById(OQUtil.resourceIdFromName("TabImageView", "id"));
					TextView textView = (TextView)tabView.findViewById(OQUtil.resourceIdFromName("TabTextView", "id"));
					
					// The icon is sized in pixels from a fixed 32 dp, whatever the drawable's own
					// size.
					int desiredIconSizeDp = 32;
					int desiredActualSize = OQUtil.convertDpToPx(desiredIconSizeDp);
					
					imageView.getLayoutParams().width = desiredActualSize;
					imageView.getLayoutParams().height = desiredActualSize;
					
					// Drawable names derive from the image name: image "home" uses home_action
					// when selected and home_fore otherwise. A zero id falls back to
					// tab_unknown_action or tab_unknown_fore, and an image that was null was set
					// to "" above.
					int actionImageId = OQUtil.resourceIdFromName(tab.image + "_action", "drawable");
					if (actionImageId == 0)
						actionImageId = OQUtil.resourceIdFromName("tab_unknown_action", "drawable");
					
					int foreImageId = OQUtil.resourceIdFromName(tab.image + "_fore", "drawable");
					if (foreImageId == 0)
						foreImageId = OQUtil.resourceIdFromName("tab_unknown_fore", "drawable");
					
					// A StateListDrawable uses the first state set that matches, so the empty
					// catch-all set must be added after state_selected.
					StateListDrawable drawable = new StateListDrawable();
					drawable.addState(new int[] {android.R.attr.state_selected}, OQApp.resources().getDrawable(actionImageId));
					drawable.addState(new int[]{}, OQApp.resources().getDrawable(foreImageId));
					
					imageView.setImageDrawable(drawable);
					imageView.setBackgroundColor(Color.TRANSPARENT);
					
					textView.setText(tabName);
					textView.setTextSize(11.0f);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setBackgroundColor(Color.TRANSPARENT);
					
					String descriptiveLabel = tab.descriptiveLabel;
					
					// The label is macro-resolved against the item context and applied as the
					// image's content description only if the result is still non-empty.
					if (!OQUtil.stringIsEmpty(descriptiveLabel)) {
						descriptiveLabel = OQApp.macroManager().resolveMacro(descriptiveLabel, itemContext(), fieldContext());
						
						if (!OQUtil.stringIsEmpty(descriptiveLabel))
							imageView.setContentDescription(descriptiveLabel);
					}
					
					OQUtil.oqHardwireTabTextColor(textView);
					
					tabSpec.setIndicator(tabView);
					Bundle args = new Bundle();
					
					args.putString("uid", tab.controllerId);
					// The tab content is a container fragment whose "uid" argument is the
					// controllerId; the container keeps it as its rootUid.
					host.addTab(tabSpec, OQTabContainerFragment.class, args);   // Container fragment hosting the tab's controller
					
					final String fTag = tab.controllerId;
					final int fTab = visibleIndex;
					final FragmentTabHost fHost = host;
					
					// getChildAt(visibleIndex) relies on visibleIndex equalling the number of host
					// tabs added so far minus one, which is why system-item tabs step it back.
					host.getTabWidget().getChildAt(visibleIndex).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Tapping the tab that is already selected posts a pop to the root
							// controller on the main looper; setCurrentTab then runs in either
							// case.
							if (fHost.getCurrentTabTag().equals(fTag)) {
								// Pop to root viewController if currently on that tab.
								Handler handler = new Handler(OQApp.context().getMainLooper());
								handler.post( new Runnable(){
									public void run(){
										OQApp.mainActivity().popToRootViewController();
									}
								});
							}
							
							fHost.setCurrentTab(fTab);
						}
					});
					
					OQUtil.oqHardwireTabColor(host, visibleIndex);
				}
			}
		}
	}
	
	/*
	 Example key paths:
	 tabBarStyleId
	 targetList.arrayCount
	 targetList.targetTitle.0
	 targetList
	 backgroundGradientColor
	 */
	
	public Object processViewProperty(String keyPath) {
		Object val;
		
		if (OQUtil.hasValueForKeyPath(this, keyPath))
			val = OQUtil.valueForKeyPath(this, keyPath);
		else {
			val = null;
			OQLog.logCritical("Unable to process view property: %s", keyPath);
		}
		
		return val;
	}
	
	/**
	 * Dispatches on the selector string and casts the arguments to the types each method expects,
	 * so a wrongly typed argument throws ClassCastException. An unknown selector is logged and
	 * returns false.
	 */
	public boolean processInvokeMethodAction(String selector, Object arg1, Object arg2) {
		boolean handled = true;
		
		if (selector.equals("setTabBadge:toValue:"))
			this.setTabBadgeToValue((String)arg1, (String)arg2);
		else if (selector.equals("setLoadedBadge:"))
			this.setLoadedBadge((Hashtable<String, Object>)(arg1));
		else if (selector.equals("loadBadgeFromUrl:"))
			this.loadBadgeFromUrl((Hashtable<String, Object>)(arg1));
		else if (selector.equals("setTabBadge:toContentsOfUrl:"))
			this.setTabBadgeToContentsOfUrl((String)arg1, arg2);
		else if (selector.equals("clearTabBadge:"))
			this.clearTabBadge((String)arg1);
		else if (selector.equals("clearTabBadges"))
			this.clearTabBadges();
		else {
			handled = false;
			OQLog.logCritical("Unable to invoke undefined method: %s", selector);
		}
		
		return handled;
	}
	
	// UNDONE: Supporting methods below
	
	public void setTabBadgeToValue(String tag, String value) {
		OQLog.logNotYetImplemented();
	}
	
	public void setLoadedBadge(Hashtable<String, Object> obj) {
		OQLog.logNotYetImplemented();
	}
	
	public void loadBadgeFromUrl(Hashtable<String, Object> obj) {
		OQLog.logNotYetImplemented();
	}
	
	public void setTabBadgeToContentsOfUrl(String tag, Object obj) {
		OQLog.logNotYetImplemented();
	}
	
	public void clearTabBadge(String tag) {
		OQLog.logNotYetImplemented();
	}
	
	public void clearTabBadges() {
		OQLog.logNotYetImplemented();
	}
}
