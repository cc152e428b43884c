/*
 * Turns the settings of one request's ITicketContext into option builders from the ccx509 library,
 * for verifying signatures and for creating CAdES, XAdES and PAdES signatures. Each static method
 * starts a fresh builder and copies flags from the context onto it. It maps the context's enum
 * values to the library's enums through switch statements and returns the builder unbuilt, so the
 * caller does the final build. The only shared state is the quirks constant, which is prepared
 * once when the class loads.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateOptions;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EsOperationHelper {
    /**
     * Holds every IIT quirk the library can enable except CACERT_REFS_IIT_QUIRKS, which is forced
     * to FALSE. It is a single instance, built once and shared.
     */
    static final SignatureCreateOptions.Quirks esCreationIitQuirks;
    static {
        // The HashMap constructor copies the entries, so the put below changes only this copy and
        // not the map returned by getValues().
        Map<SignatureCreateOptions.Quirks.QuirkType, TriStateBoolean> values = new HashMap<>(SignatureCreateOptions.Quirks.getAllIITQuirksEnabled().getValues());
        // all IIT quirks enabled except the CA cert refs one
        values.put(SignatureCreateOptions.Quirks.QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
        // Wrapping the copy as unmodifiable stops callers from changing the shared constant
        // through its value map.
        esCreationIitQuirks = new SignatureCreateOptions.Quirks(Collections.unmodifiableMap(values));
    }

    /**
     * Unlike the other methods, this one takes the signature level from the caller rather than
     * from the context. Only the certificate validity skip flag is read from the ticket.
     */
    static XAdESSignatureVerifyOptions.Builder makeXAdESSignatureVerifyOptionBuilder(ITicketContext aTicketContext, SignatureLevel aSignatureLevel) {
        XAdESSignatureVerifyOptions.Builder svoBuilder = XAdESSignatureVerifyOptions.getBuilder()
                .setSkipValidityCheck(aTicketContext.isSkipCertValidityCheck())
                .setSignatureLevel(aSignatureLevel);
        return svoBuilder;
    }

    static SignatureVerifyOptions.Builder makeSignatureVerifyOptionBuilder(ITicketContext aTicketContext) {
        SignatureVerifyOptions.Builder svoBuilder = SignatureVerifyOptions.getBuilder();

        // Double enveloped signatures are accepted only when the context reports NOKK
        // compatibility.
        svoBuilder.setAllowDoubleEnvelopedSig(aTicketContext.isNokkCompatible());

        svoBuilder.setSkipValidityCheck(aTicketContext.isSkipCertValidityCheck());

        // The ticket's timestamp policies map one-to-one onto the library's TimestampOption. A
        // constant not listed here leaves the builder's default in place. A null policy makes the
        // switch throw NullPointerException.
        switch (aTicketContext.getDataTsVerifyOption()) {
            case IGNORE:
                svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                break;
            case VERIFY_IF_PRESENT:
                svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                break;
            case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                break;
        }

        switch (aTicketContext.getSignatureTsVerifyOption()) {
            case IGNORE:
                svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                break;
            case VERIFY_IF_PRESENT:
                svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                break;
            case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                break;
        }
        return svoBuilder;
    }

    /**
     * The result depends on whether the context names a CAdES profile. With UNDEFINED, the
     * signature timestamp and certificate embedding come from separate context flags. Otherwise
     * the profile alone sets the signature type. Duplicate signers, the data timestamp and the
     * digest apply in both cases, and a null hash algorithm leaves the library's default digest.
     */
    static SignatureCreateOptions.Builder makeSignatureCreateOptionBuilder4CAdES(ITicketContext aTicketContext) {
        SignatureCreateOptions.Builder scoBuilder = new SignatureCreateOptions.Builder();

        scoBuilder.enableDuplicateSigners(aTicketContext.isDuplicateSign());

        // data Timestamp
        scoBuilder.enableContentTimestamp(aTicketContext.isEmbedDataTs());
        // digest algorithm
        if (aTicketContext.getHashAlgorithm() != null)
            scoBuilder.setDigestAlgorithm(aTicketContext.getHashAlgorithm().getOid());

        // new embed signature options - set signature type
        if (aTicketContext.getCAdESType() == ECAdEsType.UNDEFINED) {
            // old implementation: signature timestamp and embedded certificates
            scoBuilder = scoBuilder.enableSignatureTimestamp(aTicketContext.isEmbedSignatureTs());
            // This is the legacy path. For example, SIGNER_CERT_AND_CA_INFO becomes
            // SIGNER_CERT_AND_CA_REFS, which embeds the signer certificate plus references to the
            // CA certificates. An unlisted constant leaves embedding at the builder default.
            switch (aTicketContext.getEmbedCertificateType()) {
                case SIGNER_CERT:
                    scoBuilder.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT);
                    break;
                case SIGNER_AND_CA_CERT:
                    scoBuilder.embedCertificates(SignatureCreateOptions.EmbedOption.COMPLETE_CERT_CHAIN);
                    break;
                case SIGNER_CERT_AND_CA_INFO:
                    scoBuilder.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_CERT_AND_CA_REFS);
                    break;
                case NOTHING:
                    scoBuilder.embedCertificates(SignatureCreateOptions.EmbedOption.NONE);
                    break;
            }
        } else {
            // implementation for new profile types
            switch (aTicketContext.getCAdESType()) {
                // On this path the embed-certificate and signature-timestamp flags of the context
                // are not applied. Whatever the chosen SignedDocumentSigType implies is left to
                // the library.
                case CADES_BES:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_BES);
                    break;
                case CADES_C:
                    // CADES_C and CADES_EPES are rejected with a DetailedException whose message
                    // says the format is not supported, so no builder is returned for them.
                    throw new DetailedException(StandardDetails.builder("Формат CAdES-C не підтримується").build());
                case CADES_EPES:
                    throw new DetailedException(StandardDetails.builder("Формат CAdES-EPES не підтримується").build());
                case CADES_T:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_T);
                    break;
                case CADES_X_LONG:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_X_Long);
                    break;
                case CADES_E_T:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_E_T);
                    break;
            }
        }

        // The builder returns unbuilt, so the caller can still add signer-specific settings before
        // building.
        return scoBuilder;
    }

    /**
     * A null hash algorithm keeps the library's default digest. Each XAdES type maps to the
     * SignatureLevel of the same name; for example, XADES_B_LT becomes LEVEL_B_LT. An unlisted
     * constant leaves the level unset here.
     */
    static XAdESSignatureCreateOptions.Builder makeSignatureCreateOptionBuilder4XAdES(ITicketContext aTicketContext) {
        XAdESSignatureCreateOptions.Builder scoBuilder = XAdESSignatureCreateOptions.getBuilder();

        // digest algorithm
        if (aTicketContext.getHashAlgorithm() != null)
            scoBuilder.setDigestAlgorithm(aTicketContext.getHashAlgorithm().getOid());

        // set signature type
        switch (aTicketContext.getXAdESType()) {
            case XADES_B_B:
                scoBuilder.setSignatureLevel(SignatureLevel.LEVEL_B_B);
                break;
            case XADES_B_T:
                scoBuilder.setSignatureLevel(SignatureLevel.LEVEL_B_T);
                break;
            case XADES_B_LT:
                scoBuilder.setSignatureLevel(SignatureLevel.LEVEL_B_LT);
                break;
            case XADES_B_LTA:
                scoBuilder.setSignatureLevel(SignatureLevel.LEVEL_B_LTA);
                break;
        }

        return scoBuilder;
    }

    /**
     * This mirrors the XAdES method, but the PAdES builder takes the level through setSigLevel.
     * PADES_B_T, for example, becomes LEVEL_B_T.
     */
    static PAdESSignatureCreateOptions.Builder makeSignatureCreateOptionBuilder4PAdES(ITicketContext aTicketContext) {
        PAdESSignatureCreateOptions.Builder scoBuilder = PAdESSignatureCreateOptions.getBuilder();

        // digest algorithm
        if (aTicketContext.getHashAlgorithm() != null)
            scoBuilder.setDigestAlgorithm(aTicketContext.getHashAlgorithm().getOid());

        // set signature type
        switch (aTicketContext.getPAdESType()) {
            case PADES_B_B:
                scoBuilder.setSigLevel(SignatureLevel.LEVEL_B_B);
                break;
            case PADES_B_T:
                scoBuilder.setSigLevel(SignatureLevel.LEVEL_B_T);
                break;
            case PADES_B_LT:
                scoBuilder.setSigLevel(SignatureLevel.LEVEL_B_LT);
                break;
            case PADES_B_LTA:
                scoBuilder.setSigLevel(SignatureLevel.LEVEL_B_LTA);
                break;
        }

        // As with the other builders, building is left to the caller.
        return scoBuilder;
    }
}
