package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;

/**
 * Интерфейс контейнера ASiC-S.
 * 
 * Контейнер предназначен для чтения подписанных данных и подписей.
 * 
 */
public interface AsicSContainer extends AutoCloseable
{
	/**
	 * Возвращает размер подписанных данных.
	 * 
	 * @return Размер подписанных данных.
	 */
	long getSignedDataSize();
	
	/**
	 * Возвращает поток для чтения подписанных данных.
	 * 
	 * @return Поток для чтения подписанных данных.
	 * 
	 * @throws IOException В случае ошибки ввода-вывода.
	 */
	public InputStream getSignedDataStream() throws IOException;
	
	/**
	 * Возвращает подпись контейнера.
	 * 
	 * @return Подписанный документ.
	 */
	SignedDocument getSignature();
	
	/**
	 * Возвращает имя файла подписанных данных.
	 * 
	 * @return Возвращает имя файла подписанных данных.
	 */
	String getSignedDataFileName();
}
