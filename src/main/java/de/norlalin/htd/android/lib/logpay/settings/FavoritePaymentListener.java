/*
 * Receives the id and type of a payment chosen as favorite.
 */
package de.norlalin.htd.android.lib.logpay.settings;

interface FavoritePaymentListener {
    void onFavoriteSelected(String id, String type);
}
