/*
 * Shows and updates one ongoing download-style notification with a percentage line.
 * createNotification must run first, because it fetches the manager and builds the notification
 * that progressUpdate changes and reposts under the same id. complete then cancels it.
 */
package uk.co.renbevo.android.app231;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AppNotificationHelper {
	
	// member variables
	private Context m_context;
	private NotificationManager m_notificationManager;
	/**
	 * Every helper posts under id 1, so a new notification replaces an older one rather than
	 * adding a second.
	 */
	private int m_idNotification = 1;
	private Notification m_notification;	
	
	private String m_initialText;
	private String m_contentTitle;
    private PendingIntent m_contentIntent;
	
	// ctor
	public AppNotificationHelper(final Context context, final String initialText, final String fullText) {
		
		// save text and context for later
		m_context = context;
		m_initialText = initialText;
		m_contentTitle = fullText;		
		
	};
	
	/**
	 * Creates and shows the notification
	 */
	public void createNotification() {
					
		// get manager
		m_notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// create notification itself!
		int icon = android.R.drawable.stat_sys_download;
        long when = System.currentTimeMillis();

        m_notification = new Notification(icon, m_initialText, when);
        // Starts at "0% complete"; later text comes from progressUpdate.
        CharSequence contentText = "0% complete";
        
        // create intent
        Intent notificationIntent = new Intent();
        
        // create pending intent and set latest event info
        m_contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);        
        // The title is the full text given to the constructor, and the empty Intent supplies the
        // PendingIntent used as the click action.
        m_notification.setLatestEventInfo(m_context, m_contentTitle, contentText, m_contentIntent);
        
        // set ongoing and auto cancel flags
        m_notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        
        // notify the service
        m_notificationManager.notify(m_idNotification, m_notification);
	};
	
	/**
	 * Updates the progress of the notification
	 * @param percentageComplete
	 */
	public void progressUpdate(final int percentageComplete) {
		
        // create new event info
    	CharSequence contentText = percentageComplete + "% complete";
    	// Example: 42 gives "42% complete". Calling this before createNotification fails because
    	// m_notification is still null.
    	m_notification.setLatestEventInfo(m_context, m_contentTitle, contentText, m_contentIntent);
    	
        // notify of progress
        m_notificationManager.notify(m_idNotification, m_notification);                		
	};
	
	/**
	 * Stops the progress notification
	 */
	public void complete() {
		
		// remove the notification from the bar!
		m_notificationManager.cancel(m_idNotification);
		// The manager is dropped, so calling progressUpdate or complete after this fails until
		// createNotification runs again.
		m_notificationManager = null;		
	}
}
