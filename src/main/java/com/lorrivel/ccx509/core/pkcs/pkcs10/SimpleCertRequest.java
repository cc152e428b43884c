/*
 * Builds, parses and checks a signed PKCS#10 certification request whose extensions travel in a
 * single pkcs-9 extensionRequest attribute. The building constructor takes the subject and most
 * extensions from an existing certificate, adds fresh subject-key-identifier, extended-key-usage
 * and optional secure-media entries for a new public key, and signs the result with the key
 * media's active signature key. The parsing constructors decode a request and pull the subject key
 * identifier out of that attribute with findRequestedExtensionSequence. Later calls read the
 * request: verifySign checks it against its own embedded public key, and getKeyUsage lazily caches
 * the requested key usage that forSignature and forKeyAgreement test.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.sig.JCESigProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequest;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

class SimpleCertRequest implements DEREncodable
{
    /**
     * Holds the complete signed request. Every constructor sets it, and the three DER accessors at
     * the end return its encoding.
     */
    CertificationRequest req;
    /**
     * The to-be-signed part of req. Attribute lookups and verifySign read it.
     */
    CertificationRequestInfo reqInfo;

    /**
     * Each constructor sets this: the building constructor from its subjectKeyId argument, and the
     * parsing constructors from the extensionRequest entry.
     */
    SubjectKeyIdentifier subjectKeyID;
    /**
     * Lazy cache filled by the first successful getKeyUsage call. It stays null while the keyUsage
     * extension is missing.
     */
    KeyUsage keyUsage;

    public CertificationRequestInfo getRequestInfo()
    {
        return reqInfo;
    }

    public SubjectPublicKeyInfo get_subject_pki()
    {
        SubjectPublicKeyInfo pki = reqInfo.getSubjectPublicKeyInfo();
        return pki;
    }

    /**
     * A null argument gives null, an existing instance is returned as is, and an ASN1Sequence is
     * parsed. Any other type raises the unchecked CCX509RuntimeException rather than the declared
     * CCX509Exception.
     */
    public static SimpleCertRequest getInstance(Object obj) throws CCX509Exception
    {
        if (obj == null)
        {
            return null;
        }
        if (obj instanceof SimpleCertRequest)
        {
            return (SimpleCertRequest) obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new SimpleCertRequest((ASN1Sequence) obj);
        }

        throw new CCX509RuntimeException(
                "Невідомий об'єкт у фабриці: " +
                        obj.getClass().getName());
    }

    public SimpleCertRequest(
            KeyMediaProvider media_provider,
            CCX509Certificate cert,
            KeyIdentifier subjectKeyId,
            DSTUPublicKey newPubKey,
            CCX509SecureMediaIO scm_io)
            throws CCX509Exception
    {
        // Extensions with these OIDs are not copied from the certificate. Subject key identifier,
        // extended key usage and secure-media info are written again below with new values. The
        // other three are left out of the request.
        HashSet<DERObjectIdentifier>    excludedOids = new HashSet<DERObjectIdentifier>();
        excludedOids.add(X509Extension.subjectKeyIdentifier);
        excludedOids.add(X509Extension.authorityKeyIdentifier);
        excludedOids.add(X509Extension.issuerAlternativeName);
        excludedOids.add(DSTUObjectIdentifiers.dstu_dh_ext_pubKey);
        excludedOids.add(X509Extension.extendedKeyUsage);
        excludedOids.add(DSTUObjectIdentifiers.ext_secure_media_info);


        // The key identifier comes from the caller and is not derived from newPubKey.
        subjectKeyID = new SubjectKeyIdentifier(subjectKeyId.getBytes());

        try
        {
            X509Name subject = cert.getCertificate().getSubject();

            DSTUECPublicKey new_subject_pubkey = DSTUECPublicKey.getInstance(newPubKey);

            SubjectPublicKeyInfo newPki = new_subject_pubkey.get_subject_pki();


            TBSCertificateStructure tbs = cert.getCertificate().getTBSCert();
            X509Extensions extensions = tbs.getExtensions();
            Enumeration<?> oids =  extensions.oids();
            ASN1EncodableVector attrs = new ASN1EncodableVector();

            // Two-slot scratch array, refilled with an (oid, value) pair for each entry built
            // below.
            ASN1Encodable[] t = new ASN1Encodable[2];

            while (oids.hasMoreElements())
            {
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)oids.nextElement();

                if( ! excludedOids.contains(oid))
                {
                    // Each copied entry is written as SEQUENCE { oid, OCTET STRING value } and
                    // carries no criticality flag, even when the certificate marked the extension
                    // critical.
                    X509Extension obj = extensions.getExtension(oid);

                    t[0] = oid;
                    t[1] = obj.getValue();

                    DERSequence seq = new DERSequence(t);

                    attrs.add(seq);
                }
            }


            // Without secure-media I/O, no ext_secure_media_info entry is written.
            if (scm_io != null)
            {
                try
                {
                    ASN1EncodableVector v = new ASN1EncodableVector();

                    ScmProvider prov = scm_io.get_provider();
                    ScmSlotId slot = scm_io.get_slot_id();

                    ScmMediaInfo info = prov.get_media_info(slot);

                    ScmMediaType media_type = info.get_media_type();
                    // The value has three fixed positions: media type id, manufacturer, serial
                    // number. A missing string becomes NULL, so each field keeps its index.
                    v.add(new DERInteger(media_type.getId()));

                    String manufacturer = info.get_manufacturer();
                    if (manufacturer != null)
                    {
                        v.add(DERStringFactory.getInstance(manufacturer));
                    }
                    else
                    {
                        v.add(new DERNull());
                    }

                    String serial = info.get_serial_number();
                    if (serial != null)
                    {
                        v.add(DERStringFactory.getInstance(serial));
                    }
                    else
                    {
                        v.add(new DERNull());
                    }

                    DERSequence seq = new DERSequence(v);
                    // As with every extension value, the encoded sequence is wrapped in an OCTET
                    // STRING.
                    DEROctetString ext_value = new DEROctetString(seq.getDEREncoded());

                    t[0] = DSTUObjectIdentifiers.ext_secure_media_info;
                    t[1] = ext_value;
                    attrs.add(new DERSequence(t));
                }
                catch (ScmException e)
                {
                    // не сохранилась инфа о носителе.
                    // никуда не пишем..
                }
            }

            // The DER of the SubjectKeyIdentifier (itself an OCTET STRING) is wrapped in a second
            // OCTET STRING. The parsing constructors unwrap exactly this one layer.
            t[0] = X509Extension.subjectKeyIdentifier;
            t[1] = new DEROctetString(subjectKeyID.getDEREncoded());
            attrs.add(new DERSequence(t));

            // A null list gives no extendedKeyUsage entry at all, because the certificate's own
            // entry is excluded above. An empty list gives an ExtendedKeyUsage with no purposes.
            List<String> extKeyUsages = cert.getExtendedKeyUsage();
            if (extKeyUsages != null)
            {
                Iterator<String> it = extKeyUsages.iterator();
                Vector<DERObjectIdentifier> keyPurposes = new Vector<DERObjectIdentifier>();

                while (it.hasNext())
                {
                    String s = it.next();
                    DERObjectIdentifier oid = new DERObjectIdentifier(s);
                    // tempCertificate is removed from the purposes carried into the new request.
                    // Every other purpose string is copied as an OID.
                    if (!oid.equals(DSTUObjectIdentifiers.tempCertificate))
                    {
                        keyPurposes.add(oid);
                    }
                }
                ExtendedKeyUsage newExtKeyUsage = new ExtendedKeyUsage(
                        keyPurposes
                );
                t[0] = X509Extension.extendedKeyUsage;
                t[1] = new DEROctetString(newExtKeyUsage.getDEREncoded());
                attrs.add(new DERSequence(t));
            }

            DERSequence seq = new DERSequence(attrs);
            DERSet set1 = new DERSet(seq);

            // extensionRequest attribute built by hand:
            // SEQUENCE { oid, SET { SEQUENCE OF extensions } }
            ASN1EncodableVector temp = new ASN1EncodableVector();
            temp.add(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            temp.add(set1);

            DERSequence requestedExtensions = new DERSequence(temp);
            DERSet attrsSet = new DERSet(requestedExtensions);

            // The subject name is copied unchanged from the certificate, and the public key is the
            // new one.
            reqInfo = new CertificationRequestInfo(
                    subject,
                    newPki,
                    attrsSet);


            // The signature is made by the media provider's currently active signature key. The
            // signature algorithm OID is derived from that key's algorithm identifier through the
            // crypto configuration.
            KeyIdentifier activeKeyId = media_provider.getActiveKeyId(KeyType.SIGNATURE);

            PrivateKeyWithId activePrivateKey = media_provider.getPrivateKey(activeKeyId);

            AlgorithmIdentifier activeKeyAlgId = activePrivateKey.getAlgId();

            CryptoConfig cryptoConfig = media_provider.getCryptoConfig();

            ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOid(activeKeyAlgId, true);

            SignatureProvider sign_engine = media_provider.initSignActiveKey(sigAlgOid);

            // The signature covers the DER of reqInfo, so reqInfo must not change after this point
            // or the stored signature no longer matches it.
            sign_engine.update(reqInfo.getDEREncoded());

            byte[] sign = sign_engine.sign();
            if (DebugHelper.debugging())
            {
                DebugHelper.println("request sign: " + DSTUUtils.toHex(sign));
            }

            DERBitString derSign = new DERBitString(sign);

            // The algorithm identifier carries only the OID, with no parameters.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(sigAlgOid);

            req = new CertificationRequest(reqInfo, algId, derSign);

        }
        catch (CertificateParsingException e)
        {
            // Parsing errors raised while the certificate is read are rethrown as CCX509Exception,
            // with the cause kept.
            throw new CCX509Exception("Помилка у форматі сертифіката: " + e, e);
        }
    }

    public SimpleCertRequest(
            InputStream is)
            throws IOException, CCX509Exception
    {
        // Only the first ASN.1 object in the stream is read. Anything after it is ignored.
        ASN1InputStream ais = new ASN1InputStream(is);

        ASN1Sequence seq = (ASN1Sequence) ais.readObject();

        // readObject gives null when the stream holds no object, for example empty input.
        if (null == seq)
        {
            throw new CCX509Exception(
                    "Неприпустимий формат запиту на сертифікацію.");
        }
        req = new CertificationRequest(seq);

        reqInfo = req.getCertificationRequestInfo();

        // Expects the entry layout written by the building constructor: index 1 is an OCTET STRING
        // whose content is the DER of the inner OCTET STRING holding the key id bytes. An entry
        // with a criticality BOOLEAN at index 1 fails the cast and is reported as an unsupported
        // extension format.
        seq = findRequestedExtensionSequence(X509Extension.subjectKeyIdentifier);

            try
            {
                ASN1OctetString encapsulated = (ASN1OctetString)seq.getObjectAt(1);
                ASN1OctetString skid_ostr = (ASN1OctetString)ASN1OctetString.fromByteArray(encapsulated.getOctets());
                subjectKeyID = new SubjectKeyIdentifier(skid_ostr);
            }
            catch (ClassCastException e)
            {
                throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: " +
                        "непідтримуваний формат розширення",
                        e);
            }
            catch (IOException e)
            {
                throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: " +
                        "непідтримуваний формат розширення",
                        e);
            }
    }

    public SimpleCertRequest(
            ASN1Sequence seq)
            throws CCX509Exception
    {
        // Same decoding as the stream constructor, but from an already parsed sequence.
        req = new CertificationRequest(seq);

        reqInfo = req.getCertificationRequestInfo();

        // As in the stream constructor, the entry's second element is unwrapped to the inner
        // OCTET STRING before it is passed to SubjectKeyIdentifier.
        seq = findRequestedExtensionSequence(X509Extension.subjectKeyIdentifier);

        try
        {
            ASN1OctetString encapsulated = (ASN1OctetString)seq.getObjectAt(1);
            ASN1OctetString skid_ostr = (ASN1OctetString)ASN1OctetString.fromByteArray(encapsulated.getOctets());
            subjectKeyID = new SubjectKeyIdentifier(skid_ostr);
        }
        catch (ClassCastException e)
        {
            throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: " +
                    "непідтримуваний формат розширення",
                    e);
        }
        catch (IOException e)
        {
            throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: " +
                    "непідтримуваний формат розширення",
                    e);
        }
    }

    /**
     * Wraps the bytes in a stream and reuses the stream constructor, so trailing bytes after the
     * first object are ignored.
     */
    public SimpleCertRequest(byte[] data)
            throws IOException, CCX509Exception
    {
        this(new ByteArrayInputStream(data));
    }

    public boolean verifySign()
            throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
    {
        try
        {
            // The verifying key is the request's own subject public key. Only the request's
            // internal consistency is checked, not who issued it.
            SubjectPublicKeyInfo pki = reqInfo.getSubjectPublicKeyInfo();

            PublicKey pubKey = JCEHelper.spkiToPublicKey(pki);

            if (DebugHelper.debugging())
            {
                DebugHelper.println("Verifying request:");
                DebugHelper.println("pubKey: " + DSTUUtils.toHex(pubKey.getEncoded()));
                DebugHelper.println("pubKey: " + pubKey);
            }

            // The algorithm comes from the request's signatureAlgorithm field, which selects the
            // JCE signature provider for the key.
            ASN1ObjectIdentifier sigAlgOid = req.getSignatureAlgorithm().getAlgorithm();

            byte[] signature = req.getSignature().getBytes();
            if (DebugHelper.debugging())
            {
                DebugHelper.println("sigBytes: " + DSTUUtils.toHex(signature));
            }

            SignatureProvider sigEngine = JCESigProvider.getInstance(
                    sigAlgOid, pubKey);

            sigEngine.update(reqInfo);

            // A signature that does not match returns false rather than throwing.
            boolean sigValid = sigEngine.verify(signature);

            if (DebugHelper.debugging())
            {
                DebugHelper.println("sigValid: " + sigValid);
            }
            return sigValid;
        }
        catch (InvalidKeySpecException e)
        {
            // A public key that cannot be turned into a JCE key is reported as a signature error.
            throw new CCX509SignatureException(
                    "Помилка перетворення SubjectPublicKeyInfo у PublicKey: " +
                            e.getLocalizedMessage(), e);
        }
    }

    /**
     * Знайти послід. розширень з ідентифікатором 'ext_oid'
     *
     * @param ext_oid - ідентифікатор розширення, за яким шукати в
     *      послідовності.
     * @return послідовність запитаних розширень згіз ідентифікатором 'ext_oid'
     *      або null, якщо не знайдено.
     *
     * @throws CCX509Exception У випадку помилки
     */
    public DERSequence findRequestedExtensionSequence(ASN1ObjectIdentifier ext_oid)
            throws CCX509Exception
    {
        try
        {
            // Walks the raw structure without Attribute or Extensions parsing: attribute SEQUENCE,
            // then the element after the extensionRequest OID taken as a SET, then each SEQUENCE
            // of entries, then each entry's first element compared with ext_oid. For a request
            // built here, the structure is SET { SEQUENCE { extensionRequest, SET { SEQUENCE {
            // SEQUENCE { oid, value }, ... } } } }.
            ASN1Set attrs = reqInfo.getAttributes();

            Enumeration<?> enTop = attrs.getObjects();
            while (enTop.hasMoreElements())
            {
                DERSequence seqTop = (DERSequence) enTop.nextElement();

                Enumeration<?> enSeqTop = seqTop.getObjects();
                while (enSeqTop.hasMoreElements())
                {
                    DERObject o = (DERObject) enSeqTop.nextElement();

                    // Scans each attribute's elements for the extensionRequest OID. Once it
                    // matches, the following element is consumed as the value set.
                    if (!o.equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
                    {
                        continue;
                    }

                    DERSet set = (DERSet) enSeqTop.nextElement();

                    Enumeration<?> enSet = set.getObjects();

                    while (enSet.hasMoreElements())
                    {
                        DERSequence seqAttrs = (DERSequence) enSet.nextElement();

                        Enumeration<?> enAttrs = seqAttrs.getObjects();

                        while (enAttrs.hasMoreElements())
                        {
                            DERSequence seq = (DERSequence) enAttrs.nextElement();
                            o = (DERObject) seq.getObjectAt(0);
                            if (!o.equals(ext_oid))
                            {
                                continue;
                            }
                            // The first matching entry wins and is returned whole, with its OID at
                            // index 0.
                            return seq;
                        }
                    }

                }

            }
            return null;
        }
        catch (ClassCastException e)
        {
            // Any element of an unexpected ASN.1 type lands here as a format error.
            throw new CCX509Exception("Помилка у форматі запиту на сертифікацію.",
                    e);
        }
    }

    /**
     * Знайти розширення з ідентифікатором 'ext_oid'
     *
     * @param ext_oid - ідентифікатор розширення, за яким шукати.
     * @return запитане розширення з ідентифікатором 'ext_oid'
     *      або null, якщо не знайдено.
     *
     * @throws CCX509Exception У випадку помилки
     */
    public X509Extension findRequestedExtension(ASN1ObjectIdentifier ext_oid)
            throws CCX509Exception
    {
        try
        {
            // Unlike the raw walk above, this goes through Attribute and X509Extensions parsing,
            // so it returns a decoded extension rather than the entry sequence.
            ASN1Set attrs = reqInfo.getAttributes();

            Enumeration<?> enAttributes = attrs.getObjects();

            while (enAttributes.hasMoreElements())
            {
                Object o = enAttributes.nextElement();
                Attribute attr = Attribute.getInstance(o);

                if (!attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
                {
                    continue;
                }

                ASN1Set attrValues = attr.getAttrValues();
                Enumeration<?> enAttrValues = attrValues.getObjects();

                while (enAttrValues.hasMoreElements())
                {
                    Object obj = enAttrValues.nextElement();
                    X509Extensions extensions = X509Extensions.getInstance(obj);
                    X509Extension extension = extensions.getExtension(ext_oid);

                    // A value set without the extension moves on to the next value. The first
                    // value that contains it is returned.
                    if (null == extension)
                    {
                        continue;
                    }
                    return extension;
                }
            }
            return null;
        }
        catch (ClassCastException e)
        {
            throw new CCX509Exception("Помилка у форматі 'pkcs_9_at_extensionRequest'" +
                    " запиту на сертифікацію.", e);
        }
    }

    /**
     * @return ідентифікатор ключа.
     */
    public KeyIdentifier getSubjectKeyID()
    {
        // Builds a new KeyIdentifier from the raw identifier bytes on each call.
        return new KeyIdentifier(subjectKeyID.getKeyIdentifier());
    }

    public KeyUsage getKeyUsage()
            throws CCX509Exception
    {
        // A cached value avoids a second search. A missing extension is not cached, so each call
        // searches again and throws again.
        if (keyUsage != null)
        {
            return keyUsage;
        }

        X509Extension extension = findRequestedExtension(X509Extension.keyUsage);

        if (null == extension)
        {
            throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: " +
                    "відсутнє розширення keyUsage.");
        }
        try
        {
            // Any failure while decoding the extension, not only format errors, is wrapped as a
            // CCX509Exception.
            keyUsage = new KeyUsage(KeyUsage.getInstance(extension));
            return keyUsage;
        }
        catch (Exception e)
        {
            throw new CCX509Exception(
                    "Помилка у форматі 'keyUsage' запиту на сертифікацію.", e);
        }
    }

    public boolean forSignature()
            throws CCX509Exception
    {
        // Throws when the request has no keyUsage extension. The AND keeps only the
        // digitalSignature bit, so other set bits do not affect the result.
        KeyUsage keyUsage = getKeyUsage();
        return (keyUsage.intValue() & KeyUsage.digitalSignature) == KeyUsage.digitalSignature;
    }

    public boolean forKeyAgreement()
            throws CCX509Exception
    {
        // Same mask test as forSignature, applied to the keyAgreement bit. It also throws when
        // keyUsage is absent.
        KeyUsage keyUsage = getKeyUsage();
        return (keyUsage.intValue() & KeyUsage.keyAgreement) == KeyUsage.keyAgreement;
    }

    @Override
    public DERObject getDERObject()
    {
        // The encoding is the full signed request, not only reqInfo.
        return req.getDERObject();
    }

    public DERObject toASN1Object()
    {
        // Returns the same object as getDERObject.
        return req.getDERObject();
    }

    public byte[] getDEREncoded()
    {
        // DER of the full signed request, as written to a file or sent to a certificate authority.
        return req.getDEREncoded();
    }

}
