/*
 * Drives one certificate maintenance pass for a key container through the X509 context.
 * performMaintenance first activates any pending new keys. For each key type it then either
 * handles a temporary start certificate, by offering to generate new keys or to resend an existing
 * request, or renews a regular certificate near its end by generating a key and sending the
 * request through the transport. All questions go to the dialog, and each outcome is reported both
 * to the dialog and to the logger. Three Optional fields keep the container password result and
 * two user answers for the instance's lifetime, so those questions are asked at most once and the
 * answers are reused when the no-argument performMaintenance moves from key agreement to
 * signature.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.security.cert.CertificateParsingException;
import java.util.Collections;
import java.util.Optional;

import javafx.util.Pair;

/**
 * Класс, выполняющий развернутый сценарий обслуживания сертификатов
 */
public class AdvancedCertificateMaintainer implements ICertificateMaintainer {

    /**
     * Threshold in days. It is 14 unless the four-argument constructor sets it.
     * generateNewKeyIfNeeded asks the user about replacing active keys once
     * isKeyGenerationRequired reports true for this many days, and it counts down from this value
     * to find the day count shown to the user.
     */
    private int daysToShowKeyGenerationRequest  = 14;
    private CCX509Context context;
    private IMaintenanceDialog requester;
    private ICertificationRequestTransport transport;
    /**
     * Empty until generateNewKeyIfNeeded first needs a password change on a file container. After
     * that it holds the result, so a declined or failed change blocks key generation in every
     * later call on this instance. isContainerPasswordChanged reads it.
     */
    private Optional<Boolean> containerPasswordChanged = Optional.empty();
    /**
     * The user's answer about replacing active keys whose certificate is near its end. It is
     * stored the first time the question is asked and reused for every key type afterwards.
     */
    private Optional<Boolean> changeActiveKeysUserAnswer = Optional.empty();
    /**
     * The user's answer about resending a pending request for active keys. It is stored at first
     * asking and reused in the same way as the answer above.
     */
    private Optional<Boolean> sendRequestForChangeActiveKeysAgainUserAnswer = Optional.empty();

    /**
     * Конструктор AdvancedCertificateMaintainer
     *
     * @param aContext контекст X509
     * @param aRequester диалог взаимодействия с пользователем
     */
    public AdvancedCertificateMaintainer(CCX509Context aContext, IMaintenanceDialog aRequester) {
        // Uses the file transport, which writes each PKCS#7 request to a file named after its hex
        // key ID rather than sending it anywhere.
        this(aContext, aRequester, new FileCertificationRequestTransport());
    }

    /**
     * Takes the transport used by both generateNewKeyIfNeeded and sendRequestForChangeStartKeys.
     * The threshold stays at 14 days.
     */
    public AdvancedCertificateMaintainer(CCX509Context aContext, IMaintenanceDialog aRequester, ICertificationRequestTransport aTransport) {
        this.context = aContext;
        this.requester = aRequester;
        this.transport = aTransport;
    }

    /**
     * Same wiring as the three-argument constructor, and also replaces the threshold used by
     * generateNewKeyIfNeeded.
     */
    public AdvancedCertificateMaintainer(CCX509Context aContext, IMaintenanceDialog aRequester, ICertificationRequestTransport aTransport, int aDaysToShowKeyGenerationRequest) {
        this.context = aContext;
        this.requester = aRequester;
        this.transport = aTransport;
        daysToShowKeyGenerationRequest = aDaysToShowKeyGenerationRequest;
    }

