/*
 * Streaming signer contract: callers feed data through the update overloads, then call sign or
 * verify, and reset clears the fed data. The remaining methods describe the signer: its key, the
 * key media holding it and the signature algorithm OID.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SignatureProvider {
    KeyMediaProvider getKeyMedia();
    KeyIdentifier getKeyId();
    void update(byte[] data, int offset, int size) throws CCX509SignatureException;
    void update(byte data) throws CCX509SignatureException;
    void update(byte[] data) throws CCX509SignatureException;
    void update(ASN1Encodable obj) throws CCX509SignatureException;
    byte[] sign() throws CCX509SignatureException;
    boolean verify(byte[] signature) throws CCX509SignatureException;
    void reset() throws CCX509SignatureException;
    ASN1ObjectIdentifier getSigAlgorithmOid();
}
