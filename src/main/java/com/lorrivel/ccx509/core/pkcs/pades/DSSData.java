/*
 * Reads the Document Security Store of a loaded PDF. The constructor parses the certificate and
 * OCSP arrays under the catalog's DSS entry into maps. Each map goes from a parsed object to the
 * PDF stream it was read from, and the VRI table is built from the same dictionary. All reading
 * happens once, so the getters return only what was parsed then. When the DSS entry or either
 * array is absent, the matching map is empty rather than null.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;

/**
 * Зчитана з існуючого PDF документу DSS інформація, або публічних ключів або OCSP, які дозволяють верифікацію PAdES-LT підпису 
 */
public class DSSData {
	/**
	 * Keys are parsed certificates and values are the DSS streams each one was read from, as
	 * filled by PDFUtils.readCertsFromArray.
	 */
	private final Map<CCX509Certificate,COSStream> certs;
	private final Map<CCX509OCSPResponse,COSStream> ocsps;
	private final VRITable vri;
	
	public DSSData(PDDocument pdfDoc) {
		PDDocumentCatalog docCatalog = pdfDoc.getDocumentCatalog();
		COSDictionary catalog = docCatalog.getCOSObject();
		COSDictionary dss = catalog.getCOSDictionary(COSName.DSS);
		if (null != dss) {
			COSArray certs = dss.getCOSArray(COSName.CERTS);
			COSArray ocsps = dss.getCOSArray(COSName.OCSPS);
			if (null != certs) this.certs = PDFUtils.readCertsFromArray(certs);
			else this.certs = Collections.emptyMap();
			if (null != ocsps) this.ocsps = PDFUtils.readOcspsFromArray(ocsps);
			else this.ocsps = Collections.emptyMap();
		} else {
			this.certs = Collections.emptyMap();
			this.ocsps = Collections.emptyMap();
		}
		// Runs even when the catalog has no DSS entry, so dss may be null here.
		vri = VRITable.getInstance(dss);
	}
	
	public Map<CCX509Certificate, COSStream> getCerts() { return certs; }
	/**
	 * This is a read-only view backed by the map's key set, not a copy.
	 */
	public Set<? extends CCX509Certificate> getCertSet() { return Collections.unmodifiableSet(certs.keySet()); }
	
	public Map<CCX509OCSPResponse, COSStream> getOcsps() { return ocsps; }
	public List<BasicOcspResponse> getBasicOcspResponses() {
		// Builds a new list on each call, with one basic response per stored OCSP response, in the
		// key set's iteration order.
		ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>(ocsps.keySet().size());
		ocsps.keySet().forEach(ocspResp -> basicRespList.add(ocspResp.getBasicOcspResponse()));
		return basicRespList;
	}
	
	/**
	 * Returns the dictionary entry of the given type, creating it as an indirect object if it is absent.
	 * @throws IOException if the entry exists with another type or cannot be created
	 */
	private static <T extends COSBase & COSUpdateInfo> T getOrCreateDictionaryEntry(Class<T> clazz, COSDictionary parent, String name) throws IOException
	{
		T result;
		COSBase element = parent.getDictionaryObject(name);
		if(element != null && clazz.isInstance(element))
		{
			result = clazz.cast(element);
			// An existing entry of the right type is reused and marked so an incremental save
			// rewrites it.
			result.setNeedToBeUpdated(true);
		}
		else
		{
			if(element != null)
			{
				throw new IOException("Element " + name + " from dictionary is not of type " + clazz.getCanonicalName());
			}
			try
			{
				// Needs an accessible no-argument constructor on clazz, and any reflection failure
				// is rethrown as IOException.
				result = clazz.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException | SecurityException e)
			{
				throw new IOException("Failed to create new instance of " + clazz.getCanonicalName(),
						e);
			}
			// The new entry is stored as an indirect object, so the parent refers to it by
			// reference instead of embedding it.
			result.setDirect(false);
			parent.setItem(COSName.getPDFName(name), result);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Set<? extends CCX509Certificate> certs = getCertSet();
		
		// Certificates are listed first, numbered from 0, then OCSP responses with numbering
		// restarting at 0.
		sb.append(String.format("Certs(%d):\n", certs.size()));
		int index = 0;
		for (CCX509Certificate cert : certs) {
			sb.append(String.format("[%d]:\n", index++));
			sb.append(cert);
			sb.append("\n");
		}
		
		List<? extends BasicOcspResponse> ocspRespList = getBasicOcspResponses();
		sb.append(String.format("OCSPs(%d):\n", ocspRespList.size()));
		index = 0;
		for (BasicOcspResponse ocspResp : ocspRespList) {
			sb.append(String.format("[%d]:\n", index++));
			sb.append(ocspResp);
			sb.append("\n");
		}
		return sb.toString();
	}	
}
