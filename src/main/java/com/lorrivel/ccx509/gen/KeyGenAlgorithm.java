package com.lorrivel.ccx509.gen;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Інтерфейс алгоритмів генерації ключів
 */
public interface KeyGenAlgorithm
{


    /**
     * Ідентифікатор алгоритму
     * @return  ідентифікатор алгоритму.
     */
    AlgorithmIdentifier getAlgId();


    /**
     * Ідентифікатор алгоритму для ідентифікатора ключа
     *
     * @return  ідентифікатор алгоритму для ідентифікатора ключа
     */
    AlgorithmIdentifier getKeyIdAlgId();



    /**
     * Ідентифікатор алгоритму як об'єкт
     *
     * @return  ідентифікатор алгоритму як об'єкт
     */
    ASN1ObjectIdentifier getAlgorithmOid();


    /**
     * Ідентифікатор алгоритму у вигляді рядка
     *
     * @return  ідентифікатор алгоритму у вигляді рядка
     */
    String getAlgorithmOidStr();



    /**
     * Ім'я алгоритму
     *
     * @return ім'я алгоритму
     */
    String getAlgName();
    

    /**
     * Назва алгоритму
     *
     * @return назва алгоритму
     */
    String getDescription();



    /**
     * Довжина ключу
     * @return  довжина ключу
     */
    int getKeyLength();


}
