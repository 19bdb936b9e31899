/*
 * Callback contract through which ConnectionManager reports each request's subscription and
 * outcome.
 */
package com.dormetor.shared;

import io.reactivex.rxjava3.disposables.Disposable;

public interface Response<T> {

    void onSubscribed(Disposable d);

    void onResponse(T t);

    void onFailed(T t);

}
