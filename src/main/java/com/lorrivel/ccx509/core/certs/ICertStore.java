package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.io.Closeable;
import java.util.Set;

/**
 * Хранилище сертификатов с поиском по селектору.
 */

public interface ICertStore extends Closeable {

	/*
	 * Возвращает сертификаты, удовлетворяющие селектору.
	 */
	Set<? extends CCX509Certificate> getCertificates(CertificateSelector selOpt)
			throws CCX509CertificateLoadException, IllegalArgumentException;

	/*
	 * Закрывает хранилище.
	 */
	void close();

}
