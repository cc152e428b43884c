/*
 * Combines several property sources into one, answering each lookup from the highest-priority
 * source that has a value. The constructor wraps the optional defaults at priority 1, the given
 * source at 99 and, unless disabled, JVM system properties under packageName at 100, then sorts
 * them so higher priorities are searched first. getProperty returns the first non-null string,
 * trimmed, and getPropertyObject the first non-null object.
 */
package com.lorrivel.ccx509.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ConfigPropertiesProvider extends ConfigPropertiesSource {
	
	/**
	 * Pairs a source with its priority; the priority is used only by the constructor's sort.
	 */
	static class ConfigPropertiesBag {
		private int priority;
		private ConfigPropertiesSource properties;
		
		public ConfigPropertiesBag(ConfigPropertiesSource properties, int priority) {
			super();
			this.priority = priority;
			this.properties = properties;
		}

		public ConfigPropertiesSource getProperties() {
			return properties;
		}
		
		public int getPriority() {
			return priority;
		}
	}
	
	private List<ConfigPropertiesBag> propertiesList;
	
	/**
	 * config is required and a null value throws NullPointerException; a null defaults or
	 * packageName leaves that source out.
	 */
	public ConfigPropertiesProvider(ConfigPropertiesSource config, Properties defaults, String packageName) {
		super();
		
		if (null == config) {
			throw new NullPointerException();
		}
		
		propertiesList = new ArrayList<>();
		
		if (null != defaults) {
			// значения по умолчанию
			propertiesList.add(new ConfigPropertiesBag(new ConfigProperties(defaults), 1));
		}
		
		// значения из переданного набора свойств
		propertiesList.add(new ConfigPropertiesBag(config, 99));

		// проверка параметра "не загружать конфигурацию из системных свойств"
		boolean ignoreSystemConfig = false;
		// The flag is read before the system-property source is added, so it cannot itself be set
		// through system properties.
		String str = getProperty("IgnoreConfigFromSystemProperties");
		if ((str != null) && (str.equalsIgnoreCase("true"))) {
			ignoreSystemConfig = true;
		}

		if(!ignoreSystemConfig && (null != packageName)) {
			// значения из системных свойств		
			propertiesList.add(new ConfigPropertiesBag(new ConfigPropertiesFromSystem(packageName), 100));
		}
		
		// сортируем по убыванию приоритета
		Collections.sort(propertiesList, new Comparator<ConfigPropertiesBag>() {
			@Override
			public int compare(ConfigPropertiesBag left, ConfigPropertiesBag right) {
				// The negated comparison gives descending order: system properties (100), then
				// config (99), then defaults (1).
				return -Integer.compare(left.getPriority(), right.getPriority());
			}
		});
	}

	
	@Override
    public String getProperty(String name) {
		
		Iterator<ConfigPropertiesBag> it = propertiesList.iterator();
		
		while (it.hasNext()) {
			ConfigPropertiesSource properties = it.next().getProperties();
			
			// The first non-null value wins, so an empty string from a higher source hides the
			// lower ones, and " x " comes back as "x".
			String value = properties.getProperty(name);
			if (null != value) {
				return value.trim();
			}
		}

		return null;
    }


	@Override
	public Object getPropertyObject(String name) {
		Iterator<ConfigPropertiesBag> it = propertiesList.iterator();
		
		while (it.hasNext()) {
			ConfigPropertiesSource properties = it.next().getProperties();
			// The system-property source always returns null here, so objects come from config
			// first and then from defaults.
			Object value = properties.getPropertyObject(name);
			if (null != value) {
				return value;
			}
		}
		
		return null;
	}

}
