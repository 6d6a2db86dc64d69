package platform;

import java.util.ArrayList;
import java.util.Arrays;

/***********************************************************************************
 * OQLayoutPanel
 * 
 * Panel leaf of a layout tree.
 * These are used to order display elements within a max, possibly sizeable, 
 * "canvas" of space. 
 * 
 ***********************************************************************************/
public class OQLayoutPanel extends OQLayoutLeaf {
/***********************************************************************************/
    // component data
    public Float xOrigin;
    public Float yOrigin;
    public Boolean expandRight;
    public Boolean expandDown;

/***********************************************************************************/
    @Override
    public ArrayList<String> serializableProperties() {
        // note these are the serializable properties, in order
        String [] propNames = {"xOrigin", "yOrigin", "expandRight", "expandDown"};
        return(new ArrayList<String>(Arrays.asList(propNames)));
    }
/***********************************************************************************/
} // end OQLayoutPanel
