/*
 * Bundles the five inputs of initial key generation: key type, container I/O, container password,
 * certificate request parameters and the transport for certification requests. KeysGenerateTask
 * reads an instance from the ticket's key-generation service data. Values are set only through the
 * constructor, which has no setters alongside it and stores its arguments as given, without null
 * checks.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificationRequestTransport;

/**
 * Класс с данными для задачи генерации ключей ЭП.
 * <p>
 * Представляет собой связку данных, используемую для генерации первоначальных ключей ЭП
 */
public class KeysGenerateTaskData
{
    /**
     * The fields are not final, but nothing in the class reassigns them after construction.
     */
    private NewKeyType newKeyType;
    private CCX509KeyContainerIO containerMediaIo;
    /**
     * Kept as a String and returned as is by its getter.
     */
    private String containerPassword;
    private CertificateRequestParameters certificateRequestParameters;
    /**
     * Receives each generated PKCS#10 request from KeysGenerateTask, together with its subject key
     * ID.
     */
    private ICertificationRequestTransport certificationRequestTransport;

    public KeysGenerateTaskData(NewKeyType newKeyType, CCX509KeyContainerIO containerMediaIo,
                                String containerPassword,
                                CertificateRequestParameters certificateRequestParameters,
                                ICertificationRequestTransport certificationRequestTransport)
    {
        this.newKeyType = newKeyType;
        this.containerMediaIo = containerMediaIo;
        this.containerPassword = containerPassword;
        this.certificateRequestParameters = certificateRequestParameters;
        this.certificationRequestTransport = certificationRequestTransport;
    }

    public NewKeyType getNewKeyType()
    {
        return newKeyType;
    }

    public CCX509KeyContainerIO getContainerMediaIo()
    {
        return containerMediaIo;
    }

    public CertificateRequestParameters getCertificateRequestParameters()
    {
        return certificateRequestParameters;
    }

    public String getContainerPassword()
    {
        return containerPassword;
    }

    public ICertificationRequestTransport getCertificationRequestTransport()
    {
        return certificationRequestTransport;
    }

}
