/*
 * Creates new key pairs on a key container, builds a PKCS#10 certificate request for each, and can
 * also erase an active medium. Both public generate overloads open or create the container, then
 * handle each requested key type in turn: they validate the container, call the private generate
 * and collect its result. Signature keys are always handled before key agreement keys. The key
 * provider is flushed once at the end, inside a try-with-resources that closes it.
 * eraseActiveMedia logs in to the medium's PKCS#11 session before erasing it.
 */
package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Генератор ключів. Обгортка над {@link RequestAndCertGenHelper} та {@link PKCS10Generator}
 */
public class InitialKeyGenerator
{

    /**
     * Runs once when the class is first loaded, so CipherJCEProvider.init has been called before
     * any method here runs.
     */
    static
    {
        CipherJCEProvider.init();
    }



    /**
     * Makes one key pair of keyType on subjectKeyMedia and returns its request.
     * RequestAndCertGenHelper creates the key and supplies the extensions, and PKCS10Generator
     * builds the request from them. The result is a CertificateRequestContainer, which is returned
     * as CCX509CertificationRequestInfo.
     */
    private static CCX509CertificationRequestInfo generate(KeyType              keyType,
                                                           KeyMediaProvider     subjectKeyMedia,
                                                           CertificateRequestParameters certRequestParams)
                   throws IllegalArgumentException,
                          CCX509UnsupportedAlgorithmException,
                          CCX509Exception
    {

        X500Principal subject = certRequestParams.getSubject();
        // Copies the extended key usages into a new LinkedHashSet, which keeps their order and
        // drops duplicates before the set goes to the helper.
        LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(certRequestParams.getExtendedKeyUsage());

        RequestAndCertGenHelper genHelper = new RequestAndCertGenHelper(subjectKeyMedia, certRequestParams);

        KeyGenAlgorithm keyGenAlgorithm = certRequestParams.getKeyGenAlgorithm(keyType);
        genHelper.generateKey(keyType, extendedKeyUsage, keyGenAlgorithm);
        LinkedHashMap<ASN1ObjectIdentifier,X509Extension> extensions;
        // The extensions are read from the helper only after generateKey has run on that same
        // helper, so the two calls must stay in this order.
        extensions = genHelper.getExtensions();

        X509AttributeSet attributes = certRequestParams.getAttributes();

        ASN1ObjectIdentifier keyGenAlgOid = certRequestParams.getKeyGenAlgorithm(keyType).getAlgorithmOid();
        PKCS10CertificateRequest p10Request = PKCS10Generator.generateRequest(subjectKeyMedia, subject, extensions,
                                                                                attributes, keyGenAlgOid);

        // The request is stamped with the current time when the container is built.
        CertificateRequestContainer requestContainer =
                new CertificateRequestContainer(p10Request, new Date());

        // A medium that reports CONTAINER_NOT_SUPPORTED does not get the request stored, but the
        // request is still returned to the caller.
        if (!subjectKeyMedia.getFeatures().contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED))
        {
            subjectKeyMedia.addCertificationRequest(requestContainer);
        }

