package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.MessageDigestGenerator;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateOptions;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateProperties;
import com.lorrivel.ccx509.pades.PAdESSignatureFieldInfo;
import com.lorrivel.ccx509.pades.PAdESVerificationResult;
import com.lorrivel.ccx509.pades.PDFPageInfo;
import com.lorrivel.ccx509.pades.PDFSource;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import ply.bouncycastle.asn1.tsp.MessageImprint;

/**
 * Клас PAdESDocumentImpl, що представляє PDF документ типу PAdES.
 *
 */
public class PAdESDocumentImpl implements PAdESDocument {
    
    //Відключити інтенсивне використання VRI словників
    private static final boolean CREATE_VRI_IN_DSS = false;
    
    //PDF документ
    private PDDocument pdfDoc; 
    
    //Контекст
    private final CCX509Context ctx;
    
    //Флаг встановлення електронного підпису
    private boolean signatureCreated;
    
    //Флаг закриття документа
    private boolean closed;
    
    //Прочитаний PDF-документ
    private RandomAccessRead isPdf;
    
    //Джерело PDF-документа
    private final PDFSourceBase pdfSourceBase;

    //Список полей для електронних підписів
    private List<PAdESSignatureFieldInfoImpl> sigFieldInfoList = null;
    
    //Кешовані дані словника DSS
    private DSSData dss;

    /**
     * Допоміжний статичний блок ініціалізації.
     */
    static {
        //Перенаправлення логгера PDFBox
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.NoOpLog");
    }
    
    //Типи електронних підписів та позначок часу, які потрібно аналізувати
    static final Set<String> sigAndTimestampSubFilters;
    static {
        sigAndTimestampSubFilters = new HashSet<>();
        
        //Додаємо типи substite filter, які визначають підписи і позначки
        //часу. Електронні підписи повинні використовувати CADES, або
        //класичний PKCS#7
        sigAndTimestampSubFilters.add(COSName.ADBE_PKCS7_DETACHED.getName());
        sigAndTimestampSubFilters.add(
                PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName()
        );
        
        //Позначка часу може бути записана у форматі RFC 3161
        sigAndTimestampSubFilters.add(
            "ETSI.RFC3161"
        );
    }

    /**
     * Конструктор PAdESDocumentImpl.
     * 
     * Параметр посилається на потік PDF-документа, з якого необхідно здійснити
     * читання. При помилці читання потік закривається.
     * 
     * Після використання документ необхідно обов'язково закрити.
     * 
     * @param ctx контекст
     * @param pdfSource інформація відносно джерела PDF-документа
     * @throws IOException якщо не вдалося зчитати дані
     */
    public PAdESDocumentImpl(
            CCX509Context ctx, 
            PDFSource pdfSource) throws IOException {
        
        this.signatureCreated = false;
        this.closed = false;
        
        this.ctx = Objects.requireNonNull(ctx);
        
        // The cast ties this class to the library's own PDFSource implementation; any other
        // implementation throws ClassCastException before the stream is touched.
        pdfSourceBase = (PDFSourceBase)Objects.requireNonNull(pdfSource);
        
        this.isPdf = pdfSourceBase.getSource();
        this.dss = null;
        
        
        // The flag lets the finally block close the stream only on failure. On success the stream
        // stays open because pdfDoc reads from it and close() releases it later.
        boolean succeeded = false;
        try {
            // The source is parsed without a password. The false argument passed to parse() is
            // kept as written.
            PDFParser parser = new PDFParser(isPdf, null);
            this.pdfDoc = parser.parse(false);

            succeeded = true;
        }
        finally {
            if ( !succeeded ) {
                isPdf.close();
                isPdf = null;
            }
        }
    }

    /**
     * Метод вивільняє ресурси, закриває потоки та завантажені файли.
     *
     * @throws IOException при помилці передачі даних
     */
    @Override
    public void close() throws IOException {
        
        // Both resources are set to null once closed, so calling close() twice is harmless.
        if (null != isPdf) {
            isPdf.close();
            this.isPdf = null;
        }
            
        if (null != pdfDoc) {
            pdfDoc.close();
            this.pdfDoc = null;
        }

        this.closed = true;
    }
    
    /**
     * Перевірка статусу закритості.
     * 
     * @return повертає true, якщо документ закритий.
     */
    @Override
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Повертає словник DSS або допоміжні функції для роботи з ним.
     * 
     * Вміст словника є кешованим.
     * 
     * @return об'єкт доступу до елементів словника DSS
     */
    public DSSData getDSS() {
        // The DSS data is built lazily, once per document. Later changes, such as those made by
        // addValidationInfo, are not reflected in the cached copy.
        if (null == dss) {
            dss = new DSSData(pdfDoc);
        }
        return dss;
    }
    
