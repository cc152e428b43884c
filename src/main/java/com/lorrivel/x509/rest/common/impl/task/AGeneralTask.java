package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.CryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Общая реализация задачи с общими методами - конкретное начальное состояние и сеттеры. Также, потокобезопасная реализация возврата
 * состояния -завязана на фактическую потокобезопасость самого перечисления ETaskState.
 *
 */
public abstract class AGeneralTask implements ITask {
	/**
	 * Guards only the state field; the result and contexts are not covered by this lock.
	 */
	private final ReadWriteLock stateLock = new ReentrantReadWriteLock();
	private final ETaskType taskType;
	// набор результов задачи
	protected final TaskResult taskResult = new TaskResult();
	// состояние задачи
	private ETaskState state = ETaskState.NEW;
	// информация по сессии (взаимодействие сессия-процессы)
	protected ITicketContext ticketContext;
	// контекст для криптографических операций
	protected ICryptoContext cryptoContext;

	public AGeneralTask(ETaskType aTaskType) {
		taskType = aTaskType;
	}

	/**
	 * Сеттер был переопределен, так мы контролируем само назначение только во время выполнения процедуры {@link #run()}. Таким
	 * образом мы заранее исключим потенциальный случай, когда пользователь установит для выполняемой задачи новый крипто контекст.
	 *
	 * @param aCryptoContext
	 */
	void setCryptoContext(ICryptoContext aCryptoContext) {
		// Package-private so only run() sets the context from the worker thread, and clears it to
		// null afterwards.
		cryptoContext = aCryptoContext;
	}

	/**
	 * Основной процесс работы самой задачи.
	 *
	 * @throws Exception
	 */
	abstract protected void routine() throws Exception;

