/*
 * Base subscriber that keeps a request count and a kj.f of subscriptions. Both unsubscribe and
 * isUnsubscribed act only through that kj.f object.
 */
package app.reactive;

public abstract class Subscriber<T> implements Observer<T>, Subscription {
    public long requested = Long.MIN_VALUE; // Long.MIN_VALUE means nothing requested yet
    public final kj.f subscriptions;

    public Subscriber(Subscriber<?> op, boolean shareSubscriptions) {
        // When shareSubscriptions is set and op is non-null, both subscribers act on the same kj.f
        // object. Otherwise each gets a new one.
        subscriptions = shareSubscriptions && op != null ? op.subscriptions : new kj.f();
    }

    public Subscriber() {
        this(null, false);
    }


    public void onStart() {
    }

    @Override
    public final void unsubscribe() {
        subscriptions.g();
    }

    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.r;
    }

    // The request is always raised to unbounded; n is not used.
    public final void addRequested(long n) {
        synchronized (this) {
            if (requested == Long.MIN_VALUE) {
                requested = Long.MAX_VALUE;
            } else {
                // Any non-negative requested overflows here. For example, 10 plus Long.MAX_VALUE
                // wraps to a negative sum, so the count is clamped to Long.MAX_VALUE. Only a
                // negative requested other than Long.MIN_VALUE yields a smaller stored total.
                long total = requested + Long.MAX_VALUE;
                if (total < 0) {
                    requested = Long.MAX_VALUE;
                } else {
                    requested = total;
                }
            }
        }
    }


}
