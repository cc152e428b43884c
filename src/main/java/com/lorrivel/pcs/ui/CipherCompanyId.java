package com.lorrivel.pcs.ui;

public enum CipherCompanyId {
    CIPHER_PRO, CIPHER_IT
}
