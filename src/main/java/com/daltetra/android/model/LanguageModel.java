/*
 * Holds a language code and name. With no setters, both values come only from Gson
 * deserialization.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A species-name language from GetAvailableSpecimenLanguages.
 */
public class LanguageModel {
    @SerializedName("Code")
    private String code;
    @SerializedName("Name")
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
