// Stand-in for the crash reporting library's Kit base type (not served by any registry): a plain type, nothing more.
package io.fabric.sdk.android;

/**
 * Has none of Kit's abstract methods (version, identifier, background work), so subclasses here
 * need to implement nothing.
 */
public abstract class Kit
{
}
