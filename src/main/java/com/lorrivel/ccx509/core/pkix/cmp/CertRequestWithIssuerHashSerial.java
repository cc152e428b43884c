/*
 * Builds and reads the fixed-size binary block that lists certificates to request by issuer hash
 * and serial number, for a request type reported as BY_ISSUERSERIAL. Both constructors copy their
 * input into an unmodifiable list, which getIdCount, getIds and getEncodedIds then read.
 * getEncodedIds writes a 16-byte header, DEFAULT_MAX_CERTS_IN_REQUEST 32-byte hash slots, 32 zero
 * bytes and then the same number of 20-byte serial slots. The static parse reads that same layout
 * back from a stream into a list of ids.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CertRequestWithIssuerHashSerial extends CertRequest {
    private final static int ISSUER_HASH_LENGTH = 32;
    private final static int SERIAL_LENGTH = 20;

    private final List<IssuerHashAndSerial> keyIdList;

    /**
     * Надає перелік ідентифікаторів сертифікатів, для яких виконується запит.
     * Необхідно вказати рівно один ідентифікатор сертифіката.
     *
     * @param issuerHashAndSerial Ідентифікатор сертифіката.
     */
    public CertRequestWithIssuerHashSerial(IssuerHashAndSerial issuerHashAndSerial) {
        ArrayList<IssuerHashAndSerial> list = new ArrayList<>();
        list.add(issuerHashAndSerial);
        this.keyIdList = Collections.unmodifiableList(list);
    }

    /**
     * Надає перелік ідентифікаторів сертифікатів, для яких виконується запит.
     *
     * @param idList Перелік ідентифікаторів сертифікатів.
     *
     */
    public CertRequestWithIssuerHashSerial(Collection<? extends IssuerHashAndSerial> idList) {
        // The collection is copied, so later changes to idList do not affect this request; no size
        // limit is applied here.
        ArrayList<IssuerHashAndSerial> list = new ArrayList<>(idList);
        this.keyIdList = Collections.unmodifiableList(list);
    }

    @Override
    public int getIdCount() {
        return keyIdList.size();
    }

    public List<IssuerHashAndSerial> getIds() {
        return keyIdList;
    }

    @Override
    protected byte[] getEncodedIds() {
        // Initial capacity equals the exact output size: 16 header bytes, 32 per hash slot, 32
        // separator bytes and 20 per serial slot, so with N slots the result is 48 + 52N bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(16 + 32 * DEFAULT_MAX_CERTS_IN_REQUEST +
                32 + 20 * DEFAULT_MAX_CERTS_IN_REQUEST);

        try {
            int keyIdCount = keyIdList.size();
            // Header: the real id count, then three zero words that parse reads and discards.
            StreamUtils.writeInt32(bos, keyIdCount);
            StreamUtils.writeInt32(bos, 0);
            StreamUtils.writeInt32(bos, 0);
            StreamUtils.writeInt32(bos, 0);

            byte[] buffer = new byte[32];
            // Every slot is written even when fewer ids exist, so the block length depends only on
            // the slot count and not on the number of ids.
            for (int index = 0; index < DEFAULT_MAX_CERTS_IN_REQUEST; index++) {
                if (index < keyIdCount) {
                    IssuerHashAndSerial issuerHashAndSerial = keyIdList.get(index);
                    byte[] hash = issuerHashAndSerial.getIssuerHash();

                    // Short hashes are left-aligned and right-padded with zeros, e.g. a 20-byte
                    // hash fills bytes 0..19 and leaves 20..31 zero; a hash of 32 bytes or more
                    // contributes only its first 32.
                    if (hash.length < ISSUER_HASH_LENGTH) {
                        Arrays.fill(buffer, (byte) 0);
                        System.arraycopy(hash, 0, buffer, 0, hash.length);
                        bos.write(buffer);
                    } else {
                        bos.write(hash, 0, ISSUER_HASH_LENGTH);
                    }
                } else {
                    Arrays.fill(buffer, (byte) 0);
                    bos.write(buffer, 0, ISSUER_HASH_LENGTH);
                }
            }

            Arrays.fill(buffer, (byte) 0);
            bos.write(buffer); // 32 нульові байти.

            for (int index = 0; index < DEFAULT_MAX_CERTS_IN_REQUEST; index++) {
                if (index < keyIdList.size()) {
                    IssuerHashAndSerial issuerHashAndSerial = keyIdList.get(index);
                    byte[] serialBytes = issuerHashAndSerial.getSerial().toByteArray();

                    // Serials are right-aligned because toByteArray gives minimal big-endian two's
                    // complement: 0x0102 becomes 18 zero bytes followed by 01 02. A longer array
                    // keeps only its first 20 bytes.
                    if (serialBytes.length < SERIAL_LENGTH) {
                        Arrays.fill(buffer, (byte) 0);
                        System.arraycopy(serialBytes, 0,
                                buffer, SERIAL_LENGTH - serialBytes.length,
                                serialBytes.length);
                        bos.write(buffer, 0, SERIAL_LENGTH);
                    } else {
                        bos.write(serialBytes, 0, SERIAL_LENGTH);
                    }

                } else {
                    Arrays.fill(buffer, (byte) 0);
                    bos.write(buffer, 0, SERIAL_LENGTH);  // 20 байтів, серійний номер відсутній.
                }
            }
        } catch (IOException e) {
            // bos.write(byte[]) is declared to throw IOException, so it is rethrown unchecked to
            // keep the overridden signature.
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    static Collection<IssuerHashAndSerial> parse(InputStream is) throws CCX509InvalidFormatException {
        try {
            int keyIdCount = StreamUtils.readInt32(is);
            // Only counts from 1 to the slot count are accepted, since getEncodedIds lays out
            // exactly that many slots.
            if (keyIdCount < 1 || keyIdCount > DEFAULT_MAX_CERTS_IN_REQUEST)
                throw new CCX509InvalidFormatException(
                        String.format("Неприпустима кількість ідентифікаторів у запиті: %d.", keyIdCount));

            ArrayList<IssuerHashAndSerial> keyIdList = new ArrayList<>();

            StreamUtils.readInt32(is); // нуль.
            StreamUtils.readInt32(is); // нуль.
            StreamUtils.readInt32(is); // нуль.

            // копіюємо хеш емітента у байтовий масив, у відповідності з порядком
            // розміщення серійних номерів
            byte[][] hashBytes = new byte[DEFAULT_MAX_CERTS_IN_REQUEST][ISSUER_HASH_LENGTH];
            // Each slot gets its own array, so every IssuerHashAndSerial built below refers to
            // distinct hash bytes; slots past keyIdCount are read only to advance the stream.
            for (int index = 0; index < DEFAULT_MAX_CERTS_IN_REQUEST; index++) {
                StreamUtils.readStreamFully(is, hashBytes[index]);
            }
            // Steps over the zero separator that getEncodedIds places between the hash and serial
            // sections.
            is.skip(ISSUER_HASH_LENGTH); // пропускаємо 32 байти

            // читаємо серійні номери і формуємо об'єкти IssuerHashAndSerial
            byte[] serialBytes = new byte[SERIAL_LENGTH];
            for (int index = 0; index < DEFAULT_MAX_CERTS_IN_REQUEST; index++) {
                // All slots are consumed, even those past keyIdCount, so the stream ends up after
                // the whole block.
                StreamUtils.readStreamFully(is, serialBytes);

                if (index < keyIdCount) {
                    // The bytes are read as signed two's complement, so the zero padding added by
                    // getEncodedIds yields the original positive value. Reusing serialBytes is
                    // harmless because BigInteger keeps its own copy.
                    BigInteger serial = new BigInteger(serialBytes);
                    IssuerHashAndSerial issuerHashAndSerial = new IssuerHashAndSerial(hashBytes[index], serial);
                    keyIdList.add(issuerHashAndSerial);
                }
            }
            return keyIdList;

        } catch (IOException e) {
            // Any I/O failure while reading surfaces as a format error with the cause attached.
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі запиту CMP: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BY_ISSUERSERIAL;
    }
}
