/*
 * Loads each screen's items as JSON and caches the raw reply per screen and parent in a SQLite
 * table, so the server is asked only once. Each JSON object becomes a typed item by reflection,
 * and any pictures or icons the items name are downloaded into Application.CurrentPath. Load
 * drives all of it: it picks the item class, reads or fetches the JSON, calls read for each
 * object, stores fresh data, then calls fetchFiles. Application.Current must be set before Load
 * runs, since its id goes into the request.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db {

	/*
	 * App content kinds
	 */
	public static class Base implements Serializable {
		/**
		 * Filled by read like any other public field, so the JSON key must be exactly "ID", and
		 * the value is parsed with Integer.parseInt.
		 */
		public int ID;
	}

	/**
	 * read fills Kind from a simple class name in the JSON, such as "AppEvent" giving Db$AppEvent,
	 * and Load uses it to choose the class of the screen's items.
	 */
	public static class AppScreen extends Base {
		public String ScreenName;
		public String Summary;
		public String Icon;

		// the kind of items the screen lists
		public Class Kind;
	}

	// items with up to three pictures
	public static class Pictures extends Base {
		public String Image1;
		public String Image2;
		public String Image3;

		/**
		 * The names of the pictures the item has
		 */
		public ArrayList<String> images() {

			final ArrayList<String> images = new ArrayList<String>();

			// Keeps the order Image1 to Image3 and skips only nulls, so an item with just Image2
			// gives a one-entry list; ScreenListView opens a gallery only when this list is not
			// empty.
			for (String image : new String[] { Image1, Image2, Image3 }) {

				if (image != null) {

					images.add(image);
				}
			}

			return images;
		}
	}

	public static class AppCustom extends Pictures {
		public String Name;
		public String Summary;
	}

	public static class AppEvent extends Pictures {
		public String Name;
		public Date EventsDate;
	}

	public static class AppNews extends Pictures {
		public String Name;
		public Date NewsDate;
	}

	public static class AppRSS extends Base {
		public String Name;
		public Date NewsDate;
	}

	// member database screens list categories, then the values of a category
	public static class AppMemberDatabase extends Base {
	}

	public static class ChamberCategory extends Base {
		public String Value;
	}

	public static class ChamberValue extends Base {
		public String Value3;
	}

	/**
	 * The app server's address (the app.server setting)
	 */
	public static String server() {

		// Read on every call, so changing the app.server system property takes effect at the next
		// request; the tests point it at a local server this way.
		return System.getProperty("app.server", "https://app.vendor.example");
	}

	/**
	 * Loads the items of a screen (the app's screens when null) under the parent, from the database
	 * or, the first time, from the app server
	 */
	public static ArrayList<Base> Load(final Context ctx, final AppScreen screen, final String parent) throws JSONException {

		// work out the kind of items listed
		final String screenID = Integer.toString(screen != null ? screen.ID : 0);
		// A null parent is stored and queried as the empty string, because a NULL column never
		// matches the = test in the SELECT below.
		final String parentID = parent != null ? parent : "";
		Class kind = screen != null ? screen.Kind : AppScreen.class;

		// Member database screens have two levels: with no parent the items are categories, and
		// with a parent (a category's ID) they are that category's values.
		if (kind == AppMemberDatabase.class) {

			kind = parent != null ? ChamberValue.class : ChamberCategory.class;
		}

		// open the database
		final SQLiteDatabase db = ctx.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
		// One row per screen and parent holds the whole JSON reply, and the primary key lets
		// INSERT OR REPLACE overwrite that row instead of adding another.
		db.execSQL("CREATE TABLE IF NOT EXISTS Items (ScreenID TEXT, Parent TEXT, Data TEXT, PRIMARY KEY (ScreenID, Parent))");

		try {

			// read the items kept before
			String data = null;
			final Cursor cursor = db.rawQuery("SELECT Data FROM Items WHERE ScreenID = ? AND Parent = ?", new String[] { screenID, parentID });

			if (cursor.moveToFirst()) {

				data = cursor.getString(0);
			}

			cursor.close();

			// none yet, fetch them from the app server
			final boolean bFetched = data == null;

			// Once a row exists it is always used, so a screen and parent are never fetched again.
			if (bFetched) {

				final DefaultHttpClient httpclient = new DefaultHttpClient();

				try {

					// The parent is URL-encoded. The body is read whatever the HTTP status, so an
					// error reply goes on to the JSON parse and fails there.
					data = EntityUtils.toString(httpclient.execute(new HttpGet(server() + "/app_helper/app_service/wsGetItems.aspx?AppID=" + Application.Current.ID
						+ "&ScreenID=" + screenID + "&Parent=" + URLEncoder.encode(parentID, "UTF-8"))).getEntity(), "UTF-8");

				} finally {

					// release the connection
					httpclient.getConnectionManager().shutdown();
				}
			}

			// read the items
			final JSONArray json = new JSONArray(data);
			final ArrayList<Base> items = new ArrayList<Base>();
			final ArrayList<String> files = new ArrayList<String>();

			for (int i = 0; i < json.length(); i++) {

				final Base item = read(json.getJSONObject(i), kind);
				items.add(item);

				// list the pictures and icons to fetch
				if (item instanceof AppScreen && ((AppScreen)item).Icon != null) {

					// Icons are kept under app_icon_more/, on the server and under CurrentPath
					// alike, so later code finds them by the same relative name.
					files.add("app_icon_more/" + ((AppScreen)item).Icon);

				} else if (item instanceof Pictures) {

					files.addAll(((Pictures)item).images());
				}
			}

			// keep the items fetched
			if (bFetched) {

				// The reply is stored only after every object has parsed, so a reply that is not
				// valid JSON is never cached and the next Load asks the server again.
				db.execSQL("INSERT OR REPLACE INTO Items (ScreenID, Parent, Data) VALUES (?, ?, ?)", new Object[] { screenID, parentID, data });
			}

			// fetch the pictures and icons not fetched yet
			fetchFiles(ctx, files);

			// Returned only after fetchFiles has finished, which blocks this thread; fetchFiles
			// swallows its own errors, so the items come back even when pictures fail to download.
			return items;

		} catch (JSONException e) {

			// A JSONException is rethrown unwrapped. Every other failure, whether network, SQL,
			// reflection or date parsing in read, is turned into a JSONException, the only type
			// Load declares.
			throw e;

		} catch (Exception e) {

			// server or database error
			throw new JSONException(e.toString());

		} finally {

			// Runs on every path, including after a failed fetch.
			db.close();
		}
	}

	/**
	 * Makes an item of the given kind from its JSON, field by field
	 */
	private static Base read(final JSONObject json, final Class kind) throws Exception {

		// Needs a public no-argument constructor, which every item class has through the default
		// one.
		final Base item = (Base)kind.newInstance();

		// getFields returns public fields including inherited ones, so Base's ID and Pictures'
		// images are filled as well; JSON keys must match the field names exactly.
		for (Field field : kind.getFields()) {

			// fields the JSON lacks stay empty
			if (json.isNull(field.getName())) {

				continue;
			}

			// A missing or null key leaves the field at its default (0 or null). Every value that
			// is present is read as a string and converted according to the field's type.
			final String value = json.getString(field.getName());

			if (field.getType() == int.class) {

				field.setInt(item, Integer.parseInt(value));

			} else if (field.getType() == Date.class) {

				// A date must look like "2026-12-19 10:00"; any other form throws ParseException,
				// which Load turns into a JSONException.
				field.set(item, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value));

			} else if (field.getType() == Class.class) {

				// A name that matches no nested class of Db throws ClassNotFoundException.
				field.set(item, Class.forName(Db.class.getName() + "$" + value));

			} else {

				field.set(item, value);
			}
		}

		return item;
	}

	/**
	 * Fetches the app server's files into the app's folder, showing the progress in the status bar
	 */
	private static void fetchFiles(final Context ctx, final ArrayList<String> files) {

		// leave out the files fetched before
		final ArrayList<String> missing = new ArrayList<String>();

		for (String name : files) {

			// Duplicates are dropped, so a picture named by several items is fetched once. Only
			// files absent from CurrentPath are requested, so a failed download is tried again at
			// a later Load.
			if (!new File(Application.CurrentPath, name).exists() && !missing.contains(name)) {

				missing.add(name);
			}
		}

		// No notification appears when every file is already on disk.
		if (missing.isEmpty()) {

			return;
		}

		// show the progress
		final AppNotificationHelper notification = new AppNotificationHelper(ctx, "Downloading pictures", "Downloading pictures");
		notification.createNotification();

		// one client for all the files
		final DefaultHttpClient httpclient = new DefaultHttpClient();

		try {

			// Progress is (i + 1) * 100 / size in integer arithmetic, so three missing files show
			// 33, 66 and 100 percent.
			for (int i = 0; i < missing.size(); i++) {

				// fetch the file
				final HttpResponse response = httpclient.execute(new HttpGet(server() + "/app_helper/files/" + missing.get(i)));

				// save it, if the server has it
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					final File file = new File(Application.CurrentPath, missing.get(i));
					// The parent folders, such as app_icon_more, are created first because the
					// name may contain a path.
					file.getParentFile().mkdirs();

					final FileOutputStream fos = new FileOutputStream(file);
					fos.write(EntityUtils.toByteArray(response.getEntity()));
					fos.close();

				} else {

					// read the rest of the reply, so that the connection is free for the next file
					EntityUtils.consume(response.getEntity());
				}

				// update the progress
				notification.progressUpdate((i + 1) * 100 / missing.size());
			}

		} catch (Exception e) {

			// server error - the files left show none
			e.printStackTrace();

		} finally {

			// remove the progress and release the connection
			notification.complete();
			// The notification is removed and the client shut down even when a download throws,
			// which ends the loop at that file.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
