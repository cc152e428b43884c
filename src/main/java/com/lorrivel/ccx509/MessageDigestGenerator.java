/*
 * Computes one or more message digests in a single pass over an input stream. Both createDigest
 * methods parse the encoded algorithm identifiers through MessageDigestFunctionHelper and feed
 * every chunk read from the stream into one HashEngineSet. They then finalize the set and reject
 * input that yielded no bytes. The first returns the DigestInfo values as one DER SEQUENCE, while
 * the second asks the helper to build a map from them.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.digests.HashEngineSet;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public final class MessageDigestGenerator {
    
    /**
     * Shared by every later call; each createDigest call allocates its own read buffer of this
     * size when it starts.
     */
    private static int bufferSize = 64*1024; //64K buffer
    
    /**
     * Validates before assigning, so a rejected value leaves the old size in place; for example,
     * after setBufferSize(4096) a later setBufferSize(0) throws and the size stays 4096. The
     * previous size is returned so a caller can restore it.
     */
    public static int setBufferSize( int newBufferSize ) {
        final int prevBufferSize = bufferSize;
        if(newBufferSize <= 0) {
            throw new IllegalArgumentException("Invalid newBufferSize value: " + newBufferSize);
        }
        bufferSize = newBufferSize;
        return prevBufferSize;
    }
    
    public static final byte[] createDigest(byte[] algIdBytes, InputStream is) throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, IOException, CCX509ActionNotAllowedException {
        Set<AlgorithmIdentifier> algIdList = MessageDigestFunctionHelper.parseAlgIds(algIdBytes);
        
        final HashEngineSet hashEngines = new HashEngineSet(algIdList);
        
        long hashed_data_length = 0;
        final byte[] data = new byte[bufferSize];
        for(;;) {
            // Only a negative result ends the loop; a zero-byte read adds nothing and the loop
            // reads again.
            int bytes_read = is.read(data);
            if(bytes_read > 0) {
                hashEngines.update(data, 0, bytes_read);
                hashed_data_length += bytes_read;
            } else if(bytes_read < 0) {
                //end of stream
                break;
            }
        }
        final List<DigestInfo> digestValues = hashEngines.doFinal();
        // Checked after doFinal, so the engines are finalized even when the stream was empty and
        // the call still throws.
        if(hashed_data_length == 0) {
            throw new CCX509ActionNotAllowedException( "Підписування даних нульової довжини не дозволяється." );
        }
        // The DigestInfo values go into the SEQUENCE in the order doFinal returns them, one
        // element per digest engine.
        ASN1EncodableVector v = new ASN1EncodableVector();
        for(DigestInfo digestValue : digestValues) {
            v.add(digestValue);
        }
        final DERSequence seq = new DERSequence(v);
        return seq.getDEREncoded();
    }

    /**
     * Reads the stream the same way as the single-array variant; only parsing of the identifiers
     * and encoding of the result go through different helper methods.
     */
    public static final Map<byte[],byte[]> createDigest(Collection<byte[]> algIdBytes, InputStream is) throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, IOException, CCX509ActionNotAllowedException {
        final Collection<AlgorithmIdentifier> algIdList = MessageDigestFunctionHelper.parseAlgIds(algIdBytes);
        
        final HashEngineSet hashEngines = new HashEngineSet(algIdList);
        
        long hashed_data_length = 0;
        final byte[] data = new byte[bufferSize];
        for(;;) {
            int bytes_read = is.read(data);
            if(bytes_read > 0) {
                hashEngines.update(data, 0, bytes_read);
                hashed_data_length += bytes_read;
            } else if(bytes_read < 0) {
                //end of stream
                break;
            }
        }
        final List<DigestInfo> digestValues = hashEngines.doFinal();
        if(hashed_data_length == 0) {
            throw new CCX509ActionNotAllowedException( "Підписування даних нульової довжини не дозволяється." );
        }
        final Map<byte[],byte[]> encodedDigestInfoList = MessageDigestFunctionHelper.encodeDigestInfoListToMap(digestValues);
        return encodedDigestInfoList;
    }
    
    /**
     * Wraps the stream without reading it; no bytes are consumed here.
     */
    public static MessageDigestFunction getStreamMessageDigestFunction( InputStream is ) {
        return new MessageDigestFunctionImpl(is);
    }
    
}
