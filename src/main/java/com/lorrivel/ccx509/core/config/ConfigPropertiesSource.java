/*
 * Reads named configuration settings from a source that subclasses supply, and converts them to
 * trimmed strings, booleans and ints. Subclasses implement only getProperty and getPropertyObject.
 * Every typed getter goes through getProperty, most of them via getStringProperty, so the subclass
 * lookup decides what counts as present. Depending on the variant called, a missing or malformed
 * value either raises CCX509ConfigException or falls back to null, false, zero or a caller-given
 * default.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;

public abstract class ConfigPropertiesSource {

    /**
     * Accepted spellings are compared case-insensitively after trimming, and Cyrillic yes/no words
     * are included; a value found in neither array is rejected.
     */
    private static final String[] trueChoice = new String[] { "true", "yes", "enable", "enabled", "да", "так" };
    private static final String[] falseChoice = new String[] { "false", "no", "disable", "disabled", "нет", "ні" };

    public ConfigPropertiesSource() {
    }

    public abstract String getProperty(String name);
    
    /**
     * Raw-object lookup; none of the typed getters below use it.
     */
    public abstract Object getPropertyObject(String name);

    /**
     * A missing value gives false when failIfPropertyNotSpecified is false, and an exception
     * otherwise. Unlike getBooleanPropertyDefault, digits are not accepted, so "1" throws; a blank
     * value also throws because it matches no choice.
     */
    public boolean getBooleanProperty(String name, boolean failIfPropertyNotSpecified) throws CCX509ConfigException {

        String propValue = this.getStringProperty(name, failIfPropertyNotSpecified);

        if (null == propValue) {
            return false;
        }

        propValue = propValue.trim();

        for (int i = 0; i < ConfigPropertiesSource.trueChoice.length; i++) {
            if (propValue.equalsIgnoreCase(ConfigPropertiesSource.trueChoice[i])) {
                return true;
            }
        }

        for (int i = 0; i < ConfigPropertiesSource.falseChoice.length; i++) {
            if (propValue.equalsIgnoreCase(ConfigPropertiesSource.falseChoice[i])) {
                return false;
            }
        }

        throw new CCX509ConfigException(
                String.format("Параметр конфігурації '%s' має неприпустиме для булевого типу значення '%s'.", name, propValue));
    }

    /**
     * Uses the same word matching as getBooleanProperty, but a missing value returns defaultValue
     * and a single digit is also accepted, nonzero meaning true: "1" gives true, "0" gives false,
     * and "10" throws because only one-character values reach the digit check. A blank value is
     * not missing and throws.
     */
    public boolean getBooleanPropertyDefault(String name, boolean defaultValue) throws CCX509ConfigException {

        String propValue = this.getStringProperty(name, false);

        if (null == propValue) {
            return defaultValue;
        }

        propValue = propValue.trim();

        for (int i = 0; i < ConfigPropertiesSource.trueChoice.length; i++) {
            if (propValue.equalsIgnoreCase(ConfigPropertiesSource.trueChoice[i])) {
                return true;
            }
        }

        for (int i = 0; i < ConfigPropertiesSource.falseChoice.length; i++) {
            if (propValue.equalsIgnoreCase(ConfigPropertiesSource.falseChoice[i])) {
                return false;
            }
        }

        if (1 == propValue.length() && Character.isDigit(propValue.charAt(0))) {

            try {
                int value = Integer.parseInt(propValue);
                if (0 != value) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                throw new CCX509ConfigException(String.format(
                        "Параметр конфігурації '%s' має неприпустиме для булевого типу значення '%s': %s",
                        name, propValue, e.getLocalizedMessage(), e));
            }
        }

        throw new CCX509ConfigException(
                String.format("Параметр конфігурації '%s' має неприпустиме для булевого типу значення '%s'.", name, propValue));
    }

    /**
     * A blank value comes back as the empty string, not null, so only a truly absent property
     * reaches the failIfNotSpecified branch.
     */
    public String getStringProperty(String name, boolean failIfNotSpecified) throws CCX509ConfigException {
        
        String propValue = this.getProperty(name);
        
        if (null == propValue) {    
            if (failIfNotSpecified) {
                throw new CCX509ConfigException(String.format("Не вказано параметр конфігурації '%s'.", name));
            } else {
                return null;
            }
        }
        
        return propValue.trim();
    }
    
    /**
     * Never throws; absent and blank values such as "   " both give defaultValue.
     */
    public String getStringPropertyDefault(String name, String defaultValue) {
    
        String propValue = this.getProperty(name);
        
        if (null != propValue) {
            propValue = propValue.trim();
            if (!propValue.isEmpty()) {
                return propValue;
            }
        }
        
        return defaultValue;
    }

    /**
     * An absent, unrequired value gives 0, which looks the same as an explicit "0". Blank,
     * non-numeric or out-of-range text such as "2147483648" throws, with the parse error as cause.
     */
    public int getIntegerProperty(String name, boolean failIfNotSpecified) throws CCX509ConfigException {

        String propValue = this.getStringProperty(name, failIfNotSpecified);

        if (null == propValue) {
            return 0;
        }
        
        try {
            int value = Integer.parseInt(propValue);
            return value;
        } catch (NumberFormatException e) {
            throw new CCX509ConfigException(String.format("Параметр конфігурації '%s' має неприпустиме значення '%s'.", name, propValue), e);
        }
    }
    
    /**
     * Absent or blank values give defaultValue; anything else must parse as a base-10 int or the
     * call throws.
     */
    public int getIntegerPropertyDefault(String name, int defaultValue) throws CCX509ConfigException {
        
        String propValue = this.getStringProperty(name, false);

        if (null == propValue) {
            return defaultValue;
        }
        
        propValue = propValue.trim();
        if (propValue.isEmpty()) {
            return defaultValue;
        }
        
        try {
            int value = Integer.parseInt(propValue);
            return value;
        } catch (NumberFormatException e) {
            throw new CCX509ConfigException(String.format("Параметр конфігурації '%s' має неприпустиме значення '%s'.", name, propValue), e);
        }
    }
}
