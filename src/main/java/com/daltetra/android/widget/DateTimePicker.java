package com.daltetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.daltetra.android.R;
import com.daltetra.android.model.DateTimeModel;

import java.util.Calendar;

/**
 * A date picker above a time picker, declared in layout date_time_dialog. Call clearFocus()
 * before getTime() so a value typed into a spinner is taken.
 */
public class DateTimePicker extends LinearLayout {

    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.datetimepicker, this, true);
        datePicker = (DatePicker) findViewById(R.id.DatePicker);
        timePicker = (TimePicker) findViewById(R.id.TimePicker);
    }

    /**
     * Shows the calendar's date and its time to the minute.
     */
    public void setCalendar(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    /**
     * The chosen local wall-clock time with a 1-based month, as DateTimeModel keeps it. Seconds
     * and milliseconds are 0.
     */
    public DateTimeModel getTime() {
        return new DateTimeModel(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0, 0);
    }
}
