/*
 * Single-method functional interface that takes one value and returns nothing.
 */
package app.functions;

@FunctionalInterface
public interface ValueConsumer<T> {


    void accept(T t);


}
