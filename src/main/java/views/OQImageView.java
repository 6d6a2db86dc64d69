/*
 * Displays an image and turns taps on it into callbacks on a delegate, optionally drawing the
 * tappable polygons over the picture. Each draw pass works out where the drawable lands for the
 * current scale type and stores that frame and a scale factor in fields. Tap handling then uses
 * those stored values to map a touch back into polygon coordinates and find which polygon was hit.
 * Touches go through a GestureDetector whose listener forwards confirmed single taps and double
 * taps to the handlers, which report to the delegate. A separate method pins the view to the
 * parent's bottom and fades it in.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dataType.OQDataTypeImageHelper;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQPoint;
import platform.OQRect;
import platform.OQSize;

/**
 * ImageView subclass whose public flags are set directly by callers; the report and show flags
 * gate which gestures reach the delegate.
 */
public class OQImageView extends AppCompatImageView
{
    /**
     * While true, every tap handler ignores input.
     */
    public boolean             animating;
    public OQTapImageViewDelegate delegate;
    public boolean             twoFingerTapIsPossible;
    public boolean             multipleTouches;
    public boolean             trackingTouch;
    /**
     * Tappable polygons, one point list each; an index into this list is what the delegate
     * receives as a path index.
     */
    public ArrayList<ArrayList<OQPoint>> tapPathArrays;
    public ArrayList<String>   tapNames;
    public ArrayList<String>   tapImages;
    public ArrayList<OQRect>   tapBounds;
    public Hashtable<String,String> tapBadges;

    public boolean             reportSingleTaps;
    public boolean             reportDoubleTaps;
    public boolean             reportTwoFingerTaps;
    public boolean             showTapNames;
    public boolean             showTapImages;
    public boolean             showTapPaths;
    /**
     * When true, taps raise a toast with coordinates instead of calling the delegate.
     */
    public boolean             showTaps;

    public boolean             scaleTapLabels;
    public OQSize              tapImageSize;
    public boolean             suppressBackTaps;
    public ArrayList<View>     tapLabelViews;
    public ArrayList<View>     tapImageViews;
    public String              tapStyleId;
    public String              tapImageStyleId;
    public String              tapBadgeStyleId;

    public boolean             needsLayout;
    public OQSize              viewBounds;
    /**
     * Frame computed for the drawable in the last draw pass, in view pixels; pointInPath subtracts
     * its origin from touch points.
     */
    public OQRect              imageFrame;
    /**
     * Factor from tap-path coordinates to view pixels, also set during draw, so hit testing is
     * only meaningful after at least one draw.
     */
    public OQSize              scale;

    /**
     * Detector built in every constructor before init, so onTouchEvent always has one to forward
     * to.
     */
    GestureDetector gestureDetector;

    public OQImageView (Context context)
    {
        super (context);
        gestureDetector = new GestureDetector (context, new GestureListener ());
        init ();
    }

