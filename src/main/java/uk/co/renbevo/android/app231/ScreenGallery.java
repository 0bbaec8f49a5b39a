/*
 * Fills the screen with a Gallery whose AppImageAdapter receives this activity; getItem returns
 * the Db.Base from the Item extra, which ScreenListView sets only for items that have pictures.
 */
package uk.co.renbevo.android.app231;

import android.os.Bundle;
import android.widget.Gallery;

public class ScreenGallery extends ScreenBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show the item's pictures
		final Gallery gallery = new Gallery(this);
		gallery.setAdapter(new AppImageAdapter(this));
		setContentView(gallery);
	}

	/**
	 * The item whose pictures are shown
	 */
	public Db.Base getItem() {

		return (Db.Base)getIntent().getSerializableExtra("Item");
	}
}
