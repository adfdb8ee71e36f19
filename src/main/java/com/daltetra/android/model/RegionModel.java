package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A region or a region group of a country, from GetRegions / GetRegionGroups and their tables.
 * A region belongs to the group whose Id equals its RegionGroupId.
 */
public class RegionModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("RegionCode")
    private String regionCode;
    @SerializedName("Custom")
    private boolean custom;
    @SerializedName("RegionGroupId")
    private int regionGroupId;

    public RegionModel() { }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public int getRegionGroupId() {
        return regionGroupId;
    }

    public void setRegionGroupId(int regionGroupId) {
        this.regionGroupId = regionGroupId;
    }
}
