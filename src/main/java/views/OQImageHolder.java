/*
 * Shows a placeholder image, cut from a bundled resource and centered at half the holder's size,
 * and carries fields for image, badge and selection state plus a delegate for tap and load
 * callbacks. Only the Context constructor adds that image child, and requestLayout sizes it from
 * the holder's own layout params.
 */
package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import platform.OQApp;
import platform.OQPoint;
import platform.OQStyle;

public class OQImageHolder extends RelativeLayout {
    public Image image;
    public String format;
    public String imageUrl;

    public String noImageUrl;
    public OQStyle style;
    public OQStyle viewBadgeStyle, textBadgeStyle;
    public boolean stretchNoImage;

    public boolean displayNoImage;
    public boolean displaySelected;
    public boolean displayBorder;

    public View viewBadge;
    public String textBadge;

    public OQImageHolderDelegate delegate;

    public OQPoint lastSelectPoint;

    public OQImageView imageView;
    public TextView textBadgeView;
    public ImageView noImageView;

    /**
     * Callbacks for taps and load results, held in the delegate field.
     */
    public interface OQImageHolderDelegate {
        void didTapImageHolder(OQImageHolder imageHolder);
        void didTapImageHolderInPathIndex(OQImageHolder imageHolder, int pathIndex);
        void didSingleTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint p);
        void didTwoFingerTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint p);
        void didDoubleTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint p);
        void didFinishLoadingImageHolder(OQImageHolder imageHolder);
        void didFailLoadingImageHolder(OQImageHolder imageHolder, Error error);
    }

    public OQImageHolder(Context context) {
        super(context);

        ImageView view = new ImageView(context);
        // The tag is how requestLayout finds this child again.
        view.setTag("image");
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // The cast requires loadImage to return a BitmapDrawable.
        Bitmap bm = ((BitmapDrawable) OQApp.resourceManager().loadImage("btnaddpassbook")).getBitmap();
        // Cuts a 50 by 50 pixel square starting at (20, 20), so the source must be at least 70
        // pixels wide and tall or createBitmap throws IllegalArgumentException.
        Bitmap bmcrop = Bitmap.createBitmap(bm, 20, 20, 50, 50);
        view.setImageBitmap(bmcrop);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(view);
    }

    /**
     * Unlike the Context constructor, this and the next constructor add no image child, so
     * requestLayout finds no tagged view and sizes nothing.
     */
    public OQImageHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OQImageHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void requestLayout() {
        // Marked first, so the child's own layout request below stops here instead of calling
        // back into this method.
        super.requestLayout();
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        View v = this.findViewWithTag("image");
        // size the image to half of the holder and center it
        if (lp != null && lp.width > 0 && v != null) {
            LayoutParams vlp = (LayoutParams) v.getLayoutParams();
            vlp.width = lp.width/2;
            vlp.height = lp.height/2;
            vlp.leftMargin = lp.width/4;
            vlp.topMargin = lp.height/4;
            v.setLayoutParams(vlp);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
