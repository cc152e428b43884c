package com.lorrivel.ccx509.core.certs.qc;

import java.util.Objects;

/**
 * Семантичний ідентифікатор довільного типу (ETSI EN 319 412-1, 5.1.4), наприклад
 * "NTRUA-12345678": тип "NTR", код країни "UA", ідентифікатор "12345678".
 */
public class GenericSemanticsIdentifierInfoImpl extends SemanticsIdentifierInfoImpl {

    private final String idTypeRef;

    /**
     * @param idTypeRef тип (три символи).
     * @param countryCodeAndIdentifier код країни, '-' та ідентифікатор.
     */
    public GenericSemanticsIdentifierInfoImpl(String idTypeRef, String countryCodeAndIdentifier) {
        // The country code and identifier go to the superclass unsplit. idTypeRef must not be
        // null, and its length is not checked here.
        super(countryCodeAndIdentifier);
        this.idTypeRef = Objects.requireNonNull(idTypeRef);
    }

    @Override
    public String getIdTypeRef() {
        return idTypeRef;
    }
}
