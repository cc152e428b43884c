package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.core.utils.SigHelper;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Содержит параметры создания подписи, настроенные в Builder
 *
 */
public class PAdESSignatureCreateOptions {
  /** Мінімальний розмір зарезервованої області під контейнер ЕЦП: 8кБ */
  public static final int MINIMUM_SIGNATURE_RESERVE_SIZE = 8192;
  /** Розмір зарезервованої області під контейнер ЕЦП: 18.5кБ */
  public static final int DEFAULT_SIGNATURE_RESERVE_SIZE = 18944;
  /** Уровень ЭЦП. */
  private final SignatureLevel sigLevel;
  /** Признак проверки корректности цепочки сертифиатов */
  protected final boolean skipCertPathValidation;
  /** Признак использования адреса сервера штампов времени с сертификата */
  private TriStateBoolean useTSAFromSigningCertificate;
  /** Список серверов штампов времени от пользователя */
  private Set<String> tsaServers;
  /** Розмір зарезервованого місця для збереження контейнера цифрового підпису */
  private final int signatureReserveSize;
  /** Алгоритм хеширования */
  private final ASN1ObjectIdentifier digestAlgorithm;

  /** Конструктор, вызываемый из Builder */
  PAdESSignatureCreateOptions(final SignatureLevel sigLevel,
                              final boolean skipCertPathValidation, 
                              final TriStateBoolean useTSAFromSigningCertificate,
                              final Collection<? extends String> tsaServers,
                              final int signatureReserveSize,
                              final ASN1ObjectIdentifier digestAlgorithm) {
    // skipCertPathValidation is protected rather than private, so subclasses in the same package
    // can read it directly.
    this.sigLevel = sigLevel;
    this.skipCertPathValidation = skipCertPathValidation;
    this.useTSAFromSigningCertificate = useTSAFromSigningCertificate;
    // The server collection is copied here; the LinkedHashSet keeps the order in which servers
    // were added and drops repeated addresses.
    this.tsaServers = new LinkedHashSet<>(tsaServers);
    this.signatureReserveSize = signatureReserveSize;
    this.digestAlgorithm = digestAlgorithm;
  }

  /**
   * @return Фабрика для создания параметров подписи
   */
  public static Builder getBuilder() {
    return new Builder();
  }
  /**
   * @return Уровень ЭЦП
   */
  public SignatureLevel getSigLevel() {
    return this.sigLevel;
  }
  
  /**
   * @return Признак пропуска проверки корректности цепочки сертификатов
   */
  public boolean getSkipCertPathValidation(){
    return this.skipCertPathValidation;
  }
  /**
   * @return Признак использования адреса сервера штампов времени с сертификата
   */
  public TriStateBoolean getUseTSAFromSigningCertificate(){ return this.useTSAFromSigningCertificate;}
  /**
   * @return Список серверов штампов времени от пользователя
   */
  public Collection<? extends String> getTSAServers(){ return Collections.unmodifiableCollection(this.tsaServers); }

  /**
   * @return Размер зарезервированного места под контейнер подписи, байт
   */
  public final int getSignatureReserveSize() {
    return signatureReserveSize;
  }

  /**
   * Returns the digest OID as a dotted string, or null when no algorithm was set in the builder.
   */
  public final String getDigestAlgorithmStr() {
    if (null != digestAlgorithm) {
      return digestAlgorithm.getId();
    }
    return null;
  }

  /**
   * Build-time rules: the reserve size is either the default or at least
   * MINIMUM_SIGNATURE_RESERVE_SIZE; sigLevel stays null unless it is set.
   */
  public static class Builder {
    private SignatureLevel sigLevel;
    protected boolean skipCertPathValidation;
    /**
     * TSA addresses from the signing certificate are used by default; the setter can only change
     * this to true or false.
     */
    private TriStateBoolean useTSAFromSigningCertificate = TriStateBoolean.TRUE;
    private Set<String> tsaServers = new LinkedHashSet<>();
    private int signatureContentReservedSize;
    private ASN1ObjectIdentifier digestAlgOid;
    
