// Stand-in for the ad network's SDK, which is not rebuilt here: it loads and shows no ads.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }
}
