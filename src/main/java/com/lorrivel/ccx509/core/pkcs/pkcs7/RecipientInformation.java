/*
 * Bundles one key-agreement recipient entry with one of its encrypted keys, plus the certificate
 * and private key matched to that recipient. The four public final fields are set once by the
 * constructor, which accepts nulls and checks nothing, so holders must not assume any field is
 * present.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;

import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;

class RecipientInformation {
    public final KeyAgreeRecipientInfo keyAgreeRecipientInfo;
    public final RecipientEncryptedKey recipientEncryptedKey;
    public final CCX509Certificate recipientCertificate;
    public final PrivateKeyWithId recipientPrivateKey;
    
    public RecipientInformation(KeyAgreeRecipientInfo keyAgreeRecipientInfo,
            RecipientEncryptedKey recipientEncryptedKey,
            CCX509Certificate recipientCertificate,
            PrivateKeyWithId recipientPrivateKey) {
        this.keyAgreeRecipientInfo = keyAgreeRecipientInfo;
        this.recipientEncryptedKey = recipientEncryptedKey;
        this.recipientCertificate = recipientCertificate;
        this.recipientPrivateKey = recipientPrivateKey;
    }
}
