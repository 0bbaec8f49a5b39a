/*
 * Holds the running app's id and its files folder in static fields, which ScreenSplash sets at
 * start and Db and Image read later, and shows message dialogs with a single OK button.
 */
package uk.co.renbevo.android.app231;

import android.app.Activity;
import android.app.AlertDialog;

public class Application {

	// the app running and the folder of its files
	public static Application Current;
	public static String CurrentPath;

	// member variables
	public int ID;

	// ctor
	public Application(final int id) {

		// save the app id
		ID = id;
	}

	/**
	 * Shows a message on the screen
	 */
	public static void alert(final Activity activity, final String message) {

		// show the message in a dialog
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
