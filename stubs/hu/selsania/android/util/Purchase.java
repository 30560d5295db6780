// Stand-in for the store's in-app billing helper: a completed purchase. The stand-in answers
// unpaid, so it never makes one.
package hu.selsania.android.util;

public class Purchase {
	String mSku;

	public String getSku() {
		return mSku;
	}
}
