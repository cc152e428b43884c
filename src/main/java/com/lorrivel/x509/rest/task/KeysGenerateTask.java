/*
 * Generates initial signing keys into a key container, sends the resulting certification requests
 * and returns the container bytes as the task result. routine() acquires the key-generation
 * service data from the ticket and requires both it and the crypto context to have the expected
 * types. It then runs the generator, passes each PKCS#10 request to the configured transport with
 * its subject key ID in hex, and copies the container contents into the result. The service data
 * is released in a finally block on success and on failure.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificationRequestTransport;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;

public class KeysGenerateTask extends AGeneralTask
{
    public KeysGenerateTask()
    {
        super(ETaskType.KEYS_GENERATE);
    }

    @Override
    protected void routine() throws Exception
    {
        // Runs outside the try, so if it throws, the release in finally is skipped, which matches
        // the fact that nothing has been acquired yet.
        checkValidity();
        try
        {
            Object o = ticketContext.getServiceDataForTask(ETaskDataType.KEY_GENERATION_DATA).acquireData();
            KeysGenerateTaskData keysGenerateTaskData;
            if (o instanceof KeysGenerateTaskData)
                keysGenerateTaskData = (KeysGenerateTaskData) o;
            else
            {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(),
                        "noDataForKeysGenerateTask");
                throw new UnsupportedOperationException(lMessage);
            }
            // The context is only type-checked here; the generator below is called without it.
            o = cryptoContext.getBaseInstance();
            if (!(o instanceof CCX509Context))
            {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }

            // Вызываем метод генерации.
            Collection<CCX509CertificationRequestInfo> requests = InitialKeyGenerator.generate(keysGenerateTaskData.getNewKeyType(),
                    keysGenerateTaskData.getContainerMediaIo(),
                    keysGenerateTaskData.getContainerPassword(),
                    keysGenerateTaskData.getCertificateRequestParameters());

            // Передаем запросы на сертификацию через заданный транспорт.
            ICertificationRequestTransport requestTransport = keysGenerateTaskData.getCertificationRequestTransport();

            // Requests are sent one at a time in collection order. An exception from the transport
            // stops the loop and leaves the task result without data or SUCCESS status.
            for (CCX509CertificationRequestInfo cri : requests)
            {
                String id = Util.ByteArrayToHexString(cri.getSubjectKeyID());
                requestTransport.sendPkcs10Request(cri.get_bytes(), id);
            }

            // После передачи запросов на сертификацию возвращаем пользователю содержимое
            // контейнера со сгенерированными ключами.
            InputStream is = keysGenerateTaskData.getContainerMediaIo().get_input_stream();
            // Copies the container stream in reads of at most 2048 bytes until read returns -1;
            // for example, a 5000-byte container could arrive as 2048, 2048 and 904 bytes.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int numberOfBytes;
            while ((numberOfBytes = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, numberOfBytes);
            }
            os.flush();
            // Записываем поток в результат.
            taskResult.setData(os.toByteArray());
            taskResult.setStatus(ETaskResultStatus.SUCCESS);
        }
        finally
        {
            // Runs after success or after any exception thrown inside the try, so the
            // key-generation data is always released once acquired.
            ticketContext.getServiceDataForTask(ETaskDataType.KEY_GENERATION_DATA).releaseData();
        }
    }
}
