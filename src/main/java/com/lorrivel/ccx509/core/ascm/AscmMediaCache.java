/*
 * Scans the objects visible in a PKCS#11 session once, when the cache is built, and sorts them by
 * class into in-memory collections. Certificates and public key info are keyed by key identifier,
 * private keys go into a list, and data objects are kept as name/data pairs. The constructor
 * creates empty collections and then calls init, which runs a single object search, reads each
 * object's class and hands it to a per-class handler. A certificate, key or data object that
 * cannot be parsed is skipped, while a PKCS#11 error in most attribute reads aborts the whole
 * scan. After construction, the getters expose the collections, and findContainer and
 * readContainer search the data objects in the order they were found.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmPKCS11Session;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ALWAYS_AUTHENTICATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_APPLICATION;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_DERIVE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_LOCAL;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

public class AscmMediaCache
{
    private static final String className = "AscmMediaCache";

    private final CryptoConfig cryptoConfig;
    /**
     * Handles from the single C_FindObjects call in init; the call asks for at most 1000, so any
     * objects beyond that are not cached.
     */
    private long[] objects;
    /**
     * A list rather than a map because a private key's ID may be absent (null); entries keep
     * discovery order.
     */
    private List<AscmPrivateKey> privateKeys;
    /**
     * Map.put means a later public key with an equal identifier replaces an earlier one.
     */
    private Map<KeyIdentifier, AscmPublicKeyInfo> publicKeyInfos;
    /**
     * Keyed by AscmCertificate.getKeyId(); a later certificate with an equal key replaces the
     * earlier entry.
     */
    private Map<KeyIdentifier, AscmCertificate> certificates;
    /**
     * Kept in discovery order, which decides the result of findContainer when several known names
     * are present.
     */
    private List<AscmContainerNameAndData> dataList;



    /**
     * Holds a container name with the raw value bytes of a data object; the array reference is
     * stored and returned as given, not copied.
     */
    public static class AscmContainerNameAndData
    {

        private AscmContainerName containerName;
        private byte[] data;

        public AscmContainerNameAndData(AscmContainerName containerName, byte[] data)
        {
            this.containerName = containerName;
            this.data = data;
        }

        public AscmContainerName getName()
        {
            return containerName;
        }

        public byte[] getData()
        {
            return data;
        }
    }

    /**
     * The collections must exist before init runs, because the handlers add to them; an
     * ScmException from init means the object search or an attribute read failed.
     */
    public AscmMediaCache(CryptoConfig cryptoConfig, ScmPKCS11Session session)
            throws ScmException {
        this.cryptoConfig = cryptoConfig;
        certificates = new HashMap<KeyIdentifier, AscmCertificate>();
        privateKeys = new ArrayList<AscmPrivateKey>();
        publicKeyInfos = new HashMap<KeyIdentifier, AscmPublicKeyInfo>();
        dataList = new ArrayList<AscmContainerNameAndData>();

        init(session);
    }

    /**
     * Returns the live internal list, so changes made by a caller change the cache itself; the
     * same holds for the two map getters below.
     */
    public List<AscmPrivateKey> getPrivateKeys() {
        return privateKeys;
    }

    public Map<KeyIdentifier, AscmPublicKeyInfo> getPublicKeyInfos() {
        return publicKeyInfos;
    }


    public Map<KeyIdentifier, AscmCertificate> getCertificates() {
        return certificates;
    }


    /**
     * Throws ScmException wrapping any PKCS11Exception raised during the scan; entries added
     * before the failure stay in the collections.
     */
    private void init(ScmPKCS11Session session) throws ScmException {
        String methodName = className + ".init: ";
        try  {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName);

            PKCS11 p11 = session.get_p11();
            long sessionHandle = session.get_session_handle();

            // A null template matches every object the session can see; C_FindObjectsFinal must
            // close the search before the same session starts another one.
            p11.C_FindObjectsInit(sessionHandle, null, true);
            objects = p11.C_FindObjects(sessionHandle, 1000);
            p11.C_FindObjectsFinal(sessionHandle);

            if (DebugHelper.debugging())
                DebugHelper.println(String.format("%sobjects found: %d", methodName, objects.length));

            for (int index = 0; index < objects.length; index++) {
                long objHandle = objects[index];
                CK_ATTRIBUTE[] attrValue = new CK_ATTRIBUTE[1];
                attrValue[0] = ScmHelper.getCK_ATTRIBUTE(CKA_CLASS);
                p11.C_GetAttributeValue(sessionHandle, objHandle, attrValue, true);

                // An object whose class cannot be read is skipped rather than treated as an error.
                if (attrValue[0].pValue == null) {
                    if (DebugHelper.debugging())
                        DebugHelper.trace(String.format("[%d]: null", index));
                    continue;
                }

                // Only certificate, private key, public key and data classes are handled; objects
                // of any other class are read and then ignored.
                long objClass = (Long) attrValue[0].pValue;
                if (DebugHelper.debugging()) {
                    String objClassName = ScmMediaInfo.getObjectClassText(objClass);
                    DebugHelper.trace(String.format("[%d]: %s", index, objClassName));
                }

                if (objClass == CKO_CERTIFICATE) {
                    processCertificate(p11, sessionHandle, objHandle);
                } else if (objClass == CKO_PRIVATE_KEY) {
                    processPrivateKey(session, objHandle);
                } else if (objClass == CKO_PUBLIC_KEY) {
                    processPublicKey(session, objHandle);
                } else if (objClass == CKO_DATA) {
                    processDataObject(session, objHandle);
                }
            }
        } catch (PKCS11Exception e) {
            throw new ScmException("Помилка отримання ключових даних з носія: " +
                    e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads value, ID and certificate type in one call; only a present X.509 value reaches
     * parsing, and a PKCS11Exception from the read propagates to init.
     */
    private void processCertificate(PKCS11 p11, long sessionHandle, long objHandle)
            throws PKCS11Exception {
        String methodName = className + ".processCertificate: ";

        CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[3];
        value_attr[0] = ScmHelper.getCK_ATTRIBUTE(CKA_VALUE);
        value_attr[1] = ScmHelper.getCK_ATTRIBUTE(CKA_ID);

        value_attr[2] = ScmHelper.getCK_ATTRIBUTE(CKA_CERTIFICATE_TYPE);

        p11.C_GetAttributeValue(sessionHandle, objHandle, value_attr, true);

        // обробляємо лише сертифікати з відомим типом X.509
        if((value_attr[2].pValue == null) || (0 != ScmHelper.getAttrLong(value_attr[2])))
        {
            return;
        }

        // Without a value there is nothing to parse, so the object adds nothing.
        if (value_attr[0].pValue != null) {
            byte[] certBytes = ScmHelper.getAttrByteArray(value_attr[0]);

            if (DebugHelper.debugging())    // debug purpose
                DebugHelper.println(methodName + "certBytes: " + DSTUUtils.toHex(certBytes));

            try {
                KeyIdentifier hwKeyId = null;
                CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
                // The token's CKA_ID is preferred; for example, a certificate with no CKA_ID but
                // with a subject key identifier extension is filed under that extension's value
                // instead.
                if (value_attr[1].pValue != null)
                    hwKeyId = new KeyIdentifier(ScmHelper.getAttrByteArray(value_attr[1]));
                else {
                    if (DebugHelper.debugging())
                        DebugHelper.println(String.format("%s" +
                                        "certificate has not keyId",
                                methodName));
                    hwKeyId = cert.getSubjectKeyId();
                }

                AscmCertificate ascmCert = new AscmCertificate(objHandle, hwKeyId, cert);
                certificates.put(ascmCert.getKeyId(), ascmCert);
            } catch (CertificateParsingException | IllegalArgumentException e) {
                DebugHelper.println(methodName + "error parsing certificate from the media.");
                DebugHelper.println(e);
                // невалідні сертифікати на носії пропускаються
            }
        }
    }

    /**
     * Reads six attributes in one call, then builds an AscmPrivateKey; a PKCS11Exception from that
     * read propagates to init and stops the scan.
     */
    private void processPrivateKey(ScmPKCS11Session session, long objHandle)
            throws PKCS11Exception {
        String methodName = className + ".processPrivateKey: ";
        PKCS11 p11 = session.get_p11();
        long sessionHandle = session.get_session_handle();

        DebugHelper.println(methodName);
        CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[6];
        value_attr[0] = new CK_ATTRIBUTE(); // ID
        value_attr[0].type = CKA_ID;

        value_attr[1] = new CK_ATTRIBUTE(); // Label
        value_attr[1].type = CKA_LABEL;

        value_attr[2] = new CK_ATTRIBUTE(); // KeyType
        value_attr[2].type = CKA_KEY_TYPE;

        value_attr[3] = new CK_ATTRIBUTE(); // Derive
        value_attr[3].type = CKA_DERIVE;

        value_attr[4] = new CK_ATTRIBUTE(); // Always authenticate
        value_attr[4].type = CKA_ALWAYS_AUTHENTICATE;

        value_attr[5] = new CK_ATTRIBUTE(); // Local key
        value_attr[5].type = CKA_LOCAL;

        p11.C_GetAttributeValue(sessionHandle, objHandle, value_attr, true);

        long keyType = (Long) value_attr[2].pValue;
        boolean deriveEnabled = (Boolean) value_attr[3].pValue;
        boolean alwaysAuthentificate = ScmHelper.getAttrBoolean(value_attr[4]);
        String label = AscmHelper.safeCharAttrToString( value_attr[1]);
        KeyIdentifier private_key_id;

        // The ID is used only when the token returns it as a byte array; otherwise the key is
        // still cached, with a null identifier.
        if (value_attr[0].pValue != null
                && (value_attr[0].pValue instanceof byte[])) {
            private_key_id = new KeyIdentifier((byte[]) value_attr[0].pValue);
        } else {
            private_key_id = null;
        }

        boolean localKey = ScmHelper.getAttrBoolean(value_attr[5]);

        if (DebugHelper.debugging()) {
            int index = privateKeys.size();
            DebugHelper.println(String.format("%sprivate key[%d]: %s hwKeyId=%s keyType=%d, derive=%s, localKey=%s.",
                    methodName, index, label,
                    (private_key_id == null) ? "n/a" : private_key_id, keyType, deriveEnabled, localKey));
        }

        // Any exception while reading the key parameters or building the key drops this key, and
        // it is logged only when debugging is on.
        try
        {
            AlgorithmIdentifier algId = AscmHelper.readKeyParameters(session, objHandle);
            AscmPrivateKey pri_key_info = new AscmPrivateKey(label, private_key_id,
                    objHandle, algId, deriveEnabled, alwaysAuthentificate, localKey);
            privateKeys.add(pri_key_info);

            if (DebugHelper.debugging()) {
                DebugHelper.println(String.format("%sprivate key %s",
                        methodName, pri_key_info.toString()));
            }
        }
        catch(Exception e)
        {
            if(DebugHelper.debugging())
            {
                DebugHelper.println(methodName + "Invalid key with id=" + private_key_id
                        + " : " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }
    }

    /**
     * Delegates reading to AscmHelper; a null result is ignored, and a key without an identifier
     * is logged but not stored.
     */
    private void processPublicKey(ScmPKCS11Session session, long objHandle)
            throws PKCS11Exception {
        String methodName = className + ".processPublicKey: ";

        try {
            AscmPublicKeyInfo pubKeyInfo = AscmHelper.readAscmPublicKeyInfo(cryptoConfig, session, objHandle);
            if (null != pubKeyInfo)
            {
                KeyIdentifier keyId = pubKeyInfo.getKeyId();
                if (null != keyId) {
                    publicKeyInfos.put(keyId, pubKeyInfo);
                } else {
                    DebugHelper.println(methodName + "encountered PUBLIC key withoud ID - ignoring.");
                }

                if (DebugHelper.debugging())
                {
                    DebugHelper.println(String.format("%spublic key %s", methodName, pubKeyInfo));
                }
            }
        } catch (Exception e) {
            // The index printed is the number of public keys stored so far, not the object's
            // position in objects.
            DebugHelper.println(String.format("%serror reading public key at index %d.", methodName, publicKeyInfos.size()));
            DebugHelper.println(e);
        }
    }

    /*
        Повертає ім'я першого DataObject на носії (у порядку їх зчитування),
        яке є серед відомих імен контейнерів, або null
     */
    public AscmContainerName findContainer(ScmPKCS11Session session, AscmContainerName[] knownContainerNames)
    {
        // The set gives constant-time membership tests while dataList sets the search order.
        HashSet<AscmContainerName> knownNamesSet = new LinkedHashSet<>(Arrays.asList(knownContainerNames));
        for(AscmContainerNameAndData contNameAndData : dataList)
        {
            AscmContainerName name = contNameAndData.getName();
            if(knownNamesSet.contains(name))
            {
                return name;
            }
        }

        return null;
    }

    /**
     * Adds a name/data pair for a data object that has a label; the application attribute is
     * optional and may stay null.
     */
    private void processDataObject(ScmPKCS11Session session, long objHandle)
    {
        try {
            PKCS11 p11 = session.get_p11();
            long session_handle = session.get_session_handle();

            ArrayList<CK_ATTRIBUTE> temp = new ArrayList<>();

            temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_LABEL)); //container name
            temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_APPLICATION)); //name of app
            temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS)); //typeof obj = CKO_DATA
            temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE)); //data

            CK_ATTRIBUTE[] attrs = temp.toArray( new CK_ATTRIBUTE[temp.size()]);

            // Unlike the other handlers, a PKCS11Exception here is swallowed, so a failing data
            // object is skipped without stopping the scan.
            p11.C_GetAttributeValue(session_handle, objHandle, attrs, true);
            if(null == attrs[0].pValue) {
                return;
            }

            String label = new String(ScmHelper.getAttrCharArray(attrs[0]));
            String application = null;
            if(null != attrs[1].pValue)
            {
                application = new String(ScmHelper.getAttrCharArray(attrs[1]));
            }

            // Lookups in findContainer and readContainer rely on AscmContainerName equality over
            // this label/application pair.
            AscmContainerName containerName = new AscmContainerName(label, application);

            try {
                // If the value cannot be read as a byte array and an IllegalStateException is
                // thrown, the object is skipped and nothing is added.
                byte[] data = ScmHelper.getAttrByteArray(attrs[3]);
                AscmContainerNameAndData nameAndData = new AscmContainerNameAndData(containerName, data);

                dataList.add(nameAndData);
            }  catch (IllegalStateException ignored) { return; }

        } catch (PKCS11Exception ignored) {return; }


    }

    /**
     * Linear search that returns the data of the first entry whose name equals containerName, or
     * null if none matches; containerName must not be null, since equals is called on it.
     */
    public byte[] readContainer(AscmContainerName containerName)
    {
        for(AscmContainerNameAndData contNameAndData : dataList)
        {
            if(containerName.equals(contNameAndData.getName())) {
                return contNameAndData.getData();
            }
        }

        return null;
    }
}
