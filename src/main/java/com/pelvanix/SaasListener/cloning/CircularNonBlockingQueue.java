/*
 * Holds at most capacity entries in an ArrayDeque, with every operation under one ReentrantLock.
 * add evicts the head when the queue is full and signals notEmpty, so a thread parked in take
 * wakes and removes the head. Entries therefore leave in the order they were added, minus any that
 * were overwritten.
 */
package com.pelvanix.SaasListener.cloning;

import java.util.ArrayDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded queue for the cloning writer. add never blocks: when the queue is full the oldest entry
 * is dropped to make room. take blocks until an entry is available.
 */
public class CircularNonBlockingQueue<E> {

    private final int capacity;
    private final ArrayDeque<E> entries;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    public CircularNonBlockingQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        // The deque is presized to capacity, and add keeps it from ever holding more, so it should
        // not need to grow.
        this.entries = new ArrayDeque<>(capacity);
    }

    public void add(E entry) {
        if (entry == null) {
            throw new NullPointerException("entry");
        }
        lock.lock();
        try {
            // For example, with capacity 2 holding x and y, adding z drops x, and take then
            // returns y and then z.
            if (entries.size() == capacity) {
                entries.pollFirst();
            }
            entries.addLast(entry);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public E take() throws InterruptedException {
        // lockInterruptibly lets an interrupt end the call even while it waits for the lock, not
        // only while it is in await.
        lock.lockInterruptibly();
        try {
            // A loop rather than an if, because await can return spuriously, or after another
            // taker has already emptied the queue.
            while (entries.isEmpty()) {
                notEmpty.await();
            }
            return entries.pollFirst();
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return entries.size();
        } finally {
            lock.unlock();
        }
    }
}
