package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parameters to the CertificateRevocationChecker algorithm. An instance could
 * contain options (set of booleans), a
 * {@linkplain CertificationPathBuilder} and a set of preprovided OCSP
 * Responses.
 * 
 * Options are: <br>
 * 1. PREFER_CRLS - Checks CRL if it is available. <br>
 * 2. ONLY_END_ENTITY - Checks revocation information only for end certificate;
 * if not set, checks all certificates in the path. <br>
 * 3. SOFT_FAIL - Soft fails certificates in the path, by considering them
 * not-revoked, if the revocation information was not available. <br>
 * 4. NO_FALLBACK - Do not fallback to the other revocation checking method if
 * initial method failed. <br>
 * 5. OFFLINE_ONLY - Attempts revocation checking in offline mode only. <br>
 * 6. NO_OCSP_CACHE - Disables OCSP cache. <br>
 * 7. SKIP_RESP_SIG_VERIFY - Skips signature verification of the retrieved OCSP
 * Response. <br>
 * 
 * <p>
 * Example: <blockquote>
 * 
 * <pre>
 * // Creates CertificateRevocationCheckerParameters
 * CertificateRevocationCheckerParameters parameters = new CertificateRevocationCheckerParameters();
 * 
 * // Sets option
 * parameters.setOption(Option.PREFER_CRLS);
 * 
 * // Sets OCSP Responses
 * parameters.setOcspResponses(ocspResponses);
 * 
 * // Sets the cert path builder
 * parameters.setCertPathBuilder(certPathBuilder);
 * 
 * // Gets OCSP Responses
 * Map&lt;CCX509Certificate, List&lt;BasicOcspResponse>> responses = parameters.getOcspResponses();
 * </pre>
 * 
 * </blockquote>
 * 
 */

public class CertificateRevocationCheckerParameters {

	/**
	 * The enumeration of revocation checking options.
	 * 
	 */
	public enum Option {
		
		/**
		 * Do not fallback to the other revocation checking mechanism.
		 */
		NO_FALLBACK,
		
		/**
		 * Check revocation status only for end certificate. 
		 */
		ONLY_END_ENTITY,
		
		/**
		 * Prefer CRL for revocation checking.
		 */
		PREFER_CRLS,
		
		/**
		 * Soft fail the certificate path when the revocation status is not available.
		 */
		SOFT_FAIL,
		
		/**
		 * Perform Revocation checking in offline mode.
		 */
		OFFLINE_ONLY,
		
		/**
		 * Perform Revocation checking without a cache. The received OCSP responses are not saved for future use.
		 */
		NO_OCSP_CACHE,
		
		/**
		 * Skip signature verification of received OCSP responses.
		 */
		SKIP_RESP_SIG_VERIFY,
		
	};
	
	/**
	 * Initial OCSP response time threshold for new instances.
	 */
	private static int DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD = -1;
	
	private HashSet<Option> options;
	private CertificationPathBuilder certPathBuilder;
	
	// Contains OCSP Responses to be used for revocation checking
	private Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses;
	private int ocspResponseTimeThreshold;

	/**
	 * Empty and unmodifiable; constructors copy it into a fresh HashSet, so a new instance starts
	 * with no options set and later setOption calls never touch this shared set.
	 */
	private static final Set<Option> defaultOptions;

	static {
		Set<Option> set = new HashSet<>();
		defaultOptions = Collections.unmodifiableSet(set);
	}

	public CertificateRevocationCheckerParameters() {
		options = new HashSet<>(defaultOptions);
		certPathBuilder = null;
		ocspResponses = null;
		// New instances start at -1 until setOcspResponseTimeThreshold is called.
		ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}

	/**
	 * Copy constructor: the option set is copied, so option changes on either instance do not
	 * affect the other. The path builder and the OCSP response map are shared by reference, so
	 * changes made to that map through one instance are seen by the other.
	 */
	public CertificateRevocationCheckerParameters(CertificateRevocationCheckerParameters right) {
		options = new HashSet<>(right.options);
		certPathBuilder = right.certPathBuilder;
		// Same map object as the source, not a copy.
		ocspResponses = right.ocspResponses;
		ocspResponseTimeThreshold = right.ocspResponseTimeThreshold;
	}
	
	public CertificateRevocationCheckerParameters(Set<? extends Option> options) {
		// Copies the given set, so later changes to the caller's set do not affect this instance.
		// A null set throws NullPointerException.
		this.options = new HashSet<Option>(options);
		this.certPathBuilder = null;
		this.ocspResponses = null;
		ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}
	
