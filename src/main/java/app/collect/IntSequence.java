/*
 * Declares indexed int access with a size, plus a Buffer holding an int array and two int fields.
 */
package app.collect;

public interface IntSequence {

    final class Buffer {
        public int offset;
        public int[] values;
        public int size;
    }

    int get(int index);
    int size();
}
