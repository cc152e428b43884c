/*
 * Supplies string settings from JVM system properties, as the highest-priority source inside
 * ConfigPropertiesProvider.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Reads settings from JVM system properties named prefix + "." + name, so with prefix
 * "com.lorrivel.ccx509" the key "OCSP" becomes "com.lorrivel.ccx509.OCSP".
 */
public class ConfigPropertiesFromSystem extends ConfigPropertiesSource {
	
	private final String prefix;
	
	public ConfigPropertiesFromSystem(String prefix) {
		super();
		this.prefix = prefix;
	}	
	
	@Override
    public String getProperty(String name) {
		final String key = prefix + "." + name; //$NON-NLS-1$
		
		String value;
		// The read runs in a privileged block so this code's own permissions apply under a
		// security manager; if access is still denied, the denial is logged and null is returned,
		// which lets a combined lookup fall through to other sources.
		try {
			value = AccessController.doPrivileged(
					new PrivilegedAction<String>() {
						public String run() {
							return System.getProperty(key);
						}
					} );
		} catch (AccessControlException e) {
			DebugHelper.println(String.format("Denied access to system property '%s'", key)); //$NON-NLS-1$
			value = null;
		}
		
		return value;
    }
	
	/**
	 * System properties hold only text, so no object-valued setting ever comes from this source.
	 */
	@Override
	public Object getPropertyObject(String name) {
		return null;
	}
}
