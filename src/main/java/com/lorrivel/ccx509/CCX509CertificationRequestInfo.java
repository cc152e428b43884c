package com.lorrivel.ccx509;

import java.util.Date;

import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Интерфейс для запроса на сертификат
 *
 */
public interface CCX509CertificationRequestInfo extends CCX509SubjectInfo
{
        /**
         * Codes for an initial request and a follow-up request; get_type is expected to return one
         * of these.
         */
        int REQUEST_INITIAL = 0;
        int REQUEST_NEXT = 1;

        /**
         * Возвращает содержимое запроса
         * @return запрос в виде массива байтов
         */
        byte[] get_bytes();

        /**
         * Возвращает тип запроса для целей идентификации
         * @return тип запроса
         */
        int get_type();

        /**
         * Typed counterpart of get_type.
         */
        CCX509CertificateRequestType getType();

        /**
         * Возвращает тип ключа если определяется типом сертификата.
         * @return тип ключа
         */
        KeyType getKeyType();

        /**
         * Возвращает дату, когда запрос был создан
         * @return дата создания запроса
         */
        Date get_date();

        /**
         * Представление запроса в виде HTML
         * @return данные запроса в виде текста
         */
        @Override
        String toHTML();

        /**
         * Public key the request is made for.
         */
        SubjectPublicKeyInfo getSubjectPublicKeyInfo();
}
