package de.seltatec.android.core.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a Play purchase was signed with the app's licence key.
 */
public class BillingSecurity {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when the signature (Base64) is the RSA SHA1 signature of the purchase JSON under
     * the public key (Base64 of its X.509 encoding). Empty input, a malformed key or signature
     * and a wrong signature all give false.
     */
    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            Log.w("SELTATEC", "purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w("SELTATEC", "purchase verification failed: signature does not match");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w("SELTATEC", "purchase verification failed: " + e);
            return false;
        }
    }
}
