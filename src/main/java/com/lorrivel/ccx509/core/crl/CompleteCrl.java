package com.lorrivel.ccx509.core.crl;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Клас зв'язує пару базового та часткового СВС.
 */
public class CompleteCrl {

    /**
     * Базовий СВС.
     */
    private IndexedCrl baseCrl;

    /**
     * Частковий СВС, або {@code null}, якщо він відсутній.
     */
    private IndexedCrl deltaCrl;

    /**
     * Конструктор класа.
     *
     * @param baseCrl базовий СВС
     */
    public CompleteCrl(IndexedCrl baseCrl) {
        this.baseCrl = Objects.requireNonNull(baseCrl);
        deltaCrl = null;
    }

    /**
     * Конструктор класу.
     *
     * @param baseCrl базовий СВС
     * @param deltaCrl частковий СВС
     */
    public CompleteCrl(IndexedCrl baseCrl, IndexedCrl deltaCrl) {
        this.baseCrl = Objects.requireNonNull(baseCrl);
        // The two-argument form requires a delta; use the single-argument constructor for a base
        // list alone.
        this.deltaCrl = Objects.requireNonNull(deltaCrl);
    }

    /**
     * Обов'язкове значення - повний СВС
     *
     * @return повний СВС
     */
    public IndexedCrl getBaseCrl() {
        return baseCrl;
    }

    /**
     * Необов'язкове значення - частковий СВС.
     *
     * @return частковий СВС, або {@code null}, якщо він відсутній
     */
    public IndexedCrl getDeltaCrl() {
        return deltaCrl;
    }

    /**
     * Ищет запись, соответствующую сертификату с заданным серийным номером в
     * частном и базовом списке. Если запись найдена в частном списке,
     * возвращается она. Если запись найдена только в базовом списке (в частном
     * ее нет), возвращается информация, полученная из базового списка. Если
     * запись не найдена ни в одном из списков, возвращается {@code null}.
     *
     * @param serial серийный номер проверяемого сертификата
     * @return информация о найденом сертификате, поданная в виде записи списка
     * отзыва сертификата, или {@code null}, если запись не найдена ни в одном
     * списков.
     */
    public IndexedCrl.CrlEntry find(BigInteger serial) {
        IndexedCrl.CrlEntry crlEntry = null;
        // The delta is searched first, so for a serial listed in both, the delta entry wins.
        if (null != deltaCrl) {
            crlEntry = deltaCrl.find(serial);
        }
        if (null == crlEntry) {
            // The base list is searched when there is no delta or the delta has no entry for this
            // serial.
            crlEntry = baseCrl.find(serial);
        }
        return crlEntry;
    }

    /**
     * Возвращает строковое представление объекта.
     *
     * @return строковое представление объекта
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // No newline follows "n/a" in the no-delta case, unlike the delta case.
        sb.append(String.format("base: {%s}\n", baseCrl.toString()));
        sb.append("delta: ");
        if (null != deltaCrl) {
            sb.append(String.format("{%s}\n", deltaCrl.toString()));
        } else {
            sb.append("n/a");
        }
        return sb.toString();
    }
}