    /**
     * Метод виконує встановлення електронного підпису на документ.
     *
     * @param sigOptions параметри створення електронного підпису PAdES
     * @param sigProps параметри створення об'єкта підпису
     * @param signedPdfStream потік для запису підписаного PDF
     * @throws CCX509SignatureException при помилці підпису документу
     * @throws IOException при помилці передачі даних
     * @throws IllegalStateException якщо документ підписа або доступ недопустимий
     * @throws CCX509NoActiveKeyException якщо немає контексту сертифіката
     */
    @Override
    public void sign(
            PAdESSignatureCreateOptions sigOptions, 
            PAdESSignatureCreateProperties sigProps,
            OutputStream signedPdfStream) throws 
                    CCX509SignatureException, 
                    IOException, 
                    IllegalStateException, 
                    CCX509NoActiveKeyException {
        
        assertNotClosed();
        
        // A document can carry only one new signature per opening, because sign() saves
        // incrementally and then closes the document.
        if ( signatureCreated ) {
            throw new IllegalStateException(
                    "Електронний підпис вже був доданий. Для "
                            + "додавання нового підписання потрібно повторно "
                            + "відкрити файл."
            );
        }
        
        String sigFieldName = sigProps.getSigFieldName();
        Rectangle2D visualSigRect = sigProps.getVisibleSigRect();
        BufferedImage visibleSig = sigProps.getVisibleSignature();
        
        CCX509Certificate activeCert = (CCX509Certificate) ctx.
                getActiveCertificateInfo(KeyType.SIGNATURE);
        
        if ( null == activeCert ) {
            throw new CCX509NoActiveKeyException(
                    "Відсутній діюючий ключ електронного підпису.");
        }

        String subjectName = X509NameUtils.getFirstRDNValue(
                activeCert.getSubjectX500Principal(),
                    "CN"
        );

        // A DocMDP permission level of 1 forbids any change to the document, so no signature can
        // be added.
        int accessPermissions = PAdESUtils.getMDPPermission(pdfDoc);
        if (accessPermissions == 1) {
            throw new IllegalStateException(
                "Зміни в документі не допускаються, оскільки це "
                        + "забороняє параметр DocMDP документа."
            );
        }

        PDSignature signature = null;
        PDRectangle rect = null;

        //Визначити, на якій сторінці розташовувати, за замовчуванням - остання
        int pageNum = sigProps.getPageNum();
        // A page number that is zero, negative or past the end falls back to the last page. For
        // example, with 5 pages and a request for page 9, page 5 is used.
        if ( pageNum < 1 || pageNum > pdfDoc.getNumberOfPages() ) {
            pageNum = pdfDoc.getNumberOfPages();
        }
        
        

        // якщо підпис створюється за допомогою існуючого поля для підпису
        PDAcroForm acroForm = pdfDoc.getDocumentCatalog().getAcroForm(null);
        // An existing field is used only when the document has an AcroForm and a field name was
        // given. Otherwise a new, unbound signature is created.
        if (acroForm != null && null != sigFieldName) {
            signature = findExistingSignature(acroForm, sigFieldName);
            if (signature == null) {
                throw new CCX509SignatureException(String.format(
                        "Не знайдено вказане поле для електронного підпису: %s.",
                        sigFieldName
                ));
            } else {
                // Takes the rectangle from the field's first widget, so rect is set and the
                // visible-rectangle calculation below is skipped.
                rect = acroForm.getField(sigFieldName).
                        getWidgets().get(0).getRectangle();
            }
        }
        // якщо підпис відсутній, створюємо порожній підпис
        if (signature == null) {
            signature = new PDSignature();
        }

        // якщо видимий підпис потрібно створити
        if (rect == null && visibleSig != null) {
            // A visible image needs a rectangle, unless one was already taken from an existing
            // field.
            if (null == visualSigRect) {
                throw new NullPointerException( "При використанні видимого підпису "
                        + "мають бути вказані його координати.");
            }
            
            rect = new PDRectangle();
            rect.setLowerLeftX((float) visualSigRect.getX());

            // visualSigRect is read as having its y at the top edge. For example, with y=700 and
            // height=50, the rectangle spans 650 to 700.
            rect.setLowerLeftY((float) visualSigRect.getY() - 
                    (float) visualSigRect.getHeight());

            rect.setUpperRightX((float) visualSigRect.getX() +
                    (float) visualSigRect.getWidth());

            rect.setUpperRightY((float) visualSigRect.getY());
        }

        // прапорець NeedAppearances
        if (acroForm != null && acroForm.getNeedAppearances()) {
            // Якщо полів у формі немає, прапорець видаляється
            if (acroForm.getFields().isEmpty()) {
                // With no fields, the NeedAppearances flag can be removed without harm. When
                // fields are present it is left as it is, because removing it would change how
                // they are rendered.
                acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
            } 
            else {
                DebugHelper.warn("/NeedAppearances is set, signature "
                        + "may be ignored by Adobe Reader");
            }
        }

        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        signature.setSignDate(Calendar.getInstance());

        // Видимий підпис
        PDVisibleSigProperties visibleSignatureProperties = null;
        
        if (null != visibleSig) {
            PDVisibleSignDesigner visibleSignDesigner = new PDVisibleSignDesigner(
                        pdfDoc, visibleSig, pageNum
            );
            
            visibleSignatureProperties = new PDVisibleSigProperties();

            float xAxis = rect.getLowerLeftX();
            // The designer measures y from the top of the page's media box, so the top edge of
            // rect is converted using the page height the designer took from it.
            float yAxis = visibleSignDesigner.getPageHeight() - rect.getUpperRightY();

            visibleSignDesigner
                    .xAxis(xAxis)
                    .yAxis(yAxis)
                    .height(rect.getHeight())
                    .width(rect.getWidth())
                    .adjustForRotation();

            visibleSignatureProperties
                    .preferredSize(0)               // used to override autocalculated size
                    .page(pageNum)
                    .visualSignEnabled(true)
                    .setPdVisibleSignature(visibleSignDesigner);

            visibleSignatureProperties.buildSignature();
        }

        if ( null != sigProps.getReason() && !sigProps.getReason().isEmpty() ) {
            signature.setReason(sigProps.getReason());
        }
        
        if ( null != subjectName && !subjectName.isEmpty() ) {
            signature.setName(subjectName);
        }
        
        PAdESSigner signer = PAdESSigner.createSigner(ctx, sigOptions);

        // This many bytes are reserved for the signature contents placeholder. A CMS structure
        // larger than this, for example one with long certificate chains, cannot fit in it.
        int preferredSigSize = 18944;
        SignatureOptions signatureOptions = new SignatureOptions();
        signatureOptions.setPreferredSignatureSize(preferredSigSize);
        
        try {
            // register signature dictionary and sign interface
            if ( null != visibleSignatureProperties ) {
                signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
                // PDFBox pages are zero-based, while the visible-signature properties use page
                // numbers starting at one.
                signatureOptions.setPage(visibleSignatureProperties.getPage() - 1);
            }
            
            pdfDoc.addSignature(signature, signer, signatureOptions);
        }
        catch( Exception e ) {
            throw new CCX509SignatureException(
                    "Помилка створення електронного підпису: " +
                    e.getLocalizedMessage(), e);
        }
        
        // The document is saved incrementally so that the original bytes, and any existing
        // signatures, stay unchanged.
        pdfDoc.saveIncremental(signedPdfStream);
        
        signatureCreated = true;

        // The document is closed after signing, so any later call on this object throws
        // IllegalStateException.
        this.close();
    }
    
    /**
     * Створення електронного підпису у вигляді позначки часу.
     * 
     * @param tsReqOptions параметри збереження позначки часу
     * @param signedPdfStream бінарний вивідний потік PDF-документа
     * @throws CCX509TimeStampException при помилці збереження позначки часу
     * @throws IOException помилка зчитування або запису у потік, помилка
     *      обчислення геша даних
     * @throws IllegalStateException помилка доступу до документа
     * @throws CCX509NoActiveKeyException відсутній контекст із встановленим
     *      для підпису ключем сертифіката
     */
    @Override
    public void timestampDocument(
            TimestampRequestOptions tsReqOptions,
            OutputStream signedPdfStream
    ) throws IOException, IllegalStateException, CCX509NoActiveKeyException, CCX509TimeStampException {
        assertNotClosed();
        
        int accessPermissions = PAdESUtils.getMDPPermission(pdfDoc);
        if (accessPermissions == 1) {
            throw new IllegalStateException(
                "Зміни в документі не допускаються, оскільки це "
                        + "забороняє параметр DocMDP документа."
            );
        }
        
        PDSignature signature = new PDSignature();
        // The DocTimeStamp type together with the ETSI.RFC3161 subfilter marks this as a document
        // timestamp rather than a signature.
        signature.setType(COSName.DOC_TIME_STAMP);
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
        
        PAdESSigner signer = PAdESSigner.createTimestamper(ctx, tsReqOptions);
        
        // This uses the same placeholder size as sign(), so a timestamp token larger than 18944
        // bytes would not fit.
        int preferredSigSize = 18944;
        SignatureOptions signatureOptions = new SignatureOptions();
        signatureOptions.setPreferredSignatureSize(preferredSigSize);
        
        try {
            pdfDoc.addSignature(signature, signer, signatureOptions);
        }
        catch( Exception e ) {
            throw new CCX509TimeStampException(
                    "Помилка створення позначки часу: " +
                    e.getLocalizedMessage(), e);
        }
        
        pdfDoc.saveIncremental(signedPdfStream);
        
        signatureCreated = true;

        this.close();
    }

    /**
     * Метод знаходить поле для підпису в документі.
     * 
     * @param acroForm AcroForm PDF-документа
     * @param sigFieldName ім'я поля для електронного підпису
     * @return поле для електронного підпису або null, якщо вказане поле
     *      відсутнє в PDF-документі
     * @throws IllegalStateException якщо поле вже містить електронний підпис
     */
    private PDSignature findExistingSignature(
            PDAcroForm acroForm, 
            String sigFieldName) throws IllegalStateException {
        
        PDSignatureField signatureField;
        PDSignature signature = null;

        if (acroForm != null) {
            // A field with this name that is not a signature field causes a ClassCastException
            // here.
            signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
            if (signatureField != null) {
                signature = signatureField.getSignature();
                if (signature != null) {
                    throw new IllegalStateException(
                            String.format(
                                    "Поле підпису '%s' вже містить електронний підпис.", 
                                    sigFieldName
                            )
                    );
                }
                // The new dictionary is attached to the field's /V entry, so addSignature fills in
                // this existing field instead of creating a new one.
                signature = new PDSignature();
                // Новий підпис прив'язується до існуючого поля
                signatureField.getCOSObject().setItem(COSName.V, signature);
            }
        }
        return signature;
    }

    /**
     * Перевірка статусу закриття документа.
     * 
     * Метод генерує виключення IllegalStateException, якщо
     * документ закрито.
     */
    private void assertNotClosed() {
        if ( this.isClosed() ) {
            throw new IllegalStateException(
                    "Операція неможлива тому що документ було закрито."
            );
        }
    }

    /**
     * Метод повертає кількість сторінок у PDF документі.
     *
     * @return кількість сторінок
     */
    @Override
    public int getNumberOfPages() {
        assertNotClosed();
        
        return pdfDoc.getNumberOfPages();
    }

