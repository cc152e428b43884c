/*
 * Encrypts an uploaded document for a set of recipient certificates and stores the enveloped bytes
 * as the task result. routine acquires the payload and the RECIPIENT_CERTIFICATES service data,
 * checks both, and registers each recipient certificate with the CCX509Context. It then calls
 * createEnvelopedDocument with two flags derived from the embed-certificate type. Both acquired
 * inputs are released in finally.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.util.Collection;

/**
 * The type Data encrypt task.
 */
public class DataEncryptTask extends AGeneralTask {
	/**
	 * Instantiates a new Data encrypt task.
	 */
	public DataEncryptTask() {
		super(ETaskType.ENCRYPTION);
	}

	@Override
	protected void routine() throws Exception {
		checkValidity();

		try {
			final Object payloadObject = ticketContext.getPayloadData()
					.acquireData();

			// Both inputs are acquired before either is checked, so the finally block releases
			// both whichever check below throws.
			final Object recipientObject = ticketContext
					.getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES)
					.acquireData();

			if (!(payloadObject instanceof PayloadDataContainer)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(DataEncryptTask.class,
								"noDataForDataEncryptionTask");
				throw new UnsupportedOperationException(lMessage);
			}

			final UploadDataOutputStream documentBytes =
					((PayloadDataContainer) payloadObject).getBinaryData();

			// Only the first element's type is examined; an empty collection yields null there and
			// is rejected in the same way as a missing one.
			if (!(recipientObject instanceof Collection<?>)
					|| !(((Collection<?>) recipientObject).stream()
					.findFirst()
					.orElse(null) instanceof CCX509CertificateInfo)) {
				final String lMessage =
						ResourceHelper.getInstance().getLocalizedString(
								DataEncryptTask.class, "noRecipientCertificates");
				throw new UnsupportedOperationException(lMessage);
			}

			final Collection<? extends CCX509CertificateInfo> recipientCertificates =
					(Collection<? extends CCX509CertificateInfo>) recipientObject;

			final Object baseInstance = chooseTicketCryptoContextFirst().getBaseInstance();
			if (!(baseInstance instanceof CCX509Context cntx)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(DataEncryptTask.class,
								"unsupportedContextType");
				throw new UnsupportedOperationException(lMessage);
			}

			// forEach cannot throw the checked CCX509KeyContainerException, so it is wrapped in a
			// RuntimeException; the first failing certificate stops the loop, and no envelope is
			// created.
			recipientCertificates.forEach(recipient -> {
				try {
					cntx.addCertificate(recipient);
				} catch (CCX509KeyContainerException aE) {
					throw new RuntimeException(aE);
				}
			});

			final byte[] documentByteArray = documentBytes.toByteArray();
			// Example: SIGNER_AND_CA_CERT passes true, true; SIGNER_CERT passes true, false; any
			// other embed type passes false, false.
			final byte[] encryptedDocument = cntx.createEnvelopedDocument(
					"1.2.840.113549.1.7.1",
					documentByteArray,
					recipientCertificates,
					ticketContext.getEmbedCertificateType() ==
							EEmbedCertificateType.SIGNER_CERT ||
							ticketContext.getEmbedCertificateType() ==
									EEmbedCertificateType.SIGNER_AND_CA_CERT,
					ticketContext.getEmbedCertificateType() ==
							EEmbedCertificateType.SIGNER_AND_CA_CERT
			);

			this.taskResult.setData(encryptedDocument);
			// SUCCESS follows only a returned envelope, and any earlier throw leaves the status
			// unset.
			this.taskResult.setStatus(ETaskResultStatus.SUCCESS);
		} finally {
			this.ticketContext.getPayloadData().releaseData();

			this.ticketContext.getServiceDataForTask(
							ETaskDataType.RECIPIENT_CERTIFICATES)
					.releaseData();
		}

	}
}
