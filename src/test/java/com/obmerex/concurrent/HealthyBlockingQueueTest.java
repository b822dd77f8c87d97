/*
 * Checks the health-check lifecycle of HealthyBlockingQueue. Starting the check runs
 * healthyCheckConcurrentTask once on a separate thread, and a second start while that run is
 * active adds no run. Ending the check interrupts the running task, and a later start runs it
 * again. A subclass supplies the check and forwards every queue operation to a backport
 * LinkedBlockingQueue, so only the check lifecycle is under test.
 */
package com.obmerex.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HealthyBlockingQueueTest {

	/**
	 * Queues through a backport LinkedBlockingQueue; its check waits until interrupted.
	 */
	static class CheckedQueue extends HealthyBlockingQueue {
		final LinkedBlockingQueue queue = new LinkedBlockingQueue();
		final AtomicInteger checks = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		/**
		 * Volatile because the check thread writes this field and the test thread reads it.
		 */
		volatile Thread checker;

		protected void healthyCheckConcurrentTask() {
			checker = Thread.currentThread();
			checks.incrementAndGet();
			started.countDown();
			try {
				// A one-minute sleep keeps the check busy, so only an interrupt ends it within the
				// test's waits.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		}

		public long getDestroyTaskCount() {
			return 0;
		}

		public boolean offer(Object o) {
			return queue.offer(o);
		}

		public Object poll() {
			return queue.poll();
		}

		public Object peek() {
			return queue.peek();
		}

		public Iterator iterator() {
			return queue.iterator();
		}

		public int size() {
			return queue.size();
		}

		public void put(Object o) throws InterruptedException {
			queue.put(o);
		}

		public boolean offer(Object o, long timeout, TimeUnit unit) throws InterruptedException {
			return queue.offer(o, timeout, unit);
		}

		public Object take() throws InterruptedException {
			return queue.take();
		}

		public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
			return queue.poll(timeout, unit);
		}

		public int remainingCapacity() {
			return queue.remainingCapacity();
		}

		public int drainTo(Collection c) {
			return queue.drainTo(c);
		}

		public int drainTo(Collection c, int max) {
			return queue.drainTo(c, max);
		}
	}

	@Test
	public void checkRunsOnceOnItsOwnThreadUntilEnded() throws Exception {
		CheckedQueue queue = new CheckedQueue();
		queue.startTaskHealthyCheck();
		assertTrue(queue.started.await(5, java.util.concurrent.TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), queue.checker);
		// Starting again while the first check is still sleeping must not begin another run; the
		// count stays at 1 after a short wait.
		queue.startTaskHealthyCheck();
		Thread.sleep(100);
		assertEquals(1, queue.checks.get());

		queue.endTaskHealthyCheck();
		assertTrue(queue.interrupted.await(5, java.util.concurrent.TimeUnit.SECONDS));
		queue.startTaskHealthyCheck();
		// Polls up to 50 times at 100 ms each, about five seconds, for the restarted check to
		// raise the count to 2.
		for (int i = 0; i < 50 && queue.checks.get() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, queue.checks.get());
		// Ends the second check so its sleeping thread does not outlive the test.
		queue.endTaskHealthyCheck();
	}
}
