/*
 * Holds per-request signing settings (signature format and levels, timestamp embedding and
 * checking, key store location and credentials, hash algorithm) together with the payload,
 * per-task service data and execution options that tasks read. Ticket creates one context per
 * ticket and hands that same instance to every task it creates, so settings written before a task
 * starts are what the task sees. When the exclusive-executor flag is set, Ticket submits tasks to
 * getExclusiveTaskExecutor instead of the shared task manager and never treats the ticket as
 * outdated.
 */
package com.lorrivel.x509.rest.common.core.ticket;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.EAsicContainerForm;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.task.EPAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
import com.lorrivel.x509.rest.common.core.task.EXAdEsType;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

public interface ITicketContext {
  UUID getId();
  DataStorage<PayloadDataContainer> getPayloadData();
  /**
   * Key store bytes are read through acquireKeyStoreData and handed back with releaseKeyStoreData;
   * what acquiring holds and releasing clears is left to the implementation.
   */
  byte[] acquireKeyStoreData();
  void releaseKeyStoreData();
  void setKeyStoreData(byte[] aData);  
  /**
   * Returned as a ThreadLocal, so each thread sees only the crypto context cache entry it stored
   * itself.
   */
  ThreadLocal<ICryptoContextCacheEntry> getCryptoContextCache();  
  DataStorage<Object> getServiceDataForTask(ETaskDataType aTaskDataType);
  ESignatureType getSignatureType();
  void setSignatureType(ESignatureType aSignatureType);
  EEmbedCertificateType getEmbedCertificateType();
  void setEmbedCertificateType(EEmbedCertificateType aEmbedCertificateType);
  boolean isEmbedSignatureTs();
  void setEmbedSignatureTs(boolean aEmbedSignatureTs);
  boolean isEmbedDataTs();
  void setEmbedDataTs(boolean aEmbedDataTs);
  IAccessToken getSignAccessMarker();
  void setSignAccessMarker(IAccessToken aSignAccessMarker);  
  ETimestampVerifyOption getSignatureTsVerifyOption();
  void setSignatureTsVerifyOption(ETimestampVerifyOption aSignatureTsVerifyOption);
  ETimestampVerifyOption getDataTsVerifyOption();
  void setDataTsVerifyOption(ETimestampVerifyOption aDataTsVerifyOption);
  EDataToSignQualifier getDataToSignQualifier();
  void setDataToSignQualifier(EDataToSignQualifier aDataToSignQualifier);
  boolean isDuplicateSign();
  void setDuplicateSign(boolean aDuplicateSign);
  String getCaConfigId();
  void setCaConfigId(String aCaConfigId);
  String getKeyStorePassword();
  void setKeyStorePassword(String aKeyStorePassword);
  String getKeyStorePath();
  void setKeyStorePath(String aKeyStorePath);
  String getKeyStoreUri();
  void setKeyStoreUri(String aKeyStoreUri);
  IKeyStoreSpecification getKeyStoreSpecification();
  void setKeyStoreSpecification(IKeyStoreSpecification aKeyStoreSpecification);
  ECAdEsType getCAdESType();
  void setCAdESType(ECAdEsType aCAdESType);
  EXAdEsType getXAdESType();
  void setXAdESType(EXAdEsType aXAdESType);
  EPAdEsType getPAdESType();
  void setPAdESType(EPAdEsType aEPAdESType);
  EAsicContainerForm getAsicForm();
  void setAsicForm(EAsicContainerForm aAsicForm);
  /**
   * Returns a boxed Boolean while the setter takes a primitive, so a caller that unboxes the
   * result must allow for null.
   */
  Boolean isSingleSignature();
  void setSingleSignature(boolean aSingleSignature);
  boolean isNokkCompatible();
  void setNokkCompatible(boolean aIsNokkCompatible);
  boolean isSkipCertValidityCheck();
  void setSkipCertValidityCheck(boolean aSkipCertValidityCheck);
  void setExclusiveTaskExecutor(boolean aExclusiveTaskExecutor);
  boolean isExclusiveTaskExecutor();
  ExecutorService getExclusiveTaskExecutor();
  /**
   * Does nothing by default; implementations override it to release what the context holds.
   */
  default void cleanUp(){ };
  EHashAlgorithm getHashAlgorithm();
  void setHashAlgorithm(EHashAlgorithm aHashAlgorithm);
}
