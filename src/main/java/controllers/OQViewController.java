package controllers;

import static platform.OQApp.actionManager;
import static platform.OQApp.dataStore;
import static platform.OQApp.macroManager;
import static platform.OQApp.mainActivity;
import static platform.OQApp.resourceManager;
import static platform.OQLog.logException;
import static platform.OQUtil.hasValueForKeyPath;
import static platform.OQUtil.localizedString;
import static platform.OQUtil.oqHardwireActionAllowed;
import static platform.OQUtil.oqHardwireAdBannerTapped;
import static platform.OQUtil.oqHardwireBarColor;
import static platform.OQUtil.oqHardwireFocusDataSourceValue;
import static platform.OQUtil.oqHardwireStandardContentView;
import static platform.OQUtil.oqHardwireStandardContentViewAdBanners;
import static platform.OQUtil.oqHardwireToolBarButton;
import static platform.OQUtil.resourceIdFromName;
import static platform.OQUtil.stringIsEmpty;
import static platform.OQUtil.valueForKeyPath;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dataType.OQDataTypeImageHelper;
import dataType.OQDataTypeImageHelper.ImageTransition;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataSourceDefinition;
import platform.OQDataStore;
import platform.OQDataStore.OQDataSource;
import platform.OQLog;
import platform.OQPoint;
import platform.OQRect;
import platform.OQResourceManager;
import platform.OQStyle;
import platform.OQTabInheritableProperties;
import platform.OQUtil;

import views.OQContentView;
import views.OQImageView;
import views.OQImageView.OQTapImageViewDelegate;

/**
 * OQViewController is the base 'view controller', implemented as a Fragment.
 * OQViewController objects may consist of data sources, data widgets, and
 * action buttons.
 */
