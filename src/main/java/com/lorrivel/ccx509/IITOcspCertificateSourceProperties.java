/*
 * Holds an OCSP server URL that the constructor checks for an http or https scheme; the URL string
 * alone decides equality, hash code and text form.
 */
package com.lorrivel.ccx509;

/**
 * URL OCSP-сервера (схема http або https).
 */
public class IITOcspCertificateSourceProperties implements CertificateSourceProperties {

	private final String url;

	public IITOcspCertificateSourceProperties(String url) {
		if (null == url) {
			throw new NullPointerException("Значення url не може бути null.");
		}

		// The scheme is everything before the first "://" and is matched ignoring case, so "HTTPS"
		// passes while "ftp" fails.
		int index = url.indexOf("://");
		// URL without a scheme is treated as an unsupported scheme
		String scheme = index < 0 ? "" : url.substring(0, index);
		if (!(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			throw new IllegalArgumentException("Непідтримувана схема в URL OCSP: " + url);
		}
		
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof IITOcspCertificateSourceProperties)) {
			return false;
		}
		IITOcspCertificateSourceProperties right = (IITOcspCertificateSourceProperties) o;
		// This is an exact string comparison, so URLs that differ only in scheme case are unequal.
		if (!this.url.equals(right.getUrl())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return url;
	}
}
