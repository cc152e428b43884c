package com.lorrivel.ccx509.core.utils;

import java.util.NoSuchElementException;

/**
 * Класс, описывающий некоторое значение, которое может задано, либо нет.
 * По сути, это дополнение к тому, как Optional
 * @param <T> Тип значения
 */
public class TriState<T> {
	/**
	 * null means "no value", so a TriState can never hold null as a defined value.
	 */
	private final T value;
	/**
	 * Получить неопределенное значение
	 */
	public static <T> TriState<T> empty() {
		return new TriState<T>();
	}
	public TriState() {
		value = null;
	}
	/**
	 * Создать экземпляр, заданный значением. Если значение равно null,
	 * выбрасывается NullPointerException
	 */
	public TriState(T value) {
		if (null == value)
			throw new NullPointerException();
		this.value = value;
	}
	/**
	 * Конструтор копии
	 */
	public TriState(TriState<T> value) {
		// Copies the reference only; if the argument is null, a NullPointerException is thrown.
		this.value = value.value;
	}
	
	/**
	 * Вернуть true, если значение определено
	 */
	public boolean isDefined() {
		return value != null;
	}
	public T get() {
		if (isDefined())
			return value;
		else
			throw new NoSuchElementException();
	}
	@Override
	public String toString() {
		if (null == value)
			return "UNDEFINED";
		else
			return value.toString();
	}
	@Override
	public int hashCode() {
		// An undefined value hashes to 0, consistent with equals, where two undefined values are
		// equal.
		if (isDefined())
			return value.hashCode();
		return 0;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj instanceof TriState<?>) {
			TriState<?> other = (TriState<?>)obj;
			// The types of the values are not checked; equality is decided by equals of the stored
			// values.
			if (other.isDefined() != isDefined())
				return false;
			else if (!other.isDefined())
				return true;
			else
				return get().equals(other.get());
		} else
			return false;
	}
}
