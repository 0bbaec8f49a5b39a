/*
 * Keeps in ACTIVITY whichever screen is resumed; a pause clears it only if no other screen has
 * already taken its place.
 */
package uk.co.renbevo.android.app231;

import android.app.Activity;

public class ScreenBase extends Activity {

	// the screen in front
	public static Activity ACTIVITY;

	@Override
	protected void onResume() {
		super.onResume();

		// this screen is in front
		ACTIVITY = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// this screen is no longer in front
		if (ACTIVITY == this) {

			ACTIVITY = null;
		}
	}
}
