/*
 * Shows the focused data source's items in a GridView and runs a configured action when an item is
 * tapped. Data takes one path: items() reads the focus data source, sortAndFilterNow hands that
 * list to sortManager, and reloadData copies sortManager.sortedItems into the grid adapter, whose
 * getView delegates each cell to OQUtil. Taps index into the same sortedItems, so the grid and the
 * tap handler agree only after a reload. showActivityIndicatorIfNeeded registers the controller
 * for updates to a resolved OQDataSource. onDataSourceUpdated and onPause end that registration,
 * and refresh, reload, onStart and onResume start it again. onStart also builds one child
 * controller per visible tab, once.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQSortManager;
import platform.OQTabDefinition;
import platform.OQUtil;

public class OQCollectionViewController extends OQViewController implements AdapterView.OnItemClickListener, OQDataStore.OQOnDataSourceUpdatedListener {
    /**
     * All configured tabs. setupViewControllers copies the visible ones into visibleTabs,
     * viewControllers and tabIds in the same order, and into tabsById keyed by controllerId.
     */
    public ArrayList<OQTabDefinition> tabs = new ArrayList<OQTabDefinition>();
    public ArrayList<String> tabIds = new ArrayList<String>();
    public Hashtable<String, OQTabDefinition> tabsById = new Hashtable<String, OQTabDefinition>();
    public Hashtable<String, String> badgesById = new Hashtable<String, String>();
    public boolean showTabNames = true;
    public boolean showTabImages = true;
    public boolean shrinkImagesToStandardSize = true;
    public OQConfiguredAction disclosureButtonAction;
    /**
     * Holds either a single OQConfiguredAction or an ArrayList of them.
     * enabledTappedItemActionForIndexPath handles both shapes and treats any other value,
     * including null, as no action.
     */
    public Object tappedItemAction;
    public String backgroundStyleId, badgeStyleId, itemStyleId;

    public int width, height;
    public int sideMargin, margin, itemSpacing, lineSpacing, count;
    public boolean passDownInheritableDefaults, suppressInheritableDefaultsForSelf;
    public ArrayList<OQTabDefinition> visibleTabs = new ArrayList<OQTabDefinition>();
    /**
     * Index-aligned with visibleTabs. An entry is null when the controller manager could not
     * create that tab's controller.
     */
    public ArrayList<Fragment> viewControllers = new ArrayList<Fragment>();

    public String styleId = "list_default";
    /**
     * sortManager.sortedItems is the list that both the adapter and onItemClick index into.
     */
    public OQSortManager sortManager = new OQSortManager();

    public OQCollectionViewController() {
        super();
        // Set once here, before any sort runs for this controller.
        this.sortManager.compareNonTextAsText = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.willLoadView();

        // The grid is built in code rather than inflated from a layout.
        GridView gridView = new GridView(this.getActivity());

        // The adapter gets a list of its own: reloadData fills it with the data items, while
        // visibleTabs keeps the tab definitions.
        gridView.setAdapter(new MyAdapter(this.getActivity(), new ArrayList<Object>()));

        gridView.setOnItemClickListener(this);

        OQUtil.oqHardwireGridControllerOnCreateView(gridView);

        // Wrap controller in ActionBar, container and Alert dialog
        return super.standardContentView(gridView);
    }


    /**
     * The adapter's getView never inflates a resource; it passes each item to OQUtil to build the
     * cell.
     */
    private class MyAdapter extends ArrayAdapter<Object> {

        public MyAdapter(Context context, ArrayList items) {
            // Passing -1 for both resource ids is harmless because getView is overridden and the
            // default inflation path is never used.
            super(context, -1, -1, (ArrayList<Object>) items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = super.getItem(position);
            return OQUtil.oqHardwireGridControllerGetView(item, position, convertView, parent);
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
        // Position is resolved against sortManager.sortedItems, not the adapter's copy. The two
        // match once reloadData has copied the latest sort.
        Object item = this.sortManager.sortedItems.get(position);

        OQConfiguredAction configuredAction = this.enabledTappedItemActionForIndexPath(position);

        if ( configuredAction != null ) {
            // The item is passed along with the inherited itemIdKeyPath. The remaining arguments
            // are left null.
            configuredAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, this.itemIdKeyPath, null, null);
        }

    }


    /*
     * Creates a controller for each visible tab, once.
     * */
    private void setupViewControllers() {
        // Runs only while viewControllers is empty, so later onStart calls keep the first set of
        // controllers.
        if ( this.viewControllers.size() == 0 ) {
            int tabCount = this.tabs.size();
            for ( int t = 0; t < tabCount; t++ ) {
                OQTabDefinition tab = this.tabs.get(t);
                String controllerId = tab.controllerId;
                // Skips tabs that are hidden for the current item and field context, and always
                // skips the favorites controller id.
                if ( tab.isVisibleForItem(this.itemContext(), this.fieldContext()) && ! controllerId.equals("listcontroller_favorites_lv")) {

                    // t counts every tab, including skipped ones, so if tab 0 is hidden and tab 1
                    // has no name, tab 1 becomes "Tab 1".
                    if ( tab.name == null ) {
                        tab.name = "Tab " + t;
                    }
                    if ( tab.image == null ) {
                        tab.image = "";
                    }

                    final Fragment controller = OQApp.controllerManager().controllerFromDefinition(tab.controllerId);
                    if ( controller == null  ) {
                        OQLog.logNotYetImplemented("Creation of placeholder controller");
                    }

                    // Added even when null, so viewControllers and visibleTabs stay aligned by
                    // index.
                    this.viewControllers.add(controller);
                    this.visibleTabs.add(tab);

                    this.tabIds.add(tab.controllerId);
                    this.tabsById.put(tab.controllerId, tab);

                    String tabName = tab.name;

                    if ( this.passDownInheritableDefaults && controller instanceof OQViewController) {
                        OQLog.logNotYetImplemented("Pass down inheritable defaults");
                    }
                }
            }
        }
    }

    @Override
    public void resolveControls(boolean includeSubviews) {
        // With suppressInheritableDefaultsForSelf set, neither the controls nor the search bar are
        // resolved by the superclass.
        if (this.suppressInheritableDefaultsForSelf) {
            return;
        }
        super.resolveControls(includeSubviews);
    }

    @Override
    protected void resolveSearchBar()
    {
        if (this.suppressInheritableDefaultsForSelf)
        {
            return;
        }

        super.resolveSearchBar();
    }

    @Override
    public void applyProperties(Hashtable<String,Object> properties) {
        super.applyProperties(properties);

        // Changes to these style keys are only logged; nothing is restyled.
        if ( properties.containsKey("styleId") || properties.containsKey("itemStyleId") || properties.containsKey("badgeStyleId") || properties.containsKey("showTabImages") || properties.containsKey("showTabNames") || properties.containsKey("backgroundStyleId") ) {
            OQLog.logNotYetImplemented("Style changes");
        }

        // Changes to data keys are also only logged, so a new data source or tab list does not
        // trigger a reload here.
        if ( properties.containsKey("dataSource") || properties.containsKey("dataSourceId") || properties.containsKey("dataSourceKeyPath") || properties.containsKey("tabs")) {
            OQLog.logNotYetImplemented("Data changes");
        }
    }

    /**
     * Returns the focus data source when it is an ArrayList, and a fresh empty list otherwise, so
     * callers never receive null.
     */
    public ArrayList<Object> items() {

        Object items = this.focusDataSource();

        if ( items instanceof ArrayList ) {
            return (ArrayList<Object>) items;
        }

        return new ArrayList<Object>();
    }

    /**
     * Does nothing until mainView is the GridView. Otherwise it replaces the adapter's contents
     * with the current sortedItems.
     */
    private void reloadData() {
        View mainView = this.mainView();
        if ( mainView instanceof GridView ) {
            GridView gridView = (GridView) mainView;
            MyAdapter adapter = (MyAdapter)gridView.getAdapter();
            adapter.clear();
            adapter.addAll(this.sortManager.sortedItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshDataSource() {
        // The indicator and update registration come before the sort, so a source that is still
        // loading keeps its indicator until onDataSourceUpdated hides it.
        super.refreshDataSource();
        this.showActivityIndicatorIfNeeded();
        this.sortAndFilterNow();
    }

    @Override
    public void reloadAndRefreshDataSource() {
        super.reloadAndRefreshDataSource();
        this.showActivityIndicatorIfNeeded();
        this.sortAndFilterNow();
    }

    /*
    Returns the currently focused item.
     */
    public Object focusItem() {
        return this.sortManager.focusItem;
    }

    /*
     Returns the currently focused item if there is one.
     */
    @Override public Object itemContext() {
        return this.focusItem();
    }



    /*
     Returns the first tapped-item action that is enabled for the item at the given index, or null.
  */
    public OQConfiguredAction enabledTappedItemActionForIndexPath(int indexOfObject) {
        // indexOfObject must be a valid index into sortManager.sortedItems, or ArrayList.get
        // throws.
        Object item = this.sortManager.sortedItems.get(indexOfObject);

        if ( this.tappedItemAction instanceof OQConfiguredAction ) {
            OQConfiguredAction cmd = (OQConfiguredAction)this.tappedItemAction;
            if ( cmd.actionEnabledForItemAndKey(item, null) ) {
                return cmd;
            }
        }
        else if ( this.tappedItemAction instanceof ArrayList) {
            // List order decides which action wins. With [A disabled, B enabled, C enabled], B is
            // returned.
            for (OQConfiguredAction cmd : (ArrayList<OQConfiguredAction>) this.tappedItemAction ) {
                if ( cmd.actionEnabledForItemAndKey(item, null) ) {
                    return cmd;
                }
            }
        }
        return null;
    }

    /*
    Returns the drawable resource id of the accessory appropriate for the item at the given index, or 0 for none.
     */
    public int accessoryTypeForRowWithIndexPath(int indexOfObject) {

        // A disclosure button action takes precedence over any tap action. An enabled tap action
        // shows the indicator only when it navigates.
        if ( this.disclosureButtonAction != null ) {
            return OQUtil.resourceIdFromName("btn_accessory_detail_disclosure", "drawable");
        } else {
            OQConfiguredAction buttonAction = this.enabledTappedItemActionForIndexPath(indexOfObject);
            if (buttonAction != null && buttonAction.navigates() ) {
                return OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");
            }
        }
        return 0;
    }

    /**
     * Sorts the current items into sortManager.sortedItems, then reload pushes them into the grid
     * and re-resolves the controls.
     */
    public void sortAndFilterNow() {
        OQLog.logNotYetImplemented("Full sort manager");
        ArrayList<Object> items = this.items();
        if (items instanceof ArrayList) {
            this.sortManager.sortAndDistributeItemsAmongSections(items);
        } else {
            OQLog.logWarning("Attempt to databind a non-array to OQItemListViewController.");
        }

        this.reload();
    }


    /* Reloads the grid data and resolves the controls. */
    public void reload() {
        // Reloads the grid and resolves the controls every time, whether or not the sort changed
        // anything.
        this.reloadData();
        this.resolveControls(true);
    }

    @Override
    public void onDataSourceUpdated(String sourceId, String shareKey) {
        // One update ends observation of every source. The next refresh, reload, onStart or
        // onResume registers again through showActivityIndicatorIfNeeded.
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this) ;

        // Re-sorts using the data the source now holds.
        this.sortAndFilterNow();

        if ( this.isActivityIndicatorShowing()) {
            this.hideActivityIndicator();
        }

        this.resolveErrorView();
    }

    /**
     * Acts only when the resolved source is an OQDataStore.OQDataSource. Registration happens
     * whether or not that source is loading, so any later update re-sorts the grid.
     */
    private void showActivityIndicatorIfNeeded() {
        Object resolvedDataSource = this.resolvedDataSource();
        if ( resolvedDataSource != null && resolvedDataSource instanceof OQDataStore.OQDataSource ) {
            OQDataStore ds = OQApp.dataStore();
            String dataSourceId = ds.getSourceIdForSource(resolvedDataSource);
            String dataSourceShareKey = ds.getShareKeyForSource(resolvedDataSource);

            // If data is currently loading show activity indicator
            if (((OQDataStore.OQDataSource) resolvedDataSource).isLoading() && !this.isActivityIndicatorShowing()) {
                this.showActivityIndicator();
            }
            // Observe if/when there is new data
            ds.notifyWhenDataSourceUpdated(this, dataSourceId, dataSourceShareKey);
        }
    }


    /*
    Called before the view is about to appear on the device.
     */
    @Override
    public void onStart() {

        // set default title
        if (OQUtil.stringIsEmpty(title)) {
            // Falls back to the localized "strItems" string when no title has been set.
            this.title = OQUtil.localizedString("strItems");
        }

        this.refreshTitle();

        this.showActivityIndicatorIfNeeded();

        // Set up the sort and filter (if needed)
        this.sortAndFilterNow();
        // Tab visibility is checked against itemContext, which returns sortManager.focusItem, so
        // it uses whatever focus item is held after this sort.
        this.setupViewControllers();

        super.onStart();
    }


    @Override
    public void onResume() {
        // onPause stopped the update notices; a source still loading is observed again.
        this.showActivityIndicatorIfNeeded();
        this.sortAndFilterNow();
        super.onResume();
    }

    @Override
    public void onPause() {

        // Clear out observers (in case we are waiting for data to load)
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this) ;

        super.onPause();
    }
}
