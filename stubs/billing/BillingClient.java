package billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app store's billing client, which is not reachable here and is not rebuilt.
 * It answers unpaid: there is no purchase, and a purchase attempt is refused as unavailable. Only a
 * test's own call to setPaidForTest makes a purchase go through.
 */
public class BillingClient {

    /** Told whether a purchase went through. */
    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    private static boolean paid;

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public BillingClient(Context context) {
    }

    public void launchPurchase(Activity activity, PurchaseListener listener) {
        listener.onPurchaseResult(paid);
    }

    public void endConnection() {
    }
}
