/*
 * Adapter for the payment selection list; the base ArrayAdapter fills each row's text, then the
 * owning fragment's flag and the credit card label decide the powered icon.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.norlalin.htd.android.lib.R;

class PaymentOptionAdapter extends ArrayAdapter {
    final PaymentSelectionFragment paymentFragment;

    PaymentOptionAdapter(final PaymentSelectionFragment paymentSelectionFragment, final Context context, final int resouce, final int textview, final String[] values) {
        super(context, resouce, textview, values);
        this.paymentFragment = paymentSelectionFragment;
    }

    /**
     * Hides the powered icon unless the new LogPay is enabled and the row is the direct credit card option
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        String itemText = (String) getItem(position);

        // Visible only with the flag on and a label equal to the credit card string (or a null
        // item); both branches set visibility because a reused row keeps its earlier state.
        if (!paymentFragment.newLogPayEnabled || (itemText != null && !itemText.equals(paymentFragment.getString(R.string.lbl_kk_direct)))) {
            view.findViewById(R.id.image_powered).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.image_powered).setVisibility(View.VISIBLE);
        }

        return view;
    }
}
