package hu.selsania.android.cbspeedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host does for the app under Robolectric: starts its activities and feeds GPS fixes. */
class Host {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Lets the main looper's clock run, as the splash, billing and the 330 ms request need. */
	static void idle(long seconds) {
		// Advances the paused looper clock and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Starts the launcher activity from its MAIN/LAUNCHER intent and waits out the splash. */
	static Activity launch() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Starts the activity that from asked for last. */
	static Activity next(Activity from) {
		// Each call takes the intent off the queue. If nothing was started, the null intent fails
		// in start.
		return start(shadowOf(from).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// The class comes from the intent's explicit component; an intent without one cannot
			// be started here.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(c, intent).setup().get();
			idle(1);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One GPS fix from the enabled GPS provider, then a second of the looper's clock. */
	static void fix(double latitude, double longitude, float speed, float bearing, double altitude) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Enabled on every fix, so a test that switched GPS off still gets its fixes through.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAltitude(altitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// The fix has reached the gauge's listener before the caller reads the screen.
		idle(1);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
