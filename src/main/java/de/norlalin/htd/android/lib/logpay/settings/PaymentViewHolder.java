/*
 * Keeps references to one payment row's text and icon views, plus the PaymentAdapter passed at
 * construction.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.widget.ImageView;
import android.widget.TextView;

class PaymentViewHolder {
    final PaymentAdapter adapter;
    TextView detailView;
    ImageView iconView;
    TextView titleView;
    TextView subtitleView;
    TextView holderView;

    PaymentViewHolder(PaymentAdapter paymentAdapter) {
        this.adapter = paymentAdapter;
    }
}
