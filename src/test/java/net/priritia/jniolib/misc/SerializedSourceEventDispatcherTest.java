/*
 * Checks that SerializedSourceEventDispatcher hands each registered source's events to the handler
 * in dispatch order and never runs two events of one source at once, while the sources share a
 * four-thread pool. It also checks that misuse of register, dispatch and unregister throws
 * IllegalStateException. The handler flags overlap through a per-source busy flag, appends each
 * event to a per-source list and counts down a latch.
 */
package net.priritia.jniolib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

public class SerializedSourceEventDispatcherTest
{
	private static final int SOURCES = 4, EVENTS = 300;

	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final ConcurrentHashMap<String, List<Integer>> handled = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, AtomicBoolean> busy = new ConcurrentHashMap<>();
	private final AtomicBoolean overlapped = new AtomicBoolean(false);
	/**
	 * One count per handled event: SOURCES * EVENTS = 4 * 300 = 1200.
	 */
	private final CountDownLatch done = new CountDownLatch(SOURCES * EVENTS);

	private final SerializedSourceEventDispatcher<String, Integer> dispatcher = new SerializedSourceEventDispatcher<String, Integer>(
		(source, event) ->
		{
			// compareAndSet fails only when another event of the same source has set the flag and
			// not yet cleared it, which is an overlap.
			if (!busy.get(source).compareAndSet(false, true))
			{
				overlapped.set(true);
			}
			// Plain list: a second event of one source at once would be a fault anyway.
			handled.get(source).add(event);
			// Yielding while the flag is set widens the window in which a concurrent event of the
			// same source would be caught.
			Thread.yield();
			busy.get(source).set(false);
			done.countDown();
		}, pool);

	@After
	public void stop()
	{
		// shutdownNow stops the pool threads so they do not outlive the test.
		pool.shutdownNow();
	}

	@Test
	public void eachSourceInOrderAndOneAtATime() throws InterruptedException
	{
		List<Integer> expected = new ArrayList<>();
		for (int s = 0; s < SOURCES; ++s)
		{
			// The maps are filled before register and any dispatch, because the handler calls
			// busy.get and handled.get on the source without a null check.
			handled.put("s" + s, new ArrayList<Integer>());
			busy.put("s" + s, new AtomicBoolean(false));
			dispatcher.register("s" + s);
		}
		// Events go out interleaved: 0 to s0..s3, then 1 to s0..s3, and so on, so sources run side
		// by side while each must keep 0..299 in order.
		for (int e = 0; e < EVENTS; ++e)
		{
			expected.add(e);
			for (int s = 0; s < SOURCES; ++s)
			{
				dispatcher.dispatch("s" + s, e);
			}
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		for (int s = 0; s < SOURCES; ++s)
		{
			assertEquals(expected, handled.get("s" + s));
		}
		assertEquals(false, overlapped.get());
	}

	@Test
	public void misuseThrowsIllegalState()
	{
		dispatcher.register("a");
		// The three misuses are registering a source twice, dispatching to an unregistered source
		// and unregistering one; each must throw.
		Runnable[] misuses = { () -> dispatcher.register("a"), () -> dispatcher.dispatch("b", 1), () -> dispatcher.unregister("b") };
		for (Runnable misuse : misuses)
		{
			try
			{
				misuse.run();
				fail("no IllegalStateException");
			}
			catch (IllegalStateException expected)
			{
			}
		}
	}
}
