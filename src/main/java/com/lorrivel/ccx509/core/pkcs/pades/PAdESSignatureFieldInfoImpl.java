/*
 * Describes one signature form field of a PAdES document and gives lazy access to what it holds.
 * The constructor reads the field's signature dictionary, the first widget's rectangle and the
 * signature kind once. The parsed CMS signature, the timestamp token and the visual signature
 * image are each built on first request and kept in fields for later calls. Byte-range methods map
 * the signature's /ByteRange onto the owning document's source bytes to give the signed content or
 * the signed revision. The signature level is delegated to the owning PAdESDocumentImpl, and
 * callers may store and clear a verification result.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PAdESSignatureFieldInfo;
import com.lorrivel.ccx509.pades.PAdESVerificationResult;
import com.lorrivel.ccx509.pades.PDFSource;
import com.lorrivel.ccx509.pades.VisualSignaureRawImageBytes;
import com.lorrivel.ccx509.utils.ByteRange;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PAdESSignatureFieldInfoImpl implements PAdESSignatureFieldInfo {
	private final PDSignatureField sigField;
	private final Rectangle2D rect;
	private final PDSignature signature;
	/**
	 * Fixed at construction from the signature dictionary, this decides which of getSignature and
	 * getTimeStamp can return a value.
	 */
	private final SigFieldSigType sigType;
	private final PAdESDocumentImpl pades;
	private final CCX509Context ctx;
	/**
	 * These fields cache getSignature, getTimeStamp and the visual image search, where null means
	 * not built yet.
	 */
	private SignedDocumentImpl sdoc;
	private TimestampImpl timestamp;
	private PAdESVerificationResult verifyResult;
	private PDImageXObject visualSignatureObject;
	
	public PAdESSignatureFieldInfoImpl(PAdESDocumentImpl pades, PDSignatureField sigField) {
		super();
		this.sigField = sigField;
		this.signature = sigField.getSignature();
		// Only the first widget's rectangle is used, and a field with no widgets makes get(0)
		// throw.
		PDRectangle pdRect = sigField.getWidgets().get(0).getRectangle();
		// The Y taken is the upper-right Y in PDF user space. For example, a box from (100, 50) to
		// (300, 120) gives x=100, y=120, w=200, h=70.
		if (null != pdRect) this.rect = new Rectangle2D.Float(pdRect.getLowerLeftX(), pdRect.getUpperRightY(), pdRect.getWidth(), pdRect.getHeight());
		else this.rect = new Rectangle2D.Float();
		this.sigType = SigFieldSigType.getInstance(signature);
		this.pades = pades;
		this.ctx = pades.getCtx();
		this.sdoc = null;
		this.timestamp = null;
		this.verifyResult = null;
		this.visualSignatureObject = null;
	}

	@Override
	public String getFieldName() { return sigField.getPartialName(); }

	@Override
	public Rectangle2D getRect() { return rect; }

	/**
	 * Отримати PAdES документ, в якому міститься поле
	 */
	public PAdESDocumentImpl getOwningDoc() { return pades;	}

	/**
	 * Empty means the field has no signature dictionary, and the byte-range methods then return
	 * null.
	 */
	@Override
	public boolean isEmpty() { return signature == null; }

	@Override
	public String toString() {
		// A null sub-filter, as for an unsigned field, prints as NOT SIGNED.
		String subFilter = getSubFilter();
		String str = String.format("'%s', [%.1f, %.1f, %.1f, %.1f], %s"
				, getFieldName()
				, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()
				, subFilter == null ? "NOT SIGNED" : subFilter);
		return str;
	}
	
	private String getSubFilter() {
		if (null != signature) return signature.getSubFilter();
		else return null;
	}

	@Override
	public boolean isSignature() { return sigType == SigFieldSigType.PKCS7; }

	@Override
	public boolean isTimeStamp() { return sigType == SigFieldSigType.TIMESTAMP; }

	public PDSignature getPDSignature() { return signature; }

	public PDSignatureField getSigField() { return sigField; }

	@Override
	public SignedDocument getSignature() throws CCX509InvalidSignatureFormatException {
		// If open throws, sdoc stays null, so the next call parses again.
		if (null != sdoc) return sdoc;
		if (isSignature()) {
			byte[] sigBytes = signature.getContents();
			if (null != sigBytes) {
				sdoc = SignedDocumentImpl.open(ctx.getX509Mgr(), sigBytes);
				return sdoc;
			}
		}
		// Timestamp fields, unsigned fields and signatures without /Contents give null.
		return null;
	}

	@Override
	public TimestampImpl getTimeStamp() throws CCX509TimeStampException {
		if (null != timestamp) return timestamp;
		if (isTimeStamp()) {
			byte[] sigBytes = signature.getContents();
			if (null != sigBytes) {
				try {
					timestamp = TimestampImpl.getInstance(ctx.getX509Mgr(), sigBytes);
				} catch (IllegalArgumentException e) {
					throw new CCX509TimeStampException("Помилка у форматі позначки часу: "+e.getLocalizedMessage(), e);
				}
				return timestamp;
			}
		}
		return null;
	}

	@Override
	public int[] getProtectedRange() {
		if (isEmpty()) return null;
		// Returns the raw /ByteRange as stored, which is offset/length pairs, without checking it.
		return signature.getByteRange();
	}
	
	@Override
	public ByteRange getsignedDocRevisionRange() {
		if (isEmpty()) return null;
		int[] ranges = signature.getByteRange();
		// Needs at least two offset/length pairs, and only the first four entries are used.
		if (null == ranges || ranges.length < 4) return null;
		if (ranges[0] < 0 || ranges[1] < 0 || ranges[2] < 0 || ranges[3] < 0) return null;
		// The sum is computed as long so two large ints cannot overflow before the check against
		// Integer.MAX_VALUE.
		long end = (long) ranges[2] + (long) ranges[3];
		if (end < ranges[0] || end > Integer.MAX_VALUE) return null;
		// The range runs from the first offset to the end of the second segment, covering the
		// signature contents gap too. For example, [0, 1000, 9000, 500] gives start 0 and size
		// 9500.
		ByteRange range = new ByteRange(ranges[0], (int) (end - ranges[0]));
		return range;
	}

	/**
	 * Get signing time from PDF signature
	 */
	@Override
	public Date getSigningTime() {
		// Only PKCS7-type fields report a time, taken from the dictionary's /M entry via
		// getSignDate, not from the CMS data.
		if (!isSignature()) return null;
		PDSignature pdsig = getPDSignature();
		Calendar cal = pdsig.getSignDate();
		if (null == cal) return null;
		Date signingTime = cal.getTime();
		return signingTime;
	}
	
	public PAdESVerificationResult getVerifyResult() { return verifyResult; }
	/**
	 * Rejects null, so use clearVerifyResult to drop a stored result.
	 */
	public void setVerifyResult(PAdESVerificationResult verifyResult) { this.verifyResult = Objects.requireNonNull(verifyResult); }
	public void clearVerifyResult() { this.verifyResult = null;	}

	@Override
	public int hashCode() { return sigField.hashCode(); }
	
	@Override
	public BufferedImage getVisualSignature() { 
		// A failed search leaves the cache null, so the search is repeated on each call.
		if (null == visualSignatureObject) 
			visualSignatureObject = getVisualSignatureObject();
		if (null == visualSignatureObject) return null;
		try {
			BufferedImage image = visualSignatureObject.getImage();
			return image;
		} catch (IOException e) {
			DebugHelper.error("Error in visual signature object: "+e.getLocalizedMessage());
			DebugHelper.error(e);
		}
		return null; 
	}
	
	public VisualSignaureRawImageBytes getVisualSignatureRawImageBytes() { 
		if (null == visualSignatureObject) 
			visualSignatureObject = getVisualSignatureObject();
		if (null == visualSignatureObject) return null;
		try {
			int width = visualSignatureObject.getWidth();
			int height = visualSignatureObject.getHeight();
			int bitsPerComponent = visualSignatureObject.getBitsPerComponent();
			PDColorSpace colorSpace = visualSignatureObject.getColorSpace();
			int numberOfComponents = colorSpace.getNumberOfComponents();
			String colorSpaceName = colorSpace.getName();
			
			byte[] imageBytes = null;
			// All bytes of the image stream are read into one array, and try-with-resources closes
			// the stream.
			try (InputStream is = visualSignatureObject.createInputStream()) {
				imageBytes = StreamUtils.readStreamFully(is);
			}
			
			VisualSignaureRawImageBytes image = new VisualSignaureRawImageBytes(width, height, numberOfComponents, bitsPerComponent, colorSpaceName, imageBytes);
			return image;
		} catch (IOException e) {
			DebugHelper.error("Error in visual signature object: "+e.getLocalizedMessage());
			DebugHelper.error(e);
		}
		return null; 
	}
	
	/**
	 * Searches each widget's normal appearance exactly three levels deep: the appearance stream's
	 * resources, the form XObjects listed there, then the form XObjects inside those. It returns
	 * the first image XObject found at that third level, and images at shallower levels are not
	 * examined. XObjects that fail to load are skipped. Any other exception ends the search with
	 * null after logging.
	 */
	private PDImageXObject getVisualSignatureObject() {
		if (!isSignature()) return null;
		try {
			List<PDAnnotationWidget> widgets = sigField.getWidgets();
			for (PDAnnotationWidget widget : widgets) {
				PDAppearanceDictionary appearances = widget.getAppearance();
				if (null == appearances) continue;
				PDAppearanceEntry appearanceEntry = appearances.getNormalAppearance();
				if (null == appearanceEntry) continue;
				
				 // Appearance sub-dictionaries such as per-state appearances are skipped, so only
				 // a single normal appearance stream is searched.
				 if (appearanceEntry.isStream()) {
                     PDAppearanceStream appStream = appearanceEntry.getAppearanceStream();
                     if (null == appStream) continue;
                     PDResources res = appStream.getResources();
                     if (null == res) continue;
                     for (Iterator<COSName> itRes = res.getXObjectNames().iterator(); itRes.hasNext();) {
                     	COSName xobjName = itRes.next();
                     	PDXObject xobj;
                     	try {
                     		xobj = res.getXObject(xobjName);
                     	} catch (Exception e) {
                     		// Ignore it
                     		continue;
                     	}
                     	if (xobj instanceof PDFormXObject) {
                     		PDFormXObject formXObj = (PDFormXObject) xobj;
                     		PDResources resources = formXObj.getResources();
                     		if (null != resources) {
		                    	// Just fit into first level of PDForm objects in resources of the appearance stream
		                    	for (COSName innerName : resources.getXObjectNames()) {
		                    		PDXObject innerXObj;
		                    		try {
		                     		innerXObj = resources.getXObject(innerName);
		                     	} catch (Exception e) {
		                     		// Ignore it
		                     		continue;
		                     	}
                     			if (innerXObj instanceof PDFormXObject) {
                     				PDFormXObject innerFormXObject = (PDFormXObject) innerXObj;
                     				PDResources innerResources = innerFormXObject.getResources();
                     				if (null != innerResources) {
                     					// Just fit into first level of PDForm objects in resources of PDForm object from the appearance stream
                     					for (COSName inner2Name : innerResources.getXObjectNames()) {
                     						try {
                     							PDXObject inner2XObj = innerResources.getXObject(inner2Name);
                     							// The first image found ends the whole search,
                     							// across all widgets.
                     							if (inner2XObj instanceof PDImageXObject) {
                     								PDImageXObject imageXFormObj = (PDImageXObject) inner2XObj;                     						
                     								return imageXFormObj;
                     							}
                     						} catch (IOException e) {
                     							DebugHelper.error("Помилка у структурі видимого підпису: "+e.getLocalizedMessage());
                     							DebugHelper.error(e);
                     						}
                     					} // innerResources.getXObjectNames()
                     				}
                     			}
		                    	}
                     		}
                     	}
                     }
				 }
			} // widget
			return null;
		} catch (Exception e) {
			DebugHelper.error("Помилка у структурі видимого підпису: "+e.getLocalizedMessage());
			DebugHelper.error(e);
		}
		return null;
	}
	
	@Override
	public final SignatureLevel getSignatureLevel(boolean thorough, Collection<String> report) throws CCX509InvalidSignatureFormatException, CCX509TimeStampException {
		// Level evaluation is delegated to the owning document, with this field as its argument.
		return pades.getSignatureLevel(this, thorough, report);
	}
	
	@Override
	public final SignatureLevel getSignatureLevel() throws CCX509InvalidSignatureFormatException, CCX509TimeStampException {
		// This is the quick form, with no thorough check and no report collected.
		return getSignatureLevel(false, null);
	}
	
	@Override
	public com.lorrivel.ccx509.pades.PDFSource getSignedDocRevisionSource() throws IOException {
		ByteRange range = getsignedDocRevisionRange();
		if (null == range) return null;

		// Opens a fresh stream from the document source on each call and closes it when done.
		try (InputStream is = pades.getSource().getStream()) {
			// Skips to the first /ByteRange offset, then copies the computed size. When that
			// offset is 0, the result is the file prefix up to the end of the signed range.
			is.skip(range.getStartOffset());
			byte[] data = is.readNBytes((int)range.getSize());
			return PDFSource.getInstance(data);
		}
	}
	
	public PAdESDocument getSignedDocRevision() throws IOException {
		ByteRange range = getsignedDocRevisionRange();
		if (null == range) return null;
		
		try (InputStream is = pades.getSource().getStream()) {
			is.skip(range.getStartOffset());
			byte[] data = is.readNBytes((int)range.getSize());
			PDFSource revSource = PDFSource.getInstance(data);
			// The revision is parsed as a new, separate document in the same context.
			PAdESDocumentImpl padesRev = new PAdESDocumentImpl(ctx, revSource);
			return padesRev;
		}
	}
	
	@Override
	public InputStream getSignedContentStream() throws IOException {
		if (isEmpty()) return null;
		// This is the same dictionary as signature, read again through the field.
		int[] byteRange = sigField.getSignature().getByteRange();
		InputStream is = pades.getSource().getStream();
		// Only bytes inside the byte range are exposed, skipping the signature contents. The
		// caller must close the returned stream, which also closes the source stream.
		COSFilterInputStream cosis = new COSFilterInputStream(is, byteRange);
		return cosis;
	}
	
}
