/*
 * Base for one-off tasks bound to a ticket context at construction, giving subclasses a
 * CCX509Context to work with. The context comes either from the executing thread, which must be an
 * ICryptoContextHolder, or from the ticket. From the ticket it is a cached context when the ticket
 * has an exclusive executor and the cache accepts its password. Otherwise a new context is built
 * from the keystore path or, failing that, from the keystore bytes. Newly built contexts are not
 * put into the ticket's cache here.
 */
package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.core.task.IOneTimeTask;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Objects;
import java.util.Properties;

/**
 * Данная реализация призвана для тех случаев, когда помимо непосредственной работы задачи крайне важно провести обработку
 * полученной информации
 *
 * @param <T>
 */
public abstract class AOneTimeTask<T> implements IOneTimeTask<T> {
	protected final ITicketContext ticketContext;

	public AOneTimeTask(ITicketContext aTicketContext) {
		// Fails fast on a null ticket, since every lookup below dereferences it.
		Objects.requireNonNull(aTicketContext);
		ticketContext = aTicketContext;
	}

	private ICryptoContext chooseTicketCryptoContextFirst() throws Exception {
		try {
			final String keyStorePath = ticketContext.getKeyStorePath();
			// Acquired before the branches so the finally block releases it on every exit,
			// including each return and any exception.
			final byte[] keyStoreData = ticketContext.acquireKeyStoreData();

			final ICryptoContextCacheEntry cacheEntry = ticketContext.getCryptoContextCache().get();
			// The cache is consulted only for exclusive executors, and only if the entry yields a
			// context for the current password. The lookup runs twice, once to test and once to
			// take the value.
			if (ticketContext.isExclusiveTaskExecutor() && cacheEntry != null && cacheEntry.getContext(ticketContext.getKeyStorePassword()).isPresent()) {
				return cacheEntry.getContext(ticketContext.getKeyStorePassword()).get();
			} else if (keyStorePath != null && !keyStorePath.isEmpty()) {
				final Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
				final ICryptoContextFactory<CCX509Context> factory =
						X509CryptoContextFactory.createInstance(p, keyStorePath, ticketContext.getKeyStorePassword());
				final ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
				// это сделано для защиты пароля от хакеров, пусть пакля в сессии сохранится и умрет вместе с ней.
				ticketContext.setKeyStorePassword("");
				return cryptoContext;
			} else if (keyStoreData != null) {
				final Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
				final ICryptoContextFactory<CCX509Context> factory =
						X509CryptoContextFactory.createInstance(p, keyStoreData, ticketContext.getKeyStorePassword());
				final ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
				ticketContext.setKeyStorePassword("");
				return cryptoContext;
			}
		} catch (Exception e) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "errorWhileCreatingTicketCryptoContext");
			LoggerHelper.getLogger().error(LoggerMessage.builder(lMessage).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
			throw e;
		} finally {
			ticketContext.releaseKeyStoreData();
		}
		// Reached when there is no usable cache entry, no keystore path and no keystore data. It
		// falls back to the thread's own context and throws ClassCastException if the thread is
		// not an ICryptoContextHolder.
		return ((ICryptoContextHolder) Thread.currentThread()).getCryptoContext();
	}

	/**
	 * Извлечение криптографического контекста, который может быть либо извлечен с потребителя - this, либо с текущего контекста.
	 *
	 * @param forceEmptyContext
	 *                           true - принудительно взять контекст как у потоха - исполнителя, false - взять его с текущего
	 *                           контекста
	 * @return
	 * @throws java.lang.Exception
	 */
	protected CCX509Context getCryptoContext(boolean forceEmptyContext) throws Exception {
		final Object c;
		if (forceEmptyContext)
			c = ((ICryptoContextHolder) Thread.currentThread()).getCryptoContext().getBaseInstance();
		else
			c = chooseTicketCryptoContextFirst().getBaseInstance();
		// Rejects any base instance that is not a CCX509Context, including null, because
		// instanceof is false for null.
		if (!(c instanceof CCX509Context)) {
			throw new UnsupportedOperationException("Тип криптографічного контексту не підтримується.");
		} else {
			return (CCX509Context) c;
		}
	}
}
