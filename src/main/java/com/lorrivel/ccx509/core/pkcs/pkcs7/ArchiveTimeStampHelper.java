package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.SignerInfo;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Вычисление хэша и проверка архивных отметок времени (ATS v.3).
 */
public class ArchiveTimeStampHelper
{
    /**
     * Вычисляет хэш полей подписанта и индекса ATSHashIndexV3 для сравнения с хэшем ATS.
     *
     * @param signerInfo подписант
     * @param atsHashIndex индекс ATSHashIndexV3 из архивной отметки времени
     * @return вычисленный хэш
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509InvalidSignatureFormatException
     */
    public static DigestInfo createHash(SignedDocumentImpl.SignerInfo signerInfo, ATSHashIndexV3 atsHashIndex)
            throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException
    {
        DigestInfo digestInfo = null;
        // The digest algorithm comes from the ATSHashIndexV3, not from the signer, so the result
        // can only match a time stamp whose imprint uses the same algorithm; that match is checked
        // after this call.
        Hash digest = DigestFactory.getInstance(atsHashIndex.getHashIndexAlgorithm());
        // The order of updates below is fixed: content type, message digest, then the SignerInfo
        // fields in their ASN.1 order, and the hash index last. Reordering any step changes the
        // hash and every existing ATS stops matching.
        digest.update(signerInfo.get_content_type().getDEREncoded());
        digest.update(signerInfo.get_message_digest()); // PKCS#9 messageDigest
        SignerInfo asn1SignerInfo = SignerInfo.getInstance(signerInfo.toASN1Object());
        digest.update(asn1SignerInfo.getVersion().getDEREncoded());
        digest.update(asn1SignerInfo.getSID().getDEREncoded());
        digest.update(asn1SignerInfo.getDigestAlgorithm().getDEREncoded());
        // Signed attributes are rewrapped as an implicit [0] tag so that the bytes hashed match
        // their encoding inside SignerInfo, not a bare SET.
        digest.update(new DERTaggedObject(false, 0, asn1SignerInfo.getAuthenticatedAttributes())
                .getDEREncoded()); // SignedAttributes
        digest.update(asn1SignerInfo.getDigestEncryptionAlgorithm().getDEREncoded());
        digest.update(asn1SignerInfo.getEncryptedDigest().getDEREncoded()); // значение подписи
        // The hash index is hashed last, so unsigned attributes added after this ATS do not affect
        // its hash; only the attributes the index lists are covered.
        digest.update(atsHashIndex.getDEREncoded());
        digestInfo = new DigestInfo(digest.getAlgId(), digest.doFinal());
        return digestInfo;
    }

    /**
     * Извлечь список ATS v.3 из списка неподписанных аттрибутов
     * 
     * @param x509Mgr X509 provider
     * @param attrSet список неподписанных аттрибутов 
     * @return список ATS v.3
     */
    public static final List<TimestampImpl> getArchiveTimeStampsV3(X509Manager x509Mgr, X509AttributeSet attrSet)
    {
        // Only attributes with the archiveTimestampV3 identifier are returned; an empty list means
        // the set holds no ATS.
        List<TimestampImpl> tsList = CAdESUtils.getTimeStamps(x509Mgr, attrSet,
                DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3);
        return tsList;

    }

    /**
     * Выполняет проверку ATS v.3
     * 
     * @param signerInfo Подписант с ATS для проверки
     * @return Результат верификации последней ATS
     * @throws CCX509InvalidSignatureException
     */
    public static final ATSValidationResult verifyArchiveTimeStamps(SignedDocumentImpl.SignerInfo signerInfo)
            throws CCX509InvalidSignatureException
    {
        // Sorting happens in place, so the list returned by the signer is reordered as well.
        List<TimestampImpl> archTimeStamps = signerInfo.getArchiveTimeStampsV3();
        // Сортируем ATS по возрастанию времени формирования.
        archTimeStamps.sort(TimestampImpl.ascendingTimeComparator);
        ATSValidationResult validationResult = null;
        Date validationTime = null;
        TimestampImpl archTimeStamp = null;
        // With no ATS the loop never runs and the method returns null rather than a result object;
        // callers have to handle null.
        if (false == archTimeStamps.isEmpty())
        {
            archTimeStamp = archTimeStamps.get(archTimeStamps.size() - 1);
        }
        // Verification runs from the newest ATS back to older ones. Each ATS found inside the
        // attributes covered by the previous one is checked with the certificates, revocation data
        // and time of that newer ATS.
        while (null != archTimeStamp)
        {
            ATSValidationResult newValidationResult;
            try
            {
                newValidationResult = verifySingleArchiveTimeStamp(signerInfo, archTimeStamp, validationResult,
                        validationTime);
            }
            catch (Exception e)
            {
                // Any failure, including unchecked exceptions, is wrapped with the issue time of
                // the failing ATS, so the caller can tell which link in the chain broke.
                throw new CCX509InvalidSignatureException(String.format(
                        "Помилка при перевірці архівної позначки часу, яка була видана %s: %s",
                        X509CertHelper.getCertDateText(archTimeStamp.getTime()), e.getLocalizedMessage()), e);
            }
            validationResult = newValidationResult;
            validationTime = archTimeStamp.getTime();
            // Ищем следующую ATS среди неподписанных атрибутов, охваченных уже проверенной ATS.
            archTimeStamps = getArchiveTimeStampsV3(signerInfo.getSdoc().getX509Mgr(),
                    validationResult.getValidatedUnsignedAttributes());
            // The chain ends when the covered attributes hold no older ATS; the last result, from
            // the oldest ATS, is returned.
            if (archTimeStamps.isEmpty())
            {
                break;
            }
            archTimeStamps.sort(TimestampImpl.ascendingTimeComparator);
            // берём самую позднюю из найденных ATS
            archTimeStamp = archTimeStamps.get(archTimeStamps.size() - 1);
        }
        return validationResult;
    }

