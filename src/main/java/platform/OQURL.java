package platform;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * A request: the URL text, method, headers, parameters, body and timeout (seconds). Macros in the
 * URL, body, headers and parameters are resolved in place. A GET's parameters travel in the URL
 * (fullUrlString); any other method's are posted by OQResourceManager.
 */
public class OQURL implements OQSerialize.OQSerializeInfo, OQMacroManager.OQMacroResolve, OQMacroManager.OQCopyable {

	private static final String FILE_SCHEME = "file://";

	public String urlString;
	public String method;
	public String postString;
	public double timeout = 60.0;
	public Hashtable<String, String> headers = new Hashtable<>();
	public Hashtable<String, String> postParameters = new Hashtable<>();
	public Object requestStylesheet;
	public Object responseStylesheet;

	public OQURL() {
	}

	public OQURL(String urlString) {
		this.urlString = urlString;
	}

	/** A copy that shares no table with the original. */
	public OQURL(OQURL other) {
		this.urlString = other.urlString;
		this.method = other.method;
		this.postString = other.postString;
		this.timeout = other.timeout;
		this.headers = new Hashtable<>(other.headers);
		this.postParameters = new Hashtable<>(other.postParameters);
		this.requestStylesheet = other.requestStylesheet;
		this.responseStylesheet = other.responseStylesheet;
	}

	/** urlString, followed for a GET by its parameters, URL-encoded. */
	public String fullUrlString() {
		if (urlString == null || postParameters.isEmpty() || !"GET".equalsIgnoreCase(method)) {
			return urlString;
		}
		StringBuilder sb = new StringBuilder(urlString);
		char separator = urlString.contains("?") ? '&' : '?';
		try {
			for (Map.Entry<String, String> entry : postParameters.entrySet()) {
				sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			OQLog.logException(e);
		}
		return sb.toString();
	}

	/** The local path of a file:// URL; "~" stands for the app's files folder. */
	public static String pathForFileUrlString(String fileUrlString) {
		String path = fileUrlString.startsWith(FILE_SCHEME) ? fileUrlString.substring(FILE_SCHEME.length()) : fileUrlString;
		return path.startsWith("~") ? OQUtil.getFolderPathString(path) : path;
	}

	public static InputStream openFileUrlString(String fileUrlString) throws FileNotFoundException {
		return new FileInputStream(pathForFileUrlString(fileUrlString));
	}

	@Override
	public Object copy() {
		return new OQURL(this);
	}

	@Override
	public ArrayList<String> serializableProperties() {
		return new ArrayList<>(Arrays.asList("urlString", "method", "postString", "timeout", "headers", "postParameters",
				"requestStylesheet", "responseStylesheet"));
	}

	// OQMacroResolve: the URL, body, headers and parameters may hold macros.

	private ArrayList<Object> macroHolders() {
		return new ArrayList<Object>(Arrays.asList(urlString, postString, headers, postParameters));
	}

	@Override
	public boolean hasMacro() {
		return OQApp.macroManager().objectHasMacro(macroHolders());
	}

	@Override
	public boolean hasItemMacro() {
		return OQApp.macroManager().objectHasItemMacro(macroHolders());
	}

	@Override
	public boolean hasLocationMacro() {
		return OQApp.macroManager().objectHasLocationMacro(macroHolders());
	}

	@Override
	public boolean hasPromptMacro() {
		return OQApp.macroManager().objectHasPromptMacro(macroHolders());
	}

	@Override
	public boolean hasLookupMacro() {
		return OQApp.macroManager().objectHasLookupMacro(macroHolders());
	}

	@Override
	public boolean hasOscrMacro() {
		return OQApp.macroManager().objectHasOscrMacro(macroHolders());
	}

	@Override
	public void resolveMacrosWithItemAndKey(Object item, String key, boolean allowLookups, ArrayList<String> excludedFieldClasses) {
		OQMacroManager macroManager = OQApp.macroManager();
		urlString = (String) macroManager.resolveMacrosInObject(urlString, item, key, allowLookups, excludedFieldClasses);
		postString = (String) macroManager.resolveMacrosInObject(postString, item, key, allowLookups, excludedFieldClasses);
		headers = (Hashtable<String, String>) macroManager.resolveMacrosInObject(headers, item, key, allowLookups, excludedFieldClasses);
		postParameters = (Hashtable<String, String>) macroManager.resolveMacrosInObject(postParameters, item, key, allowLookups,
				excludedFieldClasses);
	}

	@Override
	public ArrayList<OQMacroManager.OQMacro> getPromptMacros() {
		return OQApp.macroManager().getPromptMacrosFromObject(macroHolders());
	}

	@Override
	public void resolvePromptMacrosWithValues(Hashtable<String, Object> dict) {
		resolveCommandsWithValues(OQMacroManager.MacroName.PROMPT, dict);
	}

	@Override
	public ArrayList<OQMacroManager.OQMacro> getLookupMacros() {
		return OQApp.macroManager().getLookupMacrosFromObject(macroHolders());
	}

	@Override
	public void resolveLookupMacrosWithValues(Hashtable<String, Object> dict) {
		resolveCommandsWithValues(OQMacroManager.MacroName.LOOKUP, dict);
	}

	private void resolveCommandsWithValues(OQMacroManager.MacroName macro, Hashtable<String, Object> dict) {
		OQMacroManager macroManager = OQApp.macroManager();
		urlString = (String) macroManager.resolveMacroCommandsInObjectWithValues(macro, urlString, dict);
		postString = (String) macroManager.resolveMacroCommandsInObjectWithValues(macro, postString, dict);
		headers = (Hashtable<String, String>) macroManager.resolveMacroCommandsInObjectWithValues(macro, headers, dict);
		postParameters = (Hashtable<String, String>) macroManager.resolveMacroCommandsInObjectWithValues(macro, postParameters, dict);
	}
}
