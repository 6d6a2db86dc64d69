// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** The outcome of a lookup. Lookups here finish at once and succeed, so a Task holds its result. */
public class Task<TResult> {
	private final TResult result;

	/** A task that has already succeeded with result (which may be null). */
	public Task(TResult result) {
		this.result = result;
	}

	/**
	 * Hands the result to listener later on the main thread, never during this call. The listener
	 * belongs to activity: if the activity has been destroyed by then, it is not called.
	 */
	public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!activity.isDestroyed()) listener.onSuccess(result);
		});
		return this;
	}
}
