/*
 * Offers six fixed actions in a list, and the tapped row's position picks the action, so the order
 * of items must match the switch cases. Add and Update set the Globals update flag before opening
 * AddSite. Delete asks for confirmation and then removes the current site. Set Password, About and
 * Back open their screens. Any case that sets i starts that activity and finishes this one.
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

public class Menu extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Six slots, filled in onCreate, for cases 0 to 5.
	 */
	String[] items = {"","","","","",""}; 
	clsSite currSite;
	/**
	 * For Delete, i stays null, so the block at the end of onItemClick does not navigate.
	 */
	Intent i = null;
	Globals gvalues = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
        //Read menu items from resources
    	items[0] = getString(R.string.titleAddSiteManually);
    	items[1] = getString(R.string.titleUpdateSite);
    	items[2] = getString(R.string.titleDeleteSite);
    	items[3] = getString(R.string.titleSetPassword);
    	items[4] = getString(R.string.titleAbout);
    	items[5] = getString(R.string.menuBack);
        
        AbsListView lstMenu = (AbsListView) findViewById(R.id.lstMenu);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.listsites, R.id.row, items); 
        lstMenu.setAdapter(aa); 
       	lstMenu.setOnItemClickListener(this); 

       	
    }

	@Override 
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        switch (position) {
        case 0: //Add Sites
			gvalues = (Globals)getApplicationContext();
			// false tells AddSite to add a new site; case 1 passes true to update instead.
			gvalues.setUpdateSite(false);
			i = new Intent(Menu.this, AddSite.class);
			break;
		case 1: //Update Site
			gvalues = (Globals)getApplicationContext();
			gvalues.setUpdateSite(true);
			i = new Intent(Menu.this, AddSite.class);
			break;

			
		case 2: //Delete Site
			gvalues = (Globals)getApplicationContext();
			currSite = gvalues.getCurrentSite();
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle("Delete Site");
	        alertDialog.setMessage("You requested to delete \n\nSite: " + currSite.getSiteName() + " \nUserID: " + currSite.getUserID() +
	        		"  \n\nPlease press OK to continue.");
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	           // Runs later, when OK is pressed, after onItemClick has returned; it reads the
	           // currSite and gvalues fields set in case 2.
	           public void onClick(DialogInterface dialog, int which) {
					boolean deletedSite = false;
					DBAdapter db = new DBAdapter(Menu.this);
					db.open();
					if (!db.deleteSite(currSite)) {
						myAlert("Error","Could not delete the selected site.");
					} else {
						myAlert("Success","Site was successfuly deleted.");
						deletedSite = true;
					}
					db.close();
					// The current site in Globals is cleared whether or not the delete succeeded.
					clsSite emptySite = new clsSite();
					gvalues.setCurrentSite(emptySite);
					if (deletedSite) {
						// Reuses the Back case to open Main and finish. The null parent and view
						// are not read by case 5.
						onItemClick(null, null, 5, 0);
					}
	            return;
	           }
	        });
	        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		            return;
		           }
		        });
	        alertDialog.show();
			break;
			
		case 3:
			i = new Intent(Menu.this, SetPassword.class);
			break;

		case 4: //About
			i = new Intent(Menu.this, About.class);
			break;

		case 5: //Back
			i = new Intent(Menu.this, Main.class);
			break;

        } //Menu Select switch
       
        // Only cases that chose a screen navigate away.
        if (i != null) {
        	startActivity(i);
			finish(); 
        }
    } //onItemClick

    
	private void myAlert(String title, String msg) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {}
		})
		.show();
	}


}