    /**
     * Выполняет смену пароля контейнера
     *
     * @return на выходе одно из следующих значений (true - пароль изменен, false - пароль не изменен)
     */
    private boolean changeContainerPasswordRoutine() {
        boolean changePasswordResult = false;

        // The dialog returns an empty Optional when the user cancels. Otherwise the pair's key and
        // value are passed to the context as its first and second password arguments.
        Optional<Pair<String,String>> passwords = requester.changePassword();
        if(passwords.isPresent()) {
            Pair<String,String> pair = passwords.get();


            try {
                // changePasswordResult becomes true only after this call returns without
                // exception. A failure leaves it false, and callers then skip key generation.
                context.changeContainerPassword(pair.getKey(), pair.getValue());
                changePasswordResult = true;
                String message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "containerPasswordChangeSuccess");
                LoggerHelper.getLogger().info(message);
            }
            catch (CCX509Exception e) {
                // The stack trace is printed only for an exception without a message. The warning
                // and log entry below still carry the exception text.
                if(e.getMessage() == null) {
                    e.printStackTrace();
                }

                String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "errorContainerPasswordChange");
                requester.warning(message, Collections.singletonList(Util.getExceptionMessage(e)));
                LoggerHelper.getLogger().warn(LoggerMessage.builder(message + ".").message(Util.getExceptionMessage(e)).build().getFormattedMessage(), e);
            }
        }
        else {
            // A cancel is only logged at info level. No dialog warning is shown, and the method
            // returns false.
            String message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "containerPasswordChangeCancel");
            LoggerHelper.getLogger().info(message);
        }

        return changePasswordResult;
    }

    /**
     * Генерирует новые ключи взамен стартовых и отправляет запрос на сертификат
     *
     * @param aKeyType типы ключа (ключ электронной подписи или ключ конфиденциального обмена)
     */
    private void generateKeysAndSendRequestForChangeStartKeys(KeyType aKeyType)  {
        // Starts as an empty string so the info log below still has a value for a key type that
        // the switch does not cover.
        String message = "";
        String failureMessage = null;
        Exception exc = null;

        // Generation and sending share one try block. sendRequestForChangeStartKeys handles its
        // own transport failures, so the catches below only turn CCX509Exception types into user
        // text.
        try {
            context.generateNewKey(aKeyType);

            switch (aKeyType) {
                case SIGNATURE:
                    message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "newKeySignatureGenerationSuccess");
                    break;
                case KEY_AGREEMENT:
                    message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "newKeyAgreementGenerationSuccess");
                    break;
                default:
                    break;
            }

            LoggerHelper.getLogger().info(message);
            // Runs only after generation succeeded, because any exception from generateNewKey
            // skips this line.
            sendRequestForChangeStartKeys(aKeyType);

        } catch (CCX509NoActiveKeyException e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "noValidKey");
        } catch (CCX509CertificateLoadException e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorSearchLoadCertificate");
        } catch (CCX509CreateCertRequestException e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorFormCertificateRequest");
        } catch (CCX509CertificateNotYetValidException e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "certNotBefore");
        } catch (CCX509CertificateExpiredException e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "certNotAfter");
        } catch (CCX509Exception e) {
            exc = e;
            failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorUndefinedKeysGeneration");
        } finally {
            // Only a catch sets failureMessage, so this block warns only after a handled failure.
            // An uncaught exception, such as the IllegalStateException for a missing request,
            // still runs the block but passes through without a warning.
            if (failureMessage != null) {
                switch (aKeyType) {
                    case SIGNATURE:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "newKeySignatureGenerationFailure");
                        break;
                    case KEY_AGREEMENT:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "newKeyAgreementGenerationFailure");
                        break;
                }
                requester.warning(message, Collections.singletonList(failureMessage));
                LoggerHelper.getLogger().warn(LoggerMessage.builder(message + ".").message(failureMessage).build().getFormattedMessage(), exc);
            }
        }
    }

    /**
     * Отправляет запрос на сертификат для смены стартовых ключей
     *
     * @param aKeyType типы ключей (ключ электронной подписи или ключ конфиденциального обмена)
     */
    private void sendRequestForChangeStartKeys(KeyType aKeyType) {
        String message = "";

        CCX509CertificationRequestInfo cri = context.getCertificationRequest(aKeyType);

        // A missing request is raised as an IllegalStateException, not shown as a user warning.
        // Neither caller catches it.
        if (cri == null) {
            throw new IllegalStateException("Отсутствует запрос на сертификат ключа:" + aKeyType.name());
        }

        // The subject key ID in hex becomes the request's identifier. The file transport uses it
        // as the file name.
        String id = Util.ByteArrayToHexString(cri.getSubjectKeyID());

        try {
            // The request bytes go out as PKCS#7. Only SendCertificationRequestException is
            // handled here, and it produces a warning containing the exception text.
            transport.sendPkcs7Request(cri.get_bytes(), id);

            switch (aKeyType) {
                case SIGNATURE:
                    message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeSignatureStartKeysSend");
                    break;
                case KEY_AGREEMENT:
                    message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeKeyAgreementStartKeysSend");
                    break;
                default:
                    break;
            }

            requester.information(message, Collections.emptyList());
            LoggerHelper.getLogger().info(message + ".");

        } catch (SendCertificationRequestException e) {

            if(e.getMessage() == null) {
                e.printStackTrace();
            }

            switch (aKeyType) {
                case SIGNATURE:
                    message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestSignatureStartKeysChangeNotSend");
                    break;
                case KEY_AGREEMENT:
                    message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestKeyAgreementStartKeysChangeNotSend");
                    break;
            }

            requester.warning(message, Collections.singletonList(Util.getExceptionMessage(e)));
            LoggerHelper.getLogger().warn(LoggerMessage.builder(message + ".").message(Util.getExceptionMessage(e)).build().getFormattedMessage(), e);
        }
    }

    /**
     * Выполняет смену стартовых ключей: генерацию ключей и отправку запроса на сертификат
     * либо повторную отправку уже сформированного запроса
     *
     * @param aKeyType типы ключей (ключ электронной подписи или ключ конфиденциального обмена)
     */
    private void changeStartKeysRoutine(KeyType aKeyType) {
        // If the context already holds a request for this key type, the user is only offered a
        // resend and no new key is generated. Otherwise the user is asked whether to generate new
        // start keys.
        CCX509CertificationRequestInfo cri = context.getCertificationRequest(aKeyType);

        if (cri != null) {
            boolean userAnswer = requester.sendRequestForChangeStartKeysAgain();
            if (userAnswer) {
                sendRequestForChangeStartKeys(aKeyType);
            }
        } else {
            boolean userAnswer = requester.changeStartKeys();
            if (userAnswer) {
                // Only file-based containers need a successful password change first; on cancel or
                // failure nothing is generated. This result is not stored in
                // containerPasswordChanged.
                if (context.getKeyContainerIO() instanceof CCX509FileContainerIO) {
                    if (!changeContainerPasswordRoutine()) {
                        return;
                    }
                }

                generateKeysAndSendRequestForChangeStartKeys(aKeyType);

                // Read after generation. For a signature key whose extended key usage lists the
                // OID, a key agreement key is generated and requested as well, through the same
                // reporting path. Each listed entry is applied as a regular expression to the
                // constant string.
                CCX509CertificateInfo certInfo = context.getActiveCertificateInfo(aKeyType);
                try {
                    //Если сертификат подписи имеет расширенное назначение 1.3.6.1.4.1.7845.2.1.19, необходимо также сгенерировать ключ конфиденциального обмена
                    if(aKeyType.equals(KeyType.SIGNATURE) && certInfo.getExtendedKeyUsage().stream().anyMatch(oid -> "1.3.6.1.4.1.7845.2.1.19".matches(oid))){
                        generateKeysAndSendRequestForChangeStartKeys(KeyType.KEY_AGREEMENT);
                    }
                } catch (CertificateParsingException e) {
                    // If the extension fails to parse, the stack trace is printed and no key
                    // agreement key is generated. The signature key work already done stays in
                    // place.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Генерирует новый ключ и отправляет запрос на сертификат при необходимости
     * (срок действия сертификата существующих ключей подходит к концу)
     *
     * @param aKeyType типы ключей (ключ электронной подписи или ключ конфиденциального обмена)
     */
    private void generateNewKeyIfNeeded(KeyType aKeyType) {
        String message = "";
        String failureMessage = null;
        Exception exc = null;
        // Starts at the threshold and is counted down by the loop below. The result is the day
        // count passed to changeActiveKeys.
        int daysBeforeKeyExpired = daysToShowKeyGenerationRequest;

        // Without an active certificate there is nothing to renew, so no question is asked.
        if (context.getActiveCertificateInfo(aKeyType) == null) {
            return;
        }

        // These two flags select the branch below. The one-day check forces renewal without a
        // question, and the threshold check leads to the question.
        boolean oneDayBeforeKeyExpired = context.isKeyGenerationRequired(aKeyType, 1);
        boolean moreDayBeforeKeyExpired = context.isKeyGenerationRequired(aKeyType, daysToShowKeyGenerationRequest);

        while (context.isKeyGenerationRequired(aKeyType, daysBeforeKeyExpired) && daysBeforeKeyExpired-- > 1);
        daysBeforeKeyExpired++;

        boolean keyGenerationRequired = false;
        boolean requestSendRequired = false;

        CCX509CertificationRequestInfo cri = context.getCertificationRequest(aKeyType);

        // The branches are checked in priority order. At one day, generation and sending happen
        // without asking. Near the threshold, the cached answer decides both. Otherwise only a
        // pending request can be resent, and no key is generated.
        if (oneDayBeforeKeyExpired) {
            keyGenerationRequired = true;
            requestSendRequired = true;
        }
        else if (moreDayBeforeKeyExpired) {
            if(!changeActiveKeysUserAnswer.isPresent()) {
                // Only the first key type that reaches this branch triggers the question, so the
                // user sees that key type's day count. Later key types reuse the answer.
                changeActiveKeysUserAnswer = Optional.of(requester.changeActiveKeys(daysBeforeKeyExpired));
            }
            if(changeActiveKeysUserAnswer.get().booleanValue()) {
                keyGenerationRequired = true;
                requestSendRequired = true;
            }
        } else if (cri != null) {
            if(!sendRequestForChangeActiveKeysAgainUserAnswer.isPresent()) {
                sendRequestForChangeActiveKeysAgainUserAnswer = Optional.of(requester.sendRequestForChangeActiveKeysAgain());
            }
            keyGenerationRequired = false;
            requestSendRequired = sendRequestForChangeActiveKeysAgainUserAnswer.get().booleanValue();
        }


        // Проверка необходимости генерации новых ключей
        if (keyGenerationRequired) {
            try {
                // The password step runs before generateNewKey, at most once per instance. A false
                // result returns early, so neither generation nor sending happens in this call or
                // in any later one.
                if (context.getKeyContainerIO() instanceof CCX509FileContainerIO) {
                    if(!containerPasswordChanged.isPresent()) {
                        containerPasswordChanged =  Optional.of(changeContainerPasswordRoutine());
                    }
                    if(!containerPasswordChanged.get().booleanValue()) {
                        return;
                    }
                }
                context.generateNewKey(aKeyType);

                switch (aKeyType) {
                    case SIGNATURE:
                        message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "newKeySignatureGenerationSuccess");
                        break;
                    case KEY_AGREEMENT:
                        message = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "newKeyAgreementGenerationSuccess");
                        break;
                    default:
                        break;
                }

                LoggerHelper.getLogger().info(message);

            } catch (CCX509NoActiveKeyException e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "noValidKey");
            } catch (CCX509CertificateLoadException e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorSearchLoadCertificate");
            } catch (CCX509CreateCertRequestException e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorFormCertificateRequest");
            } catch (CCX509CertificateNotYetValidException e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "certNotBefore");
            } catch (CCX509CertificateExpiredException e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "certNotAfter");
            } catch (CCX509Exception e) {
                exc = e;
                failureMessage = ResourceHelper.getInstance().getLocalizedStringPlusDot(getClass(), "errorUndefinedKeysGeneration");
            } finally {
                if (failureMessage != null) {
                    switch (aKeyType) {
                        case SIGNATURE:
                            message = ResourceHelper.getInstance().getLocalizedString(getClass(), "newKeySignatureGenerationFailure");
                            break;
                        case KEY_AGREEMENT:
                            message = ResourceHelper.getInstance().getLocalizedString(getClass(), "newKeyAgreementGenerationFailure");
                            break;
                    }

                    requester.warning(message, Collections.singletonList(failureMessage));
                    LoggerHelper.getLogger().warn(LoggerMessage.builder(message + ".").message(failureMessage).build().getFormattedMessage(), exc);
                    // A failed generation also cancels sending, so no request goes out after the
                    // failure.
                    requestSendRequired = false;
                }
            }
        }

        // Проверка необходимости отправки запроса
        if (requestSendRequired) {
            // Read again rather than reusing the earlier value, which was taken before
            // generateNewKey ran.
            cri = context.getCertificationRequest(aKeyType);
            String id = Util.ByteArrayToHexString(cri.getSubjectKeyID());

            try {
                // Failures here are handled as in sendRequestForChangeStartKeys, but with the
                // active-key message keys.
                transport.sendPkcs7Request(cri.get_bytes(), id);

                switch (aKeyType) {
                    case SIGNATURE:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeSignatureKeysSend");
                        break;
                    case KEY_AGREEMENT:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeAgreementKeysSend");
                        break;
                    default:
                        break;
                }

                requester.information(message, Collections.emptyList());
                LoggerHelper.getLogger().info(message + ".");

            } catch (SendCertificationRequestException e) {

                if(e.getMessage() == null) {
                    e.printStackTrace();
                }

                switch (aKeyType) {
                    case SIGNATURE:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeSignatureKeysNotSend");
                        break;
                    case KEY_AGREEMENT:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestChangeAgreementKeysNotSend");
                        break;
                }

                requester.warning(message, Collections.singletonList(Util.getExceptionMessage(e)));
                LoggerHelper.getLogger().warn(LoggerMessage.builder(message + ".").message(Util.getExceptionMessage(e)).build().getFormattedMessage(), e);
            }
        }
    }

    @Override
    public boolean performMaintenance() {
        // Key agreement runs first and is not strict, so a missing or expired certificate for it
        // produces no warning, and its result is ignored. The signature result is the overall
        // answer. Because key agreement runs first, it is the one asked the cached questions, and
        // signature reuses those answers.
        performMaintenance(KeyType.KEY_AGREEMENT, false);
        return performMaintenance(KeyType.SIGNATURE, true);
    }

    @Override
    public boolean performMaintenance(KeyType aKeyType, boolean aIsStrictRequired) {
        // Переключения и замена активных сертификатов \ ключей
        boolean actualiseResult = context.actualizeNewKeys();
        if (actualiseResult) {
            String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "newKeysActivated");
            requester.information(message, Collections.emptyList());
            LoggerHelper.getLogger().info(message + ".");
        }

        CCX509CertificateInfo certificateInfo = context.getActiveCertificateInfo(aKeyType);
        // When aIsStrictRequired is false, a missing certificate just returns false without any
        // warning.
        if (certificateInfo == null) {

            if(aIsStrictRequired) {
                String message;
                switch (aKeyType) {
                    case SIGNATURE:
                       message = ResourceHelper.getInstance().getLocalizedString(getClass(), "missingSignatureKey");
                       LoggerHelper.getLogger().warn(message + ".");
                       requester.warning(message, Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(getClass(), "needActiveOrStartSignatureKey")));
                       break;
                    case KEY_AGREEMENT:
                        message = ResourceHelper.getInstance().getLocalizedString(getClass(), "missingKeyAgreementKey");
                        LoggerHelper.getLogger().warn(message + ".");
                        requester.warning(message, Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(getClass(), "needActiveOrStartKeyAgreementKey")));
                        break;
                }
            }
            return false;
        }

        if (!certificateInfo.isTemporary()) {
            // A day count of 0 serves as the expiry test. An expired regular certificate ends
            // maintenance with false, and no renewal is attempted.
            boolean keyExpired = context.isKeyGenerationRequired(aKeyType, 0);
            if (keyExpired) {

                if(aIsStrictRequired) {
                    String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateExpired");
                    switch (aKeyType) {
                        case SIGNATURE:
                            requester.warning(message, Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(getClass(), "needActiveOrStartSignatureKey")));
                            break;
                        case KEY_AGREEMENT:
                            requester.warning(message, Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(getClass(), "needActiveOrStartKeyAgreementKey")));
                            break;
                    }
                }
                return false;
            } else { // ключ действующий
                generateNewKeyIfNeeded(aKeyType);
                // This is the only path that returns true: an active regular certificate that is
                // not expired, whether or not renewal took place.
                return true;
            }
        } else { // стартовый ключ
            // A temporary start certificate always goes to the start-key routine and returns
            // false.
            changeStartKeysRoutine(aKeyType);
            return false;
        }
    }

    /**
     * Возвращает признак того, что пароль контейнера был изменен
     *
     * @return true, если пароль контейнера был изменен
     */
    @Override
    public boolean isContainerPasswordChanged() {
        // False until generateNewKeyIfNeeded has run the password step. A password change made in
        // the start-key routine does not set it.
        return containerPasswordChanged.orElse(false);
    }

}
