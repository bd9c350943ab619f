/*
 * Stores string pairs in a private SharedPreferences file, with each value AES-encrypted and
 * Base64-encoded, and each key name optionally encrypted as well. The constructor derives one key
 * from the password and sets up three ciphers that every later call shares: a CBC pair for values
 * and an ECB encryptor for key names. put, get and remove pass the name through encryptKey, and
 * put and get then pass the value through encrypt or decrypt, both of which go through runCipher.
 * Failures reach callers as the unchecked EncryptionException. Values can only be read back by an
 * instance built with the same password.
 */
package net.galmerio.www.galmerio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences {

    /**
     * These live as long as the object. doFinal in runCipher returns a cipher to its initialised
     * state, so each one serves every call.
     */
    private final Cipher encryptCipher, decryptCipher, keyCipher;

    private final SharedPreferences prefs;
    private final boolean encryptKeys;

    public EncryptedPreferences(Context context, String preferencesName, String password, boolean encryptKeys) {
        try {
            // The ciphers must exist before initCiphers runs, because it reads encryptCipher's
            // block size and initialises all three.
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers(password);

            prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            this.encryptKeys = encryptKeys;
        } catch (GeneralSecurityException e) {
            // Checked exceptions are rethrown unchecked so callers need no try blocks.
            throw new EncryptionException(e);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Wraps any doFinal failure in EncryptionException, such as bad padding when a value was
     * written under another password.
     */
    private static byte[] runCipher(Cipher cipher, byte[] bytes) {
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    private void putEncrypted(String key, String value) {
        String encValue = encrypt(value, encryptCipher);

        // commit writes synchronously before returning, and its boolean result is not checked.
        prefs.edit().putString(key, encValue).commit();
    }

    private String encryptKey(String key) {
        // ECB takes no IV, so a given name always encrypts to the same text. get, put and remove
        // rely on this to find an entry again.
        return encryptKeys ? encrypt(key, keyCipher) : key;
    }

    protected String encrypt(String value, Cipher cipher) {
        byte[] secureValue;

        try {
            // Encrypts the UTF-8 bytes. NO_WRAP yields one line with no newline, and decrypt reads
            // it back with the same flag.
            secureValue = runCipher(cipher, value.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
    }

    // IV taken from the first block-size bytes of a fixed string
    protected IvParameterSpec createIv() {
        // For AES the block size is 16, so the fixed string must hold at least 16 bytes or
        // arraycopy throws.
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    protected void initCiphers(String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException {
        IvParameterSpec ivSpec = createIv();
        SecretKeySpec secretKey = createKeySpec(password);

        // Both value ciphers share the same key and IV, so decryptCipher exactly reverses
        // encryptCipher.
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // No IV is passed here because ECB uses none.
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    public void put(String key, String value) {
        if (value == null) {
            // A null value deletes the entry instead of storing it.
            prefs.edit().remove(encryptKey(key)).commit();
        } else {
            putEncrypted(encryptKey(key), value);
        }
    }

    protected SecretKeySpec createKeySpec(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = hashKey(password);

        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    protected byte[] hashKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // SHA-256 always yields 32 bytes, which gives an AES-256 key. The same password always
        // maps to the same key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();

        return digest.digest(password.getBytes("UTF-8"));
    }

    public void clear() {
        // Removes every entry in the file, including any that were not written through this class.
        prefs.edit().clear().commit();
    }

    public void remove(String key) {
        prefs.edit().remove(encryptKey(key)).commit();
    }

    public String get(String key) {
        String result = null;

        // Both calls compute the same name because key encryption is deterministic. A missing
        // entry returns null, and the "" default is never used because contains was checked first.
        if (prefs.contains(encryptKey(key))) {
            String encValue = prefs.getString(encryptKey(key), "");

            result = decrypt(encValue);
        }
        return result;
    }

    protected String decrypt(String encValue) {
        // Reverses encrypt: it decodes the Base64, decrypts, then reads the bytes as UTF-8.
        byte[] bytes = Base64.decode(encValue, Base64.NO_WRAP);
        byte[] decrValue = runCipher(decryptCipher, bytes);

        try {
            return new String(decrValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Lets cipher and encoding errors pass through the public methods without throws clauses.
     */
    public static class EncryptionException extends RuntimeException {

        public EncryptionException(Throwable throwable) {
            super(throwable);
        }
    }
}
