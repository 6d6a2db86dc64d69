/*
 * Hosts one tab's stack of view controllers in a child fragment manager. replaceFragment places
 * the root without a back stack entry and pushes later fragments with their uid as the entry name;
 * popFragment and popToRootFragment unwind by one, to the root, or to a named entry. On the first
 * onActivityCreated it asks OQMainActivity to set up the tab for its own tag, then reports every
 * back stack change to that activity.
 */
package controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import platform.OQLog;
import platform.OQUtil;

public class OQTabContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
	public OQTabContainerFragment() {
		// Empty constructor required for fragment manager to reinstantiate.
		OQLog.logInfo("Constructing tab container fragment");
	}
	
	/**
	 * Read from the "uid" argument in onCreateView; popFragment(uid) treats it as the root, which
	 * never has its own back stack entry.
	 */
	public String rootUid;
	/**
	 * Ensures setupTab and listener registration happen only once, even if onActivityCreated runs
	 * again on the same instance.
	 */
	public boolean isViewInited;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootUid = getArguments().getString("uid");
		return inflater.inflate( OQUtil.resourceIdFromName("tab_container_fragment","layout") , null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Set up the tab only once.
		if (!isViewInited) {
			OQMainActivity activity = (OQMainActivity)getActivity();
			activity.setupTab(getTag(), this);
			isViewInited = true;
			getChildFragmentManager().addOnBackStackChangedListener(this);
		}
	}
	
	/**
	 * Every fragment uses the tag "viewController", so viewController() always finds the current
	 * one. Only a push adds slide animations and a back stack entry, and
	 * executePendingTransactions applies the change before returning.
	 */
	public void replaceFragment(Fragment fragment, boolean isPush) {
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		if (isPush) {
			fragmentTransaction.setCustomAnimations(OQUtil.resourceIdFromName("slide_in_left", "anim"),
													OQUtil.resourceIdFromName("slide_out_left", "anim"),
													OQUtil.resourceIdFromName("slide_in_right", "anim"),
													OQUtil.resourceIdFromName("slide_out_right", "anim"));

			// Only OQViewController instances give the back stack entry a name (their uid)
			String uid = null;
			if (fragment instanceof OQViewController)  {
				uid = ((OQViewController)fragment).uid;
			}
			fragmentTransaction.addToBackStack(uid);	
		}
		fragmentTransaction.replace(OQUtil.resourceIdFromName("tab_container_framelayout", "id"),
										 fragment, "viewController"); // Each tab has only one current viewController
		fragmentTransaction.commit();
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void popToRootFragment() {
		// Popping with a null name and INCLUSIVE removes every entry, leaving the root fragment
		// that was placed without one.
		getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Returns false at the root, where there is no entry left to pop.
	 */
	public boolean popFragment() {
		boolean isPopped = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			isPopped = true;
			getChildFragmentManager().popBackStack();
		}
		return isPopped;
	}
	
	public boolean popFragment(String uid) {
		if (OQUtil.stringIsEmpty(uid))  {
			OQLog.logWarning("Attempt to pop to empty tag");
			return false;
		}
		if (uid.equals(rootUid))  {
			popToRootFragment();
			return true;
		}
		// Pushed fragments that are not OQViewController have null entry names, so they can never
		// match here.
		int entryCount = getChildFragmentManager().getBackStackEntryCount();
		boolean hasTag = false;
		for (int i = 0; i < entryCount; ++i) {
			String entryName = getChildFragmentManager().getBackStackEntryAt(i).getName();
			if (uid.equals(entryName)) {
				hasTag = true;
				break;
			}
		}
		
		if (!hasTag)
			return false;
		
		// Flag 0 pops only the entries above the named one, leaving that controller current.
		getChildFragmentManager().popBackStack(uid, 0);
		return true;
	}
	public int stackDepth()  {
		return getChildFragmentManager().getBackStackEntryCount();
	}
	
	public OQViewController viewController() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag("viewController");
		if (fragment == null || !(fragment instanceof OQViewController))
			return null;
		
		return (OQViewController)fragment;
	}
	
	public void onBackStackChanged() {
		OQMainActivity activity = (OQMainActivity)getActivity();
		activity.onFragmentChanged();
	}
}
