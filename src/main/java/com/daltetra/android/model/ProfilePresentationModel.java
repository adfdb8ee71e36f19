package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * An alert profile from GetProfiles: its name, whether it is the active one, and its rules as
 * lines of text.
 */
public class ProfilePresentationModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Active")
    private boolean active;
    @SerializedName("Rules")
    private String[] rules;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The rules one per line, or "" when there are none.
     */
    public String getRuleListString() {
        if (rules == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (String rule : rules) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(rule);
        }
        return sb.toString();
    }
}
