/*
 * Animation callback that sets the calendar fragment's back/restore button GONE once its fade
 * ends. showMonth attaches it when the offset returns to the current month.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideBackButtonListener extends AnimatorListenerAdapter {

    public final CalendarFragment calendar;

    public HideBackButtonListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.backRestoreButton.setVisibility(View.GONE);
    }
}
