/*
 * Verifies an uploaded signature, with optional detached content, and reduces the per-signer
 * results to one task status. routine acquires the signature and payload data, asks
 * EsVerifierFactory for a verifier, then counts failures and checks validity across the returned
 * IDsVerifyResult collection. That collection is kept in verifyResults and handed to taskResult,
 * and both acquired inputs are released in finally.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The type Ds verify task.
 */
public class DSVerifyTask extends AGeneralTask {
	/**
	 * Replaced by the collection each verify call returns; the list created here only holds until
	 * then.
	 */
	private Collection<IDsVerifyResult> verifyResults = new ArrayList<>();

	/**
	 * Instantiates a new Ds verify task.
	 */
	public DSVerifyTask() {
		this(ETaskType.ES_VERIFY);
	}

	/**
	 * Instantiates a new Ds verify task.
	 *
	 * @param aTaskType the a task type
	 */
	DSVerifyTask(final ETaskType aTaskType) {
		super(aTaskType);
	}

	@Override
	public void routine() throws Exception {
		checkValidity();

		this.verifyResults.clear();
		// Pointing the result at the cleared list first means a failure before verification leaves
		// empty data rather than results from an earlier run.
		this.taskResult.setData(this.verifyResults);

		try {

			final Object payloadObject = ticketContext.getPayloadData()
					.acquireData();

			final Object signatureObject = ticketContext
					.getServiceDataForTask(ETaskDataType.SIGNATURE)
					.acquireData();

			// The signature upload is required; a missing object or one of another type stops the
			// task.
			if (!(signatureObject instanceof UploadDataOutputStream signatureStream)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(this.getClass(), "noDsVerifyData");
				throw new UnsupportedOperationException(lMessage);
			}

			UploadDataOutputStream documentBytes = null;

			// Without a payload container the verifier gets an empty content list rather than a
			// document stream.
			if (payloadObject instanceof PayloadDataContainer) {
				documentBytes = ((PayloadDataContainer) payloadObject)
						.getBinaryData();
			}

			final Object baseInstance = this.cryptoContext.getBaseInstance();

			if (!(baseInstance instanceof CCX509Context cntx)) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(this.getClass(),
								"unsupportedContextType");
				throw new UnsupportedOperationException(lMessage);
			}

			// Two separate ByteArrayInputStreams are made over the same bytes: one lets the
			// factory choose a verifier and the other is read by verify, each with its own
			// position.
			this.verifyResults = EsVerifierFactory.getVerifier(
					new ByteArrayInputStream(signatureStream.getByteBuffer(), 0,
							signatureStream.getValidByteNumber()),
					this.ticketContext,
					cntx).verify(
					new ByteArrayInputStream(signatureStream.getByteBuffer(), 0,
							signatureStream.getValidByteNumber()),
					documentBytes == null
							? Collections.emptyList()
							: Collections.singletonList(
									new ByteArrayInputStream(
											documentBytes
													.getByteBuffer(),
											0,
											documentBytes
													.getValidByteNumber())));

			// Example: three results, one with status FAILURE and invalid, give status FAILURE and
			// the someVerifyCaseFailure text formatted with 1; three FAILURE results use
			// allVerifyCaseFailure with 3.
			int failureCaseCount = 0;
			int caseCount = this.verifyResults.size();
			boolean signatureValidityTotal = true;

			//aggregate the verification results into the task status
			for (IDsVerifyResult verifyResult : this.verifyResults) {
				failureCaseCount +=
						(verifyResult.getStatus() == ETaskResultStatus.FAILURE) ? 1 : 0;
				signatureValidityTotal = signatureValidityTotal &&
						verifyResult.isValid();
			}

			// An empty result list is treated as an error even though the validity flag would
			// still be true.
			if (caseCount == 0) {
				final String lMessage = ResourceHelper.getInstance()
						.getLocalizedString(this.getClass(),
								"emptySignerList");
				throw new IllegalStateException(lMessage);
			} else if (signatureValidityTotal) {
				this.taskResult.setStatus(ETaskResultStatus.SUCCESS);
			} else {
				this.taskResult.setStatus(ETaskResultStatus.FAILURE);

				// Invalid results with no FAILURE status leave the status FAILURE but set no error
				// description.
				if (failureCaseCount > 0 && failureCaseCount == caseCount) {
					final String lMessage = ResourceHelper.getInstance()
							.getLocalizedString(this.getClass(),
									"allVerifyCaseFailure");
					this.taskResult
							.setErrorDescription(
									String.format(lMessage, failureCaseCount));
				} else if (failureCaseCount > 0 && failureCaseCount < caseCount) {
					final String lMessage = ResourceHelper.getInstance()
							.getLocalizedString(this.getClass(),
									"someVerifyCaseFailure");
					this.taskResult
							.setErrorDescription(
									String.format(lMessage, failureCaseCount));
				}
			}
			// Set again because verifyResults now refers to the collection the verifier returned,
			// not the one set before.
			this.taskResult.setData(this.verifyResults);
		} finally {
			this.ticketContext.getPayloadData().releaseData();

			this.ticketContext
					.getServiceDataForTask(ETaskDataType.SIGNATURE)
					.releaseData();
		}
	}
}
