/*
 * Packs files into an ASiC-E zip and signs or timestamps chosen groups of them. Files are first
 * registered with addFile into allFileList. Each addSignature or addTimeStamp call hashes a chosen
 * subset and builds a numbered ASiC manifest that references those files. It then signs the
 * manifest bytes or timestamps their hash, and stages the data files, manifest and signature bytes
 * in the ordered zipFileList. build writes an uncompressed mimetype entry first and then every
 * staged entry. It needs at least one successful signature or timestamp beforehand, and files that
 * are already staged can no longer be removed.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.asic.AsicECAdESBuilder;
import com.lorrivel.ccx509.asic.AsicECAdESDataToBeSignedEntry;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.xades.DigestMethodAndValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.MarshalException;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Формує контейнер ASiC-E з розширеним електронним підписом (AdES).
 */
public class AsicECAdESBuilderImpl implements AsicECAdESBuilder {
    
    /**
     * Supplies the key media, the crypto config and timestamp creation, and is handed to the CMS
     * signer that signs each manifest.
     */
    private final X509Manager x509Mgr;
    
    /** 
     * Список файлов для упаковки в zip-контейнер с указанием имени файла в ZIP и его содержимым:
     * <p>
     * - key: fileNameZip (the file path inside the compressed file)
     * <p>
     * - value: byte[] (data of file)
     */
    private final Map<String, byte[]> zipFileList = new LinkedHashMap<>();
    
    /**
     * Счетчик для присвоения имен файлов подписи и манифеста ASiC данных = ASiCManifest<sigIndex>.xml
     */
    private int nextSigIndex = 0;
    
    /**
     * Список всех файлов для подписи: ключ — имя файла, значение — описание файла.
     */
    private final Map<String, AsicECAdESDataToBeSignedEntry>    allFileList = new LinkedHashMap<>();
    
    
    /**
     * Pairs a registered file with its computed digest so that createManifest gets both the name
     * and MIME type and the digest. No equals or hashCode is defined, so the LinkedHashSet in
     * digestFiles keeps every instance in insertion order.
     */
    static class SignedFileEntry {
        public AsicECAdESDataToBeSignedEntry dbsEntry;
        public DigestMethodAndValue         digestMethodAndValue;
        
        public SignedFileEntry(AsicECAdESDataToBeSignedEntry dbsEntry, DigestMethodAndValue digestMethodAndValue) {
            this.dbsEntry = dbsEntry;
            this.digestMethodAndValue = digestMethodAndValue;
        }
    }
    
