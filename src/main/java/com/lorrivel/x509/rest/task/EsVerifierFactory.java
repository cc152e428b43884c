/*
 * Turns a signature of unknown format into a verifier. getVerifier reads the bytes once to detect
 * the format and returns a lambda; that lambda rereads the signature from the stream given to
 * verify and passes it to the routine for that format. CMS and ASiC-S go through verifySigners,
 * and ASiC-E with CAdES checks each signature and its references. The three XAdES forms share
 * verifyXAdESSignature, and a PDF relies on the document's own verifyAll. Each routine fills a
 * list of DSVerifyResult objects, and fail marks one FAILURE and invalid and logs it under the
 * ticket id. Because getVerifier drains its input, verify needs a second stream over the same
 * bytes.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.AsicSContainer;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.XAdESSignedDocument;
import com.lorrivel.ccx509.asic.AsicECAdESContainer;
import com.lorrivel.ccx509.asic.AsicECAdESSignature;
import com.lorrivel.ccx509.asic.AsicECAdESTimeStamp;
import com.lorrivel.ccx509.asic.AsicEXAdESContainer;
import com.lorrivel.ccx509.asic.AsicEXAdESSignatureGroup;
import com.lorrivel.ccx509.core.utils.ZipInMemory;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PAdESSignatureFieldInfo;
import com.lorrivel.ccx509.pades.PAdESVerificationResult;
import com.lorrivel.ccx509.pades.PDFSource;
import com.lorrivel.ccx509.utils.SignedFileType;
import com.lorrivel.ccx509.xades.FileDataAndType;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.x509.rest.common.core.task.EPAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Chooses how a signature is verified from its format (CMS/CAdES, XAdES, ASiC-S, ASiC-E with CAdES
 * or XAdES, PDF with PAdES), with the verification options of the ticket. Each signer, and each
 * archive timestamp, gets its own result; the failure of one is recorded in its result and the
 * others are verified still.
 */
public final class EsVerifierFactory {

    /**
     * Verifies one signature.
     */
    public interface IVerifier {
        /**
         * @param aSignature the signature
         * @param aSignedData the signed data when it is not in the signature: empty or one stream
         * @return one result for each signer and each archive timestamp
         */
        Collection<IDsVerifyResult> verify(InputStream aSignature, List<InputStream> aSignedData) throws Exception;
    }

    /**
     * The five ASCII bytes a PDF file starts with; only the default branch of getVerifier compares
     * them with the head of the signature.
     */
    private static final byte[] PDF_HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    private EsVerifierFactory() {
    }

    /**
     * The returned lambda ignores the bytes read here and reads the signature again from its own
     * first argument. The signed-data list is used only by the detached XAdES and CMS branches.
     */
    public static IVerifier getVerifier(InputStream aSignature, ITicketContext aTicketContext, CCX509Context aContext)
            throws IOException {
        // Reading everything up front lets detection work on its own copy and lets the PDF check
        // below inspect the first bytes; aSignature is left at its end.
        final byte[] signature = aSignature.readAllBytes();
        final SignedFileType type = SignedFileType.detectType(new ByteArrayInputStream(signature));
        switch (type) {
            case ASIC_S:
                return (sig, data) -> verifyAsicS(aTicketContext, aContext, sig.readAllBytes());
            case ASIC_E_CAdES:
                return (sig, data) -> verifyAsicECAdES(aTicketContext, aContext, sig);
            case ASIC_E_XAdES:
                return (sig, data) -> verifyAsicEXAdES(aTicketContext, aContext, sig);
            case XADES_ENVELOPED:
                // The signed document is opened as a whole, so the signatures are found inside it.
                return (sig, data) -> verifyXAdES(aTicketContext, aContext.xadesOpen(MyXMLUtils.openXml(sig)), null);
            case XADES_DETACHED:
                // Only the first signed-data stream is used; with none, null reaches verifyXAdES
                // and no data source is built.
                return (sig, data) -> verifyXAdES(aTicketContext, aContext.xadesOpen(sig), readFirst(data));
            default:
                // A PDF is not told apart by the signature format detection; anything else that is
                // not recognised is tried as CMS.
                if (signature.length >= PDF_HEADER.length
                        && Arrays.equals(Arrays.copyOf(signature, PDF_HEADER.length), PDF_HEADER)) {
                    // Example: a file starting with the bytes of "%PDF-1.7" matches the five-byte
                    // prefix, while a file shorter than five bytes skips the comparison and falls
                    // through to CMS.
                    return (sig, data) -> verifyPAdES(aContext, sig.readAllBytes());
                }
                // An exception from open_signed_document is not caught in verifyCms, so for
                // unreadable input it leaves verify instead of becoming a result.
                return (sig, data) -> verifyCms(aTicketContext, aContext, sig, readFirst(data));
        }
    }

