package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;

import java.io.IOException;
import java.util.Collection;

/**
 * Read view of a container. validate reports false when the container does not follow the
 * specification or recomputed values differ; problems loading or checking certificates are thrown
 * instead.
 */
public interface AsicECAdESContainer {
    /**
     * Метод для доступу до підписів
     *
     * @return список підписів в контейнері
     */
    Collection<? extends AsicECAdESSignature> getSignatures();

    /**
     * Метод для доступу до тайм штампів
     *
     * @return список тайм штампів, що використовуються в контейнері
     */
    Collection<? extends AsicECAdESTimeStamp> getTimeStamps();

    /**
     * Перевірка контейнера на відповідність специфікації та цілісність
     *
     * @return true - якщо контейнер відповідає специфікації і обчислення повторюються, false - в інших випадках
     */
    boolean validate() throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, IOException, CCX509Exception;
}
