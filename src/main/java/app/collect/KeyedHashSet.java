/*
 * Hash set keeping at most one element per key, where keyFunction draws the key from the element
 * and its hashCode and equals drive lookup, so elements can be fetched or removed by key. Table
 * slots hold null, a bare element, or a chain of Node objects ending in a bare element. put grows
 * the table through resize when nodes pass a quarter of the slots, and remove halves it through
 * shrink when size falls below that quarter.
 */
package app.collect;

import java.util.NoSuchElementException;
import java.util.function.Function;

@SuppressWarnings({"unchecked"})
public final class KeyedHashSet<E, K> {

    // minCapacity, rounded up to a power of two, sizes the first table; shrink stops halving once
    // the table is no larger than it.
    public static final class KeySpec<E, K> {
        public final Function<? super E, ? extends K> keyFunction;
        public final int minCapacity;

        public KeySpec(Function<? super E, ? extends K> keyFunction, int minCapacity) {
            this.keyFunction = keyFunction;
            this.minCapacity = minCapacity;
        }
    }

    // hash is the cached hashCode of the element's key; next is another Node or the chain's bare
    // tail.
    public static final class Node {
        public final int hash;
        public Object value;
        public Object next;

        public Node(Object value, int hash, Object next) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }

    public int size;
    // Number of Node objects in the table, that is, elements beyond the first in their slot.
    public int overflow;
    // A quarter of the table length: the most overflow may reach before growing, and the size
    // below which the table shrinks.
    public int threshold;
    public final KeySpec<E, K> keyFunction;
    public Object[] table;

    public KeyedHashSet(KeySpec<E, K> keySpec) {
        this.keyFunction = keySpec;
        // minCapacity 10 gives 1 << (32 - 28) = 16, so hash & (length - 1) can pick the slot.
        final int initialCapacity = 1 << (32 - Integer.numberOfLeadingZeros(keySpec.minCapacity - 1));
        this.table = new Object[initialCapacity];
        this.threshold = (int) ((initialCapacity) * 0.25f);
    }

    // Runs just after a node is added and counts it; doubles the table only when overflow exceeds
    // threshold, never past 1 << 30 slots.
    public final void resize() {
        overflow++;
        if (overflow <= threshold) {
            return;
        }
        Object[] a = this.table;
        final int oldCapacity = a.length;
        if (oldCapacity >= (1 << 30)) {
            return;
        } else {
            final int newCapacity = oldCapacity << 1;
            final int newMask = newCapacity - 1;
            Object[] b = new Object[newCapacity];
            KeySpec<E, K> keyHandler = this.keyFunction;
            int loc;
            int overflow = 0;
            for (int j = 0; j < oldCapacity; ++j) {
                Object t = a[j];
                if (t == null) {
                    continue;
                } else if (t.getClass() == Node.class) {
                    // split the chain between bucket j and bucket j + oldCapacity;
                    // a chain always ends in a plain element instead of a node
                    Object last;
                    Node head = (Node) t;
                    Node lo = null, hi = null, loPrev = null, hiPrev = null;
                    // Cached key hashes split the nodes between slots j and j + oldCapacity in
                    // their old order without calling keyFunction.
                    do {
                        loc = head.hash & newMask;
                        if (loc == j) {
                            if (lo == null) {
                                b[j] = head;
                                loPrev = lo;
                                lo = head;
                            } else {
                                loPrev = lo;
                                lo.next = head;
                                lo = head;
                            }
                        } else {
                            if (hi == null) {
                                b[j + oldCapacity] = head;
                                hiPrev = hi;
                                hi = head;
                            } else {
                                hiPrev = hi;
                                hi.next = head;
                                hi = head;
                            }
                        }
                        ++overflow;
                    } while ((last = head.next).getClass() == Node.class && ((head = (Node) last) != null));
                    // Only the bare tail lacks a cached hash.
                    loc = keyHandler.keyFunction.apply((E) last).hashCode() & newMask;
                    if (loc == j) {
                        if (lo == null) {
                            b[j] = last;
                        } else {
                            lo.next = last;
                        }
                        // The chain the tail did not join lacks a bare end, so its last node is
                        // swapped for its element and uncounted; a lone node becomes a bare
                        // element.
                        if (hi != null) {
                            if (hiPrev == null) {
                                b[j + oldCapacity] = hi.value;
                            } else {
                                hiPrev.next = hi.value;
                            }
                            --overflow;
                        }
                    } else {
                        if (hi == null) {
                            b[j + oldCapacity] = last;
                        } else {
                            hi.next = last;
                        }
                        if (lo != null) {
                            if (loPrev == null) {
                                b[j] = lo.value;
                            } else {
                                loPrev.next = lo.value;
                            }
                            --overflow;
                        }
                    }
                } else {
                    b[keyHandler.keyFunction.apply((E) t).hashCode() & newMask] = t;
                }
            }
            this.table = b;
            this.overflow = overflow;
            this.threshold = (int) ((newCapacity) * 0.25f);
        }
    }

