/*
 * Holds a float rectangle as an origin plus a size and converts it to and from
 * android.graphics.Rect, which stores integer left, top, right and bottom edges. Its four
 * properties are the ones OQSerialize writes and compares.
 */
package platform;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;

public class OQRect implements OQSerialize.OQSerializeInfo {

    public Float x;
    public Float y;
    public Float width;
    public Float height;

    public OQRect() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.width = 0.0f;
        this.height = 0.0f;
    }

    public OQRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("x", "y", "width", "height"));
    }

    // Convert to android.graphics.Rect
    public Rect getRect() {
        // Each edge is rounded by adding 0.5 and truncating, and right and bottom come from x +
        // width and y + height. For example, x=1.4 and width=2.3 give left (int)1.9 = 1 and right
        // (int)4.2 = 4.
        return new Rect((int) (x.floatValue() + 0.5), (int) (y.floatValue() + 0.5), (int) (x + width + 0.5), (int) (y + height + 0.5));
    }

    // Convert from android.graphics.Rect
    public void setRect(Rect rect) {
        this.x = (float) rect.left;
        this.y = (float) rect.top;
        this.width = (float) rect.width();
        this.height = (float) rect.height();
    }

    public void copyOQRect(OQRect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }
}
