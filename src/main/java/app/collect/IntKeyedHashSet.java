/*
 * Hash set that identifies each element only by the int its hash function returns, so elements
 * with equal ints count as one entry. Each slot of the power-of-two table holds null, a bare
 * element, or a chain of Node objects whose last next is a bare element rather than null. putOrGet
 * adds and calls resize, which doubles the table once nodes outnumber a quarter of the slots;
 * remove calls shrink, which decrements size and halves the table once size falls below that
 * quarter.
 */
package app.collect;

import java.util.Arrays;
import java.util.function.ToIntFunction;

@SuppressWarnings({"unchecked"})
public final class IntKeyedHashSet<E> {

    // The hash function and starting table size; the size is rounded up to a power of two for the
    // table, and shrink stops halving once the table is no larger than it.
    public static final class IntKeySpec<E> {
        public final ToIntFunction<? super E> hashFunction;
        public final int initialCapacity;

        public IntKeySpec(ToIntFunction<? super E> hashFunction) {
            this(hashFunction, 16);
        }

        public IntKeySpec(ToIntFunction<? super E> hashFunction, int initialCapacity) {
            this.hashFunction = hashFunction;
            this.initialCapacity = initialCapacity;
        }
    }

    // value is one element, hash caches that element's int so resize need not call the function
    // again, and next is another Node or the chain's bare tail.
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
    // Count of Node objects in the table, that is, elements beyond the first in their slot.
    public int overflow;
    // A quarter of the table length, the limit for overflow when growing and for size when
    // shrinking; 16 slots give 4.
    public int threshold;
    public final IntKeySpec<E> keyFunction;
    public Object[] table;

    public IntKeyedHashSet(IntKeySpec<E> keySpec) {
        this.keyFunction = keySpec;
        // Rounds up to a power of two: 16 stays 16 (15 has 28 leading zeros, 1 << 4), 17 becomes
        // 32, 1 stays 1.
        final int initialCapacity = 1 << (32 - Integer.numberOfLeadingZeros(keySpec.initialCapacity - 1));
        this.table = new Object[initialCapacity];
        this.threshold = (int) ((initialCapacity) * 0.25f);
    }