    // Returns the element in the lowest occupied slot, the head of its chain if any; the scan
    // costs table length, not size, and an empty set throws NoSuchElementException.
    public final E first() {
        Object[] a = this.table;
        for (Object o : a) {
            if (o != null) {
                return o.getClass() == Node.class ? (E) ((Node) o).value : (E) o;
            }
        }
        throw new NoSuchElementException();
    }

    public final E get(K key) {
        Object[] table = this.table;
        // key must be non-null and hash like the keys keyFunction produces, or the lookup lands in
        // the wrong slot.
        int hash = key.hashCode();
        Object t = table[hash & (table.length - 1)];
        if (t == null) {
            return null;
        } else if (t.getClass() == Node.class) {
            Node node = (Node) t;
            KeySpec<E, K> keyHandler = this.keyFunction;
            while (true) {
                // The cached hash is tested first so keyFunction and equals run only on likely
                // matches; the bare tail after the loop is checked by equals alone.
                if (node.hash == hash && keyHandler.keyFunction.apply((E) node.value).equals(key)) {
                    return (E) node.value;
                }
                t = node.next;
                if (t.getClass() != Node.class) {
                    break;
                }
                node = (Node) t;
            }
            return keyHandler.keyFunction.apply((E) t).equals(key) ? (E) t : null;
        } else {
            return keyFunction.keyFunction.apply((E) t).equals(key) ? (E) t : null;
        }
    }

    // An element whose key equals a stored one replaces it without changing size; only a new key
    // raises size, and resize runs only when a node is made.
    public final void put(Object value) {
        Object[] table = this.table;
        KeySpec<E, K> keyHandler = this.keyFunction;
        K key = keyHandler.keyFunction.apply((E) value);
        int hash = key.hashCode();
        int idx = hash & (table.length - 1);
        Object t = table[idx];
        if (t == null) {
            table[idx] = value;
            this.size++;
            return;
        } else {
            Function<? super E, ? extends K> fun = keyHandler.keyFunction;
            if (t.getClass() == Node.class) {
                Node node = (Node) t;
                do {
                    if (node.hash == hash && fun.apply((E) node.value).equals(key)) {
                        node.value = value;
                        return;
                    }
                    t = node.next;
                    if (t.getClass() != Node.class) {
                        K pointKey = fun.apply((E) t);
                        if (pointKey.equals(key)) {
                            node.next = value;
                        } else {
                            // New key at the chain's end: the old bare tail is wrapped in a Node
                            // and the new element becomes the tail.
                            node.next = new Node(t, pointKey.hashCode(), value);
                            this.size++;
                            this.resize();
                        }
                        return;
                    }
                    node = (Node) t;
                } while (node != null);
            } else {
                K pointHash = fun.apply((E) t);
                if (pointHash.equals(key)) {
                    table[idx] = value;
                } else {
                    // Second element in the slot: the bare occupant becomes its first node.
                    table[idx] = new Node(t, pointHash.hashCode(), value);
                    this.size++;
                    this.resize();
                }
            }
        }
    }

