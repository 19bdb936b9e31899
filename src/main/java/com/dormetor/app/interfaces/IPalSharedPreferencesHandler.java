/*
 * Resets, decrements, increments and reads one stored integer counter.
 */
package com.dormetor.app.interfaces;

public interface IPalSharedPreferencesHandler {

    void reset();
    void decrease();
    void increase();
    int read();

}
