/*
 * Signs an uploaded document with a CCX509Context and stores the encoded result as the task's
 * data. routine checks task validity and a sign access marker, acquires the payload and any
 * already-signed data, and picks the crypto context. It then takes one of two paths:
 * createCAdESByLegacyRoutine, which builds an attached or detached CAdES signature through
 * SignedDocument, or a signer obtained from EsSignerFactory. Both paths read ticketContext, which
 * is state inherited from AGeneralTask. Once acquired, the payload and signature data are released
 * in a finally block whether signing succeeds or throws.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.task.EAsicContainerForm;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

/**
 * The type Ds create task.
 */
public class DSCreateTask extends AGeneralTask {
	/**
	 * Instantiates a new Ds create task.
	 */
	public DSCreateTask() {
		super(ETaskType.ES_CREATE);
	}

	/**
	 * Builds or opens a SignedDocument, adds one signature and returns its encoding. For ATTACHED
	 * the document itself carries the content, while for DETACHED the content is passed to sign as
	 * a stream. ALREADY_SIGNED opens existing signed data so the new signature is added to it;
	 * otherwise a new document is created.
	 */
	private byte[] createCAdESByLegacyRoutine(
			Optional<UploadDataOutputStream> documentDataStreamOpt,
			Optional<UploadDataOutputStream> signedDocumentDataStreamOpt,
			CCX509Context cntx) throws CCX509Exception, IOException {

		SignedDocument sDocument = null;
		// The builder is filled from ticketContext once, and each branch below calls build() on it
		// when signing.
		SignatureCreateOptions.Builder scoBuilder = EsOperationHelper.makeSignatureCreateOptionBuilder4CAdES(
				ticketContext);

		if (ticketContext.getSignatureType() == ESignatureType.ATTACHED) {

			if (ticketContext.getDataToSignQualifier() == EDataToSignQualifier.ALREADY_SIGNED) {

				// Opening existing signed data needs the signature upload; without it a localized
				// UnsupportedOperationException is thrown.
				final UploadDataOutputStream signedDocumentDataStream = signedDocumentDataStreamOpt
						.orElseThrow(() -> {
							final String lMessage = ResourceHelper
									.getInstance().getLocalizedString(
											DSCreateTask.class,
											"noMultipleDsCreateData");
							return new UnsupportedOperationException(lMessage);
						});

				// Only the first getValidByteNumber() bytes of the buffer are read, so spare
				// capacity after the written data is not parsed.
				sDocument = cntx.open_signed_document(
						new ByteArrayInputStream(
								signedDocumentDataStream.getByteBuffer(), 0,
								signedDocumentDataStream.getValidByteNumber()));
			} else {

				final UploadDataOutputStream documentDataStream = documentDataStreamOpt
						.orElseThrow(() -> {
							final String lMessage = ResourceHelper
									.getInstance().getLocalizedString(
											DSCreateTask.class,
											"noDataForDsCreateTask");
							return new UnsupportedOperationException(lMessage);
						});

				sDocument = cntx.create_signed_document(
						documentDataStream.toByteArray());
			}

			// sign reports failure by returning false; clearing sDocument sends that case to the
			// exception below.
			if (!sDocument.sign(scoBuilder.build())) {
				sDocument = null;
			}
		}

		if (ticketContext.getSignatureType() == ESignatureType.DETACHED) {

			if (ticketContext.getDataToSignQualifier() == EDataToSignQualifier.ALREADY_SIGNED) {
				final UploadDataOutputStream signedDocumentDataStream = signedDocumentDataStreamOpt
						.orElseThrow(() -> {
							final String lMessage = ResourceHelper
									.getInstance().getLocalizedString(
											DSCreateTask.class,
											"noMultipleDsCreateData");
							return new UnsupportedOperationException(lMessage);
						});

				sDocument = cntx.open_signed_document(
						signedDocumentDataStream.toByteArray());
			} else {
				// The detached document is created with no embedded content; the data to sign is
				// passed to sign further down.
				sDocument = cntx.create_signed_document(null);
			}

			final UploadDataOutputStream documentDataStream = documentDataStreamOpt
					.orElseThrow(() -> {
						final String lMessage = ResourceHelper.getInstance()
								.getLocalizedString(DSCreateTask.class,
										"noDataForDsCreateTask");
						return new UnsupportedOperationException(lMessage);
					});

			if (!sDocument.sign(new ByteArrayInputStream(
					documentDataStream.getByteBuffer(), 0,
					documentDataStream.getValidByteNumber()),
					scoBuilder.build())) {
				sDocument = null;
			}
		}

		// sDocument is null here when sign returned false, or when the signature type was neither
		// ATTACHED nor DETACHED, since neither block then assigned it.
		if (sDocument == null) {
			final String lMessage = ResourceHelper.getInstance()
					.getLocalizedString(DSCreateTask.class,
							"alreadySignedWithKey");
			throw new CCX509Exception(lMessage);
		}

		// Example: embed type SIGNER_CERT with CAdES type CADES_X_LONG skips the call below, and
		// any embed type with CAdES type UNDEFINED skips it too.
		if (ticketContext.getEmbedCertificateType() != EEmbedCertificateType.NOTHING
				&& ticketContext.getCAdESType() != ECAdEsType.CADES_X_LONG
				&& ticketContext.getCAdESType() != ECAdEsType.UNDEFINED) {

			// Adjusts the signer at index count minus one; with two signers after signing
			// already-signed data, that is index 1.
			sDocument.get_signer_info(sDocument.get_signers_count() - 1)
					.embedCertificates(false, false);
		}

		return sDocument.get_encoded();
	}

