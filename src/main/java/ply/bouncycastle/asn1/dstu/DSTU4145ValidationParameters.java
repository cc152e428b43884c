/*
 * Keeps two validation switches in static fields shared by all callers. Each setter logs the
 * change through DebugHelper and returns the previous value, so a caller can restore it.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.ccx509.core.utils.DebugHelper;

public class DSTU4145ValidationParameters {
	/**
	 * On by default; DSTU4145ParamSetParameters.getParams reads it each time it builds parameters.
	 */
	private static boolean validateAlgorithmParameters = true;
	private static boolean validatePublicKey = false;
	
	public static boolean setValidateAlgorithmParameters(boolean enable) {
		boolean currentValue = DSTU4145ValidationParameters.validateAlgorithmParameters;
		
		DSTU4145ValidationParameters.validateAlgorithmParameters = enable;
		
		DebugHelper.println(String.format("DSTU4145ValidationParameters: changed algorithm validation flag from %s to %s.", currentValue, enable));
		
		return currentValue;
	}
	
	public static boolean getValidateAlgorithmParameters() {
		return DSTU4145ValidationParameters.validateAlgorithmParameters;
	}
	
	public static boolean setValidatePublicKey(boolean enable) {
		boolean currentValue = DSTU4145ValidationParameters.validatePublicKey;
		
		DSTU4145ValidationParameters.validatePublicKey = enable;
		
		DebugHelper.println(String.format("DSTU4145ValidationParameters: changed public key validation flag from %s to %s.", currentValue, enable));
		
		return currentValue;
	}
	
	public static boolean getValidatePublicKey() {
		return DSTU4145ValidationParameters.validatePublicKey;
	}
}
