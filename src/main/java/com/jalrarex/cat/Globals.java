/*
 * Holds app-wide state shared by the activities: the current site and update flag that AddSite
 * reads, and the password that CAT sets and AddSite uses as a seed.
 */
package com.jalrarex.cat;

import android.app.Application;

import java.security.SecureRandom;

public class Globals extends Application 
{
	private clsSite myCurrentSite = new clsSite();
	private boolean m_UpdateSite = false;
	private String m_PW = "";
	private SecureRandom random = new SecureRandom();
	
	// Site access methods
	public clsSite getCurrentSite()
	{
		return this.myCurrentSite;
	}
	
	public void setCurrentSite(clsSite site)
	{
		this.myCurrentSite = site;
	}
	
	public boolean getUpdateSite()
	{
		return this.m_UpdateSite;
	}
	
	public void setUpdateSite(boolean value)
	{
		this.m_UpdateSite = value;
	}
	
	public String getPassword()
	{
		return this.m_PW;
	}
	
	public void setPassword(String value)
	{
		this.m_PW = value;
	}
	
	public String getAString(int len)
	{	
		char[] pw = new char[len];
		int c='A';
		int  r1=0;

		for (int i=0; i<len; i++)
		{
			// Each character first picks digit, lowercase or uppercase with equal chance, then a
			// value within that group. A len of 0 gives an empty string, and a negative len throws
			// NegativeArraySizeException.
			r1 = random.nextInt(3);
			switch(r1) 
			{
				case 0:c = '0' +  random.nextInt(10);
						break;
				case 1:c = 'a' +  random.nextInt(26);
						break;
				case 2:c = 'A' +  random.nextInt(26);
						break;
			}

			pw[i]=(char)c;				
		}	
		return new String(pw);
	}
}
