/*
 * Lists the sites read from the database with the password kept in Globals, and shows the
 * generated code for the one chosen as current. The current site lives in Globals: setCurrSite
 * stores it there, and setOTP reads it back from there, so onCreate sets a current site before it
 * schedules the timer. Once a second the Timer thread hands Timer_Tick to the UI thread, which
 * recomputes the code and moves the progress bar. Picking a row makes that site current, both in
 * Globals and in the database. Either button stops the timer and leaves the screen.
 */
package com.jalrarex.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Main extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * A single empty string gives the list one row when no sites exist, which is the placeholder
	 * row that onItemClick ignores.
	 */
	String[] items = {""}; 
	Vector<clsSite> sitesList = new Vector<clsSite>(); 
	TextView lblSiteAccount, lblOTP;
	Button buttonExit, buttonMenu;
	ProgressBar pbar;
	/**
	 * The timer runs its tasks on its own background thread, so it must not touch views directly;
	 * it is cancelled in onDestroy and before either button leaves.
	 */
	private Timer timer = new Timer();	
    
	   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        AbsListView lstSites = (AbsListView) findViewById(R.id.ListSites);
    	lblSiteAccount = (TextView) findViewById(R.id.lblSiteAccount);
    	lblOTP = (TextView) findViewById(R.id.lblOTP);
    	buttonExit = (Button) findViewById(R.id.buttonExitFromMain);
    	buttonMenu = (Button) findViewById(R.id.buttonMenu);
    	pbar = (ProgressBar) findViewById(R.id.pbar);
    	buttonExit.setOnClickListener(new clicker());
    	buttonMenu.setOnClickListener(new clicker());
    	Globals gvalues = (Globals) getApplicationContext();
    	// This same password is passed to getAllSites here and to setDefaultSite when a row is
    	// clicked.
    	String seed = gvalues.getPassword();

    	//Read Sites from DB using the password kept in Globals
    	DBAdapter db = new DBAdapter(this); 
    	db.open();
    	sitesList = db.getAllSites(seed);
    	int sitesNumber = sitesList.size();
    	if (sitesNumber > 0) {
    		items = new String[sitesNumber]; 
    		for (int i=0; i<sitesNumber; i++) {
    			items[i] = sitesList.elementAt(i).getSiteName() + ", " + sitesList.elementAt(i).getUserID();
    			// Site 0 is always set first and is then replaced by any later site flagged
    			// default, so the last flagged site wins. For flags 0,1,0 the current site goes 0
    			// then 1, and each call recomputes the code.
    			if (i==0 || sitesList.elementAt(i).getIsDefault()==1) {
    				setCurrSite(sitesList.elementAt(i));
    			}
    		}
    	} else {
    		// An empty clsSite has an empty name, so setOTP writes "OTP: ". setCurrSite writes ",
    		// " to the account label, so the no-sites text must be set after this call.
    		setCurrSite(new clsSite());
    		lblSiteAccount.setText(getString(R.string.MainNoSites));
    		lblOTP.setText("");
    	}
    	db.close();

        // Rows are built in the same order as sitesList, so a row position is also its index in
        // sitesList.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.listsites, R.id.row, items); 
        lstSites.setAdapter(aa); 
       	lstSites.setOnItemClickListener(this); 

       	//Initialize the Timer
        timer.schedule(new TimerTask() {
        	public void run() {
        		// This runs on the timer thread, with no delay and then every 1000 ms; notifyTimer
        		// moves the work onto the UI thread.
        		Main.this.notifyTimer();
        	}
        }, 0, 1000);
        
            	
    }

    //Stop the Timer however the activity ends
    @Override
    protected void onDestroy() {
    	// Without this the timer thread keeps posting ticks to a destroyed activity; cancelling a
    	// timer twice, as the button handlers may already have done, has no further effect.
    	timer.cancel();
    	super.onDestroy();
    }

	//When user selects a different site, Set it as current site
	@Override 
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        //the placeholder row shown when there are no sites has no site behind it
        if (position >= sitesList.size()) {
        	return;
        }
        clsSite CurrSite = sitesList.elementAt(position);
        // Only the object in memory is flagged here, and the other entries keep their flags;
        // setDefaultSite writes the choice to the database.
        CurrSite.setIsDefault(1);
        setCurrSite(CurrSite);
        //Update the new current site at the database
    	Globals gvalues = (Globals) getApplicationContext();
    	String seed = gvalues.getPassword();
    	DBAdapter db = new DBAdapter(this); 
    	db.open();
    	long rc = db.setDefaultSite(CurrSite, seed);
    	// A negative result is treated as failure, but Globals and the label already show the new
    	// site.
    	if (rc<0) {
    		myAlert("Error","Could not set the selected site to current at the database. RC = " + rc);
    	}
    	db.close();
    } 

	
    //here we handle any WIDGET's click
    class clicker implements View.OnClickListener {
 		public void onClick(View v) {
 			int thisView = v.getId();
 			if (thisView == R.id.buttonExitFromMain) {
 	            timer.cancel();
				finish();
 			} 
 			if (thisView == R.id.buttonMenu) {
 	            timer.cancel();
 				// Main finishes after starting Menu, so Menu's Back option creates a fresh Main
 				// with a new timer.
 				Intent i = new Intent(Main.this, Menu.class);
 				startActivity(i);
 	 			finish();
 			} 
 		}
 	}

	/**
	 * Created once and reused by every tick.
	 */
	private Runnable Timer_Tick = new Runnable() {
	public void run() {
			setOTP();
		}
	};

    private void notifyTimer(){
        this.runOnUiThread(Timer_Tick);
    }
    
    private void myAlert(String title, String msg) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			// The empty handler means Close only dismisses the dialog.
			public void onClick(DialogInterface dlg, int sumthin) {}
		})
		.show();
	}

    private void setCurrSite(clsSite currSite) {
    	Globals gvalues = (Globals) getApplicationContext();
    	gvalues.setCurrentSite(currSite);
    	lblSiteAccount.setText(currSite.getSiteName() + ", " + currSite.getUserID());
    	setOTP();
    }
    
    //Calculates and writes the OTP/Password to the Label
    private void setOTP() {
    	Globals gvalues = (Globals) getApplicationContext();
    	clsSite currSite = gvalues.getCurrentSite();
    	String OTP = ""; //The sOTP to write
    	String OTPType = "OTP"; //the label to write
    	// An empty site name means there is no site, so OTP stays "" and the label reads "OTP: ".
    	if (currSite.getSiteName().length() > 0) { //There is a site to write....
			MakeOTP makeOTP = new MakeOTP(currSite);
        	// Type 0 shows the code in lower case under "OTP", type 1 shows the value unchanged
        	// under "PW", and type 2 shows it under "OTP". Any other type keeps the defaults.
        	switch (currSite.getPWType()) { //depends on reult type
        	case 0: //OTP
        		OTP = makeOTP.getOTP().toLowerCase();
        		OTPType = "OTP";
        		break;
        	case 1: //PW
        		OTP = makeOTP.getOTP();
        		OTPType = "PW";
        		break;
        	case 2: //Value
        		OTP = makeOTP.getOTP();
        		OTPType = "OTP";
        		break;
        	}
    	}
		lblOTP.setText(OTPType + ": " + OTP);
		lblOTP.refreshDrawableState();
		Date currentTime = new Date();
		// Seconds within the current minute: for 1,000,000,045 ms, 1,000,000 s % 60 = 40. The bar
		// therefore tracks the minute-based counter that MakeOTP hashes.
		int currSeconds = (int) ((currentTime.getTime()/1000) % 60);
		pbar.setProgress(currSeconds);
	}

}
