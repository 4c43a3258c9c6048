/*
 * Tracks one owner thread without blocking: lock succeeds by swapping null for the caller, or when
 * the caller already owns it. Ownership is not counted, so one release frees it after repeated
 * locks.
 */
package com.quatemex.commonloggersolution;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 写入锁，记录持有锁的线程。获取锁时不等待，其他线程持有时直接返回false。
 */
public class WriteLock
{
    private final AtomicReference<Thread> owner = new AtomicReference<Thread>();
    
    public boolean lock()
    {
        Thread current = Thread.currentThread();
        return owner.compareAndSet(null, current) || owner.get() == current;
    }
    
    /**
     * 检测当前线程是否持有写入锁
     */
    public boolean check()
    {
        return owner.get() == Thread.currentThread();
    }
    
    public void release()
    {
        owner.compareAndSet(Thread.currentThread(), null);
    }
}
