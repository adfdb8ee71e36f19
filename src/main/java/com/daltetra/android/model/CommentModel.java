package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a sighting. The natural order is by date, oldest first, as the comment table
 * reads them.
 */
public class CommentModel implements Comparable<CommentModel> {
    @SerializedName("Id")
    private int id;
    @SerializedName("Text")
    private String text;
    @SerializedName("Username")
    private String username;
    /**
     * UTC wall-clock time, as the server sends it.
     */
    @SerializedName("Date")
    private DateTimeModel date;
    @SerializedName("UserId")
    private int userId;
    @SerializedName("UserClubId")
    private int userClubId;
    /**
     * True when the current user wrote the comment. isCommentator reads it and setCurrentUser
     * writes it; the table keeps it in its currentUser column.
     */
    @SerializedName("Commentator")
    private boolean commentator;

    public CommentModel() { }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public DateTimeModel getDate() {
        return date;
    }

    public void setDate(DateTimeModel date) {
        this.date = date;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserClubId() {
        return userClubId;
    }

    public void setUserClubId(int userClubId) {
        this.userClubId = userClubId;
    }

    public boolean isCommentator() {
        return commentator;
    }

    public void setCurrentUser(boolean currentUser) {
        this.commentator = currentUser;
    }

    /**
     * A comment without a date sorts first.
     */
    @Override
    public int compareTo(CommentModel other) {
        long mine = date == null ? Long.MIN_VALUE : date.getUnixTime();
        long theirs = other.date == null ? Long.MIN_VALUE : other.date.getUnixTime();
        return Long.compare(mine, theirs);
    }
}
