/*
 * A point of two boxed float coordinates, x and y, which are zero unless given; it names both
 * fields as its serializable properties.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQPoint implements OQSerialize.OQSerializeInfo {

    public Float x;
    public Float y;

    public OQPoint() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public OQPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("x", "y"));
    }
}
