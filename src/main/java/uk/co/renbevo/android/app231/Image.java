/*
 * An ImageView that shows a picture from Application.CurrentPath by its relative file name,
 * decoding it with BitmapFactory on every call. When the name is null or the file is absent, the
 * view is cleared and either kept as an empty frame or hidden, as the caller chooses.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class Image extends ImageView {

	// ctor
	public Image(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the item's picture, fetched into the app's folder under the file name; a picture the item lacks
	 * leaves an empty frame, or none when hidden
	 */
	public void setImage(final Db.Base item, final int index, final String fileName, final boolean bHideMissing) {

		// the picture's file (none if the item has no picture there)
		final File file = fileName != null ? new File(Application.CurrentPath, fileName) : null;

		if (file != null && file.exists()) {

			// show the picture
			setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			setVisibility(VISIBLE);

		} else {

			// no picture
			setImageDrawable(null);
			setVisibility(bHideMissing ? GONE : VISIBLE);
		}
	}
}
