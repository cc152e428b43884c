/*
 * Holds a non-null PDFBox signature dictionary given at construction and exposes no methods.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;

import java.util.Objects;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class PAdESSignature {
	private final PDSignature pdsig;
	private SignedDocumentImpl sdoc;

	public PAdESSignature(PDSignature pdsig) {
		// Throws NullPointerException when pdsig is null.
		this.pdsig = Objects.requireNonNull(pdsig);
		
	}

}
