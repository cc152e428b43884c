package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Task that determines which certificate features are available in the
 * crypto context of the current thread.<br>
 *
 */
public class CryptoContextFeaturesServiceTask implements Callable<Set<? extends EApplicationFeature>> {

	/**
	 * Must run on a thread that implements ICryptoContextHolder; any other thread makes the cast
	 * fail with ClassCastException before any feature is checked.
	 */
	@Override
	public Set<EApplicationFeature> call() throws Exception {

		// Träd i vilken ovan beskrivna task'an jobbar
		ICryptoContextHolder holder = (ICryptoContextHolder) Thread.currentThread();

		// Kryptografiska kontexten
		Object baseInstance = holder.getCryptoContext().getBaseInstance();

		// Försök att utföra cast på kontexten till den som stöds av världen av CCX509 
		if (!(baseInstance instanceof CCX509Context cntx)) {

			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"unsupportedContextType");

			throw new UnsupportedOperationException(lMessage);
		}

		// A failure while querying certificates is logged and yields a partial or empty set
		// instead of an exception, so callers cannot tell "no certificates" from "query failed".
		Set<EApplicationFeature> options = new HashSet<>();

		try {
			if (cntx.getActiveCertificateInfo(KeyType.SIGNATURE) != null) {
				options.add(EApplicationFeature.CERT_SIGNATURE_INFO_OPT);
			}

			if (cntx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT) != null) {
				options.add(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT);
			}
		} catch (Exception e) {
			// Exceptions without a message would log only an empty line, so the stack trace is
			// printed as well.
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
			LoggerHelper.getLogger().error(Util.getExceptionMessage(e));
		}

		return options;
	}

}
