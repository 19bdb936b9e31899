/*
 * Intrusive doubly linked list: elements extend Link and carry their own next and prev, while
 * Chain holds only head and tail.
 */
package app.collect;

public class Chain<N extends Chain.Link<N>> {

    public N head;
    public N tail;

    public abstract static class Link<N extends Link<N>> {
        public N next;
        public N prev;
    }

    public final void append(N link) {
        N n = this.tail;
        if (n == null) {
            this.tail = link;
            this.head = link;
        } else {
            n.next = link;
            link.prev = n;
            this.tail = link;
        }
    }

    /**
     * Rewires the neighbours, or head and tail when the link sits at an end; the removed link
     * keeps its own pointers.
     */
    public final void unlink(N link) {
        N n = link.prev;
        N nxt = link.next;
        if (n == null) {
            this.head = nxt;
        } else {
            n.next = nxt;
        }
        if (nxt == null) {
            this.tail = n;
        } else {
            nxt.prev = n;
        }
    }

    public final boolean isEmpty() {
        return this.head == null;
    }
}
