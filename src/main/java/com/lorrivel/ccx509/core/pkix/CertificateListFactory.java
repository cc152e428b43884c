package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7c;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Фабрика списков сертификатов.
 */
public class CertificateListFactory {

    private CertificateListFactory() {
    }

    /**
     * Карта соответствий расширений файлов (без точки) их типам списков
     * сертификатов.
     */
    private static final Map<String, CertificateListType> fileExtensionToListType;

    static {
        // Keys are lowercase and matched exactly, so an extension such as "CER" is not found and
        // falls back to UNKNOWN.
        HashMap<String, CertificateListType> map = new HashMap<>();
        map.put("p7c", CertificateListType.PKCS7c);
        map.put("p7b", CertificateListType.PKCS7c);
        map.put("p7", CertificateListType.PKCS7c);
        map.put("spc", CertificateListType.PKCS7c);

        map.put("pkipath", CertificateListType.PkiCertPath);

        map.put("cer", CertificateListType.CER);
        map.put("crt", CertificateListType.CER);
        map.put("der", CertificateListType.CER);

        fileExtensionToListType = Collections.unmodifiableMap(map);
    }

    /**
     * Вернет карту разрешённых расширений файлов списков сертификатов, и их
     * типов.
     *
     * @return Неизменяемая карта расширений файлов (без ведущей точки) и их
     * типов.
     */
    public static Map<String, CertificateListType> getFileExtensionToTypeMap() {
        return fileExtensionToListType;
    }

    /**
     * Вернет предполагаемый тип списка сертификатов на основе расширения файла,
     * который содержит данный список.
     *
     * @param fileExtension Расширение файла (без ведущей точки).
     * @return Тип списка сертификатов. Если тип не известен, вернет
     * {@link CertificateListType#UNKNOWN}.
     */
    public static CertificateListType guessTypeFromFileExtension(String fileExtension) {
        // A null extension is looked up like any other key; HashMap accepts it and returns null,
        // which becomes UNKNOWN.
        CertificateListType t = fileExtensionToListType.get(fileExtension);
        if (null == t) {
            return CertificateListType.UNKNOWN;
        }
        return t;
    }

    /**
     * Вернет {@code true}, если переданная структура ASN.1 соответствует
     * структуре сертификата, иначе вернет {@code false}.
     *
     * @param obj Объект с представлением сертификата в структуре ASN.1.
     * @return {@code true}, если переданная структура ASN.1 соответствует
     * структуре сертификата, иначе {@code false}.
     */
    public static boolean isCertificateObject(DERObject obj) {
        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) obj;
            // An X.509 Certificate is a SEQUENCE of exactly three parts: tbsCertificate,
            // signatureAlgorithm and signatureValue as a BIT STRING.
            if (seq.size() != 3) {
                return false;
            }

            DEREncodable field = seq.getObjectAt(0);
            if (!(field instanceof ASN1Sequence)) {
                return false;
            }
            if (!(seq.getObjectAt(2) instanceof DERBitString)) {
                return false;
            }

            ASN1Sequence tbsSeq = (ASN1Sequence) field;
            // The first tbsCertificate field must be the explicit [0] version tag. Certificates
            // that leave the version out, which v1 certificates may do, are not recognised here.
            if (tbsSeq.size() < 6) { // 6 обязательных элементов tbsCertificate
                return false;
            }
            field = tbsSeq.getObjectAt(0);
            if (field instanceof DERTaggedObject) {
                DERTaggedObject tagged = (DERTaggedObject) field;
                if (tagged.getTagNo() != 0) {
                    return false;
                }
                if (tagged.getObject() instanceof DERInteger) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Вернет предполагаемый тип списка сертификатов, основываясь на его
     * содержимом.
     *
     * @param obj Объект структуры ASN.1, представляющей список сертификатов.
     * @return Тип списка сертификатов. Если тип не удалось определить, вернет
     * {@link CertificateListType#UNKNOWN}.
     */
    public static CertificateListType guessTypeFromObject(DERObject obj) {
        // The certificate check has to run first, because a certificate is itself a SEQUENCE and
        // would otherwise be handled as a list or as a ContentInfo.
        if (isCertificateObject(obj)) {
            return CertificateListType.CER;
        }

        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) obj;
            // PKCS7CContentInfo ::= ContentInfo
            //     (WITH COMPONENTS {
            //            ...,
            //            contentType (id-signedData),
            //            content (CONTAINING SignedData)
            //        })
            if (seq.size() == 2) {
                try {
                    // A 2-element sequence that does not parse as ContentInfo falls through to the
                    // certificate-path check below. A valid ContentInfo with a type other than
                    // signedData returns UNKNOWN at once.
                    ContentInfo ci = ContentInfo.getInstance(seq);
                    if (ci.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                        return CertificateListType.PKCS7c;
                    }
                    return CertificateListType.UNKNOWN;
                } catch (Exception e) {
                }
            }

            // CertificateList::SEQUENCE OF Certificate 
            for (int index = 0; index < seq.size(); index++) {
                DERObject element = seq.getObjectAt(index).getDERObject();
                if (!isCertificateObject(element)) {
                    return CertificateListType.UNKNOWN;
                }
            }
            return CertificateListType.PkiCertPath;
        }

        return CertificateListType.UNKNOWN;
    }

