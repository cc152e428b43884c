/*
 * Builds error details from a user message, an optional code, a technical message and keyed extra
 * data, using a Builder that accumulates technical messages. DetailedException carries these
 * details, as AKeyStoreSpecification shows. Both getTechMessage and toString join their parts with
 * semicolons and render each extra entry as key:value.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandardDetails implements IStandardDetails {

  static public class Builder {

    private final String message;
    private String code;
    private String techMessage;
    private Map<String, Object> specificData = new HashMap<>();

    private Builder(String aMessage) {
      Objects.requireNonNull(aMessage);
      this.message = aMessage;
    }

    public Builder code(String aCode) {
      this.code = aCode;
      return this;
    }

    public Builder techMessage(String aTechMessage) {
      Objects.requireNonNull(aTechMessage);
      // Repeated calls append with a semicolon, so techMessage("a") followed by techMessage("b")
      // gives "a;b"; null is rejected.
      if (Util.isEmptyOrNull(techMessage)) {
        techMessage = aTechMessage;
      } else {
        techMessage = String.format("%s;%s", techMessage, aTechMessage);
      }
      return this;
    }

    public Builder techMessage(Exception aE) {
      Objects.requireNonNull(aE);
      String exceptionMessage;
      if (aE.getMessage() == null) {
        // no message - use the beginning of the stack trace, at most 250 chars
        String stackTrace = Util.getExceptionStackTrace(aE);
        // With no exception message, the first 250 characters of the stack trace are used, or the
        // whole trace if it is shorter.
        exceptionMessage = stackTrace.substring(0, Math.min(250, stackTrace.length()));
      } else {
        exceptionMessage = aE.getMessage();
      }
      this.techMessage(exceptionMessage);
      return this;
    }

    public Builder emptyTechMessage() {
      // Discards any technical text accumulated so far.
      this.techMessage = "";
      return this;
    }

    public Builder specificData(String aKey, Object aValue) {
      Objects.requireNonNull(aKey);
      Objects.requireNonNull(aValue);
      // Null keys and values are rejected, and a repeated key replaces the earlier value.
      specificData.put(aKey, aValue);
      return this;
    }

    public IStandardDetails build() {
      // The built details share the builder's map rather than a copy, so data added to the builder
      // after build also appears in the built object.
      return new StandardDetails(message, code, techMessage, specificData);
    }
  }
  
  private final Map<? extends String, Object> specificData;
  final String message;
  final String code;
  final String techMessage;

  public static Builder builder(String aMessage) {
    return new Builder(aMessage);
  }

  public static Builder builder(String aMessage, String aCode) {
    return new Builder(aMessage).code(aCode);
  }

  private StandardDetails(String aMessage, String aCode, String aTechMessage, Map<String, Object> aSpecificData) {
    this.message = aMessage;
    this.code = aCode;
    this.techMessage = aTechMessage;
    this.specificData = aSpecificData;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getTechMessage() {
    Stream.Builder<String> techMessagePartsStream = Stream.builder();
    if (!Util.isEmptyOrNull(techMessage)) {
      techMessagePartsStream.add(techMessage);
    }
    // if data to add - join them
    specificData.forEach((key, value) -> techMessagePartsStream.add(String.format("%s:%s", key, value)));
    return techMessagePartsStream.build().collect(Collectors.joining(";"));
  }

  @Override
  public String toString() {
    // prepare representation with all data
    Stream.Builder<String> strmb = Stream.builder();
    // add items to string builder stream only if they present
    if (!Util.isEmptyOrNull(code)) {
      strmb.add(code);
    }
    strmb.add(message);
    if (!Util.isEmptyOrNull(techMessage)) {
      strmb.add(techMessage);
    }
    // if data to add - join them
    if (!specificData.isEmpty()) {
      specificData.forEach((key, value) -> strmb.add(String.format("%s:%s", key, value)));
    }
    return strmb.build().collect(Collectors.joining(";"));
  }
}
