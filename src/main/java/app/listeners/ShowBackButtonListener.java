/*
 * End-of-animation callback that makes the back/restore button VISIBLE. showMonth attaches it when
 * a month other than today's is shown and the button was GONE.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ShowBackButtonListener extends AnimatorListenerAdapter {

    public final CalendarFragment calendar;

    public ShowBackButtonListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.backRestoreButton.setVisibility(View.VISIBLE);
    }
}
