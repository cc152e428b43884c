package com.lorrivel.ccx509.core.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Pooled objects move between freeList and busyList. Both lists are guarded by lock, and
 * notEmptyCondition is used as the wait/notify monitor for free objects.
 */
public class ConnectionPool<T extends Closeable> implements Closeable
{
    /**
     * The function used to create a new object
     * of a controlled type.
     */
    private Supplier<T> newConnectionSupplier;
    private final int coreSize;
    private final int maxSize;
    /**
     * Locks the access to the collections containing
     * the objects of a controlled type.
     */
    private ReentrantLock lock;
    private AtomicBoolean notEmptyCondition;
    private LinkedList<T> freeList;
    private LinkedList<T> busyList;

    
    /**
     * Initializes an instance of the {@code ConnectionPool} class.
     *
     * @param coreSize
     *   The number of objects in the core pool of object instances
     *   that would be created when initializing the pool.
     * @param maxSize
     *   The maximum number of objects that can be in the pool,
     *   including the number of object currently in use.
     * @param supplier
     *   The supplier function used to create a new object of
     *   a controlled type.
     */
    public ConnectionPool(int coreSize, int maxSize, 
                          Supplier<T> supplier) 
    {
        if(coreSize <= 0) {
            throw new IllegalArgumentException(
                String.format("coreSize(%d) cannot be 0 or negative.",
                              coreSize));
        }
        // maxSize may equal coreSize, which makes a fixed-size pool that never grows past its
        // initial objects.
        if(maxSize < coreSize) {
            throw new IllegalArgumentException(
                String.format("maxSize(%d) cannot be less than coreSize(%d).",
                              maxSize, coreSize));
        }
        this.newConnectionSupplier = Objects.requireNonNull(supplier);
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.lock = new ReentrantLock();
        // This starts out true because the constructor fills freeList with coreSize objects.
        this.notEmptyCondition = new AtomicBoolean(true);
        this.freeList = new LinkedList<T>();
        this.busyList = new LinkedList<T>();
        /*
         * Prepare some connections for immediate use.
         */
        for(int index = 0; index < coreSize; ++index) {
            // These objects are created eagerly, so any exception from the supplier escapes the
            // constructor.
            T connection = createNewConnection();
            freeList.addLast(connection);
        }
    }

    /**
     * Creates a new connection using the
     * {@code newConnectionSupplier} function.
     * 
     * @return The new connection.
     */
    private T createNewConnection()
    {
        T ldap = newConnectionSupplier.get();
        return ldap;
    }

