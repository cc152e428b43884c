/*
 * Exposes a PDFBox page through PDFPageInfo: user unit and rotation come straight from the page,
 * and every size and corner getter reads the crop box, not the media box, so the values describe
 * the visible area.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.pades.PDFPageInfo;

import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFPageInfoImpl implements PDFPageInfo {
    
    
                    
    // fields
    private final PDPage page;
    
    
// CONSTRUCTORS        

    public PDFPageInfoImpl(PDDocument doc, int pageNo) {
        // PDDocument.getPage takes a zero-based index, so pageNo 0 is the first page.
        page = doc.getPage(pageNo);
    }
    
    public PDFPageInfoImpl(PDPage page) {
        this.page = Objects.requireNonNull(page);
    }

// PUBLIC METHODS    
    
    @Override
    public float getUserUnit() {
        return page.getUserUnit();
    }

    @Override
    public float getWidth() {
        // Width and height are in default user-space units and are not multiplied by the user
        // unit.
        return page.getCropBox().getWidth();
    }

    @Override
    public float getHeight() {
        return page.getCropBox().getHeight();
    }

    @Override
    public float getLowerLeftX() { return page.getCropBox().getLowerLeftX(); }

    @Override
    public float getLowerLeftY() { return page.getCropBox().getLowerLeftY(); }

    @Override
    public float getUpperRightX() { return page.getCropBox().getUpperRightX(); }

    @Override
    public float getUpperRightY() { return page.getCropBox().getUpperRightY(); }

    @Override
    public int getRotation() { return page.getRotation(); }
        
}
