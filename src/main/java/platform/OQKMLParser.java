/*
 * Parses KML bytes with a SAX reader into placemarks (points, line strings, polygons) and their
 * styles, then puts those placemarks on a Google map. parseKML resets all state and installs
 * KMLHandler, which turns each start and end tag into begin/end calls on the working global style
 * (_style) or the current placemark (_placemark). Text between tags flows through addString into a
 * per-element buffer, and each end call converts that buffer into a typed value. After parsing,
 * assignStyles links each "#id" styleUrl to a global style. Callers then take points() or
 * overlays() and drive each placemark's addToMap, hide, show and remove calls.
 */
package platform;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/***********************************************************************************
 * OQKMLParser
 * <p/>
 * Minimal SAX based KML parser for placemarks (points, line strings, polygons)
 * and their styles.
 * <p/>
 ***********************************************************************************/
public class OQKMLParser {
/***********************************************************************************/
    public static OQColor colorWithKMLString(String KMLColor) {
        // KML writes colour as aabbggrr, so the bytes are read back and reordered into ARGB. The
        // value goes through Long because eight hex digits can exceed the int range. For example,
        // "ff0000ff" gives A=ff, B=00, G=00, R=ff, which is opaque red.
        int col = (int) Long.parseLong(KMLColor, 16);
        // KML colors are in ABGR format, and we use ARGB format
        int A = (col >> 24) & 0xFF;
        int B = (col >> 16) & 0xFF;
        int G = (col >> 8) & 0xFF;
        int R = col & 0xFF;
        return new OQColor(Color.argb(A,R,G,B));
    } // end colorWithKMLString

/***********************************************************************************/
    public static ArrayList<LatLng> strToCoords(String aStr) {
        // Turns a KML coordinates string into LatLng values, swapping KML's lon,lat order into
        // LatLng's lat,lng. For example, " -122.08,37.42,0\n -122.09,37.43 " yields
        // (37.42,-122.08) and (37.43,-122.09), and any altitude is dropped.
        ArrayList<LatLng> rPoints = new ArrayList<LatLng>();
        // Every run of whitespace (spaces, tabs, newlines) becomes one space, and leading and
        // trailing whitespace is trimmed. Tuples are then split on a plain space.
        aStr = aStr.replaceAll("\\s+"," ").trim(); // convert all whitespace runs to a single space
        String[] coordArrays = aStr.split(" "); // coordinate sets separated by white space
        for (String coordSet : coordArrays) {
            // Each tuple needs at least two comma-separated numbers; an empty string or a lone
            // value makes index 1 throw.
            String[] coordArray = coordSet.split(","); // split all individual coordinates
            // note that ordering is: long,lat[,alt]
            String longStr = coordArray[0];
            String latStr = coordArray[1];
            rPoints.add(new LatLng(Double.parseDouble(latStr), Double.parseDouble(longStr)));
        }
        return rPoints;
    }

    // data lists
    private ArrayList<KMLPlacemark> _placemarks;
    /**
     * Global styles keyed by their id attribute, filled when a top-level Style closes and read by
     * assignStyles.
     */
    private Hashtable<String, KMLStyle> _styles;

    // working objects
    KMLStyle _style;
    /**
     * The placemark whose tags are currently open; null between placemarks, which tells the
     * handler to send text and style tags to _style instead.
     */
    KMLPlacemark _placemark;

/***********************************************************************************/
/***********************************************************************************/
    public class KMLElement {
        String identifier;
        /**
         * Created lazily on the first accepted chunk, so it stays null when a tag held no text;
         * every end method tests this before converting.
         */
        StringBuffer accum;
        public KMLElement(String anIdentifier) { identifier = anIdentifier; }
        /**
         * Subclasses return true only while inside a tag whose text they keep, so whitespace
         * between other tags is dropped.
         */
        public boolean canAddString() { return(false); }
        /**
         * SAX may split one text run into several characters() calls, so chunks are appended here
         * and read once, at the end tag.
         */
        public void addString(String aStr) { if(canAddString()) { if(accum==null) { accum = new StringBuffer(); } accum.append(aStr); } }
        public void clearString() { accum = null; }
    } // end KMLElement

/***********************************************************************************/
    public class KMLStyle extends KMLElement {
        /**
         * Unset fields keep Java defaults: null colours, width 0 and false for fill and stroke.
         */
        OQColor strokeColor;
        float strokeWidth;
        boolean fill;
        boolean stroke;
        OQColor fillColor;

