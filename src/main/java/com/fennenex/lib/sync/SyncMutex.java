/*
 * Provides three named, process-wide first-in-first-out locks built from an atomic flag and a
 * queue of parked threads. Each static factory creates its one shared instance on first use, under
 * the class lock. acquire queues the caller and blocks until it is at the head and wins the flag;
 * release clears the flag and wakes whichever thread is at the head. tryAcquire takes the flag
 * without joining the queue.
 */
package com.fennenex.lib.sync;

import com.fennenex.lib.AppStorage;

import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public class SyncMutex
{
    /**
     * Maps each lock name to its instance; it is read and written only inside the synchronized
     * factories.
     */
    private static Hashtable mutexes = new Hashtable();

    private String name;

    private final AtomicBoolean locked = new AtomicBoolean(false);
    private final Queue        waiters = new ConcurrentLinkedQueue();

    public void acquire()
    {
        boolean wasInterrupted = false;
        Thread current = Thread.currentThread();
        waiters.add(current);
        // The thread proceeds only when it is first in line and the flag is free. park can return
        // without an unpark, so both conditions are checked again each time, and an interrupt is
        // recorded rather than ending the wait.
        while (waiters.peek() != current ||
               !locked.compareAndSet(false, true))
        {
            LockSupport.park();
            if (Thread.interrupted())
                wasInterrupted = true;
        }
        // Removes the head of the queue, which at this point is the current thread.
        waiters.remove();
        // The interrupt status is restored after the lock is held, so callers still see the
        // interrupt.
        if (wasInterrupted)
            current.interrupt();

        AppStorage.getInstance();
    }

    public void release()
    {
        locked.set(false);
        // Wakes the thread at the head of the queue; on an empty queue peek returns null, which
        // LockSupport.unpark ignores.
        LockSupport.unpark((Thread) waiters.peek());

        AppStorage.getInstance();
    }

    private SyncMutex(String name)
    {
        this.name = name;
    }

    public static synchronized SyncMutex getBluetoothMutex()
    {
        SyncMutex mutex = (SyncMutex)mutexes.get("BT_MUTEX");
        if (mutex == null)
        {
            mutex = new SyncMutex("BT_MUTEX");
            mutexes.put("BT_MUTEX", mutex);
        }

        return mutex;
    }

    public static synchronized SyncMutex getDatabaseMutex()
    {
        SyncMutex mutex = (SyncMutex)mutexes.get("DB_MUTEX");
        if (mutex == null)
        {
            mutex = new SyncMutex("DB_MUTEX");
            mutexes.put("DB_MUTEX", mutex);
        }

        return mutex;
    }

    public static synchronized SyncMutex getNfcMutex()
    {
        SyncMutex mutex = (SyncMutex)mutexes.get("NFC_MUTEX");
        if (mutex == null)
        {
            mutex = new SyncMutex("NFC_MUTEX");
            mutexes.put("NFC_MUTEX", mutex);
        }

        return mutex;
    }

    public boolean tryAcquire()
    {
        return locked.compareAndSet(false, true);
    }
}
