package com.lorrivel.ccx509.core.certs;

/**
 * Класс опций, управляющих процессом получения сертификата из хранилища.
 */
public class CertificateStorageGetCertificateOptions {

	private final boolean noCache;
	private final boolean skipKeyMedia;

	/**
	 * A shared instance of the default options; this is safe to share because both fields are
	 * final.
	 */
	private static final CertificateStorageGetCertificateOptions defValue = new CertificateStorageGetCertificateOptions();

	// ------------------------------------------------------------------------ 
	//	Установка и чтение свойств
	// ------------------------------------------------------------------------
	
	/**
	 * Метод возвращает опции по умолчанию.
	 * 
	 * @return Опции по умолчанию.
	 */
	public static CertificateStorageGetCertificateOptions getDefault() {

		return (defValue);
	}

	/**
	 * Конструктор устанавливает поведение по умолчанию.
	 */
	public CertificateStorageGetCertificateOptions() {

		// The defaults use the cache and search key media.
		this.noCache = false;
		this.skipKeyMedia = false;
	}

	/**
	 * Конструктор присваивает значения свойствам.
	 * 
	 * @param noCache
	 *            "Истина" = не использовать кэш
	 * @param skipMedia
	 *            "Истина" = пропускать ключевые носители
	 */
	public CertificateStorageGetCertificateOptions(boolean noCache,
			boolean skipMedia) {
		this.noCache = noCache;
		this.skipKeyMedia = skipMedia;
	}

	/**
	 * Метод возвращает значение флага noCache.
	 * 
	 * @return noCache
	 */
	public boolean getNoCache() {
		return (this.noCache);
	}

	/**
	 * Метод возвращает значение флага skipKeyMedia.
	 * 
	 * @return skipKeyMedia
	 */
	public boolean getSkipKeyMedia() {
		return (this.skipKeyMedia);
	}
}
