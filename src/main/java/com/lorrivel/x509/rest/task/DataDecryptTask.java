/*
 * Decrypts an uploaded enveloped document with the ticket's CCX509Context and stores the decrypted
 * bytes as the task result. The payload is required and the context must wrap a CCX509Context. The
 * payload is released in finally, even when opening or decryption throws.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.EncryptedDocument;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.io.ByteArrayInputStream;

/**
 * The type Data decrypt task.
 */
public class DataDecryptTask extends AGeneralTask {
	/**
	 * Instantiates a new Data decrypt task.
	 */
	public DataDecryptTask() {
		super(ETaskType.DECRYPTION);
	}

	@Override
	protected void routine() throws Exception {
		checkValidity();

		try {
			final Object payloadObject = ticketContext.getPayloadData()
					.acquireData();

			// A null payload or any payload that is not a container is rejected before the context
			// is looked up.
			if (!(payloadObject instanceof PayloadDataContainer)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(DataDecryptTask.class,
								"noDataForDataDecryptionTask");
				throw new UnsupportedOperationException(lMessage);
			}

			final UploadDataOutputStream encryptedData =
					((PayloadDataContainer) payloadObject).getBinaryData();

			final Object baseInstance = chooseTicketCryptoContextFirst().getBaseInstance();
			if (!(baseInstance instanceof CCX509Context cntx)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(DataDecryptTask.class,
								"unsupportedContextType");
				throw new UnsupportedOperationException(lMessage);
			}

			// The payload bytes are wrapped in a stream for openEncryptedDocument, and decrypt
			// then returns the decrypted bytes.
			final EncryptedDocument ed = cntx.openEncryptedDocument(
					new ByteArrayInputStream(encryptedData.toByteArray()));
			final byte[] decryptedDocument = ed.decrypt();
			this.taskResult.setData(decryptedDocument);
			// SUCCESS is set only after decrypt returns, and an exception leaves the status as it
			// was.
			this.taskResult.setStatus(ETaskResultStatus.SUCCESS);
		} finally {
			this.ticketContext.getPayloadData().releaseData();
		}
	}
}