    public OQImageView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        gestureDetector = new GestureDetector (context, new GestureListener ());
        init ();
    }

    public OQImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        gestureDetector = new GestureDetector (context, new GestureListener ());
        init ();
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // The detector's result decides whether this view keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent (event);
    }

    /**
     * Puts every field into its default state; tapBadges starts as an empty table, whereas the
     * other tap lists start null until a setter fills them.
     */
    private void init ()
    {
        this.animating = false;
        this.delegate = null;
        this.twoFingerTapIsPossible = true;
        this.multipleTouches = false;
        this.tapPathArrays = null;
        this.tapNames = null;
        this.tapImages = null;
        this.tapBounds = null;
        this.tapBadges = new Hashtable<>();
        this.reportSingleTaps = false;
        this.reportDoubleTaps = false;
        this.reportTwoFingerTaps = false;
        this.showTapNames = false;
        this.showTapImages = false;
        this.showTapPaths = false;
        this.showTaps = false;

        this.scaleTapLabels = true;
        this.tapImageSize = new OQSize (32.0f, 32.0f);
        this.suppressBackTaps = false;
        this.tapLabelViews = null;
        this.tapImageViews = null;
        this.tapStyleId = null;
        this.tapImageStyleId = null;
        this.tapBadgeStyleId = null;

        this.needsLayout = false;
        this.viewBounds = new OQSize (0.0f, 0.0f);
        this.imageFrame = new OQRect (0.0f, 0.0f, 0.0f, 0.0f);
        this.scale = new OQSize (1.0f, 1.0f);
    }

    public boolean isAnimating ()
    {
        return animating;
    }

    /**
     * Replaces the layout params with match-parent width, wrap-content height aligned to the
     * parent's bottom, which only takes effect inside a RelativeLayout.
     */
    public void animateFromStartToDestination (OQRect startFrame, OQRect destinationFrame, boolean visible, OQDataTypeImageHelper.ImageTransition transition, double seconds)
    {
        // Pin to the bottom of the parent
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.setLayoutParams (params);

        // FADE IT IN
        AlphaAnimation fadeInAnimation = new AlphaAnimation (0.0f, 1.0f);
        // Seconds become whole milliseconds, e.g. 0.25 gives 250.
        fadeInAnimation.setDuration ((int) (seconds * 1000.0));
        // Keeps the final full alpha after the animation ends instead of snapping back.
        fadeInAnimation.setFillAfter (true);
        this.startAnimation (fadeInAnimation);
    }

    public void animateInFrame (OQRect destinationFrame, boolean visible, OQDataTypeImageHelper.ImageTransition transition, double seconds)
    {
        // A random transition is resolved to a concrete one before it is passed on.
        if (transition == OQDataTypeImageHelper.ImageTransition.random)
            transition = OQDataTypeImageHelper.ImageTransition.randomImageTransition();
        animateFromStartToDestination (null, null, visible, transition, seconds);
    }

    /**
     * Stores a copy of the outer list, so later adds or removes on the caller's list don't change
     * this view; the inner point lists are shared, and passing the list already held leaves it as
     * is.
     */
    public void setTapPathArrays (ArrayList<ArrayList<OQPoint>> arrays)
    {
        if (this.tapPathArrays != arrays)
            this.tapPathArrays = new ArrayList<> (arrays);
    }

    /**
     * Copies the list unless it is the same reference already held.
     */
    public void setTapNames (ArrayList<String> names)
    {
        if (this.tapNames != names)
            this.tapNames = new ArrayList<> (names);
    }

    public void setTapImages (ArrayList<String> images)
    {
        if (this.tapImages != images)
            this.tapImages = new ArrayList<> (images);
    }

    /**
     * Runs layoutSubviews only once per needsLayout request and then clears the flag.
     */
    public void layoutIfNeeded ()
    {
        if (this.needsLayout)
        {
            layoutSubviews ();
            this.needsLayout = false;
        }
    }

    @Override
    public void requestLayout ()
    {
        // Pending subview layout is done before the platform layout request is queued.
        layoutIfNeeded ();
        super.requestLayout ();
    }

    public void layoutSubviews ()
    {
    }

    @Override
    public void draw (Canvas canvas)
    {
        // The image is drawn by the superclass first, so the tap overlay lands on top.
        super.draw (canvas);
        int w = this.getWidth ();
        int h = this.getHeight ();

        // A zero-size view returns before any state is updated.
        if (w <= 0 || h <= 0)
            return;
        // viewBounds is updated even when there is no drawable, because the drawable check comes
        // after.
        this.viewBounds.width = (float) w;
        this.viewBounds.height = (float) h;
        float displayScale = OQApp.resources().getDisplayMetrics ().density;

        // Extract the image translation
        float[] matrixValues = new float[9];
        this.getImageMatrix ().getValues(matrixValues);
        // The image matrix translation is where the drawable's top-left sits in the view; the
        // overlay is offset by it.
        float xOffset = matrixValues[Matrix.MTRANS_X];
        float yOffset = matrixValues[Matrix.MTRANS_Y];

        // Get the actual bounds
        Drawable image = this.getDrawable ();
        if (image == null)
            return;
        float drawableWidth = image.getIntrinsicWidth ();
        float drawableHeight = image.getIntrinsicHeight ();
        // Converts intrinsic pixels to density-independent units, e.g. 200 px at density 2 gives
        // 100.
        drawableWidth /= displayScale;
        drawableHeight /= displayScale;

        // Translate the rectangle into where we think it should be; placed in pixels, as the
        // container is measured
        OQRect imageBounds = new OQRect (0.0f, 0.0f, image.getIntrinsicWidth (), image.getIntrinsicHeight ());
        OQRect containerBounds = new OQRect (0.0f, 0.0f, (float) w, (float) h);
        OQRect imageFrame = imageBounds;
        switch (getScaleType ())
        {
            case CENTER: imageFrame = OQDataTypeImageHelper.placeRectInRect (imageBounds, containerBounds, 2, 3); break;
            case CENTER_CROP:
                // Preserve aspect ratio: pick the dimension to scale by from the relative size
                float widthScale = imageBounds.width / containerBounds.width;
                float heightScale = imageBounds.height / containerBounds.height;
                // For a 100x200 image in a 100x100 container, widthScale is 1 and heightScale 2,
                // so the first branch runs.
                if (widthScale < heightScale)
                    imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 2);
                else
                    imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 3);
                imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 2, 3);
                break;
            case CENTER_INSIDE: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 6); imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 2, 3); break;
            case FIT_CENTER: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 1); imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 2, 3); break;
            case FIT_END: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 1); imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 3, 4); break;
            case FIT_START: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 1); imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 1, 2); break;
            case FIT_XY: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 4); break;
            case MATRIX: imageFrame = OQDataTypeImageHelper.fitRectIntoRectWithScaling (imageBounds, containerBounds, 1); imageFrame = OQDataTypeImageHelper.placeRectInRect (imageFrame, containerBounds, 2, 3); break;
            default: break;
        }

        // Record
        this.imageFrame.copyOQRect (imageFrame);

        // Compute the scale
        this.scale.width = imageFrame.width / drawableWidth;
        this.scale.height = imageFrame.height / drawableHeight;

        // Tap paths are in a 1536x1936 coordinate space
        this.scale.width = (this.scale.width * drawableWidth) / 1536.0f;
        this.scale.height = (this.scale.height * drawableHeight) / 1936.0f;

        // Overlay is drawn only when enabled and there is at least one polygon.
        if (this.showTapPaths && this.tapPathArrays != null && this.tapPathArrays.size () > 0)
        {
            Paint paint = new Paint ();
            paint.setColor (0x7f00ff00);
            paint.setStyle (Paint.Style.FILL);

            // Draw all paths
            for (ArrayList<OQPoint> path: this.tapPathArrays)
            {
                Path tapPath = new Path ();
                boolean firstTime = true;
                // The first point opens the path, and firstTime makes the loop skip it so it is
                // not added twice.
                OQPoint startPoint = path.get (0);
                // Each point is scaled into pixels, then shifted by the matrix translation.
                tapPath.moveTo (xOffset + (startPoint.x * this.scale.width), yOffset + (startPoint.y * this.scale.height));
                for (OQPoint point: path)
                {
                    if (firstTime == false)
                    {
                        tapPath.lineTo (xOffset + (point.x * this.scale.width), yOffset + (point.y * this.scale.height));
                    }
                    firstTime = false;
                }
                // Closing joins the last point back to the first, so the polygon need not repeat
                // its start point.
                tapPath.close ();
                canvas.drawPath (tapPath, paint);
            }

            // Now mark the corners
            if (this.showTapPaths)
            {
                // Marks the image's top-left and top-right with small filled rectangles, 10x5 and
                // 5x10 pixels, showing where the overlay places the image edges.
                paint.setColor (0x7f0000ff);
                Path cornerPath = new Path ();
                cornerPath.moveTo (xOffset, yOffset);
                cornerPath.lineTo (xOffset + 10, yOffset);
                cornerPath.lineTo (xOffset + 10, yOffset + 5);
                cornerPath.lineTo (xOffset, yOffset + 5);
                cornerPath.lineTo (xOffset, yOffset);
                cornerPath.close ();
                canvas.drawPath (cornerPath, paint);
                cornerPath.moveTo ((xOffset + imageFrame.width) - 10, yOffset);
                cornerPath.lineTo ((xOffset + imageFrame.width), yOffset);
                cornerPath.lineTo ((xOffset + imageFrame.width), yOffset + 5);
                cornerPath.lineTo ((xOffset + imageFrame.width) - 10, yOffset + 5);
                cornerPath.lineTo ((xOffset + imageFrame.width) - 10, yOffset);
                cornerPath.close ();
                canvas.drawPath (cornerPath, paint);
                cornerPath.moveTo ((xOffset + imageFrame.width) - 5, yOffset);
                cornerPath.lineTo ((xOffset + imageFrame.width), yOffset);
                cornerPath.lineTo ((xOffset + imageFrame.width), yOffset + 10);
                cornerPath.lineTo ((xOffset + imageFrame.width) - 5, yOffset + 10);
                cornerPath.lineTo ((xOffset + imageFrame.width) - 5, yOffset);
                cornerPath.close ();
                canvas.drawPath (cornerPath, paint);
            }
        }
    }

    /**
     * Returns whether point lies inside the polygon given by points, with the last point joined
     * back to the first; an empty list gives false.
     */
    public boolean pointInPointsArray (OQPoint point, ArrayList<OQPoint> points)
    {
        // Ray casting: toggle for each edge crossed to the left of the point
        boolean inPoly = false;
        // j trails i by one vertex, starting at the last, so each pass checks the edge from
        // points[j] to points[i].
        for (int i=0, j=points.size ()-1; i<points.size(); j=i++)
        {
            // Within vertical range of point
            if (((points.get(i).y < point.y && points.get(j).y >= point.y) || (points.get(j).y < point.y && points.get(i).y >= point.y)) && (points.get(i).x <= point.x || points.get(j).x <= point.x))
            {
                // x of the edge at point.y; for square (0,0),(10,0),(10,10),(0,10) and point
                // (5,5), only edge (0,10)-(0,0) crosses left at x=0, one toggle, so inside.
                if (points.get(i).x + (point.y - points.get(i).y) / (points.get(j).y - points.get(i).y) * (points.get(j).x - points.get(i).x)
                    < point.x)
                    inPoly = !inPoly;
            }
        }
        return inPoly;
    }

    /**
     * Returns the index of the first polygon containing the point, or -1 when none does or no
     * polygons are set.
     */
    int pointInPath (OQPoint point)
    {
        if (this.tapPathArrays != null)
        {
            // Unmap it
            float x = (float) point.x;
            float y = (float) point.y;
            float xOffset = (float) this.imageFrame.x;
            float yOffset = (float) this.imageFrame.y;
            // Reverses the draw mapping with the stored frame origin and scale, putting the touch
            // into tap-path coordinates.
            x -= xOffset;
            y -= yOffset;
            x /= this.scale.width;
            y /= this.scale.height;
            point = new OQPoint (x, y);

            boolean found = false;
            int index = 0;
            // Polygons are tested in list order, so where they overlap the earlier one wins.
            for (ArrayList<OQPoint> polygon: this.tapPathArrays)
            {
                if (pointInPointsArray (point, polygon))
                {
                    found = true;
                    break;
                }
                else
                    index++;
            }
            if (found == true)
                return index;
        }
        return -1;
    }

    /**
     * Runs only with a delegate and when not animating; in toast mode no delegate method is
     * called.
     */
    private void handleSingleTap (OQPoint pressPoint)
    {
        if (this.delegate != null && this.animating == false)
        {
            int pathIndex = OQImageView.this.pointInPath (pressPoint);
            boolean treatAsUnhandled;
            if (this.showTaps)
            {
                double x = (double) pressPoint.x;
                double y = (double) pressPoint.y;
                // Adding 0.5 before truncating rounds non-negative coordinates, e.g. 12.6 shows as
                // 13.
                String msg = "Tap: " + (int) (x + 0.5) + "," + (int) (y + 0.5) + " Path: " + pathIndex;
                Toast.makeText (OQApp.activity(), msg, Toast.LENGTH_SHORT).show ();
            }
            // Let the delegate handle a hit path first
            else
            {
                // A hit path goes to the delegate first; a true reply marks the tap handled, while
                // a miss or a false reply leaves it unhandled.
                treatAsUnhandled = pathIndex >= 0 ? !this.delegate.didTapImageViewInPathIndex (OQImageView.this, pathIndex) : true;
                // Track if the delegate response wants us to continue the tap process
                if (treatAsUnhandled == true && this.reportSingleTaps == true)
                    this.delegate.didSingleTapImageViewAtPoint (OQImageView.this, pressPoint);
                // Called for every tap in this branch, whether or not a path was hit.
                this.delegate.didTapImageView (OQImageView.this);
            }
        }
    }

    /**
     * Needs reportDoubleTaps, no animation and a delegate; with showTaps set a toast replaces the
     * callback.
     */
    private void handleDoubleTap (OQPoint point)
    {
        if (this.reportDoubleTaps && this.animating == false)
        {
            if (this.delegate != null)
            {
                if (this.showTaps)
                {
                    double x = (double) point.x;
                    double y = (double) point.y;
                    String msg = "Double tap: " + (int) (x + 0.5) + "," + (int) (y + 0.5);
                    Toast.makeText(OQApp.activity(), msg, Toast.LENGTH_SHORT).show ();
                }
                else
                    this.delegate.didDoubleTapImageViewAtPoint(this, point);
            }
        }
    }

    /**
     * Same gating as double taps, using reportTwoFingerTaps and the two-finger delegate callback.
     */
    private void handleTwoFingerTap (OQPoint point)
    {
        if (this.reportTwoFingerTaps && this.animating == false)
        {
            if (this.delegate != null)
            {
                if (this.showTaps)
                {
                    double x = (double) point.x;
                    double y = (double) point.y;
                    String msg = "Two finger tap: " + (int) (x + 0.5) + "," + (int) (y + 0.5);
                    Toast.makeText(OQApp.activity(), msg, Toast.LENGTH_SHORT).show ();
                }
                else
                    this.delegate.didTwoFingerTapImageViewAtPoint (this, point);
            }
        }
    }

    /**
     * Turns detector callbacks into view-relative points for the tap handlers.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown (MotionEvent e)
        {
            // Claiming the down event keeps the rest of the gesture coming, which both tap
            // callbacks below depend on.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed (MotionEvent e)
        {
            handleSingleTap (new OQPoint (e.getX(), e.getY()));
            return true;
        }

        @Override
        public boolean onDoubleTap (MotionEvent e)
        {
            handleDoubleTap (new OQPoint (e.getX(), e.getY()));
            return true;
        }
    }

    /**
     * Callbacks for tap events; the boolean returned by didTapImageViewInPathIndex decides whether
     * the tap point is also reported as a single tap.
     */
    public interface OQTapImageViewDelegate
    {
        boolean        didSingleTapImageViewAtPoint             (OQImageView imageView, OQPoint point);
        boolean        didDoubleTapImageViewAtPoint             (OQImageView imageView, OQPoint point);
        boolean        didTwoFingerTapImageViewAtPoint          (OQImageView imageView, OQPoint point);
        boolean        didTapImageView                          (OQImageView imageView);
        boolean        didTapImageViewInPathIndex               (OQImageView imageView, int pathIndex);
    }
}
