/*
 * Shows a landscape speedometer dashboard of heading, altitude, odometer, two trip counters,
 * maximum speed and average speed, all fed by GPS fixes. The counters are kept in the default
 * SharedPreferences in metres and metres per second. Each fix adds the distance from the previous
 * fix and writes the totals back. Display values are converted with the unit factors that setPrefs
 * picks from "speed_unit_list". onCreate starts in-app billing, and the inventory result decides
 * whether to load a banner ad or hide the first menu item. onResume and onPause register and
 * remove the GPS listener and take and release a screen wake lock, and turning to portrait hands
 * off to the analog or digital gauge according to "display_style".
 */
package hu.selsania.android.cbspeedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hu.selsania.android.util.IabHelper;
import hu.selsania.android.util.IabResult;
import hu.selsania.android.util.Inventory;
import hu.selsania.android.util.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LandscapeGaugeActivity extends Activity implements LocationListener {

	private SharedPreferences preferences;

	private LocationManager locationManager;
	private String provider;
	/**
	 * Timestamps in "yyyy-MM-dd HH:mm:ss" form, set when the activity is created and when its
	 * window is detached.
	 */
	private String OffDate, OnDate;
	
	/**
	 * LastLatitude and LastLongitude hold the previous fix, and -1 marks that no fix has been seen
	 * yet. MeasureX turns m/s into the speed unit, MeasureODO is metres per distance unit, and
	 * MeasureAlt turns metres into the altitude unit.
	 */
	private double LastLongitude, LastLatitude, MeasureODO, MeasureX, MeasureAlt;
	private String MeasureUnit, ODOUnit, AltUnit;
	
	private PowerManager pm;
	private PowerManager.WakeLock wl;

	private TextView ODOUnitField, AVGUnitField, MAXUnitField, AltUnitField, TRIPAUnitField, TRIPBUnitField;
	private TextView headingField, altitudeField, ODOField, TRIPAField, TRIPBField, maxField, avgField;

	static final String TAG = "AnalogGaugeActivity";
	static final String SKU_PREMIUM = "cbspeedo.adfree";
	static final int RC_REQUEST = 10001; // some arbitrary number
	/**
	 * mIsPremium is set by the inventory query. ismHelperOk becomes true only when billing setup
	 * succeeds, and the remove-ads menu action checks it before starting a purchase.
	 */
	boolean mIsPremium = false;
	boolean ismHelperOk = false;
	IabHelper mHelper;
	


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String base64EncodedPublicKey = new String("YOUR_BASE64_ENCODED_PUBLIC_KEY");
		
		// Setup runs asynchronously, so billing state is unknown until the callback runs; only a
		// successful setup goes on to query the inventory.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					ismHelperOk = false;
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				} else {
					ismHelperOk = true;
					// Hooray, IAB is fully set up!
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Both window changes must happen before setContentView below, because Android rejects
		// requestWindowFeature once content has been set.
		if (preferences.getBoolean("allow_fullscreen", true)) {
			// no titlebar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.landscapegauge);
		
		// Stay awaaaake mode
		pm = (PowerManager) getSystemService( POWER_SERVICE );
		// Keeps the screen on at full brightness while the gauge is visible; not reference counted,
		// so the acquires here and in onResume are undone by one release in onPause.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		wl.setReferenceCounted(false);
		wl.acquire();

		initLayout();

		// =======================
		// Store timestamp of application
		SharedPreferences.Editor prefEdit = preferences.edit();
		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Records when this activity instance started.
		OnDate = df.format(dt.getTime());
		// Reset used Meters too
		prefEdit.putFloat("used_meter", 0);
		prefEdit.commit();
		// =======================
		
		if (preferences.getBoolean("first_run", true)) {
			prefEdit.putString("user_id", Build.MODEL+"_"+System.currentTimeMillis());
			prefEdit.putBoolean("first_run", false); // Set first run to false...
			prefEdit.commit();
			showDialog(12);
		}
		// For update V2.4
		if (preferences.getBoolean("first_run_v2.4", true)) {
			prefEdit.putString("speed_unit_list", "1");
			prefEdit.putBoolean("first_run_v2.4", false); // Set first run to false...
			prefEdit.commit();
		}
	}  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Binds the text views, loads the unit factors, and shows the stored counters and the last
	 * known GPS heading and altitude before any new fix arrives.
	 */
	public void initLayout() {
		 
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		headingField = findViewById(R.id.HEADING);
		altitudeField = findViewById(R.id.ELEVATION);
		ODOUnitField = findViewById(R.id.mODO);
		AVGUnitField = findViewById(R.id.mAVG);
		MAXUnitField = findViewById(R.id.mMAX);
		TRIPAUnitField = findViewById(R.id.mTRIPA);
		TRIPBUnitField = findViewById(R.id.mTRIPB);
		AltUnitField = findViewById(R.id.mELEV);

		ODOField = findViewById(R.id.ODO);
		TRIPAField = findViewById(R.id.TRIPA);
		TRIPBField = findViewById(R.id.TRIPB);
		maxField = findViewById(R.id.MAX);
		avgField = findViewById(R.id.AVG);

		// Resetting the sentinel means the first fix of this instance only sets the starting point
		// and adds no distance.
		LastLongitude = -1; LastLatitude = -1;
	
		// set according to settings
		setPrefs();

		// -------------------------------------------------
		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Use gps, because want to get real Measurement
		provider = LocationManager.GPS_PROVIDER;

		// Can be null when GPS has no cached fix; the else branch below then shows "-" for heading
		// and altitude.
		Location location = locationManager.getLastKnownLocation(provider);

		// Initialize the location fields
		float odoMeter, tripA, tripB, maxMeter, avgTotal, avgCount;
		odoMeter = preferences.getFloat("odo_meter", 0f);
		tripA = preferences.getFloat("trip_a", 0f);
		tripB = preferences.getFloat("trip_b", 0f);
		maxMeter = preferences.getFloat("max_meter", 0f);
		avgTotal = preferences.getFloat("avg_total", 0f);
		// avg_count defaults to 1, as does the reset action, so the average below never divides by
		// zero.
		avgCount = preferences.getFloat("avg_count", 1f);

		// Pads the whole-unit odometer to six digits and keeps only the last six, like a
		// mechanical counter. For example, 12345 m in km floors to "12", and "00000012" from index
		// 2 gives "000012"; "1234567" would show as "234567".
		ODOField.setText(("000000"+String.format("%.0f", Math.floor(odoMeter/MeasureODO))).substring(String.format("%.0f", Math.floor(odoMeter/MeasureODO)).length()));
		// Trips are floored to one decimal. For example, 2500 m in miles is 2500/1609 = 1.5537,
		// times 10 is 15.537, floored to 15, which gives 1.5.
		TRIPAField.setText(String.valueOf(Math.floor((tripA/MeasureODO)*10)/10));
		TRIPBField.setText(String.valueOf(Math.floor((tripB/MeasureODO)*10)/10));
		maxField.setText(String.format("%.0f", maxMeter*MeasureX));
		avgField.setText(String.format("%.1f", (avgTotal/avgCount)*MeasureX));
		
		ODOUnitField.setText(ODOUnit);
		AVGUnitField.setText(MeasureUnit);
		MAXUnitField.setText(MeasureUnit);
		TRIPAUnitField.setText(ODOUnit);
		TRIPBUnitField.setText(ODOUnit);
		AltUnitField.setText(AltUnit);


		if (location != null) {

			System.out.println("Provider "+provider+" has been selected.");
			// Casting truncates the bearing and altitude to whole numbers; altitude is converted
			// before the cast.
			int hdg = (int)location.getBearing();
			int alt = (int)(location.getAltitude()*MeasureAlt);
			
			headingField.setText(String.valueOf(hdg));
			altitudeField.setText(String.valueOf(alt));			
			
			
		}
		else 
		{
			headingField.setText("-");
			altitudeField.setText("-");	
		}
	}

	/* Request updates at startup */
	@Override
	protected void onResume() {
		setPrefs();
		// Asks GPS for updates at most every 330 ms and only after at least 1 m of movement.
		// setPrefs runs first so that a unit change is applied.
		locationManager.requestLocationUpdates(provider, 330, 1, this);
		// Paired with the release in onPause.
		wl.acquire();
		super.onResume();
	}

	/* Remove the locationlistener updates when Activity is paused */
	@Override
	protected void onPause() {
		// With the listener removed, no fixes arrive while paused, so the counters stop
		// accumulating.
		locationManager.removeUpdates(this);
		wl.release();
		super.onPause();
	}

	@Override
	public void onDetachedFromWindow() {
		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Records when the window went away.
		OffDate = df.format(dt.getTime());
		locationManager.removeUpdates(this);
		// onPause has normally already released the lock by now; releasing it again does nothing.
		wl.release();
		super.onDetachedFromWindow();
	}	

	@Override
	public void onLocationChanged(Location location) {
		
		// Read and store all meters/counters
		float odoMeter, tripA, tripB, maxMeter, avgTotal, avgCount, usedMeter;
		// The counters are re-read from preferences on every fix because the menu resets and the
		// odometer dialog write straight to preferences. A reset therefore shows on the next fix.
		odoMeter = preferences.getFloat("odo_meter", 0f);
		tripA = preferences.getFloat("trip_a", 0f);
		tripB = preferences.getFloat("trip_b", 0f);
		maxMeter = preferences.getFloat("max_meter", 0f);
		avgTotal = preferences.getFloat("avg_total", 0f);
		avgCount = preferences.getFloat("avg_count", 1f);
		usedMeter = preferences.getFloat("used_meter", 0f);
		
		float spd = location.getSpeed();
		int hdg = (int)location.getBearing();
		int alt = (int)(location.getAltitude()*MeasureAlt);
		
		// Update Fields
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEdit = preferences.edit();

		float[] curDist = new float[1];

		// Read current Longitude and Latitude
		double CurLat = location.getLatitude();
		double CurLong = location.getLongitude();

		// Check if we already have a previous position (first run :)
		if (LastLatitude != -1) {

			// Calculate new Distance between Last and New Positions
			Location.distanceBetween(LastLatitude,
					LastLongitude, CurLat, CurLong, curDist);

			// Calculate Distance-related numbers (Odometer etc)
			odoMeter += curDist[0];
			tripA += curDist[0];
			tripB += curDist[0];
			usedMeter += curDist[0];
			// The speed of each fix in m/s is summed, and avgTotal/avgCount later gives the
			// average.
			avgTotal += spd;
			avgCount += 1;
			
			// Calculate Maximum Speed
			if (spd > maxMeter) {
				maxMeter = spd; 
				prefEdit.putFloat("max_meter", maxMeter);
			}

			// Save Distance-related Numbers on Perstent data
			prefEdit.putFloat("odo_meter", odoMeter);
			prefEdit.putFloat("trip_a", tripA);
			prefEdit.putFloat("trip_b", tripB);
			prefEdit.putFloat("avg_total", avgTotal);
			prefEdit.putFloat("avg_count", avgCount);
			prefEdit.putFloat("used_meter", usedMeter);
			// commit writes synchronously, so the next fix reads the updated totals.
			prefEdit.commit();

		}

		// Update the latest values in LastLatitude and LastLongitude anyways.
		LastLatitude = CurLat; LastLongitude = CurLong;
		
		// The display is refreshed on every fix, including the first one, which adds no distance.
		headingField.setText(String.valueOf(hdg));
		altitudeField.setText(String.valueOf(alt));
		maxField.setText(String.format("%.0f", maxMeter*MeasureX));
		avgField.setText(String.format("%.1f", (avgTotal/avgCount)*MeasureX));

		ODOField.setText(("000000"+String.format("%.0f", Math.floor(odoMeter/MeasureODO))).substring(String.format("%.0f", Math.floor(odoMeter/MeasureODO)).length()));
		TRIPAField.setText(String.valueOf(Math.floor((tripA/MeasureODO)*10)/10));
		TRIPBField.setText(String.valueOf(Math.floor((tripB/MeasureODO)*10)/10));		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Enabled new provider " + provider,
				 Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Disenabled provider " + provider,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		// Create the menu out of menu.xml
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Hides the first item of the inflated menu for premium users. The inventory listener
		// invalidates the menu so that this runs again once premium is known.
		if (mIsPremium) {
			menu.getItem(0).setEnabled (false);
			menu.getItem(0).setVisible (false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEdit = preferences.edit();

		// Opening settings finishes this activity, so it is created again with fresh units. The
		// reset items write zeros that appear on the next fix. Resetting the odometer first asks
		// for confirmation through dialog 10.
		switch (item.getItemId())
		{
		case R.id.menu_preferences:
			Intent k = new Intent(LandscapeGaugeActivity.this, Preferences.class);
			startActivity(k);
			finish();
			break;
		case R.id.menu_quit:
			finish();
			break;
		case R.id.menu_resetodo:
			showDialog(10);
			break;
		case R.id.menu_resettripa:
			prefEdit.putFloat("trip_a", 0f);
			prefEdit.commit();
			break;
		case R.id.menu_resettripb:
			prefEdit.putFloat("trip_b", 0f);
			prefEdit.commit();
			break;
		case R.id.menu_resetavgmax:
			prefEdit.putFloat("max_meter", 0f);
			prefEdit.putFloat("avg_total", 0f);
			// Resets the count to 1 to match the default used when the value is read.
			prefEdit.putFloat("avg_count", 1f);
			prefEdit.commit();
			break;
		case R.id.menu_removeads:	
			if (ismHelperOk) {
				// launch the ad-free purchase UI flow.
				// We will be notified of completion via mPurchaseFinishedListener
				mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, "");
			}
			else {
				// Dialog 13 tells the user that billing is not ready.
				showDialog(13);
			}
			break;
		}

		return true;
	}

	/**
	 * Chooses the display units from the stored list value. A non-numeric value falls back to 1,
	 * and a number other than 1, 2 or 3 leaves every unit field as it was.
	 */
	public void setPrefs() {
		
		int SpeedUnit;
		try {
			SpeedUnit = Integer.valueOf(preferences.getString("speed_unit_list", "1"));
		} catch (NumberFormatException e) {
		    SpeedUnit = 1;
		}
		switch (SpeedUnit) {
			case 1:
				// Calculate according to Mph
				MeasureUnit = "Mph";
				// m/s to mph is 2.2369, a mile is 1609 m, and one metre is 3.2808 ft.
				MeasureX = 2.23693629;
				MeasureODO = 1609;
				MeasureAlt = 3.2808399;
				ODOUnit = "mi";
				AltUnit = "ft";
				break;
			case 2:
				// Calculate according to Km/h
				MeasureUnit = "Km/h";
				// m/s to km/h is 3.6, and altitude stays in metres.
				MeasureX = 3.6;
				MeasureODO = 1000;
				MeasureAlt = 1;
				ODOUnit = "km";
				AltUnit = "m";
				break;
			case 3:
				// Calculate according to Knots
				MeasureUnit = "Knots";
				// m/s to knots is 1.9438, and a nautical mile is 1852 m.
				MeasureX = 1.943844492;
				MeasureODO = 1852;
				MeasureAlt = 3.2808399;
				ODOUnit = "nm";
				AltUnit = "ft";
				break;
		}			
	}

	/**
	 * Builds the dialog for the id passed to showDialog: 10 confirms the odometer reset, 12 asks
	 * for consent to send settings, and 13 reports that billing is unavailable.
	 */
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);


	    switch(id) {
		case 10:
		    builder.setMessage("Please confirm: RESET odometer")
		    	.setCancelable(true)
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
					    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefEdit = preferences.edit();
					    // Only odo_meter is cleared; the trip counters and averages keep their
					    // values.
					    prefEdit.putFloat("odo_meter", 0f);
						prefEdit.commit();				    	
		    		}
		    	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			Toast.makeText(getApplicationContext(), "No reset...", Toast.LENGTH_LONG).show();
		    		}
		    	});
		    break;
		case 12:
		    builder.setMessage("Do you allow to send your speedometer settings to the developer to help improve the product quality? (no personal or location data included)")
		    	.setCancelable(true)
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
					    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefEdit = preferences.edit();
					    // Records the user's answer to the consent question as "allow_send".
					    prefEdit.putBoolean("allow_send", true);
						prefEdit.commit();				    	
		    		}
		    	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
					    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefEdit = preferences.edit();
					    prefEdit.putBoolean("allow_send", false);
						prefEdit.commit();				    	
		    		}
		    	});
		    break;
		case 13:
		    builder.setMessage("In-app purchase is not available now, please try again later.")
		    	.setCancelable(true);
		    break;
	    }
	    
	    dialog = builder.create();
	    dialog.show();
	    return super.onCreateDialog(id);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			
		// In portrait, the default style "A" opens the analog gauge and any other value opens the
		// digital one; this activity then finishes so it is not left behind them.
		if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
			if (preferences.getString("display_style", "A").equals("A")) {
				Intent i = new Intent(LandscapeGaugeActivity.this, AnalogGaugeActivity.class);
				startActivity(i);			
			} 
			else {
				Intent i = new Intent(LandscapeGaugeActivity.this, DigitalGaugeActivity.class);
				startActivity(i);
			}
			finish();
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // A failure is only logged. A successful purchase changes nothing here, so mIsPremium
	    // keeps its value until the next inventory query.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}
			else if (purchase.getSku().equals(SKU_PREMIUM)) {
				// nothing to do here
			}
	    }
	};

	// Listener that's called when we finish querying the items and subscriptions
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");

	        // Is it a failure?
	        if (result.isFailure()) {
	            Log.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }
	        else {
		        Log.d(TAG, "Query inventory was successful.");
		        // Non-premium users get a banner loaded into adViewL. Premium users get an
		        // invalidated options menu, so onCreateOptionsMenu hides the first item.
		        mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
				if (!mIsPremium) {
					AdView mAdView;
					mAdView = findViewById(R.id.adViewL);
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);					
				}
				else {
					ActivityCompat.invalidateOptionsMenu(LandscapeGaugeActivity.this);
				}
		        Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
	    }
	};

	public void onDestroy() {
	    super.onDestroy();
	    
	    // very important:
	    if (mHelper != null) {
	    	try {
	    	    mHelper.dispose();
	    	}
	    	catch ( IllegalArgumentException ex) {
			    ex.printStackTrace();
			}
	   	}
	    mHelper = null;
	}
}
