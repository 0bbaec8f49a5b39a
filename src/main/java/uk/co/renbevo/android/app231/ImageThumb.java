/*
 * A thumbnail Image for list rows that hides itself completely when its picture is unnamed or not
 * on disk.
 */
package uk.co.renbevo.android.app231;

import android.content.Context;
import android.util.AttributeSet;

public class ImageThumb extends Image {

	// ctor
	public ImageThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the picture of a row, or none
	 */
	public void setImage(final String fileName) {

		setImage(null, 1, fileName, true);
	}
}
