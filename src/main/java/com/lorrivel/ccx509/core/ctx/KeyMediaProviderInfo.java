package com.lorrivel.ccx509.core.ctx;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Общие интерфейс для сбора краткой информации о ключевом носителе.
 *
 */
public interface KeyMediaProviderInfo
{
	/// Тип привода, например Filesystem, Infocard и т.д.
	ScmMediaType get_media_type();

	/// Производитель носителя. Заполняется из информация от драйвера или ASCM.
	String get_manufacturer();

	/// Уникальный номер носителя в заданной предметной области.
	String get_serial();

	/// Модель носителя. Заполняется из информация от драйвера или ASCM.
	String getModel();


	/// Количество свободной памяти в байтах, доступной для сертификатов. В случае отсутствия такой информации возвращается Long.MAX_VALUE.
	long getFreePublicMemory();
}