    /**
     * Конструктор по умолчанию.
     * Устанавливает skipCertPathValidation = false
     * Устанавливает размер резерва в DEFAULT_SIGNATURE_RESERVE_SIZE
     */
    Builder(){
      this.skipCertPathValidation = false;
      this.signatureContentReservedSize = DEFAULT_SIGNATURE_RESERVE_SIZE;
    }
    /**
     * Устанавливает размер зарезервированной области в документе для хранения контейнера подписи
     * @param value Размер резерва. Если не больше 0, то устанавливается
     *              в DEFAULT_SIGNATURE_RESERVE_SIZE; если меньше
     *              MINIMUM_SIGNATURE_RESERVE_SIZE, выбрасывается IllegalArgumentException
     * @return Фабрика
     */
    public Builder serSignatureContentReservedSize(int value) {
      // Zero or a negative value means "use the default", 18944 bytes, and does not throw.
      if (value <= 0)
      {
        signatureContentReservedSize = DEFAULT_SIGNATURE_RESERVE_SIZE;
        return this;
      }

      // Values from 1 to 8191 are rejected; 8192 and above are stored as given.
      if (value < MINIMUM_SIGNATURE_RESERVE_SIZE) {
        throw new IllegalArgumentException(
                String.format("Значення не може бути меньшим за %d.", MINIMUM_SIGNATURE_RESERVE_SIZE)
        );
      }
      signatureContentReservedSize = value;
      return this;
    }

    /**
     * @param sigLevel Уровень цифровой подписи
     * @return Фабрика
     */
    public Builder setSigLevel(SignatureLevel sigLevel) {
      // LEVEL_UNKNOWN is rejected first, and after that null is rejected by requireNonNull.
      if (sigLevel == SignatureLevel.LEVEL_UNKNOWN) {
        throw new IllegalArgumentException("Неприпустимий рівень цифрового підпису: " + sigLevel);
      }
      this.sigLevel = Objects.requireNonNull(sigLevel);
      return this;
    }
    /**
     * @param enable Признак использования адреса сервера штампов времени с сертификата
     * @return Фабрика
     */
    public Builder enableUseTSAFromSigningCertificate(boolean enable) {
      this.useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
      return this;
    }
    /**
     * @param tsaServers - Список серверов штампов времени от пользователя
     * @return Фабрика
     */
    public Builder addTSAServers(Collection<? extends String> tsaServers) {
      // Servers are added to the existing list, so repeated calls add to it and never replace it.
      this.tsaServers.addAll(tsaServers);
      return this;
    }
      /**
     * @param skipCertPathValidation Признак пропуска проверки корректности цепочки сертификатов. По умолчанию - false.
     * <p>
     * Если true, то не будет проверяться корректность цепочки.
     * 
     * @return Фабрика
     */
    public Builder setSkipCertPathValidation(boolean skipCertPathValidation) {
      this.skipCertPathValidation = skipCertPathValidation;
      return this;
    }
    /**
     * @param digestAlgOidStr  Object Identifier алгоритма хеширования.
     * 
     * @return Фабрика
     */
    public Builder setDigestAlgorithm(final String digestAlgOidStr ) {
      // The OID string is turned into an identifier by SigHelper; any checking of the string
      // happens there.
      this.digestAlgOid = SigHelper.setDigestAlgorithm(digestAlgOidStr);
      return this;
    }

    /**
     * Создает объект параметров ЭЦП PAdES
     * 
     * @return Объект параметров ЭЦП PAdES
     */
    public PAdESSignatureCreateOptions build() {
      // build does not check that sigLevel was set, so the options can carry a null level.
      var sigOptions = new PAdESSignatureCreateOptions(
              sigLevel,
              skipCertPathValidation,
              useTSAFromSigningCertificate,
              tsaServers,
              signatureContentReservedSize,
              digestAlgOid);
      return sigOptions;
    }
  }
}
