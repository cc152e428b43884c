package com.lorrivel.ccx509.utils;

/**
 * Логическое значение, которое может быть не задано.
 */
public enum TriStateBoolean {
	TRUE,
	FALSE,
	UNDEFINED;

	/**
	 * Never returns UNDEFINED. This overloads the enum's own valueOf(String).
	 */
	public static TriStateBoolean valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	/**
	 * Вернуть true, если значение задано
	 */
	public boolean isDefined() {
		return this != UNDEFINED;
	}

	/**
	 * Значение; для неопределённого значения выбрасывается IllegalStateException
	 */
	public boolean asBoolean() {
		if (this == UNDEFINED)
			throw new IllegalStateException("TriStateBoolean value is undefined.");
		return this == TRUE;
	}

	/**
	 * Значение, либо defaultValue, если значение не задано
	 */
	public boolean asBoolean(boolean defaultValue) {
		// UNDEFINED yields defaultValue, never an exception.
		return isDefined() ? this == TRUE : defaultValue;
	}
}
