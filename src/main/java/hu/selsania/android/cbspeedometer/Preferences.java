package hu.selsania.android.cbspeedometer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings: display_style, speed_unit_list and allow_fullscreen. */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	// The gauge finished itself on the way here, so leaving with Back starts the splash, which
	// picks the gauge from the new settings.
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, cbspeedometer.class));
		// Without finish, Back from the rebuilt gauge would return to these settings.
		finish();
	}
}
