/*
 * Builds certificate request parameters from a JSON source object, guided by a JSON profile whose
 * "fields" array lists field names and whether each is optional. formParameterSet first calls
 * verifyParameterPresence, which records missing mandatory names in failureData and fills
 * profileFields. It then routes each non-empty source value either into the X.500 subject name or
 * straight into the request builder, depending on whether the profile lists the key.
 * getFailureData exposes the missing names, or the exception message, left by the last call.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.CertificateRequestParametersBuilder;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.X500NameBuilder;
import com.lorrivel.x509.rest.common.core.EDstu4145CryptoPolicy;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

import ply.bouncycastle.asn1.DERInteger;

/**
 * Klass för bildandet av parametrar för certifikatbegäran.<br>
 * Den använder en JSON-profil som beskriver vilka fält som finns och vilka som
 * är frivilliga, samt ett JSON-objekt med de angivna värdena.
 *
 */
class DefinedCertReqParameterHelper implements ICertificateRequestParameterHelper {

	private final JsonObject jsonProfile;
	private final JsonObject jsonSource;
	private final CertificateTemplate certTemplate;
	private final CertificateProfile certProfile;
	/**
	 * Filled only by verifyParameterPresence and never cleared, so repeated calls keep adding
	 * names; formParameterSet uses it to decide which switch a source key goes through.
	 */
	private final HashSet<String> profileFields = new HashSet<>();

	/**
	 * Holds missing mandatory names after a failed check, or a single exception message after a
	 * failed build; the linked set keeps insertion order and drops duplicates.
	 */
	Collection<String> failureData = new LinkedHashSet<>();
	private final EDstu4145CryptoPolicy dstu4145CryptoPolicy;

	public DefinedCertReqParameterHelper(JsonObject aSource, JsonObject aJsonProfile,
			CertificateTemplate aCertTemplate, CertificateProfile aCertProfile,
			EDstu4145CryptoPolicy aDstu4145CryptoPolicy) {

		jsonProfile = aJsonProfile;
		jsonSource = aSource;
		certTemplate = aCertTemplate;
		certProfile = aCertProfile;
		dstu4145CryptoPolicy = aDstu4145CryptoPolicy;
	}

	@Override
	public boolean verifyParameterPresence() {

		failureData.clear();

		// The profile must contain a "fields" array whose elements are JSON objects, because each
		// element is cast without a check.
		for (JsonValue v : jsonProfile.getJsonArray("fields")) {
			String parameterName = ((JsonObject) v).getString("name", "");
			// A field without an "optional" entry counts as optional, so {"name":"SURNAME"} is
			// never required.
			boolean optional = ((JsonObject) v).getBoolean("optional", true);

			profileFields.add(parameterName);

			if (Util.isEmptyOrNull(parameterName)) {
				continue;
			}

			if (optional) {
				continue;
			}

			// Kontrollera obligatoriets närvaro
			if (!(jsonSource.containsKey(parameterName))) {
				// Only the key is checked here, so a mandatory field sent as "" passes this check
				// and is later skipped when values are read.
				failureData.add(parameterName);
			}

		}

		return failureData.isEmpty();
	}