        public KMLStyle(String anIdentifier) {
            super(anIdentifier);
        }

        /**
         * Text is kept only inside one of the four value tags; a LineStyle or PolyStyle tag alone
         * does not open the buffer.
         */
        public boolean canAddString() { return(inColor||inWidth||inFill||inOutline); }

        boolean inLineStyle;
        public void beginLineStyle() { inLineStyle = true; }
        public void endLineStyle() { inLineStyle = false; }

        boolean inPolyStyle;
        public void beginPolyStyle() { inPolyStyle = true; }
        public void endPolyStyle() { inPolyStyle = false; }

        boolean inColor;

        public void beginColor() { inColor = true; }

        public void endColor() {
            inColor = false;
            // A colour counts as stroke inside LineStyle and as fill inside PolyStyle; a colour
            // under any other sub-style is parsed by neither branch and its text is cleared.
            if(inLineStyle) {
                if(accum!=null) strokeColor = colorWithKMLString(accum.toString());
            } else if (inPolyStyle) {
                if(accum!=null) fillColor = colorWithKMLString(accum.toString());
            }
            clearString();
        }

        boolean inWidth;

        public void beginWidth() { inWidth = true; }

        public void endWidth() {
            inWidth = false;
            // A width of "2.5" becomes 2.5f, and text that is not a number throws.
            if(accum!=null) strokeWidth = Float.parseFloat(accum.toString());
            clearString();
        }

        boolean inFill;

        public void beginFill() { inFill = true; }

        public void endFill() {
            inFill = false;
            // Boolean.parseBoolean gives true only for "true" in any case, so "1" gives false.
            if(accum!=null) fill = Boolean.parseBoolean(accum.toString());
            clearString();
        }

        boolean inOutline;

        public void beginOutline() { inOutline = true; }

        public void endOutline() {
            inOutline = false;
            if(accum!=null) stroke = Boolean.parseBoolean(accum.toString());
            clearString();
        }

    } // end KMLStyle

/***********************************************************************************/
    public class KMLGeometry extends KMLElement {
        public KMLGeometry(String anIdentifier) { super(anIdentifier); }
        /**
         * Geometries keep text only inside a coordinates tag.
         */
        public boolean canAddString() { return(inCoords); }

        boolean inCoords;

        public void beginCoordinates() {
            inCoords = true;
        }

        public void endCoordinates() {
            // The base version leaves accum in place, so the polygon's ring text stays buffered
            // until its boundary tag closes.
            inCoords = false;
        }
    } // end KMLGeometry

/***********************************************************************************/
    public class KMLPoint extends KMLGeometry {
        LatLng point;
        public KMLPoint(String anIdentifier) { super(anIdentifier); }
        /**
         * The point is set only when exactly one tuple was parsed; otherwise it keeps its earlier
         * value, null for a new point.
         */
        public void endCoordinates() {
            inCoords = false;
            if(accum!=null) {
                ArrayList<LatLng> points = strToCoords(accum.toString());
                if(points.size() == 1) {
                    point = points.get(0); // should only be one point
                }
            }
            clearString();
        }
    } // end KMLPoint

/***********************************************************************************/
    public class KMLLineString extends KMLGeometry {
        ArrayList<LatLng> points;
        int length;

        public KMLLineString(String anIdentifier) { super(anIdentifier); }

        public void endCoordinates() {
            inCoords = false;
            // Clearing first means a coordinates tag with no text leaves points null rather than
            // keeping an older list.
            if(points!=null) points = null;
            // When a LineString has more than one coordinates tag, only the last one's tuples are
            // kept.
            if(accum!=null) points = strToCoords(accum.toString());
            clearString();
        }
    } // end KMLLineString

/***********************************************************************************/
    public class KMLPolygon extends KMLGeometry {
        // note that coordinates are only parsed from the linear rings of the outer
        // and inner boundaries.
        String outerRing;
        /**
         * Raw coordinate text of each inner boundary, in document order; null until the first one
         * closes.
         */
        ArrayList<String> innerRings;