    /**
     * Obtains a connection from the pool.
     * If current number of connections in the pool
     * is less than specified maximum size, and
     * there are no free connections to reuse, then
     * a new connection is created.
     * If current number of connections reached the
     * {@code maxSize}, then the thread waits
     * until some other thread returns a connection
     * to the pool.
     * 
     * @return The connection from the pool.
     * @throws InterruptedException 
     *   If this method was called while current number
     *   of connections reached the maximum and the
     *   thread waiting for the connection was interrupted.
     */
    public T allocate() throws InterruptedException
    {
        lock.lock();
        /*
         * First, check if the pool has any availble
         * pre-created connections ready for immediate use.
         */
        if(freeList.isEmpty()) {
            // freeList is empty at this point, so the total equals the number of busy objects.
            int totalSize = freeList.size() + busyList.size();
            // The lock is released before creating an object so a slow supplier does not block
            // other threads. Two threads can therefore both pass the size check.
            lock.unlock();
            /*
             * If total number of connections is less
             * than specified maximum, then we can
             * create a new connection.
             */
            if(totalSize < maxSize) {
                T connection = createNewConnection();
                // If the supplier returns null, no slot is taken and the caller falls through to
                // wait for a returned object.
                if(null != connection) {
                    lock.lock();
                    busyList.addLast(connection);
                    lock.unlock();
                    return connection;
                }
            }
        } else {
            lock.unlock();
        }
        /*
         * We will be here if the pool is empty, or
         * if current number of connections reached
         * the maximum specified limit.
         * So, we need to wait until some other thread
         * returns a usable connection to the pool.
         */
        while(true) {
            /*
             * Block the thread until a connection
             * is ready for immediate use.
             */
            synchronized(notEmptyCondition) {
                // The loop re-checks the flag, which covers spurious wakeups and wakeups where
                // another thread already drained the list.
                while(notEmptyCondition.get() == false) {
                    notEmptyCondition.wait();
                }
            }
            lock.lock();
            try {
                // Another thread may take the freed object between the wait and acquiring the
                // lock. The finally block releases the lock before the loop retries.
                if(freeList.isEmpty()) {
                    // A slot may have been released by markAsUnusable(), so capacity is re-checked.
                    if(busyList.size() < maxSize) {
                        T created = createNewConnection();
                        if(null != created) {
                            busyList.addLast(created);
                            return created;
                        }
                    }
                    notEmptyCondition.set(false);
                    continue;
                }
                T connection = freeList.removeFirst();
                busyList.addLast(connection);
                // The flag is cleared only after the last free object is taken, so later callers
                // block until free() or markAsUnusable() sets it again.
                if(freeList.isEmpty()) { notEmptyCondition.set(false); }
                return connection;
            }
            finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * Returns the connection instance back to the pool.
     * 
     * @param connection The connection instance to return.
     */
    public void free(T connection)
    {
        Objects.requireNonNull(connection);
        
        lock.lock();
        try {
            /*
             * Remove the connection from the busy list.
             */
            boolean removed = busyList.removeFirstOccurrence(connection);
            // Only objects handed out by allocate() and not yet returned are accepted, so a double
            // free fails here.
            if(!removed) {
                DebugHelper.error("ConnectionPool.free: " +
                    "attempt to free foreign connection.");
                throw new IllegalArgumentException(
                    "ConnectionPool.free: attempt to free foreign connection.");
            }
            freeList.addLast(connection);
            // The monitor is taken while the lock is held. allocate() takes them in the opposite
            // order only after releasing the monitor, so the two do not deadlock.
            synchronized(notEmptyCondition) {
                notEmptyCondition.set(true);
                notEmptyCondition.notifyAll();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Marks the open connection as unusable and
     * removes it from the pool. After this call,
     * the connection instance shall be closed,
     * and cannot be used anymore, even if not
     * explicitly closed by the user.
     * 
     * @param connection The connection to mark as unusable.
     */
    public void markAsUnusable(T connection)
    {
        Objects.requireNonNull(connection);
        
        lock.lock();
        try {
            /*
             * Remove the connection from the busy list.
             * We do not add it to any of the list.
             */
            boolean removed = busyList.removeFirstOccurrence(connection);
            if(!removed) {
                DebugHelper.error("ConnectionPool.free: " +
                    "attempt to free foreign connection.");
                throw new IllegalArgumentException(
                    "ConnectionPool.free: attempt to free foreign connection.");
            }
            synchronized(notEmptyCondition) {
                notEmptyCondition.set(true);
                notEmptyCondition.notifyAll();
            }
            /*
             * Forcibly close the connection so it cannot
             * be used anymore even if a reference to the
             * instance was kept outside of this class.
             */
            try {
                // The object has already left busyList, so if close fails it still stays out of
                // the pool.
                connection.close();
            }
            catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Get the core size of the connection pool.
     * 
     * @return The core size of the connection pool.
     */
    public int getCoreSize() { return coreSize; }

    /**
     * Get the maximum size of the connection pool.
     * 
     * @return The maximum size of the connection pool.
     */
    public int getMaxSize() { return maxSize; }

    @Override
    public void close()
    {
        // Each pass closes whatever is free, then waits for busy objects to be returned.
        // Interruption ends the wait and leaves busy objects open.
        while(true) {
            lock.lock();
            for(T connection : freeList) {
                try {
                    connection.close();
                }
                catch(Exception e) { }
            }
            freeList.clear();
            if(busyList.isEmpty()) {
                lock.unlock();
                return;
            }
            lock.unlock();
            /*
             * Wait for the open connections to be returned to pool.
             */
            synchronized(notEmptyCondition) {
                // If the flag is still true from an earlier free, this does not block, and the
                // loop re-checks busyList at once.
                while(notEmptyCondition.get() == false) {
                    try {
                        notEmptyCondition.wait();
                    }
                    catch(InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

}
