/*
 * Checks a typed password against stored verification text before opening Main. On start it asks
 * DBAdapter for the verification text with an empty seed and goes straight to Main when the result
 * is empty. Continue decrypts the stored text with the typed password and shows the result for the
 * user to confirm. Only on OK does it store the password in Globals, where AddSite reads it as its
 * encryption seed.
 */
package com.jalrarex.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CAT extends Activity {

	Button buttonExit;
    Button buttonContinue;
    EditText txtPassword;
    Globals gvalues;
    String strVerificationText;
    String thisPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        
        buttonExit = (Button) findViewById(R.id.ButtonExit);
        buttonExit.setOnClickListener(new clicker());
        buttonContinue = (Button) findViewById(R.id.ButtonContinue);
        buttonContinue.setOnClickListener(new clicker());
        
        txtPassword = (EditText) findViewById(R.id.EditPassword);
        
        // Check for Verification Text
        DBAdapter db = new DBAdapter(this);
        try
        {
        	db.open();
        	// getVerificationText returns an empty string both when the SYSTEM table has no row
        	// and when decryption throws, so either case sends the user directly to Main.
        	strVerificationText = db.getVerificationText("");
        	db.close();
        	
        	if(strVerificationText.length()==0)
        	{
        		// Main is opened here without setting a Globals password, so that value keeps its
        		// initial empty string.
        		Intent i = new Intent(CAT.this, Main.class);
                startActivity(i);
                finish();
        	}
        }
        catch(SQLException e)
        {
        	// open() declares SQLException. Its message is shown, and the screen stays up with
        	// both buttons available.
        	new AlertDialog.Builder(CAT.this)
	    		.setTitle("SQL Exception")
	    		.setMessage(e.getMessage())
	    		.setNeutralButton("Close", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dlg, int sumthin) {
	    			// Do nothing
	    			}
	    		}).show();
        }
    }
    
    class clicker implements Button.OnClickListener{
        public void onClick(View v) {
        	int thisView = v.getId();

            if (thisView == R.id.ButtonExit) {
            	finish();
            }
        	
            if (thisView == R.id.ButtonContinue) {
            	gvalues = (Globals)getApplicationContext();
            	
             	DBAdapter db = new DBAdapter(CAT.this);
             	db.open();
            	thisPassword = txtPassword.getText().toString();
            	strVerificationText = db.getVerificationText(thisPassword);
            	db.close();
            	// When decryption with the typed text fails or no row exists, 13 random
            	// upper-cased letters and digits are shown instead. The dialog then always has
            	// text, and the user must recognise that it is not theirs.
            	if(strVerificationText.length()==0)
            		strVerificationText = gvalues.getAString(13).toUpperCase();
            	
            	AlertDialog alertDialog = new AlertDialog.Builder(CAT.this).create();

            	// Setting Dialog Title
            	alertDialog.setTitle("Enter CAT");

            	// Setting Dialog Message
            	alertDialog.setMessage("Is this your Verification Text: \n\n"+strVerificationText);

            	// Setting OK Button
            	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// The password is saved only after the user confirms the text; Cancel just
            			// closes the dialog and leaves Globals unchanged.
            			gvalues.setPassword(thisPassword);
                    	
                        Intent i = new Intent(CAT.this, Main.class);
                        startActivity(i);
                        finish();
            		}
            	});
            	
            	// Setting Cancel Button
            	alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	
            	// Showing Alert Message
            	alertDialog.show();
            }
        }
    }
}
