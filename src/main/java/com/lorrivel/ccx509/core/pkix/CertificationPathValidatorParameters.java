package com.lorrivel.ccx509.core.pkix;

/**
 * Набор параметров проверки пути сертификации
 */
public class CertificationPathValidatorParameters {
    private boolean skipRevocationCheck;
    private CertificateRevocationCheckerParameters revocationCheckerParams;
    private CertificationPathBuilder pathBuilder;

    /**
     * Создает новый экземпляр набора параметров
     * @param skipRevocationCheck пропустить проверку отзыва
     * @param revocationCheckerParams набор параметров проверки отзыва
     */
    public CertificationPathValidatorParameters(boolean skipRevocationCheck, CertificateRevocationCheckerParameters revocationCheckerParams) {
        // This constructor keeps the caller's revocation parameter object, not a copy, so later
        // changes to it by the caller are seen here.
        this.skipRevocationCheck = skipRevocationCheck;
        this.revocationCheckerParams = revocationCheckerParams;
        // The path builder is not passed on to the revocation parameters here, unlike the
        // three-argument constructor.
        this.pathBuilder = null;
    }

    /**
     * Создает новый экземпляр набора параметров
     * @param skipRevocationCheck  пропустить проверку отзыва
     * @param revocationCheckerParams  набор параметров проверки отзыва (копируется)
     * @param pathBuilder инструмент, используемый для сборки недостающих
     * сертификатов
     */
    public CertificationPathValidatorParameters(boolean skipRevocationCheck, CertificateRevocationCheckerParameters revocationCheckerParams, CertificationPathBuilder pathBuilder) {
        this.skipRevocationCheck = skipRevocationCheck;
        // The copy is made before setCertPathBuilder, so the builder may be written into this copy
        // without touching the caller's object.
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters(revocationCheckerParams);
        setCertPathBuilder(pathBuilder);
    }

    /**
     * Создает параметры верификации со значениями по умолчанию
     */
    public CertificationPathValidatorParameters() {
        this.skipRevocationCheck = false;
        // Defaults are to check revocation with default checker parameters and no path builder.
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters();
        this.pathBuilder = null;
    }

    public boolean getSkipRevocationCheck() {
        return skipRevocationCheck;
    }

    /**
     * Задает, пропускать ли проверку отзыва сертификатов в пути.
     * @param skipRevocationCheck пропускать ли проверку отзыва сертификатов в
     * пути
     */
    public void setSkipRevocationCheck(boolean skipRevocationCheck) {
        this.skipRevocationCheck = skipRevocationCheck;
    }

    public CertificateRevocationCheckerParameters getRevocationCheckerParams() {
        // Returns the stored object itself, not a copy; changing it affects this parameter set.
        return this.revocationCheckerParams;
    }
    
    /**
     * Задает набор параметров проверки отзыва (сохраняется копия).
     * @param params набор параметров проверки отзыва
     */
    public void setRevocationCheckerParams(CertificateRevocationCheckerParameters params) {
        // Replacing the revocation parameters does not reapply the current pathBuilder to the new
        // copy.
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters(params);
    }
    
    /**
     * Задает инструмент сборки пути сертификации. Если он не null, а в
     * {@linkplain CertificationPathValidatorParameters#getRevocationCheckerParams()}
     * свой инструмент не задан, он передается и туда.
     * 
     * @param pathBuilder инструмент сборки пути
     */
    public void setCertPathBuilder(CertificationPathBuilder pathBuilder) {
        this.pathBuilder = pathBuilder;
        if(null != pathBuilder) {
            // A builder already set in the revocation parameters is never overwritten. Passing
            // null clears only this field, not the one already copied into the revocation
            // parameters.
            if(null == this.revocationCheckerParams.getCertPathBuilder()) {
                this.revocationCheckerParams.setCertPathBuilder(pathBuilder);
            }
        }
    }

    public CertificationPathBuilder getCertPathBuilder() {
        return pathBuilder;
    }
}
