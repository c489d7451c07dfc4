/*
 * One-method callback carrying an untyped result that implementers cast themselves.
 */
package de.norlalin.htd.android.lib.logpay.settings;

public interface ResultCallback {
    void onResult(Object o);
}
