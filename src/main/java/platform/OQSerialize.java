/*
 * Converts between dd-plist NSObject trees and plain Java values, recursing through arrays and
 * dictionaries in both directions. An OQSerializeInfo object is written as a dictionary tagged
 * "OQClass" with its simple class name, plus each listed property. Reading such a dictionary
 * rebuilds the instance by reflection and assigns each property by key path. The same property
 * lists drive the equality checks, so serializableProperties decides both what is saved and what
 * is compared.
 */
package platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

// Utility class to encapsulate the property list serialization functionality used by classes supporting the OQSerializeInfo interface

public final class OQSerialize {
	/**
	 * Each returned name is read through OQUtil.valueForKeyPath when saving and comparing, so
	 * every name must resolve on the implementing object.
	 */
	public interface OQSerializeInfo {
		ArrayList<String> serializableProperties();
	}

	/**
	 * Arrays come back as ArrayList and dictionaries as a Hashtable or a rebuilt object. Leaves
	 * come back as String, Integer, Boolean, Double or Date, and any other leaf type yields null.
	 */
	public static Object objectFromPropertyList(NSObject nso) {
		if (nso instanceof NSArray) {
			NSArray nsa = (NSArray) nso;
			ArrayList<Object> objArray = new ArrayList<Object>(nsa.count());
			for (int i = 0; i < nsa.count(); i++) {
				objArray.add(i, objectFromPropertyList(nsa.objectAtIndex(i)));
			}
			return objArray;
		} else if (nso instanceof NSDictionary) {
			NSDictionary nsd = (NSDictionary) nso;

			// Check to see if we have to reconstruct an object..
			NSObject className = nsd.objectForKey("OQClass");
			Object obj;
			if (null == className) {
				// Simple
				Hashtable<String, Object> table = new Hashtable<String, Object>();
				String[] allKeys = nsd.allKeys();
				for (int i = 0; i < allKeys.length; i++) {
					Object val = objectFromPropertyList(nsd.objectForKey(allKeys[i]));
					// Hashtable takes no null, so an entry of a type that isn't converted is left out.
					if (val != null) {
						table.put(allKeys[i], val);
					}
				}
				obj = table;
			} else {
				// Try to create an instance of the class the plist entry specifies
				String className_s = ((NSString) className).toString();
				try {
					// Only a simple name is stored, so OQUtil.qualifiedClassName must map it to a
					// class with a no-argument constructor. If that fails, the properties are put
					// into a Hashtable instead.
					obj = Class.forName(OQUtil.qualifiedClassName(className_s)).newInstance();
				} catch (Exception e) {
					OQLog.logCritical("Can't create class: %s", className_s);
					obj = new Hashtable<>();
				}
				// This changes the caller's dictionary, and it must run before allKeys so that
				// "OQClass" is not assigned as a property.
				nsd.remove("OQClass");
				String[] allKeys = nsd.allKeys();
				// Here, we have to deal with nested properties, e.g. "webView.frame.origin.x"
				for (int i = 0; i < allKeys.length; i++) {
					String key = allKeys[i];
					Object val = objectFromPropertyList(nsd.objectForKey(key));
					OQUtil.setValueForKeyPath(obj, key, val, "Setting property directly");
				}
			}
			return obj;
		} else {
			// For now, just return primitive objects
			Object obj = null;
			Class<?> cls = nso.getClass();
			if (cls.equals(NSString.class)) {
				obj = ((NSString) nso).toString();
			} else if (cls.equals(NSNumber.class)) {
				NSNumber nsn = (NSNumber) nso;
				// Only types 0 and 2 are singled out, so a Float written by propertyListFromObject
				// reads back as a Double.
				switch (nsn.type()) {
					case 0: // Integer
						obj = (Integer) nsn.intValue();
						break;
					case 2: // Boolean
						obj = (Boolean) nsn.boolValue();
						break;
					default:
						obj = (Double) nsn.doubleValue();
				}
			} else if (cls.equals(NSDate.class)) {
				obj = ((NSDate) nso).getDate();
			} else {
				OQLog.logCritical("Unable to convert class: %s", cls.getName());
			}
			return obj;
		}
	}


