/*
 * Holds a process-wide registry of digest, signature-key and signature algorithm descriptors,
 * filled by the static initializer and queried through static lookups by name or OID. Each
 * descriptor upper-cases its names, and every name-keyed map stores and looks up upper-cased keys,
 * so name lookups ignore case. Registration runs digests, then key algorithms, then signature
 * algorithms; registerSigAlg registers its embedded digest and key again, which does no harm
 * because the digest maps overwrite and key registration accepts the same instance. Lookups come
 * in pairs: the Unsafe variant returns null for an unknown algorithm, and the plain variant throws
 * CCX509UnsupportedAlgorithmException. Digest families group JCE digest names, so callers can pick
 * the shortest digest meeting a minimum bit length, or the digest used for key identifiers.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.jce.AlgNames;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class CryptoAlgsConfig {
    /**
     * Maps the JCE digest name (e.g. SHA-256) to its descriptor; the min-length selectors resolve
     * family members through this map.
     */
    private static final HashMap<String, DigestAlgDescriptor> mapJceDigestNameToDesc = new HashMap<String, DigestAlgDescriptor>();
    /**
     * Maps the digest name as it appears inside signature algorithm names (e.g. SHA256, without
     * the dash) to its descriptor.
     */
    private static final HashMap<String, DigestAlgDescriptor> mapSigDigestNameToDesc = new HashMap<String, DigestAlgDescriptor>();
    private static final HashMap<ASN1ObjectIdentifier, DigestAlgDescriptor> mapDigestOidToDesc = new HashMap<ASN1ObjectIdentifier, DigestAlgDescriptor>();
    /**
     * Key algorithms by registry name and by OID; registerSigKey keeps exactly one instance per
     * name and per OID.
     */
    private static final HashMap<String, SigKeyAlgDescriptor> mapSigKeyNameToDesc = new HashMap<String, SigKeyAlgDescriptor>();
    private static final HashMap<ASN1ObjectIdentifier, SigKeyAlgDescriptor> mapSigKeyOidToDesc = new HashMap<ASN1ObjectIdentifier, SigKeyAlgDescriptor>();
    /**
     * Signature algorithms by composite name and by OID; the OID map also holds the big-endian
     * DSTU4145 entry, which has no name entry, so it can hold more entries than the name map.
     */
    private static final HashMap<String, SigAlgDescriptor> mapSigAlgNameToDesc = new HashMap<String, SigAlgDescriptor>();
    private static final HashMap<ASN1ObjectIdentifier, SigAlgDescriptor> mapSigAlgOidToDesc = new HashMap<ASN1ObjectIdentifier, SigAlgDescriptor>();
    /**
     * Maps a family name to the set of JCE digest names in it, built up by registerDigest; e.g.
     * SHA2 becomes {SHA-224, SHA-256, SHA-384, SHA-512}.
     */
    private static final HashMap<String, Set<String>> mapDigestFamilies = new HashMap<String, Set<String>>();
    /**
     * Assigned once in the static initializer as an unmodifiable set holding GOST34311 and
     * DSTU7564.
     */
    private static final Set<String> allowedDigestFamiliesForDSTU4145;
    /**
     * Maps a family to the digest used for key identifier generation; SHA1 and SHA2 both map to
     * SHA-1.
     */
    private static final HashMap<String, DigestAlgDescriptor> mapDigestFamilyToKeyIdAlg = new HashMap<String, DigestAlgDescriptor>();

    /**
     * Upper-cases with the default locale; every name key in this class passes through this or an
     * equivalent toUpperCase call, and a null name throws NullPointerException.
     */
    public static String normalizeAlgName(String name) {
        return name.toUpperCase();
    }

    /**
     * Immutable description of one digest: its family, JCE name, signature-form name, OID and
     * output size in bits. The JCE name alone decides equals and hashCode, so two descriptors with
     * the same JCE name collapse into one HashSet entry.
     */
    public static class DigestAlgDescriptor {
        private final String algFamilyName;
        private final String jceAlgName;
        private final String sigAlgName;
        private final ASN1ObjectIdentifier oid;
        private final int digestValueBitLength;

        /**
         * All three names are upper-cased here, so the hash of the stored jceAlgName agrees with
         * the case-insensitive comparison in equals.
         */
        public DigestAlgDescriptor(String algFamilyName, String jceAlgName, String sigAlgName, ASN1ObjectIdentifier oid, int digestValueBitLength) {
            this.algFamilyName = normalizeAlgName(algFamilyName);
            this.jceAlgName = normalizeAlgName(jceAlgName);
            this.sigAlgName = normalizeAlgName(sigAlgName);
            this.oid = oid;
            this.digestValueBitLength = digestValueBitLength;
        }

        @Override
        public int hashCode() { return jceAlgName.hashCode(); }

        @Override
        public boolean equals(Object o) {
            if (null == o) return false;
            if (this == o) return true;
            if (!(o instanceof DigestAlgDescriptor)) return false;
            final DigestAlgDescriptor right = (DigestAlgDescriptor)o;
            if (!jceAlgName.equalsIgnoreCase(right.jceAlgName)) return false;
            return true;
        }

        public String getAlgFamilyName() { return algFamilyName; }
        public String getJCEAlgName() { return jceAlgName; }
        public String getSigAlgName() { return sigAlgName; }
        public ASN1ObjectIdentifier getOid() { return oid; }
        public int getValueBitLength() { return digestValueBitLength; }
    }

    /**
     * Describes a public-key algorithm by a registry name, a key algorithm name and an OID;
     * equality and hashing use only the registry name.
     */
    public static class SigKeyAlgDescriptor {
        private final String name;
        private final String algName;
        private final ASN1ObjectIdentifier algOid;

        public SigKeyAlgDescriptor(String name, String keyAlgName, ASN1ObjectIdentifier keyAlgOid) {
            this.name = normalizeAlgName(name);
            this.algName = normalizeAlgName(keyAlgName);
            this.algOid = keyAlgOid;
        }

        /**
         * Single-name form: name and algName get the same upper-cased value, as for EC, RSA and
         * DSTU4145 in the static initializer.
         */
        public SigKeyAlgDescriptor(String keyAlgName, ASN1ObjectIdentifier keyAlgOid) {
            this.name = normalizeAlgName(keyAlgName);
            this.algName = normalizeAlgName(keyAlgName);
            this.algOid = keyAlgOid;
        }

        public String getName() { return name; }
        public String getAlgName() { return algName; }
        public ASN1ObjectIdentifier getAlgOid() { return algOid; }

        @Override
        public int hashCode() { return name.hashCode(); }
        @Override
        public boolean equals(Object o) {
            if (null == o) return false;
            if (this == o) return true;
            if (!(o instanceof SigKeyAlgDescriptor)) return false;
            final SigKeyAlgDescriptor right = (SigKeyAlgDescriptor)o;
            if (!name.equalsIgnoreCase(right.name)) return false;
            return true;
        }
    }

    /**
     * Combines a signature family, OID, key descriptor and digest descriptor; the composite
     * sigAlgName is its identity for equals, for hashCode and for the name map.
     */
    public static class SigAlgDescriptor {
        private final String sigAlgFamilyName;
        private final String sigAlgName;
        private final String sigJceCryptoAlgName;
        private final ASN1ObjectIdentifier sigAlgOid;
        private final SigKeyAlgDescriptor keyAlgDescriptor;
        private final DigestAlgDescriptor digestAlgDesc;

        /**
         * sigAlgName comes from JCEHelper.createSigAlgName applied to the upper-cased family and
         * the digest's signature-form name, then normalized; sigAlgFamilyName keeps the family
         * exactly as passed, while sigJceCryptoAlgName holds its upper-cased form. digestAlgDesc
         * must be non-null, since its name is read here.
         */
        public SigAlgDescriptor(String sigCryptoAlgName, ASN1ObjectIdentifier sigAlgOid, SigKeyAlgDescriptor sigKeyAlgDesc, DigestAlgDescriptor digestAlgDesc) {
            this.sigAlgFamilyName = sigCryptoAlgName;
            this.sigAlgName = normalizeAlgName(JCEHelper.createSigAlgName(sigCryptoAlgName.toUpperCase(), digestAlgDesc.getSigAlgName()));
            this.sigJceCryptoAlgName = normalizeAlgName(sigCryptoAlgName);
            this.sigAlgOid = sigAlgOid;
            this.keyAlgDescriptor = sigKeyAlgDesc;
            this.digestAlgDesc = digestAlgDesc;
        }

        @Override
        public int hashCode() { return sigAlgName.hashCode(); }

        @Override
        public boolean equals(Object o) {
            if (null == o) return false;
            if (!(o instanceof SigAlgDescriptor)) return false;
            // Cheap early reject: different hashes of the upper-cased names mean the names differ,
            // so the string comparison is skipped.
            if (hashCode()!=o.hashCode()) return false;
            final SigAlgDescriptor right = (SigAlgDescriptor)o;
            if (!sigAlgName.equalsIgnoreCase(right.sigAlgName)) return false;
            return true;
        }

        public String getSigAlgName() { return sigAlgName; }
        public String getSigJceCryptoAlgName() { return sigJceCryptoAlgName; }
        public ASN1ObjectIdentifier getSigAlgOid() { return sigAlgOid; }
        public SigKeyAlgDescriptor getSigKeyAlgDesc() { return keyAlgDescriptor; }
        public DigestAlgDescriptor getDigestAlgDesc() { return digestAlgDesc; }
        public String getSigAlgFamilyName() { return sigAlgFamilyName; }
    }

    /**
     * Static-only holder; no instances are created.
     */
    private CryptoAlgsConfig() {
    }

    /**
     * Unmodifiable view over the OID map's values, so it reflects later registrations and includes
     * the big-endian DSTU4145 entry that has no name key.
     */
    public static final Collection<? extends SigAlgDescriptor> getSigAlgDescriptors() {
        return Collections.unmodifiableCollection(mapSigAlgOidToDesc.values());
    }

    public static final Set<? extends String> getAllowedDigestFamiliesForDSTU4145() { return allowedDigestFamiliesForDSTU4145; }

    /**
     * Adds the descriptor to all three digest maps, replacing any earlier entry under the same
     * key, and records its JCE name under its family. Calling it twice with one descriptor leaves
     * the maps unchanged, since the family set ignores the repeated name.
     */
    public static final void registerDigest(DigestAlgDescriptor desc) {
        mapJceDigestNameToDesc.put(desc.getJCEAlgName(), desc);
        mapSigDigestNameToDesc.put(desc.getSigAlgName(), desc);
        mapDigestOidToDesc.put(desc.getOid(), desc);

        // добавляем семейство-имя алгоритма
        final String digestFamilyName = desc.getAlgFamilyName();
        Set<String> digestFamily = mapDigestFamilies.get(digestFamilyName);
        // The first member of a family creates its set; later members join the existing set.
        if (null == digestFamily) {
            digestFamily = new HashSet<String>();
            digestFamily.add(desc.getJCEAlgName());
            mapDigestFamilies.put(digestFamilyName, digestFamily);
        }
        else digestFamily.add(desc.getJCEAlgName());
    }

    /**
     * Registers a key descriptor by name and by OID. Re-registering the same instance is accepted,
     * and registerSigAlg relies on this because many signature algorithms share one key
     * descriptor, such as ecPublicKey for every ECDSA entry; a different instance under an
     * existing name or OID throws CCX509RuntimeException.
     */
    public static final void registerSigKey(SigKeyAlgDescriptor desc) {
        SigKeyAlgDescriptor existingDesc = mapSigKeyNameToDesc.get(desc.getName());
        if (null != existingDesc) {
            // Identity comparison, not equals: an equal but separate descriptor still counts as a
            // duplicate.
            if (existingDesc!=desc) throw new CCX509RuntimeException("В таблиці алгоритмів ключів знайден дублікат значення для алгоритму "+desc.getName());
        }
        else mapSigKeyNameToDesc.put(desc.getName(), desc);

        existingDesc = mapSigKeyOidToDesc.get(desc.getAlgOid());
        if (null != existingDesc) {
            if (existingDesc!=desc) throw new CCX509RuntimeException("В таблиці алгоритмів ключів знайден дублікат значення для алгоритму "+desc.getAlgOid());
        }
        else mapSigKeyOidToDesc.put(desc.getAlgOid(), desc);
    }

    /**
     * Registers the embedded digest and key first, then the signature under its composite name and
     * its OID; a later signature with the same name or OID replaces the earlier entry.
     */
    public static final void registerSigAlg(SigAlgDescriptor desc) {
        final DigestAlgDescriptor digestAlgDesc = desc.getDigestAlgDesc();
        final SigKeyAlgDescriptor sigKeyDesc = desc.getSigKeyAlgDesc();

        registerDigest(digestAlgDesc);
        registerSigKey(sigKeyDesc);

        mapSigAlgNameToDesc.put(desc.getSigAlgName(), desc);
        mapSigAlgOidToDesc.put(desc.getSigAlgOid(), desc);
    }

    /**
     * Keys by the descriptor's own, already upper-cased, family name, replacing any key-id digest
     * already set for that family.
     */
    public static final void registerKeyIdGenAlg(DigestAlgDescriptor digestAlgDesc) {
        mapDigestFamilyToKeyIdAlg.put(digestAlgDesc.getAlgFamilyName(), digestAlgDesc);
    }

    /**
     * Normalizes the family before lookup, so sha2 and SHA2 both resolve, to SHA-1 with the static
     * table.
     */
    public static DigestAlgDescriptor getKeyIdGenerationAlgForDigestFamily(String digestFamily) throws CCX509UnsupportedAlgorithmException {
        final DigestAlgDescriptor digestDesc = mapDigestFamilyToKeyIdAlg.get(normalizeAlgName(digestFamily));
        if (null == digestDesc)
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestFamily));
        return digestDesc;
    }

    /**
     * Resolves the signature by OID (throwing if unknown), takes its digest's family and maps that
     * to the key-id digest; e.g. the sha256WithECDSA OID gives family SHA2 and so SHA-1, while
     * kupyna384WithDSTU4145 gives DSTU7564 and so kupyna256.
     */
    public static DigestAlgDescriptor getKeyIdGenerationAlgForSigAlg(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {
        final SigAlgDescriptor sigAlgDesc = getSigAlgDescriptor(sigAlgOid);
        final String digestFamily = sigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
        return getKeyIdGenerationAlgForDigestFamily(digestFamily);
    }

    /**
     * Same chain keyed by the composite signature name; the big-endian DSTU4145 name resolves to
     * the little-endian entry, whose digest family GOST34311 is the same.
     */
    public static DigestAlgDescriptor getKeyIdGenerationAlgForSigAlg(String sigAlgName) throws CCX509UnsupportedAlgorithmException {
        final SigAlgDescriptor sigAlgDesc = getSigAlgDescriptor(sigAlgName);
        final String digestFamily = sigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
        return getKeyIdGenerationAlgForDigestFamily(digestFamily);
    }

    /**
     * Returns null for an unknown name; the input is upper-cased like normalizeAlgName so it
     * matches the stored keys.
     */
    public static SigKeyAlgDescriptor getSigKeyDescriptorUnsafe(String keyAlgName) {
        final SigKeyAlgDescriptor desc = mapSigKeyNameToDesc.get(keyAlgName.toUpperCase());
        return desc;
    }

    public static SigKeyAlgDescriptor getSigKeyDescriptor(String keyAlgName) throws CCX509UnsupportedAlgorithmException {
        final SigKeyAlgDescriptor desc = CryptoAlgsConfig.getSigKeyDescriptorUnsafe(keyAlgName);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм ключа %s.", keyAlgName));
        return desc;
    }

    /**
     * Returns null when no key algorithm is registered under the OID.
     */
    public static SigKeyAlgDescriptor getSigKeyDescriptorUnsafe(ASN1ObjectIdentifier keyAlgOid) {
        final SigKeyAlgDescriptor desc = mapSigKeyOidToDesc.get(keyAlgOid);
        return desc;
    }

    public static SigKeyAlgDescriptor getSigKeyDescriptor(ASN1ObjectIdentifier keyAlgOid) throws CCX509UnsupportedAlgorithmException {
        final SigKeyAlgDescriptor desc = CryptoAlgsConfig.getSigKeyDescriptorUnsafe(keyAlgOid);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм ключа цифрового підпису %s. ", keyAlgOid));
        return desc;
    }

    /**
     * JCE-form lookup, e.g. sha-256 finds the SHA-256 descriptor; returns null when the name is
     * unknown.
     */
    public static  DigestAlgDescriptor getDigestDescriptorByJceNameUnsafe(String algName) {
        final DigestAlgDescriptor desc = mapJceDigestNameToDesc.get(algName.toUpperCase());
        return desc;
    }

    public static  DigestAlgDescriptor getDigestDescriptorByJceName(String algName) throws CCX509UnsupportedAlgorithmException {
        final DigestAlgDescriptor desc = getDigestDescriptorByJceNameUnsafe(algName);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування %s.", algName));
        return desc;
    }

    /**
     * Signature-form lookup, e.g. sha256 finds the same descriptor that SHA-256 finds by JCE name.
     */
    public static  DigestAlgDescriptor getDigestDescriptorBySigNameUnsafe(String sigDigestAlgName) {
        final DigestAlgDescriptor desc = mapSigDigestNameToDesc.get(sigDigestAlgName.toUpperCase());
        return desc;
    }

    public static  DigestAlgDescriptor getDigestDescriptorBySigName(String sigDigestAlgName) throws CCX509UnsupportedAlgorithmException {
        final DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorBySigNameUnsafe(sigDigestAlgName);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування %s.", sigDigestAlgName));
        return desc;
    }

    public static  DigestAlgDescriptor getDigestDescriptorUnsafe(ASN1ObjectIdentifier algOid) {
        final DigestAlgDescriptor desc = mapDigestOidToDesc.get(algOid);
        return desc;
    }

    /**
     * The error message reads algOid.getId(), so the OID must be non-null.
     */
    public static  DigestAlgDescriptor getDigestDescriptor(ASN1ObjectIdentifier algOid) throws CCX509UnsupportedAlgorithmException {
        final DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorUnsafe(algOid);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування %s.", algOid.getId()));
        return desc;
    }

    /**
     * The name is normalized to match the composite keys; returns null when unknown.
     */
    public static SigAlgDescriptor getSigAlgDescriptorUnsafe(String sigAlgName) {
        final SigAlgDescriptor desc = mapSigAlgNameToDesc.get(CryptoAlgsConfig.normalizeAlgName(sigAlgName));
        return desc;
    }

    public static SigAlgDescriptor getSigAlgDescriptor(String sigAlgName) throws CCX509UnsupportedAlgorithmException {
        final SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(sigAlgName);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм цифрового підпису %s.", sigAlgName));
        return desc;
    }

    public static SigAlgDescriptor getSigAlgDescriptorUnsafe(ASN1ObjectIdentifier sigAlgOid) {
        final SigAlgDescriptor desc = mapSigAlgOidToDesc.get(sigAlgOid);
        return desc;
    }

    public static SigAlgDescriptor getSigAlgDescriptor(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {
        final SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(sigAlgOid);
        if (null==desc) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм цифрового підпису %s.", sigAlgOid.getId()));
        return desc;
    }

    /**
     * Picks the shortest digest in the family whose bit length is at least the minimum configured
     * in cryptoConfig, or 160 for the SHA1 family whatever the configuration says. Example: family
     * SHA2 with a configured minimum of 256 skips SHA-224 and, among SHA-256, SHA-384 and SHA-512,
     * keeps SHA-256; a minimum above 512 leaves no candidate and throws.
     */
    public static  DigestAlgDescriptor getSigDigestOfMinLength(CryptoConfig cryptoConfig, final String digestFamilyName) throws CCX509UnsupportedAlgorithmException {
        // Находим цепочку с именем digestFamilyName
        final Set<String> digestFamily = mapDigestFamilies.get(normalizeAlgName(digestFamilyName));
        // An unknown family, or a family set with no members, throws before any length is
        // compared.
        if ((null==digestFamily) || (digestFamily.isEmpty())) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestFamilyName));
        // минимально-допустимая длина хешей в configuration-файле
        // а SHA1 - исключение из правил
        final int minAllowedDigestLength = digestFamilyName.equalsIgnoreCase("SHA1")?160:cryptoConfig.getMinimumSigDigestLength();

        // Running minimum over the members that pass the length floor; the strict less-than keeps
        // the first of two equal lengths, so the HashSet iteration order decides ties.
        DigestAlgDescriptor digestOfMinLength = null;
        for (String digestAlgName : digestFamily) {
            // Family sets hold JCE names, so each member resolves through the JCE-name map that
            // registerDigest filled alongside the set.
            final DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorByJceNameUnsafe(digestAlgName);
            if (desc.getValueBitLength()>=minAllowedDigestLength) {
                if (null != digestOfMinLength) {
                    if (desc.getValueBitLength() < digestOfMinLength.getValueBitLength()) {
                        digestOfMinLength = desc;
                    }
                } else digestOfMinLength = desc;
            }
        }
        // Reached when every member of the family is shorter than the floor.
        if (null==digestOfMinLength) throw new CCX509UnsupportedAlgorithmException(String.format("Не знайден алгоритм гешування сімейства '%s' мінімальної дозволеної довжини %d.", digestFamilyName, cryptoConfig.getMinimumSigDigestLength()));
        return digestOfMinLength;
    }

    /**
     * Same selection with a fixed floor of 256 bits, or 160 for SHA1. Example: DSTU7564 gives
     * kupyna256, GOST34311 gives gost34311 at exactly 256, and SHA2 gives SHA-256.
     */
    public static  DigestAlgDescriptor getDigestOfMinLength(final String digestFamilyName) throws CCX509UnsupportedAlgorithmException {
        // Находим цепочку с именем digestFamilyName
        final Set<String> digestFamily = mapDigestFamilies.get(normalizeAlgName(digestFamilyName));
        if ((null==digestFamily) || (digestFamily.isEmpty())) throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestFamilyName));
        // минимально-допустимая длина хешей - 256 бит
        // а SHA1 - исключение из правил
        final int minAllowedDigestLength = digestFamilyName.equalsIgnoreCase("SHA1")?160:256;

        DigestAlgDescriptor digestOfMinLength = null;
        for (String digestAlgName : digestFamily) {
            final DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorByJceNameUnsafe(digestAlgName);
            if (desc.getValueBitLength()>=minAllowedDigestLength) {
                if (null != digestOfMinLength) {
                    if (desc.getValueBitLength() < digestOfMinLength.getValueBitLength()) {
                        digestOfMinLength = desc;
                    }
                } else digestOfMinLength = desc;
            }
        }
        if (null==digestOfMinLength) throw new CCX509UnsupportedAlgorithmException(String.format("Не знайден алгоритм гешування сімейства '%s' мінімальної дозволеної довжини %d.", digestFamilyName, minAllowedDigestLength));
        return digestOfMinLength;
    }

    /**
     * Returns the registry's own family set rather than a copy, or null for an unknown family; its
     * members are upper-cased JCE names.
     */
    public static final Set<? extends String> getDigestFamily(final String digestFamilyName) {
        // Находим цепочку с именем digestFamilyName
        final Set<String> digestFamily = mapDigestFamilies.get(normalizeAlgName(digestFamilyName));
        return digestFamily;
    }

    static {
        {
            // The DSTU4145 family list is built and made unmodifiable first; no lookup in this
            // class reads it, only its getter.
            final HashSet<String> dstu4145Digests = new HashSet<String>();
            dstu4145Digests.add(normalizeAlgName("GOST34311"));
            dstu4145Digests.add(normalizeAlgName("DSTU7564"));

            allowedDigestFamiliesForDSTU4145 = Collections.unmodifiableSet(dstu4145Digests);
        }

        // Descriptors are gathered into HashSets first, which merge entries equal by their
        // identity names, and are then registered in order: digests, keys, signature algorithms.
        final HashSet<DigestAlgDescriptor> digestAlgsSet = new HashSet<DigestAlgDescriptor>();
        final HashSet<SigKeyAlgDescriptor> sigKeyAlgsSet = new HashSet<SigKeyAlgDescriptor>();
        final HashSet<SigAlgDescriptor> sigAlgsSet = new HashSet<SigAlgDescriptor>();

        // Arguments are family, JCE name, signature-form name, OID and bit length; the SHA2 family
        // gets four members and DSTU7564 three, which the min-length selectors choose among.
        final DigestAlgDescriptor sha1 = new DigestAlgDescriptor("SHA1", "SHA-1", "SHA1", CryptoOids.id_sha1, 160);
        final DigestAlgDescriptor sha224 = new DigestAlgDescriptor("SHA2", "SHA-224", "SHA224", CryptoOids.id_sha224, 224);
        final DigestAlgDescriptor sha256 = new DigestAlgDescriptor("SHA2", "SHA-256", "SHA256", CryptoOids.id_sha256, 256);
        final DigestAlgDescriptor sha384 = new DigestAlgDescriptor("SHA2", "SHA-384", "SHA384", CryptoOids.id_sha384, 384);
        final DigestAlgDescriptor sha512 = new DigestAlgDescriptor("SHA2", "SHA-512", "SHA512", CryptoOids.id_sha512, 512);
        final DigestAlgDescriptor gost34311 = new DigestAlgDescriptor("GOST34311", "GOST34311", "GOST34311", CryptoOids.id_gost34311, 256);
        final DigestAlgDescriptor kupyna256 = new DigestAlgDescriptor("DSTU7564", AlgNames.DIGEST_KUPYNA256, AlgNames.DIGEST_KUPYNA256, CryptoOids.id_Kupyna256, 256);
        final DigestAlgDescriptor kupyna384 = new DigestAlgDescriptor("DSTU7564", AlgNames.DIGEST_KUPYNA384, AlgNames.DIGEST_KUPYNA384, CryptoOids.id_Kupyna384, 384);
        final DigestAlgDescriptor kupyna512 = new DigestAlgDescriptor("DSTU7564", AlgNames.DIGEST_KUPYNA512, AlgNames.DIGEST_KUPYNA512, CryptoOids.id_Kupyna512, 512);

        digestAlgsSet.add(gost34311);
        digestAlgsSet.add(sha1);
        digestAlgsSet.add(sha224);
        digestAlgsSet.add(sha256);
        digestAlgsSet.add(sha384);
        digestAlgsSet.add(sha512);
        digestAlgsSet.add(kupyna256);
        digestAlgsSet.add(kupyna384);
        digestAlgsSet.add(kupyna512);

        // The single-name constructor sets name and algName together; the big-endian key uses the
        // three-argument form with the same value for both.
        final SigKeyAlgDescriptor ecPublicKey = new SigKeyAlgDescriptor("EC", CryptoOids.id_ecPublicKey);
        final SigKeyAlgDescriptor rsaEncryptionKey = new SigKeyAlgDescriptor("RSA", CryptoOids.id_rsaEncryption);
        final SigKeyAlgDescriptor dstu4145pbleKey = new SigKeyAlgDescriptor("DSTU4145", CryptoOids.id_dstu4145_pb_le);
        final SigKeyAlgDescriptor dstu4145pbbeKey = new SigKeyAlgDescriptor("DSTU4145BE", "DSTU4145BE", CryptoOids.id_dstu4145_pb_be);

        sigKeyAlgsSet.add(dstu4145pbleKey);
        sigKeyAlgsSet.add(dstu4145pbbeKey);
        sigKeyAlgsSet.add(ecPublicKey);
        sigKeyAlgsSet.add(rsaEncryptionKey);

        // Both GOST34311 entries pair family DSTU4145 with the same digest, so they get the same
        // composite name and are equal; only the little-endian one goes into sigAlgsSet.
        final SigAlgDescriptor gost34311WithDSTU4145 = new SigAlgDescriptor("DSTU4145", CryptoOids.id_dstu4145_pb_le, dstu4145pbleKey, gost34311);
        final SigAlgDescriptor gost34311WithDSTU4145be = new SigAlgDescriptor("DSTU4145", CryptoOids.id_dstu4145_pb_be, dstu4145pbbeKey, gost34311);
        final SigAlgDescriptor kupyna256WithDSTU4145 = new SigAlgDescriptor("DSTU4145", CryptoOids.id_Dstu4145PBWithKupyna256PB, dstu4145pbleKey, kupyna256);
        final SigAlgDescriptor kupyna384WithDSTU4145 = new SigAlgDescriptor("DSTU4145", CryptoOids.id_Dstu4145PBWithKupyna384PB, dstu4145pbleKey, kupyna384);
        final SigAlgDescriptor kupyna512WithDSTU4145 = new SigAlgDescriptor("DSTU4145", CryptoOids.id_Dstu4145PBWithKupyna512PB, dstu4145pbleKey, kupyna512);
        // The ECDSA entries share the single ecPublicKey instance and the RSA entries share
        // rsaEncryptionKey, which registerSigKey accepts on every repeat.
        final SigAlgDescriptor sha1WithECDSA = new SigAlgDescriptor("ECDSA", CryptoOids.id_sha1WithECDSA, ecPublicKey, sha1);
        final SigAlgDescriptor sha224WithECDSA = new SigAlgDescriptor("ECDSA", CryptoOids.id_sha224WithECDSA, ecPublicKey, sha224);
        final SigAlgDescriptor sha256WithECDSA = new SigAlgDescriptor("ECDSA", CryptoOids.id_sha256WithECDSA, ecPublicKey, sha256);
        final SigAlgDescriptor sha384WithECDSA = new SigAlgDescriptor("ECDSA", CryptoOids.id_sha384WithECDSA, ecPublicKey, sha384);
        final SigAlgDescriptor sha512WithECDSA = new SigAlgDescriptor("ECDSA", CryptoOids.id_sha512WithECDSA, ecPublicKey, sha512);
        final SigAlgDescriptor sha1WithRSA = new SigAlgDescriptor("RSA", CryptoOids.id_sha1withRSAEncryption, rsaEncryptionKey, sha1);
        final SigAlgDescriptor sha224WithRSA = new SigAlgDescriptor("RSA", CryptoOids.id_sha224withRSAEncryption, rsaEncryptionKey, sha224);
        final SigAlgDescriptor sha256WithRSA = new SigAlgDescriptor("RSA", CryptoOids.id_sha256withRSAEncryption, rsaEncryptionKey, sha256);
        final SigAlgDescriptor sha384WithRSA = new SigAlgDescriptor("RSA", CryptoOids.id_sha384withRSAEncryption, rsaEncryptionKey, sha384);
        final SigAlgDescriptor sha512WithRSA = new SigAlgDescriptor("RSA", CryptoOids.id_sha512withRSAEncryption, rsaEncryptionKey, sha512);

        sigAlgsSet.add(gost34311WithDSTU4145);
        sigAlgsSet.add(kupyna256WithDSTU4145);
        sigAlgsSet.add(kupyna384WithDSTU4145);
        sigAlgsSet.add(kupyna512WithDSTU4145);

        sigAlgsSet.add(sha1WithECDSA);
        sigAlgsSet.add(sha224WithECDSA);
        sigAlgsSet.add(sha256WithECDSA);
        sigAlgsSet.add(sha384WithECDSA);
        sigAlgsSet.add(sha384WithECDSA);
        sigAlgsSet.add(sha512WithECDSA);

        sigAlgsSet.add(sha1WithRSA);
        sigAlgsSet.add(sha224WithRSA);
        sigAlgsSet.add(sha256WithRSA);
        sigAlgsSet.add(sha384WithRSA);
        sigAlgsSet.add(sha384WithRSA);
        sigAlgsSet.add(sha512WithRSA);

        // registerSigAlg re-registers each embedded digest and key after these loops, which
        // changes nothing because they are the same instances already stored.
        for (DigestAlgDescriptor desc: digestAlgsSet) CryptoAlgsConfig.registerDigest(desc);
        for (SigKeyAlgDescriptor desc: sigKeyAlgsSet) CryptoAlgsConfig.registerSigKey(desc);
        for (SigAlgDescriptor desc: sigAlgsSet) CryptoAlgsConfig.registerSigAlg(desc);
        // The big-endian entry shares its name with the little-endian one, so it is found by OID only.
        mapSigAlgOidToDesc.put(gost34311WithDSTU4145be.getSigAlgOid(), gost34311WithDSTU4145be);

        // Key identifiers use SHA-1 for both SHA families, gost34311 for its own family and
        // kupyna256 for DSTU7564; the keys are literal upper-case strings that match normalized
        // lookups.
        mapDigestFamilyToKeyIdAlg.put("SHA1", sha1);
        mapDigestFamilyToKeyIdAlg.put("SHA2", sha1);
        mapDigestFamilyToKeyIdAlg.put("GOST34311", gost34311);
        mapDigestFamilyToKeyIdAlg.put("DSTU7564", kupyna256);
    }
}
