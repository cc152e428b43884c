/*
 * Validates one timestamp manifest of an ASiC-E container, using the zip, manifest and X509Manager
 * held by the parent class. getTimeStamp parses the token from the file named by the manifest's
 * signature reference. verify runs three checks in order and returns false at the first one that
 * fails: the token's own signature, its message imprint against the sealed data, and the digests
 * of the manifest's references.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.asic.AsicECAdESTimeStamp;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.ZipInMemory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ply.bouncycastle.asn1.tsp.MessageImprint;

public class AsicECAdESTimeStampImpl extends AsicECAdESSealImpl implements AsicECAdESTimeStamp {

    public AsicECAdESTimeStampImpl(X509Manager x509Mgr, ZipInMemory zip, ASiCManifest manifest) {
        super(x509Mgr, zip, manifest);
    }

    @Override
    public CCX509Timestamp getTimeStamp() throws CCX509InvalidTimeStampFormatException {
        String file = manifest.getSigReference().getUri();

        // FileNotFoundException must be caught before IOException because it is a subclass; the
        // order maps a missing file, a parse error and other read errors to distinct messages.
        try (InputStream is = getFileData(file)) {
            TimestampImpl ts = TimestampImpl.getInstance(x509Mgr, is);
            return ts;
        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidTimeStampFormatException("Помилка у форматі позначки часу: " + e.getLocalizedMessage(), e);
        } catch (FileNotFoundException e) {
            throw new CCX509InvalidTimeStampFormatException(String.format("В контейнері не знайдено файл за посиланням '%s'.", file), e);
        } catch (IOException e) {
            throw new CCX509InvalidTimeStampFormatException(String.format("Помилка у форматі позначки часу або помилка читання файла '%s'.", file), e);
        }
    }

    @Override
    public boolean verify() throws IOException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {

        // The cast holds because getTimeStamp returns the object built by
        // TimestampImpl.getInstance.
        TimestampImpl ts = (TimestampImpl) this.getTimeStamp();

        // проверяем цифровую подпись метки времени без проверки вложенных меток времени.
        SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getBuilder()
                .setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
                .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE).build();

        // With both nested timestamp options set to IGNORE, only the token's own signature is
        // checked here.
        boolean sigValid = ts.verifySignature(verifyOptions);

        if (!sigValid) {
            return false;
        }

        // проверяем, что хеш-сумма метки соответствует данным, которые она удостоверяет.
        MessageImprint mi = ts.getMessageImprint();
        // The digest algorithm comes from the token itself, so the recomputed hash uses the same
        // algorithm the token recorded.
        Hash md = DigestFactory.getInstance(mi.getHashAlgorithm());

        try (InputStream is = getSealedData()) {
            byte[] calculatedDigest = DigestUtils.digestStream(is, md);
            // The comparison is byte for byte, so digests of different length or any differing
            // byte reject the timestamp.
            if (!Arrays.equals(calculatedDigest, mi.getHashedMessage())) {
                return false;
            }
        } catch (IOException e) {
            // Only read errors on the sealed data are rewrapped here; an IOException from
            // signature verification above propagates unchanged.
            throw new CCX509InvalidTimeStampFormatException("Помилка у форматі контейнера: " + e.getLocalizedMessage(), e);
        }

        // проверяем хеш-суммы ссылок манифеста.
        boolean refsDigestValid = verifyReferences();
        // The reference digests decide the result only after the signature and imprint checks have
        // both passed.
        return refsDigestValid;
    }
}
