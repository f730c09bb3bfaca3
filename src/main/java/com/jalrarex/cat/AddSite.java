/*
 * Collects a site's name, user ID, secret data, password type and OTP length, validates them, and
 * stores the site encrypted through DBAdapter. When the shared Globals update flag is set, the
 * form is prefilled from the Globals current site. Saving writes the row back through the same
 * replace-based insert, keyed on site name and user ID. The Globals password is used as the
 * encryption seed, so it must be set before saving. Back, and a save that passes validation, both
 * end by opening Main and finishing this activity.
 */
package com.jalrarex.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class AddSite extends Activity {

    Button buttonSave;
    EditText txtSiteName;
    EditText txtUserID;
    EditText txtSD;
    EditText txtRetypeSD;
    RadioButton rbFixedPW;
    EditText txtOTPLength;
    
    Button buttonBack;
    
    TextView lblTitle;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addsite);
        
        lblTitle = (TextView) findViewById(R.id.lblCATTitle);
        
        buttonBack = (Button) findViewById(R.id.btnAddSiteBack);
        buttonBack.setOnClickListener(new clicker());
        
        buttonSave = (Button) findViewById(R.id.btnAddSiteSave);
        buttonSave.setOnClickListener(new clicker());
        
        txtSiteName = (EditText) findViewById(R.id.txtSiteName);
        txtUserID = (EditText) findViewById(R.id.txtUserID);
        txtSD = (EditText) findViewById(R.id.txtSecretData);
        txtRetypeSD = (EditText) findViewById(R.id.txtRetypeSecretData);
        rbFixedPW = (RadioButton) findViewById(R.id.rbFixedPassword);
        txtOTPLength = (EditText) findViewById(R.id.txtOTPLength);
        
	    Globals gvalues = (Globals)getApplicationContext();
	    if(gvalues.getUpdateSite())
	    {
	    	clsSite currSite = gvalues.getCurrentSite();
	    	
	    	lblTitle.setText("Update details");
	    	txtSiteName.setText(currSite.getSiteName());
	    	txtUserID.setText(currSite.getUserID());
	    	txtSD.setText(currSite.getSecretData());
	    	// In update mode the secret data goes into both fields, so the retype check passes
	    	// unless the user edits one of them.
	    	txtRetypeSD.setText(currSite.getSecretData());
	    	// The length is turned into text by string concatenation because setText with an int
	    	// would be read as a resource id.
	    	txtOTPLength.setText(""+currSite.getOTPLength());
	    	// Password type 1 checks the fixed-password radio button; any other value leaves the
	    	// layout's default selection.
	    	if(currSite.getPWType()==1)
	    		rbFixedPW.setChecked(true);
	    }
        
    }

    class clicker implements Button.OnClickListener{
        public void onClick(View v) {
        	int thisView = v.getId();

        	if(thisView == R.id.btnAddSiteBack)
    		{
    			Intent i = new Intent(AddSite.this, Main.class);
                startActivity(i);
                finish();
    		}
        	
        	// Checks run in order: name, user ID, secret data, retype, OTP length. Each failure
        	// shows one dialog and skips the rest, so the user sees only the first problem.
        	if(thisView == R.id.btnAddSiteSave)
    		{
        		// Validate Site Name
        		String newSiteName = txtSiteName.getText().toString();
        		if(newSiteName.length()==0)
        		{
        			new AlertDialog.Builder(AddSite.this)
        		    .setTitle("Site info")
        		    .setMessage("Site Name is empty. Please enter a valid Site Name.")
        		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dlg, int sumthin) {
        		    	// Do nothing
        			}
        			}).show();
        		}
        		else
        		{
        			// Validate UserID
        			String newUserID = txtUserID.getText().toString();
        			if(newUserID.length()==0)
        			{
	        			new AlertDialog.Builder(AddSite.this)
	        		    .setTitle("Site info")
	        		    .setMessage("User ID is empty. Please enter a valid Site User ID.")
	        		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dlg, int sumthin) {
	        		    	// Do nothing
	        			}
	        			}).show();
        			}
        			else
        			{
        				// Validate Secret Data
        				String newSD = txtSD.getText().toString();
        				// Secret data needs at least 8 characters, so a 7-character entry is
        				// rejected here.
        				if(newSD.length()<8)
            			{
    	        			new AlertDialog.Builder(AddSite.this)
    	        		    .setTitle("Site info")
    	        		    .setMessage("Invalid Secret Data. Please enter a valid Secret Data.")
    	        		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
    	        		    public void onClick(DialogInterface dlg, int sumthin) {
    	        		    	// Do nothing
    	        			}
    	        			}).show();
            			}
        				else
        				{
        					// Validate Re-typed Secret Data
        					String newRetypeSD = txtRetypeSD.getText().toString();
        					// The comparison is exact and case-sensitive, and it runs before the
        					// value is upper-cased for storage.
        					if(!newRetypeSD.equals(newSD))
        					{
        	        			new AlertDialog.Builder(AddSite.this)
        	        		    .setTitle("Site info")
        	        		    .setMessage("Retype Secret Data does not match Secret Data.")
        	        		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
        	        		    public void onClick(DialogInterface dlg, int sumthin) {
        	        		    	// Do nothing
        	        			}
        	        			}).show();
        					}
        					else
        					{
        						// Get PW Type
        						int newPWType = 0;
        						// Any state other than the fixed-password button being checked
        						// gives type 0.
        						if(rbFixedPW.isChecked())
        							newPWType = 1;
        						
        						// Validate OTP Length
        						boolean isValid = true;
        						String tempStr = txtOTPLength.getText().toString();
        						int newOTPLength = 0;
        						// Accepted lengths are 5 to 20 inclusive: "5" and "20" pass, while
        						// "4" or "21" set isValid false and fall through to the dialog
        						// below. Text that is not an integer, such as "" or "abc", throws
        						// instead.
        						try
        						{
        							newOTPLength = Integer.valueOf(tempStr);
        							if(newOTPLength<5 || newOTPLength>20)
        								isValid = false;
        						}
        						catch(NumberFormatException nfe)
        						{
        							// The early return keeps the second invalid-length dialog
        							// below from also appearing. newOTPLength is still 0 in this
        							// message because the parse failed.
        							isValid = false;
        			    			new AlertDialog.Builder(AddSite.this)
        			    		    .setTitle("Site info")
        			    		    .setMessage("Invalid OTP Length. OTP Length must be a number between 6 and 20. "+newOTPLength+":"+tempStr)
        			    		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
        			    		    public void onClick(DialogInterface dlg, int sumthin) {
        			    		    	// Do nothing
        			    			}
        			    			}).show();
        			    			return;
        						}
        						
        						if(!isValid)
        						{
        			    			new AlertDialog.Builder(AddSite.this)
        			    		    .setTitle("Site info")
        			    		    .setMessage("Invalid OTP Length. OTP Length must be a number between 6 and 20. Entered Value: "+tempStr)
        			    		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
        			    		    public void onClick(DialogInterface dlg, int sumthin) {
        			    		    	// Do nothing
        			    			}
        			    			}).show();
        						}
        						else
        						{
        							// Insert Row
        							Globals gvalues = (Globals)getApplicationContext();
        							// The Globals password is the seed passed to the encryption in
        							// insertSite, and getAllSites needs the same seed later to
        							// decrypt this secret data.
        							String seed = gvalues.getPassword();
	    							
        							clsSite newSite = new clsSite();
	    			    			newSite.setSiteName(newSiteName);
	    			    			newSite.setUserID(newUserID);
	    			    			// Secret data is stored upper-cased, so "abcdefgh" and
	    			    			// "ABCDEFGH" end up as the same stored value.
	    			    			newSite.setSecretData(newSD.toUpperCase());
	    			    			newSite.setPWType(newPWType);
	    			    			newSite.setOTPLength(newOTPLength);
	    			    			// Each newly saved site becomes the default. insertSite first
	    			    			// sets ISDEFAULT to 0 on every row, so only this one stays
	    			    			// marked.
	    			    			newSite.setIsDefault(1);
	    			    			newSite.setSiteURL("");
	    			    			
	    			    			// Attempt to add Site
	    			    			DBAdapter db = new DBAdapter(AddSite.this);
	    			    			db.open();
	    			    			String msg = "";
	        						// insertSite returns -2 if clearing the default flags fails
	        						// and -1 if encryption fails. Otherwise it returns the replace
	        						// result, which is -1 on a database error, and any value of 0
	        						// or more counts as success. Because replace is used, saving
	        						// an existing site name and user ID pair overwrites that row
	        						// instead of failing.
	        						if(db.insertSite(newSite, seed)>=0)
	        							msg = "Site: "+newSiteName+" UserID: "+newUserID+" successfuly added.";
	        						else
	        							msg = "Failed to add Site: "+newSiteName+" UserID: "+newUserID+".";
	        						
	        		    			new AlertDialog.Builder(AddSite.this)
	        		    		    .setTitle("Site insert")
	        		    		    .setMessage(msg)
	        		    		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
	        		    		    public void onClick(DialogInterface dlg, int sumthin) {
	        		    		    	// Do nothing
	        		    			}
	        		    			}).show();
	        		    			
	        		    			db.close();	
	        		    			
	        		    			// Main is started right after show(), so navigation does not
	        		    			// wait for the dialog's Close button.
	        		    			Intent i = new Intent(AddSite.this, Main.class);
	        		                startActivity(i);
	        		                finish();
        						}
        					}
        				}
        			}
        		}
    		}
        }
    }    
}