    /**
     * Streams after the first are neither read nor closed. An empty list gives null, which
     * verifyCms and verifyXAdES treat as no external data.
     */
    private static byte[] readFirst(List<InputStream> aSignedData) throws IOException {
        return aSignedData.isEmpty() ? null : aSignedData.get(0).readAllBytes();
    }

    /**
     * Prints the stack trace only when the exception has no message, so that such a failure still
     * leaves a trace on standard error. The result and the log both take their text from
     * Util.getExceptionMessage. aTicketContext must have an id, because it is read every time.
     */
    private static void fail(ITicketContext aTicketContext, DSVerifyResult aResult, Exception e) {
        if (e.getMessage() == null) {
            e.printStackTrace();
        }
        aResult.status = ETaskResultStatus.FAILURE;
        aResult.isValid = false;
        aResult.failureCause = Util.getExceptionMessage(e);
        LoggerHelper.getLogger().error(LoggerMessage.builder(Util.getExceptionMessage(e))
                .ticketUuid(aTicketContext.getId().toString()).build().getFormattedMessage());
    }

    /**
     * Exceptions from processArchiveTimestamp become a FAILURE result through fail instead of
     * leaving this method.
     */
    private static DSVerifyResult verifyArchiveTimestamp(ITicketContext aTicketContext, CCX509Timestamp aTimestamp) {
        final DSVerifyResult result = new DSVerifyResult();
        try {
            result.processArchiveTimestamp(aTimestamp, true);
        } catch (Exception e) {
            fail(aTicketContext, result, e);
        }
        return result;
    }

    /**
     * Verifies the signers of a CMS signature, against aData when given, else against the content
     * the signature holds.
     */
    private static List<IDsVerifyResult> verifySigners(ITicketContext aTicketContext, SignedDocument aDocument,
            ESignatureType aSignatureType, byte[] aData) {
        // One result per signer, in the order the signers iterator gives them; no signers gives an
        // empty list.
        final List<IDsVerifyResult> results = new ArrayList<>();
        final Iterator<CCX509SignerInfo> it = aDocument.get_signers();
        while (it.hasNext()) {
            final CCX509SignerInfo signer = it.next();
            final DSVerifyResult vr = new DSVerifyResult();
            // The format is the signer's own sig type upper-cased, while the attached or detached
            // type comes from the caller.
            vr.setSignatureFormat(signer.getSigType().name().toUpperCase());
            vr.setSignatureType(aSignatureType.name());
            // A new ByteArrayInputStream is made on every call of the callback, so each
            // verification reads aData from its start. Null aData makes the signer check the
            // content held in the signature.
            EsVerifyForHashTask.verifySigner(aTicketContext, signer, vr, options -> aData == null
                    ? signer.verify(options) : signer.verify(options, new ByteArrayInputStream(aData)));
            results.add(vr);
        }
        return results;
    }

    private static Collection<IDsVerifyResult> verifyCms(ITicketContext aTicketContext, CCX509Context aContext,
            InputStream aSignature, byte[] aData) throws Exception {
        final SignedDocument document = aContext.open_signed_document(aSignature);
        // The type depends only on whether the signature holds content, not on aData. A signature
        // with content and extra data given is still ATTACHED, but it is verified against aData.
        final ESignatureType type = document.get_content_data() == null ? ESignatureType.DETACHED : ESignatureType.ATTACHED;
        return verifySigners(aTicketContext, document, type, aData);
    }

    private static Collection<IDsVerifyResult> verifyAsicS(ITicketContext aTicketContext, CCX509Context aContext,
            byte[] aContainer) throws Exception {
        try (AsicSContainer asic = aContext.asicOpen(aContainer)) {
            final byte[] data;
            try (InputStream is = asic.getSignedDataStream()) {
                data = is.readAllBytes();
            }
            // The signed data is read fully while the container is still open, and the result is
            // always reported DETACHED.
            return verifySigners(aTicketContext, asic.getSignature(), ESignatureType.DETACHED, data);
        }
    }

