/*
 * Declares a random-access List whose builder fills an element array lazily and picks the cheapest
 * list shape at build time: a shared empty list, a single-element list, or an array-backed one.
 */
package app.collect;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import util.Checks;

public interface ImmutableList<E> extends List<E>, RandomAccess {

    final class ImmutableListBuilder<E> {
        /**
         * While count is 1 the element sits in single, not in items.
         */
        public int count;
        // holds the only element until a second one is added
        public E single;
        public Object[] items;

        public ImmutableListBuilder() {
            // NOOP
        }

        public ImmutableListBuilder(int initialCapacity) {
            if (initialCapacity > 1) {
                this.items = new Object[initialCapacity];
            }
        }

        /**
         * Ensures room for minCapacity slots, growing by half: a 4-slot array needing 5 becomes 4
         * + 2 = 6. It then moves a pending single element into slot 0, so callers may write from
         * index 1 onward.
         */
        public final Object[] grow(int minCapacity) {
            if (this.items == null) {
                this.items = new Object[Math.max(4, minCapacity)];
            } else if (minCapacity > this.items.length) {
                int oldCapacity = this.items.length;
                int newCapacity = oldCapacity;
                newCapacity = newCapacity + (newCapacity >> 1);
                newCapacity = Math.max(newCapacity, minCapacity);
                this.items = Arrays.copyOf(this.items, newCapacity, Object[].class);
            }
            E node = this.single;
            if (node != null) {
                this.items[0] = node;
                this.single = null;
            }
            return this.items;
        }

        public final void add(Object value) {
            Checks.checkNotNull(value, "Immutable list element");
            int count = this.count;
            if (count == 0) {
                this.single = (E) value;
                this.count = 1;
            } else {
                // The second and later elements go into the array, where grow has already placed
                // the first at index 0.
                int minCapacity = count + 1;
                this.grow(minCapacity)[count] = value;
                this.count = minCapacity;
            }
        }

        public final ImmutableList<E> build() {
            switch (this.count) {
                case 0: {
                    return (ImmutableList) ImmutableLists.EMPTY;
                }
                case 1: {
                    return new SingletonImmutableList(this.single);
                }
            }
            // An exactly full array is handed to the list without copying; otherwise it is trimmed
            // to count.
            if (this.items.length == this.count) {
                return new ArrayImmutableList(this.items);
            }
            return new ArrayImmutableList(Arrays.copyOfRange(this.items, 0, this.count, Object[].class));
        }
    }

    @Override
    E get(int index);

    @Override
    boolean isEmpty();

    @Override
    boolean contains(Object obj);

    ImmutableListIterator<E> iterator();

    ImmutableList<E> trimmed();

    public interface ImmutableListIterator<E> extends ListIterator<E> {
    }

}
