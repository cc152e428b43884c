package com.lorrivel.ccx509;

/**
 * Допоміжний об'єкт для визначення вимоги до наявності атрибуту сертифікату.
 * 
 */
public enum IgnoreUseRequire {
	
	

	/**
	 * Ігнорувати атрибут.
	 */
	IGNORE,
	
	/**
	 * Використовувати атрибут якщо він наявний (за змоги).
	 */
	USE,
	
	/**
	 * Вимагати наявності атрибуту.
	 */
	REQUIRE;
	
	/**
	 * 
	 * @return true, якщо перевірку атрибута увімкнено - значення, відмінне від {@link #IGNORE}.
	 */
	public boolean enabled() {
		// USE and REQUIRE both count as enabled; only REQUIRE makes the attribute mandatory.
		return (this == USE || this == REQUIRE) ? true : false;
		}
	
	/**
	 * 
	 * @return true, якщо атрибут обов'язковий - значення {@link #REQUIRE}.
	 */
	public boolean required() {
		return (this == REQUIRE) ? true : false;
		}
	
	/**
	 * 
	 * @return true, якщо атрибут ігнорується - значення {@link #IGNORE}.
	 */
	public boolean ignore() {
		// Exactly one of ignore() and enabled() is true for every value.
		return (this == IGNORE) ? true : false;
		}
}
