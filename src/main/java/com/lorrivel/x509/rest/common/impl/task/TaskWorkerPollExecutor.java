/*
 * A thread pool executor that only forwards its constructor arguments and afterExecute to
 * ThreadPoolExecutor; the supplied ThreadFactory decides what kind of thread runs each task.
 */
package com.lorrivel.x509.rest.common.impl.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskWorkerPollExecutor extends ThreadPoolExecutor {

    public TaskWorkerPollExecutor(int aCorePoolSize, int aMaximumPoolSize, long aKeepAliveTime, TimeUnit aUnit, BlockingQueue<Runnable> workQueue, ThreadFactory aThreadFactory) {
        super(aCorePoolSize, aMaximumPoolSize, aKeepAliveTime, aUnit, workQueue, aThreadFactory);
    }


    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }
}
