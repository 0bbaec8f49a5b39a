/*
 * Polls a push server for messages while the device has a network connection, and turns each
 * message into a status-bar notification and an on-screen alert broadcast. onStart sets the device
 * and application ids, reads the last message id from a file and builds the request URL. The
 * connectivity receiver registered in onCreate starts the poll chain when a network appears. Each
 * task result comes back to receiveNotification, which shows the message, stores its id, points
 * the URL past it and schedules the next poll: at once after data, or fifteen minutes later after
 * an error.
 */
package uk.co.renbevo.android.app231;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class AppPushService extends Service {
    
	// message for receiving and sending notifications to clients
	public static final int MSG_RECEIVE_NOTIFICATION = 1;

	// member variables
	private BroadcastReceiver m_connReceiver;
	/**
	 * Set and cleared only by the connectivity receiver; a poll is scheduled only while this is
	 * true.
	 */
	private boolean m_bConnectionAvailable = false;
	/**
	 * Set in onDestroy and checked before each new poll, so a task already running may still
	 * finish but starts nothing after it.
	 */
	private boolean m_bStop = false;
	private String m_phoneID = null;
	/**
	 * Serves as both the last segment of the poll URL and the value kept in push.dat, so after a
	 * restart polling resumes past the last shown message.
	 */
	private int m_lastReceivedMsgID = 0;
	private String m_applicationID = null;
	/**
	 * Kept so that a reconnect can cancel the poll in flight before starting a new one.
	 */
	private AppPushNotificationAsyncTask m_currentTask = null;
	/**
	 * Created with the service on the main thread, so delayed polls run there, where
	 * AsyncTask.execute must be called.
	 */
	private final Handler m_handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// NO BINDING
		return null;
	};
	
	/**
	 * Called when service is created
	 */		
	@Override
	public void onCreate() {
		
		 m_connReceiver = new BroadcastReceiver() {
			 
            @Override
            public void onReceive(Context context, Intent intent) {
            	
                // Either extra may be missing, hence the null checks below.
                NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
 
                // check whether any network is connected
                if ((currentNetworkInfo != null && currentNetworkInfo.isConnected()) || (otherNetworkInfo != null && otherNetworkInfo.isConnected())) {
                    
                	// if we didn't have an available connection then start polling
                	if (!m_bConnectionAvailable) {
                		
                		// a connection is available
                		m_bConnectionAvailable = true;                		
                		
                		// drop the poll still waiting or under way from before
                		m_handler.removeCallbacksAndMessages(null);
                		
                		// Removing the delayed runnable and cancelling the running task stops the
                		// old chain, so only the new one keeps polling.
                		if (m_currentTask != null) {
                			
                			// cancel(false) lets the request finish but suppresses its
                			// onPostExecute, so its result never reaches receiveNotification. The
                			// empty string passed next starts a fresh poll at once.
                			m_currentTask.cancel(false);
                		}
                		
                		// start polling
                		receiveNotification("");                		
                	}
                } 
                else {
                    
                	// indicate we don't have a connection
                	m_bConnectionAvailable = false;
                }
            }
        };
 
        // Registered here and unregistered in onDestroy; a connection change is the only thing
        // that starts polling.
        registerReceiver(m_connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	};
	
	/**
	 * Called when service is destroyed
	 */	
	@Override
	public void onDestroy() {
		
		// indicate we should stop
		m_bStop = true;
		
		// stop listening for network changes
		unregisterReceiver(m_connReceiver);
	};
	
	 /**
     * Receives the notification from the URL
     */
	public void receiveNotification(String data) {
		
		// Stays null unless a message is parsed.
		String message = null;
		
		// if we have data in the result then show the notification
		if (data != null && data.length() > 0) {
		
			try {
							
				// get the JSON object, the last message id and message
		        JSONObject json = new JSONObject(data);
		        // A reply without an integer "id" or a string "msg" throws, and the catch treats
		        // it as no data.
		        m_lastReceivedMsgID = json.getInt("id");
		        message = json.getString("msg");
		       
		        // create notification
		        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        Notification notification = new Notification(android.R.drawable.stat_notify_more, "Notification", System.currentTimeMillis());
		        // The notification is dismissed when tapped, and alerts only once if reposted
		        // under the same id.
		        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE; 		        
		        
		        // initialise intent to start screen when message is clicked (one per message id, so each keeps its message)
		        Intent intent = new Intent(this, ScreenSplash.class);
		        intent.setAction(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);		        
		        intent.putExtra("Message", message);
		        // Using the message id as the request code keeps one PendingIntent per message.
		        // Extras do not make intents distinct, so with a shared code a later message could
		        // reuse an earlier intent and open with the old text.
		        PendingIntent pendingIntent = PendingIntent.getActivity(this, m_lastReceivedMsgID, intent, 0);
		        
		        // notification details
		        notification.setLatestEventInfo(this, "Notification Received", message, pendingIntent); 
		        // The notification id is also the message id, so each message gets its own entry
		        // and a repeated id replaces the earlier one.
		        notificationManager.notify(m_lastReceivedMsgID, notification);
		        
		        // Create a new Intent to send to the broadcast receiver
				Intent broadcastIntent = new Intent(this, AppReceiver.class);
				
				// add extra for string to send
				broadcastIntent.putExtra("Message",message);
				
				// send out broadcast to display on the screen
				this.sendBroadcast(broadcastIntent);
		        
		        // define connection request for next message
		        AppPushNotificationAsyncTask.URL = System.getProperty("push.server", "https://push.vendor.example") + "/GET/" + m_phoneID + "/" + m_applicationID + "/" + Integer.toString(m_lastReceivedMsgID);
		        
		        // save the new message id
		        this.saveMessageID();
			
			} catch (Exception e) {
				
				// debug error
				data = null;
				// Clearing data sends a bad reply down the fifteen-minute wait path instead of an
				// immediate retry.
				e.printStackTrace();
			}
		}
		
		// keep polling while connected, unless stopped
		if (m_bConnectionAvailable && !m_bStop) {
			
			// no data, wait before polling again
			if (data == null) {
				
				// get the service and post the task after 15 minutes!
				final AppPushService service = this;
				
				// create runnable task and post to handler after specified time!
				Runnable r = new Runnable() {
					
					// Runs on the handler's thread after 15 × 60 × 1000 = 900000 ms; m_currentTask
					// is updated so a reconnect can cancel this poll.
					public void run() {
						
						// create new task and execute it!
						m_currentTask = new AppPushNotificationAsyncTask(service);
						m_currentTask.execute();
					}
				};
				
				// post!
				m_handler.postDelayed(r, 15*60L*1000L);
				
			} else {
		
				// create new task and execute it!
				m_currentTask = new AppPushNotificationAsyncTask(this);
				// After a message, or after the empty string from a reconnect, the next poll
				// starts at once and asks for messages after the id just stored.
				m_currentTask.execute();
			}
		}
	};
	
	/**
	 * Saves the current message id on to the file system
	 */
	private void saveMessageID() {
		
		// get file to store in
		File file = new File(getApplicationInfo().dataDir, "push.dat");
		
		// get message id as char array so it can be stored as bytes in a file!
		final char sData[] = Integer.toString(m_lastReceivedMsgID).toCharArray();
		
		// create and fill a byte array from the char array
		ByteArrayBuffer baf = new ByteArrayBuffer(sData.length);
		// Each char is stored as one byte; the id's digits are ASCII, so 42 is written as the two
		// bytes '4' and '2'.
		baf.append(sData, 0, sData.length);
		
		// save the message iD
		try {
			
			if (file.exists()) {
				
				file.createNewFile();
			}
			
			// overwrite data in the file
			FileOutputStream fos = new FileOutputStream(file);
			// A new FileOutputStream truncates the file, so it always holds only the latest id.
			fos.write(baf.toByteArray());
			
			// close file
			fos.close();
			
		} catch (Exception e) {
			
			// debug
			e.printStackTrace();
		}
	};
	
	/**
	 * Reads the message id from the file system
	 * @return
	 */
	private int readMessageID() {
		
		// get file to read from
		final File file = new File(getApplicationInfo().dataDir, "push.dat");
				
		// storage variable
		int iMessageID = 0;
		
		// try to read file, if we have one!
		if (file.exists()) {
			
			try {
			
				InputStream is = new FileInputStream(file);
				final BufferedReader br = new BufferedReader(new InputStreamReader(is));
				
				// Only the first line is read. An empty file gives null and the parse fails,
				// leaving 0, as a missing file or non-numeric text also does.
				final String line = br.readLine();
				    
			    // convert the id to int  
			    iMessageID = Integer.parseInt(line.trim());
			    
			    // close reader
			    br.close();
			
			} catch (Exception e) {
				
				// debug
				e.printStackTrace();				
			}
			
		} 
		
		// return the message id read (or 0)
		return iMessageID;
	};
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		
		// get the wifi manager and get the connection info
		final WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE); 

		// use MAC address for phone ID
		m_phoneID = wm.getConnectionInfo().getMacAddress();
		
		// read message ID from the file system
		m_lastReceivedMsgID = this.readMessageID();
		
		// if we have a current application started then set ID
		if (Application.Current != null) {
			
			// set application id from object
			m_applicationID = Integer.toString(Application.Current.ID);
			
		} else {
			
			// set application (package) name minus constant site text
			m_applicationID = this.getClass().getPackage().getName().replace("uk.co.renbevo.android.app","");			
		}
		
		// set the URL connection request for the generic (all topics)
        AppPushNotificationAsyncTask.URL = System.getProperty("push.server", "https://push.vendor.example") + "/GET/" + m_phoneID + "/" + m_applicationID + "/" + Integer.toString(m_lastReceivedMsgID);		
	};
}