    /**
     * Метод повертає інформацію для сторінки по її номеру. Нумерація сторінок
     * (для параметра pageNo) починається з одиниці.
     *
     * @param pageNo номер сторінки
     * @return об'єкт інформації для сторінки
     * @throws IllegalArgumentException якщо вказаний недопустимий номер
     */
    @Override
    public PDFPageInfo getPageInfo(int pageNo) throws IllegalArgumentException {
        assertNotClosed();
        
        if ( pageNo < 1 || pageNo > getNumberOfPages() ) {
            throw new IllegalArgumentException(
                String.format("Неприпустимий номер сторінки: %s.", pageNo)
            );
        }
        PDPage pdPage = pdfDoc.getPage(pageNo - 1);
        return new PDFPageInfoImpl(pdPage);
    }

    /**
     * Метод створює порожнє поле для встановлення електронного підпису. Якщо 
     * поле з вказаним ідентифікатором вже існує, метод генерує помилку.
     * 
     * @param sigProps параметри створення поля електронного підпису
     * @throws CCX509SignatureException при помилці створення форми
     * @throws IllegalArgumentException якщо вказане недопустиме
     *      ім'я поля електронного підпису
     */
    @Override
    public void createEmptySignatureForm(
            PAdESSignatureCreateProperties sigProps
    ) throws CCX509SignatureException, IllegalArgumentException {
        assertNotClosed();
        
        int pageNum = (sigProps.getPageNum() >= 1 
                && sigProps.getPageNum() <= pdfDoc.getNumberOfPages()) ? 
                sigProps.getPageNum() :  pdfDoc.getNumberOfPages();
        
        // The name is trimmed before the lookup, so names that differ only in surrounding spaces
        // count as the same field.
        String sigFieldName = Objects.requireNonNull(sigProps.getSigFieldName()).trim();
        
        PDPage page = this.pdfDoc.getPage(pageNum - 1);
        
        //Об'єкт підпису
        PDAcroForm acroForm = pdfDoc.getDocumentCatalog().getAcroForm(null);
        
        //Якщо не існує AcroForms для документу, створити
        if ( null == acroForm ) {
            //Створюємо
            acroForm = new PDAcroForm(pdfDoc);
            
            //Встановлюємо
            this.pdfDoc.getDocumentCatalog().setAcroForm(acroForm);
            
            //Рядок вигляду за замовчуванням
            String defaultAppearanceString = "/Helv 0 Tf 0 g"; 
            
            acroForm.setDefaultAppearance(defaultAppearanceString);
        }
        else {
            PDField sigField = acroForm.getField(sigFieldName);
            
            if ( null != sigField ) {
                throw new IllegalArgumentException(
                        String.format("Поле вже існує: '%s'.", sigFieldName)
                );
            }
        }

        //Файл вже загружений PDDocument документ, створюємо лише поле з
        //цифровим підписом
        PDSignatureField signatureField = new PDSignatureField(acroForm);
        
        signatureField.setPartialName(sigFieldName);
        PDAnnotationWidget widget = signatureField.getWidgets().get(0);
        
        // Unlike sign(), nothing checks for null here, so a missing rectangle throws
        // NullPointerException.
        Rectangle2D visualSigRect = sigProps.getVisibleSigRect();
        
        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX((float) visualSigRect.getX());

        rect.setLowerLeftY((float) visualSigRect.getY() - 
                (float) visualSigRect.getHeight());

        rect.setUpperRightX((float) visualSigRect.getX() +
                (float) visualSigRect.getWidth());

        rect.setUpperRightY((float) visualSigRect.getY());
        
        widget.setRectangle(rect);

        // сторінка анотації
        widget.setPage(page);

        // друк анотації
        widget.setPrinted(true);

        // Додати анотацію на сторінку
        try {
            page.getAnnotations().add(widget);
        }
        catch ( IOException e ) {
            throw new CCX509SignatureException(
                    "Помилка створення форми електронного підпису: " +
                    e.getLocalizedMessage(), e);
        }

        // додавати поле для підпису анотації до AcroForms
        acroForm.getFields().add(signatureField);

        //Скасувати кешований список
        this.sigFieldInfoList = null;
    }

    /**
     * Повертає інформацію про існуючі поля для електронного підпису.
     *
     * @return список інформації по полях електронного підпису
     */
    @Override
    public List<? extends PAdESSignatureFieldInfoImpl> getSignatureFields() {
        assertNotClosed();
        
        //Повернути кешоване значення
        if ( null != this.sigFieldInfoList ) {
            // The cached path returns the list itself, while the first call returns an
            // unmodifiable view of it.
            return this.sigFieldInfoList;
        }

        ArrayList<PAdESSignatureFieldInfoImpl> list = new ArrayList<>();
        
        PDAcroForm acroForm = pdfDoc.getDocumentCatalog().getAcroForm(null);
        
        if ( null != acroForm ) {
            for (PDField field : acroForm.getFieldTree()) {
                if (field instanceof PDSignatureField) {
                    PDSignatureField sigField = (PDSignatureField)field;

                    PAdESSignatureFieldInfoImpl sigFieldInfo = 
                            new PAdESSignatureFieldInfoImpl(this, sigField);

                    list.add(sigFieldInfo);
                }
            }
        }
        this.sigFieldInfoList = list;
        
        return Collections.unmodifiableList( list );
    }

    /**
     * Повертає контекс.
     * 
     * @return параметри збережений в момент відкриття документу
     */
    CCX509Context getCtx() {
        return this.ctx;
    }

