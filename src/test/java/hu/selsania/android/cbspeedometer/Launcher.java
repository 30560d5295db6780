package hu.selsania.android.cbspeedometer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start with Robolectric as its host; not part of the normal test run:
 * mvn -q test -Dtest=Launcher -Dfixes=FILE [-Dorientation=landscape]
 * It starts the launcher activity, waits out the splash, starts the gauge that the splash asked
 * for and feeds it the fixes of FILE (latitude, longitude, speed m/s, bearing, altitude m a line),
 * one a second, printing the screen's TextViews after each fix.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The qualifier is set before launch, so the splash sees landscape and asks for the
		// landscape gauge.
		if ("landscape".equals(System.getProperty("orientation")))
			RuntimeEnvironment.setQualifiers("+land");
		Activity gauge = Host.next(Host.launch());
		System.out.println("Started " + gauge.getClass().getSimpleName());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
			// Fields may be split by commas, spaces or both. Trimming first keeps a leading space
			// from making an empty first field.
			String[] f = line.trim().split("[,\\s]+");
			// Blank or short lines are skipped. A line with five fields that are not numbers
			// throws.
			if (f.length < 5)
				continue;
			Host.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]),
					Float.parseFloat(f[3]), Double.parseDouble(f[4]));
			System.out.println("Fix " + line.trim());
			print(gauge.getWindow().getDecorView());
		}
	}

	static void print(View view) {
		// Only TextViews with an id are printed, since a view without one has no resource entry
		// name.
		if (view instanceof TextView && view.getId() != View.NO_ID)
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
