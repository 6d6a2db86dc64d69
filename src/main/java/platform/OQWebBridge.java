package platform;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import controllers.OQFormViewController;
import controllers.OQMainActivity;
import controllers.OQViewController;

/**
 * The "OQBridge" object of a form page: its submitForm script sends the prompts' values as JSON.
 */
public class OQWebBridge {

	private final Context context;

	public OQWebBridge(Context context) {
		this.context = context;
	}

	/** Called by the page on the web view's thread; the showing form handles it on the main thread. */
	@JavascriptInterface
	public void sendString(final String json) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OQMainActivity main = OQApp.mainActivity();
				OQViewController controller = main == null ? null : main.viewController();
				if (controller instanceof OQFormViewController) {
					((OQFormViewController) controller).processDone(json);
				} else {
					OQLog.logWarning("Form values received with no form showing");
				}
			}
		});
	}
}
