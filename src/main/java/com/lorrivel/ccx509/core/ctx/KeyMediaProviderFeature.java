package com.lorrivel.ccx509.core.ctx;

/**
 * Capabilities a key media provider reports through getFeatures(); callers test membership in that
 * set rather than relying on the provider class.
 */
public enum KeyMediaProviderFeature
{
	ACTIVE_MEDIA,					/// Подключена ключевая дискета.
	SIG_KEYGEN_SUPPORTED,			/// Поддерживает генерацию ключей для подписи.
	DH_KEYGEN_SUPPORTED,			/// Поддерживает генерацию ключей для выработки общего ключа.
	READ_ONLY,						/// Тольтко для чтения. Изменение не поддерживаются.
	ONLY_KEY_CERTIFICATES,			/// Поддерживает как скрытое хранилище только сертификаты.
	CONTAINER_NOT_SUPPORTED,		/// Функции контейнера не поддерживаются.
	DUMMY							/// Заглушка.
}
