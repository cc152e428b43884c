/*
 * Wraps a URLMapperSpi delegate and returns the input URL unchanged when there is no delegate or
 * the delegate returns null. getInstance reads a configuration string of the form
 * "className;param" and loads the class by reflection. It checks that the class implements
 * URLMapperSpi. If a non-empty parameter follows the semicolon, the String constructor is used;
 * otherwise the no-argument constructor is used. Lookup and construction failures are reported as
 * CCX509ConfigException.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class URLMapper implements URLMapperSpi {
    /**
     * Can be null when passed to the public constructor; map then falls back to the input URL.
     */
    private URLMapperSpi mapper;

    private static class DefaultURLMapper implements URLMapperSpi {

        @Override
        public String map(String url) {
            return url;
        }

    }

    public static URLMapper getDefaultInstance() {
        return new URLMapper(new DefaultURLMapper());
    }

    /**
     * Example: "a.b.M; x" gives class "a.b.M" and calls new M("x"), while "a.b.M" alone calls new
     * M(). A null string, or " ;x", returns the identity mapper.
     */
    public static URLMapper getInstance(String params) throws CCX509ConfigException {
        if (null == params) {
            return getDefaultInstance();
        }
        // Only the first ';' splits the string, so any later semicolons stay in the parameter.
        int index = params.indexOf(';');
        String mapperParam;
        String mapperClassName;
        if (index >= 0) {
            mapperParam = params.substring(index + 1).trim();
            mapperClassName = params.substring(0, index).trim();
        } else {
            // Without a ';', the name is not trimmed, so surrounding spaces reach Class.forName.
            mapperClassName = params;
            mapperParam = null;
        }
        if (mapperClassName.isEmpty()) {
            return getDefaultInstance();
        }
        Class<?> mapperClass;
        try {
            mapperClass = Class.forName(mapperClassName);
            // This check runs before construction, so the casts below cannot fail.
            if (!URLMapperSpi.class.isAssignableFrom(mapperClass)) {
                throw new CCX509ConfigException("Вказаний клас транслятора URL не реалізує потрібний інтерфейс.");
            }
        } catch (ClassNotFoundException e) {
            throw new CCX509ConfigException("Не знайден класс транслятора URL: " + mapperClassName, e);
        }
        Constructor<?> ctr = null;
        URLMapperSpi mapper = null;
        // "a.b.M;" leaves an empty parameter after trimming and takes the no-argument branch.
        if (null != mapperParam && !mapperParam.isEmpty()) {
            try {
                // getConstructor finds public constructors only.
                ctr = mapperClass.getConstructor(new Class[]{String.class});
                try {
                    Object obj = ctr.newInstance(new Object[]{mapperParam});
                    mapper = (URLMapperSpi) obj;
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new CCX509ConfigException(
                            String.format("Помилка створення екземпляра класса транслятора URL %s: %s",
                                    mapperClassName, e.getMessage()),
                            e);
                }
            } catch (NoSuchMethodException e) {
                throw new CCX509ConfigException(
                        "У класса транслятора URL відсутній конструктор із строковим аргументом.");
            }
        } else {
            try {
                ctr = mapperClass.getConstructor();
                try {
                    Object obj = ctr.newInstance();
                    mapper = (URLMapperSpi) obj;
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new CCX509ConfigException(
                            String.format("Помилка створення екземпляра класса транслятора URL %s: %s",
                                    mapperClassName, e.getMessage()),
                            e);
                }
            } catch (NoSuchMethodException e) {
                DebugHelper.println("Class has no default constructor.");
                throw new CCX509ConfigException("У класса транслятора URL, відсутній конструктор за промовчанням.");
            }
        }
        return new URLMapper(mapper);
    }

    public URLMapper(URLMapperSpi mapper) {
        this.mapper = mapper;
    }

    @Override
    public String map(String url) {
        // A null result from the delegate also falls back to the original URL.
        if (null != mapper) {
            String result = mapper.map(url);
            if (null != result) {
                return result;
            }
        }
        return url;
    }
}
