package platform;

import java.util.ArrayList;
import java.util.Arrays;

/***********************************************************************************
 * OQLayoutRoot 
 * 
 * Root of a layout tree.
 * These are used to order display elements within a max, possibly sizeable, 
 * "canvas" of space. 
 * 
 ***********************************************************************************/
public class OQLayoutRoot implements OQSerialize.OQSerializeInfo {
/***********************************************************************************/
    // serialized 
    public String uid; 				                // special uid set on only non-instantiated layouts
    // component data
    public OQLayoutNode root;
    public Float xOrigin;					        // Origin
    public Float yOrigin;
    public Float width;	
    public Float height;		
    public Float marginLeft; 
    public Float marginRight;
    public Float marginTop;
    public Float marginBottom;
    /**
     * Both flags apply to the whole subtree under root, not just to the root node.
     */
    public Boolean expandRight;				        // if true entire subtree tries to expand to right before others
    public Boolean expandDown; 				        // if true entire subtree tries to expand vertically before others

/***********************************************************************************/
    @Override
    public ArrayList<String> serializableProperties() {
        // note these are the serializable properties, in order
        String [] propNames = {"uid",
                "root",
                "xOrigin", "yOrigin", "width", "height",
                "marginLeft", "marginRight", "marginTop", "marginBottom",
                "expandRight", "expandDown"};
        return(new ArrayList<String>(Arrays.asList(propNames)));
    }
/***********************************************************************************/
}
