package shadows;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * FileChooserParams.parseResult asks the WebView provider, which Robolectric lacks; this reads
 * the chooser's result as the provider does: the picked Uri on RESULT_OK, else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserParamsShadow {

	@Implementation
	public static Uri[] parseResult(int resultCode, Intent data) {
		Uri picked = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
		return picked == null ? null : new Uri[] { picked };
	}
}