        return requestContainer;
    }




    /**
     * Створюємо та додаємо у носій ключові пари для PKCS#10 запиту.
     *
     * @param cfg конфігурація.
     * @param newKeyType тип нових ключових пар.
     * @param subjectKeyMediaIo носій, на котрий записуються нові ключі.
     * @param password пароль доступу до носія.
     *
     */
    public static Collection<CCX509CertificationRequestInfo> generate(Properties cfg, NewKeyType newKeyType,
                                                                      CCX509KeyContainerIO subjectKeyMediaIo, String password,
                                                                      CertificateRequestParameters certRequestParams)
                throws IllegalArgumentException,
                       CCX509UnsupportedAlgorithmException, CCX509Exception,
                       IOException
    {

        // Holds one entry per generated key pair. SIGNATURE or AGREEMENT gives one entry, and
        // SIGNATURE_AND_AGREEMENT gives two, with the signature entry first.
        ArrayList<CCX509CertificationRequestInfo> requestList = new ArrayList<>();

        // Opens the container from the Properties configuration, or creates it if it does not
        // exist. A factory result that is not a KeyMediaBase fails this cast with
        // ClassCastException.
        KeyMediaBase subjectKeyMedia = (KeyMediaBase)KeyMediaFactory.createNewIfNotExistOrOpenExisting(cfg, subjectKeyMediaIo, password);

        // If any step below throws, the provider is still closed, but flush is skipped.
        try (KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider())
        {
            // SIGNATURE_AND_AGREEMENT matches this check and the one below, so both key pairs are
            // made in one pass.
            if (newKeyType == NewKeyType.SIGNATURE || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
            {
                RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.SIGNATURE);
                CCX509CertificationRequestInfo requestInfo;
                requestInfo = generate(KeyType.SIGNATURE, subjectKeyMediaProvider, certRequestParams);
                requestList.add(requestInfo);
            }


            if (newKeyType == NewKeyType.AGREEMENT || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
            {
                RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.KEY_AGREEMENT);
                CCX509CertificationRequestInfo requestInfo;
                requestInfo = generate(KeyType.KEY_AGREEMENT, subjectKeyMediaProvider, certRequestParams);
                requestList.add(requestInfo);

            }

            // Called once, after every requested pair has been generated.
            subjectKeyMediaProvider.flush(false);
        }

        return requestList;
    }



    /**
     * Створюємо та додаємо у контейнер ключові пари для PKCS#10 запиту.
     *
     * @param newKeyType тип нових ключових пар.
     * @param subjectKeyMediaIo контейнер для нових ключів.
     * @param password пароль контейнера.
     */
    public static Collection<CCX509CertificationRequestInfo> generate(NewKeyType newKeyType,
                                                                      CCX509KeyContainerIO subjectKeyMediaIo, String password,
                                                                      CertificateRequestParameters certRequestParams)
                throws IllegalArgumentException,
                       CCX509UnsupportedAlgorithmException, CCX509Exception,
                       IOException
    {
        ArrayList<CCX509CertificationRequestInfo> requestList = new ArrayList<>();

        // Unlike the Properties overload, this one takes its configuration from the request
        // parameters' crypto policy. That policy must be set, or the next line fails.
        CryptoPolicy cryptoPolicy = certRequestParams.getCryptoPolicy();
        CryptoConfig cryptoConfig = cryptoPolicy.getCryptoConfig();
        KeyMediaBase subjectKeyMedia = (KeyMediaBase)KeyMediaFactory.createNewIfNotExistOrOpenExisting(cryptoConfig, subjectKeyMediaIo, password);

        try (KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider())
        {
            // Same branching as the Properties overload: SIGNATURE_AND_AGREEMENT runs both blocks,
            // with signature first.
            if (newKeyType == NewKeyType.SIGNATURE || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
            {
                RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.SIGNATURE);
                CCX509CertificationRequestInfo requestInfo;
                requestInfo = generate(KeyType.SIGNATURE, subjectKeyMediaProvider, certRequestParams);
                requestList.add(requestInfo);
            }


            if (newKeyType == NewKeyType.AGREEMENT || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
            {
                RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.KEY_AGREEMENT);
                CCX509CertificationRequestInfo requestInfo;
                requestInfo = generate(KeyType.KEY_AGREEMENT, subjectKeyMediaProvider, certRequestParams);
                requestList.add(requestInfo);

            }

            subjectKeyMediaProvider.flush(false);
        }

        return requestList;
    }




    /**
     * Очистка активного носія
     *
     * @param mediaIo з'єднання з активним носієм
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException
     */
    public static final void  eraseActiveMedia (CCX509ActiveMediaIO mediaIo) throws CCX509InvalidPasswordException, CCX509KeyContainerException
    {
        // Rejects a null connection with NullPointerException before the session or login is
        // touched.
        Objects.requireNonNull(mediaIo);
        ScmPKCS11Session session = mediaIo.get_session();
        // The session is fetched before login, and login must succeed before the erase. A wrong
        // password surfaces from here, declared as CCX509InvalidPasswordException.
        mediaIo.login();

        try {
            AscmGenericProvider.eraseMedia(session);
        } catch (ScmException e) {
            // Wraps the ScmException with its localized message and keeps it as the cause.
            throw new CCX509KeyContainerException("Помилка очищення носія: " + e.getLocalizedMessage(), e);
        }
    }


}
