/*
 * Lists one screen's items. onCreate reads the AppScreen and Parent extras and starts
 * AppLoadItemsTask, whose result comes to loadItems, and tapping a row opens the next level. The
 * same activity serves the home list (no AppScreen extra), every content screen and both levels of
 * a member database, where the Parent extra tells a category's values from the category list.
 */
package uk.co.renbevo.android.app231;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class ScreenListView extends ScreenBase implements AdapterView.OnItemClickListener {

	// member variables
	private ListView m_listView;
	/**
	 * Null on the home list, so the title is left as it is and no text filter is turned on.
	 */
	private Db.AppScreen m_appScreen;
	private String m_parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the screen listed (none for the home screen) and the parent
		m_appScreen = (Db.AppScreen)getIntent().getSerializableExtra("AppScreen");
		m_parent = getIntent().getStringExtra("Parent");

		// create the list
		m_listView = new ListView(this);
		m_listView.setOnItemClickListener(this);
		setContentView(m_listView);

		if (m_appScreen != null) {

			setTitle(m_appScreen.ScreenName);
		}

		// load the items
		new AppLoadItemsTask(this, m_appScreen, m_parent).execute();

		// show a message handed on
		if (getIntent().getStringExtra("Message") != null) {

			Application.alert(this, getIntent().getStringExtra("Message"));
		}
	}

	/**
	 * Lists the items loaded (none on error)
	 */
	public void loadItems(ArrayList<Db.Base> items) {

		// member database lists filter on the text typed
		final Class filterType = m_appScreen != null ? m_appScreen.Kind : null;
		// Only member database screens, at either level, get a text filter. A null result is
		// replaced by an empty list, so a failed load still shows a list with an adapter.
		m_listView.setTextFilterEnabled(filterType == Db.AppMemberDatabase.class);

		// show the items
		m_listView.setAdapter(new AppItemAdapter(this, R.layout.row, items != null ? items : new ArrayList<Db.Base>(), filterType));
	}

	/**
	 * Opens the item tapped
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		final Db.Base item = (Db.Base)parent.getItemAtPosition(position);
		Intent intent = null;

		if (item instanceof Db.AppScreen) {

			// list the screen
			intent = new Intent(this, ScreenListView.class);
			intent.putExtra("AppScreen", item);

		} else if (item instanceof Db.ChamberCategory) {

			// list the category's values
			intent = new Intent(this, ScreenListView.class);
			// Keeps the same member database screen and adds the category's ID as the parent, so
			// Load returns ChamberValue items.
			intent.putExtra("AppScreen", m_appScreen);
			intent.putExtra("Parent", Integer.toString(item.ID));

		} else if (item instanceof Db.Pictures && !((Db.Pictures)item).images().isEmpty()) {

			// show the item's pictures
			intent = new Intent(this, ScreenGallery.class);
			intent.putExtra("Item", item);
		}

		// Values, and items with no pictures, open nothing.
		if (intent != null) {

			startActivity(intent);
		}
	}
}