	public CertificateRevocationCheckerParameters(Set<? extends Option> options, 
													CertificationPathBuilder certPathBuilder) {
		// Copies the given set as in the single-argument constructor; the builder may be null.
		this.options = new HashSet<Option>(options);
		this.certPathBuilder = certPathBuilder;
		this.ocspResponses = null;
		ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}

	/**
	 * Assigns the Ocsp Responses. e.g. For a certificate chain containing Leaf-1,
	 * Level-1 and Level-2, ocspResponses can be following: <br>
	 * Leaf-1-Cert=&gt;List(&lt;responses-of-OSCP responders of Leaf-1&gt;) <br>
	 * Level-1-Cert=&gt;List(&lt;responses-of-OSCP responders of Level-1&gt;) <br>
	 * Level-2-Cert=&gt;List(&lt;responses-of-OSCP responders of Level-2&gt;)
	 *
	 * @param ocspResponses - {@linkplain Map} of {@linkplain CCX509Certificate} to
	 *                      {@linkplain List} of {@linkplain BasicOcspResponse}
	 */
	public void setOcspResponses(Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses) {
		// The map is kept by reference, so later changes by the caller to the map or its lists are
		// visible here. Null clears any previously assigned responses.
		this.ocspResponses = ocspResponses;
	}

	/**
	 * Gets the OCSP Responses
	 *
	 * @return map of certificate to list of OCSP Responses.
	 */
	public Map<CCX509Certificate, List<BasicOcspResponse>> getOcspResponses() {
		// Returns null until setOcspResponses has been called with a map.
		return this.ocspResponses;
	}

	/**
	 * Gets parameter options.
	 *
	 * @return a set of {@linkplain Option}
	 */
	public Set<? extends Option> getOptions() {
		// Returns the live internal set; callers that add to or remove from it change these
		// parameters directly.
		return options;
	}

	/**
	 * Sets the input Option.
	 *
	 * @param option - {@linkplain Option} to be set
	 */
	public void setOption(Option option) {
		// Adding an option that is already present has no effect, since options are kept in a set.
		this.options.add(option);
	}

	/**
	 * Replaces the current options with the input Options.
	 *
	 * @param options - array of {@linkplain Option} to be set
	 */
	public void setOptions(Option... options) {
		// Clearing first makes this a replacement rather than a merge; calling it with no
		// arguments leaves no options set.
		this.options.clear();
		for (Option option : options) {
			this.options.add(option);
		}
	}

	/**
	 * Replaces the current options with the input set of Options.
	 *
	 * @param options - {@linkplain Set} of {@linkplain Option} to be set
	 */
	public void setOptions(Set<? extends Option> options) {
		// Clearing happens before addAll, so a null set throws after the old options are already
		// gone and leaves the set empty.
		this.options.clear();
		this.options.addAll(options);
	}

	/**
	 * Removes the input Option.
	 *
	 * @param option - {@linkplain Option} to be removed
	 */
	public void removeOption(Option option) {
		this.options.remove(option);
	}

	/**
	 * Removes the input Options.
	 *
	 * @param options - array of {@linkplain Option} to be removed
	 */
	public void removeOptions(Option... options) {
		// Options that are not present are ignored.
		for (Option option : options) {
			this.options.remove(option);
		}
	}

	/**
	 * Removes the input set of Options.
	 *
	 * @param options - {@linkplain Set} of {@linkplain Option} to be removed
	 */
	public void removeOptions(Set<? extends Option> options) {
		for (Option option : options) {
			this.options.remove(option);
		}
	}

	/**
	 * Sets cert path builder.
	 *
	 * @param certPathBuilder - {@linkplain CertificationPathBuilder} used for building the
	 *                certificate path
	 */
	public void setCertPathBuilder(CertificationPathBuilder certPathBuilder) {
		this.certPathBuilder = certPathBuilder;
	}

	/**
	 * Gets cert path builder.
	 *
	 * @return {@linkplain CertificationPathBuilder} used for building the
	 *         certificate path
	 */
	public CertificationPathBuilder getCertPathBuilder() {
		return this.certPathBuilder;
	}
	
	/**
	 * Sets the OCSP Response time threshold.
	 * 
	 * @param thresholdInSeconds - the OCSP response time threshold, in seconds
	 */
	public void setOcspResponseTimeThreshold(int thresholdInSeconds) {
		// Stored as given, with no range check, so zero or negative values are kept unchanged.
		this.ocspResponseTimeThreshold = thresholdInSeconds;
	}
	
	/**
	 * Gets the OCSP Response time threshold.
	 * 
	 * @return the OCSP response time threshold, in seconds
	 */
	public int getOcspResponseTimeThreshold() {
		return this.ocspResponseTimeThreshold;
	}
}
