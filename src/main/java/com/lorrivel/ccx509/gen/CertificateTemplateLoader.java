package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Служебный класс загрузки шаблонов, размещенных в pfx контейнере.
 */
public class CertificateTemplateLoader {
    private CertificateTemplateLoader() {
    }
    
    /**
     * Загрузить шаблоны, размещенные в pfx контейнере.
     * @param is Поток данных pfx контейнера.
     * @return Шаблон запроса на сертификат.
     * @throws IOException В случае ошибки ввода/вывода.
     * @throws CCX509InvalidFormatException В случае ошибки формата.
     */
    public static CertificateTemplate load(InputStream is) throws IOException, CCX509InvalidFormatException {
    	// Templates are always loaded under the default crypto policy; there is no overload that
    	// takes a configuration.
    	CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
    	return CertificateTemplateImpl.loadFromPfx(cryptoConfig, is);
    }
}
