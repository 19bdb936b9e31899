/*
 * Abstract source of Worker objects. Each Worker is also a Subscription and offers two schedule
 * overloads, one taking just a gj.a_2 action and one also taking a delay and its unit.
 */
package app.reactive;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {
    static {
        // the drift tolerance is read but not kept
        TimeUnit.MINUTES.toNanos(Long.getLong("rx.scheduler.drift-tolerance", 15L));
    }

    public static abstract class Worker implements Subscription {

        public abstract Subscription schedule(gj.a_2 action);

        public abstract Subscription schedule(gj.a_2 action, long delayTime, TimeUnit unit);

    }

    public abstract Worker createWorker();
}
