/*
 * Geometry helpers for laying out images, plus an image loader and an enum of image transitions.
 * fitRectIntoRect moves both rectangles to a zero origin and uses fitRectIntoRectWithScaling to
 * get a size. It then centers that size and shifts it back by the bounds' origin. placeRectInRect
 * aligns a rectangle inside or next to another. ImageTransition pairs each transition with an int
 * value, maps values back to ordinals through a lazily built table, and can pick a transition at
 * random.
 */
package dataType;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import platform.OQApp;
import platform.OQRect;
import platform.OQUtil;
import platform.OQValueToOrdinalMap;

public class OQDataTypeImageHelper {
  public static Drawable imageWithResourceIdOrUrl(String resIdString) {
    // Loading goes entirely through the app's resource manager, which takes either a resource id
    // or a URL string.
    return OQApp.resourceManager().loadImage(resIdString);
  }

  /**
   * Returns a new rectangle in the coordinates of inRect, and neither argument is changed. For
   * example, a 50x30 item in bounds at (10,10) of size 100x100, with no scaling, is centered at
   * (25,35) and then shifted to (35,45,50,30).
   */
  public static OQRect fitRectIntoRect(OQRect theItemRect, OQRect inRect, boolean scaleToFit) {
    OQRect tempItemRect = new OQRect(0f, 0f, theItemRect.width, theItemRect.height);
    OQRect tempInRect = new OQRect(0f, 0f, inRect.width, inRect.height);
    OQRect scaledRect;
    Rect xferRectForIntersectionTesting = tempItemRect.getRect();
    // The item's size is tested against the bounds' size with both at origin zero, so only the
    // dimensions matter. With scaleToFit set, the item is always stretched, even when it already
    // fits.
    if (!tempInRect.getRect().contains(xferRectForIntersectionTesting) || scaleToFit) {
      // Must scale the item to fit the bounds
      if (scaleToFit) {
        // Distort the image so it fits with no letterboxing
        scaledRect = fitRectIntoRectWithScaling(tempItemRect, tempInRect, 4);
      } else {
        // Preserve the aspect ratio
        OQRect fittedRect = fitRectIntoRectWithScaling(tempItemRect, tempInRect, 6);
        // The scaler's offset is dropped here. The result is re-centered from the width and height
        // alone, which letterboxes the image inside the bounds.
        scaledRect = new OQRect((tempInRect.width - fittedRect.width) / 2, (tempInRect.height - fittedRect.height) / 2, fittedRect.width, fittedRect.height);
      }
    } else {
      // Just leave in temp coordinates, centered in the bounds
      scaledRect = new OQRect((tempInRect.width - tempItemRect.width) / 2, (tempInRect.height - tempItemRect.height) / 2, tempItemRect.width, tempItemRect.height);
    }
    // Adding inRect's origin converts the result from the zero-origin bounds back to the caller's
    // coordinates.
    scaledRect.x += inRect.x;
    scaledRect.y += inRect.y;
    return scaledRect;
  }

  /**
   * scaleHow selects the mode: 2 fit to width, 3 fit to height, 4 take inRect, 5 move the item to
   * inRect's origin. Any other value keeps the aspect ratio. Modes 2 and 3 divide by the item's
   * width or height.
   */
  public static OQRect fitRectIntoRectWithScaling(OQRect theItemRect, OQRect inRect, int scaleHow) {
    // Zero is treated as the aspect-preserving default.
    if (scaleHow == 0) {
      scaleHow = 6;
    }
    OQRect scaledRect;
    switch (scaleHow) {
      case 2: {
        // FitToWidth
        float newHeight = inRect.width * theItemRect.height / theItemRect.width;
        scaledRect = new OQRect(inRect.x, inRect.y, inRect.width, newHeight);
      }
        break;
      case 3: {
        // FitToHeight
        float newWidth = theItemRect.width * inRect.height / theItemRect.height;
        scaledRect = new OQRect(inRect.x, inRect.y, newWidth, inRect.height);
      }
        break;
      default:
        // Keep AspectRatio; mode 1 always scales to the bounds
        if (scaleHow == 1 || theItemRect.width > inRect.width || theItemRect.height > inRect.height) { // Must fit within the inRect
          // Example: a 200x100 item in 100x100 bounds has ratio 2, which exceeds 1. The result is
          // 100 wide and 100/2 = 50 high, with a y offset of 25 before the reset below.
          float aspectRatio = theItemRect.width / theItemRect.height;
          float bounderyRatio = inRect.width / inRect.height;

          if (aspectRatio < bounderyRatio) {
            // MoveSource.Height fits into bounds
            float newWidth = inRect.height * aspectRatio;
            scaledRect = new OQRect((inRect.width - newWidth) / 2, 0f, newWidth, inRect.height);
          } else if (aspectRatio > bounderyRatio) {
            // MoveSourc.Width fits into bounds
            float newHeight = inRect.width / aspectRatio;
            scaledRect = new OQRect(0f, (inRect.height - newHeight) / 2, inRect.width, newHeight);
          } else {
            // exactly fits
            scaledRect = inRect;
          }
        } else {
          // Item already fits -- use size of item
          scaledRect = new OQRect(0f, 0f, theItemRect.width, theItemRect.height);
        }
        // This overwrites the centering offsets, so callers of this branch get only a size at
        // inRect's origin. fitRectIntoRect does its own centering for that reason.
        scaledRect.x = inRect.x;
        scaledRect.y = inRect.y;
        break;
      case 4:
        // Scale to input rect
        scaledRect = inRect;
        break;
      case 5:
        // Move to the input rect's origin
        theItemRect.x = inRect.x;
        theItemRect.y = inRect.y;
        scaledRect = theItemRect;
        break;
    }
    return scaledRect;
  }

