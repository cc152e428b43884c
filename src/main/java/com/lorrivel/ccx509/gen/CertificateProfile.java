package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;

import java.util.Collection;

/**
 * Профиль шаблона сертификата.
 * Профиль определяет параметры запроса на сертификат открытого ключа.
 */
public interface CertificateProfile {
    /**
     * Идентификатор профиля.
     * @return Идентификатор профиля.
     */
	String getId();
	
    /**
     * Описание профиля.
     * @return Описание профиля.
     */
	String getDescription();
	
    /**
     * Определеяет, поддерживает ли профиль генерацию ключей соглашения.
     * @return Значение <b>True</b> означает, что профиль поддерживает генерацию ключей соглашения.
     * В противном случае значение <b>False</b>.
     */
	boolean isAgreementKeysGenerationSupported();

    /**
     * Определеяет, поддерживает ли профиль генерацию ключей подписи.
     * @return Значение <b>True</b> означает, что профиль поддерживает генерацию ключей подписи.
     * В противном случае значение <b>False</b>.
     */
	boolean isSignatureKeysGenerationSupported();
	
    /**
     * Описание в строке необходимых профилю RequestParameters.
     * @return Описание необходимых профилю RequestParameters.
     */
	String getRequestParametersDescriptor();

    /**
     * Список поддерживаемых методов генерации ключей для указанного типа ключей.
     * @param keyType Тип ключей. Указывается явно через перечисление {@linkplain KeyType}.
     * @return Список поддерживаемых алгоритмов.
     */
	Collection<? extends KeyGenAlgorithm> getKeyGenAlgorithms(KeyType keyType);
}
