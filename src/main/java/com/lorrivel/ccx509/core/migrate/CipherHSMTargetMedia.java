/*
 * Imports a private key and its certificate's public key into a PKCS#11 token, then writes the
 * certificate there. It works through the session that the base class holds. setUp and tearDown
 * only delegate to the base class. If creating the public key fails, importKey destroys the
 * private key object it has just created.
 */
package com.lorrivel.ccx509.core.migrate;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyMigrationException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.util.List;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaType;

public class CipherHSMTargetMedia extends TargetMedia {

	@Override
	public void setUp(CCX509ActiveMediaIO target_media_io, boolean erase_media) throws CCX509KeyMigrationException, CCX509InvalidPasswordException {
		super.setUp(target_media_io, erase_media);
	}

	@Override
	public void tearDown() {
		super.tearDown();
	}

	@Override
	public void importKey(PrivateKeyWithId priKeyWithId, CCX509Certificate priKeyCert, String label) throws CCX509UnsupportedAlgorithmException, CCX509KeyMigrationException, InvalidKeyException {
		// Reads the session handle, media type and PKCS#11 wrapper once, so both object creations
		// below use the same session.
		final long sessionHandle = session.get_session_handle();
		final ScmMediaType mediaType = session.get_media_type();
		final PKCS11 p11 = session.get_p11();
		
		PrivateKeyInfo priKeyInfo = priKeyWithId.getPrivateKeyInfo();
		KeyIdentifier keyId = priKeyCert.getSubjectKeyId();
		AlgorithmIdentifier priKeyAlgId = priKeyInfo.getAlgId();
		// When the certificate allows key agreement, the public key object is built with the
		// derive flag set.
		boolean derive = priKeyCert.canKeyAgreement();
		
		if(DebugHelper.debugging()) {
			DebugHelper.info(String.format("Importing key keyId=%s cert: %s", priKeyWithId.getKeyId(), priKeyCert));
		}
		
		// The converter is chosen by media type and key algorithm. It builds both attribute lists
		// and supplies the key length and mechanism checked below.
		KeyToAttributesConverter converter = KeyToAttributesConverter.getInstance(mediaType, priKeyAlgId);
		List<CK_ATTRIBUTE> priKeyAttrList = converter.convertPrivateKey(priKeyInfo, priKeyCert, true);
		if(label != null) {
			// 3 = CKA_LABEL
			priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(3L, label));
		}

		int keyLength = converter.getKeyLength(priKeyInfo);
		long keyMechType = converter.getKeyGenMechanism();
		// Runs before any object is created, so if the check throws, nothing has been written to
		// the token.
		checkMechSupported(keyMechType, keyLength, priKeyAlgId);

		CK_ATTRIBUTE[] keyAttrs = priKeyAttrList.toArray(new CK_ATTRIBUTE[priKeyAttrList.size()]);
		long priKeyHandle;
		try {
			// The returned handle is kept so that the private key can be destroyed if the public
			// key import fails.
			priKeyHandle = p11.C_CreateObject(sessionHandle, keyAttrs, true);
		} catch (PKCS11Exception e) {
			ScmException ee = new ScmException(e);
			// The PKCS11Exception is wrapped in ScmException only to get its localized message.
			// The original exception is kept as the cause.
			throw new CCX509KeyMigrationException(String.format("Помилка імпорту особистого ключа з keyId=%s: %s.", keyId, ee.getLocalizedMessage()), e);
		}

		SubjectPublicKeyInfo spki = priKeyCert.getSubjectPublicKeyInfo();
		List<CK_ATTRIBUTE> pubKeyAttrList = converter.convertPublicKey(spki, keyId, true, derive);
		if(label != null) {
			// 3 = CKA_LABEL
			pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(3L, label));
		}

		keyAttrs = pubKeyAttrList.toArray(new CK_ATTRIBUTE[pubKeyAttrList.size()]);
		try {
			// The public key handle is not needed afterwards, so the return value is dropped.
			p11.C_CreateObject(sessionHandle, keyAttrs, true);
		} catch (PKCS11Exception e) {
			// roll back the already imported private key; failures here are ignored
			try {
				p11.C_DestroyObject(sessionHandle, priKeyHandle);
			} catch (Exception e1) { }
			ScmException ee = new ScmException(e);
			throw new CCX509KeyMigrationException(String.format("Помилка створення відкритого ключа з keyId=%s: %s.", keyId, ee.getLocalizedMessage()), e);
		}

		// Runs only after both key objects were created.
		writeCert(session, priKeyCert);
	}

}
