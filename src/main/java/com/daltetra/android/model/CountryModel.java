/*
 * Holds one country as Gson reads it from the JSON keys Id, Name and CountryCode, with plain
 * getters and setters.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A country from GetCountries and the country table.
 */
public class CountryModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("CountryCode")
    private String countryCode;

    /**
     * Fields absent from the JSON stay 0 or null.
     */
    public CountryModel() { }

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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
