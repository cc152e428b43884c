/*
 * Subclasses AlgorithmParameters only to make its protected constructor public, so code can pair
 * an AlgorithmParametersSpi with a provider and name directly.
 */
package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

public class G28147Parameters
    extends AlgorithmParameters
{

  /**
   * Конструктор.
   * 
   * @param paramSpi
   * @param paramProvider
   * @param algName
   */
  public G28147Parameters(
      AlgorithmParametersSpi paramSpi,
      Provider paramProvider, String algName)
  {
    super(paramSpi, paramProvider, algName);
  }

}
