package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * Конверт, захищений паролем, що містить запити на сертифікацію.
 * Конвертом є pfx контейнер.
 */
public class PasswordProtectedEnvelope {
    /**
     * The envelope's bytes live in io. pfx writes into io, so getEncoded returns what pfx last
     * flushed there.
     */
    private PfxContainer pfx;
    private ByteArrayContainerIO io;
    
    private PasswordProtectedEnvelope(ByteArrayContainerIO io, PfxContainer pfx) {
        this.io = io;
        this.pfx = pfx;
    }
    
    /**
     * Закриває конверт, звільняючи всі ресурси, що були виділені для конверта.
     * Після виклику цього метода, обєкт конверта не повинен використовуватись.
     */
    public void close() {
        // Safe to call twice: pfx is closed only while non-null. Both fields are then cleared, so
        // any later method call fails with NullPointerException.
        if(null != pfx) { pfx.close(); }
        io = null;
        pfx = null;
    }
    
    public byte[] getEncoded() throws CCX509Exception {
        try {
            // Flushes the container into io before reading it. Without this, recently added
            // requests would be absent from the returned bytes.
            pfx.flush(true);
        } catch(CCX509Exception e) {
            DebugHelper.println("Помилка створення конверта: " + e.getLocalizedMessage());
            DebugHelper.println(e);
            // The cause is written to the debug log and replaced by a generic message. The
            // original exception is not chained.
            throw new CCX509Exception("Помилка створення конверта.");
        }
        final byte[] bytes = io.getBytes();
        return bytes;
    }
    
    /**
     * Додає запит на сертифікацію до конверта.
     */
    public void addCertificateRequest(CCX509CertificationRequestInfo reqInfo) throws CCX509KeyContainerException {
        // Only PKCS10 requests are accepted. Any other type throws IllegalArgumentException before
        // the request bytes are parsed.
        if(reqInfo.getType() != CCX509CertificateRequestType.PKCS10) {
            throw new IllegalArgumentException("Неприпустимий тип запиту на сертифікацію.");
        }
        final byte[] reqBytes = reqInfo.get_bytes();
        final PKCS10CertificateRequest request = PKCS10CertificateRequest.getInstance(reqBytes);
        // Each request is stored with the current time as its container date.
        final CertificateRequestContainer reqContainer = new CertificateRequestContainer(request, new Date());
        pfx.addCertificationRequest(reqContainer);
    }
    
    /**
     * Повертає список запитів на сертифікацію, що зберігаються у конверті.
     */
    public Collection<? extends CCX509CertificationRequestInfo> getCertificateRequests() {
        Collection<CertificateRequestContainer> requestContainerList = pfx.getCertificationRequests();
        // Callers get a read-only view. Changes go through addCertificateRequest.
        return Collections.unmodifiableCollection(requestContainerList);
    }
    
    /**
     * Створює новий конверт, захищений паролем із конфігурацією за замовчуванням.
     * @param password Пароль для захисту конверту.
     * @return новий конверт
     */
    public static PasswordProtectedEnvelope createNew(char[] password) {
        final CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
        // The default policy is resolved before the null check, so a policy failure takes
        // precedence over a null password.
        if(null == password) {
            throw new NullPointerException("password");
        }
        final ByteArrayContainerIO io = new ByteArrayContainerIO();
        final PfxContainer pfx = PfxContainer.createNew(cryptoConfig, io, password);
        return new PasswordProtectedEnvelope(io, pfx);
    }

    /**
     * Створює новий конверт, захищений паролем.
     * @param cfg Конфігурація.
     * @param password Пароль для захисту конверту.
     * @return новий конверт
     */
    public static PasswordProtectedEnvelope createNew(Properties cfg, char[] password) throws CCX509ConfigException {
        final CryptoConfig cryptoConfig = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
        if(null == password) {
            throw new NullPointerException("password");
        }
        final ByteArrayContainerIO io = new ByteArrayContainerIO();
        final PfxContainer pfx = PfxContainer.createNew(cryptoConfig, io, password);
        return new PasswordProtectedEnvelope(io, pfx);
    }
    
    /**
     * Відкриває існуючий конверт, захищений паролем.
     * @param cfg Конфігурація.
     * @param envelopeBytes Байти попередньо створеного конверта
     * @param password Пароль для захисту конверту.
     * @return відкритий конверт
     */
    public static PasswordProtectedEnvelope open(Properties cfg, byte[] envelopeBytes, char[] password) throws CCX509InvalidPasswordException, CCX509InvalidFormatException, CCX509ConfigException {
        final CryptoConfig cryptoConfig = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
        // The envelope keeps this io, so a later getEncoded reflects loaded content plus any
        // additions.
        final ByteArrayContainerIO io = new ByteArrayContainerIO(envelopeBytes);
        try {
            final PfxContainer pfx = PfxContainer.loadFrom(cryptoConfig, io, password);
            return new PasswordProtectedEnvelope(io, pfx);
        } catch(IOException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі конверта с запитом на сертифікацію.");
        } catch(CCX509KeyContainerException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі конверта с запитом на сертифікацію.");
        }
    }
    
    /**
     * Відкриває існуючий конверт, захищений паролем, з конфігурацією за замовчуванням.
     * @param envelopeBytes Байти попередньо створеного конверта.
     * @param password Пароль для захисту конверту.
     * @return відкритий конверт
     */
    public static PasswordProtectedEnvelope open(byte[] envelopeBytes, char[] password) throws CCX509InvalidPasswordException, CCX509InvalidFormatException, CCX509ConfigException {
        final CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
        final ByteArrayContainerIO io = new ByteArrayContainerIO(envelopeBytes);
        try {
            final PfxContainer pfx = PfxContainer.loadFrom(cryptoConfig, io, password);
            return new PasswordProtectedEnvelope(io, pfx);
        } catch(IOException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі конверта с запитом на сертифікацію.");
        } catch(CCX509KeyContainerException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі конверта с запитом на сертифікацію.");
        }
    }
    
}
