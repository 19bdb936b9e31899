/*
 * Bundles several single-method callback interfaces into one class over one stored target, and
 * each method casts that target to the type it needs. completion expects a Peer, the cursor
 * transform a Map, call a Rescheduler and onResult a FirebaseMessaging, while resolve returns the
 * target unchanged. An instance therefore works only through the interface that matches what it
 * was built with, and invoking any other method fails with ClassCastException.
 */
package com.dormetor.app.webRtcLib;

import android.database.Cursor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.a0_2;
import com.google.firebase.messaging.f0_2;

import callbacks.ResultCallback;

import components.Container;
import components.Factory;

import encoding.Encoding;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import listeners.ResultListener;

import locking.Guard;

import scheduling.Rescheduler;

import store.EventStore;

import transport.Target;

public final class MultiCallbackAdapter implements PalMqttSignaling.ICompletion, Guard.Action, EventStore.Transform, ResultCallback, ResultListener, Factory {
    /**
     * Held as Object so one class can serve every interface; the caller must pass the type that
     * the invoked method casts to.
     */
    public final Object target;

    public MultiCallbackAdapter(final Object _target) {
        this.target = _target;
    }

    @Override
    public void completion(final boolean arg) {
        Peer.reportFailure((Peer) this.target, arg);
    }

    @Override
    public Object resolve(final Container container) {
        return this.target;
    }

    @Override
    public Object apply(final Object arg) {
        final Map map = (Map) this.target;
        final Cursor cursor = (Cursor) arg;
        final Encoding encoding = EventStore.ENCODING;
        while (cursor.moveToNext()) {
            final long long1 = cursor.getLong(0);
            Set<EventStore.Entry> set;
            // Rows are grouped by the long in column 0, and the set is created the first time a
            // key appears: rows (5,"a","b") and (5,"c","d") leave key 5 mapped to a set holding
            // both entries.
            if ((set = (Set<EventStore.Entry>) ((Map<Object, Set<EventStore.Entry>>) map).get(long1)) == null) {
                set = new HashSet<EventStore.Entry>();
                ((Map<Object, Set<EventStore.Entry>>) map).put(long1, set);
            }
            set.add(new EventStore.Entry(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }

    @Override
    public Object call() {
        final Rescheduler rescheduler = (Rescheduler) this.target;
        // Each stored target is handed to the scheduler with 1 as the second argument, and the
        // method always returns null.
        final Iterator<Target> iterator = rescheduler.store.loadTargets().iterator();
        while (iterator.hasNext()) {
            rescheduler.scheduler.schedule(iterator.next(), 1);
        }
        return null;
    }

    @Override
    public void onResult(final Object object) {
        final FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
        final f0_2 task = (f0_2) object;
        final a0_2 sharedState = FirebaseMessaging.n;
        if (firebaseMessaging.e() && task.h.a() != null) {
            boolean scheduled;
            // h(0L) runs only when e() returned true, task.h.a() was non-null and the flag read
            // under the task's own lock was false.
            synchronized (task) {
                scheduled = task.g;
            }
            if (!scheduled) {
                task.h(0L);
            }
        }
    }
}
