package com.android.vending.billing.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the billing helper's purchase check: a real SHA1withRSA check of the signed
 * purchase against a base64 X.509 public key. No key is made or shipped here.
 */
public class Security {

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		return verify(generatePublicKey(base64PublicKey), signedData, signature);
	}

	// null for a key that doesn't decode
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] der = Base64.getMimeDecoder().decode(encodedPublicKey);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(publicKey);
			check.update(signedData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.getMimeDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
