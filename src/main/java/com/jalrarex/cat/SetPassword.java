/*
 * Sets a new master password. The password must be at least 6 characters, the retype must match
 * it, and the verification text must be at least 10 characters. After these checks pass, all sites
 * are read with the old password from Globals, the verification text is stored under the new
 * password, Globals is updated, and each site is written again with the new password. On success
 * the screen returns to Main, and every failed check shows an alert and stays.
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

import java.util.Vector;

public class SetPassword extends Activity {
	Button buttonBack, buttonSave;
	EditText txtSetPasswordPW, txtSetPasswordRetypePW, txtSetPasswordVerificationText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpassword);
		
		buttonBack = (Button) findViewById(R.id.btnSetPasswordBack);
		buttonBack.setOnClickListener(new clicker());
		buttonSave = (Button) findViewById(R.id.btnSetPasswordSave);
		buttonSave.setOnClickListener(new clicker());

		txtSetPasswordPW = (EditText)findViewById(R.id.txtSetPasswordPW);
		txtSetPasswordRetypePW = (EditText)findViewById(R.id.txtSetPasswordRetypePW);
		txtSetPasswordVerificationText = (EditText)findViewById(R.id.txtSetPasswordVerificationText);
	}

	class clicker implements View.OnClickListener {
		public void onClick(View v) {
			int thisView = v.getId();
			// Back goes straight to Main, not to Menu.
			if (thisView == R.id.btnSetPasswordBack) {
				Intent i = new Intent(SetPassword.this, Main.class);
				startActivity(i);
				finish();
			} 
			if (thisView == R.id.btnSetPasswordSave) { //lets save the password
				String newPW = txtSetPasswordPW.getText().toString();
				if (newPW.length() < 6) { //verify password length
					new AlertDialog.Builder(SetPassword.this)
					.setTitle("Set Password")
					.setMessage("Invalid Password. Password must be at list 6 characters.")
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {}
					})
					.show();
				} else { //password length ok, lets verify the retype
					String newRetypePW = txtSetPasswordRetypePW.getText().toString();
					if (!newRetypePW.equals(newPW)) {
						new AlertDialog.Builder(SetPassword.this)
						.setTitle("Set Password")
						.setMessage("Retype does not match Password.")
						.setNeutralButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {}
						})
						.show();
					} else { //password and retype passord are ok, lets check the verification PW
						String newVerificationText = txtSetPasswordVerificationText.getText().toString();
						if (newVerificationText.length() < 10) {
							new AlertDialog.Builder(SetPassword.this)
							.setTitle("Set Password")
							.setMessage("Invalid Verification Text. Password must be at list 10 characters.")
							.setNeutralButton("Close", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {}
							})
							.show();
						} else { //Verification text lentgt is ok too, lets save things.
				    		Vector<clsSite> sitesList = new Vector<clsSite>(); //keeps sites for recalculation
				    		DBAdapter db = new DBAdapter(SetPassword.this); 
				    		db.open();
			    			Globals gvalues = (Globals) getApplicationContext();
				        	String oldSeed = gvalues.getPassword();
							// Sites must be read with the old seed before anything changes,
							// because they are written again below with newPW.
							sitesList = db.getAllSites(oldSeed);
					    	int sitesNumber = sitesList.size();
	
							// A negative result is treated as failure: Globals keeps the old
							// password and the sites are not written again.
							if (db.insertVerificationText(newVerificationText,newPW) < 0) { //set new VT
								db.close();
								new AlertDialog.Builder(SetPassword.this)
								.setTitle("Error")
								.setMessage("Could not save the Verification Text in the DB.")
								.setNeutralButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int sumthin) {}
								})
								.show();
							} else { //VT is saved, lets recalculate and save the sites using the new password
								// Globals gets the new password before the sites are saved, so
								// Main will read them with it.
								gvalues.setPassword(newPW); //set password at global valiable
								if (sitesNumber > 0) {
									for (int i=0; i<sitesNumber; i++) {
										clsSite thisSite = sitesList.elementAt(i);
										// Each site read under the old seed is inserted again
										// under newPW.
										db.insertSite(thisSite, newPW);
									}
								}
								db.close(); //done with the DB in this run
								new AlertDialog.Builder(SetPassword.this)
								.setTitle("Success")
								.setMessage("Password was set successfuly.")
								.setNeutralButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int sumthin) {}
								})
								.show();
								// Main is opened and this screen finishes while the success alert
								// is shown.
								Intent i = new Intent(SetPassword.this, Main.class);
								startActivity(i);
								finish();
							}
						}
					}
				}
			} 
		}
	} //clicker


	
}
