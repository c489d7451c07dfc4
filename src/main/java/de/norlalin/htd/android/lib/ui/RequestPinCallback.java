/*
 * Reports a PIN request's typed number and whether the PIN was sent.
 */
package de.norlalin.htd.android.lib.ui;

interface RequestPinCallback {
    void onPinSent();

    void onPinResult(String phoneNumber);
}
