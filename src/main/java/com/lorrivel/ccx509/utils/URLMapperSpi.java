package com.lorrivel.ccx509.utils;

/**
 * Транслятор URL: по адресу сервиса (OCSP, TSA) возвращает адрес, по которому следует обращаться.
 */
public interface URLMapperSpi {
	/**
	 * @param url исходный адрес
	 * @return адрес для обращения; null означает, что адрес не меняется
	 */
	String map(String url);
}
