/*
 * Holds a task's outcome: a status, an error description and a data value guarded by a read/write
 * lock. acquireData returns while still holding the read lock, so each call must be paired with
 * releaseData on the same thread. setData and reset take the write lock and so wait until every
 * outstanding reader has released. reset puts the object back to UNIDENTIFIED status with no data
 * and an empty description.
 */
package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TaskResult<V> implements ITaskResult<V> {

    /**
     * Volatile so a status set by one thread is seen by readers without taking the lock.
     */
    private volatile ETaskResultStatus status = ETaskResultStatus.UNIDENTIFIED;
    private V data;
    private volatile String errorDescription = "";
    ReadWriteLock dataLock = new ReentrantReadWriteLock();




    @Override
    public ETaskResultStatus getStatus() {
        return status;
    }


    public void setStatus(ETaskResultStatus aStatus) {
        status = aStatus;
    }





    @Override
    public V acquireData() {
        dataLock.readLock().lock();
        return data;
    }

    @Override
    public void releaseData() {
        dataLock.readLock().unlock();
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String aErrorDescription) {
        errorDescription = aErrorDescription;
    }

    public void setData(V aData) {
        dataLock.writeLock().lock();
        try{
        this.data = aData;
        }finally {
            dataLock.writeLock().unlock();
        }
    }




    @Override
    public void reset() {

        dataLock.writeLock().lock();
        try {
            data = null;
            errorDescription = "";
            status = ETaskResultStatus.UNIDENTIFIED;
        }finally {
            dataLock.writeLock().unlock();
        }
        

    }
}
