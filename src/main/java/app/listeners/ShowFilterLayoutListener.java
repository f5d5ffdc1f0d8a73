/*
 * Start-of-animation callback that makes the calendar fragment's filter layout VISIBLE as the
 * animation begins, so a fade-in on it shows from its first frame.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ShowFilterLayoutListener extends AnimatorListenerAdapter {

    public final CalendarFragment calendar;

    public ShowFilterLayoutListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.filterLayout.setVisibility(View.VISIBLE);
    }
}
