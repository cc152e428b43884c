package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;

import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Інтерфейс доступу до носія для API вищого рівня
 */
public interface AscmProvider extends KeyMediaProvider, KeyMediaProviderInfo
{

    /**
     * повертає сесію з криптографічним токеном
     * @return об'єкт сесії PKCS#11
     *
     */
    ScmPKCS11Session getSession();

    /**
     * повертає пін-код з яким відкривається сесія с криптографічним токеном
     * @return пін-код
     */
    char[] getPin();

    /**
     * повертає інформації відкритого ключа по його ідентифікатору
     * @param keyId ідентифікатор ключа
     * @return інформація про відкритий ключ
     */
    SubjectPublicKeyInfo getPublicKeyInfo(KeyIdentifier keyId);

    /**
     * Повертає походження носія
     * @return походження носія
     */
    MediaOrigin getMediaOrigin();

    /**
     * Переводить вміст носія у формат Cipher
     * @throws CCX509KeyContainerException помилка роботи з ключовим контейнером
     */
    public void migrateToCipherFormat() throws CCX509KeyContainerException;
}
