/*
 * Lets the registration task hand either a server message or an error text back to its caller.
 */
package de.norlalin.htd.android.lib.abo;

/**
 * Answer of {@link RegisterUserTask}: a message of the subscription server, or an error text (null
 * when the server gave none).
 */
interface RegisterCallback {
    void onMessage(String message);

    void onError(String error);
}
