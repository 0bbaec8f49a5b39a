/*
 * Filters the adapter's items by a case-insensitive substring of the typed text, matching
 * ChamberCategory on Value and ChamberValue on Value3. performFiltering works on a private
 * snapshot taken at construction. publishResults then empties the adapter and refills it from the
 * result, and the snapshot is what lets a shorter query bring items back.
 */
package uk.co.renbevo.android.app231;

import android.widget.Filter;

import java.util.ArrayList;

public class AppItemsFilter extends Filter {

	// member variables
	
	// adapter
	private AppItemAdapter m_adapter;
	
	// all items to filter
	private ArrayList<Db.Base> m_items;		

	// constructor
	public AppItemsFilter(AppItemAdapter adapter, ArrayList<Db.Base> items) {
		
		// save the adapter and a copy of the items
		m_adapter = adapter;
		// A shallow copy: the list is new but the items are shared, and items added to the adapter
		// later are not in it.
		m_items = (ArrayList<Db.Base>)items.clone();
	};
	
	protected FilterResults performFiltering(CharSequence constraint)
	{
		// get results set
		FilterResults results = new FilterResults();
		
		// initialise with all items
		results.values = m_items;		
		// Null or empty text returns the whole snapshot.
		results.count = m_items.size();
		
		// if we have text in filter
		if (constraint != null && constraint.toString().length() > 0)
		{
			// get actual constraint
			String s = constraint.toString().toLowerCase();
			
			// create filter list
			ArrayList<Db.Base> temp= new ArrayList<Db.Base>();
												
			// Items of other classes never match, so any non-empty query drops them. Example:
			// "ban" keeps a category whose Value is "Bank Holidays".
			for (int i = 0; i < m_items.size(); i++)
			{
				Db.Base item = m_items.get(i);
				
				// if this is a category then match on value
				if (item.getClass() == Db.ChamberCategory.class)
				{
					// get value to compare and add
					if (((Db.ChamberCategory)item).Value.toLowerCase().contains(s))
					{
						temp.add(item);
					}
				
				// if this is a value then match on value
				} else if (item.getClass() == Db.ChamberValue.class) {
					
					// get value to compare and add
					if (((Db.ChamberValue)item).Value3.toLowerCase().contains(s))
					{
						temp.add(item);
					}					
				}
			}
			
			// set the filtered results into the values and count
			results.values = temp;
			results.count = temp.size();
		}
		
		// return the filtered list
		return results;		
	};
	
	@SuppressWarnings("unchecked")
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		// get filter items
		ArrayList<Db.Base> filteredItems = (ArrayList<Db.Base>) results.values;
		
		// notify that the dataset has changed
		m_adapter.notifyDataSetChanged();
		// clear and add write into the list the adapter shares with AppItemAdapter's m_items.
		m_adapter.clear();
		
		// iterate through the results and add these to the list
		for (int i = 0; i < filteredItems.size(); i++) {
			
			m_adapter.add(filteredItems.get(i));			
		}
		
		// notify that the dataset has been invalidated
		m_adapter.notifyDataSetInvalidated();	
	};
}
