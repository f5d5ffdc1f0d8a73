/*
 * Shows tasks from a database cursor in a RecyclerView, one row per cursor row, and lists each
 * task's pending subtasks from a second cursor. onBindViewHolder reads columns by index: 0 id, 1
 * title, 2 status, 3 priority, 4 date, 5 time, 6 and 7 with -1 meaning none, and 9 target seconds.
 * It formats the date and time and wires clicks on the row, checkbox and delete icon to the
 * ListItemClickListener, which is the MainActivity passed to the constructor. switchCursors swaps
 * both cursors.
 */
package com.teldaren.to_dolist.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder>
{
    public Context                 context;
    public Cursor                  cursor;
    public Cursor                  subtaskCursor;
    public boolean                 lessFun;
    public final           ListItemClickListener clickListener;
    /**
     * The stored text must match these patterns exactly: dates as yyyy-MM-dd for the today and
     * tomorrow comparisons, and times as HH:mm.
     */
    public final           SimpleDateFormat      dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public final           SimpleDateFormat      timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Taking a MainActivity lets the same object serve as context and click listener, so that
     * activity has to implement ListItemClickListener.
     */
    public TaskAdapter(MainActivity context, Cursor cursor, Cursor subtaskCursor, boolean lessFun)
    {
        this.context = context;
        this.cursor = cursor;
        this.subtaskCursor = subtaskCursor;
        this.clickListener = context;
        this.lessFun = lessFun;
    }

    @Override public int getItemCount()
    {
        // The cursor must be non-null; its row count is the item count.
        return cursor.getCount();
    }

    @Override public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context)
                                  .inflate(R.layout.item_task_list, parent, false);
        TaskViewHolder holder = new TaskViewHolder(view);
        return holder;
    }

    @Override public void onBindViewHolder(final TaskViewHolder holder, int position)
    {
        // Binding is skipped entirely when the cursor cannot reach the position.
        if (cursor.moveToPosition(position)) {
            long status = cursor.getLong(2);

            holder.titleText.setText(cursor.getString(1));
            holder.clickableLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The position is read at click time instead of being captured at bind time,
                    // so the index follows later inserts and removals; it can be NO_POSITION (-1)
                    // while the item is being removed.
                    int position = holder.getAdapterPosition();
                    clickListener.onListItemClick(position);
                }
            });
            // Numbers rows from 1, so position 0 shows " 1".
            holder.checkBox.setText(" " + Integer.toString(position + 1));

            // Status 2 swaps the checkbox for a delete icon and strikes through the title; every
            // other status shows the checkbox. Both branches set visibility, clickability and
            // paint flags, because a recycled holder may still carry the other branch's state.
            if (status == 2) {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setClickable(false);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setClickable(true);
                holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        int position = holder.getAdapterPosition();
                        clickListener.onListItemDelete(position);
                    }
                });
            }
            else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.deleteIcon.setClickable(false);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setClickable(true);
                // Setting the flags to 0 removes the strike-through left by a status-2 row, along
                // with any other paint flags.
                holder.titleText.setPaintFlags(0);
                holder.checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        int position = holder.getAdapterPosition();
                        clickListener.onListItemChecked(position);
                    }
                });


            }

            String date = cursor.getString(4);
            String time = cursor.getString(5);

            Calendar calendar = Calendar.getInstance();
            // Today's and tomorrow's dates become localized words; other dates are parsed and
            // shown with weekday and year, and a parse failure leaves the stored text unchanged.
            if (date.equals(dateFormat.format(calendar.getTime()))) {
                date = context.getString(R.string.today);
            }
            else {
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (date.equals(dateFormat.format(calendar.getTime())))
                    date = context.getString(R.string.tomorrow);
                else {
                    try {
                        Date dt = dateFormat.parse(date);
                        date = DateUtils.formatDateTime(context, dt.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |
                                                                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
            }

            if (!time.isEmpty())
                try {
                    Date dt = timeFormat.parse(time);
                    time = DateUtils.formatDateTime(context, dt.getTime(), DateUtils.FORMAT_SHOW_TIME);
                }
                catch (ParseException pe) {
                    pe.printStackTrace();
                }

            // With an empty time the join leaves two trailing spaces, which the trim removes.
            String resString = date + "  " + time;
            resString = resString.trim();

            long targetSeconds = cursor.getLong(9);
            Log.d("TaskAdapter zulu", "targetSeconds: " + targetSeconds + "    date: " + resString);

            // targetSeconds is in seconds, so the current time is divided by 1000; a value of 0 or
            // less is never marked expired. Example: a target of 1000 counts as expired once the
            // clock passes 1000000 ms.
            if (targetSeconds > 0 && targetSeconds < System.currentTimeMillis() / 1000) {
                resString += context.getString(R.string.expired);
                holder.timeText.setTextColor(context.getResources().getColor(R.color.colorHint));
            }
            else
                holder.timeText.setTextColor(context.getResources().getColor(R.color.colorText));

            holder.timeText.setText(resString);


            int priority = cursor.getInt(3);

            // Only priorities 1, 3 and 5 set a colour; lessFun selects the alternative palette.
            switch (priority) {
                case 1:
                    holder.priorityView.setBackgroundColor(ContextCompat.getColor(context, lessFun ? R.color.colorLowPriorityLessFun : R.color.colorLowPriority));
                    break;

                case 3:
                    holder.priorityView.setBackgroundColor(ContextCompat.getColor(context, lessFun ? R.color.colorMediumPriorityLessFun : R.color.colorMediumPriority));
                    break;

                case 5:
                    holder.priorityView.setBackgroundColor(ContextCompat.getColor(context, lessFun ? R.color.colorHighPriorityLessFun : R.color.colorHighPriority));
                    break;
            }

            if (cursor.getLong(6) == -1)
                holder.notificationIcon.setVisibility(View.GONE);
            else
                holder.notificationIcon.setVisibility(View.VISIBLE);

            if (cursor.getLong(7) == -1)
                holder.repeatIcon.setVisibility(View.GONE);
            else
                holder.repeatIcon.setVisibility(View.VISIBLE);

            // Subtask rows are matched to this task by comparing their column 3 with this id.
            long id = cursor.getLong(0);
            String stResultString = "";

            // lists the subtasks of this task that have status 0
            if (subtaskCursor.moveToFirst()) {
                int pos = 1;
                for (int i = 0; i < subtaskCursor.getCount(); i++) {
                    if (subtaskCursor.getLong(3) == id &&
                            subtaskCursor.getInt(4) == 0) {
                        if (pos == 1)
                            stResultString += "" + " * " + subtaskCursor.getString(1);
                        else
                            stResultString += "\n" + " * " + subtaskCursor.getString(1);

                        pos++;
                    }
                    subtaskCursor.moveToNext();
                }
                // An empty result hides the view, so rows without pending subtasks take no space.
                holder.subtaskText.setVisibility(stResultString.isEmpty() ? View.GONE : View.VISIBLE);
                holder.subtaskText.setText(stResultString);
            }
            else
                holder.subtaskText.setVisibility(View.GONE);

            //shows a checked checkbox for tasks with status 0, and resets a recycled one otherwise:
            holder.checkBox.setChecked(cursor.getLong(2) == 0);
        }
    }

    /**
     * Every callback receives the adapter position read at click time.
     */
    public interface ListItemClickListener
    {
        void onListItemClick(int clickedItemIndex);

        void onListItemChecked(int clickedItemIndex);

        void onListItemDelete(int clickedItemIndex);
    }

    // Stores and recycles views as they are scrolled off screen
    public class TaskViewHolder extends RecyclerView.ViewHolder
    {
        public View       priorityView;
        public CheckBox   checkBox;
        public TextView   titleText;
        public TextView   timeText;
        public TextView   subtaskText;
        public ImageView  deleteIcon;
        public ImageView  notificationIcon;
        public ImageView  repeatIcon;
        public LinearLayout clickableLayout;

        /**
         * Each child view is looked up once here, so binding does not repeat findViewById.
         */
        public TaskViewHolder(View itemView)
        {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_task);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
            titleText = itemView.findViewById(R.id.tv_title);
            timeText = itemView.findViewById(R.id.tv_time);
            notificationIcon = itemView.findViewById(R.id.iv_notification);
            repeatIcon = itemView.findViewById(R.id.iv_repeat);
            subtaskText = itemView.findViewById(R.id.tv_subtask);
            //the whole item view shows the priority colour:
            priorityView = itemView;
            clickableLayout = itemView.findViewById(R.id.ll_clickable);
        }

    }

    /**
     * Only swaps the references: the previous cursors are not closed here and the RecyclerView is
     * not notified, so new rows appear only after a notify call.
     */
    public void switchCursors(Cursor cursor, Cursor subtaskCursor)
    {
        this.cursor = cursor;
        this.subtaskCursor = subtaskCursor;
    }
}
