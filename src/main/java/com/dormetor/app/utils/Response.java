/*
 * Callback for requests: a subscription handle, a success value, or a failure.
 */
package com.dormetor.app.utils;

import ba.b_2;

public interface Response<T> {

    void onResponse(T response);

    void onSubscribed(b_2 d);

    void onFailed(T failed);

}
