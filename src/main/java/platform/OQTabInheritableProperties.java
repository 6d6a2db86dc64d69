package platform;

import java.util.ArrayList;

/**
 * The properties a tab bar passes down to the view controllers of its tabs
 * (OQTabBarController.passDownInheritableTabProperties).
 */
public interface OQTabInheritableProperties {
	String getTitleBarStyleId();

	String getToolBarStyleId();

	String getSearchStyleId();

	int getSearchBarType();

	OQConfiguredAction getSearchAction();

	ArrayList<OQConfiguredAction> getActions();

	ArrayList<OQConfiguredAction> getCenterTitleActions();

	boolean getCenterTitleMomentary();

	OQConfiguredAction getCenterTitleTapAction();

	ArrayList<OQConfiguredAction> getLeftTitleActions();

	boolean getLeftTitleMomentary();

	ArrayList<OQConfiguredAction> getRightTitleActions();

	boolean getRightTitleMomentary();

	OQConfiguredAction getShakeAction();

	String getBannerContentTemplate();

	boolean getBannerContentIsUrl();

	boolean getBannerOnBottom();

	String getBannerTransition();
}
