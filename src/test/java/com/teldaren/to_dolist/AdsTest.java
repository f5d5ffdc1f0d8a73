/*
 * Drives the main screen and the subscription screen through Robolectric to check when
 * interstitial ads show. BillingClient's static paid switch decides whether a purchase succeeds,
 * and it is reset before and after each test. On the ad, makeReadyForTest marks an ad ready and
 * timesShown counts how many were shown. A confirmed purchase writes the subscribed pref, and
 * SubsHandler.tryShowAd rereads that pref on every call, so later FAB clicks and back presses show
 * nothing.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.appcompat.widget.Toolbar;

import app.todo.listeners.ads.SubsHandler;
import billing.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Block ads / subscription, and interstitial ads on FAB and back. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reporting the app as exempt from battery optimisation keeps the main screen from opening
        // its fix-notifications dialog at start, which MainActivityTest's dialog test shows
        // happening when this is false.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The paid switch is static, so it is reset here and in tearDown to keep a test that sets
        // it to true from leaking into the next.
        BillingClient.setPaidForTest(false);
    }

    @After
    public void tearDown() {
        BillingClient.setPaidForTest(false);
    }

    @Test
    public void blockAdsOpensSubscriptionAndUnpaidPurchaseIsUnavailable() {
        MainActivity main = startMain().get();

        openSubscriptionAndSubscribe(main);

        assertEquals(app.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(subscribedPref());
    }

    @Test
    public void readyAdShowsOnFabAndBackInsteadOfLeaving() {
        MainActivity main = startMain().get();

        // tryShowAd shows nothing unless the ad reports loaded, so each expected show is preceded
        // by making the ad ready.
        main.subsHandler.interstitialAd.makeReadyForTest();
        main.findViewById(R.id.fab).performClick();
        assertEquals(1, main.subsHandler.interstitialAd.timesShown);
        // The ad does not block navigation: after the show the FAB still starts TaskActivity.
        assertEquals(TaskActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.subsHandler.interstitialAd.makeReadyForTest();
        main.onBackPressed();
        assertEquals(2, main.subsHandler.interstitialAd.timesShown);
        // A back press that showed an ad keeps the activity open, so the user sees the ad instead
        // of leaving.
        assertFalse(main.isFinishing());

        // No ad ready: back leaves.
        main.onBackPressed();
        // A back press counts as leaving, and per tryShowAd a leaving call requests no new ad, so
        // nothing is ready here and the count stays at 2.
        assertEquals(2, main.subsHandler.interstitialAd.timesShown);
        assertTrue(main.isFinishing());
    }

    @Test
    public void confirmedPurchaseStopsAdsAndBackLeaves() {
        BillingClient.setPaidForTest(true);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // The ad is made ready before subscribing, so only the subscribed pref can keep the count
        // at 0 afterwards.
        main.subsHandler.interstitialAd.makeReadyForTest();

        openSubscriptionAndSubscribe(main);
        assertEquals(app.getString(R.string.purchase_done), ShadowToast.getTextOfLatestToast());
        assertTrue(subscribedPref());

        // Back on the main screen: the ad made ready before buying is not shown, nor are later ones.
        controller.pause().resume();
        // The pause and resume above mimic returning from the subscription screen; idling lets the
        // main looper run the work that return posted.
        idle();
        assertEquals(0, main.subsHandler.interstitialAd.timesShown);
        main.subsHandler.interstitialAd.makeReadyForTest();
        main.findViewById(R.id.fab).performClick();
        main.onBackPressed();
        assertEquals(0, main.subsHandler.interstitialAd.timesShown);
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Picks "block ads" in the main menu, opens the started screen and taps its subscribe button. */
    private void openSubscriptionAndSubscribe(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.block_ads, 0));
        // Robolectric records the started intent instead of launching the activity, so the
        // subscription screen is built by hand from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        SubscriptionActivity subscription =
                Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        idle();
        subscription.findViewById(R.id.btn_subscribe).performClick();
        idle();
    }

    /**
     * Reads the same key with the same false default that SubsHandler uses, so false means the
     * purchase stored nothing.
     */
    private boolean subscribedPref() {
        return app.getSharedPreferences(app.getString(R.string.app_prefs), Context.MODE_PRIVATE)
                .getBoolean(SubsHandler.SUBSCRIBED_PREF_KEY, false);
    }

    private static void idle() {
        // Moves the main looper's clock forward one second, running posted work and delayed work
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
