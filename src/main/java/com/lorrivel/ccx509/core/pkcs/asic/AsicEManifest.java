/*
 * Models an ASiC-E manifest.xml in the OpenDocument manifest namespace as file entries keyed by
 * path, kept in insertion order. A manifest parsed by unmarshal keeps its DOM element. One made by
 * create() starts with no element, and marshal must then be called to build the DOM. addFile and
 * removeFile update the map and, once an element exists, its child elements too, so the two stay
 * in step.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.MimeTypes;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AsicEManifest {

    /**
     * The same prefixed name is used to find the root when parsing and to create it when
     * marshalling.
     */
    public static final String MANIFEST = "manifest:manifest";

    /**
     * Null means no DOM exists yet; the field is set by unmarshal or by the first marshal.
     */
    private Element thisNode;
    /**
     * LinkedHashMap keeps entries in the order they were added. A repeated path replaces the value
     * but keeps the first position, so duplicate full-path entries in the input collapse to the
     * last one.
     */
    private LinkedHashMap<String, AsicEManifestFileEntry> fileEntries = new LinkedHashMap<>();

    public AsicEManifest(Element thisNode, Collection<? extends AsicEManifestFileEntry> fileEntries) {

        this.thisNode = thisNode;
        for (AsicEManifestFileEntry fileEntry : fileEntries) {
            this.fileEntries.put(fileEntry.getFilePath(), fileEntry);
        }

    }

    public Element getNode() {
        return thisNode;
    }

    public Collection<? extends AsicEManifestFileEntry> getFileEntries() {
        // Returns the map's live values view, so later addFile or removeFile calls show through
        // it.
        return fileEntries.values();
    }

    /**
     *
     * Инициализация Manifest из XML документа.
     *
     * @param is Поток с входными данными.
     *
     * @throws ParserConfigurationException Ошибка парсинга XML файла.
     * @throws org.xml.sax.SAXException Ошибка парсинга XML файла.
     * @throws java.io.IOException Ошибка ввода-вывода.
     * @throws CCX509InvalidFormatException Ошибка извлечения данных из XML файла.
     */
    public static AsicEManifest unmarshal(InputStream is) throws ParserConfigurationException, SAXException, IOException, CCX509InvalidFormatException {

        Document doc = MyXMLUtils.openXml(is);
        Element thisNode = MyXMLUtils.getChildWithFullName(doc, MANIFEST);

        if (null == thisNode) {
            throw new CCX509InvalidFormatException(String.format("Файл manifest.xml має невірний формат (відсутній елемент %s).", MANIFEST));
        }

        Collection<Element> fileEntryNodes = MyXMLUtils.getChildsWithFullName(thisNode, AsicEManifestFileEntry.MANIFEST_FILE_ENTRY);
        ArrayList<AsicEManifestFileEntry> fileEntries = new ArrayList<>();
        for (Element fileEntryNode : fileEntryNodes) {
            // A single entry with a missing attribute throws and aborts parsing of the whole
            // manifest.
            AsicEManifestFileEntry fileEntry = AsicEManifestFileEntry.unmarshal(fileEntryNode);
            fileEntries.add(fileEntry);
        }
        return new AsicEManifest(thisNode, fileEntries);
    }

    public boolean marshal(Document doc) {
        // Returns false without changes when an element already exists, so a parsed or already
        // marshalled manifest is never written twice.
        if (null != this.thisNode) {
            return false;
        }

        this.thisNode = doc.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", MANIFEST);
        for (AsicEManifestFileEntry fileEntry : this.fileEntries.values()) {
            // Entries from create() or addFile have no node, so each builds a new one; an entry
            // whose node already belongs to doc returns false and is not appended again.
            if (fileEntry.marshal(doc)) {
                Element el = fileEntry.getNode();
                if (null != el) {
                    this.thisNode.appendChild(el);
                }
            }
        }
        // The manifest becomes the document element, so doc must not already have one, because a
        // DOM Document accepts only one element child.
        doc.appendChild(this.thisNode);
        return true;
    }

    public static AsicEManifest create() {
        ArrayList<AsicEManifestFileEntry> fileEntries = new ArrayList<>();
        // The root entry "/" carries the container's MIME type.
        fileEntries.add(new AsicEManifestFileEntry(null, "/", "application/vnd.etsi.asic-e+zip"));
        return new AsicEManifest(null, fileEntries);
    }

    public boolean addFile(String file, String mimeType) {

        // An existing path is left untouched, including its media type.
        if (this.fileEntries.containsKey(file)) {
            return false;
        }

        if (null == mimeType) {
            // Only null triggers a lookup by file name; an empty string is kept as given.
            mimeType = MimeTypes.getFileMimeType(file);
        }

        AsicEManifestFileEntry fileEntry = new AsicEManifestFileEntry(null, file, mimeType);
        this.fileEntries.put(file, fileEntry);

        if (this.thisNode != null) {
            Document doc = this.thisNode.getOwnerDocument();
            // After marshal the entry's node belongs to the manifest's own document, so appending
            // it cannot mix documents.
            fileEntry.marshal(doc);
            Element el = fileEntry.getNode();
            this.thisNode.appendChild(el);
        }

        return true;
    }

    public boolean removeFile(String file) {
        AsicEManifestFileEntry entry = this.fileEntries.remove(file);
        if (null != entry) {

            if (this.thisNode != null) {
                Element entryNode = entry.getNode();
                // The node removed here is the one appended by marshal or addFile, or taken from
                // parsing, so it is a child of thisNode.
                this.thisNode.removeChild(entryNode);
            }

            return true;
        }
        return false;
    }

    public Document getDoc() {
        if (null != this.thisNode) {
            return this.thisNode.getOwnerDocument();
        }
        // A manifest built by create() has no document until marshal is called.
        return null;
    }

    public AsicEManifestFileEntry getFile(String file) {
        return this.fileEntries.get(file);
    }

}
