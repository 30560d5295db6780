/*
 * Launches the app from its launcher intent and checks which gauge the splash starts for the
 * orientation and display_style, that a splash closed early starts nothing, and that leaving the
 * settings with Back rebuilds the gauge from the changed values. Host.next follows each hand-over
 * to the activity that was asked for last.
 */
package hu.selsania.android.cbspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 6: the splash picks the gauge, and the settings rebuild it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static boolean fullscreen(Activity activity) {
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void portraitOpensTheAnalogGaugeByDefault() {
		Activity splash = Host.launch();
		// The splash must have finished itself within Host.launch's one-second idle.
		assertTrue(splash.isFinishing());
		Activity gauge = Host.next(splash);
		assertEquals(AnalogGaugeActivity.class, gauge.getClass());
		assertTrue(fullscreen(gauge));
	}

	@Test
	public void portraitOpensTheDigitalGaugeForStyleD() {
		Host.prefs().edit().putString("display_style", "D").commit();
		assertEquals(DigitalGaugeActivity.class, Host.next(Host.launch()).getClass());
	}

	@Test
	public void backDuringTheSplashOpensNoGauge() {
		// The splash is destroyed before its wait ends; two seconds of looper clock must then pass
		// without any activity started.
		Activity splash = Robolectric.buildActivity(cbspeedometer.class).setup().pause().stop().destroy()
				.get();
		Host.idle(2);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void landscapeOpensTheLandscapeGauge() {
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(LandscapeGaugeActivity.class, Host.next(Host.launch()).getClass());
	}

	@Test
	public void backFromTheSettingsRebuildsTheGaugeFromThem() {
		Activity gauge = Host.next(Host.launch());
		shadowOf(gauge).clickMenuItem(R.id.menu_preferences);
		assertTrue(gauge.isFinishing());
		Preferences settings = (Preferences) Host.next(gauge);
		((ListPreference) settings.findPreference("display_style")).setValue("D");
		((ListPreference) settings.findPreference("speed_unit_list")).setValue("2");
		((CheckBoxPreference) settings.findPreference("allow_fullscreen")).setChecked(false);
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// Back starts the splash and the splash starts the gauge, hence two hand-overs; D picks
		// the digital gauge, unit 2 shows Km/h and the cleared checkbox leaves the window without
		// FLAG_FULLSCREEN.
		Activity digital = Host.next(Host.next(settings));
		assertEquals(DigitalGaugeActivity.class, digital.getClass());
		assertEquals("Km/h", Host.text(digital, R.id.Kph));
		assertFalse(fullscreen(digital));
	}
}
