package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509CipherDataIntegrityException;

/**
 * Порушено цілісність розшифрованих даних: контрольне значення не збігається з обчисленим.
 */
public class DataIntegrityException extends CCX509CipherDataIntegrityException {
    private static final long serialVersionUID = 1L;

    /**
     * Only a message is carried, with no cause attached.
     */
    public DataIntegrityException(String msg) {
        super(msg);
    }
}
