// Stand-in for the in-app billing helper, which talks to the store's billing service (not here).
// It answers unpaid: setup succeeds, the inventory owns nothing, and a purchase flow ends in a
// failure because nothing was paid. Only a test's own call may make billing unavailable or make
// the inventory own a SKU. As the real helper does, it hands its results over later on the main
// looper, never inside the call, and not at all once disposed.
package hu.selsania.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	static boolean sBillingAvailable = true;
	static final Set<String> sOwned = new HashSet<String>();

	/** For tests only: whether the store's billing service can be reached. */
	public static void setBillingAvailableForTest(boolean available) {
		sBillingAvailable = available;
	}

	/** For tests only: the inventory owns sku from now on; null makes it own nothing again. */
	public static void setOwnedForTest(String sku) {
		sOwned.clear();
		if (sku != null)
			sOwned.add(sku);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDisposed = false;

	/**
	 * The key is ignored here; the real helper uses it to check purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(sBillingAvailable
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
						: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
								"Billing service unavailable on device."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				inv.mOwned.addAll(sOwned);
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * act, requestCode and extraData go unused here. No purchase screen opens, unlike the real
	 * helper, which starts the store's.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
						"Nothing was paid for " + sku), null);
			}
		});
	}

	/** No purchase screen is started here, so no activity result is the helper's own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					answer.run();
			}
		});
	}
}
