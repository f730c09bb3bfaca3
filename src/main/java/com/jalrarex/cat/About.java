/*
 * Shows the about screen and returns to Main when its back button is pressed.
 */
package com.jalrarex.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class About extends Activity {

    Button buttonBack;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        buttonBack = (Button) findViewById(R.id.btnAboutBack);
        buttonBack.setOnClickListener(new clicker());
        
    }
	
	class clicker implements Button.OnClickListener{
        public void onClick(View v) {
        	int thisView = v.getId();

        	if(thisView == R.id.btnAboutBack)
    		{
    			Intent i = new Intent(About.this, Main.class);
                startActivity(i);
                // Finishing removes this screen from the back stack, so pressing back in Main does
                // not return here.
                finish();
    		}

		}
    }  

}
