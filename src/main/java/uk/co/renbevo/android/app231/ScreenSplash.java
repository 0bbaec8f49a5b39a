/*
 * The entry screen. It sets the app's id and files folder before anything reads them; the id is
 * the digits that follow "app" in the package name, so app231 gives 231. It then starts
 * registration and the push subscription, opens the home list, and finishes itself.
 */
package uk.co.renbevo.android.app231;

import android.content.Intent;
import android.os.Bundle;

public class ScreenSplash extends ScreenBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the app (its id ends the package name) and the folder of its files
		Application.Current = new Application(Integer.parseInt(this.getClass().getPackage().getName().replace("uk.co.renbevo.android.app","")));
		Application.CurrentPath = getFilesDir().getPath();

		// register the download off the main thread
		new Thread(new Runnable() {

			public void run() {

				AppServices.registerDownload(ScreenSplash.this);
			}
		}).start();

		// subscribe to notifications
		new AppServices(this).subscribeNotifications(true);

		// open the home screen, handing on any message
		final Intent intent = new Intent(this, ScreenListView.class);
		intent.putExtra("Message", getIntent().getStringExtra("Message"));
		startActivity(intent);
		finish();
	}
}
