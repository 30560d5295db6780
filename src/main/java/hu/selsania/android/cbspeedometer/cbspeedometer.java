/*
 * Shows a full-screen splash and posts a delayed message for SPLASHTIME ms later. When the message
 * arrives, it opens the landscape gauge if the screen is in landscape, otherwise the analog or
 * digital gauge according to "display_style", and then finishes.
 */
package hu.selsania.android.cbspeedometer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

public class cbspeedometer extends Activity {
	
	private static final int STOPSPLASH = 0;
	private static final long SPLASHTIME = 1000;

	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // no titlebar
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        // set fullscreen mode
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					  WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		setContentView(R.layout.splash);

		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The gauge opens only when this message arrives, one second after creation.
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);	        
			
	}

	// A destroyed splash (Back, rotation) drops its pending message and opens no gauge itself.
	@Override
	protected void onDestroy() {
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}

	private Handler splashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case STOPSPLASH:

				// read preferences settings here
				preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				// Landscape always gets the landscape gauge; "display_style" matters only in
				// portrait.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Intent i = new Intent(cbspeedometer.this,
							LandscapeGaugeActivity.class);
					startActivity(i);
					
				}
				else {
					if (preferences.getString("display_style", "A").equals("A")) {
						Intent i = new Intent(cbspeedometer.this, 
								AnalogGaugeActivity.class);
						startActivity(i);
					}
					else {
						Intent i = new Intent(cbspeedometer.this, 
								DigitalGaugeActivity.class);
						startActivity(i);
					}
				}

				// Finishing removes the splash from the back stack, so Back does not return to it.
				finish();
				break;
			}

			super.handleMessage(msg);
		}

	};
}
