package com.lorrivel.ccx509;

/**
 * Purpose a key is restricted to.
 */
public enum KeyType {
	
	/**
	 * Ключ, призначений для використання тільки в операції цифрового підпису.
	 */
	SIGNATURE,
	
	/**
	 * Ключ для узгодження (обміну) ключів.
	 */
	KEY_AGREEMENT;
}
