/*
 * Lays out a main view with stacks of fixed-height views pinned to its top and bottom edges, plus
 * overlay stacks that continue those stacks and cover the main view's edges. Adding or removing
 * views updates parallel view and pixel-height lists and sets needsReorder and needsLayout, but
 * nothing is positioned until requestLayout runs layoutIfNeeded. That pass first re-adds the pin
 * and overlay children in group order with fresh ids. It then chains RelativeLayout rules by those
 * ids and anchors the main view between the last top and bottom pins. onSizeChanged records the
 * size that visibleMainFrame and mainFrame report.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import platform.OQRect;
import platform.OQUtil;

public class OQContentView extends RelativeLayout {
    /**
     * Occupies the space between the pin stacks; when set through setMainView it sits at child
     * index 0, beneath every pin and overlay.
     */
    public View mainView;

    /**
     * Each view list is parallel to the heights list of the same group below: index i of a view
     * list and of its heights list describe the same view.
     */
    public ArrayList<View> topPins;
    public ArrayList<View> bottomPins;
    public ArrayList<View> topOverlays;
    public ArrayList<View> bottomOverlays;

    /**
     * Heights are in pixels, converted from the dp value given to the add and insert methods.
     */
    public ArrayList<Integer> topPinHeights;
    public ArrayList<Integer> bottomPinHeights;
    public ArrayList<Integer> topOverlayHeights;
    public ArrayList<Integer> bottomOverlayHeights;

    public boolean extendMainView;

    /**
     * Set by setMainView, the add and insert methods and removePinOrOverlay; needsReorder is
     * consumed by reorderIfNeeded and needsLayout by layoutIfNeeded, each cleared before its work
     * runs.
     */
    public boolean needsReorder;
    public boolean needsLayout;

    /**
     * Last size recorded by onSizeChanged; stays 0 until the view is first sized.
     */
    public int finalWidth;
    public int finalHeight;

    public OQContentView(Context context) {
        super(context);
        init();
    }

    public OQContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OQContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mainView = null;

        topPins = new ArrayList<>();
        bottomPins = new ArrayList<>();
        topOverlays = new ArrayList<>();
        bottomOverlays = new ArrayList<>();

        topPinHeights = new ArrayList<>();
        bottomPinHeights = new ArrayList<>();
        topOverlayHeights = new ArrayList<>();
        bottomOverlayHeights = new ArrayList<>();

        extendMainView = false;

        needsReorder = false;
        needsLayout = false;

        finalWidth = 0;
        finalHeight = 0;
    }

    /**
     * Acts only when a different view or null is given, so passing the current view does nothing;
     * a null argument removes the main view and leaves mainView null.
     */
    public void setMainView(View mView) {
        if (mainView != mView) {
            if (mainView != null) {
                removeViewInLayout(mainView);
            }
            // The new view gets MATCH_PARENT params so it has valid RelativeLayout params before
            // the first layout pass replaces them with anchored ones.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (mView != null) {
                mView.setLayoutParams(lp);
            }
            mainView = mView;
            if (mainView != null) {
                // Index 0 keeps the main view below all pins and overlays in drawing order.
                addViewInLayout(mainView, 0, lp, true);
            }
            needsReorder = true;
            needsLayout = true;
            // invalidate only schedules a redraw; the new rules are applied the next time
            // requestLayout runs layoutIfNeeded.
            invalidate();
        }
    }

    /**
     * Shared by all add and insert methods. A negative position appends; otherwise the view and
     * its height go in at that index of both lists, and an index past the list size makes
     * ArrayList.add throw before the view is added to the layout.
     */
    private void addViewToLists(View view, int position, int height, ArrayList<View> views, ArrayList<Integer> heights) {
        int h = OQUtil.convertDpToPx(height);
        if (position < 0) {
            views.add(view);
            heights.add(h);
        }
        else {
            views.add(position, view);
            heights.add(position, h);
        }
        // The position is used as a child index of the whole layout, where -1 appends;
        // reorderSubviews later moves each view to its group's place, so only the list order
        // matters.
        addViewInLayout(view, position, new LayoutParams(LayoutParams.MATCH_PARENT, h), true);
        needsReorder = true;
        needsLayout = true;
        invalidate();
    }

    public void addTopPin(View pinView, int height) {
        addViewToLists(pinView, -1, height, topPins, topPinHeights);
    }

    public void insertTopPin(View pinView, int position, int height) {
        addViewToLists(pinView, position, height, topPins, topPinHeights);
    }

    public void addBottomPin(View pinView, int height) {
        addViewToLists(pinView, -1, height, bottomPins, bottomPinHeights);
    }

    public void insertBottomPin(View pinView, int position, int height) {
        addViewToLists(pinView, position, height, bottomPins, bottomPinHeights);
    }

    public void addTopOverlay(View overlayView, int height) {
        addViewToLists(overlayView, -1, height, topOverlays, topOverlayHeights);
    }

    public void insertTopOverlay(View overlayView, int position, int height) {
        addViewToLists(overlayView, position, height, topOverlays, topOverlayHeights);
    }

    public void addBottomOverlay(View overlayView, int height) {
        addViewToLists(overlayView, -1, height, bottomOverlays, bottomOverlayHeights);
    }

    public void insertBottomOverlay(View overlayView, int position, int height) {
        addViewToLists(overlayView, position, height, bottomOverlays, bottomOverlayHeights);
    }

    public void removePinOrOverlay(View view) {
        // Ignores null, the main view and views with another parent; a child that is in none of
        // the lists is only removed from the layout.
        if (view != null && view != mainView && view.getParent() == this) {
            removeViewInLayout(view);
            needsReorder = true;
            needsLayout = true;

            // Lists are searched in the order top pins, bottom pins, top overlays, bottom
            // overlays, and only the first match is removed.
            for (View v : topPins) {
                if (v == view) {
                    // The height is removed by the view's index before the view itself so both
                    // lists still line up, and returning right away keeps the loop from continuing
                    // over the changed list.
                    topPinHeights.remove(topPins.indexOf(view));
                    topPins.remove(view);
                    return;
                }
            }

            for (View v : bottomPins) {
                if (v == view) {
                    bottomPinHeights.remove(bottomPins.indexOf(view));
                    bottomPins.remove(view);
                    return;
                }
            }

            for (View v : topOverlays) {
                if (v == view) {
                    topOverlayHeights.remove(topOverlays.indexOf(view));
                    topOverlays.remove(view);
                    return;
                }
            }

            for (View v : bottomOverlays) {
                if (v == view) {
                    bottomOverlayHeights.remove(bottomOverlays.indexOf(view));
                    bottomOverlays.remove(view);
                    return;
                }
            }
        }
    }

    public void removeAllPinAndOverlayViews() {
        // removeAllViews also detaches the main view, so it is re-added with its current params at
        // -1, which leaves it the only child.
        removeAllViews();
        if (mainView != null) {
            LayoutParams lp = (LayoutParams) mainView.getLayoutParams();
            addViewInLayout(mainView, -1, lp, true);
        }

        topPins.clear();
        bottomPins.clear();
        topOverlays.clear();
        bottomOverlays.clear();
        topPinHeights.clear();
        bottomPinHeights.clear();
        topOverlayHeights.clear();
        bottomOverlayHeights.clear();
        // needsReorder is left alone since no pins remain; requestLayout runs layoutIfNeeded at
        // once, which anchors the main view to both parent edges.
        needsLayout = true;
        requestLayout();
    }

    /**
     * Returns an empty rect until onSizeChanged has recorded a nonzero width and height; after
     * that, the main view's current position and size, or the whole content frame when there is no
     * main view.
     */
    public OQRect visibleMainFrame() {
        if (finalWidth == 0 || finalHeight == 0)
            return new OQRect(0, 0, 0, 0);
        if (mainView != null)
            return new OQRect(mainView.getX(), mainView.getY(), mainView.getWidth(), mainView.getHeight());
        return mainFrame();
    }

    /**
     * Full content area at the origin, from the size last recorded by onSizeChanged.
     */
    public OQRect mainFrame() {
        return new OQRect(0, 0, finalWidth, finalHeight);
    }

    private void reorderSubviewsOld() {
        int cid;
        if (mainView != null) {
            mainView.setId(100);
            bringChildToFront(mainView);
        }

        cid = 200;
        for (View v : topPins) {
            v.setId(cid);
            cid++;
            bringChildToFront(v);
        }

        cid = 300;
        for (View v : bottomPins) {
            v.setId(cid);
            cid++;
            bringChildToFront(v);
        }

        cid = 400;
        for (View v : topOverlays) {
            v.setId(cid);
            cid++;
            bringChildToFront(v);
        }

        cid = 500;
        for (View v : bottomOverlays) {
            v.setId(cid);
            cid++;
            bringChildToFront(v);
        }
    }

    /**
     * Detaches every pin and overlay, then re-adds them at the end in group order: top pins,
     * bottom pins, top overlays, bottom overlays, so later groups draw over earlier ones. Each
     * gets its group's base id (200, 300, 400, 500) plus its list index, which layoutSubviews uses
     * in BELOW and ABOVE rules; a third top pin, for example, gets 202. The main view keeps its
     * place and gets id 100.
     */
    private void reorderSubviews() {
        int cid;

        for (View v : topPins) {
            removeViewInLayout(v);
        }
        for (View v : bottomPins) {
            removeViewInLayout(v);
        }
        for (View v : topOverlays) {
            removeViewInLayout(v);
        }
        for (View v : bottomOverlays) {
            removeViewInLayout(v);
        }

        if (mainView != null) {
            mainView.setId(100);
        }

        cid = 200;
        for (View v : topPins) {
            v.setId(cid);
            cid++;
            // Each view's own params are reused, so the height set when it was added survives the
            // re-add.
            addViewInLayout(v, -1, (LayoutParams) v.getLayoutParams(), true);
        }

        cid = 300;
        for (View v : bottomPins) {
            v.setId(cid);
            cid++;
            addViewInLayout(v, -1, (LayoutParams) v.getLayoutParams(), true);
        }

        cid = 400;
        for (View v : topOverlays) {
            v.setId(cid);
            cid++;
            addViewInLayout(v, -1, (LayoutParams) v.getLayoutParams(), true);
        }

        cid = 500;
        for (View v : bottomOverlays) {
            v.setId(cid);
            cid++;
            addViewInLayout(v, -1, (LayoutParams) v.getLayoutParams(), true);
        }
    }

    public void reorderIfNeeded() {
        if (needsReorder) {
            needsReorder = false;
            reorderSubviews();
        }
    }

    private void layoutSubviews() {
        // Reorders first so every pin and overlay has its group id before any rule refers to it;
        // ids start at 200, so 0 is free to mean no earlier view in the chain.
        reorderIfNeeded();

        int lastTopPinId = 0;
        for (View v : topPins) {
            // Params are edited in place and rules from the previous pass persist, so each branch
            // removes the rule it does not use; a view that moved from first to later place would
            // otherwise keep both anchors.
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            // The first top pin sticks to the parent top, and each later one goes below the
            // previous. At the end lastTopPinId holds the last top pin's id, or 0 if there is none.
            if (lastTopPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.BELOW);
            }
            else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.BELOW, lastTopPinId);
            }
            v.setLayoutParams(lp);
            lastTopPinId = v.getId();
        }

        // Mirror of the top-pin chain: the first bottom pin aligns to the parent bottom and each
        // later one sits above the previous, stacking upward.
        int lastBottomPinId = 0;
        for (View v : bottomPins) {
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (lastBottomPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.removeRule(RelativeLayout.ABOVE);
            }
            else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ABOVE, lastBottomPinId);
            }
            v.setLayoutParams(lp);
            lastBottomPinId = v.getId();
        }

        // Top overlays continue the chain from the last top pin, so they lie over the main view's
        // top edge rather than pushing it down. With top pins 200 and 201 and one overlay 400, 201
        // is BELOW 200, 400 is BELOW 201 and the main view is also BELOW 201, so 400 covers the
        // main view's top strip.
        int lastTopId = lastTopPinId;
        for (View v : topOverlays) {
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (lastTopId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.BELOW);
            }
            else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.BELOW, lastTopId);
            }
            v.setLayoutParams(lp);
            lastTopId = v.getId();
        }

        // Bottom overlays likewise stack upward from the last bottom pin and cover the main view's
        // bottom edge.
        int lastBottomId = lastBottomPinId;
        for (View v : bottomOverlays) {
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (lastBottomId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.removeRule(RelativeLayout.ABOVE);
            }
            else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ABOVE, lastBottomId);
            }
            v.setLayoutParams(lp);
            lastBottomId = v.getId();
        }

        // the main view fills the space between the top and bottom pins
        if (mainView != null) {
            // Fresh params drop any earlier rules; the zero height gives way to the span between
            // the two vertical anchors, and only pins, never overlays, bound that span.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            if (lastTopPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else {
                lp.addRule(RelativeLayout.BELOW, lastTopPinId);
            }
            if (lastBottomPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else {
                lp.addRule(RelativeLayout.ABOVE, lastBottomPinId);
            }
            mainView.setLayoutParams(lp);
        }
    }

    /**
     * Clears the flag before layoutSubviews so any nested requestLayout reaching this view, such
     * as those from setLayoutParams on children, finds nothing pending and does not run the pass
     * again.
     */
    public void layoutIfNeeded() {
        if (needsLayout) {
            needsLayout = false;
            layoutSubviews();
        }
    }

    /**
     * Applies pending rules before passing the request up, so the measure pass that follows sees
     * the current anchors.
     */
    public void requestLayout() {
        layoutIfNeeded();
        super.requestLayout();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stores the new size only when it differs from the old one.
        if (w != oldw || h != oldh) {
            finalWidth = w;
            finalHeight = h;
        }
    }
}
