/*
 * Declares an unsubscribe action and a query that reports whether it has happened.
 */
package app.reactive;

public interface Subscription {

    void unsubscribe();


    boolean isUnsubscribed();

}
