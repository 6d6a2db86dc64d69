package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between org.json values and the Hashtable / ArrayList trees the data sources hold.
 */
public final class OQJsonHelper {

	/**
	 * JSONObject becomes Hashtable<String,Object>, JSONArray ArrayList<Object>, recursively. JSON
	 * null is left out of tables (a Hashtable holds no null) and kept as null in lists.
	 */
	public static Object fromJson(Object json) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Hashtable<String, Object> table = new Hashtable<>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = fromJson(object.opt(key));
				if (value != null) {
					table.put(key, value);
				}
			}
			return table;
		} else if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.opt(i)));
			}
			return list;
		} else if (json == JSONObject.NULL) {
			return null;
		}
		return json;
	}

	/** The reverse of fromJson: tables become JSONObject, lists JSONArray, other values stay. */
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			}
			return json;
		} else if (object instanceof List) {
			JSONArray json = new JSONArray();
			for (Object value : (List<?>) object) {
				json.put(toJSON(value));
			}
			return json;
		}
		return object == null ? JSONObject.NULL : object;
	}
}
