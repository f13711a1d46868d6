package gr.peldero.passenger.Account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.LoginScreen;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the user's credentials (a Gson list: [mail, base64 password cipher, base64 iv], or before
 * Android M [mail, encrypt(ctx, password)]) and the quick-login PIN (encrypt(ctx, pin)) in the app's
 * private preferences. Both are encrypted with an AES key of the AndroidKeyStore that needs no user
 * authentication, so PIN login can decrypt the password without a fingerprint. Where that key store
 * cannot be had (before M, or on a JVM host), the AES key is kept in the same private preferences.
 */
public class StoreCredentials {

    private static final String PREFS = "stored_credentials";
    private static final String CREDENTIALS = "credentials";
    private static final String PIN = "pin";
    private static final String LOCAL_KEY = "local_key";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "passenger_credentials_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    /**
     * Set by any call that passes a context. localKey relies on it through prefs(null).
     */
    private static Context appContext;

    /*-----Stored credentials-----*/

    public static ArrayList<String> getCredentials(Context context) {
        // Returns null when nothing is stored. The stored value must be a Gson JSON list of
        // strings.
        String json = prefs(context).getString(CREDENTIALS, null);
        if (json == null) return null;
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public static boolean hasCredentials(Context context) {
        // True even for a stored empty list. userExists additionally needs at least one entry.
        return prefs(context).contains(CREDENTIALS);
    }

    /** Whether credentials of a user are already stored on this device. */
    public static boolean userExists(Context context) {
        ArrayList<String> credentials = getCredentials(context);
        return credentials != null && !credentials.isEmpty();
    }

    public static void storeCredentials(Context context, String credentialsJson) {
        prefs(context).edit().putString(CREDENTIALS, credentialsJson).apply();
    }

    public static void deleteCredentials(Context context) {
        prefs(context).edit().remove(CREDENTIALS).apply();
    }

    /*-----PIN-----*/

    public static boolean hasPIN(Context context) {
        return prefs(context).contains(PIN);
    }

    public static void storePIN(Context context, String encryptedPin) {
        prefs(context).edit().putString(PIN, encryptedPin).apply();
    }

    public static String retrievePIN(Context context) {
        // Returns "" when no PIN is stored.
        return prefs(context).getString(PIN, "");
    }

    public static void deletePIN(Context context) {
        prefs(context).edit().remove(PIN).apply();
    }

    /*-----Key-----*/

    /** Creates the key store key if it does not exist yet. Returns whether a key is available. */
    public static boolean generateKey() {
        // Also creates the local preferences key where no AndroidKeyStore is available. Returns
        // false when getting the key throws.
        try {
            return getKey() != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static SecretKey getKey() throws Exception {
        // Used before Android M, and also on M+ whenever the AndroidKeyStore cannot be loaded.
        KeyStore keyStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? androidKeyStore() : null;
        if (keyStore == null) return localKey();
        // Created once under KEY_ALIAS without user authentication, so PIN login and password
        // decryption never wait for a fingerprint.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    // the PIN check encrypts again with the IV of the stored PIN
                    .setRandomizedEncryptionRequired(false)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    private static KeyStore androidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            return null;
        }
    }

    /** AES key kept in the private preferences, where no AndroidKeyStore is available. */
    private static SecretKey localKey() throws Exception {
        // prefs(null) uses appContext or LoginScreen.context. If neither is set, it throws and the
        // key is unavailable.
        SharedPreferences prefs = prefs(null);
        String encoded = prefs.getString(LOCAL_KEY, null);
        if (encoded == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            encoded = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes synchronously. With an asynchronous write, a crash could lose the key
            // that already stored ciphers need.
            prefs.edit().putString(LOCAL_KEY, encoded).commit();
        }
        // A 256-bit key is 32 bytes, or 44 base64 characters.
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    /*-----Password: cipher and iv kept apart-----*/

    /** Returns [base64 cipher, base64 iv], or null if encryption failed. */
    public static ArrayList<String> encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ArrayList<String> result = new ArrayList<>();
            result.add(Base64.encodeToString(encrypted, Base64.DEFAULT));
            result.add(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * iv must be the one encrypt(String) returned with this cipher. A different key, IV or altered
     * bytes fails the tag check and throws.
     */
    public static String decrypt(byte[] encrypted, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /*-----PIN (and password before M): one base64 string of iv + cipher-----*/

    /** Encrypts with a new random IV; returns "" if encryption failed. */
    public static String encrypt(Context context, String plain) {
        remember(context);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            return join(cipher.getIV(), cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypts with the IV of savedCipher, so that the result equals savedCipher when plain is the
     * text that savedCipher holds. Returns "" if encryption failed.
     */
    public static String encrypt(Context context, String plain, String savedCipher) {
        // Deterministic for a given IV. Comparing the result with the stored PIN string checks a
        // PIN without decrypting it.
        remember(context);
        try {
            // The first IV_LENGTH bytes are the IV, as written by join.
            byte[] iv = Arrays.copyOf(Base64.decode(savedCipher, Base64.NO_WRAP), IV_LENGTH);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, iv));
            return join(iv, cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Decrypts what encrypt(Context, String) made; returns null if decryption failed. */
    public static String decrypt(Context context, String encrypted) {
        // Input shorter than the IV plus tag, a different key, or altered bytes throws and returns
        // null.
        remember(context);
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
                    new GCMParameterSpec(TAG_LENGTH, Arrays.copyOf(data, IV_LENGTH)));
            return new String(cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String join(byte[] iv, byte[] encrypted) {
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /*-----Storage-----*/

    private static void remember(Context context) {
        // Only the application context is kept, so the static field never holds an Activity.
        if (context != null) appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        remember(context);
        // Falls back to LoginScreen.context. With both null this throws.
        Context c = appContext != null ? appContext : LoginScreen.context;
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
