/*
 * Copies private keys and their certificates onto a PKCS#11 target medium during key migration.
 * setUp must run first. It takes the session from the active media object, picks the key-wrapping
 * set from the media type, logs in, and can erase and reinitialize the medium. Subclasses then
 * implement importKey against the shared session and wrapInfo, using checkMechSupported and
 * writeCert. tearDown logs out, closes any provider opened by the erase path and clears the
 * written-certificate record, so the object can be set up again.
 */
package com.lorrivel.ccx509.core.migrate;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyMigrationException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.ascm.AscmHelper;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.util.HashSet;
import java.util.Set;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

public abstract class TargetMedia {

  /**
   * Holds the certificates stored during the current setUp/tearDown cycle, so a certificate shared
   * by several keys is written once. Membership relies on CCX509Certificate equals/hashCode.
   */
  protected final Set<CCX509Certificate> certsWritten = new HashSet<CCX509Certificate>();

  /**
   * Set by setUp and nulled by tearDown, so the methods that use it need setUp to have run.
   */
  protected ScmPKCS11Session session;

  /**
   * Assigned only when setUp erases the medium. Otherwise it stays null and tearDown skips closing
   * it.
   */
  private AscmProvider ascm;

  /**
   * Chosen in setUp from the media type and kept for subclasses.
   */
  protected WrapAlgInfo wrapInfo;

  public void setUp(CCX509ActiveMediaIO io, boolean eraseMedia) throws CCX509KeyMigrationException,
          CCX509InvalidPasswordException {
    session = io.get_session();

    final ScmMediaType mediaType = session.get_media_type();
    // The two listed media types get the GOST 28147 set and CIPHER_HSM gets AES. Every other type
    // falls back to triple DES.
    if (mediaType == ScmMediaType.IIT_ALMAZ1K || mediaType == ScmMediaType.IIT_CRYSTAL1) {
      wrapInfo = WrapAlgInfo.GOST28147;
    } else if (mediaType == ScmMediaType.CIPHER_HSM) {
      wrapInfo = WrapAlgInfo.AES;
    } else {
      wrapInfo = WrapAlgInfo.DES3;
    }

    // Login comes before any erasing. A key container error is rethrown as a migration error,
    // while a wrong password propagates unchanged.
    try {
      io.login();
    } catch (CCX509InvalidKeyContainerException e) {
      throw new CCX509KeyMigrationException(e);
    }
    if (eraseMedia) {
      // Erases the medium, then initializes it with the default policy's crypto config and calls
      // flush(false) before any import. A failure at any step is wrapped in a migration exception
      // carrying its message.
      try {
        DebugHelper.info("Erasing media.");
        AscmGenericProvider.eraseMedia(session);
        DebugHelper.info("Initializing media.");
        CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
        ascm = AscmGenericProvider.initializeMedia(cryptoConfig, io);
        ascm.flush(false);
        DebugHelper.info("Media initialized.");
      } catch (final Exception e) {
        throw new CCX509KeyMigrationException("Помилка ініціалізації носія: " + e.getLocalizedMessage(), e);
      }
    }
  }

  public void tearDown() {
    // Failures in logout or close are only logged, so these calls never make tearDown throw and
    // the reset below still runs.
    try {
      session.logout();
      if (ascm != null)
        ascm.close();
    } catch (final Exception e) {
      DebugHelper.error(String.format("Target media logout failed: %s", e.getLocalizedMessage()));
    }

    session = null;
    ascm = null;

    // Clearing lets a later cycle write the same certificates to another medium.
    certsWritten.clear();
  }

  public abstract void importKey(final PrivateKeyWithId key,
                                 final CCX509Certificate cert,
                                 final String password) throws CCX509UnsupportedAlgorithmException,
          CCX509KeyMigrationException, InvalidKeyException;

  protected void writeCert(final ScmPKCS11Session session,
                           final CCX509Certificate cert) throws CCX509KeyMigrationException {
    // A repeated request for the same certificate does nothing. A certificate is marked written
    // only after AscmHelper.writeCert succeeds, so a failed write can be retried.
    if (!certsWritten.contains(cert)) {
      try {
        AscmHelper.writeCert(session, cert);
      } catch (final ScmException e) {
        throw new CCX509KeyMigrationException(String.format("Помилка збереження сертифіката %s: %s.",
                cert, e.getLocalizedMessage()));
      }

      certsWritten.add(cert);
      if (DebugHelper.debugging())
        DebugHelper.info(String.format("Certificate stored on target media: %s", cert));
    }
  }

