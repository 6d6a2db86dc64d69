package platform;

import dataType.OQDataType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain definition of one display. Its public fields are listed by serializableProperties.
 */
public class OQDisplayDefinition implements OQSerialize.OQSerializeInfo {

    /**
     * The unique identifier for this display relative to its containing object.
     */
    public String uid;
    /**
     * The identifier of the data source for this display.
     */
    public String dataSourceId;
    /**
     * Describes which particular instantiated source you're referencing through a given id.
     */
    public String dataSourceShareKey;
    /**
     * The keypath relative to the data source for this display.
     */
    public String dataSourceKeyPath;
    /**
     * Alternative to dataSourceKeyPath providing a direct template for the displayed value.
     */
    public String displayTemplate;
    /**
     * Data type for the displayed value.
     */
    public OQDataType dataType;
    /**
     * Format for the values of the data type.
     */
    public String dataTypeFormat;
    /**
     * The action performed when this display is tapped.
     */
    public OQConfiguredAction tapAction;
    /**
     * Template through which the label for this display is formatted.
     */
    public String labelTemplate;
    /**
     * The label for this display.
     */
    public String label;
    /**
     * Template for the badge of this display.
     */
    public String badgeTemplate;
    /**
     * Alternative to badgeTemplate using a key path into the data source.
     */
    public String badgeKeyPath;
    /**
     * Format for the badge value.
     */
    public String badgeFormat;
    /**
     * Identifies the style applied to this display.
     */
    public String styleId;
    /**
     * Style for the label, if it should differ from the display's style.
     */
    public String labelStyleId;
    /**
     * Style for the badge, if it should differ from the display's style.
     */
    public String badgeStyleId;
    /**
     * The preferred and minimum sizes for the component displaying the data.
     */
    public Float preferredWidth;
    
    /**
     * These are Float rather than float, so they can hold null, unlike hideOnEmpty and
     * markOnEmpty, which default to false.
     */
    public Float preferredHeight;
    
    public Float minimumWidth;
    
    public Float minimumHeight;
    
    /**
     * Whether the display is hidden when its value is empty.
     */
    public boolean hideOnEmpty;
    
    /**
     * Whether the display is marked when its value is empty.
     */
    public boolean markOnEmpty;


    /**
     * The names of the properties serialized for this definition.
     * @return
     */
    @Override
    public ArrayList<String> serializableProperties() {
        // Each entry names a public field of this class, and a field left out of this list is not
        // listed as serializable. A new list is built on every call, so a caller that changes it
        // does not affect later calls.
        return new ArrayList<String>(Arrays.asList(
                "uid",
                "dataSourceId",
                "dataSourceShareKey",
                "dataSourceKeyPath",
                "displayTemplate",
                "dataType",
                "dataTypeFormat",
                "tapAction",
                "label",
                "labelTemplate",
                "badgeTemplate",
                "badgeKeyPath",
                "badgeFormat",
                "styleId",
                "labelStyleId",
                "badgeStyleId",
                "preferredWidth",
                "preferredHeight",
                "minimumWidth",
                "minimumHeight",
                "hideOnEmpty",
                "markOnEmpty"
        ));
    }

}
