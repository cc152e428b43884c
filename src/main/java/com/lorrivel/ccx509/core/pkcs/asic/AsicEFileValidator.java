package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.xades.FileDataAndType;

public class AsicEFileValidator {

    /**
     * Нормализовать имя файла.
     * <ul>
     * <li>Заменить '\' на '/', убрать начальный '/'.</li>
     * <li>Заменить начальный "./" на пустую строку (удалить).</li>
     * <li>TRIM.</li>
     * </ul>
     *
     * @param fileName Исходное имя файла.
     * @return Преобразованное имя файла.
     */
    public static String normalizeFileName(String fileName) {

        // The first trim lets leading spaces before '/' or "./" be stripped; the final trim
        // removes spaces uncovered after that. Only one leading '/' and one "./" are removed, e.g.
        // "//a" gives "/a".
        fileName = fileName.trim();
        // Заменить '\' на '/', убрать начальный '/'.
        fileName = fileName.replace('\\', '/');

        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        // Заменить начальный "./" на пустую строку (удалить).
        if (fileName.startsWith("./")) {
            fileName = fileName.substring(2);
        }

        fileName = fileName.trim();
        return fileName;
    }

    /**
     * Валидация элемента контейнера.
     * <ul>
     * <li>Проверить что filePath не пуста и не равно 'mimetype'.</li>
     * <li>Заменить '\' на '/', убрать начальный '/'.</li>
     * <li>Заменить начальный "./" на пустую строку (удалить).</li>
     * <li>Проверить, что filePath не пуст</li>
     * <li>filePath не содержит "META-INF/"</li>
     * <li>длина файла не нулевая</li>
     * <li>Mime/Type, если задан, содержит "/".</li>
     * </ul>
     *
     * @param entry Информация о файле для упаковки (сам файл, MIME_TYPE, относительное имя).
     *
     * @return Нормализованное имя файла.
     *
     * @throws java.lang.IllegalArgumentException При ошибке входных данных.
     */
    public static String validate(FileDataAndType entry) {

        String fileName = entry.getFileName();
        byte[] entryData = entry.getData();
        String mimeType = entry.getMimeType();

        // fileName must be non-null; a name of only spaces passes this check and is rejected after
        // normalization.
        if (fileName.isEmpty()) {
            throw new IllegalArgumentException(String.format("Неприпустиме ім'я файла: '%s'", fileName));
        }

        fileName = AsicEFileValidator.normalizeFileName(fileName);

        // "META-INF/" is refused anywhere in the path, not only as a prefix; the check runs on the
        // normalized name so "\META-INF\x" is caught as well.
        if (fileName.isEmpty() || fileName.contains("META-INF/") || fileName.equals("mimetype")) {
            throw new IllegalArgumentException(String.format("Неприпустиме ім'я файла: '%s'", fileName));
        }

        if (entryData.length == 0) {
            throw new IllegalArgumentException("Файл не може мати нульову довжину.");
        }

        // A null or empty MIME type is allowed; any other value needs a '/'.
        if (null != mimeType && !mimeType.isEmpty() && mimeType.indexOf('/') < 0) {
            throw new IllegalArgumentException(String.format("Неприпустиме значеня MimeType для файла '%s': '%s'.", fileName, mimeType));
        }
        return fileName;
    }

}
