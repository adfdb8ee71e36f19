/*
 * Holds one site as Gson maps it from JSON, with a getter and a setter for every field.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A named site of a region with its position, from GetRegionSites and the site table.
 */
public class SiteModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    /**
     * Latitude and longitude default to 0.0 when missing, which is a real position. A missing key
     * therefore cannot be told apart from a site at 0,0.
     */
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;
    /**
     * Country and region are kept as text, not as ids of CountryModel or RegionModel.
     */
    @SerializedName("Country")
    private String country;
    @SerializedName("Region")
    private String region;

    /**
     * Gson creates the object through this constructor, and fields absent from the JSON keep their
     * defaults.
     */
    public SiteModel() { }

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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