  /**
   * horizontalPos sets x (1 left edge, 3 right edge, otherwise centered). verticalPos sets y (1
   * just above, 2 top inside, 4 bottom inside, 5 just below, otherwise centered). theItemRect is
   * changed in place and returned.
   */
  public static OQRect placeRectInRect(OQRect theItemRect, OQRect theInRect, int horizontalPos, int verticalPos) {
    switch (horizontalPos) {
      case 1:
        theItemRect.x = theInRect.x;
        break;
      case 3:
        theItemRect.x = theInRect.x + theInRect.width - theItemRect.width;
        break;
      case 0:
      case 2:
      default:
        // Example: a 20-wide item in bounds at x=0 that are 100 wide gets x = 0 + 50 - 10 = 40.
        theItemRect.x = theInRect.x + theInRect.width / 2 - theItemRect.width / 2;
        break;
    }
    switch (verticalPos) {
      case 1:
        theItemRect.y = theInRect.y - theItemRect.height;
        break;
      case 2:
        theItemRect.y = theInRect.y;
        break;
      case 4:
        theItemRect.y = theInRect.y + (theInRect.height) - theItemRect.height;
        break;
      case 5:
        theItemRect.y = theInRect.y + theInRect.height;
        break;
      default:
        theItemRect.y = theInRect.y + theInRect.height / 2 - theItemRect.height / 2;
        break;
    }
    return theItemRect;
  }

  /**
   * Each transition carries an int value that matches its ordinal for none through
   * pivotCounterClockwise. random uses 99, which does not match its ordinal.
   */
  public static enum ImageTransition implements OQValueToOrdinalMap{
    none(0),
    fade(1),
    zoom(2),
    slideLeft(3),
    slideRight(4),
    slideUp(5),
    slideDown(6),
    slideUpLeft(7),
    slideUpRight(8),
    slideDownLeft(9),
    slideDownRight(10),
    pivotClockwise(11),
    pivotCounterClockwise(12),
    random(99);

    private int intValue;

    private ImageTransition(int i) {
      intValue = i;
    }

    public int value() {
      return intValue;
    }

    /**
     * Maps each transition's value to its ordinal. It is built on the first convertValueToOrdinal
     * call, so 99 maps to 13.
     */
    private static SparseIntArray valueToOrdinalMapping = null;

    private static void initMapping() {
      valueToOrdinalMapping = new SparseIntArray();
      for (ImageTransition m : values()) {
        valueToOrdinalMapping.put(m.value(), m.ordinal());
      }
    }
    
    public static int convertValueToOrdinal(Integer iValue) {
      if (valueToOrdinalMapping == null) {
        initMapping();
      }
      // SparseIntArray.get returns 0 for a missing key, so an unknown value maps to ordinal 0,
      // which is none.
      return valueToOrdinalMapping.get(iValue);
    }

    public int valueToOrdinal() {
      return convertValueToOrdinal(intValue);
    }
    
    /**
     * Its value, 10, is the argument passed to OQUtil.random.
     */
    public static final ImageTransition MAX_TRANSITION = slideDownRight;

    private static final List<ImageTransition> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    public static ImageTransition randomImageTransition() {
      // VALUES keeps declaration order, so index i is the transition whose value is i for i up to
      // 10.
      return VALUES.get(OQUtil.random(MAX_TRANSITION.value()));
    }
  }
}
