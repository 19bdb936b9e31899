package com.dormetor.shared;

import bg.b_2;

/**
 * onFailed may receive null or a Throwable instead of a T.
 */
public interface Response<T> {

    void onSubscribed(b_2 d);

    void onResponse(T t);

    void onFailed(T t);

}
