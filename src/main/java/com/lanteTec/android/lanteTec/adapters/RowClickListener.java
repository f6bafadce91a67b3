/*
 * Handles a tap on a row's action button by posting an ActionRunnable, which holds this listener's
 * adapter and holder, to the activity's UI thread.
 */
package com.lanteTec.android.lanteTec.adapters;

import android.app.Activity;
import android.view.View;

class RowClickListener implements View.OnClickListener {

    final SearchTestAdapter adapter;
    final SearchTestAdapter.ViewHolder holder;

    RowClickListener(SearchTestAdapter adapter, SearchTestAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        ((Activity) adapter.context).runOnUiThread(new ActionRunnable(this));
    }

}
