package com.lorrivel.ccx509;

/**
 * Тип контейнеру, що зберігає ключову інформацію.
 */
public enum KeyContainerType {

	/** Контейнер ключів формату CCX509. */
	CONTAINER_CCX509,
	
	/** Контейнер ключів формату IIT. */
	CONTAINER_IIT_KEYDAT
}
