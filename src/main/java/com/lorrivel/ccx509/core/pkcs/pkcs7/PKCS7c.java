package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Static helpers that read and write a PKCS7 signedData used only as a certificate container, with
 * an empty signer set.
 */
public class PKCS7c {
    private PKCS7c() {
        
    }
    /**
     * Перетворювач об'єкта ASN.1 типу ContentInfo (PKCS7 signedData c порожнім набором SignerInformation)
     * у список сертифікатів {@link CCX509Certificate}.
     * 
     * @param obj об'єкт ASN.1 типу ContentInfo (PKCS7 c порожнім набором SignerInformation)
     * @return список сертифікатів {@link CCX509Certificate}
     * @throws IllegalArgumentException Некоректний формат файла PKCS7.
     */
    public static Set<? extends CCX509Certificate> parse(DEREncodable obj) throws IllegalArgumentException {
        // LinkedHashSet keeps the order certificates appear in the set and drops repeats that
        // compare equal.
        final LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<>();
        try {
            ContentInfo content = ContentInfo.getInstance(obj);
            // Any content type other than signedData is rejected before the content is touched.
            if (!content.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                DebugHelper.println("PKCS7c: Invalid p7c content type, expected 'signedData'.");
                throw new IllegalArgumentException("PKCS7c: Invalid p7c content type, expected 'signedData'.");
            }
            DEREncodable contentData = content.getContent();
            // A signedData with no content yields an empty set rather than an error.
            if (null != contentData) {
                SignedData signedData = SignedData.getInstance(contentData);
                ASN1Set certSet = signedData.getCertificates();
                if (certSet != null) {
                    Enumeration<DEREncodable> en = certSet.getObjects();
                    int index = 0;
                    while (en.hasMoreElements()) {
                        DEREncodable certObj = en.nextElement();
                        // A certificate that fails to parse is logged by its position and skipped,
                        // so one bad entry does not lose the rest.
                        try {
                            CCX509Certificate cert = CCX509Certificate.getInstance(certObj);
                            certList.add(cert);
                        }
                        catch (CertificateParsingException | IllegalArgumentException e) {
                            DebugHelper.println("PKCS7c: Invalid certificate format: index= " + index + ": " + e.getLocalizedMessage());
                        }
                        // Index counts every element, skipped ones included, so the logged number
                        // matches the position in the set.
                        index += 1;
                    }
                }
            }
            return certList;
        }
        catch (IllegalArgumentException e) {
            DebugHelper.println("PKCS7c: Invalid p7c certificate list format.");
            DebugHelper.println(e);
            throw e;
        }
    }
    /**
     * Перетворювач наданого PKCS7 потоку даних
     * (контейнера з списком сертифікатів)
     * у список сертифікатів {@link CCX509Certificate}.
     * 
     * @param is PKCS7 потік даних (контейнер з списком сертифікатів)
     * @return список сертифікатів {@link CCX509Certificate}
     * @throws IllegalArgumentException Некоректний формат файла PKCS7.
     * @throws IOException помилка читання потоку
     */
    public static Set<? extends CCX509Certificate> parse(InputStream is) throws IllegalArgumentException, IOException {
        // Only the first ASN.1 object of the stream is read; closing the ASN1InputStream in
        // finally also closes the given stream.
        ASN1InputStream ais = new ASN1InputStream(is);
        try {
            DERObject obj = ais.readObject();
            return parse(obj);
        }
        finally {
            ais.close();
        }
    }
    /**
     * Перетворювач наданого масиву бітів з даними PKCS7
     * (контейнера з списком сертифікатів)
     * у список сертифікатів {@link CCX509Certificate}.
     * 
     * @param bytes масив бітів з даними PKCS7 (контейнера з списком сертифікатів)
     * @return список сертифікатів {@link CCX509Certificate}
     * @throws IllegalArgumentException Некоректний формат файла PKCS7.
     */
    public static Set<? extends CCX509Certificate> parse(byte[] bytes) throws IllegalArgumentException {
        try {
            return parse(new ByteArrayInputStream(bytes));
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Неприпустимий формат PKCS7 списка сертифікатів.", e);
        }
    }
    /**
     * Створення PKCS7 из списка сертифікатів.
     * 
     * @param certList список сертифікатів
     * @return об'єкт ASN.1 типу ContentInfo (PKCS7 c порожнім набором SignerInformation)
     */
    public static byte[] create(Collection<? extends CCX509Certificate> certList) {
        // An empty collection still produces a valid signedData with an empty certificate set.
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (CCX509Certificate cert : certList) {
            v.add(cert);
        }
        DERSet certSet = new DERSet(v);
        
        // Digest algorithms and signer infos are empty sets and the inner content is id-data with
        // no value, so no signature is carried.
        ASN1Set digestAlgs = new DERSet();
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
        ASN1Set crls = null;
        ASN1Set signerInfos = new DERSet();
        SignedData signedData = new SignedData(digestAlgs, contentInfo, certSet, crls, signerInfos);

        ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
       
        DERObject obj = content.toASN1Object();
        byte[] bytes = obj.getDEREncoded();
        return bytes;
    }
}
