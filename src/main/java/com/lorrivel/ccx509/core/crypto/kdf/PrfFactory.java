package com.lorrivel.ccx509.core.crypto.kdf;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.macs.HMac;

/**
 * Фабрика для формування алгоритму формування значень псевдовипадкової функції для 
 * алгоритму формування ключів на основі пароля.
 */
public class PrfFactory {
    protected static PrfFactory factory;
    
    private PrfFactory() {
    }
    
    /**
     * Отримати єдиний екземпляр фабрики {@link PrfFactory}
     */
    public static PrfFactory getInstance() {
        if (null == factory) {
            synchronized(PrfFactory.class) {
                if (null == factory)
                    factory = new PrfFactory();
            }
        }
        return factory;
    }

    /**
     * Повернути екземпляр {@link Mac}, що відповідає параметрам <code>algId</code>
     * @param algId
     * @return {@link Mac}
     * @throws CCX509UnsupportedAlgorithmException неправильні параметри.
     */
    public Mac getPrf(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
        // A missing PRF identifier falls back to HMAC over GOST 34.311, with the digest taken from
        // DigestFactory.
        if (algId == null) {
         // формуємо за замовченням
            return new HMac(DigestFactory.getInstance(new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, null)));   
        }
        // Only the id_hmacGost34311 PRF is supported, and the parameters inside algId are not
        // read. A fresh digest is built on each call, so the returned Mac is never shared.
        if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.id_hmacGost34311)) {
            Digest digest =new Gost34311Hash();
            return new HMac(digest);
        }
        // Any other PRF identifier ends here, with the unsupported identifier included in the
        // message.
        throw new CCX509UnsupportedAlgorithmException(
            MessageFormat.format("Непідтримуваний алгоритм PRF: {0}.", algId.getAlgorithm().toString())
        );
    }
}
