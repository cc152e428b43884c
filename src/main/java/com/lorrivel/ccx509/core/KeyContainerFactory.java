/*
 * Opens a key container from a CCX509KeyContainerIO and chooses the provider by peeking at the
 * first four bytes. An ASN.1 SEQUENCE whose first element is INTEGER 3 is loaded as a
 * PfxContainer, and any other SEQUENCE with at least two elements becomes an IITKeyContainer. A
 * 0xFEEDFEED header becomes a JKSKeyProvider, and anything else is rejected. The String overload
 * only converts the password and delegates.
 */
package com.lorrivel.ccx509.core;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.IITKeyContainer;
import com.lorrivel.ccx509.core.ctx.JKSKeyProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;

/**
 * Holds static factory methods only; the private constructor keeps it from being instantiated.
 */
public class KeyContainerFactory {

    private KeyContainerFactory() {
    }

    public static KeyMediaProvider getInstance(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
        // A null password stays null rather than becoming an empty char array, so providers can
        // tell "no password" from "empty password".
        final char[] passwordChars = password == null ? null : password.toCharArray();
        return getInstance(cryptoConfig, io, passwordChars);
    }

    public static KeyMediaProvider getInstance(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {

        // For secure media any password the caller passed is discarded, and null goes to whichever
        // provider is built.
        if (io instanceof CCX509SecureMediaIO) {
            // Для захищених носіїв пароль не передається.
            password = null;
        }

        // The buffered wrapper supplies mark/reset, which the raw stream from io may not support;
        // both streams are closed when the method returns or throws.
        try (final InputStream is = io.get_input_stream();
             final BufferedInputStream bis = new BufferedInputStream(is)) {

            // The 16-byte mark limit covers the 4-byte peek, so the reset below rewinds to the
            // first byte and the ASN.1 reader sees the whole structure.
            bis.mark(16);
            byte[] magic = new byte[4];
            // An empty stream (read returns -1) or one shorter than four bytes fails here, before
            // any format check.
            if (bis.read(magic) != magic.length) {
                throw new IOException("Помилка читання контейнера.");
            }
            bis.reset();

            if (0x30 == magic[0]) {
                // ASN.1 SEQUENCE: PKCS#12 (версія 3) або ключовий контейнер IIT

                final ASN1InputStream ais = new ASN1InputStream(bis);
                DERObject obj = ais.readObject();
                ais.close();

                if (!(obj instanceof ASN1Sequence)) {
                    throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера.");
                }

                final ASN1Sequence seq = (ASN1Sequence) obj;
                // A SEQUENCE with zero or one element is refused outright and reaches neither the
                // PKCS#12 branch nor the IIT branch.
                if (seq.size() < 2) {
                    throw new CCX509InvalidKeyContainerException("Непідтримуваний формат ключового контейнера.");
                }

                // Only an INTEGER first element with value 3 selects PfxContainer; for example
                // INTEGER 1, or an OCTET STRING first, falls through to IITKeyContainer.
                if (seq.size() >= 2 &&
                        seq.getObjectAt(0) instanceof DERInteger) {
                    final DERInteger versionInt = DERInteger.getInstance(seq.getObjectAt(0));
                    if (versionInt.getValue().intValue() == 3) {
                        // The PfxContainer is bound to io and the password, but it loads from the
                        // re-encoded sequence bytes because the buffered stream has already been
                        // consumed by the ASN.1 reader.
                        final PfxContainer pfx = PfxContainer.createNew(cryptoConfig, io, password);
                        InputStream stream = new ByteArrayInputStream(seq.getDEREncoded());
                        pfx.load(stream);

                        return pfx;
                    }
                }

                // The same re-encoding feeds the IIT container; io is passed along too.
                InputStream stream = new ByteArrayInputStream(seq.getDEREncoded());
                final IITKeyContainer keyMedia = new IITKeyContainer(cryptoConfig, stream, io, password);

                return keyMedia;
            }

            // Builds a big-endian int from the four peeked bytes; masking with 0xff stops sign
            // extension, since byte 0xFE is -2 in Java, so FE ED FE ED gives 0xFEEDFEED.
            int intMagic = ((magic[0] & 0xff) << 24) |
                    ((magic[1] & 0xff) << 16) |
                    ((magic[2] & 0xff) << 8) |
                    ((magic[3] & 0xff) << 0);

            if (intMagic != 0xFEEDFEED) {
                // Error code 5 marks this as an unrecognized or damaged header rather than a bad
                // ASN.1 layout.
                throw new CCX509InvalidKeyContainerException(5, "Непідтримуваний формат ключового контейнера або він пошкоджений.");
            }

            // The JKS provider receives io rather than the peeked stream, and reads the data
            // itself.
            return new JKSKeyProvider(cryptoConfig, io, password);
        }
    }
}
