/*
 * Runs the digital and landscape gauges through their menu items, confirmation and consent
 * dialogs, IabHelper's unpaid answers, rotation and GPS provider toggles, checking preferences,
 * toasts, logs, dialogs and menu visibility. click and answer each run the looper for a second
 * afterwards, so work posted to the main looper has run before the next assertion.
 */
package hu.selsania.android.cbspeedometer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.view.Menu;

import hu.selsania.android.util.IabHelper;

import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 11 on the digital and the landscape gauge: menu, dialogs, billing, rotation, GPS. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * IabHelper keeps its answers in static fields, so whatever a test changed there is undone to
	 * leave later tests unpaid with billing available.
	 */
	@After
	public void answerUnpaidAgain() {
		IabHelper.setBillingAvailableForTest(true);
		IabHelper.setOwnedForTest(null);
	}

	/** Runs job on each gauge, started on a fresh install, and closes the gauge afterwards. */
	static final List<Class<? extends Activity>> GAUGES = List.of(DigitalGaugeActivity.class,
			LandscapeGaugeActivity.class);

	/**
	 * Clearing the preferences makes each gauge start as a fresh install; the idle after setup
	 * lets answers posted to the main looper, such as IabHelper's, arrive before job runs.
	 */
	static void onEachGauge(Consumer<Activity> job) {
		for (Class<? extends Activity> c : GAUGES) {
			Host.prefs().edit().clear().commit();
			ActivityController<? extends Activity> gauge = Robolectric.buildActivity(c).setup();
			Host.idle(1);
			job.accept(gauge.get());
			gauge.pause().stop().destroy();
		}
	}

	static void click(Activity gauge, int item) {
		shadowOf(gauge).clickMenuItem(item);
		Host.idle(1);
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle(1);
	}

	/**
	 * A fresh RoboMenu is filled on each call, so item visibility reflects the gauge's state at
	 * that moment; the tests treat item 0 as remove ads.
	 */
	static Menu menu(Activity gauge) {
		Menu menu = new RoboMenu(gauge);
		gauge.onCreateOptionsMenu(menu);
		return menu;
	}

	static float stored(String key) {
		return Host.prefs().getFloat(key, -1);
	}

	@Test
	public void resetOdometerAsksFirst() {
		onEachGauge(gauge -> {
			Host.prefs().edit().putFloat("odo_meter", 5000f).commit();
			click(gauge, R.id.menu_resetodo);
			answer(BUTTON_NEGATIVE);
			assertEquals("No reset...", ShadowToast.getTextOfLatestToast());
			assertEquals(5000f, stored("odo_meter"), 0);
			click(gauge, R.id.menu_resetodo);
			answer(BUTTON_POSITIVE);
			// After Yes, two fixes about 2224 m apart must show 000001 on the odometer.
			Host.fix(47.50, 19.0, 10, 0, 100);
			Host.fix(47.52, 19.0, 10, 0, 100);
			assertEquals("000001", Host.text(gauge, R.id.ODO));
		});
	}

	static final String[] KEPT = { "odo_meter", "trip_a", "trip_b", "max_meter", "avg_total",
			"avg_count" };

	static String kept() {
		StringBuilder values = new StringBuilder();
		for (String key : KEPT)
			values.append(stored(key)).append(' ');
		return values.toString().trim();
	}

	@Test
	public void resetsClearOnlyTheirOwnValuesAndQuitFinishes() {
		onEachGauge(gauge -> {
			SharedPreferences.Editor e = Host.prefs().edit();
			for (String key : KEPT)
				e.putFloat(key, 9f);
			e.commit();
			click(gauge, R.id.menu_resettripa);
			// Values follow KEPT's order: trip A resets first, then trip B, then max and average,
			// which zero max_meter and avg_total but leave avg_count at 1; odo_meter stays 9
			// throughout.
			assertEquals("9.0 0.0 9.0 9.0 9.0 9.0", kept());
			click(gauge, R.id.menu_resettripb);
			assertEquals("9.0 0.0 0.0 9.0 9.0 9.0", kept());
			click(gauge, R.id.menu_resetavgmax);
			assertEquals("9.0 0.0 0.0 0.0 0.0 1.0", kept());
			assertFalse(gauge.isFinishing());
			click(gauge, R.id.menu_quit);
			assertTrue(gauge.isFinishing());
		});
	}

	@Test
	public void firstRunAsksForConsentAndSetsMphOnce() {
		for (Class<? extends Activity> c : GAUGES) {
			Host.prefs().edit().clear().putString("speed_unit_list", "2").commit();
			// Unit 2 is stored before the first start, yet the gauge must replace it with 1 and
			// store a user_id of the device model and an underscore; No answers the consent
			// dialog.
			Robolectric.buildActivity(c).setup();
			assertTrue(Host.prefs().getString("user_id", "").startsWith(Build.MODEL + "_"));
			assertEquals("1", Host.prefs().getString("speed_unit_list", null));
			answer(BUTTON_NEGATIVE);
			assertFalse(Host.prefs().getBoolean("allow_send", true));
			// Setting first_run again brings the consent dialog back but must not touch unit 3, so
			// Mph is set only on the first start.
			Host.prefs().edit().putString("speed_unit_list", "3").putBoolean("first_run", true).commit();
			Robolectric.buildActivity(c).setup();
			answer(BUTTON_POSITIVE);
			assertTrue(Host.prefs().getBoolean("allow_send", false));
			assertEquals("3", Host.prefs().getString("speed_unit_list", null));
		}
	}

	@Test
	public void notPremiumSeesTheBannerAndThePurchaseFlowEndsUnpaid() {
		onEachGauge(gauge -> {
			int banner = gauge instanceof LandscapeGaugeActivity ? R.id.adViewL : R.id.adViewD;
			assertEquals("Ad", Host.text(gauge, banner));
			assertTrue(menu(gauge).getItem(0).isVisible());
			// Clearing the log first limits the search to the purchase flow's own messages;
			// IabHelper answers it as cancelled, which must be logged as an error and leave remove
			// ads visible.
			ShadowLog.clear();
			click(gauge, R.id.menu_removeads);
			assertTrue(ShadowLog.getLogsForTag(DigitalGaugeActivity.TAG).stream()
					.anyMatch(log -> log.msg.startsWith("Error purchasing")));
			assertTrue(menu(gauge).getItem(0).isVisible());
		});
	}

	@Test
	public void ownedUpgradeHidesRemoveAdsAndTheBanner() {
		// The upgrade is owned before any gauge starts, so every inventory answer includes it; the
		// banner then stays empty and remove ads hidden.
		IabHelper.setOwnedForTest(DigitalGaugeActivity.SKU_PREMIUM);
		onEachGauge(gauge -> {
			int banner = gauge instanceof LandscapeGaugeActivity ? R.id.adViewL : R.id.adViewD;
			assertEquals("", Host.text(gauge, banner));
			assertFalse(menu(gauge).getItem(0).isVisible());
		});
	}

	@Test
	public void withoutBillingRemoveAdsSaysSo() {
		// With billing unavailable, IabHelper's setup fails and remove ads must show this message.
		IabHelper.setBillingAvailableForTest(false);
		onEachGauge(gauge -> {
			click(gauge, R.id.menu_removeads);
			assertEquals("In-app purchase is not available now, please try again later.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		});
	}

	/**
	 * Builds the gauge in one orientation, switches the qualifiers and delivers the configuration
	 * change; the gauge must finish itself, and the class of the activity it started is returned.
	 */
	static Class<?> rotate(Class<? extends Activity> gauge, String from, String to) {
		RuntimeEnvironment.setQualifiers(from);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(gauge).setup();
		RuntimeEnvironment.setQualifiers(to);
		controller.configurationChange();
		assertTrue(controller.get().isFinishing());
		return Host.next(controller.get()).getClass();
	}

	@Test
	public void rotationHandsOverToTheGaugeOfTheNewOrientation() {
		assertEquals(LandscapeGaugeActivity.class, rotate(DigitalGaugeActivity.class, "+port", "+land"));
		assertEquals(LandscapeGaugeActivity.class, rotate(AnalogGaugeActivity.class, "+port", "+land"));
		assertEquals(AnalogGaugeActivity.class, rotate(LandscapeGaugeActivity.class, "+land", "+port"));
		// With display_style D the portrait gauge after rotation is the digital one instead of the
		// analog default.
		Host.prefs().edit().putString("display_style", "D").commit();
		assertEquals(DigitalGaugeActivity.class, rotate(LandscapeGaugeActivity.class, "+land", "+port"));
	}

	@Test
	public void gpsProviderChangesAreToasted() {
		onEachGauge(gauge -> {
			LocationManager lm = (LocationManager) gauge.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			Host.idle(1);
			assertEquals("Disenabled provider gps", ShadowToast.getTextOfLatestToast());
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Host.idle(1);
			assertEquals("Enabled new provider gps", ShadowToast.getTextOfLatestToast());
		});
	}
}
