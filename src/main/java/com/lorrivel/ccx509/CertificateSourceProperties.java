package com.lorrivel.ccx509;

/**
 * Маркерний інтерфейс для властивостей джерела сертифікатів.
 */
public interface CertificateSourceProperties {

}
