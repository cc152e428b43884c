/*
 * Signs each entry of a list of byte arrays in one pass. The constructors fix the data list and an
 * optional list of identifiers, and call hands both to a signer that EsSignerFactory picks from
 * the ticket context and the crypto context.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Клас для пакетного створення підписів для списку даних.
 *     
 */
public class EsCreateForDataBulkTask extends AOneTimeTask<List<byte[]>> {

    /**
     * Список даних для створення підписів
     */
    private final List<byte[]> dataToSign;

    /**
     * Список ідентифікаторів даних для підпису. Може бути пустим.
     */
    private final List<String> dataToSignIdentifiers;

    public EsCreateForDataBulkTask(
            ITicketContext aTicketContext,
            List<byte[]> aDataToSign,
            List<String> aDataToSignIdentifiers) {
        super(aTicketContext);
        // Both lists must be non-null, though the identifier list may be empty.
        Objects.requireNonNull(aDataToSign);
        Objects.requireNonNull(aDataToSignIdentifiers);
        dataToSignIdentifiers = aDataToSignIdentifiers;
        dataToSign = aDataToSign;
    }

    public EsCreateForDataBulkTask(
            ITicketContext aTicketContext,
            List<byte[]> aDataToSign) {
        // Without identifiers, an empty immutable list is passed, so the null check in the main
        // constructor still holds.
        this(aTicketContext, aDataToSign, Collections.emptyList());
    }

    @Override
    public List<byte[]> call() throws Exception {
        EsSignerFactory.ISigner signer = EsSignerFactory.getSigner(ticketContext, getCryptoContext(false));
        return signer.sign(dataToSign, dataToSignIdentifiers);
    }
}