    /**
     * Вернет коллекцию сертификатов, прочитанную из переданного потока.
     *
     * @param is Поток с сертификатами.
     * @param hint Ожидаемый тип списка сертификатов.
     * {@link CertificateListType#UNKNOWN} если не известен.
     * @return Коллекция сертификатов.
     * @throws IOException
     * @throws CertificateParsingException
     */
    public static Collection<? extends CCX509Certificate> getInstance(InputStream is, CertificateListType hint)
            throws IOException, CertificateParsingException {
        // The whole stream is buffered so the same bytes can be parsed twice: first by the hint,
        // then by content.
        byte[] bs = StreamUtils.readStreamFully(is);

        // пробуем распарсить по ожидаемому типу
        ByteArrayInputStream bis = new ByteArrayInputStream(bs);
        try {
            // UNKNOWN and any unlisted type skip this switch and go directly to content detection.
            switch (hint) {
                case PKCS7c:
                    return PKCS7c.parse(bis);
                case PkiCertPath:
                    return PkiPath.parse(bis);
                case CER: {
                    CCX509Certificate cert = CCX509Certificate.getInstance(bis);
                    ArrayList<CCX509Certificate> list = new ArrayList<>(1);
                    list.add(cert);
                    return list;
                }
            }
        } catch (IllegalArgumentException e) {
            if (DebugHelper.debugging()) {
                DebugHelper.error("Помилка у форматі списку сертифікатів: " + e);
                DebugHelper.println(e);
            }
        }

        // пробуем распарсить как ASN.1 с определением типа по содержимому
        try {
            ASN1InputStream ais = new ASN1InputStream(bs);
            DERObject obj = null;
            CertificateListType listType;
            try {
                // Only the first ASN.1 object is read, and any bytes after it are ignored.
                obj = ais.readObject();
                if (null == obj) {
                    throw new IOException("Неприпустимий формат списка сертифікатів.");
                }
                listType = CertificateListFactory.guessTypeFromObject(obj);
            } finally {
                ais.close();
            }
            switch (listType) {
                case PKCS7c:
                    return PKCS7c.parse(obj);
                case PkiCertPath:
                    return PkiPath.parse(obj);
                case CER: {
                    CCX509Certificate cert = CCX509Certificate.getInstance(obj);
                    ArrayList<CCX509Certificate> list = new ArrayList<>(1);
                    list.add(cert);
                    return list;
                }
            }
            throw new IOException("Невідомий тип списку сертифікатів.");
        } catch (IllegalArgumentException e) {
            // Format errors from detection-based parsing are reported to the caller as
            // IOException.
            throw new IOException("Помилка у форматі списку сертифікатів.", e);
        }
    }

    /**
     * Вернет коллекцию сертификатов, прочитанную из переданного объекта
     * структуры ASN.1.
     *
     * @param obj Объект структуры ASN.1.
     * @param hint Ожидаемый тип списка сертификатов.
     * {@link CertificateListType#UNKNOWN} если не известен.
     * @return Коллекция сертификатов.
     * @throws IllegalArgumentException Неприпустимий формат списка сертифікатів.
     * @throws java.security.cert.CertificateParsingException
     */
    public static Collection<? extends CCX509Certificate> getInstance(DERObject obj, CertificateListType hint)
            throws IllegalArgumentException, CertificateParsingException {
        CertificateListType listType;
        // Unlike the stream overload, a hint other than UNKNOWN is trusted without any fallback if
        // parsing with it fails.
        if (hint == CertificateListType.UNKNOWN) {
            listType = CertificateListFactory.guessTypeFromObject(obj);
        } else {
            listType = hint;
        }
        switch (listType) {
            case PKCS7c:
                return PKCS7c.parse(obj);
            case PkiCertPath:
                return PkiPath.parse(obj);
            case CER: {
                CCX509Certificate cert = CCX509Certificate.getInstance(obj);
                ArrayList<CCX509Certificate> list = new ArrayList<>(1);
                list.add(cert);
                return list;
            }
        }
        throw new IllegalArgumentException("Невідомий тип списку сертифікатів.");
    }
}
