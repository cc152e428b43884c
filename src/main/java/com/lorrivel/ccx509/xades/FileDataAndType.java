/*
 * Holds one file's bytes with a cleaned-up relative name and a MIME type, which is either given or
 * looked up by name. Equality and hashing use only the cleaned name, so two instances with
 * different bytes but the same name count as duplicates in sets and maps.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.core.utils.MimeTypes;

import java.util.Objects;

public class FileDataAndType {
	protected final String fileName;
	protected final byte[] data; 
	protected final String mimeType;
	
	public FileDataAndType(String fileName, byte[] data, String mimeType) {
		// Backslashes become slashes and blanks are trimmed first, so " \docs\a.xml " turns into
		// "docs/a.xml" once the leading slash is stripped below.
		String file = Objects.requireNonNull(fileName).replace('\\', '/').trim();
		this.data = Objects.requireNonNull(data);
		// Checked before charAt(0), which would throw on an empty name.
		if (file.isEmpty()) {
			throw new IllegalArgumentException(String.format("Неприпустиме ім'я файла: '%s'.", fileName));
		} 
		
		// TODO: виконати нормалізацію "../"
		if (file.charAt(0) == '/') {
			file = file.substring(1);
		}
		if (file.startsWith("./")) {
			file = file.substring(2);
		}
		this.fileName = file;
		
		if (data.length == 0) {
			throw new IllegalArgumentException("Пусті дані.");
		}
		
		if (null == mimeType || mimeType.isEmpty()) {
			this.mimeType = MimeTypes.getFileMimeType(fileName);
		} else {
			// A given type only has to contain a slash: "xml" is rejected, while "text/xml" is
			// stored unchanged.
			if (mimeType.indexOf('/') < 0) {
				throw new IllegalArgumentException(String.format("Неприпустиме значення mimeType: '%s'.", mimeType));
			}
			this.mimeType = mimeType;
		}
	}
	
	public FileDataAndType(String fileName, byte[] data) {
		this(fileName, data, null);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	@Override
	public int hashCode() {
		return fileName.hashCode();
	}
	
	@Override
	public boolean equals(Object right) {
		if (null == right) return false;
		// An exact class match keeps a subclass instance from equalling a base instance with the
		// same name.
		if (right.getClass() != getClass()) return false;
		return fileName.equals(((FileDataAndType)right).fileName);
	}
}
