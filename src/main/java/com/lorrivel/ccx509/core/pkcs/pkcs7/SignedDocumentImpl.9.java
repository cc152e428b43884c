package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;

/**
 * A PKCS#7/CMS signed document that encodes itself as ASN.1. The closed flag is volatile so that a
 * close made on one thread is seen by the others; accessors check it through assertClosed().
 */
public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument
{
    private X509Manager x509Mgr;
    protected transient volatile boolean closed;

    public enum VerifyWithResultOptions
    {
        /**
         * Виконати повний аналіз статусу сертифікату підписувача.
         */
        COMPLETE_REV_CHECK,

        /**
         * Пропустити перевірку криптографічної коректності підпису.
         */
        SKIP_SIGNATURE_VERIFICATION,

        /**
         * Пропустити перевірку позначки часу підпису.
         */
        SKIP_SIG_TIMESTAMP_VERIFICATION,

        /**
         * Пропустити перевірку позначки часу даних.
         */
        SKIP_DATA_TIMESTAMP_VERIFICATION,

        /**
         * Звертатися до OCSP сервісу без використання кешу.
         */
        NO_CACHE_OCSP,
    }

    /**
     * An immutable result of a signature check, holding the validity flag, the certification path
     * that was built, and the revocation check results.
     */
    public static class SigVerificationResult
    {
        private final CertificationPath certPath;
        private final CertificateRevocationCheckResult revocationCheckResult;
        private final boolean sigValid;

        public SigVerificationResult( boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult )
        {
            this.sigValid = sigValid;
            this.certPath = certPath;
            this.revocationCheckResult = revocationCheckResult;
        }

        /**
         * Ланцюг сертифікації, побудований при верифікації підпису.
         */
        public CertificationPath getCertPath()
        {
            return certPath;
        }

        /**
         * Результати перевірки відкликання сертифікатів з ланцюга сертифікації.
         */
        public CertificateRevocationCheckResult getRevocationCheckResult()
        {
            return revocationCheckResult;
        }

        /**
         * Чи є підпис коректним.
         */
        public boolean isSigValid()
        {
            return sigValid;
        }

        /**
         * {@code getSigValid()  == isSigValid()}
         */
        public boolean getSigValid()
        {
            return sigValid;
        }
    }

    /**
     * An inner class, so each signer shares the enclosing document's manager and closed state.
     * Attribute edits are held in the attribute sets and are reflected in the encoded SignerInfo
     * only through getSignerInfo().
     */
    public  class SignerInfo extends ASN1Encodable implements CCX509SignerInfo
    {
        protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
        protected X509AttributeSet authAttributes;
        protected X509AttributeSet unauthAttributes;
        protected int modificationCount;

        /**
         * Видалення атрибутів
         * id_aa_ets_revocationValues
         * id_aa_ets_revocationRefs.
         */
        public void removeRevocationValues()
        {
            // revocation values
            unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);

            // revocation refs
            unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);

            setModified();
        }

        @Override
        public void downgradeSignature( SignedDocumentSigType aNewSigType ) throws IllegalArgumentException
        {
            assertClosed();

            // визначаємо еквівалентний тип B-рівня (даний метод лише обрізає підпис, але не добудовує його)
            SignedDocumentSigType newSigType = aNewSigType.getBLevelEquivalent();
            SignedDocumentSigType currentSigType = getSigType();

            if (newSigType == currentSigType) {
                return; // нічого понижувати
            }

            // перевіряємо, що новий тип не вищий за поточний
            if (newSigType.compareTo(currentSigType) > 0)
                throw new IllegalArgumentException("Неприпустиме значення типу електронного підпису: " + newSigType);

            // знаємо, що тип існуючого підпису - повинен на рівні самому /або вищим/ нового підпису

            if (newSigType == SignedDocumentSigType.CAdES_C)
                throw new IllegalArgumentException("Непідтримуваний тип електронного підпису: " + newSigType);

            // видаляємо лише зайві частки
            boolean removeCertRefs = false;
            boolean removeCertValues = false;
            boolean removeSigTimestamp = false;

            boolean removeRevRefs = false;
            boolean removeRevValues = false;

            // Removing certificate refs also drops certificate values, so values never stay behind
            // without their refs.
            if (currentSigType.hasCertRefs() && !newSigType.hasCertRefs()) {
                removeCertValues = true;
                removeCertRefs = true;
            }

            if (currentSigType.hasCertValues() && !newSigType.hasCertValues()) {
                removeCertValues = true;
            }

            if (currentSigType.hasSigTimestamp() && !newSigType.hasSigTimestamp())
                removeSigTimestamp = true;

            // Revocation refs and values are always removed together, whichever of the two the
            // target type lacks.
            if (currentSigType.hasRevocationRefs() && !newSigType.hasRevocationRefs()) {
                removeRevValues = true;
                removeRevRefs = true;
            }

            if (currentSigType.hasRevocationValues() && !newSigType.hasRevocationValues()) {
                removeRevValues = true;
                removeRevRefs = true;
            }

            // спочатку - refs
            if (removeCertRefs) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
                setModified();
            }

            if (removeCertValues) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certValues);
                setModified();
            }

            if (removeSigTimestamp) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                setModified();
            }

            if (removeRevRefs) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
                setModified();
            }

            if (removeRevValues) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
                setModified();
            }
        }

        @Override
        public String toString()
        {
            // Returns a fixed text once the document is closed, because building the normal text
            // would need the signer data that closing makes unavailable.
            if (closed)
                return "<Документ було закрито>";

            StringBuffer sb = new StringBuffer();

            // Failures while reading the certificate or the signing time are caught, so toString()
            // itself never throws on a damaged signature.
            try {
                CCX509Certificate cc = getSignerCertPath().getUserCert();
                sb.append(X509CertHelper.getCertNamesSerialAndKeyIdText(cc));

            } catch (Exception e) {
                DebugHelper.println("SignerInfo: " + e.getLocalizedMessage());
                DebugHelper.println(e);
                sb.append("<Інформація про сертифікат не може бути отримана>");
            }

            sb.append('\n');

            Date signing_time = null;

            try {
                // If the signing time cannot be read, it is shown as "н/д" in the text below.
                signing_time = get_signing_time();
            } catch (Exception e) { }

            sb.append("Час підпису:\t");
            if (signing_time == null)
                sb.append("н/д");
            else
                sb.append(signing_time.toString());

            return sb.toString();
        }

        public List<TimestampImpl> getTimeStampsFromUnauthAttributes( ASN1ObjectIdentifier attrOid )
        {
            return CAdESUtils.getTimeStamps(x509Mgr, unauthAttributes, attrOid);
        }

        @Override
        public List<? extends CCX509Timestamp> getArchiveTimeStamps()
        {
            // Only version 3 archive timestamps are returned.
            return getArchiveTimeStampsV3();
        }

        /**
         * Повернути масив атрибутів id-aa-ets-archiveTimestampV3
         *
         * @return Зустрінуті позначки часу архівної версії 3.
         */
        public List<TimestampImpl> getArchiveTimeStampsV3()
        {
            assertClosed();

            @SuppressWarnings("UnnecessaryLocalVariable")
            List<TimestampImpl> tsList = getTimeStampsFromUnauthAttributes(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3);

            return tsList;
        }

        @Override
        public List<TimestampImpl> getSignatureTimestamps()
        {
            assertClosed();

            return getTimeStampsFromUnauthAttributes(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        }

        @Override
        public List<TimestampImpl> getContentTimestamps()
        {
            // Content timestamps come from the signed (authenticated) attributes. Signature and
            // archive timestamps come from the unsigned attributes.
            return CAdESUtils.getTimeStamps(x509Mgr, authAttributes, PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
        }

        /**
         * Повернути першу позначку часу id-aa-ets-contentTimestamp з переданих атрибутів.
         *
         * @return Зустрінуту перше позначку часу, або null, якщо не було жодної позначки часу.
         */
        @Override
        public TimestampImpl getContentTimestamp() {

            // An empty list gives null. When several content timestamps exist, the first one in
            // attribute order is returned.
            List<TimestampImpl> timeStampList = getContentTimestamps();
            if (timeStampList.isEmpty())
                return null;

            return timeStampList.get(0);
        }

        public AlgorithmIdentifier getDigestAlgorithm()
        {
            return getSignerInfo().getDigestAlgorithm();
        }

        public AlgorithmIdentifier getDigestEncryptionAlgorithm()
        {
            return getSignerInfo().getDigestEncryptionAlgorithm();
        }

        public ASN1OctetString getEncryptedDigest()
        {
            // Reads the cached field directly, not through getSignerInfo(). Attribute edits never
            // change the encrypted digest, so skipping the rebuild gives the same bytes.
            return signerInfo.getEncryptedDigest();
        }

        public ply.bouncycastle.asn1.cms.SignerIdentifier getSID()
        {
            // The SID is copied unchanged into every rebuild, so the cached field is enough here.
            return signerInfo.getSID();
        }

        public ply.bouncycastle.asn1.cms.SignerInfo getSignerInfo()
        {
            // The cached SignerInfo is rebuilt only after setModified() has raised
            // modificationCount. Every accessor that reads through getSignerInfo() therefore sees
            // the current attribute sets. Resetting the counter to zero keeps repeated reads from
            // rebuilding it again.
            if (modificationCount > 0) { // після змін атрибутів SignerInfo перебудовується
                // An empty attribute set is written as an absent (null) ASN1Set rather than an
                // empty SET. authAttributes may be null here, but unauthAttributes is dereferenced
                // without a null check.
                ASN1Set authAttrs = authAttributes == null || authAttributes.isEmpty() ? null : authAttributes.toASN1Set();

                ASN1Set unauthAttrs = null;
                if (!unauthAttributes.isEmpty())
                    unauthAttrs =  unauthAttributes.toASN1Set();

                ply.bouncycastle.asn1.cms.SignerInfo signerInfo =
                        new ply.bouncycastle.asn1.cms.SignerInfo(
                                this.signerInfo.getSID(),
                                this.signerInfo.getDigestAlgorithm(),
                                authAttrs,
                                this.signerInfo.getDigestEncryptionAlgorithm(),
                                this.signerInfo.getEncryptedDigest(),
                                unauthAttrs);
                this.signerInfo = signerInfo;
                modificationCount = 0;
            }

            return this.signerInfo;
        }

        @Override
        public DERObject toASN1Object()
        {
            return getSignerInfo().getDERObject();
        }

        /**
         * Отримати значення атрибута id_aa_ets_revocationRefs.
         * @return rrefs
         * @throws CCX509InvalidSignatureFormatException
         */
        public CompleteRevocationRefs getCompleteRevocationRefs() throws CCX509InvalidSignatureFormatException
        {
            assertClosed();

            X509Attribute attr = this.unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (null == attr || attr.isEmpty())
                return null; // атрибут відсутній

            // Only the first value of the first matching attribute is parsed. Any further values
            // or duplicate attributes are ignored.
            DEREncodable obj = (DEREncodable)attr.getValues().iterator().next();
            if (null == obj)
                return null;

            try {

                CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(obj);
                return refs;

            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationRefs: " + e.getLocalizedMessage(), e);
            }
        }

        /**
         * Отримати значення атрибута id_aa_ets_revocationValues.
         * @return rvals
         * @throws CCX509InvalidSignatureFormatException
         */
        public RevocationValues getCompleteRevocationValues() throws CCX509InvalidSignatureFormatException
        {
            assertClosed();

            X509Attribute attr = this.unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
            if (null == attr || attr.isEmpty())
                return null; // атрибут відсутній

            DEREncodable obj = (DEREncodable)attr.getValues().iterator().next();
            if (null == obj)
                return null;

            try {

                RevocationValues revValues = RevocationValues.getInstance(obj);
                return revValues;

            } catch (IllegalArgumentException e) {
                String errorMsg = "Помилка у форматі атрибута id-aa-ets-revocationValues: " + e.getLocalizedMessage();
                DebugHelper.println(errorMsg);
                throw new CCX509InvalidSignatureFormatException(errorMsg, e);
            }
        }

        /**
         * Верифікація позначки часу по-частки підпису.
         *
         * @param ts            Позначки часу, що треба верифікувати.
         * @throws CCX509TimeStampException Помилка верифікації позначки часу.
         * @throws CCX509CertificateNotFoundException Сертифікат цифрового підпису не знайдено.
         * @throws CCX509CertificateLoadException Помилка при завантаженні сертифікату завірки підпису.
         * @throws CCX509CertificateNotValidException Сертифікат цифрового підпису недійсний.
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         * @throws java.lang.IllegalStateException Помилка використання документу, якого було закрито.
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509InvalidSignatureException Помилка: неправильний електронний підпис.
         */
        public void verifySignatureTimestamp(
                TimestampImpl ts,
                SignatureVerifyOptions options
        )
                throws CCX509TimeStampException,
                        CCX509CertificateNotFoundException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509OCSPException,
                        CCX509UnsupportedAlgorithmException,
                        IllegalStateException,
                        IllegalArgumentException,
                        CCX509InvalidSignatureException
        {
            // Checks that the document is still open, since the signer data it reads becomes
            // unusable after close.
            assertClosed();

            // The signature timestamp covers the signer's signature value, that is the encrypted
            // digest, not the document content.
            byte[] encryptedDigest = getEncryptedDigest().getOctets();

            // перший крок - перевірка валідності підпису

            boolean sigValid = false;
            try {
                // The timestamp's own signature is checked first. Only when it is valid is the
                // message imprint compared below.
                sigValid = ts.verifySignature(options);
            } catch (CCX509SignatureException e) {
                throw new CCX509TimeStampException("Неможливо перевірити електронний підпис позначки часу: " + e.getLocalizedMessage(), e);
            }

            if (!sigValid)
                throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу електроннго підпису.");

            // другий крок -- перевірка відповідності хешу підпису

            MessageImprint msgImprint = ts.getMessageImprint();
            byte[] tsContentHash = msgImprint.getHashedMessage();

            try {
                // The hash algorithm is taken from the timestamp's message imprint, not from the
                // signer's digest algorithm. The recomputed hash must match the imprint byte for
                // byte.
                Digest digest = DigestFactory.getInstance(msgImprint.getHashAlgorithm());
                digest.update(encryptedDigest, 0, encryptedDigest.length);

                byte[] digestValue = new byte[digest.getDigestSize()];
                digest.doFinal(digestValue, 0);

                if (!Arrays.equals(digestValue, tsContentHash))
                    throw new CCX509TimeStampException("Позначка часу електронного підпису дійсна, але вона не відповідає даним.");
            } catch (CCX509UnsupportedAlgorithmException e) {
                // An unsupported hash algorithm is reported as a timestamp error, so callers see
                // one exception type for all timestamp failures.
                throw new CCX509TimeStampException("Непідтримуваний алгоритм гешування у позначці часу.", e);
            }
        }

        /**
         * Верифіковує всі позначки часу у списку і повертає найдавнішу.
         * В разі виявлення помилки у будь-якій з позначок буде кинуто помилку.
         *
         * @param tsList Список позначок часу електронного підпису.
         * @param skipSigTimestampVerification
         *      Пропустити перевірку позначок часу.
         * @return Найдавнішу позначку часу, або null якщо список порожній.
         * @throws CCX509TimeStampException Недійсний електронний підпис позначки часу електронного підпису.
         * @throws CCX509CertificateNotFoundException Сертифікат цифрового підпису не знайдено.
         * @throws CCX509CertificateLoadException Помилка при завантаженні сертифікату завірки підпису.
         * @throws CCX509CertificateNotValidException Сертифікат цифрового підпису недійсний.
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509InvalidSignatureException Недійсний електронний підпис позначки часу електронного підпису.
         */
        public TimestampImpl verifyAllSignatureTimestamps(
                Collection<? extends CCX509Timestamp> tsList,
                SignatureVerifyOptions verifyOptions,
                boolean skipSigTimestampVerification
        )
                throws CCX509TimeStampException,
                        CCX509CertificateNotFoundException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509OCSPException,
                        CCX509UnsupportedAlgorithmException,
                        IllegalStateException,
                        IllegalArgumentException,
                        CCX509InvalidSignatureException {
            assertClosed();

            TimestampImpl oldestTimestamp = null;
            Date oldestDate = null;

            // The copy is sorted by getTime() in ascending order. A timestamp whose getTime()
            // returns null makes the comparator throw NullPointerException before any verification
            // runs.
            ArrayList<CCX509Timestamp> sortedTsList = new ArrayList<CCX509Timestamp>(tsList);
            Collections.sort(sortedTsList, new Comparator<CCX509Timestamp>(){
                @Override
                public int compare(CCX509Timestamp left, CCX509Timestamp right) {
                    long timeLeft = left.getTime().getTime();
                    long timeRight = right.getTime().getTime();
                    return Long.compare(timeLeft, timeRight);
                }
            });


            // Iterates the caller's tsList, not sortedTsList, so the sort does not set the
            // visiting order. The oldest entry is picked by the explicit date comparison below, so
            // the result does not depend on that order. Every timestamp is still verified before
            // the result is returned, and the first failure aborts with an exception.
            for (CCX509Timestamp t : tsList) {
                TimestampImpl ts = (TimestampImpl)t;

                if (!skipSigTimestampVerification)
                    verifySignatureTimestamp(ts, verifyOptions);

                Date date = ts.getTime();

                boolean isOldest = false;

                // Only a strictly earlier date replaces the current oldest. When two timestamps
                // share the same time, the first one met in tsList is kept. An empty tsList
                // returns null.
                if (oldestDate == null)
                    isOldest = true;
                else if (date.before(oldestDate))
                    isOldest = true;

                if (isOldest) {
                    oldestDate = date;
                    oldestTimestamp = ts;
                }
            }

            return oldestTimestamp;
        }

        /**
         * Перевірка коректності підпису зі збереження результатів перевірки ланцюга сертифікації.
         *
         * @param options
         * @param detached_data Дані документа.
         * @param verifyOptions Параметри перевірки.
         * @return Результат перевірки підпису.
         * @throws CCX509InvalidSignatureFormatException
         * @throws CCX509CertificateLoadException CCX509CertificateLoadException
         * @throws CCX509CertificateNotValidException CCX509CertificateNotValidException
         * @throws CCX509TimeStampException CCX509TimeStampException
         * @throws CCX509SignatureException CCX509SignatureException
         * @throws IOException Помилка читання даних документа
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         */
        SigVerificationResult verifyWithResult(SignatureVerifyOptions options,
                                               InputStream detached_data,
                                               Set<? extends VerifyWithResultOptions> verifyOptions
        )
                throws CCX509InvalidSignatureFormatException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509TimeStampException,
                        CCX509SignatureException,
                        IOException,
                        CCX509OCSPException,
                        IllegalArgumentException,
                        CCX509UnsupportedAlgorithmException,
                        CCX509InvalidSignatureException
        {
            // Wraps the detached data stream as a digest function and delegates to the overload
            // that takes a digest function, along with the same options.
            MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);

            return verifyWithResult(options, digestFunction, verifyOptions);
        }
    }

}
