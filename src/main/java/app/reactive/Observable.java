package app.reactive;

import java.util.concurrent.TimeUnit;

import m6.s_2;

import mj.i_2;

import rx.exceptions.OnErrorFailedException;

/**
 * Wraps an OnSubscribe function that is run again on each subscribe call.
 */
public final class Observable<T> {

    public final OnSubscribe<T> onSubscribe;

    public interface OnSubscribe<T> extends gj.b_2<Subscriber<? super T>> {
    }


    public interface Operator<R, T> extends gj.d_2<Subscriber<? super R>, Subscriber<? super T>> {
    }

    public Observable(OnSubscribe<T> f) {
        this.onSubscribe = f;
    }

    public static <T> Observable<T> create(OnSubscribe<T> f) {
        // a registered creation hook may replace the OnSubscribe
        mj.c_2 createHook = mj.f.b;
        return new Observable<>(createHook != null ? (OnSubscribe<T>) createHook.a(f) : f);
    }


    /**
     * The action is wrapped in kj.a_2, then in lj.a_2, before onSubscribe runs. Anything
     * onSubscribe throws goes to the subscriber's onError.
     */
    public final void subscribe(final gj.b_2 action) {



        kj.a_2 s = new kj.a_2<>(action);

        Subscriber st = s;
        // The null check runs after the wrapping but before onSubscribe, so nothing runs when
        // there is no function.
        if (onSubscribe == null) {
            throw new IllegalStateException("onSubscribe function can not be null.");
        }
        if (!(st instanceof lj.a_2)) {
            st = new lj.a_2<>(s);
        }

        try {
            gj.b_2 f = onSubscribe;
            if (mj.f.c != null) {
                i_2.e.c();
            }
            f.a(st);
            s_2 subscriptionHook = mj.f.e;
            if (subscriptionHook != null) {
                subscriptionHook.a(st);
            }
        } catch (Throwable e) {
            // special handling for certain Throwable/Error/Exception types
            z6.a_2.t(e);

            if (st.subscriptions.r) {
                // already unsubscribed, so the error can only be reported
                mj.f.a(mj.f.b(e));
            } else {
                // if an unhandled error occurs executing the onSubscribe we will propagate it
                try {
                    st.onError(mj.f.b(e));
                } catch (final Throwable e2) {
                    z6.a_2.t(e2);
                    // onError itself failed, so the error cannot be propagated and is thrown instead
                    OnErrorFailedException r = new OnErrorFailedException("Error occurred attempting to subscribe [" + e.getMessage() + "] and then again while trying to pass to onError.", e2);
                    mj.f.b(r);
                    throw r;
                }
            }

        }
    }


    /**
     * Built through create, so a registered creation hook also applies to the timed Observable.
     */
    public final Observable<T> timeout(long timeout, TimeUnit timeUnit) {
        return create(new hj.b_2<>(onSubscribe, new hj.g_2<>(timeout, timeUnit, nj.a_2.a())));
    }
}
