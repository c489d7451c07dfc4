/*
 * Reads the file of type "logo" stored for the active kvp from RegionDatabase and, if it decodes
 * to a bitmap, puts it into the target view. A null view, a missing file or undecodable bytes
 * leave the view as it is, and exceptions are only logged.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.database.RegionDatabase;

/** Shows the active KVP's downloaded logo (RegionDatabase file type "logo", PNG/JPEG). Never throws. */
public class LogoLoader {

	private final Context context;
	private final ImageView target;

	public LogoLoader(Context context, ImageView target) {
		this.context = context;
		this.target = target;
	}

	/** Sets the logo; with no logo stored the view keeps its image. */
	public void load() {
		if (target == null) {
			return;
		}
		try {
			byte[] data = RegionDatabase.getInstance(context).getFile(ActiveKvpHolder.current(), "logo");
			if (data != null) {
				// decodeByteArray returns null for bytes it cannot decode, hence the check below.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp != null) {
					target.setImageBitmap(bmp);
				}
			}
		} catch (Exception e) {
			Logger.error("LogoLoader", "logo not loaded", e);
		}
	}
}
