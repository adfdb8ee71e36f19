/*
 * Holds a date and time as separate integer fields with a 1-based month, read and written by Gson
 * under capitalized JSON keys, and converts them to and from java.util Date, Calendar and epoch
 * milliseconds. Most conversions build a Calendar in the device's default time zone.
 * getUTCDateTime and getLocalDateTime instead shift the fields by that zone's offset. Text output
 * goes through the shared formatters held in MyUtils. The conversion and arithmetic methods return
 * new instances and leave this one unchanged.
 */
package com.daltetra.android.model;

import com.daltetra.android.utils.MyUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeModel {
    @SerializedName("Year")
    private int year;
    /**
     * Month runs 1 to 12, one more than Calendar.MONTH, so each Calendar call below subtracts or
     * adds 1.
     */
    @SerializedName("Month")
    private int month;
    @SerializedName("Day")
    private int day;
    @SerializedName("Hour")
    private int hour;
    @SerializedName("Minute")
    private int minute;
    @SerializedName("Second")
    private int second;
    @SerializedName("Millisecond")
    private int millisecond;

    /**
     * Gson can use this empty constructor before filling the fields from JSON.
     */
    public DateTimeModel() {
    }

    public DateTimeModel(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    /**
     * Splits epoch milliseconds into fields in the default time zone; Calendar.MONTH gives 2 for
     * March, stored as 2+1=3.
     */
    public DateTimeModel(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH)+1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
        this.millisecond = calendar.get(Calendar.MILLISECOND);
    }

	@Override
    public String toString() {
        return MyUtils.sdf.format(getDate());
    }
    /**
     * When isToday is true, short_str is followed by the time-only format; otherwise short_str is
     * ignored and the full format is used.
     */
    public String toString(boolean isToday, String short_str){
        if (isToday)
            return short_str + " " + MyUtils.sdf_today.format(getDate());
        else
            return MyUtils.sdf.format(getDate());
    }
    public String toShortTime(boolean withDate){
        if (withDate){
            return MyUtils.sdf_date.format(getDate()) + " " + MyUtils.sdf_today.format(getDate());
        }else {
            return MyUtils.sdf_today.format(getDate());
        }

    }

    /**
     * The Date constructor takes years since 1900 and a 0-based month, so a year of 2000 is passed
     * as 100 and month 12 as 11; milliseconds are not included.
     */
    public Date getDate() {
        return new Date(year - 1900, month - 1, day, hour, minute, second);
    }

    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal;
    }

    /**
     * Unlike getCalendar, this also sets the millisecond field, so the result counts the stored
     * milliseconds in the default zone.
     */
    public long getUnixTime(){
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTimeInMillis();
    }

    /**
     * Reads the fields as local time and returns the UTC fields for the same instant; with an
     * offset of 120 minutes the UTC calendar moves back 120 minutes, so 14:30 becomes 12:30, and
     * Calendar rolls day, month and year when midnight is crossed.
     */
    public DateTimeModel getUTCDateTime(){
        // offset in minutes of the default time zone at this local time
        int timeZone_offset = TimeZone.getDefault().getOffset(getUnixTime()) / 60000;
        // A UTC calendar applies no further zone shift when the fields are read back.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(year, month - 1, day, hour, minute, second);
        cal.add(Calendar.MINUTE, -timeZone_offset);

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH) + 1;
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        // Only whole minutes are shifted, so the millisecond value carries over unchanged.
        return new DateTimeModel(mYear, mMonth, mDay, mHour, mMinute, mSecond, this.millisecond);
    }

    /**
     * Reverses getUTCDateTime by reading the fields as UTC and adding the default zone's offset at
     * that instant; an offset of 120 turns 23:30 into 01:30 on the next day.
     */
    public DateTimeModel getLocalDateTime(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(year, month - 1, day, hour, minute, second);
        // offset in minutes of the default time zone at this UTC time
        int timeZone_offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 60000;
        cal.add(Calendar.MINUTE, timeZone_offset);

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH) + 1;
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        return new DateTimeModel(mYear, mMonth, mDay, mHour, mMinute, mSecond, this.millisecond);
    }

    /**
     * Calendar.add carries across boundaries, so 00:00:00 on the first of a month becomes 23:59:59
     * on the last day of the previous month.
     */
    public DateTimeModel minusOneSecond(){
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.add(Calendar.SECOND, -1);

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH) + 1;
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        return new DateTimeModel(mYear, mMonth, mDay, mHour, mMinute, mSecond, this.millisecond);
    }

    /**
     * Second 59 wraps to 0 and the minute, and if needed the hour and day, go up by one.
     */
    public DateTimeModel plusOneSecond(){
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.add(Calendar.SECOND, 1);

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH) + 1;
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        return new DateTimeModel(mYear, mMonth, mDay, mHour, mMinute, mSecond, this.millisecond);
    }
}
