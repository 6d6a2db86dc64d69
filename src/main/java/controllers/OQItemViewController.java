/*
 * Shows one data item at a time as a list of display-definition rows, and steps through the items
 * in the order kept by an OQSortManager. On the first onStart the controller builds the sort
 * manager from the focus data source, then flattens the configured groups into the shared rows
 * list and sets the "item N of M" title. The rows list and the focused item feed MyAdapter, so any
 * rebuild has to be followed by reloadData to redraw the list. Data-source update notifications
 * are registered on start, resume, refresh and data-property changes, and are dropped on pause or
 * when an update arrives. next and prev move the focus and repeat the rebuild sequence.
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
import platform.OQDataStore;
import platform.OQDisplayDefinition;
import platform.OQLayout;
import platform.OQLog;
import platform.OQSortManager;
import platform.OQUtil;

public class OQItemViewController extends OQViewController implements AdapterView.OnItemClickListener, OQDataStore.OQOnDataSourceUpdatedListener {

	public float layoutHeight = -1.0F;
	public OQLayout layout;
	public String layoutId;
	/**
	 * Each inner list becomes one section and one run of rows in setupView.
	 */
	public ArrayList<ArrayList<OQDisplayDefinition>> groups = new ArrayList<ArrayList<OQDisplayDefinition>>();
	/**
	 * This is the same list object the adapter wraps, so setupView's clear and add calls change
	 * what the ListView shows once notifyDataSetChanged runs.
	 */
	public ArrayList<OQDisplayDefinition> rows = new ArrayList<OQDisplayDefinition>();
	public Hashtable<String, Object> webViews = new Hashtable<String, Object>();
	public Object sourceObject;
	public OQSortManager sortManager;
	public boolean autoDisplay;
	public int filterType;
	public String backgroundStyleId;
	public String labelStyleId = "label";
	public String alternatingLabelStyleId = "label";
	public String valueStyleId = "value";
	public String badgeStyleId;
	/**
	 * When true, resolveTitle writes the item position into title; onStart switches it off on the
	 * first view if a title or title template is already set.
	 */
	public boolean manageTitle = true;
	public boolean viewedOnce;
	/**
	 * Updated by resolveTitle whenever the focus item has a sort index.
	 */
	public int lastKnownIndex;
	public boolean attachGroups;
	/**
	 * Key path of the last tapped row, which fieldContext returns in place of the inherited value.
	 */
	public String lastFieldContext;
	
	public int minLabelWidth = 40;
	public int maxLabelWidth = 100;
	
	public boolean autoDrilldown;

	public boolean zoomImageHolders;

	public String itemStyleId;
	public String alternatingItemStyleId;
	public String styleId;
	public float labelWidth;
	public boolean enterEdit;
	public boolean editingValues;

	/**
	 * Contains the list of sections. Each section is an array of items.
	 */
	public ArrayList<Object> sections;
	public ArrayList<Object> metricArrays;

	public Hashtable<String, Object> _empty;

	/**
	 * Rows come from the rows list, and values come from the single focused item set through
	 * setItem; the -1 resource ids are unused because getView builds every row itself.
	 */
	private class MyAdapter extends ArrayAdapter<OQDisplayDefinition> {

	    private Object item;
	    
	    /**
	     * reloadData calls this before notifyDataSetChanged, so redrawn rows read the current
	     * focus item.
	     */
	    public void setItem(Object item) {
	    	this.item = item;
	    }
	    
	    public MyAdapter(Context context, ArrayList<OQDisplayDefinition> objects) {
	        super(context, -1, -1, objects);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	OQMainActivity oqMainActivity = (OQMainActivity) this.getContext();
	    	OQViewController ovc = oqMainActivity.viewController();
            String viewControllerUid = ovc.uid;
	        OQDisplayDefinition displayDef = super.getItem(position);
	        
	        // Row views are built by OQUtil with maxLabelWidth as the label width cap.
	        return OQUtil.oqHardwireItemViewControllerGetView(item, displayDef, position, convertView, parent, maxLabelWidth);
        }
        
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.willLoadView();
		
		Context context = getActivity();
        ListView listView = new ListView(context);

        // The adapter holds the rows list itself, so later changes to rows reach it without a new
        // adapter.
        listView.setAdapter(new MyAdapter(context, rows));

        listView.setId(OQUtil.resourceIdFromName("item_view_controller", "id"));
        OQUtil.oqHardwireItemViewControllerAdjustActions();
        listView.setOnItemClickListener(this);
        
        // Group breaks are marked by the separator rows that setupView inserts rather than by list
        // dividers.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
        // sections and metricArrays exist only from this point, so reset, createSection and
        // reloadData need the view to have been created first.
        sections = new ArrayList<Object>();
        metricArrays = new ArrayList<Object>();

        editingValues = false;
        
        return super.standardContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		lastFieldContext = null;
		
        Object row = rows.get(position);
        if(row instanceof OQDisplayDefinition) {
            OQDisplayDefinition displayDef = (OQDisplayDefinition) row;
            System.out.println(displayDef.dataSourceKeyPath);
            System.out.println(displayDef.dataSourceKeyPath);
            // If the key path is null or empty, fieldContext falls back to the inherited value.
            lastFieldContext = displayDef.dataSourceKeyPath;
            
            Object item = this.itemContext();
            
            // The action runs only when it exists and is enabled for the current focus item and
            // this row's key path; otherwise the click only records the field context.
            if(displayDef.tapAction != null
        			&& displayDef.tapAction.actionEnabledForItemAndKey(
        					item, displayDef.dataSourceKeyPath)) {
        		
        		displayDef.tapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
        				item, displayDef.dataSourceKeyPath, this.itemIdKeyPath, view, null);

        		return;
        	}
        }
	}

	/**
	 * Needs sortManager, which setupSortManager creates. Example: a list source with zero items
	 * yields _empty, a non-list source with zero items is returned as it is, and any non-zero
	 * count yields the sort manager's focus item.
	 */
	public Object focusItem() {
		Object answer = focusDataSource();
		
		if(sortManager.itemCount == 0) {
			if(answer instanceof ArrayList) {
				if(_empty == null) {
					_empty = new Hashtable<String, Object>();
				}
				
				answer = _empty;	
			}
		} else {
			answer = sortManager.focusItem;
		}
		
		return answer;
	}

	public int itemCount() {
		return sortManager.itemCount;
	}

	public int lastIndex() {
		// Gives -1 when there are no items.
		return sortManager.itemCount - 1;
	}

	/**
	 * Gives -1 when there is no focus item; otherwise it gives whatever sort index the manager
	 * reports.
	 */
	public int selectedIndex() {
		Object focusItem = focusItem();
		
		if(focusItem != null) {
			return sortManager.sortIndexForItem(focusItem);
		} else {
			return -1;
		}
	}
    
	@Override
	public Object itemContext() {
		return focusItem(); 
	}
	
	@Override
	public String fieldContext() {
		if(OQUtil.stringIsEmpty(lastFieldContext)) {
			return super.fieldContext();
		} else {
			return lastFieldContext;
		}
	}
	
	/**
	 * Example: at index 2 with 10 items and 10 unfiltered, fmtItemOfCount gets 3 and 10; with 25
	 * unfiltered, fmtItemOfCountWithTotal gets 3, 10 and 25. An item with no sort index gets the
	 * not-in-filter text while filtering and the generic item text otherwise.
	 */
	private void resolveTitle() {
		if(manageTitle) {
			
			Object item = focusItem();
			
			// With autoDisplay the title is left as it is but still pushed to the top bar.
			if(autoDisplay) {
				
			} else {
				int index = sortManager.sortIndexForItem(item);
				
				if(index == -1) {
					if(sortManager.isFiltering()) {
						title = OQUtil.localizedString("plcNotInFilter");
					} else {
						title = OQUtil.localizedString("strItem");
					}
				} else {
					int itemCount = sortManager.itemCount;
					int unfilteredCount = sortManager.unfilteredCount;
					String titleFormat = null;
					
					if(itemCount == 0) { 
						titleFormat = OQUtil.localizedString("fmtItemOfCount", 0, itemCount);
					} else if(itemCount == unfilteredCount) {
						titleFormat = OQUtil.localizedString("fmtItemOfCount", index + 1, itemCount);
					} else {
						titleFormat = OQUtil.localizedString("fmtItemOfCountWithTotal", index + 1, itemCount, unfilteredCount);
					}
					
					title = titleFormat;
					lastKnownIndex = index;
				}
			}
			
			this.setTopTitle();

		} else {
			this.refreshTitle();
		}
	}

	/**
	 * A non-empty list source is sorted only while unfilteredCount is 0, and the focus then starts
	 * on the first item. A non-list source becomes the focus only if the manager can index it;
	 * otherwise the focus is cleared. A null source changes nothing.
	 */
	private void setupSortManager() {
		if(sortManager == null) {
			sortManager = new OQSortManager();
		}
		
		Object dataSource = focusDataSource();
		
		if(dataSource != null) {
			if(dataSource instanceof ArrayList) {
				ArrayList<Object> list = (ArrayList<Object>) dataSource;
				
				if(list.size() > 0) {
					if(sortManager.unfilteredCount == 0) {
						// Set before the sort so that it applies to this sort.
						sortManager.compareNonTextAsText = true;
						sortManager.sortAndDistributeItemsAmongSections(list);
						
						sortManager.focusItem = sortManager.firstItem;
						
					} else {
						
					}
				} else {
					
				}
			} else {
				if(dataSource == sortManager.focusItem) {
				} else {
					
					int index = sortManager.sortIndexForItem(dataSource);
					
					if(index == -1) {
						sortManager.focusItem = null;
					} else {
						sortManager.focusItem = dataSource;
					}						
				}
			}
		}
	}
	
	/**
	 * Example: groups [[a,b],[c]] without attachGroups give rows a, b, separator, c, because the
	 * trailing separator is dropped; with attachGroups the rows are a, b, c. A non-empty layoutId,
	 * or autoDisplay with an item, leaves rows as they were.
	 */
	private void setupView() {
		
		reset();
		
		Object item = focusItem();
		int groupIndex, groupCount, groupSize;
		OQDisplayDefinition def;
		
		if(autoDisplay
				&& item != null) {
			OQLog.logNotYetImplemented("autoDisplay");		
			
		} else if(OQUtil.stringIsEmpty(layoutId)) {
			if(groups.size() == 0) {
				OQLog.logNotYetImplemented("Default item group");
			} else {
				
				groupCount = groups.size();
				groupSize = 0;
				
				ArrayList<OQDisplayDefinition> group = null;
				for(groupIndex = 0;groupIndex < groupCount;groupIndex++) {
					group = groups.get(groupIndex);
					groupSize = group.size();
					ArrayList<Object> section = createSection();
					
					for(int i = 0;i < groupSize;i++) {
						def = group.get(i);
						// Add to the section just created for this group.
						addObjectToSection(
								def, 
								section);
					}
				}
				
				// rows is cleared in place; the ListView shows the change only after reloadData
				// notifies the adapter.
				rows.clear();
				
				groupCount = groups.size();
				groupSize = 0;
				
				group = null;
				for(groupIndex = 0;groupIndex < groupCount;groupIndex++) {
					group = groups.get(groupIndex);
					groupSize = group.size();
					
					for(int i = 0;i < groupSize;i++) {
						def = group.get(i);
						
						rows.add(def);
					}
					
					if(!attachGroups) { 
						def = new OQDisplayDefinition();
						def.uid = "separator";
						rows.add(def);
					}
				}

				if(!attachGroups
						&& rows.size() > 1) {
					rows.remove(rows.size() - 1);
				}
				
				
			}
		}
	}

	private void reset() {
		sections.clear();
		metricArrays.clear();
	}
	
	/**
	 * Gives the disclosure-indicator drawable id for rows whose tap action navigates when no
	 * layoutId is set, and 0 otherwise; index must be inside rows.
	 */
	public int accessoryTypeForRowWithIndexPath(int index) {
		if(OQUtil.stringIsEmpty(layoutId)) {
			OQDisplayDefinition row = rows.get(index);
			
			if(row.tapAction != null
					&& row.tapAction.navigates()) {
				return OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");
			}
		}
		
		return 0;
	}
	
	/**
	 * Registers for an update on every call when the source is an OQDataSource, and shows the
	 * spinner only while that source is loading.
	 */
	private void showActivityIndicatorIfNeeded() {
		Object ds = resolvedDataSource();
	    
	    if(ds != null && ds instanceof OQDataStore.OQDataSource) {						    	
	    	// Show the activity spinner if data is not already available:
				OQDataStore.OQDataSource dataSource = (OQDataStore.OQDataSource)ds;
				
				OQDataStore dataStore = OQApp.dataStore();
				String sourceId = dataStore.getSourceIdForSource(dataSource);
				String shareKey = dataStore.getShareKeyForSource(dataSource);
				dataStore.notifyWhenDataSourceUpdated(this, sourceId, shareKey);

				if(dataSource.isLoading()) {
					if(!isActivityIndicatorShowing()) {
						showActivityIndicator();
					}
				}
		}
	}

	@Override
	public void onDataSourceUpdated(String sourceId, String shareKey) {
	    // Each registration serves one update; a new one comes from showActivityIndicatorIfNeeded
	    // on the next resume, refresh or data-property change.
	    OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);

		if(isActivityIndicatorShowing()) {
			hideActivityIndicator();
		}
		
		// The sort manager goes first because setupView reads focusItem; the reload follows the
		// row rebuild, and the title needs the new focus index.
		setupSortManager();
		setupView();
		reload();
		resolveTitle();
		
		resolveControls(true);
		
		resolveErrorView();
	}

	@Override
	public void refreshDataSource() {
		super.refreshDataSource();
		
		showActivityIndicatorIfNeeded();
		
		setupSortManager();
		setupView();
		reload();
		resolveTitle();
		
	}
	
	@Override
	public void controllerDidReceiveProperties(
			Hashtable<String, Object> h) {
		super.controllerDidReceiveProperties(h);
		
	}
	
	@Override
	public void onStart() {
				
		// Keeps a title supplied by configuration from being overwritten with the item position.
		if(!viewedOnce) {
			if(!OQUtil.stringIsEmpty(title)
					|| !OQUtil.stringIsEmpty(titleTemplate)) {
				manageTitle = false;
			}	
		} else {
			
		}
		
		// One-time setup; later starts rely on onResume to reload.
		if(!viewedOnce) {
			
			viewedOnce = true;
			
			showActivityIndicatorIfNeeded();

			
			setupSortManager();
			setupView();
			
			resolveTitle();
				
			this.resolveControls(true);
			
		}
		
		super.onStart();
	}		
	
	@Override
	public void onResume() {
		
		// Registers again because onPause unregistered, then rebinds the adapter to the current
		// focus item.
		showActivityIndicatorIfNeeded();
		reload();
		super.onResume();
	}
	
	@Override
	public void onPause() {	
		OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
		
		super.onPause();
	}

	@Override
	public Object processViewProperty(String specId) {
		// Gives a Boolean for hasNext and hasPrev so the view layer can enable the navigation
		// controls.
		if(specId.equals("hasNext")) {
			return hasNext();
		} else if(specId.equals("hasPrev")) {
			return hasPrev();
		} else {
			return super.processViewProperty(specId);
		}
	}
	
	@Override
	public boolean processInvokeMethodAction(String specId, Object sender, Object context) {
		// Gives true for next and prev even when the focus is already at an end and nothing moves.
		if(specId.equals("next")) {
			next();
			
		} else if(specId.equals("prev")) {
			prev();
			
		} else {
			return super.processInvokeMethodAction(specId, sender, context);
		}
		
		return true;
	}
	
	private void reload() {
		reloadData();
		resolveControls(true);
	}

	private void reloadData() {
		layout = null;
		metricArrays.clear();

		// Assumes mainView() is the ListView from onCreateView, with a MyAdapter attached.
		MyAdapter adapter = (MyAdapter) ((ListView) mainView()).getAdapter();
		
		adapter.setItem(this.focusItem());
		
		adapter.notifyDataSetChanged();
	}
	
	private void setSections(ArrayList<Object> value) {
		// Compares by identity, so passing the current list leaves metricArrays untouched.
		if(sections != value) {
			sections = value;
		
			metricArrays.clear();
		}
	}
	
	private ArrayList<Object> createSection() {
		ArrayList<Object> newSection = new ArrayList<Object>();
		sections.add(newSection);
		metricArrays.clear();
		return newSection;
	}

	private void addSection(ArrayList<Object> section) {
		sections.add(section);
		metricArrays.clear();
	}

	/**
	 * Gives null for an entry that is not a list; an index out of range throws.
	 */
	private ArrayList<Object> sectionAtIndex(int index) {
		Object o = sections.get(index);
		if(o instanceof ArrayList) {
			return (ArrayList<Object>)o;
		} else {
			return null;
		}
	}
	
	private void addObjectToSectionAtIndex(Object object, int index) {
		ArrayList<Object> section = sectionAtIndex(index);
		
		if(section != null) {
			section.add(object);
			metricArrays.clear();
		}
	}
	
	private void addObjectToSection(Object object, ArrayList<Object> section) {
		// Found by identity: sections with equal contents, such as two empty ones, are not the same.
		int index = -1;
		for(int s = 0;s < sections.size() && index < 0;s++) {
			if(sections.get(s) == section) {
				index = s;
			}
		}
		
		// An object whose section is not in sections is dropped.
		if(index >= 0) {
			addObjectToSectionAtIndex(object, index);
		}
	}
	
	/**
	 * Does nothing when there are no items or the focus is already the first item (compared by
	 * identity); otherwise it moves the focus, rebuilds, and posts viewDidAppear for the newly
	 * shown item.
	 */
	public void prev() {
		if(sortManager.itemCount == 0) {
			return;
		}
		
		if(sortManager.focusItem != sortManager.firstItem) {
			sortManager.prevItemFromFocusItem();
			setupView();
			reload();
			resolveTitle();
			super.resolveControls(true);
			
			OQLog.logInfo("Raise event: viewDidAppear - uid = '%s'", uid);
		    postViewDidAppearAction();
		}
	}
	
	/**
	 * Mirrors prev, stopping at the last item.
	 */
	public void next() {
		
		if(sortManager.itemCount == 0) {
			return;
		}
		
		if(sortManager.focusItem != sortManager.lastItem) { 
			sortManager.nextItemFromFocusItem();	
			setupView();
			reload();
			resolveTitle();
			super.resolveControls(true);
			
			OQLog.logInfo("Raise event: viewDidAppear - uid = '%s'", uid);
	        postViewDidAppearAction();
		}
	}

	/**
	 * hasPrev and hasNext give false when there are no items, and otherwise compare the focus with
	 * the end item by identity.
	 */
	public boolean hasPrev() {
		if(sortManager.itemCount == 0) {
			return false;
		} else {
			return (sortManager.focusItem != sortManager.firstItem);		
		}
	}
	
	public boolean hasNext() {
		if(sortManager.itemCount == 0) {
			return false;
		} else {
			return (sortManager.focusItem != sortManager.lastItem);		
		}
	}
	
	@Override
	public void applyProperties(Hashtable<String, Object> propertiesHashtable) {
		super.applyProperties(propertiesHashtable);
		
		boolean updateView;
		boolean updateSortManager;
		
		updateView = updateSortManager = false;
		
		if(propertiesHashtable.containsKey("minLabelWidth")
				|| propertiesHashtable.containsKey("maxLabelWidth")
				|| propertiesHashtable.containsKey("styleId") 
				|| propertiesHashtable.containsKey("itemStyleId")
				|| propertiesHashtable.containsKey("alternatingItemStyleId")
				|| propertiesHashtable.containsKey("labelStyleId")				
				|| propertiesHashtable.containsKey("valueStyleId")				
				|| propertiesHashtable.containsKey("badgeStyleId")				
				|| propertiesHashtable.containsKey("backgroundStyleId")) {
			
			updateView = true;
		}
		
		if(propertiesHashtable.containsKey("dataSource")
				|| propertiesHashtable.containsKey("dataSourceId")
				|| propertiesHashtable.containsKey("dataSourceKeyPath")
				|| propertiesHashtable.containsKey("layoutId")
				|| propertiesHashtable.containsKey("layoutHeight")
				|| propertiesHashtable.containsKey("groups")
				|| propertiesHashtable.containsKey("attachGroups")
				|| propertiesHashtable.containsKey("filterType")
				|| propertiesHashtable.containsKey("autoDisplay")) {

			updateSortManager = true;
			
		}
		
		if(updateSortManager) {
			showActivityIndicatorIfNeeded();
			
			setupSortManager();
			setupView();
		}
		
		if(updateSortManager || updateView) {
			reload();
			resolveTitle();
		}
	}	
	
}
