/*
 * Holds a pair of objects that each of four callback methods casts to its own types: a popup menu
 * click for a user, an MQTT completion step, a lookup through the first object's c field, and a
 * fan-out to two listeners. There is no kind, so the interface being called decides what the pair
 * means.
 */
package com.dormetor.app.adapters;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.data.types.User;

import w4.s_2;

public final class MqttCompletionChain implements PopupMenu.OnMenuItemClickListener, PalMqttSignaling.ICompletion, e5.a_2.a_3, p9.a_2.a_3 {
    public final Object first;
    public final Object second;

    public MqttCompletionChain(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return UsersAdapterV2.onPopupMenuItemClick((UsersAdapterV2) this.first, (User) this.second, item);
    }

    @Override
    public final void completion(boolean z) {
        PalMqttSignaling.subscribeAndGoOnline((PalMqttSignaling) this.first, (PalMqttSignaling.ICompletion) this.second, z);
    }

    @Override
    public final Object c() {
        c5.j_2 owner = (c5.j_2)this.first;
        s_2 arg = (s_2)this.second;
        return owner.c.p(arg);
    }

    // Forwards the value to both listeners.
    @Override
    public final void e(p9.b_2 p0) {
        p9.a_2.a_3 s0 = (p9.a_2.a_3)this.first;
        p9.a_2.a_3 s1 = (p9.a_2.a_3)this.second;
        // The first listener runs before the second, and if it throws, the second is not called.
        s0.e(p0);
        s1.e(p0);
    }
}
