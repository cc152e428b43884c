package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;

import java.io.IOException;

/**
 * A signature entry. Reference checks and file access come from AsicECAdESeal; verify also checks
 * the signature itself against the given options and can fail on certificate lookup, loading or
 * validity.
 */
public interface AsicECAdESSignature extends AsicECAdESeal {
    /**
     * Повертає XML документ підпису
     * @return особистий підпис XAdES
     * @throws CCX509InvalidSignatureFormatException помилка у форматі підпису
     */
    SignedDocument getSignature() throws CCX509InvalidSignatureFormatException;

    /**
     * Проведення перевірки коректності підпису
     * @param signatureVerifyOptions параметри перевірки підпису
     * @return результат перевірки підпису
     * @throws CCX509CertificateNotFoundException   підпис не вдалося перевірити
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException    сертифікат не вдалося завантажити
     * @throws com.lorrivel.ccx509.CCX509CertificateNotValidException    сертифікат підпису протермінувано
     * @throws IOException                          помилка вводу
     * @throws CCX509Exception                      загальна помилка
     */
    boolean verify(SignatureVerifyOptions signatureVerifyOptions) throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, IOException, CCX509Exception;
}
