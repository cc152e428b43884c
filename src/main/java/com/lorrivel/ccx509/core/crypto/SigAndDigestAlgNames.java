/*
 * Holds the two parts of a composite signature algorithm name: the JCE digest name and the
 * signature algorithm part, and rebuilds the full name from them. getInstance passes the parsing
 * to JCEHelper.parseSigAlgName, which reads both parts from the configured signature descriptor
 * and may throw CCX509UnsupportedAlgorithmException. getSigAlgName joins the parts back as digest
 * + "with" + signature part.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

public class SigAndDigestAlgNames {
    
    public static SigAndDigestAlgNames getInstance(String sigAlgName) throws CCX509UnsupportedAlgorithmException{
        return JCEHelper.parseSigAlgName(sigAlgName);
    }
    
    private final String digestJceAlgName;
    private final String sigPartAlgName;

    /**
     * Both names are required, so getSigAlgName and toString never see a null part.
     */
    public SigAndDigestAlgNames(String digestJceAlgName, String sigPartAlgName){
        if(null == digestJceAlgName){
            throw new NullPointerException("digestAlgName");
        }
        if(null == sigPartAlgName){
            throw new NullPointerException("sigAlgName");
        }
        this.digestJceAlgName = digestJceAlgName;
        this.sigPartAlgName = sigPartAlgName;
    }

    public String getSigPartAlgName() {
      return sigPartAlgName;
    }

    public String getDigestJceAlgName() {
      return digestJceAlgName;
    }
    
    /**
     * Получает строковое название алгоритма для использования в JCE {@link Signature#getInstance(java.lang.String)}
     * @return  строковое название алгоритма для использования в JCE {@link Signature#getInstance(java.lang.String)}
     */
    public String getSigAlgName() {
        // createSigAlgName maps the digest name again; both mapping steps return their input
        // unchanged when no mapping is configured, so an unmapped digest X with part RSA gives
        // XwithRSA.
        String sigDigestAlgName = JCEHelper.mapDigestNameToSigDigestName(digestJceAlgName);
        String sigAlgName = JCEHelper.createSigAlgName(sigPartAlgName,sigDigestAlgName);
        return sigAlgName;
    }

    @Override
    public String toString() {
        return String.format("%s digest: %s sig: %s: ", getSigAlgName(), getDigestJceAlgName(), getSigPartAlgName());
    }
    
}
