/*
 * Creates a timestamp token for the ticket's binary payload. routine() acquires the payload and
 * requires it to be a PayloadDataContainer and the crypto context to be a CCX509Context. It hashes
 * the valid bytes through a timestamp context, obtains a response for the resulting request from
 * the context, and stores the encoded response as the task data with SUCCESS. The payload is
 * released in finally.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.TimestampContext;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

public class TSCreateTask extends AGeneralTask
{

    public TSCreateTask()
    {
        super(ETaskType.TS_CREATE);
    }

    @Override
    public void routine() throws Exception
    {
        // Runs before the try, so a failure here skips the release of payload data that has not
        // been acquired yet.
        checkValidity();
        try
        {
            UploadDataOutputStream documentBytes;
            Object o = ticketContext.getPayloadData().acquireData();
            if (o instanceof PayloadDataContainer)
                documentBytes = ((PayloadDataContainer) o).getBinaryData();
            else
            {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "noDataForTsCreateTask");
                throw new UnsupportedOperationException(lMessage);
            }
            o = cryptoContext.getBaseInstance();
            if (!(o instanceof CCX509Context))
            {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }
            CCX509Context cntx = (CCX509Context) o;
            // begin, update and finalize run in that order on the same timestamp context; the
            // request exists only after finalize_create.
            TimestampContext tsContext = cntx.begin_create_timestamp();
            // Only the first getValidByteNumber bytes of the buffer are hashed; any buffer bytes
            // beyond that count are ignored.
            tsContext.update(documentBytes.getByteBuffer(), 0, documentBytes.getValidByteNumber());
            CCX509TimeStampRequest ts_request = tsContext.finalize_create();
            ts_request.getHash();
            CCX509TimeStampResponse timeStamp = cntx.getTimestamp(ts_request);
            byte[] ts = timeStamp.getEncoded();
            taskResult.setData(ts);
            taskResult.setStatus(ETaskResultStatus.SUCCESS);
        }
        finally
        {
            // Releases the payload after success or after any exception thrown inside the try.
            ticketContext.getPayloadData().releaseData();
        }
    }
}
