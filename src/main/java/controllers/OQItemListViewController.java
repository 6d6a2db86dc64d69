/*
 * Shows the bound data source as a list and runs the configured action when a row is tapped.
 * items() turns the data source into a list. sortAndFilterNow passes that list to sortManager,
 * which holds sortedItems, and then calls reload. reload copies sortedItems into the adapter and
 * resolves controls. Rows are drawn by an OQUtil helper. While a data source loads,
 * showActivityIndicatorIfNeeded shows an indicator and registers this controller with the data
 * store. onDataSourceUpdated then unregisters, sorts again and hides the indicator. onPause also
 * unregisters.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQLayout;
import platform.OQLog;
import platform.OQSortManager;
import platform.OQUtil;

public class OQItemListViewController extends OQViewController 
	implements AdapterView.OnItemClickListener,OQDataStore.OQOnDataSourceUpdatedListener {

	public OQLayout layout;
	public boolean autoDrilldown;
	public boolean autoCategorize;
	public boolean autoDisplay;
	public boolean grouped;
	public String layoutLabelStyleId;
	public String itemStyleId;
	public String alternatingItemStyleId;
	public String badgeStyleId;
	public String headerStyleId;
	public String footerStyleId;
	public String backgroundStyleId;
	public String itemBackgroundImageStyleId;
	public String itemBackgroundImageUrl;
	public String alternatingItemBackgroundImageStyleId;
	public String alternatingItemBackgroundImageUrl;
	public OQConfiguredAction disclosureButtonAction;
	/**
	 * Holds either a single OQConfiguredAction or an ArrayList of them;
	 * enabledTappedItemActionForIndexPath accepts both, and any other value yields no action.
	 */
	public Object tappedItemAction;
	public String primarySortFormat;
	public ArrayList<Object> categoryBins;
	public Hashtable<Object, String> categoryBinAliases;

	public boolean allowSelection;
	public String layoutId;

	/**
	 * Source of sortedItems, itemCount, unfilteredCount and focusItem for the count, index and tap
	 * methods below.
	 */
	public OQSortManager sortManager = new OQSortManager();
	public float rowHeight;
	
	public int filterType = kFilterType_None;
	
	public String primarySortKey;
	public boolean primarySortAscending;
	public String secondarySortKey;
	public boolean secondarySortAscending;
	public int minimumRowsForIndex;
	public String badgeKeyPath;
	public String badgeTemplate;
	public boolean enableIndex;
	public boolean enableHeaders;
	public int  filterBarType;
	public boolean displayScopeBar;
	public boolean displayFilterBar;
	public ArrayList<String> scopeTitles;
	public ArrayList<String> filterKeys;
	public String filterKey;
	public Object filterValue;
	public int emptyMatchType;
	public String filterStyleId;
	public String styleId;

	public String badgeFormat;

	public static final int kFilterBarTypeNone = 0;
	public static final int kFilterBarTypeNormal = 1;
	public static final int kFilterBarTypeListHeader = 2;
	public static final int kFilterBarTypeTitleBar = 3;
	public static final int kFilterBarTypeAdvanced = 4;
	public static final int kFilterType_None = 0;
	public static final int kFilterType_ManyTextFields = 1;
	public static final int kFilterType_SpecificTextField = 2;
	public static final int kFilterType_OtherDataType = 3;

	
	/**
	 * Defaults: non-text values sort as text, both sort keys are empty and ascending, the index
	 * needs at least 15 rows, and empty values match nothing.
	 */
	public OQItemListViewController () {
		super();

		sortManager.compareNonTextAsText = true;

		primarySortKey = "";
		primarySortAscending = true;
		secondarySortKey = "";
		secondarySortAscending = true;
		minimumRowsForIndex = 15;
		displayFilterBar = true;
		emptyMatchType = OQSortManager.kEmptyMatchesNone;
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.willLoadView();
		
		ListView mainView = new ListView(getActivity());
		// Copies the list because the adapter's clear and addAll in reloadData would otherwise
		// empty and refill the data source's own list.
		ArrayList<Object> items = new ArrayList<Object>(items());
		
	    mainView.setAdapter(new MyAdapter(getActivity(), items));
		mainView.setId(OQUtil.resourceIdFromName("item_list_view_controller", "id"));
		mainView.setOnItemClickListener(this);
		OQUtil.oqHardwireItemListViewControllerOnCreateView(mainView);
		return super.standardContentView(mainView);
	}

	// Convenience Utils //

	public ArrayList<Object> items() {
		ArrayList<Object> items;
		Object dataSource = focusDataSource();

		if (dataSource instanceof ArrayList) {
			items = (ArrayList<Object>) dataSource;
		} else {
			items = new ArrayList<Object>();
		}

		return items;
	}
	
	/**
	 * Replaces the adapter's rows with sortManager.sortedItems; does nothing before the list view
	 * exists.
	 */
	private void reloadData () {
		ListView listView = (ListView)mainView();
		if (listView != null) {
			MyAdapter adapter = (MyAdapter)listView.getAdapter();
			adapter.clear();
			adapter.addAll(sortManager.sortedItems);
			adapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * After the refresh, registers for updates if the source is still loading and re-sorts what is
	 * there now.
	 */
	public void refreshDataSource () {
		super.refreshDataSource();
		showActivityIndicatorIfNeeded();
		sortAndFilterNow();
		
	}
	
	public void reloadAndRefreshDataSource () {
		super.reloadAndRefreshDataSource();
		showActivityIndicatorIfNeeded();
		sortAndFilterNow();
	}
	
	/**
	 * Yields null when selection is off, so selectedIndex then returns -1.
	 */
	public Object focusItem() {
		Object result;
		if (allowSelection) {
			result = sortManager.focusItem;
		} else {
			result = null;
		}
		return result;
	}
	
	public int itemCount () { return sortManager.itemCount; }
	
	/**
	 * Gives -1 for an empty list.
	 */
	public int lastIndex () {
		return sortManager.itemCount-1;}
	
	public int selectedIndex () {
		int result = -1;
		Object item = focusItem();
		if (item != null) {
			result = sortManager.sortIndexForItem(item);
		}
		return result;
	}
	
	public int totalCount () { return sortManager.unfilteredCount; }
	public int visibleCount () { return sortManager.itemCount;};

	/**
	 * Counts sorted items whose oqmi_viewDate is set; visibleViewedCount counts the same list the
	 * same way.
	 */
	public int totalViewedCount () {
		ArrayList<Object> sortedItems = sortManager.sortedItems;
		if (sortedItems == null) return 0;
		int result = 0;
		for (Object item : sortedItems) {
			if (OQUtil.valueForKeyPath(item, "oqmi_viewDate") != null) {
				result++;
			}
		}
		return result;
	}
	
	public int visibleViewedCount () {
		ArrayList<Object> sortedItems = sortManager.sortedItems;
		if (sortedItems ==null) return 0;
		int result = 0;
		for (Object item : sortManager.sortedItems) {
			if (OQUtil.valueForKeyPath(item, "oqmi_viewDate") != null) {
				result += 1;
			}
		}
		return result;
	}
	public Object itemContext() {
		return focusItem();
	}
	
	/**
	 * Returns the first enabled action for the item at this sorted position, e.g. with actions [A,
	 * B] where only B is enabled for the item, B is chosen; itemIndex must be a valid row.
	 */
	public OQConfiguredAction enabledTappedItemActionForIndexPath(int itemIndex) {
		OQConfiguredAction result = null;
		Object item = sortManager.sortedItems.get(itemIndex);
		if (this.tappedItemAction instanceof OQConfiguredAction) {
			OQConfiguredAction action = (OQConfiguredAction)this.tappedItemAction;
			if (action.actionEnabledForItemAndKey(item, null)) {
				result = action;
			}
		} else {
			if (this.tappedItemAction instanceof ArrayList<?>) {
				ArrayList<OQConfiguredAction> actions = (ArrayList<OQConfiguredAction>)this.tappedItemAction;
				for (OQConfiguredAction action : actions) {
					if (action.actionEnabledForItemAndKey(item, null)) {
						result = action;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A disclosure button takes precedence; otherwise a row gets the indicator only when its
	 * enabled tapped action navigates, and 0 means no accessory.
	 */
	public int accessoryTypeForRowWithIndexPath (int itemIndex) {
		OQConfiguredAction action;
		int result = 0;
		if (disclosureButtonAction != null) {
			result = OQUtil.resourceIdFromName("btn_accessory_detail_disclosure", "drawable");
		} else {
			action = enabledTappedItemActionForIndexPath(itemIndex);
			if (action != null) {
				if (action.navigates()) {
					result = OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");
				}
			}
		}
		return result;
	}
	
	/**
	 * position indexes sortedItems, which matches the adapter because reloadData filled it from
	 * that list; without an enabled action the tap does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		OQConfiguredAction action;
		Object focusItem = focusItem();
		Object item = sortManager.sortedItems.get(position);
		action = enabledTappedItemActionForIndexPath (position);
		if (action != null) {
			action.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, itemIdKeyPath, null, null);
			return;
		}
	}
	
	public void sortAndFilterNow () {
		OQLog.logNotYetImplemented("Full sort manager");
		
		ArrayList<Object> sortedItems;

		// items() returns a list even for a missing source, so an empty result sorts to no rows.
		Object itemsObj = items();

		if (itemsObj instanceof ArrayList<?>) {
			sortedItems = (ArrayList<Object>) itemsObj;
			sortManager.sortAndDistributeItemsAmongSections(sortedItems);
		} else {
			OQLog.logWarning("Attempt to databind a non-array to OQItemListViewController.");
		}
 
		
		// Ends every sort with a reload, so callers need not reload again.
		reload();
		 
	}
	
	/**
	 * Data, sort and filter keys trigger a sort, which reloads; style keys trigger only a reload.
	 */
	public void applyProperties (Hashtable<String,Object> props) {
		super.applyProperties(props);
		
		boolean needsReload = false;
		
		if (props.containsKey("enableIndex") || props.containsKey("enableHeaders") || props.containsKey("minimumRowsForIndex")
				|| props.containsKey("displayCountBar") || props.containsKey("scopeTitles")|| props.containsKey("displayScopeBar")
				|| props.containsKey("displayFilterBar") || props.containsKey("filterBarType")|| props.containsKey("filterStyleId")
				|| props.containsKey("controlStyleId")) {
			// display style changes are currently not applied
		}
		
		if (props.containsKey("allowSelection") || props.containsKey("layoutId") || props.containsKey("styleId") || props.containsKey("itemStyleId") 
				|| props.containsKey("alternatingItemStyleId") || props.containsKey("badgeStyleId") || props.containsKey("headerStyleId") 
				|| props.containsKey("footerStyleId") || props.containsKey("backgroundStyleId") || props.containsKey("itemBackgroundImageStyleId") 
				|| props.containsKey("itemBackgroundImageUrl") || props.containsKey("alternatingItemBackgroundImageStyleId") 
				|| props.containsKey("alternatingItemBackgroundImageUrl")) {
			needsReload = true;
		}
		
		if (props.containsKey("displayCountBar") || props.containsKey("dataSource") || props.containsKey("dataSourceId") 
				|| props.containsKey("dataSourceKeyPath") || 	props.containsKey("primarySortFormat") 
				|| props.containsKey("primarySortKey")|| props.containsKey("primarySortAscending") || props.containsKey("secondarySortKey")
				|| props.containsKey("secondarySortAscending") || props.containsKey("filterKeys") || props.containsKey("filterKey")
				|| props.containsKey("emptyMatchType") || props.containsKey("filterValue")) {
			// Reset because sortAndFilterNow already reloads, which prevents a second reload
			// below.
			needsReload = false;
			showActivityIndicatorIfNeeded();
			sortAndFilterNow();
		}					
		
		if (needsReload == true) {
			reload();
		}
		
	}
	

	
	/**
	 * Refreshes the rows first, then forces the controls to resolve against them.
	 */
	public void reload() {
		reloadData();
		resolveControls(true);
	}
	

    @Override
    public void onDataSourceUpdated(String sourceId, String shareKey) {
            // Each registration yields one notice here; showActivityIndicatorIfNeeded registers
            // again when needed.
            OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);

            sortAndFilterNow();

            if (isActivityIndicatorShowing()) {
                hideActivityIndicator();
            }
            resolveErrorView();

    }

    /**
     * Acts only on OQDataSource objects and registers whether or not the source is loading; the
     * indicator is shown only while it loads and is not already showing.
     */
    private void showActivityIndicatorIfNeeded() {
        Object ds = resolvedDataSource();
        if (ds !=null) {
            if ( ds instanceof OQDataStore.OQDataSource) {
                OQDataStore.OQDataSource dataSource = (OQDataStore.OQDataSource)ds;
                OQDataStore dataStore = OQApp.dataStore();
                String sourceId = dataStore.getSourceIdForSource(ds);
                String shareKey = dataStore.getShareKeyForSource(ds);

                if (dataSource.isLoading()) {
                    if (!isActivityIndicatorShowing()) {
                            showActivityIndicator();
                        }
                }

                dataStore.notifyWhenDataSourceUpdated(this,sourceId,shareKey);
                
            }
        }
    }
	@Override
	public void onStart () {
		// An untitled list falls back to the localized "strItems" title before the title is
		// refreshed.
		if (OQUtil.stringIsEmpty(title)) {
			title = OQUtil.localizedString("strItems");
		}
	    refreshTitle();
        showActivityIndicatorIfNeeded();

        sortAndFilterNow();

	    super.onStart();
	}
	
	public void onResume() {
		// onPause stopped the update notices; a source still loading is observed again.
		showActivityIndicatorIfNeeded();
		sortAndFilterNow();
		super.onResume();


	}

    @Override
    public void onPause() {
        // No update notices arrive while paused; onResume registers again.
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
        super.onPause();
    }

    private class MyAdapter extends ArrayAdapter<Object> {

		
		public MyAdapter(Context context, ArrayList<Object> arrayList) {
			// The resource ids are -1 because getView is overridden and builds rows without them.
			super(context, -1, -1, arrayList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Object item=super.getItem(position);
			
			// Row views, including any reuse of convertView, come from the OQUtil helper.
			return OQUtil.oqHardwireItemListViewControllerGetView(item, position, convertView, parent);
		}

	}
}
