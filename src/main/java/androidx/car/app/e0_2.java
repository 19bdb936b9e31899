/*
 * Declares an empty interface with no methods.
 */
package androidx.car.app;

public interface e0_2 {
}
