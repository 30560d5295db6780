package hu.selsania.android.cbspeedometer;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

/**
 * The portrait default gauge: the digital gauge's readings, units, menu, dialogs and banner, with
 * a needle over a dial showing the speed.
 */
public class AnalogGaugeActivity extends DigitalGaugeActivity {
	// The needle sweeps 240 degrees, from -120 at 0 to +120 at FULL_SCALE of the chosen unit, and
	// rests at the end above it.
	static final float FULL_SCALE = 160f;
	static final float SWEEP = 240f;

	private View needle;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.analoggauge);
		initLayout();
		needle = findViewById(R.id.needle);
		// Before any fix the needle sits on the 0 mark at -120 degrees.
		needle.setRotation(-SWEEP / 2);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Speeds above FULL_SCALE are clamped, so the needle stops at +120. For example, 36 km/h
		// gives 36 / 160 * 240 - 120 = -66 degrees.
		float shown = (float) Math.min(location.getSpeed() * MeasureX, FULL_SCALE);
		needle.setRotation(shown / FULL_SCALE * SWEEP - SWEEP / 2);
	}
}
