/*
 * Signs the DER encoding of a given ASN.1 object with a key held by a KeyMediaProvider and wraps
 * the result in a CMS SignedData message. The provider's CryptoConfig picks the signature
 * algorithm from the signer certificate, and the signing engine is opened for the certificate's
 * subject key identifier. The raw signature becomes a SignerInfo that names the signer by that key
 * identifier and carries no signed or unsigned attributes. The signed object is embedded as the
 * content, the certificate is added on request, and the result is a SEQUENCE of the signedData OID
 * and an explicitly tagged SignedData.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.SignerInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Цифровий підпис згідно CMS, реалізований внутрішньо
 * (включаючи DSTU 4145).
 *
 */
public class CipherProprietaryPKCS7Signer
{
    /**
     * Only the static sign method is meant to be used, so no instances are created.
     */
    private CipherProprietaryPKCS7Signer() { }

    public static DEREncodable sign(KeyMediaProvider mediaProvider,
                                    CCX509Certificate signerCert,
                                    DEREncodable data, boolean
                                            addSignerCert)
            throws CCX509Exception
    {
        KeyIdentifier signerKeyId = signerCert.getSubjectKeyId();

        // The signature covers the complete DER encoding of data, tag and length included, and the
        // same object is embedded unchanged as the content below.
        byte[] data_opaque = data.getDERObject().getDEREncoded();
        CryptoConfig cryptoConfig = mediaProvider.getCryptoConfig();
        ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(signerCert, true);
        // The subject key identifier both selects the private key on the media and, further down,
        // identifies the signer in SignerInfo, so the certificate must carry one.
        SignatureProvider sign_engine = mediaProvider.initSign(sigAlgOid, signerKeyId);
        sign_engine.update(data_opaque);
        final byte[] sigBytes = sign_engine.sign();

        // Підпис
        AlgorithmIdentifier signatureAlgId = new AlgorithmIdentifier(sign_engine.getSigAlgorithmOid());
        DEROctetString signature;
        if(JCEHelper.isDSTU4145AlgOid(sigAlgOid))
        {
            // Підпис DSTU 4145 вже закодовано як OCTET STRING: треба розібрати
            try
            {
                // If the bytes decode to something other than an OCTET STRING the cast fails, and
                // that failure, like a decoding error, is reported as CCX509SignatureException.
                signature = (DEROctetString)DEROctetString.fromByteArray(sigBytes);
            }
            catch (Exception e)
            {
                throw new CCX509SignatureException("Помилка у форматі виробленого цифрового підпису: "+
                        e.getLocalizedMessage(), e);
            }
        }
        else
            signature = new DEROctetString(sigBytes);

        // id підписувача
        SubjectKeyIdentifier keyId = new SubjectKeyIdentifier(signerKeyId.getBytes());

        // SignerInfo
        SignerInfo sigInfo = new SignerInfo(new SignerIdentifier(
                new DERTaggedObject(0, keyId.toASN1Object())),
                null, null, signatureAlgId, signature, null);
        ASN1Encodable[] signers = {sigInfo};

        // Активне наповнення
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(PKCSObjectIdentifiers.data);
        // The content is a SEQUENCE of the data OID and the object under an explicit [0] tag, and
        // that SEQUENCE is itself placed in a ContentInfo of type data.
        v.add(new DERTaggedObject(0, data));
        DERSequence seq = new DERSequence(v);
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, seq);

        // SignedData
        // Тип SET
        v = new ASN1EncodableVector();
        DERSet digestAlgorithms = new DERSet(v);
        DERSet certificates = null;
        // A null certificates set leaves the optional field out of SignedData.
        if(addSignerCert)
            certificates = new DERSet(signerCert);
        DERSet crls = null; // первинно не ведемо
        DERSet signerInfos = new DERSet(signers);
        SignedData signedData = new SignedData(digestAlgorithms, contentInfo, certificates,
                crls, signerInfos);

        // PKCS#7 (CMS)
        v = new ASN1EncodableVector();
        v.add(PKCSObjectIdentifiers.signedData);
        v.add(new DERTaggedObject(0, signedData));
        DERSequence pkcs7 = new DERSequence(v);

        return pkcs7;
    }
}
