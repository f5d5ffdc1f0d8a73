package app.todo.listeners.ads;

import android.content.Context;

import ads.InterstitialAd;
import billing.BillingClient;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;

/**
 * Shows an interstitial ad while the user has no ad-free subscription. The subscription state is
 * read from the app prefs, where SubscriptionActivity stores it after a confirmed purchase.
 */
public class SubsHandler {

    /**
     * SubscriptionActivity writes this key, so both classes must use this same name in the app
     * prefs.
     */
    public static final String SUBSCRIBED_PREF_KEY = "subscribed";

    public final MainActivity activity;
    public final BillingClient billingClient;
    public final InterstitialAd interstitialAd;
    public boolean subscribed;

    public SubsHandler(MainActivity activity) {
        this.activity = activity;
        billingClient = new BillingClient(activity);
        interstitialAd = new InterstitialAd(activity);
        // Reads the stored state before the first ad is requested.
        getAllPrefsData();
        interstitialAd.loadAd();
    }

    public void getAllPrefsData() {
        subscribed = activity.getSharedPreferences(activity.getString(R.string.app_prefs), Context.MODE_PRIVATE)
                .getBoolean(SUBSCRIBED_PREF_KEY, false);
    }

    /**
     * Returns 1 when an ad was shown, else 0. When the user is leaving (back pressed), no further
     * ad is requested.
     */
    public int tryShowAd(boolean leaving) {
        // Read again on every call, so a purchase that SubscriptionActivity stores takes effect
        // without building a new handler.
        getAllPrefsData();
        // Nothing is shown while subscribed, or when no ad has finished loading. The caller then
        // goes on as if no ad existed.
        if (subscribed || !interstitialAd.isLoaded()) {
            return 0;
        }
        interstitialAd.show();
        // The next ad is requested only when the user stays. On leaving none is loaded, so the
        // following back press finds no ad ready.
        if (!leaving) {
            interstitialAd.loadAd();
        }
        return 1;
    }
}