    private static Collection<IDsVerifyResult> verifyAsicECAdES(ITicketContext aTicketContext, CCX509Context aContext,
            InputStream aContainer) throws Exception {
        final AsicECAdESContainer container = aContext.asicECAdESOpen(aContainer);
        final List<IDsVerifyResult> results = new ArrayList<>();
        for (AsicECAdESSignature signature : container.getSignatures()) {
            final DSVerifyResult vr = new DSVerifyResult();
            vr.setSignatureType(ESignatureType.DETACHED.name());
            try {
                // Only the first signer info of each CAdES signature is examined; a failure here
                // is caught inside the loop, so the next signature still gets its result.
                final CCX509SignerInfo signer = signature.getSignature().get_signer_info(0);
                vr.setSignatureFormat(signer.getSigType().name().toUpperCase());
                EsVerifyForHashTask.verifySigner(aTicketContext, signer, vr,
                        options -> signature.verify(options) && signature.verifyReferences());
            } catch (Exception e) {
                fail(aTicketContext, vr, e);
            }
            results.add(vr);
        }
        // Timestamp results are appended after all signature results.
        for (AsicECAdESTimeStamp timestamp : container.getTimeStamps()) {
            DSVerifyResult vr;
            try {
                vr = verifyArchiveTimestamp(aTicketContext, timestamp.getTimeStamp());
            } catch (Exception e) {
                vr = new DSVerifyResult();
                fail(aTicketContext, vr, e);
            }
            results.add(vr);
        }
        return results;
    }

    /**
     * Verifies one XAdES signature and adds its result and those of its archive timestamps.
     */
    private static void verifyXAdESSignature(ITicketContext aTicketContext, XAdESSignature aSignature,
            ESignatureType aSignatureType, FileDataSource aDataSource, List<IDsVerifyResult> aResults) {
        final DSVerifyResult vr = new DSVerifyResult();
        vr.setSignatureType(aSignatureType.name());
        // The level name loses its first six characters whatever they are, so a level LEVEL_X is
        // reported as XADES_X. This runs outside the try, so an exception here leaves the method.
        vr.setSignatureFormat("XADES_" + aSignature.getSigLevel().name().substring("LEVEL_".length()));
        // Starts false so that, when validate throws, the finally block records the signer details
        // with the failure flag set.
        boolean signatureIsValid = false;
        try {
            try {
                signatureIsValid = aSignature.validate(EsOperationHelper.makeXAdESSignatureVerifyOptionBuilder(
                        aTicketContext, aSignature.getSigLevel()).build(), aDataSource);
            } finally {
                final Instant signingTime = aSignature.getSigningTime();
                vr.processSignerInfo(signingTime == null ? null : Date.from(signingTime),
                        aSignature.getSignerCertificateInfo(), aSignature.getSignatureTimeStamps(), null,
                        !signatureIsValid, aSignature.getSignatureAlgorithm());
            }
            // SUCCESS means the check ran to its end; isValid carries the outcome, and an invalid
            // signature gets a localized cause.
            vr.status = ETaskResultStatus.SUCCESS;
            vr.isValid = signatureIsValid;
            if (!signatureIsValid) {
                vr.failureCause = ResourceHelper.getInstance().getLocalizedString(EsVerifierFactory.class,
                        "signatureDigestNotEqualDataDigest");
            }
        } catch (Exception e) {
            // Exceptions from validate or from processSignerInfo land here and overwrite the
            // status with FAILURE.
            fail(aTicketContext, vr, e);
        }
        aResults.add(vr);
        // Archive timestamps follow the signature's own result and are verified even when the
        // signature failed.
        for (CCX509Timestamp timestamp : aSignature.getArchiveTimeStamps()) {
            aResults.add(verifyArchiveTimestamp(aTicketContext, timestamp));
        }
    }

