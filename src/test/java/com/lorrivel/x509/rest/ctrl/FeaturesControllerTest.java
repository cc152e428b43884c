/*
 * Checks that the /features answer leaves out the features the model denies. The test saves the
 * model's denied set and denies the two time-stamp features. Then it starts the service and reads
 * the answer as a JSON object. A feature not denied is present and true, while the denied ones are
 * absent as keys. The service is stopped and the saved set put back even when an assertion fails.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.model.PcsModelService;

import jakarta.json.JsonObject;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The features a page may use, less those the program denies. */
class FeaturesControllerTest {

	@Test
	void leavesOutDeniedFeatures() throws Exception {
		// The same model instance is used by the service. Its denied set is shared state that the
		// test must restore.
		IModel model = PcsModelService.getInstance();
		Set<EApplicationFeature> before = model.getDeniedApplicationFeatures();
		// as App.main denies them
		model.setDeniedApplicationFeatures(EnumSet.of(EApplicationFeature.TS_CREATE_OPT, EApplicationFeature.TS_VERIFY_OPT));
		RestServiceFixture.start();
		try {
			JsonObject features = json(send("GET", "/features", null, null), 200);
			// The present, true entry shows the answer is not simply empty. Each assertion's
			// message is the whole answer.
			assertTrue(features.getBoolean("DS_VERIFY_OPT"), features.toString());
			assertFalse(features.containsKey("TS_CREATE_OPT"), features.toString());
			assertFalse(features.containsKey("TS_VERIFY_OPT"), features.toString());
		} finally {
			RestServiceFixture.stop();
			// The service is stopped first, then the model gets back the set it had before.
			model.setDeniedApplicationFeatures(before);
		}
	}
}
