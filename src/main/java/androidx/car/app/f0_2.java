/*
 * Declares a one-method interface whose a() takes no arguments and returns nothing.
 */
package androidx.car.app;

public interface f0_2 {
    void a();
}
