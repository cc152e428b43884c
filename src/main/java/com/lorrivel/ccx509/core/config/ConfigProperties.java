/*
 * Adapts a java.util.Properties object to the ConfigPropertiesSource lookups.
 */
package com.lorrivel.ccx509.core.config;

import java.util.Properties;

public class ConfigProperties extends ConfigPropertiesSource {
	private final Properties config;
	
	public ConfigProperties(Properties config) {
		super();
		this.config = config;
	}
	
	/**
	 * Properties.getProperty returns null for non-String values and also consults the Properties'
	 * own defaults, whereas get below does neither.
	 */
	@Override
	public String getProperty(String name) {
		return config.getProperty(name);
	}
	

	@Override
	public Object getPropertyObject(String name) {
		return config.get(name);
	}
	
}
