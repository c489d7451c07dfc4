/*
 * Click handler for a row's favourite icon. It passes the payment's id and type to the adapter's
 * listener only when the payment is not yet a favourite, so clicking a current favourite does
 * nothing.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.logpay.settings.model.Payment;

class FavoriteClickListener implements View.OnClickListener {
    final PaymentAdapter adapter;
    final Payment payment;

    FavoriteClickListener(PaymentAdapter adapter, Payment payment) {
        this.adapter = adapter;
        this.payment = payment;
    }

    @Override
    public void onClick(View view) {
        if (!payment.isFavorite()) {
            adapter.listener.onFavoriteSelected(payment.getId(), payment.getType());
        }
    }
}
