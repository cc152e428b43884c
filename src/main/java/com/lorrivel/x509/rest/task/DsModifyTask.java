package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsModifyResult;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Клас DsModifyTask описує задачу на модифікацію вказаного підпису. В результаті виконання задачі для елементу результату можуть бути встановлені
 * такі стани:
 * <ul>
 * <li>ETaskResultStatus.FAILURE внаслідок помилки в процесі обробки вхідних даних</li>
 * <li>ETaskResultStatus.SUCCESS внаслідок успішного підвищення форматового рівня електронного підпису.</li>
 * </ul>
 * Алгоритм функціонування задачі:
 * <ul>
 * <li>завантаження специфічних даних за id завдання (payload)</li>
 * <li>завантаження даних електронного підпису</li>
 * <li>отримання криптографічного контексту</li>
 * <li>обробка вхідної структури електронного підпису</li>
 * <li>підвищення форматового рівня електронного підпису</li>
 * <li>заповнення відповідного елементу результату (за результатами перевірок кожного підпису)</li>
 * </ul>
 * 
 */
public class DsModifyTask extends DSVerifyTask
{
    /**
     * Клас, що описує результати модифікації підпису. Розширює результати перевірки підписів.
     * 
     */
    private static class DsModifyResult extends DSVerifyResult implements IDsModifyResult
    {
        /**
         * Попередній тип формату електронного підпису
         */
        private ECAdEsType previousSignatureFormat;

        /**
         * Поточний тип формату електронного підпису. Змінюється тільки тоді, коли маємо успішне підвищення форматного рівня підпису
         */
        private ECAdEsType currentSignatureFormat;

        /**
         * Тип початкового підпису
         */
        private ESignatureType previousSignatureType;

        /**
         * Тип поточного підпису. Змінюється тільки тоді, коли маємо успішне підвищення форматного рівня підпису
         */
        private ESignatureType currentSignatureType;

        /**
         * Конструктор
         * 
         * @param aSignatureType
         *            тип початкового підпису
         */
        DsModifyResult(ESignatureType aSignatureType)
        {
            // Until an upgrade succeeds, the current type and format equal the initial ones, so a
            // failed case reports no change.
            previousSignatureType = aSignatureType; // тип підпису
            currentSignatureType = previousSignatureType;
            previousSignatureFormat = ECAdEsType.UNDEFINED;
            currentSignatureFormat = ECAdEsType.UNDEFINED;
        }

        @Override
        void processSignerInfo(CCX509SignerInfo aSignerInfo, boolean forceVerifyTimestamps) throws CCX509CertificateLoadException,
                CCX509InvalidSignatureFormatException
        {
            // Timestamps are always verified here, whatever the caller passes, because
            // modification starts from a fully checked signature.
            super.processSignerInfo(aSignerInfo, true); // перевірка позначок часу виконується завжди

            // A library signature type with no matching ECAdEsType name maps to UNDEFINED instead
            // of failing.
            previousSignatureFormat = ECAdEsType.getEnumByString(aSignerInfo.getSigType().name()).orElse(ECAdEsType.UNDEFINED);
            currentSignatureFormat = previousSignatureFormat;
        }

        @Override
        public ECAdEsType getPreviousSignatureFormat()
        {
            return previousSignatureFormat;
        }

        @Override
        public ECAdEsType getCurrentSignatureFormat()
        {
            return currentSignatureFormat;
        }

        @Override
        public ESignatureType getPreviousSignatureType()
        {
            return previousSignatureType;
        }

        @Override
        public ESignatureType getCurrentSignatureType()
        {
            return currentSignatureType;
        }
    }

    /**
     * Список результатів модифікації цифрових підписів
     */
    private Collection<IDsModifyResult> modifyResults = new ArrayList<>();

    /**
     * Конструктор
     */
    public DsModifyTask()
    {
        super(ETaskType.ES_MODIFY);
    }

