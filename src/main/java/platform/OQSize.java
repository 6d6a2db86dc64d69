/*
 * Holds a float width and height, both zero by default, as the two properties that OQSerialize
 * writes and compares.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQSize implements OQSerialize.OQSerializeInfo {

    public Float width;
    public Float height;

    public OQSize() {
        this.width = 0.0f;
        this.height = 0.0f;
    }

    public OQSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("width", "height"));
    }
}
