// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/**
	 * Returns 0, the success code: without a renderer there is nothing to load, so initialising
	 * cannot fail.
	 */
	public static int initialize(Context context) {
		if (context == null) throw new NullPointerException("context");
		return 0;
	}
}
