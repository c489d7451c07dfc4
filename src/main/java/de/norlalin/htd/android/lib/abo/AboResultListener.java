/*
 * Callback that receives either an AboResult or a plain text message.
 */
package de.norlalin.htd.android.lib.abo;

public interface AboResultListener {
    void onResult(AboResult result);

    void onMessage(String message);
}
