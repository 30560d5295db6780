/*
 * Starts a gauge with a chosen speed unit, feeds it GPS fixes through Host and compares the shown
 * text views, or the analog needle's rotation, with what each unit should give. Each fix also runs
 * the main looper's clock for a second, so the readings asserted right after a fix are already
 * drawn.
 */
package hu.selsania.android.cbspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2 to 5: the gauges' readings from GPS fixes, in each unit. */
@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

	/**
	 * A null unit leaves the preferences as they are, which these tests read as Mph; a given unit
	 * is stored together with first_run_v2.4 set to false.
	 */
	static <T extends Activity> T start(Class<T> gauge, String unit) {
		if (unit != null)
			Host.prefs().edit().putBoolean("first_run_v2.4", false).putString("speed_unit_list", unit)
					.commit();
		return Host.start(new Intent(Host.app(), gauge));
	}

	/** Three fixes about 1112 m apart, northwards; distance counts from the second. */
	static void drive() {
		Host.fix(47.50, 19.0, 10, 0, 100);
		Host.fix(47.51, 19.0, 20, 10, 100);
		Host.fix(47.52, 19.0, 15, 20, 100);
	}

	/**
	 * Joining both sides into one string makes a mismatch print the whole row at once rather than
	 * stop at the first differing view.
	 */
	static void assertReadings(Activity gauge, String... expected) {
		int[] ids = { R.id.HEADING, R.id.ELEVATION, R.id.mELEV, R.id.ODO, R.id.mODO, R.id.TRIPA,
				R.id.TRIPB, R.id.mTRIPA, R.id.MAX, R.id.AVG, R.id.mAVG };
		String[] shown = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			shown[i] = Host.text(gauge, ids[i]);
		assertEquals(String.join(" ", expected), String.join(" ", shown));
	}

	@Test
	public void digitalGaugeShowsTheFixesInMph() {
		DigitalGaugeActivity gauge = start(DigitalGaugeActivity.class, null);
		drive();
		// The last fix, 15 m/s, is 33.55 Mph and shows as 34; the 100 m altitude is 328 ft and the
		// 20 m/s top speed is 45 Mph.
		assertEquals("34 Mph", Host.text(gauge, R.id.Speed) + " " + Host.text(gauge, R.id.Kph));
		assertReadings(gauge, "20", "328", "ft", "000001", "mi", "1.3", "1.3", "mi", "45", "26.1", "Mph");
	}

	@Test
	public void landscapeGaugeShowsTheFixesWithoutSpeed() {
		LandscapeGaugeActivity gauge = start(LandscapeGaugeActivity.class, null);
		drive();
		assertNull(gauge.findViewById(R.id.Speed));
		assertReadings(gauge, "20", "328", "ft", "000001", "mi", "1.3", "1.3", "mi", "45", "26.1", "Mph");
	}

	@Test
	public void unitTwoShowsKilometres() {
		DigitalGaugeActivity digital = start(DigitalGaugeActivity.class, "2");
		drive();
		// 15 m/s is 54 km/h, the 20 m/s top speed is 72 km/h and the altitude stays 100 m.
		assertEquals("54 Km/h", Host.text(digital, R.id.Speed) + " " + Host.text(digital, R.id.Kph));
		assertReadings(digital, "20", "100", "m", "000002", "km", "2.2", "2.2", "km", "72", "42.0", "Km/h");
	}

	@Test
	public void unitThreeShowsKnotsAndNauticalMiles() {
		LandscapeGaugeActivity landscape = start(LandscapeGaugeActivity.class, "3");
		drive();
		assertReadings(landscape, "20", "328", "ft", "000001", "nm", "1.2", "1.2", "nm", "39", "22.7", "Knots");
	}

	@Test
	public void pausedGaugesLetTheScreenDim() {
		for (Class<? extends Activity> gauge : Arrays.asList(DigitalGaugeActivity.class,
				LandscapeGaugeActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(gauge).setup();
			// Each gauge must hold the latest wake lock once set up, release it on pause and take
			// it again on resume; the class name labels a pause failure.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			controller.pause();
			assertFalse(gauge.getSimpleName(), ShadowPowerManager.getLatestWakeLock().isHeld());
			controller.resume();
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void speedFallsToZeroWhenFixesStop() throws InterruptedException {
		DigitalGaugeActivity gauge = start(DigitalGaugeActivity.class, null);
		Host.fix(47.50, 19.0, 10, 0, 100);
		Host.fix(47.51, 19.0, 10, 0, 100);
		Host.idle(1);
		assertEquals("22", Host.text(gauge, R.id.Speed));
		// Thread.sleep lets 2.1 s of real time pass with no new fix, and the next idle must bring
		// the shown speed down to 0.
		Thread.sleep(2100);
		Host.idle(1);
		assertEquals("0", Host.text(gauge, R.id.Speed));
	}

	@Test
	public void analogNeedleTurnsWithTheSpeed() {
		AnalogGaugeActivity gauge = start(AnalogGaugeActivity.class, "2");
		View needle = gauge.findViewById(R.id.needle);
		assertEquals(-120f, needle.getRotation(), 0.01f);
		Host.fix(47.50, 19.0, 10, 0, 100);
		assertEquals("36 Km/h", Host.text(gauge, R.id.Speed) + " " + Host.text(gauge, R.id.Kph));
		// 10 m/s is 36 km/h, so the needle turns to 36 / 160 * 240 - 120 = -66 degrees.
		assertEquals(36f / 160 * 240 - 120, needle.getRotation(), 0.01f);
		Host.fix(47.51, 19.0, 60, 0, 100);
		assertEquals("216", Host.text(gauge, R.id.Speed));
		// 60 m/s is 216 km/h, above FULL_SCALE, so the needle stops at +120 while the text still
		// shows 216.
		assertEquals(120f, needle.getRotation(), 0.01f);
	}
}
