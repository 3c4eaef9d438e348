/*
 * Stores string values in SharedPreferences encrypted twice: first with a per-install random
 * master key, then with a fixed key derived from a built-in string. getOrCreateMasterKey creates
 * the master key lazily in the "gk" file, so the first save or read sets it up; items live in the
 * "kc" file under the caller's key as uppercase hex. Reading undoes the two layers in reverse
 * order, and resetKeychain removes both files' contents, after which a new master key is generated
 * on next use.
 */
package com.draderen.raccsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Keychain {

	private Keychain() {
	}

	// Gets the hardcoded common password which is used to protect the keys to
	// decrypt the passwords
	private static byte[] getStaticKey(Context context) {
		byte[] key = null;
		try {
			String staticKey = "KEYCHAIN_STATIC_KEY_PLACEHOLDER";
			byte[] keyStart = staticKey.getBytes();
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(keyStart);
			// SHA-1 gives 20 bytes; keeping 16 makes a 128-bit AES key, and the same string always
			// yields the same key.
			keyStart = Arrays.copyOf(digest.digest(), 16);
			SecretKeySpec ks = new SecretKeySpec(keyStart, "AES");
			key = ks.getEncoded();
		} catch (Exception e) {
			// If hashing fails, a random 32-byte key is used instead, which differs on every call,
			// so data written with it cannot be read back.
			key = new byte[32];
			SecureRandom ran = new SecureRandom();
			ran.nextBytes(key);
		}

		return key;

	}

	// This saves a 256 bit key
	private static byte[] getOrCreateMasterKey(Context context) {
		// The key is written once and reused afterwards; both the generator and the random
		// fallback give 32 bytes, stored as 64 hex characters under "k".
		SharedPreferences prefs = context.getSharedPreferences("gk",
				Context.MODE_PRIVATE);
		String saved = prefs.getString("k", null);

		if (saved == null) {
			try {
				SecureRandom sr = new SecureRandom();
				KeyGenerator kgen = KeyGenerator.getInstance("AES");
				kgen.init(256, sr); // 128 or 256 bits
				SecretKey skey = kgen.generateKey();
				saved = StringUtils.toHexString(skey.getEncoded());
			} catch (Exception e) {
				byte[] tmpKeyBytes = new byte[32];
				SecureRandom ran = new SecureRandom();
				ran.nextBytes(tmpKeyBytes);
				saved = StringUtils.toHexString(tmpKeyBytes);
			}

			Editor ed = prefs.edit();
			ed.putString("k", saved);
			ed.commit();

		}

		return StringUtils.toByteArray(saved);
	}

	/**
	 * Returns null both when nothing is stored under the key and when decryption fails.
	 */
	public static String getItemFromKeychain(Context context, String key) {
		byte[] masterKey = getOrCreateMasterKey(context);
		String ret = null;
		SharedPreferences prefs = context.getSharedPreferences("kc",
				Context.MODE_PRIVATE);
		String storedStringKey = prefs.getString(key, null);
		if (storedStringKey == null)
			return null;

		try {
			byte[] encryptedKey = StringUtils.toByteArray(storedStringKey);
			// The outer layer is the static key, so it is removed first and the master-key layer
			// second, mirroring saveItemToKeychain.
			byte[] encryptedTwiceKey = EncryptionUtils.decryptAES128(
					getStaticKey(context), encryptedKey);
			byte[] keyBytes = EncryptionUtils.decryptAES128(masterKey,
					encryptedTwiceKey);
			ret = new String(keyBytes);
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Returns true only after the doubly encrypted hex has been committed; any encryption error
	 * leaves the preferences untouched and returns false.
	 */
	public static boolean saveItemToKeychain(Context context, String key,
			String value) {
		boolean ret = false;
		byte[] masterKey = getOrCreateMasterKey(context);
		SharedPreferences prefs = context.getSharedPreferences("kc",
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();

		try {
			byte[] encryptedKey = EncryptionUtils.encryptAES128(masterKey,
					value.getBytes());
			byte[] encryptedTwiceKey = EncryptionUtils.encryptAES128(
					getStaticKey(context), encryptedKey);

			ed.putString(key, StringUtils.toHexString(encryptedTwiceKey));
			ed.commit();
			ret = true;
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Clearing the master key makes any item left behind unreadable, so both files are cleared
	 * together.
	 */
	public static void resetKeychain(Context context) {
		Editor ed = context.getSharedPreferences("gk", Context.MODE_PRIVATE)
				.edit();
		ed.clear();
		ed.commit();

		ed = context.getSharedPreferences("kc", Context.MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();
	}
}
