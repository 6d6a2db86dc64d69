package platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

/**
 * Runtime permission requests, with the rationale dialog first when the system says one is due.
 */
public final class PermissionUtils {

	public static void requestPermission(final FragmentActivity activity, final int requestCode, final String permission,
			final boolean finishActivity, String rationaleTitle, String rationaleMessage) {
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
			return;
		}
		new AlertDialog.Builder(activity).setTitle(rationaleTitle).setMessage(rationaleMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishActivity) {
							activity.finish();
						}
					}
				}).show();
	}

	public static boolean isPermissionGranted(String[] permissions, int[] results, String permission) {
		for (int i = 0; i < permissions.length && i < results.length; i++) {
			if (permission.equals(permissions[i])) {
				return results[i] == android.content.pm.PackageManager.PERMISSION_GRANTED;
			}
		}
		return false;
	}
}
