package ads;

import android.content.Context;

/**
 * Stand-in for the ad network's full-screen ad, which is not reachable here and is not rebuilt.
 * No ad ever arrives, so none is ready unless a test's own call to makeReadyForTest makes one
 * ready. Showing an ad uses it up and counts it.
 */
public class InterstitialAd {

    private boolean ready;
    public int timesShown;

    public InterstitialAd(Context context) {
    }

    public void makeReadyForTest() {
        ready = true;
    }

    public boolean isLoaded() {
        return ready;
    }

    public void loadAd() {
    }

    public void show() {
        ready = false;
        timesShown++;
    }
}
