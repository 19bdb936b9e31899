/*
 * Fixes the type parameter of gj.b_2 to Object and declares no members of its own.
 */
package app.reactive;

public interface ObjectAction extends gj.b_2<Object> {
}
