/*
 * Stores one value behind a read/write lock. acquireData locks the read side and returns with it
 * held, so each call needs a matching releaseData on the same thread; setData blocks until all
 * readers have released.
 */
package com.lorrivel.x509.rest.common.impl.util;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataStorage<V> {

    private Object data = null;

    private ReadWriteLock lock = new ReentrantReadWriteLock();

    @SuppressWarnings("unchecked")
    public V acquireData() {

        lock.readLock().lock();

        return  (V)data;
    }

    public void releaseData() {
        lock.readLock().unlock();
    }

    public void setData(V aData) {
        lock.writeLock().lock();
        try {
            this.data = aData;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
