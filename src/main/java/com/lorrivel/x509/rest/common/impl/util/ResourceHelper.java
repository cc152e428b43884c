/*
 * Singleton that holds the current locale and loads localized strings from resource bundles under
 * the "i18n" prefix, notifying registered listeners when the locale changes. A class maps to a
 * bundle by its package name, so all classes in one package share one bundle. Failed lookups log
 * an error and fall back to an empty string rather than throwing.
 */
package com.lorrivel.x509.rest.common.impl.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

public class ResourceHelper {

    /**
     * Holder idiom: the instance is created on the first getInstance call, with class loading
     * making that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ResourceHelper INSTANCE = new ResourceHelper();
    }

    public static final String LANGUAGE_DEFAULT = "uk";
    public static final String COUNTRY_DEFAULT = "UA";
    public static final String RGB_PREFIX = "i18n";
    public static final String LOCALE_PROP = "localeProp";

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Overloads without an explicit locale read this on each call, so a change takes effect at the
     * next lookup.
     */
    private Locale locale = new Locale(LANGUAGE_DEFAULT, COUNTRY_DEFAULT);

    public static final ResourceHelper getInstance() {
        return ResourceHelper.InstanceHolder.INSTANCE;
    }


    /**
     * Null bundle or key gives "" without logging; a missing key makes getString throw, which is
     * logged and also gives "", so callers cannot tell a missing entry from an empty one.
     */
    public static final String getLocalizedString(final ResourceBundle aRb, final String aString) {
        if (aRb != null && aString != null) {
            try {
                return aRb.getString(aString);
            } catch (Exception aE) {
                LoggerHelper.getLogger().error(String.format("Помилка при спробі доступу до ресурсу локалізації [%1$s].", aString), aE);
                return "";
            }
        } else {
            return "";
        }
    }

    public static final Optional<ResourceBundle> getResourceBundle(final String aBaseName, final Locale aLocale, final ClassLoader aClassLoader) {
        if (aBaseName != null && aLocale != null && aClassLoader != null) {
            try {
                // Resolved as "i18n/<base name>" through the given class loader, with the usual
                // ResourceBundle locale fallback.
                final ResourceBundle rb = ResourceBundle.getBundle(RGB_PREFIX + "/" + aBaseName, aLocale, aClassLoader);
                return  Optional.of(rb);
            } catch (Exception aE) {
                final String msg = "Помилка при ініціації ресурсів локалізації.";
                LoggerHelper.getLogger().error(msg, aE);
                return Optional.empty();
            }
        }
        else {
            return Optional.empty();
        }
    }

    private ResourceHelper () {


    }

    public final void addLocaleChangeListener(final PropertyChangeListener aListener) {
        propertyChangeSupport.addPropertyChangeListener(LOCALE_PROP, aListener);
    }

    public final void removeLocaleChangeListener(final PropertyChangeListener aListener) {
        propertyChangeSupport.removePropertyChangeListener(LOCALE_PROP, aListener);
    }

    public final Locale getLocale() {
        return this.locale;
    }

    /**
     * PropertyChangeSupport skips firing when old and new are equal and non-null, so setting the
     * same locale notifies no one.
     */
    public final void setLocale(final Locale aLocale) {
        final Locale oldlocale = this.locale;
        this.locale = aLocale;
        propertyChangeSupport.firePropertyChange(LOCALE_PROP, oldlocale, this.locale);
    }

    public final String getLocalizedString(final Class<?> aClass, final String aString) {
        if (aClass != null && aString != null) {
            final Optional<ResourceBundle> orb = getResourceBundle(aClass);
            return getLocalizedString(orb.orElse(null), aString);
        }
        return "";

    }

    /**
     * An empty result stays empty, so a missing entry never becomes a lone ".".
     */
    public final String getLocalizedStringPlusDot(final Class<?> aClass, final String aString) {
        final String s = getLocalizedString(aClass, aString);
        if(Util.isEmptyOrNull(s)) {
            return s;
        } else {
            return s + ".";
        }
    }


    public final Optional<ResourceBundle> getResourceBundle(final Class<?> aClass) {
        final String className = aClass.getName();
        // For class a.b.C the base is "a-b", passed on as "i18n-a-b" and finally resolved as
        // "i18n/i18n-a-b". A class in the default package has no dot, so substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        final String baseRbName = className.substring(0, className.lastIndexOf(".")).replace(".", "-");
        return getResourceBundle(RGB_PREFIX + "-" + baseRbName, getLocale(), aClass.getClassLoader());
    }

    public final Optional<ResourceBundle> getResourceBundle(final String aBaseName, final ClassLoader aClassLoader) {
        return getResourceBundle(aBaseName, getLocale(), aClassLoader);
    }

}
