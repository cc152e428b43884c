/*
 * A thread that carries the crypto context it was created with, so code running on it can fetch
 * that context through the holder interface instead of receiving it as an argument.
 */
package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;

public class TaskWorker extends Thread implements ICryptoContextHolder {

    private final ICryptoContext cryptoContext;


    public TaskWorker(final ThreadGroup aGroup, final Runnable aTarget, final String aName,
                      final long aStackSize, final ICryptoContext aCryptoContext) {
        super(aGroup, aTarget, aName, aStackSize);
        cryptoContext = aCryptoContext;
    }

    @Override
    public ICryptoContext getCryptoContext() {
        return cryptoContext;
    }

}
