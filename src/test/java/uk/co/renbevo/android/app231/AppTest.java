/*
 * Robolectric tests that drive the real screens against the local AppServer that Host starts. Each
 * test starts the app as the launcher would, opens lists by tapping rows and following the intents
 * the app asked to start, then checks what the rows show. The expected texts and counts come from
 * the server's data files, so changing those files changes these tests.
 */
package uk.co.renbevo.android.app231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Context m_context = RuntimeEnvironment.getApplication();

	// the texts that a row shows, hidden ones left out, and whether its icon shows a picture
	private static String row(final ListView list, final int position) {

		// Builds a new row view each time, with no convertView. The result joins the visible
		// title, description and date texts, each followed by |, and adds "icon" only when the
		// icon view is visible and has a drawable.
		final View row = list.getAdapter().getView(position, null, list);
		String text = "";

		for (int id : new int[] { R.id.textViewTitle, R.id.textViewDescription, R.id.textViewDateTime }) {

			final TextView view = (TextView)row.findViewById(id);
			text += view != null && view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "";
		}

		final ImageView icon = (ImageView)row.findViewById(R.id.imageViewIcon);
		return text + (icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null ? "icon" : "");
	}

	// taps a row and returns the activity that it asks to open, if any
	private static Intent tap(final ListView list, final int position) {

		// performItemClick reaches ScreenListView.onItemClick; a null from next means the tap
		// started nothing.
		list.performItemClick(null, position, position);
		return Host.next();
	}

	// opens a screen of the home list
	private static ListView screen(final int position) throws Exception {

		// Each call starts the app again and taps a home row, so the positions follow the home
		// list: 0 is About us, 1 Events, 3 Feed and 4 Members.
		final ListView home = Host.list(Host.start(null));
		return Host.list(Host.open(tap(home, position)));
	}

	@Test
	public void startSetsTheAppAndShowsTheMessageOnTheHomeScreen() throws Exception {

		final ScreenListView home = Host.start("Hello");

		// 231 is the package-name suffix that ScreenSplash parses.
		assertEquals(231, Application.Current.ID);
		assertEquals(m_context.getFilesDir().getPath(), Application.CurrentPath);
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, Host.list(home).getAdapter().getCount());
	}

	@Test
	public void homeListsTheScreensAndOpensOne() throws Exception {

		final ListView home = Host.list(Host.start(null));

		// icons fetched into app_icon_more; a screen with no summary hides it, one whose icon is missing shows none;
		// a row reused from one with no summary shows the next one's summary
		assertEquals("About us|Who we are|icon", row(home, 0));
		assertEquals("Feed|From the town's feed|", row(home, 3));
		assertEquals("Members|icon", row(home, 4));
		// Passes the Members row, whose description is hidden, as convertView for About us, and
		// checks that the description is made visible again.
		assertEquals(View.VISIBLE, home.getAdapter().getView(0, home.getAdapter().getView(4, null, home), home).findViewById(R.id.textViewDescription).getVisibility());
		// Listing the home screen made Load fetch this icon into app_icon_more under the files
		// folder.
		assertTrue(new File(Application.CurrentPath, "app_icon_more/about.png").exists());

		final Intent intent = tap(home, 1);
		assertEquals(ScreenListView.class.getName(), intent.getComponent().getClassName());
		assertEquals("Events", ((Db.AppScreen)intent.getSerializableExtra("AppScreen")).ScreenName);
	}

	@Test
	public void screensListTheirItemsAndOpenThePictures() throws Exception {

		final ListView custom = screen(0);
		assertEquals("Our story|How it began|icon", row(custom, 0));
		assertEquals("Contact|", row(custom, 1));
		assertEquals(ScreenGallery.class.getName(), tap(custom, 0).getComponent().getClassName());
		// Contact has no pictures, so tapping it starts nothing.
		assertNull(tap(custom, 1));

		// Dated rows show the name, then the date as day/month/year and time.
		assertEquals("Winter fair|19/12/2026 10:00|icon", row(screen(1), 0));
		assertEquals("New opening hours|01/12/2026 09:30|icon", row(screen(2), 0));
		// The feed row has no icon, since AppRSS items carry no pictures.
		assertEquals("Town council meets|10/12/2026 19:00|", row(screen(3), 0));
	}

	@Test
	public void memberDatabaseListsCategoriesThenValuesFilteredByTheTextTyped() throws Exception {

		final ListView categories = screen(4);
		assertEquals("Restaurants|", row(categories, 0));

		// typing on the list filters it; empty text gives the whole list again
		categories.setFilterText("SHO");
		// Filtering finishes on the main looper, so the test runs the looper until the count
		// changes instead of asserting at once.
		Host.await(() -> categories.getAdapter().getCount() == 1);
		assertEquals("Shops|", row(categories, 0));
		categories.clearTextFilter();
		Host.await(() -> categories.getAdapter().getCount() == 2);

		// a category lists its values, filtered by their value
		final Intent intent = tap(categories, 0);
		// The first category's ID is 1, passed on as the Parent extra.
		assertEquals("1", intent.getStringExtra("Parent"));
		final ListView values = Host.list(Host.open(intent));
		assertEquals(2, values.getAdapter().getCount());
		values.setFilterText("cafe");
		Host.await(() -> values.getAdapter().getCount() == 1);
		assertEquals("Green Cafe|", row(values, 0));

		// other lists have no filter
		assertNull(((AppItemAdapter)screen(0).getAdapter()).getFilter());
	}

	@Test
	public void galleryShowsTheThreePicturesWithAnEmptyFrameForEachMissingOne() throws Exception {

		// The Gallery is the only child of the content view that ScreenGallery sets.
		final Gallery gallery = (Gallery)((ViewGroup)Host.open(tap(screen(0), 0)).findViewById(android.R.id.content)).getChildAt(0);

		assertEquals(3, gallery.getAdapter().getCount());

		for (int i = 0; i < 3; i++) {

			final ImageView image = (ImageView)((ViewGroup)gallery.getAdapter().getView(i, null, gallery)).getChildAt(0);
			assertEquals(View.VISIBLE, image.getVisibility());
			// Two of the first item's three picture files exist, so the third is an empty but
			// visible frame.
			assertEquals(i < 2, image.getDrawable() != null);
		}
	}

	@Test
	public void loadFetchesFromTheServerOnceThenReadsTheDatabase() throws Exception {

		Host.start(null);
		// Saved so it can be restored, because later tests in the same JVM read this property.
		final String server = System.getProperty("app.server");
		final Db.AppScreen screen = new Db.AppScreen();
		screen.ID = 5;
		screen.Kind = Db.AppMemberDatabase.class;

		// Screen 5 with parent 2 lists one value, which is now cached under "5" and "2".
		assertEquals(1, Db.Load(m_context, screen, "2").size());

		// with no server the items kept are read back; others can't be had
		System.setProperty("app.server", server + "/gone");

		try {

			// No handler matches paths under /gone, so the server answers every request with 404
			// and no body. Only what the database holds can load, so parent 1, never fetched,
			// fails with a JSONException.
			assertEquals("Book Nook", ((Db.ChamberValue)Db.Load(m_context, screen, "2").get(0)).Value3);

			try {

				Db.Load(m_context, screen, "1");
				throw new AssertionError("loaded with no server");

			} catch (JSONException e) {
			}

		} finally {

			System.setProperty("app.server", server);
		}
	}

	@Test
	public void contentThatIsNotJsonLeavesAnEmptyList() throws Exception {

		Host.start(null);
		final Db.AppScreen screen = new Db.AppScreen();
		// No data file exists for screen 99, so the empty 404 reply fails to parse and loadItems
		// gets null, shown as an empty list.
		screen.ID = 99;
		final ListView list = Host.list(Host.open(new Intent(m_context, ScreenListView.class).putExtra("AppScreen", screen)));

		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void downloadNotificationShowsTheProgressUntilComplete() {

		final NotificationManager manager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		final AppNotificationHelper helper = new AppNotificationHelper(m_context, "Downloading", "Pictures");

		helper.createNotification();
		helper.progressUpdate(50);
		// The progress notification is posted under id 1, and complete removes it.
		assertEquals("50% complete", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());

		helper.complete();
		assertEquals(0, shadowOf(manager).size());
	}
}
