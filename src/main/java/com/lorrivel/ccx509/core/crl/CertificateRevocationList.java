package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CertificateList;
import ply.bouncycastle.asn1.x509.TBSCertList;

/**
 * Клас інкапсулює в собі необхідну інформацію від АЦСК про скасовані
 * сертифікати.
 *
 * <h3>ASN1-опис СВС</h3>
 * <pre>{@code
 * TBSCertList  ::=  SEQUENCE  {
 *     version                 Version OPTIONAL,
 *         -- if present, must be v2
 *     signature               AlgorithmIdentifier,
 *     issuer                  Name,
 *     thisUpdate              Time,
 *     nextUpdate              Time OPTIONAL,
 *     revokedCertificates     SEQUENCE OF SEQUENCE  {
 *         userCertificate         CertificateSerialNumber,
 *         revocationDate          Time,
 *         crlEntryExtensions      Extensions OPTIONAL
 *             -- if present, version must be v2
 *         }  OPTIONAL,
 *     crlExtensions           [0]  EXPLICIT Extensions OPTIONAL
 *         -- if present, version must be v2
 *     }
 *
 * CertificateList  ::=  SEQUENCE  {
 *     tbsCertList          TBSCertList,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signature            BIT STRING  }
 * }</pre>
 */
public class CertificateRevocationList extends ASN1Encodable implements CRL {
    // ======================= КОНСТАНТИ ===========================
    /**
     * ASN.1-структура СВС.
     */
    private final CertificateList crl;
    /**
     * Інформація, що виділяється з СВС і використовується системою.
     */
    private final CertificateRevocationListInfo crlInfo;

    /**
     * Placeholder source address given to lists built from an in-memory ASN.1 object, because the
     * constructor rejects a null URI.
     */
    private static final URI emptyUri;

    static {
        URI uri;
        try {
            // An empty string is a valid relative URI, so the catch branch is not expected to run;
            // if it did, emptyUri would be null and every getInstance(ASN1Encodable) call would
            // fail in the constructor.
            uri = new URI("");
        } catch (URISyntaxException ex) {
            uri = null;
        }
        emptyUri = uri;
    }

    // ========================= МЕТОДИ =========================
    /**
     * Отримання об'єкта СВС.
     *
     * @param der об'єкт, що може бути інкапсульованим в об'єкт СВС.
     * @return об'єкт СВС, або {@code null} для вхідного параметру
     * {@code null}
     * @throws CCX509InvalidFormatException помилка формату СВС
     * @see CertificateList#getInstance(java.lang.Object)
     */
    public static CertificateRevocationList getInstance(ASN1Encodable der) throws CCX509InvalidFormatException {
        if (null == der) {
            return null;
        }
        // An existing wrapper is returned as is, so its load time and source URI are kept rather
        // than replaced.
        if (der instanceof CertificateRevocationList) {
            return (CertificateRevocationList) der;
        } else if (der instanceof CertificateList) {
            return new CertificateRevocationList((CertificateList) der, emptyUri);
        }
        // Any other encodable is re-parsed as a CertificateList; every parse failure, runtime
        // errors included, comes out as CCX509InvalidFormatException with the cause attached.
        try {
            CertificateList crl = CertificateList.getInstance(der);
            return new CertificateRevocationList(crl, emptyUri);
        } catch (Exception ex) {
            throw new CCX509InvalidFormatException("Помилка у форматі СОС: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Отримання об'єкту CertificateRevocationList з потока даних.
     *
     * @param is потік даних, зазвичай, що надійшов з мережі
     * @param url URL, по якому отримано СВС
     * @return об'єкт CertificateRevocationList
     * @throws NullPointerException якщо {@code is == null} або
     * {@code url == null}
     * @throws CCX509InvalidFormatException помилка потоку СВС
     */
    public static CertificateRevocationList getInstance(InputStream is, URI url) throws CCX509InvalidFormatException {
        // Only the stream is checked here; a null url fails later in the constructor, after the
        // stream has already been parsed.
        Objects.requireNonNull(is);
        CertificateList crl = CrlUtils.parseCrl(is);
        return new CertificateRevocationList(crl, url);
    }

    /**
     * Коструктор класу.
     *
     * @param crl об'єкт {@link CertificateList};
     * @param url URL, з якого отримано СВС
     * @throws CCX509InvalidFormatException помилка формату об'єкта {@code crl}
     */
    public CertificateRevocationList(CertificateList crl, URI url) throws CCX509InvalidFormatException {
        // The info object is built eagerly, so a list without extensions or without
        // authorityKeyIdentifier cannot be wrapped at all.
        this.crl = Objects.requireNonNull(crl);
        this.crlInfo = new CertificateRevocationListInfo(crl, Objects.requireNonNull(url));
    }

    @Override
    public CertificateRevocationListInfo getCrlInfo() {
        return crlInfo;
    }

    /**
     * Отримання CertificateList.
     *
     * @return ASN.1-структура СВС
     */
    public CertificateList getCrl() {
        return crl;
    }

    /**
     * Перевірка цілісності списку. Метод використовується тільки для перевірки
     * підпису СВС.
     *
     * @param keyMedia носій ключа для перевірки підпису; якщо {@code null},
     * використовується програмна перевірка
     * @param cert сертифікат, яким підписано СВС
     * @return {@code true}, якщо підпис цілісний
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509SignatureException помилка перевірки цифрового підпису СВС
     */
    public boolean verify(KeyMediaProvider keyMedia, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException, CCX509SignatureException {
        // алгоритм підпису СВС має збігатися з алгоритмом, вказаним у TBSCertList
        AlgorithmIdentifier sigAlgId = crl.getSignatureAlgorithm();
        // The OID is taken from the outer signatureAlgorithm; parameters are compared together
        // with it below but are not passed on to the provider.
        ASN1ObjectIdentifier sigAlgOid = sigAlgId.getAlgorithm();
        TBSCertList tbs = crl.getTBSCertList();
        AlgorithmIdentifier tbsSigAlgId = tbs.getSignature();
        // Comparison covers the whole AlgorithmIdentifier, OID and parameters, so an encoding
        // difference in parameters alone fails verification.
        if (!sigAlgId.equals(tbsSigAlgId)) {
            throw new CCX509SignatureException("Алгоритм цифрового підпису СВС відрізняється "
                    + "від збереженого у структурі TBSCertList.");
        }
        // ================ ініціалізація перевірки підпису ==================
        SignatureProvider sigProv;
        // A key medium, when given, chooses its own verification path; otherwise a software
        // provider is built from the default policy's crypto configuration.
        if (null != keyMedia) {
            sigProv = keyMedia.initVerify(sigAlgOid, cert);
        } else {
            CryptoConfig  cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
            sigProv = new SoftSignatureProvider(cryptoConfig, sigAlgOid, cert);
        }
        // The signed data is the TBSCertList, not the whole list; the signature BIT STRING is used
        // as raw bytes.
        sigProv.update(crl.getTBSCertList());
        byte[] sigBytes = crl.getSignature().getBytes();
        // A mismatch is reported as false, while an unusable algorithm or key is thrown by the
        // provider.
        boolean sigValid = sigProv.verify(sigBytes);
        return sigValid;
    }

    @Override
    public DERObject toASN1Object() {
        // Encoding is delegated so the original structure is re-emitted unchanged.
        return crl.toASN1Object();
    }
}
