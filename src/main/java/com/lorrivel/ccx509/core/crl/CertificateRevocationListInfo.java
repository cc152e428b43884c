package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.certs.IssuerAndSerial;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.CertificateList;
import ply.bouncycastle.asn1.x509.DistributionPoint;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Інформація СВС, виділена з об'єкта CRL.
 */
public class CertificateRevocationListInfo {

    /**
     * Видавець СВС.
     */
    private final X500Principal issuer;
    /**
     * Час, вказаний в полі thisUpdate. Відповідно в nextUpdate.
     */
    private final Date thisUpdate, nextUpdate;
    /**
     * Серійний номер СВС, або null, якщо не вказаний.
     */
    private final BigInteger crlNumber;
    /**
     * Ідентифікатор ключа видавця СВС. Завжди присутнє одне з двох полів:
     * issuerKeyId або issuerAndSerial.
     */
    private final KeyIdentifier issuerKeyId;
    /**
     * Ім'я та серійний номер сертифіката видавця СВС. Завжди присутнє одне з
     * двох полів: issuerKeyId або issuerAndSerial.
     */
    private final IssuerAndSerial issuerAndSerial;
    /**
     * Значення розширення deltaCRLIndicator, якщо вказане, інакше null.
     * Це значить що СВС є частковим оновленням повного.
     */
    private final BigInteger baseCrlNumber;

    /**
     * Points from the cRLDistributionPoints extension; no getter exposes this list.
     */
    private final List<DistributionPoint> crlDistributionPoint;

    /**
     * Points from the freshestCRL extension, where delta lists are published.
     */
    private final List<DistributionPoint> deltaCrlDistributionPoint;

    /**
     * Алгоритм цифрового підпису відкличного списку.
     */
    private final AlgorithmIdentifier sigAlgId;
    /**
     * Цифровий підпис відкличного списку.
     */
    private final DERBitString signature;
    /**
     * Час створення цього об'єкта (завантаження СВС в систему).
     */
    private final Date loadTime = new Date();
    /**
     * Адреса, з якої отримано СВС, або {@code null}, якщо вона не вказана.
     */
    private final URI url;

    /**
     * Текстове представлення інформації про СВС.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The list type depends only on whether deltaCRLIndicator was present.
        sb.append(String.format("Тип: %s\n", isDeltaCrl() ? "частковий" : "базовий"));
        sb.append(String.format("Номер: %s\n", crlNumber));
        if (isDeltaCrl()) {
            // Reached only for a delta list, so baseCrlNumber is non-null here.
            sb.append(String.format("Номер базового СВС: %s\n", baseCrlNumber.toString()));
        }
        sb.append(String.format("Час видання: %s\n", X509CertHelper.getCertDateText(thisUpdate)));
        sb.append(String.format("Час видання наступного: %s\n",
                nextUpdate != null ? X509CertHelper.getCertDateText(nextUpdate) : "не вказан"));
        sb.append("Видавець: ").append(X509NameUtils.nameToString(issuer)).append('\n');
        sb.append("Підписувач: ");
        if (null != issuerKeyId) {
            sb.append(String.format("Ід. ключа: %s\n", issuerKeyId.toString()));
        } else {
            // The constructor sets exactly one of issuerKeyId or issuerAndSerial, so this branch
            // always has an object to print.
            sb.append(issuerAndSerial.toString());
        }
        sb.append(String.format("Завантажено: %s\n", X509CertHelper.getCertDateText(getLoadTime())));
        sb.append(String.format("URL: %s\n", getLoadUrl() == null ? "н/д" : getLoadUrl()));
        return sb.toString();
    }

    /**
     * Конструктор класу. Розбирає стандартні розширення СВС; при помилці
     * кидає виключення.
     *
     * @param input інформація СВС
     * @throws CCX509InvalidFormatException
     */
    public CertificateRevocationListInfo(CertificateList input) throws CCX509InvalidFormatException {
        this(input, null);
    }   

