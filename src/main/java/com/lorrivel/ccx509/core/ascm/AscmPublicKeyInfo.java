package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.utils.Pair;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Відкритий ключ, що зберігається на носії, у вигляді SubjectPublicKeyInfo.
 */
public class AscmPublicKeyInfo extends AscmKeyInfo {

    protected final SubjectPublicKeyInfo publicKeyInfo;

    public AscmPublicKeyInfo(CryptoConfig cryptoConfig, String label, KeyIdentifier hwKeyId, long handle,
                             SubjectPublicKeyInfo spki) {
        this(cryptoConfig, label, hwKeyId, handle, spki, null);
    }

    /**
     * The hardware id is kept as read from the token (it may be null). Without keyIdAlgId the
     * current id is the trusted one of AscmHelper.createTrustedKeyId; with it, a missing hardware id
     * is computed from the public key with that algorithm.
     */
    public AscmPublicKeyInfo(CryptoConfig cryptoConfig, String label, KeyIdentifier hwKeyId, long handle,
                             SubjectPublicKeyInfo spki, AlgorithmIdentifier keyIdAlgId) {
        // The algorithm comes from the SPKI, so getAlgId always matches the stored key.
        super(label, hwKeyId, handle, spki.getAlgorithmId());
        // The SPKI is assigned before createTrustedKeyId, because that call receives this object.
        this.publicKeyInfo = spki;
        if (null == keyIdAlgId) {
            this.keyId = AscmHelper.createTrustedKeyId(cryptoConfig, this);
        } else if (null == hwKeyId) {
            // With both keyIdAlgId and a hardware id given, keyId is not assigned here.
            this.keyId = KeyIdentifier.getInstance(spki, keyIdAlgId);
        }
    }

    public SubjectPublicKeyInfo getPublicKeyInfo() {
        return publicKeyInfo;
    }

    /**
     * Ідентифікатори ключа ДСТУ 4145, обчислені за ГОСТ 34.311 (ліворуч) і за Купиною (праворуч).
     *
     * @return пара ідентифікаторів або null, якщо ключ не ДСТУ 4145
     */
    public Pair<KeyIdentifier, KeyIdentifier> getDstuKeyIds() {
        // A non-DSTU 4145 key yields null, not an empty pair.
        if (!JCEHelper.isDSTU4145AlgOid(getAlgId().getAlgorithm())) {
            return null;
        }
        return new Pair<KeyIdentifier, KeyIdentifier>(
                KeyIdentifier.getInstance(publicKeyInfo, CryptoConfig.DSTU4145_GOST34311_KEYID_ALGID),
                KeyIdentifier.getInstance(publicKeyInfo, CryptoConfig.DSTU4145_KUPYNA_KEYID_ALGID));
    }
}