  protected void checkMechSupported(final long keyMechType,
                                    final int keyLength,
                                    final AlgorithmIdentifier priKeyAlgId) throws CCX509UnsupportedAlgorithmException, CCX509KeyMigrationException {
    final PKCS11 p11 = session.get_p11();

    try {
      // Scans the mechanism list of the session's slot for keyMechType and stops at the first
      // match.
      final long[] mechanisms = p11.C_GetMechanismList(session.getSlotId().get_id());
      boolean mechanismSupported = false;

      for (long mechanism : mechanisms) {
        if (keyMechType == mechanism) {
          mechanismSupported = true;
          break;
        }
      }

      if (!mechanismSupported) {
        // For the error text, the name from a known signature key descriptor is preferred.
        // Otherwise the raw OID string of the private key algorithm is used.
        String keyAlgName = null;
        final CryptoAlgsConfig.SigKeyAlgDescriptor desc =
                CryptoAlgsConfig.getSigKeyDescriptorUnsafe(priKeyAlgId.getAlgorithm());
        if (desc != null) {
          keyAlgName = desc.getAlgName();
        } else {
          keyAlgName = priKeyAlgId.getAlgorithm().getId();
        }
        throw new CCX509UnsupportedAlgorithmException(String.format("Носій не підтримує ключі даного алгоритму (%s).",
                keyAlgName));
      }
    } catch (PKCS11Exception e) {
      // Only PKCS#11 errors reach this handler, so the unsupported-algorithm exception above
      // passes straight to the caller. Wrapping in ScmException supplies the localized message.
      final ScmException ee = new ScmException(e);
      throw new CCX509KeyMigrationException("Помилка отримання інформації про підтримувані алгоритми ключів: " +
              ee.getLocalizedMessage(), e);
    }

    // A keyLength of zero or less skips the size check, leaving only the mechanism-presence test.
    if (keyLength > 0) {
      try {
        final CK_MECHANISM_INFO mechInfo = p11.C_GetMechanismInfo(session.getSlotId().get_id(), keyMechType);
        // The bounds are inclusive. With a token minimum of 256 and maximum of 512, a keyLength of
        // 512 passes and 513 fails.
        if (keyLength > mechInfo.ulMaxKeySize) {
          throw new CCX509UnsupportedAlgorithmException(
                  String.format(
                          "Неможливо імпортувати ключ, тому що його довжина(%d) " +
                                  "перевищує максимальну для цього носія (%d).",
                          keyLength, mechInfo.ulMaxKeySize));
        }
        if (keyLength < mechInfo.ulMinKeySize) {
          throw new CCX509UnsupportedAlgorithmException(
                  String.format(
                          "Неможливо імпортувати ключ, тому що його довжина(%d) " +
                                  "менша за мінімальну для цього носія (%d).",
                          keyLength, mechInfo.ulMinKeySize));
        }
      } catch (final PKCS11Exception e) {
        final ScmException ee = new ScmException(e);
        throw new CCX509KeyMigrationException("Помилка отримання інформації про алгоритм ключа: " +
                ee.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * PKCS#11 key type and mechanisms used to generate the key-encryption key and wrap keys with it.
   */
  public static class WrapAlgInfo {

    public final long wrapMechanism;

    public final long kekType;

    public final long kekGenMechanism;

    public final int kekLength;

    public final int ivLength;

    /**
     * Constructor arguments run key type, wrap mechanism, KEK generation mechanism, KEK length, IV
     * length, which differs from the field order above. AES uses 16 for both lengths, triple DES
     * uses 16 and 8, and GOST uses 32 and 32.
     */
    public static final WrapAlgInfo AES = new WrapAlgInfo(
            31L,
            4229L,
            4224L,
            16,
            16);


    public static final WrapAlgInfo DES3 = new WrapAlgInfo(
            21L,
            310L,
            305L,
            16,
            8);

    public static final WrapAlgInfo GOST28147 = new WrapAlgInfo(
            2151809297L,
            2151809046L,
            2151809089L,
            32,
            32);

    /**
     * Being private, it limits instances to the three constants.
     */
    private WrapAlgInfo(final long kekType, final long wrapMechanism, final long kekGenMechanism, final int kekLength,
                        final int ivLength) {

      this.kekType = kekType;
      this.wrapMechanism = wrapMechanism;
      this.kekGenMechanism = kekGenMechanism;
      this.kekLength = kekLength;
      this.ivLength = ivLength;
    }
  }
}
