/*
 * Creates providers by type. Only PROVIDER_PKCS11 is supported, and the overload without a type
 * uses a process-wide default. An unsupported type raises IllegalArgumentException when a provider
 * is requested. The overload with a library path also requires that path to be absolute.
 */
package ua.lorrivel.scm;

import java.io.File;

/**
 * Factory to produce concrete implementation of crypto media providers
 *
 */
public class ScmProviderFactory {
    public final static int PROVIDER_PKCS11 = 2;

    /**
     * Static and shared by all callers, so set_default_provider_type affects every later
     * getInstance(media_type) call.
     */
    protected static int default_provider_type = PROVIDER_PKCS11;


    public static int get_default_provider_type() {
        return default_provider_type;
    }


    public static void set_default_provider_type(int provider_type) {
        // Only values above 2 are rejected here. A value of 0, 1 or a negative number is stored,
        // and getInstance then fails with IllegalArgumentException.
        if (provider_type > 2)
            throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);

        default_provider_type = provider_type;
    }


    public static ScmProvider getInstance(int provider_type, ScmMediaType media_type) throws ScmException {
        switch (provider_type) {
            case PROVIDER_PKCS11:
                return new ScmPKCS11Provider(media_type);
            default:
                throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);
        }
    }


    /**
     * Reads the default at call time, not when the class loads.
     */
    public static ScmProvider getInstance(ScmMediaType media_type) throws ScmException {
        return getInstance(default_provider_type, media_type);
    }


    public static ScmProvider getInstance(int provider_type, ScmMediaType media_type, String path_to_pkcs11_dll)
            throws ScmException {
        File file = new File(path_to_pkcs11_dll);
        // The absolute-path check runs before the type switch. So a path such as "lib/pkcs11.so"
        // fails with ScmException even for a supported type, and a relative path with an
        // unsupported type also gives ScmException rather than IllegalArgumentException.
        if (!file.isAbsolute())
            throw new ScmException(
                    "Динамічна бібліотека повинна бути вказана абсолютним значенням, а не відносним.");

        switch (provider_type) {
            case PROVIDER_PKCS11:
                return new ScmPKCS11Provider(media_type, path_to_pkcs11_dll);
            default:
                throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);
        }
    }

}