    /**
     * Проверяет одну архивную отметку времени.
     * 
     * @param signerInfo Подписант с ATS для проверки
     * @param archTimeStamp архивная отметка времени для проверки
     * @param validationResult результат предыдущей проверки ATS, для первой проверки = null.
     * @param validationTime время предыдущей проверенной ATS
     * @return результат проверки ATS
     * @throws IllegalStateException
     * @throws CCX509InvalidSignatureFormatException
     * @throws CCX509TimeStampException
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509OCSPException
     * @throws CCX509SignatureException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509InvalidSignatureException
     */
    public static final ATSValidationResult verifySingleArchiveTimeStamp(SignedDocumentImpl.SignerInfo signerInfo,
            TimestampImpl archTimeStamp, ATSValidationResult validationResult, Date validationTime)
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509SignatureException, CCX509OCSPException,
            CCX509UnsupportedAlgorithmException, CCX509TimeStampException, IllegalStateException,
            CCX509InvalidSignatureFormatException, CCX509InvalidSignatureException
    {
        // Строим опции верификации сигнатуры.
        SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder()
                .setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
                .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
                .setEmbeddedCertsUsage(IgnoreUseRequire.USE);
        // Every ATS after the first is checked offline, only against data the newer ATS already
        // validated and at its time; only the newest ATS may go online.
        if (null != validationResult)
        {
            builder.setVerifyOffline(true);
            ValidationRelatedInfo vri = new ValidationRelatedInfo(
                    validationResult.getValidatedCerts(),
                    RevocationInfoChoices.filterOcspResponses(validationResult.getValidatedRevInfo()),
                    validationTime);
            builder.setValidationRelatedInfo(vri);
        }
        else
        {
            builder.setVerifyOffline(false);
        }
        SignatureVerifyOptions verifyOptions = builder.build();
        // The ATS signature is checked before its hash, so a hash mismatch is reported only for a
        // time stamp whose signature is valid.
        archTimeStamp.verifySignature(verifyOptions);
        // проверяем хэш
        ATSHashIndexV3 atsHashIndex = archTimeStamp.getSignerInfo().getATSHashIndexV3();
        DigestInfo calculatedDigest = createHash(signerInfo, atsHashIndex);
        MessageImprint messageImprint = archTimeStamp.getMessageImprint();
        AlgorithmIdentifier timeStampDigestAlg = messageImprint.getHashAlgorithm();
        // Only the algorithm OIDs are compared; differing parameters in the identifiers do not
        // cause a mismatch.
        if (false == calculatedDigest.getAlgorithmId().getAlgorithm().equals(timeStampDigestAlg.getAlgorithm()))
        {
            throw new CCX509TimeStampException("Неспівпадіння алгоритмів гешу електронного підпису та "
                    + "алгоритма гешу архивної позначки часу. ");
        }
        if (false == Arrays.equals(calculatedDigest.getDigest(), messageImprint.getHashedMessage()))
        {
            throw new CCX509TimeStampException("Неспівпадіння значення гешу архивної позначки часу.");
        }
        // Проверяем ATSHashIndexV3 относительно подписанта.
        ATSHashIndexV3.ValidationResult newValidationResult = atsHashIndex.validate(signerInfo);
        // The index check result is kept together with the ATS, so the caller can get the covered
        // unsigned attributes for the next step.
        ATSValidationResult atsValidationResult = new ATSValidationResult(newValidationResult, archTimeStamp);
        return atsValidationResult;
    }
}
