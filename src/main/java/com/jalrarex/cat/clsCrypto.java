package com.jalrarex.cat;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class clsCrypto {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int ITERATIONS = 100000;

	// Encrypts the text with AES under a key made from the seed (the password)
	// No password set means nothing to encrypt with, so an empty seed leaves the text as it is
	public static String encrypt(String seed, String cleartext) throws Exception
	{
		if(seed.length()==0)
			return cleartext;

		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// A fresh salt and IV on every call mean the same text never encrypts to the same output,
		// and no IV repeats under one key.
		new SecureRandom().nextBytes(salt);
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The tag is 128 bits, and doFinal appends it to enc. Ten text bytes give 26 bytes of enc.
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed, salt), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(cleartext.getBytes("UTF-8"));

		// Stored as Base64 text: the salt and the IV followed by the encrypted text
		byte[] result = new byte[SALT_LENGTH + IV_LENGTH + enc.length];
		System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
		System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
		System.arraycopy(enc, 0, result, SALT_LENGTH + IV_LENGTH, enc.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	// Decrypts what encrypt made; any other seed throws
	public static String decrypt(String seed, String encrypted) throws Exception
	{
		if(seed.length()==0)
			return encrypted;

		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] salt = new byte[SALT_LENGTH];
		System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
		// The salt sits at offset 0 and the IV at offset 16, as encrypt wrote them. A wrong seed
		// fails the tag check and throws.
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed, salt), new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
		return new String(cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH), "UTF-8");
	}

	// The AES key is made from the seed and the salt with PBKDF2
	private static SecretKeySpec getKey(String seed, byte[] salt) throws Exception
	{
		// Changing the iteration count or the key size makes earlier stored text undecryptable.
		PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, ITERATIONS, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
