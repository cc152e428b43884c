/*
 * Reads, builds and writes an ASiC-E container held in memory as a zip. Each XAdES signature file
 * under META-INF/ is parsed into an inner signature group and tracked by its zip path in an
 * insertion-ordered map, next to a manifest object. Loading checks the mimetype entry, collects
 * the signature entries and parses the manifest when one exists. Adding files, signing, sealing
 * and importing update the zip, the manifest and the map together. Sealing signs the manifest plus
 * every existing signature file, and after that the state-changing methods throw until removeSeal
 * drops the seal.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.asic.AsicEXAdESContainer;
import com.lorrivel.ccx509.asic.AsicEXAdESSignatureGroup;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.utils.MimeTypes;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import com.lorrivel.ccx509.core.utils.ZipInMemory;
import com.lorrivel.ccx509.core.xades.DSSignature;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;
import com.lorrivel.ccx509.core.xades.SigNodeLocator;
import com.lorrivel.ccx509.core.xades.SignableData;
import com.lorrivel.ccx509.core.xades.Xades;
import com.lorrivel.ccx509.xades.FileDataAndType;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AsicEXAdESFileImpl implements AutoCloseable, AsicEXAdESContainer {
	/**
	 * Passed to every signature group this container creates or parses; the constructors reject
	 * null.
	 */
	private final X509Manager x509Mgr;
	/**
	 * Holds every container entry, including mimetype, manifest and signature files; saveTo writes
	 * it out as one zip.
	 */
	private final ZipInMemory zip;
	/**
	 * Maps each signature file's zip path to its parsed group; insertion order drives the order of
	 * getSealSignatureFiles and so which seal getSealSignature picks.
	 */
	private final Map<String, AsicEXAdESSignatures> signatures = new LinkedHashMap<String, AsicEXAdESSignatures>();
	/**
	 * Changed by addFile, sealContainer and removeSeal; it reaches the zip only through
	 * flushManifest.
	 */
	private AsicEManifest manifest;
	/**
	 * Set once by close and never reset; checked by assertNotClosed.
	 */
	private boolean closed = false;

	/**
	 * Non-static, so each group reaches the outer zip, manifest and signatures map through
	 * AsicEXAdESFileImpl.this; it also uses xadesDoc, xadesRoot and signatureList inherited from
	 * Xades.
	 */
	public class AsicEXAdESSignatures extends Xades
			implements AsicEXAdESSignatureGroup {
		/**
		 * Counts sign calls since the last clearModified; isModified reports whether it is above
		 * zero.
		 */
		private int modificationCount = 0;

		/**
		 * Wraps an element already placed in a document, as doSign does with a fresh root.
		 */
		protected AsicEXAdESSignatures(X509Manager x509Mgr, Element signedNode)
				throws CCX509InvalidSignatureFormatException {
			super(x509Mgr, signedNode);
		}

		/**
		 * Parses XML from the stream; the locator picks the node holding the signatures.
		 */
		protected AsicEXAdESSignatures(X509Manager x509Mgr, InputStream is,
				SigNodeLocator sigNodeLocator)
				throws CCX509InvalidSignatureFormatException, IOException {
			super(x509Mgr, openXml(is), sigNodeLocator);
		}

		public void setModified() {
			this.modificationCount++;
		}

		public void clearModified() {
			this.modificationCount = 0;
		}

		public boolean isModified() {
			return this.modificationCount > 0;
		}

		/**
		 * Creates the signature against this group's root, records it in signatureList and marks
		 * the group modified, then appends its element to the root only if marshal returns true
		 * and a node exists. It changes only the in-memory DOM, so a caller must serialize
		 * getDocument() to persist it.
		 */
		public DSSignature sign(SignableData.Files filesToBeSigned,
				XAdESSignatureCreateOptions sigOptions)
				throws CCX509CertificateNotFoundException,
				CCX509CertificateLoadException, CCX509NoActiveKeyException,
				CCX509UnsupportedAlgorithmException, CCX509SignatureException,
				CCX509CertificateNotValidException, CCX509OCSPException,
				IllegalArgumentException, CCX509TimeStampException {
			DSSignature sig = DSSignature.create(this, this.xadesRoot,
					filesToBeSigned, sigOptions);

			this.signatureList.add(sig);
			setModified();

			if (sig.marshal(this.xadesDoc)) {
				Element el = sig.getNode();
				if (null != el) {
					this.xadesRoot.appendChild(el);
				}
			}

			return sig;
		}

		/**
		 * Adds another signature to this group's existing file. The group finds its own file name,
		 * checks that every requested file is in both the zip and the manifest before anything is
		 * signed, then signs and rewrites the whole group document over the same zip entry.
		 */
		@Override
		public XAdESSignature addSignature(Set<String> files,
				XAdESSignatureCreateOptions sigOptions)
				throws CCX509CertificateNotFoundException,
				CCX509CertificateLoadException, CCX509NoActiveKeyException,
				CCX509UnsupportedAlgorithmException, CCX509SignatureException,
				CCX509CertificateNotValidException, CCX509OCSPException,
				IllegalArgumentException, CCX509TimeStampException,
				IOException {

			AsicEXAdESFileImpl.this.assertNotSealed();

			String sigFileName = null;

			// Reverse lookup by object identity; a group dropped from the map, for example by
			// removeSeal, finds no name and gets the exception below.
			for (String sigFile : AsicEXAdESFileImpl.this.signatures.keySet()) {
				AsicEXAdESSignatures sig = AsicEXAdESFileImpl.this.signatures
						.get(sigFile);
				if (sig == this) {
					sigFileName = sigFile;
					break;
				}
			}

			if (null == sigFileName) {
				throw new CCX509SignatureException(
						"Не знайдено файл з електронними підписами.");
			}

			for (String file : files) {

				// The checks use the normalized name, while the signable data below is built from
				// the set as given.
				String fileName = AsicEFileValidator.normalizeFileName(file);

				if (!AsicEXAdESFileImpl.this.zip.fileExist(fileName)) {
					throw new FileNotFoundException(
							String.format("Не знайдено файл '%s'.", fileName));
				}

				AsicEManifestFileEntry manifestEntry = AsicEXAdESFileImpl.this.manifest
						.getFile(fileName);

				if (null == manifestEntry) {
					throw new FileNotFoundException(String.format(
							"В маніфесті не знайдено файл '%s'.", fileName));
				}

				// Fallback order for the media type: manifest entry, then the zip entry's own
				// type, then a type derived from the file name.
				String mimeType = manifestEntry.getMediaType();

				if (null == mimeType) {
					FileDataAndType fdt = AsicEXAdESFileImpl.this.zip
							.getFile(fileName);
					mimeType = fdt.getMimeType();
					if (null == mimeType) {
						mimeType = MimeTypes.getFileMimeType(fileName);
					}
				}
			}

			SignableData.Files signableData = new SignableData.Files(
					AsicEXAdESFileImpl.this.zip, files);

			DSSignature sig = sign(signableData, sigOptions);
			// Serialized after sign so the written XML already holds the new signature element.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyXMLUtils.writeXml(getDocument(), bos);

			FileDataAndType sigXmlData = new FileDataAndType(sigFileName,
					bos.toByteArray(), null);

			// Overwrites the existing signature entry of the same name rather than adding a new
			// one.
			AsicEXAdESFileImpl.this.zip.replaceFile(sigXmlData);

			return sig;
		}

		@Override
		public Collection<? extends XAdESSignature> getSignatureGroup() {
			return getSignatures();
		}
	}

	/**
	 * The file stream is closed when the constructor returns or throws.
	 */
	public static AsicEXAdESFileImpl getInstance(X509Manager x509Mgr,
			File asiceFile)
			throws CCX509InvalidSignatureFormatException, IOException {
		try (InputStream is = new FileInputStream(asiceFile)) {
			return new AsicEXAdESFileImpl(x509Mgr, is);
		}
	}

	public static AsicEXAdESFileImpl getInstance(X509Manager x509Mgr,
			InputStream is)
			throws CCX509InvalidSignatureFormatException, IOException {
		return new AsicEXAdESFileImpl(x509Mgr, is);
	}

	/**
	 * Creates an empty container with a fresh manifest; no mimetype entry exists until saveTo adds
	 * one.
	 */
	public AsicEXAdESFileImpl(X509Manager x509Mgr) {
		this.x509Mgr = Objects.requireNonNull(x509Mgr,
				"x509Mgr cannot be null.");
		this.manifest = AsicEManifest.create();
		this.zip = new ZipInMemory();
		this.closed = false;
	}

	/**
	 * Loads the zip, requires the exact ASiC-E mimetype, parses every signature file under
	 * META-INF/, then reads the manifest.
	 */
	public AsicEXAdESFileImpl(X509Manager x509Mgr, InputStream asiceIs)
			throws CCX509InvalidSignatureFormatException, IOException {
		this.x509Mgr = Objects.requireNonNull(x509Mgr,
				"x509Mgr cannot be null.");

		String mimeType = null;
		ArrayList<String> signaturesZipEntries = new ArrayList<String>();

		try {
			this.zip = new ZipInMemory(asiceIs);

			mimeType = AsicBasics.readMimeType(this.zip);
			// Exact string match, so any other value, including one with extra parameters, is
			// rejected as the wrong container type.
			if (!mimeType.equals("application/vnd.etsi.asic-e+zip")) {
				throw new CCX509InvalidSignatureFormatException(String.format(
						"Mime-type, зазначений у контейнері, не відповідає типу контейнера ASIC-E: %s.",
						mimeType));
			}

			Collection<String> entries = this.zip.getFileList();

			// Only paths starting with META-INF/ whose remaining name fits the signature pattern
			// count; other META-INF entries such as the manifest are skipped.
			for (String fileInZip : entries) {
				if (fileInZip.startsWith("META-INF/")) {
					if (isSignatureFile(fileInZip)) {
						signaturesZipEntries.add(fileInZip);
					}
				}
			}

			// Each signature entry is parsed in zip listing order and stored under its entry path;
			// a parse failure aborts the whole load.
			for (String zipEntry : signaturesZipEntries) {
				InputStream is = this.zip.getInputStream(zipEntry);
				AsicEXAdESSignatures signature = new AsicEXAdESSignatures(
						this.x509Mgr, is, new SigNodeLocator.AsicEXades());
				this.signatures.put(zipEntry, signature);
			}
		} catch (ZipException e) {
			throw new CCX509InvalidSignatureFormatException(
					"Помилка у форматі ASIC-E файла: "
							+ e.getLocalizedMessage(),
					e);
		}

		InputStream is = this.zip.getInputStream("META-INF/manifest.xml");

		// When the zip has no manifest.xml entry, the manifest field is not assigned here.
		if (null != is) {
			try {
				this.manifest = AsicEManifest.unmarshal(is);
			} catch (CCX509InvalidFormatException
					| ParserConfigurationException | SAXException e) {
				throw new CCX509InvalidSignatureFormatException(e);
			}
		}
	}

	@Override
	public Collection<? extends AsicEXAdESSignatureGroup> getSignatureGroups() {
		assertNotClosed();
		// Returns a new list, so callers cannot change the map, though the groups themselves are
		// the live objects.
		ArrayList<AsicEXAdESSignatureGroup> signatureGroups = new ArrayList<AsicEXAdESSignatureGroup>();
		for (AsicEXAdESSignatures sigGroup : this.signatures.values()) {
			signatureGroups.add(sigGroup);
		}
		return signatureGroups;
	}

	/**
	 * Strips the META-INF/ prefix and tests the rest with matches(), so the whole remaining name
	 * must fit the pattern; paths outside META-INF/ return false.
	 */
	public static boolean isSignatureFile(String filePath) {
		if (filePath.startsWith("META-INF/")) {
			String fileName = filePath.substring("META-INF/".length());

			Matcher m = AsicConstants.xadesSignaturesPattern.matcher(fileName);
			if (m.matches()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public FileDataSource getDataSource() {
		assertNotClosed();

		return this.zip.getDataSource();
	}

	@Override
	public boolean validateAll(XAdESSignatureVerifyOptions verifyOptions)
			throws CCX509CertificateNotFoundException,
			CCX509CertificateLoadException, CCX509TimeStampException,
			CCX509CertificateNotValidException, CCX509OCSPException,
			CCX509UnsupportedAlgorithmException, CCX509SignatureException,
			CCX509InvalidSignatureFormatException {

		assertNotClosed();

		// Stops at the first signature that fails and returns false; with no signatures at all it
		// returns true. Exceptions from validate propagate.
		for (AsicEXAdESSignatures signedXml : this.signatures.values()) {
			Collection<? extends XAdESSignature> sigList = signedXml
					.getSignatures();

			for (XAdESSignature sig : sigList) {
				boolean sigValid = sig.validate(verifyOptions,
						this.zip.getDataSource());
				if (!sigValid) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void saveTo(OutputStream os) throws IOException {
		assertNotClosed();

		// The mimetype entry is added only when missing; getBytes() uses the platform default
		// charset.
		if (!this.zip.fileExist("mimetype")) {
			FileDataAndType fileData = new FileDataAndType("mimetype",
					"application/vnd.etsi.asic-e+zip".getBytes(), null);
			this.zip.addFile(fileData);
		}

		// Writes the manifest before saving so the saved zip carries its current state.
		flushManifest();

		this.zip.save(os);
	}

	/**
	 * Returns false without touching the manifest when the normalized name already exists, and
	 * updates the manifest only after the zip accepted the entry. Example: adding "doc.pdf" twice
	 * gives true, then false.
	 */
	@Override
	public boolean addFile(FileDataAndType fileData) {
		assertNotClosed();
		assertNotSealed();

		// validate returns the normalized name, which replaces the caller's name in the stored
		// entry.
		String fileName = AsicEFileValidator.validate(fileData);

		if (this.zip.fileExist(fileName)) {
			return false;
		}

		FileDataAndType modFileData = new FileDataAndType(fileName,
				fileData.getData(), fileData.getMimeType());
		if (this.zip.addFile(modFileData)) {

			this.manifest.addFile(fileName, fileData.getMimeType());

			return true;
		}

		return false;
	}

	/**
	 * Uses the manifest's existing document when it has one; otherwise builds a new document and
	 * marshals the manifest into it. The result replaces META-INF/manifest.xml in the zip.
	 */
	private void flushManifest() throws FileNotFoundException, IOException {
		Document doc = this.manifest.getDoc();
		if (null == doc) {
			doc = MyXMLUtils.createXml();
			this.manifest.marshal(doc);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		MyXMLUtils.writeXml(doc, bos);

		FileDataAndType fileData = new FileDataAndType("META-INF/manifest.xml",
				bos.toByteArray(), null);
		this.zip.replaceFile(fileData);
	}

	@Override
	public Collection<String> getFileList() {
		assertNotClosed();

		ArrayList<String> fileList = new ArrayList<String>();

		Collection<String> zipFiles = this.zip.getFileList();

		for (String fileName : zipFiles) {
			// contains() rather than startsWith(), so a path such as "a/META-INF/x" is excluded
			// too, as is the exact top-level "mimetype".
			if ((!fileName.contains("META-INF/"))
					&& (!fileName.equals("mimetype"))) {

				fileList.add(fileName);
			}
		}

		return fileList;
	}

	@Override
	public Collection<String> getManifestedFiles() {
		assertNotClosed();

		ArrayList<String> fileList = new ArrayList<String>();

		Collection<? extends AsicEManifestFileEntry> manifestedFiles = this.manifest
				.getFileEntries();

		for (AsicEManifestFileEntry manifestFileEntry : manifestedFiles) {
			// Skips the entry whose path is "/", the one standing for the container itself.
			if (!manifestFileEntry.getFilePath().equals("/")) {
				String filePath = manifestFileEntry.getFilePath();
				fileList.add(filePath);
			}
		}

		return fileList;
	}

	@Override
	public Collection<String> getSignedFiles() {

		assertNotClosed();

		// A LinkedHashSet removes files covered by several signatures and keeps the order in which
		// they were first seen.
		Set<String> allSignedFiles = new LinkedHashSet<String>();

		Collection<? extends AsicEXAdESSignatureGroup> sigGroups = getSignatureGroups();

		for (AsicEXAdESSignatureGroup sigGroup : sigGroups) {
			Collection<? extends XAdESSignature> signatures = sigGroup
					.getSignatureGroup();

			for (XAdESSignature sig : signatures) {
				allSignedFiles.addAll(sig.getSignedFiles());
			}
		}

		return allSignedFiles;
	}

	/**
	 * A signature file counts as a seal when any signature in it covers META-INF/manifest.xml;
	 * each such file is added once, in map order.
	 */
	public LinkedHashSet<String> getSealSignatureFiles() {
		LinkedHashSet<String> sealSigFiles = new LinkedHashSet<String>();

		for (String sigFile : this.signatures.keySet()) {
			AsicEXAdESSignatureGroup group = this.signatures.get(sigFile);

			for (XAdESSignature sig : group.getSignatureGroup()) {
				Set<String> signedFiles = new HashSet<String>(
						sig.getSignedFiles());

				if (signedFiles.contains("META-INF/manifest.xml")) {
					sealSigFiles.add(sigFile);
				}
			}
		}

		return sealSigFiles;
	}

	@Override
	public boolean isSealed() {
		assertNotClosed();

		Set<String> sealSigFiles = getSealSignatureFiles();
		if (sealSigFiles.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Removes each seal file from the manifest, zip and map, then drops the remaining signature
	 * files from the manifest, since sealContainer listed them there before signing.
	 */
	@Override
	public void removeSeal() {
		assertNotClosed();

		if (!isSealed()) {
			return;
		}

		Set<String> sealSigFiles = getSealSignatureFiles();
		for (String sigFile : sealSigFiles) {
			this.manifest.removeFile(sigFile);
			this.zip.removeFile(sigFile);
			this.signatures.remove(sigFile);
		}

		for (String sigFile : this.signatures.keySet()) {
			this.manifest.removeFile(sigFile);
		}
	}

	@Override
	public XAdESSignature sign(Set<String> files,
			XAdESSignatureCreateOptions sigOptions)
			throws CCX509CertificateNotFoundException,
			CCX509CertificateLoadException, CCX509NoActiveKeyException,
			CCX509UnsupportedAlgorithmException, CCX509SignatureException,
			CCX509CertificateNotValidException, CCX509OCSPException,
			IllegalArgumentException, CCX509TimeStampException, IOException {
		assertNotClosed();
		assertNotSealed();

		// Every file is checked before anything is written, so a missing file leaves the container
		// unchanged.
		for (String file : files) {

			String fileName = AsicEFileValidator.normalizeFileName(file);

			if (!this.zip.fileExist(fileName)) {
				throw new FileNotFoundException(
						String.format("В контейнері відсутній файл '%s'.",
								fileName));
			}

			AsicEManifestFileEntry manifestEntry = this.manifest
					.getFile(fileName);

			if (null == manifestEntry) {
				throw new FileNotFoundException(String.format(
						"В маніфесті контейнера відсутнє посилання на файл '%s'.",
						fileName));
			}

			String mimeType = manifestEntry.getMediaType();

			if (null == mimeType) {
				FileDataAndType fdt = this.zip.getFile(fileName);
				mimeType = fdt.getMimeType();
				if (null == mimeType) {
					mimeType = MimeTypes.getFileMimeType(fileName);
				}
			}
		}

		// The name is chosen before signing; the new signature file is added to the zip but not to
		// the manifest.
		String sigFileName = createSigFileName();

		// Writes the current manifest into the zip before the signature is made.
		flushManifest();

		DSSignature sig = doSign(sigFileName, files, sigOptions);

		return sig;

	}

	@Override
	public XAdESSignature sealContainer(XAdESSignatureCreateOptions sigOptions)
			throws CCX509CertificateNotFoundException,
			CCX509CertificateLoadException, CCX509NoActiveKeyException,
			CCX509UnsupportedAlgorithmException, CCX509SignatureException,
			CCX509CertificateNotValidException, CCX509OCSPException,
			IllegalArgumentException, CCX509TimeStampException, IOException {
		assertNotClosed();
		assertNotSealed();

		// The seal covers every current signature file plus the manifest, in map order with the
		// manifest last.
		Set<String> tbsFiles = new LinkedHashSet<String>(
				this.signatures.keySet());
		tbsFiles.add("META-INF/manifest.xml");

		// Signature files and the seal file are listed in the manifest with no media type before
		// flushing, so the signed manifest bytes already include them.
		for (String sigFileName : this.signatures.keySet()) {
			this.manifest.addFile(sigFileName, null);
		}

		// Fixed seal name; a second seal cannot collide because assertNotSealed rejects a sealed
		// container above.
		String sigFileName = String.format("%ssignatures_seal.xml",
				"META-INF/");
		this.manifest.addFile(sigFileName, null);

		flushManifest();

		DSSignature sig = doSign(sigFileName, tbsFiles, sigOptions);

		return sig;
	}

	/**
	 * Builds a fresh document whose root is asic:XAdESSignatures in the ETSI namespace, signs into
	 * it, registers the group, then serializes it and adds it to the zip under the given name.
	 */
	private DSSignature doSign(String sigFileName, Set<String> files,
			XAdESSignatureCreateOptions sigOptions)
			throws CCX509CertificateNotFoundException,
			CCX509CertificateLoadException, CCX509NoActiveKeyException,
			CCX509UnsupportedAlgorithmException, CCX509SignatureException,
			CCX509CertificateNotValidException, CCX509OCSPException,
			IllegalArgumentException, CCX509TimeStampException,
			FileNotFoundException, IOException {
		Document xadesDoc = MyXMLUtils.createXml();
		Element xadesRoot = xadesDoc.createElementNS(
				"http://uri.etsi.org/02918/v1.2.1#", "asic:XAdESSignatures");

		xadesDoc.appendChild(xadesRoot);

		AsicEXAdESSignatures asicSig;
		try {
			asicSig = new AsicEXAdESSignatures(this.x509Mgr, xadesRoot);
		} catch (CCX509InvalidSignatureFormatException e) {
			// A format error while wrapping the freshly built root is rethrown as an unchecked
			// exception.
			throw new CCX509RuntimeException(e);
		}

		SignableData.Files signableData = new SignableData.Files(this.zip,
				files);

		DSSignature sig = asicSig.sign(signableData, sigOptions);

		// Registered in the map before the file is written, so isSealed sees a new seal right
		// away.
		this.signatures.put(sigFileName, asicSig);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		MyXMLUtils.writeXml(asicSig.getDocument(), bos);

		FileDataAndType sigXmlData = new FileDataAndType(sigFileName,
				bos.toByteArray(), null);

		// addFile, not replaceFile; for ordinary signatures createSigFileName has already picked a
		// name not in the zip.
		this.zip.addFile(sigXmlData);

		return sig;
	}

	/**
	 * Tries signatures000.xml, signatures001.xml and so on under META-INF/ and returns the first
	 * name not in the zip. Example: with 000 and 001 present it returns signatures002.xml; past
	 * 999, %03d gives four digits.
	 */
	private String createSigFileName() {
		int sigFileIndex = 0;
		String sigFileName = null;

		while (true) {
			sigFileName = String.format("%ssignatures%03d.xml", "META-INF/",
					sigFileIndex);
			if (!this.zip.fileExist(sigFileName)) {
				break;
			}

			sigFileIndex++;
		}

		return sigFileName;
	}

	@Override
	public void importContainerContents(AsicEXAdESContainer asiceCont)
			throws IOException, CCX509ActionNotAllowedException {
		assertNotClosed();
		assertNotSealed();

		// The cast makes this accept only this implementation; any other container throws
		// ClassCastException.
		AsicEXAdESFileImpl asice = (AsicEXAdESFileImpl) asiceCont;

		AsicEManifest srcManifest = asice.manifest;

		ArrayList<FileDataAndType> filesToBeAdded = new ArrayList<FileDataAndType>();

		Collection<String> srcSignedFiles = asice.getSignedFiles();

		// First pass reads and compares all files and throws on a content conflict before any file
		// is added.
		for (String srcFilePath : srcSignedFiles) {
			AsicEManifestFileEntry srcManifestFileEntry = srcManifest
					.getFile(srcFilePath);

			// Paths under META-INF/ are covered only by seals, which are not imported.
			if (null == srcManifestFileEntry || srcFilePath.contains("META-INF/")) {
				continue;
			}

			AsicEManifestFileEntry thisFileManifestEntry = this.manifest
					.getFile(srcFilePath);

			byte[] srcFileData;
			try (InputStream srcIs = asice.getDataSource()
					.getStream(srcFilePath)) {
				srcFileData = StreamUtils.readStreamFully(srcIs);
			} catch (IOException e) {
				throw new IOException(String.format(
						"Помилка читання даних файла '%s' з контейнера, що додається.",
						srcFilePath), e);
			}

			// A path already here is accepted only if its bytes are identical; it is then not
			// added again.
			if (null != thisFileManifestEntry) {
				byte[] thisFileData;

				try (InputStream is = getDataSource()
						.getStream(srcFilePath)) {
					thisFileData = StreamUtils.readStreamFully(is);
				} catch (IOException e) {
					throw new IOException(String.format(
							"Помилка читання даних файла '%s' з контейнера, у який додаються дані.",
							srcFilePath), e);
				}

				if (!Arrays.equals(srcFileData, thisFileData)) {
					throw new CCX509ActionNotAllowedException(String.format(
							"Файл '%s' вже присутній у контейнері та його вміст не співпадає.",
							srcFilePath));
				}
			} else {
				// Uses the source manifest's path and media type for the copied entry.
				FileDataAndType srcFdt = new FileDataAndType(
						srcManifestFileEntry.getFilePath(), srcFileData,
						srcManifestFileEntry.getMediaType());

				filesToBeAdded.add(srcFdt);
			}
		}

		for (FileDataAndType fdt : filesToBeAdded) {
			// addFile's return value is ignored, and it re-runs the closed and sealed checks.
			addFile(fdt);
		}

		Map<String, AsicEXAdESSignatures> srcSignatures = asice.signatures;
		Set<String> srcSealSigFiles = asice.getSealSignatureFiles();

		for (String srcSigFile : srcSignatures.keySet()) {
			// Source seals are skipped because they cover the source manifest, which is not
			// imported.
			if (srcSealSigFiles.contains(srcSigFile)) {
				continue;
			}

			AsicEXAdESSignatures sig = srcSignatures.get(srcSigFile);

			// Each copied file is added to the zip before the next name is chosen, so successive
			// names keep advancing.
			String sigFileName = createSigFileName();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyXMLUtils.writeXml(sig.getDocument(), bos);

			try {
				// Reparsed from the serialized bytes so the new group has its own DOM, separate
				// from the source container's.
				this.signatures.put(sigFileName, new AsicEXAdESSignatures(
						this.x509Mgr, new ByteArrayInputStream(bos.toByteArray()),
						new SigNodeLocator.AsicEXades()));
			} catch (CCX509InvalidSignatureFormatException e) {
				throw new CCX509RuntimeException(e);
			}

			FileDataAndType sigXmlData = new FileDataAndType(sigFileName,
					bos.toByteArray(), null);

			this.zip.addFile(sigXmlData);
		}
	}

	@Override
	public XAdESSignature getSealSignature() {
		// Unlike most public methods, this does not check the closed flag.
		ArrayList<String> sealSigFiles = new ArrayList<String>(
				getSealSignatureFiles());
		if (sealSigFiles.isEmpty()) {
			return null;
		}

		// Takes the last seal file in map order, then returns the first signature in it covering
		// the manifest, or null.
		String sealSigFile = sealSigFiles.get(sealSigFiles.size() - 1);
		AsicEXAdESSignatures sigs = this.signatures.get(sealSigFile);

		for (XAdESSignature sig : sigs.getSignatureGroup()) {
			HashSet<String> signedFiles = new HashSet<String>(
					sig.getSignedFiles());

			if (signedFiles.contains("META-INF/manifest.xml")) {
				return sig;
			}
		}

		return null;
	}

	private void assertNotClosed() {
		if (this.closed) {
			throw new IllegalStateException(
					"Операція із закритим контейнером.");
		}
	}

	/**
	 * isSealed also runs the closed check, so this throws IllegalStateException in both states.
	 */
	private void assertNotSealed() {
		if (isSealed()) {
			throw new IllegalStateException(
					"Операція неможлива, тому що контейнер підписан електронним підписом.");
		}
	}

	/**
	 * Only sets the flag; the zip and parsed signatures stay in memory, and repeat calls do
	 * nothing.
	 */
	@Override
	public void close() throws Exception {
		if (!this.closed) {
			this.closed = true;
		}
	}
}
