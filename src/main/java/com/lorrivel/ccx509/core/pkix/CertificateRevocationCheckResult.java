package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Результат проверки отозванности для коллекции сертификатов.
 */
public class CertificateRevocationCheckResult {

    /**
     * Статусы отозванности для сертификатов.
     */
    private Map<CCX509Certificate, CCX509CertificateStatus> statusMap;

    /**
     * Ошибки-исключения "мягкой" проверки, произошедшие в процессе проверки.
     */
    private Collection<CCX509Exception> softFailExceptions;

    /**
     * Экземпляр с нулевым результатом проверки (ничего не проверено).
     */
    private static final CertificateRevocationCheckResult empty
            = new CertificateRevocationCheckResult();

    /**
     * Вернет результат проверки отозванности с нулевым результатом (ничего не
     * проверено).
     *
     * @return Результат проверки отозванности для коллекции сертификатов с
     * нулевым результатом (ничего не проверено).
     */
    public static final CertificateRevocationCheckResult getEmptyInstance() {
        // This is a shared singleton whose collections are the immutable empty ones, so callers
        // cannot modify it.
        return empty;
    }

    private CertificateRevocationCheckResult() {
        this.statusMap = Collections.emptyMap();
        this.softFailExceptions = Collections.emptyList();
    }

    /**
     * Создаст результат проверки отозванности для коллекции сертификатов.
     *
     * @param statusMap Статусы отозванности для сертификатов.
     * @param softFailExceptions Ошибки-исключения "мягкой" проверки,
     * произошедшие в процессе проверки.
     */
    public CertificateRevocationCheckResult(Map<? extends CCX509Certificate, CCX509CertificateStatus> statusMap,
            Collection<CCX509Exception> softFailExceptions) {
        // Both inputs are copied, so later changes by the caller have no effect. The map copy
        // keeps the caller's iteration order, and null arguments throw NullPointerException.
        this.statusMap = new LinkedHashMap<>(statusMap);
        this.softFailExceptions = new ArrayList<>(softFailExceptions);
    }

    /**
     * Вернет ошибки-исключения "мягкой" проверки, произошедшие в процессе
     * проверки отозванности коллекции сертификатов.
     *
     * @return Ошибки-исключения "мягкой" проверки, произошедшие в процессе
     * проверки.
     */
    public Collection<CCX509Exception> getSoftFailExceptions() {
        // This returns the internal list itself, so changes made by a caller show up in this
        // result. On the empty instance, any change throws instead.
        return softFailExceptions;
    }

    /**
     * Вернет статусы отозванности для сертификатов коллекции.
     *
     * @return Статусы отозванности для сертификатов коллекции.
     */
    public Map<? extends CCX509Certificate, CCX509CertificateStatus> getStatusMap() {
        return statusMap;
    }

    /**
     * Вернет статус отозванности для сертификата коллекции.
     *
     * @param cert Сертификат.
     * @return Статус отозванности сертификата или {@code null}, если сертификат
     * отсутствует в списке.
     */
    public CCX509CertificateStatus getStatus(CCX509Certificate cert) {
        // Lookup depends on CCX509Certificate equality. A certificate that was not checked gives
        // null, just as on the empty instance.
        return statusMap.get(cert);
    }

}
