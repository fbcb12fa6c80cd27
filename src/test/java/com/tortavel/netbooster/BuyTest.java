/*
 * Checks the buy sheet and the purchase callback under Robolectric. Banner visibility in the mic
 * and speaker sheets, opened through LiveTest.open, shows whether ads_remove was stored.
 */
package com.tortavel.netbooster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the click listeners are attached before any
        // test clicks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void subscribingWithoutTheServiceToastsAndBuysNothing() {
        LiveTest.open(activity, R.id.buy, "buy").findViewById(R.id.buy_sub).performClick();
        assertEquals("Service not available", ShadowToast.getTextOfLatestToast());
        // The banner still shows, so the failed subscribe stored nothing.
        assertEquals(View.VISIBLE, LiveTest.open(activity, R.id.mic, "mic").findViewById(R.id.startAppBanner).getVisibility());
    }

    @Test
    public void proOpensTheMarketPageOrElseTheWebPage() {
        View sheet = LiveTest.open(activity, R.id.buy, "buy");
        sheet.findViewById(R.id.buy_pre).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.micmanagerpro"),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.micmanagerpro");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With activity checks on, Robolectric throws when a started intent resolves to nothing;
        // only the web intent now resolves, so the second click is expected to fall back to the
        // web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        sheet.findViewById(R.id.buy_pre).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aMonthlyPurchaseHidesTheBanners() {
        // This product id makes onProductPurchased store ads_remove as 1.
        activity.onProductPurchased("one_month");
        assertEquals(View.GONE, LiveTest.open(activity, R.id.speaker, "speaker").findViewById(R.id.startAppBanner).getVisibility());
    }
}
