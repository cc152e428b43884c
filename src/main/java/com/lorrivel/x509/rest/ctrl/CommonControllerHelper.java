/*
 * Converts a JSON object of PAdES signature options into PadesCreationParameters. Each of the
 * seven keys is optional and is copied into the builder only when present; absent keys leave the
 * builder's defaults. A present key whose value has the wrong JSON type raises
 * IllegalArgumentException that names the key and keeps the original exception as its cause.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.task.PadesCreationParameters;

import jakarta.json.JsonObject;

public final class CommonControllerHelper {
	
	/**
	 * padesParamsJsonObj must be non-null, because containsKey is called on it directly. For
	 * {"signaturePositionX":"10"}, getInt fails on the string value and the caller receives
	 * IllegalArgumentException ending in "signaturePositionX.". A numeric 10.9 is accepted and
	 * truncated to 10.
	 */
	public static PadesCreationParameters getPadesCreationParametersFromJsonObject(JsonObject padesParamsJsonObj) throws IllegalArgumentException{
		PadesCreationParameters.PadesCreationParametersBuilder padesParamsBuilder = new PadesCreationParameters.PadesCreationParametersBuilder();
		
		// The key name and a period are appended to this prefix to form each failure message.
		String failureMessageTemplate = "JSON об'єкт з параметрами створення PAdES містить неправильний формат параметра ";
		
		if (padesParamsJsonObj.containsKey("signatureFieldId")) {
			try {
				padesParamsBuilder.signatureFieldId(padesParamsJsonObj.getString("signatureFieldId"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + " signatureFieldId.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signaturePositionX")) {
			try {
				padesParamsBuilder.signaturePositionX(padesParamsJsonObj.getInt("signaturePositionX"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signaturePositionX.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signaturePositionY")) {
			try {
				padesParamsBuilder.signaturePositionY(padesParamsJsonObj.getInt("signaturePositionY"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signaturePositionY.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signaturePageNumber")) {
			try {
				padesParamsBuilder.signaturePageNumber(padesParamsJsonObj.getInt("signaturePageNumber"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signaturePageNumber.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signatureImageData")) {
			try {
				padesParamsBuilder.signatureImageData(padesParamsJsonObj.getString("signatureImageData"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signatureImageData.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signatureImageWidth")) {
			try {
				padesParamsBuilder.signatureImageWidth(padesParamsJsonObj.getInt("signatureImageWidth"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signatureImageWidth.", e);
			}
		}
		
		if (padesParamsJsonObj.containsKey("signatureImageHeight")) {
			try {
				padesParamsBuilder.signatureImageHeight(padesParamsJsonObj.getInt("signatureImageHeight"));
			} catch (Exception e) {
				throw new IllegalArgumentException(failureMessageTemplate + "signatureImageHeight.", e);
			}
		}
		
		// Only the keys present in the object have been set on the builder when it is built.
		return padesParamsBuilder.build();
	}		
}
