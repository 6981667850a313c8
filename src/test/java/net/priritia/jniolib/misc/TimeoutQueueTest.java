/*
 * Exercises TimeoutQueue. poll(t) yields the oldest entry only once it has been queued at least t
 * ms, and null otherwise. The node that enqueue returns can move its entry to the tail or remove
 * it. The helper drain uses timeout 0 to empty the queue in order.
 */
package net.priritia.jniolib.misc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeoutQueueTest
{
	private final TimeoutQueue<String> queue = new TimeoutQueue<String>();

	private List<String> drain()
	{
		List<String> out = new ArrayList<>();
		// With timeout 0 every entry is due, so this yields all entries oldest first until poll
		// returns null.
		for (String s = queue.poll(0); s != null; s = queue.poll(0))
		{
			out.add(s);
		}
		return out;
	}

	@Test
	public void pollWaitsForTheTimeoutThenGivesTheOldest() throws InterruptedException
	{
		queue.enqueue("a");
		queue.enqueue("b");
		// Entries just enqueued are not 60000 ms old, so null comes back and both stay queued.
		assertNull(queue.poll(60000));
		Thread.sleep(20);
		assertEquals("a", queue.poll(10));
		assertEquals(asList("b"), drain());
		// nextTimeout gives -1 once the queue is empty.
		assertEquals(-1, queue.nextTimeout());
	}

	@Test
	public void requeueAndRemoveKeepTheOthersInOrder()
	{
		TimeoutQueue.JNioTimeoutQueueNode<String> a = queue.enqueue("a");
		TimeoutQueue.JNioTimeoutQueueNode<String> b = queue.enqueue("b");
		queue.enqueue("c");
		TimeoutQueue.JNioTimeoutQueueNode<String> d = queue.enqueue("d");
		queue.enqueue("e");
		a.requeue();
		// b c d e a: the head, a middle and then the tail entry go.
		b.remove();
		d.remove();
		queue.enqueue("f").remove();
		// Removing b, d and the new tail f from b c d e a leaves c e a.
		assertEquals(asList("c", "e", "a"), drain());
	}

	@Test
	public void removeAfterPollChangesNothing()
	{
		TimeoutQueue.JNioTimeoutQueueNode<String> a = queue.enqueue("a");
		queue.enqueue("b");
		assertEquals(asList("a", "b"), drain());
		// Removing a node that poll has already handed out leaves the empty queue as it is.
		a.remove();
		assertNull(queue.poll(0));
		assertEquals(-1, queue.nextTimeout());
	}
}
