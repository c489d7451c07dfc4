/*
 * Resolves a drawable's resource id from its name at run time through the context's Resources.
 */
package com.ixvatro.common.util;

import android.content.Context;

public class ImageHelper
{
	/**
	 * Id of the drawable with that name in the app package, 0 when there is none.
	 */
	public static int getDrawableId(Context context, String name)
	{
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
