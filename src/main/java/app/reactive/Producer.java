/*
 * Declares one method, request, which takes a single long and returns nothing.
 */
package app.reactive;

public interface Producer {

    void request(long n);

}
