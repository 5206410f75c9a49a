/*
 * Checks AdQueue as a bounded first-in, first-out store of ads. The tests cover the order kept, a
 * full queue refusing ads, the size limit rules, and adds from eight threads at once never
 * exceeding the limit.
 */
package com.bellemex.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bellemex.AdInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdQueueTest {

	/**
	 * Builds a minimal ad whose reply JSON carries only status, id and markup.
	 */
	private static AdInfo ad(String id) throws Exception {
		return new AdInfo("{\"status\":\"ok\",\"adId\":\"" + id + "\",\"code\":\"<div></div>\"}");
	}

	@Test
	public void adsComeOutInTheOrderTheyWentIn() throws Exception {
		AdQueue queue = new AdQueue();
		assertTrue(queue.setQueueSize(3));
		AdInfo a = ad("a"), b = ad("b"), c = ad("c");
		queue.add(a);
		queue.add(b);
		queue.add(c);
		assertArrayEquals(new AdInfo[] { a, b, c }, queue.getAdQueue());
		assertSame(a, queue.element());
		assertSame(a, queue.poll());
		assertSame(b, queue.poll());
		// Two polls free a slot, so the new ad is accepted and comes out last.
		assertTrue(queue.add(ad("d")));
		assertSame(c, queue.poll());
		assertEquals("d", queue.poll().getAdId());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void aFullQueueRefusesAdsAndKeepsItsOwn() throws Exception {
		AdQueue queue = new AdQueue();
		queue.setQueueSize(2);
		AdInfo a = ad("a"), b = ad("b");
		queue.add(a);
		queue.add(b);
		assertFalse(queue.add(ad("c")));
		assertFalse(queue.add(null));
		assertArrayEquals(new AdInfo[] { a, b }, queue.getAdQueue());

		// A size of zero is refused and the old limit of two stays. A limit below the current
		// count is accepted; the queue then counts as full but drops none of the ads it holds.
		assertFalse(queue.setQueueSize(0));
		assertEquals(2, queue.getMaxQueueSize());
		assertTrue(queue.setQueueSize(1));
		assertTrue(queue.isFull());
		assertEquals(2, queue.getAdQueue().length);

		queue.clear();
		assertTrue(queue.isEmpty());
		assertNull(queue.element());
	}

	@Test
	public void concurrentAddsNeverOverfillTheQueue() throws Exception {
		final AdQueue queue = new AdQueue();
		queue.setQueueSize(50);
		final AdInfo ad = ad("x");
		final CountDownLatch start = new CountDownLatch(1);
		// Each thread counts its accepted adds in its own slot, so the counters need no locking.
		final int[] added = new int[8];
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < added.length; t++) {
			final int index = t;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						start.await();
					} catch (InterruptedException e) {
						return;
					}
					for (int i = 0; i < 20; i++) {
						if (queue.add(ad)) {
							added[index]++;
						}
					}
				}
			});
			thread.start();
			threads.add(thread);
		}
		// Releases all eight threads together so their adds overlap. They try 20 adds each, 160 in
		// all, and exactly 50 must succeed.
		start.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		int total = 0;
		for (int count : added) {
			total += count;
		}
		assertEquals(50, total);
		assertEquals(50, queue.getAdQueue().length);
	}
}