	@Override
	public Optional<CertificateRequestParameters> formParameterSet() {

		// This call also fills profileFields, which the loop below needs before it can route any
		// key.
		if (!verifyParameterPresence()) {
			return Optional.empty();
		}

		failureData.clear();

		CertificateRequestParametersBuilder certBuilder = CertificateRequestParameters.getBuilder();

		// With the library default policy the builder's own policy is left unchanged.
		if (dstu4145CryptoPolicy != EDstu4145CryptoPolicy.CCX509_LIBRARY_DEFAULT) {
			certBuilder.setCryptoPolicy(dstu4145CryptoPolicy.getCcx509CryptoPolicy());
		}

		final X500NameBuilder x500NameBuilder = new X500NameBuilder(false);

		try {
			for (Map.Entry<String, JsonValue> e : jsonSource.entrySet()) {

				// getString throws ClassCastException for a non-string value such as a number or
				// null; the outer catch turns that into a failure message and an empty result.
				if (Util.isEmptyOrNull(jsonSource.getString(e.getKey()))) {
					continue;
				}

				//@formatter:off
				if (profileFields.contains(e.getKey())) {

					switch (e.getKey()) {

						case "COMMON_NAME":
							x500NameBuilder.setCommonName(jsonSource.getString(e.getKey()));
							break;

						case "COUNTRY_NAME":
							x500NameBuilder.setCountryCode(jsonSource.getString(e.getKey()));
							break;

						case "CORPORATE_ENTITY":
							// Boolean.parseBoolean gives true only for "true" in any letter case,
							// so "yes" or "1" mean false.
							x500NameBuilder.setCorporateEntity(
									Boolean.parseBoolean(jsonSource.getString(e.getKey())));
							break;

						case "GIVEN_NAME":
							x500NameBuilder.setGivenName(jsonSource.getString(e.getKey()));
							break;

						case "LOCALITY_NAME":
							x500NameBuilder.setLocalityName(jsonSource.getString(e.getKey()));
							break;

						case "STATE_OR_PROVINCE_NAME":
							x500NameBuilder.setStateOrProvinceName(jsonSource.getString(e.getKey()));
							break;

						case "STREET_ADDRESS":
							x500NameBuilder.setStreetAddress(jsonSource.getString(e.getKey()));
							break;

						case "POSTAL_CODE":
							x500NameBuilder.setPostalCode(jsonSource.getString(e.getKey()));
							break;

						case "SURNAME":
							x500NameBuilder.setSurname(jsonSource.getString(e.getKey()));
							break;

						case "TITLE":
							x500NameBuilder.setTitle(jsonSource.getString(e.getKey()));
							break;

						case "ORGANIZATION_NAME":
							x500NameBuilder.setOrganization(jsonSource.getString(e.getKey()));
							break;

						case "ORGANIZATIONAL_UNIT_NAME":
							x500NameBuilder.setOrganizationalUnitName(
									jsonSource.getString(e.getKey()));
							break;

						case "EDRPOU":
							certBuilder.setEDRPOU(jsonSource.getString(e.getKey()));
							break;

						case "DRFOU":
							certBuilder.setDRFOU(jsonSource.getString(e.getKey()));
							break;

						case "PASSPORT":
							certBuilder.setPassport(jsonSource.getString(e.getKey()));
							break;

						case "MAIL":
							certBuilder.setEmail(jsonSource.getString(e.getKey()));
							break;

						case "UNZR":
							certBuilder.setEDDRUN(jsonSource.getString(e.getKey()));
							break;

						case "EXTERNAL_USER_ID":
							certBuilder.setExternalUserId(jsonSource.getString(e.getKey()));
							break;

						case "TELEPHONE_NUMBER":
							certBuilder.setTelephoneNumber(jsonSource.getString(e.getKey()));
							break;

						case "CHALLENGE_PASSWORD":
							certBuilder.setChallengePassword(jsonSource.getString(e.getKey()));
							break;

						default:
							break;
					}
				} else {

					// These keys are read only when the profile does not list them; if a profile
					// listed DIGITAL_STAMP it would reach the first switch's default and be
					// ignored.
					switch (e.getKey()) {
						case "DIGITAL_STAMP":
							certBuilder.setDigitalStamp(
									Boolean.parseBoolean(jsonSource.getString(e.getKey())));
							break;

						case "FORCE_UNQUALIFIED_CERTIFICATE":
							// Markera certifikatet som okvalificerat via utökad nyckelanvändning
							if (Boolean.parseBoolean(jsonSource.getString(e.getKey()))) {
								certBuilder.setUserExtendedKeyUsages(
										Collections.singletonList("1.3.6.1.4.1.7845.2.1.22"));
							}

							break;

						case "CERTIFICATE_ACCESS_SPECIFIER":
							try {
								String parameterValue = jsonSource.getString(e.getKey());
								// Only the value "private", in any letter case, adds the
								// extension; any other value adds nothing.
								if (parameterValue.equalsIgnoreCase("private")) {
									certBuilder.setUserExtensions(
											Collections.singletonMap(
													"1.3.6.1.4.1.7845.3.8",
													new DERInteger(1).getEncoded()));
								}
							} catch (NumberFormatException e1) {
								// Vi bara ignorerar ett fel om användarinmatningen är fel
							}
							break;

						default:
							break;
					}

				}
				//@formatter:on

			}

			// The subject name is built after the loop, so every name part is collected whatever
			// order the keys arrive in.
			certBuilder.setSubjectName(x500NameBuilder.build());

			// Only the first algorithm per key type is used; a key type with no algorithm in the
			// profile is left out of the map.
			Map<KeyType, KeyGenAlgorithm> keyGenAlgMap = new HashMap<>(2);

			certProfile.getKeyGenAlgorithms(KeyType.SIGNATURE).stream().findFirst().ifPresent(
					keyGenAlg -> keyGenAlgMap.put(KeyType.SIGNATURE, keyGenAlg));

			certProfile.getKeyGenAlgorithms(KeyType.KEY_AGREEMENT).stream().findFirst().ifPresent(
					keyGenAlg -> keyGenAlgMap.put(KeyType.KEY_AGREEMENT, keyGenAlg));

			certBuilder.setCertificateTemplate(certTemplate, certProfile, keyGenAlgMap);
			CertificateRequestParameters parameters = certBuilder.build();

			return Optional.of(parameters);

		} catch (Exception e) {
			e.printStackTrace();

			// Any failure in a setter or in build ends here, so the caller gets an empty result
			// and can read the reason from getFailureData.
			failureData.add(Util.getExceptionMessage(e));
		}

		return Optional.empty();
	}

	@Override
	public Collection<String> getFailureData() {
		// Returns the live collection, which the next call to either method clears and refills.
		return failureData;
	}
}
