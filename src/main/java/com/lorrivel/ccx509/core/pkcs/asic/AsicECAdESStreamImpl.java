/*
 * Reads an ASiC-E container from a stream into memory and checks that its mimetype entry matches
 * the ASiC-E type exactly. It then finds the ASiC manifest files under META-INF/ and turns each
 * one into either a timestamp object or a signature object, depending on the manifest's signature
 * reference. All of these objects share this instance's X509Manager and in-memory zip. validate()
 * checks every signature with default options before it checks any timestamp, and it stops at the
 * first failure.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.asic.AsicECAdESContainer;
import com.lorrivel.ccx509.asic.AsicECAdESSignature;
import com.lorrivel.ccx509.asic.AsicECAdESTimeStamp;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import com.lorrivel.ccx509.core.utils.ZipInMemory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AsicECAdESStreamImpl implements AsicECAdESContainer {

    private final X509Manager x509Mgr;
    private final ZipInMemory zip;
    /**
     * Both lists are filled only by the constructor, in the order the manifests are found, and the
     * getters hand out unmodifiable views, so callers cannot change them.
     */
    private final List<AsicECAdESSignatureImpl> asicSignatures = new ArrayList<>();
    private final List<AsicECAdESTimeStamp> asicTimeStamps = new ArrayList<>();

    public static AsicECAdESStreamImpl getInstance(X509Manager x509Mgr, final InputStream asiceIs) throws CCX509InvalidSignatureFormatException, IOException {
        return new AsicECAdESStreamImpl(x509Mgr, asiceIs);
    }

    /**
     * Конструирует ASIC-E контейнер из потока.
     *
     * @param x509Mgr X509Manager класс управления.
     * @param asiceIs поток с содержимым контейнера.
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException Некорректный формат контейнера.
     * @throws IOException Ошибки ввода/вывода.
     */
    public AsicECAdESStreamImpl(X509Manager x509Mgr, final InputStream asiceIs) throws CCX509InvalidSignatureFormatException, IOException {

        this.x509Mgr = Objects.requireNonNull(x509Mgr, "x509Mgr cannot be null.");
        String mimeType = null;
        final List<String> asicManifestZipEntries = new ArrayList<>();

        try {
            // открываем ZIP и читаем из него mimetype.
            this.zip = new ZipInMemory(asiceIs);
            // The raw bytes are decoded with the platform default charset and compared with
            // equals, so any extra character, such as a trailing newline, fails the check.
            mimeType = new String(StreamUtils.readStreamFully(this.zip.getInputStream("mimetype")));
            if (!mimeType.equals("application/vnd.etsi.asic-e+zip")) {
                throw new CCX509InvalidSignatureFormatException(String.format("Mime-type, зазначений у контейнері, не відповідає типу контейнера ASIC-E: %s.", mimeType));
            }
            Collection<String> entries = zip.getFileList();

            // находим в META-INF/ файлы, имена которых соответствуют шаблону манифеста ASiC.
            for (String entryName : entries) {
                if (entryName.startsWith("META-INF/")) {
                    // The first slash is the one after META-INF, so the pattern sees the rest of
                    // the path including any subfolder: "META-INF/x/y.xml" is tested as "x/y.xml".
                    int index = entryName.indexOf('/');
                    String fileName = entryName.substring(index + 1);
                    if (AsicConstants.asicManifestPattern.matcher(fileName).matches()) {
                        asicManifestZipEntries.add(entryName);
                    }
                }
            }

            // проходим все "МАНИФЕСТЫ" и строим ASIC-SIGNATURES и ASIC-TIMESTAMPS.
            for (String manifestFile : asicManifestZipEntries) {
                InputStream is = zip.getInputStream(manifestFile);
                ASiCManifest manifest = ASiCManifest.unmarshal(manifestFile, is);

                // The signature reference decides the kind of object, so each manifest produces
                // exactly one timestamp or one signature.
                if (manifest.getSigReference().isTimeStamp()) {
                    AsicECAdESTimeStampImpl timeStamp = new AsicECAdESTimeStampImpl(x509Mgr, zip, manifest);
                    asicTimeStamps.add(timeStamp);
                } else {
                    AsicECAdESSignatureImpl sig = new AsicECAdESSignatureImpl(x509Mgr, zip, manifest);
                    asicSignatures.add(sig);
                }
            }
        } catch (IOException e) {
            // I/O failures while opening the zip, reading an entry or parsing a manifest surface
            // as a format error that keeps the original cause.
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі ASIC-E файла: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Collection<? extends AsicECAdESSignature> getSignatures() {
        return Collections.unmodifiableList(asicSignatures);
    }

    @Override
    public Collection<? extends AsicECAdESTimeStamp> getTimeStamps() {
        return Collections.unmodifiableList(asicTimeStamps);
    }

    @Override
    public boolean validate() throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, IOException, CCX509Exception {

        // One default option set is shared by all signatures; timestamps are verified with their
        // own fixed options.
        SignatureVerifyOptions sigVerifyOptions = SignatureVerifyOptions.getDefaults();

        // The first signature that fails ends validation with false, and the remaining signatures
        // and all timestamps are not checked.
        for (AsicECAdESSignature sig : asicSignatures) {
            if (!sig.verify(sigVerifyOptions)) {
                return false;
            }
        }

        for (AsicECAdESTimeStamp ts : asicTimeStamps) {
            if (!ts.verify()) {
                return false;
            }
        }
        // A container with no matching manifests has nothing to check and is reported as valid.
        return true;
    }

    /**
     * This is the same zip that every signature and timestamp object reads its files from.
     */
    public ZipInMemory getZip() {
        return this.zip;
    }
}
