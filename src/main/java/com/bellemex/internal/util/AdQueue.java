package com.bellemex.internal.util;

import com.bellemex.AdInfo;

import java.util.LinkedList;

/**
 * The ads fetched ahead of time, first in first out, at most getMaxQueueSize() of them. The
 * prefetch and run tasks and the UI thread all use it, so every method holds the queue's lock.
 */
public class AdQueue {

    /**
     * One ad fetched ahead: a prefetch fills the queue, the next run empties it.
     */
    public static final int DEFAULT_QUEUE_SIZE = 1;

    private final LinkedList<AdInfo> ads = new LinkedList<AdInfo>();
    /**
     * Can fall below ads.size() after setQueueSize shrinks it. Because isFull uses >=, such a
     * queue stays full until enough ads are polled.
     */
    private int maxQueueSize = DEFAULT_QUEUE_SIZE;

    public synchronized boolean isEmpty() {
        return ads.isEmpty();
    }

    public synchronized boolean isFull() {
        return ads.size() >= maxQueueSize;
    }

    /**
     * @return the oldest ad, left in the queue; null if the queue is empty.
     */
    public synchronized AdInfo element() {
        return ads.peek();
    }

    /**
     * @return the oldest ad, removed from the queue; null if the queue is empty.
     */
    public synchronized AdInfo poll() {
        return ads.poll();
    }

    /**
     * Adds the ad at the end of the queue.
     * 
     * @return false, and the queue is left as it was, if the ad is null or the queue is full.
     */
    public synchronized boolean add(AdInfo adInfo) {
        // isFull runs under the same lock (synchronized is re-entrant), so the check and the add
        // cannot be split by another thread.
        if (adInfo == null || isFull()) {
            return false;
        }
        return ads.add(adInfo);
    }

    public synchronized void clear() {
        ads.clear();
    }

    public synchronized int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Ads already queued stay even if there are more of them than the new size.
     * 
     * @return false, and the size is left as it was, if the size is less than 1.
     */
    public synchronized boolean setQueueSize(int queueSize) {
        if (queueSize < 1) {
            return false;
        }
        maxQueueSize = queueSize;
        return true;
    }

    /**
     * @return a copy of the queued ads, oldest first.
     */
    public synchronized AdInfo[] getAdQueue() {
        // Sized to the list, so toArray fills and returns this array.
        return ads.toArray(new AdInfo[ads.size()]);
    }
}
