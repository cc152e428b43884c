/*
 * Turns the ticket's settings into an ISigner that signs data with the given crypto context.
 * getSigner picks one routine per call and wraps it in one of two ways. Per data gives one
 * signature for each item. Per file list builds named file entries and signs them either together
 * or one by one. Names come from the given identifiers or are generated. PAdES placement
 * parameters are read from the ticket's service data once, when the signer is built, and matched
 * to the data by position.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.asic.AsicECAdESBuilder;
import com.lorrivel.ccx509.asic.AsicECAdESDataToBeSignedEntry;
import com.lorrivel.ccx509.asic.AsicEXAdESContainer;
import com.lorrivel.ccx509.core.utils.ZipInMemory;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateProperties;
import com.lorrivel.ccx509.pades.PDFSource;
import com.lorrivel.ccx509.xades.FileDataAndType;
import com.lorrivel.x509.rest.common.core.task.EAsicContainerForm;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.EPAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.EXAdEsType;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;

/**
 * Chooses how data is signed from the ticket's settings: an ASiC container form first (ASiC-S with
 * CAdES, ASiC-E with XAdES when a XAdES type is set, else with CAdES), then PAdES, XAdES or CAdES by
 * the signature format that is set; the signature type (attached or detached) chooses between an
 * enveloped and a detached XAdES and an attached and a detached CAdES.
 */
public final class EsSignerFactory {

    /**
     * Signs a list of data.
     */
    public interface ISigner {
        /**
         * @param aDataToSign data to sign
         * @param aDataToSignIdentifiers names of the data (file names in containers and detached
         *        XAdES references), in the order of the data; may be shorter or empty, the rest is
         *        named "data-N"
         * @return one signature for each data, in the order of the data; one signature for all
         *         data when the ticket asks for a single signature of a format that can hold several
         *         files (ASiC-E, detached XAdES)
         */
        List<byte[]> sign(List<byte[]> aDataToSign, List<String> aDataToSignIdentifiers) throws Exception;
    }

    /**
     * Signs one data into one signature.
     */
    private interface IOneSigner {
        /**
         * aIndex is the data's position in the request; it is used to pick that item's own
         * parameters.
         */
        byte[] sign(byte[] aData, String aName, int aIndex) throws Exception;
    }

    /**
     * Signs several files into one signature.
     */
    private interface IMultiSigner {
        byte[] sign(List<FileDataAndType> aFiles) throws Exception;
    }

    private EsSignerFactory() {
    }

    public static ISigner getSigner(ITicketContext aTicketContext, CCX509Context aContext) {
        // A null single-signature flag counts as false, so files are then signed one by one.
        final boolean singleSignature = Boolean.TRUE.equals(aTicketContext.isSingleSignature());

        if (aTicketContext.getAsicForm() == EAsicContainerForm.ASIC_S) {
            // Each data becomes its own ASiC-S container, with its identifier as the file name
            // inside.
            return perData((data, name, index) -> signAsicS(aTicketContext, aContext, data, name));
        }
        if (aTicketContext.getAsicForm() == EAsicContainerForm.ASIC_E) {
            // For ASiC-E the signature type is not consulted; only the XAdES type selects the
            // signature kind inside the container.
            final IMultiSigner signer = aTicketContext.getXAdESType() != EXAdEsType.NONE
                    ? files -> signAsicEXAdES(aTicketContext, aContext, files)
                    : files -> signAsicECAdES(aTicketContext, aContext, files);
            return perFiles(signer, singleSignature);
        }
        if (aTicketContext.getPAdESType() != EPAdEsType.NONE) {
            // The parameters are read once, when the signer is built. Item i uses entry i, and
            // items past the end of the list get null, which signs with default properties and no
            // visible field.
            final List<PadesCreationParameters> padesParameters = getPadesCreationParameters(aTicketContext);
            return perData((data, name, index) -> signPAdES(aTicketContext, aContext, data,
                    index < padesParameters.size() ? padesParameters.get(index) : null));
        }
        if (aTicketContext.getXAdESType() != EXAdEsType.NONE) {
            if (aTicketContext.getSignatureType() == ESignatureType.ATTACHED) {
                // Attached XAdES treats each data as an XML document that the signature is
                // inserted into, so every data must be XML.
                return perData((data, name, index) -> signXAdESEnveloped(aTicketContext, aContext, data));
            }
            // Detached XAdES goes through the file-list wrapper, so several data can share one
            // signature when the ticket asks for it.
            return perFiles(files -> signXAdESDetached(aTicketContext, aContext, files), singleSignature);
        }
        // Fallback when no container, PAdES or XAdES format is set: one CAdES signature per data.
        return perData((data, name, index) -> signCAdES(aTicketContext, aContext, data));
    }

