/*
 * Checks whether fingerprint login can be used and, when it can, starts one sensor scan tied to an
 * AES cipher from the AndroidKeyStore. checkFinger reports the first blocking condition in a fixed
 * order. init calls checkFinger, builds the cipher through initCipher, which makes or remakes the
 * key with generateKey, and hands the cipher to FingerprintManager.authenticate. Each recognised
 * or rejected finger is reported through fCallback, which is read only when a result arrives, so
 * the caller may set it before or after init.
 */
package gr.peldero.passenger.Account;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.app.ActivityCompat;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint login on FingerprintManager (Android M+): tells whether the sensor can be used and
 * starts an authentication bound to a key store key; every result goes to fCallback.
 */
public class FingerprintUtils {

    /**
     * Ordered from worst to best: checkFinger returns the first of these that applies, so
     * NOT_CONFIGURED implies that hardware, permission and a secure lock screen are all present.
     */
    public enum Fingerprint {
        NOT_SUPPORTED,   // no sensor (or before Android M)
        NOT_ENABLED,     // no permission, or no secure lock screen
        NOT_CONFIGURED,  // sensor present, but no fingerprint enrolled
        READY
    }

    public interface FingerprintCallback {
        void onFingerprintResult(boolean result);
    }

    /**
     * Set by the caller and may be null; a scan result is dropped when it is.
     */
    public FingerprintCallback fCallback;

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "passenger_fingerprint_key";
    /**
     * Must match the block mode and padding given to the key in generateKey, or cipher.init
     * rejects the key store key.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    private final Context context;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    public FingerprintUtils(Context context) {
        this.context = context;
        // Below M both managers stay null, which checkFinger turns into NOT_SUPPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
    }

    public Fingerprint checkFinger() {
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected())
            return Fingerprint.NOT_SUPPORTED;
        // Permission and lock screen are checked before enrollment, so a device with fingerprints
        // but no secure lock screen reports NOT_ENABLED.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                || keyguardManager == null || !keyguardManager.isKeyguardSecure())
            return Fingerprint.NOT_ENABLED;
        if (!fingerprintManager.hasEnrolledFingerprints())
            return Fingerprint.NOT_CONFIGURED;
        return Fingerprint.READY;
    }

    /**
     * Prepares the key store cipher and starts listening for a fingerprint.
     * Returns false if the sensor or the key is not ready.
     */
    public boolean init() {
        // Refuses to start unless every check passes, so fingerprintManager is known to be
        // non-null below.
        if (checkFinger() != Fingerprint.READY) return false;
        try {
            // Returns as soon as the sensor is listening, and the outcome arrives later on the
            // callback; a failure while building the cipher lands in the catch and returns false.
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(initCipher()), new CancellationSignal(), 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            if (fCallback != null) fCallback.onFingerprintResult(true);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Called for each finger the sensor rejects while it keeps listening,
                            // so false can come several times in one attempt before a true.
                            if (fCallback != null) fCallback.onFingerprintResult(false);
                        }
                    }, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Cipher initCipher() throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (KeyStoreException e) {
            // no AndroidKeyStore here (as for StoreCredentials): a key for this attempt only
            cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).generateKey());
            return cipher;
        }
        // A key store must be loaded before its aliases can be read; the null argument is the
        // usual form for AndroidKeyStore.
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_NAME)) generateKey();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
        } catch (KeyPermanentlyInvalidatedException e) {
            // fingerprints were added or removed since the key was made: make a new one
            keyStore.deleteEntry(KEY_NAME);
            generateKey();
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
        }
        return cipher;
    }

    private void generateKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // Requiring user authentication makes the key usable only through a
        // fingerprint-authenticated CryptoObject, and lets the system invalidate the key when
        // enrolled fingerprints change.
        generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        generator.generateKey();
    }
}
