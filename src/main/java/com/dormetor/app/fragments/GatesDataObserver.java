/*
 * Watches the given SquiDB tables and, on any change, reloads the gates list by calling the
 * fragment adapter's loadGates on the UI thread.
 */
package com.dormetor.app.fragments;

import com.yahoo.squidb.data.SimpleDataChangedNotifier;

import com.yahoo.squidb.sql.SqlTable;

class GatesDataObserver extends SimpleDataChangedNotifier {
    final GatesFragment fragment;

    public GatesDataObserver(GatesFragment fragment, SqlTable... tables) {
        super(tables);
        this.fragment = fragment;
    }

    @Override
    public void onDataChanged() {
        // When the fragment holds no activity, the change is dropped, and nothing reloads until
        // another change arrives.
        if (fragment.mActivity != null) {
            fragment.mActivity.runOnUiThread(() -> GatesDataObserver.reloadGatesList(GatesDataObserver.this));
        }
    }

    private static void reloadGatesList(GatesDataObserver gatesDataObserver) {
        gatesDataObserver.loadGatesFromAdapter();
    }

    private void loadGatesFromAdapter() {
        fragment.mAdapter.loadGates();
    }

}