    /**
     * Конструктор класу. Розбирає стандартні розширення СВС; при помилці
     * кидає виключення.
     *
     * @param input інформація СВС
     * @param url URL, з якого отримана СВС, або {@code null}.
     * @throws CCX509InvalidFormatException
     */
    @SuppressWarnings("deprecation")
    public CertificateRevocationListInfo(CertificateList input, URI url) throws CCX509InvalidFormatException {
        // ====================== Частина даних =======================
        this.url = url;
        // Signature algorithm and value come from the outer CertificateList, not from TBSCertList.
        sigAlgId = input.getSignatureAlgorithm();
        signature = input.getSignature();
        // issuer
        issuer = X509NameUtils.toX500Principal(input.getIssuer());

        // The 'thisUpdate' time
        thisUpdate = input.getThisUpdate().getDate();

        // The 'nextUpdate' time may not be present
        Time nextUpdateTime = input.getNextUpdate();
        if (null != nextUpdateTime) {
            // nextUpdate stays null when the field is absent; callers must allow for that.
            nextUpdate = nextUpdateTime.getDate();
        } else {
            nextUpdate = null;
        }
        X509Extensions extensions = input.getTBSCertList().getExtensions();
        // Lists without extensions are rejected because authorityKeyIdentifier is required below.
        if (null == extensions) {
            throw new CCX509InvalidFormatException("У СВС відсутнє поле розширень 'extensions'.");
        }
        // Пошук розширень
        X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
        if (null == ext) {
            // Обов'язкове розширення
            throw new CCX509InvalidFormatException("У розширеннях СВС відсутній ідентифікатор ключа видавця.");
        }
        // ================= issuerKeyId/IssuerAndSerial =================
        AuthorityKeyIdentifier authorityKeyId = null;
        try {
            // Every parse error, including the explicit missing-name exception thrown inside, is
            // rewrapped with the generic prefix below.
            authorityKeyId = AuthorityKeyIdentifier.getInstance(ext);
            byte[] keyIdBytes = authorityKeyId.getKeyIdentifier();
            // keyIdentifier takes precedence; issuer name and serial are used only when no key id
            // is given.
            if (null == keyIdBytes) {
                GeneralNames names = authorityKeyId.getAuthorityCertIssuer();
                // serial may be null if the extension carries only an issuer name; it is passed on
                // as is.
                BigInteger serial = authorityKeyId.getAuthorityCertSerialNumber();
                // перетворення імені видавця до X500Principal
                X500Principal issuerName = X509NameUtils.toX500Principal(names);
                if (null == issuerName) {
                    throw new CCX509InvalidFormatException("Відсутнє ім'я видавця СВС в розширенні authorityKeyIdentifier.");
                }
                // Exactly one of the two issuer references is non-null once construction finishes.
                this.issuerAndSerial = new IssuerAndSerial(issuerName, serial);
                this.issuerKeyId = null;
            } else {
                this.issuerAndSerial = null;
                KeyIdentifier id = new KeyIdentifier(keyIdBytes);
                this.issuerKeyId = id;
            }

        } catch (Exception ex) {
            throw new CCX509InvalidFormatException("Помилка у форматі ідентифікатора ключа видавця СВС: " + ex.getLocalizedMessage(), ex);
        }
        // =================== Номер СВС ====================
        ext = extensions.getExtension(X509Extension.cRLNumber);
        if (null != ext) {
            // параметр присутній
            try {
                // A value that is not an INTEGER fails the cast and is reported as a format error.
                DERInteger di = (DERInteger) ext.getParsedValue();
                // getPositiveValue reads the bytes as unsigned, so a negative encoding such as
                // 0xFF gives 255 rather than -1.
                crlNumber = di.getPositiveValue();
            } catch (Exception ex) {
                throw new CCX509InvalidFormatException("Помилка у розширенні cRLNumber СВС: " + ex.getLocalizedMessage(), ex);
            }
        } else {
            // розширення не обов'язкове
            crlNumber = null;
        }
        // =============== baseCrlNumber/deltaCrlIndicator ===============
        ext = extensions.getExtension(X509Extension.deltaCRLIndicator);
        // This extension's presence is what marks the list as a delta; its value is the number of
        // the base list it updates.
        if (null != ext) {
            try {
                DERInteger di = (DERInteger) ext.getParsedValue();
                baseCrlNumber = di.getPositiveValue();
            } catch (Exception ex) {
                throw new CCX509InvalidFormatException("Помилка у розширенні deltaCRLIndicator СВС: " + ex.getLocalizedMessage(), ex);
            }
        } else {
            this.baseCrlNumber = null;
        }
        // ================ CRL Distribution Points ========================
        // OID розширення з точками розповсюдження відповідно до типу СВС
        ASN1ObjectIdentifier dpListOid = baseCrlNumber == null
                ? X509Extension.cRLDistributionPoints
                : X509Extension.freshestCRL;
        // dpListOid is not used; both lists are always read by their fixed OIDs.
        crlDistributionPoint = X509ExtensionsHelper.getDistributionPointList(extensions, X509Extension.cRLDistributionPoints);
        // точки розповсюдження часткових СВС (freshestCRL)
        deltaCrlDistributionPoint = X509ExtensionsHelper.getDistributionPointList(extensions, X509Extension.freshestCRL);
    }

