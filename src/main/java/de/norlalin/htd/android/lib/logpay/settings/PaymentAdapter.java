/*
 * Supplies Payment rows to an AdapterView. getView inflates payment_listitem only when no row is
 * recycled, caches the child views in a PaymentViewHolder tag, and fills them from bank details, a
 * credit card, an MNO id or a balance. Non-MNO rows get a favourite icon whose clicks go through
 * FavoriteClickListener to the listener given to the constructor. The listener field is
 * package-private so that handler can reach it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.Payment;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends BaseAdapter  {
    /**
     * Raw list: each element must be a Payment, because getPayment casts it.
     */
    private List items = new ArrayList<>();
    private Context context;
    FavoritePaymentListener listener;
    private boolean hideFavorites = false;

    public PaymentAdapter(Context context, List items, boolean hideFavorites, FavoritePaymentListener listener) {
        this.items = items;
        this.context = context;
        this.hideFavorites = hideFavorites;
        this.listener = listener;
    }

    @Override
    public Object getItem(int i) {
        return getPayment(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Payment getPayment(int i) {
        return (Payment) items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Payment item = getPayment(position);
        PaymentViewHolder holder = null;
        // With no view to recycle, the row is inflated and its views are looked up once. Otherwise
        // the holder stored in the tag is reused.
        if (convertView == null) {
            holder = new PaymentViewHolder(this);
            convertView = LayoutInflater.from(context).inflate(R.layout.payment_listitem, null);
            holder.titleView = convertView.findViewById(R.id.type);
            holder.subtitleView = convertView.findViewById(R.id.method_name);
            holder.holderView = convertView.findViewById(R.id.user_name);
            holder.detailView = convertView.findViewById(R.id.number);
            holder.iconView = convertView.findViewById(R.id.fav_btn);
            convertView.setTag(holder);
        } else {
            holder = (PaymentViewHolder) convertView.getTag();
        }
        holder.titleView.setText(item.getNameResId());
        // A recycled row may come from an MNO or balance row that hid some of these.
        holder.subtitleView.setVisibility(View.VISIBLE);
        holder.holderView.setVisibility(View.VISIBLE);
        holder.detailView.setVisibility(View.VISIBLE);
        // The order of checks decides the row kind. Bank details come before a credit card, then
        // type "MNO", and anything else is shown as a balance.
        if (item.getBankDetails() != null) {
            holder.subtitleView.setText(item.getBankDetails().getBank());
            holder.holderView.setText(item.getBankDetails().getHolder());
            holder.detailView.setText(item.getBankDetails().getIban());
        } else if (item.getCreditCard() != null) {
            holder.subtitleView.setText(item.getCreditCard().getIssuer());
            holder.holderView.setText(item.getCreditCard().getHolder());
            holder.detailView.setText(item.getCreditCard().getPan());
        } else if(item.getType().equals("MNO")){
            holder.subtitleView.setVisibility(View.GONE);
            holder.holderView.setVisibility(View.GONE);
            holder.detailView.setText(item.getId());
            // MNO rows show only their id. The icon hidden here is left untouched by the favourite
            // block below.
            holder.iconView.setVisibility(View.GONE);
        } else {
            // "%s %s" joins the balance label and the value with one space.
            holder.subtitleView.setText(String.format("%s %s", context.getString(R.string.text_balance), item.getBalance()));
            holder.holderView.setVisibility(View.GONE);
            holder.detailView.setVisibility(View.GONE);
        }

        // A recycled MNO row may have left the icon GONE, so every other row sets its visibility
        // again. A fresh listener is attached because the reused view may now hold a different
        // payment.
        if(!item.getType().equals("MNO")) {
            holder.iconView.setVisibility(hideFavorites?View.GONE:View.VISIBLE);
            // isFavorite returns a Boolean object, which is unboxed here to choose the yellow or
            // plain icon.
            holder.iconView.setImageResource(item.isFavorite().booleanValue() ? R.drawable.ic_fav_yellow : R.drawable.ic_fav);
            holder.iconView.setOnClickListener(new FavoriteClickListener(this, item));
        }
        return convertView;
    }
}
