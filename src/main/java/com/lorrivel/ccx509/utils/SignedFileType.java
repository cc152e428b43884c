/*
 * Detects the format of a signed file from its first bytes and then from its structure. detectType
 * peeks at the stream through one BufferedInputStream with mark and reset: a ZIP local header
 * signature leads to a scan of the archive entries, a '<' after an optional BOM and white space
 * leads to a namespace-aware DOM parse, and a 0x30 byte leads to reading one ASN.1 object as
 * ContentInfo. Each detector reads from the same buffered stream, so the peeked bytes are not
 * lost.
 */
package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.core.pkcs.asic.AsicBasics;
import com.lorrivel.ccx509.core.pkcs.asic.AsicConstants;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Формат файлу з електронним підписом.
 */
public enum SignedFileType {
	/** CMS (CAdES) SignedData */
	CMS,
	/** контейнер ASiC-S */
	ASIC_S,
	/** контейнер ASiC-E з підписами CAdES */
	ASIC_E_CAdES,
	/** контейнер ASiC-E з підписами XAdES */
	ASIC_E_XAdES,
	/** XAdES, документ з підписами (ds:Signature - кореневий елемент) */
	XADES_DETACHED,
	/** XAdES, підпис всередині підписаного документа */
	XADES_ENVELOPED,
	/** формат не визначено */
	UNKNOWN;

	private static final String NS_URI_DS = "http://www.w3.org/2000/09/xmldsig#";

	private static final String MIMETYPE_ASIC_E = "application/vnd.etsi.asic-e+zip";

	/**
	 * Визначає формат за вмістом потоку: ZIP - контейнер ASiC (за mimetype та файлами в META-INF/),
	 * '<' - XML з ds:Signature, інакше - ContentInfo з SignedData. Потік читається до кінця
	 * розпізнаної структури.
	 */
	public static SignedFileType detectType(InputStream is) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		// Reset brings back the four peeked bytes, so the chosen detector reads the input from its
		// start.
		bis.mark(8);
		byte[] head = bis.readNBytes(4);
		bis.reset();

		// A stream shorter than four bytes fails this check and goes on to the XML and CMS checks.
		if (head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)
			return detectAsicType(bis);

		int first = skipXmlPrefix(bis);
		if (first == '<')
			return detectXmlType(bis);

		// 0x30 is the DER tag of a SEQUENCE, the outer type of ContentInfo.
		if (first == 0x30)
			return detectCmsType(bis);

		return UNKNOWN;
	}

	/**
	 * Skips a UTF-8 byte order mark and leading white space, and returns the next byte without
	 * consuming it (-1 at the end).
	 */
	private static int skipXmlPrefix(BufferedInputStream bis) throws IOException {
		bis.mark(3);
		byte[] bom = bis.readNBytes(3);
		// If the three bytes are not a UTF-8 BOM, or the stream is shorter than three bytes, reset
		// puts them back; a BOM stays consumed.
		if (!(bom.length == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF))
			bis.reset();
		while (true) {
			// Marking before each read lets the loop give back the first byte that is not white
			// space; at the end of the stream -1 is returned.
			bis.mark(1);
			int b = bis.read();
			if (b != ' ' && b != '\t' && b != '\r' && b != '\n') {
				bis.reset();
				return b;
			}
		}
	}

	private static SignedFileType detectAsicType(InputStream is) throws IOException {
		String mimeType = null;
		boolean hasP7s = false;
		boolean hasXadesSignatures = false;
		boolean hasAsicManifest = false;
		boolean hasManifest = false;

		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry;
		while (null != (entry = zis.getNextEntry())) {
			String name = entry.getName();
			if (name.equalsIgnoreCase("mimetype")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				zis.transferTo(bos);
				mimeType = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
			} else if (name.startsWith("META-INF/") && name.indexOf('/', 9) < 0) {
				String fileName = name.substring(9);
				// The checks run in order, so a name that matches the XAdES signatures pattern is
				// never also counted as a manifest or a .p7s file.
				if (AsicConstants.xadesSignaturesPattern.matcher(fileName).matches())
					hasXadesSignatures = true;
				else if (AsicConstants.asicManifestPattern.matcher(fileName).matches())
					hasAsicManifest = true;
				else if (fileName.equals("manifest.xml"))
					hasManifest = true;
				else if (fileName.endsWith(".p7s"))
					hasP7s = true;
			}
		}

		// An ASiC-S mimetype decides at once. Without the ASiC-E mimetype, a manifest picks
		// ASiC-E; a .p7s entry with no mimetype and no ASiC manifest gives ASIC_S.
		if (AsicBasics.ASICS_MIME_TYPE.equals(mimeType))
			return ASIC_S;
		boolean asicE = MIMETYPE_ASIC_E.equals(mimeType);
		if (hasXadesSignatures)
			return (asicE || hasManifest) ? ASIC_E_XAdES : ASIC_S;
		if (hasP7s)
			return (asicE || hasAsicManifest) ? ASIC_E_CAdES : ASIC_S;
		return UNKNOWN;
	}

	private static SignedFileType detectXmlType(InputStream is) throws IOException {
		Document doc;
		try {
			doc = MyXMLUtils.openXml(is);
		} catch (SAXException | ParserConfigurationException e) {
			return UNKNOWN;
		}

		Element root = doc.getDocumentElement();
		if (NS_URI_DS.equals(root.getNamespaceURI()) && "Signature".equals(root.getLocalName()))
			return XADES_DETACHED;

		// A ds:Signature anywhere below a root that is not one counts as enveloped.
		if (doc.getElementsByTagNameNS(NS_URI_DS, "Signature").getLength() > 0)
			return XADES_ENVELOPED;

		return UNKNOWN;
	}

	private static SignedFileType detectCmsType(InputStream is) throws IOException {
		try {
			DERObject obj = new ASN1InputStream(is).readObject();
			ContentInfo ci = ContentInfo.getInstance(obj);
			// Only the SignedData content type counts as CMS; any other ContentInfo gives UNKNOWN.
			if (null != ci && PKCSObjectIdentifiers.signedData.equals(ci.getContentType()))
				return CMS;
		} catch (IllegalArgumentException | ClassCastException e) {
			// not a ContentInfo
		}
		return UNKNOWN;
	}
}
