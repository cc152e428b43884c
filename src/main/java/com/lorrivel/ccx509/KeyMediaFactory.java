/*
 * Builds KeyMedia objects around a provider chosen by the kind of container IO: active media go to
 * the ASCM providers, other IO goes to key container or PFX code, and a null IO gets a
 * NullKeyContainer when opening. The CryptoConfig comes from the caller, from configuration
 * properties, or from the current default CryptoPolicy. Every path ends in a CipherKeyMedia
 * holding the IO, the provider and the caller's password.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CipherKeyMedia;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.NullKeyContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.IOException;
import java.util.Properties;

public class KeyMediaFactory {
	
private KeyMediaFactory() {}
	
	/**
	 * For existing media, a null IO selects NullKeyContainer, and a CCX509ActiveMediaIO selects an
	 * ASCM provider, which is not given the password. Any other IO is opened by
	 * KeyContainerFactory with the password.
	 */
	private static KeyMedia getInstance(CryptoConfig cryptoConfig, CCX509KeyContainerIO containerIO,String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		
		KeyMediaProvider provider;
		if (null == containerIO) {
			provider = new NullKeyContainer(cryptoConfig);
		} else {
			if (containerIO instanceof CCX509ActiveMediaIO) {
				provider = AscmProviderFactory.getInstance(cryptoConfig, (CCX509ActiveMediaIO) containerIO);
			} else {
				provider = KeyContainerFactory.getInstance(cryptoConfig, containerIO, password); 
			}
		}
		
		KeyMedia keyMedia = new CipherKeyMedia(containerIO, provider,password);
		
		return keyMedia;
	}
	
	public static KeyMedia getInstance(Properties cfg,
			CCX509KeyContainerIO containerIO, String password) throws IOException, CCX509KeyContainerException, CCX509ConfigException, CCX509InvalidPasswordException {
		
		CryptoConfig cryptoConfig = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
		
		return getInstance(cryptoConfig, containerIO, password);
	}
	
	protected static KeyMedia createNew(CryptoConfig cryptoConfig, CCX509KeyContainerIO containerIO, String password)
			throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		KeyMediaProvider provider;
		// New active media are initialised without the password, while other IO gets the result of
		// mapContainerPassword for the PFX container; CipherKeyMedia still receives the unmapped
		// password.
		if (containerIO instanceof CCX509ActiveMediaIO) {
			provider = AscmGenericProvider.initializeMedia(cryptoConfig, (CCX509ActiveMediaIO) containerIO);
		} else {
			String containerPassword = mapContainerPassword(containerIO, password);
			provider = PfxContainer.createNew(cryptoConfig, containerIO, containerPassword);
		}
		return new CipherKeyMedia(containerIO, provider, password);
	}
	
	public static KeyMedia createNew(CCX509KeyContainerIO containerIO, String password)
			throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		// The default policy is read on each call, so an earlier setDefaultPolicy changes the
		// config used here.
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		return createNew(cryptoConfig, containerIO, password);
	}

	
	public static KeyMedia createNew(Properties cfg,
			CCX509KeyContainerIO containerIO, String password) throws IOException, CCX509KeyContainerException, CCX509ConfigException, CCX509InvalidPasswordException {
		
		CryptoConfig cryptoConfig = CCX509ConfigFactory.getInstance(cfg).getCryptoPolicy().getCryptoConfig();
		
		return createNew(cryptoConfig, containerIO, password);
	}
	
	/**
	 * A null IO keeps the password, a CCX509SecureMediaIO maps it to null, and any other IO keeps
	 * it.
	 */
	public static String mapContainerPassword( CCX509KeyContainerIO io, String password ){
	
		if(null == io)
			return password;
	
		String containerPassword = ( io instanceof CCX509SecureMediaIO ) ? null : password;
		return containerPassword;
	}	
	
	public static KeyMedia createNewIfNotExistOrOpenExisting(CCX509KeyContainerIO containerIO, String password)
			throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException {
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		return createNewIfNotExistOrOpenExisting(cryptoConfig, containerIO, password);
	}

	public static KeyMedia createNewIfNotExistOrOpenExisting(CryptoConfig cryptoConfig, CCX509KeyContainerIO containerIO,
			String password) throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException {
		
		// Any IOException or CCX509KeyContainerException from opening is treated as absence and
		// answered by creating new media with the same config, IO and password; exceptions of
		// other types propagate.
		try {
			KeyMedia keyMedia = getInstance(cryptoConfig, containerIO, password);
			return keyMedia;
		} catch (IOException | CCX509KeyContainerException e) {
			return createNew(cryptoConfig, containerIO, password);
		}
	}

	public static KeyMedia createNewIfNotExistOrOpenExisting(Properties cfg, CCX509KeyContainerIO containerIO,
			String password) throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException, CCX509ConfigException {

		CryptoConfig cryptoConfig = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();

		return createNewIfNotExistOrOpenExisting(cryptoConfig, containerIO, password);
	}

}