    public AsicECAdESBuilderImpl(X509Manager x509Mgr) {
        this.x509Mgr = x509Mgr;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void addFile(AsicECAdESDataToBeSignedEntry entry) {
        // The name returned by the validator, not the entry's own, is the key used for the
        // duplicate check and for storage, and it is the name that ends up in the zip and the
        // manifest.
        String fileName = AsicEFileValidator.validate(entry);
        
        AsicECAdESDataToBeSignedEntry dbsEntry = allFileList.get(fileName);
        if (null != dbsEntry) {
            throw new IllegalArgumentException(String.format("Файл '%s' вже присутній.", fileName));
        }
        // The stored value is a new entry carrying the validated name, so it is not the caller's
        // object. Because of the check above, putIfAbsent always inserts here.
        final AsicECAdESDataToBeSignedEntry newEntry = new AsicECAdESDataToBeSignedEntry(fileName, entry.getData(), entry.getMimeType());
        allFileList.putIfAbsent(fileName, newEntry);
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean removeFile(String fileName) {
        // zipFileList holds data files already covered by a signature or timestamp, as well as
        // manifest and signature paths. Any such name is refused, so removing a file cannot
        // invalidate a staged manifest.
        if(zipFileList.containsKey(fileName)) {
            // Файл уже подписан и упакован, удалить нельзя
            return false;
        }
        if (! allFileList.containsKey(fileName)) return false;
        allFileList.remove(fileName);
        return true;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends AsicECAdESDataToBeSignedEntry> getFiles() {
        // Read-only view backed by allFileList, so it reflects later addFile and removeFile calls
        // and keeps registration order.
        return Collections.unmodifiableCollection(allFileList.values());
    }
    
    /**
     * Расчитывает хэш файла.
     * 
     * @param digestAlg     Алгоритм хэширования
     * @param entry         Информация о файле.
     * 
     * @return              Значение хэша файла
     * 
     * @throws CCX509UnsupportedAlgorithmException
     */
    private DigestMethodAndValue digestEntry(AlgorithmIdentifier digestAlg, AsicECAdESDataToBeSignedEntry entry) 
            throws CCX509UnsupportedAlgorithmException {
        
        // Hashes the entry's whole byte array in one update; an unsupported algorithm surfaces as
        // CCX509UnsupportedAlgorithmException.
        Hash digest = DigestFactory.getInstance(digestAlg);
        digest.update(entry.getData());
        byte[] digestValue = digest.doFinal();
        return new DigestMethodAndValue(digestAlg, digestValue);
    }

    /**
     * INTERNAL Создает контейнер с подписью или меткой времени.
     * 
     * @param filesToBeSigned       Список файлов для подписи.
     * @param createTimeStamp       Флаг создания метки времени (иначе, это просто подпись)
     * @param options               Опции подписи или метки времени.
     * @throws CCX509CertificateNotValidException
     * @throws CCX509CertificateLoadException
     * @throws CCX509TimeStampException
     */
    private void createSignatureOrTimeStamp(Set<String> filesToBeSigned, boolean createTimeStamp, Object options) 
            throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509Exception {
        
        // Exactly one of the two option holders is set, chosen by the flag. Passing the wrong
        // options type for the mode fails with ClassCastException.
        SignatureCreateOptions sigOptions = null;
        TimestampRequestOptions tsOptions = null;
        
        if(createTimeStamp) {
            tsOptions = (TimestampRequestOptions)options;
        }
        else {
            sigOptions = (SignatureCreateOptions)options;
        }
        // An active signature key and its certificate are required in both modes, because the
        // digest algorithm is derived from that certificate even when only a timestamp is made.
        KeyMediaProvider keyMedia = x509Mgr.getKeyMedia();
        
        // 1. Получаем данные для подписи.
        KeyIdentifier signerKeyId = keyMedia.getActiveKeyId(KeyType.SIGNATURE);
        if(null == signerKeyId) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        }
        CCX509Certificate signerCert = keyMedia.getCertificate(signerKeyId);
        if(null == signerCert) {
            throw new CCX509NoActiveKeyException("Відсутній сертифікат діючого особистого ключа електронного підпису.");
        }
        
        // 2. Узнаем какой алгоритм хэширования для хэширования файлов.
        CryptoConfig cryptoConfig = x509Mgr.getConfig().getCryptoConfig();
        // This one algorithm hashes every listed file and, in timestamp mode, the manifest bytes
        // too.
        AlgorithmIdentifier digestAlgId = cryptoConfig.getDigestAlgorithmForTSAFromCertificate(signerCert);

        // 3. Создаем список файлов которых нужно подписать.
        Map<String, AsicECAdESDataToBeSignedEntry> dataToBeSignedNormalized = new LinkedHashMap<>();
        // The caller's set order becomes the manifest's reference order. An unknown name aborts
        // before any hashing or staging, so a failed call leaves the builder unchanged.
        for (String fileName : filesToBeSigned) {
            final AsicECAdESDataToBeSignedEntry entry = allFileList.get(fileName);
            if (null == entry) {
                throw new IllegalArgumentException(String.format("Файл '%s' не було додано до контейнеру.", fileName));
            }
            dataToBeSignedNormalized.put(fileName, entry);
        }
        
        // 4. Считаем хэши ДИС-файлов
        Set<SignedFileEntry> digestedEntries = digestFiles(digestAlgId, dataToBeSignedNormalized);

        // 5. Создаем манифест
        ASiCManifest asicManifest = createManifest(nextSigIndex, digestedEntries, createTimeStamp);
        
        // 6. Сериализуем и подписываем манифест
        try {
            // May throw MarshalException; it is mapped below to a timestamp or signature exception
            // according to the mode.
            byte[] manifestBytes = asicManifest.marshal();

            byte[] signatureBytes;
            if (createTimeStamp) {
                // 7a. Создаем метку времени для хэша манифeста.
                Hash digest = DigestFactory.getInstance(digestAlgId);
                digest.update(manifestBytes);
                byte[] digestValue = digest.doFinal();
                // The TSA request carries the manifest hash together with its algorithm
                // identifier, not the manifest itself.
                DigestInfo digestInfo = new DigestInfo(digestAlgId, digestValue);
                
                TimestampImpl timeStamp = x509Mgr.createTimestamp(tsOptions, digestInfo);
                signatureBytes = timeStamp.getDEREncoded();
            } else {
                // 7b. Подписываем Манифест.
                SignedDocumentImpl sdoc = SignedDocumentImpl.create(x509Mgr, null);
                // The signer reads the manifest bytes from a stream, and try-with-resources closes
                // that stream.
                try (ByteArrayInputStream is = new ByteArrayInputStream(manifestBytes)) {
                    sdoc.sign(is, sigOptions);
                }
                signatureBytes = sdoc.get_encoded();
            }
            // 8. Добавляем в список ZIP файлов все необходимое ДИС
            for(SignedFileEntry digestedEntry: digestedEntries) {
                zipFileList.putIfAbsent(digestedEntry.dbsEntry.getFileName(), digestedEntry.dbsEntry.getData());
            }
            // 9. Добавляем в List ZIP данные ASiCManifest.
            zipFileList.put(asicManifest.getFilePath(), manifestBytes);
            
            // 10. Добавляем в List ZIP файл Подписи.
            zipFileList.put(asicManifest.getSigReference().getUri(), signatureBytes);
            
            // 11. Увеличиваем счетчик на будущее.
            nextSigIndex++;
        }
        catch (IOException e) {
            // I/O errors during signing or timestamping are rethrown with a mode-specific message
            // that includes the cause text.
            if(createTimeStamp) {
                throw new CCX509TimeStampException("Помилка створення позначки часу: " + e.getLocalizedMessage(), e);
            }
            throw new CCX509SignatureException("Помилка створення електронного підпису: " + e.getLocalizedMessage(), e);
        }
        catch (MarshalException e) {
            if(createTimeStamp) {
                throw new CCX509TimeStampException(e);
            }
            throw new CCX509SignatureException(e);
        }
    }
    
    /**
     * INTERNAL. Расчитывает хэши файлов.
     * 
     * @param digestAlgId
     * @param dataToBeSigned
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    private Set<SignedFileEntry> digestFiles(AlgorithmIdentifier digestAlgId, Map<String, AsicECAdESDataToBeSignedEntry> dataToBeSigned) 
            throws CCX509UnsupportedAlgorithmException {
        
        // A LinkedHashSet keeps the map's iteration order, so digests come out in the same order
        // as the requested files.
        Set<SignedFileEntry> digestedEntries = new LinkedHashSet<>();
        String fileName;
        for (Iterator<String> it = dataToBeSigned.keySet().iterator(); it.hasNext(); ) {
            fileName = it.next();
            AsicECAdESDataToBeSignedEntry entry = dataToBeSigned.get(fileName);
            
            DigestMethodAndValue digestMethodAndValue = digestEntry(digestAlgId, entry);
            
            SignedFileEntry signedDataEntry = new SignedFileEntry(entry, digestMethodAndValue);
            
            digestedEntries.add(signedDataEntry);
        }
        return digestedEntries;
    }
    
    /**
     * Создает манифест.
     * 
     * @param sigIndex
     * @param digestedEntries
     * @param forTimeStamp
     * @return
     */
    private ASiCManifest createManifest(int sigIndex, Set<SignedFileEntry> digestedEntries, boolean forTimeStamp) {
        
        // Example: sigIndex 2 in timestamp mode gives META-INF/timestamp2.tst and
        // META-INF/ASiCManifest2.xml; in signature mode the first becomes META-INF/signature2.p7s.
        String sigFileFormat = forTimeStamp ? "timestamp%d.tst" : "signature%d.p7s";
        String sigFile = "META-INF/" + String.format(sigFileFormat, sigIndex);
        String manifestFile = "META-INF/" + String.format("ASiCManifest%d.xml", sigIndex);
        
        // The signature reference records the signature file path and a MIME type matching the
        // mode; its URI later becomes the zip entry name for signatureBytes.
        SigReference sigRef = new SigReference(
                sigFile, 
                forTimeStamp 
                        ? "application/vnd.etsi.timestamp-token" 
                        : "application/x-pkcs7-signature");
        
        // Each reference carries the file name, its MIME type and the digest, in digestedEntries
        // order.
        ArrayList<DataObjectReference> dataObjectReferences = new ArrayList<>();
        for(SignedFileEntry digestedEntry: digestedEntries) {
            DataObjectReference dataObjRef = new DataObjectReference(
                    digestedEntry.dbsEntry.getFileName(),
                    digestedEntry.dbsEntry.getMimeType(),
                    digestedEntry.digestMethodAndValue);
            dataObjectReferences.add(dataObjRef);
        }
        ASiCManifest asicManifest = new ASiCManifest(manifestFile, sigRef, dataObjectReferences);
        return asicManifest;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void build(OutputStream os) throws IOException {
        // Only staged content is written, so files that were added but never signed or timestamped
        // are left out of the container.
        if (zipFileList.isEmpty()) throw new IllegalStateException("Відсутні підписані дані.");
        
        ZipOutputStream zos = new ZipOutputStream(os);
        
        zos.setComment("mimetype=application/vnd.etsi.asic-e+zip");
        
        // The mimetype entry is written first and STORED. ZipOutputStream requires the size,
        // compressed size and CRC of a STORED entry to be set before putNextEntry, or it throws
        // ZipException.
        ZipEntry zipEntry = new ZipEntry("mimetype");
        // The MIME string is plain ASCII, so CP1252 yields one byte per character and its length
        // fills both size fields.
        byte[] data = "application/vnd.etsi.asic-e+zip".getBytes(Charset.forName("CP1252"));
        
        zipEntry.setSize(data.length);
        zipEntry.setCompressedSize(data.length);
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(data);
        long crc32Value = crc32.getValue();
        zipEntry.setCrc(crc32Value);
        zipEntry.setMethod(ZipEntry.STORED);
        
        zos.putNextEntry(zipEntry);
        zos.write(data);
        zos.closeEntry();
        
        String fileName;
        // Remaining entries use the default compression and follow staging order: per signature
        // call, new data files, then the manifest, then the signature.
        for(Iterator<String> it= zipFileList.keySet().iterator();it.hasNext();) {
            fileName = it.next();
            
            zipEntry = new ZipEntry(fileName);
            
            zos.putNextEntry(zipEntry);
            
            data = zipFileList.get(fileName);
            zos.write(data);
            zos.closeEntry();
        }
        // Closing writes the zip central directory and also closes the caller's stream.
        zos.close();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @throws CCX509CertificateNotValidException 
     * @throws CCX509CertificateLoadException 
     * @throws CCX509Exception 
     */
    @Override
    public void addSignature(Set<String> filesToBeSigned, SignatureCreateOptions sigOptions) 
            throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509Exception {
        
        // Signature mode: the manifest is signed with the active key and stored as a .p7s entry.
        createSignatureOrTimeStamp(filesToBeSigned, false, sigOptions);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @throws CCX509CertificateNotValidException 
     * @throws CCX509CertificateLoadException 
     * @throws CCX509Exception 
     */
    @Override
    public void addTimeStamp(Set<String> filesToBeSigned, TimestampRequestOptions tsOptions) 
            throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509Exception {
        
        // Timestamp mode: a timestamp token over the manifest hash is stored as a .tst entry.
        createSignatureOrTimeStamp(filesToBeSigned, true, tsOptions);
    }
}
