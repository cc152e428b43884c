package com.lorrivel.x509.rest.common.certmaintenance;

/**
 * Доставка запитів на сертифікат до центру сертифікації.
 */
public interface ICertificationRequestTransport {

    /**
     * Надсилає запит на сертифікат у форматі PKCS#7 (запит, підписаний діючим ключем).
     *
     * @param aRequest закодований запит
     * @param aId ідентифікатор запиту (ідентифікатор ключа суб'єкта у шістнадцятковому вигляді)
     */
    void sendPkcs7Request(byte[] aRequest, String aId) throws SendCertificationRequestException;

    /**
     * Надсилає запит на сертифікат у форматі PKCS#10.
     *
     * @param aRequest закодований запит
     * @param aId ідентифікатор запиту (ідентифікатор ключа суб'єкта у шістнадцятковому вигляді)
     */
    void sendPkcs10Request(byte[] aRequest, String aId) throws SendCertificationRequestException;

    /**
     * @return розширення імені файлу запиту PKCS#10
     */
    default String getPkcs10FileExtension() {
        // Given without a leading dot. ProxyCertificationRequestTransport adds the dot when it
        // builds "id.extension".
        return "p10";
    }

    /**
     * @return розширення імені файлу запиту PKCS#7
     */
    default String getPkcs7FileExtension() {
        // Without a leading dot, like getPkcs10FileExtension.
        return "p7s";
    }
}