    // o is used as a key: it is hashed directly and compared by equals with each element's key.
    // Each successful branch calls shrink, which decrements size; with no match nothing changes.
    public final void remove(Object o) {
        Object[] table = this.table;
        int hash = o.hashCode();
        int idx = hash & (table.length - 1);
        Object t = table[idx];
        if (t == null) {
            return;
        } else {
            KeySpec<E, K> keyHandler = this.keyFunction;
            if (t.getClass() == Node.class) {
                Node node = (Node) t;
                if (node.hash == hash && keyHandler.keyFunction.apply((E) node.value).equals(o)) {
                    // The head node matched, so the slot moves on to its next, a node or the bare
                    // tail.
                    table[idx] = node.next;
                    --overflow;
                    this.shrink();
                } else {
                    t = node.next;
                    if (t.getClass() == Node.class) {
                        do {
                            Node lastNode = (Node) t;
                            if (lastNode.hash == hash && keyHandler.keyFunction.apply((E) lastNode.value).equals(o)) {
                                node.next = lastNode.next;
                                --overflow;
                                this.shrink();
                                break;
                            }
                            t = lastNode.next;
                            if (t.getClass() != Node.class) {
                                if (keyHandler.keyFunction.apply((E) t).equals(o)) {
                                    // The bare tail matched: the node before it collapses into its
                                    // element, ending the chain there.
                                    node.next = lastNode.value;
                                    --overflow;
                                    this.shrink();
                                }
                                break;
                            }
                            node = lastNode;
                        } while (node != null);
                    } else if (keyHandler.keyFunction.apply((E) t).equals(o)) {
                        // Head node followed by a matching bare tail: the slot reverts to the
                        // head's element alone.
                        table[idx] = node.value;
                        --overflow;
                        this.shrink();
                    }
                }
            } else if (keyHandler.keyFunction.apply((E) t).equals(o)) {
                table[idx] = null;
                this.shrink();
            }
        }
    }

    // Example with minCapacity 16: 64 slots and threshold 16 shrink to 32 slots and threshold 8
    // once a removal leaves size 15.
    public final void shrink() {
        size--;
        if (size < threshold) {
            Object[] oa = this.table;
            int oldCapacity = oa.length;
            KeySpec<E, K> handler = this.keyFunction;
            if (oldCapacity <= handler.minCapacity) {
                return;
            }
            int newCapacity = oldCapacity >> 1;
            Object[] na = new Object[newCapacity];
            int overflow = this.overflow;
            // Lower-half slots stay; upper slot i merges into i - newCapacity, the only slot its
            // keys map to with one hash bit fewer.
            System.arraycopy(oa, 0, na, 0, newCapacity);
            for (int i = newCapacity; i < oldCapacity; i++) {
                Object o = oa[i];
                if (o != null) {
                    Object t = na[i - newCapacity];
                    if (t == null) {
                        na[i - newCapacity] = o;
                    } else {
                        Function<? super E, ? extends K> function = handler.keyFunction;
                        if (t.getClass() == Node.class) {
                            Object n;
                            Node lastNode = (Node) t;
                            // Walk to the chain's last node and wrap its bare tail in a Node
                            // pointing at the moved content; each merge adds one node.
                            while ((n = lastNode.next).getClass() == Node.class) {
                                lastNode = (Node) n;
                            }
                            lastNode.next = new Node(n, function.apply((E) n).hashCode(), o);
                        } else {
                            na[i - newCapacity] = new Node(t, function.apply((E) t).hashCode(), o);
                        }
                        ++overflow;
                    }
                }
            }
            this.table = na;
            this.overflow = overflow;
            this.threshold = (int) ((newCapacity) * 0.25f);
        }
    }
}
