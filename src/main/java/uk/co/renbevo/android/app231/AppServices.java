/*
 * Talks to the registration web service and starts or stops the push service. registerDownload
 * builds a GET query with fixed flags, the current application id and the Wi-Fi MAC address as
 * device token. It sends the query on the calling thread and discards the reply.
 * subscribeNotifications only starts or stops AppPushService.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppServices {
	
	/*
	 * Webservice constants
	 */
    private static final String URL_REGISTER = Db.server() + "/app_helper/app_service/wsRegisterDeviceForNotifcations.aspx";	
	
	// member variables
	private Context m_context;
	
	// ctor
	public AppServices(final Context ctx) {
		
		// save the context
		m_context = ctx;
	}
	
	/**
	 * Invokes web service to register a download
	 */
	public static void registerDownload(final Context ctx) {          
										
		// get the wifi manager and send data to the server
		final WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE); 

		// declare string to contains full params
		StringBuilder builder = new StringBuilder(AppServices.URL_REGISTER);
		
		// register only	
		builder.append("?IsRegisterOnly=true");
		
		// add platform
		builder.append("&Platform=2");
		
		// add username
		builder.append("&Username=USERNAME_PLACEHOLDER");
		
		// add password
		builder.append("&Password=PASSWORD_PLACEHOLDER");	
		
		// add app id to builder
		builder.append("&AppID=");
		// Needs Application.Current to be set; otherwise this throws before any request is made.
		builder.append(Integer.toString(Application.Current.ID));
		
		// set the wifi MAC address to the device token
		builder.append("&DeviceToken=");
		
		// get the wifi manager and get the connection info
		final String uid = wm.getConnectionInfo().getMacAddress();				
		// The MAC address is appended as returned, with no URL encoding.
		builder.append(uid);
		
		// create actual request string from builder
		String request = builder.toString();        
        
        // create http client and process!
        final DefaultHttpClient httpclient = new DefaultHttpClient();

        try {
        	
        	// execute new http get and hope for the best!
        	final HttpGet httpget = new HttpGet(request);                    
        	// Blocks until the server answers or the call fails. The response is ignored and
        	// errors are only printed, so the caller is never told that a registration failed.
        	httpclient.execute(httpget);                        
           
        } catch (Exception e) {
        	
        	// error - debug
            System.out.println(e.toString());
        } 	
        
        // release the connection
        httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Subscribes or unsubscribes from notifications
	 */
	public void subscribeNotifications(final boolean bSubscribe) {
		
		// start or stop the push service
		final Intent intent = new Intent(m_context, AppPushService.class);
		
		if (bSubscribe) {
			
			// Starting a service that is already running calls its onStart again, which rereads
			// the stored id and rebuilds the poll URL.
			m_context.startService(intent);
			
		} else {
			
			// Stopping leads to onDestroy, which sets the stop flag and unregisters the
			// connectivity receiver.
			m_context.stopService(intent);
		}
	}
}
