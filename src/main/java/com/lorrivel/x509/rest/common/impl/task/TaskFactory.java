package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Фабрика созданий задач. Для этого в данном классе происходит регистрация приватный имплементаций под каждую задачу причем теоретически
 * в фабрку мы можем добавлять все новые задачи не меняя при этом ничего в сервисах, которые бы их использовали.
 *
 */
public final class TaskFactory {
	// хранение глобального реестра по функциям
	private static final Map<ETaskType, Class<?>> taskRegistry = new ConcurrentHashMap<>(ETaskType.values().length);

	/**
	 * Добавление класса-реалиизации для соответствующей задачи. Если реализация для задачи уже присутствует,
	 * она не заменяется.
	 *
	 * @param aType
	 *            - задача
	 * @param aClass
	 *            - класс-реализация
	 * @return true - успешно, false - неудачно
	 */
	public static boolean registerTaskImplementation(ETaskType aType, Class<? extends ITask> aClass) {
		// Defaults to keeping an existing registration.
		return registerTaskImplementation(aType, aClass, false);
	}

	/**
	 * Добавление класса-реалиизации для соответствующей задачи.
	 *
	 * @param aType
	 *            - задача
	 * @param aClass
	 *            - класс-реализация
	 * @param aRewriteExisted
	 *            если true, то мы перезапишем в случае если там уже определена; в противном случае - проигнорируем, если уже определена
	 * @return true - успешно, false - неудачно
	 */
	public static boolean registerTaskImplementation(ETaskType aType, Class<? extends ITask> aClass, boolean aRewriteExisted) {
		// containsKey then put is not atomic, so two callers registering the same type at once may
		// both get true; the last put wins.
		if (!aRewriteExisted && taskRegistry.containsKey(aType)) {
			return false;
		} else {
			taskRegistry.put(aType, aClass);
			return true;
		}
	}

	/**
	 * Создание соответствующего экземпляра задачи.
	 *
	 * @param aTaskType
	 *            - запрашиваемая задача
	 * @return Созданный экземпляр задачи.
	 */
	public static ITask createTaskInstance(ETaskType aTaskType) {
		if (taskRegistry.containsKey(aTaskType)) {
			try {
				// абстрактная фабрика - реализация задачи, контекст - что-нибудь еще.
				final ITask task = (ITask) taskRegistry.get(aTaskType).getConstructor().newInstance();
				return task;
			} catch (ReflectiveOperationException aE) {
				// Reflection failures become a DetailedException with status 500, carrying the
				// task type and class name.
				IStandardDetails sd = StandardDetails.builder("Помилка при створенні екземпляра класа-реалізації задачі").
						specificData("TaskType", aTaskType.name()).
						specificData("ClassName", taskRegistry.get(aTaskType).getCanonicalName()).
						build();
				throw new DetailedException(sd, aE);
			}
		} else {
			// An unregistered type also becomes a 500 DetailedException, not a null result.
			IStandardDetails sd = StandardDetails.builder("Клас-реалізація задачі відсутній в реєстрі").
					specificData("TaskType", aTaskType.name()).
					build();
			throw new DetailedException(sd);
		}
	}

	/**
	 * Проверка на поддержку определенной задачи.
	 *
	 * @param aTaskType
	 * @return true - поддерживается, false - нет.
	 */
	public static boolean isSupportedTask(ETaskType aTaskType) {
		// Unlike createTaskInstance, this check never throws for an unknown type.
		return taskRegistry.containsKey(aTaskType);
	}

}