        public KMLPolygon(String anIdentifier) { super(anIdentifier); }
        /**
         * Polygon text is kept only inside coordinates that sit inside a LinearRing.
         */
        public boolean canAddString() { return(inLinearRing && inCoords); }

        boolean inOuterBoundary;
        public void beginOuterBoundary() { inOuterBoundary = true; }
        public void endOuterBoundary() {
            inOuterBoundary = false;
            // Stores the unparsed text gathered since the boundary opened, then clears the buffer
            // so the next boundary starts empty.
            if(accum!=null) outerRing = accum.toString();
            clearString();
        }

        boolean inInnerBoundary;
        public void beginInnerBoundary() { inInnerBoundary = true; }
        public void endInnerBoundary() {
            inInnerBoundary = false;
            if(accum!=null) {
                String aRing = accum.toString();
                if(innerRings==null) innerRings = new ArrayList<String>();
                innerRings.add(aRing);
            }
            clearString();
        }
        boolean inLinearRing;
        public void beginLinearRing() { inLinearRing = true; }
        public void endLinearRing() { inLinearRing = false; }
    } // end KMLPolygon

/***********************************************************************************/
    // support enums
    public enum PlacemarkType { None, Marker, Polygon, LineString }

/***********************************************************************************/
    public class KMLPlacemark extends KMLElement {
        /**
         * Set by beginGeometryOfType and used by the map methods and by points() and overlays() to
         * pick behaviour; None means no known geometry tag was seen.
         */
        PlacemarkType type = PlacemarkType.None;
        KMLGeometry geometry;
        KMLStyle style;
        /**
         * Raw styleUrl text, for example "#red", resolved by assignStyles only when no inline
         * style was given.
         */
        String styleUrl;
        String name;
        String title;
        String subtitle;
        String placemarkDescription;

        public KMLPlacemark(String anIdentifier) { super(anIdentifier); }
        public boolean canAddString() { return(inName||inStyleUrl||inDescription); }
        /**
         * Routes text by nesting: while a Style or geometry is open the text goes to it, and
         * otherwise the placemark's own name, description or styleUrl buffer takes it.
         */
        public void addString(String aStr) {
            if(inStyle) {
                style.addString(aStr);
            } else if (inGeometry) {
                geometry.addString(aStr);
            } else {
                super.addString(aStr);
            }
        }

        boolean inName;
        public void beginName() { inName = true; }
        public void endName() {
            inName = false;
            if(accum!=null) name = accum.toString();
            title = name; // set this here - in case of markers, when
            // we are done building the marker we want the final title to be set
            clearString();
        }

        boolean inDescription;
        public void beginDescription() { inDescription = true; }
        public void endDescription() {
            inDescription = false;
            if(accum!=null) placemarkDescription = accum.toString();
            subtitle = placemarkDescription; // set this here - in case of markers, when
            // we are done building the marker we want the final subtitle to be set
            clearString();
        }

        boolean inStyleUrl;
        public void beginStyleUrl() { inStyleUrl = true; }
        public void endStyleUrl() {
            inStyleUrl = false;
            if(accum!=null) styleUrl = accum.toString();
            clearString();
        }

        boolean inStyle;
        public void beginStyleWithIdentifier(String anID) {
            inStyle = true;
            // Each inline Style replaces any earlier one, and its id is kept only as its
            // identifier.
            style = new KMLStyle(anID);
        }
        public void endStyle() {
            inStyle = false;
        }

