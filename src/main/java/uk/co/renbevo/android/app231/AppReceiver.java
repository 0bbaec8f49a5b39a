/*
 * Shows the "Message" extra sent by AppPushService as an alert on the screen held in
 * ScreenBase.ACTIVITY. With no current screen nothing happens, and any error from the alert is
 * ignored.
 */
package uk.co.renbevo.android.app231;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// do we have a reference to the current screen 
		if (ScreenBase.ACTIVITY != null) {
			
			// catch errors - should handle the showing properly here!
			try {
				
				// Post message to the main activity
				Application.alert(ScreenBase.ACTIVITY, intent.getStringExtra("Message"));
				
			} catch (Exception e) {}
		}
	}    
}
