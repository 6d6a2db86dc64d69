package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/***********************************************************************************
 * OQLayout 
 * 
 * Layout definition.
 * These are used to order display elements within a max, possibly sizeable, 
 * "canvas" of space. 
 *
 ***********************************************************************************/
public class OQLayout implements OQSerialize.OQSerializeInfo {
/***********************************************************************************/
    // serialized
    public String uid; 				                // special uid set on only non-instantiated layouts
    public Object root; 				            // layout trees can be recursive
    public Integer cellSpacing; 			        // and vertical and horizontal
    public Boolean displayLabels;			        // global over-rides for display of labels
    public Float minLabelWidth;
    public Float maxLabelWidth;

    public static final int MIN_LABEL_WIDTH = 40;
    public static final int MIN_LABEL_WIDTH_IPAD = 80;

    public static final int MAX_LABEL_WIDTH = 100;
    public static final int MAX_LABEL_WIDTH_IPAD = 200;

    public static final int LABEL_VALUE_MARGIN = 2;
    public OQStyle bsStyle;						    // background style
    public OQStyle bsLabelStyle;				    // default label style settings for display fields
    // unserialized
    public Integer leafIndex;
    public OQRect calculatedBounds;
    public ArrayList<Object> leavesByZOrder;
    public Hashtable<String, Object> leaves;
/***********************************************************************************/
    @Override
    public ArrayList<String> serializableProperties() {
        // note these are the serializable properties, in order
        String [] propNames = {"uid", "cellSpacing", "displayLabels", "minLabelWidth", "maxLabelWidth", "root"};
        // The copy gives a modifiable list. Arrays.asList alone returns a fixed-size view of the
        // array.
        return(new ArrayList<String>(Arrays.asList(propNames)));
    }
/***********************************************************************************/
} // end OQLayout
