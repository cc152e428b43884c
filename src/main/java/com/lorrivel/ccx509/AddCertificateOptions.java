package com.lorrivel.ccx509;

/**
 * @brief Параметры добавления сертификата в хранилище.
 * 
 */
public enum AddCertificateOptions
{
	/// @brief Сохранять сертификат в хранилище сертификатов на носителе ключа.
	SAVE_TO_KEYSTORE,
	
	/// @brief Кешировать сертификат.
	FIXED_CACHE
	;
}
