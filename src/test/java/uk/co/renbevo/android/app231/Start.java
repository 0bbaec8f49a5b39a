/*
 * Runs as a JUnit test so that Robolectric supplies the Android classes. Host.start brings up the
 * local server and the splash screen, and each row is built afresh through the adapter before its
 * texts are printed.
 */
package uk.co.renbevo.android.app231;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would, with the app server's stand-in, and prints what the home
 * screen shows, row by row (the README's start command)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {

		final ListView list = Host.list(Host.start(null));

		for (int i = 0; i < list.getAdapter().getCount(); i++) {

			final View row = list.getAdapter().getView(i, null, list);
			final TextView description = (TextView)row.findViewById(R.id.textViewDescription);
			// A row prints like "row 1: About us - Who we are [icon]", and the description is left
			// out when the adapter hid it.
			System.out.println("row " + (i + 1) + ": " + ((TextView)row.findViewById(R.id.textViewTitle)).getText()
				+ (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : "")
				+ (((ImageView)row.findViewById(R.id.imageViewIcon)).getDrawable() != null ? " [icon]" : " [no icon]"));
		}
	}
}
