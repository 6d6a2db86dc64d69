/*
 * Lists the visible tabs of a configuration as rows, and pushes the matching child controller onto
 * the main activity when a row is tapped. On onStart, setupViewControllers walks the configured
 * tabs in order, skips hidden ones and the favorites controller id, and fills viewControllers and
 * visibleTabs in lockstep, so one row position indexes both. The adapter wraps visibleTabs, the
 * list that gets filled. Style and data property changes are only logged.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQTabDefinition;
import platform.OQUtil;

public class OQListTabController extends OQViewController implements AdapterView.OnItemClickListener {

	public ArrayList<OQTabDefinition> tabs;
	/**
	 * tabIds keeps each visible controller id in order; tabsById keeps the last tab seen for each
	 * id.
	 */
	public ArrayList<String> tabIds;
	public Hashtable<String, OQTabDefinition> tabsById;
	public Hashtable<String, String> badgesById;

	public String styleId;
	public String itemStyleId;
	public String badgeStyleId;
	public String backgroundStyleId;
	
	public boolean showTabNames;
	public boolean showTabImages;
	public boolean shrinkImagesToStandardSize;
	/**
	 * When true, resolveControls and resolveSearchBar return without calling the superclass.
	 */
	public boolean suppressInheritableDefaultsForSelf;	
	public boolean passDownInheritableDefaults;

	/**
	 * Kept parallel to visibleTabs; an entry is null when the controller could not be created.
	 */
	public ArrayList<Fragment> viewControllers;
    public ArrayList<OQTabDefinition> visibleTabs;

	/**
	 * The -1 resource ids are unused because getView delegates all row building to OQUtil.
	 */
	private class MyAdapter extends ArrayAdapter<OQTabDefinition> {
	    
	    public MyAdapter(Context context, ArrayList<OQTabDefinition> objects) {
	        super(context, -1, -1, objects);
	    }
	    
	    @Override
	    public View getView(int position, View convertView,
	    		ViewGroup parent) {
	        OQTabDefinition tabDef = super.getItem(position);
	        
	        return OQUtil.oqHardwireListTabControllerGetView(tabDef, position, convertView, parent);
	    }
	}
	
	
	public OQListTabController() {
		super();

		tabs = new ArrayList<OQTabDefinition>();
		tabIds = new ArrayList<String>();
		tabsById = new Hashtable<String, OQTabDefinition>();
		badgesById = new Hashtable<String, String>();
		
		showTabNames = true;
		showTabImages = true;
		shrinkImagesToStandardSize = true;
		
		visibleTabs = new ArrayList<OQTabDefinition>();
		viewControllers = new ArrayList<Fragment>();

		styleId = "list_default";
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
		
        // The adapter holds the visibleTabs list itself, which setupViewControllers fills in
        // place.
        listView.setAdapter(new MyAdapter(context, visibleTabs));
      
        listView.setOnItemClickListener(this);
        
        OQUtil.oqHardwireListTabControllerOnCreateView(listView);
        
        return super.standardContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Valid because viewControllers and visibleTabs grow together; a null entry is passed to
		// pushController as it is.
		Fragment fragment = viewControllers.get(position);
		((OQMainActivity)getActivity()).pushController(fragment);
	}
	
	/**
	 * Builds only while viewControllers is empty, so once any tab has been added, later starts
	 * keep the existing list. Example: with three tabs where the middle one is hidden, two rows
	 * result.
	 */
	private void setupViewControllers() {
		
		if(viewControllers.size() == 0) {

			
			int tabCount = tabs.size();
			OQTabDefinition tabDef;
			for(int i = 0;i < tabCount;i++) {
				tabDef = tabs.get(i);
				
				// Visibility is judged against this controller's own item and field context.
				if(!tabDef.isVisibleForItem(this.itemContext(), this.fieldContext())) {
				} else if(tabDef.controllerId.equals("listcontroller_favorites_lv")) {
				} else {
					if(tabDef.name == null) {
						// The fallback name uses the index in tabs, not the row position, so an
						// unnamed third tab becomes "Tab 2" even when an earlier tab is hidden.
						tabDef.name = "Tab " + i;
					}
					if(tabDef.image == null) {
						tabDef.image = "";
					}
					
					Fragment fragment = OQApp.controllerManager().controllerFromDefinition(tabDef.controllerId);
					
					if(fragment == null) {
					    OQLog.logNotYetImplemented("Creation of placeholder controller");
					}
					
					viewControllers.add(fragment);
					visibleTabs.add(tabDef);
					
					tabIds.add(tabDef.controllerId);
					tabsById.put(tabDef.controllerId, tabDef);
					String title = tabDef.name;

					if(passDownInheritableDefaults
							&& fragment instanceof OQViewController) {

						OQLog.logNotYetImplemented("Pass down inheritable defaults");					}
					
				}
			}

		}
	}
	
	@Override
	public void resolveControls(boolean createIfMissing) {
		if(suppressInheritableDefaultsForSelf) {
			return;
		}
		super.resolveControls(createIfMissing);
	}
	
	@Override
	protected void resolveSearchBar() {
		if(suppressInheritableDefaultsForSelf) {
			return;
		}

		super.resolveSearchBar();
	}
	
	@Override
	public void onStart() {
		setupViewControllers();
		
		super.onStart();
	}		
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Recognised style and data keys are only logged; the tab list and styles stay as first built.
	 */
	@Override
	public void applyProperties(Hashtable<String, Object> propertiesHashtable) {
		super.applyProperties(propertiesHashtable);
		
		if(propertiesHashtable.containsKey("styleId")
				|| propertiesHashtable.containsKey("itemStyleId")
				|| propertiesHashtable.containsKey("badgeStyleId")
				|| propertiesHashtable.containsKey("showTabImages")	
				|| propertiesHashtable.containsKey("showTabNames")
				|| propertiesHashtable.containsKey("backgroundStyleId")) {
			OQLog.logNotYetImplemented("Style changes");		
		}

		if(propertiesHashtable.containsKey("dataSource")
				|| propertiesHashtable.containsKey("dataSourceId")
				|| propertiesHashtable.containsKey("dataSourceKeyPath")
				|| propertiesHashtable.containsKey("tabs")) {
			OQLog.logNotYetImplemented("Data changes");
		}
	}	
}
