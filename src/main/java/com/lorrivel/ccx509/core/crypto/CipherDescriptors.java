/*
 * Builds a fixed table from ASN.1 object identifiers to cipher descriptors once, at class load,
 * and answers lookups against it. The static block registers twelve DSTU 7624 entries (three sizes
 * for each of four modes) and two GOST 28147 entries. getDescUnsafe returns the mapped descriptor
 * or null, and getDesc turns a miss into a checked unsupported-algorithm exception.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.LinkedHashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;

public class CipherDescriptors {

    /**
     * Keyed by each descriptor's own getOid value, so an entry is always found under the
     * identifier it was built with; iteration follows the order of the static block.
     */
    static final Map<ASN1ObjectIdentifier, CipherDescriptor> oid2desc;

    static {

        Map<ASN1ObjectIdentifier, CipherDescriptor> map = new LinkedHashMap<>();

        CipherDescriptor desc;

        // DSTU 7624

        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cbc_128, CipherMode.CBC, 128, 128);
        // put replaces any earlier entry with an equal OID, so a repeated identifier would keep
        // only the last descriptor registered.
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cbc_256, CipherMode.CBC, 256, 256);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cbc_512, CipherMode.CBC, 512, 512);
        map.put(desc.getOid(), desc);

        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ecb_128, CipherMode.ECB, 128, 128);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ecb_256, CipherMode.ECB, 256, 256);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ecb_512, CipherMode.ECB, 512, 512);
        map.put(desc.getOid(), desc);

        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cfb_128, CipherMode.CFB, 128, 128);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cfb_256, CipherMode.CFB, 256, 256);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624cfb_512, CipherMode.CFB, 512, 512);
        map.put(desc.getOid(), desc);

        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ofb_128, CipherMode.OFB, 128, 128);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ofb_256, CipherMode.OFB, 256, 256);
        map.put(desc.getOid(), desc);
        desc = new CipherDescriptor(CipherNames.FAMILY_DSTU7624, UAObjectIdentifiers.dstu7624ofb_512, CipherMode.OFB, 512, 512);
        map.put(desc.getOid(), desc);

        // GOST 28147

        desc = new CipherDescriptor(CipherNames.FAMILY_GOST28147, CryptoOids.id_gost28147_ecb, CipherMode.ECB, 256, 64);
        // In the DSTU 7624 entries both size arguments match, but here they are 256 and 64, so
        // their order matters for these two entries.
        map.put(desc.getOid(), desc);

        desc = new CipherDescriptor(CipherNames.FAMILY_GOST28147, CryptoOids.id_gost28147_cfb, CipherMode.CFB, 256, 64);
        map.put(desc.getOid(), desc);

        oid2desc = map;

    }

    private CipherDescriptors () {}


    /**
     * Returns null for an OID with no entry, and also for a null argument because the map holds no
     * null key, so callers must check the result.
     */
    public static final CipherDescriptor getDescUnsafe (ASN1ObjectIdentifier oid) {
        CipherDescriptor desc = oid2desc.get(oid);
        return desc;
    }

    /**
     * Same lookup as getDescUnsafe, but a miss throws with the OID in the message, so a returned
     * value is never null.
     */
    public static final CipherDescriptor getDesc (ASN1ObjectIdentifier oid) throws CCX509UnsupportedAlgorithmException {
        CipherDescriptor desc = getDescUnsafe(oid);
        if (null == desc)
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм шифрування: %s.", oid, null));
        return desc;
    }
}
