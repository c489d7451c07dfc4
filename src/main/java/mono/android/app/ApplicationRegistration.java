/*
 * Registers two managed application types with the Mono runtime, pairing each assembly-qualified
 * type name with its Java peer class and that class's method table.
 */
package mono.android.app;

public class ApplicationRegistration {

	/**
	 * Static with no arguments, so it can be called without creating an instance.
	 */
	public static void registerApplications ()
	{
		mono.android.Runtime.register ("DSWCompanion.Droid.DSWApplication, DSWCompanion.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					crc64dc63529b8f97f13d.DSWApplication.class, crc64dc63529b8f97f13d.DSWApplication.__md_methods);
		mono.android.Runtime.register ("Com.Mentz.Common.Droid.CommonApplication, Mentz.Common.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					crc64144314726006d633.CommonApplication.class, crc64144314726006d633.CommonApplication.__md_methods);
	}
}
