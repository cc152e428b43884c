package com.lorrivel.ccx509;

/**
 * Уровни записи в журнал. Меньшее значение означает более важное сообщение:
 * сообщение записывается, если его уровень не выше заданного порога.
 */
public enum LogLevel {
	/**
	 * OFF is below every message level, so nothing is written. ALL is above every level, so
	 * everything is.
	 */
	OFF(0),
	FATAL(100),
	ERROR(200),
	WARN(300),
	INFO(400),
	DEBUG(500),
	TRACE(600),
	ALL(Integer.MAX_VALUE);

	private final int intValue;

	private LogLevel(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
}