    /**
     * A detached signature's files are all taken from the one signed data given.
     */
    private static Collection<IDsVerifyResult> verifyXAdES(ITicketContext aTicketContext, XAdESSignedDocument aDocument,
            byte[] aData) throws Exception {
        final List<IDsVerifyResult> results = new ArrayList<>();
        for (XAdESSignature signature : aDocument.getSignatures()) {
            ZipInMemory dataSource = null;
            // A data source is built only when data was given and the signature names signed
            // files; otherwise null is passed on.
            if (aData != null && !signature.getSignedFiles().isEmpty()) {
                dataSource = new ZipInMemory();
                for (String name : signature.getSignedFiles()) {
                    // Every named file maps to the same bytes. A signature naming a.txt and b.txt,
                    // given one data stream, gets both entries filled with that content, so both
                    // references must digest the same data to pass.
                    dataSource.addFile(new FileDataAndType(name, aData));
                }
            }
            // A signature naming no signed files is taken as enveloped and reported ATTACHED; any
            // named file makes it DETACHED.
            final ESignatureType type = signature.getSignedFiles().isEmpty() ? ESignatureType.ATTACHED : ESignatureType.DETACHED;
            verifyXAdESSignature(aTicketContext, signature, type, dataSource, results);
        }
        return results;
    }

    private static Collection<IDsVerifyResult> verifyAsicEXAdES(ITicketContext aTicketContext, CCX509Context aContext,
            InputStream aContainer) throws Exception {
        final AsicEXAdESContainer container = aContext.asicEXAdESOpen(aContainer);
        final List<IDsVerifyResult> results = new ArrayList<>();
        // Groups are flattened into one list in group order, with each signature followed by its
        // archive timestamps.
        for (AsicEXAdESSignatureGroup group : container.getSignatureGroups()) {
            for (XAdESSignature signature : group.getSignatureGroup()) {
                // Every signature checks its references against the container's own data source
                // and is reported DETACHED.
                verifyXAdESSignature(aTicketContext, signature, ESignatureType.DETACHED, container.getDataSource(), results);
            }
        }
        return results;
    }

    /**
     * The document's own verification of all its signature and timestamp fields, newest first.
     */
    private static Collection<IDsVerifyResult> verifyPAdES(CCX509Context aContext, byte[] aPdf) throws Exception {
        // One result per entry of verifyAll, in the order it returns them. No ticket context is
        // available here, so failures are recorded but not logged through fail.
        final List<IDsVerifyResult> results = new ArrayList<>();
        try (PAdESDocument document = aContext.padesOpen(PDFSource.getInstance(aPdf))) {
            for (PAdESVerificationResult verification : document.verifyAll()) {
                final PAdESSignatureFieldInfo field = verification.getSigField();
                final DSVerifyResult vr = new DSVerifyResult();
                try {
                    // Timestamp fields get no signature type or format, only the timestamp
                    // details.
                    if (field.isTimeStamp()) {
                        vr.processArchiveTimestamp(field.getTimeStamp(), false);
                    } else {
                        // Only the first signer info is used, and its failure flag comes from
                        // verifyAll rather than a check made here.
                        final CCX509SignerInfo signer = field.getSignature().get_signer_info(0);
                        vr.processSignerInfo(signer, verification.isFailed());
                        vr.setSignatureType(ESignatureType.ATTACHED.name());
                        vr.setSignatureFormat(EPAdEsType.getEnumBySignatureLevel(field.getSignatureLevel()).name());
                        if (field.getVisualSignature() != null) {
                            final ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // The image is re-encoded as PNG and stored as Base64 text; an
                            // IOException here goes to the catch below and marks the field as
                            // failed.
                            ImageIO.write(field.getVisualSignature(), "png", os);
                            vr.setSignatureImageData(Base64.getEncoder().encodeToString(os.toByteArray()));
                        }
                    }
                    // Status and validity come from verifyAll, with isValid read from isSucceeded
                    // rather than as the negation of isFailed. A success leaves an empty failure
                    // cause, not null.
                    vr.status = verification.isFailed() ? ETaskResultStatus.FAILURE : ETaskResultStatus.SUCCESS;
                    vr.isValid = verification.isSucceeded();
                    vr.failureCause = verification.isFailed() ? Util.getExceptionMessage(verification.getException()) : "";
                } catch (Exception e) {
                    // An exception while filling the result overrides what verifyAll reported for
                    // that field.
                    vr.status = ETaskResultStatus.FAILURE;
                    vr.isValid = false;
                    vr.failureCause = Util.getExceptionMessage(e);
                }
                results.add(vr);
            }
        }
        return results;
    }
}
