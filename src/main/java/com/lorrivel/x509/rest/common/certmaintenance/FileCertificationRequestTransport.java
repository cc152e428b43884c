package com.lorrivel.x509.rest.common.certmaintenance;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileCertificationRequestTransport implements ICertificationRequestTransport {

    @Override
    public void sendPkcs7Request(byte[] aRequest, String aId) throws SendCertificationRequestException {
        try {

            // Writes "<id>.<extension>", for example "0A1B.<extension>" for ID bytes 0x0A 0x1B.
            // The relative name resolves against the process working directory. An I/O error is
            // reported to callers as a SendCertificationRequestException.
            OutputStream os = new FileOutputStream(String.format("%1$s.%2$s", aId, getPkcs7FileExtension()));
            os.write(aRequest);
            os.close();

        } catch (IOException e) {
            throw new SendCertificationRequestException(e.getMessage(), e);
        }
    }

    @Override
    public void sendPkcs10Request(byte[] aRequest, String aId) throws SendCertificationRequestException {
        try {

            OutputStream os = new FileOutputStream(String.format("%1$s.%2$s", aId, getPkcs10FileExtension()));
            os.write(aRequest);
            os.close();

        } catch (IOException e) {
            throw new SendCertificationRequestException(e.getMessage(), e);
        }
    }
}
