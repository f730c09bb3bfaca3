package com.jalrarex.cat;

import java.util.Random;

/**
 * Builds the value shown for one site, chosen by its PWType.
 */
public class MakeOTP {

	private String mOTP;
	private String secretData;

	public MakeOTP(clsSite currSite) {
		secretData = currSite.getSecretData();
		int sAccType = currSite.getPWType();
		
		// A minute counter offset by 180; it is the same for every call within one minute, e.g.
		// 600 s after that point gives 180 + 10 = 190.
		long minDiff = (3*60 + (System.currentTimeMillis() / 1000 - 946684800) / 60); //946,684,800 -> from epoch to 01-January-2000
		
		switch (sAccType) {
		
			case 0: //OTP
				  SHA1 s = new SHA1();
		        	s.init();
		        	// Feeds four bytes of the counter, lowest first, e.g. 190 gives 190, 0, 0, 0.
		        	for (int i = 0; i < 4; i++){
		        		s.update ((byte)(minDiff % 256)); 
		                minDiff /= 256;
		        	}
		        	s.updateASCII(secretData);
		        	s.finish();
		        	// Keeps the last getOTPLength() characters of a 40-character digest string; a
		        	// length above 40 makes the start index negative and throws.
		        	mOTP = mapChars(s.digout().substring(40 - currSite.getOTPLength()).toUpperCase());
		        	break;
		        	
		        case 1: //PW
		        	mOTP = secretData;
		        	break;
		        	
		        // mOTP stays null for this type.
		        case 2: //Value
		        	break;
		}

	}
	
	public String getOTP() {
		return mOTP;
	}
	
	private String mapChars(String str) {
		//This function makes sure all characters of the string are from strValidChars. 
		//It exchanges other characters with a random one.
		String strNew = ""; //The "mapped" string
		String strValidChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int i,j;
		for (i=0; i<str.length(); i++) { //run on all characters in the string
			j = strValidChars.indexOf(str.substring(i,i+1));
			if (j>=0) { //found
				strNew += str.substring(i,i+1);
			} else { 
				Random random = new Random();
				// nextInt() % 36 lies in -35..35, so abs gives a valid index 0..35.
				j = Math.abs(random.nextInt() % 36);
				strNew += strValidChars.substring(j,j+1);
			}
		}
		return strNew;
	}

}