	@Override
	public void routine() throws Exception {
		checkValidity();

		// The marker must accept use before any data is acquired; this throw happens outside the
		// try, so nothing is released because nothing was acquired.
		if (!this.ticketContext.getSignAccessMarker().utilize()) {
			final String lMessage = ResourceHelper.getInstance()
					.getLocalizedString(DSCreateTask.class,
							"noAccessToken");
			throw new UnsupportedOperationException(lMessage);
		}

		try {
			Optional<UploadDataOutputStream> documentDataStreamOpt = Optional.empty();
			final PayloadDataContainer payloadContainer =
					ticketContext.getPayloadData().acquireData();
			// A null container leaves the document optional empty, so every path that needs the
			// data then throws noDataForDsCreateTask.
			if (payloadContainer != null) {
				documentDataStreamOpt = Optional.of(payloadContainer.getBinaryData());
			}

			Optional<UploadDataOutputStream> signedDocumentDataStreamOpt = Optional.empty();
			final Object signatureData =
					ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();

			// Any object other than an UploadDataOutputStream, including null, leaves the
			// signed-data optional empty.
			if (signatureData instanceof UploadDataOutputStream) {
				signedDocumentDataStreamOpt = Optional.of((UploadDataOutputStream) signatureData);
			}

			final Object baseInstance = chooseTicketCryptoContextFirst().getBaseInstance();

			if (!(baseInstance instanceof CCX509Context cntx)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(DSCreateTask.class,
								"unsupportedContextType");
				throw new UnsupportedOperationException(lMessage);
			}

			final byte[] sDocumentBytes;

			// Example: CAdES type UNDEFINED with ASiC form NONE takes the legacy routine; CAdES
			// type NONE, or any ASiC form other than NONE, goes to the signer.
			if (ticketContext.getCAdESType() != ECAdEsType.NONE
					&& ticketContext.getAsicForm() == EAsicContainerForm.NONE) {
				//by legacy routine
				sDocumentBytes = createCAdESByLegacyRoutine(
						documentDataStreamOpt, signedDocumentDataStreamOpt, cntx);
			} else {

				//by signer interface
				final byte[] dataToSign = documentDataStreamOpt
						.orElseThrow(() -> {
							final String lMessage = ResourceHelper.getInstance()
									.getLocalizedString(DSCreateTask.class,
											"noDataForDsCreateTask");
							return new UnsupportedOperationException(lMessage);
						}).toByteArray();

				final EsSignerFactory.ISigner signer = EsSignerFactory.getSigner(ticketContext, cntx);
				// payloadContainer cannot be null here, because an empty document optional would
				// already have thrown above.
				final String dataToSignIdentifier = payloadContainer.getMetaData();

				// A null or whitespace-only identifier gives an empty identifier list; with a
				// single input, get(0) takes the first element of the list the signer returns.
				if (dataToSignIdentifier == null || dataToSignIdentifier.trim().isEmpty()) {
					//no metadata passed: sign without an identifier
					sDocumentBytes = signer.sign(
							Collections.singletonList(dataToSign),
							Collections.emptyList()
					).get(0);
				} else {
					//metadata passed: use it as the data identifier
					sDocumentBytes = signer.sign(
							Collections.singletonList(dataToSign),
							Collections.singletonList(dataToSignIdentifier)
					).get(0);
				}
			}
			// SUCCESS is set only after bytes are produced, and any exception leaves the status as
			// it was.
			this.taskResult.setData(sDocumentBytes);
			this.taskResult.setStatus(ETaskResultStatus.SUCCESS);
		} finally {
			this.ticketContext.getPayloadData().releaseData();
			this.ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE)
					.releaseData();
		}
	}
}
