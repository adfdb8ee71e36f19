package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A custom region of a sighting: its name and the regions it holds.
 */
public class SingthingCustomRegionsModel {
    @SerializedName("Name")
    private String name;
    @SerializedName("Regions")
    private String[] regions;

    public SingthingCustomRegionsModel() { }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getRegions() {
        return regions;
    }

    public void setRegions(String[] regions) {
        this.regions = regions;
    }
}
