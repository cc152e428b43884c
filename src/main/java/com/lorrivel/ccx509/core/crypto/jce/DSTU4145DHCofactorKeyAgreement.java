package com.lorrivel.ccx509.core.crypto.jce;

/**
 * Обрабатывает случай согласования ключа алгоритма ДСТУ-4145 с использованием кофактора.
 */
public class DSTU4145DHCofactorKeyAgreement
        extends DSTU4145DHKeyAgreement {

    public DSTU4145DHCofactorKeyAgreement() {
        super();
        // Set after super() so this value overrides whatever the parent constructor left.
        using_cofactor = true;
    }
}
