/*
 * Shows live GPS speed, heading and altitude, and keeps an odometer, two trip counters, a top
 * speed and an average speed in the default SharedPreferences as meters and meters per second.
 * Those stored values are scaled for display only, through the unit factors that setPrefs picks
 * from the "speed_unit_list" preference. onCreate starts in-app billing, and its inventory result
 * decides whether an ad is loaded or the first menu item is hidden. Each GPS fix runs through
 * onLocationChanged, which adds the distance since the previous fix, saves the totals and redraws
 * the fields. Location updates and a screen wake lock are taken in onResume and given up in
 * onPause.
 */
package hu.selsania.android.cbspeedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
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

public class DigitalGaugeActivity extends Activity implements LocationListener {
	// in app billing
	static final String TAG = "AnalogGaugeActivity";
	/**
	 * Request code passed to launchPurchaseFlow; the purchase screen's result comes back through
	 * onActivityResult, which hands it to mHelper.
	 */
	static final int RC_REQUEST = 10001;

	// SKUs for our products: the premium upgrade (non-consumable)
	static final String SKU_PREMIUM = "cbspeedo.adfree";

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	/**
	 * Set only by the billing setup callback; the remove-ads menu item starts a purchase when it
	 * is true and shows dialog 13 when it is false.
	 */
	boolean ismHelperOk = false;