public class OQViewController extends Fragment implements
    OQDataStore.OQDataBind, OQTabInheritableProperties, OnClickListener,
    OQTapImageViewDelegate {

    /**
     * ImageTransitionMode defines when an image transition is animated.
     */
    public enum ImageTransitionMode {
        /**
         * onResume never animates an image in this mode.
         */
        animateWithController,
        /**
         * onResume animates the image on every resume.
         */
        animateAlways,
        /**
         * onResume animates the image on the first resume that finds its view, then sets the
         * matching AnimatedOnce flag.
         */
        animateOnce
    };

    public static final String kOQForeImageViewTag =
        "foregroundImage";
    public static final String kOQBackImageViewTag =
        "backgroundImage";
    public static final String kOQTitleCenterImageViewTag =
        "centerImage";

    public static final ImageTransitionMode DEFAULT_IMAGE_TRANSITION_MODE =
        ImageTransitionMode.animateWithController;

    public static final int kSearchBarTypeNone = 0;
    public static final int kSearchBarTypeNormal = 1;
    public static final int kSearchBarTypeTitleBar = 2;
    /**
     * These ids and orders lie above every band used for title and toolbar items.
     */
    public static final int kSettingsMenuId = 10000;
    public static final int kSettingsMenuOrder = 10000;
    public static final int kLegalNoticesMenuId = 11000;
    public static final int kLegalNoticesMenuOrder = 11000;
    public static final int kToolBarButtonDim = 88;
    public static final int kToolBarButtonInset = 16;

    public String uid;
    public String title;
    public ProgressDialog activityIndicator;
    public String activityMessage;
    /**
     * This is passed with dataSourceId when resolvedDataSource looks the source up in the data
     * store.
     */
    public String dataSourceShareKey = "shared";
    public String dataSourceId;
    public String dataSourceKeyPath;
    public Object dataSource;
    public String itemIdKeyPath;
    public String tag;
    protected Bundle customState;
    public String controlStyleId;
    public String backgroundImageUrl;
    public boolean backgroundImageAnimatedOnce;
    public ImageTransition backgroundImageTransition;
    public double backgroundImageTransitionDuration = 0.4;
    public String oldBackgroundImageUrl;
    public ImageTransitionMode backgroundImageTransitionMode =
        ImageTransitionMode.animateWithController;
    public boolean backgroundImageHidden;
    public OQStyle backgroundImageStyle;
    public String backgroundImageStyleId;
    public String foregroundImageUrl;
    public String oldForegroundImageUrl;
    public boolean foregroundImageHidden;
    public boolean foregroundImageAnimatedOnce;
    public ImageTransition foregroundImageTransition;
    public double foregroundImageTransitionDuration = 0.4;
    public ImageTransitionMode foregroundImageTransitionMode =
        ImageTransitionMode.animateWithController;
    public OQStyle foregroundImageStyle;
    public String foregroundImageStyleId;
    public ArrayList<OQConfiguredAction> foregroundImageActions;
    public boolean foregroundImageActionShowImages;
    public boolean foregroundImageActionShowNames;
    public boolean foregroundImageActionShowPaths;
    public String foregroundImageActionStyleId;
    public ArrayList<ArrayList<OQPoint>> foregroundImagePathArrays;
    public OQConfiguredAction foregroundImageSingleTapAction;
    public OQConfiguredAction foregroundImageDoubleTapAction;
    public OQConfiguredAction foregroundImageTwoFingerTapAction;
    public boolean foregroundImageSuppressBackTaps;
    public int orientationPortrait = -1;
    public int orientationPortraitUpsideDown = -1;
    public int orientationLandscapeRight = -1;
    public int orientationLandscapeLeft = -1;
    public boolean fadeOnRotate = true;
    public String titleTemplate;
    public boolean displaySearchBar = true;
    public int searchBarType = kSearchBarTypeNone;
    public String searchText;
    public OQConfiguredAction searchAction;
    public String searchStyleId;
    public OQConfiguredAction shakeAction;
    public String titleBarStyleId;
    public String toolBarStyleId;
    public String popoverStyleId;
    public String popoverMenuStyleId;
    public boolean modal;
    public double lifetimeVisible;
    public Date viewCreated;
    public Date viewLastAppeared;
    public OQConfiguredAction viewDidAppearAction;

    /**
     * actions is a list of OQConfiguredAction objects to configure the
     * default action/button list for a particular controller.  These default
     * actions may be run in the context of the focus record for that
     * controller's selected data source.
     */
    public ArrayList<OQConfiguredAction> actions = new ArrayList<OQConfiguredAction>();
    public boolean navBarNeedsDeploy = true;
    public boolean toolBarNeedsDeploy = true;
    public ArrayList<OQConfiguredAction> visibleActions;

    /**
     * centerTitleActions is a list of OQConfiguredAction objects to
     * configure the center title/button list for a particular controller.
     */
    public ArrayList<OQConfiguredAction> centerTitleActions = new ArrayList<OQConfiguredAction>();

    /**
     * visibleCenterTitleActions is a list of OQConfiguredAction objects
     * visible to the current user.
     */
    public ArrayList<OQConfiguredAction> visibleCenterTitleActions;

    public boolean centerTitle;

    public boolean centerTitleMomentary = true;

    /**
     * centerTitleSelectedIndex indicates which action to use as the 'current'
     * which provides both the display value as well as the currently invoked
     * action.
     */
    public int centerTitleSelectedIndex;

    public OQConfiguredAction centerTitleTapAction;

    /**
     * leftTitleActions is a list of OQConfiguredAction objects to configure
     * the left title/button list for a particular controller.
     */
    public ArrayList<OQConfiguredAction> leftTitleActions = new ArrayList<OQConfiguredAction>();

    /**
     * visibleLeftTitleActions is a list of OQConfiguredAction objects
     * visible to the current user.
     */
    public ArrayList<OQConfiguredAction> visibleLeftTitleActions;

    public boolean leftTitle;

    public boolean leftTitleMomentary = true;

    /**
     * leftTitleSelectedIndex indicates which action to use as the 'current'
     * which provides both the display value as well as the currently invoked
     * action.
     */
    public int leftTitleSelectedIndex;

    /**
     * rightTitleActions is a list of OQConfiguredAction objects to
     * configure the right title/button list for a particular controller.
     */
    public ArrayList<OQConfiguredAction> rightTitleActions =
        new ArrayList<OQConfiguredAction>();

    /**
     * visibleRightTitleActions is a list of OQConfiguredAction objects
     * visible to the current user.
     */
    public ArrayList<OQConfiguredAction> visibleRightTitleActions;

    public boolean rightTitle;

    public boolean rightTitleMomentary = true;

    /**
     * rightTitleSelectedIndex indicates which action to use as the 'current'
     * which provides both the display value as well as the currently invoked
     * action.
     */
    public int rightTitleSelectedIndex;

    /**
     * bannerContentTemplate holds the banner content (or its URL).
     */
    public String bannerContentTemplate;

    /**
     * bannerContentIsUrl indicates whether the contents specified by
     * bannerContentTemplate is a literal URL or not.
     */
    public boolean bannerContentIsUrl = true;

    public String bannerTransition;

    /**
     * bannerOnBottom indicates where to display a banner view.
     */
    public boolean bannerOnBottom = true;

    public Hashtable<String, String> tags = new Hashtable<String, String>();
    public Hashtable<String, Object> platformOrientationOverrides = new Hashtable<String, Object>();
    public Hashtable<String, Object> baseOverrides = new Hashtable<String, Object>();
    public Hashtable<String, Object> userDict = new Hashtable<String, Object>();

    /**
     * setUid sets the unique id of this controller.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * refreshTitle refreshes the top title of this OQViewController.
     */
    public void refreshTitle() {
        ((OQMainActivity) getActivity()).refreshTitle();
    }

    /**
     * setTopTitle sets the top title of this OQViewController.
     */
    public void setTopTitle() {
        // A non-empty titleTemplate wins and is resolved against the item context. When both it
        // and title are empty, the activity title is left unchanged.
        if (!stringIsEmpty(titleTemplate)) {
            getActivity().setTitle(
                macroManager().resolveMacro(
                    titleTemplate,
                    itemContext(),
                    fieldContext()
                )
            );
        } else if (!stringIsEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    /*
     * OQDataBind
     */

    /**
     * setDataSource method is an implementation of OQDataBind.setDataSource
     */
    @Override
    public void setDataSource(Object source) {
        dataSource = source;
    }

    /**
     * getDataSource method is an implementation of OQDataBind.getDataSource
     */
    @Override
    public Object getDataSource() {
        return dataSource;
    }

    /**
     * setDataSourceId method is an implementation of OQDataBind.setDataSourceId
     */
    @Override
    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * getDataSourceId method is an implementation of OQDataBind.getDataSourceId
     */
    @Override
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * setDataSourceShareKey method is an implementation of
     * OQDataBind.setDataSourceShareKey
     */
    @Override
    public void setDataSourceShareKey(String key) {
        dataSourceShareKey = key;
    }

    /**
     * getDataSourceShareKey method is an implementation of
     * OQDataBind.getDataSourceShareKey
     */
    @Override
    public String getDataSourceShareKey() {
        return dataSourceShareKey;
    }

    /**
     * setDataSourceKeyPath method is an implementation of
     * OQDataBind.setDataSourceKeyPath
     */
    @Override
    public void setDataSourceKeyPath(String keyPath) {
        dataSourceKeyPath = keyPath;
    }

    /**
     * getDataSourceKeyPath method is an implementation of
     * OQDataBind.getDataSourceKeyPath
     */
    @Override
    public String getDataSourceKeyPath() {
        return dataSourceKeyPath;
    }

    /**
     * getResolvedDataSource method is an implementation of
     * OQDataBind.getResolvedDataSource
     */
    @Override
    public Object getResolvedDataSource() {
        return resolvedDataSource();
    }

    /**
     * getFocusDataSource method is an implementation of
     * OQDataBind.getFocusDataSource
     */
    @Override
    public Object getFocusDataSource() {
        return focusDataSource();
    }

    /**
     * getListContext method is an implementation of OQDataBind.getListContext
     */
    @Override
    public Object getListContext() {
        return listContext();
    }

    /**
     * getItemContext method is an implementation of OQDataBind.getItemContext
     */
    @Override
    public Object getItemContext() {
        return itemContext();
    }

    /**
     * getFieldContext method is an implementation of OQDataBind.getFieldContext
     */
    @Override
    public String getFieldContext() {
        return fieldContext();
    }

    /**
     * setItemIdKeyPath method is an implementation of
     * OQDataBind.setItemIdKeyPath
     */
    @Override
    public void setItemIdKeyPath(String idKeyPath) {
        itemIdKeyPath = idKeyPath;
    }

    /**
     * getItemIdKeyPath method is an implementation of
     * OQDataBind.getItemIdKeyPath
     */
    @Override
    public String getItemIdKeyPath() {
        return itemIdKeyPath;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        OQLog.logInfo(
            "%s.onAttach - uid: %s", getClass().getSimpleName(), uid
        );
    }

    /**
     * getTitleBarStyleId method is an implementation of
     * OQTabInheritableProperties.getTitleBarStyleId
     */
    @Override
    public String getTitleBarStyleId() {
        return titleBarStyleId;
    }

    /**
     * getToolBarStyleId method is an implementation of
     * OQTabInheritableProperties.getToolBarStyleId
     */
    @Override
    public String getToolBarStyleId() {
        return toolBarStyleId;
    }

    /**
     * getSearchStyleId method is an implementation of
     * OQTabInheritableProperties.getSearchStyleId
     */
    @Override
    public String getSearchStyleId() {
        return searchStyleId;
    }

    /**
     * getSearchBarType method is an implementation of
     * OQTabInheritableProperties.getSearchBarType
     */
    @Override
    public int getSearchBarType() {
        return searchBarType;
    }

    /**
     * getSearchAction method is an implementation of
     * OQTabInheritableProperties.getSearchAction
     */
    @Override
    public OQConfiguredAction getSearchAction() {
        return searchAction;
    }

    /**
     * getActions method is an implementation of
     * OQTabInheritableProperties.getActions
     */
    @Override
    public ArrayList<OQConfiguredAction> getActions() {
        return actions;
    }

    /**
     * getCenterTitleActions method is an implementation of
     * OQTabInheritableProperties.getCenterTitleActions
     */
    @Override
    public ArrayList<OQConfiguredAction> getCenterTitleActions() {
        return centerTitleActions;
    }

    /**
     * getCenterTitleMomentary method is an implementation of
     * OQTabInheritableProperties.getCenterTitleMomentary
     */
    @Override
    public boolean getCenterTitleMomentary() {
        return centerTitleMomentary;
    }

    /**
     * getCenterTitleTapAction method is an implementation of
     * OQTabInheritableProperties.getCenterTitleTapAction
     */
    @Override
    public OQConfiguredAction getCenterTitleTapAction() {
        return centerTitleTapAction;
    }

    /**
     * getLeftTitleActions method is an implementation of
     * OQTabInheritableProperties.getLeftTitleActions
     */
    @Override
    public ArrayList<OQConfiguredAction> getLeftTitleActions() {
        return leftTitleActions;
    }

    /**
     * getLeftTitleMomentary method is an implementation of
     * OQTabInheritableProperties.getLeftTitleMomentary
     */
    @Override
    public boolean getLeftTitleMomentary() {
        return leftTitleMomentary;
    }

    /**
     * getRightTitleActions method is an implementation of
     * OQTabInheritableProperties.getRightTitleActions
     */
    @Override
    public ArrayList<OQConfiguredAction> getRightTitleActions() {
        return rightTitleActions;
    }

    /**
     * getRightTitleMomentary method is an implementation of
     * OQTabInheritableProperties.getRightTitleMomentary
     */
    @Override
    public boolean getRightTitleMomentary() {
        return rightTitleMomentary;
    }

    /**
     * getShakeAction method is an implementation of
     * OQTabInheritableProperties.getShakeAction
     */
    @Override
    public OQConfiguredAction getShakeAction() {
        return shakeAction;
    }

    /**
     * getBannerContentTemplate method is an implementation of
     * OQTabInheritableProperties.getBannerContentTemplate
     */
    @Override
    public String getBannerContentTemplate() {
        return bannerContentTemplate;
    }

    /**
     * getBannerContentIsUrl method is an implementation of
     * OQTabInheritableProperties.getBannerContentIsUrl
     */
    @Override
    public boolean getBannerContentIsUrl() {
        return bannerContentIsUrl;
    }

    /**
     * getBannerOnBottom method is an implementation of
     * OQTabInheritableProperties.getBannerOnBottom
     */
    @Override
    public boolean getBannerOnBottom() {
        return bannerOnBottom;
    }

    /**
     * getBannerTransition method is an implementation of
     * OQTabInheritableProperties.getBannerTransition
     */
    @Override
    public String getBannerTransition() {
        return bannerTransition;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OQLog.logInfo(
            "%s.onCreate - uid: %s", getClass().getSimpleName(), uid
        );
    }

    /**
     * Menu and view ids are split into bands. Modal buttons use 110 and 120, left title actions
     * 1000 to 1999, center 2000 to 2999, right 3000 to 3999 and toolbar items 4000 to 4099. The
     * band tells invokeTitleBarAction and onClick which list to index.
     */
    public static final int kModalGroupId = 100;
    public static final int kModalDoneButton = 110;
    public static final int kModalCancelButton = 120;
    public static final int kLeftTitleIdBase = 1000;
    public static final int kCenterTitleIdBase = 2000;
    public static final int kRightTitleIdBase = 3000;
    public static final int kToolBarIdBase = 4000;
    public static final int kToolBarIdEnd = 4100;

    public boolean addDoneButton = false;
    public boolean addCancelButton = false;

    /**
     * standardContentView method wraps a view in the standard content layout
     * of a controller.
     * @param view the controller's main view
     * @return the layout (tagged "content") holding an OQContentView around
     *         the given view
     */
    public RelativeLayout standardContentView(final View view) {
        // Main Layout
        RelativeLayout mainLayout = new RelativeLayout(getActivity());
        // view(), mainView() and contentView() find these two views by their tags, "content" and
        // "contentView".
        mainLayout.setTag("content");
        oqHardwireStandardContentView(mainLayout, view);

        OQContentView contentView = new OQContentView(getActivity());
        contentView.setTag("contentView");
        contentView.setMainView(view);

        mainLayout.addView(contentView);
        // Banners are added after the content view, so they come later in the layout's child
        // order.
        oqHardwireStandardContentViewAdBanners(mainLayout);

        return mainLayout;
    }

    /**
     * view method retrieves the layout built by standardContentView.
     * @return the view tagged "content", or null
     */
    public View view() {
        // This answers null when the activity's content view is not found, and also when no view
        // is tagged "content".
        View answer =
            getActivity().findViewById(android.R.id.content);
        if (answer != null) {
            answer = answer.findViewWithTag("content");
        }

        return answer;
    }

    /**
     * mainView method answers the main view held by the OQContentView tagged
     * "contentView".
     * @return the main view, or null
     */
    public View mainView() {

        Activity activity = getActivity();

        if (activity == null) {
            OQLog.logCritical("Unable to retrieve current activity");
            return null;
        }

        View layout =
            activity.findViewById(android.R.id.content).findViewWithTag(
                "contentView");

        if (layout instanceof OQContentView) {
            return ((OQContentView) layout).mainView;
        }

        return null;
    }

    /**
     * @return the OQContentView tagged "contentView", or null
     */
    public OQContentView contentView() {
        View layout =
            getActivity().findViewById(android.R.id.content).findViewWithTag(
                "contentView");
        if (layout instanceof OQContentView) {
            return (OQContentView) layout;
        }

        return null;
    }

    /**
     * willLoadView is called before the view is loaded.
     */
    public void willLoadView() {
        // FIXME Platform/orientation overrides
        OQLog.logNotYetImplemented("Platform/orientation overrides");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OQLog.logInfo(
            "%s.onActivityCreated - uid: %s", getClass().getSimpleName(),
            uid
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        OQLog.logInfo(
            "%s.onStart - uid: %s", getClass().getSimpleName(), uid
        );

        // customState is filled in onStop and consumed once here. It lives only in this object, so
        // it covers stop/start of the same instance, not saved instance state.
        if (customState != null) {
            onRestoreCustomState(customState);
            customState = null; // dispose
        }

        // Styles are applied before the controls are marked for redeploy, so the rebuilt menu and
        // toolbar use the current bar color.
        applyStyles();
        resolveControls(true);
    };

    @Override
    public void onResume() {
        super.onResume();

        OQLog.logInfo("%s.onResume - uid: %s", getClass().getSimpleName(), uid);

        OQLog.logInfo("Raise event: viewDidAppear - uid = '%s'", uid);

        postViewDidAppearAction();

        // Background
        if (backgroundImageTransitionMode == ImageTransitionMode.animateOnce ? !backgroundImageAnimatedOnce
            : backgroundImageTransitionMode == ImageTransitionMode.animateAlways) {
            if (backgroundImageTransition != ImageTransition.none) {
                if (!stringIsEmpty(backgroundImageUrl)) {
                    OQImageView iv =
                        (OQImageView) view().findViewWithTag("backgroundImage");
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                        iv.animateInFrame(
                            getBackgroundRect(),
                            true,
                            backgroundImageTransition,
                            backgroundImageTransitionDuration
                        );
                        // Set only after the view was found and animated. A resume without the
                        // image view will try again next time.
                        backgroundImageAnimatedOnce = true;
                    }
                }
            }
        }

        // Foreground
        OQImageView iv =
            (OQImageView) view().findViewWithTag("foregroundImage");
        if (iv != null) {
            OQRect r = getForegroundRect();
            // A mode of animateOnce animates only until the first success. Any other mode animates
            // only when it is animateAlways, so animateWithController never animates here. The
            // same test guards the background image above.
            if (foregroundImageTransitionMode == ImageTransitionMode.animateOnce ? !foregroundImageAnimatedOnce
                : foregroundImageTransitionMode == ImageTransitionMode.animateAlways) {
                if (foregroundImageTransition != ImageTransition.none) {
                    if (!stringIsEmpty(foregroundImageUrl)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.animateInFrame(
                                r,
                                true,
                                foregroundImageTransition,
                                foregroundImageTransitionDuration
                            );
                            foregroundImageAnimatedOnce = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        OQLog.logInfo(
            "%s.onConfigurationChanged - uid: %s",
            getClass().getSimpleName(), uid
        );
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        OQLog.logInfo(
            "%s.onSaveInstanceState - uid: %s", getClass().getSimpleName(),
            uid
        );
    }

    /**
     * onSaveCustomState is a simple place to persist temp form data between
     * activity stop/start.
     * @param state This bundle is ready to receive persisted values
     */
    public void onSaveCustomState(final Bundle state) {
        OQLog.logInfo(
            "%s.onSaveCustomState - uid: %s", getClass().getSimpleName(),
            uid
        );
    }

    /**
     * onRestoreCustomState is a simple place to resurrect temp form data
     * between activity stop/start.
     * @param state This bundle has been restored with persisted values
     */
    public void onRestoreCustomState(final Bundle state) {
        OQLog.logInfo(
            "%s.onRestoreCustomState - uid: %s",
            getClass().getSimpleName(), uid
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        OQLog.logInfo("%s.onPause - uid: %s", getClass().getSimpleName(), uid);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A fresh bundle is made on every stop, so only values saved by the latest
        // onSaveCustomState reach onRestoreCustomState.
        customState = new Bundle();
        onSaveCustomState(customState);

        OQLog.logInfo("%s.onStop - uid: %s", getClass().getSimpleName(), uid);
    }

    @Override
    public void onLowMemory() {

        OQLog.logWarning(
            "%s.onLowMemory - uid: %s", getClass().getSimpleName(), uid
        );

        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hide the soft keyboard if a view still has focus
        if (mainActivity() == null) {
            // Without a main activity there is no focused view to hide the keyboard for.
            return;
        }

        View v = mainActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm =
                (InputMethodManager) mainActivity()
                    .getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the focused view's window token before the view goes
            // away.
            imm.hideSoftInputFromWindow(
                v.getWindowToken(),
                0
            );
        }

        OQLog.logInfo(
            "%s.onDestroyView - uid: %s", getClass().getSimpleName(), uid
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        customState = null;

        OQLog.logInfo("%s.onDestroy - uid: %s", getClass().getSimpleName(), uid);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        OQLog.logInfo(
            "%s.onDetach - uid: %s", getClass().getSimpleName(), uid
        );
    }

    /**
     * resolvedDataSource method retrieves the specific data source object
     * associated with this OQViewController object.
     * @return selected data source instance
     */
    public Object resolvedDataSource() {
        // An explicitly set dataSource wins. Otherwise the source is looked up in the data store
        // by dataSourceId and dataSourceShareKey.
        Object ds = dataSource;
        if (ds == null) {
            ds = dataStore().getSource(dataSourceId, dataSourceShareKey);
        }

        // Side effect: an empty itemIdKeyPath is filled from the data source the first time it
        // resolves. After that the controller's own value sticks.
        if (ds != null && ds instanceof OQDataSource) {
            if (stringIsEmpty(itemIdKeyPath)) {
                itemIdKeyPath = ((OQDataSource) ds).getItemIdKeyPath();
            }
        }

        return ds;
    }

    /**
     * rootDataSource method is a simple wrapper of resolvedDataSource.
     * @return selected data source instance
     */
    public Object rootDataSource() {
        return resolvedDataSource();
    }

    /**
     * refreshDataSource reloads the data source associated with this
     * OQViewController object.
     */
    public void refreshDataSource() {
        Object objectDataSource = resolvedDataSource();
        if (objectDataSource != null
            && objectDataSource instanceof OQDataSource) {
            ((OQDataSource) objectDataSource).reload();
        }
    }

    /**
     * reloadAndRefreshDataSource is used to mark the associated data source as
     * needing reload.
     */
    public void reloadAndRefreshDataSource() {
        Object objectDataSource = resolvedDataSource();
        if (objectDataSource != null
            && objectDataSource instanceof OQDataSource) {
            OQDataSource datasource = (OQDataSource) objectDataSource;
            dataStore().markReloadForSource(
                datasource.getSourceId(),
                datasource.getShareKey()
            );
            Object newDataSource =
                dataStore().getSource(
                    datasource.getSourceId(),
                    datasource.getShareKey(),
                    null,
                    null,
                    null
                );
            // Only a controller holding an explicit dataSource can be switched to the new object,
            // and only when the definition asks to be recreated on reload. Store-resolved
            // controllers pick it up through resolvedDataSource.
            if ((dataSource != null) && (newDataSource != dataSource)) {
                OQDataSourceDefinition definition =
                    dataStore().getDefinition(datasource.getSourceId());
                if (definition != null && definition.recreateOnReload) {
                    dataSource = newDataSource;
                }
            }
            // The source is resolved again so the loading check sees the object chosen above.
            objectDataSource = resolvedDataSource();
            if (((OQDataSource) objectDataSource).isLoading()) {
                showActivityIndicator();
            }
        }
    }

    /**
     * focusDataSource method answers the appropriate data source object for this View
     * controller.  The primary business logic goes like this:
     *
     * - When none of the individual properties are set, we simply answer the
     * data source itself.
     *
     * - If either the value of dataSourceKeyPath #or# the
     * dataSource.rootKeyPath are set, we look up the value at
     * dataSourceKeyPath, or else at dataSource.rootKeyPath.
     *
     * @return selected data source instance (or the representative record
     *         data object).
     */
    public Object focusDataSource() {

        Object rds = resolvedDataSource();

        // A null result means the hardwired lookup did not consume the value;
        // fall back to the key path lookup below.
        Object val = oqHardwireFocusDataSourceValue(this, rds, dataSourceKeyPath);

        // A non-null hardwired value is used as is. Otherwise the key path lookup runs only when a
        // data source exists, and a null rds gives null.
        if ((rds != null) && (val == null)) {
            val = rds;
            String dpath = null;
            // dataSourceKeyPath takes precedence over the source's root key path. When neither is
            // set, the data source itself is the focus.
            if (!stringIsEmpty(dataSourceKeyPath)) {
                dpath = dataSourceKeyPath;
            } else if (rds instanceof OQDataSource) {
                dpath = ((OQDataSource) rds).getRootKeyPath();
            }

            if (dpath != null) {
                val = valueForKeyPath(rds, dpath, "Getting object value");
            }
        }

        return val;
    }

    /**
     * listContext method answers the appropriate 'list' object for this View
     * controller.
     * @return the focus data source if it is a list, otherwise null
     */
    public Object listContext() {
        Object rds = focusDataSource();
        // Only an ArrayList counts as a list. Any other value, including other List types, is
        // treated as an item by itemContext.
        if (rds != null && (rds instanceof ArrayList)) {
            return rds;
        } else {
            return null;
        }
    }

    /**
     * itemContext method answers the appropriate 'record' object for this View
     * controller.
     * @return the focus data source unless it is a list, otherwise null
     */
    public Object itemContext() {
        Object rds = focusDataSource();
        // listContext and itemContext never both answer non-null for the same focus value.
        if (rds != null && (rds instanceof ArrayList)) {
            rds = null;
        }
        return rds;
    }

    /**
     * fieldContext method answers the appropriate 'context fieldname' for this
     * View controller.
     * @return the field name, null by default
     */
    public String fieldContext() {
        return null;
    }

    /**
     * onCreateAnimation removes the default controller transition when the
     * main activity asks to suppress it.
     */
    @Override
    public Animation onCreateAnimation(
        final int transit,
        final boolean enter,
        final int nextAnim) {

        if (OQApp.activity() instanceof OQMainActivity) {
            if (((OQMainActivity) OQApp.activity()).suppressControllerAnimation) {
                // An anonymous Animation leaves the view unchanged, and a duration of 0 ends it at
                // once. This removes the transition without skipping the fragment change.
                Animation a = new Animation() {};
                a.setDuration(0);
                return a;
            } else {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * enableActivityIndicator creates a ProgressDialog instance in prep.
     */
    public void enableActivityIndicator(String msg) {
        // An empty message becomes the fixed text, but it only matters when a new dialog is
        // created.
        if (stringIsEmpty(msg)) {
            msg = "Please wait...";
        }
        // Only one dialog exists at a time. ProgressDialog.show creates and displays it at once,
        // indeterminate and not cancelable by the user.
        if (activityIndicator == null) {
            activityIndicator = ProgressDialog.show(
                getActivity(), null, msg, true);
            activityIndicator.setCancelable(false);
        }
    }

    /**
     * enableActivityIndicator creates a ProgressDialog instance in prep.
     */
    public void enableActivityIndicator() {
        enableActivityIndicator("");
    }

    /**
     * isActivityIndicatorShowing answers whether the progress dialog is shown.
     */
    public boolean isActivityIndicatorShowing() {
        return activityIndicator != null && activityIndicator.isShowing();
    }

    /**
     * showActivityIndicator shows the progress dialog with the given message.
     */
    public void showActivityIndicator(final String msg) {
        if (isActivityIndicatorShowing()) {
            // A dialog already showing takes the new message; an empty one keeps the current text.
            if (!stringIsEmpty(msg)) {
                activityIndicator.setMessage(msg);
            }
        } else {
            enableActivityIndicator(msg);
            activityIndicator.show();
        }
    }

    /**
     * showActivityIndicator shows the progress dialog with the default message.
     */
    public void showActivityIndicator() {
        showActivityIndicator("");
    }

    /**
     * hideActivityIndicator dismisses the progress dialog.
     */
    public void hideActivityIndicator() {
        if (activityIndicator != null) {
            activityIndicator.dismiss();
            // Clearing the field lets the next show create a new dialog.
            activityIndicator = null;
        }
    }

    /**
     * done and cancel both require the current activity to be an OQMainActivity.
     */
    public void done() {
        ((OQMainActivity) OQApp.activity()).dismissModalController();
    }

    public void cancel() {
        ((OQMainActivity) OQApp.activity()).dismissModalController();
    }

    static ArrayList<String> UIBarButtonSystemItems = null;

    private void fillBarButtonSystemItems() {
        // Built once and shared by every controller through the static field.
        if (UIBarButtonSystemItems == null) {
            String[] systemItems =
                new String[] {
                    "UIBarButtonSystemItemDone",
                    "UIBarButtonSystemItemCancel",
                    "UIBarButtonSystemItemEdit",
                    "UIBarButtonSystemItemSave",
                    "UIBarButtonSystemItemAdd",
                    "UIBarButtonSystemItemFlexibleSpace",
                    "UIBarButtonSystemItemFixedSpace",
                    "UIBarButtonSystemItemCompose",
                    "UIBarButtonSystemItemReply",
                    "UIBarButtonSystemItemAction",
                    "UIBarButtonSystemItemOrganize",
                    "UIBarButtonSystemItemBookmarks",
                    "UIBarButtonSystemItemSearch",
                    "UIBarButtonSystemItemRefresh",
                    "UIBarButtonSystemItemStop",
                    "UIBarButtonSystemItemCamera",
                    "UIBarButtonSystemItemTrash",
                    "UIBarButtonSystemItemPlay",
                    "UIBarButtonSystemItemPause",
                    "UIBarButtonSystemItemRewind",
                    "UIBarButtonSystemItemFastForward",
                    "UIBarButtonSystemItemUndo",
                    "UIBarButtonSystemItemRedo",
                    "UIBarButtonSystemItemPageCurl" };

            UIBarButtonSystemItems = new ArrayList<String>(Arrays.asList(systemItems));
        }
    }



    /**
     * barMenuItemForAction adds one always-shown title bar item for an action. The item's id also
     * serves as its menu order.
     */
    private MenuItem barMenuItemForAction(
        final OQConfiguredAction configuredAction,
        final int groupId,
        final int itemId,
        final Menu menu) {

        fillBarButtonSystemItems();

        // # Do not search for image if none specified.
        String imageURL = configuredAction.imageUrl;
        Drawable image = null;
        boolean isSystemImage = false;
        if (!stringIsEmpty(imageURL)) {
            // Names starting with UIBarButtonSystemItem get a placeholder drawable instead of a
            // resource lookup.
            if (imageURL.startsWith("UIBarButtonSystemItem")) {
                OQLog.logNotYetImplemented(
                    "System items: icons, resource string names"
                );
                isSystemImage = true;
                image = getResources().getDrawable(
                    resourceIdFromName("btn_info", "drawable"));
            }
            //
            // # Look for image matching resourceName IF that is what we were
            // supplied
            //
            if (!isSystemImage) {
                image = resourceManager().loadImage(imageURL);
                if (image == null) {
                    OQLog.logWarning("Unable to load image: %s", imageURL);
                }
            }
        }

        String name =
            configuredAction.resolvedNameWithItemAndKeyPath(
                itemContext(),
                fieldContext()
            );

        //
        // # Look for image matching the resolved name
        //

        if (!isSystemImage && image == null
            && !OQUtil.stringIsEmpty(name)
            && name.startsWith("UIBarButtonSystemItem")) {
            OQLog.logNotYetImplemented(
                "System items: icons, resource string names"
            );
            image =
                getResources().getDrawable(
                    resourceIdFromName("btn_info", "drawable")
                );
        }

        // The prefix is stripped for display, for example "UIBarButtonSystemItemDone" becomes
        // "ItemDone".
        if (name.startsWith("UIBarButtonSystem")) {
            name = name.replace("UIBarButtonSystem", "");
        }

        //
        // Well-known navigation actions are shown as arrows.
        //
        if (configuredAction.actionId.equals("nextItem")) {
            name = ">";
        } else if (configuredAction.actionId.equals("prevItem")) {
            name = "<";
        }

        if (configuredAction.actionId.equals("nextItemInList")) {
            name = ">";
        } else if (configuredAction.actionId.equals("prevItemInList")) {
            name = "<";
        }

        if (configuredAction.actionId.equals("next")) {
            name = ">";
        } else if (configuredAction.actionId.equals("prev")) {
            name = "<";
        }

        // ---------------------------------------------------
        // # Now add the item and attach the icon (if any)
        // ---------------------------------------------------

        MenuItem item = menu.add(
            groupId, itemId, itemId, name);

        String descriptiveLabel = configuredAction.descriptiveLabel;
        if (!stringIsEmpty(descriptiveLabel)) {
            descriptiveLabel = macroManager().resolveMacro(descriptiveLabel,
                itemContext(), fieldContext());
        }

        if (image != null) {
            item.setIcon(image);

            // The descriptive label replaces the title only when an icon is shown. Text-only items
            // keep the resolved name.
            if (!stringIsEmpty(descriptiveLabel)) {
                item.setTitle(descriptiveLabel);
            }
        }

        // --------------------------------------
        // # Show these titlebar items always...
        // --------------------------------------
        item
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return item;
    }

    /**
     * resolveErrorView may be overridden to provide custom error view setup.
     */
    public void resolveErrorView() {
        OQLog.logNotYetImplemented();
    }

    /**
     * processViewProperty answers the value of a named view property.
     */
    public Object processViewProperty(final String keyPath) {

        // These two names are answered by methods. Any other name is read by key path from this
        // controller.
        if (keyPath.equals("isToolbarHidden")) {
            return isToolbarHidden();
        } else if (keyPath.equals("isActivityIndicatorShowing")) {
            return isActivityIndicatorShowing();
        } else if (hasValueForKeyPath(this, keyPath)) {
            return valueForKeyPath(this, keyPath);
        } else {
            // An unknown name answers null, which callers cannot tell apart from a property whose
            // value is null.
            OQLog.logCritical("Unable to process view property: %s", keyPath);
        }
        return null;
    }

    /**
     * processInvokeMethodAction invokes a named method on this controller.
     * @return true if the method was handled
     */
    public boolean processInvokeMethodAction(
        final String selector,
        final Object argument,
        final Object optionalArg) {
        // -----------
        // # Common
        // -----------
        if (selector.equals("reloadAndRefreshDataSource")) {
            reloadAndRefreshDataSource();
            return true;
        }

        if (selector.equals("refreshDataSource")) {
            refreshDataSource();
            return true;
        }

        // ---------------
        // # toolbar
        // ---------------
        if (selector.equals("showToolbar")) {
            showToolbar();
            return true;
        }

        if (selector.equals("hideToolbar")) {
            hideToolbar();
            return true;
        }

        if (selector.equals("toggleToolbar")) {
            toggleToolbar();
            return true;
        }

        // -----------------------------
        // # Common from OQViewController
        // -----------------------------
        if (selector.equals("applyProperties:")) {
            // "applyProperties:" expects a Hashtable<String, Object> argument. Anything else fails
            // the cast.
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> values =
                (Hashtable<String, Object>) argument;
            applyProperties(values);
            return true;
        }

        if (selector.equals("resolveControls:")) {
            // The argument must be a non-null Boolean, since it is unboxed here.
            resolveControls((Boolean) argument);
            return true;
        }

        OQLog.logCritical("Unable to invoke undefined method: %s", selector);

        return false;
    }

    /**
     * invokeTitleBarAction invokes a titlebar action from the user.
     */
    public boolean invokeTitleBarAction(final int itemId) {

        OQConfiguredAction action = null;

        try {

            // Done and Cancel act directly. Only title band ids resolve to an action, which is
            // invoked after the try.
            if (itemId == kModalDoneButton) {
                done();
            } else if (itemId == kModalCancelButton) {
                cancel();
            } else if (itemId >= kLeftTitleIdBase
                && itemId < kCenterTitleIdBase) {
                // Each title band is 1000 ids wide. The offset indexes the full action list,
                // hidden actions included. An offset past the list end throws and is logged by the
                // catch below.
                action = leftTitleActions.get(itemId - kLeftTitleIdBase);
            } else if (itemId >= kCenterTitleIdBase
                && itemId < kRightTitleIdBase) {
                action = centerTitleActions.get(itemId - kCenterTitleIdBase);
            } else if (itemId >= kRightTitleIdBase
                && itemId < kToolBarIdBase) {
                action = rightTitleActions.get(itemId - kRightTitleIdBase);
            } else {
                OQLog.logCritical(
                    "Attempt to invoke invalid action itemId: %s", itemId
                );
            }

        } catch (Exception e) {
            // An id beyond its list throws here. The exception and id are logged, and no action
            // runs.
            logException(e);
            OQLog.logCritical(
                "Attempt to invoke invalid action itemId: %s", itemId
            );
        }

        if (action != null) {
            action.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                itemContext(), fieldContext(), itemIdKeyPath, null, null
            );
        }

        return false;
    }

    /**
     * addModalButtons sets which modal buttons to show and redeploys the
     * controls.
     */
    public void addModalButtons(
        final boolean doneButton, final boolean cancelButton) {

        addDoneButton = doneButton;
        addCancelButton = cancelButton;

        resolveControls(true);
    }

    /**
     * deployActions deploys the title bar menu items and the toolbar.
     */
    public void deployActions(final Menu menu, final LinearLayout toolbar) {
        MenuItem item;

        if (navBarNeedsDeploy) {
            // The toolbar is cleared only here, and deployToolBar does not clear it itself.
            // resolveControls sets both flags together, so the toolbar starts empty before it is
            // refilled.
            toolbar.removeAllViews();
            // Each flag is cleared before deploying, so repeated calls rebuild nothing until
            // resolveControls sets the flags again.
            navBarNeedsDeploy = false;

            if (addDoneButton) {
                // Done and Cancel go in kModalGroupId and dispatch through invokeTitleBarAction by
                // their fixed ids 110 and 120.
                item =
                    menu.add(
                        kModalGroupId,
                        kModalDoneButton,
                        kModalDoneButton,
                        localizedString("strDone")
                    );
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (addCancelButton) {
                item =
                    menu.add(
                        kModalGroupId,
                        kModalCancelButton,
                        kModalCancelButton,
                        localizedString("strCancel")
                    );
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // ----------------------------------------------
            // # deploy leftTitleActions
            // ----------------------------------------------
            deployLeftTitle(menu);

            // ------------------------------------------------
            // # deploy centerTitleActions
            // ------------------------------------------------
            deployCenterTitle(menu);

            // ----------------------------------------------
            // # Finally, add rightTitleActions
            // ----------------------------------------------
            deployRightTitle(menu);
        }

        // ---------------------------------------------------------------------
        // # Refresh the toolbar as well
        // ---------------------------------------------------------------------
        if (toolBarNeedsDeploy) {
            toolBarNeedsDeploy = false;
            deployToolBar(toolbar);
        }
    }

    private void deployCenterTitle(final Menu menu) {
        // ------------------------------------------------
        // # deploy centerTitleActions
        // ------------------------------------------------
        Object itemContext = itemContext(); // Cache!
        String fieldContext = fieldContext(); // Cache!

        int index = 0;
        for (OQConfiguredAction configuredAction : centerTitleActions) {
            if (configuredAction.actionVisibleForItemAndKey(
                itemContext, fieldContext)) {

                MenuItem m = barMenuItemForAction(
                    configuredAction, kCenterTitleIdBase,
                    (kCenterTitleIdBase + index), menu);

                m.setEnabled(
                    configuredAction.actionEnabledForItemAndKey(
                        itemContext, fieldContext));
            }
            // index advances for hidden actions too, so an item id minus its base is the position
            // in the full centerTitleActions list. invokeTitleBarAction depends on this mapping.
            index++;
        }
    }

    private void deployLeftTitle(final Menu menu) {
        // ------------------------------------------------
        // # deploy leftTitleActions
        // ------------------------------------------------
        Object itemContext = itemContext(); // Cache!
        String fieldContext = fieldContext(); // Cache!

        int index = 0;
        for (OQConfiguredAction configuredAction : leftTitleActions) {
            if (configuredAction.actionVisibleForItemAndKey(
                itemContext, fieldContext)) {

                // The id is also the menu order. Left items (1000+) sort before center (2000+) and
                // right (3000+) items, and Done/Cancel (110, 120) sort before all of them.
                MenuItem m = barMenuItemForAction(
                    configuredAction, kLeftTitleIdBase,
                    (kLeftTitleIdBase + index), menu);

                m.setEnabled(
                    configuredAction.actionEnabledForItemAndKey(
                        itemContext, fieldContext));
            }
            // index advances for hidden actions too, so invokeTitleBarAction can map itemId -
            // kLeftTitleIdBase straight into leftTitleActions.
            index++;
        }
    }

    private void deployRightTitle(final Menu menu) {
        // ------------------------------------------------
        // # deploy rightTitleActions
        // ------------------------------------------------
        Object itemContext = itemContext(); // Cache!
        String fieldContext = fieldContext(); // Cache!

        int index = 0;
        for (OQConfiguredAction configuredAction : rightTitleActions) {
            if (configuredAction.actionVisibleForItemAndKey(
                itemContext, fieldContext)) {

                // These action ids never get a title bar item. They still use up an index, so the
                // ids of the items that follow keep matching list positions.
                if (!configuredAction.actionId.equals("callmerchantconfig")
                    && !configuredAction.actionId.equals("showsystemmap")
                    && !configuredAction.actionId
                        .equals("showactionsheet_22397")) {

                    MenuItem m = barMenuItemForAction(
                        configuredAction, kRightTitleIdBase,
                        (kRightTitleIdBase + index), menu);

                    m.setEnabled(
                        configuredAction.actionEnabledForItemAndKey(
                            itemContext, fieldContext));
                }
            }
            // index advances even for hidden or skipped actions, so itemId - kRightTitleIdBase
            // stays the position in rightTitleActions.
            index++;
        }
    }

    /**
     * onClick method is an implementation of
     * android.view.View.OnClickListener.onClick
     */
    @Override
    public void onClick(final View v) {
        OQConfiguredAction action = null;
        int id = v.getId();

        try {

            // Only ids 4000 to 4099 are toolbar items, so at most 100 visible actions can be
            // dispatched. An id whose index is past visibleActions throws inside the try and is
            // logged.
            if (id >= kToolBarIdBase && id < kToolBarIdEnd) {
                action = visibleActions.get(id - kToolBarIdBase);
            } else {
                OQLog.logCritical(
                    "Attempt to invoke invalid action itemId: %s", id
                );
            }

        } catch (Exception e) {
            logException(e);
            OQLog.logCritical(
                "Attempt to invoke invalid action itemId: %s", id
            );
        }

        if (action != null) {
            action.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                itemContext(),
                fieldContext(),
                itemIdKeyPath,
                v,
                null
            );
        }
    }

    /**
     * @param configuredAction the action to build a toolbar item for
     * @param itemEnabled whether the item is enabled
     * @param id the view id of the item
     * @return the toolbar item view
     */
    private View toolbarItemForAction(
        final OQConfiguredAction configuredAction,
        final boolean itemEnabled,
        final int id) {

        View view = null;
        Button button = null;
        ImageButton imgButton = null;

        String title = configuredAction.name;
        if (title == null) {
            title = configuredAction.actionId;
        } else {
            title = macroManager().resolveMacro(title,
                itemContext(), fieldContext());
        }

        boolean hasImage = false;
        // A non-empty imageUrl selects the image button. Otherwise a text button shows the
        // resolved name, or the action id when the name is null.
        if (!stringIsEmpty(configuredAction.imageUrl)) hasImage = true;

        String accessibilityLabel = configuredAction.descriptiveLabel;
        // The accessibility text falls back from descriptiveLabel to name to the action type, then
        // goes through macro resolution.
        if (stringIsEmpty(accessibilityLabel)) accessibilityLabel = configuredAction.name;
        if (stringIsEmpty(accessibilityLabel) && configuredAction.action() != null) accessibilityLabel = configuredAction.action().type;

        if(!stringIsEmpty(accessibilityLabel)) {
            accessibilityLabel = macroManager().resolveMacro(accessibilityLabel,
                itemContext(), fieldContext());
        }

        if (hasImage) {
            // ----------------------
            // # Image button
            // ----------------------

            // ---------------------------------------------------------------
            // # Setup the "pressed" and "focused" highlight of this button
            // ---------------------------------------------------------------

            int resId = resourceIdFromName("highlight", "drawable");
            StateListDrawable sld = new StateListDrawable();
            // The highlight shows only while pressed or focused. The empty state set comes last
            // and draws nothing. It is the button's image, and its background is transparent.
            sld.addState(new int[] { android.R.attr.state_pressed }, getResources()
                .getDrawable(resId));
            sld.addState(new int[] { android.R.attr.state_focused }, getResources()
                .getDrawable(resId));
            sld.addState(new int[] {}, null);

            // Background layout
            RelativeLayout bgRelLayout = new RelativeLayout(OQApp.activity());
            LinearLayout.LayoutParams bgRelLayoutParams =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
            bgRelLayout.setLayoutParams(bgRelLayoutParams);

            // ------------------------------------------------------------------
            // Creating ImageButton
            // ------------------------------------------------------------------
            RelativeLayout.LayoutParams imgBtnLayoutParams =
                new RelativeLayout.LayoutParams(kToolBarButtonDim, kToolBarButtonDim);
            imgButton = new ImageButton(OQApp.activity());
            imgButton.setLayoutParams(imgBtnLayoutParams);
            imgButton.setImageDrawable(sld);
            imgButton.setOnClickListener(this);
            imgButton.setBackgroundColor(Color.TRANSPARENT);
            imgButton.setScaleType(ImageView.ScaleType.FIT_XY);
            imgButton.setTag(configuredAction.actionId);

            imgButton.setId(id);

            imgButton.setEnabled(itemEnabled);

            // The button is added first and fills the 88x88 box. The 72x72 icon added later draws
            // over it, centred with 8 px on each side (88 - 72 = 16, matching
            // kToolBarButtonInset).
            bgRelLayout.addView(imgButton);

            if (!stringIsEmpty(accessibilityLabel)) {
                imgButton.setContentDescription(accessibilityLabel);
            }

            // -----------------------------------
            // # ImageView containing Icon/Image
            // -----------------------------------
            ImageView icon = new ImageView(OQApp.activity());
            RelativeLayout.LayoutParams iconParams =
                new RelativeLayout.LayoutParams(72, 72);
            iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setLayoutParams(iconParams);

            Drawable iconImg =
                resourceManager().loadImage(configuredAction.imageUrl);

            if (iconImg == null) {
                iconImg = resourceManager().loadImage("btn_unknown");
            }

            // The loaded icon must be a BitmapDrawable, or this cast throws. That includes the
            // btn_unknown fallback.
            Bitmap bm = ((BitmapDrawable) iconImg).getBitmap();
            // This copies the icon at its intrinsic size with alpha 127 of 255, about half
            // opacity, to serve as the disabled look.
            Bitmap disBmp =
                Bitmap.createBitmap(
                    iconImg.getIntrinsicWidth(),
                    iconImg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(disBmp);
            Paint paint = new Paint();
            paint.setAlpha(127); // Semi-transparent == disabled
            canvas.drawBitmap(bm, 0, 0, paint);
            BitmapDrawable disIconImg = new BitmapDrawable(
                OQApp.resources(), disBmp);

            // Creating the state drawables
            StateListDrawable sd = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so the empty-state fallback must
            // stay after the enabled entry.
            sd.addState(new int[] { android.R.attr.state_enabled },
                iconImg);
            sd.addState(new int[] {}, disIconImg);

            // The icon's enabled state picks the full or the dimmed drawable. It has to follow
            // itemEnabled, just like the button does.
            icon.setEnabled(itemEnabled);
            icon.setImageDrawable(sd);

            icon.setAdjustViewBounds(true);
            icon.setMaxHeight(72);
            icon.setMinimumHeight(72);
            icon.setMaxWidth(72);
            icon.setMinimumHeight(72);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            icon.setBackgroundColor(Color.TRANSPARENT);

            // The icon view is not made clickable, so taps fall through to the ImageButton
            // underneath, which carries the id and listener.
            bgRelLayout.addView(icon);

            view = bgRelLayout;
        } else {
            // ---------------------
            // # basic TextButton
            // ---------------------

            button = new Button(OQApp.activity());
            view = button;
            button.setText(title);

            if (!stringIsEmpty(accessibilityLabel)) {
                button.setContentDescription(accessibilityLabel);
            }

            // # Tag/Id for event handling
            button.setTag(configuredAction.actionId);
            button.setId(id);
            button.setEnabled(itemEnabled);

            // ----------------------------
            // # Enqueue button click event
            // ----------------------------
            button.setOnClickListener(this);

            // --------------------------
            // Parameters
            // --------------------------
            View hardwired = oqHardwireToolBarButton(configuredAction, button);
            // A hardwired replacement is returned before the layout, padding and text styling
            // below. It gets only the text, description, tag, id and click listener set above.
            if (hardwired != null) {
                return hardwired;
            }

            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );

            button.setLayoutParams(layoutParams);

            // View.setMinimum* and TextView.setMin* are separate limits. All four are lowered so
            // the theme's minimum size cannot enlarge the button beyond its text plus padding.
            button.setMinimumHeight(1);
            button.setMinimumWidth(1);
            button.setMinHeight(1);
            button.setMinWidth(1);

            // The padding is 10 dp on every side, converted to pixels for setPadding.
            int sizeInPixels = OQUtil.convertDpToPx(10);
            button.setPadding(sizeInPixels, sizeInPixels, sizeInPixels, sizeInPixels);
            // setTextSize(float) takes scaled pixels.
            button.setTextSize(14.0f);
            button.setTypeface(null, Typeface.BOLD);
            button.setTextColor(Color.WHITE);

            // Center the text
            button.setGravity(
                Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL
            );
        }

        return view;
    }

    /**
     * @return a transparent, non-focusable spacer for the toolbar
     */
    private View getFlexItem() {
        ImageButton spacer = new ImageButton(OQApp.activity());
        // Width MATCH_PARENT with weight 1 makes every spacer share the leftover width equally.
        // The height of 88 matches the image buttons.
        LinearLayout.LayoutParams spaceParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                kToolBarButtonDim, 1
            );

        spacer.setLayoutParams(spaceParams);
        spacer.setBackgroundColor(Color.TRANSPARENT);
        spacer.setTag("spacer");
        // The accessibility flag needs API 16. The spacer is also kept out of focus so keyboard
        // and screen reader navigation skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        spacer.setFocusable(false); // don't allow these to result in focus
        return spacer;
    }

    /**
     * deployToolBar fills the toolbar with the visible actions, separated by
     * spacers.
     */
    private void deployToolBar(final LinearLayout toolbar) {
        Object itemContext = itemContext(); // Cache!
        String fieldContext = fieldContext(); // Cache!

        toolbar.setGravity(Gravity.CENTER_VERTICAL);

        oqHardwireBarColor(toolbar);

        // get visibleActions
        visibleActions = new ArrayList<OQConfiguredAction>();
        boolean actionAllowed = true;
        // An action needs both the hardwired permission and visibility for the current item to get
        // a toolbar slot.
        for (OQConfiguredAction action : actions) {
            actionAllowed = oqHardwireActionAllowed(action);
            if (action.actionVisibleForItemAndKey(itemContext, fieldContext)
                && actionAllowed) {
                visibleActions.add(action);
            }
        }

        if (visibleActions.size() > 0) {
            // Toolbar ids are kToolBarIdBase plus the position in visibleActions, not in actions.
            // onClick relies on this to map the id back with visibleActions.get(id -
            // kToolBarIdBase).
            int index = 0;
            boolean addedSpacer = false;
            for (OQConfiguredAction action : visibleActions) {

                // --------------------------------------------
                // # Toolbar item for action
                // --------------------------------------------
                View v =
                    toolbarItemForAction(
                        action,
                        action.actionEnabledForItemAndKey(
                            itemContext,
                            fieldContext
                        ),
                        kToolBarIdBase + index
                    );

                toolbar.addView(v);

                // ---------------------------------------------------
                // # Always add a spacer after each item
                // ---------------------------------------------------
                toolbar.addView(getFlexItem());

                index++;

                addedSpacer = true;
            }

            // --------------------------------------------------
            // # remove the outer flex item!
            // --------------------------------------------------
            if (addedSpacer) {
                // One spacer follows every item, so the last child is always a spacer. With 3
                // visible actions the toolbar holds 6 children (item, spacer, item, spacer, item,
                // spacer). Removing index 5 leaves spacers only between items.
                toolbar.removeViewAt(toolbar.getChildCount() - 1);
            }
        }
    }

    protected void resolveSearchBar() {
        OQLog.logNotYetImplemented();
    }

    protected void resolveBanner() {
        OQLog.logNotYetImplemented();
    }

    /**
     * resolveControls marks the title bar and toolbar for redeployment.
     */
    public void resolveControls(final boolean shouldAnimate) {

        // Both bars are marked, and invalidateOptionsMenu makes the activity rebuild its menu,
        // where deployActions can redeploy them.
        navBarNeedsDeploy = true;
        toolBarNeedsDeploy = true;

        // ----------------------------------------------------------
        // # Ask ActionBar to rebuild by marking options menu invalid!
        // ----------------------------------------------------------
        // A controller not yet shown rebuilds them when it starts.
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }

        resolveSearchBar();
        resolveBanner();
    }

    /**
     * applyStyles applies the bar color to the ActionBar.
     */
    public void applyStyles() {
        // The ActionBar gets the same hardwired bar color as the toolbar.
        ActionBar actionBar = getActivity().getActionBar();
        oqHardwireBarColor(actionBar);
    }

    /**
     * Posting defers the viewDidAppear action until after onResume returns. The Handler is bound
     * to the calling thread's looper.
     */
    public void postViewDidAppearAction() {
        Handler h = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // -1 marks the first, undelayed attempt.
                invokeViewDidAppearAction(-1);
            }
        };

        h.post(r);
    }

    /**
     * invokeViewDidAppearAction runs viewDidAppearAction only when no action or action list is
     * running. Otherwise it reposts itself until the limit below. A null or disallowed action does
     * nothing and is not retried.
     */
    private void invokeViewDidAppearAction(final int attemptNumber) {

        if (viewDidAppearAction != null
            && OQUtil.oqHardwireActionAllowed(viewDidAppearAction)) {

            if (!actionManager().actionRunning()
                && !actionManager().listRunning()) {
                viewDidAppearAction
                    .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                        itemContext(),
                        fieldContext(),
                        itemIdKeyPath,
                        null,
                        null
                    );
            } else {

                // Attempts count up from -1, which marks the first, undelayed call. While an
                // action or list keeps running, delayed retries go out with attempt numbers 0
                // through 21. That is 22 retries at 200 ms each, so about 4.4 s pass before the
                // critical log ends the loop.
                final int nextAttemptNumber =
                    ((attemptNumber < 0) ? -1 : attemptNumber) + 1;
                if (attemptNumber > 20) {
                    OQLog.logCritical(
                        "Unable to run viewDidAppear action after multiple retries."
                    );
                } else {
                    OQLog.logInfo(
                        "Not safe to run viewDidAppear action. Will retry in 0.2s"
                    );
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            invokeViewDidAppearAction(nextAttemptNumber);
                        }
                    };
                    // A retry is scheduled 200 ms later on this thread's looper.
                    h.postDelayed(r, 200);
                }
            }
        }
    }

    public boolean isToolbarHidden() {
        OQLog.logNotYetImplemented();

        return true;
    }

    public void showToolbar() {
        OQLog.logNotYetImplemented();
    }

    public void hideToolbar() {
        OQLog.logNotYetImplemented();
    }

    public void toggleToolbar() {
        OQLog.logNotYetImplemented();
    }

    /**
     * applyProperties applies the given values to this controller and
     * redeploys the controls when control-related keys changed.
     * @param values property values by key path
     */
    public void applyProperties(final Hashtable<String, Object> values) {
        boolean rebuildControls = false;
        controllerWillReceiveProperties(values);
        // The hooks run immediately before and after the values are applied to this controller.
        OQApp.macroManager().applyValues(values, this);
        controllerDidReceiveProperties(values);

        // Styles are reapplied for any property change. Controls are rebuilt only when a key below
        // changed.
        applyStyles();

        if (values.containsKey("centerTitleActions")
            || values.containsKey("centerTitleTapAction")) {
            rebuildControls = true;
        }

        if (values.containsKey("leftTitleActions")) {
            rebuildControls = true;
        }

        if (values.containsKey("rightTitleActions")) {
            rebuildControls = true;
        }

        if (values.containsKey("actions")) {
            rebuildControls = true;
        }

        if (values.containsKey("displaySearchBar")
            || values.containsKey("searchBarType")
            || values.containsKey("searchStyleId")) {
            rebuildControls = true;
        }

        if (rebuildControls) {
            resolveControls(true);
        }
    }

    /**
     * getBackgroundRect answers the rect to use for positioning any
     * background image.
     */
    public OQRect getBackgroundRect() {
        // view() must find the content layout, since v is used without a null check.
        View v = view();
        OQRect rect;
        if (v instanceof OQContentView) {
            rect = ((OQContentView) v).mainFrame();
        } else {
            // When not an OQContentView, the rect covers the whole view from its own origin.
            rect = new OQRect(0, 0, v.getWidth(), v.getHeight());
        }
        return rect;
    }

    /**
     * getForegroundRect answers the rect to use for positioning any
     * foreground image.
     */
    public OQRect getForegroundRect() {
        OQRect rect = null;

        // view() must find the content layout, since v is used without a null check.
        View v = view();
        if (v instanceof OQContentView) {
            rect = ((OQContentView) v).visibleMainFrame();
        } else {
            rect = new OQRect(0, 0, v.getWidth(), v.getHeight());
        }
        return rect;
    }

    /**
     * resolveForegroundImage shows, updates or hides the foreground image
     * according to foregroundImageUrl.
     */
    public void resolveForegroundImage(final boolean forModal) {
        String newResourceId = foregroundImageUrl;

        Drawable image = null;
        // newResourceId was read above before null was turned into "", so a null URL is remembered
        // as null.
        RelativeLayout contentView = ((RelativeLayout) view());

        if (foregroundImageUrl == null) {
            // null and "" are treated alike from here on, both in the emptiness test and in the
            // comparison with the previous URL.
            foregroundImageUrl = "";
        }

        if (oldForegroundImageUrl == null) {
            oldForegroundImageUrl = "";
        }

        if (stringIsEmpty(foregroundImageUrl)) {
            // the URL is empty - meaning 'hide the foreground image'
            OQImageView iv =
                (OQImageView) view().findViewWithTag("foregroundImage");
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }

            // After hiding, any later non-empty URL counts as changed and is loaded again.
            oldForegroundImageUrl = "";
        } else {
            OQResourceManager rm = OQApp.resourceManager();

            // The comparison uses the specific resource id, so names resolving to the same id
            // count as unchanged.
            if (rm.isResourceId(foregroundImageUrl)) {
                newResourceId = rm.specificResourceId(foregroundImageUrl);
            }

            //
            // Only reload the image when it changed
            //
            if (!OQUtil.OQEqual(newResourceId, oldForegroundImageUrl)) {
                // If loading fails, the new id is still remembered below, so the same URL is not
                // retried until it changes.
                image = OQDataTypeImageHelper.imageWithResourceIdOrUrl(foregroundImageUrl);

                if (image != null) {
                    OQImageView iv =
                        (OQImageView) view().findViewWithTag("foregroundImage");

                    // The image view is created once and found again later by its tag.
                    if (iv == null) {
                        iv = new OQImageView(getActivity());
                        iv.setTag("foregroundImage");

                        // Taps on the image are routed to this controller's didTap methods.
                        iv.delegate = this;

                        RelativeLayout.LayoutParams ivParams =
                            new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                        // Full width, its own height, pinned to the bottom of the content layout.
                        ivParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        contentView.addView(iv, ivParams);
                    }

                    // Brought to the front on every call, so it stays above views added after it
                    // was created.
                    contentView.bringChildToFront(iv);
                    iv.setImageDrawable(image);
                }
            } else {
                OQImageView iv =
                    (OQImageView) contentView.findViewWithTag("foregroundImage");
                if (iv != null) {
                    contentView.bringChildToFront(iv);
                }
            }
        }

        //
        // In any case we remember what we've seen
        //
        oldForegroundImageUrl = newResourceId;
    }

    /**
     * didTapImageView method is an implementation of
     * OQTapImageViewDelegate.didTapImageView
     */
    @Override
    public boolean didTapImageView(final OQImageView imageView) {

        // The center title check runs first, then the foreground single tap, then the ad banner.
        // The first match consumes the tap.
        if (OQUtil.OQEqual(imageView.getTag(), kOQTitleCenterImageViewTag)
            && centerTitleTapAction != null) {
            centerTitleTapAction
                .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                    itemContext(),
                    fieldContext(),
                    itemIdKeyPath,
                    imageView,
                    null
                );
            return true;
        }

        if (OQUtil.OQEqual(imageView.getTag(), kOQForeImageViewTag)
            && foregroundImageSingleTapAction != null) {
            foregroundImageSingleTapAction
                .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                    itemContext(),
                    fieldContext(),
                    itemIdKeyPath,
                    imageView,
                    null
                );
            return true;
        }

        // An ad banner tap is always reported as handled, even when no action is configured for
        // it.
        if (oqHardwireAdBannerTapped(imageView)) {
            if (foregroundImageSingleTapAction != null) {
                foregroundImageSingleTapAction
                    .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                        itemContext(),
                        fieldContext(),
                        itemIdKeyPath,
                        imageView,
                        null
                    );
            } else {
                // # For an ad banner a single action is placed on
                // # foregroundImageActions
                if (foregroundImageActions != null
                    && foregroundImageActions.size() == 1) {

                    // The list's only action is used only when the list has exactly one entry.
                    // Longer lists are left to path taps.
                    OQConfiguredAction action = foregroundImageActions.get(0);

                    action
                        .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                            itemContext(),
                            fieldContext(),
                            itemIdKeyPath,
                            imageView,
                            null
                        );
                }
            }
            return true;
        }

        return false;
    }

    /**
     * didTapImageViewInPathIndex method is an implementation of
     * OQTapImageViewDelegate.didTapImageViewInPathIndex
     * @param imageView the tapped image view
     * @param index the index of the tapped path
     * @return true if the tap was handled
     */
    @Override
    public boolean didTapImageViewInPathIndex(
        final OQImageView imageView,
        final int index) {

        if (OQUtil.OQEqual(imageView.getTag(), kOQForeImageViewTag)) {

            // The path index picks the action at the same position in foregroundImageActions.
            // Larger indexes are ignored.
            if (foregroundImageActions != null
                && index < foregroundImageActions.size()) {

                OQConfiguredAction action =
                    foregroundImageActions.get(index);

                action
                    .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                        itemContext(),
                        fieldContext(),
                        itemIdKeyPath,
                        imageView,
                        null
                    );
                return true;
            }
        }

        return false;
    }

    /**
     * didSingleTapImageViewAtPoint method is an implementation of
     * OQTapImageViewDelegate.didSingleTapImageViewAtPoint
     * @param imageView the tapped image view
     * @param pt the tap point
     * @return true if the tap was handled
     */
    @Override
    public boolean didSingleTapImageViewAtPoint(
        final OQImageView imageView, final OQPoint pt) {
        return false;
    }

    /**
     * didDoubleTapImageViewAtPoint method is an implementation of
     * OQTapImageViewDelegate.didDoubleTapImageViewAtPoint
     * @param imageView the tapped image view
     * @param pt the tap point
     * @return true if the tap was handled
     */
    @Override
    public boolean didDoubleTapImageViewAtPoint(
        final OQImageView imageView,
        final OQPoint pt) {

        if (OQUtil.OQEqual(imageView.getTag(), kOQForeImageViewTag)) {
            if (foregroundImageDoubleTapAction != null) {

                foregroundImageDoubleTapAction
                    .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                        itemContext(),
                        fieldContext(),
                        itemIdKeyPath,
                        imageView,
                        null
                    );
                return true;
            }
        }

        return false;
    }

    /**
     * didTwoFingerTapImageViewAtPoint method is an implementation of
     * OQTapImageViewDelegate.didTwoFingerTapImageViewAtPoint
     * @param imageView the tapped image view
     * @param pt the tap point
     * @return true if the tap was handled
     */
    @Override
    public boolean didTwoFingerTapImageViewAtPoint(
        final OQImageView imageView,
        final OQPoint pt) {

        if (OQUtil.OQEqual(imageView.getTag(), kOQForeImageViewTag)) {
            if (foregroundImageTwoFingerTapAction != null) {

                foregroundImageTwoFingerTapAction
                    .invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(
                        itemContext(),
                        fieldContext(),
                        itemIdKeyPath,
                        imageView,
                        null
                    );
                return true;
            }
        }

        return false;
    }

    /**
     * oqHardwireLoadImageTask loads an image from a URL or a named resource
     * into the given ImageView in the background.
     * @param iv the target ImageView
     * @param url the image URL or resource name
     */
    public void oqHardwireLoadImageTask(final ImageView iv, final String url) {
        new LoadImageTask().execute(iv, url);
    }

    /**
     * LoadImageTask fetches the bitmap off the UI thread and sets it on the image view in
     * onPostExecute.
     */
    private class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
        ImageView iv = null;

        @Override
        protected Bitmap doInBackground(final Object... input) {
            Bitmap bitmap = null;

            // The view is kept in a field because onPostExecute receives only the bitmap.
            this.iv = (ImageView) input[0];
            String url = (String) input[1];

            try {
                // A "/" marks a URL fetched over the network. Anything else, including null, is
                // looked up as a named resource.
                if ((url != null) && (url.contains("/"))) {
                    try (InputStream in = new URL(url).openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    Drawable drawable =
                        OQApp.resourceManager().imageNamed(url);
                    if (drawable != null) {
                        bitmap = OQUtil.drawableToBitmap(drawable);
                    }
                }
            } catch (Exception e) {
                OQLog.logWarning("unable to load image from url: %s", url);
                bitmap = null;
            }

            if (bitmap == null || bitmap.getWidth() < 5) {
                // Treat tiny filler images (e.g., 1x1 pixel) as unavailable
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A missing or tiny image leaves the view's current content unchanged.
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * controllerWillReceiveProperties is called before applyProperties
     * applies its values.
     */
    public void controllerWillReceiveProperties(
        final Hashtable<String, Object> props) {

    }

    /**
     * controllerDidReceiveProperties is called after applyProperties applied
     * its values.
     */
    public void controllerDidReceiveProperties(
        final Hashtable<String, Object> props) {

    }

}