    private static String getName(List<String> aIdentifiers, int aIndex) {
        // Missing names are numbered from one: with two identifiers and four data, the third and
        // fourth are named "data-3" and "data-4".
        return aIndex < aIdentifiers.size() ? aIdentifiers.get(aIndex) : "data-" + (aIndex + 1);
    }

    private static ISigner perData(IOneSigner aSigner) {
        return (dataToSign, identifiers) -> {
            // Signatures are added in data order; an exception from any item ends the call, and
            // nothing is returned for the rest.
            final List<byte[]> signatures = new ArrayList<>(dataToSign.size());
            for (int i = 0; i < dataToSign.size(); i++) {
                signatures.add(aSigner.sign(dataToSign.get(i), getName(identifiers, i), i));
            }
            return signatures;
        };
    }

    private static ISigner perFiles(IMultiSigner aSigner, boolean aSingleSignature) {
        return (dataToSign, identifiers) -> {
            final List<FileDataAndType> files = new ArrayList<>(dataToSign.size());
            for (int i = 0; i < dataToSign.size(); i++) {
                files.add(new FileDataAndType(getName(identifiers, i), dataToSign.get(i)));
            }
            // With a single signature, one result covers all files. Otherwise each file is wrapped
            // in its own one-element list, so three data give three containers or three detached
            // signatures.
            if (aSingleSignature) {
                return Collections.singletonList(aSigner.sign(files));
            }
            final List<byte[]> signatures = new ArrayList<>(files.size());
            for (FileDataAndType file : files) {
                signatures.add(aSigner.sign(Collections.singletonList(file)));
            }
            return signatures;
        };
    }

    /**
     * A LinkedHashSet keeps the files' order and drops repeated names, so two data with the same
     * identifier are referred to only once.
     */
    private static Set<String> getNames(List<FileDataAndType> aFiles) {
        final Set<String> names = new LinkedHashSet<>();
        aFiles.forEach(file -> names.add(file.getFileName()));
        return names;
    }

    /**
     * The same CAdES signature as the legacy routine of DSCreateTask, for fresh data.
     */
    private static byte[] signCAdES(ITicketContext aTicketContext, CCX509Context aContext, byte[] aData)
            throws Exception {
        final SignatureCreateOptions options = EsOperationHelper.makeSignatureCreateOptionBuilder4CAdES(aTicketContext).build();
        final SignedDocument sDocument;
        // In attached mode the data is handed to the signed document and carried inside its
        // encoding. In detached mode the document has no content, and the data is only streamed in
        // to be signed.
        if (aTicketContext.getSignatureType() == ESignatureType.ATTACHED) {
            sDocument = aContext.create_signed_document(aData);
            sDocument.sign(options);
        } else {
            sDocument = aContext.create_signed_document(null);
            sDocument.sign(new ByteArrayInputStream(aData), options);
        }
        // Certificates are embedded into the newest signer info (index count minus one) unless the
        // ticket asks for none or the CAdES type is X-Long or undefined.
        if (aTicketContext.getEmbedCertificateType() != EEmbedCertificateType.NOTHING
                && aTicketContext.getCAdESType() != ECAdEsType.CADES_X_LONG
                && aTicketContext.getCAdESType() != ECAdEsType.UNDEFINED) {
            sDocument.get_signer_info(sDocument.get_signers_count() - 1).embedCertificates(false, false);
        }
        return sDocument.get_encoded();
    }

    private static byte[] signAsicS(ITicketContext aTicketContext, CCX509Context aContext, byte[] aData, String aName)
            throws Exception {
        // ASiC-S: a detached CAdES signature is made first, then packed with the data under its
        // name.
        final SignedDocument sDocument = aContext.create_signed_document(null);
        sDocument.sign(new ByteArrayInputStream(aData),
                EsOperationHelper.makeSignatureCreateOptionBuilder4CAdES(aTicketContext).build());
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A fresh stream over the same bytes is passed, so the container receives the data from
        // its start.
        aContext.asicsCreate(os, sDocument, new ByteArrayInputStream(aData), aName);
        return os.toByteArray();
    }

    private static byte[] signAsicEXAdES(ITicketContext aTicketContext, CCX509Context aContext,
            List<FileDataAndType> aFiles) throws Exception {
        final AsicEXAdESContainer container = aContext.asicEXAdESCreate();
        aFiles.forEach(container::addFile);
        // The set of all added names selects every file in the container for signing.
        container.sign(getNames(aFiles), EsOperationHelper.makeSignatureCreateOptionBuilder4XAdES(aTicketContext).build());
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        container.saveTo(os);
        return os.toByteArray();
    }

