/*
 * Holds an uncompressed visual-signature image as its size, colour space, component layout and raw
 * pixel bytes, with getters and a text dump for debugging.
 */
package com.lorrivel.ccx509.pades;

import com.lorrivel.DSTU4145Core.DSTUUtils;

public class VisualSignaureRawImageBytes {
	
	private final int width;
	private final int height;
	private final String colorSpace;
	private final int numberOfComponents;
	private final int bitsPerComponent;
	private final byte[] rawImage;
	
	/**
	 * The parameter order differs from the field order: numberOfComponents comes before
	 * bitsPerComponent, and colorSpace comes just before the bytes. The array is kept by
	 * reference, so getRawImage returns the same array the caller passed.
	 */
	public VisualSignaureRawImageBytes(int width, int height, int numberOfComponents, int bitsPerComponent, String colorSpace, byte[] rawImage)
	{
		this.width = width;
		this.height = height;
		this.bitsPerComponent = bitsPerComponent;
		this.numberOfComponents = numberOfComponents;
		this.colorSpace = colorSpace;
		this.rawImage = rawImage;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getBitsPerComponent() {
		return bitsPerComponent;
	}
	
	public int getNumberOfComponents() {
		return numberOfComponents;
	}
	
	public String getColorSpace() {
		return colorSpace;
	}
	
	public byte[] getRawImage() {
		return rawImage;
	}
	
	@Override
	public String toString() {
		// numberOfComponents is printed under the label colorSpaceSize, and the whole byte array
		// is written out, so the string grows with the image.
		String s =String.format("%dx%d colorSpace='%s' colorSpaceSize=%d bitsPerComponent=%d bytes=%s",
				width, height, colorSpace, numberOfComponents, bitsPerComponent, DSTUUtils.toHex(rawImage));
		return s;
	}
}
