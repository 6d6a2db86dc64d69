package platform;

import android.util.Log;

/**
 * Application log on android.util.Log. Messages are String.format patterns; the Objective-C "%@"
 * placeholder reads as "%s". A log call never throws: a pattern that does not fit its arguments
 * is written as it stands, followed by the arguments.
 */
public class OQLog {

	public enum LogType { AnalyticConfigStart, AnalyticConfigSwitch }

	private static final String TAG = "OQ";

	/** Develop mode: files go to external storage when it is mounted (OQUtil.getFolderPathString). */
	public static boolean debug = false;

	public static void logInfo(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void logWarning(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void logCritical(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	public static void logException(Exception e) {
		Log.e(TAG, "Exception", e);
	}

	public static void logNotYetImplemented() {
		logNotYetImplemented(null);
	}

	public static void logNotYetImplemented(String what) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String where = stack.length > 3 ? stack[3].getClassName() + "." + stack[3].getMethodName() : "";
		Log.w(TAG, "Not yet implemented: " + (what == null ? where : what + " (" + where + ")"));
	}

	public static void logAnalytic(LogType type, Object... args) {
		StringBuilder sb = new StringBuilder("Analytic ").append(type);
		for (Object arg : args) {
			sb.append(' ').append(arg);
		}
		Log.i(TAG, sb.toString());
	}

	static String format(String format, Object... args) {
		String pattern = String.valueOf(format).replace("%@", "%s");
		if (args == null || args.length == 0) {
			return String.valueOf(format);
		}
		try {
			return String.format(pattern, args);
		} catch (RuntimeException e) {
			StringBuilder sb = new StringBuilder(String.valueOf(format));
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
	}
}
