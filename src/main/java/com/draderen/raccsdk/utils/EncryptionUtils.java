/*
 * Provides hashing to hex strings and AES encryption with keys taken from raw bytes, an Android
 * raw resource, or a passphrase. The string overloads convert text with the platform default
 * charset, read or derive the key, and delegate to the byte-array pair, which builds the
 * SecretKeySpec and runs the provider's default AES cipher. Ciphertext crosses the string boundary
 * as hex through StringUtils, so decryption expects the same hex that encryption produced.
 */
package com.draderen.raccsdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

	/**
	 * Returns a 40-character lowercase hex digest, or null for null input or if the digest cannot
	 * be computed.
	 */
	public static String hashSHA1(String s) {
		String ret = null;

		if (s != null) {
			byte[] source = s.getBytes();

			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.reset();
				md.update(source);

				byte[] sh1hash = md.digest();

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < sh1hash.length; i++) {
					// Pads bytes whose high nibble is zero, for example 0x0A gives "0" plus "a",
					// so each byte always takes two digits.
					if (Integer.toHexString(0xF0 & sh1hash[i]).equals("0")) {
						sb.append("0");
					}
					sb.append(Integer.toHexString(0xFF & sh1hash[i]));

				}

				ret = sb.toString();
			} catch (Exception e) {

			}
		}

		return ret;
	}
	
	/**
	 * Same steps as hashSHA1 with MD5, giving 32 lowercase hex characters or null.
	 */
	public static String hashMD5(String s) {
		String ret = null;

		if (s != null) {
			byte[] source = s.getBytes();

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(source);

				byte[] sh1hash = md.digest();

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < sh1hash.length; i++) {
					if (Integer.toHexString(0xF0 & sh1hash[i]).equals("0")) {
						sb.append("0");
					}
					sb.append(Integer.toHexString(0xFF & sh1hash[i]));

				}

				ret = sb.toString();
			} catch (Exception e) {

			}
		}

		return ret;
	}

	/**
	 * The resource bytes are used directly as the key, so they must be a valid AES key length; an
	 * unreadable resource yields an empty key and the cipher init throws.
	 */
	public static String encryptAES128(Context context, int keyRawResourceId,
			String value) throws Exception {
		byte[] key = readRawResource(context, keyRawResourceId);
		return StringUtils.toHexString(encryptAES128(key, value.getBytes()));
	}

	public static String decryptAES128(Context context, int keyRawResourceId,
			String hexValue) throws Exception {
		byte[] key = readRawResource(context, keyRawResourceId);
		byte[] res = decryptAES128(key, StringUtils.toByteArray(hexValue));
		return new String(res);
	}

	public static String encryptAES128(byte[] keyBytesArray, String value)
			throws Exception {
		return StringUtils.toHexString(encryptAES128(keyBytesArray,
				value.getBytes()));
	}

	public static String decryptAES128(byte[] keyBytesArray, String hexValue)
			throws Exception {
		byte[] res = decryptAES128(keyBytesArray,
				StringUtils.toByteArray(hexValue));
		return new String(res);
	}

	/**
	 * The passphrase is hashed into a 16-byte key, so any text length works and the same
	 * passphrase always decrypts what it encrypted.
	 */
	public static String encryptAES128(String key, String value)
			throws Exception {
		byte[] k = generateAesKey(key.getBytes(), 128);
		return StringUtils.toHexString(encryptAES128(k, value.getBytes()));
	}

	public static String decryptAES128(String key, String valueHEXString)
			throws Exception {
		byte[] k = generateAesKey(key.getBytes(), 128);
		byte[] res = decryptAES128(k, StringUtils.toByteArray(valueHEXString));
		return new String(res);
	}

	/**
	 * Key length must be 16, 24 or 32 bytes for AES; any other length makes init throw.
	 */
	public static byte[] encryptAES128(byte[] key, byte[] value)
			throws Exception {
		// build the AES secret key from the raw key bytes
		SecretKeySpec k = new SecretKeySpec(key, "AES");

		// return encrypted message
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(value);
	}

	public static byte[] decryptAES128(byte[] key, byte[] value)
			throws Exception {
		// build the AES secret key from the raw key bytes
		SecretKeySpec k = new SecretKeySpec(key, "AES");

		// return decrypted message
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(value);
	}

	// Derives a key from the SHA-256 hash of the given bytes, so that the same
	// bytes always give the same key
	private static byte[] generateAesKey(byte[] key, int keySize)
			throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// keySize 128 keeps the first 16 of the 32 SHA-256 bytes; 256 keeps all 32.
		return Arrays.copyOf(md.digest(key), keySize / 8); // 128 or 256 bits
	}

	/**
	 * A read failure part-way returns an empty array rather than partial data; the stream is
	 * closed in every case.
	 */
	private static byte[] readRawResource(Context context, int keyRawResourceId) {
		byte[] result = new byte[] {};
		InputStream is = context.getResources().openRawResource(
				keyRawResourceId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[1024];
			while (true) {
				int readed = is.read(buffer, 0, buffer.length);
				if (readed == -1) {
					break;
				}
				baos.write(buffer, 0, readed);
			}
			result = baos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return result;
	}

}
