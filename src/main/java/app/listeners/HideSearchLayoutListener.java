/*
 * End-of-animation callback that sets the calendar fragment's search layout GONE, undoing the
 * VISIBLE step in showSearchResult once a fade finishes.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideSearchLayoutListener extends AnimatorListenerAdapter {

    public final CalendarFragment calendar;

    public HideSearchLayoutListener(CalendarFragment calendar) {
        this.calendar = calendar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.calendar.searchLayout.setVisibility(View.GONE);
    }
}
