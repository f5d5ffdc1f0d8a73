/*
 * End-of-animation callback that sets the given calendar fragment's filter button GONE, so after
 * fading out it takes no layout space and gets no clicks.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideFilterButtonListener extends AnimatorListenerAdapter {

    public final CalendarFragment calendar;

    public HideFilterButtonListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.filterButton.setVisibility(View.GONE);
    }
}
