/*
 * Holds one admin message as Gson maps it from the server's JSON keys. Every field has a getter
 * and a setter except read, which has only a getter, so it can change only through
 * deserialization.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A club message from GetMessages and the admin message table.
 */
public class AdminMessageModel {
    /**
     * Gson matches the SerializedName keys, not the field names. Changing a key breaks parsing;
     * renaming a field does not.
     */
    @SerializedName("Id")
    private int id;
    @SerializedName("Title")
    private String title;
    @SerializedName("Sender")
    private String sender;
    @SerializedName("Message")
    private String message;
    /**
     * Stays null when the JSON has no UpdatedMobile key.
     */
    @SerializedName("UpdatedMobile")
    private DateTimeModel updatedMobile;
    /**
     * Defaults to false when the key is absent.
     */
    @SerializedName("Deleted")
    private boolean deleted;
    /**
     * False unless the server sends it; the table stores it as the row's read flag.
     */
    @SerializedName("Read")
    private boolean read;

    /**
     * Gson uses this constructor, so fields missing from the JSON keep their Java defaults.
     */
    public AdminMessageModel() { }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DateTimeModel getUpdatedMobile() {
        return updatedMobile;
    }

    public void setUpdatedMobile(DateTimeModel updatedMobile) {
        this.updatedMobile = updatedMobile;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isRead() {
        return read;
    }
}
