/*
 * Adapts a SignatureProvider into an OutputStream, so code that only knows how to write bytes to a
 * stream feeds them into the signing or verification being computed. Every SignatureProvider
 * method forwards to the wrapped provider, except getKeyMedia, which returns null. The write
 * methods call the matching update and rethrow CCX509SignatureException wrapped in IOException,
 * the only checked exception OutputStream methods allow. All data should be written before sign or
 * verify is called.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class SignatureProviderStreamedUpdate extends OutputStream implements SignatureProvider{
    /**
     * The wrapped provider holds all accumulated data, so writes through this stream and direct
     * update calls on it feed the same computation.
     */
    private final SignatureProvider sigProv;
    
    public SignatureProviderStreamedUpdate(SignatureProvider sigProv){
        this.sigProv = Objects.requireNonNull(sigProv);
    }

    @Override
    public KeyIdentifier getKeyId() {
        return sigProv.getKeyId();
    }

    @Override
    public void update(byte[] data, int offset, int size) throws CCX509SignatureException {
        sigProv.update(data, offset, size);
    }

    @Override
    public void update(byte data) throws CCX509SignatureException {
        sigProv.update(data);
    }

    @Override
    public void update(byte[] data) throws CCX509SignatureException {
        sigProv.update(data);
    }

    @Override
    public void update(ASN1Encodable obj) throws CCX509SignatureException {
        sigProv.update(obj);
    }

    @Override
    public byte[] sign() throws CCX509SignatureException {
        return sigProv.sign();
    }

    @Override
    public boolean verify(byte[] signature) throws CCX509SignatureException {
        return sigProv.verify(signature);
    }

    @Override
    public void reset() throws CCX509SignatureException {
        sigProv.reset();
    }
    
    @Override
    public ASN1ObjectIdentifier getSigAlgorithmOid(){
        return sigProv.getSigAlgorithmOid();
    }
    
    @Override
    public void write(int b) throws IOException {
       try {
            // The cast keeps only the low 8 bits, as OutputStream.write(int) requires; for example
            // 0x1FF is fed as 0xFF.
            update((byte)b);
       } catch (CCX509SignatureException e){
            throw new IOException(e);
       }
    }
    
    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        try {
            // Offset and length go through unchanged, with no bounds check in this class.
            update(data, offset, length);
        } catch (CCX509SignatureException e){
            throw new IOException(e);
        }
    }
    
    @Override
    public void write(byte[] data) throws IOException {
        try {
            update(data);
        } catch (CCX509SignatureException e){
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Only OutputStream.close runs here, which does nothing; closing neither signs nor resets
        // the wrapped provider.
        super.close();
    }

    @Override
    public KeyMediaProvider getKeyMedia() {
        // Returns null instead of delegating, so callers cannot reach key media through this
        // wrapper.
        return null;
    }
    
}
