/*
 * Base for key store specifications, keeping a thread-safe map of per-request parameters that can
 * be replaced, cleared and checked for required names before a key store call.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AKeyStoreSpecification implements IKeyStoreSpecification {
  private Map<String, Object> temporaryParameters = new ConcurrentHashMap<>();

  @Override
  public Map<String, ?> getTemporaryParameters() {
    return temporaryParameters;
  }

  @Override
  public void setTemporaryParameters(Map<String, ?> aParameters) {
    // Clears before copying so keys missing from the new map do not linger; ConcurrentHashMap
    // rejects null keys and values, so such a map fails partway with the old entries already gone.
    temporaryParameters.clear();
    temporaryParameters.putAll(aParameters);
  }

  @Override
  public void clearTemporaryParameters() {
    temporaryParameters.clear();
  }
  
  @Override
  public void checkTemporaryParametersPresence(String... aParameterNames) {
    Objects.requireNonNull(aParameterNames);
    for (String parameterName : aParameterNames) {
      if (! temporaryParameters.containsKey(parameterName)) {
        IStandardDetails sd = StandardDetails.builder("Вказані на всі праметри, які необхідні для виконання запиту до сховища ключів").techMessage(parameterName).build();
        throw new DetailedException(sd);
      }
    }
  }
}