    /**
     * Визначить, чи є СВС частковим оновленням базового списку.
     *
     * @return {@code true}, якщо цей СВС є частковим оновленням.
     */
    public boolean isDeltaCrl() {
        // Null unless the constructor found deltaCRLIndicator.
        return baseCrlNumber != null;
    }

    /**
     * Отримання значення CRL Number базового СВС, для якого цей СВС є частковим
     * оновленням, або {@code null}, якщо цей СВС є базовим.
     *
     * @return CRL Number базового СВС, або {@code null}, якщо цей СВС є базовим.
     */
    public BigInteger getBaseCrlNumber() {
        return baseCrlNumber;
    }

    /**
     * Ідентифікатор ключа видавця СВС.
     *
     * @return ідентифікатор ключа видавця або {@code null}, якщо не вказаний
     */
    public KeyIdentifier getIssuerKeyId() {
        return issuerKeyId;
    }

    /**
     * Ім'я та серійний номер сертифіката видавця СВС.
     *
     * @return ім'я та серійний номер або {@code null}, якщо вказано
     * ідентифікатор ключа
     */
    public IssuerAndSerial getIssuerAndSerial() {
        return issuerAndSerial;
    }

    /**
     * Отримання видавця СВС.
     *
     * @return видавець СВС
     */
    public X500Principal getIssuer() {
        return issuer;
    }

    /**
     * Час видання списку.
     *
     * @return час видання списку
     */
    public Date getThisUpdate() {
        return thisUpdate;
    }

    /**
     * Час видання наступного списку.
     *
     * @return Час видання наступної версії СВС. Може бути {@code
     * null}.
     */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    /**
     * Отримання серійного номера списку.
     *
     * @return серійний номер списку або {@code null}, якщо він не вказан
     */
    public BigInteger getCrlNumber() {
        return crlNumber;
    }

    /**
     * Повертає час завантаження списку.
     *
     * @return час завантаження СВС
     */
    public Date getLoadTime() {
        return loadTime;
    }

    /**
     * Повертає URL, з якого отримана СВС, або {@code null}, якщо він не
     * вказаний.
     *
     * @return URL, за яким отримана поточна СВС, або {@code null}
     */
    public URI getLoadUrl() {
        return url;
    }

    /**
     * Отримання алгоритму цифрового підпису.
     *
     * @return алгоритм цифрового підпису
     */
    public final AlgorithmIdentifier getSigAlgId() {
        return sigAlgId;
    }

    /**
     * Отримання цифрового підпису.
     *
     * @return цифровий підпис
     */
    public final DERBitString getSignature() {
        return signature;
    }

    /**
     * Отримання списку точок розповсюдження часткового СВС (freshestCRL).
     * Список не може бути змінений.
     *
     * @return список точок розповсюдження часткового СВС
     */
    public List<DistributionPoint> getDeltaDistributionPointList() {
        // The wrapper blocks changes through the returned view only.
        return Collections.unmodifiableList(deltaCrlDistributionPoint);
    }

}
