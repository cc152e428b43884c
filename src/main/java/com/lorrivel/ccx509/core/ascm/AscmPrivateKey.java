package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.security.PrivateKey;

import javax.security.auth.DestroyFailedException;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Особистий ключ, що зберігається на носії і доступний за дескриптором об'єкта
 */
public class AscmPrivateKey extends AscmKeyInfo implements PrivateKey
{
    /**
     * чи можна використовувати ключ для виведення (derive)
     */
    private final boolean deriveEnabled;

    /**
     * чи потрібна автентифікація перед кожним використанням ключа
     */
    private final boolean alwaysAuthentificate;

    /**
     * чи є ключ локальним для носія
     */
    private final boolean localKey;


    public AscmPrivateKey(String label, KeyIdentifier key_id, long handle,
                          AlgorithmIdentifier keyAlgId,
                          boolean deriveEnabled, boolean alwaysAuthentificate,
                          boolean localKey)
    {
        super(label, key_id, handle, keyAlgId);
        this.deriveEnabled = deriveEnabled;
        this.alwaysAuthentificate = alwaysAuthentificate;
        this.localKey = localKey;
    }

    /**
     * Чи є ключ локальним для носія
     * @return ознака локального ключа
     */
    public final boolean isLocalKey()
    {
        return localKey;
    }

    /**
     * Назва алгоритму провайдера
     * @return таблична назва алгоритма провайдера
     */
    @Override
    public String getAlgorithm() {

        // A key with an unsupported algorithm OID throws IllegalStateException instead of
        // returning null. toString relies on catching this and shows "n/a".
        try {
            return JCEHelper.keyAlgOidToKeyAlgName(getAlgId().getAlgorithm());
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalStateException("Непідтримуваний алгоритм особистого ключа: "
                    + getAlgId().getAlgorithm());
        }
    }

    /**
     * метод не імплементовано
     * @return null
     */
    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * метод не імплементовано
     * @return null
     */
    @Override
    public String getFormat() {
        return null;
    }

    /**
     * Знищує ключ (скидає дескриптор)
     */
    @Override
    public void destroy() throws DestroyFailedException {
        // Destroying the key only clears the handle, with 0 marking it destroyed. The object on
        // the token is left as it is.
        handle = 0;
    }

    /**
     * перевіряє чи знищено ключ
     * @return true - знищено, false - ні
     */
    @Override
    public boolean isDestroyed() {

        if(handle == 0)
            return true;
        return false;
    }

    /**
     * Чи можна використовувати ключ для виведення (derive)
     * @return true - так, false - ні
     */
    public boolean canDerive()
    {
        return deriveEnabled;
    }

    /**
     * When true, the token demands authentication before every use of this key, as set by
     * CKA_ALWAYS_AUTHENTICATE.
     */
    public final boolean mustAlwaysAuthentificate() {
        return alwaysAuthentificate;
    }

    @Override
    public String toString() {
        String algName;
        try {
            algName = getAlgorithm();
        } catch (Exception e) {
            algName = "n/a";
        }

        String keyIdStr = String.format("hwKeyId=%s keyId=%s", getHwKeyId(), getKeyId());
        return String.format("label='%s' algId=%s(%s) %s derive=%s localKey=%s",
                getLabel(), getAlgId().getAlgorithm(), algName, keyIdStr, canDerive(), isLocalKey());
    }

    private static final long serialVersionUID = -9169367472247673214L;
}
