// Stand-in for the store's in-app billing helper: the products that the user owns.
package hu.selsania.android.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	Set<String> mOwned = new HashSet<String>();

	public boolean hasPurchase(String sku) {
		return mOwned.contains(sku);
	}
}
