/*
 * Binds a list of database items to rows, choosing both the row layout and the fill-in routine by
 * each item's exact class. getView inflates row_events for events, news and RSS and the plain row
 * for everything else. It then hands the row to one draw method, which sets the title, date or
 * description and shows or hides the icon. Filtering exists only when the adapter is built for
 * member-database lists, and that filter rewrites the same list this adapter reads from.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AppItemAdapter extends ArrayAdapter<Db.Base> implements Filterable {
    
	// member variables
	
	// items
	private ArrayList<Db.Base> m_items;			
	
	// filter type
	private AppItemsFilter m_filter;
	/**
	 * Compared by identity in getFilter; any class other than Db.AppMemberDatabase leaves the
	 * adapter without a filter, so getFilter returns null.
	 */
	private Class m_filterType;
	
    /**
     * Constructor
     * @param context
     * @param textViewResourceId
     * @param items
     * @param filterType
     */
        
    public AppItemAdapter(Context context, int textViewResourceId, ArrayList<Db.Base> items, Class filterType) {
            // The superclass is given the very list kept in m_items, so the filter's clear and add
            // calls change what getView indexes.
            super(context, textViewResourceId, items);
            
            // set the filter type
            m_filterType = filterType;
            
            // save the items for filtering
            m_items = items;
    }

    /**
     * Supports filtering on member database lists
     */
    public Filter getFilter() {
		
    	// if this is a member database list then initiate filter (no filter on other types)
    	if (m_filterType == Db.AppMemberDatabase.class && m_filter == null)
    	{
    		// create filter class
    		m_filter = new AppItemsFilter(this, m_items);
    	}
    	
    	// return the filter (it might be null!)
    	return m_filter;
	};    
    
    /**
     * Builds up display view for all items depending on type required
     */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
            // initialise a view
	    View v = convertView;
            // position indexes the shared list, which after filtering holds only the matching
            // items. A layout is chosen only when convertView is null; a recycled view is used as
            // it is, whatever layout it came from.
            final Db.Base item = m_items.get(position);
            
            // ensure the correct view is inflated
        	if (v == null) 
        	{
        		// create a new row
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                // check the type and use the correct row layout
                if (item.getClass() == Db.AppEvent.class) {
                        
                	// create row events (no description)
                	v = vi.inflate(R.layout.row_events, null);
                            
                } else if (item.getClass() == Db.AppNews.class) {
                        
                	// create row events
                	v = vi.inflate(R.layout.row_events, null);                	
                	                	
                } else if (item.getClass() == Db.AppRSS.class) {
                    
                	// create row events
                	v = vi.inflate(R.layout.row_events, null);
                            
                } else {
                	
                	// create normal row (default)
                	 v = vi.inflate(R.layout.row, null);
                }
            }
            
            // custom apps
			if (item.getClass() == Db.AppCustom.class) {
            	
				this.drawCustom(v, (Db.AppCustom)item);
            	
            } else if (item.getClass() == Db.AppScreen.class) {
            	
            	this.drawScreen(v, (Db.AppScreen)item);
            	
            } else if (item.getClass() == Db.AppEvent.class) {
            	
            	this.drawEvent(v, (Db.AppEvent)item);
            	
            } else if (item.getClass() == Db.AppNews.class) {
        	
            	this.drawNews(v, (Db.AppNews)item);
            	
            } else if (item.getClass() == Db.AppRSS.class) {
                	
            	this.drawRSS(v, (Db.AppRSS)item);
            	
            } else if (item.getClass() == Db.ChamberCategory.class) {
                
            	this.drawChamberCategory(v, (Db.ChamberCategory)item);
            	
            } else if (item.getClass() == Db.ChamberValue.class) {
            	
            	// Items of any other class, such as AppMemberDatabase, fall through every branch
            	// and the inflated or recycled view is returned unfilled.
            	this.drawChamberValue(v, (Db.ChamberValue)item);
            }
            
            // return the view!
            return v;

	};
	
	/**
	 * Draws a custom app row onto the view
	 * @param v
	 * @param item
	 */
	private void drawCustom(final View v, final Db.AppCustom item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		// AppCustom rows use the plain row layout, which provides the description view looked up
		// here.
		final TextView description = (TextView)v.findViewById(R.id.textViewDescription);
		// The thumbnail falls back from Image1 to Image2 to Image3; if all three are null,
		// setImage receives null.
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set values
		title.setText(item.Name);
		
		// load the thumbnail image
		icon.setImage(item.Image1 != null ? item.Image1  : (item.Image2 != null ? item.Image2 : item.Image3));
		
		// set the description text
		this.setText(item.Summary, description);
		
	}
	
	/**
	 * Draws an event row onto the view
	 * @param v
	 * @param item
	 */
	private void drawEvent(final View v, final Db.AppEvent item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView date = (TextView)v.findViewById(R.id.textViewDateTime);
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set values
		title.setText(item.Name);
		
		// load the thumbnail image
		icon.setImage(item.Image1 != null ? item.Image1  : (item.Image2 != null ? item.Image2 : item.Image3));
	
		// format date and set event date
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");		
		// Prints as two-digit day, month, four-digit year and 24-hour time, using a new formatter
		// per row with the default locale and time zone.
		date.setText(sdf.format(item.EventsDate));
	}
	
	/**
	 * Draws a news item row onto the view
	 * @param v
	 * @param item
	 */
	private void drawNews(final View v, final Db.AppNews item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView date = (TextView)v.findViewById(R.id.textViewDateTime);
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set values
		title.setText(item.Name);
		
		// load the thumbnail image
		icon.setImage(item.Image1 != null ? item.Image1  : (item.Image2 != null ? item.Image2 : item.Image3));		
		
		// format date and set news date
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");		
		// Same pattern as the event rows, taken from NewsDate.
		date.setText(sdf.format(item.NewsDate));	
	}
	
	/**
	 * Draws an RSS item row onto the view
	 * @param v
	 * @param item
	 */
	private void drawRSS(final View v, final Db.AppRSS item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView date = (TextView)v.findViewById(R.id.textViewDateTime);
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set values
		title.setText(item.Name);	
		
		// format date and set news date
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");		
		// RSS rows load no image; the icon view is hidden instead.
		date.setText(sdf.format(item.NewsDate));	
		
		// hide icon
		icon.setVisibility(View.GONE);
	}
	
	/**
	 * Draws a chamber category row onto the view
	 * @param v
	 * @param item
	 */
	private void drawChamberCategory(final View v, final Db.ChamberCategory item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView description = (TextView)v.findViewById(R.id.textViewDescription);
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set values
		title.setText(item.Value);
		
		// hide icon and description
		icon.setVisibility(View.GONE);
		// Category rows show only Value as their title.
		description.setVisibility(View.GONE);		
	}
	
	/**
	 * Draws a chamber value row onto the view
	 * @param v
	 * @param item
	 */
	private void drawChamberValue(final View v, final Db.ChamberValue item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView description = (TextView)v.findViewById(R.id.textViewDescription);
		final ImageThumb icon = (ImageThumb)v.findViewById(R.id.imageViewIcon);
		
		// set title
		title.setText(item.Value3);
		
		// hide icon and description
		icon.setVisibility(View.GONE);
		// Value rows show only Value3, the same field the filter matches against.
		description.setVisibility(View.GONE);
	}
	
	/**
	 * Draws an App screen row onto the view
	 * @param v
	 * @param item
	 */
	private void drawScreen(final View v, final Db.AppScreen item) {
		
		// get controls
		final TextView title = (TextView)v.findViewById(R.id.textViewTitle);
		final TextView description = (TextView)v.findViewById(R.id.textViewDescription);
		// A plain ImageView here, unlike the ImageThumb used by the other rows.
		final ImageView icon = (ImageView)v.findViewById(R.id.imageViewIcon);		
		
		// initialise image at FS location if we have one!		
		try {
			
			// clear the icon that a reused row shows
			icon.setImageDrawable(null);
			// Reset first, so a recycled row that an earlier failure hid, or that showed another
			// screen's icon, starts visible and blank. If the file is absent, the row stays blank.
			icon.setVisibility(View.VISIBLE);
			
			// check if the file exists
			File file = new File(Application.CurrentPath + "/app_icon_more/" + item.Icon);
			
			// if we have a file
			if (file.exists()) {
			
				// read in stream
				FileInputStream fis = new FileInputStream(Application.CurrentPath + "/app_icon_more/" + item.Icon);
				
				// set density
				TypedValue value = new TypedValue();
				// Marks the stream as default density for createFromResourceStream, since no
				// Resources object is passed.
				value.density = TypedValue.DENSITY_DEFAULT;
				
				// create drawable from file stream
				Drawable image = Drawable.createFromResourceStream(null, value, fis, "icon");
				
				// close the file
				fis.close();
						
				// Get metrics
				WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics(); 
				windowManager.getDefaultDisplay().getMetrics(metrics);
			
				// on high density screens resize the icon
				int density = metrics.densityDpi;
				
				// Only high-density and denser screens resize the icon; lower densities use the
				// decoded drawable as it is.
				if (density >= DisplayMetrics.DENSITY_HIGH) {
				
					// get the original bitmap
					Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();

					// get new image size
					int newWidth = 50;
					// The target is a fixed 50 by 50 pixels.
					int newHeight = 50;

					// calculate the scale
					float scaleWidth = ((float) newWidth) / bitmapOrg.getWidth();
					// The axes scale separately, so the aspect ratio is not kept: a 100x80 bitmap
					// gives factors 0.5 and 0.625, and both sides reach 50.
					float scaleHeight = ((float) newHeight) / bitmapOrg.getHeight();

					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
					// The cast above needs the file to decode to a bitmap drawable. Any failure
					// here, whether a cast or an IO error, lands in the catch and hides the icon.
					image = new BitmapDrawable(resizedBitmap);
				} 
			
				// set the image
				icon.setImageDrawable(image);
			}
			
		} catch (Exception e) {
						
			// ERROR IO - HIDE THE IMAGE
			icon.setVisibility(View.GONE);
		}
			 
		// set the title text
		this.setText(item.ScreenName, title);
		
		// set the description text
		this.setText(item.Summary, description);		
		
	};
			
	/**
	 * Sets the text in the specified text view, hiding it when there is no text
	 * @param text
	 * @param target
	 */
	protected boolean setText(String text, TextView target) {
		
		// check if the text is null or empty string, if so then hide
		if (text != null && text.length() > 0) {
			
			// set and show text (a reused row may have hidden it)
			target.setText(text);
			// Visibility is restored because a recycled row may have been hidden by an earlier
			// empty value.
			target.setVisibility(View.VISIBLE);
			return true;
			
		} else {
			
			// hide target
			target.setVisibility(View.GONE);
			// Returns false for null or empty text.
			return false;
		}		
	};
}
