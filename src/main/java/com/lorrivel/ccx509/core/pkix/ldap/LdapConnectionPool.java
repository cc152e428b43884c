/*
 * Shares a bounded set of LDAPCertStore connections among threads: the constructor opens coreSize
 * of them, allocate hands one out or opens another while the total stays under maxSize, and free
 * returns it. A ReentrantLock guards both lists and the pending count, while the monitor of
 * notEmptyCondition parks callers until free reports a returned connection.
 */
package com.lorrivel.ccx509.core.pkix.ldap;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.config.LdapConfig;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

public class LdapConnectionPool 
{
	private final LdapConfig config;
	private final int coreSize, maxSize;
	private ReentrantLock lock;
	private AtomicBoolean notEmptyCondition;
	private LinkedList<LDAPCertStore> freeList, busyList;
	/**
	 * Counts connections being opened outside the lock, so that concurrent callers cannot push the
	 * total past maxSize.
	 */
	private int pendingCount;
	
	static class LdapConnectionSupplier implements Supplier<LDAPCertStore>
	{
		private final LdapConfig config;
		
		public LdapConnectionSupplier(LdapConfig config) {
			this.config = Objects.requireNonNull(config);
		}

		@Override
		public LDAPCertStore get() {
			try {
				return new LDAPCertStore(config);
			}catch(CCX509ConfigException e) {
				throw new CCX509RuntimeException(e);
			}
		}
	}
	
	public LdapConnectionPool(LdapConfig config, int coreSize, int maxSize) throws CCX509ConfigException
	{
		if(coreSize <= 0)
			throw new IllegalArgumentException(String.format("coreSize(%d) cannot be 0 or negative.", coreSize));
		if(maxSize < coreSize)
			throw new IllegalArgumentException(String.format("maxSize(%d) cannot be less than coreSize(%d).", maxSize, coreSize));
		
		this.config = Objects.requireNonNull(config);
		
		this.coreSize = coreSize;
		this.maxSize = maxSize;
		
		this.lock = new ReentrantLock();
		this.notEmptyCondition = new AtomicBoolean(true);
		this.freeList = new LinkedList<>();
		this.busyList = new LinkedList<>();
		
		for(int index = 0; index < coreSize; index++) {
			LDAPCertStore ldap = createNewConnection();
			freeList.addLast(ldap);
		}
	}
	
	private LDAPCertStore createNewConnection() throws CCX509ConfigException
	{
		return new LDAPCertStore(config);
	}
	
	public LDAPCertStore allocate() throws InterruptedException
	{
		this.lock.lock();
		if(this.freeList.isEmpty()) {
			// freeList is empty here, so this is busy plus pending; with maxSize 4, 3 busy and
			// none pending it is 3, and this caller reserves the fourth slot.
			int totalSize = this.freeList.size() + this.busyList.size() + this.pendingCount;
			if(totalSize < this.maxSize) {
				this.pendingCount++;
			}
			// Released before opening the connection so that slow LDAP setup does not stall free
			// or other allocators.
			this.lock.unlock();
			
			if(totalSize < this.maxSize) {
				LDAPCertStore ldap;
				try {
					ldap = createNewConnection();
				}catch(CCX509ConfigException e) {
					// A failed open is not reported; the caller instead falls through and waits
					// for a connection that another thread frees.
					ldap = null;
				}
				
				lock.lock();
				this.pendingCount--;
				if(null != ldap) {
					this.busyList.addLast(ldap);
				}
				lock.unlock();
				
				if(null != ldap) {
					return ldap;
				}
			}
		} else {
			lock.unlock();
		}
		
		//wait until a free connection is available
		while(true) 
		{
			synchronized(this.notEmptyCondition)
			{
				// Waits on the flag's own monitor, which free notifies; the flag starts true and
				// goes false only when the last free connection is taken.
				while(false == this.notEmptyCondition.get()) {
					this.notEmptyCondition.wait();
				}
			}
			
			this.lock.lock();
			try {
				// Several woken threads can race for one returned connection, so the list is
				// rechecked under the lock and the losers loop back to waiting.
				if(false == this.freeList.isEmpty()) {
					LDAPCertStore ldap = this.freeList.removeFirst();
					this.busyList.addLast(ldap);
					if(this.freeList.isEmpty()) {
						this.notEmptyCondition.set(false);
					}
					
					return ldap;
				}
			}finally {
				this.lock.unlock();
			}
			//another thread has grabbed our connection, so we need to go back to wait
		}
	}
	
	public void free(LDAPCertStore ldap)
	{
		//we might block here!
		this.lock.lock();
		try
		{
			//make sure the connection belongs to this pool
			boolean removed = this.busyList.removeFirstOccurrence(ldap);
			if(!removed)
			{
				DebugHelper.error("LdapConnectionPool.free: attempt to free foreign connection.");
				throw new IllegalArgumentException("LdapConnectionPool.free: attempt to free foreign connection.");
			}
			
			this.freeList.addLast(ldap);
		
			// Waiters are woken only after the returned connection is already on the free list.
			synchronized(this.notEmptyCondition)
			{
				this.notEmptyCondition.set(true);
				this.notEmptyCondition.notifyAll(); //wake all waiting threads
			}
		}
		finally
		{
			this.lock.unlock();
		}
		
	}
}
