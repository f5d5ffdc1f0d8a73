/*
 * Animator callback that sets the host's animatedView to GONE once an animation finishes, so the
 * view no longer takes layout space.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideOnAnimationEndListener extends AnimatorListenerAdapter {

    public final HostScreen host;

    public HideOnAnimationEndListener(HostScreen host) {
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        host.animatedView.setVisibility(View.GONE);
    }
}
