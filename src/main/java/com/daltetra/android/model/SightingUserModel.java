/*
 * Holds one user record that Gson reads from or writes to JSON, mapping the capitalised keys Id,
 * Name, Email, Club and PhoneNumber onto plain getters and setters.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class SightingUserModel {

    /**
     * An int, so a JSON reply without Id leaves it at 0, while the String fields stay null
     * instead.
     */
    @SerializedName("Id")
    private int Id;


    @SerializedName("Name")
    private String Name;

    @SerializedName("Email")
    private String Email;

    @SerializedName("Club")
    private String Club;

    @SerializedName("PhoneNumber")
    private String PhoneNumber;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getClub() {
        return Club;
    }

    public void setClub(String club) {
        Club = club;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