        boolean inGeometry;
        public void beginGeometryOfType(String aType, String anIdentifier) {
            inGeometry = true;
            // Tag names match in any case; a type other than these three leaves geometry and type
            // unchanged.
            if(aType.equalsIgnoreCase("Point")) {
                geometry = new KMLPoint(anIdentifier);
                type = PlacemarkType.Marker;
            } else if (aType.equalsIgnoreCase("Polygon")) {
                geometry = new KMLPolygon(anIdentifier);
                type = PlacemarkType.Polygon;
            } else if (aType.equalsIgnoreCase("LineString")) {
                geometry = new KMLLineString(anIdentifier);
                type = PlacemarkType.LineString;
            }
        }
        public void endGeometry() { inGeometry = false; }
        public KMLGeometry getGeometry() { return(geometry); }
        /**
         * Returns null for non-polygon geometry, so the boundary and ring handlers throw for other
         * types and the handler's catch absorbs it.
         */
        public KMLPolygon getPolygon() { return(geometry instanceof KMLPolygon ? (KMLPolygon)geometry : null); }

        // map integration
        Object shape;
        /**
         * Set only through setCustomImageWithCenterOffset; addToMap uses it only when it is a
         * String naming a drawable resource.
         */
        Object image;
        public OQPoint centerOffset;

        public Object getShape() { return(shape); }
        /**
         * Builds a new list each call: one entry for a marker, which may be null if the point was
         * never set, a copy of every vertex for a line string, and none for other types.
         */
        public ArrayList<LatLng> locations() {
            ArrayList<LatLng> rLocs = new ArrayList<LatLng>();
            switch (type) {
                case Marker:
                    if(geometry!=null) rLocs.add(((KMLPoint)geometry).point);
                    break;
                case Polygon:
                    OQLog.logNotYetImplemented("Polygons");
                    break;
                case LineString:
                    if(geometry!=null&&((KMLLineString)geometry).points!=null) {
                        KMLLineString aLine = (KMLLineString)geometry;
                        int thisCount = ((KMLLineString)geometry).points.size();
                        for(int i=0;i<thisCount;i++) {
                            rLocs.add(aLine.points.get(i));
                        }
                    }
                    break;
                case None:
                    break;
            }
            return(rLocs);
        }
        /**
         * Creates the map object once and keeps it in shape; later calls do nothing while shape is
         * non-null, so forgetMap or removeFromMap must run before the object can be added again.
         */
        public void addToMap(GoogleMap aMap) {
            switch (type) {
                case Marker:
                    if(shape==null){
                        if(geometry==null) break;
                        KMLPoint aKMLPoint = (KMLPoint)geometry;
                        BitmapDescriptor bitImage = null;
                        if(image instanceof String) {
                            // A resource id of 0 means no drawable of that name was found, and the
                            // default red marker is used instead.
                            int aResId = OQUtil.resourceIdFromName((String)image,"drawable");
                            if(aResId!=0) bitImage = BitmapDescriptorFactory.fromResource(aResId);
                        }
                        if(bitImage==null) bitImage = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                        // Title and snippet come from endName and endDescription, so the marker
                        // must be added after parsing finishes.
                        MarkerOptions options = new MarkerOptions().position(aKMLPoint.point).title(title).snippet(subtitle).icon(bitImage);
                        shape = aMap.addMarker(options);
                    }
                    break;
                case Polygon:
                    OQLog.logNotYetImplemented("Polygons");
                    break;
                case LineString:
                    // Needs a parsed vertex list; a line string whose coordinates were never read
                    // gets no polyline.
                    if(shape==null&&geometry!=null&&((KMLLineString)geometry).points!=null) {
                        KMLLineString aLine = (KMLLineString)geometry;
                        PolylineOptions options = new PolylineOptions();
                        int thisCount = ((KMLLineString)geometry).points.size();
                        for(int i=0;i<thisCount;i++) {
                            options.add(aLine.points.get(i));
                        }
                        if(style!=null) {
                            if(style.strokeColor!=null) options.color(style.strokeColor.colorValue);
                            // Colour is applied only when the style had one, but width is always
                            // copied, and it is 0 when the style had no width tag.
                            options.width(style.strokeWidth);
                        }
                        shape = aMap.addPolyline(options);
                    }
                    break;
                case None:
                    shape = null;
                    break;
            }
        }
        /**
         * Removes the shape from the map and clears the reference so a later addToMap builds a new
         * one.
         */
        public void removeFromMap() {
            switch (type) {
                case Marker:
                    if(shape!=null) {
                        ((Marker)shape).remove();
                        shape = null;
                    }
                    break;
                case Polygon:
                case LineString:
                    if(shape!=null) {
                        ((Polyline)shape).remove();
                        shape = null;
                    }
                    break;
                case None:
                    shape = null;
                    break;
            }
        }
        // sometimes we only want to hide certain overlays when creating generalized map views, then show them later for
        // full zoom views.
        public void hideOnMap() {
            // Only line-string polylines are hidden; markers and other types are left as they are.
            switch (type) {
                case LineString:
                    if(shape!=null) {
                        ((Polyline)shape).setVisible(false);
                    }
            }
        }
        public void showOnMap() {
            switch (type) {
                case LineString:
                    if(shape!=null) {
                        ((Polyline)shape).setVisible(true);
                    }
            }
        }
        /**
         * Drops the reference without calling remove on it, for when the map objects are already
         * gone; the next addToMap then builds a fresh shape.
         */
        public void forgetMap() {
            shape = null;
        }