    // Called right after a Node is created, so it first counts it; the table doubles only when
    // overflow passes threshold, and stops growing at 1 << 30 slots.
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
            IntKeySpec<E> keyHandler = this.keyFunction;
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
                    // One more hash bit sends each node, by its cached hash, to the low chain in
                    // slot j or the high chain in slot j + oldCapacity, keeping their order;
                    // loPrev and hiPrev trail each chain's tail by one.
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
                    // The bare tail has no cached hash, so the function places it.
                    loc = keyHandler.hashFunction.applyAsInt((E) last) & newMask;
                    if (loc == j) {
                        if (lo == null) {
                            b[j] = last;
                        } else {
                            lo.next = last;
                        }
                        // The high chain lacks a bare end, so its last node is replaced by its
                        // element and uncounted. Example, 4 to 8 slots, slot 1 holding Node(1) →
                        // Node(5) → element(9): slot 1 becomes Node(1) → element(9), slot 5 the
                        // bare element with hash 5, and overflow ends at 1.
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
                        // Mirror case: the low chain's last node collapses into its element.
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
                    b[keyHandler.hashFunction.applyAsInt((E) t) & newMask] = t;
                }
            }
            this.table = b;
            this.overflow = overflow;
            this.threshold = (int) ((newCapacity) * 0.25f);
        }
    }

    // Does nothing when the set is already empty. It reuses the array when its length equals
    // initialCapacity rounded up to a power of two and allocates a new one otherwise.
    public final void clear() {
        if (this.size > 0) {
            int len = this.table.length;
            final int cap = 1 << (32 - Integer.numberOfLeadingZeros(this.keyFunction.initialCapacity - 1));
            if (len == cap) {
                Arrays.fill(table, null);
            } else {
                this.table = new Object[cap];
            }
            this.size = 0;
            this.overflow = 0;
            this.threshold = (int) (cap * 0.25f);
        }
    }

    /**
     * Inserts entry if it is not existed.
     *
     * @param point    to insert
     * @param override whether to replace the existed.
     * @return if success, return null, otherwise return the existed.
     */
    public final E putOrGet(E point, boolean override) {
        Object[] table = this.table;
        IntKeySpec<E> keyHandler = this.keyFunction;
        int hash = keyHandler.hashFunction.applyAsInt(point);
        int idx = hash & (table.length - 1);
        Object t = table[idx];
        // An empty slot takes the element bare; no node is made, so resize is skipped.
        if (t == null) {
            table[idx] = point;
            this.size++;
        } else {
            ToIntFunction<? super E> fun = keyHandler.hashFunction;
            if (t.getClass() == Node.class) {
                Node node = (Node) t;
                do {
                    // A match on the cached hash; with override the element is swapped in place,
                    // size is unchanged, and the old element is returned either way.
                    if (node.hash == hash) {
                        Object value = node.value;
                        if (override)
                            node.value = point;
                        return (E) value;
                    }
                    t = node.next;
                    // At the bare tail: it is either the match or gets wrapped in a new Node,
                    // making the new element the bare tail.
                    if (t.getClass() != Node.class) {
                        int pointHash = fun.applyAsInt((E) t);
                        if (pointHash == hash) {
                            if (override)
                                node.next = point;
                            return (E) t;
                        } else {
                            node.next = new Node(t, pointHash, point);
                        }
                        this.size++;
                        this.resize();
                        return null;
                    }
                    node = (Node) t;
                } while (node != null);
            } else {
                int pointHash = fun.applyAsInt((E) t);
                if (pointHash == hash) {
                    if (override)
                        table[idx] = point;
                    return (E) t;
                } else {
                    // Second element in the slot: the bare occupant becomes the slot's first node.
                    table[idx] = new Node(t, pointHash, point);
                }
                this.size++;
                this.resize();
            }
        }
        return null;
    }

    /**
     * removes entry directly.
     *
     * @param hash of the entry to remove
     * @return existed instance or null.
     */
    public final E remove(int hash) {
        Object[] table = this.table;
        int idx = hash & (table.length - 1);
        Object t = table[idx];
        if (t == null) {
            return null;
        } else {
            IntKeySpec<E> keyHandler = this.keyFunction;
            if (t.getClass() == Node.class) {
                Node node = (Node) t;
                // Matching head node: the slot takes its next, which is the rest of the chain or
                // the bare tail.
                if (node.hash == hash) {
                    table[idx] = node.next;
                    --overflow;
                    // shrink also decrements size, so each successful branch calls it exactly
                    // once.
                    this.shrink();
                    return (E) node.value;
                } else {
                    t = node.next;
                    if (t.getClass() == Node.class) {
                        do {
                            Node lastNode = (Node) t;
                            if (lastNode.hash == hash) {
                                node.next = lastNode.next;
                                --overflow;
                                this.shrink();
                                return (E) lastNode.value;
                            }
                            t = lastNode.next;
                            if (t.getClass() != Node.class) {
                                // Matching bare tail: the node before it collapses into its
                                // element. For Node(A) → Node(B) → C, removing C's hash leaves
                                // Node(A) → B.
                                if (keyHandler.hashFunction.applyAsInt((E) t) == hash) {
                                    node.next = lastNode.value;
                                    --overflow;
                                    this.shrink();
                                    return (E) t;
                                }
                                break;
                            }
                            node = lastNode;
                        } while (node != null);
                    } else if (keyHandler.hashFunction.applyAsInt((E) t) == hash) {
                        // Head node followed by a matching bare tail: the slot reverts to the
                        // head's element alone.
                        table[idx] = node.value;
                        --overflow;
                        this.shrink();
                        return (E) t;
                    }
                }
            } else if (keyHandler.hashFunction.applyAsInt((E) t) == hash) {
                // A bare element is not a node, so overflow is unchanged.
                table[idx] = null;
                this.shrink();
                return (E) t;
            }
        }
        return null;
    }

    // Example: 32 slots and threshold 8; a removal leaving size 7 halves the table to 16 slots
    // with threshold 4, unless initialCapacity is 32 or more.
    public final void shrink() {
        size--;
        if (size < threshold) {
            Object[] oa = this.table;
            int oldCapacity = oa.length;
            IntKeySpec<E> handler = this.keyFunction;
            if (oldCapacity <= handler.initialCapacity) {
                return;
            }
            int newCapacity = oldCapacity >> 1;
            Object[] na = new Object[newCapacity];
            int overflow = this.overflow;
            // Lower-half slots stay put; upper slot i folds into i - newCapacity, where its hashes
            // land with one hash bit fewer.
            System.arraycopy(oa, 0, na, 0, newCapacity);
            for (int i = newCapacity; i < oldCapacity; i++) {
                Object o = oa[i];
                if (o != null) {
                    Object t = na[i - newCapacity];
                    if (t == null) {
                        na[i - newCapacity] = o;
                    } else {
                        ToIntFunction<? super E> function = handler.hashFunction;
                        if (t.getClass() == Node.class) {
                            Object n;
                            Node lastNode = (Node) t;
                            while ((n = lastNode.next).getClass() == Node.class) {
                                lastNode = (Node) n;
                            }
                            // Merging into a chain: its bare tail is wrapped in a Node so the
                            // moved content, bare or a whole chain, hangs after it; each merge
                            // adds one node.
                            lastNode.next = new Node(n, function.applyAsInt((E) n), o);
                        } else {
                            na[i - newCapacity] = new Node(t, function.applyAsInt((E) t), o);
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
