/*
 * Lazily loads a certificate template from the resource named by the model's keys profile file
 * setting and caches it, together with per-profile data, in static fields shared by both
 * synchronized entry points. getHelper hands out a defined helper for a loaded profile and an
 * undefined helper for any other id, while getCertificateProfiles returns the JSON descriptors of
 * all loaded profiles. The template is loaded on the first call that finds it unset and reused
 * afterwards.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.CertificateTemplateLoader;
import com.lorrivel.x509.rest.common.core.EDstu4145CryptoPolicy;
import com.lorrivel.x509.rest.common.impl.ServiceManager;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CertReqParamHelperFactory {

	private static CertificateTemplate certificateTemplate;
	private static Map<String, CertificateProfile> certificateProfileMap = new HashMap<>();
	private static Map<String, JsonObject> jsonProfileMap = new HashMap<>();
	private static JsonArray jsonProfileArray;


	/**
	 * This method is not synchronized itself and is called only from the two static synchronized
	 * methods, so the clearing and refilling of the shared maps happens under the class lock.
	 */
	private static void initCertificateTemplate() throws IOException, CCX509InvalidFormatException, RuntimeException {
		certificateProfileMap.clear();
		jsonProfileMap.clear();

		String profileFileName = ServiceManager.getModel().getKeysProfileFileName().orElse("");
		Optional<String> availableProfiles = ServiceManager.getModel().getAvailableKeysProfiles();

		Set<String> availableProfilesSet = new HashSet<>();

		// The setting is a comma-separated list, so "a, b,,c " gives {a, b, c}. When the setting
		// is absent, every profile that has a descriptor is loaded. When it is present but yields
		// no ids, as with ", ", no profile is loaded.
		if (availableProfiles.isPresent()) {
			availableProfilesSet = Stream.of(availableProfiles.get().split(",")).map(String::trim)
					.filter(s -> !s.isEmpty()).collect(Collectors.toSet());
		}

		InputStream is = CertReqParamHelperFactory.class.getClassLoader().getResourceAsStream(profileFileName);
		certificateTemplate = CertificateTemplateLoader.load(is);

		JsonArrayBuilder jab = Json.createArrayBuilder();

		for (CertificateProfile p : certificateTemplate.getProfiles()) {
			String s = p.getRequestParametersDescriptor();
			// Profiles without a request-parameters descriptor are never registered.
			if (s != null && (!availableProfiles.isPresent() || availableProfilesSet.contains(p.getId()))) {
				certificateProfileMap.put(p.getId(), p);
				StringReader sr = new StringReader(s);
				JsonReader jr = Json.createReader(sr);
				JsonObject jobj = jr.readObject();
				// Only the first top-level value of the descriptor is kept, and it must be a JSON
				// object: {"x":{...}} stores the inner object. If the descriptor is an empty
				// object, the profile ends up in certificateProfileMap only.
				jobj.values().stream().findFirst().ifPresent((v) -> {
					jsonProfileMap.put(p.getId(), (JsonObject) v);
					jab.add(v);
				});
			}
		}

		jsonProfileArray = jab.build();
	}
	
	static synchronized ICertificateRequestParameterHelper getHelper(String aProfileId, JsonObject aSource,
			EDstu4145CryptoPolicy dstu4145CryptoPolicy) throws IOException, CCX509InvalidFormatException {

		if (certificateTemplate == null) {
			initCertificateTemplate();
		}

		// The id must be in both maps, so a profile whose descriptor had no values still gets the
		// undefined helper.
		if (certificateProfileMap.containsKey(aProfileId) && jsonProfileMap.containsKey(aProfileId)) {
			return new DefinedCertReqParameterHelper(aSource, jsonProfileMap.get(aProfileId), certificateTemplate,
					certificateProfileMap.get(aProfileId), dstu4145CryptoPolicy);
		} else {
			return new UndefinedCertRegParamHelper();
		}
	}

	/**
	 * @return JSON array of the currently available certificate profiles.
	 */
	static synchronized JsonArray getCertificateProfiles() throws IOException, CCX509InvalidFormatException, RuntimeException {
		// If loading throws, the exception propagates to the caller.
		if (certificateTemplate == null || jsonProfileArray == null) {
			initCertificateTemplate();
		}
		if (jsonProfileArray == null) {
			return Json.createArrayBuilder().build();
		} else {
			return jsonProfileArray;
		}

	}
}
