package net.priritia.jniolib.misc;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a class for dispatching events sequentially for multiple sources.
 *
 * When an event is dispatched, it is immediately queued for processing.
 * The processing of events is handled transparently.
 * 
 * If another event occurs before the previous event is completely
 * processed, that event will be queued for processing.
 * 
 * All events from one source will be processed in order, but events
 * from different sources may or may not be processed in order.
 * 
 * The user of the class can let the the class handle the queue
 * processing.  However, if the user wants a special execution
 * aspect (such as multi-threading), the user can specify their
 * own Executor.
 * 
 * @param <S>
 * Specified type is a token used for registering event processing.
 * 
 * @param <E>
 * Specified type is the actual event that has occurred.
 */
public class SerializedSourceEventDispatcher<S, E> {

    /**
     * One instance per registered source. Its lock keeps at most one event of that source in the
     * handler at a time.
     */
    private class EventQueue implements Runnable {

        private final Executor exec;
        private final ConcurrentLinkedQueue<E> eventQueue;
        private final Lock dispatchLock;
        private final S source;

        public EventQueue(Executor exec, S src) {
            assert (src != null);
            assert (exec != null);

            eventQueue = new ConcurrentLinkedQueue<E>();
            dispatchLock = new ReentrantLock();


            this.exec = exec;
            this.source = src;
        }

        /**
         * Each event submits one task. Surplus tasks find the queue empty or the lock held and do
         * nothing.
         */
        public void add(E event) {
            eventQueue.add(event);
            exec.execute(this);
        }

        @Override
        public void run() {
            // Another thread is already dispatching this source. That thread re-checks the queue
            // after unlocking, so this event is not stranded.
            if (!dispatchLock.tryLock()) {
                return;
            }

            try {
                // Each task handles at most one event, so on a shared executor other sources'
                // tasks can run in between.
                E event = eventQueue.poll();
                if (event != null) {
                    handler.handleEvent(source, event);
                }
            } finally {
                dispatchLock.unlock();
            }

            // Checked after unlocking because an event added while the lock was held may have had
            // its task bounce off tryLock; this resubmission picks it up.
            if (!eventQueue.isEmpty()) {
                exec.execute(this);
            }
        }
    }

    private final HashMap<S, EventQueue> queueMap = new HashMap<S, EventQueue>();
    private final SerializedSourceEventHandler<S, E> handler;
    private final Executor exec;

    public SerializedSourceEventDispatcher(SerializedSourceEventHandler<S, E> handler) {
        // All sources share one worker thread, so only one event is handled at a time overall. It
        // is a daemon, so it does not keep the JVM alive.
        this(handler, Executors.newSingleThreadExecutor(run -> {
            Thread t = new Thread(run);
            t.setDaemon(true);
            return t;
        }));
    }

    public SerializedSourceEventDispatcher(SerializedSourceEventHandler<S, E> handler, Executor exec) {
        if (handler == null) {
            throw new NullPointerException("Handler was null.");
        }
        if (exec == null) {
            throw new NullPointerException("Executor was null.");
        }

        this.handler = handler;
        this.exec = exec;
    }

    public void register(S source) {
        if (queueMap.putIfAbsent(source, new EventQueue(exec, source)) != null) {
            throw new IllegalStateException("Attempted to register already-registered Source.");
        }
    }

    public void dispatch(S source, E event) {
        EventQueue queue = queueMap.get(source);
        if (queue == null) {
            throw new IllegalStateException("Attempted to dispatch to non-registered Source.");
        }

        queue.add(event);
    }

    /**
     * Tasks already submitted still hold the queue, so its pending events may be handled after
     * unregistering.
     */
    public void unregister(S source) {
        if (queueMap.remove(source) == null) {
            throw new IllegalStateException("Attempted to unregister non-registered Source.");
        }
    }
}
