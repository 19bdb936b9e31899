/*
 * Declares three callbacks: one taking an item, one taking a Throwable, and one taking nothing.
 */
package app.reactive;

public interface Observer<T> {


    void onCompleted();


    void onError(Throwable e);


    void onNext(T t);

}
