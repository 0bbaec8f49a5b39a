/*
 * Loads a screen's items off the main thread through Db.Load and hands them back to the
 * ScreenListView that started the load. The screen is held weakly for the callback, so a screen
 * that has gone away gets nothing delivered.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

public class AppLoadItemsTask extends AsyncTask<Void, Void, ArrayList<Db.Base>> {
		
	// member variables
	
	// reference for this view
	private WeakReference<ScreenListView> m_viewReference;
	private Context m_context;
	private Db.AppScreen m_appScreen;
	private String m_parent;
	
	// ctor
	public AppLoadItemsTask(ScreenListView screen, Db.AppScreen appScreen, String parent) {
		
		// set the view reference
		m_viewReference = new WeakReference<ScreenListView>(screen);
		m_context = screen;
		
		// set the app screen and parent
		m_appScreen = appScreen;
		m_parent = parent;
	}
	
	@Override
	protected ArrayList<Db.Base> doInBackground(Void... params) {
		
		try {
			
			// load items from database or web if need be
			return Db.Load(m_context, m_appScreen, m_parent);
			
		} catch (JSONException e) {
			
			// debug and return null
			e.printStackTrace();			
			// A JSON failure yields null, which loadItems then receives.
			return null;
		}
	}
	
	/**
	 * Runs on the main thread after doInBackground; if the screen has been collected, the result
	 * is dropped.
	 */
	protected void onPostExecute(ArrayList<Db.Base> items) {
		
		// get the view, load items and notify the screen it can process the items!
		final ScreenListView view = m_viewReference.get();
		
		// if we have a view then inform it we've finished loading
		if (view != null) {
			
			// load items into the screen
			view.loadItems(items);
		}
    }
}