	// The helper object
	IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions
	// we
	// own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the inventory query that setup success starts; a failed query returns early,
		// leaving mIsPremium false and no ad loaded.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			if (!mIsPremium) {
				// Non-premium users get an ad request on the adViewD view.
				AdView mAdView = findViewById(R.id.adViewD);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				// Rebuilds the options menu so onCreateOptionsMenu can hide the first item now
				// that mIsPremium is true.
				ActivityCompat.invalidateOptionsMenu(DigitalGaugeActivity.this);
			}

			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private SharedPreferences preferences;
	private LocationManager locationManager;
	private String provider;
	private TextView speedField;
	private TextView headingField;
	private TextView altitudeField;
	private TextView measureUnitField;
	private TextView ODOUnitField;
	private TextView AVGUnitField;
	private TextView MAXUnitField;
	private TextView TRIPAUnitField;
	private TextView TRIPBUnitField;
	private TextView AltUnitField;
	private TextView ODOField;
	private TextView TRIPAField;
	private TextView TRIPBField;
	private TextView maxField;
	private TextView avgField;
	/**
	 * Static, and recreated on each onCreate, so the timeout runnable always posts to the handler
	 * of the latest instance.
	 */
	private static Handler MyHandler;

	/**
	 * Timestamps as "yyyy-MM-dd HH:mm:ss" strings, set in onCreate and onDetachedFromWindow.
	 */
	private String OnDate;
	private String OffDate;
	/**
	 * Both are -1 until the first fix arrives; onLocationChanged uses that sentinel to skip adding
	 * distance for the first fix.
	 */
	private double LastLatitude;
	private double LastLongitude;

	/**
	 * Wall-clock time of the latest fix, read by the runnable to decide whether the speed has gone
	 * stale.
	 */
	private long LastSignalTime;

	/**
	 * Factors filled by setPrefs: MeasureX turns m/s into the display speed unit, MeasureODO is
	 * meters per display distance unit, and MeasureAlt turns meters into the altitude unit.
	 */
	double MeasureX;
	private double MeasureODO;
	private double MeasureAlt;

	private String MeasureUnit;
	private String ODOUnit;
	private String AltUnit;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Only logs failures; mIsPremium is set by the inventory listener alone, so a completed
		// purchase shows up after a later inventory query, such as the one run at the next
		// onCreate.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}

			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// nothing further to do for the premium upgrade
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		Log.d(TAG, "Starting setup.");
		// Setup finishes asynchronously; the inventory query is started from inside the callback
		// because it needs a working helper.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					ismHelperOk = false;
					Log.d(TAG, "Problem setting up In-app Billing: " + result);

					return;
				} else {
					ismHelperOk = true;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		MyHandler = new Handler();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Fullscreen defaults to on; requestWindowFeature has to come before setContentView or the
		// framework throws.
		if (preferences.getBoolean("allow_fullscreen", true)) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.digitalgauge);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is acquired here and again in onResume, and released in onPause. It is not
		// reference counted, so one release in onPause lets the screen dim.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		wl.setReferenceCounted(false);
		wl.acquire();
		// Must run after setContentView, because it looks up the views and fills them from the
		// stored totals.
		initLayout();
		SharedPreferences.Editor prefEdit = preferences.edit();

		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		OnDate = df.format(dt.getTime());

		// used_meter goes back to zero each time the activity is created, so it holds distance
		// covered since then, while odo_meter and the trips keep running.
		prefEdit.putFloat("used_meter", 0f);

		prefEdit.commit();
		// First launch only: stores an id built from the device model and current millis, then
		// asks for consent with dialog 12.
		if (preferences.getBoolean("first_run", true)) {
			prefEdit.putString("user_id",
					Build.MODEL + "_" + System.currentTimeMillis());
			prefEdit.putBoolean("first_run", false);
			prefEdit.commit();
			this.showDialog(12);
		}
		// Runs once per install: the speed unit is set to "1" (Mph in setPrefs), replacing any
		// earlier choice.
		if (preferences.getBoolean("first_run_v2.4", true)) {
			prefEdit.putString("speed_unit_list", "1");
			prefEdit.putBoolean("first_run_v2.4", false);
			prefEdit.commit();
		}

	}

	/**
	 * mHelper claims the purchase result sent for RC_REQUEST; any other result is passed to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to
			// in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Binds every view, loads the unit factors, then draws the stored totals and the last known
	 * GPS fix, or "-" for speed, heading and altitude when there is none.
	 */
	public void initLayout() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		speedField = findViewById(R.id.Speed);
		headingField = findViewById(R.id.HEADING);
		altitudeField = findViewById(R.id.ELEVATION);
		measureUnitField = findViewById(R.id.Kph);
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
		LastLongitude = -1;
		LastLatitude = -1;
		// setPrefs has to run before the formatting below, which divides and multiplies by
		// MeasureODO and MeasureX.
		this.setPrefs();
		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Always use the GPS provider
		provider = LocationManager.GPS_PROVIDER;
		Location location = locationManager.getLastKnownLocation(provider);

		// ODOmeter,TripA, TripB, MAX, AVG
		float ODOmeter = preferences.getFloat("odo_meter", 0f);
		float TRIPA = preferences.getFloat("trip_a", 0f);
		float TRIPB = preferences.getFloat("trip_b", 0f);
		float maxMeter = preferences.getFloat("max_meter", 0f);
		float avgTotal = preferences.getFloat("avg_total", 0f);
		// avg_count defaults to 1, not 0, so the average division never divides by zero; a fresh
		// start shows 0 / 1 = 0.0.
		float avgCount = preferences.getFloat("avg_count", 1f);
		// Pads the odometer to six digits: 12345 m in km gives "12", "000000"+"12" is "00000012",
		// and cutting off as many leading characters as "12" is long leaves "000012". A seven
		// digit value like 1234567 becomes "234567", so only the low six digits show.
		String odoStr = "000000" + String.format("%.0f", Math.floor(ODOmeter / MeasureODO));
		odoStr = odoStr
				.substring(String.format("%.0f", Math.floor(ODOmeter / MeasureODO))
						.length());
		ODOField.setText(odoStr);
		// Truncates to one decimal: 1234 m / 1000 = 1.234, times 10 is 12.34, floored to 12,
		// divided by 10 gives 1.2.
		TRIPAField.setText(String.valueOf(Math.floor((TRIPA / MeasureODO) * 10) / 10));
		TRIPBField.setText(String.valueOf(Math.floor((TRIPB / MeasureODO) * 10) / 10));
		// Stored top speed is in m/s; 10 m/s shows as 36 in Km/h or 22 in Mph.
		maxField.setText(String.format("%.0f", (maxMeter * MeasureX)));
		avgField.setText(String.format("%.1f", (avgTotal / avgCount * MeasureX)));
		measureUnitField.setText(MeasureUnit);
		ODOUnitField.setText(ODOUnit);
		AVGUnitField.setText(MeasureUnit);
		MAXUnitField.setText(MeasureUnit);
		TRIPAUnitField.setText(ODOUnit);
		TRIPBUnitField.setText(ODOUnit);
		AltUnitField.setText(AltUnit);
		if (location != null) {
			System.out.println("Provider " + provider + " has been selected.");
			float speed = location.getSpeed();
			int heading = (int) location.getBearing();
			int altitude = (int) (location.getAltitude() * MeasureAlt);

			speedField.setText(String.format("%.0f", (speed * MeasureX)));
			headingField.setText(String.valueOf(heading));
			altitudeField.setText(String.valueOf(altitude));
		} else {
			speedField.setText("-");
			headingField.setText("-");
			altitudeField.setText("-");
		}

	}

	/* Request updates at startup */
	@Override
	protected void onResume() {
		this.setPrefs();
		// Asks the GPS provider for fixes at most every 330 ms and only after at least 1 m of
		// movement; setPrefs first so a unit changed elsewhere is used.
		locationManager.requestLocationUpdates(provider, 330, 1, this);
		wl.acquire();
		super.onResume();
	}

	/* Remove the locationlistener updates when Activity is paused */
	@Override
	protected void onPause() {
		// Stops fixes while the activity is not visible, so no distance is added until onResume
		// subscribes again.
		locationManager.removeUpdates(this);
		wl.release();
		super.onPause();
	}

	/**
	 * Records the detach time, and drops the location updates and the wake lock in case the window
	 * goes away without a pause.
	 */
	@Override
	public void onDetachedFromWindow() {
		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		OffDate = df.format(dt.getTime());

		locationManager.removeUpdates(this);
		wl.release();
		super.onDetachedFromWindow();
	}

	/**
	 * Totals are read from preferences for every fix rather than kept in fields, so resets made
	 * from the menu or dialogs take effect at the next fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		double curLat = location.getLatitude();
		double curLong = location.getLongitude();
		// ODOmeter,TripA, TripB, MAX, AVG
		float ODOmeter = preferences.getFloat("odo_meter", 0f);
		float TRIPA = preferences.getFloat("trip_a", 0f);
		float TRIPB = preferences.getFloat("trip_b", 0f);
		float maxMeter = preferences.getFloat("max_meter", 0f);
		float avgTotal = preferences.getFloat("avg_total", 0f);
		float avgCount = preferences.getFloat("avg_count", 1f);
		float usedMeter = preferences.getFloat("used_meter", 0f);

		float speed = location.getSpeed(); // meter/sec

		// Bearing is truncated to whole degrees and altitude to whole display units after scaling.
		int heading = (int) location.getBearing();
		int altitude = (int) (location.getAltitude() * MeasureAlt);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEdit = preferences.edit();
		float dist[] = new float[1];
		// Only a fix with a previous position adds to the totals; Location.distanceBetween writes
		// the meters between the two points into dist[0].
		if (LastLatitude != -1) {
			Location.distanceBetween(LastLatitude, LastLongitude, curLat, curLong, dist);
			ODOmeter = ODOmeter + dist[0];
			TRIPA = TRIPA + dist[0];
			TRIPB = TRIPB + dist[0];
			usedMeter = usedMeter + dist[0];
			// Every counted fix adds its speed to avg_total and one to avg_count; with the count
			// starting at 1, samples of 10 and 20 m/s give 30 / 3 = 10 m/s.
			avgTotal = avgTotal + speed;
			avgCount++;

			// The new top speed is written only when beaten; otherwise the stored value stays as
			// it is.
			if (speed > maxMeter) {
				maxMeter = speed;
				prefEdit.putFloat("max_meter", maxMeter);

			}

			prefEdit.putFloat("odo_meter", ODOmeter);
			prefEdit.putFloat("trip_a", TRIPA);
			prefEdit.putFloat("trip_b", TRIPB);
			prefEdit.putFloat("avg_total", avgTotal);
			prefEdit.putFloat("avg_count", avgCount);
			prefEdit.putFloat("used_meter", usedMeter);
			prefEdit.commit();
		}

		// Saved after the totals so the next fix measures from this point.
		LastLatitude = curLat;
		LastLongitude = curLong;

		speedField.setText(String.format("%.0f", (speed * MeasureX)));
		headingField.setText(String.valueOf(heading));
		altitudeField.setText(String.valueOf(altitude));
		maxField.setText(String.format("%.0f", (maxMeter * MeasureX)));
		avgField.setText(String.format("%.1f", (avgTotal / avgCount * MeasureX)));
		String odoStr = "000000" + String.format("%.0f", Math.floor(ODOmeter / MeasureODO));
		odoStr = odoStr
				.substring(String.format("%.0f", Math.floor(ODOmeter / MeasureODO))
						.length());
		ODOField.setText(odoStr);
		TRIPAField.setText(String.valueOf(Math.floor((TRIPA / MeasureODO) * 10) / 10));
		TRIPBField.setText(String.valueOf(Math.floor((TRIPB / MeasureODO) * 10) / 10));
		LastSignalTime = System.currentTimeMillis();
		// Each fix schedules a check 3 s later; if no newer fix has come by then, the runnable
		// sees more than 2 s since LastSignalTime and shows 0. Earlier checks are not cancelled,
		// but a recent fix makes them do nothing.
		MyHandler.postDelayed(runnable, 3000);
	}

	/**
	 * Provider status changes are ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		/* Information from LocationListener */
	}

	/**
	 * Shows a short toast naming the provider that was turned on.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		/* Information from LocationListener */
		Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a short toast naming the provider that was turned off; the location fields keep their
	 * last values.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		/* Information from LocationListener */
		Toast.makeText(this, "Disenabled provider " + provider, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The first item in R.menu.menu is hidden and disabled for premium users; the inventory
	 * listener triggers this again once premium status is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		if (mIsPremium) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reset cases write zeros straight to preferences; the screen updates at the next fix,
		// when onLocationChanged reads them again.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEdit = preferences.edit();
		// Handle item selection
		switch (item.getItemId()) {
		// Opens the settings screen and finishes this activity.
		case R.id.menu_preferences:
			// display preferences
			Intent k = new Intent(this, Preferences.class);
			startActivity(k);
			finish();
			break;
		case R.id.menu_quit:
			// quit application
			finish();
			break;
		// The odometer reset goes through confirmation dialog 10, unlike the trip and average
		// resets.
		case R.id.menu_resetodo:
			// RESET odometer
			this.showDialog(10);
			break;
		case R.id.menu_resettripa:
			// RESET triptA
			prefEdit.putFloat("trip_a", 0);
			prefEdit.commit();
			break;
		case R.id.menu_resettripb:
			// RESET triptB
			prefEdit.putFloat("trip_b", 0);
			prefEdit.commit();
			break;
		case R.id.menu_resetavgmax:
			// RESET AVG,MAX
			prefEdit.putFloat("max_meter", 0f);
			prefEdit.putFloat("avg_total", 0f);
			prefEdit.putFloat("avg_count", 1f);
			prefEdit.commit();
			break;
		case R.id.menu_removeads:

			if (ismHelperOk)
				mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener,
						"");
			else
				this.showDialog(13);
			break;

		default:
		}
		return true;
	}

	// Shows zero speed when no location update arrived recently
	private Runnable runnable = new Runnable() {
		// Compares against the most recent fix time, not the time this check was posted.
		public void run() {
			if (System.currentTimeMillis() - LastSignalTime > 2000)
				speedField.setText("0");
		}
	};

	/**
	 * Maps the stored unit code to labels and factors: 1 is Mph, mi and ft, 2 is Km/h, km and m,
	 * and 3 is Knots, nm and ft. A value that is not a number falls back to 1; a number outside 1
	 * to 3 leaves the fields as they were.
	 */
	public void setPrefs() {
		int SpeedUnit;
		try {
			SpeedUnit = Integer
					.valueOf(preferences.getString("speed_unit_list", "1"));
		} catch (NumberFormatException e) {
			SpeedUnit = 1;
		}
		switch (SpeedUnit) {
		case 1:
			MeasureUnit = "Mph";
			MeasureX = 2.23693629;
			MeasureODO = 1609.0;
			MeasureAlt = 3.2808399;
			ODOUnit = "mi";
			AltUnit = "ft";
			break;
		case 2:
			MeasureUnit = "Km/h";
			MeasureX = 3.6;
			MeasureODO = 1000.0;
			MeasureAlt = 1;
			ODOUnit = "km";
			AltUnit = "m";
			break;

		case 3:
			MeasureUnit = "Knots";
			MeasureX = 1.943844492;
			MeasureODO = 1852.0;
			MeasureAlt = 3.2808399;
			ODOUnit = "nm";
			AltUnit = "ft";
			break;

		}

	}

	/**
	 * Builds the dialog for the given id: 10 confirms the odometer reset, 12 asks whether settings
	 * may be sent, and 13 reports that purchasing is not available.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 10: {
			builder.setMessage("Please confirm: RESET odometer");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor prefEdit = preferences.edit();
					// Only odo_meter is cleared; trips, top speed and average keep their values.
					prefEdit.putFloat("odo_meter", 0);
					prefEdit.commit();
					return;
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast t = Toast.makeText(getApplicationContext(), "No reset...",
							Toast.LENGTH_LONG);
					t.show();
					return;
				}
			});
			break;
		}
		case 12: {
			builder.setMessage("Do you allow to send your speedometer settings to the developer to help improve the product quality? (no personal or location data included)");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor prefEdit = preferences.edit();
					// Both answers store allow_send, so the choice is saved whichever button is
					// pressed.
					prefEdit.putBoolean("allow_send", true);
					prefEdit.commit();
					return;
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor prefEdit = preferences.edit();
					prefEdit.putBoolean("allow_send", false);
					prefEdit.commit();
					return;
				}
			});
			break;
		}
		case 13: {
			builder.setMessage("In-app purchase is not available now, please try again later.");
			builder.setCancelable(true);
			break;
		}
		default:
			break;
		}
		AlertDialog alert = builder.create();
		alert.show();
		return super.onCreateDialog(id);
	}

	/**
	 * Landscape always switches to LandscapeGaugeActivity; portrait switches to
	 * AnalogGaugeActivity when display_style is "A", its default, and otherwise stays here and
	 * locks the screen to portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Intent i = new Intent(this, LandscapeGaugeActivity.class);
			startActivity(i);
			finish();
		} else {
			if (preferences.getString("display_style", "A").equals("A")) {
				Intent i = new Intent(this, AnalogGaugeActivity.class);
				startActivity(i);
				finish();
			}
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the billing helper; an IllegalArgumentException from dispose is printed and
		// ignored, and the field is then nulled.
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		mHelper = null;
	}

}
