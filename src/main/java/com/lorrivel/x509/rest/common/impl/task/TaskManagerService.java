package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Данный класс непосредственно занимается выполнением задач.
 *
 */
public final class TaskManagerService extends AService implements ITaskManager {
	/**
	 * Holder idiom: the singleton is created lazily and thread-safely on first access.
	 */
	private static class InstanceHolder {
		static final TaskManagerService INSTANCE = new TaskManagerService();
	}

	private ThreadPoolExecutor threadPool = null;
	private ICryptoContextFactory cryptoContextFactory = null;

	public static TaskManagerService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private TaskManagerService() {
		super("taskManagerService");
	}

	private void initThreadPool() {
		// The pool's threads need the factory to build their contexts, so start() must set it
		// first.
		if (cryptoContextFactory == null) {
			throw new NullPointerException();
		}
		if (threadPool == null) {
			final int threadNumber = ServiceManager.getModel().getWorkerThreadNumber();
			// Fixed size: core equals max and the queue is unbounded, so tasks queue rather than
			// be rejected while the pool runs.
			threadPool = new TaskWorkerPollExecutor(threadNumber, threadNumber, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new TaskWorkerFactory(cryptoContextFactory));
		}
	}

	/**
	 * Отправка задачи на выполнение.
	 *
	 * @param aTask
	 *            - задача для выполнения
	 * @return Future выполнения задачи
	 * @throws java.lang.NullPointerException
	 *             - если пул исполнителей отсутствует
	 * @throws java.util.concurrent.RejectedExecutionException
	 *             если задача не принята пулом
	 */
	@SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	@Override
	public Future<?> submit(ITask aTask) {
		checkInternalState();

		if (threadPool == null) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noCryptoThreadPool");
			throw new NullPointerException(lMessage);
		}
		// Marked before submission so the state is IN_QUEUE before a worker can set it ACTIVE.
		aTask.markAsInQueue();
		try {
			// удобней сохранить задачу и проверить выполнение вне данной функции
			return threadPool.submit(aTask);
		} catch (Exception aE) {
			// если задача так и не попала в очередь
			aTask.markAsNew();
			throw aE;
		}
	}

	/**
	 * Отправка служебной задачи на выполнение
	 *
	 * @param <T>
	 *            - тип результата
	 * @param aTask
	 *            - задача для запуска
	 * @return Результат
	 */
	@Override
	public <T> Future<T> submitServiceTask(Callable<T> aTask) {
		checkInternalState();

		if (threadPool == null) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noCryptoThreadPool");
			throw new NullPointerException(lMessage);
		}
		// Service tasks get no state marking and run on the same worker threads as regular tasks.
		return threadPool.submit(aTask);
	}

	/**
	 * Запуск сервиса - проверка настроечных данных.
	 *
	 * @return true - запущен, false - в противном случае (в том числе, если уже был запущен)
	 */
	@Override
	public synchronized boolean start() {
		// Only a STOPPED service may start; a second start returns false.
		if (internalState != IService.EServiceState.STOPPED) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned");
			LoggerHelper.getLogger().warn(this.getName() + " " + lMessage);
			return false;
		}
		// занесение ссылки на фабрику из настроек в локальную переменную для создания контекста
		cryptoContextFactory = ServiceManager.getModel().getCryptoContextFactory();
		// Without a factory the service stays STOPPED and no pool is made.
		if (cryptoContextFactory == null) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "cantRunNoCryptoFactory");
			LoggerHelper.getLogger().warn(this.getName() + " " + lMessage);
			return false;
		} else {
			initThreadPool();
			internalState = IService.EServiceState.STARTED;
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "succesfullyRunned");
			LoggerHelper.getLogger().info(this.getName() + " " + lMessage);
			return true;
		}

	}

	@Override
	public synchronized void stop() {
		if (internalState != IService.EServiceState.STARTED) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped");
			LoggerHelper.getLogger().warn(this.getName() + " " + lMessage);
			return;
		}
		internalState = IService.EServiceState.STOPPING;
		try {
			threadPool.shutdown();
			// Waits at most one second; the finally block then interrupts whatever is still
			// running.
			threadPool.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStopping");
			LoggerHelper.getLogger().error(String.format(lMessage, getName()), e);
		} finally {
			// Always runs, so the pool is discarded and the state reset to STOPPED even if the
			// wait was interrupted.
			threadPool.shutdownNow();
			// Nulling the pool lets a later start() create a new one in initThreadPool.
			threadPool = null;
			internalState = IService.EServiceState.STOPPED;
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped");
			LoggerHelper.getLogger().info(this.getName() + " " + lMessage);
		}
	}
}