    private static byte[] signAsicECAdES(ITicketContext aTicketContext, CCX509Context aContext,
            List<FileDataAndType> aFiles) throws Exception {
        final AsicECAdESBuilder builder = aContext.asicECAdESGetBuilder();
        for (FileDataAndType file : aFiles) {
            builder.addFile(new AsicECAdESDataToBeSignedEntry(file.getFileName(), file.getData(), file.getMimeType()));
        }
        builder.addSignature(getNames(aFiles), EsOperationHelper.makeSignatureCreateOptionBuilder4CAdES(aTicketContext).build());
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        builder.build(os);
        return os.toByteArray();
    }

    private static byte[] signXAdESDetached(ITicketContext aTicketContext, CCX509Context aContext,
            List<FileDataAndType> aFiles) throws Exception {
        // The files are collected in an in-memory archive, and the detached signature selects them
        // by their names.
        final ZipInMemory files = new ZipInMemory();
        aFiles.forEach(files::addFile);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        aContext.xadesSignDetached(files, getNames(aFiles),
                EsOperationHelper.makeSignatureCreateOptionBuilder4XAdES(aTicketContext).build(), os);
        return os.toByteArray();
    }

    private static byte[] signXAdESEnveloped(ITicketContext aTicketContext, CCX509Context aContext, byte[] aData)
            throws Exception {
        // The data is parsed as XML and the signature is added into the document tree; then the
        // whole changed document is written out.
        final Document doc = MyXMLUtils.openXml(new ByteArrayInputStream(aData));
        aContext.xadesSignEnveloped(doc, EsOperationHelper.makeSignatureCreateOptionBuilder4XAdES(aTicketContext).build());
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        MyXMLUtils.writeXml(doc, os);
        return os.toByteArray();
    }

    private static byte[] signPAdES(ITicketContext aTicketContext, CCX509Context aContext, byte[] aData,
            PadesCreationParameters aParameters) throws Exception {
        final PAdESSignatureCreateProperties.Builder properties = PAdESSignatureCreateProperties.getBuilder();
        // Null parameters, or parameters without a required visual field, leave the signature
        // without a visible image; a field id, when present, names the signature field.
        if (aParameters != null) {
            if (aParameters.getSignatureFieldId() != null) {
                properties.setSigFieldName(aParameters.getSignatureFieldId());
            }
            if (aParameters.hasRequiredVisualSignatureField()) {
                final BufferedImage image = readImage(aParameters.getSignatureImageData());
                // Without a given size the rectangle takes the image's own size.
                final int width = aParameters.getSignatureImageWidth() != null
                        ? aParameters.getSignatureImageWidth() : image.getWidth();
                final int height = aParameters.getSignatureImageHeight() != null
                        ? aParameters.getSignatureImageHeight() : image.getHeight();
                // For example, a 200x80 image with a given width of 150 and no given height yields
                // a 150x80 rectangle at the given X and Y on the given page.
                properties.setPageNum(aParameters.getSignaturePageNumber())
                        .setVisibleSigRect(new Rectangle2D.Double(aParameters.getSignaturePositionX(),
                                aParameters.getSignaturePositionY(), width, height))
                        .setVisibleSigImage(image);
            }
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Try-with-resources closes the PDF even when signing fails; the signed PDF is written
        // into the buffer.
        try (PAdESDocument document = aContext.padesOpen(PDFSource.getInstance(aData))) {
            document.sign(EsOperationHelper.makeSignatureCreateOptionBuilder4PAdES(aTicketContext).build(),
                    properties.build(), os);
        }
        return os.toByteArray();
    }

    private static BufferedImage readImage(String aBase64Image) throws IOException {
        // The image arrives as base64 text in the parameters and is decoded to bytes before
        // ImageIO reads it.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(aBase64Image)));
    }

    private static List<PadesCreationParameters> getPadesCreationParameters(ITicketContext aTicketContext) {
        try {
            // acquireData and releaseData are paired. The finally block releases the data even
            // when reading fails or the data is of another type, which gives an empty list.
            final Object data = aTicketContext.getServiceDataForTask(ETaskDataType.PADES_CREATION_PARAMETERS).acquireData();
            return data instanceof PadesCreationParameters.PadesCreationParametersHolder
                    ? ((PadesCreationParameters.PadesCreationParametersHolder) data).getPadesCreationParametersList()
                    : Collections.emptyList();
        } finally {
            aTicketContext.getServiceDataForTask(ETaskDataType.PADES_CREATION_PARAMETERS).releaseData();
        }
    }
}
