/*
 * Gives access to one manifest's content inside an ASiC-E zip held in memory and checks the files
 * it references. verifyReferences walks the manifest's references, re-hashes each named zip entry
 * with the algorithm recorded for it, and compares the result with the stored digest.
 * getSealedData returns the manifest file bytes, which are what the signature or timestamp covers.
 * The zip, manifest and manager are shared with subclasses that check the seal itself.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.asic.AsicECAdESeal;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.utils.ZipInMemory;
import com.lorrivel.ccx509.core.xades.DigestMethodAndValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Реализация получения данных и подписи по указанным DataObjectReference(ам) из контейнера ASiC-E.    
 * 
 * @see AsicECAdESeal
 */
public class AsicECAdESSealImpl implements AsicECAdESeal {

    /**
     * Protected so that subclasses can parse signature files with it.
     */
    protected final X509Manager             x509Mgr;
    protected final ZipInMemory             zip;
    protected final ASiCManifest            manifest;
    
    /**
     * 
     * @param zip           NOT NULL
     * @param manifest      NOT NULL
     */
    public AsicECAdESSealImpl(X509Manager x509Mgr, ZipInMemory zip, ASiCManifest manifest) {
        this.x509Mgr = x509Mgr;
        this.zip = zip;
        this.manifest = manifest;
    }
    
    /**
     * Расчитывает значение хэша указанного файла.
     * 
     * @param file          Файл, значение хэша которого расчитывается.
     * @param digestAlg     Алгоритм хэширования
     * @return              Значение хэша указанного файла.
     * 
     * @throws CCX509UnsupportedAlgorithmException  Неподдерживаемый алгоритм хэширования
     * @throws CCX509InvalidSignatureFormatException
     * @throws IOException
     */
    protected byte[] calcFileDigest(String file, AlgorithmIdentifier digestAlg) 
            throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException, IOException {

        // The algorithm is resolved before the entry is opened, so an unsupported algorithm fails
        // even if the file is missing.
        Hash digest = DigestFactory.getInstance(digestAlg);
        
        // A missing entry means the manifest references a file absent from the container, so it is
        // reported as a format error. Other I/O failures propagate as IOException.
        try (InputStream is = zip.getInputStream(file)) {
            byte[] digestValue = DigestUtils.digestStream(is, digest);
            return digestValue;
        }
        catch (FileNotFoundException e) {
            throw new CCX509InvalidSignatureFormatException(String.format("В контейнері не знайдено файл за посиланням '%s'.", file));
        }
    }
    
    /**
     * Проверяет значение хэша для указанного (ссылкой) файла.
     * 
     * @param ref       Описание файла из списка DataObjectReference в ASiCManifest
     * 
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509InvalidSignatureFormatException
     * @throws IOException
     */
    protected boolean verifyReferenceDigest(DataObjectReference ref) 
            throws CCX509UnsupportedAlgorithmException, IOException, CCX509InvalidSignatureFormatException {
        
        DigestMethodAndValue digestMethodAndValue = ref.getDigestMethodAndValue();
        
        // Only the algorithm's OID is carried into the identifier used for re-hashing.
        CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = digestMethodAndValue.getAlg().getAlgDescriptor();
        
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestAlgDesc.getOid());
        byte[] digestValue = calcFileDigest(ref.getUri(), digestAlg);
        
        // Requires an exact byte-for-byte match with the digest stored in the manifest.
        if(! Arrays.equals(digestValue, digestMethodAndValue.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IOException
     * @throws CCX509InvalidSignatureFormatException
     * @throws CCX509UnsupportedAlgorithmException
     */
    @Override
    public boolean verifyReferences() 
            throws CCX509InvalidSignatureFormatException, CCX509UnsupportedAlgorithmException, IOException {
        
        // Stops at the first mismatch. A manifest with no references yields true.
        List<? extends DataObjectReference> references = manifest.getDataObjectRefs();
        for(DataObjectReference ref: references) {
            boolean digestOk = verifyReferenceDigest(ref);
            if(! digestOk) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public InputStream getSealedData() {
        try {
            // A missing manifest entry means the container is malformed, so it is wrapped as
            // UncheckedIOException because this method declares no checked exception.
            return getFileData(manifest.getFilePath());
        } catch (FileNotFoundException e) {
            // Файл манифеста должен присутствовать в контейнере
            throw new UncheckedIOException("Неочікувана помилка: " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getReferencedFiles() {
        // Builds a new list on each call, in manifest reference order.
        ArrayList<String> list = new ArrayList<>();
        List<? extends DataObjectReference> refs = manifest.getDataObjectRefs();
        for(DataObjectReference ref: refs) {
            list.add(ref.getUri());
        }
        return list;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public InputStream getFileData(String file) throws FileNotFoundException {
        // Each call opens a new stream that the caller must close.
        return zip.getInputStream(file);
    }
}
