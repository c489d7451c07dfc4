/*
 * Shows a region's info text in a dialog when a row's info button is tapped, using the adapter's
 * Context to build it.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.util.RegionItem;

class InfoButtonClickListener implements View.OnClickListener {

    final RegionListAdapter adapter;
    final RegionItem region;

    InfoButtonClickListener(RegionListAdapter adapter, RegionItem region) {
        this.adapter = adapter;
        this.region = region;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setMessage(region.getInfo());
        // Non-cancelable, so back presses and outside taps leave it open; only OK closes it,
        // through DialogCancelListener.
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
