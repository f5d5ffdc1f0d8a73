/*
 * Shows a month calendar grid in a fragment and marks each date cell with a bar that reflects the
 * distinct task priorities due that day. onCreate reads the month offset from the arguments.
 * onCreateView binds every view, gives each cell a click listener that passes the cell's date tag
 * to the activity, and calls showMonth. showMonth fills the header, the weekday names and 35 to 37
 * cells, running one database query per cell. The offset survives recreation through the
 * "monthInt" bundle key, and the other methods fade the filter panel, the filter button and the
 * search layout in or out, setting visibility from animation callbacks.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarFragment extends HostScreen {

    /**
     * Panel that hideFilterPanel slides up and showFilterPanel slides back; hideFilterButton acts
     * only while it is VISIBLE.
     */
    public TableLayout wholeTable;
    public LinearLayout filterLayout;
    public LinearLayout searchLayout;
    public TextView monthTitle;
    public TextView searchText;
    public ImageButton filterButton;
    /**
     * Faded in when a month other than today's is shown and faded out at offset 0;
     * HideBackButtonListener and ShowBackButtonListener set its visibility when the fades end.
     */
    public ImageButton backRestoreButton;
    /**
     * Row holding dayViews 35 and 36; showMonth hides it on each call and shows it again only when
     * it fills cell 35.
     */
    public TableRow sixthWeekRow;
    /**
     * Set in onCreateView; showMonth needs it for colours, drawables, preferences and date
     * formatting, so onCreateView must run first.
     */
    public Context context;
    /**
     * Column headers, filled by showMonth in order from the locale's first day of the week.
     */
    public TextView weekDay1, weekDay2, weekDay3, weekDay4, weekDay5, weekDay6, weekDay7;
    /**
     * yyyy-MM-dd text is both each cell's tag and the DUE_DATE value matched in the query, so the
     * stored dates must use the same form.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Cells in row-major order: indices 0 to 34 are five full weeks, and 35 and 36 are the first
     * two cells of the sixth row, the most the grid holds.
     */
    public TextView[] dayViews = new TextView[37];
    /**
     * Months relative to today's month: 0 is the current month and negative values go back.
     */
    public int monthOffset = 0;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Uses the same "monthInt" key that onSaveInstanceState writes and onCreateView reads.
        // Renaming it in only one place loses the stored month.
        monthOffset = getArguments().getInt("monthInt", 0);
        // Keeps this fragment instance across configuration changes, so fields such as monthOffset
        // survive without onCreate running again.
        setRetainInstance(true);
    }

    /**
     * Fills the header, the weekday names and the grid for the month at the given offset from
     * today. It needs every view from onCreateView to be bound first.
     */
    public void showMonth(int monthOffset) {
        // At offset 0 the back button fades out and is set GONE when the fade ends. Otherwise it
        // fades in only while it is GONE, so an already visible button is left alone.
        if (monthOffset == 0) {
            backRestoreButton.animate().alpha(0.0F).setListener(new HideBackButtonListener(this));
        } else {
            if (backRestoreButton.getVisibility() == View.GONE) {
                backRestoreButton.animate().alpha(1.0F).setListener(new ShowBackButtonListener(this));
            }
        }
        // Hide the last two cells (at sixth row) of cells by default, some months really occupy only 35 (5x7) cells.
        dayViews[35].setText("");
        dayViews[36].setText("");
        dayViews[36].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // The tag is what the click listener reads, so clearing it stops a blank cell from sending
        // a stale date.
        dayViews[36].setTag(null);
        // The row starts hidden on every call and is made visible at the end only if the loop
        // reaches past cell 35.
        sixthWeekRow.setVisibility(View.GONE);

        Calendar currentDay = Calendar.getInstance();
        // Today's day, month and year are read before currentDay moves; the cell that matches all
        // three gets the today colour.
        int currentDayDate = currentDay.get(Calendar.DATE);
        int currentDayMonth = currentDay.get(Calendar.MONTH);
        int currentDayYear = currentDay.get(Calendar.YEAR);

        // Moves to the same day in the target month. Calendar clamps the day to the month's
        // length, so 31 January plus one month gives the last day of February.
        currentDay.add(Calendar.MONTH, monthOffset);
        // Header is the month and year without a day, followed by the text buildFolderLabel
        // returns.
        String monthHeader = DateUtils.formatDateTime(this.context,
                currentDay.getTimeInMillis(),
                DateUtils.FORMAT_NO_MONTH_DAY)
                .concat(((MainActivity) getActivity()).buildFolderLabel());
        monthTitle.setText(monthHeader);
        // Month being shown. Cells outside it get the neighbour colour, and it also bounds the
        // sixth-row cells in the loop below.
        int calendarMonth = currentDay.get(Calendar.MONTH);

        // Load strings for days of the week depending on the first day oh the week.
        int firstDayOfWeek = currentDay.getFirstDayOfWeek();
        // Moves within the current week to the locale's first weekday; the seven names are then
        // read one day at a time.
        currentDay.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        String weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay1.setText(weekDayName);
        // Each step moves one day forward, so the headers follow the locale's week, for example
        // Monday to Sunday or Sunday to Saturday.
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay2.setText(weekDayName);
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay3.setText(weekDayName);
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay4.setText(weekDayName);
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay5.setText(weekDayName);
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay6.setText(weekDayName);
        currentDay.add(Calendar.DATE, 1);
        weekDayName = DateUtils.formatDateTime(this.context, currentDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        weekDay7.setText(weekDayName);

        // Load first cell of the grid with date corresponding to the first day of the week
        // for this month which will load the whole month in all its grid cells on the view.
        currentDay = Calendar.getInstance();
        currentDay.add(Calendar.MONTH, monthOffset);
        // Day 1 of the target month, whose weekday fixes where the grid starts.
        currentDay.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfTheMonth = currentDay.get(Calendar.DAY_OF_WEEK);
        // Wraps the first day's weekday so it is never before the week start, keeping the back-off
        // between 0 and 6 days. Example: weeks start Monday (2) and the 1st is a Sunday (1); 1 < 2
        // makes it 8, and the grid starts 8 - 2 = 6 days earlier.
        firstDayOfTheMonth = firstDayOfTheMonth < firstDayOfWeek ? firstDayOfTheMonth + 7 : firstDayOfTheMonth + 0;
        // Backs up to the week-start day on or before the 1st; this date goes in cell 0, usually
        // from the previous month.
        currentDay.add(Calendar.DAY_OF_MONTH, -(firstDayOfTheMonth - firstDayOfWeek));
        // Prepare the colors
        int colorThisMonthDays = ContextCompat.getColor(this.context, R.color.colorThisMonthDays);
        int colorNeighbourMonthDays = ContextCompat.getColor(this.context, R.color.colorNeighboursMonthsDays);
        int colorToday = ContextCompat.getColor(this.context, R.color.colorToday);
        // The cell's date parts are refreshed after each step, so the today and month checks
        // compare plain ints.
        int currentCellDate = currentDay.get(Calendar.DAY_OF_MONTH);
        int currentCellMonth = currentDay.get(Calendar.MONTH);
        int currentCellYear = currentDay.get(Calendar.YEAR);

        // Mode 0 is the private preferences mode; the less_fun flag picks which of the two
        // drawable sets marks the days.
        SharedPreferences sharedPref = this.context.getSharedPreferences(getString(R.string.app_prefs), 0);
        boolean less = sharedPref.getBoolean(getString(R.string.less_fun_pref_key), false);
        // d1, d2 and d3 mark one priority each, and d12, d13, d23 and d123 mark combinations; the
        // switch below picks one by priority sum.
        Drawable d1, d2, d3, d12, d13, d23, d123;
        if (less) {
            d1 = ContextCompat.getDrawable(this.context, R.drawable.day_l_lessfun);
            d2 = ContextCompat.getDrawable(this.context, R.drawable.day_m_lessfun);
            d3 = ContextCompat.getDrawable(this.context, R.drawable.day_h_lessfun);
            d12 = ContextCompat.getDrawable(this.context, R.drawable.day_lm_lessfun);
            d13 = ContextCompat.getDrawable(this.context, R.drawable.day_lh_lessfun);
            d23 = ContextCompat.getDrawable(this.context, R.drawable.day_mh_lessfun);
            d123 = ContextCompat.getDrawable(this.context, R.drawable.day_lmh_lessfun);
        } else {
            d1 = ContextCompat.getDrawable(this.context, R.drawable.day_l);
            d2 = ContextCompat.getDrawable(this.context, R.drawable.day_m);
            d3 = ContextCompat.getDrawable(this.context, R.drawable.day_h);
            d12 = ContextCompat.getDrawable(this.context, R.drawable.day_lm);
            d13 = ContextCompat.getDrawable(this.context, R.drawable.day_lh);
            d23 = ContextCompat.getDrawable(this.context, R.drawable.day_mh);
            d123 = ContextCompat.getDrawable(this.context, R.drawable.day_lmh);
        }
        // Indexes dayViews and counts filled cells; its final value decides whether the sixth row
        // is shown.
        int cell = 0;
        // Runs one query per cell: the 35 cells of the 5x7 grid, then cells 35 and 36 of the sixth
        // row while they still fall in the shown month.
        do {
            // Use different color for today, for the dates of the month shown on the panel and for the neighbouring months
            if (currentDayDate == currentCellDate && currentDayMonth == currentCellMonth && currentDayYear == currentCellYear) {
                dayViews[cell].setTextColor(colorToday);
            } else if (calendarMonth == currentCellMonth) {
                dayViews[cell].setTextColor(colorThisMonthDays);
            } else {
                dayViews[cell].setTextColor(colorNeighbourMonthDays);
            }
            dayViews[cell].setText(Integer.toString(currentCellDate));
            // Load from SQL the priorities for the current date and compute the sum of the distinct ones (so we'll know their unique states e.g. 1+3 = 4, 1+5 = 6, etc.)
            String selectedDate = dateFormat.format(currentDay.getTime());
            // The tag carries this date for the click listener, which passes it to selectDate.
            dayViews[cell].setTag(selectedDate);
            // The activity is fetched for every cell; the folder id and database are read from it
            // each time.
            MainActivity activity = (MainActivity) getActivity();
            long folderId = activity.folderId;
            Cursor cursor;
            // Folder id 1 shows tasks whose FOLDER_ID is above 2; any other id shows only that
            // folder's tasks. The date goes in as a bound argument.
            if (folderId == 1) {
                cursor = activity.database.rawQuery("SELECT PRIORITY FROM TASK WHERE FOLDER_ID > ? AND DUE_DATE = ? ORDER BY PRIORITY ASC;",
                        new String[]{"2", selectedDate});
            } else {
                cursor = activity.database.rawQuery("SELECT PRIORITY FROM TASK WHERE FOLDER_ID = ? AND DUE_DATE = ? ORDER BY PRIORITY ASC;",
                        new String[]{Long.toString(folderId), selectedDate});
            }

            int sum = 0;
            if (cursor.moveToFirst()) {
                // Rows arrive sorted by priority, so duplicates are next to each other and each
                // distinct value is added once. Rows 1, 1, 3 give 1 + 3 = 4. prevPri starts at 0,
                // so a priority of 0 adds nothing.
                for (int i = 0, tempPri, prevPri = 0; i < cursor.getCount(); i++) {
                    tempPri = cursor.getInt(0);
                    if (tempPri != prevPri) {
                        sum += tempPri;
                    }
                    prevPri = tempPri;
                    cursor.moveToNext();
                }
            }
            // Closed on each pass, since the loop opens a new cursor for every one of up to 37
            // cells.
            cursor.close();
            // Depending on the sum above apply a marker (drawable a bar below the date in a cell) for the current date cell
            switch (sum) {
                // Sums 1, 3 and 5 are single priorities. 4 = 1+3, 6 = 1+5, 8 = 3+5 and 9 = 1+3+5,
                // so every combination of those three values has its own sum.
                case 1:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d1);
                    break;
                case 3:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d2);
                    break;
                case 4:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d12);
                    break;
                case 5:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d3);
                    break;
                case 6:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d13);
                    break;
                case 8:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d23);
                    break;
                case 9:
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, d123);
                    break;
                default:
                    // Any other sum, including 0 for a day with no tasks, clears the marker left
                    // in this cell by the month shown before.
                    dayViews[cell].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    break;
            }

            // Switch to next cell in the grid and increase the date by one, so the date can be displayed in the next cell of the grid
            currentDay.add(Calendar.DAY_OF_MONTH, 1);
            // These parts feed both the next cell's colour checks and the loop condition, which
            // fills cells 0 to 34 every time and then 35 and 36 only while the date is still in
            // the shown month. Example: a 31-day month whose 1st lands in cell 6 puts day 30 in
            // cell 35 and day 31 in cell 36.
            currentCellDate = currentDay.get(Calendar.DATE);
            currentCellMonth = currentDay.get(Calendar.MONTH);
            currentCellYear = currentDay.get(Calendar.YEAR);
            // Rinse and repeat until all 35 (5x7) cells are loaded with dates, and the sixth row's
            // cells while the month lasts
        } while (++cell < 35 || (cell < 37 && currentCellMonth == calendarMonth));

        // Show the last row (6th week) of the grid only when the month spills over into it;
        // otherwise the row stays hidden
        if (cell > 35) {
            // cell > 35 means cell 35 was filled; cell 36 may stay blank from the reset at the
            // top.
            sixthWeekRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the filter button out only while the filter table is VISIBLE, then sets it GONE so it
     * takes no layout space and gets no clicks.
     */
    public void hideFilterButton() {
        if (this.wholeTable.getVisibility() == View.VISIBLE) {
            this.filterButton.animate().alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Slides the table up by its own height while fading it out, then sets it GONE;
     * showFilterPanel brings the translation back to 0.
     */
    public void hideFilterPanel() {
        this.wholeTable.animate().translationY(-this.wholeTable.getHeight()).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                wholeTable.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fades the button in. If it was GONE, it appears only when the fade ends, already at full
     * alpha.
     */
    public void showFilterButton() {
        this.filterButton.animate().alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets the table and the filter layout VISIBLE as their animations start, so the slide back to
     * translation 0 and the fade-in can be seen.
     */
    public void showFilterPanel() {
        this.wholeTable.animate().translationY(0).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                wholeTable.setVisibility(View.VISIBLE);
            }
        });
        this.filterLayout.animate().alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                filterLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved state overrides the offset that was set earlier in onCreate.
        if (savedInstanceState != null) {
            this.monthOffset = savedInstanceState.getInt("monthInt", 0);
        }
        // Get the context for future use.
        this.context = getContext();

        // Inflated without attaching to the container; the fragment framework adds the returned
        // view.
        View v = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Get access to all the views on the fragment, to preset date grid
        this.wholeTable = v.findViewById(R.id.fc_whole_table);
        this.filterLayout = v.findViewById(R.id.fc_filter_ll);
        // Inherited HostScreen field, pointed here at the filter layout.
        this.animatedView = this.filterLayout;
        this.searchLayout = v.findViewById(R.id.ll_fc_search);
        this.monthTitle = v.findViewById(R.id.fc_month);
        this.searchText = v.findViewById(R.id.tv_fc_search);
        this.filterButton = v.findViewById(R.id.fc_filter);
        this.backRestoreButton = v.findViewById(R.id.fc_back_restore);
        this.weekDay1 = v.findViewById(R.id.fc_1_week_day);
        this.weekDay2 = v.findViewById(R.id.fc_2_week_day);
        this.weekDay3 = v.findViewById(R.id.fc_3_week_day);
        this.weekDay4 = v.findViewById(R.id.fc_4_week_day);
        this.weekDay5 = v.findViewById(R.id.fc_5_week_day);
        this.weekDay6 = v.findViewById(R.id.fc_6_week_day);
        this.weekDay7 = v.findViewById(R.id.fc_7_week_day);
        // Ids map row by row: week w, day d goes to index (w-1)*7 + (d-1), for example
        // fc_3_week_2_day goes to 15, the order in which showMonth fills cells.
        this.dayViews[0] = v.findViewById(R.id.fc_1_week_1_day);
        this.dayViews[1] = v.findViewById(R.id.fc_1_week_2_day);
        this.dayViews[2] = v.findViewById(R.id.fc_1_week_3_day);
        this.dayViews[3] = v.findViewById(R.id.fc_1_week_4_day);
        this.dayViews[4] = v.findViewById(R.id.fc_1_week_5_day);
        this.dayViews[5] = v.findViewById(R.id.fc_1_week_6_day);
        this.dayViews[6] = v.findViewById(R.id.fc_1_week_7_day);
        this.dayViews[7] = v.findViewById(R.id.fc_2_week_1_day);
        this.dayViews[8] = v.findViewById(R.id.fc_2_week_2_day);
        this.dayViews[9] = v.findViewById(R.id.fc_2_week_3_day);
        this.dayViews[10] = v.findViewById(R.id.fc_2_week_4_day);
        this.dayViews[11] = v.findViewById(R.id.fc_2_week_5_day);
        this.dayViews[12] = v.findViewById(R.id.fc_2_week_6_day);
        this.dayViews[13] = v.findViewById(R.id.fc_2_week_7_day);
        this.dayViews[14] = v.findViewById(R.id.fc_3_week_1_day);
        this.dayViews[15] = v.findViewById(R.id.fc_3_week_2_day);
        this.dayViews[16] = v.findViewById(R.id.fc_3_week_3_day);
        this.dayViews[17] = v.findViewById(R.id.fc_3_week_4_day);
        this.dayViews[18] = v.findViewById(R.id.fc_3_week_5_day);
        this.dayViews[19] = v.findViewById(R.id.fc_3_week_6_day);
        this.dayViews[20] = v.findViewById(R.id.fc_3_week_7_day);
        this.dayViews[21] = v.findViewById(R.id.fc_4_week_1_day);
        this.dayViews[22] = v.findViewById(R.id.fc_4_week_2_day);
        this.dayViews[23] = v.findViewById(R.id.fc_4_week_3_day);
        this.dayViews[24] = v.findViewById(R.id.fc_4_week_4_day);
        this.dayViews[25] = v.findViewById(R.id.fc_4_week_5_day);
        this.dayViews[26] = v.findViewById(R.id.fc_4_week_6_day);
        this.dayViews[27] = v.findViewById(R.id.fc_4_week_7_day);
        this.dayViews[28] = v.findViewById(R.id.fc_5_week_1_day);
        this.dayViews[29] = v.findViewById(R.id.fc_5_week_2_day);
        this.dayViews[30] = v.findViewById(R.id.fc_5_week_3_day);
        this.dayViews[31] = v.findViewById(R.id.fc_5_week_4_day);
        this.dayViews[32] = v.findViewById(R.id.fc_5_week_5_day);
        this.dayViews[33] = v.findViewById(R.id.fc_5_week_6_day);
        this.dayViews[34] = v.findViewById(R.id.fc_5_week_7_day);
        // Only the first two cells of the sixth row exist, which is why dayViews holds 37.
        this.sixthWeekRow = v.findViewById(R.id.row_6_week);
        this.dayViews[35] = v.findViewById(R.id.fc_6_week_1_day);
        this.dayViews[36] = v.findViewById(R.id.fc_6_week_2_day);
        // One listener serves every cell and hands the cell's date tag to the activity. A cell
        // without a tag makes toString throw, and the catch only prints the stack trace.
        View.OnClickListener dateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selectedDate = v.getTag().toString();
                    ((MainActivity) getActivity()).selectDate(selectedDate);
                } catch (Exception npe) {
                    npe.printStackTrace();
                }
            }
        };
        // All 37 cells get the listener, including the two in the hidden sixth row.
        for (int i = 0; i < 37; i++) {
            this.dayViews[i].setOnClickListener(dateListener);
        }

        // Every view must be bound before this call, because showMonth writes to all of them.
        showMonth(this.monthOffset);
        return v;
    }

    /**
     * Sets the text first, then fades the search layout in and makes it VISIBLE when the fade
     * ends; HideSearchLayoutListener sets it GONE when it is hidden.
     */
    public void showSearchResult(String searchResult) {
        this.searchText.setText(searchResult);
        this.searchLayout.animate().alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // onSaveInstanceState()
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written under the "monthInt" key, which onCreateView reads back after recreation.
        savedInstanceState.putInt("monthInt", this.monthOffset);
    }

}
