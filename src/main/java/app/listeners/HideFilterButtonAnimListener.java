/*
 * Animation callback that sets a calendar fragment's filter button GONE when the animation ends,
 * removing it from layout after a fade, the same step HideFilterButtonListener takes.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideFilterButtonAnimListener extends AnimatorListenerAdapter {
    public final CalendarFragment calendar;

    public HideFilterButtonAnimListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.filterButton.setVisibility(View.GONE);
    }
}
