package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.util.Properties;

/**
 * Утилиты для управления аутентификационными носителями.
 */
public class ActiveMediaUtils {

	/**
	 * Закрытый конструктор служебного класса.
	 */
	private ActiveMediaUtils() {
	}

	/**
	 * Инициализация аутентификационного носителя. 
	 * Во время инициализации на носителе создается необходимая для других операций файловая структура.
	 * @param io Аутентификационный носитель.
	 * @throws CCX509InvalidPasswordException Неправильный доступ к аутентификационному носителю.
	 * @throws CCX509KeyContainerException Некорректный формат носителя.
	 */
	public static void initializeActiveMedia(CCX509ActiveMediaIO io) throws CCX509InvalidPasswordException, CCX509KeyContainerException {
		// Uses the default crypto policy; the overload below takes explicit configuration instead.
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		KeyMediaProvider provider = AscmGenericProvider.initializeMedia(cryptoConfig, io);
		// A null provider is allowed and leaves nothing to close; the provider is only closed
		// after initializeMedia returns normally.
		if(null != provider) provider.close();
	}

	/**
	 * Инициализация аутентификационного носителя. 
	 * Во время инициализации на носителе создается необходимая для других операций файловая структура.
	 * @param cfg Конфигурационные параметры.
	 * @param io Аутентификационный носитель.
	 * @throws CCX509InvalidPasswordException Неправильный доступ к аутентификационному носителю.
	 * @throws CCX509KeyContainerException Некорректный формат носителя.
	 * @throws CCX509ConfigException В случае ошибки обработки конфигурационных параметров. 
	 */
	public static void initializeActiveMedia(Properties cfg, CCX509ActiveMediaIO io) throws CCX509KeyContainerException, CCX509ConfigException, CCX509InvalidPasswordException {
		// Builds a configuration from the given properties; errors in them surface as
		// CCX509ConfigException before the media is touched.
		CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
		CryptoConfig cryptoConfig = config.getCryptoPolicy().getCryptoConfig();
		KeyMediaProvider provider = AscmGenericProvider.initializeMedia(cryptoConfig, io);
		if(null != provider) provider.close();
	}

	/**
	 * Выполнить миграцию данных аутентификационного носителя.
	 * @param io Аутентификационный носитель.
	 * @throws CCX509KeyContainerException Некорректный формат носителя.
	 * @throws CCX509InvalidPasswordException Неправильный доступ к аутентификационному носителю.
	 * @throws UnsupportedOperationException В случае, если миграция данного аутентификационного носителя
	 * не поддерживается.
	 */
	public static void migrateMediaToCipherFormat(CCX509ActiveMediaIO io) throws CCX509KeyContainerException, CCX509InvalidPasswordException, UnsupportedOperationException {
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		// The provider is picked from the configuration and the media itself; migration may be
		// unsupported for a given kind of media.
		AscmProvider ascmProvider = AscmProviderFactory.getInstance(cryptoConfig, io);
		try {
			ascmProvider.migrateToCipherFormat();
		}
		finally {
			// The provider is closed even when migration throws, so the media handle is always
			// released.
			ascmProvider.close();
		}
	}

	/**
	 * Выполнить миграцию данных аутентификационного носителя.
	 * @param cfg Конфигурационные параметры.
	 * @param io Аутентификационный носитель.
	 * @throws CCX509KeyContainerException Некорректный формат носителя.
	 * @throws UnsupportedOperationException В случае, если миграция данного аутентификационного носителя не поддерживается.
	 * @throws CCX509ConfigException В случае ошибки обработки конфигурационных параметров.
	 * @throws CCX509InvalidPasswordException Неправильный доступ к аутентификационному носителю.
	 */
	public static void migrateMediaToCipherFormat(Properties cfg, CCX509ActiveMediaIO io) throws CCX509KeyContainerException, UnsupportedOperationException, CCX509ConfigException, CCX509InvalidPasswordException {
		CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
		CryptoConfig cryptoConfig = config.getCryptoPolicy().getCryptoConfig();
		// Same flow as the default-policy overload, but with the crypto configuration taken from
		// the supplied properties.
		AscmProvider ascmProvider = AscmProviderFactory.getInstance(cryptoConfig, io);
		try {
			ascmProvider.migrateToCipherFormat();
		}
		finally {
			ascmProvider.close();
		}
		
	}

}
