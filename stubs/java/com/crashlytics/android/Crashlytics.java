// Stand-in for the crash reporting library's Crashlytics kit (not served by any registry): accepts the calls, does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	/**
	 * Empty here, unlike Crashlytics, whose constructor builds its bundled core, Beta and Answers
	 * kits.
	 */
	public Crashlytics()
	{
	}
}
