package com.lorrivel.ccx509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;
import java.util.Random;

public class CCX509FileContainerIO implements CCX509KeyContainerIO {

    protected String key_container_file;

    /**
     * Throws NullPointerException, not IllegalArgumentException, when the path is null, because
     * the instanceof test fails and getClass is then called on null.
     */
    public static CCX509FileContainerIO getInstance(String keyContainerPath) {
        if( keyContainerPath instanceof String )
            return new CCX509FileContainerIO(keyContainerPath);
        throw new IllegalArgumentException("Invalid argument type: "+keyContainerPath.getClass().getName());
    }

    public CCX509FileContainerIO(String keyContainerPath) {
        this.key_container_file = Objects.requireNonNull(keyContainerPath);
    }

    /**
     * Возвращает поток для чтения данных защищаемого контейнера.
     *
     * @return поток для чтения
     * @throws IOException проблемы ввода вывода
     */
    @Override
    public InputStream get_input_stream() throws IOException {
        try {
            // Opening runs in a privileged block so that callers whose protection domain lacks
            // file permission can still read the container.
            InputStream is = AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {

                @Override
                public InputStream run() throws IOException {
                    return new FileInputStream(key_container_file);
                }
            });
            return is;
        } catch (PrivilegedActionException e) {
            // run only throws IOException, so the wrapped cause is always an IOException.
            throw (IOException) e.getException();
        }
    }

    /**
     * Возвращает поток для записи данных защищаемого контейнера
     *
     * @return поток для записи
     * @throws IOException проблемы ввода вывода
     */
    @Override
    public OutputStream get_output_stream() throws IOException {
        try {
            OutputStream os = AccessController.doPrivileged(new PrivilegedExceptionAction<OutputStream>() {

                @Override
                public OutputStream run() throws IOException {
                    return new FileOutputStream(key_container_file);
                }
            });
            return os;
        } catch (PrivilegedActionException e) {
            throw (IOException) e.getException();
        }
    }


    /**
     * Overwrites the file in place from its start and syncs it, writing fileLength bytes by repeating the buffer; for example 10000
     * bytes with a 4096 buffer are written as 4096, 4096 and 1808.
     */
    private static void fillFile(String fileName, long fileLength, byte[] fillBuffer) throws IOException {
        // The stream is not closed if write throws.
        RandomAccessFile os = new RandomAccessFile(fileName, "rw");
        int bytesToWrite;
        while (fileLength > 0) {
            bytesToWrite = fileLength > fillBuffer.length ? fillBuffer.length : (int) fileLength;
            os.write(fillBuffer, 0, bytesToWrite);

            fileLength -= bytesToWrite;
        }
        os.getFD().sync();
        os.close();
    }

    /**
     * Перезаписывает файл случайными данными, затем символами 'Z', и удаляет его.
     *
     * @throws IOException в случае любого связанного с доступом к файлу
     *                     момента: когда путь не указывает на файл
     *                     или он не существует или еще что-то.
     */
    @Override
    public void invalidate_and_delete() throws IOException {

        Path filePath = FileSystems.getDefault().getPath(this.key_container_file);

        File file = filePath.toFile();

        // Directories and missing paths fall through to the IOException below.
        if (file.exists() && file.isFile()) {
            long fileLength = file.length();
            byte[] buffer = new byte[4096];

            // Pass one writes random bytes and pass two writes 'Z'; both keep the original length
            // before the file is deleted.
            Random rnd = new Random(System.nanoTime());
            rnd.nextBytes(buffer);
            fillFile(this.key_container_file, fileLength, buffer);

            for (int i = 0; i < buffer.length; ++i) buffer[i] = 'Z';
            fillFile(this.key_container_file, fileLength, buffer);

            //all good at this point
            Files.delete(filePath);
            return;
        }

        throw new IOException("Неможливо знищити ключовий контейнер, тому що шлях до нього вказує не на файл: " + this.key_container_file);
    }

    @Override
    public int get_is_flags() {
        // No flags are set for plain files.
        return 0;
    }

    @Override
    public int get_os_flags() {
        return 0;
    }
}
