/*
 * Holds entries in arrival order, stamps each with System.nanoTime when it is enqueued, and lets
 * poll take the oldest entry only once it has waited at least a given number of milliseconds. head
 * is the oldest end and tail the newest; next links point toward older nodes and prior links
 * toward newer ones. The node returned by enqueue lets a caller unlink its entry or requeue it,
 * which restamps it and moves it to the newest end. No synchronization is used.
 */
package net.priritia.jniolib.misc;

public class TimeoutQueue<E> {

    private static final long MILLI_TO_NANO = 1000000L;

    public static class JNioTimeoutQueueNode<E> {

        private final TimeoutQueue<E> parent;
        private JNioTimeoutQueueNode<E> prior;
        private JNioTimeoutQueueNode<E> next;
        private final E data;
        private long enqueueTime;

        private JNioTimeoutQueueNode(TimeoutQueue<E> parent, E data) {
            assert (parent != null);

            this.parent = parent;
            this.data = data;
        }

        public void requeue() {
            remove();

            parent.doEnqueue(this);
        }

        public void remove() {

            // An unlinked node has both links null and is not the head. A single-entry queue's
            // node also has null links, so checking head is what tells the two apart, and removing
            // a node twice does nothing.
            if (next == null && prior == null && parent.head != this) {
                return;
            }

            // A null next means this node is the oldest, so head moves to the newer neighbour.
            if (next == null) {
                parent.head = prior;
            } else {
                next.prior = prior;
            }

            // A null prior means this node is the newest, so tail moves to the older neighbour.
            if (prior == null) {
                parent.tail = next;
            } else {
                prior.next = next;
            }

            prior = null;
            next = null;
        }

        public E get() {
            return data;
        }
    }
    private JNioTimeoutQueueNode<E> head = null;
    private JNioTimeoutQueueNode<E> tail = null;

    public JNioTimeoutQueueNode<E> enqueue(E data) {

        JNioTimeoutQueueNode<E> node = new JNioTimeoutQueueNode<E>(this, data);
        doEnqueue(node);

        return node;
    }

    private void doEnqueue(JNioTimeoutQueueNode<E> node) {

        assert (node != null);
        assert (node.parent == this);
        assert (node.next == null);
        assert (node.prior == null);

        // nanoTime is monotonic, so wall-clock changes do not affect ages.
        node.enqueueTime = System.nanoTime();

        if (tail == null) {
            tail = node;
            head = node;
        } else {
            tail.prior = node;
            node.next = tail;
            tail = node;
        }
    }

    public E poll(long timeout) {

        // For example, a timeout of 500 needs an age of 500,000,000 ns, so a head enqueued 600 ms
        // ago is returned and one enqueued 400 ms ago is not. Comparing the difference of two
        // nanoTime values stays correct across numeric wraparound.
        if (head != null && (System.nanoTime() - head.enqueueTime) >= (timeout * MILLI_TO_NANO)) {
            JNioTimeoutQueueNode<E> node = head;
            if (node.prior != null) {
                node.prior.next = null;
            }
            head = node.prior;
            node.prior = null;
            // the queue is now empty
            if (head == null) {
                tail = null;
            }

            return node.data;
        }

        return null;
    }

    public long nextTimeout() {
        if (head == null) {
            return -1;
        } else {
            // This is how many whole milliseconds the oldest entry has waited, for example 2 for
            // 2,500,000 ns, or -1 when the queue is empty. Math.max keeps the result from going
            // below zero.
            long delta = (System.nanoTime() - head.enqueueTime) / MILLI_TO_NANO;
            return Math.max(delta, 0);
        }
    }
}
