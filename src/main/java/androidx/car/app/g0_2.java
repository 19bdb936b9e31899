/*
 * Declares an empty marker interface that h0_2 implements.
 */
package androidx.car.app;

public interface g0_2 {
}