    @Override
    public void routine() throws Exception
    {
        checkValidity();

        // виконуємо попередній сброс результатів і привязуємо його з результатом задачі
        modifyResults.clear();
        // The same list is bound to the result before processing, so results gathered before an
        // exception are still visible.
        taskResult.setData(modifyResults);
        try
        {
            UploadDataOutputStream documentBytes = null;
            // Both data objects are acquired before the try's work and always released in the
            // finally below, even on early throws.
            Object payloadObject = ticketContext.getPayloadData().acquireData();
            Object signatureObject = ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();
            // Document bytes are optional at this point; a payload of any other type leaves them
            // null, which is only accepted for attached signatures.
            if (payloadObject instanceof PayloadDataContainer)
                documentBytes = ((PayloadDataContainer)payloadObject).getBinaryData();

            if (!(signatureObject instanceof UploadDataOutputStream))
            {// неприйнятно перевіряти те - не знаю що!
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noDsVerifyData");
                throw new UnsupportedOperationException(lMessage);
            }
            UploadDataOutputStream sDocumentBytes = (UploadDataOutputStream)signatureObject;
            Object baseInstance = cryptoContext.getBaseInstance();
            if (!(baseInstance instanceof CCX509Context))
            { // не знаю як з таким контекстом шось перевіряти !!!
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }

            CCX509Context cntx = (CCX509Context)baseInstance;
            // Only the first getValidByteNumber bytes of the buffer hold the signature; the rest
            // of the backing array is ignored.
            final SignedDocument sDocument = cntx.open_signed_document(new ByteArrayInputStream(sDocumentBytes.getByteBuffer(), 0, sDocumentBytes
                    .getValidByteNumber()));
            // визначаємо тип вхідного підпису
            ESignatureType currentSignatureType; // для випадку с прогоном підпису по всім підписантам - для всіх це однаково

            // Signature type is decided once for the whole document, because all signers share the
            // same content.
            if (sDocument.get_content_data() == null)
            {
                currentSignatureType = ESignatureType.DETACHED;
                // важливо: для відклеєного підпису дані мають бути прикріплені до задачі
                if (documentBytes == null)
                {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noDataForDsModifyTask");
                    throw new UnsupportedOperationException(lMessage);
                }
            }
            else
                currentSignatureType = ESignatureType.ATTACHED;

            // прогоняю підписи по всім підписантам
            int failureCaseCount = 0;
            // Кількість всіх кейсів
            int caseCount = 0;
            // Признак дійсності усіх підписів
            boolean signatureValidityTotal = true;
            for (Iterator<CCX509SignerInfo> it = sDocument.get_signers(); it.hasNext();)
            {
                CCX509SignerInfo signer = it.next();
                caseCount++;// плюсик у загальну копилку
                // виконуємо перевірку підпису і заповнюємо ресултат
                DsModifyTask.DsModifyResult ur = new DsModifyTask.DsModifyResult(currentSignatureType);
                try
                {
                    // This records the previous format before the upgrade below changes the
                    // signer's type.
                    ur.processSignerInfo(signer, true);
                    // подвійний конверт підпису дозволяється тільки для сумісності з NOKK
                    SignatureVerifyOptions.Builder svoBuilder = SignatureVerifyOptions.getBuilder();
                    // The double envelope is allowed only when the ticket asks for NOKK
                    // compatibility.
                    svoBuilder.setAllowDoubleEnvelopedSig(ticketContext.isNokkCompatible());

                    // проводимо збірку потрібних верифікаційних опцій
                    switch (ticketContext.getDataTsVerifyOption())
                    {
                        case IGNORE:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                        break;

                        case VERIFY_IF_PRESENT:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                        break;

                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                        break;
                    }

                    switch (ticketContext.getSignatureTsVerifyOption())
                    {
                        case IGNORE:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                        break;

                        case VERIFY_IF_PRESENT:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                        break;

                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                        break;
                    }

                    // For CAdES-X Long input, revocation checking is limited to the signer's
                    // certificate.
                    if (signer.getSigType().equals(SignedDocumentSigType.CAdES_X_Long))
                    {// для розширеного типу перевірку відклику обмежуємо сертифікатом підписанта
                        svoBuilder.setForSigType(SignedDocumentSigType.CAdES_X_Long).setLimitRevocationCheckToSignerOnly(true);
                    }

                    // CAdES-X Long is the target when the ticket names no format handled below.
                    SignedDocumentSigType upgradeToSignatureFormat = SignedDocumentSigType.CAdES_X_Long;
                    // визначаємо цільовий формат підпису
                    switch (ticketContext.getCAdESType())
                    {
                        case CADES_BES:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_BES;
                        break;

                        case CADES_C:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_C;
                        break;

                        case CADES_EPES:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_EPES;
                        break;

                        case CADES_T:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_T;
                        break;

                        case CADES_X_LONG:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_X_Long;
                        break;

                        case CADES_E_T:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_E_T;
                        break;
                    }

                    boolean signatureIsValid = false;
                    switch (currentSignatureType)
                    {
                        case ATTACHED:
                            // With attached content and no separate payload, the embedded data is
                            // used; if a payload is given it is passed explicitly.
                            if (documentBytes == null)
                                signatureIsValid = signer.verifyAndUpgradeSigToType(svoBuilder.build(), SignatureCreateOptions.Quirks
                                        .getAllIITQuirksEnabled(), upgradeToSignatureFormat);
                            else
                                signatureIsValid = signer.verifyAndUpgradeSigToType(svoBuilder.build(), SignatureCreateOptions.Quirks
                                        .getAllIITQuirksEnabled(), new ByteArrayInputStream(documentBytes.getByteBuffer(), 0, documentBytes
                                        .getValidByteNumber()), upgradeToSignatureFormat);
                        break;

                        case DETACHED:
                            signatureIsValid = signer.verifyAndUpgradeSigToType(svoBuilder.build(), SignatureCreateOptions.Quirks
                                    .getAllIITQuirksEnabled(), new ByteArrayInputStream(documentBytes.getByteBuffer(), 0, documentBytes
                                    .getValidByteNumber()), upgradeToSignatureFormat); // для відклеєного
                        break;
                    }
                    if (signatureIsValid)
                    {
                        ur.status = ETaskResultStatus.SUCCESS;
                        // The current format is read back from the signer after the upgrade, so it
                        // shows the format actually reached.
                        ur.currentSignatureFormat = ECAdEsType.getEnumByString(signer.getSigType().name()).orElse(ECAdEsType.UNDEFINED); // все
                                                                                                                                         // успешно
                                                                                                                                         // повышено
                        if (ticketContext.getSignatureType() == ESignatureType.ATTACHED && sDocument.get_content_data() == null)
                            sDocument.encapsulateContentData(documentBytes.toByteArray());

                        ur.currentSignatureType = ticketContext.getSignatureType();
                    }
                    else
                    {
                        // An invalid signature is a FAILURE but does not raise failureCaseCount;
                        // only exceptions count as technical failures.
                        ur.status = ETaskResultStatus.FAILURE;
                        ur.failureCause = "Вхідний цифровий підпис недійсний.";
                    }

                    ur.isValid = signatureIsValid;
                }
                catch (Exception e)
                { // при будь-якій помилці кейс вважається зафейленим
                    failureCaseCount++; // у нас же зафейлился кейс по кол-ву таких зафейленных
                    ur.status = ETaskResultStatus.FAILURE;
                    ur.failureCause = Util.getExceptionMessage(e);
                    LoggerHelper.getLogger().error(
                            LoggerMessage.builder(Util.getExceptionMessage(e)).ticketUuid(ticketContext.getId().toString()).build()
                                    .getFormattedMessage(), e);
                }
                finally
                {
                    // Every signer gets a result entry, whether it succeeded, was invalid or
                    // threw.
                    modifyResults.add(ur);
                }

                // One invalid or failed signer makes the whole task fail and suppresses the
                // modified output.
                signatureValidityTotal = signatureValidityTotal && ur.isValid;
            }

            // по результатам - выставим статус таска, если нет входных подписей - то будет нонсенс
            if (caseCount == 0)
            {// підписантів немає - завершуємо з помилкою
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "emptySignerList");
                throw new IllegalStateException(lMessage);
            }

            if (signatureValidityTotal)
            {// цифровой підпис проверился и ошибок не случилось - переживать не о чем.
                taskResult.setStatus(ETaskResultStatus.SUCCESS);
                // The content is detached only here, since every signer above is verified against it.
                if (ticketContext.getSignatureType() == ESignatureType.DETACHED && sDocument.get_content_data() != null)
                    sDocument.detachContentData();
                // запись выходных данных
                ticketContext.getServiceDataForTask(ETaskDataType.MODIFIED_SIGNATURE).setData(sDocument.get_encoded());
            }
            else
            {// цифровой подпис не прошел проверку возможно даже с технической ошибкой
                taskResult.setStatus(ETaskResultStatus.FAILURE);
                // сформируем описание техничеcкой ошибки для результата, если кейсы падали из-за ошибок а не из-за недействительности
                if (failureCaseCount > 0 && failureCaseCount == caseCount)
                {// все кейсы зафейлились на уровне техничеcких ошибок
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "allModifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));
                }
                else if (failureCaseCount > 0 && failureCaseCount < caseCount)
                { // часть кейсов зафейлилась на уровне технических ошибок
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "someModifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));
                }
            }

            taskResult.setData(modifyResults);
        }
        finally
        {
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).releaseData();
        }
    }
}
