package com.lorrivel.x509.rest.task;

import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * Verifies a signature of any supported format against the signed data, or alone when the data is
 * embedded in it, returning one result per signer.
 */
public class EsVerifyForDataTask extends AOneTimeTask<Collection<IDsVerifyResult>>
{
    /**
     * May be null: the signature then has to carry the signed data itself.
     */
    private final byte[] signedData;
    /**
     * Read twice, once to choose the verifier and once to verify it.
     */
    private final byte[] signature;

    /**
     * Both arrays are kept as given.
     */
    public EsVerifyForDataTask(ITicketContext aTicketContext, byte[] aSignedData, byte[] aSignature)
    {
        super(aTicketContext);
        signedData = aSignedData;
        signature = aSignature;
    }

    /**
     * A null signedData becomes an empty list, which the CMS and detached XAdES verifiers take as
     * no external data.
     */
    @Override
    public Collection<IDsVerifyResult> call() throws Exception
    {
        // The verifier is chosen from one stream of the signature and reads another.
        return EsVerifierFactory.getVerifier(new ByteArrayInputStream(signature), ticketContext, getCryptoContext(true))
                .verify(new ByteArrayInputStream(signature),
                        signedData == null
                                ? Collections.emptyList()
                                : Collections.singletonList(new ByteArrayInputStream(signedData)));
    }
}
