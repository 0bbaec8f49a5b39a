/*
 * Fetches one response from the push URL on a background thread and passes the body, or null on
 * any error, back to the service. The URL is a static field set by AppPushService before each run,
 * and the urls arguments are ignored.
 */
package uk.co.renbevo.android.app231;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppPushNotificationAsyncTask extends AsyncTask<String, String, String> {
	
	// static variables - URL 
	public static String URL;
	/**
	 * 900000 ms is fifteen minutes, used both as the connect timeout and as the wait for a pooled
	 * connection.
	 */
	public static int CONNECTION_TIMEOUT = 900000; 
	
	// reference from service
	private AppPushService m_service;
	
	public AppPushNotificationAsyncTask(final AppPushService service) {
		
		// save the service
		m_service = service;
	};
	
    /**
     * Runs on the main thread. A cancelled task skips this, because AsyncTask calls onCancelled
     * instead, so a cancelled task starts no further poll.
     */
    @Override
    protected void onPostExecute(String result) {
        
    	// call the service to receive new message when finished
    	m_service.receiveNotification(result);        
    };
    
    /**
     * Any exception leaves result null; the connection manager is shut down on both paths.
     */
    protected String doInBackground(String... urls) {
        
    	// response text (null on error)
        String result = null;
        
        // initialise http client
        DefaultHttpClient def = new DefaultHttpClient();        
        
        // set connection timeout
        final HttpParams httpParams = def.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, AppPushNotificationAsyncTask.CONNECTION_TIMEOUT );
        ConnManagerParams.setTimeout(httpParams, AppPushNotificationAsyncTask.CONNECTION_TIMEOUT);
        
        // try to make request
        try {
        
	        // create get request to the URL and add header params
	        HttpGet httpGet = new HttpGet(URL);
	        httpGet.addHeader("Accept", "application/json");
	        	
	        // execute get request
	        HttpResponse httpResponse = def.execute(httpGet);
	        
	        // read the response string            
	        final StringBuilder text = new StringBuilder();
	        BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	        String line;
	        
	        while ((line=br.readLine()) != null) {
	        	
	            text.append(line);
	            // Each line gets '\n' back, so a non-empty body always ends with a newline. An
	            // empty body gives an empty string, which makes the service poll again at once
	            // rather than wait.
	            text.append('\n');
	        }
	        
	        // close reader
	        br.close();
	        
	        // get result as string
	        result = text.toString();        
        
        // handle errors        
        } catch (Exception e) {            
            
        	// debug
        	e.printStackTrace();
        }
        
        // release the connection (and the reader's stream with it)
        def.getConnectionManager().shutdown();
        
        // return result
        return result;
    }
}
