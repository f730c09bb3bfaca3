package com.jalrarex.cat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each instance holds one digest at a time. init must run before update, and finish before digout.
 */
public class SHA1 {

	private MessageDigest md;
	private byte[] digest;

	//Starts a new digest
	public void init() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public void update(byte b) {
		md.update(b);
	}

	//Adds the characters of the string as ASCII bytes
	public void updateASCII(String str) {
		for (int i=0; i<str.length(); i++) {
			// Each char keeps only its low 8 bits, so chars above 255 do not give their UTF-8
			// bytes.
			md.update((byte) str.charAt(i));
		}
	}

	public void finish() {
		digest = md.digest();
	}

	//The 20 bytes digest as 40 hexadecimal digits
	public String digout() {
		String strHex = "";
		for (int i=0; i<digest.length; i++) {
			// A negative byte still prints as two digits, so -1 gives "ff".
			strHex += String.format("%02x", digest[i]);
		}
		return strHex;
	}
}