	/**
	 * Создание криптографического контекста для тикета - либо берется из х509 контекста тикета, либо (если он отсутствует), то
	 * применяется основной.
	 *
	 * @return
	 * @throws Exception
	 */
	protected ICryptoContext chooseTicketCryptoContextFirst() throws Exception {
		// Order of choice: a cached context (exclusive executor only), then a key store path, then
		// raw key store data, else the worker's context.
		try {
			final String keyStorePath = ticketContext.getKeyStorePath();
			final byte[] keyStoreData = ticketContext.acquireKeyStoreData();
			final ICryptoContextCacheEntry cacheEntry = ticketContext.getCryptoContextCache().get();
			// A cache hit needs the current password to match the entry, so once the password is
			// blanked, only the same password sent again reuses the cached context.
			if (ticketContext.isExclusiveTaskExecutor() && cacheEntry != null && cacheEntry.getContext(ticketContext.getKeyStorePassword()).isPresent()) {
				return cacheEntry.getContext(ticketContext.getKeyStorePassword()).get();
			} else if (keyStorePath != null && !keyStorePath.isEmpty()) {
				final Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
				final ICryptoContextFactory<CCX509Context> factory =
						X509CryptoContextFactory.createInstance(p, keyStorePath, ticketContext.getKeyStorePassword());
				final ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
				if (ticketContext.isExclusiveTaskExecutor()) {
					final ICryptoContextCacheEntry cce = new CryptoContextCacheEntry(cryptoContext, ticketContext.getKeyStorePassword());
					// Only an exclusive executor caches the new context on the ticket; shared
					// executors rebuild it each time.
					ticketContext.getCryptoContextCache().set(cce);
				}
				// это сделано для защиты пароля от хакеров, пусть пакля в сессии сохранится и умрет вместе с ней.
				// На случай, если запрос будет повторно осуществлен, мы это все равно зафиксируем в кэше
				ticketContext.setKeyStorePassword("");
				return cryptoContext;
			} else if (keyStoreData != null) {
				final Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
				final ICryptoContextFactory<CCX509Context> factory =
						X509CryptoContextFactory.createInstance(p, keyStoreData, ticketContext.getKeyStorePassword());
				final ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
				if (ticketContext.isExclusiveTaskExecutor()) {
					final ICryptoContextCacheEntry cce = new CryptoContextCacheEntry(cryptoContext, ticketContext.getKeyStorePassword());
					ticketContext.getCryptoContextCache().set(cce);
				}
				// это сделано для защиты пароля от хакеров, пусть пакля в сессии сохранится и умрет вместе с ней.
				// На случай, если запрос будет повторно осуществлен, мы это все равно зафиксируем в кэше.
				ticketContext.setKeyStorePassword("");
				return cryptoContext;
			}
		} catch (Exception e) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "errorWhileCreatingTicketCryptoContext");
			LoggerHelper.getLogger().error(LoggerMessage.builder(lMessage).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
			// The exception is rethrown after logging; the caller decides the task outcome.
			throw e;
		} finally {
			// внимание, после доступа к хранилищу, сразу же следует правильно обнулить массив. По хорошему, даже стоит
			// переходить к пулингу подобных массивов, но пока начнем с этого
			ticketContext.releaseKeyStoreData();
		}
		// Fallback when the ticket gives neither a path nor data: the context already set from the
		// worker thread.
		return cryptoContext;
	}

	/**
	 * Провести валидацию компонентов - ticketContext и cryptoContext
	 *
	 * @throws NullPointerException
	 *             - если предоставленные компоненты равны null
	 */
	protected void checkValidity() {
		// The ticket context is checked first; a null crypto context is reported only when the
		// ticket context exists.
		if (ticketContext == null) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "noSessionContextForTask");
			throw new NullPointerException(String.format("%1$s \"%2$s\".", lMessage, getTaskType().getPublicName()));
		} else if (cryptoContext == null) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "noCryptoContextForTask");
			throw new NullPointerException(String.format("%1$s \"%2$s\".", lMessage, getTaskType().getPublicName()));
		}
	}

	@Override
	public void setTicketContext(ITicketContext aTicketContext) {
		ticketContext = aTicketContext;
	}

	/**
	 * Данный метод служит для удобства последующего многопоточного использования задач с сохранением
	 * удобства возврата данных
	 *
	 */
	@Override
	public void run() {
		// The ticket context must be set before run(), since logging reads its id first.
		String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "startingTask");
		LoggerHelper.getLogger().info(LoggerMessage.builder(String.format(lMessage, getTaskType().getPublicName())).
				ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
		// всегда, когда мы запускаем задачу на выполнение, нам следует сначала сбросить результат предыдущего
		// выполнения задачи
		taskResult.reset();
		setState(ETaskState.ACTIVE);
		try {
			// извлечение из рабочего пула исполнителей текущего каунтектса... В его готовности можно не сомневаться.
			final TaskWorker tw = (TaskWorker) Thread.currentThread();
			setCryptoContext(tw.getCryptoContext());
			// само выполнение задачи. Желательно при создании конкретных экземпляров задачи, используя билдеры, сразу привязать к
			// ней контекст, в таком случае удобно будет выполнять валидацию загруженных данных.
			routine();
		} catch (Exception e) {
			e.printStackTrace();
			taskResult.setStatus(ETaskResultStatus.FAILURE);
			final String exceptionMessage = Util.getExceptionMessage(e);
			taskResult.setErrorDescription(exceptionMessage);
			LoggerHelper.getLogger().error(LoggerMessage.builder(exceptionMessage).ticketUuid(ticketContext.getId().toString()).build().
					getFormattedMessage(), e);
		}
		// Reached on success and failure alike: the worker context is detached and the state
		// becomes COMPLETE.
		setCryptoContext(null);
		setState(ETaskState.COMPLETE);
		lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "finishingTask");
		LoggerHelper.getLogger().info(LoggerMessage.builder(String.format(lMessage, getTaskType().getPublicName())).
				ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
	}

	/**
	 * Возврат текущего состояния задачи. Гарантируется корректность возвращаемых данных.
	 *
	 * @return
	 */
	@Override
	public ETaskState getState() {
		stateLock.readLock().lock();
		try {
			return state;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	/**
	 * Устаниовка состояния выполяняемой задачи. Гарантируется потокобезопасность.
	 *
	 * @param aState
	 */
	private void setState(ETaskState aState) {
		stateLock.writeLock().lock();
		try {
			state = aState;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	@Override
	public ITaskResult getTaskResult() {
		return taskResult;
	}

	@Override
	public void setOuterCaughtException(Throwable t) {
		// For failures caught outside run(); the task is marked complete with the throwable's
		// message as description.
		setState(ETaskState.COMPLETE);
		taskResult.setStatus(ETaskResultStatus.FAILURE);
		taskResult.setErrorDescription(t.getMessage());
	}

	@Override
	public ETaskType getTaskType() {
		return taskType;
	}

	/**
	 * Нет проверок - будут учитываться только те, которые извне контролируют реализацию.
	 *
	 */
	@Override
	public void markAsInQueue() {
		// No transition check: any state may be overwritten; callers enforce the order.
		setState(ETaskState.IN_QUEUE);
	}

	/**
	 * Нет проверок для состояния - будут учитываться только те, которые извне контролируют реализацию.
	 *
	 */
	@Override
	public void markAsNew() {
		setState(ETaskState.NEW);
	}

}
