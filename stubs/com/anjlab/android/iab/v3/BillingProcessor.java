// Stand-in for the in-app billing library and the store's billing service, which are not rebuilt
// here: the service is never available and nothing is ever bought. It reports no purchase by itself.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

public class BillingProcessor {
    /** Told of the purchases the billing service reports. */
    public interface IBillingHandler {
        void onProductPurchased(String productId);
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
    }

    public static boolean isIabServiceAvailable(Context context) {
        return false;
    }

    /** Answers unpaid: the handler is not told of any purchase. */
    public boolean subscribe(Activity activity, String productId) {
        return false;
    }
}
