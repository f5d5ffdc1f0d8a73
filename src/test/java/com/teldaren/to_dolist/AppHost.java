/*
 * Prints a text view of the main screen after start. It lists the folder names from the navigation
 * spinner, with the selected one in brackets. It adds the task count from the list's adapter and
 * the text of whichever empty-state views are visible.
 */
package com.teldaren.to_dolist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here, and prints what the main screen shows. This is
 * the README's start command, not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of main-looper time let the work posted at start finish before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Spinner spinner = activity.findViewById(R.id.spinner_nav);
        StringBuilder screen = new StringBuilder("Main screen\nFolders:");
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner row is built fresh from the adapter with no view to reuse, because a
            // closed Spinner only lays out its selected row.
            View item = spinner.getAdapter().getView(i, null, spinner);
            // For example, with folders All and Done and All selected, this appends " [All] Done".
            screen.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
                    .append(((TextView) item.findViewById(R.id.sp_text)).getText())
                    .append(i == spinner.getSelectedItemPosition() ? "]" : "");
        }
        RecyclerView list = activity.findViewById(R.id.rv_tasks);
        // The adapter's count includes rows that are not laid out on screen.
        screen.append("\nTasks: ").append(list.getAdapter().getItemCount());
        for (int id : new int[]{R.id.ll_nothing_todo, R.id.ll_nothing_done}) {
            View empty = activity.findViewById(id);
            if (empty.getVisibility() == View.VISIBLE) {
                // The message is the empty view's first child, read as a TextView.
                screen.append("\nShown: ").append(((TextView) ((android.view.ViewGroup) empty).getChildAt(0)).getText());
            }
        }
        System.out.println(screen);
    }
}
