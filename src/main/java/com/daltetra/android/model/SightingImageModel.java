package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A sighting's picture as Base64 text (SightingModel's SightingImages, GetSightingImages).
 * When a report is sent, Action says what to do with it: 0 add, 1 replace, 2 delete (Data
 * null).
 */
public class SightingImageModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("Data")
    private String data;
    @SerializedName("Action")
    private int action;

    public SightingImageModel(int id, String data, int action) {
        this.id = id;
        this.data = data;
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
