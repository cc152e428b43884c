/*
 * Holds one manifest file-entry: a path, a media type and, optionally, the DOM element it came
 * from or was written to. unmarshal reads both attributes from an element and unescapes the path.
 * marshal writes the path escaped again, so the stored path is always the plain file name that
 * AsicEManifest uses as its map key.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.URIEncoder;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AsicEManifestFileEntry {

    public static final String MANIFEST_FILE_ENTRY = "manifest:file-entry";
    public static final String MANIFEST_FILE_ENTRY_FULL_PATH = "manifest:full-path";
    public static final String MANIFEST_FILE_ENTRY_MEDIA_TYPE = "manifest:media-type";

    // Element, если инициализирован из данных манифеста.
    private Element thisNode;

    private String filePath;
    private String mediaType;

    public AsicEManifestFileEntry(Element thisNode, String filePath, String mediaType) {

        this.thisNode = thisNode;
        // The path is mandatory because it is the manifest's lookup key; the media type may be
        // null, as with entries added without one.
        this.filePath = Objects.requireNonNull(filePath);
        this.mediaType = mediaType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Element getNode() {
        return this.thisNode;
    }

    /**
     *
     * Инициализация ManifestFileEntry из DOM элемента.
     *
     * @param e DOM элемент файла.
     *
     * @throws com.lorrivel.ccx509.CCX509InvalidFormatException Отсутствует обязательный атрибут.
     */
    public static AsicEManifestFileEntry unmarshal(Element e) throws CCX509InvalidFormatException {

        String fullPath = MyXMLUtils.getNodeAttributeString(e, MANIFEST_FILE_ENTRY_FULL_PATH);
        fullPath = URIEncoder.unescapeUri(fullPath);
        String mediaType = MyXMLUtils.getNodeAttributeString(e, MANIFEST_FILE_ENTRY_MEDIA_TYPE);

        // The check follows unescaping, so it rejects a path that is null after
        // URIEncoder.unescapeUri.
        if (null == fullPath) {
            throw new CCX509InvalidFormatException(String.format("Помилка у форматі manifest.xml: відсутнє або пусте значення '%s'.", MANIFEST_FILE_ENTRY_FULL_PATH));
        }

        if (null == mediaType) {
            throw new CCX509InvalidFormatException(String.format("Помилка у форматі manifest.xml: відсутнє або пусте значення '%s'.", MANIFEST_FILE_ENTRY_MEDIA_TYPE));
        }

        // Keeping the source element lets a later marshal into the same document be a no-op.
        return new AsicEManifestFileEntry(e, fullPath, mediaType);
    }

    public boolean marshal(Document doc) {
        if (null != this.thisNode) {
            // Same document: the existing node is reused and false is returned. Another document:
            // the link is dropped and a new element is built, and the old element is left where it
            // is.
            if (doc == this.thisNode.getOwnerDocument()) {
                return false;
            } else {
                // Разрываем связь с узлом (с другим документом).
                this.thisNode = null;
            }
        }

        // This local variable shadows the field until it is assigned to the field at the end.
        Element thisNode = doc.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", MANIFEST_FILE_ENTRY);
        String filePathEscaped = URIEncoder.escapeUri(this.filePath);
        thisNode.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", MANIFEST_FILE_ENTRY_FULL_PATH, filePathEscaped);
        thisNode.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", MANIFEST_FILE_ENTRY_MEDIA_TYPE, this.mediaType);
        this.thisNode = thisNode;
        return true;
    }

    @Override
    public String toString() {
        // Shows only the path and media type, not the DOM node.
        String s = String.format("filePath=%s, mediaType=%s)", this.filePath, this.mediaType);
        return s;
    }
}
