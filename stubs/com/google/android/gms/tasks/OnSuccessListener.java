// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