	public static NSObject propertyListFromObject(Object o) {
		NSObject nso;
		Class<?> cls = o.getClass();
		if (o instanceof NSObject) {
			// Already an NSPropertyList
			nso = (NSObject)o;
		} else if (cls.equals(String.class)) {
			nso = new NSString((String)o);
		} else if (o instanceof Number) {
			if (cls.equals(Integer.class)) {
				nso = new NSNumber((int)((Integer)o));
			} else if(cls.equals(java.lang.Long.class)) {
				nso = new NSNumber((long)((Long)o));
			} else if(cls.equals(java.lang.Float.class)) {
				nso = new NSNumber((float)((Float)o));
			} else if(cls.equals(java.lang.Double.class)) {
				nso = new NSNumber((double)((Double)o));
			} else {
				// A Number other than Integer, Long, Float or Double, such as a Short, is written
				// as the "[Unsupported Object]" string rather than failing.
				OQLog.logCritical("Attempt to serialize unsupported class: %s", cls.toString());
				nso = new NSString("[Unsupported Object]");
			}
		} else if(o instanceof java.lang.Boolean) {
			nso = new NSNumber((boolean)((Boolean)o));
		} else if(o instanceof java.lang.Enum) {
			// Either way only a number is stored, so an ordinal reads back through
			// objectFromPropertyList as an Integer, not as an enum constant.
			if (o instanceof OQValueToOrdinalMap) {
				nso = new NSNumber(((OQValueToOrdinalMap)o).value());
			} else {
				nso = new NSNumber(((Enum<?>) o).ordinal());
			}
		} else if(o instanceof java.util.Date) {
			nso = new NSDate(((Date)o));
		} else if(o instanceof ArrayList) {
			ArrayList<Object> array = (ArrayList<Object>)o;
			NSArray nsarray = new NSArray(array.size());
			for (int i=0; i<array.size(); i++) {
				nsarray.setValue(i, propertyListFromObject(array.get(i)));
			}
			nso = nsarray;
		} else if(o instanceof Hashtable) {
			Hashtable<String, Object> hashtable = (Hashtable<String, Object>)o;
			NSDictionary dict = new NSDictionary();
			Iterator<Map.Entry<String, Object>> iterator = hashtable.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> pair = iterator.next();
				NSObject val = propertyListFromObject(pair.getValue());
				String key = pair.getKey();
				dict.put(key, val);
			}
			nso = dict;
		} else if(o instanceof OQSerializeInfo) {
			ArrayList<String> propertyNames = ((OQSerializeInfo) o).serializableProperties();
			NSDictionary dict = new NSDictionary();
			// The simple name matches what objectFromPropertyList passes to
			// OQUtil.qualifiedClassName. Properties whose value is null are left out of the
			// dictionary.
			dict.put("OQClass", new NSString(cls.getSimpleName()));
			for (int i=0; i<propertyNames.size(); i++) {
				Object val = OQUtil.valueForKeyPath(o, propertyNames.get(i), "Serializing object properties");
				if (null != val) {
					dict.put(propertyNames.get(i), propertyListFromObject(val));
				}
			}
			nso = dict;
		} else {
			OQLog.logCritical("Attempt to serialize unsupported class: %s", cls.toString());
			nso = new NSString("[Unsupported Object]");
		}

		return nso;
	}

	public static String oqDescription(OQSerializeInfo item) {
		OQLog.logNotYetImplemented();
		return item.toString();
	}

	/**
	 * Two nulls count as equal and one null as unequal. Otherwise the runtime classes must match
	 * exactly, and each listed property is compared with OQUtil.OQEqual, stopping at the first
	 * difference. With compareWithoutId set, "uid" is skipped, so two objects that differ only in
	 * uid compare as equal.
	 */
	public static boolean objectEqualsObjectWorker(OQSerializeInfo object1, OQSerializeInfo object2, boolean compareWithoutId) {
		if ((null == object1) || (null == object2)) {
			if ((null == object1) && (null == object2)) {
				OQLog.logInfo("Object comparison both nil");
				return true;
			} else {
				return false;
			}
		}
		if (!object1.getClass().equals(object2.getClass())) {
			return false;
		}

		ArrayList<String> propertyNames = object1.serializableProperties();
		for (int i = 0; i< propertyNames.size(); i++) {
			String key = propertyNames.get(i);
			if (!compareWithoutId || !key.equals("uid")) {
				Object o1 = OQUtil.valueForKeyPath(object1, key, "Retrieving object1 property");
				Object o2 = OQUtil.valueForKeyPath(object2, key, "Retrieving object2 property");
				if (!OQUtil.OQEqual(o1, o2)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean objectEqualsObject(OQSerializeInfo object1, OQSerializeInfo object2) {
		return objectEqualsObjectWorker(object1, object2, false);
	}

	/**
	 * Works like objectEqualsObject, except that the "uid" property is ignored.
	 */
	public static boolean objectEquivalentToObject(OQSerializeInfo object1, OQSerializeInfo object2){
		return objectEqualsObjectWorker(object1, object2, true);
	}
}
