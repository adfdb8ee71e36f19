/*
 * Carries an amount, a from and a to DateTimeModel and an Earlier flag, which Gson maps to the
 * Amount, FromDate, ToDate and Earlier keys. The JSON keys come only from the annotations, not
 * from the field names, so the capitalized field FromDate does not affect them. The single
 * constructor sets all four fields.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class PollModel {
    @SerializedName("Amount")
    private int amount;
    @SerializedName("FromDate")
    private DateTimeModel FromDate;
    @SerializedName("ToDate")
    private DateTimeModel toDate;
    @SerializedName("Earlier")
    private boolean isEarlier;

    public PollModel(int amount, DateTimeModel fromDate, DateTimeModel toDate, boolean isEarlier) {
        this.amount = amount;
        FromDate = fromDate;
        this.toDate = toDate;
        this.isEarlier = isEarlier;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public DateTimeModel getFromDate() {
        return FromDate;
    }

    public void setFromDate(DateTimeModel fromDate) {
        FromDate = fromDate;
    }

    public DateTimeModel getToDate() {
        return toDate;
    }

    public void setToDate(DateTimeModel toDate) {
        this.toDate = toDate;
    }

    public boolean isEarlier() {
        return isEarlier;
    }

    /**
     * Paired with isEarlier as the accessors of the isEarlier field.
     */
    public void setEarlier(boolean earlier) {
        isEarlier = earlier;
    }
}