        // only the image is stored; the center offset is ignored
        public void setCustomImageWithCenterOffset(Object anImage, OQPoint aPoint) {
            // Must be called before addToMap, since a marker already on the map keeps its icon.
            image = anImage;
        }
    } // end KMLPlacemark

/***********************************************************************************/
    public void parseKML(byte[] aData) {
        // Each call starts new lists, so placemarks and styles from an earlier parse are
        // discarded.
        _styles = new Hashtable<String, KMLStyle>();
        _placemarks = new ArrayList<KMLPlacemark>();
        // reset any stateful objects
        _style = null;
        _placemark = null;
        try {
            InputSource inputSource = new InputSource(new ByteArrayInputStream(aData));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handler matches on localName
            XMLReader xr = spf.newSAXParser().getXMLReader();
            // do not resolve external entities
            try {
                // If the reader rejects either feature the catch below ignores it and parsing goes
                // ahead with the reader's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            // The handler reads and writes this parser's _style, _placemark, _styles and
            // _placemarks directly.
            xr.setContentHandler(new KMLHandler(this));
            xr.parse(inputSource);
            // now, assign the styles to the placemarks
            assignStyles();
        } catch (Exception anEx) {
            // Any failure skips assignStyles, so placemarks added before the error stay in the
            // list without their shared styles linked.
            OQLog.logException(anEx);
            OQLog.logCritical ("Unable to parse KML");

        }
    }
/***********************************************************************************/
    private void assignStyles() {
        // Runs after parsing because a placemark may refer to a Style that appears later in the
        // document.
        KMLPlacemark aPlacemark;
        int count = _placemarks.size();
        for(int i=0;i<count;i++) {
            aPlacemark = _placemarks.get(i);
            if(aPlacemark.style==null&&aPlacemark.styleUrl!=null) {
                String styleUrl = aPlacemark.styleUrl;
                // Only local references of the form "#id" are looked up; for "#red" the key is
                // "red". Any other form is left unresolved, and an unknown id gives null.
                if(styleUrl.startsWith("#")) {
                    styleUrl = styleUrl.substring(1);
                    aPlacemark.style = _styles.get(styleUrl);
                }
            }
        }
    }

/***********************************************************************************/
/***********************************************************************************/
    private class KMLHandler extends DefaultHandler {
        private OQKMLParser parser;
        KMLHandler (OQKMLParser aParser) { parser = aParser;}
        public void startDocument() throws SAXException {}
        public void endDocument() throws SAXException {}

        /***********************************************************************************/
        public void startElement (String namespaceURI, String localName,
                                  String qName, Attributes atts)
                throws SAXException {
            try {
                // The id attribute, or null when absent, names a global Style or a placemark's
                // inline Style and geometry.
                String thisIdentifier = atts.getValue("id");
                // Style sub-tags go to the placemark's inline style when one exists, and otherwise
                // to the global style being built.
                KMLStyle aStyle = (_placemark!=null&&_placemark.style!=null) ? _placemark.style : _style;
                if (localName.equalsIgnoreCase("Style")) {
                    if (_placemark != null) { // if we are in Placemark, then this is a local style
                        _placemark.beginStyleWithIdentifier(thisIdentifier);
                    } else {
                        // A top-level Style without an id is not created, so its sub-tags find no
                        // style and are skipped.
                        if (thisIdentifier!=null){
                            _style = new KMLStyle(thisIdentifier); // global style with just id
                        }
                    }

                } else if (localName.equalsIgnoreCase("PolyStyle")) {
                    if(aStyle!=null) aStyle.beginPolyStyle();

                } else if (localName.equalsIgnoreCase("LineStyle")) {
                    if(aStyle!=null) aStyle.beginLineStyle();

                } else if (localName.equalsIgnoreCase("color")) {
                    if(aStyle!=null) aStyle.beginColor();

                } else if (localName.equalsIgnoreCase("width")) {
                    if(aStyle!=null) aStyle.beginWidth();

                } else if (localName.equalsIgnoreCase("fill")) {
                    if(aStyle!=null) aStyle.beginFill();

                } else if (localName.equalsIgnoreCase("outline")) {
                    if(aStyle!=null) aStyle.beginOutline();

                } else if (localName.equalsIgnoreCase("Placemark")) {
                    // Opening a placemark switches both text routing and style-tag routing to it
                    // until its end tag.
                    _placemark = new KMLPlacemark(thisIdentifier); // TODO does this identifier matter?

                } else if (localName.equalsIgnoreCase("Name")) {
                    if(_placemark!=null) _placemark.beginName();
                    // this is the placemark title in the hierachical list

                } else if (localName.equalsIgnoreCase("Description")) {
                    if(_placemark!=null) _placemark.beginDescription();

                } else if (localName.equalsIgnoreCase("styleUrl")) {
                    if(_placemark!=null) _placemark.beginStyleUrl();

                } else if (localName.equalsIgnoreCase("Polygon")||
                        localName.equalsIgnoreCase("Point")||
                        localName.equalsIgnoreCase("LineString")) {
                    if(_placemark!=null) _placemark.beginGeometryOfType(localName,thisIdentifier);
                    // a polygon can have an inner and outer boundary

                } else if (localName.equalsIgnoreCase("coordinates")) {
                    // Assumes a geometry tag opened first; any exception in these branches is
                    // printed and parsing continues with the next tag.
                    if(_placemark!=null) _placemark.getGeometry().beginCoordinates(); // can be inner or outer aspects

                } else if (localName.equalsIgnoreCase("outerBoundaryIs")) {
                    // Boundary and ring calls reach the geometry only through getPolygon, so they
                    // apply only to Polygon geometry.
                    if(_placemark!=null) _placemark.getPolygon().beginOuterBoundary();

                } else if (localName.equalsIgnoreCase("innerBoundaryIs")) {
                    if(_placemark!=null) _placemark.getPolygon().beginInnerBoundary();

                } else if (localName.equalsIgnoreCase("LinearRing")) {
                    if(_placemark!=null) _placemark.getPolygon().beginLinearRing(); // is this necessary?

                }
            } catch (Exception anEx) { anEx.printStackTrace(); }
        } // end startElement

        /****************************************************************************************/
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            try {
                // Chosen again at each end tag, matching the choice made at the start tag, so each
                // begin/end pair reaches the same style.
                KMLStyle aStyle = (_placemark!=null&&_placemark.style!=null) ? _placemark.style : _style;
                if (localName.equalsIgnoreCase("Style")) {
                    if (_placemark != null) { // if we are in Placemark, then this is a local style
                        _placemark.endStyle();
                    } else {
                        if (_style!=null) {
                            // Registering at the end tag means the style is complete when stored;
                            // a later style with the same id replaces it.
                            _styles.put(_style.identifier, _style);
                            _style = null;
                        }
                    }

                } else if (localName.equalsIgnoreCase("PolyStyle")) {
                    if(aStyle!=null) aStyle.endPolyStyle();

                } else if (localName.equalsIgnoreCase("LineStyle")) {
                    if(aStyle!=null) aStyle.endLineStyle();

                } else if (localName.equalsIgnoreCase("color")) {
                    if(aStyle!=null) aStyle.endColor();

                } else if (localName.equalsIgnoreCase("width")) {
                    if(aStyle!=null) aStyle.endWidth();

                } else if (localName.equalsIgnoreCase("fill")) {
                    if(aStyle!=null) aStyle.endFill();

                } else if (localName.equalsIgnoreCase("outline")) {
                    if(aStyle!=null) aStyle.endOutline();

                } else if (localName.equalsIgnoreCase("Placemark")) {
                    // The placemark is listed only when it closes, and clearing it sends later
                    // text and style tags back to the global style.
                    if(_placemark!=null) {
                        _placemarks.add(_placemark);
                        _placemark = null;
                    }

                } else if (localName.equalsIgnoreCase("Name")) {
                    if(_placemark!=null) _placemark.endName();

                } else if (localName.equalsIgnoreCase("Description")) {
                    if(_placemark!=null) _placemark.endDescription();

                } else if (localName.equalsIgnoreCase("styleUrl")) {
                    if(_placemark!=null) _placemark.endStyleUrl();

                } else if (localName.equalsIgnoreCase("Polygon")||
                        localName.equalsIgnoreCase("Point")||
                        localName.equalsIgnoreCase("LineString")) {
                    if(_placemark!=null) _placemark.endGeometry();

                } else if (localName.equalsIgnoreCase("coordinates")) {
                    if(_placemark!=null) _placemark.getGeometry().endCoordinates(); // can be inner or outer aspects

                } else if (localName.equalsIgnoreCase("outerBoundaryIs")) {
                    if(_placemark!=null) _placemark.getPolygon().endOuterBoundary();

                } else if (localName.equalsIgnoreCase("innerBoundaryIs")) {
                    if(_placemark!=null) _placemark.getPolygon().endInnerBoundary();

                } else if (localName.equalsIgnoreCase("LinearRing")) {
                    if(_placemark!=null) _placemark.getPolygon().endLinearRing(); // is this necessary?

                }
            } catch (Exception anEx) { anEx.printStackTrace(); }
        } // end endElement

        /**
         * Sends every text chunk to the open placemark, or else to the global style; each
         * element's canAddString decides whether the chunk is kept.
         */
        public void characters(char ch[], int start, int length) {
            KMLElement aElement;
            if (_placemark != null) {
                aElement = _placemark;
            } else {
                aElement = _style;
            }
            if (aElement!=null) aElement.addString(new String(ch, start, length));
        }
    } // end KMLHandler

/***********************************************************************************/
    /***********************************************************************************/
    public ArrayList<KMLPlacemark> overlays() {
        // Returns placemarks drawn as shapes, polygons and line strings, in document order;
        // parseKML must have run first.
        ArrayList<KMLPlacemark> rArray = new ArrayList<KMLPlacemark>();
        for(KMLPlacemark aPlacemark : _placemarks) {
            if(aPlacemark.type == PlacemarkType.Polygon || aPlacemark.type == PlacemarkType.LineString) {
                rArray.add(aPlacemark);
            }
        }
        return(rArray);
    }
/***********************************************************************************/
    /***********************************************************************************/
    public ArrayList<KMLPlacemark> points() {
        // Returns point placemarks only, in document order; placemarks of type None appear in
        // neither list.
        ArrayList<KMLPlacemark> rArray = new ArrayList<KMLPlacemark>();
        for(KMLPlacemark aPlacemark : _placemarks) {
            if(aPlacemark.type==PlacemarkType.Marker) {
                rArray.add(aPlacemark);
            }
        }
        return(rArray);
    }

/***********************************************************************************/
    public void forgetMapPlacemarks() {
        // Use when the map has been replaced, so each placemark will build new map objects on its
        // next addToMap.
        for(KMLPlacemark aPlacemark : _placemarks) {
            aPlacemark.forgetMap();
        }
    }

/***********************************************************************************/
/***********************************************************************************/
} // end OQKMLParser
