/*
 * Verifies a timestamp response against a document held in the ticket context and records the
 * outcome in taskResult. It acquires the document payload and the timestamp data and checks their
 * types and that the crypto context wraps a CCX509Context. It then streams the document bytes
 * through a TimestampContext and finalizes the check. On success it reads the signing date and the
 * first certificate of the token's SignedData; on failure it stores an empty TSVerifyResult, and
 * both acquired data objects are released in a finally block.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.TimestampContext;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.ContentInfo;

public class TSVerifyTask extends AGeneralTask {

    public TSVerifyTask() {
        super(ETaskType.TS_VERIFY);
    }

    @Override
    public void routine() throws Exception {

        // Runs outside the try and before any data is acquired, so a failure here leaves nothing
        // to release.
        checkValidity();

        try {

            Object payloadData = ticketContext.getPayloadData().acquireData();
            Object timestampData =
                    ticketContext.getServiceDataForTask(ETaskDataType.TIMESTAMP).acquireData();

            // Each type check throws UnsupportedOperationException with a localized message, and
            // the finally block still releases both data objects.
            if (!(payloadData instanceof PayloadDataContainer)) {
                String lMessage =
                        ResourceHelper.getInstance()
                                .getLocalizedString(
                                        this.getClass(), "noDataForTsVerifyTask"); //$NON-NLS-1$
                throw new UnsupportedOperationException(lMessage);
            }

            UploadDataOutputStream documentBytes =
                    ((PayloadDataContainer) payloadData).getBinaryData();

            if (!(timestampData instanceof UploadDataOutputStream sDocumentBytes)) {
                String lMessage =
                        ResourceHelper.getInstance()
                                .getLocalizedString(
                                        this.getClass(), "noTsVerifyData"); //$NON-NLS-1$
                throw new UnsupportedOperationException(lMessage);
            }

            Object baseInstance = cryptoContext.getBaseInstance();
            if (!(baseInstance instanceof CCX509Context cntx)) {
                String lMessage =
                        ResourceHelper.getInstance()
                                .getLocalizedString(
                                        this.getClass(), "unsupportedContextType"); //$NON-NLS-1$
                throw new UnsupportedOperationException(lMessage);
            }

            CCX509TimeStampResponse timeStamp =
                    CCX509TimeStampResponse.getInstance(sDocumentBytes.toByteArray());

            TimestampContext tsContext = cntx.begin_verify_timestamp(timeStamp);

            // Only the first getValidByteNumber bytes of the buffer are fed in;
            // begin_verify_timestamp, update and finalize_verify must be called in that order.
            tsContext.update(documentBytes.getByteBuffer(), 0, documentBytes.getValidByteNumber());

            boolean result = tsContext.finalize_verify();

            if (result) {
                taskResult.setStatus(ETaskResultStatus.SUCCESS);
                // The token bytes are parsed a second time, as a CMS ContentInfo, to reach the
                // SignedData and its certificate set.
                ContentInfo contentInfo =
                        ContentInfo.getInstance(
                                ASN1Sequence.getInstance(timeStamp.getTimestampTokenBytes()));
                SignedData signedData = SignedData.getInstance(contentInfo.getContent());
                String tsaCertificateSerialNumber = null;
                String tsaCertificateIssuerX500Name = null;
                // When the token carries no certificates, the serial number and issuer stay null
                // while the status remains SUCCESS.
                if (signedData.getCertificates() != null
                        && signedData.getCertificates().size() > 0) {
                    // Only the first certificate in the set is read.
                    CCX509Certificate tsaCertificate =
                            CCX509Certificate.getInstance(
                                    signedData.getCertificates().getObjectAt(0));
                    // Rendered in base 16 and upper-cased, so a value of 255 gives FF.
                    tsaCertificateSerialNumber =
                            tsaCertificate.get_subject_serial_number().toString(16).toUpperCase();
                    tsaCertificateIssuerX500Name = tsaCertificate.getIssuerX500Principal().getName();
                }
                TSVerifyResult resultData =
                        new TSVerifyResult(
                                timeStamp.getSigningDate(),
                                tsaCertificateSerialNumber,
                                tsaCertificateIssuerX500Name);
                taskResult.setData(resultData);
            } else {
                taskResult.setStatus(ETaskResultStatus.FAILURE);
                // A failed check still stores a result object, with all three fields null.
                taskResult.setData(new TSVerifyResult(null, null, null));
            }

        } finally {
            // Released in the same order as acquired, even when an exception leaves the try.
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.TIMESTAMP).releaseData();
        }
    }
}
