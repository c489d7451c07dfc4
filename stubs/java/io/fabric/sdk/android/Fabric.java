// Stand-in for the crash reporting library's Fabric entry point (not served by any registry): accepts the calls, does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private Fabric()
	{
	}

	/**
	 * Ignores the context and kits and returns a new object on each call, unlike Fabric, which
	 * starts the kits once and returns its single instance.
	 */
	public static Fabric with(Context context, Kit... kits)
	{
		return new Fabric();
	}
}
