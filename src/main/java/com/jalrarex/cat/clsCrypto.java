package com.jalrarex.cat;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class clsCrypto {

	private static final int IV_LENGTH = 12;

	// Encrypts the text with AES under a key made from the seed (the password)
	// No password set means nothing to encrypt with, so an empty seed leaves the text as it is
	public static String encrypt(String seed, String cleartext) throws Exception
	{
		if(seed.length()==0)
			return cleartext;

		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(cleartext.getBytes("UTF-8"));

		// Stored as Base64 text: the IV followed by the encrypted text
		byte[] result = new byte[IV_LENGTH + enc.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(enc, 0, result, IV_LENGTH, enc.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	// Decrypts what encrypt made; any other seed throws
	public static String decrypt(String seed, String encrypted) throws Exception
	{
		if(seed.length()==0)
			return encrypted;

		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	// The AES key is the SHA-256 digest of the seed
	private static SecretKeySpec getKey(String seed) throws Exception
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(key, "AES");
	}
}
