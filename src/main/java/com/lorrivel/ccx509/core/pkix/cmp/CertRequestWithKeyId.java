/*
 * Encodes and decodes the fixed-size block that lists certificates to request by 32-byte key
 * identifier, for a request type reported as BY_KEYID. Constructors copy the ids into an
 * unmodifiable list. getEncodedIds writes a 4-byte count followed by maxRequestedKeyIds
 * zero-padded slots. The static parse chooses the slot count from the total content length and
 * rebuilds KeyIdentifier objects from the slots in use.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CertRequestWithKeyId extends CertRequest {
    private final static int KEYID_LENGTH = 32;

    private final List<KeyIdentifier> keyIdList;

    static Collection<KeyIdentifier> parse(InputStream is, int contentLength) throws CCX509InvalidFormatException {
        int maxKeyIdCount = 0;
        // Only two content lengths are accepted, each fixing how many 32-byte slots follow the
        // count; any other length is rejected before anything is read.
        if (contentLength == 120) { // 120 байтів, 3 ідентифікатора
            maxKeyIdCount = 3;
        } else if (contentLength == 152) { // 152 байти, 4 ідентифікатора
            maxKeyIdCount = 4;
        } else {
            throw new CCX509InvalidFormatException(
                    String.format("Непідтримувана довжина запиту до CMP-серверу: %d.", contentLength));
        }

        try {
            int keyIdCount = StreamUtils.readInt32(is);
            // Only the upper bound is checked; a count of zero or below yields an empty list after
            // all slots are read.
            if (keyIdCount > maxKeyIdCount)
                throw new CCX509InvalidFormatException(String.format(
                        "Кількість ідентифікаторів (%d) більша за припустиму (%d).", keyIdCount, maxKeyIdCount));

            ArrayList<KeyIdentifier> keyIdList = new ArrayList<>();
            byte[] keyIdBytes = new byte[KEYID_LENGTH];

            // Together with the count, parse reads 4 + 32 × slots bytes, e.g. 100 of the 120 for
            // three slots; any remaining bytes within contentLength are left in the stream.
            for (int index = 0; index < maxKeyIdCount; index++) {
                StreamUtils.readStreamFully(is, keyIdBytes);
                if (index < keyIdCount) {
                    KeyIdentifier keyId = new KeyIdentifier(keyIdBytes);
                    keyIdList.add(keyId);
                }
            }
            return keyIdList;

        } catch (IOException e) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі запиту CMP: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Надає перелік ідентифікаторів сертифікатів, для яких виконується запит.
     * Кількість ідентифікаторів не може перевищувати maxRequestedKeyIds.
     *
     * @param keyIdList Перелік ідентифікаторів сертифікатів.
     */
    public CertRequestWithKeyId(Collection<KeyIdentifier> keyIdList) {
        // Enforces the same slot limit that getEncodedIds uses, so every id fits in the encoded
        // block.
        if (keyIdList.size() > maxRequestedKeyIds)
            throw new IllegalArgumentException(String.format(
                    "Завелика кількість ідентифікаторів сертифікатів: %d.", keyIdList.size()));

        ArrayList<KeyIdentifier> list = new ArrayList<>(keyIdList);
        this.keyIdList = Collections.unmodifiableList(list);
    }

    /**
     * Надає перелік ідентифікаторів сертифікатів, для яких виконується запит.
     * Необхідно вказати рівно один ідентифікатор сертифіката.
     *
     * @param keyId Ідентифікатор сертифіката.
     */
    public CertRequestWithKeyId(KeyIdentifier keyId) {
        ArrayList<KeyIdentifier> list = new ArrayList<>();
        // Rejects null at once with NullPointerException rather than failing later during
        // encoding.
        list.add(Objects.requireNonNull(keyId));
        this.keyIdList = Collections.unmodifiableList(list);
    }

    @Override
    public int getIdCount() {
        return keyIdList.size();
    }

    public Collection<KeyIdentifier> getIds() {
        return keyIdList;
    }

    @Override
    public byte[] getEncodedIds() throws UncheckedIOException {
        // Capacity is the exact output size: a 4-byte count plus one 32-byte slot per allowed id.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + KEYID_LENGTH * maxRequestedKeyIds);
        try {
            StreamUtils.writeInt32(bos, keyIdList.size());
            byte[] encodedKeyId = new byte[KEYID_LENGTH];
            for (int index = 0; index < maxRequestedKeyIds; index++) {
                // Clearing on every pass keeps bytes of a previous, longer id out of the current
                // slot and makes unused slots all zero.
                Arrays.fill(encodedKeyId, (byte) 0);
                if (index < keyIdList.size()) {
                    KeyIdentifier keyId = keyIdList.get(index);
                    byte[] keyIdBytes = keyId.getBytes();
                    // Ids longer than 32 bytes are truncated to their first 32, and shorter ones
                    // are left-aligned, e.g. a 20-byte id fills bytes 0..19 and the rest stay
                    // zero.
                    int bytesToCopy = keyIdBytes.length > 32 ? 32 : keyIdBytes.length;
                    System.arraycopy(keyIdBytes, 0, encodedKeyId, 0, bytesToCopy);
                }
                bos.write(encodedKeyId);
            }
        } catch (IOException e) {
            // bos.write(byte[]) declares IOException, so it is wrapped unchecked as the method
            // signature states.
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    @Override
    public final RequestType getRequestType() {
        return RequestType.BY_KEYID;
    }

}
