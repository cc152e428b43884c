/*
 * Holds GOST 28147 parameters: an S-box object and an optional IV. Each constructor falls back to
 * the default S-box when it gets a null S-box byte array. A raw S-box array is parsed into
 * G28147Sblock, and a parse failure is rethrown as IllegalArgumentException. An int[] IV is turned
 * into bytes with PLYUtils.intsToBytes before it is stored.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

public final class Gost28147AlgorithmParameterSpecOld implements AlgorithmParameterSpec
{
        protected G28147Sblock sbox;
        /**
         * This field may be null, meaning no IV was given. get_IV returns this same array.
         */
        protected byte[] IV;

        public Gost28147AlgorithmParameterSpecOld() {
            this.sbox = new G28147Sblock();
            this.IV = null;
        }

        public Gost28147AlgorithmParameterSpecOld(G28147Sblock sbox, byte[] IV) {
            this.sbox = sbox;
            this.IV = IV;
        }

        public Gost28147AlgorithmParameterSpecOld(G28147Sblock sbox, int[] IV) {
            // The int[] IV is converted and the call delegates to the S-box-object constructor,
            // which does no IV length check.
            this(sbox, (IV != null) ? PLYUtils.intsToBytes(IV, 0, 2) : null);
        }

        public Gost28147AlgorithmParameterSpecOld(byte[] sbox, int[] IV) {
            // The call delegates to the (byte[], byte[]) constructor, so the converted IV must be
            // 8 bytes there.
            this(sbox, (IV != null) ? PLYUtils.intsToBytes(IV, 0, 2) : null);
        }

        public Gost28147AlgorithmParameterSpecOld(byte[] sbox, byte[] IV) {

            // A null IV is allowed. Any other IV must be exactly 8 bytes, and a 16-byte IV fails
            // here before the S-box is parsed.
            if (IV != null && IV.length != 8) {
                throw new IllegalArgumentException("Недопустимая длина синхропосылки: " + IV.length);
            }
            if (null == sbox) {
                this.sbox = new G28147Sblock();
            }
            else {
                try {
                    this.sbox = new G28147Sblock(sbox);
                }
                catch (InvalidKeyException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            this.IV = IV;
        }

        public Gost28147AlgorithmParameterSpecOld(byte[] sbox) {
            if (null == sbox) {
                this.sbox = new G28147Sblock();
            }
            else {
                try {
                    this.sbox = new G28147Sblock(sbox);
                }
                catch (InvalidKeyException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            this.IV = null;
        }

        public byte[] get_sbox_bytes() {
            return this.sbox.GetSblock();
        }

        public G28147Sblock get_sbox() {
            return this.sbox;
        }

        public byte[] get_IV() {
            return this.IV;
        }

        public boolean is_default_sbox() {
            return this.sbox.is_default();
        }
}
