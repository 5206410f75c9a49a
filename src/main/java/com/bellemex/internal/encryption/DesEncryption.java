package com.bellemex.internal.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Performs DES encryption and decryption.
 *
 */
public class DesEncryption {
	/**
	 * ECB with PKCS5 padding always pads to whole 8-byte blocks, so 5 input bytes give 8 output
	 * bytes (16 hex chars) and 8 input bytes give 16 (32 hex chars).
	 */
	private static final String CIPHER_ENCRYPTION_SCHEME = "DES/ECB/PKCS5Padding";
	private static final String KEY_ENCRYPTION_SCHEME = "DES";
	private static final String HEX = "0123456789ABCDEF";

	private SecretKey mySecretKey;
	private Cipher myCipher = null;

	/** 
	 * Initializes the key and the cipher from the given key string.
	 * @param theEncryptionKey
	 */
	public DesEncryption(String theEncryptionKey) {
		DESKeySpec dks;
		try {
			// DESKeySpec reads only the first 8 bytes of the key, so longer keys that share those
			// 8 bytes act as the same key.
			dks = new DESKeySpec(theEncryptionKey.getBytes("UTF-8"));
			SecretKeyFactory skf = SecretKeyFactory.getInstance(KEY_ENCRYPTION_SCHEME);
			mySecretKey = skf.generateSecret(dks);
			myCipher = Cipher.getInstance(CIPHER_ENCRYPTION_SCHEME);
		} catch (InvalidKeyException invalidException) {
			// Keys shorter than 8 UTF-8 bytes end up here.
			throw new IllegalArgumentException("Invalid key supplied", invalidException);
		} catch (UnsupportedEncodingException uee) { 
			// unsupported char encoding
		} catch (InvalidKeySpecException ikse) { 
			// shouldn't happen
		} catch (NoSuchPaddingException nspe) {
			// shouldn't happen
		} catch (NoSuchAlgorithmException nsae) {
			// shouldn't happen
		}
	} // end DesEncryption()

	/**
	 * Encrypts input text.
	 * @param cleartext Text to encrypt
	 * @return encrypted text
	 */
	public String encrypt(String cleartext) {
		// Encoding uses the platform default charset, while decrypt always decodes as UTF-8.
		byte[] result = process(Cipher.ENCRYPT_MODE, cleartext.getBytes());
		return toHex(result);
	} // end encrypt()
	
	/**
	 * Decrypts input text.
	 * @param encrypted text to decrypt
	 * @return decrypted text
	 */
	public String decrypt(String encrypted) {
		String s = null;
		byte[] enc = fromHex(encrypted);
		byte[] result = process(Cipher.DECRYPT_MODE, enc);
		try {
			s = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException uee) { // shouldn't happen
		}
		return s;
	} // end decrypt()

	/**
	 * Returns encrypted or decrypted text.
	 * @param type indicates if operation should encrypt or decrypt
	 * @param value text to operate on
	 */
	private byte[] process(int type, byte[] value) {
		try {
			// The shared cipher is re-initialised on every call so it picks up the requested mode.
			// Because of this, one instance must not be used from several threads at once.
			myCipher.init(type, mySecretKey);
			return myCipher.doFinal(value);
		} catch (BadPaddingException bpe) {
			// wrong key or corrupted input
			throw new IllegalArgumentException("Invalid padding in input", bpe);
		} catch (IllegalBlockSizeException ibse) {
			// shouldn't happen
			throw new IllegalArgumentException("Invalid input length", ibse);
		} catch (Exception e) { // catch all incase we left anything out!
			throw new IllegalStateException("Cipher operation failed", e);
		}
	} // end process()
	
	/**
	 * Converts a HEX string to a byte array
	 * @param value HEX string
	 * @return byte array
	 */
	protected static byte[] fromHex(String value) {
		// Two hex chars make one byte, so a trailing odd character is ignored and an empty string
		// gives an empty array.
		int len = value.length() / 2;
		byte[] result = new byte[len];
		Integer i;
		for(int count = 0; count < len; count++) {
			// Radix 16 accepts either case, and any non-hex pair throws NumberFormatException.
			// "FF" parses to 255 and byteValue keeps the low 8 bits, giving -1.
			i = Integer.valueOf(value.substring(count * 2, count * 2 + 2), 16);
			result[count] = i.byteValue();
		}
		
		return result;
	} // end fromHex()
	
	/**
	 * Converts a byte array to a HEX string.
	 * @param value byte array
	 * @return HEX string
	 */
	protected static String toHex(byte[] value) {
		if (value == null) {
			return "";
		}
		
		StringBuffer result = new StringBuffer(2 * value.length);

		for (int i = 0; i < value.length; i++) {
			// The byte is sign-extended, so each nibble is masked after the shift. Byte -1 gives
			// 15 and 15, which is "FF".
			int b = value[i];
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		
		return result.toString();
	} // end toHex()
} // end DesEncryption
