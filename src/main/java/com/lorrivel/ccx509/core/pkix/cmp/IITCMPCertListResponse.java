/*
 * Models the CMP certificate-list response: a ContentInfo whose content is an octet string holding
 * a 4-byte request type, a 4-byte result code and a PKCS#7 encoded certificate list. Three
 * constructors build responses for sending, with SUCCESS, CERT_NOT_FOUND or a chosen status. The
 * stream and byte-array constructors parse a received response into the same fields. toASN1Object
 * produces the wire form from requestID, resultCode and certList, and failed() tells a caller
 * whether getCertificates holds a result.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequest.RequestType;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7c;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import com.lorrivel.ccx509.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;

public class IITCMPCertListResponse extends ASN1Encodable {
    /**
     * Numeric result codes that are written and read. Parsing stores the raw int, so codes outside
     * this enum are kept as they are.
     */
    public enum ResponseStatus {
        SUCCESS(1),
        INVALID_REQUEST_FORMAT(2),
        CERT_NOT_FOUND(3);

        private final int statusCode;

        ResponseStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatus() {
            return statusCode;
        }
    }

    /**
     * Content type that a parsed ContentInfo must carry and that toASN1Object writes.
     */
    public static final ASN1ObjectIdentifier id_iit_cmp_response = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");


    private CertRequest.RequestType requestID;
    private int resultCode;
    /**
     * After parsing a failed response this stays null; every other path sets a set.
     */
    private Set<? extends CCX509Certificate> certList;

    /**
     * Конструює позитивну відповідь CMP, що містить результат виконання успішного запиту.
     *
     * @param requestID Тип запиту (по ідентифікаторам сертифікатів ISSUERANDSERIAL або відбитку
     *                  відкритого ключа KEYID).
     * @param certList  Список сертифікатів, що були одержані за результатами виконаного запиту CMP.
     */
    public IITCMPCertListResponse(CertRequest.RequestType requestID, Collection<? extends CCX509Certificate> certList) {
        this.requestID = Objects.requireNonNull(requestID);
        // Copying into a LinkedHashSet keeps first-seen order and drops entries equal to earlier
        // ones.
        this.certList = new LinkedHashSet<>(certList);
        this.resultCode = ResponseStatus.SUCCESS.getStatus();
    }

    /**
     * Конструює відповідь CMP з кодом <b>CERT_NOT_FOUND</b>, необхідним
     * у випадку, якщо запитуваний сертифікат не знайдено.
     *
     * @param requestID Тип запиту (по ідентифікаторам сертифікатів ISSUERANDSERIAL або відбитку
     *                  відкритого ключа KEYID).
     */
    public IITCMPCertListResponse(CertRequest.RequestType requestID) {
        this.requestID = Objects.requireNonNull(requestID);
        this.certList = new LinkedHashSet<>();
        this.resultCode = ResponseStatus.CERT_NOT_FOUND.getStatus();
    }

    /**
     * Конструює відповідь CMP із заданим кодом результату, наприклад:
     * <li><b>INVALID_REQUEST_FORMAT</b> &mdash; неправильний формат запиту.</li>
     * <li><b>CERT_NOT_FOUND</b> &mdash; запитуваний сертифікат не знайдено.</li>
     *
     * @param requestID     Тип запиту (по ідентифікаторам сертифікатів ISSUERANDSERIAL або відбитку
     *                      відкритого ключа KEYID).
     * @param resultStatus  Код результату виконання запиту CMP.
     */
    public IITCMPCertListResponse(CertRequest.RequestType requestID, ResponseStatus resultStatus) {
        this.requestID = Objects.requireNonNull(requestID);
        this.certList = new LinkedHashSet<>();
        // resultStatus must not be null; passing SUCCESS here gives a successful response with an
        // empty certificate set.
        this.resultCode = resultStatus.getStatus();
    }

    public IITCMPCertListResponse(InputStream is) {
        try {
            ASN1InputStream ais = new ASN1InputStream(is);
            DERObject obj;
            try {
                // Only the first ASN.1 object is read, and closing the ASN1InputStream in finally
                // also closes the caller's stream.
                obj = ais.readObject();
                if (null == obj)
                    throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.");
            } finally {
                ais.close();
            }

            ContentInfo ci;
            try {
                ci = ContentInfo.getInstance(obj);
                if (null == ci)
                    throw new IllegalArgumentException(
                            "Помилка у форматі відповіді сервера CMP ІІТ. Помилка у ContentInfo.");
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", e);
            }

            if (!ci.getContentType().equals(id_iit_cmp_response)) {
                throw new IllegalArgumentException(
                        "Непідтримуваний тип відповіді сервера CMP ІІТ: " + ci.getContentType().getId());
            }

            ASN1OctetString ostr;
            try {
                ostr = ASN1OctetString.getInstance(ci.getContent());
                if (null == ostr)
                    throw new IllegalArgumentException(
                            "Помилка у форматі відповіді сервера CMP ІІТ. Неприпустиме значення content.");
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Непідтримуваний тип даних у відповіді сервера CMP ІІТ: "
                        + ci.getContent().getClass().getName());
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(ostr.getOctets());
            // Decoding order mirrors toASN1Object: request type first, then result code, then the
            // certificate data.
            int requestIDCode = Utils.readInt(bis);

            // Only the two known request types are accepted, and this is checked before
            // getInstance maps the code.
            if (requestIDCode != RequestType.BY_KEYID.getTypeId() &&
                    requestIDCode != RequestType.BY_ISSUERSERIAL.getTypeId()) {
                throw new IllegalArgumentException(String.format(
                        "Помилка у форматі відповіді сервера CMP ІІТ. Непідтримуваний тип відповіді: %d.",
                        requestIDCode));
            }
            requestID = RequestType.getInstance(requestIDCode);
            resultCode = Utils.readInt(bis);

            // The certificate list is parsed only for SUCCESS; for any other code the rest of the
            // octet string is ignored and certList is left unset.
            if (!failed()) { // читаємо список сертифікатів
                certList = PKCS7c.parse(bis);
            }
        } catch (IOException e) {
            // I/O errors while reading are reported like format errors, as
            // IllegalArgumentException with the cause.
            throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", e);
        }
    }

    public IITCMPCertListResponse(byte[] responseBytes) {
        this(new ByteArrayInputStream(responseBytes));
    }

    public boolean failed() {
        // Any code other than SUCCESS counts as failure, including codes not listed in
        // ResponseStatus.
        return resultCode != ResponseStatus.SUCCESS.getStatus();
    }

    public Set<? extends CCX509Certificate> getCertificates() {
        return certList;
    }

    @Override
    public DERObject toASN1Object() {
        // The certificate list is encoded even for failed responses, where the building
        // constructors supply an empty set.
        byte[] encodedCertList = PKCS7c.create(certList);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Two 4-byte words come before the PKCS#7 data, matching what the stream constructor
            // reads back.
            StreamUtils.writeInt32(bos, requestID.getTypeId());
            StreamUtils.writeInt32(bos, resultCode);
            bos.write(encodedCertList);

            byte[] contentBytes = bos.toByteArray();
            ASN1OctetString content = new DEROctetString(contentBytes);
            ContentInfo ci = new ContentInfo(id_iit_cmp_response, content);

            // ContentInfo wraps the octet string under id_iit_cmp_response, which the parsing
            // constructor requires.
            return ci.getDERObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Помилка кодування відповіді CMP: "
                    + e.getLocalizedMessage(), e);
        }

    }
}
