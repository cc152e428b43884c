/*
 * Loads a zip archive from a stream into memory and keeps each non-directory entry as a
 * FileDataAndType in an insertion-ordered map keyed by entry name. Callers can then list, read,
 * add, replace or remove entries, or digest one entry with several algorithms, all through that
 * one map. An optional size limit stores an empty array in place of the data of entries larger
 * than the limit. save writes the map back out as a new archive, with a "mimetype" entry placed
 * first, uncompressed, and also copied into the archive comment.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.xades.FileDataAndType;
import com.lorrivel.ccx509.xades.FileDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Клас для чтения/записи zip данных в памяти.
 */
public class ZipInMemory implements FileDataSource {

    /**
     * Reads the current entry of zis in 64 KiB chunks until read returns -1 at the end of the
     * entry, skipping zero-length reads, and returns everything read as one array.
     */
    public static byte [] readZipEntryDataFully(ZipInputStream zis, ZipEntry zipEntry) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[65536];
        for (;;) {
            int bytesRead = zis.read(buffer);
            if (bytesRead < 0) {
                break;
            }
            if (bytesRead > 0) {
                bos.write(buffer, 0, bytesRead);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Same loop as readZipEntryDataFully, but counts the bytes read. As soon as the running total
     * passes dataLimit it stops and returns the shared empty array, leaving the rest of the entry
     * unread; closeEntry in the constructor skips that remainder. For example, with a limit of
     * 100000 and reads returning 65536 bytes each, the total is 65536 after the first read and
     * 131072 after the second, so the entry yields an empty array.
     */
    private static byte [] readZipEntryDataLimited(ZipInputStream zis, long dataLimit) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[65536];
        long totalRead = 0;
        for (;;) {
            int bytesRead = zis.read(buffer);
            if (bytesRead < 0) {
                break;
            }
            totalRead += bytesRead;
            // The check runs before the write, so an entry over the limit never returns partial
            // data.
            if (totalRead > dataLimit) {
                return ZERO_LENGTH_DATA;
            }
            if (bytesRead > 0) {
                bos.write(buffer, 0, bytesRead);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Конструктор.
     * @param is - поток чтения данных zip архива.
     * @throws IOException
     */
    public ZipInMemory(InputStream is) throws IOException {
        // A limit of 0 means every entry is read in full.
        this(is, 0);
    }

    /**
     * Конструктор.
     *
     * @param is        - поток чтения данных zip архива.
     * @param dataLimit - если отлично от нуля, то файлы размер которых
     *                  превышает это значение не читаются, в поле данных
     *                  сохраняется пустой массив.
     * @throws IOException
     */
    public ZipInMemory(InputStream is, long dataLimit) throws IOException {
        // Closing the ZipInputStream also closes the stream passed in.
        try (ZipInputStream zis = new ZipInputStream(is)) {
            for (;;) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (null == zipEntry) {
                    break;
                }
                try {
                    if (! zipEntry.isDirectory()) {
                        String fileName = zipEntry.getName();
                        byte[] fileData = null;
                        if (dataLimit != 0) {
                            // getSize() returns -1 when the local header does not give the size.
                            // In that case this test fails, and the limit is then enforced while
                            // reading in readZipEntryDataLimited.
                            if (zipEntry.getSize() > dataLimit) {
                                fileData = ZERO_LENGTH_DATA;
                            } else {
                                fileData = readZipEntryDataLimited(zis, dataLimit);
                            }
                        } else {
                            fileData = readZipEntryDataFully(zis, zipEntry);
                        }
                        FileDataAndType fileInfo = new FileDataAndType(
                                fileName,
                                fileData,
                                null);
                        // With a duplicate entry name, the later entry's data replaces the earlier
                        // one's, and the LinkedHashMap keeps the key in its first position.
                        this.zipEntries.put(fileName, fileInfo);
                    }
                } finally {
                    // Skips any unread remainder of the entry, so the next getNextEntry starts at
                    // the following entry even after a limited read stopped early.
                    zis.closeEntry();
                }
            }
        }
    }

    /**
     * Пустой конструктор. Нужен для создания еще несуществующего zip.
     */
    public ZipInMemory() {
    }

    /**
     * Возвращает входной поток данных из файла, находящегося в zip архиве.
     * @param file - имя файла в архиве для чтения данных.
     * @return объект потока данных.
     * @throws FileNotFoundException - файл не найден в архиве.
     */
    public InputStream getInputStream(String file) throws FileNotFoundException {
        FileDataAndType fileInfo = this.zipEntries.get(file);
        if (null == fileInfo) {
            throw new FileNotFoundException(String.format("Не знайдено файл '%s'.", file));
        }
        // Each call returns a new stream over the stored data, so readers do not share a read
        // position.
        return new ByteArrayInputStream(fileInfo.getData());
    }

    /**
     * Возвращает список файлов в zip архиве.
     * @return - список файлов.
     */
    public Collection<String> getFileList() {
        // Read-only view of the live key set, in insertion order.
        return Collections.unmodifiableCollection(this.zipEntries.keySet());
    }

    /**
     * Проверить существование файла.
     * @param file - имя файла для проверки.
     * @return - истина, если файл существует.
     */
    public boolean fileExist(String file) {
        return this.zipEntries.containsKey(file);
    }

    public boolean addFile(FileDataAndType fileInfo) {
        // Returns true only when the name was not yet present. An existing entry is left
        // unchanged.
        if (null == this.zipEntries.putIfAbsent(fileInfo.getFileName(), fileInfo)) {
            return true;
        }
        return false;
    }

    public void replaceFile(FileDataAndType fileInfo) {
        // Adds the entry or overwrites an existing one with the same name.
        this.zipEntries.put(fileInfo.getFileName(), fileInfo);
    }

    public boolean removeFile(String fileName) {
        FileDataAndType fdt = this.zipEntries.remove(fileName);
        return fdt != null;
    }

    public FileDataAndType getFile(String file) {
        return this.zipEntries.get(file);
    }

    /**
     * Сохраняет данные zip контейнера в поток данных.
     * @param os - поток выхода для сохранения данных.
     * @throws IOException
     */
    public void save(OutputStream os) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            // A STORED entry needs its size, compressed size and CRC-32 set before putNextEntry,
            // so all three are computed from the data below. The comment string decodes the bytes
            // with the platform default charset.
            FileDataAndType mimetypeFileInfo = this.zipEntries.get("mimetype");
            if (null != mimetypeFileInfo) {
                byte [] data = mimetypeFileInfo.getData();
                zos.setComment("mimetype=" + new String(data));
                ZipEntry zipEntry = new ZipEntry("mimetype");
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
            }
            // Entries go out in map order. Any name equal to "mimetype" in any letter case is
            // skipped here; the only such entry ever written is the exact "mimetype" handled
            // above.
            for (String fileName : this.zipEntries.keySet()) {
                FileDataAndType fileInfo = this.zipEntries.get(fileName);
                byte [] data = fileInfo.getData();
                if (! fileName.equalsIgnoreCase("mimetype")) {
                    // These entries use the stream's default method, so sizes and CRC are filled
                    // in by ZipOutputStream.
                    ZipEntry zipEntry = new ZipEntry(fileName);
                    zos.putNextEntry(zipEntry);
                    zos.write(data);
                    zos.closeEntry();
                }
            }
        }
    }

    @Override
    public InputStream getStream(String fileName) throws IOException {
        return getInputStream(fileName);
    }

    @Override
    public Collection<byte[]> getDigest(
            String fileName,
            Collection<byte[]> digestAlgorithms) throws IOException, CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509ActionNotAllowedException {

        // The algorithm list is parsed first, then the entry is streamed once through all the
        // digests together. The encoded results are returned as the values of the map.
        Collection<AlgorithmIdentifier> algIdList = MessageDigestFunctionHelper.parseAlgIds(digestAlgorithms);
        try (InputStream is = getStream(fileName)) {
            Collection<DigestInfo> digestValues = DigestUtils.multiAlgStreamDigest(is, algIdList);
            Map<byte [], byte []> digestResult = MessageDigestFunctionHelper.encodeDigestInfoListToMap(digestValues);
            return digestResult.values();
        }
    }

    /**
     * One shared empty array marks each entry skipped for exceeding the size limit.
     */
    private static final byte[] ZERO_LENGTH_DATA = new byte[0];
    private final Map<String, FileDataAndType> zipEntries = new LinkedHashMap<>();

    public FileDataSource getDataSource() {
        return this;
    }

}