    /**
     * Метод повертає інформацію для поля електронного підпису по його імені.
     *
     * @param sigFieldName ідентифікатор (частковий ідентифікатор) поля для
     * електронного підпису
     * @return інформація про поле для електронного підпису
     */
    @Override
    public PAdESSignatureFieldInfo getSignatureFieldInfo(String sigFieldName) {
        assertNotClosed();
        
        PDAcroForm acroForm = pdfDoc.getDocumentCatalog().getAcroForm(null);

        if (null != acroForm) {
            for (PDField field : acroForm.getFieldTree()) {
                if (field instanceof PDSignatureField) {
                    PDSignatureField sigField = (PDSignatureField)field;
                    // The match is made on the partial name, ignoring case, and the first match
                    // wins. A null sigFieldName never matches, and a field without a partial name
                    // throws NullPointerException.
                    if ( sigField.getPartialName().equalsIgnoreCase(sigFieldName) ) {
                        PAdESSignatureFieldInfo sigFieldInfo = 
                                new PAdESSignatureFieldInfoImpl(this, sigField);

                        return sigFieldInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Доповнення документу підписами для перевірки.
     * 
     * Метод знаходить всі підписи документу і позначки часу та додає
     * сертифікати і відповіді OCSP у словник DSS документа.
     * 
     * @throws CCX509InvalidSignatureFormatException при помилці структури
     *      підпису або позначки часу
     * @throws CCX509CertificateLoadException при помилці завантаження
     *      сертифікатів
     * @throws CCX509CertificateNotValidException при невідповідності даних
     *      сертифіката
     * @throws CCX509TimeStampException помилка структури або значень параметрів
     *      позначки часу
     * @throws CCX509OCSPException помилка структури або значень параметрів
     *      OCSP запита або відповіді
     * @throws IllegalArgumentException невідповідність типу операції з
     *      ключовим контекстом
     * @throws CCX509UnsupportedAlgorithmException помилка структури даних або
     *      непідтримуваний алгоритм
     * @throws CCX509InvalidSignatureException недійсний електронний підпис
     * @throws CCX509SignatureException помилка перевірки електронного підпису
     * @throws CCX509ActionNotAllowedException неможливо виконати через
     *      обмеження документа
     */
    @Override
    public void addValidationInfo() throws 
        CCX509InvalidSignatureFormatException, 
        CCX509CertificateLoadException,
        CCX509CertificateNotValidException,
        CCX509TimeStampException,
        CCX509OCSPException,
        IllegalArgumentException, 
        CCX509UnsupportedAlgorithmException, 
        CCX509SignatureException,
        CCX509ActionNotAllowedException,
        CCX509InvalidSignatureException {
        
        assertNotClosed();
        
        List<PDSignature> pdsigList = pdfDoc.getSignatureDictionaries();
        
        //Зібрана інформація про перевіки та дані (сертифікати ЦС тощо)
        ArrayList<SignatureCollectedValidationInfo> valInfoList = 
                new ArrayList<>();
        
        
        //Збір інформації для перевірки електронних підписів
        for (PDSignature pdsig : pdsigList) {
            String subFilter = pdsig.getSubFilter();
            
            // Only signatures and timestamps that use a subfilter from the fixed set are
            // processed; any other subfilter is skipped without error.
            if ( !sigAndTimestampSubFilters.contains(subFilter) ) {
                continue;
            }
            
            byte[] sigBytes = pdsig.getContents();
            
            //Обчислення геша електронного підпису
            byte[] sigBytesDigest;
            try {
                // SHA-1 of the raw /Contents bytes, which include the zero padding of the
                // placeholder. It serves as the VRI key when VRI entries are written.
                sigBytesDigest = 
                        MessageDigest.getInstance("SHA1")
                                .digest(sigBytes)
                ;
            } catch (NoSuchAlgorithmException ex) {
                throw new CCX509UnsupportedAlgorithmException(
                    String.format(
                        "Помилка гешування електронного підпису: %s", 
                        ex.getLocalizedMessage()
                    ), 
                    ex
                );
            }
            
            //Перетворення для перевірки даних
            SignedDocumentImpl sdoc = SignedDocumentImpl.open(
                    ctx.getX509Mgr(),
                    sigBytes);
            
            //Виконати збір інформації
            SignatureCollectedValidationInfo valInfo = 
                    SignatureValidationInfoCollector.collect(sdoc, false);
            
            valInfo.setSigDigest(sigBytesDigest);
            
            //Зберегти проміжні дані
            valInfoList.add(valInfo);
        }
        
        // With no signature or timestamp to process, the document is left untouched, and no DSS or
        // extensions are added.
        if ( valInfoList.isEmpty() ) {
            return;
        }
        
        //Оновити дані перевірки
        try {
            updateValidationStructures(valInfoList);
        } 
        catch (IOException ex) {
            throw new CCX509SignatureException(
                String.format(
                    "Помилка додавання інформації для перевірки електронного "
                        + "підпису: %s",
                    ex.getLocalizedMessage()
                ),
                ex
            );
        }

    }

    /**
     * Оновлення даних перевірки підпису у словнику DSS.
     * 
     * @param valInfoList список зібраних даних перевірки
     * @throws IOException помилка при оновленні даних
     * @throws CCX509ActionNotAllowedException неможлива дія у документі
     */
    private void updateValidationStructures(
            Collection<SignatureCollectedValidationInfo> valInfoList)
            throws IOException, CCX509ActionNotAllowedException {

        //Використання словників VRI (вимкнено)
        boolean useVRI = false;

        //Каталог/основний словник
        PDDocumentCatalog docCatalog = pdfDoc.getDocumentCatalog();
        COSDictionary catalog = docCatalog.getCOSObject();
        // The catalog is marked as changed so that incremental saving writes it again along with
        // the new DSS.
        catalog.setNeedToBeUpdated(true);
        
        //Отримати або створити словник DSS в каталозі
        COSDictionary dss = getOrCreateDictionaryEntry(
                COSDictionary.class, catalog, "DSS", false);
        dss.setName(COSName.TYPE, COSName.DSS.getName());
        
        //Додати розширення
        addExtensions(docCatalog);
        
        //Отримати або створити масив сертифікатів
        COSArray certs = getOrCreateDictionaryEntry(
                COSArray.class, dss, "Certs");

        //Отримати або створити масив OCSP
        COSArray ocsps = getOrCreateDictionaryEntry(
                COSArray.class, dss, "OCSPs");
        
        //Кешуємо потоки сертифікатів і OCSP відповідей, щоб не перечитувати
        //їх повторно.
        
        //Прочитати всі сертифікати і OCSP-відповіді
        Map<CCX509Certificate,COSStream> allCertsMap =
                PDFUtils.readCertsFromArray(certs);
        
        // These maps prevent duplicates. A certificate already present in /Certs, found through
        // equals and hashCode, is not written a second time.
        Map<CCX509OCSPResponse, COSStream> allOcspRespMap = 
                PDFUtils.readOcspsFromArray(ocsps);

        //Оновити всі сертифікати і OCSP
        for (SignatureCollectedValidationInfo valInfo : valInfoList) {
            
            //Сертифікати, що використовуються у підписі
            Set<? extends CCX509Certificate> sigCerts = 
                    valInfo.getCertList();
            
            for (CCX509Certificate cert : sigCerts) {
                // Only certificates not yet in the DSS are added, whether they came from earlier
                // signatures or from earlier runs.
                if ( !allCertsMap.containsKey(cert) ) {
                    //Записати у потік, поставити в DSS
                    COSStream certStream = writeDataToStream(cert.getDEREncoded());
                    
                    //Кешуємо, додаємо у DSS
                    allCertsMap.put(cert, certStream);
                    certs.add(certStream);
                }
            }
            
            //При перевірці використовувались сертифікати
            Map<? extends CCX509Certificate, CCX509CertificateStatus> certStatusMap = 
                    valInfo.getCertStatuses();
            
            for (CCX509CertificateStatus certStatus : certStatusMap.values() ) {
                BasicOcspResponse ocspResp = certStatus.getOcspResponse();
                
                if ( null != ocspResp ) {
                    //Сертифікати для перевірки, якщо не були використані
                    //під час побудови шляху сертифікації
                    Collection<? extends CCX509Certificate> ocspRespCerts = 
                            certStatus.getRevCheckCertificates();
                    
                    for (CCX509Certificate cert : ocspRespCerts) {
                        if ( !allCertsMap.containsKey(cert) ) {
                            //Записати у потік, поставити в DSS
                            COSStream certStream = writeDataToStream(cert.getDEREncoded());

                            //Кешуємо, додаємо у DSS
                            allCertsMap.put(cert, certStream);
                            certs.add(certStream);
                        }
                    }
                }
            }
            
            //Список усіх OCSP відповідей з інформацією про поточний статус
            for (CCX509CertificateStatus certStatus : certStatusMap.values() ) {
                BasicOcspResponse basicResp = certStatus.getOcspResponse();

                if ( null != basicResp ) {
                    try {
                        CCX509OCSPResponse ocspResp = 
                                CCX509OCSPResponse.getInstance(basicResp);

                        COSStream ocspRespStream = 
                                writeDataToStream(ocspResp.getDEREncoded());

                        // Unlike certificates, every OCSP response is appended without checking
                        // the map first, so the same response can appear in /OCSPs more than once.
                        ocsps.add(ocspRespStream);

                        //Кешуємо
                        allOcspRespMap.put(ocspResp, ocspRespStream);
                    }   
                    catch (Exception ex) {
                        // A response that cannot be converted is logged and skipped; the remaining
                        // statuses and signatures are still processed.
                        DebugHelper.error(
                            "Error processing OCSP response: " +
                                    ex.getLocalizedMessage());

                        DebugHelper.error(ex);
                    }
                }
            }
        }
    }

    /**
     * Оновлення або створення параметра VRI.
     * 
     * @param dss словник DSS
     * @param valInfoList зібрана поточна інформація про перевірку
     * @param allCertsMap існуючі сертифікати
     * @param allOcspRespMap існуючі відповіді OCSP
     * @throws IOException помилка збереження даних
     */
    private void updateVRI(
        //Словник DSS
        COSDictionary dss,
        
        //Зібрана інформація про перевірку
        Collection<SignatureCollectedValidationInfo> valInfoList,
        
        //Усі сертифікати, що вже знаходяться у DSS
        Map<CCX509Certificate, COSStream> allCertsMap, 
        
        //Всі відповіді OCSP, які вже знаходяться у DSS
        Map<CCX509OCSPResponse, COSStream> allOcspRespMap) 
            throws IOException {
        
        //Словник VRI у DSS
        COSDictionary vriBase = 
                dss.getCOSDictionary(COSName.VRI);
        
        if ( null == vriBase ) {
            //Створити
            vriBase = new COSDictionary();
            // The VRI container is indirect. Each entry placed in it below is direct.
            vriBase.setName(COSName.TYPE, COSName.VRI.getName());
            vriBase.setDirect(false);
            vriBase.setNeedToBeUpdated(true);
            dss.setItem(COSName.VRI, vriBase);
        }
        
        
        for (SignatureCollectedValidationInfo valInfo : valInfoList) {
            //Геш від електронного підпису. Форматуємо у стандартний для PDF
            //текст у верхньому регістрі
            
            //Хеш обрахований для електронного підпису
            byte[] sigDigest = valInfo.getSigDigest();
            // The key is the upper-case hex of the SHA-1 over the signature contents, taken from
            // setSigDigest in addValidationInfo.
            String vriEntryKey = DSTUUtils.toHex(sigDigest).toUpperCase();
            
            //Новий VRI
            COSDictionary vri = new COSDictionary();
            vri.setName(COSName.TYPE, COSName.VRI.getName());
            vri.setDirect(true);
            vri.setNeedToBeUpdated(true);
            
            //Масив сертифікатів
            COSArray vriCert = new COSArray();
            
            //Список сертифікатів для перевірки електронного підпису
            Collection<? extends CCX509Certificate> sigCertList = 
                    valInfo.getCertList();
            
            //Список статусів сертифікатів
            Map<? extends CCX509Certificate,CCX509CertificateStatus> certStatusMap = 
                    valInfo.getCertStatuses();
            
            //Вже додані сертифікати
            Set<CCX509Certificate> addedCerts = new HashSet<>();
            
            for (CCX509Certificate cert : sigCertList) {
                //Знайти потік для сертифіката
                COSStream certStream = allCertsMap.get(cert);
                
                if ( null == certStream ) {
                    //Повідомити у режимі налагодження
                    if ( DebugHelper.debugging() ) {
                        DebugHelper.error(
                            "updateVRI: stream not found for cert: " + 
                                    cert);
                    }
                    
                    //Записати і додати потік
                    certStream = writeDataToStream(cert.getDEREncoded());
                }
                
                //Додаємо потік
                vriCert.add(certStream);
                addedCerts.add(cert);
            }
            
            //Запис OCSP відповідей
            COSArray vriOcsp = null;
            
            if ( !certStatusMap.isEmpty() ) {
                // When there are statuses but none produce a stream, the empty array is dropped at
                // the check further down.
                vriOcsp = new COSArray();
            }
            
            for (CCX509CertificateStatus certStatus : certStatusMap.values()) {
                BasicOcspResponse basicResp = certStatus.getOcspResponse();
                
                try {
                    CCX509OCSPResponse ocspResp = 
                            CCX509OCSPResponse.getInstance(basicResp);

                    //Знайти потік для OCSP відповіді, цікавить об'єкт а не BasicResp
                    COSStream ocspRespStream = allOcspRespMap.get(ocspResp);

                    if ( null == ocspRespStream ) {
                        //Повідомити у режимі налагодження
                        if ( DebugHelper.debugging() ) {
                            DebugHelper.error(
                                "updateVRI: stream not found for BasicOcspResponse: " + 
                                        ocspResp);
                        }

                        //Записати і додати потік
                        ocspRespStream = writeDataToStream(ocspResp.getDEREncoded());
                        
                        //Кешуємо
                        allOcspRespMap.put(ocspResp, ocspRespStream);
                    }

                    // A null basic response most likely throws inside getInstance, and the catch
                    // then skips that status.
                    vriOcsp.add(ocspRespStream);


                    //Сертифікати для перевірки, якщо не були використані
                    //під час побудови шляху сертифікації
                    Collection<? extends CCX509Certificate> ocspRespCerts = 
                            certStatus.getRevCheckCertificates();

                    for (CCX509Certificate cert : ocspRespCerts) {
                        //Уже дописано?
                        if ( !addedCerts.contains(cert) ) {
                            //Знайти потік для сертифіката
                            COSStream certStream = allCertsMap.get(cert);

                            if ( null == certStream ) {
                                //Повідомити у режимі налагодження
                                if ( DebugHelper.debugging() ) {
                                    DebugHelper.error(
                                        "updateVRI: stream not found for OCSP cert: " + 
                                                cert);
                                }

                                //Записати і додати потік
                                certStream = writeDataToStream(cert.getDEREncoded());
                            }

                            vriCert.add(certStream);

                            addedCerts.add(cert);
                        }
                    }
                }
                catch (Exception ex) {
                    DebugHelper.error(
                        "Error processing OCSP response: " +
                                ex.getLocalizedMessage());

                    DebugHelper.error(ex);
                }
            }
            
            //Сертифікати
            vri.setItem(COSName.CERT, vriCert);
            
            //Відповіді OCSP
            if ( null != vriOcsp && vriOcsp.size() > 0 ) {
                vri.setItem(COSName.OCSP, vriOcsp);
            }
            
            //Час дії
            Calendar now = Calendar.getInstance();
            // TU records the time at which this VRI entry was created.
            vri.setDate(COSName.TU, now);
            
            //Запиши у VRI
            vriBase.setItem(COSName.getPDFName(vriEntryKey), vri);
        }
    }

    /**
     * Отримати елемент словника або створити, якщо його нема.
     * 
     * @param <T> клас елементів словника
     * @param clazz клас елемента словника, який потрібно отримати або створити
     * @param parent попередній словник, для якого виконується пошук елемента
     * @param name назва ключа елемента
     * @throws IOException якщо елемент відсутній або його не вдалось
     * створити
     */
    private static <T extends COSBase & COSUpdateInfo> T getOrCreateDictionaryEntry(
            Class<T> clazz,
            COSDictionary parent,
            String name) throws IOException {
        return getOrCreateDictionaryEntry(clazz, parent, name, false);
    }
    
    /**
     * Отримати елемент словника або створити, якщо його нема.
     * @param <T> клас елементів словника
     * @param clazz клас елемента словника, який потрібно отримати або створити
     * @param parent попередній словник, для якого виконується пошук елемента
     * @param name назва ключа елемента
     * @param direct вказує, чи створений елемент буде безпосереднім у
     *      словнику чи доступним через посилання на об'єкт
     * @throws IOException якщо елемент відсутній або його не вдалось
     * створити
     */
    private static <T extends COSBase & COSUpdateInfo> T getOrCreateDictionaryEntry(
            Class<T> clazz,
            COSDictionary parent,
            String name, 
            boolean direct
    ) throws IOException {
        COSBase element = parent.getDictionaryObject(name);
        T result;
        
        // An existing entry of the expected type is reused and marked for update. An entry of
        // another type is an error and is never replaced.
        if (element != null && clazz.isInstance(element)) {
            result = clazz.cast(element);
            result.setNeedToBeUpdated(true);
        }
        else if (element != null)
        {
            throw new IOException("Element " + name + " from dictionary is not of type " + clazz.getCanonicalName());
        }
        else {
            try {
                // Needs a public no-argument constructor, which COSArray and COSDictionary both
                // provide.
                result = clazz.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | SecurityException e) {
                throw new IOException("Failed to create new instance of " +
                                clazz.getCanonicalName(), e);
            }
            result.setDirect(direct);
            parent.setItem(COSName.getPDFName(name), result);
        }
        return result;
    }

    /**
     * Метод повертає потік із записаними даними.
     * 
     * @param data дані для збереження
     * @return потік із збереженими даними
     * @throws IOException помилка збереження даних або помилка доступу
     * до документа
     */
    private COSStream writeDataToStream(byte[] data) throws IOException {
	//Потік
        COSStream stream = pdfDoc.getDocument().createCOSStream();
        
	// The stream is Flate-compressed, so /Certs and /OCSPs hold compressed DER data.
	try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(data);
        }
        
        return stream;
    }

    /**
     * Вставити ADBE і ESIC розширення.
     * 
     * @param catalog каталог для модифікації
     */
    private void addExtensions(PDDocumentCatalog catalog) {
        // записати розширення в кореневий каталог
        COSDictionary dssExtensions = 
                catalog.getCOSObject()
                    .getCOSDictionary(COSName.EXTENSIONS);
        
        if ( null == dssExtensions ) {
            //Додаємо
            dssExtensions = new COSDictionary();
            dssExtensions.setDirect(true);
            catalog.getCOSObject()
                    .setItem(COSName.EXTENSIONS, dssExtensions);
        }
        
        //ADBE
        float baseVersionValue;
        int extensionLevel;
        
        COSDictionary adbeExtension =            
                dssExtensions.getCOSDictionary(COSName.ADBE);
        
        if ( null == adbeExtension ) {
            //Додаємо 
            adbeExtension = new COSDictionary();
            adbeExtension.setDirect(true);
            dssExtensions.setItem(COSName.ADBE, adbeExtension);
        }
        
        //BaseVersion
        String baseVersion = 
                adbeExtension.getNameAsString(COSName.BASE_VERSION);
        
        baseVersionValue = 0f;
        
        if ( null != baseVersion ) {
            //BaseVersion потрібно бути 1.7 чи більше
            try {
                // A BaseVersion that cannot be parsed counts as 0, so it is overwritten with 1.7.
                baseVersionValue = Float.parseFloat(baseVersion);
            }
            catch( Exception ex ) {
                //Ігноруємо...
            }
        }
        
        // Only raised, never lowered; a higher BaseVersion is left as it is.
        if ( baseVersionValue < 1.7f ) {
            //Треба встановити 1.7
            adbeExtension.setName(COSName.BASE_VERSION, "1.7");
        }
        
        //Extension level має бути 8 або більше
        extensionLevel = adbeExtension.getInt(COSName.EXTENSION_LEVEL);
        // A missing key is read by getInt as -1, which is below 8, so the level is then set.
        if ( extensionLevel < 8 ) {
            //Встановити
            adbeExtension.setInt(COSName.EXTENSION_LEVEL, 8);
        }
        
        //ESIC
        COSName esicName = COSName.getPDFName("ESIC");
        
        COSDictionary esicExtension = 
                dssExtensions.getCOSDictionary(esicName);
        
        if ( null == esicExtension ) {
            //Додаємо 
            esicExtension = new COSDictionary();
            esicExtension.setDirect(true);
            dssExtensions.setItem(esicName, esicExtension);
        }
        
        //BaseVersion
        baseVersion = esicExtension.getNameAsString(COSName.BASE_VERSION);
        
        baseVersionValue = 0f;
        
        if ( null != baseVersion ) {
            //BaseVersion потрібно бути 1.7 чи більше
            try {
                baseVersionValue = Float.parseFloat(baseVersion);
            }
            catch( Exception ex ) {
                //Ігноруємо...
            }
        }
        
        if ( baseVersionValue < 1.7f ) {
            //Треба встановити 1.7
            esicExtension.setName(COSName.BASE_VERSION, "1.7");
        }
        
        //Extension level має бути 1 або більше
        extensionLevel = esicExtension.getInt(COSName.EXTENSION_LEVEL);
        // As with ADBE, a missing level reads as -1 and becomes 1.
        if ( extensionLevel < 1 ) {
            //Встановити
            esicExtension.setInt(COSName.EXTENSION_LEVEL, 1);
        }
        
        //Версія PDF-файла
        String version = catalog.getVersion();
        
        float versionValue = 0f;
        
        if ( null != version ) {
            try {
                versionValue = Float.parseFloat(version);
            }
            catch( Exception ex ) {
                //Ігноруємо...
            }
        }
        
        // The catalog version is raised to at least 1.7 and never lowered.
        if ( versionValue < 1.7f ) {
            //Версію слід встановити не менше 1.7
            catalog.setVersion("1.7");
        }
    }

    /**
     * Збереження зміненого документа у бінарний потік.
     * 
     * Збереження відбувається у інкрементальному режимі.
     * 
     * @param os бінарний потік для запису
     * @throws IOException при помилці запису даних
     */
    @Override
    public void save(OutputStream os) throws IOException {
        assertNotClosed();
        // There is no check on signatureCreated here; after sign() the document is already closed,
        // so assertNotClosed() rejects the call.
        pdfDoc.saveIncremental(os);
    }

    /**
     * Перевірка одного ЕП.
     * 
     * @param sigField перевіряємий підпис
     * @param useValInfo вказує, чи використовувати додаткову інформацію для
     *      перевірки з DSS
     * @param validationTime час перевірки
     * @return результат перевірки підпису
     */
    private PAdESVerificationResult verifySingleSignature(
            PAdESSignatureFieldInfoImpl sigField,
            boolean useValInfo,
            Date validationTime) {
        
        assertNotClosed();
        
        //Якщо підпису не існує
        if ( sigField.isEmpty() || !sigField.isSignature() ) {
            //Нічого не повертати
            return null;
        }
        
        PAdESVerificationResult verifyResult;
         
        try {
            SignedDocumentImpl sdoc = 
                    (SignedDocumentImpl)sigField.getSignature();
            
            //Немає жодного електронного підпису
            if ( sdoc.get_signers_count() == 0 ) {
                throw new CCX509InvalidSignatureFormatException(
                        "Структура CMS не містить електронного підпису.");
            }
            
            // Only one SignerInfo is accepted per signature field, so the single-signer case is
            // the only one verified.
            if ( sdoc.get_signers_count() > 1 ) {
                throw new CCX509InvalidSignatureFormatException(
                    "Підтримується тільки один електронний підпис в "
                            + "структурі CMS.");
            }
            
            //Інформація
            SignedDocumentImpl.SignerInfo signerInfo = 
                    sdoc.get_signer_info(0);
            
            //Допоміжні дані перевірки
            ValidationRelatedInfo vri = null;
            
            if ( useValInfo ) {
                DSSData dss = getDSS();
                
                if ( null != dss ) {
                    vri = new ValidationRelatedInfo(
                            dss.getCerts().keySet(),
                            dss.getBasicOcspResponses(),
                            validationTime
                    );
                }
            }
            
            //Налаштувати параметри перевірки
            SignatureVerifyOptions.Builder builder = 
                    SignatureVerifyOptions.getBuilder();
            
            //Позначка часу даних не перевіряється
            builder.setDataTimestampOption(
                SignatureVerifyOptions.TimestampOption.IGNORE
            );
            
            //Позначка часу має перевірятися, якщо присутня
            builder.setSignatureTimestampOption(
                SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT
            );
            
            // When DSS data is present, embedded certificates and statuses are required. When it
            // is absent, they are used only if available, and the null info is passed on as it is.
            if ( null != vri ) {
                builder
                        .setEmbeddedCertsUsage(IgnoreUseRequire.REQUIRE)
                        .setEmbeddedCertStatusUsage(IgnoreUseRequire.REQUIRE)
                        .setValidationRelatedInfo(vri);
            }
            else {
                //Без даних для перевірки всередині файлу
                builder
                        .setEmbeddedCertsUsage(IgnoreUseRequire.USE)
                        .setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
                        .setValidationRelatedInfo(vri);
            }
            
            SignatureVerifyOptions verifyOptions = builder.build();
            
            //Працюємо потоками
            try 
            {
                // The source is reopened and only the bytes covered by /ByteRange are hashed,
                // which excludes the /Contents hex string itself.
                try (InputStream is = pdfSourceBase.getStream(); 
                    COSFilterInputStream cosis = new COSFilterInputStream(is, 
                        sigField.getPDSignature().getByteRange())
                ) {
                    MessageDigestFunction mdFunction = 
                        MessageDigestGenerator.getStreamMessageDigestFunction(cosis);

                    //Перевірка електронного підпису
                    boolean sigValid = 
                        signerInfo.verify(verifyOptions, mdFunction);
                    
                    if ( !sigValid ) {
                        throw new CCX509InvalidSignatureException(
                                "Недійсний електронний підпис."
                        );
                    }
                }
            }
            catch (IOException ex) {
                throw new CCX509SignatureException(
                        "Помилка гешування даних: " + ex.getLocalizedMessage(), 
                        ex
                );
            }

            verifyResult = new PAdESVerificationResult(sigField);
        }
        catch (CCX509Exception | IllegalArgumentException | IllegalStateException ex ) {
            verifyResult = new PAdESVerificationResult(sigField, ex);
        }
        
        sigField.setVerifyResult(verifyResult);
        
        return verifyResult;
    }
    
    /**
     * Перевірка позначки часу.
     * 
     * @param sigField перевіряємий підпис
     * @param useValInfo вказує, чи використовувати додаткову інформацію для
     *      перевірки з DSS
     * @param validationTime час перевірки
     * @return результат перевірки підпису
     */
    private PAdESVerificationResult verifyTimestamp(
            PAdESSignatureFieldInfoImpl sigField,
            boolean useValInfo,
            Date validationTime) {
        
        assertNotClosed();
        
        //Якщо позначки часу не існує
        if ( sigField.isEmpty() || !sigField.isTimeStamp() ) {
            //Нічого не повертати
            return null;
        }
        
        PAdESVerificationResult verifyResult;
         
        try {
            TimestampImpl timestamp =
                    sigField.getTimeStamp();
            
            //Допоміжні дані перевірки
            ValidationRelatedInfo vri = null;
            
            if ( useValInfo ) {
                DSSData dss = getDSS();
                
                if ( null != dss ) {
                    vri = new ValidationRelatedInfo(
                            dss.getCerts().keySet(),
                            dss.getBasicOcspResponses(),
                            validationTime
                    );
                }
            }
            
            //Налаштувати параметри перевірки
            SignatureVerifyOptions.Builder builder = 
                    SignatureVerifyOptions.getBuilder();
            
            //Позначка часу даних не перевіряється
            builder.setDataTimestampOption(
                SignatureVerifyOptions.TimestampOption.IGNORE
            );
            
            //Позначка часу підпису не перевіряється
            builder.setSignatureTimestampOption(
                SignatureVerifyOptions.TimestampOption.IGNORE
            );
            
            if ( null != vri ) {
                builder
                        .setEmbeddedCertsUsage(IgnoreUseRequire.REQUIRE)
                        .setEmbeddedCertStatusUsage(IgnoreUseRequire.REQUIRE)
                        .setValidationRelatedInfo(vri);
            }
            else {
                //Без даних для перевірки всередині файлу
                builder
                        .setEmbeddedCertsUsage(IgnoreUseRequire.USE)
                        .setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
                        .setValidationRelatedInfo(vri);
            }
            
            SignatureVerifyOptions verifyOptions = builder.build();
            
            boolean sigValid = 
                timestamp.verifySignature(verifyOptions);
            
            if ( !sigValid ) {
                throw new CCX509InvalidSignatureException(
                        "Недійсний електронний підпис позначки часу."
                );
            }
            
            //Перевірити дані з електронним підписом
            MessageImprint signedDigest = 
                timestamp.getMessageImprint();
            
            // The hash algorithm is the one named in the token's message imprint, not one chosen
            // by this code.
            Hash digest = 
                    DigestFactory.getInstance(signedDigest.getHashAlgorithm());
            
            //Обчислити за допомогою геш-функції
            byte[] calculatedDigest;
            
            //Працюємо потоками
            try 
            {
                try (InputStream is = pdfSourceBase.getStream(); 
                    COSFilterInputStream cosis = new COSFilterInputStream(is, 
                            sigField.getPDSignature().getByteRange())
                ) {
                    calculatedDigest = DigestUtils.digestStream(cosis, digest);
                }
            }
            catch (IOException ex) {
                throw new CCX509TimeStampException(
                        "Помилка гешування даних позначки часу: " + 
                                ex.getLocalizedMessage(), 
                        ex
                );
            }
            
            // The digest must match the imprint byte for byte; any change within the byte range
            // fails here.
            if ( !Arrays.equals(calculatedDigest, signedDigest.getHashedMessage()) ) {
                throw new CCX509TimeStampException(
                        "Неспівпадіння гешу даних позначки часу (дані було модифікаовано).");
            }

            verifyResult = new PAdESVerificationResult(sigField);
        }
        catch (CCX509Exception  | IllegalStateException | IllegalArgumentException ex ) {
            verifyResult = new PAdESVerificationResult(sigField, ex);
        }
        
        sigField.setVerifyResult(verifyResult);
        
        return verifyResult;
    }

    
    /**
     * Визначити позначку часу після вказаного поля для підпису.
     * 
     * @param sigField поле для підпису, по якому повинна бути визначена
     *      позначка часу
     * @return найближча позначка часу або null, якщо відсутня
     * @throws IllegalArgumentException помилка визначення позначки часу
     */
    private PAdESSignatureFieldInfo getClosestTimestamp(PAdESSignatureFieldInfo sigField) 
            throws IllegalArgumentException {
        
        if ( sigField.isEmpty() ) {
            throw new IllegalArgumentException(
                    "Поле електронного підпису не містить самого підпису.");
        }
        
        PAdESSignatureFieldInfo result = null;
        
        //Проходити наступні підписи після підпису що перевіряється
        boolean sigFieldFound = false;
        
        // Walks the cached field list from getSignatureFields() and compares by identity, so a
        // caller must have called getSignatureFields() first and must pass an object taken from
        // that same list; an equal but separate instance is reported as missing. If the list was
        // never built, the loop has nothing to walk.
        for (PAdESSignatureFieldInfo currentSigField : sigFieldInfoList) {
            if ( !sigFieldFound ) {
                //Шукаємо підпис, що перевіряється
                if ( currentSigField == sigField ) {
                    // Only fields after the matching one are searched, so a timestamp earlier in
                    // the list never counts for this signature.
                    sigFieldFound = true;
                }
            }
            else {
                //Позначка часу після самого підпису
                if ( currentSigField.isTimeStamp() ) {
                    result = currentSigField;
                    break;
                }
            }
        }
        
        // The field was never seen in the cached list, which differs from the field being present
        // but having no later timestamp; that second case returns null instead.
        if ( !sigFieldFound ) {
            //Вказане поле відсутнє у списку
            throw new IllegalArgumentException(
                "Вказане поле ЦП відсутнє в документі.");
        }
        
        return result;
    }
    
    /**
     * Перевірити кожен підпис у документі, рахуючи від останнього.
     * 
     * Якщо перевірка позначки часу завершилась помилкою, така інформація
     * зберігається, і подальша перевірка не виконується.
     * 
     * @return список із результатів упорядкованих від останнього до 
     *      першого
     */
    @Override
    public List<PAdESVerificationResult> verifyAll() {
        assertNotClosed();
        
        boolean useValInfo = false;
        Date validationTime = new Date();
        DSSData dss = getDSS();
        
        //Результати перевірок
        ArrayList<PAdESVerificationResult> verifyResultList = 
                new ArrayList<>();
        
        List<? extends PAdESSignatureFieldInfo> sigFieldList =
                getSignatureFields();
        
        // The iterator starts past the last element so that hasPrevious() and previous() walk from
        // the newest field to the oldest. A timestamp met early on sets the validation time and
        // the DSS use for every older signature after it.
        ListIterator<? extends PAdESSignatureFieldInfo> itSigFields =
                sigFieldList.listIterator(sigFieldList.size());
        
        //Рахуємо з кінця списку
        while ( itSigFields.hasPrevious() ) {
            PAdESSignatureFieldInfoImpl sigField = 
                    (PAdESSignatureFieldInfoImpl)itSigFields.previous();
            
            if ( sigField.isEmpty() )
            {
                continue;
            }
            
            //Якщо позначка часу
            if ( sigField.isTimeStamp() ) {
                //Час дії буде отриманий з позначки часу
                PAdESVerificationResult verifyResult = sigField.getVerifyResult();
                
                // A result already stored on the field is reused, so calling verifyAll() twice
                // does not verify anything a second time. Because of this, a cached result keeps
                // the validation time it was first computed with.
                if ( null == verifyResult ) {
                    //Перевірку ще не виконано
                    verifyResult = verifyTimestamp(
                            sigField, 
                            useValInfo, 
                            validationTime
                    );
                }
                
                // The validation time moves to the timestamp's own time only for a timestamp that
                // passed, so older signatures are judged as of that moment rather than as of now.
                if ( null != verifyResult && !verifyResult.isFailed() ) {
                    try {
                        //Тільки якщо позначка часу є дійсна і зчитана
                        TimestampImpl timestamp = sigField.getTimeStamp();
                        
                        //Оновити час дії
                        validationTime = timestamp.getTime();
                        
                        // DSS data is used only once a valid timestamp anchors the time. Without
                        // one, signatures are checked against the current time using embedded data
                        // only.
                        if ( null != dss ) {
                            useValInfo = true;
                        }
                        
                    } catch (CCX509TimeStampException ex) {
                        //Неможливо зчитати позначку часу / вона пошкоджена
                        verifyResult = 
                            new PAdESVerificationResult(sigField, ex);
                    }
                }
                
                if ( null != verifyResult ) {
                    //Додати до результатів
                    verifyResultList.add(verifyResult);
                    
                    // A failed timestamp stops the walk, so the returned list holds only the
                    // results up to and including that failure.
                    if ( verifyResult.isFailed() ) {
                        //Зупиняємо перевірку
                        return verifyResultList;
                    }
                }
                
            }
            else if ( sigField.isSignature() ) {
                //Перевірка підпису
                PAdESVerificationResult verifyResult = sigField.getVerifyResult();
                
                if ( null == verifyResult ) {
                    //Перевірку ще не виконано
                    verifyResult = verifySingleSignature(
                        sigField, useValInfo, validationTime);
                }
                //Дані перевірки для підпису
                if ( null != verifyResult ) {
                    verifyResultList.add(verifyResult);
                }
            }
        }
        
        return verifyResultList;
    }
    
    /**
     * Вказує, чи документ містить допоміжну інформацію.
     * 
     * Дана інформація дозволяє виконати перевірку підпису з даними,
     * що містяться у самому документі.
     * 
     * @return true, якщо така інформація міститься в документі
     */
    @Override
    public boolean hasValidationRelatedInfo() {
        assertNotClosed();
        
        DSSData dss = getDSS();
        
        // Both the certificate and the OCSP collections must be non-empty; a DSS holding only
        // certificates counts as no validation information.
        if ( dss != null && !dss.getCerts().isEmpty() && !dss.getOcsps().isEmpty() ) {
            return true;
        }
        return false;
    }
    
    /**
     * Визначити рівень удосконалення валідації для поля електронного підпису.
     * 
     * Метод виконує формальну перевірку доповнень у підпис, що перевіряється.
     * 
     * @param field поле електронного підпису
     * @param rep опціональна змінна для протоколювання
     * @return визначений рівень підпису
     * @throws CCX509InvalidSignatureFormatException при помилці структури
     *      підпису або позначки часу
     * @throws CCX509TimeStampException помилка структури або значень параметрів
     *      позначки часу
     */
    SignatureLevel getSignatureLevelFast(
            PAdESSignatureFieldInfo field,
            Collection<String> rep) throws 
            CCX509InvalidSignatureFormatException,
            CCX509TimeStampException {
        
        assertNotClosed();
        
        Objects.requireNonNull(field);
        
        SignatureLevel sigLevel = null;
        
        List<? extends PAdESSignatureFieldInfo> sigFieldList = 
                getSignatureFields();
        
        //Наявність підпису у документі
        boolean found = false;
        
        //Підпис що перевіряється
        SignedDocumentImpl sdoc = null;

        //Перша позначка часу після підпису
        PAdESSignatureFieldInfo lastTimeStamp = null;
        
        // In this loop the target field is matched by identity. Any timestamp that comes after it
        // is kept in lastTimeStamp, and the first one found ends the loop.
        for (PAdESSignatureFieldInfo currentSigField : sigFieldList) {
            if ( currentSigField == field ) {
                //Дані підпису / задіяні атрибути
                if ( currentSigField.isEmpty() ) {
                    if ( null != rep ) {
                        rep.add("Відсутній електронний підпис.");
                    }
                    
                    return SignatureLevel.LEVEL_UNKNOWN;
                }
                
                if ( currentSigField.isSignature() ) {
                    sdoc = (SignedDocumentImpl)currentSigField.getSignature();

                    // A count of zero is the only case rejected here. When there is more than one
                    // signer, only the first signer's type is used.
                    if ( sdoc.get_signers_count() < 1 ) {
                        if ( null != rep ) {
                            rep.add("Структура CAdES не містить цифровий "
                                    + "підпис електронний підпис.");
                        }
                        return SignatureLevel.LEVEL_UNKNOWN;
                    }
                    
                    
                    SignedDocumentImpl.SignerInfo signerInfo = 
                            sdoc.get_signer_info(0);
                    
                    //Принаймні базовий рівень
                    sigLevel = SignatureLevel.LEVEL_B_B;
                    
                    SignedDocumentSigType sigType;
                    
                    sigType = signerInfo.getSigType();
                    // The LEVEL_B_B value assigned just above is overwritten right away, so the
                    // level comes entirely from the signer's signature type.
                    sigLevel = SignatureLevel.getInstance(sigType);
                    found = true;
                    
                } else {
                    //Якщо це позначка часу
                    if ( null != rep ) {
                        rep.add("Позначка часу не має рівня BASELINE.");
                    }
                    
                    return SignatureLevel.LEVEL_UNKNOWN;
                }
                
                continue;
            }
            
            // The found flag is set only for a signature field, never for a timestamp, so a
            // timestamp is recorded only when it follows the signature being checked.
            if ( found && currentSigField.isTimeStamp() ) {
                lastTimeStamp = currentSigField;
                break;
            }
        }
        
        
        //Якщо базовий рівень можливий для перевіреного файла
        if ( null != sigLevel ) {
            //Перевірити, позначка часу є після підпису
            if ( !sigLevel.hasSignatureTimestamp() ) {
                //Визначити наступну позначку часу після підпису цього
                //електронного підпису.
                PAdESSignatureFieldInfo afterTimestamp = 
                        getClosestTimestamp(field);

                //Підвищення рівня можливо, якщо після даного підпису існує 
                //позначка часу
                if ( null == afterTimestamp ) {
                    if ( null != rep ) {
                        rep.add(
                            "Відсутня позначка часу електронного підпису "
                                + "або документа."
                        );
                    }

                    //Залишаємо базовий рівень підпису
                    return SignatureLevel.LEVEL_B_B;
                }
            }
            
            //Перевірка функцій доповнення підпису
            if ( hasValidationRelatedInfo() ) {
                // Validation data together with a later document timestamp raises the level to
                // B-LTA. Validation data without such a timestamp gives only B-LT.
                if ( null != lastTimeStamp ) {
                    //Дані перевірки і позначка часу документа - має LTA рівень
                    sigLevel = SignatureLevel.LEVEL_B_LTA;
                }
                else {
                    //Відсутня позначка часу - LT рівень
                    sigLevel = SignatureLevel.LEVEL_B_LT;
                    
                    if ( null != rep ) {
                        rep.add("Відсутня позначка часу документа.");
                    }
                }
            }
        }
            
        // This can be null when the field is not in the list at all.
        return sigLevel;
    }
    
    /**
     * Визначити рівень удосконалення валідації для поля електронного підпису.
     * 
     * @param field поле електронного підпису
     * @param thorough чи здійснення глибока перевірка
     * @param rep опціональна змінна для протоколювання
     * @return визначений рівень підпису
     * @throws CCX509InvalidSignatureFormatException при помилці структури
     *      підпису або позначки часу
     * @throws CCX509TimeStampException помилка структури або значень параметрів
     *      позначки часу
     * 
     */
    SignatureLevel getSignatureLevel(
            PAdESSignatureFieldInfo field,
            boolean thorough,
            Collection<String> rep
    ) throws 
            CCX509InvalidSignatureFormatException,
            CCX509TimeStampException {
        SignatureLevel sigLevel;
        
        if ( !thorough ) {
            sigLevel = getSignatureLevelFast(field, rep);
        }
        else {
            PAdESSignatureLevelChecker levelChecker = 
                    new PAdESSignatureLevelChecker(
                            (PAdESSignatureFieldInfoImpl)field);
            
            sigLevel = levelChecker.getSignatureLevel(rep);
        }
        
        return sigLevel;
    }

    PDFSourceBase getSource()
    {
        return pdfSourceBase;
    }
}
