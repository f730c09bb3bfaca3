package com.jalrarex.cat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Vector;

/**
 * Wraps the CATDB SQLite database. SITES has one row per site name and user ID pair; SYSTEM keeps
 * the encrypted verification text in the row with id 1. open() must be called before any query.
 */
public class DBAdapter {

	private static final String TAG = "DBAdapter";
	 
	private static final String DATABASE_NAME = "CATDB";
	private static final int DATABASE_VERSION = 1;
	
	// Create table SITES
	private static final String TABLE_SITES_CREATE =
		"CREATE TABLE IF NOT EXISTS SITES " +
    	"(" +
    		"SITE TEXT, " +
    		"USERID TEXT, " +
    		"SD TEXT, " +
    		"PWTYPE INTEGER, " +
    		"PWLENGTH INTEGER, " +
    		"SITEURL TEXT, " +
    		"ISDEFAULT INTEGER, " +
    		"PRIMARY KEY (SITE, USERID)" +
    	");";
	
	// Create table SYSTEM
	private static final String TABLE_SYSTEM_CREATE =
		"CREATE TABLE IF NOT EXISTS SYSTEM " +
    	"(" +
    		"id INTEGER PRIMARY KEY," +
    		"verification_txt TEXT" +
    	");";

	private final Context context;
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private SecureRandom random = new SecureRandom();
	
	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			// Raising DATABASE_VERSION makes SQLiteOpenHelper run onUpgrade on existing databases.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(TABLE_SITES_CREATE);
			db.execSQL(TABLE_SYSTEM_CREATE);
		}
			
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS titles");
			onCreate(db);
		}
	}    
	
    public DBAdapter open() throws SQLException 
    {
    	db = DBHelper.getWritableDatabase();
    	return this;
    }

    public void close() 
    {
    	DBHelper.close();
    }
    
    // Set Default Site - the current site will always be the default site
    // So just mark this site, its stored Secret Data stays as it is
	public long setDefaultSite(clsSite newSite, String seed)
	{
		ContentValues values = new ContentValues();
		values.put("ISDEFAULT", 1);
		// All rows are cleared first so at most one site has ISDEFAULT = 1. If the pair is not
		// found, update returns 0 and no site stays default.
		db.execSQL("UPDATE SITES SET ISDEFAULT = 0;");
		return db.update("SITES", values, "SITE = ? AND USERID = ?",
				new String[] { String.valueOf(newSite.getSiteName()), String.valueOf(newSite.getUserID()) });
	}
    
	// Funtion that adds a new Site
	public long insertSite(clsSite newSite, String seed) 
	{
		try
		{
			// Since all my sites will be the default use an SQL to set all ISDEFAULT values to be 0
			db.execSQL("UPDATE SITES SET ISDEFAULT = 0;");
		}
		catch(SQLException e)
		{
			return -2;
		}
		
		// Want values to store
		ContentValues initialValues = new ContentValues();
        initialValues.put("SITE", newSite.getSiteName());
        initialValues.put("USERID", newSite.getUserID());
    	
    	// Secret Data is stored encrypted with the seed
    	String ecryptedSD = "";
    	try 
    	{
    		// seed is the password held in Globals.
    		ecryptedSD = clsCrypto.encrypt(seed, newSite.getSecretData());
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		return -1;
    	}
        initialValues.put("SD", ecryptedSD);
        initialValues.put("PWTYPE", newSite.getPWType());
        initialValues.put("PWLENGTH", newSite.getOTPLength());
        initialValues.put("ISDEFAULT", newSite.getIsDefault());
        initialValues.put("SITEURL", newSite.getSiteURL());

		// Return the ID of the new row in the database, or -1 if an error has occurred
        return db.replace("SITES", null, initialValues);
	}
	
	// Funtion that adds a new Verification Text
	public long insertVerificationText(String vt, String seed) 
	{
		String encVT = vt;
		
    	try 
    	{
    		encVT = clsCrypto.encrypt(seed, vt);
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		return -1;
    	}
		
		// Want values to store
		ContentValues initialValues = new ContentValues();
		// A fixed id of 1 makes replace overwrite the single verification row instead of adding
		// another.
		initialValues.put("id", 1);
        initialValues.put("verification_txt", encVT);

		// Return the ID of the new row in the database, or -1 if an error has occurred
        return db.replace("SYSTEM", null, initialValues);
	}
	
	// Delete Site
	public boolean deleteSite(clsSite currSite) 
	{	
		return db.delete("SITES", "SITE = ? AND USERID = ?",
				new String[] { String.valueOf(currSite.getSiteName()), String.valueOf(currSite.getUserID()) }) > 0;
	}
	
	// Get all sites from database
	public Vector<clsSite> getAllSites(String seed) 
	{
	 	Vector<clsSite> m_Sites = new Vector<clsSite>();
	 	
        // Rows come back sorted by site name, then user ID.
        Cursor mCursor = db.query("SITES", new String[] { "SITE", "USERID", "SD", "PWTYPE", "PWLENGTH", "ISDEFAULT", "SITEURL" }, null, null, null, null, "SITE, USERID");
        if(mCursor.getCount()>0)
        {
        	mCursor.moveToFirst();
        	for(int i=0;i<mCursor.getCount();i++)
        	{
        		clsSite mySite = new clsSite();
        		mySite.setSiteName(mCursor.getString(0));
        		mySite.setUserID(mCursor.getString(1));
        		String decryptedSD = "";
        		
        		// Decrypt Secret Data with the seed before setting it
        		try 
        		{
        			decryptedSD = clsCrypto.decrypt(seed, mCursor.getString(2));
        		}
        		catch (Exception e)
        		{
        			// Decryption failed so just generate something
            		decryptedSD = this.getAString(mCursor.getInt(4));
        		}
        		
        		// Secret Data is empty so just generate something
        		if(decryptedSD.length()==0)
        		{
        			// Generate Secret Data
            		decryptedSD = this.getAString(mCursor.getInt(4));
        		}
        		
        		mySite.setSecretData(decryptedSD);
        		mySite.setPWType(mCursor.getInt(3));
        		mySite.setOTPLength(mCursor.getInt(4));
        		mySite.setIsDefault(mCursor.getInt(5));
        		mySite.setSiteURL(mCursor.getString(6));
        		
        		m_Sites.addElement(mySite);
        		
        		mCursor.moveToNext();
        	}
        }
        mCursor.close();
        
		return m_Sites;
	}
	
	/**
	 * Builds len characters. Each picks digit, lower or upper case with equal chance, so one digit
	 * has chance 1/30 and one letter 1/78. len 0 gives "".
	 */
	private String getAString(int len)
	{	
		char[] pw = new char[len];
		int c='A';
		int  r1=0;

		for (int i=0; i<len; i++)
		{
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
	
	// Get a specific site from database
	public clsSite getSiteUserID(String sitename, String userid) throws SQLException 
	{
		clsSite mySite = new clsSite();
		Cursor mCursor = db.query(true, "SITES", new String[] { "SITE", "USERID", "SD", "PWTYPE", "PWLENGTH", "ISDEFAULT", "SITEURL" }, 
				"SITE = ? AND USERID = ?", new String[] { String.valueOf(sitename), String.valueOf(userid) }, null, null, null, null);
       	if (mCursor.getCount()>0)
       	{
       		mCursor.moveToFirst();
        	mySite.setSiteName(mCursor.getString(0));
        	mySite.setUserID(mCursor.getString(1));
        	// Unlike getAllSites, this keeps the stored encrypted secret data.
        	mySite.setSecretData(mCursor.getString(2));
        	mySite.setPWType(mCursor.getInt(3));
        	mySite.setOTPLength(mCursor.getInt(4));
        	mySite.setIsDefault(mCursor.getInt(5));
        	mySite.setSiteURL(mCursor.getString(6));
       	}
       	mCursor.close();
        
		return mySite;
	}
	
	// Get the default site
	public clsSite getDefaultSite() throws SQLException 
	{
		clsSite mySite = new clsSite();
		// Only the first match is read; with no default site an empty clsSite is returned.
		Cursor mCursor = db.query(true, "SITES", new String[] { "SITE", "USERID", "SD", "PWTYPE", "PWLENGTH", "ISDEFAULT", "SITEURL" }, 
				"ISDEFAULT = 1", null, null, null, null, null);
       	if (mCursor.getCount()>0)
       	{
       		mCursor.moveToFirst();
        	mySite.setSiteName(mCursor.getString(0));
        	mySite.setUserID(mCursor.getString(1));
        	mySite.setSecretData(mCursor.getString(2));
        	mySite.setPWType(mCursor.getInt(3));
        	mySite.setOTPLength(mCursor.getInt(4));
        	mySite.setIsDefault(mCursor.getInt(5));
        	mySite.setSiteURL(mCursor.getString(6));
       	}
       	mCursor.close();
        
		return mySite;
	}
	
	// Get the number of sites stored in the database
	public int getSitesNumber() 
	{
		int mySitesNumber = 0;
	    String countQuery = "SELECT COUNT(*) AS NROWS FROM SITES;";
	    // COUNT(*) returns one row even for an empty table, so -1 is returned only if the cursor
	    // has no rows.
	    Cursor c = db.rawQuery(countQuery, new String[]{});
	    int rows = c.getCount();
	    if(rows>0)
	    {
	        if(c.moveToFirst())
	        {
	        	mySitesNumber = c.getInt(0);
	        }
	    }
	    else
	    {
	    	mySitesNumber = -1;
	    }
	    c.close();
	    
	    return mySitesNumber;
	}
	
	// Get Verification Text
	public String getVerificationText(String seed)
	{
		String decVT = "";
		
		Cursor mCursor = db.query("SYSTEM", new String[] { "id", "verification_txt" }, null, null, null, null, null);
        // Returns "" both when no row exists and when decryption fails; callers cannot tell these
        // apart.
        if(mCursor.getCount()>0)
        {
        	mCursor.moveToFirst();
        	String encVT = mCursor.getString(1);
        	
    		// Decrypt the Verification Text with the seed
    		try 
    		{
    			decVT = clsCrypto.decrypt(seed, encVT);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			
    			// If the decryption fails return an empty string
    			decVT = "";
    		}
        }
        mCursor.close();
        
		return decVT;
	}
	
	// Remove Verification Text
	public void removeVT()
	{
		// After this, getVerificationText returns "" and the CAT screen skips the password step.
		db.execSQL("DELETE FROM SYSTEM");
	}
}
