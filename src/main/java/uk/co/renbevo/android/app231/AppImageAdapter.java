/*
 * Supplies a gallery with three image pages for the one item the screen returns at construction.
 * Each page is a full-size frame holding a centred, non-clickable Image. The Image's file name is
 * built from the item's exact class, its ID and the one-based page number, and positions double as
 * item and id.
 */
package uk.co.renbevo.android.app231;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

public class AppImageAdapter extends BaseAdapter {

	// member variables
	
	// screen linking to this adapter
	private ScreenGallery m_context;
	
	// item
	private Db.Base m_item;
	
	// ctor
	public AppImageAdapter(ScreenGallery ctx) {
	
		// save the context and item
		m_context = ctx;
		// The item is read once here, so the adapter never sees a later change to the screen's
		// item.
		m_item = ctx.getItem();
	};
	
	/**
	 * Returns the count of images
	 */
	public int getCount() {
		
		// ALWAYS 3 IMAGES PER APP ITEM
		return 3;
	};

	/**
	 * Item object
	 */
	public Object getItem(int position) {
		
		// RETURN POSITION
		return position;
	}

	/**
	 * Item id
	 */
	public long getItemId(int position) {
		
		// RETURN POSITION
		return position;
	}

	/**
	 * Returns a new ImageView to be displayed
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
				
		// create frame layout
		FrameLayout layout = new FrameLayout(m_context);
		// A new frame is built on every call and convertView is never reused, so each page always
		// starts empty.
		layout.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// create image view
		Image img = new Image(m_context, null);
		img.setClickable(false);
		
		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		img.setLayoutParams(params);
		
		// work out which image to load
		if (m_item.getClass() == Db.AppCustom.class) {
						
			// Page numbers are one-based: an AppCustom with ID 7 at position 0 asks for slot 1 and
			// "Custom_7_Image1.png". Classes are compared exactly, so an item of any other class
			// matches no branch and its Image is added with no image set.
			img.setImage(m_item, (position + 1), "Custom_" + Integer.toString(m_item.ID) + "_Image" + Integer.toString((position + 1)) + ".png", false);			
		
		} else if (m_item.getClass() == Db.AppEvent.class) {
			
			img.setImage(m_item, (position + 1), "Events_" + Integer.toString(m_item.ID) + "_Image" + Integer.toString((position + 1)) + ".png", false);
			
		} else if (m_item.getClass() == Db.AppNews.class) {
			
			img.setImage(m_item, (position + 1), "News_" + Integer.toString(m_item.ID) + "_Image" + Integer.toString((position + 1)) + ".png", false);
			
		}
		
		// add image 
		layout.addView(img);
		
		// return back layout
		return layout;
	};	
}
